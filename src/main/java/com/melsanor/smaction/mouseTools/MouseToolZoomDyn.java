package com.melsanor.smaction.mouseTools;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.MouseEvent;

/**
 * Dynamic zoom: dragging up zooms in, dragging down zooms out, around the center of the view.
 */
public class MouseToolZoomDyn extends MouseToolBase {
	/** zoom factor per pixel dragged */
	private static final double ZOOM_PER_PIXEL = 0.01;

	public MouseToolZoomDyn(VueFrame frame) {
		super(frame);
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		if (Util.isLeftButtonPressed(e)) {
			PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
			// dy is measured from the last point that zoomed, and the end point moves only when dy
			// is nonzero.
			double dy = point.y - getEndPoint().y;
			if (dy != 0) {
				setEndPoint(point);
				// the extents shrink when dragging up, so the model looks bigger
				double factor = Math.exp(dy * ZOOM_PER_PIXEL);
				PAN_CtlRange extents = get3DController().getViewExtents(null);
				PAN_CtlPoint center = extents.center();
				double halfWidth = extents.getWidth() * factor / 2;
				double halfHeight = extents.getHeight() * factor / 2;
				// Only x and y are scaled; both z values are kept.
				extents.min.setPoint(center.x - halfWidth, center.y - halfHeight, extents.min.z);
				extents.max.setPoint(center.x + halfWidth, center.y + halfHeight, extents.max.z);
				get3DController().setViewExtents(extents);
				setMouseActionActivated(true);
				updateCursor(506);
			}
			e.consume();
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed() || isViewLockedByOther()) {
			return;
		}
		if (Util.isLeftButtonPressed(e)) {
			setMouseActionActivated(false);
		}
		super.mouseReleased(e);
	}
}
