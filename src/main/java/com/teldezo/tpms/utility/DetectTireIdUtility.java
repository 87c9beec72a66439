/*
 * Lets the user assign a tire-pressure sensor id to a wheel slot through one of two dialogs.
 * detectByPreasure shows a two-minute countdown and installs a DataTransferHandler on the
 * activity; the handler copies the id of each incoming sensor reading into the dialog unless that
 * id is already assigned. detectByEnter takes a typed five-character id instead. Both reject ids
 * already present among the slots, then write the id into the given text view and set the status
 * text. When a wheel view is given, they also store a TireElementDO with the uppercased id on it.
 * Car type 38 keeps its slots as tagged text views; other types keep rows of views that hold a
 * tvWheelId text.
 */
package com.teldezo.tpms.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.MainActivity;
import com.teldezo.tpms.app.R;
import com.teldezo.tpms.data.ScanDataDO.ElementDO;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.teldezo.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

/**
 * 輪胎感應器Id輸入大腦
 */
public class DetectTireIdUtility {

    /**
     * Only the list matching the car type is read: mGroup38View for type 38 and mGroupView
     * otherwise. tvWheel may be null, in which case no slot view is updated.
     */
    public void detectByPreasure(final MainActivity activity, final BaseFragment fragment, final CarElementDO carElementDO, final ArrayList<View> mGroupView, final ArrayList<TextView> mGroup38View, final TextView textView, final TextView tireStatus, final TextView tvWheel) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_sensor_detect_by_preasure, null);
        AlertDialog.Builder dialog = fragment.showCustomAlertDialog(view);
        final TextView tvDialogWheelId = view.findViewById(R.id.tvWheelId);
        final TextView tvCountDown = view.findViewById(R.id.tvCountDown);
        dialog.setTitle(R.string.detect_by_preasure_title);

        // Counts down 120 seconds, showing the whole seconds left. Reaching zero only stops the
        // display; the dialog and handler stay active.
        final CountDownTimer cdtTimer = new CountDownTimer(120000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvCountDown.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
            }
        };

        dialog.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The handler and the countdown are stopped first so that no further incoming
                // sensor ids can change the id being confirmed.
                activity.setDataTransferHandler(null);
                cdtTimer.cancel();
                // The id is whatever the handler last wrote into the dialog, which may be blank if
                // no new sensor was heard.
                String wheelId = tvDialogWheelId.getText().toString();

                // For car type 38, duplicates are checked against each slot's TireElementDO tag;
                // for other types, against each non-blank id in a row's tvWheelId text. The check
                // is exact and case-sensitive.
                if (carElementDO.CarType == 38.0) {
                    for (int i = 0; i < mGroup38View.size(); i++) {
                        TextView tv = mGroup38View.get(i);
                        if (tv.getTag(R.id.WheelTireData) != null)
                            if (((TireElementDO) tv.getTag(R.id.WheelTireData)).SerialNumber.equals(wheelId)) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                                return;
                            }
                    }
                } else {
                    for (int i = 0; i < mGroupView.size(); i++) {
                        View view = mGroupView.get(i);
                        TextView tvWheelId = view.findViewById(R.id.tvWheelId);
                        // A blank id is skipped here, so confirming without a sensor reaches the
                        // not-set status below instead of clashing with empty rows.
                        if (!wheelId.trim().equals("") && tvWheelId.getText().toString().equals(wheelId)) {
                            Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Confirming a blank id only sets the not-set status and leaves textView and
                // tvWheel unchanged.
                if (wheelId.trim().equals("")) {
                    tireStatus.setText(activity.getString(R.string.sensor_setting_non));
                } else {
                    tireStatus.setText(activity.getString(R.string.sensor_setting_finish));
                    // textView shows the id as received, while the tag below stores it uppercased.
                    textView.setText(wheelId);
                    Toast.makeText(activity, R.string.learn_success, Toast.LENGTH_SHORT).show();

                    if(tvWheel!=null){
                        // A new TireElementDO carrying only the serial number replaces the slot's
                        // tag, and the slot then shows its WheelOrder tag in black.
                        TireElementDO tireElementDO = new WebServiceDO().new TireElementDO();
                        tireElementDO.SerialNumber = wheelId.toUpperCase();
                        tvWheel.setTag(R.id.WheelTireData, tireElementDO);
                        tvWheel.setText(String.valueOf(tvWheel.getTag(R.id.WheelOrder)));
                        tvWheel.setTextColor(Color.BLACK);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.setDataTransferHandler(null);
                cdtTimer.cancel();
                dialog.dismiss();
            }
        });
        cdtTimer.start();
        dialog.show();

        // handler
        if (carElementDO.CarType == 38.0) {
            // The handler gets only the list for the car type, with null for the other, which
            // tells it which kind of slot to search.
            activity.setDataTransferHandler(new DataTransferHandler(carElementDO, null, mGroup38View, tvDialogWheelId, tireStatus));
        } else {
            activity.setDataTransferHandler(new DataTransferHandler(carElementDO, mGroupView, null, tvDialogWheelId, tireStatus));
        }
    }

    public void detectByEnter(final MainActivity activity, final BaseFragment fragment, final CarElementDO carElementDO, final ArrayList<View> mGroupView, final ArrayList<TextView> mGroup38View, final TextView textView, final TextView tireStatus, final TextView tvWheel) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_sensor_detect_by_enter, null);
        AlertDialog.Builder dialog = fragment.showCustomAlertDialog(view);
        final EditText etTireId = view.findViewById(R.id.etTireId);

        dialog.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Clears any data handler the activity holds, although this dialog does not
                // install one.
                activity.setDataTransferHandler(null);

                //判斷是否與在原列表的wheelid相同
                String wheelId = etTireId.getText().toString().toUpperCase();

                if (carElementDO.CarType == 38.0) {
                    for (int i = 0; i < mGroup38View.size(); i++) {
                        TextView tv = mGroup38View.get(i);
                        if (tv.getTag(R.id.WheelTireData) != null)
                            if (((TireElementDO) tv.getTag(R.id.WheelTireData)).SerialNumber.equals(wheelId)) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                                return;
                            }
                    }
                } else {
                    for (int i = 0; i < mGroupView.size(); i++) {
                        View view = mGroupView.get(i);
                        TextView tvWheelId = view.findViewById(R.id.tvWheelId);
                        // The uppercased entry is compared exactly with each row's text. An empty
                        // entry therefore matches any row whose id is still blank and is reported
                        // as a duplicate.
                        if (tvWheelId.getText().toString().equals(wheelId)) {
                            Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Only exactly five characters are accepted: "a1b2c" is stored as "A1B2C", while
                // "A1B2" gets the format message. dismiss is called only on success. Five spaces
                // pass neither test, so no message is shown.
                if (!wheelId.trim().equals("") && wheelId.length() == 5) {
                    tireStatus.setText(activity.getString(R.string.sensor_setting_finish));
                    textView.setText(wheelId.toUpperCase());
                    Toast.makeText(activity, R.string.learn_success, Toast.LENGTH_SHORT).show();

                    if(tvWheel!=null){
                        TireElementDO tireElementDO = new WebServiceDO().new TireElementDO();
                        tireElementDO.SerialNumber = wheelId.toUpperCase();
                        tvWheel.setTag(R.id.WheelTireData, tireElementDO);
                        tvWheel.setText(String.valueOf(tvWheel.getTag(R.id.WheelOrder)));
                        tvWheel.setTextColor(Color.BLACK);
                    }

                    dialog.dismiss();
                } else if (wheelId.length() != 5) {
                    Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 學習模式事件處理
     */
    private class DataTransferHandler extends Handler {

        private CarElementDO mCarElementDO;
        /**
         * The text view in the open dialog that receives detected ids.
         */
        private TextView mTvWheelId;
        /**
         * detectByPreasure passes one of these two lists and null for the other, depending on the
         * car type.
         */
        private ArrayList<View> mGroupView;
        private ArrayList<TextView> mGroup38View;

        public DataTransferHandler(CarElementDO mCarElementDO, ArrayList<View> group, ArrayList<TextView> group38, TextView textView, TextView tvCount) {
            mTvWheelId = textView;
            this.mCarElementDO = mCarElementDO;
            mGroupView = group;
            mGroup38View = group38;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Normal dispatch runs first, and the id handling below is added after it.
            super.dispatchMessage(msg);

            // Only HANDLER_DATA messages that carry an ElementDO are handled. Anything else is
            // ignored.
            if (msg.what == GlobalParams.HANDLER_DATA && msg.obj != null) {
                ElementDO elementDO = (ElementDO) msg.obj;
                // isAppear becomes true when the reported id is already shown in a row or assigned
                // to a type-38 slot. The match is exact and case-sensitive.
                boolean isAppear = false;
                if (mGroupView != null) {
                    for (View v : mGroupView) {
                        TextView textView = v.findViewById(R.id.tvWheelId);
                        String tireId = textView.getText().toString();
                        if (tireId.equals(elementDO.Major)) {
                            isAppear = true;
                        }
                    }
                }
                if (mGroup38View != null) {
                    for (TextView textView : mGroup38View) {
                        if (textView.getTag(R.id.WheelTireData) != null) {
                            String tireId = ((TireElementDO) textView.getTag(R.id.WheelTireData)).SerialNumber;
                            if (tireId.equals(elementDO.Major)) {
                                isAppear = true;
                            }
                        }
                    }
                }
                // Otherwise the dialog field is overwritten, so it holds the latest unassigned
                // sensor heard.
                if (!isAppear) {
                    mTvWheelId.setText(elementDO.Major);
                }
            }
        }
    }
}
