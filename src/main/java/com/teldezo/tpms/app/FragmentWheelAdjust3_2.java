/*
 * Gives three wheel slots whose tire serials the user swaps by dragging, using the
 * fragment_sensor_setting_3_2 layout. initialView takes the car from the fragment arguments,
 * places each tire's serial in slot Location minus one, and numbers the slots 01 to 03. Touch-down
 * marks the source slot, a long press hides it and starts a drag, the drag-location event marks
 * the target, and the drop swaps the two serial texts. On key-down the slots are read back in
 * order into the car's tire list, which is handed to the activity.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class FragmentWheelAdjust3_2 extends BaseFragment {

	/**
	 * Slots icl1 to icl3 in order; index plus one is the Location used when reading and writing
	 * tires.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * The drop handler relies on both references being set and resets both to null.
	 */
	private View vTargetView = null;
	private View vSourceView = null;

	/**
	 * Kept so that the action bar's other button can open FragmentSetting for this car.
	 */
	private CarElementDO mCarDO;

	public static FragmentWheelAdjust3_2 getInstance(CarElementDO cedo) {
		FragmentWheelAdjust3_2 fragment = new FragmentWheelAdjust3_2();

		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}

	@Override
	protected boolean onFragmentKeyDown() {

		// Clears the tire list and adds one tire for each non-empty slot, with Location equal to
		// the slot's 1-based position; a serial moved from slot 2 to slot 1 is saved with Location
		// 1.
		CarElementDO carDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		carDO.TireList.clear();
		for (int i = 1; i <= mGroupView.size(); i++) {
			View v = mGroupView.get(i - 1);
			TextView idText = (TextView) v.findViewById(R.id.tvWheelId);
			if (!idText.getText().toString().equals("")) {

				WebServiceDO wsDO = new WebServiceDO();
				TireElementDO tedo = wsDO.new TireElementDO();
				tedo.Location = i;
				tedo.SerialNumber = idText.getText().toString();

				carDO.TireList.add(tedo);
			}
		}

		mActivity.updateCarData(carDO);

		goBackFragment();

		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_sensor_setting_3_2, null);

		return view;
	}

	@Override
	protected void initialView(final View vParent) {

		mCarDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		mGroupView = new ArrayList<View>();
		
		final View icl1 = vParent.findViewById(R.id.icl1);
		mGroupView.add(icl1);

		final View icl2 = vParent.findViewById(R.id.icl2);
		mGroupView.add(icl2);

		final View icl3 = vParent.findViewById(R.id.icl3);
		mGroupView.add(icl3);

		mActivity.setOther(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentSetting mFragmentSetting = FragmentSetting.getInsatnce(mCarDO);
				changeAddFragment(mFragmentSetting);
			}
		});

		for (int index = 0; index < mGroupView.size(); index++) {
			TextView tv = (TextView) mGroupView.get(index).findViewById(R.id.tvWheelId);
			// Tires with a Location outside 1 to 3 fill no slot and are lost when key-down
			// rebuilds the list.
			for (TireElementDO tedo : mCarDO.TireList) {
				if (index == tedo.Location - 1) {
					tv.setText(tedo.SerialNumber);
				}
			}

			TextView tvNo = (TextView) mGroupView.get(index).findViewById(R.id.tvNo);
			tvNo.setText(String.format("%02d", index + 1));

			final View vDrogView = mGroupView.get(index);

			vDrogView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// The dragged slot is hidden while its shadow moves; its serial travels in the
					// clip as plain text.
					vDrogView.setVisibility(View.INVISIBLE);

					TextView tempTV = (TextView) view.findViewById(R.id.tvWheelId);

					ClipData.Item item = new ClipData.Item(tempTV.getText().toString());
					String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData data = new ClipData(tempTV.getText().toString(), mimeTypes, item);
					View.DragShadowBuilder builder = new View.DragShadowBuilder(vDrogView);
					view.startDrag(data, builder, null, 0);
					return true;
				}
			});

			vDrogView.setOnTouchListener(new View.OnTouchListener() {

				// Only records the source; returning false leaves long-press detection to the
				// view.
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						vSourceView = v;
					}
					return false;
				}
			});

			vDrogView.setOnDragListener(new View.OnDragListener() {

				public boolean onDrag(View v, DragEvent event) {
					switch (event.getAction()) {
					// Each location event overwrites the target, so the slot under the pointer
					// last is used.
					case DragEvent.ACTION_DRAG_LOCATION:
						vTargetView = v;
						break;
					case DragEvent.ACTION_DROP:
						// Without a recorded target the drop swaps nothing.
						if (vTargetView != null) {
							TextView targetTV = (TextView) vTargetView.findViewById(R.id.tvWheelId);
							TextView sourceTV = (TextView) vSourceView.findViewById(R.id.tvWheelId);

							String sourceID = sourceTV.getText().toString();
							String targetID = targetTV.getText().toString();

							targetTV.setText(sourceID);
							sourceTV.setText(targetID);

							vTargetView.setVisibility(View.VISIBLE);
							vSourceView.setVisibility(View.VISIBLE);
						}

						vTargetView = null;
						vSourceView = null;

						vParent.invalidate();
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						// Restores every slot's visibility after 300 ms, covering a drag that ends
						// without a drop on any slot.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								for (View tempv : mGroupView) {
									tempv.setVisibility(View.VISIBLE);
								}
							}
						}, 300);
					}

					// Returning true for every event keeps each slot receiving the rest of the
					// drag's events.
					return true;
				}
			});
		}

		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}
}
