/*
 * Shows a two-slot wheel screen for one car, passed in through the arguments bundle, and binds
 * each of the car's tires to the slot at index Location-1. initialView builds parallel lists of
 * slot views and wheel labels, fills them, and then creates the SensorDataTransHandler that
 * receives those lists. onFragmentResume repeats the binding, replays stored readings through that
 * handler and registers it with the activity again. An empty slot shows "?" and an add button that
 * opens a learn-method dialog, and the choice there opens a sensor setting fragment picked by
 * CarType. onFragmentKeyDown stops and drops the handler, so later resumes replay nothing.
 */
package com.teldezo.tpms.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SensorDataTransHandler;
import com.teldezo.tpms.utility.WebServiceDO;

import java.util.ArrayList;

public class FragmentWheel2 extends BaseFragment {
	private String mCarName = "";
	/**
	 * Slot container views in layout order, so index i holds wheel Location i+1. Each view's tag
	 * holds the TireElementDO bound to it, or null when the slot is empty.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Wheel labels kept parallel to mGroupView, one per slot at the same index.
	 */
	private ArrayList<TextView> mGroupWheelView;
	private Button add;
	private WebServiceDO.CarElementDO mCarDO;

	/**
	 * Stores the car under BUNDLE_CAR_ELEMENT_DO, the key every other method reads back. It also
	 * removes stored scan data for each serial in cedo.TireList so the screen starts without old
	 * readings. cedo and its TireList must be non-null.
	 */
	public static FragmentWheel2 getInstance(WebServiceDO.CarElementDO cedo) {
		FragmentWheel2 fragmentWheel2 = new FragmentWheel2();

		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		fragmentWheel2.setArguments(bundle);

		//reset old data
		ReadStoreManager rsm = ReadStoreManager.getInstance(fragmentWheel2.getActivity());
		for( WebServiceDO.TireElementDO tedo : cedo.TireList )
			rsm.removeScanData(tedo.SerialNumber);

		return fragmentWheel2;
	}

	/**
	 * Created in initialView with both slot lists and the car, and set to null by
	 * onFragmentKeyDown; the replay in onFragmentResume checks for null.
	 */
	public SensorDataTransHandler mSensorDataTransHandler = null;

	@Override
	protected void onFragmentResume() {
		WebServiceDO.CarElementDO doCarElement = (WebServiceDO.CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		
		// Reads mGroupView, so initialView must have run first. For each slot it looks for the
		// tire whose 1-based Location equals i+1; a tire with Location 2 binds to index 1 and is
		// labeled "02".
		for( int i = 0; i < mGroupView.size(); i++) {
			
			// Stays true when no tire claims this slot, which sends the slot to the empty state
			// below.
			boolean setStatus = true;
			for( WebServiceDO.TireElementDO tedo : doCarElement.TireList ) {
				if( i == tedo.Location-1 ) {
					{
						setStatus = false;
						((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i+1));
						mGroupWheelView.get(i).setText((String.format("%02d", i+1)));
						
						// A non-null tag means the slot was bound before. The same serial replays
						// its stored reading, and a different serial has its old status cleared
						// first.
						if( mGroupView.get(i).getTag() != null ) {
							
							if( ((WebServiceDO.TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(tedo.SerialNumber) ) {
								 // Replays the last stored reading for this serial with what HANDLER_DATA.
								 // Skipped once onFragmentKeyDown has dropped the handler.
								 Message message = new Message();
								 message.what = GlobalParams.HANDLER_DATA;
								 message.obj = rsm.getScanData(tedo.SerialNumber);
								 
								 if( mSensorDataTransHandler != null )
									 mSensorDataTransHandler.dispatchMessage(message);
							} else if( !((WebServiceDO.TireElementDO)mGroupView.get(i).getTag()).SerialNumber.equals(tedo.SerialNumber) ) {
								resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
							} else {
								setStatus = true;
							}

						} 
						
						// The tag is replaced only after the comparison, because the comparison
						// needs the previously bound tire.
						mGroupView.get(i).setTag(tedo);
						break;
					}
				}
			}
			
			// Empty slot: status cleared, both labels set to "?", tag null and add button shown. A
			// bound slot hides the button.
			if( setStatus ) {
				resetWheelStatus(mGroupView.get(i), mGroupWheelView.get(i));
				((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(("?"));
				mGroupWheelView.get(i).setText(("?"));
				((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
				mGroupView.get(i).setTag(null);
			} else
				((Button)mGroupView.get(i).findViewById(R.id.btnAdd)).setVisibility(View.GONE);
		}
		
		
		
		// Registered again on each resume so the activity's extra action opens FragmentSetting for
		// this car.
		mActivity.setOther(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSetting fragmentSetting = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(fragmentSetting);
			}
		});
		mCarName = doCarElement.DeviceId;
		mActivity.setCustomActionBarTitle(mCarName);	
		// After onFragmentKeyDown this hands the activity null.
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		mActivity.showIllustration(R.drawable.illustration_2,GlobalParams.Illustration_2);
	}
	
	@Override
	protected boolean onFragmentKeyDown() {
		// Stops connection-status checking and drops the handler, so later resumes skip the
		// replay.
		if( mSensorDataTransHandler != null ) {
			mSensorDataTransHandler.disableCheckConnectStatus();
			mSensorDataTransHandler = null;
		}
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no container layout parameters apply to the root view.
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.fragment_wheel_2, null);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		return view;
	}

	@Override
	protected void initialView(View view) {
		final WebServiceDO.CarElementDO doCarElement =
				(WebServiceDO.CarElementDO) getArguments()
						.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		mGroupView = new ArrayList<View>();
		mGroupWheelView = new ArrayList<TextView>();

		// Slot 1 is the included view icl1 plus the label tvWheel01. Both start at "?" with color
		// filters cleared and are added at index 0.
		View icl1 = view.findViewById(R.id.icl1);
		final TextView tvNo1 = (TextView) icl1.findViewById(R.id.tvNo);
		
		final TextView tvGroupCarNo1 = (TextView) view.findViewById(R.id.tvWheel01);
		tvNo1.setText(("?"));
		tvNo1.getBackground().clearColorFilter();
		tvGroupCarNo1.setText(("?"));
		tvGroupCarNo1.getBackground().clearColorFilter();
		mGroupView.add(icl1);
		mGroupWheelView.add(tvGroupCarNo1);

		final WebServiceDO.CarElementDO cedo = (WebServiceDO.CarElementDO)
				getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		// Every add button opens the learn-method dialog for the same car.
		Button btnAdd1 = (Button) icl1.findViewById(R.id.btnAdd);
		btnAdd1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		// Slot 2, at index 1, is built the same way.
		View icl2 = view.findViewById(R.id.icl2);
		final TextView tvNo2 = (TextView) icl2.findViewById(R.id.tvNo);

		final TextView tvGroupCarNo2 = (TextView) view.findViewById(R.id.tvWheel02);
		tvNo2.setText(("?"));
		tvNo2.getBackground().clearColorFilter();
		tvGroupCarNo2.setText(("?"));
		tvGroupCarNo2.getBackground().clearColorFilter();
		mGroupView.add(icl2);
		mGroupWheelView.add(tvGroupCarNo2);

		Button btnAdd2 = (Button) icl2.findViewById(R.id.btnAdd);
		btnAdd2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetectSensorMethod(cedo);
			}
		});

		mActivity.setOther(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSetting fragmentSetting = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(fragmentSetting);
			}
		});

		// bind each tire to its wheel slot
		for( int i = 0; i < mGroupView.size(); i++) {
			// Each non-matching tire met before the match resets the slot to empty, and a match
			// then rebinds it and stops. A slot that no tire matches ends empty with its add
			// button shown. With an empty TireList the slot keeps the "?" set above.
			for( WebServiceDO.TireElementDO tedo : doCarElement.TireList ) {
				if( i == tedo.Location-1 ) {
                    View groupView = mGroupView.get(i);
                    groupView.setTag(tedo);

					((TextView)mGroupView.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i+1));
					mGroupWheelView.get(i).setText((String.format("%02d", i+1)));
                    groupView.findViewById(R.id.btnAdd).setVisibility(View.GONE);
					break;
				}
				mGroupView.get(i).setTag(null);
				mGroupWheelView.get(i).setText(("?"));
				mGroupView.get(i).findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
			}
		}

		mCarName = doCarElement.DeviceId;

		// Created only after the slots are bound, and given the same lists and car.
		mSensorDataTransHandler = new SensorDataTransHandler(mActivity, mGroupView, mGroupWheelView, doCarElement);
		mActivity.setCustomActionBarTitle(mCarName);
		mActivity.setDataTransferHandler(mSensorDataTransHandler);
	}

	/**
	 * The chosen index which first shows a hint: 0 a dialog, 1 the ID illustration, 2 the QR
	 * illustration. It is then passed on to the settings fragment.
	 */
	public void showDetectSensorMethod(final WebServiceDO.CarElementDO cedo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.dilaog_sensor_learn_method);
		builder.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch( which ) {
					case 0:
						showDefaultDialog(0,
								R.string.setting_ill_defl_title,
								R.string.setting_ill_defl,
								R.string.confrim,
								new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface di, int arg1) {
								 di.dismiss();
							 }
						 },
								0, null).show();
						break;
					case 1:
						mActivity.showIllustration(R.drawable.illustration_enter_id,GlobalParams.Illustration_ID);
						break;
					case 2:
						mActivity.showIllustration(R.drawable.illustration_enter_qr,GlobalParams.Illustration_QR);
						break;
				}
				// Picks the settings fragment by exact match on CarType; for example CarType 4.0
				// with which 1 opens FragmentSensorSetting4 with method 1. A CarType not listed
				// opens nothing, but the dialog still closes.
				if( cedo.CarType == 2.0 ) {
					FragmentSensorSetting2 fragmentSensorSetting2 = FragmentSensorSetting2.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting2);
				} else if( cedo.CarType == 4.0 ) {
					FragmentSensorSetting4 fragmentSensorSetting4 = FragmentSensorSetting4.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting4);
				} else if( cedo.CarType == 3.1 ) {
					FragmentSensorSetting3_1 fragmentSensorSetting3_1 = FragmentSensorSetting3_1.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting3_1);
				} else if( cedo.CarType == 3.2 ) {
					FragmentSensorSetting3_2 fragmentSensorSetting3_2 = FragmentSensorSetting3_2.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting3_2);
				} else if( cedo.CarType == 6.1 ) {
					FragmentSensorSetting6_1 fragmentSensorSetting6_1 = FragmentSensorSetting6_1.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting6_1);
				} else if( cedo.CarType == 6.2 ) {
					FragmentSensorSetting6_2 fragmentSensorSetting6_2 = FragmentSensorSetting6_2.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting6_2);
				} else if( cedo.CarType == 38.0 ) {
					FragmentSensorSetting38 fragmentSensorSetting38 = FragmentSensorSetting38.getInstance(cedo, which);
					changeAddFragment(fragmentSensorSetting38);
				}
                dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
