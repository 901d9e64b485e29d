/*
 * Encodes the same types as DataReader to a DataOutput, and each writer fixes the layout its
 * matching reader expects. The array and range writers put an int count before the elements, and
 * the polygon writers put an int vertex count first. Single points, ranges and matrices are
 * written as bare doubles. Array forms delegate to range forms, which check bounds before writing.
 * writePoints emits no count, so it pairs with readPoints rather than readPoint2DArray.
 */
package com.melsanor.io;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.io.DataOutput;
import java.io.IOException;

public class DataWriter {

	public static void writeDoubleArray(DataOutput out, double[] buf)
			throws IOException {
		writeDoubleRange(out, buf, 0, buf.length);
	}

	/**
	 * The count written is length, not buf.length, so a slice reads back as an array of exactly
	 * that size. For example, offset 3 and length 2 of a 10-element buffer writes 2, then buf[3]
	 * and buf[4].
	 */
	public static void writeDoubleRange(DataOutput out, double[] buf,
			int offset, int length) throws IOException {
		// The checks run before any byte is written, so a bad offset or length leaves the stream
		// unchanged.
		if (buf == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > buf.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);

		for (int i = offset; i < offset + length; i++)
			out.writeDouble(buf[i]);
	}

	public static void writeIntArray(DataOutput out, int[] buf)
			throws IOException {
		writeIntRange(out, buf, 0, buf.length);
	}

	/**
	 * Same layout as writeDoubleRange but with 4-byte ints after the int count.
	 */
	public static void writeIntRange(DataOutput out, int[] buf, int offset,
			int length) throws IOException {
		if (buf == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > buf.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);

		for (int i = offset; i < offset + length; i++)
			out.writeInt(buf[i]);
	}

	public static void writeLongArray(DataOutput out, long[] buf)
			throws IOException {
		writeLongRange(out, buf, 0, buf.length);
	}

	/**
	 * Same layout as writeDoubleRange but with 8-byte longs after the int count.
	 */
	public static void writeLongRange(DataOutput out, long[] buf, int offset,
			int length) throws IOException {
		if (buf == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > buf.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);

		for (int i = offset; i < offset + length; i++)
			out.writeLong(buf[i]);
	}

	/**
	 * Writes only x and y; any z the point holds is not written.
	 */
	public static void writePoint2D(DataOutput out, PAN_CtlPoint pt)
			throws IOException {
		out.writeDouble(pt.x);
		out.writeDouble(pt.y);
	}

	public static void writePoint2DArray(DataOutput out, PAN_CtlPoint[] pt)
			throws IOException {
		writePoint2DRange(out, pt, 0, pt.length);
	}

	public static void writePoint2DRange(DataOutput out, PAN_CtlPoint[] pt,
			int offset, int length) throws IOException {
		if (pt == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > pt.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		// The count goes before the elements, matching what readPoint2DArray reads first.
		out.writeInt(length);

		for (int i = offset; i < offset + length; i++)
			writePoint2D(out, pt[i]);
	}

	/**
	 * Writes x, y, z, 24 bytes per point, the layout readPoint3DInto reads.
	 */
	public static void writePoint3D(DataOutput out, PAN_CtlPoint pt)
			throws IOException {
		out.writeDouble(pt.x);
		out.writeDouble(pt.y);
		out.writeDouble(pt.z);
	}

	public static void writePoint3DArray(DataOutput out, PAN_CtlPoint[] pt)
			throws IOException {
		writePoint3DRange(out, pt, 0, pt.length);
	}

	public static void writePoint3DRange(DataOutput out, PAN_CtlPoint[] pt,
			int offset, int length) throws IOException {
		if (pt == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > pt.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);

		for (int i = offset; i < offset + length; i++)
			writePoint3D(out, pt[i]);
	}

	/**
	 * Goes through the getters and writes minX, minY, maxX, maxY, the order readRange2DInto reads
	 * them back.
	 */
	public static void writeRange2D(DataOutput out, PAN_CtlRange r)
			throws IOException {
		out.writeDouble(r.getMinX());
		out.writeDouble(r.getMinY());
		out.writeDouble(r.getMaxX());
		out.writeDouble(r.getMaxY());
	}

	public static void writeRange2DArray(DataOutput out, PAN_CtlRange[] r)
			throws IOException {
		writeRange2DRange(out, r, 0, r.length);
	}

	public static void writeRange2DRange(DataOutput out, PAN_CtlRange[] r,
			int offset, int length) throws IOException {
		if (r == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > r.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);
		for (int i = offset; i < offset + length; i++)
			writeRange2D(out, r[i]);
	}

	/**
	 * Writes six doubles, the three minimums first and then the three maximums.
	 */
	public static void writeRange3D(DataOutput out, PAN_CtlRange r)
			throws IOException {
		out.writeDouble(r.getMinX());
		out.writeDouble(r.getMinY());
		out.writeDouble(r.getMinZ());
		out.writeDouble(r.getMaxX());
		out.writeDouble(r.getMaxY());
		out.writeDouble(r.getMaxZ());
	}

	public static void writeRange3DArray(DataOutput out, PAN_CtlRange[] r)
			throws IOException {
		writeRange3DRange(out, r, 0, r.length);
	}

	public static void writeRange3DRange(DataOutput out, PAN_CtlRange[] r,
			int offset, int length) throws IOException {
		if (r == null)
			throw new NullPointerException("Null buffer.");
		else if (offset < 0 || length < 0 || offset + length > r.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		out.writeInt(length);
		for (int i = offset; i < offset + length; i++)
			writeRange3D(out, r[i]);
	}

	public static void writePolygon2D(DataOutput out, PAN_CtlPolygon pl)
			throws IOException {
		// The vertex count comes from pl.npoints, and writePolygon2DPoints then writes that many
		// entries of pl.points.
		writePolygon2DPoints(out, pl, pl.npoints);
	}

	public static void writePolygon2DPoints(DataOutput out,
			PAN_CtlPolygon pl, int len) throws IOException {
		if (pl == null)
			throw new NullPointerException("Null polygon.");

		// len is written as the count, so readPolygon2D reads back exactly len vertices. Each of
		// the first len entries of pl.points must be non-null, since each is dereferenced.
		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			out.writeDouble(pl.points[i].x);
			out.writeDouble(pl.points[i].y);
		}
	}

	public static void writePolygon3D(DataOutput out, PAN_CtlPolygon pl)
			throws IOException {
		writePolygon3DPoints(out, pl, pl.npoints);
	}

	public static void writePolygon3DPoints(DataOutput out,
			PAN_CtlPolygon pl, int len) throws IOException {
		if (pl == null)
			throw new NullPointerException("Null polygon.");

		// Same as writePolygon2DPoints but with three doubles per vertex, the layout readPolygon3D
		// expects.
		out.writeInt(len);
		for (int i = 0; i < len; i++) {
			out.writeDouble(pl.points[i].x);
			out.writeDouble(pl.points[i].y);
			out.writeDouble(pl.points[i].z);
		}
	}

	public static void writeMatrix(DataOutput out, HMatrix mat)
			throws IOException {
		if (mat == null)
			throw new NullPointerException("Null matrix.");

		// Writes row by row, 16 doubles with no prefix, in the order readMatrixInto reads.
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				out.writeDouble(mat.getElement(r, c));
	}

	/**
	 * Layout: count, then count doubles from offset on, as readDoubleArray reads them.
	 */
	public static void writeDoubles(DataOutput out, double[] buf, int offset, int count)
			throws IOException {
		writeDoubleRange(out, buf, offset, count);
	}

	/**
	 * Writes x then y.
	 */
	public static void writePoint(DataOutput out, PAN_CtlPoint pt) throws IOException {
		writePoint2D(out, pt);
	}

	/**
	 * Layout: a boolean, and the (x, y) point when it is not null.
	 */
	public static void writeNullablePoint(DataOutput out, PAN_CtlPoint pt) throws IOException {
		// The flag is written even for null, so the reader always consumes one boolean, followed
		// by 16 bytes of coordinates only when the flag is true.
		out.writeBoolean(pt != null);
		if (pt != null)
			writePoint2D(out, pt);
	}

	/**
	 * Writes count (x, y) points from offset on, with no count prefix.
	 */
	public static void writePoints(DataOutput out, PAN_CtlPoint[] pts, int offset, int count)
			throws IOException {
		// No count is written, so the reader must already know count, as readPoints does. Indices
		// outside pts surface as ArrayIndexOutOfBoundsException from pts[i].
		for (int i = offset; i < offset + count; i++)
			writePoint2D(out, pts[i]);
	}
}
