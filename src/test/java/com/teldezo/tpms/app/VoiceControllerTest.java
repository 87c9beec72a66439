/*
 * Drives the voice controller screen of a car's settings and checks the frames it writes to a
 * simulated dongle over Bluetooth LE. Each test adds a car offline, learns sensors by typing their
 * ids, opens the car's settings and then the voice controller, which starts a scan.
 * connectTheDongle answers that scan with a fake device, offers the dongle's GATT service through
 * Robolectric's shadows and records every characteristic write. The tests compare those bytes with
 * Wheel2CommandConvert, with CRC8 or with fixed hex. A third test lets the search run out and
 * starts it again.
 */
package com.teldezo.tpms.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.teldezo.tpms.utility.CRC8;
import com.teldezo.tpms.utility.SampleGattAttributes;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.Wheel2CommandConvert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The car's tyre settings sent to the voice dongle over Bluetooth LE. */
@RunWith(TpmsTestRunner.class)
public class VoiceControllerTest {
	private Application app;
	private MainActivity main;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// prepareDevice must run before the adapter is read and the activity started, since it
		// enables the adapter and the LE feature and points the store at this test's preferences.
		app = TestSupport.prepareDevice();
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		main = TestSupport.startOffline();
	}

	/** A new car of that layout, with the given ids learned in its slots from the first on (null leaves one empty). */
	private void addCarWithTyres(int button, Class<?> wheels, String... ids) throws Exception {
		TestSupport.addCar(main, button, wheels);
		// Slot i of SLOTS gets ids[i]; a null skips that slot without shifting later ids, so they
		// stay at their own positions.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null) TestSupport.learnSensorByTyping(main, TestSupport.SLOTS[i], ids[i]);
		}
	}

	/** The voice controller button of the car's settings on screen. */
	private void openVoiceController() throws Exception {
		TestSupport.content(main).getView().findViewById(R.id.btnVoiceControllerSetting).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentVoiceController);
	}

	private String status() {
		return ((TextView) TestSupport.content(main).getView().findViewById(R.id.tvStatus)).getText().toString();
	}

	private List<ScanCallback> scans() {
		// A snapshot copied into a list, so it can be indexed and does not change with later
		// registrations.
		return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
	}

	@Test
	public void framesOfATwoTyreCarAreWrittenToTheDongle() throws Exception {
		addCarWithTyres(R.id.btnWheel2, FragmentWheel2.class, "101A2", "0B0C3");
		TestSupport.openSettings(main);
		openVoiceController();
		// The screen starts searching as soon as it opens, before any dongle answers.
		assertEquals(main.getString(R.string.voice_searching), status());
		List<byte[]> received = connectTheDongle();

		// The expected frames come from the app's own converter, run on the stored monitored car;
		// the fixed hex below pins the bytes themselves.
		CarElementDO car = com.teldezo.tpms.utility.ReadStoreManager.getInstance(main).getMonitorCarData();
		List<byte[]> frames = new Wheel2CommandConvert(car).getCommand();
		// The status text is the failure message, so a short count shows where the screen stopped.
		assertEquals(status(), 2, received.size());
		for (int i = 0; i < frames.size(); i++) assertArrayEquals(frames.get(i), received.get(i));
		// 55, location, serial, upper and lower pressure / 2.5, temperature + 40, unit code kPa, CRC8
		assertEquals("5510000101A200780048780280", hex(received.get(0)));
		// Each frame is 13 bytes, 26 hex digits: the first carries the id typed in slot 1, 101A2,
		// and the second the one from slot 2, 0B0C3.
		assertEquals("55500000B0C300780048780236", hex(received.get(1)));
		assertEquals(main.getString(R.string.voice_sent), status());
		assertTrue(TestSupport.content(main).getView().findViewById(R.id.btnSend).isEnabled());
	}

	@Test
	public void eachTyreOfASixTyreCarGetsItsLocationLimitsAndCrc() throws Exception {
		// Slot 3 stays empty, so five frames are expected and index 3 is position 5: positions 1,
		// 2, 4, 5 and 6 map to indexes 0 to 4.
		addCarWithTyres(R.id.btnWheel6_1, FragmentWheel6_1.class, "ABC01", "ABC02", null, "ABC04", "ABC05", "ABC06");
		TestSupport.openSettings(main);
		TestSupport.content(main).getView().findViewById(R.id.btnWheelSetting).performClick();
		TestSupport.idleUntil(() -> TestSupport.content(main) instanceof FragmentWheelMonitorSetting);
		((android.widget.SeekBar) TestSupport.content(main).getView().findViewById(R.id.sbRearTemp)).setProgress(50); // rear 70 °C
		TestSupport.content(main).getView().findViewById(R.id.rlPreasureUnit).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // unit code 3
		// Back returns to the car's settings, where the voice controller button lies.
		TestSupport.pressBack(main);
		openVoiceController();
		List<byte[]> received = connectTheDongle();

		assertEquals(status(), 5, received.size());
		java.util.Set<Byte> locations = new java.util.HashSet<>();
		for (byte[] frame : received) {
			assertEquals(13, frame.length);
			CRC8 crc = new CRC8();
			// The CRC covers bytes 0 to 11 and byte 12 holds it. The mask is there because Java
			// bytes are signed while getValue is compared as an unsigned int: a CRC of 0x80 is
			// stored as -128.
			crc.update(frame, 0, 12);
			assertEquals(crc.getValue(), frame[12] & 0xff);
			assertEquals(4, frame[11]); // unit code 3 is sent as 4, as in the other layouts
			locations.add(frame[1]);
		}
		// Byte 1 of each frame goes into a set, which collapses duplicates, so five entries mean
		// no two tyres share a location. The hex check after compares 22 digits, bytes 0 to 10,
		// because unit code and CRC were checked in the loop.
		assertEquals("each tyre its own location", 5, locations.size());
		// position 5: location 22, serial, the rear limits 300 and 180 kPa / 2.5 and 70 °C + 40
		assertEquals("5522000ABC05007800486E", hex(received.get(3)).substring(0, 22));
	}

	/** Plays the dongle: it is found, offers its service, takes the notify configuration and records each frame written. */
	private List<byte[]> connectTheDongle() throws Exception {
		BluetoothDevice dongle = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The screen's first registered scan callback receives the dongle as a scan result.
		scans().get(0).onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(dongle, null, -50, 0));

		// the dongle: its service, the write and notify characteristics, the notify configuration
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(SampleGattAttributes.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.SERVICE_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.SERVICE_NOTIFY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(write);
		service.addCharacteristic(notify);
		// The connection the app opened on the dongle after that result; its shadow plays the
		// remote side.
		BluetoothGatt gatt = shadowOf(dongle).getBluetoothGatts().get(0);
		ShadowBluetoothGatt dongleSide = shadowOf(gatt);
		dongleSide.addDiscoverableService(service);
		dongleSide.allowCharacteristicNotification(notify);
		// The app's own callback is kept, and each override below forwards to it after checking or
		// recording, so the app still sees its usual sequence. Inside them, app is this callback,
		// not the Application field.
		final BluetoothGattCallback app = dongleSide.getGattCallback();
		final List<byte[]> received = new ArrayList<>();
		dongleSide.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				// Fails the test unless the descriptor is written with the enable-notification
				// value.
				assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// The clone keeps each recorded frame apart from later writes to the same
				// characteristic.
				received.add(c.getValue().clone());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		// Reports the link as connected. Idling the main looper lets the callbacks that follow,
		// the descriptor write and the frame writes, run before received is returned.
		dongleSide.notifyConnection(dongle.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// Two uppercase digits per byte; %02X prints a negative byte as unsigned, so (byte) 0x80
		// gives 80.
		for (byte b : bytes) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	@Test
	public void noDongleFoundIsShownAndSendingCanStartAgain() throws Exception {
		// No ids: a car without sensors is enough to reach the voice controller.
		addCarWithTyres(R.id.btnWheel2, FragmentWheel2.class);
		TestSupport.openSettings(main);
		openVoiceController();
		assertEquals(1, scans().size());
		// Advances the paused main looper's clock by 11 seconds, running any delayed task the
		// search posted within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(main.getString(R.string.voice_no_dongle), status());
		// Once the search has given up, no scan callback remains registered.
		assertTrue(scans().isEmpty());
		// Send starts a new search: the status reads searching again with exactly one scan
		// registered.
		TestSupport.content(main).getView().findViewById(R.id.btnSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.voice_searching), status());
		assertEquals(1, scans().size());
	}
}
