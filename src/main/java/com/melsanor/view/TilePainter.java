/*
 * Declares a painter that draws into a Graphics under given render options and returns a tile
 * state code, where higher values mean further along.
 */
package com.melsanor.view;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

public interface TilePainter {
	public static final int STATE_EMPTY = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RENDERING = 2;
	public static final int STATE_READY = 3;
	public int paint(Graphics g, RenderOptions opt)
		throws InterruptedException;
}
