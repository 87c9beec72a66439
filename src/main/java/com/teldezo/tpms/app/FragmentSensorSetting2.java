/*
 * Edits the sensor serial numbers for a car shown as two sensor rows. initialView gathers the two
 * included row views in order and hands them, with the car record and the detect type, to
 * SensorSettingUtility, which also receives any activity result. On key-down the rows are read
 * back into the car's tire list, which is stored through ReadStoreManager and the activity before
 * the fragment goes back.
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

import java.util.ArrayList;

public class FragmentSensorSetting2 extends BaseFragment {
	
	private ArrayList<View> mGroupView = null;
	private SensorSettingUtility mSensorSettingUtility = null;
	
	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.setting_sensor_setting);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		WebServiceDO.CarElementDO cedo = 
				(WebServiceDO.CarElementDO)getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// The tire list is rebuilt from the rows each time. A row with an empty wheel id adds no
		// entry, and Location is the 1-based row position, so with only the second row filled the
		// list holds one tire at Location 2.
		cedo.TireList.clear();
		
		for (int i = 1; i <= mGroupView.size(); ++i) {
			
			TextView tvWheelId = (TextView)(mGroupView.get(i - 1).findViewById(R.id.tvWheelId));
			
			if (!tvWheelId.getText().toString().equals("")) {
				WebServiceDO.TireElementDO ted = new WebServiceDO().new TireElementDO();
				
				ted.Location = i;
				ted.SerialNumber = tvWheelId.getText().toString();
				cedo.TireList.add(ted);
			}
		}
		
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		rsm.setMonitorCarData(cedo);
		
		mActivity.updateCarData(cedo);
		
		goBackFragment();
		
		// Returns true because this method has already gone back itself.
		return true;
	}
	
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_sensor_setting_2, null);
		return mView;
	}

	@Override
	protected void initialView(View view) {
		
		// Row order sets the Location numbers written on save: icl1 becomes 1 and icl2 becomes 2.
		mGroupView = new ArrayList<View>();
		View innerView = view.findViewById(R.id.icl1);
		mGroupView.add(innerView);
		innerView = view.findViewById(R.id.icl2);
		mGroupView.add(innerView);
		
		//Fill sensors from CED
		WebServiceDO.CarElementDO cedo = 
				(WebServiceDO.CarElementDO)getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// Defaults to 0 when the arguments carry no detect type.
		int iDetectType = getArguments().getInt(GlobalParams.BUNDLE_DETECT_TYPE, 0);
		
		mSensorSettingUtility = new SensorSettingUtility(mActivity);
		mSensorSettingUtility.initialViewFunc(this, mGroupView, cedo, iDetectType);
		
		// detect type 2 needs the camera
		if (iDetectType == 2){
			checkCameraPermission();
		}
	}
	
	public static FragmentSensorSetting2 getInstance(WebServiceDO.CarElementDO cedo, int iDetectType) {
		FragmentSensorSetting2 myFragment = new FragmentSensorSetting2();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		bundle.putInt(GlobalParams.BUNDLE_DETECT_TYPE, iDetectType);
        myFragment.setArguments(bundle);
        
        return myFragment;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards a result only once the utility exists and data is present, so a cancelled
		// activity that returns null data is ignored.
		if(mSensorSettingUtility != null && data != null)
			mSensorSettingUtility.setDetectResult(data, mGroupView, mActivity);
	}
}
