/*
 * Reads a line record in one of two encodings chosen by the header. The compact encoding omits end
 * coordinates equal to the start and stores z values only when the header says so; otherwise a
 * full line is read through ArrayCodec. The record's own flag byte drives the compact form and
 * marks whether the record has an index. When either of two display bits is set, getBounds returns
 * null.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class LineRecord extends MetaRecord {

	private static final byte flagBit1 = (byte) 0x01;
	private static final byte flagBit2 = (byte) 0x02;
	private static final byte flagBit4 = (byte) 0x04;
	private static final byte flagBit8 = (byte) 0x08;
	private static final byte flagBit16 = (byte) 0x10;
	private static final byte flagBit32 = (byte) 0x20;
	private byte flags;
	private PAN_Line line = new PAN_Line();

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		flags = source.readByte();

		if (header.hasFlagBit5()) {
			// end coordinates are only stored when they differ from the start
			double x1 = source.readDouble();
			double y1 = source.readDouble();
			double z1;
			// Without header bit six no z values are stored, and both z coordinates become zero.
			if (header.hasFlagBit6()) {
				z1 = source.readDouble();
			} else {
				z1 = 0;
			}
			double x2, y2, z2;

			// Flag bit 0x01 means an end x is stored. With flags 0x01 and header bit six clear,
			// the stream holds x1, y1 and x2, and y2 is copied from y1.
			if (hasFlagBit1()) {
				x2 = source.readDouble();
			} else {
				x2 = x1;
			}

			if (hasFlagBit2()) {
				y2 = source.readDouble();
			} else {
				y2 = y1;
			}

			if (header.hasFlagBit6()) {
				if (hasFlagBit4()) {
					z2 = source.readDouble();
				} else {
					z2 = z1;
				}
			} else {
				z2 = 0;
			}

			line.setLine(x1, y1, z1, x2, y2, z2);
		} else {
			ArrayCodec.readLine(source, line);
		}

		super.readData(source, header);
	}

	private boolean hasFlagBit1() {
		return 0 == (flags & flagBit1) ? false : true;
	}

	private boolean hasFlagBit2() {
		return 0 == (flags & flagBit2) ? false : true;
	}

	private boolean hasFlagBit4() {
		return 0 == (flags & flagBit4) ? false : true;
	}

	@Override
	public boolean hasIndex() {
		return 0 == (flags & flagBit32) ? false : true;
	}

	public boolean hasFlagBit8() {
		return 0 == (flags & flagBit8) ? false : true;
	}

	public boolean hasFlagBit16() {
		return 0 == (flags & flagBit16) ? false : true;
	}

	public PAN_Line getLine() {
		return line;
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		if (!hasFlagBit8() && !hasFlagBit16()) {
			result = line.getBounds(result);
		} else {
			result = null;
		}
		return result;
	}
}
