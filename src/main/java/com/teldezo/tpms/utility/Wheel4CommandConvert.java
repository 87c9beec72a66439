/*
 * Builds one checksummed byte frame per tire from a car's settings for four positions, Location 1
 * and 2 front and 3 and 4 rear, and builds spoken alert text naming one of them. getCommand passes
 * each tire of the car's TireList to buildCommand. buildCommand picks a location code and the
 * front or rear limits, writes the fields as hex text in CommandPattern, appends a CRC8 and is
 * then converted to bytes. buildVoiceCommand does not touch the car data.
 */
package com.teldezo.tpms.utility;

import android.content.Context;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Wheel4CommandConvert {

	public WebServiceDO.CarElementDO mCarElementDO;
	/**
	 * Fixed lead 55, then location, serial, max pressure, min pressure, temperature and unit code;
	 * String arguments are inserted as given.
	 */
	public final String CommandPattern = "55{0}{1}{2}{3}{4}{5}";
	
	public Wheel4CommandConvert(WebServiceDO.CarElementDO pCarElementDO){
		this.mCarElementDO = pCarElementDO;
	}
	
	public List<byte[]> getCommand(){
		List<byte[]> data = new ArrayList<byte[]>();
		
		for(WebServiceDO.TireElementDO tire : mCarElementDO.TireList){
			data.add(new HexConvert().hexStringToByteArray(buildCommand(tire)));
		}
		return data;
	}
	
	private String buildCommand(WebServiceDO.TireElementDO pTireElementDO){
		
		// Stays empty for a Location outside 1 to 4, and the limits and temperature stay 0, so the
		// frame has no location byte.
		String location = "";
		int max = 0;
		int min = 0;
		int temperature = 0;
		
		HexConvert HC = new HexConvert();
	
		//左前
		if(pTireElementDO.Location == 1){
			location = "00";
			max = (int) mCarElementDO.FrontTireMaxPressure;
			min = (int) mCarElementDO.FrontTireMinPressure;
			temperature = (int) mCarElementDO.FrontTemperature;
		}
		//右前
		else if(pTireElementDO.Location == 2){
			location = "20";
			max = (int) mCarElementDO.FrontTireMaxPressure;
			min = (int) mCarElementDO.FrontTireMinPressure;
			temperature = (int) mCarElementDO.FrontTemperature;
		}
		//左后
		else if(pTireElementDO.Location == 3){
			location = "60";
			max = (int) mCarElementDO.RearTireMaxPressure;
			min = (int) mCarElementDO.RearTireMinPressure;
			temperature = (int) mCarElementDO.RearTemperature;
		}
		//右后
		else if(pTireElementDO.Location == 4){
			location = "40";
			max = (int)mCarElementDO.RearTireMaxPressure;
			min = (int) mCarElementDO.RearTireMinPressure;
			temperature = (int) mCarElementDO.RearTemperature;
		}
		
		String serialNumber = HC.patchHexString(pTireElementDO.SerialNumber,8);
		String tireHigh = HC.patchHexString(Integer.toHexString((int)(max / 2.5f)),4);
		// A min of 200 gives 200 / 2.5 = 80, hex "50", passed with width 4; 201 also gives 80
		// because the cast truncates.
		String tireLow = HC.patchHexString(Integer.toHexString((int)(min / 2.5f)),4);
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
			powerVoltage = 1;
			break;
		}
		String power = HC.patchHexString(Integer.toHexString(powerVoltage),2);
		String tempText = MessageFormat.format(CommandPattern, location,serialNumber,tireHigh,tireLow,tempeature,power);
		
		CRC8 crc = new CRC8();
		// The CRC8 runs over every byte of the frame, the leading 55 included, and its value is
		// appended as the last field with width 2.
		crc.update(HC.hexStringToByteArray(tempText));

		String crcHex = HC.patchHexString(HC.longToBytes(crc.getValue()), 2);
		return tempText + crcHex;
	}
	
	/**
	 * Joins, in order, the position name for Location 1 to 4, the wheel pattern, the error-type
	 * text and the error pattern.
	 */
	public String buildVoiceCommand(Context pContext,int location, GlobalParams.WHEEL_ERROR_TYPE pWHEEL_ERROR_TYPE){
		String message = "";
		switch (location) {
		case 1:
			message += pContext.getString(R.string.wheel_4_left_front);
			break;
		case 2:
			message += pContext.getString(R.string.wheel_4_right_front);
			break;
		case 3:
			message += pContext.getString(R.string.wheel_4_left_rear);
			break;
		case 4:
			message += pContext.getString(R.string.wheel_4_right_rear);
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
