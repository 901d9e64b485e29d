/*
 * Adapts java.awt.geom.Area to the CArea interface: every query and set operation delegates to one
 * mutable Area held by the instance. Shapes from the core package are turned into AWT shapes
 * through a per-instance ShapeConverter, whose affine transform is also reused for translation.
 * The boolean operations change this area in place and expect their argument to be another
 * AreaImpl.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

class AreaImpl implements CArea {

	/**
	  * Constructor taking a shape to the area.
	  * @param shape the shape to add to the area. If <code>shape</code> is
	  * <code>null</code> then the area will be initialized to empty.
	  * */
	public AreaImpl(PAN_Shape shape) {
		// A null shape yields an empty area rather than an exception.
		if(shape == null)
			area = new Area();
		else
			area = new Area(getTransformHelper().toAwtShape(shape));
	}

	private ShapeConverter getTransformHelper() {
		return transformHelper;
	}
	/**
	  * Constructor taking an awt.geom shape to an area.
	  * @param shape the shape to add to the area.
	  * */
	AreaImpl(Shape shape) {
		this.area = new Area(shape);
	}

	Area getArea() {
		return area;
	}

	public void add(CArea area2) {
		// The cast means any CArea that is not an AreaImpl raises ClassCastException; the argument
		// area itself is left unchanged by the operation.
		getArea().add(((AreaImpl)area2).getArea());
	}

	public void subtract(CArea area2) {
		getArea().subtract(((AreaImpl)area2).getArea());
	}
	
	public void intersect(CArea area2) {
		getArea().intersect(((AreaImpl)area2).getArea());
	}
	
	public void exclusiveOr(CArea area2) {
		getArea().exclusiveOr(((AreaImpl)area2).getArea());
	}
	
	public void reset() {
		getArea().reset();
	}

	public boolean isEmpty() {
		return getArea().isEmpty();
	}
	
	public boolean isPolygonal() {
		return getArea().isPolygonal();
	}
	
	public boolean isRectangular() {
		return getArea().isRectangular();
	}
	
	public boolean isSingular() {
		return getArea().isSingular();
	}
	
	public int getType() {
		return 6;
	}
	
	public PAN_Rectangle getBounds() {
		// Uses the floating-point bounding box, so fractional extents are kept rather than rounded
		// outward to integers as Area.getBounds would.
		Rectangle2D r2d = getArea().getBounds2D();
		return new PAN_Rectangle(r2d.getX(), r2d.getY(), 
		                         r2d.getWidth(), r2d.getHeight());
	}

	public boolean contains(double x, double y) {
		return getArea().contains(x, y);
	}
	
	public boolean contains(PAN_CtlPoint p) {
		return contains(p.x, p.y);
	}
	
	public boolean contains(double x, double y, double w, double h) {
		return getArea().contains(x, y, w, h);
	}
	
	public boolean contains(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return contains(p.x, p.y, d.getWidth(), d.getHeight());
	}
	
	public boolean contains(PAN_Rectangle r) {
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}
	
	public boolean intersects(double x, double y, double w, double h) {
		return getArea().intersects(x, y, w, h);
	}
	
	public boolean intersects(PAN_CtlPoint p, PAN_CtlDimensions d) {
		return intersects(p.x, p.y, d.getWidth(), d.getHeight());
	}
	
	public boolean intersects(PAN_Rectangle r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}
	
	public void translate(double x, double y) {
		// setToTranslation overwrites whatever the converter's transform held, so earlier use of
		// it has no effect here; the area is moved in place, e.g. translate(5, -2) shifts every
		// point by +5 in x and -2 in y.
		AffineTransform at = getTransformHelper().getAffineTransform();
		at.setToTranslation(x, y);
		getArea().transform(at);
	}
	
	public void translate(PAN_CtlPoint p) {
		translate(p.x, p.y);
	}

//\ private fields
	private ShapeConverter transformHelper = new ShapeConverter();
	/**
	  * The area represented by this Object.
	  * */
	private Area area;
}
