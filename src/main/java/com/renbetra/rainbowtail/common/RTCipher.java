/*
 * Turns a byte array into its MD5 digest written as lower-case hex text.
 */
package com.renbetra.rainbowtail.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RTCipher {
	/** The MD5 digest as 32 lower-case hex characters. */
	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// The "%02x" format keeps the leading zero, so byte 0x0a gives "0a" and not "a",
				// and the 16 digest bytes always give 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
