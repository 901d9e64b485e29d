/*
 * Holds the polygon fill rule as a raw int. Constants are given for the alternate and winding
 * rules.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetPolyFillModeRecord extends PointRecord {
	public static final int ALTERNATE = 1;
	public static final int WINDING = 2;

	private int mode;

	public final int getMode() {
		return mode;
	}

	@Override
	public void read(DataInput dis, RecordState dc) throws IOException {

		// The value is not checked against the two constants.
		mode = dis.readInt();
	}

	@Override
	public void accept(RecordVisitor vis) throws InterruptedException {
		vis.visit(this);
	}

	@Override
	public String toString() {
		// toString() prints the number rather than a rule name.
		return "EMF SetPolyFillMode: " + mode;
	}
}
