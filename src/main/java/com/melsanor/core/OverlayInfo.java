package com.melsanor.core;

import java.io.Serializable;

public class OverlayInfo implements Serializable
{
	//
	// serialization version id
	//
	static final long serialVersionUID = -7034793784030843654L;
	
	/**
	 * Marks an overlay whose id has not been assigned yet; the docID constructor always starts
	 * with it.
	 */
	public final static long ID_UNDEFINED = -1;
	
	public long id;
	public DocID docID;
	public double xOffset, yOffset;
	public double xScale, yScale;
	public boolean visible;
	/**
	 * Create a document overlay object
	 * @param docID the document ID of the drawing.
	 * @param xOffset x location of the lower left corner of the drawing.
	 * @param yOffset y location of the lower left corner of the drawing.
	 * @param xScale scaling to be applied in the x direction
	 * @param yScale scaling to be applied in the y direction
	 */
	public OverlayInfo (DocID docID, double xOffset, double yOffset, double xScale, double yScale) {
		this.id = ID_UNDEFINED;
		this.docID = docID;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.xScale = xScale;
		this.yScale = yScale;
	}
	/**
	 * Leaves docID null, the offsets and scales at 0.0 and visible false.
	 */
	public OverlayInfo (long id) {
		this.id = id;
	}
}
