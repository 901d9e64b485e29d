/*
 * Reads an ellipse as a center plus major and minor axis vectors, followed by a flag byte; circles
 * use a compact form that stores a single radius. getBounds derives an axis-aligned box from the
 * axis vectors. It uses isRotated to choose between summing components and taking the axis lengths
 * directly.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class EllipseRecord extends MetaRecord {

	private static final byte flagBit1 = (byte) 0x01;
	private byte flags;
	private boolean circular;
	private PAN_CtlPoint center = new PAN_CtlPoint();
	private PAN_CtlPoint major = new PAN_CtlPoint();
	private PAN_CtlPoint minor = new PAN_CtlPoint();

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		center.x = source.readDouble();
		center.y = source.readDouble();
		circular = source.readBoolean();
		// A circle is expanded into axis vectors (r,0) and (0,r) so later code treats both forms
		// alike.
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
		double width;
		double height;
		PAN_CtlPoint major = this.major;
		PAN_CtlPoint minor = this.minor;

		if (isRotated()) {
			// Half-extents add the components of both axes; major (3,4) and minor (-4,3) give 7 by
			// 7.
			width = Math.abs(major.x) + Math.abs(minor.x);
			height = Math.abs(major.y) + Math.abs(minor.y);
		} else {
			// If the major axis is vertical, the two are swapped so width comes from the
			// horizontal axis.
			if (Math.abs(major.x) < 1e-9) {
				PAN_CtlPoint temp = major;
				major = minor;
				minor = temp;
			}
			if (isCircular()) {
				width = Math.abs(major.x);
				height = Math.abs(major.x);
			} else {
				width = Math.abs(major.x);
				height = Math.abs(minor.y);
			}
		}
		PAN_CtlPoint center = this.center;
		// Half-extents are doubled; center (10,5) with axes (3,0) and (0,2) gives x 7, y 3, width
		// 6, height 4.
		result.setRectangle(center.x - width, center.y - height, 2 * width,
				2 * height);
		return result;
	}

	public boolean isCircular() {
		return circular;
	}

	public boolean isRotated() {
		double norm = major.norm();
		// The axis counts as rotated when, after normalizing, both its horizontal and vertical
		// components exceed 1e-9.
		double cosA = Math.abs(major.x / norm);
		double sinA = Math.abs(major.y / norm);
		return (cosA > 1e-9)
				&& (sinA > 1e-9);
	}

	@Override
	public boolean hasIndex() {
		return (flags & flagBit1) == 0 ? false : true;
	}

	public PAN_CtlPoint getCenter() {
		return center;
	}

	public PAN_CtlPoint getMajor() {
		return major;
	}

	public PAN_CtlPoint getMinor() {
		return minor;
	}

	public double getMajorLength() {
		return getMajor().norm();
	}

	public double getMinorLength() {
		return getMinor().norm();
	}

	public double getAspectRatio() {
		return getMinorLength() / getMajorLength();
	}

	@Override
	public String toString() {
		return "MetaEllipse: center = " + center + " major = " + major
				+ " minor = " + minor + " flags = "
				+ Integer.toHexString(flags);
	}
}
