/*
 * Builds one checksummed byte frame per tire for several layouts chosen by CarType, taking the
 * location code from a per-layout table. getCommand sends each tire of the car's TireList through
 * buildCommand. buildCommand picks the table by CarType, reads the entry for the tire's Location,
 * chooses front or rear limits, encodes the fields as hex text, appends a CRC8 and turns the text
 * into bytes.
 */
package com.teldezo.tpms.utility;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class WheelUnitCommandConvert {

	public WebServiceDO.CarElementDO mCarElementDO;
	public final String CommandPattern = "55{0}{1}{2}{3}{4}{5}";
	/**
	 * Each entry is binary text indexed by Location minus 1; buildCommand parses it base 2 and
	 * writes the value as hex for the location field.
	 */
	public final String[] Wheel2 = new String[] { "00010000", "01010000" };
	public final String[] Wheel3_1 = new String[] { "00010000", "01100000",
			"01000000" };
	public final String[] Wheel3_2 = new String[] { "00000000", "00100000",
			"01010000" };
	public final String[] Wheel6_1 = new String[] { "00000000", "00100000",
			"00100001", "01000001", "00100010", "01000010" };
	public final String[] Wheel6_2 = new String[] { "00000000", "00100000",
			"00100010", "00100001", "01000010", "01000001" };

	public WheelUnitCommandConvert(WebServiceDO.CarElementDO pCarElementDO) {
		this.mCarElementDO = pCarElementDO;
	}

	/**
	 * Frames come in TireList order; an empty list gives an empty result.
	 */
	public List<byte[]> getCommand() {
		List<byte[]> data = new ArrayList<byte[]>();
		for (WebServiceDO.TireElementDO tire : mCarElementDO.TireList) {
			data.add(new HexConvert().hexStringToByteArray(buildCommand(tire)));
		}
		return data;
	}

	private String buildCommand(WebServiceDO.TireElementDO pTireElementDO) {

		String location = "";
		int max = 0;
		int min = 0;
		int temperature = 0;

		HexConvert HC = new HexConvert();

		// CarType 2 treats only Location 1 as front; every other type treats Location 1 and 2 as
		// front and the rest as rear.
		if (mCarElementDO.CarType == 2) {
			// A Location of 0 or beyond the table's length throws ArrayIndexOutOfBoundsException.
			location = String.valueOf(Integer.toHexString(Integer.parseInt(
					Wheel2[pTireElementDO.Location - 1], 2)));

			if (pTireElementDO.Location == 1) {
				max = (int) mCarElementDO.FrontTireMaxPressure;
				min = (int) mCarElementDO.FrontTireMinPressure;
				temperature = (int) mCarElementDO.FrontTemperature;
			} else {
				max = (int) mCarElementDO.RearTireMaxPressure;
				min = (int) mCarElementDO.RearTireMinPressure;
				temperature = (int) mCarElementDO.RearTemperature;
			}
		} else {
			// A CarType matching none of these tests leaves location empty until the width-2 call
			// below, while limits are still chosen.
			if (mCarElementDO.CarType == 3.1) {
				location = String.valueOf(Integer.toHexString(Integer.parseInt(
						Wheel3_1[pTireElementDO.Location - 1], 2)));
			} else if (mCarElementDO.CarType == 3.2) {
				location = String.valueOf(Integer.toHexString(Integer.parseInt(
						Wheel3_2[pTireElementDO.Location - 1], 2)));
			} else if (mCarElementDO.CarType == 6.1) {
				location = String.valueOf(Integer.toHexString(Integer.parseInt(
						Wheel6_1[pTireElementDO.Location - 1], 2)));
			} else if (mCarElementDO.CarType == 6.2) {
				location = String.valueOf(Integer.toHexString(Integer.parseInt(
						Wheel6_2[pTireElementDO.Location - 1], 2)));
			}

			if (pTireElementDO.Location == 1 || pTireElementDO.Location == 2) {
				max = (int) mCarElementDO.FrontTireMaxPressure;
				min = (int) mCarElementDO.FrontTireMinPressure;
				temperature = (int) mCarElementDO.FrontTemperature;
			} else {
				max = (int) mCarElementDO.RearTireMaxPressure;
				min = (int) mCarElementDO.RearTireMinPressure;
				temperature = (int) mCarElementDO.RearTemperature;
			}
		}

		// A table entry of 0 gives the single digit "0"; two digits keep the frame's bytes aligned.
		location = HC.patchHexString(location, 2);
		String serialNumber = HC.patchHexString(
				pTireElementDO.SerialNumber, 8);
		// A max of 300 is sent as 120, hex "78", with width 4.
		String tireHigh = HC.patchHexString(
				Integer.toHexString((int) (max / 2.5f)), 4);
		String tireLow = HC.patchHexString(
				Integer.toHexString((int) (min / 2.5f)), 4);
		temperature += 40;
		String tempeature = HC
				.patchHexString(Integer.toHexString(temperature), 2);

		// bar sends 2, kpa 1, psi 4 and kg/cm2 8, as in the other layouts. Unknown codes send 0.
		int powerVoltage = 0;
		switch (mCarElementDO.TirePressureUnit) {
		case 1:
			powerVoltage = 2;// bar
			break;
		case 2:
			powerVoltage = 1;// kpa
			break;
		case 3:
			powerVoltage = 4;// psi
			break;
		case 4:
			powerVoltage = 8;// kg/cm2
			break;
		default:
			break;
		}
		String power = HC.patchHexString(Integer.toHexString(powerVoltage), 2);
		String tempText = MessageFormat.format(CommandPattern, location,
				serialNumber, tireHigh, tireLow, tempeature, power);
		// The CRC8 covers the whole frame text as bytes, including the leading 55, and is appended
		// last.
		CRC8 crc = new CRC8();
		crc.update(HC.hexStringToByteArray(tempText));

		String crcHex = HC.patchHexString(HC.longToBytes(crc.getValue()), 2);
		return tempText + crcHex;
	}
}
