/*
 * Shows a 38-wheel layout split into a left group of 19 wheels and a right group of 19, each group
 * driving one detail panel. initialView tags every wheel with the tire from the car element's
 * TireList whose Location equals the number printed on that wheel, colors it by whether a tire was
 * found, and makes each click hand the panel, the wheel and all 38 wheels to SensorSettingUtility.
 * Scan results from another activity reach the same utility through onActivityResult. On the
 * key-down callback, TireList is rebuilt from the wheels' tags, stored through ReadStoreManager
 * and pushed to the activity before the fragment goes back. The WheelTireData and WheelOrder view
 * tags are the state shared by setup, the utility and saving.
 */
package com.teldezo.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SensorSettingUtility;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class FragmentSensorSetting38 extends BaseFragment {

	/**
	 * Created in initialView and null until then, which onActivityResult checks before delegating.
	 */
	private SensorSettingUtility mSensorSettingUtility = null;
	/**
	 * Wheel views tied to the icl1 panel; this order is the order onFragmentKeyDown writes their
	 * tires back.
	 */
	private ArrayList<TextView> mLeftWheelTextView = new ArrayList<TextView>();
	/**
	 * Wheel views tied to the icl2 panel; their tires are saved after every left-side tire.
	 */
	private ArrayList<TextView> mRightWheelTextView = new ArrayList<TextView>();
	/**
	 * Left views followed by right views, 38 in all; the utility gets this list so it can act on
	 * any wheel from either panel.
	 */
	private ArrayList<TextView> mAllWheelTextView = new ArrayList<TextView>();

	/**
	 * Packs the car element and detect type into the arguments bundle; initialView and
	 * onFragmentKeyDown read both back from there.
	 */
	public static FragmentSensorSetting38 getInstance(
			WebServiceDO.CarElementDO cedo, int detectType) {

		FragmentSensorSetting38 mFragmentSensorSetting38 = new FragmentSensorSetting38();
		Bundle args = new Bundle();
		args.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		args.putInt(GlobalParams.BUNDLE_DETECT_TYPE, detectType);
		mFragmentSensorSetting38.setArguments(args);

		return mFragmentSensorSetting38;
	}

	@Override
	protected void onFragmentResume() {
		// Runs on every resume, so the title and the portrait lock are applied again after coming
		// back from another screen.
		mActivity.setCustomActionBarTitle(R.string.setting_sensor_setting);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO doCarElement = (CarElementDO) (getArguments()
				.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));

		// TireList is rebuilt from scratch: only wheels carrying a WheelTireData tag produce an
		// entry, so a tire whose Location matched no wheel label in initialView is not written
		// back.
		doCarElement.TireList.clear();
		for (int iIndex = 1; iIndex <= mLeftWheelTextView.size(); iIndex++) {
			TextView tvLeft = mLeftWheelTextView.get(iIndex - 1);

			if (tvLeft.getTag(R.id.WheelTireData) != null) {
				TireElementDO tedo = (new WebServiceDO()).new TireElementDO();
				// Location comes from the WheelOrder tag, the label text recorded in initialView,
				// not from the current text; a wheel labelled 7 writes Location 7, and the label
				// must parse as an integer.
				tedo.Location = Integer.valueOf(String.valueOf(tvLeft
						.getTag(R.id.WheelOrder)));
				// Only the serial number is taken from the tagged tire; a new TireElementDO is
				// built for the list.
				tedo.SerialNumber = ((TireElementDO) tvLeft
						.getTag(R.id.WheelTireData)).SerialNumber;
				doCarElement.TireList.add(tedo);
			}
		}
		
		// Right-side wheels are appended after all left-side wheels, so TireList order follows the
		// two lists rather than wheel numbers.
		for (int iIndex = 1; iIndex <= mRightWheelTextView.size(); iIndex++) {
			TextView tvRight = mRightWheelTextView.get(iIndex - 1);

			if (tvRight.getTag(R.id.WheelTireData) != null) {
				TireElementDO tedo = (new WebServiceDO()).new TireElementDO();
				tedo.Location = Integer.valueOf(String.valueOf(tvRight
						.getTag(R.id.WheelOrder)));
				tedo.SerialNumber = ((TireElementDO) tvRight
						.getTag(R.id.WheelTireData)).SerialNumber;
				doCarElement.TireList.add(tedo);
			}
		}

		// Stored first, then the activity's copy is updated, then the fragment leaves.
		ReadStoreManager.getInstance(mActivity).setMonitorCarData(doCarElement);
		mActivity.updateCarData(doCarElement);
		goBackFragment();

		// already went back: true keeps the caller from going back a second time
		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with a null parent, so the view is not attached here and the layout root's
		// layout_ attributes are not applied.
		return inflater.inflate(R.layout.fragment_sensor_setting_38, null);
	}

	@Override
	protected void initialView(View parentView) {
		CarElementDO doCarElement = (CarElementDO) (getArguments()
				.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		// icl1 and icl2 are the detail panels for the left and right groups; each holds its own
		// tvNo that shows the selected wheel's label.
		final View icl1 = parentView.findViewById(R.id.icl1);
		final View icl2 = parentView.findViewById(R.id.icl2);
		
		final TextView tvNo1 = (TextView) icl1.findViewById(R.id.tvNo);
		final TextView tvNo2 = (TextView) icl2.findViewById(R.id.tvNo);
		final TextView tvWheel01 = (TextView) parentView
				.findViewById(R.id.tvWheel01);
		final TextView tvWheel02 = (TextView) parentView
				.findViewById(R.id.tvWheel02);
		final TextView tvWheel03 = (TextView) parentView
				.findViewById(R.id.tvWheel03);
		final TextView tvWheel04 = (TextView) parentView
				.findViewById(R.id.tvWheel04);
		final TextView tvWheel05 = (TextView) parentView
				.findViewById(R.id.tvWheel05);
		final TextView tvWheel06 = (TextView) parentView
				.findViewById(R.id.tvWheel06);
		final TextView tvWheel07 = (TextView) parentView
				.findViewById(R.id.tvWheel07);
		final TextView tvWheel08 = (TextView) parentView
				.findViewById(R.id.tvWheel08);
		final TextView tvWheel09 = (TextView) parentView
				.findViewById(R.id.tvWheel09);
		final TextView tvWheel10 = (TextView) parentView
				.findViewById(R.id.tvWheel10);
		final TextView tvWheel11 = (TextView) parentView
				.findViewById(R.id.tvWheel11);
		final TextView tvWheel12 = (TextView) parentView
				.findViewById(R.id.tvWheel12);
		final TextView tvWheel13 = (TextView) parentView
				.findViewById(R.id.tvWheel13);
		final TextView tvWheel14 = (TextView) parentView
				.findViewById(R.id.tvWheel14);
		final TextView tvWheel15 = (TextView) parentView
				.findViewById(R.id.tvWheel15);
		final TextView tvWheel16 = (TextView) parentView
				.findViewById(R.id.tvWheel16);
		final TextView tvWheel17 = (TextView) parentView
				.findViewById(R.id.tvWheel17);
		final TextView tvWheel18 = (TextView) parentView
				.findViewById(R.id.tvWheel18);
		final TextView tvWheel19 = (TextView) parentView
				.findViewById(R.id.tvWheel19);
		final TextView tvWheel20 = (TextView) parentView
				.findViewById(R.id.tvWheel20);
		final TextView tvWheel21 = (TextView) parentView
				.findViewById(R.id.tvWheel21);
		final TextView tvWheel22 = (TextView) parentView
				.findViewById(R.id.tvWheel22);
		final TextView tvWheel23 = (TextView) parentView
				.findViewById(R.id.tvWheel23);
		final TextView tvWheel24 = (TextView) parentView
				.findViewById(R.id.tvWheel24);
		final TextView tvWheel25 = (TextView) parentView
				.findViewById(R.id.tvWheel25);
		final TextView tvWheel26 = (TextView) parentView
				.findViewById(R.id.tvWheel26);
		final TextView tvWheel27 = (TextView) parentView
				.findViewById(R.id.tvWheel27);
		final TextView tvWheel28 = (TextView) parentView
				.findViewById(R.id.tvWheel28);
		final TextView tvWheel29 = (TextView) parentView
				.findViewById(R.id.tvWheel29);
		final TextView tvWheel30 = (TextView) parentView
				.findViewById(R.id.tvWheel30);
		final TextView tvWheel31 = (TextView) parentView
				.findViewById(R.id.tvWheel31);
		final TextView tvWheel32 = (TextView) parentView
				.findViewById(R.id.tvWheel32);
		final TextView tvWheel33 = (TextView) parentView
				.findViewById(R.id.tvWheel33);
		final TextView tvWheel34 = (TextView) parentView
				.findViewById(R.id.tvWheel34);
		final TextView tvWheel35 = (TextView) parentView
				.findViewById(R.id.tvWheel35);
		final TextView tvWheel36 = (TextView) parentView
				.findViewById(R.id.tvWheel36);
		final TextView tvWheel37 = (TextView) parentView
				.findViewById(R.id.tvWheel37);
		final TextView tvWheel38 = (TextView) parentView
				.findViewById(R.id.tvWheel38);

		// This split decides which panel a wheel opens: left views use icl1 and tvNo1, right views
		// use icl2 and tvNo2; 19 plus 19 covers all 38 wheels.
		mLeftWheelTextView.add(tvWheel01);
		mLeftWheelTextView.add(tvWheel03);
		mLeftWheelTextView.add(tvWheel04);
		mLeftWheelTextView.add(tvWheel07);
		mLeftWheelTextView.add(tvWheel08);
		mLeftWheelTextView.add(tvWheel11);
		mLeftWheelTextView.add(tvWheel12);
		mLeftWheelTextView.add(tvWheel15);
		mLeftWheelTextView.add(tvWheel16);
		mLeftWheelTextView.add(tvWheel19);
		mLeftWheelTextView.add(tvWheel20);
		mLeftWheelTextView.add(tvWheel23);
		mLeftWheelTextView.add(tvWheel24);
		mLeftWheelTextView.add(tvWheel27);
		mLeftWheelTextView.add(tvWheel28);
		mLeftWheelTextView.add(tvWheel31);
		mLeftWheelTextView.add(tvWheel32);
		mLeftWheelTextView.add(tvWheel35);
		mLeftWheelTextView.add(tvWheel36);
		mRightWheelTextView.add(tvWheel02);
		mRightWheelTextView.add(tvWheel05);
		mRightWheelTextView.add(tvWheel06);
		mRightWheelTextView.add(tvWheel09);
		mRightWheelTextView.add(tvWheel10);
		mRightWheelTextView.add(tvWheel13);
		mRightWheelTextView.add(tvWheel14);
		mRightWheelTextView.add(tvWheel17);
		mRightWheelTextView.add(tvWheel18);
		mRightWheelTextView.add(tvWheel21);
		mRightWheelTextView.add(tvWheel22);
		mRightWheelTextView.add(tvWheel25);
		mRightWheelTextView.add(tvWheel26);
		mRightWheelTextView.add(tvWheel29);
		mRightWheelTextView.add(tvWheel30);
		mRightWheelTextView.add(tvWheel33);
		mRightWheelTextView.add(tvWheel34);
		mRightWheelTextView.add(tvWheel37);
		mRightWheelTextView.add(tvWheel38);

		mAllWheelTextView.addAll(mLeftWheelTextView);
		mAllWheelTextView.addAll(mRightWheelTextView);

		// Created before any listener is set, since every click handler calls into it.
		mSensorSettingUtility = new SensorSettingUtility(mActivity);

		// Defaults to 0 when absent; the value 2 also triggers the camera permission check at the
		// end.
		final int iDetectType = getArguments().getInt(GlobalParams.BUNDLE_DETECT_TYPE, 0);
		
		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (final TextView tvLeft : mLeftWheelTextView) {
			for (TireElementDO tedo : doCarElement.TireList) {
				// The wheel's label is parsed as an integer and compared with each tire's
				// Location; if two tires share a Location, the later one in TireList replaces the
				// tag, and a non-numeric label throws NumberFormatException.
				if (Integer.parseInt(tvLeft.getText().toString()) == tedo.Location) {
					tvLeft.setTag(R.id.WheelTireData, tedo);
				}
				
				serialNumbers.add(tedo.SerialNumber);
			}

			// Records the label before the utility can change the text, so saving still knows the
			// wheel's number.
			tvLeft.setTag(R.id.WheelOrder, tvLeft.getText().toString());

			// Wheels with a matching tire are drawn black, the rest gray.
			if (tvLeft.getTag(R.id.WheelTireData) != null) {
				tvLeft.setText(String.valueOf(tvLeft.getTag(R.id.WheelOrder)));
				tvLeft.setTextColor(Color.BLACK);
			} else {
				tvLeft.setTextColor(Color.GRAY);
			}

			final CarElementDO doCarElementF = doCarElement;
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shows this wheel's label in the left panel and puts its tire, or null to
					// clear any earlier one, on icl1's plain tag before the utility builds the
					// panel for this wheel.
					tvNo1.setText(tvLeft.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						icl1.setTag(v.getTag(R.id.WheelTireData));
					} else {
						icl1.setTag(null);
					}

					mSensorSettingUtility.initialViewFunc(
							FragmentSensorSetting38.this, icl1, iDetectType,
							doCarElementF, tvLeft, mAllWheelTextView);
				}
			};
			tvLeft.setOnClickListener(onClickListener);
			doCarElement = doCarElementF;
		}
		
		for (final TextView tvRight : mRightWheelTextView) {
			for (TireElementDO tedo : doCarElement.TireList) {
				// Same matching as the left side, now for right-side labels.
				if (Integer.parseInt(tvRight.getText().toString()) == tedo.Location) {
					tvRight.setTag(R.id.WheelTireData, tedo);
				}
				
				serialNumbers.add(tedo.SerialNumber);
			}

			tvRight.setTag(R.id.WheelOrder, tvRight.getText().toString());

			if (tvRight.getTag(R.id.WheelTireData) != null) {
				tvRight.setText(String.valueOf(tvRight.getTag(R.id.WheelOrder)));
				tvRight.setTextColor(Color.BLACK);
			} else {
				tvRight.setTextColor(Color.GRAY);
			}

			final CarElementDO doCarElementF = doCarElement;
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mirrors the left handler but drives icl2 and tvNo2.
					tvNo2.setText(tvRight.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						icl2.setTag(v.getTag(R.id.WheelTireData));
					} else {
						icl2.setTag(null);
					}

					mSensorSettingUtility.initialViewFunc(
							FragmentSensorSetting38.this, icl2, iDetectType,
							doCarElementF, tvRight, mAllWheelTextView);
				}
			};
			tvRight.setOnClickListener(onClickListener);

			// Select the first wheel on each side
			tvWheel01.performClick();
			// performClick runs the listeners already set on tvWheel01 in the left loop and on
			// tvWheel02 in this loop, so each panel starts filled for those wheels.
			tvWheel02.performClick();
			doCarElement = doCarElementF;
		}

		// Detect type 2 asks for camera permission once the wheels are set up.
		if (iDetectType == 2) {
			checkCameraPermission();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The null check covers a result arriving before initialView has created the utility;
		// results with no Intent are ignored whatever the code, and the utility gets all 38 wheels
		// to place the result.
		if (mSensorSettingUtility != null && data != null) {
			mSensorSettingUtility.setDetectResult38(data, mAllWheelTextView,
					mActivity);
		}
	}
}
