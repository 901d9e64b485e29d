/*
 * Stores a grid pattern record made of a column count, a row count and two step vectors, and reads
 * and writes them to a binary stream. Element offsets are computed on demand into one reused
 * scratch point. expandBounds grows a range so it covers every copy of an element.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.DataReader;
import com.melsanor.io.DataWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A record that describes how an element is replicated in a grid to
 * form a pattern.
 */

public class PatternGrid extends ModelRecord {

	private int count = 0;

	private int columns = 0;

	private int rows = 0;

	private PAN_CtlPoint stepX = new PAN_CtlPoint();

	private PAN_CtlPoint stepY = new PAN_CtlPoint();

	public PatternGrid() {

	}

	PatternGrid(int dummy) {

	}

	public PatternGrid(PatternGrid source) {
		copyFrom(source);
	}

	@Override
	void readFields(DataInput input) throws IOException {
		// The order columns, rows, stepX, stepY must match writeFields; count is not part of the
		// stream.
		columns = input.readInt();
		rows = input.readInt();
		DataReader.readPoint(input, stepX);
		DataReader.readPoint(input, stepY);
	}

	public void copyFrom(PatternGrid source) {
		count = source.getCount();
		columns = source.getColumns();
		rows = source.getRows();
		stepX.setPoint(source.getStepX());
		stepY.setPoint(source.getStepY());
	}

	public final int getCount() {
		return count;
	}

	public final int getColumns() {
		return columns;
	}

	public final int getRows() {
		return rows;
	}

	public final PAN_CtlPoint getStepX() {
		return stepX;
	}

	public final PAN_CtlPoint getStepY() {
		return stepY;
	}

	@Override
	public void writeFields(DataOutput output) throws IOException {
		output.writeInt(columns);
		output.writeInt(rows);
		DataWriter.writePoint(output, stepX);
		DataWriter.writePoint(output, stepY);
	}

	@Override
	public void readFrom(DataInput input) throws IOException {
		readFields(input);
	}

	public static int getRecordSize() {
		return 56;
	}

	//
	// Opperations
	// ---------------------------------

	public void transform(Transform2D matrix) {
		// Each step is passed as both source and destination, and the returned point is stored
		// back.
		stepX = matrix.transform(stepX, stepX);
		stepY = matrix.transform(stepY, stepY);
	}

	// Replication methods

	public int getSize() {
		return columns * rows;
	}

	/**
	 * Created lazily by getScratchPoint and reused by every getPoint call.
	 */
	PAN_CtlPoint scratchPoint = null;

	private PAN_CtlPoint getScratchPoint() {
		if (scratchPoint == null) {
			scratchPoint = new PAN_CtlPoint();
		}
		return scratchPoint;
	}

	// Get a reference to the argument specified element in the
	// pattern. (Not that this pattern instance is NOT the same as the
	// pattern element instance.)

	// ********
	// **CAVEAT: Be very wary of the fact that this method returns a
	// shared instance.
	// ********

	public PAN_CtlPoint getPoint(int index) {

		// Indices run column by column: i is the column and j the row. With rows=3 and index 7,
		// i=2 and j=1, so the offset is 2*stepX + 1*stepY. A rows value of zero makes this
		// division throw ArithmeticException.
		int i = index / rows;
		int j = index - (i * rows);

		// Each call overwrites the previous result, so callers must copy a point they want to
		// keep.
		PAN_CtlPoint scratch = getScratchPoint();

		scratch.setPoint((stepX.x * i) + (stepY.x * j),
				(stepX.y * i) + (stepY.y * j));

		return scratch;
	}

	public PAN_CtlRange expandBounds(PAN_CtlRange result) {

		// The old corners are read before any add call changes the range.
		double x1 = result.max.x;
		double x2 = result.min.x;

		double y1 = result.max.y;
		double y2 = result.min.y;

		// This is the offset to the last column. It is zero when there is only one column.
		double sx = stepX.x * (columns - 1);
		double sy = stepX.y * (columns - 1);

		double tx = stepY.x * (rows - 1);
		double ty = stepY.y * (rows - 1);

		// Shifting opposite corners of the original range by the column, row and combined offsets
		// covers the whole grid.
		result.add(x2 + sx, y1 + sy);

		result.add(x2 + tx, y1 + ty);

		result.add(x2 + tx + sx, y1 + ty + sy);

		result.add(x1 + sx, y2 + sy);

		result.add(x1 + tx, y2 + ty);

		result.add(x1 + tx + sx, y2 + ty + sy);

		return result;
	}
}
