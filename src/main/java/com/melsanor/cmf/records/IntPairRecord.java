/*
 * Abstract base for records whose body is two ints, read into a reused scratch array. getKey
 * combines the two with IntPacking.pack into one int, and getBounds returns null because the
 * record has no geometry.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.IntPacking;

import java.io.DataInput;
import java.io.IOException;

public abstract class IntPairRecord extends MetaRecord {
	private int first;
	private int second;
	private int[] buffer = new int[4];

	public IntPairRecord() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		int[] work = buffer;
		ArrayCodec.readIntArray(source, 2, work);
		first = work[0];
		second = work[1];
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		return null;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public int getKey() {
		return IntPacking.pack(getFirst(), getSecond());
	}
}
