/*
 * Builds one checksummed byte frame per tire from a car's settings, for Location 1 as the front
 * tire and 2 and 3 as the left and right rear tires, and builds spoken alert text for one of those
 * positions. getCommand walks the car's TireList and passes each tire to buildCommand.
 * buildCommand picks a location code and the front or rear limits, writes the fields as hex text,
 * appends a CRC8 and is then turned into bytes. buildVoiceCommand reads no field and only joins
 * string resources.
 */
package com.teldezo.tpms.utility;

import android.content.Context;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Wheel3_2CommandConvert {

	public WebServiceDO.CarElementDO mCarElementDO;
	public final String CommandPattern = "55{0}{1}{2}{3}{4}{5}";
	
	public Wheel3_2CommandConvert(WebServiceDO.CarElementDO pCarElementDO){
		this.mCarElementDO = pCarElementDO;
	}
	
	/**
	 * Returns frames in TireList order; an empty list gives an empty result and a null TireList
	 * throws NullPointerException.
	 */
	public List<byte[]> getCommand(){
		List<byte[]> data = new ArrayList<byte[]>();
		
		for(WebServiceDO.TireElementDO tire : mCarElementDO.TireList){
			data.add(new HexConvert().hexStringToByteArray(buildCommand(tire)));
		}
		return data;
	}
	
	private String buildCommand(WebServiceDO.TireElementDO pTireElementDO){
		
		String location = "";
		int max = 0;
		int min = 0;
		int temperature = 0;
		
		HexConvert HC = new HexConvert();
	
		//前
		if(pTireElementDO.Location == 1){
			location = "10";
			max = (int) mCarElementDO.FrontTireMaxPressure;
			min = (int) mCarElementDO.FrontTireMinPressure;
			temperature = (int) mCarElementDO.FrontTemperature;
		}
		//左后
		else if(pTireElementDO.Location == 2){
			location = "60";
			max = (int) mCarElementDO.RearTireMaxPressure;
			min = (int) mCarElementDO.RearTireMinPressure;
			temperature = (int) mCarElementDO.RearTemperature;
		}
		//右后
		else if(pTireElementDO.Location == 3){
			location = "40";
			max = (int)mCarElementDO.RearTireMaxPressure;
			min = (int) mCarElementDO.RearTireMinPressure;
			temperature = (int) mCarElementDO.RearTemperature;
		}
		
		String serialNumber = HC.patchHexString(pTireElementDO.SerialNumber,8);
		// Limits go out in steps of 2.5, truncated: a max of 300 gives 120, hex "78", passed on
		// with width 4.
		String tireHigh = HC.patchHexString(Integer.toHexString((int)(max / 2.5f)),4);
		String tireLow = HC.patchHexString(Integer.toHexString((int)(min / 2.5f)),4);
		// With the offset of 40 a setting of 70 is sent as 110, hex "6e"; below -40 the sum is
		// negative and Integer.toHexString gives eight digits.
		temperature += 40;
		String tempeature = HC.patchHexString(Integer.toHexString(temperature),2);
		
		int powerVoltage = 8;

		switch (mCarElementDO.TirePressureUnit) {
		case 1:
			powerVoltage = 2;//bar
			break;
		case 2:
			powerVoltage = 1;//kpa
			break;
		case 3:
			powerVoltage = 4;//psi
			break;
		case 4:
			powerVoltage = 8;//kg/cm2
			break;
		default:
			// Unknown unit codes send 1, the same as kpa.
			powerVoltage = 1;
			break;
		}
		String power = HC.patchHexString(Integer.toHexString(powerVoltage),2);
		String tempText = MessageFormat.format(CommandPattern, location,serialNumber,tireHigh,tireLow,tempeature,power);
		
		CRC8 crc = new CRC8();
		crc.update(HC.hexStringToByteArray(tempText));

		String crcHex = HC.patchHexString(HC.longToBytes(crc.getValue()), 2);
		return tempText + crcHex;
	}
	
	/**
	 * Unmatched locations and error types add nothing for their part, but the wheel and error
	 * patterns are still added; a null error type throws NullPointerException.
	 */
	public String buildVoiceCommand(Context pContext,int location, GlobalParams.WHEEL_ERROR_TYPE pWHEEL_ERROR_TYPE){
		String message = "";
		switch (location) {
		case 1:
			message += pContext.getString(R.string.wheel_3_2_front_wheel);
			break;
		case 2:
			message += pContext.getString(R.string.wheel_3_2_left_rear_wheel);
			break;
		case 3:
			message += pContext.getString(R.string.wheel_3_2_right_rear_wheel);
			break;
		default:
			break;
		}

		message += pContext.getString(R.string.voice_pattern_wheel);
		
		switch (pWHEEL_ERROR_TYPE) {
		case BATTERY_ERROR:
			message += pContext.getString(R.string.voice_pattern_battery);
			break;
		case TEMPATURE_ERROR:
			message += pContext.getString(R.string.voice_pattern_tempature);
			break;
		case PREASURE_ERROR:
			message += pContext.getString(R.string.voice_pattern_preasure);
			break;
		case DECOMPRESSION_ERROR:
			message += pContext.getString(R.string.voice_pattern_decompression);
			break;
		default:
			break;
		}
		message += pContext.getString(R.string.voice_pattern_error);
		return message;
	}
}
