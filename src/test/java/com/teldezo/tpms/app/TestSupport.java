package com.teldezo.tpms.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldezo.tpms.utility.ReadStoreManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Plays the device's and the host's part for the tests: permissions, Bluetooth LE, a fresh store. */
public final class TestSupport {
	private TestSupport() {
	}

	public static Application prepareDevice() throws Exception {
		Field beaconManager = BeaconManager.class.getDeclaredField("sInstance");
		beaconManager.setAccessible(true);
		beaconManager.set(null, null);
		GlobalParams.IsAllWheelCorrectBroadcast = false;
		// background work runs where it is started, so none of it outlives its test
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		// The store is a singleton over the first context's preferences: it is pointed at this
		// test's in one step, so no timer left from an earlier test reopens the earlier ones.
		ReadStoreManager.getInstance(app);
		Field prefs = ReadStoreManager.class.getDeclaredField("mLoginStatusPrefs");
		prefs.setAccessible(true);
		prefs.set(null, android.preference.PreferenceManager.getDefaultSharedPreferences(app));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
		return app;
	}

	/** Runs the main looper until the condition holds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The MainActivity that startOffline started, to drive its life cycle. */
	public static org.robolectric.android.controller.ActivityController<MainActivity> mainController;

	/** Taps the offline button on HomeActivity and starts the MainActivity it asks for. */
	public static MainActivity startOffline() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.homebtnLoginoffline).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
		final MainActivity main = mainController.get();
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

	/**
	 * Takes the web service stand-in down, or starts a new one, without members, on its port. The
	 * runner started it outside the sandbox, so its class is reached by name there.
	 */
	public static void setServiceUp(boolean up) throws Exception {
		Field field = Class.forName("com.teldezo.tpms.app.TpmsTestRunner", true, ClassLoader.getSystemClassLoader()).getDeclaredField("service");
		field.setAccessible(true);
		Object service = field.get(null);
		if (up) {
			field.set(null, service.getClass().getConstructor(int.class).newInstance(new URL(GlobalParams.SERVICE_HOST).getPort()));
		} else {
			service.getClass().getMethod("stop").invoke(service);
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

	/** The fragment shown in MainActivity's content frame. */
	public static android.support.v4.app.Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** Adds a car of the layout behind the given FragmentAdd button and waits for its wheel screen. */
	public static void addCar(final MainActivity main, int button, final Class<?> wheelScreen) throws Exception {
		content(main).getView().findViewById(button).performClick();
		idleUntil(() -> wheelScreen.isInstance(content(main)));
	}

	/** The tyre slots of the wheel and sensor screens, position 1 first. */
	public static final int[] SLOTS = {R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5, R.id.icl6};

	/** On a wheel screen: a slot's add button, the learn method "by typing the id", the id typed, then back. */
	public static void learnSensorByTyping(final MainActivity main, int slot, String id) throws Exception {
		final android.support.v4.app.Fragment wheels = content(main);
		wheels.getView().findViewById(slot).findViewById(R.id.btnAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil(() -> content(main) != wheels);
		View row = content(main).getView().findViewById(slot);
		row.performClick();
		AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.etTireId)).setText(id);
		enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pressBack(main);
		idleUntil(() -> content(main) == wheels);
	}

	/** The wheel screen's action-bar button, which opens the settings of its car. */
	public static FragmentSetting openSettings(final MainActivity main) throws Exception {
		main.getActionBar().getCustomView().findViewById(R.id.btnSetting).performClick();
		idleUntil(() -> content(main) instanceof FragmentSetting);
		return (FragmentSetting) content(main);
	}

	/** The action bar's home button, which is Back while a screen lies on the back stack. */
	public static void pressBack(MainActivity main) {
		main.getActionBar().getCustomView().findViewById(R.id.ivHome).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the scan service that MainActivity asked to start, as the system would. */
	public static ServiceScan startScanService(Application app) {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !ServiceScan.class.getName().equals(started.getComponent().getClassName())) {
		}
		if (started == null) throw new AssertionError("ServiceScan was not started");
		// the beacon library's scanning service, played here: it takes the library's messages and scans nothing
		android.os.IBinder beaconService = new android.os.Messenger(new android.os.Handler(Looper.getMainLooper())).getBinder();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, org.altbeacon.beacon.service.BeaconService.class), beaconService);
		ServiceScan service = Robolectric.buildService(ServiceScan.class, started).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	public static final String UUID_TYPE1 = "b54adc00-67f9-11d9-9669-0800200c9a66";
	public static final String UUID_TYPE2 = "b54adc00-67f9-11d9-9669-0800200c9a67";
	public static final String UUID_TYPE3 = "b54adc00-67f9-11d9-9669-0800200c9a6a";

	/** Plays a tyre sensor: hands a beacon of that region to the notifiers registered with the BeaconManager. */
	public static void feedBeacon(Application app, String regionId, String uuid, int major, int minor) {
		Beacon beacon = new Beacon.Builder().setIdentifiers(Arrays.asList(Identifier.parse(uuid),
				Identifier.fromInt(major), Identifier.fromInt(minor))).build();
		Region region = new Region(regionId, Identifier.parse(uuid), null, null);
		for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
			notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
