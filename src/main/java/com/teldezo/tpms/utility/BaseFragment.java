/*
 * Abstract base for fragments hosted by MainActivity, giving subclasses shared helpers for
 * fragment transactions, dialogs, toasts, network and camera-permission checks, and resetting tyre
 * status views. onAttach stores the host as mActivity, and the orientation, permission and
 * custom-alert helpers dereference it, so those need the fragment to be attached first.
 * onCreateView takes the layout from the subclass's onCreatView, then runs initialView and
 * resetViewChild on it in that order. setOnFragmentResume and setOnKeyDownEvent are public entry
 * points that forward to the abstract hooks. Camera permission goes from checkCameraPermission to
 * the system prompt and returns through onRequestPermissionsResult.
 */
package com.teldezo.tpms.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldezo.tpms.app.MainActivity;
import com.teldezo.tpms.app.R;

public abstract class BaseFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two must stay equal or the result is ignored.
     */
    public static final int REQUEST_CAMERA = 702;
    /**
     * Set in onAttach by casting the host, so it is null before attachment and any host that is
     * not a MainActivity throws ClassCastException there.
     */
    public MainActivity mActivity;

    /**
     * Replaces whatever is in flContent and records the change on the back stack, so popping it
     * restores the previous fragment with the reverse animations.
     */
    public void changeReplaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_out_right);
        transaction.replace(R.id.flContent, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 在主畫面加入片段
     *
     * @param fragment
     */
    public void changeAddFragment(Fragment fragment) {
        // Adds on top of flContent instead of replacing, so earlier fragments stay alive
        // underneath; onCreateView's touch-consuming listener keeps taps from reaching them.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_out_right);
        transaction.add(R.id.flContent, fragment);
        transaction.addToBackStack(null);
        // Unlike the other helpers this commit tolerates running after the host saved its state,
        // at the cost of the change possibly being lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 在主畫面加入片段
     *
     * @param fragment
     * @param tag
     */
    public void changeAddFragment(Fragment fragment, String tag) {
        // Same as the one-argument add but with a tag, so the fragment can later be looked up by
        // name; this one uses plain commit.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_out_right);
        transaction.add(R.id.flContent, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 指定容器  替換  片段
     *
     * @param containerId
     * @param fragment
     */
    public void changeTargetReplaceFragment(int containerId, Fragment fragment) {
        // Replace into a caller-chosen container, still added to the back stack with the shared
        // slide animations.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_out_right);
        transaction.replace(containerId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 指定容器  於Stack 加層 fragment
     *
     * @param containerId
     * @param fragment
     */
    public void changeTargetAddFragment(int containerId, Fragment fragment) {
        // Add into a caller-chosen container, stacking over what is already there, with a back
        // stack entry.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_out_right);
        transaction.add(containerId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * 指定容器  替換  片段  但不需要加入Stack
     *
     * @param containerId
     * @param fragment
     */
    public void changeTargetReplaceNonAddBackFragment(int containerId,
                                                      Fragment fragment, int animationIn, int animationOut) {
        // Replace with no back stack entry, so the back key cannot return to the replaced
        // fragment; only enter and exit animations are set, none for pops.
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();

        transaction.setCustomAnimations(animationIn, animationOut);
        transaction.replace(containerId, fragment);
        transaction.commit();
    }

    /**
     * 返回上一層Framengt
     */
    public void goBackFragment() {
        // Pops the host's support fragment manager, not this fragment's own manager, so it undoes
        // the most recent back-stack entry of the host.
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * 設置當Fragment顯示時的動作(此項為與父Activity溝通用)
     */
    public void setOnFragmentResume() {
        // Public entry point that forwards to the subclass hook onFragmentResume.
        onFragmentResume();
    }

    /**
     * 攔截鍵盤事件 回傳true代表攔截事件
     *
     * @return 設定是否要攔截事件
     */
    public boolean setOnKeyDownEvent() {
        // Returns the subclass's decision: true means the key event is consumed by this fragment.
        return onFragmentKeyDown();
    }

    // Funciton
    protected abstract boolean onFragmentKeyDown();

    /**
     * Subclass hook to refresh content; also re-run one second after an orientation change.
     */
    protected abstract void onFragmentResume();

    /**
     * Called from onCreateView with the view returned by onCreatView, before resetViewChild.
     */
    protected abstract void initialView(View view);

    /**
     * Subclass builds and returns the root view; it must not return null because onCreateView uses
     * the result right away.
     */
    protected abstract View onCreatView(LayoutInflater inflater,
                                        ViewGroup container, Bundle savedInstanceState);

    /**
     * 子類繼承專用
     *
     * @param view
     */
    protected void resetViewChild(View view) {

    }

    /**
     * 檢查網路狀態(true=有網路連線 false=無網路連接)
     *
     * @return
     */
    protected boolean checkNetworkStatus() {
        // Asks the ConnectivityManager for the active network; a null NetworkInfo means no network
        // at all and counts as offline.
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Returns an unshown builder; the caller must call show() or create(). A button is added only
     * when its listener is non-null, so a name with a null listener is dropped.
     */
    protected AlertDialog.Builder showDefaultDialog(int icon, String title,
                                                    String message, String affirmName,
                                                    OnClickListener affirmListener, String cancelName,
                                                    OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message);
        // Zero or negative icon ids are treated as no icon.
        if (icon > 0) {
            dialog.setIcon(icon);
        }
        if (affirmListener != null) {
            dialog.setPositiveButton(affirmName, affirmListener);
        }

        if (cancelListener != null) {
            dialog.setNegativeButton(cancelName, cancelListener);
        }
        // Back key and outside taps cannot dismiss it, so every dialog built here needs a button
        // or key listener to close.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Resource-id variant of the string version; same rules for icon, buttons and cancelability.
     */
    protected AlertDialog.Builder showDefaultDialog(int icon, int title,
                                                    int message, int affirmName,
                                                    OnClickListener affirmListener, int cancelName,
                                                    OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message);
        if (icon > 0) {
            dialog.setIcon(icon);
        }
        if (affirmListener != null) {
            dialog.setPositiveButton(affirmName, affirmListener);
        }

        if (cancelListener != null) {
            dialog.setNegativeButton(cancelName, cancelListener);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 顯示Dialog 無title
     *
     * @param icon           圖示
     * @param message        訊息文字
     * @param affirmName     確認按鈕字串
     * @param affirmListener 確認按鈕事件
     * @param cancelName     取消按鈕字串
     * @param cancelListener 取消按鈕事件
     * @return
     */
    protected AlertDialog.Builder showDefaultNoTitleDialog(int icon,
                                                           String message, String affirmName,
                                                           OnClickListener affirmListener, String cancelName,
                                                           OnClickListener cancelListener) {
        // Same as showDefaultDialog but without a title.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setMessage(message);
        if (icon > 0) {
            dialog.setIcon(icon);
        }
        if (affirmListener != null) {
            dialog.setPositiveButton(affirmName, affirmListener);
        }

        if (cancelListener != null) {
            dialog.setNegativeButton(cancelName, cancelListener);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 顯示Dialog 無title 和 訊息
     *
     * @param icon           圖示
     * @param affirmName     確認按鈕字串
     * @param affirmListener 確認按鈕事件
     * @param cancelName     取消按鈕字串
     * @param cancelListener 取消按鈕事件
     * @return
     */
    protected AlertDialog.Builder showNoTitleNoContentDialog(int icon,
                                                             String affirmName, OnClickListener affirmListener,
                                                             String cancelName, OnClickListener cancelListener) {
        // Builder with only icon and buttons; the caller is expected to add content before
        // showing.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (icon > 0) {
            dialog.setIcon(icon);
        }
        if (affirmListener != null) {
            dialog.setPositiveButton(affirmName, affirmListener);
        }

        if (cancelListener != null) {
            dialog.setNegativeButton(cancelName, cancelListener);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 顯示Dialog(並且返回鍵無效)
     *
     * @param icon           圖示
     * @param title          標題文字
     * @param message        訊息文字
     * @param affirmName     確認按鈕字串
     * @param affirmListener 確認按鈕事件
     * @param cancelName     取消按鈕字串
     * @param cancelListener 取消按鈕事件
     * @param keysDownListen 按鈕監聽事件
     * @return
     */
    protected AlertDialog.Builder showDefaultDialogWithKeyBack(int icon,
                                                               String title, String message, String affirmName,
                                                               OnClickListener affirmListener, String cancelName,
                                                               OnClickListener cancelListener, OnKeyListener keysDownListen) {
        // Adds an optional key listener, which is the only way the back key can act on this
        // non-cancelable dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(message);
        if (icon > 0) {
            dialog.setIcon(icon);
        }
        if (affirmListener != null) {
            dialog.setPositiveButton(affirmName, affirmListener);
        }

        if (cancelListener != null) {
            dialog.setNegativeButton(cancelName, cancelListener);
        }
        if (keysDownListen != null) {
            dialog.setOnKeyListener(keysDownListen);
        }
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * 顯示自定義Dialog
     *
     * @param layoutId
     * @return
     */
    protected Dialog showCustomDialog(int layoutId) {
        // Returns an unshown Dialog whose window has blur-behind, centred gravity, an empty
        // background and no title bar.
        Dialog dialog = new Dialog(getActivity());
        Window windows = dialog.getWindow();
        windows.setFlags(LayoutParams.FLAG_BLUR_BEHIND,
                LayoutParams.FLAG_BLUR_BEHIND);
        windows.setGravity(Gravity.CENTER);
        windows.setBackgroundDrawable(new ColorDrawable());
        // Android requires requestFeature before content is set, so this must stay above
        // setContentView.
        windows.requestFeature(Window.FEATURE_NO_TITLE);// 去掉Dialog的标题
        View itemView = LayoutInflater.from(getActivity()).inflate(layoutId,
                null);
        dialog.setContentView(itemView);
        dialog.setCancelable(false);// 设置点击屏幕Dialog不消失
        return dialog;
    }

    /**
     * 顯示自定義AlertDialog
     *
     * @param customView
     * @return
     */
    protected Builder showCustomAlertDialog(View customView) {
        // Built on mActivity rather than getActivity(), so it needs the fragment to have been
        // attached.
        Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(customView);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Replaces flContent with no animation and no back stack entry, so back does not return here.
     */
    protected void chnageFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContent, fragment).commit();
    }

    protected void showBaseToast(String showText) {
        // Short toast tied to the current activity.
        Toast.makeText(getActivity(), showText, Toast.LENGTH_SHORT).show();
    }

    protected void showBaseToast(int showText) {
        Toast.makeText(getActivity(), showText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the id in the whole activity layout, not only this fragment's view; the found view
     * must be a TextView or the cast throws.
     */
    protected void setBaseTextView(int resId, String value) {
        ((TextView) (getActivity().findViewById(resId))).setText(value);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes MainActivity the only host this base class supports.
        mActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout comes from the subclass; initialView and resetViewChild then run on it in
        // this order.
        View view = onCreatView(inflater, container, savedInstanceState);
        initialView(view);
        resetViewChild(view);
        // Consuming every touch keeps taps on empty areas of this fragment from falling through to
        // fragments added beneath it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    /**
     * 檢查螢幕方向
     */
    private void checkOrientation() {
        // Reads the display rotation; only 90 and 180 degrees change the action bar or sliding
        // menu, other rotations leave them as they are.
        int orientation = mActivity.getWindowManager().getDefaultDisplay()
                .getRotation();

        if (orientation == Surface.ROTATION_90) { // 位置在左邊直的
            mActivity.getActionBar().show();
            mActivity.mSlidingMenu.setSlidingEnabled(true);
        }
        if (orientation == Surface.ROTATION_180) { // 位置在右邊直的
            mActivity.getActionBar().hide();
        }
    }

    /**
     * 畫面轉向 改變適用Id
     *
     * @param config
     */
    public void changeScreenOrentation(Configuration config) {
        // Sliding is turned off first and turned back on only in portrait, so landscape keeps it
        // disabled and hides the action bar.
        mActivity.mSlidingMenu.setSlidingEnabled(false);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getActionBar().hide();
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getActionBar().show();
            mActivity.mSlidingMenu.setSlidingEnabled(true);
        }
        // 取得目前畫面鮮於全部元件
        FragmentTransaction trx = getFragmentManager().beginTransaction();
        // Detaching then attaching in one transaction destroys and rebuilds this fragment's view
        // through onCreateView, so layouts for the new orientation are used.
        trx.detach(this);
        trx.attach(this);

        // State-loss tolerant commit, since this runs during a configuration change.
        trx.commitAllowingStateLoss();

        // After a 1000 ms delay, onFragmentResume runs so the rebuilt views are filled with data
        // again.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                onFragmentResume();
            }
        }, 1000);

    }

    // -------------------------------------------調整機台輪胎狀態------------------------------------------//
    public void resetWheelStatus(View view, TextView motorView) {
        // Each id looked up here must exist inside the given view, or the following setText calls
        // throw NullPointerException.
        TextView wheelNo = (TextView) view.findViewById(R.id.tvNo);
        TextView tvWheelPressure = (TextView) view
                .findViewById(R.id.tvWheelPressure); // 輪胎壓力
        TextView tvWheelTemp = (TextView) view.findViewById(R.id.tvWheelTemp); // 輪胎溫度
        TextView tvInit = (TextView) view.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = (ImageView) view
                .findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = (ImageView) view
                .findViewById(R.id.ivDecompressionStatus);

        ImageView ivPressureStatus = (ImageView) view
                .findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStatus = (ImageView) view
                .findViewById(R.id.ivTempureStataus); // 溫度
        ImageView ivBatteryStatus = (ImageView) view
                .findViewById(R.id.ivBatteryStatus);

        // Empty texts plus the disabled connection and normal status icons form the "no data" look
        // of a wheel.
        tvWheelPressure.setText(""); // 輪胎壓力
        tvWheelTemp.setText(""); // 輪胎溫度
        tvInit.setText("");

        ivConnectStatus.setImageResource(R.drawable.status_connect_disable); // 連線狀態圖示
        ivDecompressionStatus
                .setImageResource(R.drawable.status_decompression_normal); // 洩氣狀態圖示
        ivPressureStatus.setImageResource(R.drawable.status_pressure_normal); // 輪胎壓力狀態圖示
        ivTempureStatus.setImageResource(R.drawable.status_tempure_normal); // 輪胎溫度狀態圖示
        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal); // 電池狀態圖示

        // Clearing the tag drops whatever object the caller linked to this wheel view.
        view.setTag(null);
        // Removes any highlight tint from both the motor label and the wheel number backgrounds;
        // both backgrounds must be non-null.
        motorView.getBackground().clearColorFilter();
        wheelNo.getBackground().clearColorFilter();
    }

    // 通用3/8
    public void reset38WheelStatus(View v) {
        // Same reset as resetWheelStatus but keeps the view's tag and only clears the wheel number
        // tint, since no motor view is given.
        TextView wheelNo = (TextView) v.findViewById(R.id.tvNo); // 輪胎名稱
        TextView tvWheelPressure = (TextView) v
                .findViewById(R.id.tvWheelPressure); // 輪胎壓力
        TextView tvWheelTemp = (TextView) v.findViewById(R.id.tvWheelTemp); // 輪胎溫度
        TextView tvInit = (TextView) v.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = (ImageView) v
                .findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = (ImageView) v
                .findViewById(R.id.ivDecompressionStatus);

        ImageView ivPressureStatus = (ImageView) v
                .findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStatus = (ImageView) v
                .findViewById(R.id.ivTempureStataus); // 溫度
        ImageView ivBatteryStatus = (ImageView) v
                .findViewById(R.id.ivBatteryStatus);

        tvWheelPressure.setText(""); // 輪胎壓力
        tvWheelTemp.setText(""); // 輪胎溫度
        tvInit.setText("");

        ivConnectStatus.setImageResource(R.drawable.status_connect_disable); // 連線狀態圖示
        ivDecompressionStatus
                .setImageResource(R.drawable.status_decompression_normal); // 洩氣狀態圖示
        ivPressureStatus.setImageResource(R.drawable.status_pressure_normal); // 輪胎壓力狀態圖示
        ivTempureStatus.setImageResource(R.drawable.status_tempure_normal); // 輪胎溫度狀態圖示
        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal); // 電池狀態圖示

        wheelNo.getBackground().clearColorFilter();
    }

    /**
     * 重置（沒列出來的輪胎）
     *
     * @param view         輪胎 View
     * @param motorView    輪胎圖片 高亮
     * @param isResetColor 是否要清除高亮
     */
    public void resetWheelStatus(View view, TextView motorView,
                                 boolean isResetColor) {
        // Same reset again, but the tag is kept and the highlight is cleared only when
        // isResetColor is true.
        TextView wheelNo = (TextView) view.findViewById(R.id.tvNo); // 輪胎名稱
        TextView tvWheelPressure = (TextView) view
                .findViewById(R.id.tvWheelPressure); // 輪胎壓力
        TextView tvWheelTemp = (TextView) view.findViewById(R.id.tvWheelTemp); // 輪胎溫度
        TextView tvInit = (TextView) view.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = (ImageView) view
                .findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = (ImageView) view
                .findViewById(R.id.ivDecompressionStatus);

        ImageView ivPressureStatus = (ImageView) view
                .findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStatus = (ImageView) view
                .findViewById(R.id.ivTempureStataus); // 溫度
        ImageView ivBatteryStatus = (ImageView) view
                .findViewById(R.id.ivBatteryStatus);

        tvWheelPressure.setText(""); // 輪胎壓力
        tvWheelTemp.setText(""); // 輪胎溫度
        tvInit.setText("");

        ivConnectStatus.setImageResource(R.drawable.status_connect_disable); // 連線狀態圖示
        ivDecompressionStatus
                .setImageResource(R.drawable.status_decompression_normal); // 洩氣狀態圖示
        ivPressureStatus.setImageResource(R.drawable.status_pressure_normal); // 輪胎壓力狀態圖示
        ivTempureStatus.setImageResource(R.drawable.status_tempure_normal); // 輪胎溫度狀態圖示
        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal); // 電池狀態圖示

        if (isResetColor) {
            motorView.getBackground().clearColorFilter();
            wheelNo.getBackground().clearColorFilter();
        }
    }

    protected boolean checkCameraPermission() {
        // Runtime permissions exist only from Android 6.0 (M); on older versions the install-time
        // grant means true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Starts the asynchronous prompt and returns false right away, so callers must
                // wait for onRequestPermissionsResult before using the camera.
                requestCameraPermission();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private void requestCameraPermission() {
        // Uses the fragment's own requestPermissions, so the answer comes back to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, as when the prompt is interrupted, fails the length check
                // and is treated like a denial.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // no ops
                } else {
                    // Any denial leaves the screen through the host's back handling.
                    mActivity.onBackPressed();
                }
                break;
        }
    }

}
