/*
 * Reads the fixed record prefix of a size int, an index int and a flag byte, and decodes the flag
 * byte for record readers.
 */
package com.melsanor.cmf.records;

import java.io.DataInput;
import java.io.IOException;

public class RecordHeader {

	private static final byte flagBit5 = (byte) 0x1f;
	private static final byte flagBit6 = (byte) 0x20;
	private static final byte flagBit7 = (byte) 0x40;
	private static final byte hasHighBit = (byte) 0x80;
	private int size;
	private int index;
	private byte flags;

	public RecordHeader() {
		// Size stays -1 until read runs.
		size = -1;
	}

	public final int getMaskBit() {
		// The low five bits pick a shift of 0 to 31; flags 0x23 give 1 << 3 = 8.
		return 1 << (flags & flagBit5);
	}

	public final int getIndex() {
		return index;
	}

	public final int getSize() {
		return size;
	}

	public final boolean hasFlagBit5() {
		return (flags & flagBit6) != 0;
	}

	public final boolean hasFlagBit6() {
		return (flags & flagBit7) != 0;
	}

	public final boolean hasHighBits() {
		// The byte mask sign-extends just as flags does, so the test still isolates bit 0x80.
		return (flags & hasHighBit) != 0;
	}

	public static final int getHeaderSize() {
		return 12;
	}

	public final void read(DataInput source) throws IOException {
		size = source.readInt();
		index = source.readInt();
		flags = source.readByte();
	}

	@Override
	public final String toString() {
		return "Record Header: " + size + ", " + index + ", " + flags;
	}
}
