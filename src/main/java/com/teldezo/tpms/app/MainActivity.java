/*
 * Hosts the tire monitoring screen. It checks that Bluetooth beacons are available, starts a
 * background scan, fetches the car list through WebServiceFunc and reconciles it with the copy
 * held by ReadStoreManager. It then shows the wheel-layout fragment that matches the first car's
 * type in the flContent container. While the activity is resumed, readings broadcast by
 * ServiceScan are packed into ScanDataDO.ElementDO objects and handed at once to whatever handler
 * the current fragment registered. The side menu reports car selection, addition and deletion
 * through mMenuSelectHandler, and mCdoStore is the in-memory car list shared by these paths. On
 * stop and destroy, mCdoStore is timestamped, stored and, unless the login mode is "offline",
 * uploaded.
 */
package com.teldezo.tpms.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldezo.tpms.data.ScanDataDO;
import com.teldezo.tpms.utility.BaseFragment;
import com.teldezo.tpms.utility.ReadStoreManager;
import com.teldezo.tpms.utility.SetAlarm;
import com.teldezo.tpms.utility.WebServiceDO;
import com.teldezo.tpms.utility.WebServiceFunc;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.example.BaseActivity;
import com.radiusnetworks.ibeaconreference.BeaconServiceUtility;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.BeaconManager;

/**
 * mMenuFrag and mSlidingMenu are not declared here, so they come from BaseActivity; every use
 * casts mMenuFrag to MenuListFragment.
 */
public class MainActivity extends BaseActivity{
	private static final int REQUEST_BLE=701;
	private BeaconServiceUtility beaconUtill= null;
	/**
	 * Stays null until GetCarHandler handles its first car-list response, which is why
	 * uploadAllCarData, onStop and onDestroy check it before use.
	 */
	private WebServiceDO.CarDO mCdoStore;
	/**
	 * Receives each scan reading; while it is null, readings are parsed and then dropped.
	 */
	private Handler mDataTransferHandler= null;
	private TextToSpeech mTts = null;
	/**
	 * onActivityResult routes this request code to enableTts and forwards every other code to the
	 * current fragment.
	 */
	private int REQUEST_TTS_CHECK=3;
	private LocationManager mLocationManager;
	/**
	 * Set by the location listener and cleared by CheckSpeedTask; together they show 0 km/h when
	 * no fix arrives within one 10-second timer period.
	 */
	private boolean mSpeedGet=false;
	/**
	 * Passing true makes the timer thread a daemon; onDestroy cancels it.
	 */
	private Timer mCheckSpeedTimer=new Timer(true);
	private String strLoginMode;
	AppLocationService appLocationService;
	
	/**
	 * dispatchMessage is overridden, so a message runs synchronously on the sender's thread
	 * instead of being queued. The car data is re-read from the store for each message.
	 */
	private Handler mMenuSelectHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg){
			ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
			WebServiceDO.CarDO cdo=store.getCarData();
			// msg.obj is the chosen car; a message with a null obj is ignored.
			if (msg.what==GlobalParams.HANDLER_KEY_CHANGE_CAR){
				if (msg.obj!=null){
					GlobalParams.IsAllWheelCorrectBroadcast=false;
					WebServiceDO.CarElementDO cdoElement=(WebServiceDO.CarElementDO) msg.obj;
					changeCarTypeFragment(cdoElement);
				}
			} else if (msg.what==GlobalParams.HANDLER_KEY_CHANGE_ADD){
				GlobalParams.IsAllWheelCorrectBroadcast=false;
				// The default name for a new car is the unit string plus the count plus one, so
				// with two cars stored it ends in "3".
				FragmentAdd fa=FragmentAdd.getInstance(getString(R.string.menu_car_auto_number_unit)+String.valueOf(cdo.ResponseData.CarList.size()+1));
				gotoSubmainFragment(fa);
			} else if (msg.what==GlobalParams.HANDLER_KEY_DELETE_CAR){
				((MenuListFragment) mMenuFrag).refreshCarList();
				// Clears the monitored car first; the first remaining car is then shown, or the
				// add screen opens when the list is empty.
				store.setMonitorCarData(null);
				if (cdo.ResponseData.CarList.size()>0){
					changeCarTypeFragment(cdo.ResponseData.CarList.get(0));
				} else {
					FragmentAdd fa=FragmentAdd.getInstance(getString(R.string.menu_car_auto_number_unit)+String.valueOf(cdo.ResponseData.CarList.size()+1));
					gotoSubmainFragment(fa);
				}
			}
		}
	};
	
	/**
	 * Registered only between onResume and onPause, so readings broadcast while the activity is
	 * paused never reach a fragment.
	 */
	private BroadcastReceiver mBroadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ScanDataDO sdo=new ScanDataDO();
				ScanDataDO.ElementDO tde=sdo.new ElementDO();
				tde.Major=intent.getStringExtra(ServiceScan.BROADCAST_DATA_MAJOR);
				// Float.parseFloat throws on a missing or non-numeric extra; the catch below then
				// drops the whole reading.
				tde.Temperature=Float.parseFloat(intent.getStringExtra(ServiceScan.BROADCAST_DATA_TEMPERATURE));
				tde.Pressure=Float.parseFloat(intent.getStringExtra(ServiceScan.BROADCAST_DATA_PRESSURE));
				// A missing time extra becomes 0 rather than failing.
				tde.TimeInMillion=intent.getLongExtra(ServiceScan.BROADCAST_DATA_TIME, 0);
				tde.IsLowBattery=intent.getBooleanExtra(ServiceScan.BROADCAST_DATA_BATTERY, false);
				tde.IsStatusError=intent.getBooleanExtra(ServiceScan.BROADCAST_DATA_STATUS_ERROR, false);
				Message msg=new Message();
				msg.obj=tde;
				msg.what=GlobalParams.HANDLER_DATA;
				// dispatchMessage runs the fragment's handler inline on the receiver's (main)
				// thread rather than posting it.
				if (mDataTransferHandler!=null) mDataTransferHandler.dispatchMessage(msg);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Portrait stays locked until GetCarHandler switches to sensor orientation after the car
        // list is handled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_fragment_main);

		setSlidingActionBarEnabled(true);		
		setCustomActionBarTitle("");
		
		Intent iData = getIntent();
		// The LoginMode extra is passed to the menu unchanged, including null when the extra is
		// absent.
		strLoginMode = iData.getStringExtra("LoginMode");
		((MenuListFragment) mMenuFrag).SetMode(strLoginMode);

		// Must follow the menu setup: on success it requests the car list, and GetCarHandler then
		// feeds that list into mMenuFrag.
		enableBluetooth();
		// Every back-stack change resets the action bar and re-notifies the visible fragment. An
		// empty back stack restores the menu icon and sliding; any entry shows the back icon and
		// locks the menu.
		getSupportFragmentManager().addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener() {
			@Override
		    public void onBackStackChanged() {
		    	System.gc();
		        setCustomActionBarTitle("");
		        setOther(null);
		        setBackEnable(true);
		        BaseFragment fragment= (BaseFragment) getFragment();
		        if (fragment!=null){
		        	fragment.setOnFragmentResume();
		        	ImageView iv= (ImageView) findViewById(R.id.ivHome);
		        	if (getSupportFragmentManager().getBackStackEntryCount()<1){
		        		mSlidingMenu.setSlidingEnabled(true);
		        		iv.setBackgroundResource(R.drawable.btnstyle_nav_menu);
		        	} else {
		        		mSlidingMenu.setSlidingEnabled(false);
		        		iv.setBackgroundResource(R.drawable.btnstyle_nav_back);
		        	}
		        	if (fragment instanceof FragmentWheel2 || fragment instanceof FragmentWheel3_1 || fragment instanceof FragmentWheel3_2 || fragment instanceof FragmentWheel4 ||
		        			fragment instanceof FragmentWheel6_1 || fragment instanceof FragmentWheel6_2 || fragment instanceof FragmentWheel38){
		        		setActionBarSpeedEnable(false);
		        	} else {
		        		setActionBarSpeedEnable(false);
		        	}
		        }
		    }
		});
		
		//初始化語音服務
		checkTextToSpeech();
	}
	
	@SuppressLint("MissingPermission")
	private void initialSpeed(){
		try {
			mLocationManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
			mCheckSpeedTimer.schedule(new CheckSpeedTask(), 0, 10000);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	//上傳全部車輛資訊
	public void uploadAllCarData(){
		// Does nothing until the car list has loaded. The whole ResponseData is sent as JSON with
		// the current time, and the menu list is refreshed whenever WebServiceFunc dispatches to
		// the handler.
		if (mCdoStore!=null){
			ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
			Calendar cal=Calendar.getInstance();
			Gson gson=new Gson();
			WebServiceFunc wsf=new WebServiceFunc();
			wsf.sendAllCarSetting(MainActivity.this, new Handler(){
				@Override
				public void dispatchMessage(Message msg){
					super.dispatchMessage(msg);
					refreshCarMenuList();
				}
			}, store.getEmail(), cal.getTimeInMillis(), "0", gson.toJson(mCdoStore.ResponseData));
		}
	}
	
	//更新車輛資訊
	public void updateCarData(WebServiceDO.CarElementDO cedo){
		try {
			// Removes the first car with the same CarId and then inserts the given car at index 0,
			// so it becomes first. For example, updating B in [A, B, C] gives [B', A, C], while a
			// new id is simply prepended. A null mCdoStore lands in the catch.
			for (int i=0; i<mCdoStore.ResponseData.CarList.size(); i++){
				if (mCdoStore.ResponseData.CarList.get(i).CarId.equals(cedo.CarId)) {
					mCdoStore.ResponseData.CarList.remove(i);
					break;
				}
			}
			mCdoStore.ResponseData.CarList.add(0, cedo);
			
			//儲存到web service
			uploadAllCarData();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	//改變顯示車輛資訊
	private void changeCarTypeFragment(WebServiceDO.CarElementDO cedo){
		// A null car opens the add screen, with the name ending in "1".
		if (cedo==null){
			FragmentAdd fa=FragmentAdd.getInstance(getString(R.string.menu_car_auto_number_unit)+"1");
			gotoSubmainFragment(fa);
			return;
		}
		// Removes stored scan data for this car id before it is shown, so earlier readings are not
		// displayed for it.
		clearScanData(cedo);
		ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
		store.setMonitorCarData(cedo);
		// Calls onFragmentKeyDown on the wheel fragment currently shown, the same dispatch as
		// removeFragmentCheckTimer.
		Fragment f= getFragment();
		if (f instanceof FragmentWheel2){
			((FragmentWheel2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel3_1){
			((FragmentWheel3_1) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel3_2){
			((FragmentWheel3_2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel4){
			((FragmentWheel4) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel6_1){
			((FragmentWheel6_1) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel6_2){
			((FragmentWheel6_2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel38){
			((FragmentWheel38) f).onFragmentKeyDown();
		}
		
		// Car types are matched by exact double equality against these seven values; any other
		// value, such as 5.0, leaves the current fragment in place.
		if (cedo.CarType==2.0){
			gotoSubmainFragment(FragmentWheel2.getInstance(cedo));
		} else if (cedo.CarType==3.1){
			gotoSubmainFragment(FragmentWheel3_1.getInstance(cedo));
		} else if (cedo.CarType==3.2){
			gotoSubmainFragment(FragmentWheel3_2.getInstance(cedo));
		} else if (cedo.CarType==4.0){
			gotoSubmainFragment(FragmentWheel4.getInstance(cedo));
		} else if (cedo.CarType==6.1){
			gotoSubmainFragment(FragmentWheel6_1.getInstance(cedo));
		} else if (cedo.CarType==6.2){
			gotoSubmainFragment(FragmentWheel6_2.getInstance(cedo));
		} else if (cedo.CarType==38.0){
			gotoSubmainFragment(FragmentWheel38.getInstance(cedo));
		}
	}
	
	private void clearScanData(WebServiceDO.CarElementDO cedo){
		ReadStoreManager store=ReadStoreManager.getInstance(this);
		store.removeScanData(cedo.CarId);
	}
	
	public void refreshCarMenuList(){
		((MenuListFragment) mMenuFrag).refreshCarList();
	}
	
	/**
	 * Hides the speed label and stops the current wheel fragment's checks before replacing it. The
	 * replace is not added to the back stack, and commitAllowingStateLoss lets it run even after
	 * state has been saved; it is skipped entirely once the activity is finishing.
	 */
	public void gotoSubmainFragment (Fragment fragment) {
		setActionBarSpeedEnable(false);
		removeFragmentCheckTimer();
		if (!isFinishing()){
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.flContent, fragment);
			transaction.commitAllowingStateLoss();
		}
	}
 
    /**
     * Only the seven wheel fragment classes react; any other fragment, or an empty container,
     * makes this a no-op.
     */
    public void removeFragmentCheckTimer(){
    	Fragment f= getFragment();
		if (f instanceof FragmentWheel2){
			((FragmentWheel2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel3_1){
			((FragmentWheel3_1) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel3_2){
			((FragmentWheel3_2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel4){
			((FragmentWheel4) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel6_1){
			((FragmentWheel6_1) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel6_2){
			((FragmentWheel6_2) f).onFragmentKeyDown();
		} else if (f instanceof FragmentWheel38){
			((FragmentWheel38) f).onFragmentKeyDown();
		}
    }
    
    @Override
    protected void onDestroy(){
    	ReadStoreManager store=ReadStoreManager.getInstance(this);
    	// Online, the list is stamped with the current time as DataVersion, stored and uploaded.
    	// Offline, it is only stored, which also writes back a null mCdoStore.
    	if (!store.getLoginMode().equals("offline")){
    		if (mCdoStore!=null && store.getCarData()!=null){
		    	Calendar cal=Calendar.getInstance();
		    	// GetCarHandler compares this DataVersion with the server's to decide which copy
		    	// wins.
		    	mCdoStore.ResponseData.DataVersion=cal.getTimeInMillis();
		    	store.setCarData(mCdoStore);
		    	Gson g=new Gson();
		    	WebServiceFunc w=new WebServiceFunc();
		    	w.sendAllCarSetting(this, null, store.getEmail(), cal.getTimeInMillis(), "0", g.toJson(store.getCarData().ResponseData));
    		}
    	} else {
    		store.setCarData(mCdoStore);
    	}
    	
    	// stop halts any current utterance before shutdown releases the engine.
    	if (mTts!=null){
    		//關閉文字轉換語音
    		mTts.stop();
    		mTts.shutdown();
    	}
    	
    	GlobalParams.IsAllWheelCorrectBroadcast=false;
    	if (mLocationManager!=null) mLocationManager.removeUpdates(mLocationListener);
    	if (mCheckSpeedTimer!=null) mCheckSpeedTimer.cancel();
    	super.onDestroy();
    }

    //使用文字轉換服務
    @SuppressLint("NewApi")
	public void speakMessage(Context c, String s){
    	// QUEUE_FLUSH discards anything still queued, so the newest message is spoken at once.
    	// From LOLLIPOP_MR1 onward, the four-argument form is used with a null utterance id.
    	if (mTts!=null){
	    	int version = Build.VERSION.SDK_INT;
	    	if (version >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				mTts.speak(s, TextToSpeech.QUEUE_FLUSH,  null, null);
		    } else {
		    	mTts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
		    }
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Re-notifies the visible fragment and starts listening for scan broadcasts; the receiver
        // is unregistered in onPause.
        BaseFragment fragment= (BaseFragment) getFragment();
    	if (fragment!=null) fragment.setOnFragmentResume();
    	registerReceiver(mBroadcastReceiver, new IntentFilter(ServiceScan.BROADCAST_ACTION));
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Pairs with the registration in onResume; unregistering a receiver that was not
    	// registered throws.
    	unregisterReceiver(mBroadcastReceiver);
    }
    
    @Override
    public void onStop(){
    	//儲存到web service
    	ReadStoreManager store=ReadStoreManager.getInstance(this);
    	// Same save-and-upload rule as onDestroy, so data is pushed every time the activity leaves
    	// the screen.
    	if (!store.getLoginMode().equals("offline")){
    		if (mCdoStore!=null && store.getCarData()!=null){
		    	Calendar cal=Calendar.getInstance();
		    	mCdoStore.ResponseData.DataVersion=cal.getTimeInMillis();
		    	store.setCarData(mCdoStore);
		    	Gson g=new Gson();
		    	WebServiceFunc w=new WebServiceFunc();
		    	w.sendAllCarSetting(this, null, store.getEmail(), cal.getTimeInMillis(), "0", g.toJson(store.getCarData().ResponseData));
    		}
    	} else {
    		store.setCarData(mCdoStore);
    	}

    	super.onStop();
    }

    public Handler getQrCodeDetectHandler(){
    	return null;
    }

    /**
     * Handles getCarList responses, where msg.obj carries the server's CarDO or null. Online, when
     * stored data exists, the copy with the larger DataVersion wins: local 1000 against server
     * 1200 stores the server copy, while local 1500 against server 1200 keeps local and uploads
     * it. Offline, the server copy is ignored whenever stored data exists.
     */
    private class GetCarHandler extends Handler{
		public GetCarHandler(){
			
		}
		@Override
		public void dispatchMessage(Message msg){
			// The base dispatch still runs any callback or handleMessage before the reconciliation
			// below.
			super.dispatchMessage(msg);
			
			ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
			if (msg.obj!=null){
				WebServiceDO.CarDO temp= (WebServiceDO.CarDO) msg.obj;
				WebServiceDO.CarDO cdo= store.getCarData();
				if (cdo!=null){
					Gson g=new Gson();
			    	if (!store.getLoginMode().equals("offline")){
						if (cdo.ResponseData.DataVersion<=temp.ResponseData.DataVersion){
							store.setCarData(temp);
						} else {
							Calendar cal=Calendar.getInstance();
							WebServiceFunc w=new WebServiceFunc();
							w.sendAllCarSetting(MainActivity.this, null, store.getEmail(), cal.getTimeInMillis(), "0", g.toJson(cdo.ResponseData));
						}
			    	}
				} else {
					// With nothing stored yet, the server copy is taken regardless of login mode.
					store.setCarData(temp);
				}
				
				// Reads the list back from the store so mCdoStore matches whichever copy won. The
				// menu gets the list before the first car is shown, and the selection handler is
				// attached last.
				mCdoStore=store.getCarData();
				((MenuListFragment) mMenuFrag).setCarData(mCdoStore);
				if (mCdoStore.ResponseData.CarList.size()>0){
					changeCarTypeFragment(mCdoStore.ResponseData.CarList.get(0));
				} else {
					changeCarTypeFragment(null);
				}
				((MenuListFragment) mMenuFrag).setMenuCarSelectHandler(mMenuSelectHandler);
			} else {
				// No server list arrived, so the stored list, if any, drives the screen.
				mCdoStore=store.getCarData();
				if (mCdoStore!=null){
					((MenuListFragment) mMenuFrag).setCarData(mCdoStore);
					if (mCdoStore.ResponseData.CarList.size()>0){
						changeCarTypeFragment(mCdoStore.ResponseData.CarList.get(0));
					} else {
						changeCarTypeFragment(null);
					}
					((MenuListFragment) mMenuFrag).setMenuCarSelectHandler(mMenuSelectHandler);
				} else {
					// No list from the service and none stored: start from an empty one.
					WebServiceDO.CarDO empty=new WebServiceDO().new CarDO();
					empty.ResponseData=empty.new CarSubDO();
					store.setCarData(empty);
					mCdoStore=store.getCarData();
					((MenuListFragment) mMenuFrag).setCarData(mCdoStore);
					changeCarTypeFragment(null);
					((MenuListFragment) mMenuFrag).setMenuCarSelectHandler(mMenuSelectHandler);
				}
			}

			// Unlocks rotation only after a car list has been handled, whichever branch ran.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
    }
    
    /**
     * Fragments call this to receive scan readings; passing null stops delivery.
     */
    public void setDataTransferHandler (Handler h){
    	mDataTransferHandler=h;
    }

    /**
     * When Bluetooth is off, a dialog appears whose dismissal finishes the activity and exits the
     * process. A RuntimeException from the availability check shows a separate dialog with the
     * same exit. Otherwise, background scanning starts, the car list is requested for the stored
     * email with 0, and the record alarm is scheduled with the stored interval.
     */
    public void enableBluetooth(){
        try{
            boolean status=BeaconManager.getInstanceForApplication(this).checkAvailability();
            if (!status){
            	//提示尚未啟動藍芽裝置
            	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            	dialogBuilder.setTitle(R.string.bluetooth_not_enable_title);
            	dialogBuilder.setMessage(R.string.bluetooth_not_enable_message);
            	dialogBuilder.setPositiveButton(android.R.string.ok, null);
            	dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            		@Override
            		public void onDismiss(DialogInterface dialog) {
            			finish();
            			System.exit(0);
            		}
            	});
            	dialogBuilder.show();
            } else {
        		beaconUtill=new BeaconServiceUtility(this);
        		beaconUtill.startBackgroundScan();
        		
        		ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
        		WebServiceFunc wsf=new WebServiceFunc();
        		wsf.getCarList(MainActivity.this, new GetCarHandler(), store.getEmail(), 0);
        		
        		SetAlarm sa=new SetAlarm(MainActivity.this);
        		sa.checkAlarmSchedule(store.getRecordIntervalTime());
            }
        }
        catch (RuntimeException e){
        	//提示手機尚未支援藍芽功能
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        	dialogBuilder.setTitle(R.string.ble_not_enable_title);
        	dialogBuilder.setMessage(R.string.ble_not_enable_message);
        	dialogBuilder.setPositiveButton(android.R.string.ok, null);
        	dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
        		@Override
        		public void onDismiss(DialogInterface dialog) {
        			finish();
        			System.exit(0);
        		}
        	});
        	dialogBuilder.show();
        }
    }
    
    public void enableLocation(){
    	// Prompts only when the network provider returns no location. Both buttons finish the
    	// activity and end the process, the settings button after opening location settings.
    	Location currentLocation = appLocationService.getLocation(LocationManager.NETWORK_PROVIDER);
		if (currentLocation == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
		    // 設定對話視窗標題
		    builder.setTitle(android.R.string.dialog_alert_title);
		    // 設定對話視窗訊息
		    builder.setMessage(R.string.network_settings);
		    // 新增確認按鈕
		    builder.setPositiveButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		           Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		           startActivity(intent);
		           finish();
		           System.exit(0);
		        }
		    });
		    // 新增取消按鈕
		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		           dialog.cancel();
		           finish();
		 	       System.exit(0);
		        }
		    });
		    // 顯示對話視窗
		    builder.show();
		}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The fragment's setOnKeyDownEvent returns true to consume the key; false falls back to
    	// default handling. With no fragment present, every key is consumed.
    	BaseFragment bf=(BaseFragment) getFragment();
    	if (bf!=null) {
    		if (!bf.setOnKeyDownEvent()){
    			return super.onKeyDown(keyCode, event);
    		}
    	}
    	return true;
    }
    
    private Fragment getFragment(){
		// May return null before the first replace; callers cast the result to BaseFragment, which
		// throws if the fragment is not one.
		return getSupportFragmentManager().findFragmentById(R.id.flContent);
    }
    
    public void setOther(View.OnClickListener click){
    	setCustomActionBarOther(click);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// The TTS check result is not inspected; the engine is created whatever resultCode is
    	// returned.
    	if (requestCode==REQUEST_TTS_CHECK){
    		//建立文字轉換語音物件
    		enableTts();
    	} else {
	    	FragmentManager fm = getSupportFragmentManager();
	    	BaseFragment f = (BaseFragment) fm.findFragmentById(R.id.flContent);
	    	if (f!=null) {
	    		f.onActivityResult(requestCode, resultCode, data);
	    	}
    	}
    }
    
    /**
     * Re-fetches the list through the same GetCarHandler reconciliation that runs at startup.
     */
    public void refreshCarListWS(){
		ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
		WebServiceFunc wsf=new WebServiceFunc();
		wsf.getCarList(MainActivity.this, new GetCarHandler(), store.getEmail(), 0);
    }
    
    private void enableTts(){
    	// Creates the engine only once. onInit runs asynchronously, and speakMessage stays silent
    	// until mTts is assigned.
    	if (mTts==null){
	    	mTts = new TextToSpeech(MainActivity.this, new TextToSpeech.OnInitListener() {
	    		@Override
	    		public void onInit(int status) {
	    			if(status == TextToSpeech.SUCCESS){
	   			   	// US English is the default; a "zh" device locale switches to Taiwan Chinese
	   			   	// and "en" to generic English. Missing or unsupported language data is only
	   			   	// logged.
	   			   	int result = mTts.setLanguage(Locale.US);
	   			   	if (Locale.getDefault().getLanguage().equals("zh")) result=mTts.setLanguage(Locale.TAIWAN);
	   			   	if (Locale.getDefault().getLanguage().equals("en")) result=mTts.setLanguage(Locale.ENGLISH);
	   			   	if (result==TextToSpeech.LANG_MISSING_DATA
	   			      	|| result==TextToSpeech.LANG_NOT_SUPPORTED){
	   			    	Log.e("error", "This Language is not supported");
	   			   	}
	    			}
	    			else {
	    				Log.e("error", "Initilization Failed!");
	    			}
	    		}
	    	});
    	}
    }
    
    private void checkTextToSpeech(){
    	Intent checkIntent = new Intent();
    	checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
    	// The answer comes back through onActivityResult with REQUEST_TTS_CHECK.
    	startActivityForResult(checkIntent, REQUEST_TTS_CHECK);
    }
    
    public void addCarToList(WebServiceDO.CarElementDO cedo){
    	ReadStoreManager store=ReadStoreManager.getInstance(MainActivity.this);
    	Gson g= new Gson();
    	g.toJson(cedo);
    	// The car is added to the store first; updateCarData then moves it to the front of
    	// mCdoStore and uploads the whole list.
    	store.addCarData(cedo);
    	
    	//儲存到web service
    	updateCarData(cedo);
    }
    
    public void setBackEnable(boolean enable){
    	setActionBarHomeEnable(enable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {	
        super.onConfigurationChanged(newConfig);
        // Lets the visible fragment relayout for the new configuration before the menu content is
        // rebuilt.
        BaseFragment bf=(BaseFragment) getFragment();
        if (bf!=null) bf.changeScreenOrentation(newConfig);
        setMenuContent();
    }

    public void setActionBarSpeed(String speed){
		// Requires a custom action-bar view containing tvSpeed; otherwise the lookup below throws.
		ActionBar ab= getActionBar();
		View cv= ab.getCustomView();
		TextView tv= (TextView) cv.findViewById(R.id.tvSpeed);
		tv.setText(speed);
    }
    
    public void setActionBarSpeedEnable(boolean enable){
    	ActionBar ab= getActionBar();
    	View cv= ab.getCustomView();
    	TextView tv= (TextView) cv.findViewById(R.id.tvSpeed);
    	if (enable) {
    		tv.setVisibility(View.VISIBLE);
    	} else {
    		// INVISIBLE hides the label but keeps its space in the action bar.
    		tv.setVisibility(View.INVISIBLE);
    	}
    }
    
	private LocationListener mLocationListener= new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			location.getLatitude();
			if (location.hasSpeed()){
				// m/s -> km/h
				float speed= location.getSpeed() * 60.0F * 60.0F / 1000.0F;
				setActionBarSpeed("(" + String.valueOf((int) speed) + " km/h)");
			} else {
				// A fix without speed data is shown as 0 km/h.
				setActionBarSpeed("(0 km/h)");
			}
			// Tells CheckSpeedTask that a fix arrived during this period.
			mSpeedGet=true;
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) {}
	};
	
	/**
	 * Runs on the timer thread. If no fix arrived since the last run, the label is reset to 0 on
	 * the UI thread; otherwise only the flag is cleared, so one fix keeps the shown speed for up
	 * to one more period.
	 */
	public class CheckSpeedTask extends TimerTask{
		@Override
		public void run(){
			if (!mSpeedGet){
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						setActionBarSpeed("(0 km/h)");
					}
				});
			} else {
				mSpeedGet=false;
			}
		}
	}
}
