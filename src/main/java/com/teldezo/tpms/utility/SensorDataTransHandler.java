/*
 * Keeps a set of tire views in step with incoming sensor readings. Each view's tag holds a
 * TireElementDO, and that tag is the state shared by two paths. dispatchMessage writes the latest
 * reception time and normal flag into the tag. The timer task, on its own background thread, reads
 * those values to grey out stale tires through runOnUiThread and to decide whether to announce
 * that all tires are fine. GlobalParams.IsAllWheelCorrectBroadcast is shared too, so the
 * announcement is made once until something clears that flag.
 */
package com.teldezo.tpms.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.MainActivity;
import com.teldezo.tpms.app.R;
import com.teldezo.tpms.data.ScanDataDO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Applies readings from HANDLER_DATA messages with an ElementDO obj to tire views tagged with a
 * TireElementDO. Every 10 seconds it greys out tires silent for over 10 minutes. The context must
 * be an Activity, and a MainActivity for the spoken message.
 */
public class SensorDataTransHandler extends Handler {

    /**
     * Tire views, each expected to carry a TireElementDO tag; both paths skip views with no tag.
     */
    private ArrayList<View> mGroupView;

    /**
     * Optional list read by index alongside mGroupView, so it must be at least as long and in the
     * same order. Only the second constructor sets it.
     */
    private ArrayList<TextView> mGroupWheelView;

    private ArrayList<TextView> mTireLeftGroupView;
    private ArrayList<TextView> mTireRightGroupView;

    /**
     * Supplies the unit settings for formatting and the CarType that selects the boolean passed to
     * the pressure and temperature checks.
     */
    private WebServiceDO.CarElementDO mCarDO;

    /**
     * Daemon timer, so its thread does not keep the process alive; disableCheckConnectStatus
     * cancels it and sets it to null.
     */
    private Timer mCheckTimer = new Timer(true);

    private Context mContext = null;

    /**
     * Each constructor starts the check timer at once, with no initial delay, so the context must
     * already be the Activity whose views are passed in.
     */
    public SensorDataTransHandler(Context context, ArrayList<View> groupView, WebServiceDO.CarElementDO carDO) {
        this.mGroupView = groupView;
        this.mCarDO = carDO;
        mContext = context;
        //check data timer
        enableCheckConnectStatus(context);

    }

    public SensorDataTransHandler(Context context, ArrayList<View> groupView, ArrayList<TextView> groupWhellView, WebServiceDO.CarElementDO carDO) {
        this.mGroupView = groupView;
        this.mCarDO = carDO;
        mContext = context;
        this.mGroupWheelView = groupWhellView;
        //check data timer
        enableCheckConnectStatus(context);
    }

    /**
     * Sets mTireLeftGroupView but not mGroupWheelView, so here the red badge tint reaches only the
     * tvNo views inside mGroupView.
     */
    public SensorDataTransHandler(Context context, ArrayList<View> groupView, ArrayList<TextView> groupLeftView,
                                  ArrayList<TextView> groupRightView, WebServiceDO.CarElementDO carDO) {
        this.mGroupView = groupView;
        this.mCarDO = carDO;
        this.mTireLeftGroupView = groupLeftView;
        this.mContext = context;
        //check data timer
        enableCheckConnectStatus(context);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base dispatch runs first, so a callback or handleMessage override sees the message
        // before the tire views are updated.
        super.dispatchMessage(msg);

        if (msg.what == GlobalParams.HANDLER_DATA && msg.obj != null) {
            ScanDataDO.ElementDO edo = (ScanDataDO.ElementDO) msg.obj;

            // Only the first view whose tag's SerialNumber equals the reading's Major is updated,
            // because the loop breaks after it; later views with the same serial stay untouched.
            for (int i = 0; i < mGroupView.size(); i++) {
                final View vWheelStatus = mGroupView.get(i);

                WebServiceDO.TireElementDO ted = (WebServiceDO.TireElementDO) vWheelStatus.getTag();
                if (ted == null)
                    continue;
                if (!ted.SerialNumber.equals(edo.Major)) {
                    continue;
                }
                final TextView tvValue = vWheelStatus.findViewById(R.id.tvWheelPressure);
                final TextView tvTemp = vWheelStatus.findViewById(R.id.tvWheelTemp);
                TextView tvUnit = vWheelStatus.findViewById(R.id.tvInit);
                final ImageView ivReceiveData = vWheelStatus.findViewById(R.id.ivConnectStatus);
                final ImageView ivDecompression = vWheelStatus.findViewById(R.id.ivDecompressionStatus);
                final ImageView ivPressure = vWheelStatus.findViewById(R.id.ivPressureStatus);
                final ImageView ivTemp = vWheelStatus.findViewById(R.id.ivTempureStataus);
                final ImageView ivBattery = vWheelStatus.findViewById(R.id.ivBatteryStatus);
                final TextView tvNo = vWheelStatus.findViewById(R.id.tvNo);


                if (ted.SerialNumber.equals(edo.Major)) {
                    tvValue.setText(UnitConverter.toTargetPreasureUnitString(mCarDO, edo.Pressure));
                    tvTemp.setText(UnitConverter.toTargetTemperatureUnitStringWithUnit(mCarDO, edo.Temperature));
                    tvTemp.setTag(edo.Temperature);
                    tvUnit.setText(UnitConverter.getTargetPreasureUnitString(mCarDO));
                    boolean isSuccess = true;
                    boolean isNormal = true;
                    // The first reading for a view only stores its pressure as tvValue's tag. From
                    // then on checkDecompression is called with that view, and its result counts
                    // toward isSuccess.
                    if (tvValue.getTag() != null) {
                        isNormal = CheckTireStatusUtility.checkDecompression(tvValue, ivDecompression, edo);
                        isSuccess &= isNormal;
                    } else
                        tvValue.setTag(edo.Pressure);

                    // CarType is compared with exact double literals, and the boolean passed to
                    // both checks depends on the tire's Location. For 2.0 it is true at Location 1
                    // and false at 2, and other locations go unchecked. For 3.2 only Location 1
                    // gets true. For 3.1, 4.0, 6.1 and 6.2, Locations 1 and 2 get true. Any other
                    // CarType skips both checks, so isSuccess then rests on decompression and
                    // battery alone.
                    if (mCarDO.CarType == 2.0) {
                        if (ted.Location == 1) {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, true, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, true, edo, ivTemp, tvTemp);
                        }
                        if (ted.Location == 2) {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, false, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, false, edo, ivTemp, tvTemp);
                        }
                    } else if (mCarDO.CarType == 3.2) {

                        if (ted.Location == 1) {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, true, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, true, edo, ivTemp, tvTemp);
                        } else {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, false, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, false, edo, ivTemp, tvTemp);
                        }
                    } else if (mCarDO.CarType == 3.1 || mCarDO.CarType == 4.0 || mCarDO.CarType == 6.1 ||mCarDO.CarType ==6.2) {
                        if (ted.Location == 1 || ted.Location == 2) {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, true, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, true, edo, ivTemp, tvTemp);
                        } else {
                            isSuccess &= CheckTireStatusUtility.checkPressureStatus(mCarDO, false, edo, ivPressure, tvValue);
                            isSuccess &= CheckTireStatusUtility.checkTempStatus(mCarDO, false, edo, ivTemp, tvTemp);
                        }
                    }

                    // A low battery by itself marks the tire abnormal; the &= true branch leaves
                    // isSuccess unchanged.
                    if (edo.IsLowBattery) {
                        ivBattery.setImageResource(R.drawable.status_battery_error);
                        isSuccess &= false;
                    } else {
                        ivBattery.setImageResource(R.drawable.status_battery_normal);
                        isSuccess &= true;
                    }

                    // On failure the number badge is tinted red. mutate() first gives the view its
                    // own drawable state, so the filter does not spread to other views sharing the
                    // same background drawable.
                    if (isSuccess)//clear the red circle filter
                    {
                        tvNo.getBackground().clearColorFilter();
                        if (mGroupWheelView != null) {
                            mGroupWheelView.get(i).getBackground().clearColorFilter();
                        }
                    } else {
                        tvNo.getBackground().mutate();
                        tvNo.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        if (mGroupWheelView != null) {
                            mGroupWheelView.get(i).getBackground().mutate();
                            mGroupWheelView.get(i).getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        }
                    }


                    Calendar calendar = Calendar.getInstance();
                    // A reading counts as stale when its timestamp is positive and more than ten
                    // minutes (600000 ms) old. For example, a reading stamped at 1000000 greys out
                    // once the clock passes 1600000. A zero timestamp is never treated as stale.
                    if (edo.TimeInMillion > 0 && calendar.getTimeInMillis() > (edo.TimeInMillion + 1000 * 60 * 10)) {
                        //盲
                        ivReceiveData.setImageResource(R.drawable.status_connect_error);
                        tvValue.setTextColor(Color.GRAY);
                        tvTemp.setTextColor(Color.GRAY);
                        // Setting the flag here keeps the timer task from announcing that all
                        // tires are correct.
                        GlobalParams.IsAllWheelCorrectBroadcast = true;
                    } else {
                        //閃
                        ivReceiveData.setImageResource(R.drawable.status_connect_receive);
                        // The receive icon shows for 500 ms and then returns to the normal icon.
                        // The new Handler posts on the looper of the thread running this dispatch.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ivReceiveData.setImageResource(R.drawable.status_connect_normal);
                            }
                        }, 500);
                    }

                    vWheelStatus.invalidate();
                    if (mGroupWheelView != null) {
                        mGroupWheelView.get(i).invalidate();
                    }
                    // The timer task reads these written-back values for greying out stale tires
                    // and for the all-correct count.
                    ted.TimeInMillion = edo.TimeInMillion;
                    ted.IsStatusNormal = isSuccess;
                    break;
                }

            }
        }
    }

    private void enableCheckConnectStatus(Context context) {
        // The first run is immediate, then one run every 10 * 1000 = 10000 ms.
        mCheckTimer.schedule(new CheckTimerTask(context), 0, 10 * 1000);
    }

    /**
     * Once the field is null, this handler cannot schedule the check again.
     */
    public void disableCheckConnectStatus() {
        mCheckTimer.cancel();
        mCheckTimer.purge();
        mCheckTimer = null;
    }

    public class CheckTimerTask extends TimerTask {

        /**
         * Separate from the outer mContext; this context is the one used for runOnUiThread and the
         * announcement.
         */
        public Context mContext;

        public CheckTimerTask(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            // With no views to watch, the timer is cancelled and this task stops for good.
            if (mGroupView == null || mGroupView.size() == 0) {

                mCheckTimer.cancel();
            } else {
                int normalCount = 0;
                int wheelCount = 0;
                for (final View vWheelStatus : mGroupView) {
                    WebServiceDO.TireElementDO ted = (WebServiceDO.TireElementDO) vWheelStatus.getTag();

                    if (ted != null) {
                        Calendar calendar = Calendar.getInstance();
                        // Uses the same ten-minute staleness rule as dispatchMessage. The view
                        // changes are posted to the UI thread because this code runs on the timer
                        // thread.
                        if (ted.TimeInMillion > 0 && calendar.getTimeInMillis() > (ted.TimeInMillion + 1000 * 60 * 10)) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 盲
                                    ImageView ivReceiveData = vWheelStatus.findViewById(R.id.ivConnectStatus);
                                    TextView tvValue = vWheelStatus.findViewById(R.id.tvWheelPressure);
                                    TextView tvTemp = vWheelStatus.findViewById(R.id.tvWheelTemp);
                                    ivReceiveData.setImageResource(R.drawable.status_connect_error);
                                    tvValue.setTextColor(Color.GRAY);
                                    tvTemp.setTextColor(Color.GRAY);
                                    vWheelStatus.invalidate();
                                }
                            });
                        }
                        // A tag with an empty SerialNumber still counts as a wheel but never as
                        // normal, so one such tire blocks the announcement.
                        if (ted.IsStatusNormal && !ted.SerialNumber.equals(""))
                            normalCount += 1;

                        wheelCount++;
                    }

                }
                // normalCount cannot exceed wheelCount, so this fires only when every tagged tire
                // is normal: 4 of 4 announces, 3 of 4 does not. Setting the flag afterwards stops
                // repeats on later runs.
                if (normalCount >= wheelCount && !GlobalParams.IsAllWheelCorrectBroadcast && wheelCount > 0 && normalCount > 0) {
                    ((MainActivity) mContext).speakMessage(mContext, mContext.getString(R.string.all_tire_correct));
                    GlobalParams.IsAllWheelCorrectBroadcast = true;
                }
            }
        }
    }
}
