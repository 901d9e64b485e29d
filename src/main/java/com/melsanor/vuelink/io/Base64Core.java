package com.melsanor.vuelink.io;

/**
	This class contains helper methods and constants for Base64 encoding and
	decoding.

	This class is not meant to be instantiated.
*/
public class Base64Core {

	/**
		Default buffer size.
	*/
	public final static int DEFAULT_BUFFER_SIZE = 512;
	/**
	 * Passed as lineLength, it means the encoded output has no line breaks.
	 */
	public final static int NO_LINE_BREAKS = -1; // lineLength value for this.
	public final static int IGNORE = -1;
	public final static int PAD = -2;
	public final static char PAD_CHARACTER = '=';
	public final static char[] VALUE_TO_CHAR = new char[64];
	public final static int[] CHAR_TO_VALUE = new int[256];
	public final static String LINE_SEPARATOR =
			System.getProperty("line.separator");
	/**
	 * Encoded with the platform default charset.
	 */
	public final static byte[] SEPARATOR_BYTES = LINE_SEPARATOR.getBytes();

	// build translate valueToChar table only once.
	static {
		for (int i = 0; i <= 25; i++)
			VALUE_TO_CHAR[i] = (char) ('A' + i);

		for (int i = 0, j = 26; i <= 25; i++, j++)
			VALUE_TO_CHAR[j] = (char) ('a' + i);

		for (int i = 0, j = 52; i <= 9; i++, j++)
			VALUE_TO_CHAR[j] = (char) ('0' + i);

		VALUE_TO_CHAR[62] = '+';
		VALUE_TO_CHAR[63] = '/';

		// build translate CHAR_TO_VALUE table only once.
		for (int i = 0; i < 256; i++)
			CHAR_TO_VALUE[i] = IGNORE;

		// Tables are filled in order: every entry starts as IGNORE, the 64 alphabet chars
		// overwrite theirs, then '=' is marked PAD.
		for (int i = 0; i < 64; i++)
			CHAR_TO_VALUE[VALUE_TO_CHAR[i]] = i;

		CHAR_TO_VALUE[PAD_CHARACTER] = PAD;
	}

	/**
		Takes three bytes which are read from <code>input</code> array, at
		offset <code>inpos</code>, converts them into Base64 encoding
		and stores the four resulting bytes in <code>output</code>
		at the offset <code>outpos</code>.
		<p>
		@param input input bytes to be encoded
		@param output output buffer to receive the encoded bytes.
		@param inpos start position in <code>input</code> from where to start
					encoding.
		@param outpos start position in <code>output</code> where to start
					stowing the result bytes from the encoding.
	*/
	public final static void encodeStep(byte[] input, byte[] output,
			int inpos, int outpos) {

		// the combined result of all the bytes that should be encoded.
		int combined = ((input[inpos + 0] & 0xff) << 16) |
				((input[inpos + 1] & 0xff) << 8) | (input[inpos + 2] & 0xff);

		// Extract "packaged" bytes one by one in an descending ordre
		output[outpos + 3] = (byte) VALUE_TO_CHAR[combined & 0x3f];
		// Each shift consumes the next 6 bits, so the assignment order fixes which group lands in
		// which slot.
		output[outpos + 2] = (byte) VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
		output[outpos + 1] = (byte) VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
		output[outpos + 0] = (byte) VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
	}

	/**
		Takes three bytes which are read from <code>input</code> array, at
		offset <code>inpos</code>, converts them into Base64 encoding
		and stores the four resulting chars in <code>output</code>
		at the offset <code>outpos</code>.
		<p>
		@param input input bytes to be encoded (must be long enough)
		@param output output chars to receive the encoded chars.
		@param inpos start position in <code>input</code> from where to start
					encoding.
		@param outpos start position in <code>output</code> where to start
					stowing the result chars from the encoding.
	*/
	public final static void encodeStep(byte[] input, char[] output,
			int inpos, int outpos) {
		// the combined result of all the bytes that should be encoded.

		int combined = ((input[inpos + 0] & 0xff) << 16) |
				((input[inpos + 1] & 0xff) << 8) | (input[inpos + 2] & 0xff);

		// Extract "packaged" bytes one by one in an descending ordre
		output[outpos + 3] = VALUE_TO_CHAR[combined & 0x3f];
		output[outpos + 2] = VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
		output[outpos + 1] = VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
		output[outpos + 0] = VALUE_TO_CHAR[(combined >>>= 6) & 0x3f];
	}

	/**
		Takes the lower 24 bits of <code>input</code> and writes them as
		three bytes into the <code>output</code> array starting at
		<code>outpos</code>.
	*/
	public final static void decodeStep(int input, byte[] output, int outpos) {

		// Bits above the lowest 24 are dropped by the byte casts.
		int i = input;
		output[outpos + 2] = (byte) i;
		output[outpos + 1] = (byte) (i >>>= 8);
		output[outpos + 0] = (byte) (i >>>= 8);
	}
} // end of class Base64Core
