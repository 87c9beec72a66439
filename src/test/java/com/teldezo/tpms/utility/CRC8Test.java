package com.teldezo.tpms.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The CRC self-check, and the CRC-8 (polynomial 0xD5) that closes each dongle frame. */
public class CRC8Test {

	@Test
	public void mainPrintsTheTwoCheckValues() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CRC8.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		assertEquals("181=181" + nl + "59=59" + nl, printed.toString());
	}

	@Test
	public void standardCheckValueAndResetHold() {
		CRC8 crc = new CRC8();
		crc.update("hello".getBytes());
		crc.reset();
		crc.update("123456789".getBytes());
		assertEquals(0xBC, crc.getValue());
		crc.reset();
		crc.update(new byte[]{(byte) 0xFF, (byte) 0x80}, 0, 2);
		assertEquals(0x97, crc.getValue()); // bytes above 0x7F count as unsigned
	}
}
