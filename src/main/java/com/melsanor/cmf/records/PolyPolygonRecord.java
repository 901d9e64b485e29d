/*
 * Reads several polygons that share one point array. The data is a count per polygon, a total
 * point count, the points polygon by polygon, a flag byte and then the base record's index. counts
 * and points are reused and only grow, so getPolygonCount and getPointCount give the valid
 * lengths. getBounds scans the points, and getFillRule takes the low flag bits.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

public class PolyPolygonRecord extends MetaRecord {
	private int polygonCount;
	private int counts[] = null;
	private int pointCount;
	private PAN_CtlPoint[] points = null;
	private byte flags;
	public PolyPolygonRecord() {
		super();
	}
	public void readData(DataInput input, RecordHeader header) throws IOException {
		polygonCount = input.readInt();
		if (polygonCount < 0) {
			throw new IOException("Invalid polygon count: " + polygonCount);
		}
		ensureCountCapacity(polygonCount);
		DataReader.readInts(input, counts, 0, polygonCount);
		pointCount = input.readInt();
		if (pointCount < 0) {
			throw new IOException("Invalid point count: " + pointCount);
		}
		ensurePointCapacity(pointCount);
		int pi = 0;
		for (int i = 0; i < polygonCount; i++) {
			// The sign of a count is dropped when reading, so -4 reads 4 points; the stored counts
			// keep their sign.
			int count = Math.abs(counts[i]);
			// Rejects a polygon that would run past pointCount. The count < 0 test catches
			// Math.abs(Integer.MIN_VALUE), which stays negative.
			if (count < 0 || count > pointCount - pi) {
				throw new IOException("Invalid polygon point count: " + counts[i]);
			}
			DataReader.readPoints(input, points, pi, count);
			pi += count;
		}
		flags = input.readByte();
		// hasIndex is not overridden here either, so the index becomes -1.
		super.readData(input, header);
	}
	private void ensureCountCapacity(int minCapacity) {
		if (counts == null) {
			counts = new int[minCapacity];
		} else if (minCapacity > counts.length) {
			counts = new int[minCapacity];
		}
	}
	private void ensurePointCapacity(int minCapacity) {
		if (points == null) {
			points = new PAN_CtlPoint[minCapacity];
		} else if (minCapacity > points.length) {
			// Existing points are copied into the larger array; counts are replaced without a
			// copy.
			PAN_CtlPoint[] newArray = new PAN_CtlPoint[minCapacity];
			System.arraycopy(points, 0, newArray, 0, points.length);
			points = newArray;
		}
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
	public PAN_Rectangle getBounds(PAN_Rectangle rect) {
		double minX = 0;
		double minY = 0;
		double maxX = 0;
		double maxY = 0;
		// With no points, the bounds are an empty rectangle at the origin.
		if (pointCount > 0) {
			minX = maxX = points[0].x;
			minY = maxY = points[0].y;
		}
		// Only the first pointCount entries are scanned, since the array may be longer.
		for (int i = 1; i < pointCount; i++) {
			double x = points[i].x;
			double y = points[i].y;
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		if (rect == null) {
			rect = new PAN_Rectangle();
		}
		rect.setRectangle(minX, minY, maxX - minX, maxY - minY);
		return rect;
	}
	public int getPolygonCount() {
		return polygonCount;
	}
	public int[] getCounts() {
		return counts;
	}
	public int getPointCount() {
		return pointCount;
	}
	public PAN_CtlPoint[] getPoints() {
		return points;
	}
	public int getFillRule() {
		// The low two bits of the flag byte: 0x06 gives 2.
		return flags & 0x03;
	}
}
