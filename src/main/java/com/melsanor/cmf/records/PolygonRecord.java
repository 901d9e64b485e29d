/*
 * Reads a polygon record whose layout depends on the header: either the polygon comes first,
 * followed by an option word and a size word, or the size word and option word come first,
 * followed by the polygon. The size word's sign bit marks an index, and its masked low bits give
 * the count. The option word's bits select the start and end kinds.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends MetaRecord {
	public static final short flagBit1 = (short) 0x1;
	public static final short flagBit2 = (short) 0x2;
	public static final short flagBit4 = (short) 0x4;
	public static final short flagBit8 = (short) 0x8;
	public static final short flagBit16 = (short) 0x10;
	public static final short flagBit32 = (short) 0x20;
	public static final short flagBit64 = (short) 0x40;
	public static final short flagBit128 = (short) 0x80;

	private static final int countMask = 0x4fffffff;
	private static final int signBit = Integer.MIN_VALUE;
	private int sizeWord;
	private int optionWord;
	private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
	private int[] scratch = new int[4];

	public PolygonRecord() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		int[] work = scratch;

		if (header.hasFlagBit5()) {
			DataReader.readPolygon(source, polygon);
			ArrayCodec.readIntArray(source, 2, work);
			// option word comes before the size word here
			optionWord = work[0];
			sizeWord = work[1];

		} else {
			ArrayCodec.readIntArray(source, 2, work);
			sizeWord = work[0];
			optionWord = work[1];
			ArrayCodec.readPolygon(source, polygon, work);
		}
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		return polygon.getBounds(result);
	}

	public PAN_CtlPolygon getPolygon() {
		return polygon;
	}

	@Override
	public boolean hasIndex() {
		return (sizeWord & signBit) != 0;
	}

	public int getCount() {
		// For a size word 0x80000005, hasIndex is true and the count, masked with 0x4fffffff, is
		// 5.
		return sizeWord & countMask;
	}

	public int getOptions() {
		return optionWord;
	}

	public boolean hasFlagBit2() {
		return (optionWord & flagBit2) != 0;
	}

	public boolean hasFlagBit1() {
		return (optionWord & flagBit1) != 0;
	}

	public int getStartKind() {
		// Bit 0x4 is tested before 0x8, so when both are set the start kind is 1.
		if ((optionWord & flagBit4) != 0) {
			return 1;
		} else if ((optionWord & flagBit8) != 0) {
			return 2;
		} else {
			return 0;
		}
	}

	public int getEndKind() {
		// Bit 0x20 is tested before 0x80, so with both set the end kind is 2; with neither set it
		// is 0.
		if ((optionWord & flagBit32) != 0) {
			return 2;
		} else if ((optionWord & flagBit128) != 0) {
			return 1;
		} else {
			return 0;
		}
	}
}
