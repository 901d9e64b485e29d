package com.melsanor.core;

/**
 * The PAN_CtlNurbCurve class is used to define Nurb curves.
 */
public class PAN_CtlNurbCurve 
{	
	// Declare flags.
	public static final int PAN_NURBS_RATIONAL = 0x80000000;
	/**
	 * Flags sit in the top bits; RATIONAL is the sign bit of the int, so it is tested with a mask
	 * and not by comparing the value with zero.
	 */
	public static final int PAN_NURBS_PLANAR = 0x40000000;

	/**
	 * @uml.property name="order"
	 */
	private int order;
	
	/**
	 * @uml.property name="controlPoints"
	 * @uml.associationEnd 
	 */
	private PAN_CtlPoint[] controlPoints;
	
	/**
	 * @uml.property name="weights"
	 */
	private double[] weights;
	
	/**
	 * @uml.property name="knots"
	 */
	private double[] knots;
	
	/**
	 * @uml.property name="flags"
	 */
	private int flags;

	/**
	 * Creates a new PAN_CtlNurbCurve Object.
	 *
	 * @param order - nurbs curve order
	 * @param cp - nurbs curve control points
	 * @param weights - nurbs curve weights
	 * @param knots - nurbs curve knots
	 * @param flags - combination of nurb curve flags
	 */
	public PAN_CtlNurbCurve(int order, PAN_CtlPoint[] cp, double[] weights, double[] knots, int flags)
	{
		// Arrays are stored by reference and handed back by the getters without copying.
		this.order = order;
		controlPoints = cp;
		this.weights = weights;
		this.knots = knots;
		this.flags = flags;
	}

	/**
	 * Indicates whether this is a rational nurbs curve.
	 *
	 * @return true if this is a rational nurbs curve, false otherwise
	 */
	public boolean isRational()
	{
		// Only the RATIONAL bit is tested; other flag bits do not affect the result.
		return (flags & PAN_NURBS_RATIONAL) != 0;
	}

	/**
	 * Returns nurbs curve order
	 * @return nurbs curve order
	 *
	 * @uml.property name="order"
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * Returns nurbs curve control points
	 * @return PAN_CtlPoint array
	 *
	 * @uml.property name="controlPoints"
	 */
	public PAN_CtlPoint[] getControlPoints()
	{
		return controlPoints;
	}

	/**
	 * Returns nurbs curve weights
	 * @return nurbs curve weights
	 *
	 * @uml.property name="weights"
	 */
	public double[] getWeights()
	{
		return weights;
	}

	/**
	 * Returns nurbs curve knots
	 * @return nurbs curve knots
	 *
	 * @uml.property name="knots"
	 */
	public double[] getKnots()
	{
		return knots;
	}

	/**
	 * Returns nurbs curve flags
	 * @return combination of nurbs curve flags
	 *
	 * @uml.property name="flags"
	 */
	public int getFlags()
	{
		return flags;
	}
}
