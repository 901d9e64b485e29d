package com.melsanor.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * <p>
 * Similar to {@code DataInputStream} - a FilterInputStream that allows the reading of Java primitives,
 * UTF strings, etc. But uses little-endian instead of big-endian  - a byte ordering
 * in which multi-byte values appear with the most significant byte rightmost (that is, a byte is
 * expressed as a "hexadecimal" at the right and decreasing order of signficance towards the left).
 * </p>
 *
 */
public class LittleEndianInputStream extends FilterInputStream implements DataInput {

	/** The number of bytes in a 'short' value. */
	private static final int SHORT_BYTES = 2;

	/** The number of bytes in a 'int' value. */
	private static final int INT_BYTES = 4;

	/** The number of bytes in a 'long' value. */
	private static final int LONG_BYTES = 8;

	/** The number of bytes in a 'double' value. */
	private static final int DOUBLE_BYTES = 8;

	/** Buffer used for reading parts of multi-byte values (8 bytes max). */
	private final byte[] scratchBuffer = new byte[DOUBLE_BYTES];

	public LittleEndianInputStream(InputStream in) {
		super(in);
	}

	/**
	 * All reads go to the wrapped stream directly, so this class adds no buffering of its own.
	 */
	@Override
	public final int readUnsignedByte() throws IOException {
		int ch = in.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return ch;
	}

	@Override
	public final byte readByte() throws IOException {
		int ch = in.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return (byte) ch;
	}

	@Override
	public final short readShort() throws IOException {
		// The scratch buffer is shared by every multi-byte read, so the lock stops concurrent
		// reads from overwriting each other's bytes.
		synchronized (scratchBuffer) {
			readFully(scratchBuffer, 0, SHORT_BYTES);
			// The byte at index 0 is least significant, e.g. bytes 0x34 0x12 give 0x1234.
			return (short) (((scratchBuffer[1] & 0xFF) << 8) | (scratchBuffer[0] & 0xFF));
		}
	}

	@Override
	public final int readUnsignedShort() throws IOException {
		synchronized (scratchBuffer) {
			readFully(scratchBuffer, 0, SHORT_BYTES);
			return ((scratchBuffer[1] & 0xFF) << 8) | (scratchBuffer[0] & 0xFF);
		}
	}

	@Override
	public final int readInt() throws IOException {
		synchronized (scratchBuffer) {
			readFully(scratchBuffer, 0, INT_BYTES);
			return ((scratchBuffer[3] & 0xFF) << 24) | ((scratchBuffer[2] & 0xFF) << 16) | ((scratchBuffer[1] & 0xFF) << 8)
					| (scratchBuffer[0] & 0xFF);
		}
	}

	@Override
	public final long readLong() throws IOException {
		synchronized (scratchBuffer) {
			readFully(scratchBuffer, 0, LONG_BYTES);
			long result = 0;
			int pos = LONG_BYTES -1;
			while(pos >= 0) {
				// Walks from the last byte to the first, so scratchBuffer[7] ends up in the top 8
				// bits.
				result = (result << 8) | (scratchBuffer[pos--] & 0xFF);
			}
			return result;
		}
	}

	@Override
	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public final boolean readBoolean() throws IOException {
		int ch = in.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return (ch != 0);
	}

	@Override
	public final char readChar() throws IOException {
		// Reads a UTF-16 unit in little-endian order.
		return (char) readShort();
	}

	@Override
	public String readLine() throws IOException {
		// Decodes with the platform default charset.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		if (c < 0) {
			return null;
		}
		while (c >= 0 && c != '\n') {
			if (c == '\r') {
				int next = in.read();
				if (next >= 0 && next != '\n') {
					if (!(in instanceof PushbackInputStream)) {
						in = new PushbackInputStream(in);
					}
					((PushbackInputStream) in).unread(next);
				}
				break;
			}
			line.write(c);
			c = in.read();
		}
		return line.toString();
	}

	@Override
	public final String readUTF() throws IOException {
		// Passes this stream, so the 2-byte length prefix is read little-endian, unlike
		// DataInputStream.
		return DataInputStream.readUTF(this);
	}

	@Override
	public final int skipBytes(int n) throws IOException {
		InputStream in = this.in;
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			// A skip of 0 counts as end of stream even if the underlying stream could still return
			// data.
			if (skipped < 1) {
				throw new EOFException("Failed to skip " + n + " bytes, have " + total + " bytes available");
			}
			total += skipped;
		}
		return (int) total;
	}

	@Override
	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public final void readFully(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			// read may return fewer bytes than asked, so the loop repeats until len bytes arrive
			// or -1 ends the stream.
			int curLen = in.read(b, off + total, len - total);
			if (curLen < 0) {
				throw new EOFException("Expecting to read " + len + " bytes, got " + total +" instead.");
			}
			total += curLen;
		}
	}
}
