/*
 * Builds checksummed byte frames for the car's tires and spoken alert text for a six-position
 * layout, with front tires at Location 1 and 2. getCommand sends each tire in TireList to
 * buildCommand. buildCommand sets a location code and the front limits only for Location 1 and 2,
 * writes all fields as hex text and appends a CRC8, and the text then becomes bytes.
 * buildVoiceCommand names all six positions, numbering the rear tires on each side.
 */
package com.teldezo.tpms.utility;

import android.content.Context;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Wheel6_1CommandConvert {

	public WebServiceDO.CarElementDO mCarElementDO;
	public final String CommandPattern = "55{0}{1}{2}{3}{4}{5}";
	
	public Wheel6_1CommandConvert(WebServiceDO.CarElementDO pCarElementDO){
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
		
		// Only Location 1 and 2 replace these defaults; tires 3 to 6 keep an empty location code,
		// 0 for both limits and 0 for temperature, which the offset below turns into 40, hex "28".
		String location = "";
		int max = 0;
		int min = 0;
		int temperature = 0;
		
		HexConvert HC = new HexConvert();
	
		//左前
		if(pTireElementDO.Location == 1){
			location = "70";
			max = (int) mCarElementDO.FrontTireMaxPressure;
			min = (int) mCarElementDO.FrontTireMinPressure;
			temperature = (int) mCarElementDO.FrontTemperature;
		}
		//右前
		else if(pTireElementDO.Location == 2){
			location = "30";
			max = (int) mCarElementDO.FrontTireMaxPressure;
			min = (int) mCarElementDO.FrontTireMinPressure;
			temperature = (int) mCarElementDO.FrontTemperature;
		}
		
		String serialNumber = HC.patchHexString(pTireElementDO.SerialNumber,8);
		// Truncated steps of 2.5: a max of 250 gives 100, hex "64".
		String tireHigh = HC.patchHexString(Integer.toHexString((int)(max / 2.5f)),4);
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
			// Unknown unit codes send 1, as kpa does.
			powerVoltage = 1;
			break;
		}
		String power = HC.patchHexString(Integer.toHexString(powerVoltage),2);
		String tempText = MessageFormat.format(CommandPattern, location,serialNumber,tireHigh,tireLow,tempeature,power);
		
		CRC8 crc = new CRC8();
		// Checksum input is the whole frame text as bytes, so the CRC8 is computed before its own
		// field exists.
		crc.update(HC.hexStringToByteArray(tempText));

		String crcHex = HC.patchHexString(HC.longToBytes(crc.getValue()), 2);
		return tempText + crcHex;
	}

	/**
	 * Returns the position name, the wheel pattern, the error text and the error pattern joined in
	 * that order; an unknown location or error type drops only its part.
	 */
	public String buildVoiceCommand(Context pContext, int location, GlobalParams.WHEEL_ERROR_TYPE pWHEEL_ERROR_TYPE) {
		String message = "";

		switch (location) {
		case 1:
			message += pContext.getString(R.string.wheel_6_left_front_wheel);
			break;
		case 2:
			message += pContext.getString(R.string.wheel_6_right_front_wheel);
			break;
		// Rear numbering: 3 is left rear number 1, 4 left rear number 2, 5 right rear number 2 and
		// 6 right rear number 1.
		case 3:
			message += pContext.getString(R.string.wheel_6_left_rear_wheel) + pContext.getString(R.string.wheel_6_no) + String.valueOf(1) + pContext.getString(R.string.wheel_6_unit);
			break;
		case 4:
			message += pContext.getString(R.string.wheel_6_left_rear_wheel) + pContext.getString(R.string.wheel_6_no) + String.valueOf(2) + pContext.getString(R.string.wheel_6_unit);
			break;
		case 5:
			message += pContext.getString(R.string.wheel_6_right_rear_wheel) + pContext.getString(R.string.wheel_6_no) + String.valueOf(2) + pContext.getString(R.string.wheel_6_unit);
			break;
		case 6:
			message += pContext.getString(R.string.wheel_6_right_rear_wheel) + pContext.getString(R.string.wheel_6_no) + String.valueOf(1) + pContext.getString(R.string.wheel_6_unit);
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
