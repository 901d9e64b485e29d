package com.melsanor.smaction.mouseTools;

import com.melsanor.jvue3d.RayTraceOptions;

/**
 * Interface to listen to snap and selection of points by a SelectionInfo object.
 * <p>Title: SnapListener</p>
 * <p>Description: Interface definition</p>
 */
public interface SnapListener {



	/** No Snap.. */
	public static final short SNAP_TYPE_NONE = -1;
	/** Vertex snap. */
	public static final short SNAP_TYPE_0 = 0;
	/** Edge end or mid point snap. */
	public static final short SNAP_TYPE_1 = 1;
	/** Line snap. */
	public static final short SNAP_TYPE_2 = 2;
	/** Arc snap. */
	public static final short SNAP_TYPE_3 = 3;
	/** Ellipse snap. */
	public static final short SNAP_TYPE_4 = 4;
	/** Spline snap. */
	public static final short SNAP_TYPE_5 = 5;
	/** Intersect and apparent intersect snap. */
	public static final short SNAP_TYPE_6 = 6;
	/** Center snap. */
	public static final short SNAP_TYPE_7 = 7;
	/** Mid point snap. */
	public static final short SNAP_TYPE_8 = 8;
	/** Quadrant and tangent snap. */
	public static final short SNAP_TYPE_9 = 9;
	/** Perpendicular snap. */
	public static final short SNAP_TYPE_10 = 10;
	/** Parallel snap. */
	public static final short SNAP_TYPE_11 = 11;
	/** Nearest snap. */
	public static final short SNAP_TYPE_12 = 12;
	/** Imaginary intersect snap. */
	public static final short SNAP_TYPE_13 = 13;
	/** Insertion point snap. */
	public static final short SNAP_TYPE_14 = 14;
	/** From snap. */
	public static final short SNAP_TYPE_15 = 15;
	/** Polygon vertex snap (as in rectangle). */
	public static final short SNAP_TYPE_16 = SnapListener.SNAP_TYPE_15 + 1;


	/** this method is called when a snap is created or destoyed on the RayTraceOptions. */
	public void onSnap(RayTraceOptions snap);

	/** this method is called when a snap is loaded, is saved or get erasered. */
	public void onSelection(RayTraceOptions snap, boolean loaded);


}
