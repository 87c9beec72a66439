/*
 * Builds a six-row sensor setting screen for one car, using layout fragment_sensor_setting_6_2.
 * initialView collects the six rows in location order and lets SensorSettingUtility fill them from
 * the car and detect type held in the arguments. Detection results that come back through
 * onActivityResult go to that helper and the same rows. On key down, the car's tire list is
 * rebuilt from the filled rows, then the car is stored and handed to the activity before the
 * screen goes back.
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

public class FragmentSensorSetting6_2 extends BaseFragment {

	/**
	 * Holds the six included rows; list index plus one is the wheel location written into each
	 * tire entry.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Null until initialView creates it.
	 */
	private SensorSettingUtility mSensorSettingUtility=null;
	
	public FragmentSensorSetting6_2() {
		super();
	}
	
	/**
	 * Build this fragment through this method: initialView and onFragmentKeyDown both read their
	 * car and detect type from the bundle filled here.
	 */
	public static FragmentSensorSetting6_2 getInstance(WebServiceDO.CarElementDO cedo, int iDetectType)
	{
		FragmentSensorSetting6_2 fragmentSensorSetting6_2 = new FragmentSensorSetting6_2();
		
		Bundle args = new Bundle();
		args.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		args.putInt(GlobalParams.BUNDLE_DETECT_TYPE, iDetectType);
		
		fragmentSensorSetting6_2.setArguments(args); // 设置传入的参数
		
		return fragmentSensorSetting6_2;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.setting_sensor_setting);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO cedo = (CarElementDO) this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// Clearing first means rows that are empty now drop any tire entry the car had before.
		cedo.TireList.clear();
		TextView text_zoom_wheelName;
		// Example: if only rows 2 and 6 hold text, the car gets two tires, at locations 2 and 6.
		for(int iCnt=1; iCnt<=mGroupView.size(); iCnt++){
			
			text_zoom_wheelName = (TextView) mGroupView.get(iCnt-1).findViewById(R.id.tvWheelId);
			if(!text_zoom_wheelName.getText().toString().equals("")){
				TireElementDO t = new WebServiceDO().new TireElementDO();
				t.Location = iCnt;
				t.SerialNumber = text_zoom_wheelName.getText().toString();
				
				cedo.TireList.add(t);
			}
		}
		
		// The car is saved before updateCarData and goBackFragment run.
		ReadStoreManager.getInstance(mActivity).setMonitorCarData(cedo);
		mActivity.updateCarData(cedo);
		
		goBackFragment();
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is returned without a parent.
		return inflater.inflate(R.layout.fragment_sensor_setting_6_2, null);
	}

	@Override
	protected void initialView(View view) {
		mGroupView = new ArrayList<View>();
		
		// The rows must be added from icl1 to icl6, because this order sets each row's location
		// number.
		View icl1= view.findViewById(R.id.icl1);
		mGroupView.add(icl1);
		View icl2= view.findViewById(R.id.icl2);
		mGroupView.add(icl2);
		View icl3= view.findViewById(R.id.icl3);
		mGroupView.add(icl3);
		View icl4= view.findViewById(R.id.icl4);
		mGroupView.add(icl4);
		View icl5= view.findViewById(R.id.icl5);
		mGroupView.add(icl5);
		View icl6= view.findViewById(R.id.icl6);
		mGroupView.add(icl6);

		CarElementDO cedo = (CarElementDO) this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// The detect type is 0 if the arguments carry none.
		int iDetectType = this.getArguments().getInt(GlobalParams.BUNDLE_DETECT_TYPE, 0);
		
		mSensorSettingUtility = new SensorSettingUtility(mActivity);
		mSensorSettingUtility.initialViewFunc(this, mGroupView, cedo, iDetectType);
		
		// detect type 2 needs the camera
		if(iDetectType==2){ 
			checkCameraPermission();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Skips intents that are null and calls made before the helper exists.
		if(mSensorSettingUtility!=null && data!=null){
			mSensorSettingUtility.setDetectResult(data, mGroupView, mActivity);
		}
	}
}
