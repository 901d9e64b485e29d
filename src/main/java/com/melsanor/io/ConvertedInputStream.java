package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link DataInput} over a stream whose multi-byte values are either in Java order (big-endian)
 * or "converted", that is in the little-endian order of the native engine. The flag is fixed for
 * the life of the stream and is carried over by callers to the streams they nest inside it.
 * <p>
 * Points are read as three doubles (x, y, z), or as two when 3D points are switched off.
 * The stream counts the bytes read and skipped, which {@link #getFilePointer()} returns.
 */
public class ConvertedInputStream extends FilterInputStream implements DataInput {

	private final boolean converted;

	private boolean read3DPoints = true;

	private long position = 0;

	private long markPosition = 0;

	private final byte[] scratch = new byte[8];

	/**
	 * Reads little-endian, as the native engine writes.
	 */
	public ConvertedInputStream(InputStream in) {
		// The single-argument form assumes little-endian data.
		this(in, true, false);
	}

	/**
	 * @param converted true when the data is little-endian
	 */
	public ConvertedInputStream(InputStream in, boolean converted) {
		this(in, converted, false);
	}

	/**
	 * @param converted true when the data is little-endian
	 * @param buffered  true to buffer the stream; streams in memory or already buffered are
	 *                  used as they are, so nothing is read ahead of the caller from them
	 */
	public ConvertedInputStream(InputStream in, boolean converted, boolean buffered) {
		// A BufferedInputStream reads ahead from the stream it wraps. After this, only this object
		// should read the underlying stream.
		super(buffered && !(in instanceof ByteArrayInputStream) && !(in instanceof BufferedInputStream)
				? new BufferedInputStream(in) : in);
		this.converted = converted;
	}

	/**
	 * @return true when the data is read as little-endian
	 */
	public boolean isConverted() {
		return converted;
	}

	/**
	 * Selects whether {@link #readPoint()} reads three coordinates (the default) or two.
	 */
	public void setRead3DPoints(boolean read3D) {
		read3DPoints = read3D;
	}

	/**
	 * @return the number of bytes read or skipped so far
	 */
	public long getFilePointer() {
		return position;
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		// The end marker -1 does not move the count.
		if (b >= 0)
			position++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = in.skip(n);
		if (skipped > 0)
			position += skipped;
		return skipped;
	}

	@Override
	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		// The count is saved with the mark so that reset restores both together.
		markPosition = position;
	}

	@Override
	public synchronized void reset() throws IOException {
		// The stream is reset first; if it cannot reset, the count is left as it was.
		in.reset();
		position = markPosition;
	}

	public final void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public final void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public final int skipBytes(int n) throws IOException {
		int total = 0;
		// Fewer than n bytes are returned only when the stream ends.
		while (total < n) {
			long skipped = skip(n - total);
			if (skipped <= 0) {
				// skip may stop early; one read tells whether the end was reached
				if (read() < 0)
					break;
				// The byte just read counts as skipped.
				skipped = 1;
			}
			total += (int) skipped;
		}
		return total;
	}

	public final boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public final byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public final int readUnsignedByte() throws IOException {
		int b = read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public final short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	public final int readUnsignedShort() throws IOException {
		// The shared scratch array is locked so that concurrent reads do not mix their bytes.
		synchronized (scratch) {
			readFully(scratch, 0, 2);
			int b0 = scratch[0] & 0xFF, b1 = scratch[1] & 0xFF;
			// Bytes 0x34 0x12 give 0x1234 when converted and 0x3412 otherwise.
			return converted ? (b1 << 8) | b0 : (b0 << 8) | b1;
		}
	}

	public final char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	public final int readInt() throws IOException {
		synchronized (scratch) {
			readFully(scratch, 0, 4);
			int b0 = scratch[0] & 0xFF, b1 = scratch[1] & 0xFF, b2 = scratch[2] & 0xFF, b3 = scratch[3] & 0xFF;
			return converted ? (b3 << 24) | (b2 << 16) | (b1 << 8) | b0
					: (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
		}
	}

	public final long readLong() throws IOException {
		synchronized (scratch) {
			readFully(scratch, 0, 8);
			long result = 0;
			for (int i = 0; i < 8; i++) {
				// When converted, the bytes are taken from 7 down to 0, so the last byte read
				// becomes the most significant.
				int index = converted ? 7 - i : i;
				result = (result << 8) | (scratch[index] & 0xFF);
			}
			return result;
		}
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads bytes up to a line feed; a carriage return before it is dropped.
	 */
	public final String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = read()) >= 0 && c != '\n')
			line.append((char) c);
		// Null is returned only when the end comes before any byte. A last line without a line
		// feed is still returned.
		if (c < 0 && line.length() == 0)
			return null;
		int last = line.length() - 1;
		if (last >= 0 && line.charAt(last) == '\r')
			line.setLength(last);
		return line.toString();
	}

	/**
	 * Reads modified UTF-8 after a length in the stream's byte order.
	 */
	public final String readUTF() throws IOException {
		// The length prefix comes from readUnsignedShort, so it follows the converted flag.
		return DataInputStream.readUTF(this);
	}

	/**
	 * @return a new point of three coordinates, or two when 3D points are off
	 */
	public PAN_CtlPoint readPoint() throws IOException {
		return readPoint(null);
	}

	/**
	 * Reads into the given point, or into a new one when it is null.
	 *
	 * @return the point read
	 */
	public PAN_CtlPoint readPoint(PAN_CtlPoint point) throws IOException {
		double x = readDouble();
		double y = readDouble();
		// With 3D points off, z is 0 and a point takes 16 bytes instead of 24.
		double z = read3DPoints ? readDouble() : 0;
		if (point == null)
			return new PAN_CtlPoint(x, y, z);
		// The caller's point is filled in place and no new object is made.
		point.x = x;
		point.y = y;
		point.z = z;
		return point;
	}

	/**
	 * Reads the minimum point and then the maximum point of a range.
	 */
	public PAN_CtlRange readRange() throws IOException {
		// A range takes 48 bytes with 3D points, or 32 without.
		PAN_CtlPoint min = readPoint();
		PAN_CtlPoint max = readPoint();
		return new PAN_CtlRange(min, max);
	}
}
