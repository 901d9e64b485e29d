package com.melsanor.core;

import java.io.Serializable;

/**
 * Stores the width, height and depth dimensions of an object.
 */
public class PAN_CtlDimensions implements Serializable {
	static final long serialVersionUID = -7966109937128632754L;
	
	/** Width portion of the dimensions. */
	private double m_dimWidth;
	
	/** Height portion of the dimensions. */
	private double m_dimHeight;
	
	/** Depth portion of the dimensions. */
	private double m_dimDepth;
	
	/**
	 * Default constructor; initializes all dimensions to zero.
	 */
	public PAN_CtlDimensions () {
		this(0.0, 0.0, 0.0);
	}
	
	/**
	 * Constructor; the depth is zero.
	 *
	 * @param width The width of the dimension.
	 * @param height The height of the dimension.
	 */
	public PAN_CtlDimensions (double width, double height) {
		this(width, height, 0.0);
	}
	
	/**
	 * Constructor.
	 *
	 * @param width The width of the dimension.
	 * @param height The height of the dimension.
	 * @param depth The depth of the dimension.
	 */
	public PAN_CtlDimensions (double width, double height, double depth) {
		super();
		setDimensions(width, height, depth);
	}
	
	/**
	 * Constructor which clones the given dimensions.
	 * @param		dim		The dimensions to clone.
	 */
	public PAN_CtlDimensions (PAN_CtlDimensions dim) {
		super();
		setDimensions(dim);
	}

	/**
	 * Sets the dimensions by cloning the given dimensions.
	 * @param		dim		The dimensions to clone.
	 */
	public void setDimensions(PAN_CtlDimensions dim) {
		// Copies the three values, so later changes to dim do not affect this object.
		setDimensions(dim.getWidth(), dim.getHeight(), dim.getDepth());
	}
	
	/**
	 * Sets the dimensions.
	 * @param		width		The new width.
	 * @param		height		The new height.
	 * @param		depth		The new depth.
	 */
	public void setDimensions (double width, double height, double depth) {
		m_dimWidth  = width;
		m_dimHeight = height;
		m_dimDepth  = depth;
	}
	
	/**
	 * Returns the width.
	 *
	 * @return double  The width dimension.
	 */
	public double getWidth () {
		return m_dimWidth;
	}
	
	public void setWidth(double width) {
		m_dimWidth = width;
	}
	
	/**
	 * Returns the height.
	 *
	 * @return double  The height dimension.
	 */
	public double getHeight () {
		return m_dimHeight;
	}
	
	public void setHeight(double height) {
		m_dimHeight = height;
	}
	
	/**
	 * Returns the depth.
	 *
	 * @return double  The depth dimension.
	 */
	public double getDepth () {
		return m_dimDepth;
	}
	
	public void setDepth(double depth) {
		m_dimDepth = depth;
	}
	
	public void scale(PAN_CtlPoint scale) {
		// Each axis is multiplied by the matching point coordinate; a width of 2 scaled by x = 3
		// becomes 6.
		m_dimWidth *= scale.x;
		m_dimHeight *= scale.y;
		m_dimDepth *= scale.z;
	}
	
	@Override
	public String toString() {
		// The depth label has no equals sign, unlike width and height.
		return "PAN_CtlDimensions[ width = " + getWidth() +
		       ", height = " + getHeight() +
		       ", depth " + getDepth() + " ]";
	}
}
