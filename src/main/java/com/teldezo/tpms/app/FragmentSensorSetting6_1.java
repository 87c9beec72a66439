/*
 * Shows six wheel rows for a car's tire sensors and writes the entered sensor IDs back into the
 * car record. getInstance stores the car and a detect type in the arguments, and initialView reads
 * them back to build the rows through SensorSettingUtility. When onActivityResult receives an
 * intent, it passes it to the same helper and rows. onFragmentKeyDown turns every filled row into
 * a tire entry, saves the car, updates the activity and goes back.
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

public class FragmentSensorSetting6_1 extends BaseFragment {

	/**
	 * Row order is slot order: the view at index i stands for wheel location i+1.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Stays null until initialView runs, which is why onActivityResult checks it before use.
	 */
	private SensorSettingUtility mSensorSettingUtility=null;
	
	public FragmentSensorSetting6_1() {
		super();
	}
	
	/**
	 * Values go into the arguments bundle so that both initialView and onFragmentKeyDown can read
	 * the same car and detect type.
	 */
	public static FragmentSensorSetting6_1 getInstance(WebServiceDO.CarElementDO cedo, int iDetectType)
	{
		FragmentSensorSetting6_1 fragmentSensorSetting6_1 = new FragmentSensorSetting6_1();
	
		Bundle args = new Bundle();
		args.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		args.putInt(GlobalParams.BUNDLE_DETECT_TYPE, iDetectType);
		fragmentSensorSetting6_1.setArguments(args);
		
		return fragmentSensorSetting6_1;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.setting_sensor_setting);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO cedo = (CarElementDO) this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// The list is emptied first so that only rows holding text at this moment end up in the
		// saved car.
		cedo.TireList.clear();
		TextView text_zoom_wheelName;
		// Rows with empty text are skipped, but locations are not renumbered. For example, if rows
		// 1 and 4 are filled, the list gets locations 1 and 4 and nothing for 2, 3, 5 or 6.
		for(int iCnt=1; iCnt<=mGroupView.size(); iCnt++){
			
			text_zoom_wheelName = (TextView) mGroupView.get(iCnt-1).findViewById(R.id.tvWheelId);
			if(!text_zoom_wheelName.getText().toString().equals("")){
				TireElementDO t = new WebServiceDO().new TireElementDO();
				t.Location = iCnt;
				t.SerialNumber = text_zoom_wheelName.getText().toString();
				
				cedo.TireList.add(t);
			}
		}
		
		// The rebuilt car is stored through ReadStoreManager before the activity gets the same
		// object.
		ReadStoreManager.getInstance(mActivity).setMonitorCarData(cedo);
		mActivity.updateCarData(cedo);
		
		goBackFragment();
		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sensor_setting_6_1, null);
	}

	@Override
	protected void initialView(View view) {
		// The adding order below fixes which wheel location each included row represents.
		mGroupView = new ArrayList<View>();
		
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
		// Falls back to 0 when no detect type was put in the arguments.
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
		// Results that arrive without an intent are ignored, and so are results that arrive before
		// initialView has created the helper.
		if(mSensorSettingUtility!=null && data!=null){
			mSensorSettingUtility.setDetectResult(data, mGroupView, mActivity);
		}
	}
}
