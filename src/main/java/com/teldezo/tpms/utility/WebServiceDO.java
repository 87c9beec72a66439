/*
 * Holds the request descriptor and the data objects parsed from JSON responses. Every class is a
 * non-static inner class, so creating one needs an outer WebServiceDO instance. Responses share
 * ResponseCode and Message from BaseDO and carry a typed ResponseData. CarElementDO carries unit
 * codes and limits read by UnitConverter, and a TireList edited by SensorSettingUtility.
 */
package com.teldezo.tpms.utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * WebServiceDataObject
 */
public class WebServiceDO implements Serializable{

    /**
     * parser_None matches no case in WebServiceConnect, so its Message has no obj.
     */
    public enum PARSER_TYPE{
        parser_Member_Login ,
        parser_Car_List ,
        parser_Car_Setting ,
        parser_Upload_Image,
        parser_Member_Reset_Password,
        parser_Member_Register,
        parser_All_Car_Setting,
        parser_None
    }

    public class WebServiceFuncDO{
        public String  FuncName ;
        public String  WebServiceUrl ;
        public PARSER_TYPE ParserType ;
        /**
         * 0 sends through HttpWebRequest. Any other value posts with DefaultHttpClient and reads
         * the body as UTF-8.
         */
        public int     WebServiceMethod    =   0 ;
        /**
         * Starts non-null, so a form body is always attached unless this is set to null.
         */
        public List<NameValuePair> lstParams   =   new ArrayList<NameValuePair>() ;
    }

    public class BaseDO implements Serializable{
        public int ResponseCode ;
        public String Message ;
    }

    public class CarDO extends BaseDO implements Serializable{
        public CarSubDO ResponseData ;
        public class CarSubDO implements Serializable{
            public List<CarElementDO> CarList   =   new ArrayList<CarElementDO>() ;
            public long             DataVersion ;
        }
    }

    public class CarElementDO implements Serializable{
        public String CarId ;
        public double CarType ;
        public String Marque ;
        public String Brand ;
        public String Ring ;
        /**
         * 1 means Celsius or kPa, as stored. Temperature 2 is Fahrenheit. Pressure 2 is psi, 3 bar
         * and 4 kg/cm².
         */
        public int     TemperatureUnit  =   1 ;
        public int     TirePressureUnit =   1 ;

        /**
         * 胎壓警示狀態
         */
        public boolean AlertStatus  =   false ;

        /**
         * 前輪最小胎壓(KPA)
         * 前輪最大胎壓(KPA)
         * 前輪冷溫
         * 後輪最小胎壓(KPA)
         * 後輪最大胎壓(KPA)
         * 後輪冷溫
         */
        public float FrontTireMinPressure   =   180 ;
        /**
         * Limits are kept in kPa, the base unit UnitConverter converts from.
         */
        public float FrontTireMaxPressure   =   300 ;
        public float FrontTemperature       =   80 ;
        public float RearTireMinPressure    =   180 ;
        public float RearTireMaxPressure    =   300 ;
        public float RearTemperature        =   80 ;

        /**
         * 綁定的Device ID
         */
        public String DeviceId ;

        /**
         * 車輛設定照片名稱
         */
        public String Picture ;

        /**
         * 輪胎設定
         */
        public List<TireElementDO> TireList =   new ArrayList<TireElementDO>() ;
    }

    /**
     * Location is 1-based: SensorSettingUtility shows Location n in slot index n-1.
     */
    public class TireElementDO implements Serializable{
        /**
         * Compared case-sensitively with upper-cased display text, and written upper-cased by
         * setDetectResult.
         */
        public String SerialNumber  ;

        /**
         * 位置
         */
        public int    Location      ;

        /**
         * 類型
         */
        public int    TireType      =   1;

        /**
         * 新增一個輪胎資訊,最後傳入時間
         */
        public long   TimeInMillion    ;

        /**
         * 狀態是否正常
         */
        public boolean IsStatusNormal   =   false ;
    }

    public class LoginDO extends BaseDO implements Serializable{
        public LoginSubDO ResponseData ;
        public class LoginSubDO{
            /**
             * 登入的Token
             */
            public String Token ;

            /**
             * 後端Server辦別註冊的註冊ID
             */
            public String MemberId ;

            /**
             * 登入者E-Mail
             */
            public String Email ;

            /**
             * 登入狀態
             */
            public int    LoginStatus ;
        }
    }

    public class SubmitDO extends BaseDO implements Serializable{
        public SubmitSubDO ResponseData ;
        public class SubmitSubDO implements Serializable{
            /**
             * 註冊後的狀態值
             */
            public int    RegisterStatus ;
        }
    }

}
