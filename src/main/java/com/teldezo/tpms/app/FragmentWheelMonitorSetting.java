/*
 * A settings screen for one car's tire alarms: the temperature unit, the pressure unit, a min/max
 * pressure range for the front and rear tires, and a temperature limit for the front and rear.
 * Each method reads the car record from the fragment's argument bundle, and every control's
 * listener writes its change straight into that record. Choosing a unit in a dialog or pressing
 * restore rebuilds all controls by calling initialView again. On the back key the record is stored
 * through ReadStoreManager and passed to the activity, and then the fragment goes back.
 */
package com.teldezo.tpms.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.UnitConverter;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.garsalix.Utility.RangeSeekBar;

public class FragmentWheelMonitorSetting extends BaseFragment {

	/**
	 * The record is stored under BUNDLE_CAR_ELEMENT_DO because every other method reads it from
	 * there, so the fragment must be created through this factory for getArguments to hold it.
	 */
	public static FragmentWheelMonitorSetting getInstance(
			CarElementDO carElementDO) {
		FragmentWheelMonitorSetting fragment = new FragmentWheelMonitorSetting();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, carElementDO);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onFragmentResume() {
		mActivity.setCustomActionBarTitle(R.string.monitor_title);
	}

	/**
	 * Persists first, then refreshes the activity's copy, then leaves, so edits are saved only on
	 * this path; returning true reports the key as handled.
	 */
	@Override
	protected boolean onFragmentKeyDown() {
		CarElementDO cedo = ((CarElementDO) getArguments()
				.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		ReadStoreManager.getInstance(mActivity).setMonitorCarData(cedo);
		mActivity.updateCarData(cedo);
		goBackFragment();
		return true;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wheel_monitor_setting, null);
	}

	@Override
	protected void initialView(final View vParent) {
		final CarElementDO cedo = ((CarElementDO) getArguments()
				.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
		final TextView tvTempSetting = (TextView) vParent
				.findViewById(R.id.tvTempSetting);
		// Unit codes other than 1 or 2 set no label here.
		switch (cedo.TemperatureUnit) {
		case 1:
			tvTempSetting.setText("\u02daC");
			cedo.TemperatureUnit = 1;
			break;
		case 2:
			tvTempSetting.setText("\u02daF");
			cedo.TemperatureUnit = 2;
			break;
		}
		// Overrides the switch above: code 1 shows °C and any other code, including ones the
		// switch skipped, shows °F.
		tvTempSetting
				.setText((cedo.TemperatureUnit == 1) ? "\u02daC"
						: "\u02daF");
		RelativeLayout rl = (RelativeLayout) vParent
				.findViewById(R.id.rlTempUnit);
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showTempDialog(vParent, tvTempSetting, cedo);
			}
		});

		final TextView tvPreasureSetting = (TextView) vParent
				.findViewById(R.id.tvPreasureSetting);
		// Codes 1 to 4 map to kPa, psi, Bar and Kg/cm²; any other code leaves the label unchanged.
		switch (cedo.TirePressureUnit) {
		case 1:
			tvPreasureSetting.setText("kPa");
			cedo.TirePressureUnit = 1;
			break;
		case 2:
			tvPreasureSetting.setText("psi");
			cedo.TirePressureUnit = 2;
			break;
		case 3:
			tvPreasureSetting.setText("Bar");
			cedo.TirePressureUnit = 3;
			break;
		case 4:
			tvPreasureSetting.setText("Kg/cm\u00b2");
			cedo.TirePressureUnit = 4;
			break;
		}
		rl = (RelativeLayout) vParent.findViewById(R.id.rlPreasureUnit);
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPresureDialog(vParent, tvPreasureSetting, cedo);
			}
		});

		LinearLayout llFrontPreasureValue = (LinearLayout) vParent
				.findViewById(R.id.llFrontPreasureValue);
		// initialView runs again after a unit change or a restore, so the old range bar is removed
		// first; without this each rebuild would stack one more bar.
		llFrontPreasureValue.removeAllViews();
		final TextView tvFrontMin = (TextView) vParent
				.findViewById(R.id.tvFrontMin);
		final TextView tvFrontMax = (TextView) vParent
				.findViewById(R.id.tvFrontMax);
		// The bar holds stored values from 0 to 1034, and the labels are formatted from those
		// values by UnitConverter together with the record.
		final RangeSeekBar<Float> sbFrontPresureRange = new RangeSeekBar<Float>(
				0F, 1034F, mActivity);
		tvFrontMin.setText(UnitConverter.toTargetPreasureUnitStringWithUnit(
				1, cedo, cedo.FrontTireMinPressure));
		tvFrontMax.setText(UnitConverter.toTargetPreasureUnitStringWithUnit(
				1, cedo, cedo.FrontTireMaxPressure));
		sbFrontPresureRange
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Float minValue, Float maxValue) {
						// The min thumb may not pass 1027: above that it is pushed back to 1027
						// and only the label changes. For example, dragging to 1030 shows 1027
						// while FrontTireMinPressure keeps its earlier value.
						if (minValue > 1027F) {
							sbFrontPresureRange
									.setSelectedMinValue(1027F);
							tvFrontMin
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, 1027F));
						} else {
							cedo.FrontTireMinPressure = minValue;
							tvFrontMin
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, minValue));
						}
						// The max thumb likewise stays at 7 or above. A value under 7 resets the
						// thumb and the label and leaves FrontTireMaxPressure unchanged.
						if (maxValue < 7F) {
							sbFrontPresureRange.setSelectedMaxValue(7F);
							tvFrontMax
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, 7F));
						} else {
							cedo.FrontTireMaxPressure = maxValue;
							tvFrontMax
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, maxValue));
						}
					}
				});

		// The thumbs start at the record's saved range so the bar matches the labels set above.
		sbFrontPresureRange.setSelectedMinValue(cedo.FrontTireMinPressure);
		sbFrontPresureRange.setSelectedMaxValue(cedo.FrontTireMaxPressure);
		llFrontPreasureValue.addView(sbFrontPresureRange);
		final SeekBar sbFrontTemp = (SeekBar) vParent
				.findViewById(R.id.sbFrontTemp);
		final TextView tvFrontTemp = (TextView) vParent
				.findViewById(R.id.tvFrontTemp);
		tvFrontTemp
				.setText(UnitConverter
						.toSettingTargetTemperatureUnitStringWithUnit(cedo, cedo.FrontTemperature));
		// progress = (temperature - 60) * 5
		sbFrontTemp
				.setProgress(Math
						.round(cedo.FrontTemperature
								- 60F)
						* 5);
		sbFrontTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d("Temp Range", "Limit:" + String.valueOf(progress));
				// Inverts the mapping with integer division, so five progress steps make one
				// degree. For example, progress 100 and progress 104 both give 80, and 80 maps
				// back to progress 100.
				int temp = progress / 5
						+ 60;
				tvFrontTemp
						.setText(UnitConverter
								.toSettingTargetTemperatureUnitStringWithUnit(
										cedo, temp));
				// The record gets the whole-number limit, the same value the label shows.
				cedo.FrontTemperature = temp;
			}
		});

		LinearLayout llRearPreasureValue = (LinearLayout) vParent
				.findViewById(R.id.llRearPreasureValue);
		// Cleared for the same rebuild reason as the front container.
		llRearPreasureValue.removeAllViews();
		final TextView tvRearMin = (TextView) vParent
				.findViewById(R.id.tvRearMin);
		final TextView tvRearMax = (TextView) vParent
				.findViewById(R.id.tvRearMax);
		tvRearMin.setText(UnitConverter.toTargetPreasureUnitStringWithUnit(
				1, cedo, cedo.RearTireMinPressure));
		tvRearMax.setText(UnitConverter.toTargetPreasureUnitStringWithUnit(
				1, cedo, cedo.RearTireMaxPressure));
		final RangeSeekBar<Float> sbBottomPresureRange = new RangeSeekBar<Float>(
				0F, 1034F, mActivity);
		sbBottomPresureRange
				.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {

					@Override
					public void onRangeSeekBarValuesChanged(
							RangeSeekBar<?> bar, Float minValue, Float maxValue) {
						// Same limits as the front bar: the minimum is kept at or below 1027 and
						// the maximum at or above 7, and a clamped value is not written to the
						// record.
						if (minValue > 1027F) {
							sbBottomPresureRange
									.setSelectedMinValue(1027F);
							tvRearMin
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, 1027F));
						} else {
							cedo.RearTireMinPressure = minValue;
							tvRearMin
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, minValue));
						}
						if (maxValue < 7F) {
							sbBottomPresureRange.setSelectedMaxValue(7F);
							tvRearMax
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, 7F));
						} else {
							cedo.RearTireMaxPressure = maxValue;
							tvRearMax
									.setText(UnitConverter
											.toTargetPreasureUnitStringWithUnit(
													1,
													cedo, maxValue));
						}
					}
				});

		sbBottomPresureRange.setSelectedMinValue(cedo.RearTireMinPressure);
		sbBottomPresureRange.setSelectedMaxValue(cedo.RearTireMaxPressure);
		llRearPreasureValue.addView(sbBottomPresureRange);
		final TextView tvRearTemp = (TextView) vParent
				.findViewById(R.id.tvRearTemp);
		tvRearTemp
				.setText(UnitConverter
						.toSettingTargetTemperatureUnitStringWithUnit(cedo, cedo.RearTemperature));
		final SeekBar sbRearTemp = (SeekBar) vParent
				.findViewById(R.id.sbRearTemp);
		// Uses the same progress = (temperature - 60) * 5 mapping as the front; the default 80
		// gives progress 100.
		sbRearTemp
				.setProgress(Math.round(cedo.RearTemperature
						- 60F)
						* 5);
		sbRearTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int temp = progress / 5
						+ 60;
				tvRearTemp
						.setText(UnitConverter
								.toSettingTargetTemperatureUnitStringWithUnit(
										cedo, temp));
				cedo.RearTemperature = temp;
			}
		});
		final Button btnResotre = (Button) vParent
				.findViewById(R.id.btnResotre);
		btnResotre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets both units to code 1 and all four thresholds to the GlobalParams
				// defaults, then rebuilds the views so the labels and bars show them. Nothing is
				// stored until the back key.
				CarElementDO cedo = ((CarElementDO) FragmentWheelMonitorSetting.this
						.getArguments()
						.getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO));
				cedo.TemperatureUnit = 1;
				cedo.TirePressureUnit = 1;
				cedo.FrontTemperature = GlobalParams.DEFAULT_TEMP;
				cedo.RearTemperature = GlobalParams.DEFAULT_TEMP;
				cedo.FrontTireMaxPressure = GlobalParams.DEFAULT_MAX_PRESSURE;
				cedo.FrontTireMinPressure = GlobalParams.DEFAULT_MIN_PRESSURE;
				cedo.RearTireMaxPressure = GlobalParams.DEFAULT_MAX_PRESSURE;
				cedo.RearTireMinPressure = GlobalParams.DEFAULT_MIN_PRESSURE;
				initialView(vParent);
			}
		});
		// Set here too so the title is present after each rebuild, not only on resume.
		mActivity.setCustomActionBarTitle(R.string.monitor_title);
	}

	/**
	 * The list index plus one becomes the unit code, so index 0 gives °C (1) and index 1 gives °F
	 * (2). A pick dismisses the dialog and rebuilds the views so the temperature labels use the
	 * new unit. The cancel button sits in the positive slot and only dismisses, leaving the record
	 * as it was.
	 */
	private void showTempDialog(final View vParent,
			final TextView tvTempSetting, final CarElementDO cedo) {
		final CharSequence[] csItem = { "\u02daC",
				"\u02daF" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setItems(csItem, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					cedo.TemperatureUnit = 1;
					break;
				case 1:
					cedo.TemperatureUnit = 2;
					break;
				}
				tvTempSetting.setText(csItem[which]);
				dialog.dismiss();
				initialView(vParent);
			}
		}).setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The list order matches the pressure codes: index 0 to 3 become units 1 to 4, for example
	 * picking Bar (index 2) sets 3. A pick then rebuilds the views so the range labels are
	 * formatted in the new unit; cancel only dismisses.
	 */
	private void showPresureDialog(final View vParent,
			final TextView tvPresureSetting, final CarElementDO cedo) {
		final CharSequence[] csItem = {
				"kPa",
				"psi",
				"Bar",
				"Kg/cm\u00b2" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setItems(csItem, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					cedo.TirePressureUnit = 1;
					break;
				case 1:
					cedo.TirePressureUnit = 2;
					break;
				case 2:
					cedo.TirePressureUnit = 3;
					break;
				case 3:
					cedo.TirePressureUnit = 4;
					break;
				}
				tvPresureSetting.setText(csItem[which]);
				dialog.dismiss();
				initialView(vParent);
			}
		}).setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
