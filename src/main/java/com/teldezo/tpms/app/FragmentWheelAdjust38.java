/*
 * Lets the user move tire serial numbers among 38 numbered wheel positions by tapping two wheels
 * and confirming a swap. initialView reads the car from the fragment arguments. It stores each
 * tire's serial as a view tag on the wheel whose displayed number equals the tire's Location, and
 * greys out wheels that have no serial. The first tap is held in mTvExchanger and shown in the
 * icl1 panel; the second tap fills the icl2 panel and opens a dialog whose confirm button swaps
 * the two tags, while either button clears the pending pair. On key-down the tags are turned back
 * into the car's tire list and handed to the activity.
 */
package com.teldezo.tpms.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.text.MessageFormat;
import java.util.ArrayList;

public class FragmentWheelAdjust38 extends BaseFragment {

	/**
	 * Wheel views in layout order, wheel 1 to wheel 38, filled by initialView; onFragmentKeyDown
	 * walks this same list, so it depends on initialView having run first.
	 */
	private ArrayList<TextView> mWheelTextView = new ArrayList<TextView>();
	/**
	 * First wheel of a pending swap; null means nothing is selected, so the next tap starts a new
	 * pair.
	 */
	private TextView mTvExchanger = null;

	/**
	 * Stores the car under BUNDLE_CAR_ELEMENT_DO, the key that both initialView and
	 * onFragmentKeyDown read back.
	 */
	public static FragmentWheelAdjust38 getInstance(CarElementDO cedo) {
		FragmentWheelAdjust38 fragment = new FragmentWheelAdjust38();

		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected void onFragmentResume() {

	}

	@Override
	protected boolean onFragmentKeyDown() {
		// Rebuilds the car's tire list from the wheel tags so that confirmed swaps take effect;
		// the list is cleared first so no tire is listed twice, and wheels whose serial tag is
		// empty add no entry.
		CarElementDO carDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		carDO.TireList.clear();

		for (int i = 1; i <= mWheelTextView.size(); i++) {
			TextView wheel = mWheelTextView.get(i-1);
			if (wheel.getTag(R.id.WheelTireData) != null && !String.valueOf(wheel.getTag(R.id.WheelTireData)).equals("")) {
				// TireElementDO is an inner class, so a WebServiceDO instance is created only to
				// serve as its enclosing object.
				WebServiceDO wsDO = new WebServiceDO();
				TireElementDO tedo = wsDO.new TireElementDO();
				// Location comes from the WheelOrder tag, the wheel's displayed number, not from
				// the loop index; a wheel showing "12" gives Location 12 wherever it sits in the
				// list.
				tedo.Location = Integer.valueOf(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				tedo.SerialNumber = String.valueOf(wheel.getTag(R.id.WheelTireData));
				carDO.TireList.add(tedo);
			}

		}

		// The activity receives the updated car before this fragment is left.
		mActivity.updateCarData(carDO);

		goBackFragment();
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor_setting_38, null);

		return view;
	}

	@Override
	protected void initialView(View v) {
		// Each call appends 38 more views to mWheelTextView.
		CarElementDO carDO = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		final View icl1 = v.findViewById(R.id.icl1);
		final View icl2 = v.findViewById(R.id.icl2);
		TextView tvWheel1 = (TextView) v.findViewById(R.id.tvWheel01);
		TextView tvWheel2 = (TextView) v.findViewById(R.id.tvWheel02);
		TextView tvWheel3 = (TextView) v.findViewById(R.id.tvWheel03);
		TextView tvWheel4 = (TextView) v.findViewById(R.id.tvWheel04);
		TextView tvWheel5 = (TextView) v.findViewById(R.id.tvWheel05);
		TextView tvWheel6 = (TextView) v.findViewById(R.id.tvWheel06);
		TextView tvWheel7 = (TextView) v.findViewById(R.id.tvWheel07);
		TextView tvWheel8 = (TextView) v.findViewById(R.id.tvWheel08);
		TextView tvWheel9 = (TextView) v.findViewById(R.id.tvWheel09);
		TextView tvWheel10 = (TextView) v.findViewById(R.id.tvWheel10);
		TextView tvWheel11 = (TextView) v.findViewById(R.id.tvWheel11);
		TextView tvWheel12 = (TextView) v.findViewById(R.id.tvWheel12);
		TextView tvWheel13 = (TextView) v.findViewById(R.id.tvWheel13);
		TextView tvWheel14 = (TextView) v.findViewById(R.id.tvWheel14);
		TextView tvWheel15 = (TextView) v.findViewById(R.id.tvWheel15);
		TextView tvWheel16 = (TextView) v.findViewById(R.id.tvWheel16);
		TextView tvWheel17 = (TextView) v.findViewById(R.id.tvWheel17);
		TextView tvWheel18 = (TextView) v.findViewById(R.id.tvWheel18);
		TextView tvWheel19 = (TextView) v.findViewById(R.id.tvWheel19);
		TextView tvWheel20 = (TextView) v.findViewById(R.id.tvWheel20);
		TextView tvWheel21 = (TextView) v.findViewById(R.id.tvWheel21);
		TextView tvWheel22 = (TextView) v.findViewById(R.id.tvWheel22);
		TextView tvWheel23 = (TextView) v.findViewById(R.id.tvWheel23);
		TextView tvWheel24 = (TextView) v.findViewById(R.id.tvWheel24);
		TextView tvWheel25 = (TextView) v.findViewById(R.id.tvWheel25);
		TextView tvWheel26 = (TextView) v.findViewById(R.id.tvWheel26);
		TextView tvWheel27 = (TextView) v.findViewById(R.id.tvWheel27);
		TextView tvWheel28 = (TextView) v.findViewById(R.id.tvWheel28);
		TextView tvWheel29 = (TextView) v.findViewById(R.id.tvWheel29);
		TextView tvWheel30 = (TextView) v.findViewById(R.id.tvWheel30);
		TextView tvWheel31 = (TextView) v.findViewById(R.id.tvWheel31);
		TextView tvWheel32 = (TextView) v.findViewById(R.id.tvWheel32);
		TextView tvWheel33 = (TextView) v.findViewById(R.id.tvWheel33);
		TextView tvWheel34 = (TextView) v.findViewById(R.id.tvWheel34);
		TextView tvWheel35 = (TextView) v.findViewById(R.id.tvWheel35);
		TextView tvWheel36 = (TextView) v.findViewById(R.id.tvWheel36);
		TextView tvWheel37 = (TextView) v.findViewById(R.id.tvWheel37);
		TextView tvWheel38 = (TextView) v.findViewById(R.id.tvWheel38);

		mWheelTextView.add(tvWheel1);
		mWheelTextView.add(tvWheel2);
		mWheelTextView.add(tvWheel3);
		mWheelTextView.add(tvWheel4);
		mWheelTextView.add(tvWheel5);
		mWheelTextView.add(tvWheel6);
		mWheelTextView.add(tvWheel7);
		mWheelTextView.add(tvWheel8);
		mWheelTextView.add(tvWheel9);
		mWheelTextView.add(tvWheel10);
		mWheelTextView.add(tvWheel11);
		mWheelTextView.add(tvWheel12);
		mWheelTextView.add(tvWheel13);
		mWheelTextView.add(tvWheel14);
		mWheelTextView.add(tvWheel15);
		mWheelTextView.add(tvWheel16);
		mWheelTextView.add(tvWheel17);
		mWheelTextView.add(tvWheel18);
		mWheelTextView.add(tvWheel19);
		mWheelTextView.add(tvWheel20);
		mWheelTextView.add(tvWheel21);
		mWheelTextView.add(tvWheel22);
		mWheelTextView.add(tvWheel23);
		mWheelTextView.add(tvWheel24);
		mWheelTextView.add(tvWheel25);
		mWheelTextView.add(tvWheel26);
		mWheelTextView.add(tvWheel27);
		mWheelTextView.add(tvWheel28);
		mWheelTextView.add(tvWheel29);
		mWheelTextView.add(tvWheel30);
		mWheelTextView.add(tvWheel31);
		mWheelTextView.add(tvWheel32);
		mWheelTextView.add(tvWheel33);
		mWheelTextView.add(tvWheel34);
		mWheelTextView.add(tvWheel35);
		mWheelTextView.add(tvWheel36);
		mWheelTextView.add(tvWheel37);
		mWheelTextView.add(tvWheel38);

		// The icl1 panel shows the serial (tvWheelId) and number (tvNo) of the first tapped wheel,
		// and the icl2 panel shows those of the second.
		final TextView tvFirst, tvNoFirst, tvSecond, tvNoSecond;

		tvFirst = (TextView) icl1.findViewById(R.id.tvWheelId);
		tvNoFirst = (TextView) icl1.findViewById(R.id.tvNo);
		tvSecond = (TextView) icl2.findViewById(R.id.tvWheelId);
		tvNoSecond = (TextView) icl2.findViewById(R.id.tvNo);

		for (final TextView tv : mWheelTextView) {
			// The serial tag starts empty and is overwritten by any tire whose Location equals the
			// wheel text parsed as an integer, so the wheel text must be numeric; "07" parses to 7
			// and picks up the tire with Location 7, and if two tires share a Location the later
			// one in the list wins.
			tv.setTag(R.id.WheelTireData, "");
			for (TireElementDO tedo : carDO.TireList) {
				if (Integer.parseInt(tv.getText().toString()) == tedo.Location) {
					tv.setTag(R.id.WheelTireData, tedo.SerialNumber);
				}
			}
			// WheelOrder keeps the wheel's own number, which is used for the dialog message and
			// for Location on save.
			tv.setTag(R.id.WheelOrder, tv.getText().toString());
			
			// Grey marks a wheel with no tire and black a wheel with one; the swap handler applies
			// the same rule.
			if (tv.getTag(R.id.WheelTireData).equals("")) {
				tv.setTextColor(Color.GRAY);
			}else{
				tv.setTextColor(Color.BLACK);
			}

			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// First tap of a pair: remember the wheel and show it in the first panel.
					if (mTvExchanger == null) {
						mTvExchanger = (TextView) v;
						tvFirst.setText(String.valueOf(mTvExchanger.getTag(R.id.WheelTireData)));
						tvNoFirst.setText(mTvExchanger.getText().toString());

					} else {
						// Second tap: show this wheel in the second panel, then ask for
						// confirmation naming the first wheel's number, then the second's.
						tvSecond.setText(String.valueOf(((TextView) v).getTag(R.id.WheelTireData)));
						tvNoSecond.setText(((TextView) v).getText().toString());
						String message = MessageFormat.format(mActivity.getString(R.string.adjust_message),
								String.valueOf(mTvExchanger.getTag(R.id.WheelOrder)),
								String.valueOf(((TextView) v).getTag(R.id.WheelOrder)));
						// Confirm swaps the serials and cancel only discards the pair; both reset
						// the selection and the panels.
						showDefaultDialog(0, mActivity.getString(R.string.note_title), message, mActivity.getString(R.string.adjust_confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Swaps through a temporary string: the first wheel takes the
								// second's serial and the second takes the first's; tapping the
								// same wheel twice swaps it with itself and changes nothing.
								String tireTag = String.valueOf(mTvExchanger.getTag(R.id.WheelTireData));
								mTvExchanger.setTag(R.id.WheelTireData, String.valueOf(((TextView) v).getTag(R.id.WheelTireData)));
								((TextView) v).setTag(R.id.WheelTireData, tireTag);

								// tv is the wheel this listener belongs to, the same view as v, so
								// the second wheel is recoloured here and the first one below; a
								// wheel that ends up holding a serial also has its number text
								// rewritten from WheelOrder.
								if (tv.getTag(R.id.WheelTireData).equals("") || tv.getTag(R.id.WheelTireData) == null) {
									tv.setTextColor(Color.GRAY);
								} else {
									tv.setTextColor(Color.BLACK);
									tv.setText(String.valueOf(tv.getTag(R.id.WheelOrder)));
								}

								if (mTvExchanger.getTag(R.id.WheelTireData).equals("") || mTvExchanger.getTag(R.id.WheelTireData) == null) {
									mTvExchanger.setTextColor(Color.GRAY);
								} else {
									mTvExchanger.setTextColor(Color.BLACK);
									mTvExchanger.setText(String.valueOf(mTvExchanger.getTag(R.id.WheelOrder)));
								}

								// Clearing the selection and all four panel texts makes the next
								// tap start a fresh pair.
								mTvExchanger = null;
								tvNoFirst.setText("");
								tvFirst.setText("");
								tvNoSecond.setText("");
								tvSecond.setText("");

							}
						}, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel leaves both serial tags as they were.
								mTvExchanger = null;
								tvNoFirst.setText("");
								tvFirst.setText("");
								tvNoSecond.setText("");
								tvSecond.setText("");
							}
						}).show();
					}
				}
			});
		}
	}

}
