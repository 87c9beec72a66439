package com.teldezo.tpms.utility;

import java.util.zip.Checksum;

/**
 * CRC-8 with polynomial 0xD5, initial value 0 and no final XOR; reset() returns to that start.
 */
public class CRC8 implements Checksum {

    private int crc;

    public CRC8() {
        crc = 0;
    }

    @Override
    public void update(byte[] buffer, int offset, int len) {
        for (int i = 0; i < len; i++) {
            update(buffer[offset + i]);
        }
    }

    @Override
    public void update(byte[] buffer) {
        update(buffer, 0, buffer.length);
    }

    final private void update(byte b) {
        // A negative byte sign-extends, setting bits above 7; only the low byte matters, and the
        // mask below drops the rest.
        crc ^= b;
        for (int i = 0; i < 8; i++) {
            if ((crc & 0x80) != 0) {
                // poly carries bit 8 to cancel the bit shifted out. Example: byte 0x01 from 0
                // reaches 0x80 after seven shifts, then 0x100 ^ 0x1D5 = 0xD5.
                crc = crc << 1 ^ poly;
            } else {
                crc = crc << 1;
            }
        }
        // prevent it from going negative
        crc &= 0xff;
    }

    @Override
    public void update(int b) {
        update((byte) b);
    }

    @Override
    public long getValue() {
        return crc & 0xff;
    }

    @Override
    public void reset() {
        crc = 0;
    }

    private static final int poly = 0xD5 | 0x100;   // x^8 + x^7 + x^6 + x^4 + x^2 + x^0

    public static void main(String[] ignore_args) {
        CRC8 crc = new CRC8();
        crc.reset();
        crc.update("test".getBytes());
        System.out.println("181=" + crc.getValue());

        crc.reset();
        crc.update("hello world".getBytes());
        System.out.println("59=" + crc.getValue());
    }
}
