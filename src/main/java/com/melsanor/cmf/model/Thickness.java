package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Line thickness: a width and flags.
 */
public class Thickness extends ModelRecord {
	/** Flag: bit 0 indicates whether the thickness is enabled. */
	private static final short FLAG_BIT0 = 0x0001;

	/** Flag: bit 1 is clear when the line is capped. */
	private static final short FLAG_BIT1 = 0x0002;

	/** Flag: bit 2. */
	private static final short FLAG_BIT2 = 0x0004;

	/** Flag: bit 3 selects start cap 2. */
	private static final short FLAG_BIT3 = 0x0008;

	/** Flag: bit 4 selects the butt start cap. */
	private static final short FLAG_BIT4 = 0x0010;

	/** Flag: bit 5 selects end cap 2. */
	private static final short FLAG_BIT5 = 0x0020;

	/** Flag: bit 6 selects the butt end cap. */
	private static final short FLAG_BIT6 = 0x0040;

	/** Flag: bit 7. */
	private static final short FLAG_BIT7 = 0x0080;

	/** Flag: bit 9 indicates the line is hidden. */
	private static final short FLAG_BIT9 = 0x0200;

	/**
	 * Cap codes returned by getStartCap and getEndCap.
	 */
	private static final int CAP_BUTT = 0;
	/**
	 * Round is the default when neither cap bit for that end is set.
	 */
	private static final int CAP_ROUND = 1;

	/** The width of the line. */
	private double width;

	/** Integer flags defining the additional data used by the thickness record. */
	private short flags;

	/**
	 * Reads the fields.
	 */
	@Override
	void readBody(DataInput in) throws IOException {
		width = in.readDouble();
		flags = in.readShort();
	}

	/**
	 * Returns the width.
	 * 
	 * @return the width.
	 */
	public double getWidth() {
		return width;
	}

	public boolean isEnabled() {
		return (flags & FLAG_BIT0) != 0;
	}

	public boolean isCapped() {
		// The bit is shifted down to 0 or 1; the line counts as capped when it is 0.
		int cap = (flags & FLAG_BIT1) >> 1;
		return cap == 0;
	}

	public int getStartCap() {
		// Bit 3 is tested before bit 4, so with both set the start cap is 2.
		if ((flags & FLAG_BIT3) != 0) {
			return 2;
		}
		else if ((flags & FLAG_BIT4) != 0) {
			return CAP_BUTT;
		}
		else {
			return CAP_ROUND;
		}
	}

	public int getEndCap() {
		// Bit 5 is tested before bit 6, so with both set the end cap is 2.
		if ((flags & FLAG_BIT5) != 0) {
			return 2;
		}
		else if ((flags & FLAG_BIT6) != 0) {
			return CAP_BUTT;
		}
		else {
			return CAP_ROUND;
		}
	}

	public boolean isHidden() {
		return (flags & FLAG_BIT9) != 0;
	}

	/**
	 * Writes the same two fields, in the same order, that readBody reads.
	 */
	@Override
	public void writeTo(DataOutput out) throws IOException {
		out.writeDouble(width);
		out.writeShort(flags);
	}

	@Override
	public void readFrom(DataInput in) throws IOException {
		readBody(in);
	}

	/**
	 * Returns the type code for this record.
	 * 
	 * @return the type code (10).
	 */
	public static int getTypeCode() {
		return 10;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Thickness width: " + width + ", flags: " + flags);
		return result.toString();
	}
}
