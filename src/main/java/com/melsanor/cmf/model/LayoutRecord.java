package com.melsanor.cmf.model;

import com.melsanor.cmf.util.ArrayCodec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A fixed-layout record read in packed form by readBody and stored in raw binary form by writeTo
 * and readFrom, which must stay field-for-field in the same order.
 */
public class LayoutRecord extends ModelRecord {
	/** The value of an undefined property. */
	public static final int NONE_D = -1;

	/** The value of an undefined property. */
	public static final int NONE_B = -1;

	/** The value of an undefined property. */
	public static final int NONE_C = -1;

	/** The value of an undefined property. */
	public static final int NONE_A = -1;

	/** Mask for bits 4 and 5 */
	public static final short FLAG_BITS_4_5 = 0x30;

	/** Mask for bit 9 */
	public static final short FLAG_BIT9 = 0x200;

	/** Mask for bit 8 */
	public static final short FLAG_BIT8 = 0x100;

	/** Mask for bit 7 */
	public static final short FLAG_BIT7 = 0x80;

	/** Mask for bit 6 */
	public static final short FLAG_BIT6 = 0x40;

	/** Mask for bit 5 */
	public static final short FLAG_BIT5 = 0x20;

	/** Mask for bit 4 */
	public static final short FLAG_BIT4 = 0x10;

	/** Mask for bit 3 */
	public static final short FLAG_BIT3 = 0x08;

	/** Mask for bit 2 */
	public static final short FLAG_BIT2 = 0x04;

	/** Mask for bit 1 */
	public static final short FLAG_BIT1 = 0x02;

	/** Mask for bit 0 */
	public static final short FLAG_BIT0 = 0x01;

	/** The key given at construction. */
	private int key = NONE_A;

	/**
	 * Offsets and indexes below keep NONE_D (-1) when undefined, which is also what a stored 0
	 * becomes after the 1-based to 0-based shift in readBody.
	 */
	private int offset = NONE_D;

	/**
	 * Starts as (short) -1, since NONE_D is an int.
	 */
	private short width = (short) NONE_D;

	/** The kind code read from the file. */
	private int kind = NONE_D;

	/** A byte of flags. */
	private byte flagsA = NONE_B;

	/** A byte of flags. */
	private byte flagsB = NONE_B;

	private byte level = 0;

	private short count = 0;

	private int start = 0;

	private int end = NONE_D;

	/** An index to the first unit. */
	private int first = NONE_D;

	/** An index to the last unit. */
	private int last = NONE_D;

	private byte mode = 0;

	private byte state = NONE_B;

	/** An integer extra. */
	private int extra = NONE_D;

	/** Scratch buffer for reading packed values. */
	private int[] scratch = new int[4];

	/**
	 * Constructor for the class.
	 */
	public LayoutRecord() {
		super();
	}

	public LayoutRecord(int key) {
		this();
		this.key = key;
	}

	/**
	 * Copies every field except the scratch buffer, so two records never share one array.
	 */
	public final void copyFrom(LayoutRecord other) {
		this.key = other.key;
		this.offset = other.offset;
		this.width = other.width;
		this.kind = other.kind;
		this.flagsA = other.flagsA;
		this.flagsB = other.flagsB;
		this.level = other.level;
		this.start = other.start;
		this.first = other.first;
		this.last = other.last;
		this.count = other.count;
		this.end = other.end;
		this.mode = other.mode;
		this.state = other.state;
		this.extra = other.extra;
	}

	/**
	 * Read the body of the record. Index values are stored 1-based and kept 0-based.
	 * 
	 * @param in the stream from which to read.
	 */
	@Override
	final void readBody(DataInput in) throws IOException {
		// The same scratch array is refilled by each group below, so each group's values must be
		// taken out before the next read.
		int[] values = scratch;

		// The first group holds three values: kind and the two flag bytes; the casts keep only the
		// low 8 bits.
		ArrayCodec.readIntArray(in, 3, values);
		kind = values[0];
		flagsA = (byte)values[1];
		flagsB = (byte)values[2];

		ArrayCodec.readIntArray(in, 4, values);
		// Stored 1-based, so a stored 1 becomes index 0 and a stored 0 becomes -1 (undefined).
		first = values[0] - 1;
		start = values[1] - 1;
		level = (byte)values[2];
		width = (short)values[3];
	
		// The returned array is used from here on; all four groups must be read in this exact
		// order to keep the stream aligned.
		values = ArrayCodec.readIntArray(in, 4, values);
		offset = values[0] - 1;
		count = (short)values[1];
		end = values[2] - 1;
		last = values[3] - 1;

		values = ArrayCodec.readIntArray(in, 3, values);
		mode = (byte)values[0];
		state = (byte)values[1];
		// Also stored 1-based; a stored 5 becomes 4.
		extra = values[2] - 1;
	}

	/**
	 * Returns the key.
	 * 
	 * @return the key.
	 */
	public final int getKey() {
		return key;
	}

	/**
	 * Returns the kind.
	 * 
	 * @return the kind.
	 */
	public final int getKind() {
		return kind;
	}

	/**
	 * Sets the kind.
	 * 
	 * @param kind the kind to set
	 */
	public final void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * Returns the first unit index.
	 * 
	 * @return the first
	 */
	public final int getFirst() {
		return first;
	}

	/*
	 * Returns the last unit index.
	 * 
	 * @return the last
	 */
	public final int getLast() {
		return last;
	}

	/**
	 * Returns the FlagsA.
	 * 
	 * @return the FlagsA.
	 */
	public final byte getFlagsA() {
		return flagsA;
	}

	/**
	 * Returns the FlagsB.
	 * 
	 * @return the FlagsB.
	 */
	public final byte getFlagsB() {
		return flagsB;
	}

	/**
	 * Returns the offset.
	 * 
	 * @return the offset.
	 */
	public final int getOffset() {
		return offset;
	}

	/**
	 * Returns the start.
	 * 
	 * @return the start.
	 */
	public final int getStart() {
		return start;
	}

	/**
	 * Returns the count.
	 * 
	 * @return the count.
	 */
	public final short getCount() {
		return count;
	}

	/**
	 * Returns the level.
	 * 
	 * @return the level.
	 */
	public final byte getLevel() {
		return level;
	}

	/**
	 * Sets the level.
	 * 
	 * @param level the level to set
	 */
	public final void setLevel(byte level) {
		this.level = level;
	}

	/**
	 * Returns the width.
	 * 
	 * @return the width.
	 */
	public final short getWidth() {
		return width;
	}

	/**
	 * Sets the width.
	 * 
	 * @param width the width to set
	 */
	public final void setWidth(short width) {
		this.width = width;
	}

	/**
	 * Returns the end.
	 * 
	 * @return the end.
	 */
	public final int getEnd() {
		return end;
	}

	/**
	 * Returns the mode.
	 * 
	 * @return the mode
	 */
	public final byte getMode() {
		return mode;
	}

	/**
	 * Returns the state.
	 * 
	 * @return the state.
	 */
	public final byte getState() {
		return state;
	}

	/**
	 * Returns the extra.
	 * 
	 * @return the extra
	 */
	public final int getExtra() {
		return extra;
	}

	/**
	 * Writes the 0-based values as they are held, with no 1-based shift, so this output can only
	 * be read back by readFrom, never by readBody.
	 */
	@Override
	public final void writeTo(DataOutput out) throws IOException {
		out.writeInt(kind);

		out.writeByte(flagsA);
		out.writeByte(flagsB);

		out.writeInt(first);
		out.writeInt(start);
		out.writeByte(level);
		out.writeShort(width);

		out.writeInt(offset);
		out.writeShort(count);
		out.writeInt(end);
		out.writeInt(last);
		out.writeByte(mode);
		out.writeByte(state);

		out.writeInt(extra);
	}

	/**
	 * Reads in the same order and with the same widths as writeTo; a change to one must be made to
	 * the other.
	 */
	@Override
	public final void readFrom(DataInput in) throws IOException {
		kind = in.readInt();

		flagsA = in.readByte();
		flagsB = in.readByte();

		first = in.readInt();
		start = in.readInt();
		level = in.readByte();
		width = in.readShort();
		
		offset = in.readInt();
		count = in.readShort();
		end = in.readInt();
		last = in.readInt();
		mode = in.readByte();
		state = in.readByte();
		
		extra = in.readInt();
	}

	/**
	 * A fixed code for this record type.
	 */
	public static final int getTypeCode() {
		return 37;
	}
}
