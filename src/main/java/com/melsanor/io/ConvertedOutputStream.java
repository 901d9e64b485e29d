package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing side of {@link ConvertedInputStream}: a {@link DataOutput} that writes multi-byte
 * values little-endian, as the native engine does, or, with "conversion", in Java order
 * (big-endian); a converted input stream reads what is written without conversion. Points are
 * written as three doubles (x, y, z), which a {@link ConvertedInputStream} reads back with its
 * default 3D points. The stream counts the bytes written.
 */
public class ConvertedOutputStream extends FilterOutputStream implements DataOutput {

	private final boolean conversion;

	private long position = 0;

	/**
	 * @param conversion true to write big-endian, false to write little-endian
	 */
	public ConvertedOutputStream(OutputStream out, boolean conversion) {
		super(out);
		// This flag has the opposite sense to ConvertedInputStream's. Data written with true is
		// read by a ConvertedInputStream with converted false.
		this.conversion = conversion;
	}

	/**
	 * @return true when values are written big-endian; nested streams are given the same flag
	 */
	public boolean getConversion() {
		return conversion;
	}

	/**
	 * @return the number of bytes written so far
	 */
	public long getFilePointer() {
		return position;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// The count goes up only after the write has returned.
		position++;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		position += len;
	}

	private void writeNumber(long value, int size) throws IOException {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// writeInt(0x01020304) gives 01 02 03 04 with conversion and 04 03 02 01 without.
			int index = conversion ? size - 1 - i : i;
			bytes[index] = (byte) (value >>> (8 * i));
		}
		write(bytes, 0, size);
	}

	public final void writeBoolean(boolean v) throws IOException {
		write(v ? 1 : 0);
	}

	public final void writeByte(int v) throws IOException {
		// Only the low 8 bits of v are written.
		write(v);
	}

	public final void writeShort(int v) throws IOException {
		writeNumber(v, 2);
	}

	public final void writeChar(int v) throws IOException {
		writeNumber(v, 2);
	}

	public final void writeInt(int v) throws IOException {
		writeNumber(v, 4);
	}

	public final void writeLong(long v) throws IOException {
		writeNumber(v, 8);
	}

	public final void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public final void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public final void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			write(s.charAt(i));
	}

	public final void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			writeChar(s.charAt(i));
	}

	/**
	 * Writes modified UTF-8 after a length in the stream's byte order.
	 */
	public final void writeUTF(String s) throws IOException {
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		// DataOutputStream writes its length prefix big-endian. That prefix is dropped and written
		// again in this stream's order. Strings over 65535 encoded bytes throw
		// UTFDataFormatException.
		new DataOutputStream(utf).writeUTF(s);
		byte[] bytes = utf.toByteArray();
		writeShort(bytes.length - 2);
		write(bytes, 2, bytes.length - 2);
	}

	/**
	 * Writes x, y and z as doubles.
	 */
	public void writePoint(PAN_CtlPoint point) throws IOException {
		writeDouble(point.x);
		writeDouble(point.y);
		writeDouble(point.z);
	}

	/**
	 * Writes a color as a 4-byte int of the form 0x00BBGGRR, as the native engine stores colors.
	 */
	public void writeColor(Color color) throws IOException {
		// Red 0x10, green 0x20 and blue 0x30 give 0x00302010. Alpha is dropped.
		writeInt(color.getRed() | (color.getGreen() << 8) | (color.getBlue() << 16));
	}
}
