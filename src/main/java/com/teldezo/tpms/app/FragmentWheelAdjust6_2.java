/*
 * The layout fragment_sensor_setting_6_2 supplies six wheel slots, which initialView fills from
 * the car's TireList and wires with the same touch, long-click and drag listeners. Those listeners
 * share two fields: a touch-down stores the pressed slot in vSourceView, drag-location events
 * store the slot under the pointer in vTargetView, and a drop swaps the serial texts of the two.
 * The car is only changed in onFragmentKeyDown, which reads it again from the arguments, rebuilds
 * TireList from the slot texts, passes it to updateCarData and goes back.
 */
package com.teldezo.tpms.app;

import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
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

/**
 * Lets the user swap serial numbers between the six wheel slots of the car passed to getInstance,
 * then writes them back on key down.
 */
public class FragmentWheelAdjust6_2 extends BaseFragment {

	/**
	 * Slot views icl1 to icl6 in order; index i holds the tire with Location i + 1.
	 */
	private ArrayList<View> mGroupView;
	/**
	 * Last slot to report ACTION_DRAG_LOCATION, written by every slot's drag listener.
	 */
	private View vTargetView = null;
	/**
	 * Slot that last received a touch-down, which the long click that follows makes the drag
	 * source.
	 */
	private View vSourceView = null;
	private CarElementDO mCarDO;

	/**
	 * The car travels in the arguments Bundle under BUNDLE_CAR_ELEMENT_DO, and initialView and
	 * onFragmentKeyDown both read it from there.
	 */
	public static FragmentWheelAdjust6_2 getInstance(CarElementDO carDO) {
		FragmentWheelAdjust6_2 fragment = new FragmentWheelAdjust6_2();

		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, carDO);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		// 更新數據
		CarElementDO car = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		// The list is rebuilt from the slots, so it is cleared first. Empty slots add no entry,
		// and a tire whose Location is outside 1..6 is dropped.
		car.TireList.clear();

		for (int i = 1; i <= mGroupView.size(); i++) {
			View vGroup = mGroupView.get(i - 1);
			TextView tvWheelId = (TextView) vGroup.findViewById(R.id.tvWheelId);

			// Slots reading "", "B2", "C3", "", "", "" produce two tires with Locations 2 and 3.
			if (!tvWheelId.getText().toString().equals("")) {
				WebServiceDO tmp_web_service = new WebServiceDO();
				TireElementDO tedo = tmp_web_service.new TireElementDO();

				tedo.Location = i; // 1,2..
				tedo.SerialNumber = tvWheelId.getText().toString();

				car.TireList.add(tedo);
			}
		}
		mActivity.updateCarData(car);

		goBackFragment();

		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceStare) {
		return LayoutInflater.from(mActivity).inflate(R.layout.fragment_sensor_setting_6_2, null);
	}

	@Override
	protected void initialView(final View vParent) {

		mCarDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		mGroupView = new ArrayList<View>();
		View vSensor1 = vParent.findViewById(R.id.icl1);
		mGroupView.add(vSensor1);
		View vSensor2 = vParent.findViewById(R.id.icl2);
		mGroupView.add(vSensor2);
		View vSensor3 = vParent.findViewById(R.id.icl3);
		mGroupView.add(vSensor3);
		View vSensor4 = vParent.findViewById(R.id.icl4);
		mGroupView.add(vSensor4);
		View vSensor5 = vParent.findViewById(R.id.icl5);
		mGroupView.add(vSensor5);
		View vSensor6 = vParent.findViewById(R.id.icl6);
		mGroupView.add(vSensor6);

		mActivity.setOther(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSetting fs = FragmentSetting.getInsatnce(mCarDO);
				changeAddFragment(fs);
			}
		});

		// Location is 1-based: a tire with Location 6 fills icl6. If two tires share a Location,
		// the later one in the list wins.
		for (int i = 0; i < mGroupView.size(); i++) {
			final TextView tvWheelId = (TextView) mGroupView.get(i).findViewById(R.id.tvWheelId);

			for (TireElementDO t : mCarDO.TireList) {
				if (i == (t.Location - 1))
					tvWheelId.setText(t.SerialNumber);
			}

			TextView tvNo = (TextView) mGroupView.get(i).findViewById(R.id.tvNo);
			// Slot labels read "01" to "06".
			tvNo.setText(String.format("%02d", i + 1));

			final View vDrogView = mGroupView.get(i);
			vDrogView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Hidden so only the drag shadow shows; the drop handler and ACTION_DRAG_ENDED
					// make it visible again.
					vDrogView.setVisibility(View.INVISIBLE);

					TextView tvWheelId = (TextView) v.findViewById(R.id.tvWheelId);
					// The clip carries the serial as plain text, but the swap reads the slot
					// views, not the clip.
					ClipData.Item item = new Item(tvWheelId.getText().toString());
					String[] clipDescription = { ClipDescription.MIMETYPE_TEXT_PLAIN };
					ClipData data = new ClipData(tvWheelId.getText().toString(), clipDescription, item);
					DragShadowBuilder shadowBuilder = new DragShadowBuilder(vDrogView);
					v.startDrag(data, shadowBuilder, null, 0);
					return true;
				}
			});
			vDrogView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// ACTION_DOWN comes before the long press fires, so the source is set before
					// the drag starts; returning false leaves the touch to the long-click
					// handling.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						vSourceView = v;
					}

					return false;
				}
			});
			vDrogView.setOnDragListener(new OnDragListener() {

				@Override
				public boolean onDrag(View v, DragEvent event) {

					switch (event.getAction()) {
					case DragEvent.ACTION_DRAG_STARTED:

						break;
					case DragEvent.ACTION_DRAG_ENTERED:

						break;
					case DragEvent.ACTION_DRAG_LOCATION:

						// The drop handler swaps with whichever slot last received this event, so
						// the target is the last slot the pointer moved over.
						vTargetView = v;
						break;
					case DragEvent.ACTION_DRAG_EXITED:

						break;
					case DragEvent.ACTION_DROP:

						// Dragging slot 06 ("F6") onto slot 01 ("A1") leaves 06 with "A1" and 01
						// with "F6"; dropping a slot on itself changes nothing.
						if (vTargetView != null) {
							TextView tvWheelIdTarget = (TextView) vTargetView.findViewById(R.id.tvWheelId);
							TextView tvWheelIdSource = (TextView) vSourceView.findViewById(R.id.tvWheelId);

							String sourceWID = tvWheelIdSource.getText().toString();
							String targetWID = tvWheelIdTarget.getText().toString();
							tvWheelIdTarget.setText(sourceWID);
							tvWheelIdSource.setText(targetWID);

							// The hidden source is shown at once here rather than waiting for the
							// delayed restore below.
							vTargetView.setVisibility(View.VISIBLE);
							vSourceView.setVisibility(View.VISIBLE);
						}
						// Cleared so no slot is left marked for the next drag.
						vTargetView = null;
						vSourceView = null;
						vParent.invalidate();
						break;
					case DragEvent.ACTION_DRAG_ENDED:

						// Each slot that took part gets ACTION_DRAG_ENDED and posts its own
						// runnable; all of them make every slot visible after 300 ms, so the
						// repeats change nothing.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {

								for (View v : mGroupView)
									v.setVisibility(View.VISIBLE);
							}
						}, 300);
						break;
					default:
						break;
					}
					// Returning true, including for ACTION_DRAG_STARTED, makes each slot accept
					// the drag and keep receiving location and drop events.
					return true;
				}
			});
		}
		mActivity.setCustomActionBarTitle(R.string.adjust_wheel_title);
	}
}
