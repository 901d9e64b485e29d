/*
 * Methods a special view mode exposes to its owner, including close.
 */
package com.melsanor.vueaction;

import java.awt.Point;

interface ViewMode
{
	public void close();
	public void reset();
	public void repaint();
	public void pointAt(Point pnt, boolean state);
}
