/*
 * Lets the user swap tire serials between the two slots of a two-wheel layout by long-pressing one
 * slot and dropping it on the other. initialView fills each slot from TireList by Location. It
 * also wires touch, long-click and drag listeners that share vSourceView and vTargetView during
 * one drag. Pressing back writes the slot texts into the car's TireList, hands the car to the
 * activity and leaves the fragment.
 */
package com.teldezo.tpms.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class FragmentWheelAdjust2 extends BaseFragment {
	/**
	 * Set by the last slot that reported a drag location and cleared after a drop; together with
	 * vSourceView it describes the drag in progress.
	 */
	private View vTargetView = null;
	/**
	 * The slot touched by the most recent ACTION_DOWN, which is the slot a long-press drag starts
	 * from.
	 */
	private View vSourceView = null;
	private ArrayList<View> mGroupView;
	private CarElementDO mCarDO;
	
	public static FragmentWheelAdjust2 getInstance(CarElementDO mCarData) {
		FragmentWheelAdjust2 fragmentSensorSetting = new FragmentWheelAdjust2();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, mCarData);
		fragmentSensorSetting.setArguments(bundle);
		return fragmentSensorSetting;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}

	/**
	 * Rebuilds TireList from what the slots show: slot index i-1 becomes Location i and empty
	 * slots are skipped. For example, slots showing "" and "B2" give one tire at Location 2.
	 * Returns true after going back.
	 */
	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO mCarElementDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		mCarElementDO.TireList.clear();
		for(int i = 1; i <= mGroupView.size(); i++) {
			TextView tvWheelId = (TextView) mGroupView.get(i - 1).findViewById(R.id.tvWheelId);
			if(!tvWheelId.getText().toString().equals("")) {
				TireElementDO element = new WebServiceDO().new TireElementDO();
				element.Location = i;
				element.SerialNumber = tvWheelId.getText().toString();
				mCarElementDO.TireList.add(element);
			}
		}
		mActivity.updateCarData(mCarElementDO);
		goBackFragment();
		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = LayoutInflater.from(mActivity).inflate(R.layout.fragment_sensor_setting_2, null);
		return v;
	}

	@Override
	protected void initialView(final View vParent) {
		mCarDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		mGroupView = new ArrayList<View>();
		
		View vLeftTire = vParent.findViewById(R.id.icl1);
		mGroupView.add(vLeftTire);
		View vRightTire = vParent.findViewById(R.id.icl2);
		mGroupView.add(vRightTire);
		
		mActivity.setOther(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSetting fragmentSetting = FragmentSetting.getInsatnce(mCarDO);
				changeAddFragment(fragmentSetting);
			}
		});
		
		// Labels come from tires whose Location - 1 equals i; if two tires share a Location, the
		// last one in the list wins.
		for(int i = 0; i < mGroupView.size(); i++) {
			TextView tvWheelId = (TextView)mGroupView.get(i).findViewById(R.id.tvWheelId);
			for(TireElementDO tire : mCarDO.TireList) {
				if(i == (tire.Location - 1)) {
					tvWheelId.setText(tire.SerialNumber);
				}
			}
			TextView tvNo = (TextView)mGroupView.get(i).findViewById(R.id.tvNo);
			tvNo.setText(String.format("%02d", (i + 1)));
			
			final View vDrogView = mGroupView.get(i);
			// The slot hides itself so only the drag shadow is visible, and the drag data carries
			// the slot's serial as plain text.
			vDrogView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					vDrogView.setVisibility(View.INVISIBLE);
					TextView tvWheelId = (TextView)v.findViewById(R.id.tvWheelId);
					ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());
					String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData dragData = new ClipData(tvWheelId.getText().toString(), clipDescription, item);
					v.startDrag(dragData, new View.DragShadowBuilder(vDrogView), null, 0);
					return true;
				}
			});
			
			vDrogView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							vSourceView = v;
							break;
					}
					// Returning false leaves the touch unconsumed, so the long-click listener
					// still fires.
					return false;
				}
			});
			
			vDrogView.setOnDragListener(new OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_LOCATION:
							// Location events come from the slot under the drag, so the last slot
							// that reports one becomes the drop target.
							vTargetView = v;
							break;
						case DragEvent.ACTION_DROP:
							// Swaps the two serials: if slot 1 shows "A1" and is dropped on slot 2
							// showing "B2", slot 1 becomes "B2" and slot 2 becomes "A1". Dropping
							// a slot on itself changes nothing.
							if(vTargetView != null) {
								TextView tvTargetWheelId = (TextView)vTargetView.findViewById(R.id.tvWheelId);
								TextView tvSourceWheelId = (TextView)vSourceView.findViewById(R.id.tvWheelId);

								String sSourceText = tvSourceWheelId.getText().toString();
								String sTargetText = tvTargetWheelId.getText().toString();
								tvTargetWheelId.setText(sSourceText);
								tvSourceWheelId.setText(sTargetText);
								vTargetView.setVisibility(View.VISIBLE);
								vSourceView.setVisibility(View.VISIBLE);
							}
							vTargetView = null;
							vSourceView = null;
							vParent.invalidate();
							break;
						// Each slot's listener gets ACTION_DRAG_ENDED, even when the drop lands
						// outside both slots, so the hidden source slot reappears after 300 ms
						// even without a swap.
						case DragEvent.ACTION_DRAG_ENDED:
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									for(View vSub : mGroupView) {
										vSub.setVisibility(View.VISIBLE);
									}
								}
							}, 300);
							break;
					}
					return true;
				}
			});
		}
		
		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}
}
