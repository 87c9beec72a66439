/*
 * Drives the wheel-slot views of a sensor-setting screen. Each slot shows a number, a sensor ID
 * and a status taken from a car's tire list. A click starts detection by pressure (type 0), by
 * manual entry (type 1), or by launching DecoderActivity to scan (type 2). A long click removes
 * the matching tire and clears the slot. For scans, the click stores the target TextViews in the
 * fields mTvWheelId, mTvStatus and mTvWheel, and setDetectResult or setDetectResult38 later writes
 * the decoded ID into them. The scan click must therefore come before the result call on the same
 * instance.
 */
package com.teldezo.tpms.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.DecoderActivity;
import com.teldezo.tpms.app.MainActivity;
import com.teldezo.tpms.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 輪胎設定相關共用utility
 */
public class SensorSettingUtility {

    /**
     * Supplies strings and toasts to every method, and starts DecoderActivity with request code
     * Intent.FILL_IN_ACTION.
     */
    private MainActivity mActivity;

    /**
     * 背題使用的TextView物件
     */
    private TextView mTvStatus,mTvWheelId,mTvWheel;

    public SensorSettingUtility(MainActivity activity){
        mActivity   =   activity ;
    }

    /**
     * Maps list index i to tire Location i+1, so the view at index 0 shows tire Location 1 and
     * gets number "01".
     */
    public void initialViewFunc(final BaseFragment fragment, final ArrayList<View> mGroupView , final WebServiceDO.CarElementDO cedo, final int iDetectType){

        final List<String> lstSensor    =   new ArrayList<String>() ;

        for (int i=0;i<mGroupView.size();i++){

            final   View    vWheelStatus    =   mGroupView.get(i) ;

            TextView    tvWheelId           =   (TextView) vWheelStatus.findViewById(R.id.tvWheelId);
            final       TextView    tvStatus            =   (TextView) vWheelStatus.findViewById(R.id.tvStatus);
            final       TextView    tvNo            =   (TextView) vWheelStatus.findViewById(R.id.tvNo);

            // Zero-pads to two digits: index 0 gives "01" and index 11 gives "12".
            tvNo.setText(String.format("%02d",i+1));

            // If several tires share a location, the last match wins. If none matches, the ID view
            // keeps whatever text it already had.
            for (WebServiceDO.TireElementDO tedo:cedo.TireList){
                if (i == (tedo.Location-1)){
                    tvWheelId.setText(tedo.SerialNumber);
                    lstSensor.add(tedo.SerialNumber);
                }
            }

            // Status depends only on whether the shown ID is blank after trimming, not on the tire
            // list directly.
            if (tvWheelId.getText().toString().trim().equals("")){
                tvStatus.setText(mActivity.getString(R.string.sensor_setting_non));
            }else{
                tvStatus.setText(mActivity.getString(R.string.sensor_setting_finish));
            }
            // A final copy is needed because tvWheelId is not final and the anonymous listeners
            // below can only capture final locals.
            final TextView tvWheelIdLastRef = tvWheelId;
            vWheelStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pressure and manual detection get the slot list and no separate wheel list.
                    // Any type other than 0, 1 or 2 makes the click do nothing.
                    switch (iDetectType){
                        case 0:
                            new DetectTireIdUtility().detectByPreasure(mActivity,fragment,cedo,mGroupView,null,tvWheelIdLastRef,tvStatus,null);
                            break ;
                        case  1:
                            new DetectTireIdUtility().detectByEnter(mActivity,fragment,cedo,mGroupView,null,tvWheelIdLastRef,tvStatus,null);
                            break ;
                        case  2:
                            // Remembers the clicked slot so a later setDetectResult call knows
                            // which views to fill. In this version, mTvWheel keeps whatever value
                            // it already had.
                            mTvWheelId  =   tvWheelIdLastRef ;
                            mTvStatus   =   tvStatus ;
                            Intent intent = new Intent();
                            intent.setClass(mActivity, DecoderActivity.class);
                            mActivity.startActivityForResult(intent, Intent.FILL_IN_ACTION);
                            break ;
                        default:
                            break ;
                    }
                }
            });

            vWheelStatus.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Matching is case-sensitive against the upper-cased display text, so a stored
                    // serial "AB12C" matches a shown "ab12c" but a stored "ab12c" does not. The
                    // break right after remove stops the for-each before it steps over the changed
                    // list.
                    for (WebServiceDO.TireElementDO tedo:cedo.TireList){
                        if (tedo.SerialNumber.equals(tvWheelIdLastRef.getText().toString().toUpperCase())){
                            cedo.TireList.remove(tedo);
                            break ;
                        }
                    }

                    // The slot is cleared even when no tire in the list matched.
                    tvWheelIdLastRef.setText("");
                    tvStatus.setText(mActivity.getString(R.string.sensor_setting_non));
                    vWheelStatus.invalidate();
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true ;
                }
            });
        }
    }

    /**
     * 輪胎按照位置排序的版本
     * @param fragment
     * @param view
     * @param iDetectType
     * @param cedo
     */
    public void initialViewFunc(final BaseFragment fragment, View view, final int iDetectType, final WebServiceDO.CarElementDO cedo,TextView tvWheelRef,ArrayList<TextView> lstAllWheel ){

        // Expects the view's tag to hold its TireElementDO or null. tvWheelRef is a separate wheel
        // marker whose WheelTireData and WheelOrder tags are read and written, and lstAllWheel is
        // handed to detection.
        TextView    tvWheelId           =   (TextView) view.findViewById(R.id.tvWheelId);
        TextView    tvStatus            =   (TextView) view.findViewById(R.id.tvStatus);
        TextView    tvNo                =   (TextView) view.findViewById(R.id.tvNo);

        // Final copies let the anonymous listeners below capture these references.
        final   TextView    tvWheelRefLast      =   tvWheelRef ;
        final   View        vViewLast           =   view   ;
        final   TextView    tvStatusLast        =   tvStatus   ;
        final   TextView    tvWheelIdLast       =   tvWheelId  ;
        final   ArrayList<TextView> lstAllWheelLast =   lstAllWheel ;

        // Any tag that is not a TireElementDO makes this cast throw ClassCastException.
        WebServiceDO.TireElementDO  tedo        =   (WebServiceDO.TireElementDO) view.getTag() ;

        if (tedo != null){
            tvWheelId.setText(tedo.SerialNumber);
        }else{
            tvWheelId.setText("");
        }

        if (tvWheelId.getText().toString().trim().equals("")){
            tvStatus.setText(mActivity.getString(R.string.sensor_setting_non));
        }else{
            tvStatus.setText(mActivity.getString(R.string.sensor_setting_finish));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (iDetectType){
                    case 0:
                        // Here the slot list is null and the wheel list and marker are passed
                        // instead, the reverse of the list-based version.
                        new DetectTireIdUtility().detectByPreasure(mActivity,fragment,cedo,null ,lstAllWheelLast,tvWheelIdLast,tvStatusLast,tvWheelRefLast);
                        break ;
                    case  1:
                        new DetectTireIdUtility().detectByEnter(mActivity,fragment,cedo,null,lstAllWheelLast,tvWheelIdLast,tvStatusLast,tvWheelRefLast);
                        break ;
                    case  2:
                        mTvWheelId  =   tvWheelIdLast ;
                        mTvStatus   =   tvStatusLast ;
                        // Setting mTvWheel makes setDetectResult also tag and recolour the wheel
                        // marker.
                        mTvWheel    =   tvWheelRefLast ;
                        Intent intent = new Intent();
                        intent.setClass(mActivity, DecoderActivity.class);
                        mActivity.startActivityForResult(intent, Intent.FILL_IN_ACTION);
                        break ;
                    default:
                        break ;
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                for (WebServiceDO.TireElementDO tedo:cedo.TireList){
                    if (tedo.SerialNumber.equals(tvWheelIdLast.getText().toString().toUpperCase())){
                        cedo.TireList.remove(tedo);
                        break ;
                    }
                }

                // Undoes what setDetectResult does to the marker: it drops the tire tag and turns
                // the text from black to grey.
                tvWheelRefLast.setTag(R.id.WheelTireData,null);
                tvWheelRefLast.setTextColor(Color.GRAY);
                tvWheelIdLast.setText("");
                tvStatusLast.setText(mActivity.getString(R.string.sensor_setting_non));
                return true ;
            }
        });
        // Redraws the slot after its texts were set above.
        view.invalidate();
    }

    /**
     * 1.帶回二維條碼
     * 2.防止重覆，顯示並非需要的FORMAT
     * @param intent
     * @param mGroupView
     * @param context
     */
    public void setDetectResult(Intent intent, ArrayList<View> mGroupView, Context context){
        // Reads the scanned ID. The slot views used below are the ones stored by the last type-2
        // click.
        String  strTireId   =   intent.getStringExtra(GlobalParams.BUNDLE_DECODE_RESULT) ;

        // Accepts only IDs exactly five characters long: "AB12C" passes, while "AB12" and "AB12CD"
        // fail. A failure also clears the targeted slot.
        if (strTireId.trim().equals("") || (strTireId.length() != 5)){
            mTvWheelId.setText("");
            mTvStatus.setText(mActivity.getString(R.string.sensor_setting_non));
            Toast.makeText(mActivity,R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
        }else{
            // Compares case-insensitively with every slot, including the targeted one. A duplicate
            // only shows a toast and leaves all views unchanged.
            for (int i=0;i<mGroupView.size();i++) {
                View view = mGroupView.get(i);
                TextView tvWheelId = (TextView) view.findViewById(R.id.tvWheelId);
                if (tvWheelId.getText().toString().equalsIgnoreCase(strTireId)) {
                    Toast.makeText(context, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            mTvStatus.setText(mActivity.getString(R.string.sensor_setting_finish));
            // IDs are stored upper-case, which the long-click removal relies on when it
            // upper-cases the display text.
            mTvWheelId.setText(strTireId.toUpperCase());
            Toast.makeText(context, R.string.learn_success, Toast.LENGTH_SHORT).show();

            // Runs only when the position-ordered version set mTvWheel. The marker then shows its
            // WheelOrder tag as text.
            if (mTvWheel != null){
                WebServiceDO wServicesDO = new WebServiceDO();
                // TireElementDO is a non-static inner class, so a throwaway outer WebServiceDO is
                // needed to create it. Only SerialNumber is set, and Location stays 0.
                WebServiceDO.TireElementDO tedo = wServicesDO.new TireElementDO();
                tedo.SerialNumber = strTireId.toUpperCase();
                mTvWheel.setTag(R.id.WheelTireData,tedo);

                mTvWheel.setText(String.valueOf(mTvWheel.getTag(R.id.WheelOrder)));
                mTvWheel.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     *  Activity回傳的資料,以TextView列表檢查重覆
     * @param intent
     * @param mGroupView
     * @param context
     */
    public void setDetectResult38(Intent intent, ArrayList<TextView> mGroupView, Context context){
        // Works like setDetectResult but checks duplicates directly against a list of TextViews
        // and shows no success toast.
        String  strTireId   =   intent.getStringExtra(GlobalParams.BUNDLE_DECODE_RESULT) ;

        if (strTireId.trim().equals("") || (strTireId.length() != 5)){
            mTvWheelId.setText("");
            mTvStatus.setText(mActivity.getString(R.string.sensor_setting_non));
            Toast.makeText(mActivity,R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
        }else{
            // The duplicate check is case-insensitive: an existing "ab12c" blocks a scanned
            // "AB12C".
            for (int i=0;i<mGroupView.size();i++) {
                TextView view = mGroupView.get(i);
                if (view.getText().toString().equalsIgnoreCase(strTireId)) {
                    Toast.makeText(context, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            mTvStatus.setText(mActivity.getString(R.string.sensor_setting_finish));
            mTvWheelId.setText(strTireId.toUpperCase());

            if (mTvWheel != null){
                WebServiceDO wServicesDO = new WebServiceDO();
                WebServiceDO.TireElementDO tedo = wServicesDO.new TireElementDO();
                tedo.SerialNumber = strTireId.toUpperCase();
                mTvWheel.setTag(R.id.WheelTireData,tedo);

                mTvWheel.setText(String.valueOf(mTvWheel.getTag(R.id.WheelOrder)));
                mTvWheel.setTextColor(Color.BLACK);
            }
        }
    }
}
