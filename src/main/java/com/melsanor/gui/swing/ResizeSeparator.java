/*
 * Provides a thin separator bar that the user drags to resize its parent container. A press
 * records the start point, and each drag event paints an XOR outline of the bar on the parent's
 * graphics. A release turns the total pointer travel into a new parent width or height and then
 * lays out the whole ancestor chain again. The field dragPoint holds the drag state: a press sets
 * it, and a release or a move with no button held clears it. The forward flag flips the sign of
 * the travel, so the same bar can resize panels that sit on either side of it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CResizer;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.border.Border;

class ResizeSeparator extends JSeparator implements CResizer, MouseListener, MouseMotionListener {
	/**
	 * When false, mouseReleased negates the drag offset before applying it to the parent's size.
	 */
	private boolean forward = true;
	private static final Cursor eastCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
	private static final Cursor northCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
	/**
	 * Holds the cursor that was in place when the pointer entered, so mouseExited can restore it;
	 * every entry overwrites it.
	 */
	private Cursor savedCursor = null;
	/**
	 * Position of the last painted outline, in this component's coordinates. A non-null value
	 * marks a drag in progress.
	 */
	private Point dragPoint = null;
	/**
	 * Pointer coordinate on the resize axis at press time; mouseReleased measures the total offset
	 * from it.
	 */
	private int pressOffset = 0;
	/**
	 * The mouse handling reads this copy of the orientation. The constructor stores the argument
	 * as given, while the superclass receives it normalized.
	 */
	private int orientation = JSeparator.VERTICAL;

	ResizeSeparator(int orientation) {
		// Any value other than HORIZONTAL reaches JSeparator as VERTICAL.
		super.setOrientation(orientation == JSeparator.HORIZONTAL ? JSeparator.HORIZONTAL : JSeparator.VERTICAL);
		super.setPreferredSize(new Dimension(5, 5));
		// The bar listens to its own mouse events, so no outside wiring is needed.
		addMouseMotionListener(this);
		addMouseListener(this);
		this.orientation = orientation;
	}

	ResizeSeparator() {
		this(JSeparator.VERTICAL);
	}

	public void setForward(boolean isForward) {
		forward = isForward;
	}

	/**
	 * The border is applied only if it is null or also a Swing Border; any other CBorder is
	 * ignored without error.
	 */
	public void setBorder(CBorder newBorder) {
		if ((newBorder == null) || (newBorder instanceof Border)) {
	    	super.setBorder((Border)newBorder);
		}
	}

	/**
	 * Does nothing unless a press has set dragPoint. The Graphics is taken from the direct parent
	 * before the ancestor search below adjusts srcBounds.
	 */
	public void mouseDragged(MouseEvent e) {
		if (dragPoint != null) {
			Container parent = this.getParent();
			Graphics g = parent.getGraphics();
			Rectangle srcBounds = this.getBounds();
			Rectangle parentBounds;
			Insets inset = this.getInsets();
			int current = 0;
			boolean searchingParent = true;
			if (orientation == JSeparator.VERTICAL) {
				current = e.getX();
				// The outline uses the bar's size minus its insets, at the bar's own x and y.
				srcBounds.width -= (inset.left + inset.right);
				srcBounds.height -= (inset.top + inset.bottom);
				// Climbs while the new or previous outline would fall beyond the current
				// ancestor's width, adding each ancestor's offset into srcBounds. Example: a bar
				// at x=200 in a 150-wide parent, dragged to current=10, gives 210 > 150, so the
				// search moves up one level.
				while (searchingParent && parent.getParent() != null) {
					parentBounds = parent.getBounds();
					if ((srcBounds.x+current > parentBounds.width) || (srcBounds.x+dragPoint.x > parentBounds.width)) {
						parent = parent.getParent();
						srcBounds.x += parentBounds.x;
						srcBounds.y += parentBounds.y;
					} else {
						searchingParent = false;
					}
				}
			} else {
				current = e.getY();
				srcBounds.width -= (inset.left + inset.right);
				srcBounds.height -= (inset.top + inset.bottom);
				// Same search as the vertical case, but on y against each ancestor's height.
				while (searchingParent && parent.getParent() != null) {
					parentBounds = parent.getBounds();
					if ((srcBounds.y+current > parentBounds.height) || (srcBounds.y+dragPoint.y > parentBounds.height)) {
						parent = parent.getParent();
						srcBounds.x += parentBounds.x;
						srcBounds.y += parentBounds.y;
					} else {
						searchingParent = false;
					}
				}
			}

			try {
				// XOR mode erases the previous line and draws the new one
				g.setXORMode(Color.white);
				g.setColor(Color.black);
				// Each event fills the outline at dragPoint and then at the new position, and
				// finally moves dragPoint to the new position.
				if (orientation == JSeparator.VERTICAL) {
					g.fillRect(dragPoint.x+srcBounds.x, srcBounds.y, srcBounds.width, srcBounds.height);
					g.fillRect(current+srcBounds.x, srcBounds.y, srcBounds.width, srcBounds.height);
					dragPoint.x = current;
				} else {
					g.fillRect(srcBounds.x, dragPoint.y+srcBounds.y, srcBounds.width, srcBounds.height);
					g.fillRect(srcBounds.x, current+srcBounds.y, srcBounds.width, srcBounds.height);
					dragPoint.y = current;
				}
			} finally {
				// The Graphics from getGraphics is released here even if painting throws.
				g.dispose();
			}
		}
	}

	public void mouseMoved(MouseEvent e) {
		// A move with no button held means no drag is active, so any leftover drag state is
		// dropped.
		dragPoint = null;
	}

	public void mouseEntered(MouseEvent e) {
		savedCursor = getCursor();
		setCursor(orientation == JSeparator.HORIZONTAL ? northCursor : eastCursor);
	}

	public void mouseExited(MouseEvent e) {
		// During a drag the resize cursor stays, even after the pointer leaves the bar.
		if (dragPoint != null) {
			return;
		}
		if (savedCursor == null)
			savedCursor = Cursor.getDefaultCursor();
		setCursor(savedCursor);
	}

	public void mouseClicked(MouseEvent e) {}
	
	public void mousePressed(MouseEvent e) {
		// Recorded in this component's coordinates, the same space as the later drag and release
		// events.
		dragPoint = e.getPoint();
		pressOffset = (orientation == JSeparator.VERTICAL) ? dragPoint.x: dragPoint.y;
	}

	/**
	 * The offset is the pointer's travel along the axis since the press. Example: a vertical bar
	 * pressed at x=2 and released at x=42 with forward true gives delta 40, so the parent's width
	 * grows by 40; a horizontal bar subtracts delta from the height instead. Both sizes are
	 * clamped to at least 5.
	 */
	public void mouseReleased(MouseEvent e) {
		if (dragPoint != null) {
			Container parent = this.getParent();
			Dimension parentSize = parent.getSize();
			int delta = 0;
			if (orientation == JSeparator.VERTICAL) {
				delta = -pressOffset + e.getX();
			} else {
				delta = -pressOffset + e.getY();
			}

			if (!forward)
				delta = -delta;

			if (orientation == JSeparator.VERTICAL) {
				parentSize.width += delta;
				if (parentSize.width < 5)
					parentSize.width = 5;
			} else {
				parentSize.height -= delta;
				if (parentSize.height < 5)
					parentSize.height = 5;
			}

			parent.setSize(parentSize);
			// Setting the preferred size as well lets a layout manager keep the new size when it
			// recomputes the parent.
			if (parent instanceof JComponent) {
				((JComponent)parent).setPreferredSize(parentSize);
			}

			// Every ancestor below the top is invalidated and then only the top-level container is
			// validated, so one layout pass covers the whole tree.
			this.invalidate();
			parent.invalidate();
			while (parent.getParent() != null) {
				parent.invalidate();
				parent = parent.getParent();
			}
			parent.validate();

			dragPoint = null;
		}
	}
	
	/**
	 * Ignores values other than VERTICAL or HORIZONTAL. It changes only the field the mouse
	 * handling uses; it does not call the superclass, so the JSeparator orientation stays as
	 * constructed.
	 */
	public void setOrientation(int orientation) {
		if ((orientation == JSeparator.VERTICAL) || (orientation == JSeparator.HORIZONTAL))
			this.orientation = orientation;
	}

}
