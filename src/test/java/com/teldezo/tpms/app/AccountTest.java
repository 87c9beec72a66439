/*
 * Robolectric tests that drive login, registration, e-mail validation, password reset, automatic
 * login and car syncing through the real activities and dialogs, while TestSupport calls the
 * service directly to set up and check its state. Each test makes a fresh e-mail address, so
 * accounts that other tests leave on the service never collide. Activities are not launched for a
 * test: it clicks a button, takes the started Intent with waitForStart and builds the next
 * activity from that Intent. TestSupport.idleUntil waits for each asynchronous request to take
 * effect.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.teldezo.tpms.utility.ReadStoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account screens against the web service stand-in. */
@RunWith(TpmsTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.prepareDevice();
		// This clears dialogs recorded by earlier tests, so getLatestAlertDialog and
		// getShownDialogs see only the dialogs of this test.
		ShadowDialog.reset();
	}

	private static String newEmail() {
		// System.nanoTime makes each address distinct within a run.
		return "driver" + System.nanoTime() + "@example.com";
	}

	private static LoginActivity openLogin() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.homebtnLogin).performClick();
		// The Home screen only requests LoginActivity, so the test builds a live instance from
		// that Intent.
		return Robolectric.buildActivity(LoginActivity.class, waitForStart(LoginActivity.class)).setup().get();
	}

	private static void typeLogin(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.etEmail)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		// Clicks login with whatever text was set, including the blank or wrong values used by the
		// refusal tests.
		login.findViewById(R.id.btnLogin).performClick();
	}

	private static String waitForMessage(final int messageId, final android.app.Activity activity) throws Exception {
		final String text = activity.getString(messageId);
		// The wait matches the message text, so an older dialog with other text does not end it.
		TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return text;
	}

	/** The next activity started of that class; started activities are recorded for the whole app, newest first. */
	private static Intent waitForStart(final Class<?> started) throws Exception {
		// A one-element array lets the lambda hand the Intent back.
		final Intent[] intent = new Intent[1];
		TestSupport.idleUntil(() -> {
			Intent next;
			// Intents of other classes are taken off the queue and dropped, so a later wait for
			// them will not find them.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && started.getName().equals(next.getComponent().getClassName())) {
					intent[0] = next;
					return true;
				}
			}
			return false;
		});
		return intent[0];
	}

	@Test
	public void registerValidateAndLogIn() throws Exception {
		LoginActivity login = openLogin();
		String email = newEmail();
		// The fields of the register dialog are looked up in the dialog, not in the activity.
		login.findViewById(R.id.btnSubmit).performClick();
		AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) submit.findViewById(R.id.etEmail)).setText(email);
		((EditText) submit.findViewById(R.id.etPassword)).setText("secret1");
		((EditText) submit.findViewById(R.id.etConfirmPassword)).setText("secret1");
		submit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.message_submit_success, login);

		typeLogin(login, email, "secret1");
		// A first login right after registration gets the fail2 dialog instead of MainActivity.
		waitForMessage(R.string.error_login_fail2_message, login);
		// The test presses the positive button of that dialog and tries again only once
		// loginStatus gives 3 for these credentials.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> TestSupport.loginStatus(email, "secret1") == 3);

		typeLogin(login, email, "secret1");
		Intent main = waitForStart(MainActivity.class);
		// A successful login passes LoginMode "online" to MainActivity and stores the e-mail.
		assertEquals("online", main.getStringExtra("LoginMode"));
		assertEquals(email, ReadStoreManager.getInstance(login).getEmail());
	}

	@Test
	public void theValidationLinkIsRequestedOnce() throws Exception {
		final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back with getAddress.
		com.sun.net.httpserver.HttpServer link = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		link.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A length of -1 answers 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		link.start();
		try {
			new com.teldezo.tpms.utility.WebServiceFunc().valdateEmail(RuntimeEnvironment.getApplication(), null,
					"http://127.0.0.1:" + link.getAddress().getPort() + "/validate");
			// The test waits for the first hit, then checks that it is the only one so far.
			TestSupport.idleUntil(() -> requests.get() > 0);
			assertEquals(1, requests.get());
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave it bound.
			link.stop(0);
		}
	}

	@Test
	public void wrongPasswordAndUnknownEmailGetTheirDialogs() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		LoginActivity login = openLogin();
		typeLogin(login, email, "wrong12");
		// A known address with a wrong password gets fail1, and an unknown address gets fail0.
		waitForMessage(R.string.error_login_fail1_message, login);
		typeLogin(login, newEmail(), "secret1");
		waitForMessage(R.string.error_login_fail0, login);
		assertNull(shadowOf(login).getNextStartedActivity());
		// Neither failure opens MainActivity or stores a member id.
		assertNull(ReadStoreManager.getInstance(login).getMemberId());
	}

	@Test
	public void storedMemberIdLogsInAutomatically() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		// This logs in by calling MemberLogin directly, so only the stored id, token, address and
		// mode tell the app who is logged in.
		com.google.gson.JsonObject data = TestSupport.callService("MemberLogin", "Email", email, "Password", "secret1").getAsJsonObject("ResponseData");
		ReadStoreManager rsm = ReadStoreManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		rsm.setMemberId(data.get("MemberId").getAsString());
		rsm.setMemberToken(data.get("Token").getAsString());
		rsm.setEmail(email);
		rsm.setLoginMode("online");

		// Opening Home with those stored values must lead straight to MainActivity, with no login
		// screen.
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		Intent main = waitForStart(MainActivity.class);
		assertEquals("online", main.getStringExtra("LoginMode"));
	}

	@Test
	public void passwordResetSendsNewPassword() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnForget).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(email);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.password_reset_check, login);
		// The wait ends once loginStatus with the old password gives 1.
		TestSupport.idleUntil(() -> TestSupport.loginStatus(email, "secret1") == 1);
	}

	@Test
	public void badEmailsAndPasswordsAreRefusedWithoutARequest() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnForget).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("no-at-sign.com");
		// An address without '@' gets the email_non_correct message.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.email_non_correct, login);

		login.findViewById(R.id.btnSubmit).performClick();
		AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) submit.findViewById(R.id.etEmail)).setText(newEmail());
		((EditText) submit.findViewById(R.id.etPassword)).setText("short");
		((EditText) submit.findViewById(R.id.etConfirmPassword)).setText("short");
		submit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForMessage(R.string.password_regular, login);

		// A blank address must not start a login; the test treats the absence of any
		// ProgressDialog as proof that no request was made.
		typeLogin(login, " ", "secret1");
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog);
	}

	@Test
	public void carAddedOnlineComesBackAfterLoggingInAgain() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		MainActivity main = logInToMain(email);
		// A new account without cars opens on FragmentAdd.
		assertTrue(TestSupport.content(main) instanceof FragmentAdd);
		main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(R.id.btnWheel2).performClick();
		// The car list is read from the service, so this waits for the upload and not only for the
		// local copy.
		TestSupport.idleUntil(() -> TestSupport.callService("CarList", "Email", email)
				.getAsJsonObject("ResponseData").getAsJsonArray("CarList").size() == 1);

		main.findViewById(R.id.btnLogout).performClick();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, waitForStart(LoginActivity.class)).setup().get();
		// Logging out clears the locally stored cars, so the car that comes back below was loaded
		// from the service.
		assertNull(ReadStoreManager.getInstance(again).getCarData());
		typeLogin(again, email, "secret1");
		MainActivity back = Robolectric.buildActivity(MainActivity.class, waitForStart(MainActivity.class)).setup().get();
		TestSupport.idleUntil(() -> back.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof FragmentWheel2);
		assertEquals(1, ((ListView) back.findViewById(R.id.lvContent)).getAdapter().getCount());
		// The reloaded car keeps the CarType 2.0 that came from the btnWheel2 layout.
		assertTrue(ReadStoreManager.getInstance(back).getCarData().ResponseData.CarList.get(0).CarType == 2.0);
	}

	@Test
	public void aCarAddedWhileTheServiceIsDownIsKept() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		// The Intent is taken before MainActivity exists, so the service can be switched off
		// before that activity makes its first request.
		Intent started = logIn(email);
		TestSupport.setServiceUp(false);
		try {
			final MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
			TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentAdd);
			main.findViewById(R.id.menu_frame).findViewById(R.id.btnAdd).performClick();
			TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
			// With the service down, the car is still kept in the local car data.
			assertEquals(1, ReadStoreManager.getInstance(main).getCarData().ResponseData.CarList.size());
		} finally {
			// The service is restored in finally, so later tests find it up.
			TestSupport.setServiceUp(true);
		}
	}

	/** Logs in from the login screen; the MainActivity asked for, not yet started. */
	private static Intent logIn(String email) throws Exception {
		typeLogin(openLogin(), email, "secret1");
		// Returns the Intent without building the activity, for tests that must act before it
		// starts.
		return waitForStart(MainActivity.class);
	}

	private MainActivity logInToMain(String email) throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(email)).setup().get();
		// Waits until MainActivity has put a fragment in its content frame.
		TestSupport.idleUntil(() -> TestSupport.content(main) != null);
		return main;
	}

	private static int serverCars(String email) throws Exception {
		return TestSupport.callService("CarList", "Email", email).getAsJsonObject("ResponseData").getAsJsonArray("CarList").size();
	}

	private static com.google.gson.JsonObject serverCar(String email) throws Exception {
		return TestSupport.callService("CarList", "Email", email).getAsJsonObject("ResponseData").getAsJsonArray("CarList").get(0).getAsJsonObject();
	}

	@Test
	public void offlineCarsAreImportedIntoTheAccount() throws Exception {
		// The offline session stores its car in the offline car data, outside any account.
		MainActivity offline = TestSupport.startOffline();
		TestSupport.addCar(offline, R.id.btnWheel4, FragmentWheel4.class);
		offline.findViewById(R.id.btnLogout).performClick();
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");

		MainActivity main = logInToMain(email);
		// btnInto is visible after login because offline cars exist.
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.btnInto).getVisibility());
		main.findViewById(R.id.btnInto).performClick();
		waitForMessage(R.string.import_data, main);
		TestSupport.idleUntil(() -> serverCars(email) == 1);
		// Importing moves the car: the offline store is emptied and the menu list of the account
		// holds the car.
		assertEquals(0, ReadStoreManager.getInstance(main).getOffLineCarData().ResponseData.CarList.size());
		assertEquals(1, ((ListView) main.findViewById(R.id.lvContent)).getAdapter().getCount());
	}

	@Test
	public void carPictureIsUploadedOnline() throws Exception {
		String email = newEmail();
		TestSupport.registerValidated(email, "secret1");
		final MainActivity main = logInToMain(email);
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		TestSupport.idleUntil(() -> serverCars(email) == 1);
		TestSupport.openSettings(main);
		TestSupport.content(main).getView().findViewById(R.id.btnCarSetting).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentCarSetting);
		TestSupport.content(main).getView().findViewById(R.id.ivCarImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAlbum).performClick();
		// The album-picking Intent is kept so that the result can be delivered against it.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/9");
		// The picked URI is registered to read three bytes.
		shadowOf(main.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}));
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
		TestSupport.pressBack(main);

		final String[] picture = new String[1];
		final ListView menu = main.findViewById(R.id.lvContent);
		// The test waits until the first car in the menu has a Picture and keeps that value in a
		// one-element array for the checks below.
		TestSupport.idleUntil(() -> (picture[0] = ((com.teldezo.tpms.utility.WebServiceDO.CarElementDO) menu.getAdapter().getItem(0)).Picture) != null);
		assertEquals(picture[0], serverCar(email).get("Picture").getAsString());
		// Runs pending main-thread work, including the back press, before the shown fragment is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(TestSupport.content(main) instanceof FragmentSetting); // back once, to the settings
		// The picture is stored as a URL on the service host, and that URL must give at least one
		// byte.
		assertTrue(picture[0].startsWith(GlobalParams.SERVICE_HOST));
		try (java.io.InputStream image = new java.net.URL(picture[0]).openStream()) {
			assertTrue(image.read() >= 0);
		}
	}
}
