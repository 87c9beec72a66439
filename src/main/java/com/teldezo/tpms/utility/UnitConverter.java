/*
 * Converts values kept in Celsius and kPa into the units chosen in a CarElementDO, rounding
 * half-up with BigDecimal. Variants return a float, a string, or a string with a unit suffix. Some
 * variants then cut the result to an integer. An unknown unit code returns the input unchanged
 * with no suffix.
 */
package com.teldezo.tpms.utility;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 單位轉換物件
 */
public class UnitConverter {

    /**
     * 取得目標的溫度單位下的目前設定值,轉換後的
     * @param cedo
     * @param fCurrentTempValue
     * @return
     */
    public static float toTargetTemperatureUnit(WebServiceDO.CarElementDO cedo,float fCurrentTempValue){
        DecimalFormat dfFormat = new DecimalFormat("#.#");
        switch (cedo.TemperatureUnit){
            case 1 : //攝氏
                // new BigDecimal(float) holds the exact binary value, so rounding acts on it
                // rather than on the decimal literal. For unit 2, 25 becomes 25×9/5+32 = 77.0.
                return new BigDecimal(fCurrentTempValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() ;
            case 2 : //華式
                return new BigDecimal(((fCurrentTempValue * 9 / 5) + 32)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            default :
                return fCurrentTempValue ;
        }
    }

    public static String toTargetTemperatureUnitString(WebServiceDO.CarElementDO cedo,float fCurrentTempValue){
        switch (cedo.TemperatureUnit){
            case 1 : //攝氏
                // Rounds to one place, then intValue drops the fraction: 36.96 gives 37.0 and then
                // 37, while 36.94 gives 36.9 and then 36.
                return String.valueOf(new BigDecimal(fCurrentTempValue).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) ;
            case 2 : //華式
                return String.valueOf(new BigDecimal(((fCurrentTempValue * 9 / 5) + 32)).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) ;
            default :
                return String.valueOf(fCurrentTempValue) ;
        }
    }

    public static String toTargetTemperatureUnitStringWithUnit(WebServiceDO.CarElementDO cedo,float fCurrentTempValue){
        switch (cedo.TemperatureUnit){
            case 1 : //攝氏
                // Keeps one decimal and adds a space, a ring character and C or F.
                return String.valueOf(new BigDecimal(fCurrentTempValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " \u02daC" ;
            case 2 : //華式
                return String.valueOf(new BigDecimal(((fCurrentTempValue * 9 / 5) + 32)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) + " \u02daF" ;
            default :
                return String.valueOf(fCurrentTempValue) ;
        }
    }

    /**
     * Same truncation as toTargetTemperatureUnitString, with the unit suffix added.
     */
    public static String toSettingTargetTemperatureUnitStringWithUnit(WebServiceDO.CarElementDO cedo,float fCurrentTempValue){
        switch (cedo.TemperatureUnit){
            case 1 : //攝氏
                return String.valueOf(new BigDecimal(fCurrentTempValue).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) + " \u02daC" ;
            case 2 : //華式
                return String.valueOf(new BigDecimal(((fCurrentTempValue * 9 / 5) + 32)).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) + " \u02daF" ;
            default :
                return String.valueOf(fCurrentTempValue) ;
        }
    }

    /**
     * 壓力有KPA,PSI,BAR,KG-CM^2
     * @param cedo
     * @param fCurrentPreasureValue
     * @return
     */
    public static float toTargetPreasureUnit(WebServiceDO.CarElementDO cedo,float fCurrentPreasureValue){

        // Factors from kPa are ×0.145038 for psi, ×0.01 for bar and ×0.0102 for kg/cm². For
        // example, 220 kPa gives 31.9 psi, 2.2 bar, and 2.244, shown as 2.2, kg/cm².
        switch (cedo.TirePressureUnit){
            case 1 :  //KPA
                return new BigDecimal(fCurrentPreasureValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() ;
            case 2 :  //PSI
                return new BigDecimal(fCurrentPreasureValue*0.145038F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            case 3 :  //BAR
                return new BigDecimal(fCurrentPreasureValue*0.01F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            case 4 :  //KG-CM^2
                return new BigDecimal(fCurrentPreasureValue*0.0102F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            default :
                return fCurrentPreasureValue ;
        }
    }

    /**
     * 顯示用,字串版本
     * @param cedo
     * @param fCurrentPreasureValue
     * @return
     */
    public static String toTargetPreasureUnitString(WebServiceDO.CarElementDO cedo,float fCurrentPreasureValue){

        // Same numbers as toTargetPreasureUnit, turned into text.
        switch (cedo.TirePressureUnit){
            case 1 :  //KPA
                return String.valueOf(new BigDecimal(fCurrentPreasureValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()) ;
            case 2 :  //PSI
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.145038F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
            case 3 :  //BAR
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.01F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
            case 4 :  //KG-CM^2
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.0102F).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
            default :
                return String.valueOf(fCurrentPreasureValue) ;
        }
    }

    /**
     * sRounder sets the decimal places only for bar and kg/cm². kPa is rounded to one place and
     * then truncated, and psi is rounded to a whole number. So 220 kPa with sRounder 2 gives "32
     * psi" or "2.2 Bar".
     */
    public static String toTargetPreasureUnitStringWithUnit(int sRounder,WebServiceDO.CarElementDO cedo,float fCurrentPreasureValue){

        switch (cedo.TirePressureUnit){
            case 1 :  //KPA
                return String.valueOf(new BigDecimal(fCurrentPreasureValue).setScale(1, BigDecimal.ROUND_HALF_UP).intValue()) + " kPa" ;
            case 2 :  //PSI
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.145038F).setScale(0, BigDecimal.ROUND_HALF_UP).intValue()) + " psi";
            case 3 :  //BAR
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.01F).setScale(sRounder, BigDecimal.ROUND_HALF_UP).floatValue()) + " Bar";
            case 4 :  //KG-CM^2
                return String.valueOf(new BigDecimal(fCurrentPreasureValue*0.0102F).setScale(sRounder, BigDecimal.ROUND_HALF_UP).floatValue()) + " Kg/cm\u00B2";
            default :
                return String.valueOf(fCurrentPreasureValue) ;
        }
    }

    /**
     * 目前胎壓的單位
     * @param cedo
     * @return
     */
    public static String getTargetPreasureUnitString(WebServiceDO.CarElementDO cedo){
        // Returns an empty string for an unknown unit code.
        switch (cedo.TirePressureUnit){
            case 1 :  //KPA
                return "kPa" ;
            case 2 :  //PSI
                return "psi";
            case 3 :  //BAR
                return "Bar";
            case 4 :  //KG-CM^2
                return "Kg/cm\u00B2";
            default :
                return "" ;
        }
    }
}
