/*
 * Reads one line of input into a char array between starting and finishing a masker; the line ends
 * at end of stream, "\n", "\r\n" or a final "\r", and an empty line gives null.
 */
package com.melsanor.vuelink.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * A class for reading unechoed/hidden input fields.
 */
public class MaskingField {

	public static final char[] readPassword(InputStream systemIn, String mask) throws IOException {
		StreamMasker masker = new StreamMasker(mask);
		masker.start();
		char[] lineBuffer = new char[128];
		char buf[];
		buf = lineBuffer;
		int room = buf.length;
		int offset = 0;
		int c;
		loop: while (true) {
			switch (c = systemIn.read()) {
			case -1:
			case '\n':
				break loop;
			case '\r':
				int c2 = systemIn.read();
				if ((c2 == '\n') || (c2 == -1)) {
					break loop;
				}
				// The byte after a lone "\r" is pushed back so the next read sees it.
				if (!(systemIn instanceof PushbackInputStream)) {
					systemIn = new PushbackInputStream(systemIn);
				}
				((PushbackInputStream) systemIn).unread(c2);
				break;
			default:
				break;
			}
			// a lone '\r' is stored like any other character
			if (--room < 0) {
				// Grows by 128 chars, e.g. offset 128 gives 256 chars with room 127, then blanks
				// the old buffer.
				buf = new char[offset + 128];
				room = buf.length - offset - 1;
				System.arraycopy(lineBuffer, 0, buf, 0, offset);
				Arrays.fill(lineBuffer, ' ');
				lineBuffer = buf;
			}
			buf[offset++] = (char) c;
		}
		masker.finish();
		if (offset == 0) {
			return null;
		}
		char[] ret = new char[offset];
		System.arraycopy(buf, 0, ret, 0, offset);
		// Blanks the working buffer so only the returned copy holds the input.
		Arrays.fill(buf, ' ');
		return ret;
	}

}
