package com.melsanor.core;

import java.io.Serializable;

/**
 * How a document is placed in its coordinate system: offset, scale, resolution (units per inch
 * when the units are pixels), rotation in radians, flip, units and insertion page.
 */
public class DocumentInsertionInfo implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 6564204772455355212L;

	/**
	 * The points start null. Check each one before use, as the copy constructor does.
	 */
	public PAN_CtlPoint offset = null;

	public PAN_CtlPoint scale = null;

	public PAN_CtlPoint dpi = null;

	public double rot = 0;

	public short flip = 0;

	public int units = 0;

	/**
	 * Pages start at 1.
	 */
	public short page = 1;

	/**
	 * Create an insertion with no points, rotation 0, flip 0, units 0 and page 1.
	 */
	public DocumentInsertionInfo()
	{
	}

	/**
	 * Create a copy of an insertion; the points are copied.
	 *
	 * @param src - DocumentInsertionInfo the insertion to copy
	 */
	public DocumentInsertionInfo(DocumentInsertionInfo src)
	{
		// Each point gets a new object, so changing the points of one insertion never changes the
		// other. Null points stay null.
		offset = (src.offset == null) ? null : new PAN_CtlPoint(src.offset);
		scale = (src.scale == null) ? null : new PAN_CtlPoint(src.scale);
		dpi = (src.dpi == null) ? null : new PAN_CtlPoint(src.dpi);
		rot = src.rot;
		flip = src.flip;
		units = src.units;
		page = src.page;
	}
}
