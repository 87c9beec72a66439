/*
 * Builds the settings screen for one car. The car's CarElementDO is placed in the fragment
 * arguments under GlobalParams.BUNDLE_CAR_ELEMENT_DO by getInsatnce, and later methods read it
 * from there. initialView wires each row and button: some open child fragments through
 * changeAddFragment, some show dialogs, and others write directly to ReadStoreManager. The
 * notification tone is picked in the system ringtone picker, started with request code 5, and
 * onActivityResult handles that code by storing the tone and refreshing the label through
 * checkRingtonSet. The log button copies Log.csv into a TpmsLog folder and offers it to other apps
 * through a FileProvider URI. onFragmentKeyDown pushes the car from the arguments to the activity
 * and to the store before going back.
 */
package com.teldezo.tpms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SetAlarm;
import com.teldezo.tpms.utility.WebServiceDO.CarElementDO;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class FragmentSetting extends BaseFragment {
    /**
     * Factory that stores the car in the arguments bundle, where every later method looks it up.
     * Fragment arguments are kept by the framework when the fragment is recreated, so callers
     * should build this screen here rather than through the constructor.
     */
    public static FragmentSetting getInsatnce(CarElementDO carElements) {

        FragmentSetting f = new FragmentSetting();

        Bundle bdl = new Bundle();

        bdl.putSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO,
                carElements);
        f.setArguments(bdl);

        return f;

    }

    @Override
    protected void onFragmentResume() {
        mActivity.setCustomActionBarTitle(R.string.setting_title);
    }

    @Override
    protected boolean onFragmentKeyDown() {

        // Reads the car from the same arguments entry that initialView and onActivityResult use.
        // It hands that car to the activity and to ReadStoreManager as monitored car data before
        // leaving the screen, and returns true after navigating back.
        CarElementDO carElements = (CarElementDO) getArguments()
                .getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

        mActivity.updateCarData(carElements);
        ReadStoreManager.getInstance(mActivity).setMonitorCarData(carElements);

        goBackFragment();
        return true;
    }

    @Override
    protected View onCreatView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the root element of fragment_setting
        // are not applied. The call below requests portrait on the hosting activity each time the
        // view is created.
        final View view = inflater.inflate(R.layout.fragment_setting, null);
        mActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    @Override
    protected void initialView(final View view) {

        mActivity.showIllustration(R.drawable.illustration_4, GlobalParams.Illustration_4);

        final Bundle bundle = getArguments();

        // The car captured by every listener below; the alert switch writes AlertStatus on this
        // object directly.
        final CarElementDO carElement = (CarElementDO) bundle
                .getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);

        final ReadStoreManager rsm = ReadStoreManager.getInstance(mActivity);


        // 警告音
        RelativeLayout rlHintVoice = ((RelativeLayout) view.findViewById(R.id.rlHintVoice));
        // Opens the system ringtone picker limited to notification tones. Its default entry
        // carries the device's current default notification tone URI. The car is read from the
        // arguments again on each tap, so a Ring value set by onActivityResult after the view was
        // built is seen.
        rlHintVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rsm.getVoice(carElement.CarId);
                CarElementDO carElement1 = (CarElementDO) bundle
                        .getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
                // When a tone is already saved, its string is parsed into a URI and passed as the
                // existing selection so the picker opens with it marked. The other branch builds
                // the same intent without that extra.
                if (carElement1.Ring != null) {
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            FragmentSetting.this.mActivity
                                    .getString(R.string.setting_select_tone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                            true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager
                                    .getActualDefaultRingtoneUri(getActivity(),
                                            RingtoneManager.TYPE_NOTIFICATION));
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            Uri.parse(carElement1.Ring));

                    // Request code 5 is the value onActivityResult switches on, so changing one
                    // requires changing the other.
                    mActivity.startActivityForResult(intent, 5);
                } else {
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            FragmentSetting.this.mActivity
                                    .getString(R.string.setting_select_tone));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,
                            true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager
                                    .getActualDefaultRingtoneUri(getActivity(),
                                            RingtoneManager.TYPE_NOTIFICATION));
                    mActivity.startActivityForResult(intent, 5);

                }

            }
        });

        // 記錄頻率
        final TextView tvRecordInterval = (TextView) view
                .findViewById(R.id.tvRecordInterval);
        // The label is the stored interval followed by the unit string; a stored 10 shows as 10
        // directly followed by setting_record_interval_unit.
        tvRecordInterval.setText(rsm.getRecordIntervalTime()
                + getString(R.string.setting_record_interval_unit));
        RelativeLayout rlRecordInterval = (RelativeLayout) view
                .findViewById(R.id.rlRecordInterval);
        rlRecordInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mActivity);
                builder.setTitle(R.string.note_title);
                builder.setItems(R.array.record_interval_time,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The tapped index selects the same entry of record_interval_time
                                // that the dialog listed, and that entry is parsed as an integer.
                                // Every entry in that array must therefore be a plain number, or
                                // parseInt throws NumberFormatException; if entry 2 reads "30",
                                // interval is 30.
                                int interval = Integer
                                        .parseInt(getResources().getStringArray(
                                                R.array.record_interval_time)[which]);
                                rsm.setRecordIntervalTime(interval);
                                // The label is rebuilt from the store rather than from interval,
                                // and the alarm schedule is checked again with the stored value so
                                // the alarm follows the newly chosen interval.
                                tvRecordInterval.setText(rsm
                                        .getRecordIntervalTime()
                                        + getString(R.string.setting_record_interval_unit));
                                SetAlarm setAlarm=new SetAlarm(mActivity);
                                setAlarm.checkAlarmSchedule(rsm.getRecordIntervalTime());
                                dialog.dismiss();
                            }
                        });
                builder.show();

            }
        });

        // 輪胎壓學習設定
        ((Button) view.findViewById(R.id.btnSensorSetting))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Shows the learning-method dialog first; the sensor fragment for this car
                        // type is opened only after the user picks a method.
                        showDetectSensorMethod(carElement);
                    }
                });

        //報警與反迴
        ((Button) view.findViewById(R.id.btnWheelSetting))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        FragmentWheelMonitorSetting f = FragmentWheelMonitorSetting
                                .getInstance(carElement);

                        changeAddFragment(f);
                    }
                });

        //車型
        ((Button) view.findViewById(R.id.btnCarSetting))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        FragmentCarSetting f = FragmentCarSetting
                                .getInstance(carElement);

                        changeAddFragment(f);
                    }
                });

        // 輪胎定位
        ((Button) view.findViewById(R.id.btnAdjustWheelSetting))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picks the wheel adjust screen by CarType and shows the matching exchange
                        // note.
                        adjustWheelPosition(carElement);


                    }
                });

        //關於
        ((Button) view.findViewById(R.id.btnAbout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentAbout f = FragmentAbout
                        .getInstance();

                changeAddFragment(f);

            }
        });

        //語音設定
        ((Button) view.findViewById(R.id.btnVoiceControllerSetting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentVoiceController fc
                        = FragmentVoiceController.getInstance(carElement);
                // The child fragment is added first, and the explanatory dialog is shown over it;
                // the confirm button only dismisses the dialog.
                changeAddFragment(fc);

                showDefaultDialog(0,
                        R.string.setting_ill_voice_dongle_title,
                        R.string.setting_ill_voice_dongle,
                        R.string.confrim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }, 0 ,  null).show();
            }
        });

        final TextView tvHintSwitchTitle = (TextView) view.findViewById(R.id.tvHintSwitchTitle);
        Switch swSwitch = (Switch) view.findViewById(R.id.swSwitch);
        // The switch is set from the car before the listener is attached, so this initial
        // setChecked does not run the listener and write AlertStatus back.
        swSwitch.setChecked(carElement.AlertStatus);
        if (carElement.AlertStatus){
            tvHintSwitchTitle.setText(mActivity.getString(R.string.setting_hint_switch) + "(" + mActivity.getString(R.string.switch_on) + ")");
        } else {
            tvHintSwitchTitle.setText(mActivity.getString(R.string.setting_hint_switch) + "(" + mActivity.getString(R.string.switch_off) + ")");
        }
       swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener writes to no store itself; the new AlertStatus leaves this screen
                // when onFragmentKeyDown passes the car on.
                carElement.AlertStatus=isChecked;
                if (isChecked){
                    tvHintSwitchTitle.setText(mActivity.getString(R.string.setting_hint_switch) + "(" + mActivity.getString(R.string.switch_on) + ")");
                } else {
                    tvHintSwitchTitle.setText(mActivity.getString(R.string.setting_hint_switch) + "(" + mActivity.getString(R.string.switch_off) + ")");
                }
            }
        });

        //送LOG
        ((Button) view.findViewById(R.id.btnSendSetting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {


                    // The source is Log.csv at the root of the app's internal files directory.
                    // Failures while copying or sharing it are caught inside sendAttachmentFile,
                    // so this outer catch sees only what escapes there.
                    File log = new File(mActivity.getFilesDir().getAbsolutePath() + "/Log.csv");
                    sendAttachmentFile(log);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        ((Button)view.findViewById(R.id.btnScanSecond)).setText(String.valueOf(rsm.getScanTimer()));
        ((Button)view.findViewById(R.id.btnScanSecond)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button)v).setText(String.valueOf(rsm.setScanTimer()));

            }
        });

        // Sets the tone label once when the view is built; onActivityResult calls it again after
        // each pick.
        checkRingtonSet(view,carElement);
    }

    public void sendAttachmentFile(File file) {

        try {
            // The copy goes into a TpmsLog folder inside the files directory. mkdir creates only
            // this one level, which is enough because getFilesDir returns a directory that already
            // exists.
            File LogPath=new File(mActivity.getFilesDir().getAbsolutePath() + "/TpmsLog");
            if (!LogPath.exists()) {
                LogPath.mkdir();
            }
            // copyFile always writes TpmsLog/Log.csv and overwrites any earlier copy. A missing
            // source throws FileNotFoundException, which reaches the catch below and shows
            // no_log_data.
            copyFile(file, LogPath);


            // The path is rebuilt to match the fixed name that copyFile writes.
            String strPath = LogPath.getAbsolutePath() + "/Log.csv";

            if (strPath != null) {
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                // The subject is "TPMS Log " followed by the current time in yyyy-MM-dd hh:mm:ss
                // form; hh is a 12-hour hour.
                emailIntent
                        .putExtra(
                                Intent.EXTRA_SUBJECT,
                                "TPMS Log "
                                        + DateFormat.format("yyyy-MM-dd hh:mm:ss",
                                        new Date()).toString());
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                File fileIn = new File(strPath);
                if (!fileIn.exists() || !fileIn.canRead()) {
                    Toast.makeText(mActivity, "Attachment Error",
                            Toast.LENGTH_SHORT).show();
                }
                // FileProvider.getUriForFile requires the authority to match a provider declared
                // for this app and the file to lie under that provider's configured paths.
                // Otherwise it throws IllegalArgumentException, which the catch below turns into
                // the no_log_data toast.
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(mActivity,"com.teldezo.tpms.app.provider",fileIn));
                // The chooser lists any app that handles ACTION_SEND with text/plain.
                startActivity(Intent.createChooser(emailIntent,
                        "Send email..."));


            }
        }catch (Exception e){
            showBaseToast(R.string.no_log_data);
            e.printStackTrace();
        }
    }
    /**
     * Streams the source into saveLogPath/Log.csv in 1024-byte chunks until read returns -1. Each
     * pass writes only the bytes actually read, so a 2500-byte file takes writes of 1024, 1024 and
     * 452. It returns true when done, and any I/O failure propagates as an exception.
     */
    private boolean copyFile(File file, File saveLogPath) throws Exception{
        InputStream inputStream=new FileInputStream(file);
        OutputStream outputStream=new FileOutputStream(saveLogPath+"/Log.csv");
        byte[] buff=new byte[1024];
        int read=0;
        while((read=inputStream.read(buff))!=-1){
            outputStream.write(buff,0,read);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();


        return true;
    }

    /**
     * Chooses the tone label from carElement.Ring: null shows ringtone_set, and any other value
     * shows ringstone_setting. The view must be the inflated fragment_setting layout that contains
     * tvHintVoice.
     */
    private  void checkRingtonSet(View view , CarElementDO carElement){
        ReadStoreManager.getInstance(mActivity).getVoice(carElement.CarId);
        if (carElement.Ring == null) {
            ((TextView) view.findViewById(R.id.tvHintVoice)).setText(R.string.ringtone_set);
        } else {
            ((TextView) view.findViewById(R.id.tvHintVoice)).setText(R.string.ringstone_setting);
        }
    }
    /**
     * Opens the wheel adjust fragment whose CarType matches exactly. The comparison is exact
     * double equality, so only the literals 2.0, 3.1, 3.2, 4.0, 6.1, 6.2 and 38.0 open a screen,
     * and any other value opens none.
     */
    public void adjustWheelPosition(CarElementDO carElement){
        if (carElement.CarType == 2.0) {
            FragmentWheelAdjust2 f2 = FragmentWheelAdjust2
                    .getInstance(carElement);
            changeAddFragment(f2);
        } else if (carElement.CarType == 3.1) {
            FragmentWheelAdjust3_1 f2 = FragmentWheelAdjust3_1
                    .getInstance(carElement);
            changeAddFragment(f2);
        } else if (carElement.CarType == 3.2) {
            FragmentWheelAdjust3_2 f2 = FragmentWheelAdjust3_2
                    .getInstance(carElement);
            changeAddFragment(f2);
        } else if (carElement.CarType == 4.0) {
            FragmentWheelAdjust4 f2 = FragmentWheelAdjust4
                    .getInstance(carElement);
            changeAddFragment(f2);
        } else if(carElement.CarType == 6.1) {
            FragmentWheelAdjust6_1 f2 = FragmentWheelAdjust6_1
                    .getInstance(carElement);
            changeAddFragment(f2);
        } else if(carElement.CarType == 6.2) {
            FragmentWheelAdjust6_2 f2 = FragmentWheelAdjust6_2
                    .getInstance(carElement);
            changeAddFragment(f2);
        }else if(carElement.CarType == 38.0) {
            FragmentWheelAdjust38 f2 = FragmentWheelAdjust38
                    .getInstance(carElement);
            changeAddFragment(f2);
        }
        // The note dialog is shown even when no fragment was opened. CarType 38.0 gets
        // setting_ill_exchange_38, and every other type gets setting_ill_exchange_6.
        if(carElement.CarType == 38.0) {
            showDefaultDialog(0,
                    R.string.note_title,
                    R.string.setting_ill_exchange_38,
                    R.string.confrim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }, 0, null).show();
        } else{
            showDefaultDialog(0,
                    R.string.note_title,
                    R.string.setting_ill_exchange_6,
                    R.string.confrim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }, 0, null).show();
        }
    }

    /**
     * Lists the learning methods from dialog_sensor_learn_method_array. The tapped index chooses
     * the guidance shown and is also passed as the method argument to the sensor fragment.
     */
    public void showDetectSensorMethod (final CarElementDO carElement){

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dilaog_sensor_learn_method);
        builder.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 explains the method in a dialog, and indexes 1 and 2 show illustrations.
                // A higher index shows no guidance but still opens the sensor fragment below.
                if(which == 0){
                    showDefaultDialog(0,
                            R.string.setting_ill_defl_title,
                            R.string.setting_ill_defl,
                            R.string.confrim, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            }, 0, null).show();
                }else if(which == 1){
                    mActivity.showIllustration(R.drawable.illustration_enter_id,
                            GlobalParams.Illustration_ID);
                }else if(which == 2){
                    mActivity.showIllustration(R.drawable.illustration_enter_qr,
                            GlobalParams.Illustration_QR);
                }


                // Uses the same CarType literals as adjustWheelPosition and forwards which
                // unchanged. Tapping the second item on a 4.0 car, for example, opens
                // FragmentSensorSetting4 with 1.
                if(carElement.CarType == 2.0) {
                    FragmentSensorSetting2 f = FragmentSensorSetting2
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 4.0) {
                    FragmentSensorSetting4 f = FragmentSensorSetting4.getInstance(carElement,which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 3.1) {
                    FragmentSensorSetting3_1 f = FragmentSensorSetting3_1
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 3.2) {
                    FragmentSensorSetting3_2 f = FragmentSensorSetting3_2
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 6.1) {
                    FragmentSensorSetting6_1 f = FragmentSensorSetting6_1
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 6.2) {
                    FragmentSensorSetting6_2 f = FragmentSensorSetting6_2
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }else if(carElement.CarType == 38.0) {
                    FragmentSensorSetting38 f = FragmentSensorSetting38
                            .getInstance(carElement, which);
                    changeAddFragment(f);
                }

                // The method dialog is dismissed only after the guidance and the fragment have
                // been started.
                dialog.dismiss();
            }
        });

        builder.create().show();

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, including cancelling the picker, returns before the
        // switch, so the saved tone stays unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 5:
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                Bundle b = getArguments();

                // null when no tone was picked
                if (uri != null) {
                    // A non-null URI is saved under the car id in ReadStoreManager, copied to Ring
                    // and shown through checkRingtonSet. It is then passed to
                    // uploadOtherCarSettings, which hands the car to the activity.
                    CarElementDO carElement1 = (CarElementDO) b
                            .getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
                    ReadStoreManager.getInstance(mActivity).setVoiceHint(
                            carElement1.CarId, uri.toString());
                    carElement1.Ring = uri.toString();
                    checkRingtonSet(getView(),carElement1);
                    this.uploadOtherCarSettings(uri,carElement1);

                } else {
                    // With no tone, both Ring and the stored hint are cleared and the label
                    // reverts to ringtone_set. This branch does not notify the activity.
                    CarElementDO carElement1 = (CarElementDO) b
                            .getSerializable(GlobalParams.BUNDLE_CAR_ELEMENT_DO);
                    carElement1.Ring=null;
                    ReadStoreManager.getInstance(mActivity).setVoiceHint(
                            carElement1.CarId, null);

                    checkRingtonSet(getView(),carElement1);
                }

                break;
        }
    }

    /**
     * This sets Ring to the same picked tone address that onActivityResult stores, then hands the
     * car to the activity.
     */
    public void uploadOtherCarSettings(Uri uri , CarElementDO carElement1 ) {
        // car is the same reference as carElement1, so the Ring assignment also changes the
        // caller's object.
        CarElementDO car = carElement1;
        car.Ring = uri.toString();
        Gson gson = new Gson();
        String carStr = gson.toJson(car);
        mActivity.updateCarData(car);

    }
}
