/*
 * Shows three sensor group views for a car, lets SensorSettingUtility fill and drive them, and
 * writes their wheel IDs back to the car element when leaving. initialView builds mGroupView in
 * icl1 to icl3 order and hands it, with the car element and detect type, to the utility;
 * onActivityResult passes scan results to the same utility and list. onFragmentKeyDown rebuilds
 * TireList using each group's 1-based position as Location and stores it.
 */
package com.teldezo.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SensorSettingUtility;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class FragmentSensorSetting3_1 extends BaseFragment {

	/**
	 * Group views in icl1 to icl3 order; index plus one becomes the tire Location on save. Created
	 * in initialView, so onFragmentKeyDown relies on it having run.
	 */
	private ArrayList<View> mGroupView;
	private SensorSettingUtility mSensorSettingUtility = null;

	/**
	 * Car element and detect type travel in the arguments bundle, where initialView and
	 * onFragmentKeyDown read them back.
	 */
	public static FragmentSensorSetting3_1 getInstance(WebServiceDO.CarElementDO cedo, int detectType) {
		FragmentSensorSetting3_1 mFragmentSensorSetting3_1 = new FragmentSensorSetting3_1();
		Bundle args = new Bundle();
		args.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		args.putInt(GlobalParams.BUNDLE_DETECT_TYPE, detectType);
		mFragmentSensorSetting3_1.setArguments(args);
		return mFragmentSensorSetting3_1;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.setting_sensor_setting);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO doCarElement = (CarElementDO) (getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		// TireList is rebuilt from scratch from the groups' current wheel IDs.
		doCarElement.TireList.clear();
		for (int iIndex = 1; iIndex <= mGroupView.size(); iIndex++) {
			TextView tvWheelId = (TextView) mGroupView.get(iIndex - 1).findViewById(R.id.tvWheelId);
			// Empty IDs are skipped but positions stay fixed: if only icl2 holds an ID, TireList
			// gets one tire with Location 2.
			if (!tvWheelId.getText().toString().equals("")) {
				TireElementDO tedo = (new WebServiceDO()).new TireElementDO();
				tedo.Location = iIndex;
				tedo.SerialNumber = tvWheelId.getText().toString();
				doCarElement.TireList.add(tedo);
			}
		}
		// Stored, then pushed to the activity, then the fragment goes back; true reports the key
		// as handled.
		ReadStoreManager.getInstance(mActivity).setMonitorCarData(doCarElement);
		mActivity.updateCarData(doCarElement);
		goBackFragment();
		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Null parent: the view is not attached here and the root's layout_ attributes are not
		// applied.
		return inflater.inflate(R.layout.fragment_sensor_setting_3_1, null);
	}

	@Override
	protected void initialView(View parentView) {
		mGroupView = new ArrayList<View>();
		View icl1 = parentView.findViewById(R.id.icl1);
		mGroupView.add(icl1);
		View icl2 = parentView.findViewById(R.id.icl2);
		mGroupView.add(icl2);
		View icl3 = parentView.findViewById(R.id.icl3);
		mGroupView.add(icl3);

		CarElementDO doCarElement = (CarElementDO) (getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		// Defaults to 0 when absent; the value 2 also triggers the camera permission check.
		int iDetectType = getArguments().getInt(GlobalParams.BUNDLE_DETECT_TYPE, 0);
		mSensorSettingUtility = new SensorSettingUtility(mActivity);
		mSensorSettingUtility.initialViewFunc(this, mGroupView, doCarElement, iDetectType);

		if (iDetectType == 2) {
			checkCameraPermission();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Skips results that arrive before initialView has created the utility, and results with
		// no Intent.
		if(mSensorSettingUtility != null && data != null){
			mSensorSettingUtility.setDetectResult(data, mGroupView, mActivity);
		}
	}
}
