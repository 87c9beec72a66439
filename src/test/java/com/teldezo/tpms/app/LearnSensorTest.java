/*
 * Checks the three ways of assigning a sensor id to a tyre of a two-tyre car: waiting for a
 * pressure reading, typing the id and scanning a QR code. It also covers clearing a row and the
 * 38-tyre screen. setUp starts the app offline and adds the two-tyre car before each test, so the
 * wheel screen is the content and the tests share app and main. Each way is reached through a
 * chooser dialog on the first tyre's add button. Each learned id is checked on its row, in the
 * toasts, and in the monitored car's tyre list after Back saves it.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Learning sensor ids by pressure, by typed id and by QR code. */
@RunWith(TpmsTestRunner.class)
public class LearnSensorTest {
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.prepareDevice();
		main = TestSupport.startOffline();
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
	}

	private View view(int id) {
		return TestSupport.content(main).getView().findViewById(id);
	}

	private String rowId(int slot) {
		return ((TextView) view(slot).findViewById(R.id.tvWheelId)).getText().toString();
	}

	/** The first tyre's add button and a learn method from the chooser. */
	private void openLearning(int method) throws Exception {
		// The current screen is kept so the wait below ends once any other screen replaces it. As
		// the tests use them, the chooser's items are 0 for pressure, 1 for typing and 2 for QR
		// code.
		final Object wheels = TestSupport.content(main);
		view(R.id.icl1).findViewById(R.id.btnAdd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
		TestSupport.idleUntil(() -> TestSupport.content(main) != wheels);
	}

	private void confirm(AlertDialog dialog) {
		// Clicks the positive button and idles, so the screen's handling of the entry has run
		// before any assertion.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CarElementDO monitoredCar() {
		return ReadStoreManager.getInstance(app).getMonitorCarData();
	}

	@Test
	public void byPressureTheDialogTakesTheIdOfANewReading() throws Exception {
		openLearning(0);
		// Tapping the row opens a dialog that waits for a reading. The scan service starts only
		// afterwards, so the reading arrives while the dialog is open.
		view(R.id.icl1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.startScanService(app);
		// The id shown is the top bit of the minor's high byte, 0 for 0x41, followed by the major
		// 0x01A2 in upper-case hex: 001A2.
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, 0x01A2, 0x4160);
		assertEquals("001A2", ((TextView) dialog.findViewById(R.id.tvWheelId)).getText().toString());
		confirm(dialog);
		assertEquals("001A2", rowId(R.id.icl1));
		// The row reports sensor_setting_finish once an id is assigned.
		assertEquals(main.getString(R.string.sensor_setting_finish), ((TextView) view(R.id.icl1).findViewById(R.id.tvStatus)).getText().toString());

		TestSupport.pressBack(main);
		assertTrue(TestSupport.content(main) instanceof FragmentWheel2);
		assertEquals("001A2", monitoredCar().TireList.get(0).SerialNumber);
		// Back on the wheel screen, a learned tyre shows its two-digit number and hides its add
		// button.
		assertEquals("01", ((TextView) view(R.id.icl1).findViewById(R.id.tvNo)).getText().toString());
		assertEquals(View.GONE, view(R.id.icl1).findViewById(R.id.btnAdd).getVisibility());
	}

	@Test
	public void byTypingFiveCharactersAreTakenAndFourRefused() throws Exception {
		openLearning(1);
		view(R.id.icl2).performClick();
		AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.etTireId)).setText("1a2b");
		// A four-character id is refused with a toast and the row stays empty; the same dialog
		// then takes the next try.
		confirm(enter);
		assertEquals(main.getString(R.string.sensor_not_match_format), ShadowToast.getTextOfLatestToast());
		assertEquals("", rowId(R.id.icl2));
		((EditText) enter.findViewById(R.id.etTireId)).setText("1a2b3");
		confirm(enter);
		// Five characters are accepted and upper-cased, so 1a2b3 becomes 1A2B3.
		assertEquals("1A2B3", rowId(R.id.icl2));

		view(R.id.icl1).performClick();
		enter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.etTireId)).setText("1A2B3");
		confirm(enter);
		// The same id on another tyre of the car is refused as a duplicate.
		assertEquals(main.getString(R.string.duplicate_sensor_id), ShadowToast.getTextOfLatestToast());
		assertEquals("", rowId(R.id.icl1));

		TestSupport.pressBack(main);
		// Only the learned tyre is saved, so the list's first entry is the second tyre, at
		// location 2.
		assertEquals(2, monitoredCar().TireList.get(0).Location);
		assertEquals("1A2B3", monitoredCar().TireList.get(0).SerialNumber);
	}

	@Test
	public void longPressClearsARowAndBackSavesTheList() throws Exception {
		// The first tyre gets AAAAA; item 1 of the sensor settings chooser then opens the typing
		// screen for the two-tyre layout.
		TestSupport.learnSensorByTyping(main, R.id.icl1, "AAAAA");
		TestSupport.openSettings(main);
		view(R.id.btnSensorSetting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentSensorSetting2);
		assertEquals("AAAAA", rowId(R.id.icl1));
		// A long press clears the row's id, and Back saves the list without it, leaving no tyres.
		view(R.id.icl1).performLongClick();
		assertEquals("", rowId(R.id.icl1));
		TestSupport.pressBack(main);
		assertTrue(TestSupport.content(main) instanceof FragmentSetting);
		assertTrue(monitoredCar().TireList.isEmpty());
	}

	@Test
	public void byQrCodeTheScannedIdIsAssigned() throws Exception {
		openLearning(2);
		view(R.id.icl1).performClick();
		// Tapping a row on the QR screen starts DecoderActivity for a result. scanQrCode runs that
		// activity on its own and returns its result intent, which receiveResult then delivers.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DecoderActivity.class.getName(), scan.getComponent().getClassName());

		Intent result = scanQrCode(scan, "9F3C1");
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
		assertEquals("9F3C1", rowId(R.id.icl1));
		assertEquals(main.getString(R.string.learn_success), ShadowToast.getTextOfLatestToast());

		// what the decoder returns for codes that are no sensor id, or one already used
		view(R.id.icl2).performClick();
		scan = shadowOf(main).getNextStartedActivityForResult().intent;
		// The same scan intent is answered twice: a four-character code gets the format toast,
		// then the id already on the first tyre gets the duplicate toast, and the second row stays
		// empty.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(GlobalParams.BUNDLE_DECODE_RESULT, "9F3C"));
		assertEquals(main.getString(R.string.sensor_not_match_format), ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(GlobalParams.BUNDLE_DECODE_RESULT, "9F3C1"));
		assertEquals(main.getString(R.string.duplicate_sensor_id), ShadowToast.getTextOfLatestToast());
		assertEquals("", rowId(R.id.icl2));

		TestSupport.pressBack(main);
		assertEquals("9F3C1", monitoredCar().TireList.get(0).SerialNumber);
	}

	/** Runs DecoderActivity with a camera whose preview shows a QR code of the text. */
	private Intent scanQrCode(Intent scan, String text) throws Exception {
		// A back-facing camera 0 is registered so DecoderActivity has a camera to open.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class, scan).setup().get();
		SurfaceView preview = decoder.findViewById(R.id.svPreview);
		// Calling the surface callbacks by hand is what lets the activity reach its camera, read
		// below from its mCamera field.
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(preview.getHolder());
		}
		Camera camera = ReflectionHelpers.getField(decoder, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame is width × height × 3 / 2 bytes, the NV21 size of a full luminance plane
		// plus half as many chroma bytes; for a 640 × 480 preview that is 460,800. An all-zero
		// frame holds no code, so the decoder keeps running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertTrue(!decoder.isFinishing());

		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The code is drawn in the top-left square whose side is the shorter preview dimension.
		// Only luminance bytes are written, 0 for a dark module and 255 elsewhere, and the chroma
		// bytes stay zero.
		int side = Math.min(size.width, size.height);
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (x < side && y < side && qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// Decoding this frame finishes the activity with RESULT_OK and the result intent handed
		// back to the caller.
		assertTrue(decoder.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(decoder).getResultCode());
		return shadowOf(decoder).getResultIntent();
	}

	@Test
	public void backLeavesTheDecoderWithoutAResult() throws Exception {
		// Back without a scan finishes the decoder with RESULT_CANCELED and no intent.
		DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
		decoder.onBackPressed();
		assertTrue(decoder.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(decoder).getResultCode());
		assertNull(shadowOf(decoder).getResultIntent());
	}

	@Test
	public void theThirtyEightTyreScreenLearnsAtTheTappedPosition() throws Exception {
		// A 38-tyre car is added beside the two-tyre car through the menu, and item 1 of the
		// sensor settings chooser opens its typing screen.
		main.findViewById(R.id.menu_frame).findViewById(R.id.btnAdd).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentAdd);
		TestSupport.addCar(main, R.id.btnWheel38, FragmentWheel38.class);
		TestSupport.openSettings(main);
		view(R.id.btnSensorSetting).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentSensorSetting38);

		// Tapping a tyre in the layout picks its position: tyre 5 becomes the number on the edit
		// row, and the id typed there is saved at location 5.
		view(R.id.tvWheel05).performClick();
		assertEquals("5", ((TextView) view(R.id.icl2).findViewById(R.id.tvNo)).getText().toString());
		view(R.id.icl2).performClick();
		AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.etTireId)).setText("38A05");
		confirm(enter);
		assertEquals("38A05", rowId(R.id.icl2));

		TestSupport.pressBack(main);
		assertTrue(TestSupport.content(main) instanceof FragmentSetting);
		assertEquals(5, monitoredCar().TireList.get(0).Location);
		assertEquals("38A05", monitoredCar().TireList.get(0).SerialNumber);
	}
}
