/*
 * Shows a three-slot wheel layout for one car and keeps each slot in step with the car's tire
 * list. getInstance puts the car record in the arguments and clears cached scan readings for its
 * tire serials. initialView binds the slot views, tags the assigned slots and builds a
 * SensorDataTransHandler. onFragmentResume re-syncs the slots from the arguments and gives the
 * handler to the activity, and onFragmentKeyDown shuts the handler down. Each slot's add button
 * opens a learn-method dialog, which then opens a sensor-setting screen chosen by the car type.
 */
package com.teldezo.tpms.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SensorDataTransHandler;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class FragmentWheel3_2 extends BaseFragment {
	
	private Button add;
	/**
	 * Slot views in slot order, so index i holds tire Location i+1. Each view's tag is the
	 * TireElementDO placed there, or null when the slot is empty.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Wheel labels, kept parallel to mGroupView by index.
	 */
	private ArrayList<TextView> mGroupWheelView;
	private String mCarName = "";	
	/**
	 * Set in initialView and cleared in onFragmentKeyDown. Once it is null, the resume refresh
	 * skips dispatch and hands null to the activity.
	 */
	private SensorDataTransHandler mSensorDataTransHandler = null;
	
	/**
	 * Precondition: cedo and its TireList are non-null. Each listed serial's cached reading is
	 * removed through ReadStoreManager before the fragment is returned.
	 */
	public static FragmentWheel3_2 getInstance(CarElementDO cedo){				
		FragmentWheel3_2 f = new FragmentWheel3_2();		
        Bundle b = new Bundle();
        b.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
        f.setArguments(b);	
        ReadStoreManager mReadStoreManager = ReadStoreManager.getInstance(f.getActivity());
        for(TireElementDO ted:cedo.TireList){        	
        	mReadStoreManager.removeScanData(ted.SerialNumber);
        }
        return f;
	}

	@Override
	protected void onFragmentResume() {
		final CarElementDO tempCed = (CarElementDO) this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ReadStoreManager mReadStoreManager = ReadStoreManager.getInstance(mActivity);
		// Location is 1-based: a tire with Location 2 matches i=1 and is labelled "02". A Location
		// outside 1..3 matches no slot, so that tire is not shown.
		for (int i=0; i<mGroupView.size(); i++) {
			boolean f=false;
			for (TireElementDO ted : tempCed.TireList) {
				if (i == (ted.Location-1)) {
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", (i+1)));
					mGroupWheelView.get(i).setText(String.format("%02d", (i+1)));
					f=true;
					// A slot that already holds the same serial gets its cached reading re-sent as
					// message HANDLER_DATA to refresh its display. A different serial first clears the old
					// status.
					if(mGroupView.get(i).getTag()!=null){
						if(((TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(ted.SerialNumber)){
							Message msg = new Message();
		        			msg.what=GlobalParams.HANDLER_DATA;
		        			msg.obj=mReadStoreManager.getScanData(ted.SerialNumber);
		        			if(mSensorDataTransHandler != null)
		        				mSensorDataTransHandler.dispatchMessage(msg);
						}else if(!((TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(ted.SerialNumber))
							resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
						else
							f=false;
					}
					// The tag is updated even when the serial changed, so the next resume compares
					// against the current tire.
					mGroupView.get(i).setTag(ted);
					break;
				}
			}
			// A slot with no matching tire is reset, shown as "?", gets its add button back and
			// loses its tag.
			if (!f) {
				resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
				((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText("?");
				mGroupWheelView.get(i).setText("?");
				((Button) mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				mGroupView.get(i).setTag(null);
			}else{
				((Button) mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
			}
		}
		
		// Re-registers the action-bar "other" action so it opens settings for the car in the
		// current arguments.
		mActivity.setOther(new OnClickListener() {
            public void onClick(View v)
            {
            	FragmentSetting mFragmentSetting = FragmentSetting.getInsatnce(tempCed);
				changeAddFragment(mFragmentSetting);
            }
        });
		
		this.mCarName = tempCed.DeviceId;
		mActivity.setCustomActionBarTitle(this.mCarName);
		
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		mActivity.showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
	}
	
	@Override
	protected boolean onFragmentKeyDown() {
		// Stops the handler's connection-status checking and drops the reference; the method
		// always returns false.
		if(mSensorDataTransHandler!=null){
			mSensorDataTransHandler.disableCheckConnectStatus();
			mSensorDataTransHandler = null;
		}
		return false;
	}
	
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment		
		LayoutInflater mInflater = LayoutInflater.from(mActivity);
        // Inflated with no parent, so the returned view is not attached here.
        View v = mInflater.inflate(R.layout.fragment_wheel_3_2, null);
        
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
		return v;
	}
	
	@Override
	protected void initialView(View view) {
		final CarElementDO carElementDO = (CarElementDO)this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		this.mGroupView = new ArrayList<View>();
		this.mGroupWheelView = new ArrayList<TextView>();
		View v;
		// Each of the three blocks below reads one included slot view, its number label and the
		// matching wheel label. It resets both labels to "?", clears their background color
		// filters and appends them in order, so list index equals slot number minus one.
		v = view.findViewById(R.id.icl1);
		TextView tv = (TextView)v.findViewById(R.id.tvNo);
		TextView tvtmp = (TextView)view.findViewById(R.id.tvWheel01);
		tv.setText("?");
		tv.getBackground().clearColorFilter();
		tvtmp.setText("?");
		tvtmp.getBackground().clearColorFilter();
		this.mGroupView.add(v);
		this.mGroupWheelView.add(tvtmp);
		
		// All three add buttons open the same dialog with this car record.
		CarElementDO cedo = (CarElementDO) this.getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		((Button) v.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);				
			}		
		});
		
		v = view.findViewById(R.id.icl2);
		tv = (TextView)v.findViewById(R.id.tvNo);
		tvtmp = (TextView)view.findViewById(R.id.tvWheel02);
		tv.setText("?");
		tv.getBackground().clearColorFilter();
		tvtmp.setText("?");
		tvtmp.getBackground().clearColorFilter();
		this.mGroupView.add(v);
		this.mGroupWheelView.add(tvtmp);
		
		((Button) v.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);				
			}		
		});
		
		v = view.findViewById(R.id.icl3);
		tv = (TextView)v.findViewById(R.id.tvNo);
		tvtmp = (TextView)view.findViewById(R.id.tvWheel03);
		tv.setText("?");
		tv.getBackground().clearColorFilter();
		tvtmp.setText("?");
		tvtmp.getBackground().clearColorFilter();
		this.mGroupView.add(v);
		this.mGroupWheelView.add(tvtmp);
		
		((Button) v.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);				
			}		
		});
		
		mActivity.setOther(new OnClickListener() {
            public void onClick(View v)
            {
            	FragmentSetting mFragmentSetting = FragmentSetting.getInsatnce(carElementDO);
				changeAddFragment(mFragmentSetting);
            }
        });	 
		
		// The else branch runs for each non-matching tire before a match, and break only follows a
		// match. For Locations [3,1] and i=0, the first tire resets the slot, then the second sets
		// "01" and stops. With an empty TireList the inner loop never runs, and the slot keeps the
		// "?" set above.
		for(int i=0; i<this.mGroupView.size(); i++){
			for (TireElementDO ted : carElementDO.TireList) {
				if (i == (ted.Location-1)) {
					this.mGroupView.get(i).setTag(ted);
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", (i+1)));
					mGroupWheelView.get(i).setText(String.format("%02d", (i+1)));
					
					((Button) mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
					break;
				}else{
					this.mGroupView.get(i).setTag(null);
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText("?");					
					mGroupWheelView.get(i).setText("?");
					((Button) mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				}
			}
		}
		
		this.mCarName = carElementDO.DeviceId;
		// The field and the activity receive two separate handler instances. Only the field's
		// instance is dispatched to on resume and shut down on key-down.
		this.mSensorDataTransHandler = new SensorDataTransHandler(mActivity,mGroupView,mGroupWheelView,carElementDO);
		mActivity.setCustomActionBarTitle(this.mCarName);
		mActivity.setDataTransferHandler(new SensorDataTransHandler(mActivity,mGroupView,mGroupWheelView,carElementDO));
	}
	
	/**
	 * The chosen item index i is both acted on here and passed on. For i=0 an info dialog appears,
	 * and for i=1 or i=2 an ID or QR illustration is shown. After that, whatever i is, a
	 * sensor-setting fragment for the car type is opened with i as its method.
	 */
	public void showDetectSensorMethod(final CarElementDO cedo){
		AlertDialog.Builder dialogSigle = new AlertDialog.Builder(this.mActivity);
		dialogSigle.setTitle(R.string.dilaog_sensor_learn_method);
		dialogSigle.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {				
				switch(i){
				case 0:
					// The dialog's confirm button only dismisses it; the fragment switch below
					// still runs.
					showDefaultDialog(0, R.string.setting_ill_defl_title, R.string.setting_ill_defl, R.string.confrim, new DialogInterface.OnClickListener(){
												
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					}, 0, null).show();
					break;
				case 1:
					mActivity.showIllustration(R.drawable.illustration_enter_id, GlobalParams.Illustration_ID);
					break;
				case 2:
					mActivity.showIllustration(R.drawable.illustration_enter_qr, GlobalParams.Illustration_QR);
					break;
				}
				// CarType is compared against fractional values such as 3.1. A CarType that equals
				// none of them opens no fragment, and the list dialog is simply dismissed.
				// Example: CarType 3.2 with item 2 shows the QR illustration, then opens
				// FragmentSensorSetting3_2 with method 2.
				if(cedo.CarType == 2){
					FragmentSensorSetting2 mFragmentSensorSetting2 =  FragmentSensorSetting2.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting2);
				}
				else if(cedo.CarType == 4){
					FragmentSensorSetting4 mFragmentSensorSetting4 =  FragmentSensorSetting4.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting4);
				}
				else if(cedo.CarType == 3.1){
					FragmentSensorSetting3_1 mFragmentSensorSetting3_1 =  FragmentSensorSetting3_1.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting3_1);
				}else if(cedo.CarType == 3.2){
					FragmentSensorSetting3_2 mFragmentSensorSetting3_2 =  FragmentSensorSetting3_2.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting3_2);
				}
				else if(cedo.CarType == 6.1){
					FragmentSensorSetting6_1 mFragmentSensorSetting6_1 =  FragmentSensorSetting6_1.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting6_1);
				}
				else if(cedo.CarType == 6.2){
					FragmentSensorSetting6_2 mFragmentSensorSetting6_2 =  FragmentSensorSetting6_2.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting6_2);
				}
				else if(cedo.CarType == 38){
					FragmentSensorSetting38 mFragmentSensorSetting38 =  FragmentSensorSetting38.getInstance(cedo,i);
					changeAddFragment(mFragmentSensorSetting38);
				}
				
				dialog.dismiss();
			}
		});
		dialogSigle.create().show();
	}	
}
