/*
 * Shows a 38-wheel vehicle as two columns of numbered wheel labels, each bound to a tire of the
 * car in the fragment arguments by matching the label's number to the tire's Location, plus a left
 * and a right detail panel. initialView splits the labels into left and right lists.
 * initialWheelView then tags each label with a Wheel38DO, colours it from the scan data held by
 * ReadStoreManager, and starts a ten-second stale-data check. Two five-second timers rotate each
 * panel through the labels that have scan data, preferring those in error, and post the panel
 * update to the UI thread through showScanData and showSensorData. The data-transfer handler
 * stamps a tire's receive time when a reading with its serial number arrives, and that time drives
 * the ten-minute connection alarm; tapping a label shows it in its side's panel, and the back key
 * cancels all three timers.
 */
package com.teldezo.tpms.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldezo.tpms.data.ScanDataDO.ElementDO;
import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.CheckTireStatusUtility;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.UnitConverter;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentWheel38 extends BaseFragment {
	/**
	 * The two included detail panels: index 0 serves the left labels and index 1 the right ones.
	 * Each panel is also tagged with a Wheel38DO when a tire has Location 1 or 2 respectively.
	 */
	private ArrayList<View> mGroupView;
	private Button add;
	private String mCarName = "";
	/**
	 * Label lists in layout order; this order is the order in which the status timers rotate
	 * through the labels.
	 */
	private ArrayList<TextView> mLeftWheelTextView = new ArrayList<TextView>();
	private ArrayList<TextView> mRightWheelTextView = new ArrayList<TextView>();
	/**
	 * Created lazily by initialWheelView while null; reset to null on the back key, so a later
	 * initialWheelView call can build a fresh Timer.
	 */
	private Timer mCheckTimer = null;
	/**
	 * Daemon timers (the true argument), scheduled once in initialView. Their tasks run off the UI
	 * thread.
	 */
	private Timer mLeftTimer = new Timer(true);
	private Timer mRightTimer = new Timer(true);
	
	/**
	 * Stores the car in the argument bundle, which every later method reads back with
	 * getSerializable. It also asks ReadStoreManager to remove scan data under each of the car's
	 * tire serial numbers.
	 */
	public static FragmentWheel38 getInstance(CarElementDO cedo) {
		FragmentWheel38 wheel = new FragmentWheel38();
		Bundle bundle = new Bundle();
		bundle.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO, cedo);
		wheel.setArguments(bundle);
    	ReadStoreManager instance = ReadStoreManager.getInstance(wheel.getActivity());
		for (TireElementDO tedo : cedo.TireList) {
			instance.removeScanData(tedo.SerialNumber);
		}
		return wheel;
	}

	@Override
	protected void onFragmentResume() {
		final CarElementDO doCarElement = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		initialWheelView();
		mActivity.setOther(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FragmentSetting insatnce = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(insatnce);
			}
		});

		mCarName = doCarElement.DeviceId;
		mActivity.setCustomActionBarTitle(mCarName);
		mActivity.setDataTransferHandler(mWheel38Handler);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mActivity.showIllustration(R.drawable.illustration_2, GlobalParams.Illustration_2);
	}

	@Override
	protected boolean onFragmentKeyDown() {
		// A cancelled java.util.Timer cannot be scheduled again. Each timer is therefore nulled
		// after cancel; for mCheckTimer this lets initialWheelView create a new one, while purge
		// drops the cancelled tasks from the queue.
		if (mCheckTimer != null) {
			mCheckTimer.cancel();
			mCheckTimer.purge();
			mCheckTimer = null;
		}
		
		if (mLeftTimer != null) {
			mLeftTimer.cancel();
			mLeftTimer.purge();
			mLeftTimer = null;
		}
		if (mRightTimer != null) {
			mRightTimer.cancel();
			mRightTimer.purge();
			mRightTimer = null;
		}
		// Returns false after stopping the timers; the key handling itself is left to the caller.
		return false;
	}

	@Override
	protected View onCreatView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the base class decides how the returned view is attached.
		View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_wheel_38, null);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		return view;
	}

	@Override
	protected void initialView(View view) {
		final CarElementDO doCarElement = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

		mGroupView = new ArrayList<View>();

		// icl1 becomes panel 0, the one the left labels and LeftWheelStatusShowTimer write into.
		View icl1 = view.findViewById(R.id.icl1);
		mGroupView.add(icl1);
		
		final CarElementDO cedo = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		
		// Both add buttons open the same learning-method dialog. initialWheelView hides a button
		// once a tire exists for that panel's location.
		Button btnAdd1 = (Button) icl1.findViewById(R.id.btnAdd);
		btnAdd1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});
		
		View icl2 = view.findViewById(R.id.icl2);
		mGroupView.add(icl2);
		
		Button btnAdd2 = (Button) icl2.findViewById(R.id.btnAdd);
		btnAdd2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDetectSensorMethod(cedo);
			}
		});
		
		
		// Each label's layout text must be its wheel number, for example "7", because
		// initialWheelView stores it as WheelOrder and parses it with Integer.parseInt.
		TextView tvWheel01 = (TextView) view.findViewById(R.id.tvWheel01);
		TextView tvWheel02 = (TextView) view.findViewById(R.id.tvWheel02);
		TextView tvWheel03 = (TextView) view.findViewById(R.id.tvWheel03);
		TextView tvWheel04 = (TextView) view.findViewById(R.id.tvWheel04);
		TextView tvWheel05 = (TextView) view.findViewById(R.id.tvWheel05);
		TextView tvWheel06 = (TextView) view.findViewById(R.id.tvWheel06);
		TextView tvWheel07 = (TextView) view.findViewById(R.id.tvWheel07);
		TextView tvWheel08 = (TextView) view.findViewById(R.id.tvWheel08);
		TextView tvWheel09 = (TextView) view.findViewById(R.id.tvWheel09);
		TextView tvWheel10 = (TextView) view.findViewById(R.id.tvWheel10);
		TextView tvWheel11 = (TextView) view.findViewById(R.id.tvWheel11);
		TextView tvWheel12 = (TextView) view.findViewById(R.id.tvWheel12);
		TextView tvWheel13 = (TextView) view.findViewById(R.id.tvWheel13);
		TextView tvWheel14 = (TextView) view.findViewById(R.id.tvWheel14);
		TextView tvWheel15 = (TextView) view.findViewById(R.id.tvWheel15);
		TextView tvWheel16 = (TextView) view.findViewById(R.id.tvWheel16);
		TextView tvWheel17 = (TextView) view.findViewById(R.id.tvWheel17);
		TextView tvWheel18 = (TextView) view.findViewById(R.id.tvWheel18);
		TextView tvWheel19 = (TextView) view.findViewById(R.id.tvWheel19);
		TextView tvWheel20 = (TextView) view.findViewById(R.id.tvWheel20);
		TextView tvWheel21 = (TextView) view.findViewById(R.id.tvWheel21);
		TextView tvWheel22 = (TextView) view.findViewById(R.id.tvWheel22);
		TextView tvWheel23 = (TextView) view.findViewById(R.id.tvWheel23);
		TextView tvWheel24 = (TextView) view.findViewById(R.id.tvWheel24);
		TextView tvWheel25 = (TextView) view.findViewById(R.id.tvWheel25);
		TextView tvWheel26 = (TextView) view.findViewById(R.id.tvWheel26);
		TextView tvWheel27 = (TextView) view.findViewById(R.id.tvWheel27);
		TextView tvWheel28 = (TextView) view.findViewById(R.id.tvWheel28);
		TextView tvWheel29 = (TextView) view.findViewById(R.id.tvWheel29);
		TextView tvWheel30 = (TextView) view.findViewById(R.id.tvWheel30);
		TextView tvWheel31 = (TextView) view.findViewById(R.id.tvWheel31);
		TextView tvWheel32 = (TextView) view.findViewById(R.id.tvWheel32);
		TextView tvWheel33 = (TextView) view.findViewById(R.id.tvWheel33);
		TextView tvWheel34 = (TextView) view.findViewById(R.id.tvWheel34);
		TextView tvWheel35 = (TextView) view.findViewById(R.id.tvWheel35);
		TextView tvWheel36 = (TextView) view.findViewById(R.id.tvWheel36);
		TextView tvWheel37 = (TextView) view.findViewById(R.id.tvWheel37);
		TextView tvWheel38 = (TextView) view.findViewById(R.id.tvWheel38);
		
		// Left side: wheel 1, then the pairs 3-4, 7-8, … 35-36, giving 19 labels.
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
		
		// Right side: wheel 2, then the pairs 5-6, 9-10, … 37-38, giving 19 labels. Together with
		// the left list, this covers all 38.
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
		
		initialWheelView();
		// Both status tasks start immediately and then repeat every 5000 ms.
		mLeftTimer.schedule(new LeftWheelStatusShowTimer(), 0, 5000);		
		mRightTimer.schedule(new RightWheelStatusShowTimer(), 0, 5000);

		mCarName = doCarElement.DeviceId;
		mActivity.setCustomActionBarTitle(mCarName);
		mActivity.setDataTransferHandler(mWheel38Handler);
		
		mActivity.setOther(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FragmentSetting insatnce = FragmentSetting.getInsatnce(doCarElement);
				changeAddFragment(insatnce);
			}
		});
	}

	/**
	 * Safe to call repeatedly: the wheel number and original background are cached on the first
	 * pass, and the tire binding is refreshed on each pass. Labels whose location has no tire in
	 * the car's TireList show "?" and are left untagged.
	 */
	private void initialWheelView() {
		final CarElementDO doCarElement = (CarElementDO)getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		final ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);
		for (int i = 0; i < mGroupView.size(); i++) {
			for (TireElementDO tedo : doCarElement.TireList) {
				// Panel i receives the tire whose Location is i + 1. For example, Location 1 goes
				// to panel 0 and Location 2 to panel 1, and that panel's add button is hidden.
				if (i == tedo.Location - 1) {
					Wheel38DO wdo = new Wheel38DO();
					wdo.doTireElement = tedo;
					mGroupView.get(i).setTag(wdo);
					Button btnAdd = (Button) mGroupView.get(i).findViewById(R.id.btnAdd);
					btnAdd.setVisibility(View.GONE);
				}
			}
			reset38WheelStatus(mGroupView.get(i));
		}
				
		for (final TextView tvLeft : mLeftWheelTextView) {
			// Only the first pass caches the layout text. Later passes may have replaced the text
			// with "?", so the cached value keeps the real wheel number.
			if (tvLeft.getTag(R.id.WheelOrder) == null) {
				tvLeft.setTag(R.id.WheelOrder, tvLeft.getText().toString());	
			}
			// Only the first pass caches the original background. Setting it back here clears any
			// alert background left from an earlier pass before the status is re-evaluated.
			if ((Drawable)tvLeft.getTag(R.id.resourceDrawable) == null) {
				tvLeft.setTag(R.id.resourceDrawable, tvLeft.getBackground());	
			}
			tvLeft.setBackground((Drawable)tvLeft.getTag(R.id.resourceDrawable));
			boolean isState = false;
			for (TireElementDO tedo : doCarElement.TireList) {				
				// A label binds to the first tire whose Location equals its wheel number. For
				// example, label "12" binds to a tire with Location 12.
				if (Integer.parseInt(String.valueOf(tvLeft.getTag(R.id.WheelOrder))) == tedo.Location) {					
					// An existing tag is kept, so the Wheel38DO created on the first match is
					// reused, along with the tire element it holds.
					if ((Wheel38DO) tvLeft.getTag(R.id.WheelTireData) == null) {
						Wheel38DO wdo = new Wheel38DO();
						wdo.doTireElement = tedo;
						tvLeft.setTag(R.id.WheelTireData, wdo);
					}
					
					// The alert background is used when the stored reading has IsStatusError. When
					// there is no stored reading, the restored original background stays.
					ElementDO scanData = rsm.getScanData(((Wheel38DO)tvLeft.getTag(R.id.WheelTireData)).doTireElement.SerialNumber);
					if (scanData != null) {
						if (scanData.IsStatusError) {
							tvLeft.setBackgroundResource(R.drawable.bk_wheel_alert);
						} else {
							Drawable tag = (Drawable) tvLeft.getTag(R.id.resourceDrawable);
							if (tag != null) {
								tvLeft.setBackground(tag);
							}
						}
					}
					isState = true;
					break;
				}
			}
			// No tire at this location, so the tag is cleared. The click handler then shows the
			// no-data toast, and the timers skip this label.
			if (!isState) {
				tvLeft.setTag(R.id.WheelTireData, null);
			}
			
			if (tvLeft.getTag(R.id.WheelTireData) == null) {
				tvLeft.setText("?");
			} else {
				tvLeft.setText(String.valueOf(tvLeft.getTag(R.id.WheelOrder)));
			}
			tvLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (view.getTag(R.id.WheelTireData) != null) {
						// Copies the label's tire binding onto the left panel before the readings
						// are shown there.
						mGroupView.get(0).setTag(view.getTag(R.id.WheelTireData));
					}
					
					Wheel38DO tag2 = (Wheel38DO) tvLeft.getTag(R.id.WheelTireData);
					if (tag2 != null) {
						final ElementDO scanData = rsm.getScanData(tag2.doTireElement.SerialNumber);
						if (scanData != null) {
							showSensorData(mGroupView.get(0), tvLeft, doCarElement, tag2.doTireElement, scanData);
							mGroupView.get(0).invalidate();
						} else {
							Toast.makeText(mActivity, R.string.not_receive_data, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mActivity, R.string.not_receive_data, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		// Same binding and colouring as the left loop, but the clicks fill panel 1.
		for (final TextView tvRight : mRightWheelTextView) {
			if (tvRight.getTag(R.id.WheelOrder) == null) {
				tvRight.setTag(R.id.WheelOrder, tvRight.getText().toString());	
			}
			
			if ((Drawable)tvRight.getTag(R.id.resourceDrawable) == null) {
				tvRight.setTag(R.id.resourceDrawable, tvRight.getBackground());	
			}
			tvRight.setBackground((Drawable)tvRight.getTag(R.id.resourceDrawable));
			boolean isState = false;
			for (TireElementDO tedo : doCarElement.TireList) {
				if (Integer.parseInt(String.valueOf(tvRight.getTag(R.id.WheelOrder))) == tedo.Location) {
					if ((Wheel38DO) tvRight.getTag(R.id.WheelTireData) == null) {
						Wheel38DO wdo = new Wheel38DO();
						wdo.doTireElement = tedo;
						tvRight.setTag(R.id.WheelTireData, wdo);
					}
					
					Wheel38DO tag2 = (Wheel38DO) tvRight.getTag(R.id.WheelTireData);
					ElementDO scanData = rsm.getScanData(tag2.doTireElement.SerialNumber);
					if (tag2 != null && scanData != null) {
						if (scanData.IsStatusError) {
							tvRight.setBackgroundResource(R.drawable.bk_wheel_alert);
						} else {
							Drawable tag = (Drawable) tvRight.getTag(R.id.resourceDrawable);
							if (tag != null) {
								tvRight.setBackground(tag);
							}
						}
					}
					isState = true;
					break;
				}
			}
			if (!isState) {
				tvRight.setTag(R.id.WheelTireData, null);
			}
			
			if (tvRight.getTag(R.id.WheelTireData) == null) {
				tvRight.setText("?");
			} else {
				tvRight.setText(String.valueOf(tvRight.getTag(R.id.WheelOrder)));
			}
			
			if (tvRight.getTag(R.id.WheelTireData) == null) {
				tvRight.setText("?");
			} else {
				tvRight.setText(String.valueOf(tvRight.getTag(R.id.WheelOrder)));
			}
			
			tvRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag(R.id.WheelTireData) != null) {
						mGroupView.get(1).setTag(v.getTag(R.id.WheelTireData));
					}
					
					Wheel38DO tag2 = (Wheel38DO) tvRight.getTag(R.id.WheelTireData);
					if (tag2 != null) {
						ElementDO scanData = rsm.getScanData(tag2.doTireElement.SerialNumber);
						if (scanData != null) {
							showSensorData(mGroupView.get(1), tvRight, doCarElement, tag2.doTireElement, scanData);
							mGroupView.get(1).invalidate();
						} else {
							Toast.makeText(mActivity, R.string.not_receive_data, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mActivity, R.string.not_receive_data, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		// Created only while null, so resumes do not stack extra check timers. The task repeats
		// every 10 s.
		if (mCheckTimer == null) {
			mCheckTimer = new Timer(true);
			
			mCheckTimer.schedule(new CheckTimerTask(), 0, 10000L);
		}
	}
	
	/**
	 * Holder placed as a view tag on both the wheel labels (key WheelTireData) and the panels. It
	 * lets a label reach its tire element and, through that element, the receive time the handler
	 * updates.
	 */
	public class Wheel38DO {
		public TireElementDO doTireElement;
	}
	
	/**
	 * Registered with the activity as its data-transfer handler. Matching is done in
	 * dispatchMessage after the normal dispatch, so it runs for every message posted to this
	 * handler.
	 */
	private Handler mWheel38Handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			ReadStoreManager instance = ReadStoreManager.getInstance(mActivity);
			// Message code HANDLER_DATA carries an ElementDO whose Major is matched against a tire serial
			// number. The left side is searched before the right, and only the first matching
			// label is updated before returning.
			if (msg.what == GlobalParams.HANDLER_DATA && msg.obj != null) {
				ElementDO obj = (ElementDO) msg.obj;
				for (TextView tvLeft : mLeftWheelTextView) {
					Wheel38DO tag2 = (Wheel38DO) tvLeft.getTag(R.id.WheelTireData);
					if (tag2 != null && tag2.doTireElement.SerialNumber.equals(obj.Major)) {
						// This receive time is what CheckTimerTask and showSensorData compare
						// against a 600000 ms (ten-minute) limit. A tire with time 0 has never
						// reported and is never marked as disconnected.
						tag2.doTireElement.TimeInMillion = Calendar.getInstance().getTimeInMillis();
						ElementDO scanData = instance.getScanData(tag2.doTireElement.SerialNumber);
						if (scanData != null && scanData.IsStatusError) {
							tvLeft.setBackgroundResource(R.drawable.bk_wheel_alert);
						} else {
							// Clears an alert set earlier, including a connection alert from
							// CheckTimerTask, unless the stored reading is in error.
							tvLeft.setBackground((Drawable)tvLeft.getTag(R.id.resourceDrawable));
						}
						tvLeft.invalidate();
						return;
					}
				}
				
				for (TextView tvRight : mRightWheelTextView) {
					Wheel38DO tag2 = (Wheel38DO) tvRight.getTag(R.id.WheelTireData);
					if (tag2 != null && tag2.doTireElement.SerialNumber.equals(obj.Major)) {
						tag2.doTireElement.TimeInMillion = Calendar.getInstance().getTimeInMillis();
						ElementDO scanData = instance.getScanData(tag2.doTireElement.SerialNumber);
						if (scanData != null && scanData.IsStatusError) {
							tvRight.setBackgroundResource(R.drawable.bk_wheel_alert);
						} else {
							tvRight.setBackground((Drawable)tvRight.getTag(R.id.resourceDrawable));
						}
						tvRight.invalidate();
						return;
					}
				}
			}
		}
	};
	
	/**
	 * Runs on the timer thread. It only posts background changes to the UI thread and does not
	 * clear alerts; the handler and initialWheelView restore the normal background.
	 */
	public class CheckTimerTask extends TimerTask {

		@Override
		public void run() {
			if (mGroupView != null && mGroupView.size() > 0) {
				Iterator<TextView> iterator = mLeftWheelTextView.iterator();
				while (iterator.hasNext()) {
					final TextView mTvLeft = iterator.next();
					Wheel38DO tag2 = (Wheel38DO) mTvLeft.getTag(R.id.WheelTireData);
					if (tag2 == null) continue;
					TireElementDO doTireElement = tag2.doTireElement;
					if (doTireElement != null) {
						Calendar instance = Calendar.getInstance();
						// Flags labels whose tire last reported more than ten minutes ago. For
						// example, a last receive time of 1,000,000 ms is flagged once the clock
						// passes 1,600,000 ms.
						if (doTireElement.TimeInMillion > 0 && instance.getTimeInMillis() > doTireElement.TimeInMillion + 600000L) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTvLeft.setBackgroundResource(R.drawable.bk_wheel_alert);
									mTvLeft.invalidate();
								}
							});
						} 
					}
				}
				
				iterator = mRightWheelTextView.iterator();
				while (iterator.hasNext()) {
					final TextView mTvRight = iterator.next();
					Wheel38DO tag2 = (Wheel38DO) mTvRight.getTag(R.id.WheelTireData);
					if (tag2 == null) continue;
					TireElementDO doTireElement = tag2.doTireElement;
					if (doTireElement != null) {
						Calendar instance = Calendar.getInstance();
						if (doTireElement.TimeInMillion > 0 && instance.getTimeInMillis() > doTireElement.TimeInMillion + 600000L) {
							mActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTvRight.setBackgroundResource(R.drawable.bk_wheel_alert);
									mTvRight.invalidate();
								}
							});
						} 
					}
				}
			} else {
				// With no panels there is nothing to check, so the task stops its own timer.
				mCheckTimer.cancel();
			}
		}
	}
	
	/**
	 * Rotation cursors remembering the label shown last in each panel, so the next five-second
	 * tick can advance to the following label. They are touched only by the timer threads.
	 */
	private TextView tvLeftErrorWheel = null;
	private TextView tvLeftCurrectWheel = null;
	private TextView tvRightErrorWheel = null;
	private TextView tvRightCurrectWheel = null;
	/**
	 * Splits the right labels into those whose stored reading is in error and those that are
	 * normal. Labels without a tire or without a reading are skipped. When any error exists, only
	 * the error labels rotate; when neither list has entries, the panel is left as it is.
	 */
	public class RightWheelStatusShowTimer extends TimerTask {

		@Override
		public void run() {
			ReadStoreManager instance = ReadStoreManager.getInstance(mActivity);
			List<TextView> resultList = new ArrayList<TextView>();
			List<TextView> normalList = new ArrayList<TextView>();
			for (int i = 0; i < mRightWheelTextView.size(); i++) {
				Wheel38DO tag2 = (Wheel38DO) mRightWheelTextView.get(i).getTag(R.id.WheelTireData);
				if (tag2 != null) {
					ElementDO scanData = instance.getScanData(tag2.doTireElement.SerialNumber);
					if (scanData != null) {
						if (scanData.IsStatusError) {
							resultList.add(mRightWheelTextView.get(i));
						} else {
							normalList.add(mRightWheelTextView.get(i));
						}
					}
				}
			}
			
			if (resultList.size() == 0) {
				if (normalList.size() == 0) {
					return;
				}
				// Advances the single right-side cursor with wrap-around. For example, with normal
				// labels [2, 5, 6] and cursor on 6 (index 2), (2 + 1) % 3 = 0 selects label 2. A
				// cursor not in the list (null at first, or a label that moved to the other list)
				// gives -1, so the rotation starts at index 0.
				int indexOf = normalList.indexOf(tvRightCurrectWheel);
				if (indexOf >= 0) {
					tvRightCurrectWheel = normalList.get((indexOf + 1) % normalList.size());
				} else {
					tvRightCurrectWheel = normalList.get(0);
				}
				showScanData(mGroupView.get(1), tvRightCurrectWheel);
			} else {
				int indexOf = resultList.indexOf(tvRightCurrectWheel);
				if (indexOf >= 0) {
					tvRightCurrectWheel = resultList.get((indexOf + 1) % resultList.size());
				} else {
					tvRightCurrectWheel = resultList.get(0);
				}
				showScanData(mGroupView.get(1), tvRightCurrectWheel);
			}
		}
	}
	
	/**
	 * Left counterpart of the right task, writing into panel 0. It selects between error labels
	 * and normal labels the same way.
	 */
	public class LeftWheelStatusShowTimer extends TimerTask {

		@Override
		public void run() {
			ReadStoreManager instance = ReadStoreManager.getInstance(mActivity);
			List<TextView> resultList = new ArrayList<TextView>();
			List<TextView> normalList = new ArrayList<TextView>();
			for (int i = 0; i < mLeftWheelTextView.size(); i++) {
				Wheel38DO tag2 = (Wheel38DO) mLeftWheelTextView.get(i).getTag(R.id.WheelTireData);
				if (tag2 != null) {
					ElementDO scanData = instance.getScanData(tag2.doTireElement.SerialNumber);
					if (scanData != null) {
						if (scanData.IsStatusError) {
							resultList.add(mLeftWheelTextView.get(i));
						} else {
							normalList.add(mLeftWheelTextView.get(i));
						}
					}
				}
			}
			
			if (resultList.size() == 0) {
				if (normalList.size() == 0) {
					return;
				}
				int indexOf = normalList.indexOf(tvLeftCurrectWheel);
				if (indexOf >= 0) {
					tvLeftCurrectWheel = normalList.get((indexOf + 1) % normalList.size());
				} else {
					tvLeftCurrectWheel = normalList.get(0);
				}
				showScanData(mGroupView.get(0), tvLeftCurrectWheel);
			} else {
				// The left side keeps separate cursors for error and normal labels. Switching
				// between the two modes therefore resumes each list where it last stopped.
				int indexOf = resultList.indexOf(tvLeftErrorWheel);
				if (indexOf >= 0) {
					tvLeftErrorWheel = resultList.get((indexOf + 1) % resultList.size());
				} else {
					tvLeftErrorWheel = resultList.get(0);
				}
				showScanData(mGroupView.get(0), tvLeftErrorWheel);
			}
		}
	}

	/**
	 * Precondition: the label carries a WheelTireData tag; both timer tasks pass only tagged
	 * labels. The stored reading is fetched on the calling thread, and the view work is posted to
	 * the UI thread because the timers call this off it. Nothing is posted when no reading is
	 * stored.
	 */
	private void showScanData(final View mMonitorView, final TextView tvTargetWheel) {
		final CarElementDO cedo = (CarElementDO) getArguments().getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
		final Wheel38DO doWheelStore = (Wheel38DO) tvTargetWheel.getTag(R.id.WheelTireData);
		final ElementDO edTargetScanStoreData = ReadStoreManager.getInstance(mActivity).getScanData(doWheelStore.doTireElement.SerialNumber);
		
		if (edTargetScanStoreData != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showSensorData(mMonitorView, tvTargetWheel, cedo, doWheelStore.doTireElement, edTargetScanStoreData);
					mMonitorView.invalidate();
				}
			});
		} 
	}
	
	/**
	 * Fills one panel from a reading. The panel's number badge turns red when any check fails. A
	 * reading whose Major differs from the tire's serial number returns early, after only the
	 * badge number has been updated.
	 */
	private void showSensorData(View parentView, TextView tvWheel, CarElementDO cedo, TireElementDO tedo, ElementDO edo) {
		boolean status = true;
		TextView tvWheelPressure = (TextView) parentView.findViewById(R.id.tvWheelPressure);
		TextView tvWheelTemp = (TextView) parentView.findViewById(R.id.tvWheelTemp);
		TextView tvInit = (TextView) parentView.findViewById(R.id.tvInit);
		ImageView ivConnectStatus = (ImageView) parentView.findViewById(R.id.ivConnectStatus);
		ImageView ivDecompressionStatus = (ImageView) parentView.findViewById(R.id.ivDecompressionStatus);
		ImageView ivPressureStatus = (ImageView) parentView.findViewById(R.id.ivPressureStatus);
		ImageView ivTempureStataus = (ImageView) parentView.findViewById(R.id.ivTempureStataus);
		ImageView ivBatteryStatus = (ImageView) parentView.findViewById(R.id.ivBatteryStatus);
		TextView tvNo = (TextView) parentView.findViewById(R.id.tvNo);
		// The label's current text is its wheel number, because callers pass only tagged labels
		// and tagged labels show their number.
		tvNo.setText(tvWheel.getText().toString());
		if (tedo.SerialNumber.equals(edo.Major)) {
			tvWheelPressure.setText(UnitConverter.toTargetPreasureUnitString(cedo, edo.Pressure));
			tvWheelPressure.setTag(edo.Pressure);
			tvWheelTemp.setText(UnitConverter.toTargetTemperatureUnitStringWithUnit(cedo, edo.Temperature));
			tvWheelTemp.setTag(edo.Temperature);
			tvInit.setText(UnitConverter.getTargetPreasureUnitString(cedo));
			
			if (edo.IsDecompressionError) {
				ivDecompressionStatus.setImageResource(R.drawable.status_decompression_error);
				// The status flag starts true and is ANDed with every check below. A single
				// failing check leaves it false.
				status &= !edo.IsDecompressionError;
			} else {
				ivDecompressionStatus.setImageResource(R.drawable.status_decompression_normal);
			}
			
			// Stores the latest raw pressure on the wheel label under the WheelBeforDecomprass
			// key.
			tvWheel.setTag(R.id.WheelBeforDecomprass, edo.Pressure);
			// locations 1 and 2 are the front tires
			if (tedo.Location == 1 
					|| tedo.Location == 2) {
				// CheckTireStatusUtility receives the icon and text view to update and returns
				// whether the value passed. The boolean selects the front-tire limits.
				status &= CheckTireStatusUtility.checkPressureStatus(cedo, true, edo, ivPressureStatus, tvWheelPressure);
				status &= CheckTireStatusUtility.checkTempStatus(cedo, true, edo, ivTempureStataus, tvWheelTemp);
			} else {
				status &= CheckTireStatusUtility.checkPressureStatus(cedo, false, edo, ivPressureStatus, tvWheelPressure);
				status &= CheckTireStatusUtility.checkTempStatus(cedo, false, edo, ivTempureStataus, tvWheelTemp);
			}
			
			if (edo.IsLowBattery) {
				status &= false;
				ivBatteryStatus.setImageResource(R.drawable.status_battery_error);
			} else {
				ivBatteryStatus.setImageResource(R.drawable.status_battery_normal);
			}
			
			if (status) {
				tvNo.getBackground().clearColorFilter();
			} else {
				// mutate detaches this background from drawable state shared with other views, so
				// the red SRC_ATOP filter tints only this badge.
				tvNo.getBackground().mutate();
				tvNo.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
			}
		} else {
			return;
		}
		
		if (tedo != null) {
			Calendar instance = Calendar.getInstance();
			// Same ten-minute rule as CheckTimerTask. A stale tire gets the disconnected icon and
			// grey pressure and temperature text.
			if (tedo.TimeInMillion > 0 && instance.getTimeInMillis() > tedo.TimeInMillion + 600000L) {
				ivConnectStatus.setImageResource(R.drawable.status_connect_error);
				tvWheelPressure.setTextColor(Color.GRAY);
				tvWheelTemp.setTextColor(Color.GRAY);
			} else {
				ivConnectStatus.setImageResource(R.drawable.status_connect_normal);
			}
		}
		
		parentView.invalidate();
	}
	
	/**
	 * Each choice in the list first shows its own help: an info dialog for item 0 and an
	 * illustration for items 1 and 2. Then the sensor-setting fragment for the car's type opens
	 * with the chosen index, so that screen knows the learning method.
	 */
	public void showDetectSensorMethod(final CarElementDO cedo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.dilaog_sensor_learn_method);
		builder.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) { 
				case 0:
					showDefaultDialog(
							0,
							R.string.setting_ill_defl_title,
							R.string.setting_ill_defl,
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
				
				// CarType is compared with exact double equality, so it must hold exactly the
				// literal's value, such as 3.1. A type matching none of these branches opens no
				// setting screen.
				if (cedo.CarType == 2.0) {
					FragmentSensorSetting2 instance = FragmentSensorSetting2.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 4.0) {
					FragmentSensorSetting4 instance = FragmentSensorSetting4.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 3.1) {
					FragmentSensorSetting3_1 instance = FragmentSensorSetting3_1.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 3.2) {
					FragmentSensorSetting3_2 instance = FragmentSensorSetting3_2.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 6.1) {
					FragmentSensorSetting6_1 instance = FragmentSensorSetting6_1.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 6.2) {
					FragmentSensorSetting6_2 instance = FragmentSensorSetting6_2.getInstance(cedo, which);
					changeAddFragment(instance);
				} else if (cedo.CarType == 38.0) {
					FragmentSensorSetting38 instance = FragmentSensorSetting38.getInstance(cedo, which);
					changeAddFragment(instance);
				}
				// Dismissed after the follow-up screen has been chosen, whichever branch ran.
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
}
