/*
 * Reads three ints, a width, a height and a flag word, then passes on to MetaRecord. The flag word
 * is tested bit by bit through four accessors covering bits 0x8 through 0x40.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ObjectStyleRecord extends MetaRecord {

	private static final int flagBit8 = 0x8;
	private static final int flagBit16 = 0x10;
	private static final int flagBit32 = 0x20;
	private static final int flagBit64 = 0x40;
	private int width;
	private int height;
	private int styleFlags;
	/**
	 * Scratch array for the three ints; only the first three slots are used.
	 */
	private int[] buffer = new int[4];

	public ObjectStyleRecord() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		int[] buf = buffer;
		ArrayCodec.readIntArray(source, 3, buf);
		width = buf[0];
		height = buf[1];
		styleFlags = buf[2];
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		// The caller's rectangle comes back untouched; this record adds no coordinates to it.
		return result;
	}

	public boolean hasFlagBit8() {
		return (styleFlags & flagBit8) != 0;
	}

	public boolean hasFlagBit16() {
		return (styleFlags & flagBit16) != 0;
	}

	public boolean hasFlagBit32() {
		return (styleFlags & flagBit32) != 0;
	}

	public boolean hasFlagBit64() {
		return (styleFlags & flagBit64) != 0;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
