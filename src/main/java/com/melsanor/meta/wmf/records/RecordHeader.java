/*
 * Reads a record header, a 32-bit size then a 16-bit type, and derives byte and data lengths from
 * the size, which counts 16-bit words.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

public class RecordHeader {

	private int size = 0;

	private short type = 0;

	public RecordHeader() {
	}

	public void read(DataInput in) throws IOException {
		size = in.readInt();
		type = in.readShort();
	}

	public int getSize() {
		return size;
	}

	public int getSizeInBytes() {
		// Words to bytes: size 7 gives 14.
		return size << 1;
	}

	public short getType() {
		return type;
	}

	/**
	 * Returns the size of the data section, in shorts
	 */
	public int getDataSize() {
		// The header itself takes 3 words (an int plus a short), so size 7 leaves 4.
		return (size - 3);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("number : 0x").append(Integer.toHexString(type));
		sb.append(", ");
		sb.append("size   : ").append(size);
		sb.append("] ");

		return sb.toString();
	}
}
