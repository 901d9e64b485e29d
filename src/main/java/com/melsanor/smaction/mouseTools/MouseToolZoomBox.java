package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * Zoom box: the rectangle dragged becomes the view extents. A change of the view while dragging
 * drops the rectangle.
 */
public class MouseToolZoomBox extends MouseToolBase implements VueViewListener {
	/** true while a rectangle is drawn */
	private boolean dragging = false;

	public MouseToolZoomBox(VueFrame frame) {
		super(frame);
	}

	public void reset() {
		dragging = false;
	}

	public void mousePressed(MouseEvent e) {
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		super.mousePressed(e);
		// Only a left press starts a rectangle.
		dragging = Util.isLeftButtonPressed(e);
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed() || !dragging) {
			return;
		}
		// Copied before super.mouseDragged moves the end point, so the old rectangle can still be
		// erased.
		PAN_CtlPoint previous = new PAN_CtlPoint(getEndPoint());
		super.mouseDragged(e);
		// erases the previous rectangle and draws the new one
		drawSelectionRect(previous, getEndPoint());
		e.consume();
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		if (dragging) {
			dragging = false;
			// With null as the second point, only the last rectangle is erased.
			drawSelectionRect(getEndPoint(), null);
			PAN_CtlRange range = getSelectionRange();
			if (range != null) {
				// Sorted so min is below max whichever way the rectangle was dragged.
				range.sortpoints();
				get3DController().setViewExtents(range);
			}
			e.consume();
		}
		super.mouseReleased(e);
	}

	/**
	 * The rectangle drawn no longer matches a view that changed.
	 */
	public void onViewEvent(VueEvent event) {
		// The flag is cleared so the release neither erases nor zooms.
		dragging = false;
	}
}
