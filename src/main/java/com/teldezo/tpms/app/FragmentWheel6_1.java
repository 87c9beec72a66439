/*
 * Shows a six-slot wheel layout for one car taken from the fragment arguments, putting each tire
 * from the car's TireList into the slot whose index is its Location minus one. initialView builds
 * two parallel lists of slot views and wheel labels, fills them and creates the
 * SensorDataTransHandler that updates them from sensor data. onFragmentResume places the tires
 * again, replays stored scan data into slots whose tire is unchanged, and registers the handler
 * and action-bar callbacks with the activity again. Each empty slot shows "?" and an add button
 * that opens a dialog for choosing how to add a sensor. onFragmentKeyDown stops the handler and
 * drops it.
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

public class FragmentWheel6_1 extends BaseFragment {
	/**
	 * Slot containers in Location order: index i holds Location i+1. Each tag holds the
	 * TireElementDO shown there, or null when the slot is empty. mGroupWheelView holds the
	 * matching wheel labels at the same indexes.
	 */
	private ArrayList<View> mGroupView;
	private ArrayList<TextView> mGroupWheelView;
	private String mCarName = "";
	/**
	 * Stores the car in the arguments, then removes stored scan data for every tire serial number
	 * so the screen does not start from older readings.
	 */
	public static FragmentWheel6_1 getInstance(CarElementDO element) {
		FragmentWheel6_1 fragment = new FragmentWheel6_1();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, element);
		fragment.setArguments(bundle);
		
		ReadStoreManager readStoreManager = ReadStoreManager.getInstance(fragment.getActivity());	
		for (TireElementDO tireElementDO : element.TireList)
			
			readStoreManager.removeScanData(tireElementDO.SerialNumber);
		
		return fragment;
	}
	/**
	 * Created in initialView and set to null by onFragmentKeyDown, which is why onFragmentResume
	 * checks it before dispatching.
	 */
	private SensorDataTransHandler mSensorDataTransHandler = null;
	
	@Override
	protected void onFragmentResume() {
		Bundle bundle = this.getArguments();
		final CarElementDO doCarElement = (CarElementDO)bundle.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ReadStoreManager readStoreManager = ReadStoreManager.getInstance(mActivity);		

		// Recomputes every slot against the current TireList, since the list may have changed
		// while another fragment was shown.
		for(int index=0; index<mGroupView.size(); index++) {

	    	boolean scanFind = false;
	    	
	    	/*
	    	 * 依據每個輪胎資料字典檔的位置，重新匯入車輔上正確位置
	    	 * */
	    		    	
	    	for (TireElementDO tireElementDO : doCarElement.TireList) {
	    		
	    		// Location is 1-based: a tire with Location 3 matches index 2 and is labelled
	    		// "03".
	    		if ( index == ( tireElementDO.Location - 1 ) ) {

	    	    	((TextView)(mGroupView.get(index).findViewById(R.id.tvNo))).setText(String.format("%02d", index+1));
	    	    	mGroupWheelView.get(index).setText(String.format("%02d", index+1));
	    	    	// The same tire is still in this slot, so its stored scan data is fed straight
	    	    	// into the handler. dispatchMessage runs the handler on the calling thread
	    	    	// rather than queuing the message.
	    	    	if (
	    	    			mGroupView.get(index).getTag() != null && 
	    	    			(((TireElementDO)mGroupView.get(index).getTag()).SerialNumber).equals(tireElementDO.SerialNumber)
	    	    			) {
	    	    		
	    	    		/*
	    	    		 * 直接匯入資料!!更新!!
	    	    		 * */
	    	    		Message message = new Message();
	    	    		message.what = GlobalParams.HANDLER_DATA;
	    	    		message.obj = readStoreManager.getScanData(tireElementDO.SerialNumber); 
	    	    		if (mSensorDataTransHandler != null)
	    	    			mSensorDataTransHandler.dispatchMessage(message);
	    	    	}
	    	    	else if (
	    	    			mGroupView.get(index).getTag() != null && 
	    	    			!(((TireElementDO)mGroupView.get(index).getTag()).SerialNumber).equals(tireElementDO.SerialNumber)
	    	    			) {
	    	    		/*
	    	    		 * 則將原圖示恢復原狀
	    	    		 * */
				    	this.resetWheelStatus(mGroupView.get(index), mGroupWheelView.get(index));
	    	    	}
	    	    	
	    	    	// The tag is set only after the comparisons above, which need the previous
	    	    	// tire.
	    	    	mGroupView.get(index).setTag(tireElementDO);	    	    	
	    	    	scanFind = true;
	    	    	break;
	    	    }
	    	}
	    	

	    	// No tire claims this index, so the slot goes back to its empty state and offers the
	    	// add button.
	    	if ( !scanFind ) {
	    		
		    	/*
		    	 * 將原圖示恢復原狀
		    	 * */		    	
		    	this.resetWheelStatus(mGroupView.get(index), mGroupWheelView.get(index));
		    	((TextView)(mGroupView.get(index).findViewById(R.id.tvNo))).setText("?");
		    	mGroupWheelView.get(index).setText("?");
	    		((Button)(mGroupView.get(index).findViewById(R.id.btnAdd))).setVisibility(View.VISIBLE);
	    		mGroupView.get(index).setTag(null);
	    	}
	    	else
	    		((Button)(mGroupView.get(index).findViewById(R.id.btnAdd))).setVisibility(View.GONE);
		}
		
		// Registered again on every resume so the activity's extra action opens FragmentSetting
		// for this car.
		mActivity.setOther(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				FragmentSetting f = FragmentSetting
						.getInsatnce(doCarElement);
				// replace fragment
				changeAddFragment(f);
			}
		});
		
		mCarName = doCarElement.DeviceId;

		mActivity.setCustomActionBarTitle(mCarName);
		
		/*
		 * 重新設定資料接收handler
		 * */
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		mActivity.showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
	}
	
	
	/**
	 * Stops the handler's connection checking and drops the reference, so a later resume
	 * dispatches nothing and registers a null handler.
	 */
	@Override
	protected boolean onFragmentKeyDown() {
		
		/*
		 * 即點即停
		 * */
		if (mSensorDataTransHandler != null) {
			
			mSensorDataTransHandler.disableCheckConnectStatus();
			mSensorDataTransHandler = null;
		}
		return false;
	}
	
	
	/**
	 * Inflates with an inflater taken from the activity and no parent, and ignores the inflater
	 * and container passed in.
	 */
	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater newInflater = LayoutInflater.from(mActivity);
		View rootView = newInflater.inflate(R.layout.fragment_wheel_6_1, null);
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		

		return rootView;
	}

	/**
	 * The six blocks below repeat one pattern: slot view icl1..icl6, its tvNo, and wheel label
	 * tvWheel01..tvWheel06 taken from the root. Each starts as "?" with its background colour
	 * filter cleared. The order in which they are added sets the index-to-Location mapping.
	 */
	@Override
	protected void initialView(View rootView) {
		Bundle bundle = this.getArguments();
		final CarElementDO doCarElement = (CarElementDO)bundle.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		
		mGroupView = new ArrayList<View>();
		mGroupWheelView = new ArrayList<TextView>();
		
		View v = rootView.findViewById(R.id.icl1);
		TextView no = (TextView) v.findViewById(R.id.tvNo);
		TextView tire = (TextView) rootView.findViewById(R.id.tvWheel01);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		
		// Reads the same car from the arguments again. Every add button passes it to
		// showDetectSensorMethod.
		final CarElementDO cedo = (CarElementDO) this.getArguments()
				.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);		
		Button b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		
		v = rootView.findViewById(R.id.icl2);
		no = (TextView) v.findViewById(R.id.tvNo);
		tire = (TextView) rootView.findViewById(R.id.tvWheel02);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		
		v = rootView.findViewById(R.id.icl3);
		no = (TextView) v.findViewById(R.id.tvNo);
		tire = (TextView) rootView.findViewById(R.id.tvWheel03);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		v = rootView.findViewById(R.id.icl4);
		no = (TextView) v.findViewById(R.id.tvNo);
		tire = (TextView) rootView.findViewById(R.id.tvWheel04);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		
		v = rootView.findViewById(R.id.icl5);
		no = (TextView) v.findViewById(R.id.tvNo);
		tire = (TextView) rootView.findViewById(R.id.tvWheel05);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		
		v = rootView.findViewById(R.id.icl6);
		no = (TextView) v.findViewById(R.id.tvNo);
		tire = (TextView) rootView.findViewById(R.id.tvWheel06);
		no.setText("?");
		no.getBackground().clearColorFilter();
		tire.setText("?");
		tire.getBackground().clearColorFilter();
		
		mGroupView.add(v);
		mGroupWheelView.add(tire);
		b = (Button) v.findViewById(R.id.btnAdd);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});
		
		mActivity.setOther(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Create new fragment and transaction
				FragmentSetting f = FragmentSetting
						.getInsatnce(doCarElement);
				// replace fragment
				changeAddFragment(f);
			}
		});
		
		// Example: for index 0 with TireList [Location 2, Location 1], the first tire resets the
		// slot and the second fills it. With an empty TireList the slots keep the "?" set above
		// and the add buttons keep their layout visibility.
		for(int index=0; index<mGroupView.size(); index++) {

	    	// Each non-matching tire resets the slot; a matching one fills it and stops the scan
	    	for (TireElementDO tireElementDO : doCarElement.TireList) {
	    		
	    		if ( index != ( tireElementDO.Location - 1 ) ) {
	    			mGroupView.get(index).setTag(null);
	    			((TextView)(mGroupView.get(index).findViewById(R.id.tvNo))).setText("?");
	    			mGroupWheelView.get(index).setText("?");
	    			((Button)(mGroupView.get(index).findViewById(R.id.btnAdd))).setVisibility(View.VISIBLE);
	    			continue;
	    		}
	    			
	    		mGroupView.get(index).setTag(tireElementDO);
	    		((TextView)(mGroupView.get(index).findViewById(R.id.tvNo))).setText(String.format("%02d", index+1));
	    		mGroupWheelView.get(index).setText(String.format("%02d", index+1));
	    		((Button)(mGroupView.get(index).findViewById(R.id.btnAdd))).setVisibility(View.GONE);
	    		break;
	    	}
	    	
		}
		
		mCarName = doCarElement.DeviceId;
		// Built after the slots are filled and given the same two lists, so sensor updates land on
		// the views placed here.
		mSensorDataTransHandler = new SensorDataTransHandler(mActivity, mGroupView, mGroupWheelView, doCarElement);
		mActivity.setCustomActionBarTitle(mCarName);
	    mActivity.setDataTransferHandler(mSensorDataTransHandler);

	}
	
	// Show sub menu
	// 三種感應器的添加方式
	public void showDetectSensorMethod(final CarElementDO cedo) {
		AlertDialog.Builder sensorMethodBuilder = new AlertDialog.Builder(
				this.mActivity);				
		

		sensorMethodBuilder.setTitle(R.string.dilaog_sensor_learn_method);
		sensorMethodBuilder
				.setItems(R.array.dialog_sensor_learn_method_array,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 0 shows an explanation dialog that only dismisses itself; 1 and
								// 2 show the ID and QR illustrations.
								switch(which) {
									
									case 0 : 
										/*
										 * 自動學習感應器，先顯示說明!!
										 * */
										showDefaultDialog(0, 
												R.string.setting_ill_defl_title, R.string.setting_ill_defl, 
												R.string.confrim,
												new DialogInterface.OnClickListener() {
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
								
								// CarType is compared with exact literal values. Example: CarType
								// 6.1 and which 1 open FragmentSensorSetting6_1.getInstance(cedo,
								// 1). A type not listed opens no fragment.
								if (cedo.CarType == 2.0) {
									FragmentSensorSetting2 fssf = FragmentSensorSetting2.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 4.0) {
									FragmentSensorSetting4 fssf = FragmentSensorSetting4.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 3.1) {
									FragmentSensorSetting3_1 fssf = FragmentSensorSetting3_1.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 3.2) {
									FragmentSensorSetting3_2 fssf = FragmentSensorSetting3_2.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 6.1) {
									FragmentSensorSetting6_1 fssf = FragmentSensorSetting6_1.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 6.2) {
									FragmentSensorSetting6_2 fssf = FragmentSensorSetting6_2.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								else if (cedo.CarType == 38.0) {
									FragmentSensorSetting38 fssf = FragmentSensorSetting38.getInstance(cedo, which);
									changeAddFragment(fssf);
								}
								
								// Runs whatever the choice was, so the dialog closes even when no
								// setting fragment opened.
								dialog.dismiss();
							}
						});
		AlertDialog sensorDialog = sensorMethodBuilder.create();
		sensorDialog.show();
	}
}
