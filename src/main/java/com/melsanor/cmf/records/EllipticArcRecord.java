/*
 * Reads an elliptic arc from a data stream into point objects allocated once per record and
 * overwritten on each read, then computes its bounding rectangle. readData fills the center, the
 * two axes, the start and end points, the sweep, the direction and the flag byte in stream order,
 * then hands the rest to the superclass. getBounds turns the axes into an aspect ratio and passes
 * everything to GeometryMath.arcBounds with the shared scratch array. The remaining methods expose
 * the parsed fields and single bits of the flag byte.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.CtlPointArray;
import com.melsanor.util.GeometryMath;

import java.io.DataInput;
import java.io.IOException;

/**
 * Elliptic arc with center, axes, start and end points, sweep and a direction byte.
 */
public class EllipticArcRecord extends MetaRecord {

	public static final int directionNone = 0;
	public static final int directionClockwise = 1;
	public static final int directionCounter = 2;
	private static final byte flagBit1 = (byte) 0x01;
	private static final byte flagBit2 = (byte) 0x02;
	private byte flags;

	private PAN_CtlPoint center = new PAN_CtlPoint();
	private PAN_CtlPoint start = new PAN_CtlPoint();
	private PAN_CtlPoint end = new PAN_CtlPoint();
	private PAN_CtlPoint major = new PAN_CtlPoint();
	private PAN_CtlPoint minor = new PAN_CtlPoint();
	private float sweep;
	private boolean circular;
	private byte direction;
	private PAN_CtlRange range = new PAN_CtlRange();
	/**
	 * Reused scratch storage for the bounds computation, so getBounds is not reentrant per
	 * instance.
	 */
	private CtlPointArray work = new CtlPointArray(10);

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		center.x = source.readDouble();
		center.y = source.readDouble();
		circular = source.readBoolean();
		// A circle stores only one radius, which becomes a major axis along x and a minor axis
		// along y; radius 5 gives major (5,0) and minor (0,5).
		if (circular) {
			double radius = source.readDouble();
			major.x = radius;
			major.y = 0;
			minor.x = 0;
			minor.y = radius;
		} else {
			major.x = source.readDouble();
			major.y = source.readDouble();
			minor.x = source.readDouble();
			minor.y = source.readDouble();
		}

		start.x = source.readDouble();
		start.y = source.readDouble();
		end.x = source.readDouble();
		end.y = source.readDouble();
		sweep = source.readFloat();

		direction = source.readByte();
		// The superclass portion is read only after these two bytes, so its fields must follow
		// them in the stream.
		flags = source.readByte();
		super.readData(source, header);
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		double aspectRatio;
		// A circle uses ratio 1 without dividing by the stored axes.
		if (isCircular()) {
			aspectRatio = 1.0;
		} else {
			// The ratio is minor length over major length; major (4,0) and minor (0,2) give 2 / 4
			// = 0.5.
			aspectRatio = minor.norm() / major.norm();
		}

		// The range returned by arcBounds replaces the field, and its min and max corners then
		// frame the result.
		range = GeometryMath.arcBounds(center, major, aspectRatio,
				start, end, direction, range, work);
		result.setFrameFromDiagonal(range.min, range.max);
		return result;
	}

	public boolean isCircular() {
		return circular;
	}

	/**
	 * Swaps codes 1 and 2; any value other than 1 or 2 maps to 0.
	 */
	public int getDirectionIndex() {
		switch (direction) {
		default:
		case 0:
			return 0;
		case 1:
			return 2;
		case 2:
			return 1;
		}
	}

	@Override
	public boolean hasIndex() {
		return 0 == (flags & flagBit1) ? false : true;
	}

	public boolean hasFlagBit2() {
		return 0 == (flags & flagBit2) ? false : true;
	}

	/**
	 * Same rule as the ellipse: both axis components must exceed 1e-9 of the major length.
	 */
	public boolean isRotated() {
		double norm = major.norm();
		// For major (3,4) the norm is 5, so cos 0.6 and sin 0.8 both pass and the arc counts as
		// rotated; major (5,0) gives sin 0 and does not.
		double cosA = Math.abs(major.x / norm);
		double sinA = Math.abs(major.y / norm);
		return (cosA > 1e-9
				&& sinA > 1e-9);
	}

	public PAN_CtlPoint getCenter() {
		return center;
	}

	public PAN_CtlPoint getStart() {
		return start;
	}

	public PAN_CtlPoint getEnd() {
		return end;
	}

	public PAN_CtlPoint getMajor() {
		return major;
	}

	public PAN_CtlPoint getMinor() {
		return minor;
	}

	public float getSweep() {
		return sweep;
	}

	public double getMajorLength() {
		return getMajor().norm();
	}

	public double getMinorLength() {
		return getMinor().norm();
	}

	public double getAspectRatio() {
		// For a circular arc both axes have the radius as length, so this yields 1, the same value
		// getBounds uses.
		return getMinorLength() / getMajorLength();
	}

	@Override
	public String toString() {
		return "MetaEllipticArc: center = " + center + " major = " + major
				+ " minor = " + minor + " start = " + start + " end = " + end
				+ " sweet = " + sweep + " flags = "
				+ Integer.toHexString(flags);
	}
}
