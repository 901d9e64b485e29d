/*
 * Guesses a file's charset from its first four bytes: a UTF-8, UTF-16 or UTF-32 byte-order mark
 * picks that charset, a zero byte otherwise picks the caller's fallback, and anything else, or an
 * IOException, keeps the file.encoding default.
 */
package com.melsanor.jvueserver.util;

import java.io.FileInputStream;
import java.io.IOException;

public class Unicode {

	public static String getCharsetNameFromFile(String fileName, String fallbackCharset) {
		String charsetName = getSystemDefaultCharset();

		try {
			FileInputStream fis = new FileInputStream(fileName);

			// test for encoding
			byte buff[] = new byte[4];
			// Bytes that are not read stay 0, so an empty or short unmarked file takes the
			// fallback.
			fis.read(buff, 0, buff.length);
			if (buff[0] == (byte) 0xEF && buff[1] == (byte) 0xBB && buff[2] == (byte) 0xBF) {
				charsetName = "UTF-8";
			} else if ((buff[0] == -2 && buff[1] == -1) || (buff[0] == -1 && buff[1] == -2 && (buff[2] != 0 || buff[3] != 0))) {
				charsetName = "UTF-16";
			} else if ((buff[0] == 0 && buff[1] == 0 && buff[2] == -2 && buff[3] == -1)
					|| (buff[0] == -1 && buff[1] == -2 && buff[2] == 0 && buff[3] == 0)) {
				charsetName = "UTF-32";
			} else {
				for (int i = 0; i < buff.length; i++) {
					if (buff[i] == 0) {
						charsetName = fallbackCharset;
						break;
					}
				}
			}
			fis.close();

		} catch (IOException e) {}

		return charsetName;
	}

	public static String getSystemDefaultCharset() {
		String charsetName = "US-ASCII";
		try {
			String encoding = System.getProperty("file.encoding");
			// A missing property makes length() throw, which is caught and leaves US-ASCII.
			if (encoding.length() > 0) {
				charsetName = encoding;
			}
		} catch (Exception ex) {}
		return charsetName;
	}
}
