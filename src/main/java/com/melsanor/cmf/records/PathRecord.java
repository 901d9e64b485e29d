/*
 * Reads a fill rule, the point-type bytes and the points, then lets MetaRecord handle the index.
 * getPath builds the geometry lazily into one reused CGeneralPath, and getBounds relies on it.
 * readData clears the built flag, so the next getPath builds again for the new data.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

public class PathRecord extends MetaRecord {
	private byte fillRule;
	private int pointTypeCount;
	private byte pointTypes[];
	private int pointCount;
	private PAN_CtlPoint points[];
	private CGeneralPath path = Graphics2DFactory.createGeneralPath(1);
	private boolean pathBuilt = false;
	public PathRecord() {
	}
	public void readData(DataInput input, RecordHeader header) throws IOException {
		// Cleared first, so a path built from earlier data is not returned.
		pathBuilt = false;
		fillRule = input.readByte();
		pointTypeCount = input.readInt();
		if (pointTypeCount < 0) {
			throw new IOException("Invalid point type count: " + pointTypeCount);
		}
		// Arrays only grow and may be longer than the counts, so pointTypeCount and pointCount
		// mark the valid entries.
		if ((pointTypes == null) || (pointTypes.length < pointTypeCount)) {
			pointTypes = new byte[pointTypeCount];
		}
		input.readFully(pointTypes, 0, pointTypeCount);
		pointCount = input.readInt();
		if (pointCount < 0) {
			throw new IOException("Invalid point count: " + pointCount);
		}
		if ((points == null) || (points.length < pointCount)) {
			points = new PAN_CtlPoint[pointCount];
		}
		DataReader.readPoints(input, points, 0, pointCount);
		// hasIndex is not overridden, so the base class sets the index to -1 without reading
		// anything.
		super.readData(input, header);
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
	public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
		CGeneralPath p = getPath();
		if (p == null) {
			return null;
		}
		return p.getBounds(bounds);
	}
	public CGeneralPath getPath() {
		if (pathBuilt) {
			return path;
		}
		// The flag is set before building, and later calls return the path field without building
		// again.
		pathBuilt = true;
		return com.melsanor.cmf.util.PathBuilder.buildPath(path, fillRule, pointTypes, pointTypeCount, points);
	}
	public boolean isDrawable() {
		// False exactly when PathBuilder.isRectangle holds for the current points.
		return !com.melsanor.cmf.util.PathBuilder.isRectangle(pointTypes, pointTypeCount, points);
	}
	public byte getFillRule() {
		return fillRule;
	}
}
