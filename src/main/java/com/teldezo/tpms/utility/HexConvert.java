package com.teldezo.tpms.utility;

/**
 * Hex string helpers for the command frames built by the Wheel*CommandConvert classes.
 */
public class HexConvert {

	/**
	 * "55A0" becomes {0x55, 0xA0}. Two hex digits make one byte.
	 */
	public byte[] hexStringToByteArray(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * Left-pads with '0' to the given width, e.g. ("1A2", 8) gives "000001A2".
	 */
	public String patchHexString(String hex, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = hex.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * The value as a hex string, e.g. 181 gives "b5".
	 */
	public String longToBytes(long value) {
		return Long.toHexString(value);
	}
}
