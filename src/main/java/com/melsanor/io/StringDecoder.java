package com.melsanor.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns the bytes of a stored string into a String: UTF-8 or the platform's default character
 * set, as {@link com.melsanor.util.Util#stringToBytes(String, boolean)} wrote them, ending at the
 * first zero byte.
 */
public class StringDecoder {

	/**
	 * @param utf8 true for UTF-8, false for the default character set
	 */
	public static String decode(byte[] bytes, boolean utf8) {
		// Decodes the whole array, up to the first zero byte.
		return decode(bytes, 0, bytes.length, utf8);
	}

	/**
	 * Decodes <code>length</code> bytes from <code>offset</code> on, up to the first zero byte.
	 */
	public static String decode(byte[] bytes, int offset, int length, boolean utf8) {
		int end = offset;
		// The scan stops at a zero byte or after length bytes; anything after the zero byte is
		// ignored.
		while (end < offset + length && bytes[end] != 0)
			end++;
		// The default character set can differ between systems.
		return new String(bytes, offset, end - offset, utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset());
	}

	/**
	 * Decodes a zero-terminated name in the default character set, such as the face name of a
	 * font.
	 */
	public static String decodeNullTerminated(byte[] bytes) {
		return decode(bytes, false);
	}
}
