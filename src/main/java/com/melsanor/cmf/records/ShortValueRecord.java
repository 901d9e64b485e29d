/*
 * Abstract base for records carrying one big-endian short, read before MetaRecord's data.
 * getBounds hands back the caller's rectangle unchanged.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class ShortValueRecord extends MetaRecord {
	private short value;

	public ShortValueRecord() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		value = source.readShort();
		super.readData(source, header);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		return result;
	}

	public short getValue() {
		return value;
	}
}
