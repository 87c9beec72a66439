/*
 * Shows up to four tire-sensor slots for one car and keeps them in step with that car's tire list.
 * getInstance packs the car into the arguments. initialView builds two parallel slot lists (a row
 * view and a wheel label per position), labels each slot from the tires, and hands both lists to a
 * SensorDataTransHandler that the activity feeds. onFragmentResume reruns the labelling and uses
 * each row's tag, the tire last shown there, to replay stored data or reset the slot. Empty slots
 * offer an add button that opens the learn-method dialog and then a setup screen picked by car
 * type.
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

public class FragmentWheel4 extends BaseFragment {

	/**
	 * After initialView this holds only the last slot's add button, because each slot's listener
	 * is set through it in turn.
	 */
	private Button add;

	private String mCarName = "";
	/**
	 * Created in initialView from the slot lists and registered with the activity.
	 * onFragmentKeyDown sets it to null, after which resume registers null and replays no stored
	 * data.
	 */
	private SensorDataTransHandler mSensorDataTransHandler = null;

	/**
	 * Index j in both lists is slot j, which holds the tire whose Location is j + 1. The two lists
	 * must keep the same length and order.
	 */
	private ArrayList<View> mGroupView;
	private ArrayList<TextView> mGroupWheelView;

	/**
	 * Removing each tire's stored scan data by serial number means a freshly built screen starts
	 * without earlier readings. A null cedo or TireList throws a NullPointerException.
	 */
	public static FragmentWheel4 getInstance(CarElementDO cedo) {
		FragmentWheel4 fragment = new FragmentWheel4();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		fragment.setArguments(bundle);
		
		ReadStoreManager mReadStoreManager = ReadStoreManager.getInstance(fragment.getActivity());
		for(TireElementDO tedo : cedo.TireList){
			mReadStoreManager.removeScanData(tedo.SerialNumber);
		}
		return fragment;
	}

	@Override
	protected void onFragmentResume() {
		// Every slot is rebuilt from the car in the arguments each time the fragment resumes.
		final CarElementDO doCarElement = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
				
		ReadStoreManager mReadStoreManager = ReadStoreManager.getInstance(mActivity);
		for(int j=0; j<mGroupView.size(); j++){
			boolean hasSensor = false;
			for(TireElementDO tedo : doCarElement.TireList){
				// Location is 1-based, so a tire with Location 3 matches j = 2 and is labelled
				// "03". Locations outside 1 to 4 match no slot. If two tires share a location, the
				// first one in TireList wins because of the break.
				if((j) == (tedo.Location - 1)){
					((TextView)mGroupView.get(j).findViewById(R.id.tvNo)).setText(String.format("%02d", j+1));
					mGroupWheelView.get(j).setText(String.format("%02d", j+1));
					hasSensor = true;
					// The tag holds the tire that was shown in this slot last time. The same
					// serial replays its stored scan data through the handler as message HANDLER_DATA. A
					// different serial means another sensor now sits here, so the old status is
					// cleared first.
					if(mGroupView.get(j).getTag() != null){
						if(((TireElementDO)mGroupView.get(j).getTag()).SerialNumber.equals(tedo.SerialNumber)){
							Message msg = new Message();
							msg.what = GlobalParams.HANDLER_DATA;
							msg.obj = mReadStoreManager.getScanData(tedo.SerialNumber);
		
							if(mSensorDataTransHandler != null)
								mSensorDataTransHandler.dispatchMessage(msg);
							
						}else if(!((TireElementDO)mGroupView.get(j).getTag()).SerialNumber.equals(tedo.SerialNumber)){
							resetWheelStatus(mGroupView.get(j), mGroupWheelView.get(j));
						}
					}
					
					mGroupView.get(j).setTag(tedo);
					break;
				}
				
			}
			// With no tire for this slot, its status is reset, both labels show "?", and the add
			// button is shown. The tag is cleared so that neither replay nor reset runs when a
			// tire is next placed here.
			if(!hasSensor){
				resetWheelStatus(mGroupView.get(j), mGroupWheelView.get(j));
				((TextView)mGroupView.get(j).findViewById(R.id.tvNo)).setText("?");
				mGroupWheelView.get(j).setText("?");
				((Button)mGroupView.get(j).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				mGroupView.get(j).setTag(null);
			}else{
				((Button)mGroupView.get(j).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
			}
		}
		
		// Binds the activity's other action to open the settings screen for this car, as
		// initialView does. Doing it on resume as well restores that action whenever this fragment
		// resumes.
		mActivity.setOther(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSetting fragment = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(fragment);
				
			}
		});
		mCarName = doCarElement.DeviceId;
		mActivity.setCustomActionBarTitle(mCarName);
		// Registers the handler again so the activity delivers sensor data to these slots. After
		// onFragmentKeyDown this passes null.
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		mActivity.showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
		
	}

	@Override
	protected boolean onFragmentKeyDown() {
		// Stops the handler's connection-status checks before dropping it. The method returns
		// false in every case.
		if (mSensorDataTransHandler != null) {
			mSensorDataTransHandler.disableCheckConnectStatus();
			mSensorDataTransHandler = null;
		}
		
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;

		// The layout is inflated with no parent, so the root's layout parameters are not resolved
		// against container.
		view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_wheel_4, null);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		return view;
	}

	@Override
	protected void initialView(View view) {
		// Slots are built in the fixed order icl1 to icl4, paired with tvWheel01 to tvWheel04, so
		// list index j maps to location j + 1. Every slot starts as "?" with the colour filter
		// cleared from both backgrounds.
		final CarElementDO doCarElement = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		mGroupView = new ArrayList<View>();
		mGroupWheelView = new ArrayList<TextView>();
		View icl = null;
		TextView tvNo = null;
		TextView tvWheel = null;

		icl = view.findViewById(R.id.icl1);

		tvNo = (TextView) icl.findViewById(R.id.tvNo);
		tvWheel = (TextView) view.findViewById(R.id.tvWheel01);
		
		tvNo.setText("?");
		tvNo.getBackground().clearColorFilter();
		tvWheel.setText("?");
		tvWheel.getBackground().clearColorFilter();
		mGroupView.add(icl);
		mGroupWheelView.add(tvWheel);

		// Every add button passes this same car to showDetectSensorMethod, so which button is
		// pressed does not change the setup screen that opens.
		final CarElementDO cedo = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		add = (Button) icl.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		icl = view.findViewById(R.id.icl2);

		tvNo = (TextView) icl.findViewById(R.id.tvNo);
		tvWheel = (TextView) view.findViewById(R.id.tvWheel02);
		
		tvNo.setText("?");
		tvNo.getBackground().clearColorFilter();
		tvWheel.setText("?");
		tvWheel.getBackground().clearColorFilter();
		mGroupView.add(icl);
		mGroupWheelView.add(tvWheel);

		add = (Button) icl.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		icl = view.findViewById(R.id.icl3);

		tvNo = (TextView) icl.findViewById(R.id.tvNo);
		tvWheel = (TextView) view.findViewById(R.id.tvWheel03);
		
		tvNo.setText("?");
		tvNo.getBackground().clearColorFilter();
		tvWheel.setText("?");
		tvWheel.getBackground().clearColorFilter();
		mGroupView.add(icl);
		mGroupWheelView.add(tvWheel);

		add = (Button) icl.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		icl = view.findViewById(R.id.icl4);

		tvNo = (TextView) icl.findViewById(R.id.tvNo);
		tvWheel = (TextView) view.findViewById(R.id.tvWheel04);
		
		tvNo.setText("?");
		tvNo.getBackground().clearColorFilter();
		tvWheel.setText("?");
		tvWheel.getBackground().clearColorFilter();
		mGroupView.add(icl);
		mGroupWheelView.add(tvWheel);

		add = (Button) icl.findViewById(R.id.btnAdd);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		// This is the same action that onFragmentResume binds.
		mActivity.setOther(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSetting fragment = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(fragment);

			}
		});
		
		// For each slot, the inner loop sets "?" and a visible add button for every non-matching
		// tire it passes, until a match sets the number, tag and hidden button and then breaks.
		// For example, with tires at locations 2 then 1, slot 0 is first set to "?" by the
		// location-2 tire and then to "01". With an empty TireList this loop changes nothing, and
		// the initial "?" stays.
		for(int j=0; j<mGroupView.size(); j++){
			for(TireElementDO tedo : doCarElement.TireList){
				if((j) == (tedo.Location - 1)){
					mGroupView.get(j).setTag(tedo);
					((TextView)mGroupView.get(j).findViewById(R.id.tvNo)).setText(String.format("%02d", j+1));
					mGroupWheelView.get(j).setText(String.format("%02d", j+1));
					((Button)mGroupView.get(j).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
					break;
				}else{
					mGroupView.get(j).setTag(null);
					((TextView)mGroupView.get(j).findViewById(R.id.tvNo)).setText("?");
					mGroupWheelView.get(j).setText("?");
					((Button)mGroupView.get(j).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				}
				
			}
		}
		mCarName = doCarElement.DeviceId;
		
		// The handler receives the same list objects as this fragment, so both refer to the same
		// slot views. It must be created after the lists are filled.
		mSensorDataTransHandler = new SensorDataTransHandler(mActivity, mGroupView, mGroupWheelView, doCarElement);
		mActivity.setCustomActionBarTitle(mCarName);
		mActivity.setDataTransferHandler(mSensorDataTransHandler);

	}
	
	/**
	 * Lists the learn methods. The chosen index is shown as a notice dialog or an illustration,
	 * then passed as which to the setup fragment picked by car type.
	 */
	public void showDetectSensorMethod(final CarElementDO cedo){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.dilaog_sensor_learn_method);
		builder.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which) {
				case 0:
					showDefaultDialog(0, R.string.setting_ill_defl_title, R.string.setting_ill_defl, R.string.confrim, new DialogInterface.OnClickListener() {
								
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
				default:
					break;
				}
				
				// CarType is compared exactly against 2.0, 4.0, 3.1, 3.2, 6.1, 6.2 and 38.0. Any
				// other value opens no setup screen, though the dialog is still dismissed. For a
				// matching type, the setup screen opens for every choice, including index 0 after
				// its notice dialog is shown.
				if (cedo.CarType == 2.0) {
					FragmentSensorSetting2 fragment2 = FragmentSensorSetting2.getInstance(cedo, which);
					changeAddFragment(fragment2);
				}else if(cedo.CarType == 4.0){
					FragmentSensorSetting4 fragment4 = FragmentSensorSetting4.getInstance(cedo, which);
					changeAddFragment(fragment4);
				}else if(cedo.CarType == 3.1){
					FragmentSensorSetting3_1 fragment4 = FragmentSensorSetting3_1.getInstance(cedo, which);
					changeAddFragment(fragment4);
				}else if(cedo.CarType == 3.2){
					FragmentSensorSetting3_2 fragment4 = FragmentSensorSetting3_2.getInstance(cedo, which);
					changeAddFragment(fragment4);

				}else if(cedo.CarType == 6.1){
					FragmentSensorSetting6_1 fragment4 = FragmentSensorSetting6_1.getInstance(cedo, which);
					changeAddFragment(fragment4);

				}else if(cedo.CarType == 6.2){
					FragmentSensorSetting6_2 fragment4 = FragmentSensorSetting6_2.getInstance(cedo, which);
					changeAddFragment(fragment4);

				}else if(cedo.CarType == 38.0){
					FragmentSensorSetting38 fragment4 = FragmentSensorSetting38.getInstance(cedo, which);
					changeAddFragment(fragment4);
				}
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

}
