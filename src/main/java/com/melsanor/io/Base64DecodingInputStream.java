package com.melsanor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream for converting Base64 ASCII to bytes.
 * <p>
 * Input from the wrapped InputStream is decoded in sextets of 6 bits each and
 * should contain Base64 characters encoded in the ISO Latin 1 character set.
 * Use {@link Base64ReaderInputStream} to read characters from a Reader.
 * 
 * @see Base64Codec
 * @see Base64WriterOutputStream
 * @see Base64ReaderInputStream
 * @see Base64EncodingOutputStream
 */
public class Base64DecodingInputStream extends FilterInputStream {

	/** Default capacity of the internal buffer for character translation. */
	public static final int DEFAULT_BUFFER_SIZE = 512;

	/** Buffer for encoded bytes read from the wrapped stream. */
	private final byte[] buffer;
	/** Current index in the buffer of encoded bytes. */
	private int charIndex = 0;
	/** Number of encoded bytes in the buffer. */
	private int count = 0;

	/** Bits to decode next into binary data. */
	private int bitBuffer = 0;
	/** Number of sextets to decode in the bit buffer. */
	private int sextetCount = 0;

	/** Array of decoded bytes to be copied to the output.  Leaves room for a
	 * final partial group unpacked at an offset of up to 2. */
	private byte[] outBuffer = new byte[6];
	/** Number of bytes already copied to output. Note that each group can be of
	 * only 3 bytes max, so 3 is a terminator.  */
	private int outIndex = 3;

	/**
	 * Creates a Base64DecodingInputStream with a default buffer size.
	 * 
	 * @param input the InputStream with the Base64 encoded input.
	 */
	public Base64DecodingInputStream(InputStream input) {
		this(input, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a Base64DecodingInputStream with a specified buffer size.
	 * 
	 * @param input the InputStream with the Base64 encoded input.
	 * @param bufferSize the size of the internal buffer for character
	 * translation.
	 */
	public Base64DecodingInputStream(InputStream input, int bufferSize) {
		super(input);
		buffer = new byte[bufferSize];
		bitBuffer = 0;
		sextetCount = 0;
		outIndex = 3;
		charIndex = count = 0;
	}

	/**
	 * Reads one byte.
	 * <p>
	 * If no more input is available, the method will return <code>-1</code>.
	 * Otherwise it returns an integer value in the range <code>0</code> to
	 * <code>255</code>.
	 * 
	 * @throws IOException if an I/O error occurs while reading the encoded
	 * input from the stream.
	 */
	@Override
	public int read() throws IOException {
		decodeAll();

		if (outIndex >= 3) {
			if (sextetCount == 0) {
				return -1;
			}

			// We have less than four final sextets.  Adjust our output indicator
			// to output less than three bytes from the leftover bitBuffer.
			int newIndex = 3 - sextetCount * 3 / 4;
			int shift = 6 * (4 - sextetCount);
			// Left-aligns the leftover sextets as a full group so unpack puts the real bits in the
			// leading bytes; this repeats the shift computed above.
			bitBuffer <<= 6 * (4 - sextetCount);
			// Writes three bytes from newIndex, up to outBuffer[4], which is why the array has six
			// slots.
			Base64Codec.writeInt24BigEndian(bitBuffer, outBuffer, newIndex);
			sextetCount = 0;
			outIndex = newIndex;
		}

		int value = ((int) outBuffer[outIndex]) & 0xFF;
		outIndex++;
		return value;
	}

	/** Re-fills the internal translation buffer. */
	private final void fillBuffer() throws IOException {
		// A negative count means end of input or close; unconsumed bytes are drained before any
		// new read.
		if (count < 0 || charIndex < count) {
			return;
		}

		charIndex = 0;
		// A -1 result here ends all further decoding.
		count = in.read(buffer);
	}

	/**
	 * Decodes at least one full group of bytes. If no more input is available,
	 * {@link #outIndex} may indicate fewer than 3 bytes.
	 */
	private final void decodeAll() throws IOException {
		// A fill may yield only skipped bytes or under four sextets, so this repeats until one
		// group is decoded or input ends.
		while (outIndex >= 3) {
			fillBuffer();
			int index = charIndex;
			int decoded = 0;

			while (decoded < 3 && index < count) {
				// A group may straddle two fills; the partial sextets persist in bitBuffer and
				// sextetCount.
				decoded += decodeByte(buffer[index], outBuffer, decoded);
				index++;
			}

			charIndex = index;

			if (decoded == 3) {
				outIndex = 0;
			} else if (count < 0) {
				break;
			}
		}
	}

	/** Decodes a single byte into the bit buffer.
	 * @param ch the byte to decode.
	 * @param out output array to be filled when completing a group of bytes.
	 * @param outOffset offset into <code>out</code> to start filling.
	 * @return number of bytes filled into the output array.
	 */
	private final int decodeByte(byte ch, byte[] out, int outOffset)
			throws IOException {
		// The mask turns the signed byte into 0..255 so it can index the table.
		int decode = Base64Codec.DECODE_TABLE[ch & 0x000000FF];
		switch(decode) {
		// bytes without a sextet value
		case -2:
		case -1:
			break;
		default:
			bitBuffer <<= 6;
			bitBuffer |= decode;
			sextetCount++;
			// Four sextets complete 24 bits, that is three decoded bytes.
			if(sextetCount > 3) {
				Base64Codec.writeInt24BigEndian(bitBuffer, out, outOffset);
				sextetCount = 0;
				bitBuffer = 0;
				return 3;
			}
			break;
		}
		return 0;
	}

	/**
	 * Reads a number of bytes from the stream.
	 * <p>
	 * Unlike {@link #read()}, this method will always block until it can
	 * fill decoded bytes into the output buffer if there are further
	 * characters to be read from the wrapped input stream.
	 */
	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Reads a number of bytes from the stream.
	 * <p>
	 * Unlike {@link #read()}, this method will always block until it can
	 * fill decoded bytes into the output buffer if there are further
	 * characters to be read from the wrapped input stream.
	 */
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		int copied = 0;

		// First copy any decoded bytes already in the output buffer...
		for (; copied < length && outIndex < 3; copied++) {
			buf[offset + copied] = outBuffer[outIndex];
			outIndex++;
		}

		final byte[] bytes = buffer;

		// Decodes directly into the caller's array while room is left for a full three-byte group;
		// the remainder uses read().
		while (copied + 3 <= length && count >= 0) {
			if (charIndex >= count) {
				fillBuffer();
			}

			int index = charIndex;

			while (index < count && copied + 3 <= length) {
				copied += decodeByte(bytes[index], buf, offset + copied);
				index++;
			}

			charIndex = index;
		}

		// Takes care of the last bytes and any final partial group; -1 is returned only if nothing
		// was copied at all.
		while (copied < length) {
			int nextByte = read();
			if (nextByte < 0) {
				if (copied == 0) {
					return -1;
				} else {
					break;
				}
			}

			buf[offset + copied] = (byte) nextByte;
			copied++;
		}

		return copied;
	}


	/**
	 * Skips a number of bytes.
	 */
	@Override
	public long skip(long n) throws IOException {
		long skipped = 0L;
		while (skipped < n && read() >= 0) {
			skipped++;
		}
		return skipped;
	}

	/** Returns an estimate of the number of bytes that can be read (or
	 * skipped over) without blocking, including an estimate for the bytes
	 * still available in the wrapped stream.
	 */
	@Override
	public int available() throws IOException {
		return (count < 0 ? 0 : count - charIndex) + 3 
		- outIndex + (3 * in.available() + 3) / 4;
	}

	/** Closes this input stream. */
	@Override
	public void close() throws IOException {
		in.close();
		outIndex = 3;
		sextetCount = 0;
		// Makes later reads report end of input without reading the closed stream.
		count = -1;
	}

	/** Marking is not supported. */
	@Override
	public boolean markSupported() {
		return false;
	}

	/** Does nothing on this class as marking is not supported. */
	@Override
	public synchronized void mark(int readlimit) {
		// does nothing (marking not supported)
	}

	/** Not supported.
	 * @see #markSupported()
	 */
	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("reset/mark is not supported");
	}

}
