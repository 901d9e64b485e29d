/*
 * Reads a 31-byte name field and two corner points stored as doubles, and reports those corners as
 * a rectangle.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class OverlayObjectRecord extends MetaRecord {
	private static final int NAME_LENGTH = 31;
	private PAN_CtlRange bounds = new PAN_CtlRange();
	private char[] nameChars = new char[NAME_LENGTH];

	public void readData(DataInput input, RecordHeader header) throws IOException {
		for (int i = 0; i < NAME_LENGTH; i++) {
			// Each byte is cast straight to a char, with no charset decoding.
			nameChars[i] = (char) input.readByte();
		}
		bounds.min.x = input.readDouble();
		bounds.min.y = input.readDouble();
		bounds.max.x = input.readDouble();
		bounds.max.y = input.readDouble();
	}
	public String getName() {
		int length = 0;
		// The name ends at the first zero char, or after all 31 chars.
		for (int i = 0; i < NAME_LENGTH && nameChars[i] != 0; i++) {
			length++;
		}
		return new String(nameChars, 0, length);
	}
	public PAN_Rectangle getBounds(PAN_Rectangle dest) {
		if (dest == null) {
			dest = new PAN_Rectangle();
		}
		// Min (1,2) and max (4,6) give a 3 by 4 rectangle.
		dest.setRectangle(bounds.min.x, bounds.min.y, bounds.max.x - bounds.min.x, bounds.max.y - bounds.min.y);
		return dest;
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
}
