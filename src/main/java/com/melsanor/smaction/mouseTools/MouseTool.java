/*
 * A mouse tool handles mouse and motion events, keeps one cursor per mode number with a default
 * fallback, adds key accelerators to a window, names its mode, and can be reset.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.vueframe.VueFrame;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface MouseTool extends MouseListener, MouseMotionListener {
  public void setCursor(Cursor cursor, int mode);
  public Cursor getCursor(int mode);
  public void setDefaultCursor(Cursor cursor);
  public Cursor getDefaultCursor();
  public void setAccelerators(Window win);
  public String getModeString();
  public void reset();
  public void setFrame(VueFrame frame);
}
