package com.melsanor.smaction.mouseTools;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class MouseToolBase implements MouseTool, ActionListener {

	/**
	 * Delay in milliseconds before mouse-action mode is switched off
	 * once the mouse stops moving.
	 */
	protected static final int TIMER_DELAY = 500;
	
	/**
	 * Timer used for detecting stopped mouse movement
	 */
	protected CTimer timer;
	
	/**
	 * The number of pixels by which screen points must differ before they are considered distinct.
	 */
	protected static final int DRAG_THRESHOLD = 5;
	
	// private variables
	private VueFrame frame = null;
	/**
	 * These are final and updated in place with setPoint, so callers holding them through the
	 * getters see later changes.
	 */
	private final PAN_CtlPoint startPoint = new PAN_CtlPoint();
	private final PAN_CtlPoint endPoint = new PAN_CtlPoint();

	private Cursor defaultCursor = null;
	private Cursor cursor502 = null; // idle mode cursor
	private Cursor cursor501 = null; // init mode cursor
	private Cursor cursor506 = null; // drag mode cursor

	MouseToolBase(VueFrame frame) {
		this.frame = frame;
	}

	/**
	 * @see MouseTool#setFrame(VueFrame)
	 */
	public void setFrame(VueFrame frame) {
		this.frame = frame;
	}

	/**
	 * @see MouseTool#setDefaultCursor(Cursor)
	 */
	public void setDefaultCursor(Cursor cursor) {
		defaultCursor = cursor;
	}

	public Cursor getDefaultCursor() {
		return (defaultCursor);
	}

	/**
	 * @see MouseTool#setCursor(Cursor,int)
	 */
	public void setCursor(Cursor cursor, int role) {

		switch (role) {
		case 501:
			cursor501 = cursor; // init mode cursor
			break;

		case 502:
			cursor502 = cursor; // idle mode cursor
			break;

		case 506:
			cursor506 = cursor; // drag mode cursor
			break;
		}
	}

	/**
	 * @see MouseTool#getCursor(int)
	 */
	public Cursor getCursor(int role) {
		Cursor cursor = null;

		switch (role) {
		case 501:
			cursor = cursor501;
			break;

		case 502:
			cursor = cursor502;
			break;

		case 506:
			cursor = cursor506;
			break;
		}

		// A mode with no cursor set, or an unknown mode code, falls back to the default cursor,
		// which may itself be null.
		if (cursor != null) {
			return (cursor);
		} else {
			return (defaultCursor);
		}
	}

	public void setAccelerators(Window win) {
	}

	public void reset() {
	}

	protected VueFrame getFrame() {
		return (frame);
	}

	protected VueBean getView() {
		// Assumes the frame has an active view; none of these accessors checks for null.
		return (getFrame().getActiveView().getVueBean());
	}

	protected Vue3DController get3DController() {
		return (getView().getController().get3DController());
	}
	
	/**
	 * If the view the mouse action is targeted at is collaborative but the view is "locked",
	 * and the user is not the controller of the collaborative session, this method will
	 * return true indicating that the mouse actions should not be allowed to take effect.
	 * 
	 * This method is used throughout the subclasses of the MouseTool class.
	 * 
	 * @return true 	if user is not controller and the view is in locked down.
	 * @return false	if the user is the controller
	 * @return false	if the view is not locked down
	 * @return false	if the view is not a collaborative view
	 */
	protected boolean isViewLockedByOther() {
		CollaborationBean collab =  getView().getCollaborationBean();
		
		if(collab != null && collab.isInSession()) {
			boolean amIController = collab.isController();
			boolean locked = collab.isViewLocked();
			
			return !amIController && locked;
		}
		return false;
	}
	
	protected PAN_CtlPoint getStartPoint() {
		return (startPoint);
	}

	protected void setStartPoint(PAN_CtlPoint point) {
		startPoint.setPoint(point);
	}

	protected PAN_CtlPoint getEndPoint() {
		return (endPoint);
	}

	protected void setEndPoint(PAN_CtlPoint point) {
		endPoint.setPoint(point);
	}

	private PAN_CtlPoint clientToWorld2(PAN_CtlPoint from, PAN_CtlPoint to) {
		// view extents are in the camera's view coordinates: the model point there, as the camera sees it
		return get3DController().getCamera().getModelViewTransform(null).transform(get3DController().clientToWorld(from, to), to);
	}

	protected void drawSelectionRect(PAN_CtlPoint start, PAN_CtlPoint end) {
		PAN_CtlPoint startPoint = getStartPoint();

		Graphics g = getView().getClientArea().getGraphics();
		try {
			PAN_CtlPoint tempStartPoint = null;
			PAN_CtlPoint tempEndPoint = null;

			if (g != null) {
				g.setColor(Color.red);
				// XOR mode lets the earlier rectangle be erased by drawing it again: start is the
				// previous corner and is drawn first to remove it, then end draws the new one.
				g.setXORMode(getView().getBackground());

				if ((startPoint != null) && (start != null)
						&& (!startPoint.equals(start))) {
					Point drawStartPoint = new Point((int) startPoint.x,
							(int) startPoint.y);
					Point drawEndPoint = new Point((int) start.x, (int) start.y);

					// drawRect needs a non-negative width and height, so the corners are swapped
					// to make the first one top-left.
					if (drawEndPoint.x < drawStartPoint.x) {
						int temp = drawStartPoint.x;
						drawStartPoint.x = drawEndPoint.x;
						drawEndPoint.x = temp;
					}

					if (drawEndPoint.y < drawStartPoint.y) {
						int temp = drawStartPoint.y;
						drawStartPoint.y = drawEndPoint.y;
						drawEndPoint.y = temp;
					}

					g.drawRect(drawStartPoint.x, drawStartPoint.y,
							drawEndPoint.x - drawStartPoint.x,
							drawEndPoint.y - drawStartPoint.y);
				}

				if ((startPoint != null) && (end != null)
						&& (!startPoint.equals(end))) {
					Point drawStartPoint = new Point((int) startPoint.x,
							(int) startPoint.y);
					Point drawEndPoint = new Point((int) end.x, (int) end.y);

					if (drawEndPoint.x < drawStartPoint.x) {
						int temp = drawStartPoint.x;
						drawStartPoint.x = drawEndPoint.x;
						drawEndPoint.x = temp;
					}

					if (drawEndPoint.y < drawStartPoint.y) {
						int temp = drawStartPoint.y;
						drawStartPoint.y = drawEndPoint.y;
						drawEndPoint.y = temp;
					}

					g.drawRect(drawStartPoint.x, drawStartPoint.y,
							drawEndPoint.x - drawStartPoint.x,
							drawEndPoint.y - drawStartPoint.y);
				}
			}
		} finally {
			// A Graphics object from getGraphics must be disposed by the caller, even when drawing
			// throws.
			if (g != null) {
				g.dispose();
			}
		}
	}

	protected boolean isDragBeyondThreshold() {
		PAN_CtlPoint startPoint = getStartPoint();
		PAN_CtlPoint endPoint = getEndPoint();
		PAN_CtlPoint offset = computeOffset(startPoint, endPoint, null);
		return (isBeyondThreshold(offset));
	}

	protected boolean isBeyondThreshold(PAN_CtlPoint offset) {
		return (offset != null) && (offset.norm() > DRAG_THRESHOLD);
	}

	protected double getDragDistance() {
		return (distance(endPoint, startPoint));
	}

	protected double distance(PAN_CtlPoint point1, PAN_CtlPoint point2) {
		double dx = point1.x - point2.x;
		double dy = point1.y - point2.y;
		return (Math.sqrt(dx * dx + dy * dy));
	}

	protected PAN_CtlPoint computeOffset(PAN_CtlPoint from, PAN_CtlPoint to,
			PAN_CtlPoint offset) {
		// Reuses the caller's point when one is given, to avoid an allocation; z is forced to 0,
		// so only screen-plane movement is measured.
		if (offset == null) {
			offset = new PAN_CtlPoint();
		}
		offset.x = to.x - from.x;
		offset.y = to.y - from.y;
		offset.z = 0;
		return (offset);
	}

	protected PAN_CtlRange getSelectionRange() {
		PAN_CtlPoint startPoint = getStartPoint();
		PAN_CtlPoint endPoint = getEndPoint();
		PAN_CtlPoint offset = computeOffset(startPoint, endPoint, null);
		PAN_CtlRange range = null;

		// Returns null for a click or a drag of 5 pixels or less. The shared start and end points
		// have z set to 0 before conversion to world space.
		if (isBeyondThreshold(offset)) {

			double z = 0.0; // default z location
			startPoint.z = z;
			endPoint.z = z;
			range = new PAN_CtlRange(startPoint, endPoint);

			// Converted in place; the range corners are overwritten with view coordinates.
			clientToWorld2(range.min, range.min);
			clientToWorld2(range.max, range.max);
		}

		return (range);
	}

	public void mousePressed(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}

		Point point = e.getPoint();
		// Both points start at the press location, so a drag with no movement has an offset of 0.
		startPoint.setPoint(point.x, point.y);
		endPoint.setPoint(point.x, point.y);
	}

	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}

		Point point = e.getPoint();
		endPoint.setPoint(point.x, point.y);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
	
		// The idle cursor is restored only when this tool is the listener in manager slot 4.
		if (getView().getMouseToolManager().getMouseListener(4) == this) {
			//set mouse tool state to "idle" one
			updateCursor(502);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public String getModeString() {
		String classString = getClass().getName();

		// the mode is the part of the class name after the MouseTool prefix
		return (classString.substring("com.melsanor.smaction.mouseTools.MouseTool".length()));
	}
	
	/*
	 * Restricts the pick to the entities of the first or the second
	 * compared part, or clears the entity filter.
	 */
	protected void setPickFilter(RayTraceOptionsImpl rt, int mouseButton) {	
			switch (mouseButton) {
				// Button 1 picks only entities of the first compared part, button 2 only those of
				// the second; the button number is passed on as the filter role.
				case MouseEvent.BUTTON1:
				case MouseEvent.BUTTON2:
					rt.setEntities(get3DController().getVueEntity().getDescendants(
							new CompareEntityFilter(mouseButton)));
					break;
				case MouseEvent.BUTTON3:
					//set no filter
					rt.setEntities((VueEntity[])null);
					break;
				}
	}
	
	protected void updateCursor(int mode){
		MarkupBean markupBean=getView().getMarkupBean();
		if (markupBean != null && markupBean.getActionMode() == 'A') {
			//mouse tool cursors are not applied in this markup action mode
			return;
		}
		
		// A listener in manager slot 2 takes precedence, so the cursor is left alone.
		if (getView().getMouseToolManager().getMouseListener(2) != null) {
			return;
		}
		Cursor cursor = getCursor(mode);
		// Compared by reference so that setCursor is called only when the cursor really changes.
		if (getView().getClientArea().getCursor() != cursor) {
			getView().getClientArea().setCursor(cursor);
		}
	}

	protected void setMouseActionActivated(boolean turnInteractionOn) {
		getView().getController().get3DController().getSettings().setOptionMouseActionActivated(turnInteractionOn);
		if(turnInteractionOn){
			startTimer();
		}
		else{
			stopTimer();
		}
	}

	/**
	 * Switches mouse-action mode off when the timer fires.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			setMouseActionActivated(false);
		}
	}
	
	/**
	 * Start Timer for interaction
	 */
	protected void startTimer() {
		if (timer == null) {
			// Created lazily and non-repeating, so it fires once per pause; restart pushes the
			// deadline back on each call.
			timer = GUIFactory.createTimer(TIMER_DELAY, this);
			timer.setRepeats(false);
		}
		timer.restart();
	}

	/**
	 * Stop Timer for interaction
	 */
	protected void stopTimer() {
		if (timer != null) {
			timer.stop();
		}
	}
	

	/**
	 * Accepts the root entity and the group entities whose compare state
	 * matches the requested part (1 = first, 2 = second).
	 */
	private class CompareEntityFilter implements EntityFilter {
		private int role;

		CompareEntityFilter(int role) {
			this.role = role;
		}

		public boolean ok(VueEntity entity) {
			// The entity with ID 0 is always accepted so the descent reaches its children; only
			// type 4 entities with a compare state can match.
			if (entity.getID() == 0) {
				return true;
			}
			if (entity.getType() != 4) {
				return false;
			}
			
			CompareState compareState = (CompareState)
				entity.getEntityAttributes().getUserAttribute(
						VueEntityAttributes.ATTRIB_COMPARE_STATE);
			
			if (compareState == null) {
				return false;
			}
			switch (role) {
				case 1:
					return (compareState.getFirstEntityID() == entity.getID());
					
				case 2:
					return (compareState.getSecondEntityID() == entity.getID());
						
				// Any other role accepts every entity that has a compare state.
				default:
					return (true);
			}
		}
	}
}
