/*
 * Feeds beacon readings into the scan service through TestSupport and follows them to
 * ServiceScan's broadcasts, the wheel screen, spoken and notified alarms, Log.csv and its pruning
 * alarm, and the boot receiver. setUp prepares the device and resets the text-to-speech shadow, so
 * the last instance it reports belongs to this test. Most tests call monitorTwoTyreCar before any
 * feedBeacon call, because it learns the sensor and starts the service that decodes readings. The
 * constants share one type-1 sensor, whose major 0x01A2 gives the id 001A2, and vary only the
 * minor.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.teldezo.tpms.utility.ReadStoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Sensor readings from the scan service to the wheel screen, alarms and the log. */
@RunWith(TpmsTestRunner.class)
public class MonitoringTest {
	// type 1: high byte 0x41 = 65 -> 25 °C, top bit 0 -> id "0" + "01a2"; low byte 0x60 = 96 -> 240 kPa
	private static final int MAJOR = 0x01A2;
	/**
	 * Pressure on type 1 is the low byte times 2.5: 96 × 2.5 = 240 kPa.
	 */
	private static final int NORMAL = 0x4160;
	/**
	 * Temperature and id stay as in NORMAL; 400 kPa lies above the tyre's limit and raises the
	 * alarm.
	 */
	private static final int OVER_PRESSURE = 0x41A0; // 160 -> 400 kPa
	private static final int LOW_BATTERY = 0x7F60;   // 127 - 40 = 87 marks a low battery
	private static final String ID = "001A2";

	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.prepareDevice();
		ShadowTextToSpeech.reset();
	}

	/** Offline start, a two-tyre car, sensor 001A2 learned on its first tyre, the scan service running. */
	private void monitorTwoTyreCar() throws Exception {
		main = TestSupport.startOffline();
		TestSupport.addCar(main, R.id.btnWheel2, FragmentWheel2.class);
		// The sensor is typed in on the first tyre, so readings with ID belong to the monitored
		// car.
		TestSupport.learnSensorByTyping(main, R.id.icl1, ID);
		TestSupport.startScanService(app);
	}

	private View firstTyre() {
		return TestSupport.content(main).getView().findViewById(R.id.icl1);
	}

	private List<Intent> captureReadings() {
		// The receiver copies each broadcast intent and keeps them in order. It must be registered
		// before readings are fed, since only later broadcasts are captured.
		final List<Intent> readings = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				readings.add(new Intent(intent));
			}
		}, new IntentFilter(ServiceScan.BROADCAST_ACTION));
		return readings;
	}

	@Test
	public void eachSensorTypeIsDecoded() throws Exception {
		// No car or learned sensor is needed here: the service broadcasts every reading it
		// decodes.
		main = TestSupport.startOffline();
		TestSupport.startScanService(app);
		List<Intent> readings = captureReadings();
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, NORMAL);
		// type 2: 0x63 -> lower six bits 35 * 2 - 40 = 30 °C, bit 6 adds 256: (256 + 0x60) * 2.5 = 880
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE2, TestSupport.UUID_TYPE2, 0x0B0C, 0x6360);
		// type 3: 0xD4 -> top bit 1 starts the id, 20 * 3 - 40 = 20 °C, (256 + 0x68) * 2.5 = 900
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE3, TestSupport.UUID_TYPE3, 0x00FF, 0xD468);
		// The fourth reading repeats the first sensor with the low-battery minor.
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, LOW_BATTERY);

		// There is one broadcast per reading. The loop checks the first three, whose batteries are
		// fine and whose tyre type matches their order, 1 to 3.
		assertEquals(4, readings.size());
		String[][] expected = {{ID, "25", "240.0"}, {"00B0C", "30", "880.0"}, {"100FF", "20", "900.0"}};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], readings.get(i).getStringExtra(ServiceScan.BROADCAST_DATA_MAJOR));
			assertEquals(expected[i][1], readings.get(i).getStringExtra(ServiceScan.BROADCAST_DATA_TEMPERATURE));
			assertEquals(expected[i][2], readings.get(i).getStringExtra(ServiceScan.BROADCAST_DATA_PRESSURE));
			assertFalse(readings.get(i).getBooleanExtra(ServiceScan.BROADCAST_DATA_BATTERY, true));
			assertEquals(i + 1, readings.get(i).getIntExtra(ServiceScan.BROADCAST_DATA_TIRE_TYPE, 0));
		}
		// Only the fourth reading reports a low battery.
		assertTrue(readings.get(3).getBooleanExtra(ServiceScan.BROADCAST_DATA_BATTERY, false));
	}

	@Test
	public void readingOfTheMonitoredTyreShowsOnItsWheelScreen() throws Exception {
		monitorTwoTyreCar();
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, NORMAL);

		// The screen shows the pressure as broadcast, in kPa, and the temperature with one
		// decimal; a normal reading leaves the number's background untinted.
		assertEquals("240.0", ((TextView) firstTyre().findViewById(R.id.tvWheelPressure)).getText().toString());
		assertEquals("kPa", ((TextView) firstTyre().findViewById(R.id.tvInit)).getText().toString());
		assertEquals("25.0 \u02daC", ((TextView) firstTyre().findViewById(R.id.tvWheelTemp)).getText().toString());
		assertNull(((TextView) firstTyre().findViewById(R.id.tvNo)).getBackground().getColorFilter());
		// The reading is also kept in the store under the sensor id.
		assertEquals(ID, ReadStoreManager.getInstance(app).getScanData(ID).Major);
	}

	@Test
	public void pressureOverTheLimitIsSpokenNotifiedAndTintedRed() throws Exception {
		monitorTwoTyreCar();
		// the voice alert is switched on in the settings and kept on Back
		main.getActionBar().getCustomView().findViewById(R.id.btnSetting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((Switch) TestSupport.content(main).getView().findViewById(R.id.swSwitch)).setChecked(true);
		TestSupport.pressBack(main);

		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, OVER_PRESSURE);

		// The spoken alarm is the front tyre's name followed by the wheel, pressure and error
		// phrases, and a notification title must be the same text.
		String alarm = main.getString(R.string.wheel_2_front_wheel) + main.getString(R.string.voice_pattern_wheel)
				+ main.getString(R.string.voice_pattern_preasure) + main.getString(R.string.voice_pattern_error);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(alarm, shadowOf(tts).getLastSpokenText());
		List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		boolean notified = false;
		// Any one notification with that title is enough.
		for (Notification n : notes) notified |= alarm.equals(shadowOf(n).getContentTitle().toString());
		assertTrue(notified);
		// The tyre number and the layout's first tyre both get a colour filter, and the pressure
		// icon switches to the error drawable.
		assertNotNull(((TextView) firstTyre().findViewById(R.id.tvNo)).getBackground().getColorFilter());
		assertNotNull(((TextView) TestSupport.content(main).getView().findViewById(R.id.tvWheel01)).getBackground().getColorFilter());
		assertEquals(R.drawable.status_pressure_error, shadowOf(((ImageView) firstTyre().findViewById(R.id.ivPressureStatus)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void lowBatteryReadingMarksTheTyre() throws Exception {
		monitorTwoTyreCar();
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, LOW_BATTERY);
		ImageView battery = firstTyre().findViewById(R.id.ivBatteryStatus);
		// A low battery changes the battery icon and tints the tyre number even though the
		// pressure is normal.
		assertEquals(R.drawable.status_battery_error, shadowOf(battery.getDrawable()).getCreatedFromResId());
		assertNotNull(((TextView) firstTyre().findViewById(R.id.tvNo)).getBackground().getColorFilter());
	}

	@Test
	public void logGetsHeaderThenRowsAndTheAlarmPrunesOldRows() throws Exception {
		monitorTwoTyreCar();
		File log = new File(app.getFilesDir(), "Log.csv");
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, NORMAL);
		// After the first reading the file has a single line, the header checked below. The second
		// reading adds the first row, and a reading from an unknown region adds none.
		assertEquals(1, Files.readAllLines(log.toPath()).size());
		TestSupport.feedBeacon(app, ServiceScan.WHEEL_TYPE1, TestSupport.UUID_TYPE1, MAJOR, NORMAL);
		TestSupport.feedBeacon(app, 	"unknown-region", TestSupport.UUID_TYPE1, 0x0999, NORMAL);
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals("Date Time,Id,Tempature,Pressure,Battery", lines.get(0));
		assertEquals(2, lines.size());
		// A row is the time, a comma and a tab, then the id, temperature, pressure and 0 for a
		// good battery.
		assertTrue(lines.get(1).endsWith(",\t" + ID + ",25,240.0,0"));

		// a row of three hours ago, older than the record interval of 120 minutes
		String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 3 * 3600 * 1000L));
		try (FileWriter w = new FileWriter(log, true)) {
			w.write(old + ",\t" + ID + ",25,240.0,0" + System.getProperty("line.separator"));
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sending the scheduled alarm's PendingIntent runs the pruning now. Afterwards only the
		// old row is gone, so the file equals the lines read before.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lines, Files.readAllLines(log.toPath()));
	}

	@Test
	public void bootStartsTheScanService() throws Exception {
		// The boot broadcast reaches the app's receiver once the main looper is idled;
		// TestSupport.startScanService follows it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.startScanService(app);
	}
}
