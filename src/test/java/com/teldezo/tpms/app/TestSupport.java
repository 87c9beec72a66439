package com.teldezo.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.teldezo.tpms.utility.ReadStoreManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Plays the device's and the host's part for the tests: permissions, Bluetooth LE, a fresh store. */
public final class TestSupport {
	private TestSupport() {
	}

	public static Application prepareDevice() throws Exception {
		Field instance = ReadStoreManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		GlobalParams.IsAllWheelCorrectBroadcast = false;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		return app;
	}

	/** Runs the main looper until the condition holds; background work (AsyncTask) gets time to finish. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Taps the offline button on HomeActivity and starts the MainActivity it asks for. */
	public static MainActivity startOffline() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.homebtnLoginoffline).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) != null);
		return main;
	}

	/** Calls the web service stand-in directly, to prepare or check what the app's screens do. */
	public static JsonObject callService(String function, String... keysAndValues) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GlobalParams.SERVICE_HOST + "/TPMS/Service/" + function).openConnection();
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return JsonParser.parseString(sc.next()).getAsJsonObject();
		}
	}

	public static int loginStatus(String email, String password) throws Exception {
		return callService("MemberLogin", "Email", email, "Password", password)
				.getAsJsonObject("ResponseData").get("LoginStatus").getAsInt();
	}

	/** A member registered and validated on the stand-in. */
	public static void registerValidated(String email, String password) throws Exception {
		callService("MemberRegister", "Email", email, "Password", password);
		String validationUrl = callService("MemberLogin", "Email", email, "Password", password).get("Message").getAsString();
		new URL(validationUrl).openStream().close();
	}
}
