/*
 * Static byte helpers: upper-case hex text of a buffer, and a 0xFF fill for reply buffers.
 */
package com.solsatec.util;

public class ByteUtil {

	/** Two upper-case hex digits a byte, no separator. */
	public static String printHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b) {
			// Masking gives an int from 0 to 255, so byte -1 prints FF, not FFFFFFFF.
			sb.append(String.format("%02X", v & 0xFF));
		}
		return sb.toString();
	}

	/** Fills the buffer with 0xFF, the marker of an empty reply. */
	public static void setByteValue(byte[] b) {
		java.util.Arrays.fill(b, (byte) 0xFF);
	}
}
