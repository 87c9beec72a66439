/*
 * Shows a six-slot wheel layout for one car, numbering each slot whose position holds a tire in
 * the car's TireList and showing an add button on slots that have none. initialView builds two
 * parallel lists of slot views. It tags each filled slot with its TireElementDO and hands both
 * lists to a SensorDataTransHandler registered with the activity. onFragmentResume matches the
 * slots against the car data again, replays stored readings for sensors that stayed put, and
 * resets slots whose sensor changed or vanished. The add buttons open a dialog, and the choice
 * leads to a sensor setting fragment picked by the car type.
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

public class FragmentWheel6_2 extends BaseFragment {
	private String mCarName = "";
	/**
	 * Slot container views, where index i shows wheel position i+1; each view's tag holds the
	 * TireElementDO shown there, or null when the slot is empty.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Wheel number labels, kept in the same order as mGroupView so one index addresses a slot in
	 * both lists.
	 */
	private ArrayList<TextView> mGroupWheelView;
	private Button add;
	/**
	 * Created in initialView and cleared by onFragmentKeyDown; the replay dispatch in
	 * onFragmentResume checks it for null first.
	 */
	private SensorDataTransHandler mSensorDataTransHandler = null;
	
	/**
	 * Packs the car into the arguments, then removes the stored scan data for each of its tire
	 * serials, so onFragmentResume has no earlier reading to replay for them.
	 */
	public static FragmentWheel6_2 getInstance(CarElementDO mCarElementDO) {
		FragmentWheel6_2 fragmentWheel = new FragmentWheel6_2();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, mCarElementDO);
		fragmentWheel.setArguments(bundle);
		
		ReadStoreManager readStoreManager=ReadStoreManager.getInstance(fragmentWheel.getActivity());
		for(TireElementDO mTireElementDO:mCarElementDO.TireList){
			readStoreManager.removeScanData(mTireElementDO.SerialNumber);
		}
		return fragmentWheel;
	}
	
	@Override
	protected void onFragmentResume() {
		
		final CarElementDO mCarElementDO=(CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ReadStoreManager readStoreManager=ReadStoreManager.getInstance(mActivity);
		
		// Slot i matches a tire when Location - 1 equals i, so Location 4 fills index 3 and is
		// labeled "04"; the break keeps only the first matching tire.
		for(int i=0;i<mGroupView.size();i++){
			boolean flag=false;
			for(TireElementDO mTireElementDO:mCarElementDO.TireList){
				if(i==mTireElementDO.Location-1){
					flag=true;
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i+1));
					mGroupWheelView.get(i).setText(String.format("%02d", i+1));
					// A null tag means the slot was empty before, so there is neither a replay nor
					// a reset; the tag is set just below.
					if(mGroupView.get(i).getTag()!=null){
						
						// The slot still shows the same sensor, so the stored reading for that
						// serial is sent to the handler as what HANDLER_DATA to paint it again.
						if(((TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(mTireElementDO.SerialNumber)){
							Message msg=new Message();
				        	
				        	msg.what=GlobalParams.HANDLER_DATA;
				        	
				        	msg.obj=readStoreManager.getScanData(mTireElementDO.SerialNumber);
				    		if(mSensorDataTransHandler!=null){
				    			// dispatchMessage runs the handler's message handling at once on
				    			// this thread instead of queueing the message.
				    			mSensorDataTransHandler.dispatchMessage(msg);
				    		}
						}else if(!((TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(mTireElementDO.SerialNumber)){
							// reset for wheel
							resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
						}
						
					}
					// Remembering the tire lets the next resume tell whether the sensor at this
					// slot changed.
					mGroupView.get(i).setTag(mTireElementDO);
					break;
				}
			}
			// No tire claims this slot, so it is cleared, shown as "?" with its add button, and
			// untagged so that a tire placed here later counts as new.
			if(flag==false){
				// reset for wheel
				resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
				((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText("?");
				mGroupWheelView.get(i).setText("?");
				((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				mGroupView.get(i).setTag(null);
			}else{
				((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
			}
		}
		
		// Re-registered on every resume with the same action as in initialView: opening the
		// settings screen for this car.
		mActivity.setOther(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSetting fragmentSetting=FragmentSetting.getInsatnce(mCarElementDO);
				changeAddFragment(fragmentSetting);
			}
		});
		
		mCarName = mCarElementDO.DeviceId;
		mActivity.setCustomActionBarTitle(mCarName);
		// Passes the current handler again; once onFragmentKeyDown has cleared it, this value is
		// null.
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
		
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		mActivity.showIllustration( R.drawable.illustration_2 , GlobalParams.Illustration_2);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		// Stops the handler's connection-status checking and drops the handler, so a later resume
		// skips the replay dispatch.
		if(mSensorDataTransHandler!=null){
			mSensorDataTransHandler.disableCheckConnectStatus();
			mSensorDataTransHandler=null;
		}
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.fragment_wheel_6_2, null);

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		return v;
	}
	
	@Override
	protected void initialView(View v) {

		final CarElementDO mCarElementDO=(CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		// init Tire View and model

		mGroupView=new ArrayList<View>();
		mGroupWheelView=new ArrayList<TextView>();
		
		View icm1 = v.findViewById(R.id.icl1);
		TextView tvNo1 = (TextView) icm1.findViewById(R.id.tvNo);
		TextView  tvTireId1= (TextView) v.findViewById(R.id.tvWheel01);
		tvNo1.setText("?");
		// Each slot starts as "?" with any color filter removed from its backgrounds, before the
		// car's tires are applied below.
		tvNo1.getBackground().clearColorFilter();
		tvTireId1.setText("?");
		tvTireId1.getBackground().clearColorFilter();
		mGroupView.add(icm1);
		mGroupWheelView.add(tvTireId1);

		// Every add button passes this car to showDetectSensorMethod; it is read from the same
		// argument key as mCarElementDO.
		final CarElementDO cedo = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		((Button)icm1.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		View icm2 = v.findViewById(R.id.icl2);
		TextView tvNo2 = (TextView) icm2.findViewById(R.id.tvNo);
		TextView  tvTireId2= (TextView) v.findViewById(R.id.tvWheel02);
		tvNo2.setText("?");
		tvNo2.getBackground().clearColorFilter();
		tvTireId2.setText("?");
		tvTireId2.getBackground().clearColorFilter();
		mGroupView.add(icm2);
		mGroupWheelView.add(tvTireId2);

		((Button)icm2.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		View icm3 = v.findViewById(R.id.icl3);
		TextView tvNo3 = (TextView) icm3.findViewById(R.id.tvNo);
		TextView  tvTireId3= (TextView) v.findViewById(R.id.tvWheel03);
		tvNo3.setText("?");
		tvNo3.getBackground().clearColorFilter();
		tvTireId3.setText("?");
		tvTireId3.getBackground().clearColorFilter();
		mGroupView.add(icm3);
		mGroupWheelView.add(tvTireId3);

		((Button)icm3.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		View icm4 = v.findViewById(R.id.icl4);
		TextView tvNo4 = (TextView) icm4.findViewById(R.id.tvNo);
		TextView  tvTireId4= (TextView) v.findViewById(R.id.tvWheel04);
		tvNo4.setText("?");
		tvNo4.getBackground().clearColorFilter();
		tvTireId4.setText("?");
		tvTireId4.getBackground().clearColorFilter();
		mGroupView.add(icm4);
		mGroupWheelView.add(tvTireId4);

		((Button)icm4.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		View icm5 = v.findViewById(R.id.icl5);
		TextView tvNo5 = (TextView) icm5.findViewById(R.id.tvNo);
		TextView  tvTireId5= (TextView) v.findViewById(R.id.tvWheel05);
		tvNo5.setText("?");
		tvNo5.getBackground().clearColorFilter();
		tvTireId5.setText("?");
		tvTireId5.getBackground().clearColorFilter();
		mGroupView.add(icm5);
		mGroupWheelView.add(tvTireId5);

		((Button)icm5.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		View icm6 = v.findViewById(R.id.icl6);
		TextView tvNo6 = (TextView) icm6.findViewById(R.id.tvNo);
		TextView  tvTireId6= (TextView) v.findViewById(R.id.tvWheel06);
		tvNo6.setText("?");
		tvNo6.getBackground().clearColorFilter();
		tvTireId6.setText("?");
		tvTireId6.getBackground().clearColorFilter();
		mGroupView.add(icm6);
		mGroupWheelView.add(tvTireId6);

		((Button)icm6.findViewById(R.id.btnAdd)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});

		mActivity.setOther(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSetting fragmentSetting=FragmentSetting.getInsatnce(mCarElementDO);
				changeAddFragment(fragmentSetting);
			}
		});
		
		// Inside the inner loop, each tire before a match sets the slot to the empty look, and the
		// match then overwrites it: with tires at Locations 5 and 2, index 1 first becomes "?" and
		// then "02". An empty TireList skips the inner loop, so the slot keeps the "?" set above.
		for(int i=0;i<mGroupView.size();i++){
			for(TireElementDO mTireElementDO:mCarElementDO.TireList){
				if(i==mTireElementDO.Location-1){
					
					
					mGroupView.get(i).setTag(mTireElementDO);	
					
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i+1));
					mGroupWheelView.get(i).setText(String.format("%02d", i+1));
					((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
					
					break;
				}else{
					mGroupView.get(i).setTag(null);
					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText("?");
					mGroupWheelView.get(i).setText("?");
					((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				}
			}
		}

		mCarName = mCarElementDO.DeviceId;
		// The handler receives both slot lists and the car; onFragmentResume later reuses this
		// instance for replays.
		mSensorDataTransHandler=new SensorDataTransHandler(mActivity, mGroupView,mGroupWheelView, mCarElementDO);
		mActivity.setCustomActionBarTitle(mCarName);
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
	}
	
	/**
	 * Lets the user pick how a sensor is learned; the chosen index is also passed on to the sensor
	 * setting fragment.
	 */
	public void showDetectSensorMethod(final CarElementDO mCarElementDO) { // 檢測方式
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
		mBuilder.setTitle(R.string.dilaog_sensor_learn_method);

		mBuilder.setItems(R.array.dialog_sensor_learn_method_array,
			    new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            // Index 0 shows an information dialog, while 1 and 2 show the ID and QR
			            // illustrations; in each case the code below still opens a setting
			            // fragment.
			            switch (which) {
							case 0:
									showDefaultDialog(0, R.string.setting_ill_defl_title, R.string.setting_ill_defl, R.string.confrim, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int action) {
											dialog.dismiss();
										}
									}, 0, null).show();
								break;
							case 1:
								mActivity.showIllustration( R.drawable.illustration_enter_id, GlobalParams.Illustration_ID);
								break;
							case 2:
								mActivity.showIllustration(R.drawable.illustration_enter_qr, GlobalParams.Illustration_QR);
								break;
							default:
								break;
						}
			            // The setting fragment is chosen by CarType and receives which; when
			            // CarType matches none of these values, no fragment opens and the dialog
			            // just closes.
			            if(mCarElementDO.CarType == 2) {
			            	FragmentSensorSetting2 fss2 = FragmentSensorSetting2.getInstance(mCarElementDO,which);
			    			changeAddFragment(fss2);
	            		} else if (mCarElementDO.CarType == 4) {
							FragmentSensorSetting4 fss4 = FragmentSensorSetting4.getInstance(mCarElementDO,which);
							changeAddFragment(fss4);
			    		} else if (mCarElementDO.CarType == 3.1) {
							FragmentSensorSetting3_1 fss3_1 = FragmentSensorSetting3_1.getInstance(mCarElementDO,which);
							changeAddFragment(fss3_1);
			    		} else if (mCarElementDO.CarType == 3.2) {
							FragmentSensorSetting3_2 fss3_2 = FragmentSensorSetting3_2.getInstance(mCarElementDO,which);
							changeAddFragment(fss3_2);
			    		} else if (mCarElementDO.CarType == 6.1) {
							FragmentSensorSetting6_1 fss6_1 = FragmentSensorSetting6_1.getInstance(mCarElementDO,which);
							changeAddFragment(fss6_1);
			    		} else if (mCarElementDO.CarType == 6.2) {
							FragmentSensorSetting6_2 fss6_2 = FragmentSensorSetting6_2.getInstance(mCarElementDO,which);
							changeAddFragment(fss6_2);
			    		} else if (mCarElementDO.CarType == 38) {
			            	FragmentSensorSetting38 fss38 = FragmentSensorSetting38.getInstance(mCarElementDO,which);
			    			changeAddFragment(fss38);
          		}
			            dialog.dismiss();
			        }
			    });
		mBuilder.create().show();

	}
}
