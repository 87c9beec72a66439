/*
 * Keeps login details, car lists, monitored-car state, voice alarm texts, per-sensor scan readings
 * and a scan counter in the app's default SharedPreferences, behind a lazily created singleton.
 * Objects are stored as Gson JSON strings and read back through WebserviceParser or Gson. Most
 * car-related methods first read the Login_Mode entry and use the OffLine_ key when it equals
 * "offline", otherwise the online key, so online and offline data are stored side by side.
 * getInstance must run before any other method, because it is what assigns the shared preferences.
 */
package com.teldezo.tpms.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teldezo.tpms.data.ScanDataDO;
import com.google.gson.Gson;

import java.util.Calendar;

public class ReadStoreManager {

    private static final String MEMBER_ID = "MEMBER_ID";
    private static final String Login_Mode = "Login_Mode";
    private static final String OffLine_CAR_DATA = "OffLine_CAR_DATA";
    private static final String MEMBER_TOKEN = "MEMBER_TOKEN";
    private static final String MEMBER_EMAIL = "MEMBER_EMAIL";
    private static final String CAR_DATA = "CAR_DATA";
    private static final String MONITOR_CAR_DATA = "MONITOR_CAR_DATA";
    private static final String OffLine_MONITOR_CAR_DATA = "OffLine_MONITOR_CAR_DATA";
    private static final String RECORD_INTERVAL = "RECORD_INTERVAL";
    private static final String OffLine_RECORD_INTERVAL = "OffLineRECORD_INTERVAL";

    private static final String SCAN_DATA = "SCAN_DATA";
    private static final String SCAN_TIMER = "SCAN_TIMER";
    private static final String SCAN_DATA_KEY = "SCAN_DATA_KEY";
    private static final String OffLine_SCAN_DATA = "OffLine_SCAN_DATA";
    private static final String OffLine_SCAN_TIMER = "OffLine_SCAN_TIMER";
    private static final String OffLine_SCAN_DATA_KEY = "OffLine_SCAN_DATA_KEY";

    /**
     * Assigned only on the first getInstance call; every accessor below reads and writes through
     * it.
     */
    private static SharedPreferences mLoginStatusPrefs;

    private static ReadStoreManager instance;

    private static Gson gson = new Gson();

    /**
     * Only the first call's context opens the preferences, and later calls return the same
     * instance and ignore their context. synchronized keeps two threads from creating two
     * instances.
     */
    public synchronized static ReadStoreManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReadStoreManager();
            mLoginStatusPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public String getMemberId() {
        return mLoginStatusPrefs.getString(MEMBER_ID, null);
    }

    /**
     * Like the other setters here, this clears the key and commits, then writes the new value and
     * commits again, so the value is saved synchronously before the method returns.
     */
    public void setMemberId(String MemberId) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(MEMBER_ID);
        editor.commit();
        editor.putString(MEMBER_ID, MemberId);
        editor.commit();
    }

    public String getLoginMode() {
        return mLoginStatusPrefs.getString(Login_Mode, "");
    }

    public void setLoginMode(String LoginMode) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(Login_Mode);
        editor.commit();
        editor.putString(Login_Mode, LoginMode);
        editor.commit();
    }
    public String getMemberToken() {
        return mLoginStatusPrefs.getString(MEMBER_TOKEN, null);
    }

    public void setMemberToken(String memberToken) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(MEMBER_TOKEN);
        editor.commit();
        editor.putString(MEMBER_TOKEN, memberToken);
        editor.commit();
    }

    public String getEmail() {
        return mLoginStatusPrefs.getString(MEMBER_EMAIL, null);
    }

    public void setEmail(String email) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(MEMBER_EMAIL);
        editor.commit();
        editor.putString(MEMBER_EMAIL, email);
        editor.commit();
    }

    /**
     * Serializes the whole car list and writes it to OffLine_CAR_DATA when the login mode is
     * "offline", otherwise to CAR_DATA. setOffLineCarData below writes the offline key whatever
     * the mode.
     */
    public void setCarData(WebServiceDO.CarDO carDO) {
        if (gson == null)
            gson = new Gson();
        String json = gson.toJson(carDO);
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();

        if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
            editor.remove(OffLine_CAR_DATA);
            editor.commit();
            editor.putString(OffLine_CAR_DATA, json);
            editor.commit();
        } else {
            editor.remove(CAR_DATA);
            editor.commit();
            editor.putString(CAR_DATA, json);
            editor.commit();
        }
    }

    public void setOffLineCarData(WebServiceDO.CarDO carDO) {
        if (gson == null)
            gson = new Gson();
        String json = gson.toJson(carDO);
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(OffLine_CAR_DATA);
        editor.commit();
        editor.putString(OffLine_CAR_DATA, json);
        editor.commit();
    }

    /**
     * The interval is kept separately for offline and online modes, and getRecordIntervalTime
     * returns 120 for a mode that has none stored.
     */
    public void setRecordIntervalTime(int intervalTime) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
            editor.remove(OffLine_RECORD_INTERVAL);
            editor.commit();
            editor.putInt(OffLine_RECORD_INTERVAL, intervalTime);
            editor.commit();
        } else {
            editor.remove(RECORD_INTERVAL);
            editor.commit();
            editor.putInt(RECORD_INTERVAL, intervalTime);
            editor.commit();
        }
    }

    public int getRecordIntervalTime() {
        if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
            return mLoginStatusPrefs.getInt(OffLine_RECORD_INTERVAL, 120);
        } else {
            return mLoginStatusPrefs.getInt(RECORD_INTERVAL, 120);
        }
    }

    /**
     * Appends one car to the current mode's stored list. The stored JSON is parsed, the car is
     * added, DataVersion is set to the current time in milliseconds, and setCarData writes the
     * list back under the same mode's key. Any exception is printed and swallowed, and because
     * setCarData runs last, a failure before it leaves the stored list unchanged.
     */
    public void addCarData(WebServiceDO.CarElementDO carDO) {
        try {
            gson.toJson(carDO);
            WebServiceDO.CarDO backupCarDO = null;
            if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
                String carDataJson = mLoginStatusPrefs.getString(OffLine_CAR_DATA, null);
                backupCarDO = new WebserviceParser().parserCarList(carDataJson);
                backupCarDO.ResponseData.CarList.add(carDO);
                Calendar dataVersionCal = Calendar.getInstance();
                backupCarDO.ResponseData.DataVersion = dataVersionCal.getTimeInMillis();
                setCarData(backupCarDO);
            } else {
                String carDataJson = mLoginStatusPrefs.getString(CAR_DATA, null);
                backupCarDO = new WebserviceParser().parserCarList(carDataJson);
                backupCarDO.ResponseData.CarList.add(carDO);
                Calendar dataVersionCal = Calendar.getInstance();
                backupCarDO.ResponseData.DataVersion = dataVersionCal.getTimeInMillis();
                setCarData(backupCarDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed car list for the current mode, or null if reading or parsing throws.
     */
    public WebServiceDO.CarDO getCarData() {
        try {
            String carDataJson;
            if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
                carDataJson = mLoginStatusPrefs.getString(OffLine_CAR_DATA, null);
            } else {
                carDataJson = mLoginStatusPrefs.getString(CAR_DATA, null);
            }
            WebServiceDO.CarDO backupCarDO = new WebserviceParser().parserCarList(carDataJson);
            return backupCarDO;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public WebServiceDO.CarDO getOffLineCarData() {
        try {
            String carDataJson = mLoginStatusPrefs.getString(OffLine_CAR_DATA, null);

            WebServiceDO.CarDO backupCarDO = new WebserviceParser().parserCarList(carDataJson);
            return backupCarDO;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 1 when the stored offline car list holds at least one car. It returns 0 when the
     * list is empty or anything throws, so the result works as a yes/no flag and not as a count.
     */
    public int GetOffCarCount() {

        try {
            String carDataJson = mLoginStatusPrefs.getString(OffLine_CAR_DATA, null);
            WebServiceDO.CarDO backupCarDO = new WebserviceParser().parserCarList(carDataJson);
            if (backupCarDO.ResponseData.CarList.size() > 0) {
                return 1;
            } else {
                return 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes the member identity and the online car and monitored-car entries. Offline data,
     * login mode, intervals, voice hints and scan data stay in place.
     */
    public void clearData() {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(MEMBER_ID);
        editor.remove(MEMBER_TOKEN);
        editor.remove(MEMBER_EMAIL);
        editor.remove(CAR_DATA);
        editor.remove(MONITOR_CAR_DATA);
        editor.commit();
    }

    /**
     * Only the member identity keys are removed, so the offline car and monitor data survive this
     * call.
     */
    public void clearOffLineData() {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(MEMBER_ID);
        editor.remove(MEMBER_TOKEN);
        editor.remove(MEMBER_EMAIL);
        editor.commit();
    }

    /**
     * Voice texts are stored under the key with an "Alarm-" prefix, so key "3" becomes "Alarm-3".
     * The prefix keeps them apart from the fixed keys.
     */
    public void setVoiceHint(String key, String text) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove("Alarm-" + key);
        editor.commit();
        editor.putString("Alarm-" + key, text);
        editor.commit();
    }

    public String getVoice(String key) {
        return mLoginStatusPrefs.getString("Alarm-" + key, null);
    }

    /**
     * Resets IsStatusNormal and TimeInMillion on every tire of the passed object itself before
     * serializing. The caller's object is therefore changed, and the stored copy starts with no
     * status and no reception time. A null argument skips the reset and is stored as Gson's "null"
     * JSON.
     */
    public void setMonitorCarData(WebServiceDO.CarElementDO carElementDO) {
        if (carElementDO != null) {
            for (WebServiceDO.TireElementDO tire : carElementDO.TireList) {
                tire.IsStatusNormal = false;
                tire.TimeInMillion = 0;
            }
        }
        String json = gson.toJson(carElementDO);
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
            editor.remove(OffLine_MONITOR_CAR_DATA);
            editor.commit();
            editor.putString(OffLine_MONITOR_CAR_DATA, json);
            editor.commit();
        } else {
            editor.remove(MONITOR_CAR_DATA);
            editor.commit();
            editor.putString(MONITOR_CAR_DATA, json);
            editor.commit();
        }
    }

    public WebServiceDO.CarElementDO getMonitorCarData() {
        try {
            if (mLoginStatusPrefs.getString(Login_Mode, null).equals("offline")) {
                String carDataJson = mLoginStatusPrefs.getString(OffLine_MONITOR_CAR_DATA, null);
                WebServiceDO.CarElementDO backupCarDO = new WebserviceParser().parserCarElement(carDataJson);
                return backupCarDO;
            } else {
                String carDataJson = mLoginStatusPrefs.getString(MONITOR_CAR_DATA, null);
                WebServiceDO.CarElementDO backupCarDO = new WebserviceParser().parserCarElement(carDataJson);
                return backupCarDO;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Marks any caller-chosen key as true. getIllustrationStatus reports false for a key that was
     * never set.
     */
    public void setIllustrationEnable(String key) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }


    public boolean getIllustrationStatus(String key) {
        if (mLoginStatusPrefs == null)
            return false;
        return mLoginStatusPrefs.getBoolean(key, false);
    }

    /**
     * Each sensor reading is stored with its Major value as the key, in the same preferences as
     * the fixed keys, so a later reading for the same Major replaces the earlier one. A null
     * element is ignored.
     */
    public void setScanData(ScanDataDO.ElementDO edo) {
        if (gson == null) gson = new Gson();
        if (edo == null) return;

        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.putString(edo.Major, gson.toJson(edo));
        editor.commit();
    }

    /**
     * Returns null when nothing is stored under the given Major.
     */
    public ScanDataDO.ElementDO getScanData(String major) {
        String json = mLoginStatusPrefs.getString(major, null);
        if (json != null) {
            ScanDataDO.ElementDO edo = gson.fromJson(json, ScanDataDO.ElementDO.class);
            return edo;
        }
        return null;
    }

    public void removeScanData(String major) {
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        editor.remove(major);
        editor.commit();
    }

    /**
     * Reads the counter that setScanTimer advances; it is 0 until first set.
     */
    public int getScanTimer() {
        int lastTime = mLoginStatusPrefs.getInt(SCAN_TIMER, 0);
        return lastTime;
    }

    /**
     * Adds 300 to the stored counter, wraps to 0 once the sum exceeds 2000, then stores and
     * returns the result. Starting from 0 the sequence is 300, 600, ... 1800, then 1800 + 300 =
     * 2100 > 2000 gives 0, so the counter cycles every seven calls.
     */
    public int setScanTimer() {
        int lastTime = mLoginStatusPrefs.getInt(SCAN_TIMER, 0);
        int currentTime = lastTime + 300;
        SharedPreferences.Editor editor = mLoginStatusPrefs.edit();
        if (currentTime > 2000) {
            currentTime = 0;
        }
        editor.putInt(SCAN_TIMER, currentTime);
        editor.commit();
        return currentTime;
    }

}
