/*
 * Reads one polygon, always with winding rule 0, followed by a flag byte whose bits report an
 * index and filling.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord2 extends MetaRecord {
	private PAN_CtlPolygon polygon;
	private static final byte FLAG_HAS_INDEX = 0x01;
	private static final byte FLAG_FILLED = 0x02;
	private byte flags;
	public PolygonRecord2() {
		polygon = new PAN_CtlPolygon();
	}
	public void readData(DataInput input, RecordHeader header) throws IOException {
		DataReader.readPolygon(input, polygon);
		polygon.setWindingRule(0);
		// Flags must be read before super.readData, because hasIndex uses them to decide whether
		// an index int follows.
		flags = input.readByte();
		super.readData(input, header);
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
	public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
		return polygon.getBounds(bounds);
	}
	public PAN_CtlPolygon getPolygon() {
		return polygon;
	}
	public boolean hasIndex() {
		return (flags & FLAG_HAS_INDEX) != 0;
	}
	public boolean isFilled() {
		return (flags & FLAG_FILLED) != 0;
	}
}
