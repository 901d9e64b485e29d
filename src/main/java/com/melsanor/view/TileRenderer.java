/*
 * Draws a tile into a graphics context and returns one of the result codes below.
 */
package com.melsanor.view;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/** 
 * Common interface to draw a tile image.
 */ 
public interface TileRenderer {
	public final static int RESULT_NONE = 0;
	public final static int RESULT_PARTIAL = 1;
	public final static int RESULT_COMPLETE = 3;		

	/**
	 * ImageTile treats a negative return as an interruption and later resumes drawing from that
	 * display-list index.
	 */
	public int draw(Graphics g, RenderOptions options) throws InterruptedException;
}
