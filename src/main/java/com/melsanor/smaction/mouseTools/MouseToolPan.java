/*
 * Pans the 3D view by dragging with the left or middle button, or with Shift and an arrow key.
 * Each drag step that moves past the threshold converts the previous and current points into model
 * space and translates the view by the offset between them. The step also turns on mouse-action
 * mode through the base class timer and shows the drag cursor. Release turns the mode off. Arrow
 * keys move the camera by a fiftieth of the visible extents.
 */
package com.melsanor.smaction.mouseTools;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public final class MouseToolPan extends MouseToolBase {

	public MouseToolPan(VueFrame frame) {
		super(frame);
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed())
			return;

		if( isViewLockedByOther() ) {
			return ; //don't allow mouse drags
		}
			
		if (Util.isLeftButtonPressed(e) || Util.isMiddleButtonPressed(e)) {
			PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
			// The point is copied because setEndPoint overwrites the shared end point in place,
			// and the old position is still needed for the offset.
			PAN_CtlPoint lastPoint = new PAN_CtlPoint(getEndPoint());
			// Movements of DRAG_THRESHOLD pixels or less are ignored, and the end point is not
			// advanced, so small moves add up until they pass the threshold.
			if (isBeyondThreshold(computeOffset(lastPoint, point, null))) {
				setEndPoint(point);

				PAN_CtlPoint point1 = new PAN_CtlPoint(point);
				PAN_CtlPoint point2 = new PAN_CtlPoint(lastPoint);

				point1 = get3DController().clientToWorld(point1, point1);
				point2 = get3DController().clientToWorld(point2, point2);

				// Both points go through the camera's model transform so that the offset between
				// them is in the units that translate expects.
				HMatrix model = get3DController().getCamera().getModelTransform(
						null);
				point1 = model.transform(point1, point1);
				point2 = model.transform(point2, point2);

				PAN_CtlPoint offset = point1.offset(point2);
				get3DController().translate(offset, true);
				setMouseActionActivated(true);
				updateCursor(506);
			}

			// The event is consumed whenever the left or middle button is down, even below the
			// threshold, so later listeners that check isConsumed skip it.
			e.consume();
		}

	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed())
			return;

		// If another session member holds the lock, the method returns before super.mouseReleased
		// runs, so the cursor is not reset to idle.
		if( isViewLockedByOther() )	{
			return ;
		} 
			
		if (Util.isLeftButtonPressed(e) || Util.isMiddleButtonPressed(e)) {
			setMouseActionActivated(false);
		}	
		super.mouseReleased(e);
	}

	private void panView(PAN_CtlPoint offset) {

		if (offset != null) {
			HMatrix modelView2 = get3DController().getCamera().getViewTransform(
					null);

			// If translation is not removed, then rotation and then translation
			// is dealt with, which should be wrong.

			modelView2 = modelView2.removeTranslation();

			// The rotation-only view matrix is transposed before it is applied, which moves the
			// offset from screen axes into camera axes before the camera is translated.
			offset = modelView2.transpose().transform(offset, null);

			get3DController().getCamera().translate(offset, true);
		}
	}

	public void setAccelerators(Window win) {
		win.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int modifiers = e.getModifiers();

				// panning keys only work with Shift alone held down
				if (modifiers != InputEvent.SHIFT_MASK) {
					return;
				}

				VueBean view = getView();

				if (view == null) {
					return;
				}

				if (!view.is3dPage()) {
					return;
				}

				PAN_CtlRange range = getView().getController().get3DController()
						.getViewExtents(null);
				int code = e.getKeyCode();
				double x = 0.0;
				double y = 0.0;
				PAN_CtlPoint offset = null;
				// Each key press moves a fiftieth of the visible extent. For example, a view 200
				// units wide moves 4 units for each Left or Right press.
				int fraction = 50;

				if (code == KeyEvent.VK_UP) {
					x = 0.0;
					y = range.getHeight() / fraction;
					offset = new PAN_CtlPoint(x, y);
				} else if (code == KeyEvent.VK_DOWN) {
					x = 0.0;
					y = -range.getHeight() / fraction;
					offset = new PAN_CtlPoint(x, y);
				} else if (code == KeyEvent.VK_RIGHT) {
					x = range.getWidth() / fraction;
					y = 0.0;
					offset = new PAN_CtlPoint(x, y);
				} else if (code == KeyEvent.VK_LEFT) {
					x = -range.getWidth() / fraction;
					y = 0;
					offset = new PAN_CtlPoint(x, y);
				}

				// Keys other than the four arrows leave offset null, and panView ignores a null
				// offset.
				panView(offset);
			}
		});
	}
}
