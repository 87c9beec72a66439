/*
 * Encodes the pressure and temperature settings of a two-wheel vehicle into one hex frame per
 * tire, and builds spoken alert text naming a wheel and an error. getCommand walks the car's
 * TireList and calls buildCommand for each tire, converting each hex string to bytes. The
 * CarElementDO given to the constructor supplies both the per-tire serials and the shared front
 * and rear limits.
 */
package com.teldezo.tpms.utility;

import android.content.Context;

import com.teldezo.tpms.app.GlobalParams;
import com.teldezo.tpms.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Wheel2CommandConvert {

	public WebServiceDO.CarElementDO mCarElementDO;
	public final String CommandPattern = "55{0}{1}{2}{3}{4}{5}";
	
	public Wheel2CommandConvert(WebServiceDO.CarElementDO CarElementDO){
		this.mCarElementDO = CarElementDO;
	}
	/**
	 * Returns one byte array per TireList entry, in list order. An empty TireList yields an empty
	 * list, and a null one throws at the for-each.
	 */
	public List<byte[]> getCommand(){
		List<byte[]> lst = new ArrayList<byte[]>();
		HexConvert hc = new HexConvert();
		for(WebServiceDO.TireElementDO tedo:mCarElementDO.TireList){ 
			String command = buildCommand(tedo);
			lst.add(hc.hexStringToByteArray(command));
		}
		
		return lst;
	}
	
	// Frame: 55, wheel id, sensor serial, upper/lower pressure (units of 2.5), temperature (+40), unit code, CRC8
	private String buildCommand(WebServiceDO.TireElementDO TireElement){
		String Command;
		HexConvert hc = new HexConvert();
		
		String HexID;
		int Pressure_Upper ;
		int	Pressure_Low;
		int Temperature;
		// Location 1 takes the front limits with id 10, and location 2 the rear limits with id 50.
		// Any other value leaves the id empty and all three values zero, so that frame has no id
		// byte.
		switch(TireElement.Location){
		case 1:
			HexID = "10";
			Pressure_Upper = (int) mCarElementDO.FrontTireMaxPressure;
			Pressure_Low = (int)mCarElementDO.FrontTireMinPressure;
			Temperature = (int)mCarElementDO.FrontTemperature;
			break;
		case 2:
			HexID = "50";
			Pressure_Upper = (int)mCarElementDO.RearTireMaxPressure;
			Pressure_Low = (int)mCarElementDO.RearTireMinPressure;
			Temperature = (int)mCarElementDO.RearTemperature;
			break;
		default:
			HexID = "";
			Pressure_Upper = 0;
			Pressure_Low = 0;
			Temperature = 0;
			break;
		}
		
		String HexSerial = hc.patchHexString(TireElement.SerialNumber,8);
		// Casting to int both before and after the division truncates twice: a limit of 252.9
		// becomes 252, then 252 / 2.5 = 100.8 becomes 100, hex "64".
		Pressure_Upper = (int) (Pressure_Upper / 2.5f);
		String HexpUpper =  hc.patchHexString(Integer.toHexString(Pressure_Upper), 4);
		Pressure_Low = (int)(Pressure_Low / 2.5f);
		String HexpLow =  hc.patchHexString(Integer.toHexString(Pressure_Low), 4);
		// The temperature field is offset by 40, e.g. 70 becomes 110, hex "6e". A value below -40
		// turns negative, and Integer.toHexString then gives eight digits.
		Temperature = Temperature + 40;
		String HexTem =  hc.patchHexString(Integer.toHexString(Temperature), 2);
		String pressureUnit;
		switch(mCarElementDO.TirePressureUnit){
		case 1:
			pressureUnit = "02";
			break;
			case 3:
				pressureUnit = "04";
				break;
			case 4:
				pressureUnit = "08";
				break;
			default:
				pressureUnit = "01";
				break;
		}
		// Integer.valueOf reads the unit text as decimal, so "08" becomes 8 and its hex form "8".
		// The width of 2 passed to patchHexString sets the field size.
		String HexpUnit =  hc.patchHexString(Integer.toHexString(Integer.valueOf(pressureUnit)), 2);
		
		Command = MessageFormat.format(CommandPattern, HexID,HexSerial,HexpUpper,HexpLow,HexTem,HexpUnit);
		
		CRC8 crc = new CRC8();
		// The checksum covers every byte of the frame, including the leading 55, so it must be
		// computed after all fields are placed and appended last.
		crc.update(hc.hexStringToByteArray(Command));
		
		Command = Command + hc.patchHexString(hc.longToBytes(crc.getValue()), 2);
		return Command;
	}
	
	/**
	 * Joins localized pieces in a fixed order: wheel name, wheel pattern, error word, error
	 * suffix. A location other than 1 or 2, or an error type not listed, contributes no text for
	 * that piece.
	 */
	public String buildVoiceCommand(Context context,int WheelLocation,GlobalParams.WHEEL_ERROR_TYPE ErrorType){
		String VoiceCommand = "";
		switch(WheelLocation){
		case 1:
			VoiceCommand += context.getString(R.string.wheel_2_front_wheel);
			break;
		case 2:
			VoiceCommand += context.getString(R.string.wheel_2_rear_wheel);
			break;
		}
		
		VoiceCommand += context.getString(R.string.voice_pattern_wheel);
		
		switch(ErrorType){
		case BATTERY_ERROR:
			VoiceCommand += context.getString(R.string.voice_pattern_battery);
			break;
		case TEMPATURE_ERROR:
			VoiceCommand += context.getString(R.string.voice_pattern_tempature);
			break;
		case PREASURE_ERROR:
			VoiceCommand += context.getString(R.string.voice_pattern_preasure);
			break;
		case DECOMPRESSION_ERROR:
			VoiceCommand += context.getString(R.string.voice_pattern_decompression);
			break;
		}
		
		VoiceCommand += context.getString(R.string.voice_pattern_error);
		
		return VoiceCommand;
	}
}
