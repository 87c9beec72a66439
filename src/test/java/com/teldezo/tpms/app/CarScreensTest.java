/*
 * Drives MainActivity as a user would, through TestSupport's offline start, the add screen, the
 * sliding menu and each screen behind the settings. Each test then checks the views, the dialogs,
 * toasts and started intents that Robolectric records, and the data ReadStoreManager holds. setUp
 * gives every test a fresh application, a started MainActivity and the store, and the helpers
 * share these. view, click and chooseItem act on whatever fragment is the current content, and
 * they idle the main looper so that posted work lands before an assertion. storedCar stops
 * MainActivity to make it write its cars, so a test calls it only once it has finished driving the
 * screens.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.garsalix.Utility.RangeSeekBar;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;

/** The car screens, reached from the app's start as a user does. */
@RunWith(TpmsTestRunner.class)
public class CarScreensTest {
	/**
	 * Set again by setUp before each test, so no state carries over from one test to the next.
	 */
	private Application app;
	private MainActivity main;
	private ReadStoreManager rsm;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.prepareDevice();
		main = TestSupport.startOffline();
		// Tests read saved cars, the monitored car and the settings back through this store.
		rsm = ReadStoreManager.getInstance(app);
	}

	/**
	 * Looks the id up inside the current content fragment's view, so after a screen change it
	 * finds the new screen's views. It returns null if that screen lacks the id.
	 */
	private View view(int id) {
		return TestSupport.content(main).getView().findViewById(id);
	}

	/**
	 * performClick runs the listener at once, but anything it posts, such as a fragment
	 * transaction or a dialog, waits in the main looper until idle() runs it.
	 */
	private void click(int id) {
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the item at index from the list of the most recent AlertDialog, then idles so that the
	 * choice's effects are in place.
	 */
	private void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The settings of the car on screen, then the screen behind one of their buttons. */
	private void openFromSettings(int button, final Class<?> screen) throws Exception {
		// idleUntil is given a check of the wanted screen's class, so this helper returns only
		// once that screen is the content.
		TestSupport.openSettings(main);
		click(button);
		TestSupport.idleUntil(() -> screen.isInstance(TestSupport.content(main)));
	}

	/** The stored cars, as MainActivity keeps them when it stops. */
	private CarElementDO storedCar() {
		// Pausing and stopping MainActivity makes it write the cars to the store, and the activity
		// stays stopped afterwards. Index 0 is the car added most recently, so with one car it is
		// that car.
		TestSupport.mainController.pause().stop();
		return rsm.getCarData().ResponseData.CarList.get(0);
	}

	private ListView menuList() {
		// The home icon in the action bar's custom view opens the sliding menu that holds the car
		// list.
		main.getActionBar().getCustomView().findViewById(R.id.ivHome).performClick();
		ListView list = main.findViewById(R.id.lvContent);
		// populateItems lays out the adapter's rows as child views; without it getChildAt would
		// find no row to click or read.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void eachLayoutCreatesACarAndOpensItsWheelScreen() throws Exception {
		// The two arrays run in step: button i on the add screen must lead to wheel screen i.
		int[] buttons = {R.id.btnWheel2, R.id.btnWheel3_1, R.id.btnWheel3_2, R.id.btnWheel4, R.id.btnWheel6_1, R.id.btnWheel6_2, R.id.btnWheel38};
		Class<?>[] screens = {FragmentWheel2.class, FragmentWheel3_1.class, FragmentWheel3_2.class, FragmentWheel4.class,
				FragmentWheel6_1.class, FragmentWheel6_2.class, FragmentWheel38.class};
		for (int i = 0; i < buttons.length; i++) {
			// The first car is added from the add screen that the offline start already shows.
			// Each later car goes through the menu's add button first.
			if (i > 0) {
				main.findViewById(R.id.menu_frame).findViewById(R.id.btnAdd).performClick();
				TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentAdd);
			}
			TestSupport.addCar(main, buttons[i], screens[i]);
			// Cars are numbered in the order they are added, so the third car's title is the unit
			// text followed by 3.
			assertEquals(main.getString(R.string.menu_car_auto_number_unit) + (i + 1),
					((TextView) main.getActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString());
		}
		// One menu row per car: seven layouts give seven rows.
		assertEquals(7, menuList().getAdapter().getCount());
		// Stopping makes MainActivity write its cars. The seventh car, of type 38, is then at
		// index 0, and the first car, of type 2, is at index 6.
		TestSupport.mainController.pause().stop();
		double[] types = {2.0, 3.1, 3.2, 4.0, 6.1, 6.2, 38.0};
		for (int i = 0; i < types.length; i++) {
			// each new car is put first
			assertEquals(types[i], rsm.getCarData().ResponseData.CarList.get(types.length - 1 - i).CarType, 0);
		}
	}

	@Test
	public void menuShowsTheCarsDeletesOnConfirmationAndReturnsHome() throws Exception {
		// Car 1 has two tyres and Car 2 has four; the add screen is reopened between them through
		// the menu.
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		main.findViewById(R.id.menu_frame).findViewById(R.id.btnAdd).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentAdd);
		TestSupport.addCar(main, R.id.btnWheel4, FragmentWheel4.class);

		ListView list = menuList();
		assertEquals(2, list.getAdapter().getCount());
		// The newest car is listed first, so row 0 is Car 2 and row 1 is Car 1.
		assertEquals("Car 2", ((TextView) list.getChildAt(0).findViewById(R.id.tvCarName)).getText().toString());
		// Choosing a car opens its wheel screen, closes the menu and makes it the monitored car,
		// whose DeviceId holds the car name.
		list.getChildAt(1).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentWheel2);
		assertFalse(main.mSlidingMenu.isMenuShowing());
		assertEquals("Car 1", rsm.getMonitorCarData().DeviceId);

		list = menuList();
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		// The negative button of the delete prompt must leave both cars stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rsm.getCarData().ResponseData.CarList.size());
		list.getChildAt(1).findViewById(R.id.btnDelete).performClick();
		// Confirming deletes Car 1, the monitored car. The content then becomes the remaining
		// car's four-tyre screen, and the same list shows one row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentWheel4);
		assertEquals(1, rsm.getCarData().ResponseData.CarList.size());
		assertEquals(1, list.getAdapter().getCount());

		// Logout starts HomeActivity and finishes MainActivity.
		main.findViewById(R.id.btnLogout).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsStoreTheIntervalVoiceScanPeriodAndTone() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		TestSupport.openSettings(main);

		click(R.id.rlRecordInterval);
		// Item 0 of the interval list is 30 minutes, and the repeating alarm's interval is that
		// time in milliseconds: 30 × 60 × 1000 = 1,800,000.
		chooseItem(0);
		assertEquals(30, rsm.getRecordIntervalTime());
		assertEquals("30" + main.getString(R.string.setting_record_interval_unit), ((TextView) view(R.id.tvRecordInterval)).getText().toString());
		assertEquals(30 * 60 * 1000L, shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm().interval);

		// One click on the scan button sets the scan period to 300, which is shown on the button
		// and stored.
		click(R.id.btnScanSecond);
		assertEquals("300", ((TextView) view(R.id.btnScanSecond)).getText().toString());
		assertEquals(300, rsm.getScanTimer());

		click(R.id.rlHintVoice);
		// The tone row starts the system ringtone picker for a result, and receiveResult plays
		// back the picker's answer.
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// the picker's default tone, which lies outside the media store
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.provider.Settings.System.DEFAULT_NOTIFICATION_URI));
		// The voice tone is stored per car, keyed by the CarId of the car passed in the settings
		// screen's arguments.
		CarElementDO car = (CarElementDO) TestSupport.content(main).getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		assertEquals("content://settings/system/notification_sound", rsm.getVoice(car.CarId));
		// For this tone the row shows the generic ringstone_setting text rather than a tone name.
		assertEquals(main.getString(R.string.ringstone_setting), ((TextView) view(R.id.tvHintVoice)).getText().toString());

		((Switch) view(R.id.swSwitch)).setChecked(true);
		// Switching on rewrites the switch's title with the switch_on text in brackets at its end.
		assertTrue(((TextView) view(R.id.tvHintSwitchTitle)).getText().toString().endsWith("(" + main.getString(R.string.switch_on) + ")"));
		// Back from settings returns to the wheel screen and saves the alert switch to the
		// monitored car; storedCar then shows that the tone also reached the stored car list.
		TestSupport.pressBack(main);
		assertTrue(TestSupport.content(main) instanceof FragmentWheel2);
		assertTrue(rsm.getMonitorCarData().AlertStatus);
		assertEquals("content://settings/system/notification_sound", storedCar().Ring);
	}

	@Test
	public void sendLogSharesItThroughTheFileProvider() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		TestSupport.openSettings(main);
		click(R.id.btnSendSetting);
		// With no Log.csv in the app's files directory, the button only shows the no_log_data
		// toast.
		assertEquals(main.getString(R.string.no_log_data), ShadowToast.getTextOfLatestToast());

		// A file holding only the header line is enough for the button to share it.
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "Log.csv"))) {
			w.write("Date Time,Id,Tempature,Pressure,Battery\n");
		}
		click(R.id.btnSendSetting);
		// The share goes through a chooser that wraps the send intent. Its stream is a content URI
		// with the FileProvider's authority, not a file path.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.teldezo.tpms.app.provider", log.getAuthority());
		assertTrue(log.getPath().endsWith("/Log.csv"));
	}

	@Test
	public void alarmLimitsChangeWithUnitsRangeThumbsAndSeekBarsAndAreSavedOnBack() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		openFromSettings(R.id.btnWheelSetting, FragmentWheelMonitorSetting.class);

		click(R.id.rlPreasureUnit);
		// Item 1 of the pressure unit list is psi, stored as unit code 2, as the saved car below
		// shows; likewise item 1 of the temperature list is °F, also code 2.
		chooseItem(1);
		assertEquals("psi", ((TextView) view(R.id.tvPreasureSetting)).getText().toString());
		assertEquals("26 psi", ((TextView) view(R.id.tvFrontMin)).getText().toString());
		click(R.id.rlTempUnit);
		chooseItem(1);
		assertEquals("\u02daF", ((TextView) view(R.id.tvTempSetting)).getText().toString());

		RangeSeekBar<?> front = (RangeSeekBar<?>) ((LinearLayout) view(R.id.llFrontPreasureValue)).getChildAt(0);
		// The drag points are fractions of the bar's width, so the bar must already be laid out
		// with a width.
		assertTrue(front.getWidth() > 0);
		// Touches run along the bar's vertical middle so they land on the thumbs.
		float y = front.getHeight() / 2f;
		drag(front, front.getWidth() * 180f / 1034f, 0, y);          // min thumb to the start
		drag(front, front.getWidth() * 300f / 1034f, front.getWidth(), y); // max thumb past the end
		// The car in the screen's arguments carries the new limits as soon as the drags end.
		CarElementDO cedo = (CarElementDO) TestSupport.content(main).getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		assertEquals(0f, cedo.FrontTireMinPressure, 0f);
		// Limits stay in kPa whatever unit is shown: 1034 kPa is displayed as about 150 psi, since
		// 1034 ÷ 6.895 ≈ 149.96.
		assertEquals(1034f, cedo.FrontTireMaxPressure, 0f);
		assertEquals("150 psi", ((TextView) view(R.id.tvFrontMax)).getText().toString());

		((SeekBar) view(R.id.sbRearTemp)).setProgress(50); // 50 / 5 + 60 = 70 °C
		assertEquals(70f, cedo.RearTemperature, 0f);
		// Temperatures are likewise kept in °C and only shown in °F: 70 × 9 / 5 + 32 = 158.
		assertEquals("158 \u02daF", ((TextView) view(R.id.tvRearTemp)).getText().toString());

		// Back saves the edited car, units included, as the monitored car.
		TestSupport.pressBack(main);
		CarElementDO saved = rsm.getMonitorCarData();
		assertEquals(2, saved.TirePressureUnit);
		assertEquals(2, saved.TemperatureUnit);
		assertEquals(1034f, saved.FrontTireMaxPressure, 0f);
		assertEquals(70f, saved.RearTemperature, 0f);

		openFromSettings(R.id.btnWheelSetting, FragmentWheelMonitorSetting.class);
		assertEquals("150 psi", ((TextView) view(R.id.tvFrontMax)).getText().toString());
		// Restore puts the defaults back and shows 300 kPa for the front maximum, so it also
		// returns the pressure unit to kPa.
		click(R.id.btnResotre);
		assertEquals("300 kPa", ((TextView) view(R.id.tvFrontMax)).getText().toString());
		TestSupport.pressBack(main);
		assertEquals(300f, rsm.getMonitorCarData().FrontTireMaxPressure, 0f);
		// The restore also brings the rear temperature back to 80 °C, as the stored car list shows
		// after stopping.
		assertEquals(80f, storedCar().RearTemperature, 0f);
	}

	/** A finger on the range bar: down at fromX, moved to toX, lifted there. */
	private static void drag(View bar, float fromX, float toX, float y) {
		// All three events share one down time, with event times 50 ms apart, so the bar sees a
		// single gesture; the midway move gives it a drag step before the lift.
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void minThumbNeverPassesTheMaxThumb() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		openFromSettings(R.id.btnWheelSetting, FragmentWheelMonitorSetting.class);
		RangeSeekBar<?> rear = (RangeSeekBar<?>) ((LinearLayout) view(R.id.llRearPreasureValue)).getChildAt(0);
		// The rear bar's min thumb is grabbed as in the front-bar test and dragged to the end of
		// the bar.
		drag(rear, rear.getWidth() * 180f / 1034f, rear.getWidth(), rear.getHeight() / 2f);
		CarElementDO cedo = (CarElementDO) TestSupport.content(main).getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// The min thumb stops at the max thumb, so both limits equal the rear maximum of 300 kPa;
		// half a unit of slack covers rounding from pixels to values.
		assertEquals(300f, cedo.RearTireMinPressure, 0.5f);
		assertEquals(300f, cedo.RearTireMaxPressure, 0.5f);
	}

	@Test
	public void carDetailsAndAlbumPictureAreSavedOnBack() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		openFromSettings(R.id.btnCarSetting, FragmentCarSetting.class);
		((EditText) view(R.id.etName)).setText("Van");
		((EditText) view(R.id.etBrand)).setText("Teldezo");
		((EditText) view(R.id.etModel)).setText("T2");

		// The picture button opens a plain dialog whose album button starts a pick intent for a
		// result.
		click(R.id.ivCarImage);
		Dialog choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.btnAlbum).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Registering a three-byte stream lets the screen open the picked URI; the test only
		// checks that some picture reached the car.
		shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

		// Back from the car form returns to the settings screen and saves the car.
		TestSupport.pressBack(main);
		assertTrue(TestSupport.content(main) instanceof FragmentSetting);
		CarElementDO car = storedCar();
		assertEquals("Van", car.DeviceId);
		assertEquals("Teldezo", car.Brand);
		assertEquals("T2", car.Marque);
		// The picture is kept as a Base64 string.
		assertTrue(Base64.decode(car.Picture, Base64.DEFAULT).length > 0);
	}

	@Test
	public void tyrePositionsSwapByDragAndDropAndAreSavedOnBack() throws Exception {
		// Each call adds one car, learns tyres at the listed positions and swaps the tyre at the
		// given position with the first.
		swapWithFirst(R.id.btnWheel3_1, FragmentWheel3_1.class, FragmentWheelAdjust3_1.class, 3, 1, 3);
		swapWithFirst(R.id.btnWheel3_2, FragmentWheel3_2.class, FragmentWheelAdjust3_2.class, 3, 1, 3);
		swapWithFirst(R.id.btnWheel2, FragmentWheel2.class, FragmentWheelAdjust2.class, 2, 1, 2);
		swapWithFirst(R.id.btnWheel6_1, FragmentWheel6_1.class, FragmentWheelAdjust6_1.class, 5, 1, 2, 5, 6);
		swapWithFirst(R.id.btnWheel6_2, FragmentWheel6_2.class, FragmentWheelAdjust6_2.class, 5, 1, 2, 3, 4, 5, 6);
		TestSupport.mainController.pause().stop();
		int[] tyres = {6, 4, 2, 2, 2}, dragged = {5, 5, 2, 3, 3}; // the car saved last comes first
		for (int c = 0; c < tyres.length; c++) {
			CarElementDO car = rsm.getCarData().ResponseData.CarList.get(c);
			// TireList holds only learned tyres: six for the last car, four for the car with
			// positions 1, 2, 5 and 6, and two for the others.
			assertEquals(tyres[c], car.TireList.size());
			int from = dragged[c];
			for (TireElementDO tyre : car.TireList) {
				// The swap exchanges serials between location 1 and location from and leaves the
				// rest alone. In the six-tyre car dragged from 5, location 1 holds ABC05, location
				// 5 holds ABC01 and location 3 keeps ABC03.
				int learnedAt = tyre.Location == 1 ? from : tyre.Location == from ? 1 : tyre.Location;
				assertEquals("ABC0" + learnedAt, tyre.SerialNumber);
			}
		}
	}

	/** A new car with tyres learned at the given positions; on its positions screen, the tyre at from dragged onto the first. */
	private void swapWithFirst(int button, Class<?> wheels, Class<?> adjust, int from, int... positions) throws Exception {
		// The first call finds the add screen already shown after the offline start. Later calls
		// start from the settings screen left by the previous call and reach the add screen
		// through the menu.
		if (!(TestSupport.content(main) instanceof FragmentAdd)) {
			main.findViewById(R.id.menu_frame).findViewById(R.id.btnAdd).performClick();
			TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentAdd);
		}
		TestSupport.addCar(main, button, wheels);
		// SLOTS[p - 1] is the row view id for position p, and each tyre is learned with a serial
		// of ABC0 followed by its position.
		for (int p : positions) TestSupport.learnSensorByTyping(main, TestSupport.SLOTS[p - 1], "ABC0" + p);
		openFromSettings(R.id.btnAdjustWheelSetting, adjust);
		// The positions screen must show each learned serial in its own row before the swap.
		for (int p : positions) assertEquals("ABC0" + p, ((TextView) view(TestSupport.SLOTS[p - 1]).findViewById(R.id.tvWheelId)).getText().toString());
		View first = view(R.id.icl1), source = view(TestSupport.SLOTS[from - 1]);

		long t = SystemClock.uptimeMillis();
		// pressed and let go where it lies: the drop comes with no location before it and swaps nothing
		source.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		source.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
		source.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
		assertEquals("ABC0" + from, ((TextView) source.findViewById(R.id.tvWheelId)).getText().toString());

		source.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// what the system sends while the tyre is dragged onto the first
		for (View slot : new View[]{first, source}) slot.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
		first.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_LOCATION));
		first.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
		// Only the drop after a location event swaps the two serials on screen.
		assertEquals("ABC0" + from, ((TextView) first.findViewById(R.id.tvWheelId)).getText().toString());
		assertEquals("ABC01", ((TextView) source.findViewById(R.id.tvWheelId)).getText().toString());
		// Back saves the new order and returns to settings, where the next call starts.
		TestSupport.pressBack(main);
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentSetting);
	}

	private static DragEvent drag(int action) {
		// These drag events carry only the action, with no coordinates or clip data.
		return DragEventBuilder.newBuilder().setAction(action).build();
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		openFromSettings(R.id.btnAbout, FragmentAbout.class);
		assertEquals("v2.0.1", ((TextView) view(R.id.tv_version)).getText().toString());
		// The about screen also sets the action bar title to about_title.
		assertEquals(main.getString(R.string.about_title), ((TextView) main.getActionBar().getCustomView().findViewById(R.id.tvTitle)).getText().toString());
	}
}
