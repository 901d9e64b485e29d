/*
 * Reads typed values from a byte array through a ByteBuffer wrapped around it, whose byte order is
 * set once in the constructor. Every read and seek moves the buffer's one shared position. Running
 * past the end turns the buffer's BufferUnderflowException into the EOFException that DataInput
 * callers expect.
 */
package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A {@link ByteArrayInput} that reads multi-byte values in Java order (big-endian) or, when
 * converted, little-endian, like {@link ConvertedInputStream}.
 */
public class ConvertedDataInput implements ByteArrayInput {

	private final byte[] bytes;

	private final ByteBuffer buffer;

	/**
	 * @param littleEndian true when the data is little-endian
	 */
	public ConvertedDataInput(byte[] bytes, boolean littleEndian) {
		this.bytes = bytes;
		// The buffer reads the caller's array itself, so toByteArray returns exactly the bytes
		// being read.
		this.buffer = ByteBuffer.wrap(bytes);
		buffer.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	/**
	 * A position equal to the length is allowed: it places the input at the end, and the next read
	 * throws EOFException.
	 */
	public void seek(int position) throws IOException {
		if (position < 0 || position > bytes.length)
			throw new EOFException("Position " + position + " outside " + bytes.length + " bytes");
		buffer.position(position);
	}

	public byte[] toByteArray() {
		return bytes;
	}

	public PAN_CtlPoint readPoint() throws IOException {
		double x = readDouble();
		double y = readDouble();
		return new PAN_CtlPoint(x, y);
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		try {
			// When len exceeds the bytes remaining, the buffer copies nothing and the position
			// stays where it was.
			buffer.get(b, off, len);
		} catch (BufferUnderflowException e) {
			throw new EOFException();
		}
	}

	public int skipBytes(int n) {
		// The count is clamped to what remains: with 4 bytes left, skipBytes(10) moves 4 and
		// returns 4; a negative n moves nothing.
		int skipped = Math.max(0, Math.min(n, buffer.remaining()));
		buffer.position(buffer.position() + skipped);
		return skipped;
	}

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	public byte readByte() throws IOException {
		try {
			return buffer.get();
		} catch (BufferUnderflowException e) {
			throw new EOFException();
		}
	}

	public int readUnsignedByte() throws IOException {
		return readByte() & 0xFF;
	}

	public short readShort() throws IOException {
		try {
			return buffer.getShort();
		} catch (BufferUnderflowException e) {
			throw new EOFException();
		}
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	public char readChar() throws IOException {
		return (char) readShort();
	}

	public int readInt() throws IOException {
		try {
			return buffer.getInt();
		} catch (BufferUnderflowException e) {
			throw new EOFException();
		}
	}

	public long readLong() throws IOException {
		try {
			return buffer.getLong();
		} catch (BufferUnderflowException e) {
			throw new EOFException();
		}
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads bytes up to a line feed; a carriage return before it is dropped.
	 */
	public String readLine() throws IOException {
		// Null means only that no bytes remained; an empty line before the end gives "". Each byte
		// becomes one char, so "a\r\n" reads as "a".
		if (!buffer.hasRemaining())
			return null;
		StringBuilder line = new StringBuilder();
		while (buffer.hasRemaining()) {
			int c = buffer.get() & 0xFF;
			if (c == '\n')
				break;
			line.append((char) c);
		}
		int last = line.length() - 1;
		if (last >= 0 && line.charAt(last) == '\r')
			line.setLength(last);
		return line.toString();
	}

	public String readUTF() throws IOException {
		// The length prefix goes through readUnsignedShort, so it follows the buffer's byte order.
		return DataInputStream.readUTF(this);
	}
}
