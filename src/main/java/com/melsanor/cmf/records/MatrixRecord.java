/*
 * Reads a transform record made of an integer origin pair, three integer extents, an HMatrix and
 * four ignored doubles, then passes on to MetaRecord. It carries no geometry, so getBounds returns
 * null. ClipRectRecord builds on this read layout.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class MatrixRecord extends MetaRecord {

	private int originX;
	private int extentX;
	private int extentY;
	private int extentZ;
	private HMatrix matrix = new HMatrix();
	private int originY;
	/**
	 * Scratch array reused by both integer reads; it must hold at least three values.
	 */
	private int[] buffer = new int[4];

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		int[] work = buffer;
		ArrayCodec.readIntArray(source, 2, work);
		originX = work[0];
		originY = work[1];
		// The origin read used two slots; this read overwrites the first three.
		ArrayCodec.readIntArray(source, 3, work);
		extentX = work[0];
		extentY = work[1];
		extentZ = work[2];
		ArrayCodec.readMatrix(source, matrix);
		// four trailing doubles are skipped
		source.readDouble();
		source.readDouble();
		source.readDouble();
		source.readDouble();
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		return null;
	}

	public int getOriginX() {
		return originX;
	}

	public int getExtentX() {
		return extentX;
	}

	public int getExtentY() {
		return extentY;
	}

	public int getExtentZ() {
		return extentZ;
	}

	public HMatrix getMatrix() {
		return matrix;
	}

	public int getOriginY() {
		return originY;
	}
}
