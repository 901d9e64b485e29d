package com.melsanor.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * An InputStream for converting Base64 ASCII to bytes.
 * <p>
 * Input is taken from a Reader and decoded in sextets of 6 bits each.  The
 * Reader should provide characters in the ISO Latin 1 character set.
 * Characters without a sextet value in the decode table are skipped.
 * 
 * @see Base642
 * @see Base64WriterOutputStream
 * @see Base64EncodingOutputStream
 * @see Base64DecodingInputStream
 */
public class Base64ReaderInputStream extends InputStream {

	/** Default capacity of the internal buffer for character translation. */
	public static final int DEFAULT_BUFFER_SIZE = 512;
	
	/** Character reader that provides the encoded input. */
	private final Reader reader;
	
	/** Buffer for encoded characters read from the reader. */
	private final char[] charBuffer;
	/** Current index in the buffer of encoded characters. */
	private int charIndex = 0;
	/** Number of encoded characters in the buffer. */
	private int charCount = 0;
	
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
	 * Creates a Base64ReaderInputStream with a default buffer size.
	 * 
	 * @param reader the Reader with the Base64 encoded input.
	 */
	public Base64ReaderInputStream(Reader reader) {
		this(reader, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Creates a Base64ReaderInputStream with a specified buffer size.
	 * 
	 * @param reader the Reader with the Base64 encoded input.
	 * @param bufferSize the size of the internal buffer for character
	 * translation.
	 */
	public Base64ReaderInputStream(Reader reader, int bufferSize) {
		this.reader = reader;
		charBuffer = new char[bufferSize];
		bitBuffer = 0;
		sextetCount = 0;
		outIndex = 3;
		charIndex = charCount = 0;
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
			// Left-aligns the leftover sextets as if the group were complete, so unpack puts the
			// real bits in the high bytes; e.g. 2 sextets shift by 12.
			bitBuffer <<= 6 * (4 - sextetCount);
			// Writes three bytes starting at newIndex, which is why outBuffer holds six and not
			// three; only the bytes from newIndex to 2 come from real input.
			Base642.unpack(bitBuffer, outBuffer, newIndex);
			sextetCount = 0;
			outIndex = newIndex;
		}
		
		int value = ((int) outBuffer[outIndex]) & 0xFF;
		outIndex++;
		return value;
	}
	
	/** Re-fills the internal translation buffer. */
	private final void fillCharBuffer() throws IOException {
		// A negative count marks end of input (or close), and a partly consumed buffer must be
		// drained first; either way no read is done.
		if (charCount < 0 || charIndex < charCount) {
			return;
		}
		
		charIndex = 0;
		// May return -1 at end of input, which then stops every later fill and decode loop.
		charCount = reader.read(charBuffer);
	}
	
	/**
	 * Decodes at least one full group of bytes. If no more input is available,
	 * {@link #outIndex} may indicate fewer than 3 bytes.
	 */
	private final void decodeAll() throws IOException {
		// Loops because a filled buffer can hold only skipped characters or fewer than four
		// sextets, giving no complete group yet.
		while (outIndex >= 3) {
			fillCharBuffer();
			int index = charIndex;
			int decoded = 0;
			
			while (decoded < 3 && index < charCount) {
				// The sextets of one group may span two buffer fills; bitBuffer and sextetCount
				// carry the partial group across calls.
				decoded += decodeChar(charBuffer[index], outBuffer, decoded);
				index++;
			}
			
			charIndex = index;
			
			if (decoded == 3) {
				outIndex = 0;
			} else if (charCount < 0) {
				break;
			}
		}
	}
	
	/** Decodes a single character into the bit buffer.
	 * @param ch the character to decode.
	 * @param out output array to be filled when completing a group of bytes.
	 * @param outOffset offset into <code>out</code> to start filling.
	 * @return number of bytes filled into the output array.
	 */
	private final int decodeChar(char ch, byte[] out, int outOffset)
			throws IOException {
		// Masking to the low 8 bits keeps any char inside the 256-entry table, so characters above
		// ISO Latin 1 fold onto a table entry instead of failing.
		int decode = Base642.DECODE_TABLE[ch & 0x000000FF];
		switch(decode) {
			// characters without a sextet value
			case -2:
			case -1:
				break;
			default:
				bitBuffer <<= 6;
				bitBuffer |= decode;
				sextetCount++;
				// Four sextets make 24 bits, which is exactly three output bytes.
				if(sextetCount > 3) {
					Base642.unpack(bitBuffer, out, outOffset);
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
	 * characters to be read from the underlying {@link #reader}.
	 */
	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}
	
	/**
	 * Reads a number of bytes from the stream.
	 * <p>
	 * Unlike {@link #read()}, this method will always block until it can fill
	 * decoded bytes into the output buffer if there are further characters to
	 * be read from the underlying {@link #reader}.
	 */
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		int copied = 0;
		
		// First copy any decoded bytes already in the output buffer...
		for (; copied < length && outIndex < 3; copied++) {
			buf[offset + copied] = (byte) outBuffer[outIndex];
			outIndex++;
		}
		
		final char[] chars = charBuffer;
		
		// Decodes straight into the caller's array while room remains for a whole three-byte
		// group; smaller tails go through read().
		while (copied + 3 <= length && charCount >= 0) {
			// Refilling only when empty keeps undecoded characters from being overwritten.
			if (charIndex >= charCount) {
				fillCharBuffer();
			}
			
			int index = charIndex;
			
			while (index < charCount && copied + 3 <= length) {
				copied += decodeChar(chars[index], buf, offset + copied);
				index++;
			}
			
			charIndex = index;
		}
		
		// Finishes the last one or two bytes and any final partial group one byte at a time; end
		// of input returns -1 only when nothing was copied.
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
	 * skipped over) without blocking.
	 */
	@Override
	public int available() throws IOException {
		// Counts undecoded characters as bytes, an upper bound since four characters decode to
		// three bytes, plus decoded bytes not yet returned.
		return (charCount < 0 ? 0 : charCount - charIndex) + 3 
		- outIndex;
	}
	
	/** Closes this input stream. */
	@Override
	public void close() throws IOException {
		reader.close();
		outIndex = 3;
		sextetCount = 0;
		// Marks end of input so later reads return -1 without touching the closed reader.
		charCount = -1;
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
