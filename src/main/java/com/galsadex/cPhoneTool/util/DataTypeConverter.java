/*
 * Packs ints and longs into little-endian byte arrays, lowest byte first, and reads an int back
 * from the first four bytes of an array.
 */
package com.galsadex.cPhoneTool.util;

/**
 * Converts numbers to and from the little-endian byte order of the PC protocol.
 */
public class DataTypeConverter {

	public static byte[] int2byte(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	public static int byte2int(byte[] b) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// The 0xff mask stops sign extension; for example, bytes 01 02 00 00 give 0x0201,
			// which is 513.
			value |= (b[i] & 0xff) << (8 * i);
		}
		return value;
	}

	public static byte[] long2bytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}
}
