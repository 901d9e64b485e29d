/*
 * Decodes doubles, ints, longs, points, ranges, polygons and 4x4 matrices from a DataInput, as
 * plain sequences of values with no type tags. Most types come in three layers. A read*Array
 * method reads an int count, allocates an array and fills it. A read*ArrayInto method fills an
 * existing array for its full length. A read*Range method checks the bounds and does the reading.
 * Single-object readers take an optional destination and reuse it when it is not null. Values must
 * be read in the order the matching DataWriter method wrote them, because the stream does not mark
 * where one value ends.
 */
package com.melsanor.io;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.io.DataInput;
import java.io.IOException;

/**
 * All methods are static and keep no state between calls; the position in the stream is the only
 * thing one call leaves for the next.
 */
public class DataReader {

	/**
	 * Layout: an int count, then that many doubles. Count 3 consumes 4 + 3 * 8 = 28 bytes and
	 * returns a length-3 array, and count 0 returns an empty array without reading further.
	 */
	public static double[] readDoubleArray(DataInput in) throws IOException {
		double[] buf;
		final int len = in.readInt();

		// A negative count is reported here, before any allocation, rather than surfacing as
		// NegativeArraySizeException from the array creation below.
		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		buf = new double[len];

		readDoubleArrayInto(in, buf);

		return buf;
	}

	/**
	 * Reads exactly dst.length doubles with no count prefix, so the count must already be known,
	 * for example from an earlier readInt.
	 */
	public static void readDoubleArrayInto(DataInput in, double[] dst)
			throws IOException {
		readDoubleRange(in, dst, 0, dst.length);
	}

	/** Reads an inline double array into 'dst' starting at offset 'offset'. */
	public static void readDoubleRange(DataInput in, double[] dst, int offset,
			int len) throws IOException {
		// Bounds rule: offset and len must be non-negative and offset + len at most dst.length.
		// With dst.length 4, offset 2 and len 2 passes and fills dst[2] and dst[3], while len 3
		// throws before any byte is read.
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || len < 0 || offset + len > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		// Elements outside [offset, offset + len) are left untouched. If readDouble throws
		// partway, the slots already filled keep the values read so far.
		for (int i = offset; i < offset + len; i++)
			dst[i] = in.readDouble();
	}

	/**
	 * Same count-prefixed layout as readDoubleArray but with 4-byte ints, so count 2 consumes 4 +
	 * 2 * 4 = 12 bytes.
	 */
	public static int[] readIntArray(DataInput in) throws IOException {
		int[] buf;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		buf = new int[len];

		readIntArrayInto(in, buf);

		return buf;
	}

	public static void readIntArrayInto(DataInput in, int[] dst)
			throws IOException {
		readIntRange(in, dst, 0, dst.length);
	}

	/** Reads an inline int array into 'dst' starting at offset 'offset'. */
	public static void readIntRange(DataInput in, int[] dst, int offset,
			int len) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || len < 0 || offset + len > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		for (int i = offset; i < offset + len; i++)
			dst[i] = in.readInt();
	}

	/**
	 * Count-prefixed like readDoubleArray, but each element is an 8-byte long, so count 2 consumes
	 * 4 + 16 = 20 bytes.
	 */
	public static long[] readLongArray(DataInput in) throws IOException {
		long[] buf;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		buf = new long[len];

		readLongArrayInto(in, buf);

		return buf;
	}

	public static void readLongArrayInto(DataInput in, long[] dst)
			throws IOException {
		readLongRange(in, dst, 0, dst.length);
	}

	/** Reads an inline long array into 'dst' starting at offset 'offset'. */
	public static void readLongRange(DataInput in, long[] dst, int offset,
			int len) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || len < 0 || offset + len > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		for (int i = offset; i < offset + len; i++)
			dst[i] = in.readLong();
	}

	public static PAN_CtlPoint readPoint2D(DataInput in) throws IOException {
		return readPoint2DInto(in, null);
	}

	/**
	 * Reads x then y. When dst is given it is overwritten in place and returned, so the result is
	 * the caller's own object; only a null dst allocates a new point.
	 */
	public static PAN_CtlPoint readPoint2DInto(DataInput in, PAN_CtlPoint dst)
			throws IOException {
		final double x = in.readDouble(), y = in.readDouble();

		if (dst == null)
			dst = new PAN_CtlPoint(x, y);
		else
			dst.setPoint(x, y);

		return dst;
	}

	/**
	 * Layout: an int count, then count (x, y) pairs. All slots of the new array start null, so
	 * readPoint2DRange creates a fresh point for each.
	 */
	public static PAN_CtlPoint[] readPoint2DArray(DataInput in)
			throws IOException {
		PAN_CtlPoint[] dst;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		dst = new PAN_CtlPoint[len];

		readPoint2DArrayInto(in, dst);

		return dst;
	}

	public static void readPoint2DArrayInto(DataInput in, PAN_CtlPoint[] dst)
			throws IOException {
		readPoint2DRange(in, dst, 0, dst.length);
	}

	public static void readPoint2DRange(DataInput in, PAN_CtlPoint[] dst,
			int offset, int length) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || length < 0 || offset + length > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds. Offset: " + offset
							+ ", length: " + length + ", array size: "
							+ dst.length);

		// Each slot goes through readPoint2DInto. A non-null element is updated in place and a
		// null element is replaced by a new point, so an array of existing points keeps its object
		// identities.
		for (int i = offset; i < offset + length; i++)
			dst[i] = readPoint2DInto(in, dst[i]);
	}

	public static PAN_CtlPoint readPoint3D(DataInput in) throws IOException {
		return readPoint3DInto(in, null);
	}

	/**
	 * Reads three doubles in x, y, z order. The 2D and 3D forms share PAN_CtlPoint, so the caller
	 * must pick the reader that matches how the data was written; nothing in the stream says
	 * which.
	 */
	public static PAN_CtlPoint readPoint3DInto(DataInput in, PAN_CtlPoint dst)
			throws IOException {
		final double x = in.readDouble(), y = in.readDouble(), z = in
				.readDouble();

		if (dst == null)
			dst = new PAN_CtlPoint(x, y, z);
		else
			dst.setPoint(x, y, z);

		return dst;
	}

	public static PAN_CtlPoint[] readPoint3DArray(DataInput in)
			throws IOException {
		PAN_CtlPoint[] dst;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		dst = new PAN_CtlPoint[len];

		readPoint3DArrayInto(in, dst);

		return dst;
	}

	public static void readPoint3DArrayInto(DataInput in, PAN_CtlPoint[] dst)
			throws IOException {
		readPoint3DRange(in, dst, 0, dst.length);
	}

	public static void readPoint3DRange(DataInput in, PAN_CtlPoint[] dst,
			int offset, int length) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || length < 0 || offset + length > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		for (int i = offset; i < offset + length; i++)
			dst[i] = readPoint3DInto(in, dst[i]);
	}

	/**
	 * Returns a new range built from four doubles in the order minX, minY, maxX, maxY.
	 */
	public static PAN_CtlRange readRange2D(DataInput in) throws IOException {
		return readRange2DInto(in, null);
	}

	public static PAN_CtlRange readRange2DInto(DataInput in, PAN_CtlRange dst)
			throws IOException {
		final double minX = in.readDouble(), minY = in.readDouble(), maxX = in
				.readDouble(), maxY = in.readDouble();

		if (dst == null)
			dst = new PAN_CtlRange(minX, minY, maxX, maxY);
		else {
			// A reused range keeps its existing min and max objects and only has their coordinates
			// set, so references to dst.min or dst.max held elsewhere see the new values.
			dst.min.setPoint(minX, minY);
			dst.max.setPoint(maxX, maxY);
		}

		return dst;
	}

	public static PAN_CtlRange[] readRange2DArray(DataInput in)
			throws IOException {
		PAN_CtlRange[] dst;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		// Layout: an int count, then count groups of four doubles, so count 2 consumes 4 + 2 * 32
		// = 68 bytes.
		dst = new PAN_CtlRange[len];

		readRange2DArrayInto(in, dst);

		return dst;
	}

	public static void readRange2DArrayInto(DataInput in, PAN_CtlRange[] dst)
			throws IOException {
		readRange2DRange(in, dst, 0, dst.length);
	}

	public static void readRange2DRange(DataInput in, PAN_CtlRange[] dst,
			int offset, int length) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || length < 0 || offset + length > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		for (int i = offset; i < offset + length; i++)
			dst[i] = readRange2DInto(in, dst[i]);
	}

	public static PAN_CtlRange readRange3D(DataInput in) throws IOException {
		return readRange3DInto(in, null);
	}

	public static PAN_CtlRange readRange3DInto(DataInput in, PAN_CtlRange dst)
			throws IOException {
		// Six doubles: all three minimum coordinates come before the three maximums, the order
		// writeRange3D uses.
		final double minX = in.readDouble(), minY = in.readDouble(), minZ = in
				.readDouble(), maxX = in.readDouble(), maxY = in.readDouble(),
				maxZ = in.readDouble();

		if (dst == null)
			dst = new PAN_CtlRange(minX, minY, minZ, maxX, maxY, maxZ);
		else {
			dst.min.setPoint(minX, minY, minZ);
			dst.max.setPoint(maxX, maxY, maxZ);
		}

		return dst;
	}

	public static PAN_CtlRange[] readRange3DArray(DataInput in)
			throws IOException {
		PAN_CtlRange[] dst;
		final int len = in.readInt();

		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");

		// Layout: an int count, then count groups of six doubles (48 bytes each).
		dst = new PAN_CtlRange[len];

		readRange3DArrayInto(in, dst);

		return dst;
	}

	public static void readRange3DArrayInto(DataInput in, PAN_CtlRange[] dst)
			throws IOException {
		readRange3DRange(in, dst, 0, dst.length);
	}

	public static void readRange3DRange(DataInput in, PAN_CtlRange[] dst,
			int offset, int length) throws IOException {
		if (dst == null) {
			throw new NullPointerException("Null buffer.");
		} else if (offset < 0 || length < 0 || offset + length > dst.length)
			throw new IndexOutOfBoundsException(
					"Offset or length out of bounds.");

		for (int i = offset; i < offset + length; i++)
			dst[i] = readRange3DInto(in, dst[i]);
	}

	public static PAN_CtlPolygon readPolygon2D(DataInput in) throws IOException {
		final int len = in.readInt();
		// The count is validated here because readPolygon2DPoints uses the len it is given without
		// checking it.
		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");
		return readPolygon2DPoints(in, null, len);
	}

	public static PAN_CtlPolygon readPolygon2DInto(DataInput in,
			PAN_CtlPolygon dst) throws IOException {
		final int len = in.readInt();
		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");
		return readPolygon2DPoints(in, dst, len);
	}

	/**
	 * Reads no count of its own, so the caller supplies len. An existing polygon is first passed
	 * to reset(len), then len points are appended in stream order with addPoint.
	 */
	public static PAN_CtlPolygon readPolygon2DPoints(DataInput in,
			PAN_CtlPolygon dst, final int len) throws IOException {
		if (dst == null)
			dst = new PAN_CtlPolygon(len);
		else
			dst.reset(len);

		double x, y;
		for (int i = 0; i < len; i++) {
			x = in.readDouble();
			y = in.readDouble();

			dst.addPoint(x, y);
		}

		return dst;
	}

	public static PAN_CtlPolygon readPolygon3D(DataInput in) throws IOException {
		final int len = in.readInt();
		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");
		return readPolygon3DPoints(in, null, len);
	}

	public static PAN_CtlPolygon readPolygon3DInto(DataInput in,
			PAN_CtlPolygon dst) throws IOException {
		final int len = in.readInt();
		if (len < 0)
			throw new IndexOutOfBoundsException(
					"Length out of bounds: corrupted stream.");
		return readPolygon3DPoints(in, dst, len);
	}

	/**
	 * Same as readPolygon2DPoints but each vertex is three doubles, so len 4 consumes 4 * 24 = 96
	 * bytes.
	 */
	public static PAN_CtlPolygon readPolygon3DPoints(DataInput in,
			PAN_CtlPolygon dst, final int len) throws IOException {
		if (dst == null)
			dst = new PAN_CtlPolygon(len);
		else
			dst.reset(len);

		double x, y, z;
		for (int i = 0; i < len; i++) {
			x = in.readDouble();
			y = in.readDouble();
			z = in.readDouble();

			dst.addPoint(x, y, z);
		}

		return dst;
	}

	/**
	 * Reads sixteen doubles (128 bytes) with no count prefix.
	 */
	public static HMatrix readMatrix(DataInput in) throws IOException {
		return readMatrixInto(in, null);
	}

	public static HMatrix readMatrixInto(DataInput in, HMatrix dst)
			throws IOException {
		if (dst == null)
			dst = new HMatrix();

		// Fills row by row: the first four doubles become row 0, columns 0 to 3, the same order
		// writeMatrix writes. A write followed by a read therefore reproduces every element at its
		// position.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				dst.setElement(i, j, in.readDouble());

		return dst;
	}

	/**
	 * Fills all of dst with no count prefix.
	 */
	public static void readDoubles(DataInput in, double[] dst) throws IOException {
		// Equivalent to readDoubleArrayInto: reads dst.length doubles and no count.
		readDoubleArrayInto(in, dst);
	}

	/**
	 * Reads count inline doubles into dst from offset on.
	 */
	public static void readDoubles(DataInput in, double[] dst, int offset, int count)
			throws IOException {
		// No count prefix is read, so this does not consume what writeDoubles writes unless the
		// caller reads that leading int first.
		readDoubleRange(in, dst, offset, count);
	}

	/**
	 * Reads count inline ints into dst from offset on.
	 */
	public static void readInts(DataInput in, int[] dst, int offset, int count)
			throws IOException {
		// Follows the same bounds rule as readIntRange, with no count prefix.
		readIntRange(in, dst, offset, count);
	}

	/** The same as {@link #readDoubles(DataInput, double[], int, int)}. */
	public static void readInto(DataInput in, double[] dst, int offset, int count)
			throws IOException {
		readDoubleRange(in, dst, offset, count);
	}

	/** The same as {@link #readInts(DataInput, int[], int, int)}. */
	public static void readInto(DataInput in, int[] dst, int offset, int count)
			throws IOException {
		readIntRange(in, dst, offset, count);
	}

	/**
	 * Reads an (x, y) point into dst, or into a new point when dst is null.
	 */
	public static PAN_CtlPoint readPoint(DataInput in, PAN_CtlPoint dst) throws IOException {
		// Delegates to readPoint2DInto, so it reads two doubles, not three.
		return readPoint2DInto(in, dst);
	}

	/**
	 * Layout: a boolean, and the (x, y) point when it is true; false gives null.
	 */
	public static PAN_CtlPoint readNullablePoint(DataInput in, PAN_CtlPoint dst)
			throws IOException {
		// When the flag is false nothing more is read, dst is left unchanged, and the caller gets
		// null rather than dst. This pairs with writeNullablePoint.
		return in.readBoolean() ? readPoint2DInto(in, dst) : null;
	}

	/**
	 * Reads count inline (x, y) points into dst from offset on.
	 */
	public static void readPoints(DataInput in, PAN_CtlPoint[] dst, int offset, int count)
			throws IOException {
		// Reads no count, matching writePoints, which writes none.
		readPoint2DRange(in, dst, offset, count);
	}

	public static PAN_CtlPolygon readPolygon(DataInput in, PAN_CtlPolygon dst)
			throws IOException {
		// Reads the count-prefixed 2D layout that writePolygon2D produces.
		return readPolygon2DInto(in, dst);
	}

	/** Layout: minX, minY, maxX, maxY. */
	public static PAN_CtlRange readRange(DataInput in, PAN_CtlRange dst) throws IOException {
		return readRange2DInto(in, dst);
	}

	/**
	 * Reads the three coordinates (x, y, z) of a position or direction into dst, or into a new
	 * point when dst is null.
	 */
	public static PAN_CtlPoint readCoordinates(DataInput in, PAN_CtlPoint dst) throws IOException {
		// Reads three doubles through readPoint3DInto, unlike readPoint, which reads two.
		return readPoint3DInto(in, dst);
	}
}
