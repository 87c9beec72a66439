/*
 * Writes the command frames of one car to a Bluetooth LE device that advertises the
 * SampleGattAttributes service. send resets any earlier attempt, builds the frames, scans with a
 * service filter and arms a ten-second timeout. The first scan result stops the scan and connects,
 * and the GATT callbacks then chain service discovery, the enabling of notifications and one
 * characteristic write per frame; each step starts only in the callback of the step before.
 * mFrames and mSent, shared by send and the callbacks, track progress, and each outcome goes
 * through showResult, which closes the connection and enables the button again.
 */
package com.teldezo.tpms.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.SampleGattAttributes;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.Wheel2CommandConvert;
import com.teldezo.tpms.utility.Wheel38CommandConvert;
import com.teldezo.tpms.utility.Wheel3_1CommandConvert;
import com.teldezo.tpms.utility.Wheel3_2CommandConvert;
import com.teldezo.tpms.utility.Wheel4CommandConvert;
import com.teldezo.tpms.utility.Wheel6_2CommandConvert;
import com.teldezo.tpms.utility.WheelUnitCommandConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Sends the car's tyre settings to the voice dongle: finds it over Bluetooth LE by its service,
 * connects, enables its notify characteristic and writes one command frame per tyre, one after
 * another, to its write characteristic.
 */
public class FragmentVoiceController extends BaseFragment {

	/**
	 * The scan may run this many milliseconds before mScanTimeout reports that no dongle was
	 * found.
	 */
	private static final long SCAN_PERIOD = 10000;
	/**
	 * GATT callbacks are not guaranteed to run on the main thread, so each view change is posted
	 * through this handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TextView mTvStatus;
	private Button mBtnSend;
	private BluetoothLeScanner mScanner;
	private BluetoothGatt mGatt;
	private List<byte[]> mFrames = new ArrayList<byte[]>();
	/**
	 * This is the index into mFrames of the frame being written. It advances only after the write
	 * of that frame is confirmed.
	 */
	private int mSent;

	public static FragmentVoiceController getInstance(CarElementDO carElement) {
		FragmentVoiceController f = new FragmentVoiceController();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, carElement);
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.setting_ill_voice_dongle_title);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		// Ends any scan or connection under way before the key is handled.
		finishSending();
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_voice_controller, null);
	}

	@Override
	protected void initialView(View view) {
		mTvStatus = (TextView) view.findViewById(R.id.tvStatus);
		mBtnSend = (Button) view.findViewById(R.id.btnSend);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		mActivity.setCustomActionBarTitle(R.string.setting_ill_voice_dongle_title);
		// Sending starts as soon as the view is built; the button only repeats it.
		send();
	}

	@Override
	public void onDestroyView() {
		// Closes the connection before the views go away.
		finishSending();
		super.onDestroyView();
	}

	/** The frames of this car, built by the converter of its layout. */
	private List<byte[]> buildFrames(CarElementDO car) {
		// CarType is compared exactly against these doubles. Any other value yields no frames, and
		// the exchange then reaches the sent result without writing anything.
		if (car.CarType == 2.0) return new Wheel2CommandConvert(car).getCommand();
		if (car.CarType == 3.1) return new Wheel3_1CommandConvert(car).getCommand();
		if (car.CarType == 3.2) return new Wheel3_2CommandConvert(car).getCommand();
		if (car.CarType == 4.0) return new Wheel4CommandConvert(car).getCommand();
		if (car.CarType == 6.1) return new WheelUnitCommandConvert(car).getCommand();
		if (car.CarType == 6.2) return new Wheel6_2CommandConvert(car).getCommand();
		if (car.CarType == 38.0) return new Wheel38CommandConvert(car).getCommand();
		return new ArrayList<byte[]>();
	}

	private void send() {
		// This clears the scan or connection of an earlier attempt, so a repeated press starts
		// over instead of running two exchanges.
		finishSending();
		mFrames = buildFrames((CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		mSent = 0;
		BluetoothAdapter adapter = ((BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Leaving here keeps the button enabled, because it is disabled only below.
		if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
			showStatus(R.string.voice_failed);
			return;
		}
		mBtnSend.setEnabled(false);
		showStatus(R.string.voice_searching);
		mScanner = adapter.getBluetoothLeScanner();
		List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
				.setServiceUuid(ParcelUuid.fromString(SampleGattAttributes.SERVICE)).build());
		// The filter admits only devices that advertise the service, and the first result is the
		// one connected to.
		mScanner.startScan(filters, new ScanSettings.Builder().build(), mScanCallback);
		mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
	}

	private final Runnable mScanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
			showResult(R.string.voice_no_dongle);
		}
	};

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// A result that arrives after the scan has stopped finds mScanner null and is dropped,
			// so only one connection is made.
			if (mScanner == null) return;
			stopScan();
			showStatus(R.string.voice_connecting);
			// With autoConnect false, this asks for a direct connection to this device now.
			mGatt = result.getDevice().connectGatt(mActivity, false, mGattCallback);
		}

		@Override
		public void onScanFailed(int errorCode) {
			stopScan();
			showResult(R.string.voice_failed);
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && mGatt == gatt) {
				showResult(R.string.voice_failed);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(SampleGattAttributes.SERVICE));
			BluetoothGattCharacteristic notify = service == null ? null
					: service.getCharacteristic(UUID.fromString(SampleGattAttributes.SERVICE_NOTIFY));
			BluetoothGattDescriptor config = notify == null ? null
					: notify.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			// A failed discovery, a missing service, characteristic or config descriptor, or a
			// refused notification setting each end the attempt. Frames are written only after the
			// descriptor write is confirmed in onDescriptorWrite.
			if (status != BluetoothGatt.GATT_SUCCESS || config == null || !gatt.setCharacteristicNotification(notify, true)) {
				showResult(R.string.voice_failed);
				return;
			}
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!gatt.writeDescriptor(config)) showResult(R.string.voice_failed);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The confirmed descriptor write starts the frame chain at mSent = 0.
			if (status == BluetoothGatt.GATT_SUCCESS) writeNextFrame(gatt);
			else showResult(R.string.voice_failed);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				showResult(R.string.voice_failed);
				return;
			}
			// Example with three frames: the status shows 1/3, 2/3 and then 3/3. The third
			// confirmation raises mSent to 3, and the next call then reports the frames as sent.
			mSent++;
			writeNextFrame(gatt);
		}
	};

	private void writeNextFrame(BluetoothGatt gatt) {
		if (mSent >= mFrames.size()) {
			showResult(R.string.voice_sent);
			return;
		}
		BluetoothGattCharacteristic write = gatt.getService(UUID.fromString(SampleGattAttributes.SERVICE))
				.getCharacteristic(UUID.fromString(SampleGattAttributes.SERVICE_WRITE));
		if (write == null) {
			showResult(R.string.voice_failed);
			return;
		}
		// The text is formatted here because the posted Runnable runs later, when mSent may
		// already have moved on.
		final String progress = getString(R.string.voice_sending, mSent + 1, mFrames.size());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTvStatus.setText(progress);
			}
		});
		write.setValue(mFrames.get(mSent));
		// A write that is refused at once gets no callback, so it ends the attempt here.
		if (!gatt.writeCharacteristic(write)) showResult(R.string.voice_failed);
	}

	private void stopScan() {
		// Removing the timeout first keeps it from reporting a missing dongle after the scan ended
		// for another reason.
		mHandler.removeCallbacks(mScanTimeout);
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			mScanner = null;
		}
	}

	private void finishSending() {
		stopScan();
		if (mGatt != null) {
			BluetoothGatt gatt = mGatt;
			// mGatt is cleared before the disconnect, which lets the check in
			// onConnectionStateChange ignore that disconnect.
			mGatt = null;
			gatt.disconnect();
			gatt.close();
		}
	}

	private void showStatus(final int textId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// mTvStatus is null until initialView runs.
				if (mTvStatus != null) mTvStatus.setText(textId);
			}
		});
	}

	/** Shows the outcome, ends the connection and lets the user send again. */
	private void showResult(final int textId) {
		finishSending();
		showStatus(textId);
		// This is posted after the status text, so the text changes before the button is enabled
		// again.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBtnSend != null) mBtnSend.setEnabled(true);
			}
		});
	}
}
