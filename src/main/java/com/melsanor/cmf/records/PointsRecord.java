package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

/**
 * Single points drawn as markers (TYPE_POINTS): a marker style, a marker size and the points.
 * The payload holds the style and the size word (whose sign bit tells that an index follows the
 * record), the size of the markers as a double, then the points: as doubles when the header has
 * flag bit 5, else packed as PolygonRecord packs them.
 */
public class PointsRecord extends MetaRecord {

	private static final int countMask = 0x4fffffff;
	/**
	 * The size word carries this bit when an index follows the record; hasIndex tests it.
	 */
	private static final int signBit = Integer.MIN_VALUE;

	private int style;
	private int sizeWord;
	private double width;
	private PAN_CtlPolygon points = new PAN_CtlPolygon();
	/**
	 * Scratch space for the two header ints and the packed polygon. It is reused on every read of
	 * this instance.
	 */
	private int[] scratch = new int[4];

	public PointsRecord() {
	}

	@Override
	public void readData(DataInput source, RecordHeader header) throws IOException {
		readPayload(source, header);
	}

	/**
	 * Reads the fields of the points, then the index when the record has one.
	 */
	protected void readPayload(DataInput source, RecordHeader header) throws IOException {
		int[] work = scratch;
		// The stream order is the marker style and then the size word; work[0] and work[1] hold
		// them in that order.
		ArrayCodec.readIntArray(source, 2, work);
		style = work[0];
		sizeWord = work[1];
		width = source.readDouble();
		// Flag bit 5 chooses the layout of the points. Reading with the other reader would
		// misplace everything after them.
		if (header.hasFlagBit5()) {
			DataReader.readPolygon2DInto(source, points);
		} else {
			ArrayCodec.readPolygon(source, points, work);
		}
		// The base part is read last because its data follows the points in the stream.
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		// The bounds cover the point positions only; the marker size is not added.
		return points.getBounds(result);
	}

	@Override
	public boolean hasIndex() {
		return (sizeWord & signBit) != 0;
	}

	public PAN_CtlPolygon getPoints() {
		return points;
	}

	public int getCount() {
		return sizeWord & countMask;
	}

	/**
	 * Returns the marker style (0 is the small cross).
	 */
	public int getStyle() {
		return style;
	}

	/**
	 * Returns the marker size in device units.
	 */
	public double getWidth() {
		return width;
	}
}
