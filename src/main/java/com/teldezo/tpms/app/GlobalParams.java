/*
 * Holds app-wide values as statics on the Application class: web service endpoints built on one
 * host, default alarm thresholds, wheel counts, bundle keys, handler message codes, fixed
 * identifiers and a wheel error enum. Most are constants. A few screen and state fields are
 * mutable statics that are assigned elsewhere.
 */
package com.teldezo.tpms.app;

import android.app.Application;

public class GlobalParams extends Application {

	// The web service's base address; the system property tpms.service.host points it elsewhere.
	public static final String SERVICE_HOST = System.getProperty("tpms.service.host", "http://203.0.113.10");

	/**
	 * Each URL is built once, when the class initializes, from SERVICE_HOST plus a fixed path, so
	 * setting the property after first use does not change them.
	 */
	public static final String URL_ALL_CAR_SETTING = SERVICE_HOST + "/TPMS/Service/AllCarSetting";
	public static final String URL_CAR_LIST = SERVICE_HOST + "/TPMS/Service/CarList";
	public static final String URL_CAR_SETTING = SERVICE_HOST + "/TPMS/Service/CarSetting";
	public static final String URL_MEMBER_LOGIN = SERVICE_HOST + "/TPMS/Service/MemberLogin";
	public static final String URL_MEMBER_REGISTER = SERVICE_HOST + "/TPMS/Service/MemberRegister";
	public static final String URL_MEMBER_RESET_PASSWORD = SERVICE_HOST + "/TPMS/Service/MemberResetPassword";
	public static final String URL_UPLOAD_IMAGE = SERVICE_HOST + "/TPMS/Service/UploadImage";

	public static final int LANGUAGE_TYPE = 0;
	
	/**
	 * These defaults are applied by the settings screen's restore button; a temperature of 80
	 * corresponds to seek bar progress 100 there.
	 */
	public static final float DEFAULT_MAX_PRESSURE = 300F;
	public static final float DEFAULT_MIN_PRESSURE = 180F;
	public static final int DEFAULT_TEMP = 80;

	/**
	 * The two 3-wheel constants share a value, and so do the two 6-wheel ones, so comparing by
	 * value cannot tell the paired layouts apart.
	 */
	public static final int WHEEL_COUNT_3_1 = 3;
	public static final int WHEEL_COUNT_3_2 = 3;
	public static final int WHEEL_COUNT_4 = 4;
	public static final int WHEEL_COUNT_2 = 2;
	public static final int WHEEL_COUNT_6_1 = 6;
	public static final int WHEEL_COUNT_6_2 = 6;

	public static final String FORMAT_VERSION = "0x01";

	/**
	 * Mutable statics that hold 0 until they are assigned.
	 */
	public static float SCREEN_RATIO;
	public static int SCREEN_WIDTH, SCREEN_HEIGHT;

	public static final String BUNDLE_CAR_NUM = "BUNDLE_CAR_NUM";
	public static final String BUNDLE_CAR_DO = "BUNDLE_CAR_DO";
	public static final String BUNDLE_CAR_ELEMENT_DO = "BUNDLE_CAR_ELEMENT_DO";
	public static final String BUNDLE_DECODE_RESULT = "BUNDLE_DECODE_RESULT";
	public static final String BUNDLE_DETECT_TYPE = "BUNDLE_DETECT_TYPE";

	public static int HANDLER_DATA = 1;
	/**
	 * The handler keys 1 to 4 are distinct from each other; HANDLER_DATA is not final and starts
	 * at 1.
	 */
	public static final int HANDLER_KEY_CHANGE_CAR = 1;
	public static final int HANDLER_KEY_CHANGE_ADD = 2;
	public static final int HANDLER_KEY_CHANGE_LOGOUT = 3;
	
	public static final int HANDLER_KEY_DELETE_CAR = 4;

	public static final String Illustration_ID = "d5a453ea-7904-45e0-8624-1c56a9a73ce6";
	public static final String Illustration_QR = "0100391a-8b8e-4a35-b40b-9c93b4eb5db3";
	public static final String Illustration_1 = "f8180c83-3ee8-4e73-982c-1c85e4393990";
	public static final String Illustration_2 = "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0";
	public static final String Illustration_3 = "cae31454-8493-4116-bb62-a648907e74ee";
	public static final String Illustration_4 = "9846aadc-89ef-4ab6-b70f-f9be7897ce02";

	public static final int ACTIVITY_RESULT_DECODE = 1;
	/**
	 * Shared mutable flag that starts false and is changed elsewhere through the class.
	 */
	public static boolean IsAllWheelCorrectBroadcast = false;

	public enum WHEEL_ERROR_TYPE {
		DEFAULT_ERROR, BATTERY_ERROR, PREASURE_ERROR, TEMPATURE_ERROR, DECOMPRESSION_ERROR, ALL_TIRE_CORRECT
	};
}
