/*
 * Encodes bytes to Base64 text with android.util.Base64, as a single line with no line breaks.
 */
package com.jalneren.equalizer.utils;

/**
 * Base64 (RFC 4648, with padding).
 */
public final class Base64 {

	private Base64() {
	}

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
