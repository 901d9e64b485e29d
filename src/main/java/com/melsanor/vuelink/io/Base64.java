package com.melsanor.vuelink.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
	This class contains static methods for Base64 encoding and decoding.
	It is not meant to be instantiated.
*/
public class Base64 {
	
	static final String lineSeparator = System.getProperty("line.separator");
	static final byte[] valueToChar = new byte[64];
	static final int[] charToValue = new int[256];
	static final int IGNORE = -1;
	static final int PAD = -2;
	static final char padCaharacter = '=';
	private static final boolean USE_PADDING = false;

	public static final int NO_LINE_BREAKS = -1;
	public static final int DEFAULT_LINE_LENGTH = 76;

	static {
		// build translate valueToChar table only once.
		for (int i = 0; i <= 25; i++)
			valueToChar[i] = (byte) ('A' + i);

		for (int i = 0, j = 26; i <= 25; i++, j++)
			valueToChar[j] = (byte) ('a' + i);

		for (int i = 0, j = 52; i <= 9; i++, j++)
			valueToChar[j] = (byte) ('0' + i);

		valueToChar[62] = (byte) '+';
		valueToChar[63] = (byte) '/';

		// build translate charToValue table only once.
		for (int i = 0; i < 256; i++)
			charToValue[i] = IGNORE;

		for (int i = 0; i < 64; i++)
			charToValue[valueToChar[i]] = i;

		charToValue[padCaharacter] = PAD;
	}

	// Encodes three bytes from b at inpos into four chars in result at outpos.
	private static byte[] encodeTriplet(byte[] b, byte[] result, int inpos,
			int outpos) {
		int combined = ((b[inpos + 0] & 0xff) << 16)
				| ((b[inpos + 1] & 0xff) << 8) | (b[inpos + 2] & 0xff);

		result[outpos + 3] = valueToChar[(combined) & 0x3f];

		combined >>>= 6; // gets the 3rd group.
		result[outpos + 2] = valueToChar[(combined) & 0x3f];

		combined >>>= 6; // gets the 2nd group
		result[outpos + 1] = valueToChar[(combined) & 0x3f];

		combined >>>= 6; // gets the fist group.
		result[outpos + 0] = valueToChar[(combined) & 0x3f];
		return result;
	}

	/**
		Encodes data to Base64 form by reading it from InputStream and writing
		it to the OutputStream.
		<p>
		Base64 based output is wrapped on columns not exceeding 76 characters. To
		change the line length, use the method
		<code>encode(InputStream, OutputStream, int)</code>
		@param in input stream providing the data
		@param out output stream where encoded data should be saved.
		@throws IOException if problems occur during reading or writing
	*/
	public static void encode(InputStream in, OutputStream out)
			throws IOException {

		encode(in, out, DEFAULT_LINE_LENGTH); // doing the job.
	}

	/**
		Encodes data to Base64 form by reading it from InputStream and writing
		it to the OutputStream. <i>lineLength</i>
		<p>
			The Base64 based ascii output is wrapped so that no more than
			given number characters appears on a line (after <i>lineLength</i>
			characters the System dependent line separator is written).
		<p>
		@param in input stream providing the data
		@param out output stream where encoded data should be saved.
		@param lineLength number of characters in a single line.
		@throws IOException if problems occur during reading or writing
	*/
	public static void encode(InputStream in, OutputStream out, int lineLength)
			throws IOException {

		// Each input line of 3/4 lineLength bytes becomes exactly lineLength chars; with 76 that
		// is 57 bytes per line. A lineLength not divisible by 4 gives lines rounded up to the next
		// multiple of 4.
		int normalizedLineLength = lineLength * 3 / 4, inPos = 0, outPos = 0, inEnd = 0;
		byte[] writeBuffer = new byte[lineLength + 4];
		byte[] lineSep = lineSeparator.getBytes();
		// Three spare bytes let the final partial group be zero-filled in place before its last
		// encode.
		byte[] readBuffer = new byte[normalizedLineLength + 3];
		int inLength, rest;

		// Reads only up to normalizedLineLength, so a full buffer always encodes to one whole
		// line; leftover bytes from the previous pass sit at the start and are appended to.
		for (; (inLength = in.read(readBuffer, inEnd,
				normalizedLineLength - inEnd)) >= 0;) {
			inEnd += inLength;
			inPos = 0;

			for (; inPos + 3 <= inEnd;) {
				writeBuffer = encodeTriplet(readBuffer, writeBuffer, inPos, outPos);
				inPos += 3;
				outPos += 4;

				// Checked after every group, so a line never grows past lineLength plus up to
				// three chars.
				if (outPos >= lineLength) {
					// write out only numbers of quartls as in buffer.
					out.write(writeBuffer, 0, outPos);
					out.write(lineSep);

					outPos = 0;
				}
			}

			// copy rest chars to start of buffer.
			rest = inEnd % 3;

			for (int j = 0; j < rest; j++) {
				readBuffer[j] = readBuffer[inPos + j];
			}

			inEnd = rest;
		}

		// Check for left-overs from last cycle
		if (inEnd != 0) {
			// add trilling zeros (so size is dividable by 4)
			for (int i = inEnd; i < inEnd + 4; i++) {
				readBuffer[i] = 0;
			}

			// encode.
			writeBuffer = encodeTriplet(readBuffer, writeBuffer, 0, outPos);

			// adjust out length for trilling zeros
			outPos += inEnd + 1;
		}

		// Writes the last partial line with no trailing separator, so the output never ends with a
		// line break; empty input writes nothing.
		out.write(writeBuffer, 0, outPos);
	}

	/**
		Static shortcut method which encodes the data in byte[] into a single
		String with lines no more than <i>lineLength</i> characters long.
		<p>
			The Base64 based ascii output is wrapped so that no more than
			given number characters appears on a line (after <i>lineLength</i>
			characters the System dependent line separator is written).
		<p>
		@param buf data to be coded
		@param lineLength line length in characters. If <i>NO_LINE_BREAKS</i>
					then there is no line breaks.
		@return a String containing the encoded data (including line separators
					where appropriate)
	*/
	public static String encode(byte[] buf, int lineLength) {
		// With NO_LINE_BREAKS the line length is made longer than the whole encoded output, so no
		// separator is ever written. For 9 bytes, 9*4/3+3 = 15 chars, more than the 12 produced.
		int ll = lineLength == -1 ? buf.length * 4 / 3 + 3 : lineLength;
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length * 4 / 3 + 1);

		try {
			// Byte array streams throw no IOException in practice, so the ignored catch only
			// satisfies the signature.
			encode(in, out, ll);
			out.flush();
		} catch (IOException e) {
			/* ignore */
		}

		// Built with the platform default charset; the output is plain ASCII, so any
		// ASCII-compatible charset gives the same text.
		return new String(out.toByteArray());
	}

	/**
		Encodes the data in byte[] into a String, on one line when <i>singleLine</i>
		is set (as in HTTP headers), else in lines of <i>DEFAULT_LINE_LENGTH</i>.
		<p>
		@param buf data to be coded
		@param singleLine true for no line breaks
		@return a String containing the encoded data
	*/
	public static String encode(byte[] buf, boolean singleLine) {
		return singleLine ? encode(buf, NO_LINE_BREAKS) : encode(buf);
	}

	/**
		Static shortcut method which encodes the data in byte[] into a single
		String with lines no more than 76 (<i>Base64.DEFAULT_LINE_LENGTH</i>)
		characters long. Each line will be finished with system specific line
		separator.
		<p>
		@param buf data to be coded
		@return a String containing the encoded data (including line separators
					where appropriate)
	*/
	public static String encode(byte[] buf) {
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length * 4 / 3 + 1);

		try {
			encode(in, out);
			out.flush();
		} catch (IOException e) {
			/* ignore */
		}

		return new String(out.toByteArray());
	}

	/**
		Base64 decodes a string and returns the resulting data in a byte array.
		All non base64 chars are ignored, includnig white space and padding at
		end of line, so it works on any multiline coding.
		<p>
		@param s String containing Base64 encoded data.
		@return a byte array containing the decoded data.
	*/
	public static byte[] decode(String s) {
		// Chars outside the table, and those beyond one byte after conversion, map to IGNORE and
		// are skipped.
		ByteArrayInputStream in = new ByteArrayInputStream(s.getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4 + 1);

		try {
			decode(in, out);
			out.flush();
		} catch (IOException e) {
			/* ignore */
		}

		return out.toByteArray();
	}

	/**
		Base64 decodes data from InputStream to OutputStream. All non base64
		chars are ignored including white space and padding at end of line.
		<p>
		@param in provides the Base64 encoded data
		@param os the output stream where decoded data should be placed
		@exception IOException on problems occurred while ready or writing data.
	*/
	public static void decode(InputStream in, OutputStream os)
			throws IOException {

		int inCursor = 0, buffPos = 0, c2vCurrent;
		int outCursor = 0, charsInSixEtet = 0;
		final int MAX_BUFF_LENGTH = 76;
		byte[] inBuffer = new byte[MAX_BUFF_LENGTH];
		byte[] outBuffer = new byte[MAX_BUFF_LENGTH + 4];
		int reallyRead, sixEtet = 0;

		int nextPartSize = inBuffer.length - inCursor;

		for (; (reallyRead = in.read(inBuffer, inCursor,
				nextPartSize)) >= 0;) {
			// position to filter out already read from inBuffer into buffPos
			buffPos = 0;

			for (; buffPos < reallyRead;) {
				// The mask keeps the index in 0..255; a negative byte would otherwise index out of
				// bounds.
				c2vCurrent = charToValue[(inBuffer[buffPos] & 0xff)];

				switch (c2vCurrent) {
					case Base64.IGNORE: // do nothing with ignored characters.
					// Padding is skipped like whitespace; the end of data is found from the
					// leftover count, not from '='.
					case Base64.PAD: // just skeep pads as done above
						break;
					default:
						sixEtet = sixEtet << 6; // add 6 digits to the right
						sixEtet |= c2vCurrent; // adding it into four etet
						charsInSixEtet++; // telling we have managed 6 digits

						// we can transform input to output.
						if (charsInSixEtet > 3) {
							// extract three bytes
							outBuffer[outCursor + 2] = (byte) sixEtet;
							sixEtet >>>= 8;
							outBuffer[outCursor + 1] = (byte) sixEtet;
							sixEtet >>>= 8;
							outBuffer[outCursor + 0] = (byte) sixEtet;

							// continue with three more bytes.
							charsInSixEtet = 0;
							outCursor += 3;
						}

						break;
				} // end of switch

				// If out buffer is full - flush it.
				if ((outCursor) >= MAX_BUFF_LENGTH) {
					os.write(outBuffer, 0, outCursor); // send data to the output
					outCursor = 0; // start taking from the output buffer
				}

				buffPos++; // proczess next element.
			} // end of for (; buffPos < reallyRead; )

			inCursor = 0; // perprate for next read cycle
			nextPartSize = inBuffer.length; // we need to fill up the buffer
		} // end of for (; (reallyRead = in.read(inBuffer, inCursor, nextPar...

		// scan through the bits left if more then six bits are left we
		// had a buffer flip on a undivideable by 4 of the valid chars.
		for (int left = charsInSixEtet * 6 - 8; left > 0; left -= 8) {
			outBuffer[outCursor] = (byte) (sixEtet >> left);
			outCursor++;
		}

		// write out any remaining buffer content.
		if (outCursor > 0) {
			os.write(outBuffer, 0, outCursor);
		}
	}
} // end of class Base64
