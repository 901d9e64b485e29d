package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointListener;
import com.melsanor.markupbean.PointListenerTool;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A point filter that 
 * handles selection events and uses that to get
 * point input collecting points to match the selected entity
 */
public class EntityPointFilter implements PointListenerTool {

	//the different mouse states
	private static final int STATE_IDLE = 0;
	private static final int STATE_MOVED = 1;
	private static final int STATE_DRAGGED = 2;

	//The snap tool to use
	private SnapTool snapTool = null;

	//The point listener for the page
	private PointListener pointListener = null;
	//The filter page
	private MarkupActionPage filterPage = null;
	//The markup bean
	private MarkupBean markupBean = null;
	//True if a valid selection has been made
	private boolean selectionAccepted = false;
	//The current mouse state
	private int mouseState = STATE_IDLE;
	//current mouse position in world coords
	private PAN_CtlPoint cursorPoint = new PAN_CtlPoint();
	//start point of the first line
	private PAN_CtlPoint firstPoint = null;
	//end point of the first line
	private PAN_CtlPoint secondPoint = null;
	//the current state for collecting lines
	//0 = nothing collected, 2 = first line collected
	private int pendingStep = 0;

	/**
	 * Constructor
	 * @param bean the markup bean
	 */
	public EntityPointFilter(MarkupBean bean) {
		markupBean = bean;
	}

	/*
	* implement void activate() from PointListenerTool
	*/
	@Override
	public void activate() {
		selectionAccepted = false;
		// A new activation starts with no accepted selection, no pending move and no pending line.
		mouseState = STATE_IDLE;
		pendingStep = 0;
	}
	
	/**
	 * Deactivate the filter
	 */
	@Override
	public void deactivate() {
		if (filterPage != null) {
			filterPage.close();
		}
		// The page is closed before its reference and the listener are cleared, so isActive2
		// reports false afterwards.
		filterPage = null;
		pointListener = null;
	}

	/**
	 * Called to ask if this PointListenerTool is
	 * active
	 * @returns true if a filter page is set
	 */
	@Override
	public boolean isActive2() {
		return (filterPage != null);
	}

	/*
	 * implement void setPointListener(PointListener) from PointListenerTool
	 */
	@Override
	public void setPointListener(PointListener listener) {
		pointListener = listener;
	}
	/*
	 *  implement PointListener getPointListener() from PointListenerTool
	 */
	@Override
	public PointListener getPointListener() {
		return pointListener;
	}
	/**
	 * Process mouse pressed event
	 * if not done in the snap tool, then either
	 * a point is collected or the point being
	 * moved is 'ended'
	 * @param e MouseEvent to process
	 */
	@Override
	public void mousePressed(MouseEvent e) {

		if (e.isConsumed()) {
			return;
		}
		//first check for left click. This can add point
		try {
			selectionAccepted = false;
			PointListener pntl = pointListener;
			// process button1 events
			if (Util.isLeftButtonPressed(e)) {

				//if the mouse was moving, end the point move
				if (mouseState == STATE_MOVED) {
					// A point is being moved only after a mouse move, so the move is ended before
					// this press is treated as a new selection or point.
					if (pntl != null) {
						pntl.endMovePoint(null, 0);
					}
				}
				//if the pointListener changed, stop right here
				if (pntl != pointListener) {
					e.consume();
					return;
				}

				if (snapTool != null && pntl != null && filterPage != null) {
					//get the snap options from the snap tool.
					//if no snapOptions, then use the mouse coords
					RayTraceOptionsImpl snapOptions =
						(RayTraceOptionsImpl) snapTool.snapPoint(e.getX(), e.getY());
					if (snapOptions != null) {
						//handle the selection of the snapped entity
						if (handleSelection(snapOptions, e.isControlDown())) {
							// This flag lets later moves, drags and the release keep working on
							// the points that came from the selection.
							selectionAccepted = true;
							e.consume();
						}
					} else {
						if (pntl != null) {
							PAN_CtlPoint p = new PAN_CtlPoint(e.getPoint());
							markupBean.deviceToWorld(p);
							pntl.addPoint(p, 1, 0);
							e.consume();
						}
						if (pntl != null) {
							// With no snap, the click is taken as a point at the mouse position
							// and the move is ended at once, so the point is not left following
							// the cursor.
							pntl.endMovePoint(null, 0);
						}
					}
				}
			}
		} catch (Exception ex) {
			Messages.debugMsg("Exception while prcessing mouse pressed event...", ex);
		}
	}

	/**
	 * Process mouse moved event
	 * @param e MouseEvent
	 */
	@Override
	synchronized public void mouseMoved(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}

		//track the mouse state
		mouseState = STATE_MOVED;

		//handle snap;
		if (snapTool != null) {
			snapTool.mouseMoved(e);
		}
		//move point if we have one
		if (pointListener != null && selectionAccepted) {
			cursorPoint.setPoint(e.getX(), e.getY(), 0.5D);
			cursorPoint = markupBean.getPageTransform().transformInverse(cursorPoint, cursorPoint);
			pointListener.movePoint(cursorPoint, e.getModifiers());
			e.consume();
		}
	}

	/**
	 * Process mouse dragged event
	 * @param e MouseEvent
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}

		//track the mouse state
		mouseState = STATE_DRAGGED;

		//move point if we have one valid
		if (pointListener != null && selectionAccepted) {
			cursorPoint.setPoint(e.getX(), e.getY(), 0.5D);
			cursorPoint = markupBean.getPageTransform().transformInverse(cursorPoint, cursorPoint);
			pointListener.movePoint(cursorPoint, e.getModifiers());
			e.consume();
		}
	}

	/**
	 * Process mouse released event
	 * a right button release cancels the input,
	 * a left button release ends a drag
	 * @param e MouseEvent to process
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		// process right button events
		if (Util.isRightButtonPressed(e)) {
			//cancel any input
			pendingStep = 0;
			if (pointListener != null) {
				//cancel the point
				cursorPoint.setPoint(e.getX(), e.getY(), 0.5);
				cursorPoint = markupBean.getPageTransform().transformInverse(cursorPoint, cursorPoint);
				pointListener.cancelPoint(cursorPoint, 0);
				e.consume();
			}
		} else if (Util.isLeftButtonPressed(e) && selectionAccepted) {
			//if a drag operation, end the move
			if (mouseState == STATE_DRAGGED && pointListener != null) {
				pointListener.endMovePoint(null, 0);
			}
			e.consume();
		}

		// Every release returns to idle, so the next press does not end a move that was never
		// made.
		mouseState = STATE_IDLE;
	}

	/**
	 * Process mouse clicked event
	 * a left double click cancels the input
	 * @param e MouseEvent to process
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		// process button1 events
		if (Util.isLeftButtonPressed(e)) {
			//if a double click, then cancel any input
			if (e.getClickCount() == 2) {
				pendingStep = 0;
				if (pointListener != null) {
					//cancel the point
					cursorPoint.setPoint(e.getX(), e.getY(), 0.5);
					cursorPoint = markupBean.getPageTransform().transformInverse(cursorPoint, cursorPoint);
					pointListener.cancelPoint(cursorPoint, 0);
					e.consume();
				}
			}
		}
		// A click that follows an accepted selection is consumed, so it does not reach other
		// listeners.
		if (selectionAccepted) {
			e.consume();
		}
	}

	/**
	 * Process mouse entered event
	 * @param e MouseEvent
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
	}

	/**
	 * Process mouse Exited event
	 * @param e MouseEvent
	 */
	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Set the snap tool to use
	 * @param tool the snap tool to use
	 */
	public void setSnapTool(SnapTool tool) {
		snapTool = tool;
	}

	/**
	 * Get the snap tool to use
	 * @return the snap tool
	 */
	public SnapTool getSnapTool() {
		return snapTool;
	}

	/**
	 * Set the filter page
	 * @param page the filter page
	 */
	public void setFilterPage(MarkupActionPage page) {
		filterPage = page;
	}

	/**
	* Get the filter page
	* @return the filter page
	*/
	public MarkupActionPage getFilterPage() {
		return filterPage;
	}

	/**
	 * Handle the selection event
	 * passes the selection to the filter page and adds
	 * the points for the current entity type
	 * @param selectOptions The SelectOptions
	 * @param selectCheckBoxState Did the user hold down the control key at the time of selection
	 * @return true if the selection was accepted
	 */
	private boolean handleSelection(RayTraceOptionsImpl selectOptions, boolean selectCheckBoxState) {

		VueEntity[] entities = selectOptions.getHitEntities();

		//bail if no hit entity
		if (entities == null || entities.length == 0) {
			return false;
		}

		//tell the filter page that it has been selected
		filterPage.onSelection(selectOptions, selectCheckBoxState);
		PAN_CtlPoint midPoint = null;

		//handle the action based on the current entity type of the page
		short entityType = 0;
		short entitySubType = 0;
		entityType = extractTypePart(filterPage.getCurrentEntityType(), 1);
		entitySubType = extractTypePart(filterPage.getCurrentEntityType(), 2);
		switch (entityType) {

			//select an arc and all its points
			case 8 :
				// Case 8 takes the first hit as an arc edge and casts its entity info without
				// checking its type.
				addArcPoints(selectOptions, entities[0]);
				break;

			//add the hit point as a plain point
			case 9 :
				midPoint = selectOptions.getHitPoint(entities[0], null);
				// Case 9 adds the hit point as a plain point of type 1 and ignores the part.
				pointListener.addPoint(midPoint, 1, 0);
				break;

			//collect two lines and add their points
			case 12 :
				addLinePoints(entities[0]);
				break;

			case 11 :
				midPoint = selectOptions.getHitPoint(entities[0], null);
				pointListener.addPoint(midPoint, toPointType((int) entityType, (int) entitySubType), 0);
				break;

			default :
				//add the point, the mid point is used for all
				midPoint = selectOptions.getHitPoint(entities[0], null);
				pointListener.addPoint(midPoint, toPointType((int) entityType, (int) entitySubType), 0);

				break;
		}

		return true;
	}

	/**
	 * Method that will extract the top part of a type
	 * Or the bottom part of a type
	 * If part == 1, get the top part.
	 * If part == 2, get the bottom part
	 * -1 is returned for all others
	 * @param type the type to use
	 * @param part the part to get
	 */
	private short extractTypePart(short type, int part) {
		// Types below 0x10 carry no part, so part 2 comes back as -1 and toPointType then uses the
		// plain mapping for the main type.
		if (type < 0x10) {
			if (part == 1) {
				return type;
			} else {
				return (short) -1;
			}
		}
		if (part == 1) {
			// Types of 0x10 and up pack the main type in the high nibble and the part in the low
			// one, e.g. 0x14 (20) gives main type 1 and part 4.
			return (short) (type / 0x10);
		}
		if (part == 2) {
			return (short) (type % 0x10);
		}
		return (short) -1;
	}

	/**
	 * Method that will convert from the entity type to the point listener type
	 * @param type the entity type from the measure component
	 * @param pntPart the point part within the entity
	 */
	private int toPointType(int type, int pntPart) {

		//add the point using PointListener type
		int inType = type;
		// Only main types 1 and 4 use the part to pick a specialized point type; every other part
		// value leaves the base type, and an unlisted type passes through unchanged.
		switch (type) {

			case -1 :
				inType = 1;
				break;
			case 0 :
				inType = 2;
				break;
			case 1 :
				inType = 4;
				//specialized for parts
				switch (pntPart) {
					case 1 :
						inType = 102;
						break;
					case 4 :
						inType = 103;
						break;
					case 13 :
						inType = 104;
						break;
					case 14 :
						inType = 105;
						break;
					case 15 :
						inType = 106;
						break;
					default :
						break;
				}
				break;
			case 2 :
				inType = 8;
				break;
			case 3 :
				inType = 16;
				break;
			case 4 :
				inType = 32;
				//specialized for parts
				switch (pntPart) {
					case 1 :
						inType = 108;
						break;
					case 4 :
						inType = 107;
						break;
					case 13 :
						inType = 109;
						break;
					case 14 :
						inType = 110;
						break;
					case 15 :
						inType = 111;
						break;
					default :
						break;
				}
				break;
			case 11 :
				inType = 100;
				break;
			case 12 :
				inType = 101;
				break;
			default :
				break;
		}

		return inType;
	}

		/**
		 * Set the points, group them together
		 * @param selOpt The snap options
		 * @param entity The entity selected
		 */
		private void addArcPoints(RayTraceOptionsImpl selOpt, VueEntity entity) {
			//get the transform
			HMatrix mat = entity.getEntityTransform().getCompleteTransform(null);
			//get the edge info
			VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
			
			//add the start point 
			PAN_CtlPoint ctlPnt = edgeInfo.getStartPoint(null);
			ctlPnt = mat.transform(ctlPnt, ctlPnt);
			pointListener.addPoint(ctlPnt, 1, 1);

			//add the mid point
			ctlPnt = selOpt.getHitPoint(entity, null);
			pointListener.addPoint(ctlPnt, 1, 1);
			
			//add the end point
            ctlPnt = edgeInfo.getEndPoint(ctlPnt);
			ctlPnt = mat.transform(ctlPnt, ctlPnt);
			pointListener.addPoint(ctlPnt, 1, 1);
			
			//add the center point
			PAN_CtlPoint rPt = edgeInfo.getArcInfo().getCenter(ctlPnt);
			rPt = mat.transform(rPt, rPt);
			pointListener.addPoint(rPt, 1, 1);
			
			//add major axis, offset by the transformed origin
			ctlPnt = edgeInfo.getArcInfo().getMajorAxis(null);
			PAN_CtlPoint mPt = mat.transform(ctlPnt, ctlPnt);
			rPt.setPoint(0.0, 0.0, 0.0);
			PAN_CtlPoint origin = mat.transform(rPt, rPt);
			mPt.offset(origin);
			pointListener.addPoint(mPt, 1, 1);
			
			//add minor axis, offset by the transformed origin
			ctlPnt = edgeInfo.getArcInfo().getMinorAxis(null);
			mPt = mat.transform(ctlPnt, ctlPnt);
			origin.setPoint(0.0, 0.0, 0.0);
			origin = mat.transform(origin, origin);
			mPt.offset(origin);
			pointListener.addPoint(mPt, 1, 1);
		}
	
		/**
		 * Set the points of two lines, group them together
		 * @param entity The line entity selected
		 */
		private void addLinePoints(VueEntity entity) {
			int inType = 101;
			
			HMatrix mat = entity.getEntityTransform().getCompleteTransform(null);
			//get the edge info
			VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
			
				//if just starting, get the data
				if (pendingStep == 0) {
					//get the start and end points into first and second
					firstPoint = mat.transform(edgeInfo.getStartPoint(firstPoint), firstPoint);
					secondPoint = mat.transform(edgeInfo.getEndPoint(secondPoint), secondPoint);
					// Step 2 means the first line's end points are held in firstPoint and
					// secondPoint until a second line is picked.
					pendingStep = 2;
				}
				//otherwise, use the new point
				else {
					
					//get the copies we need
					PAN_CtlPoint p1 = firstPoint;
					PAN_CtlPoint p2 = secondPoint;
					PAN_CtlPoint p3 = edgeInfo.getStartPoint(null);
					p3 = mat.transform(p3, null);
					PAN_CtlPoint p4 = edgeInfo.getEndPoint(null);
					p4 = mat.transform(p4, null);
					
					//the direction of each line
					PAN_CtlPoint c1 = new PAN_CtlPoint(p2).offset(p1).normalize();
					PAN_CtlPoint c2 = new PAN_CtlPoint(p4).offset(p3).normalize();
					
					//if vectors are parallel, can't do anything			
					double norm = c2.cross(c1, c2).norm();
					if (norm < 1.0e-4) {
						//stop collecting
						pendingStep = 0;
						showMessage(Resources.loadDialogString("PARALLEL_LINES"));
						if (pointListener != null) {
							// Cancelling at the last cursor position drops any partial input the
							// listener holds for the parallel pair.
							pointListener.cancelPoint(cursorPoint, 0);
						}
						return;
					}
					//check for intersection
					else {
						//check for intersection
						PAN_Line line1 = new PAN_Line(p1, p2);
						PAN_Line line2 = new PAN_Line(p3, p4);

						//do points intersect?
						boolean intersect = PAN_Line.lines3DIntersect(line1, line2, c1, c2) && c1.equals(c2);

						if (intersect) {
							// When the lines meet, p2 is moved to the point held in c1, and p1 or
							// p4 is replaced when it already sits at that point, so the three
							// points added below stay distinct.
							if (p1.equals(c1)) {
								p1.setPoint(p2);
							}
							p2.setPoint(c1);
							if (p4.equals(c1)) {
								p4.setPoint(p3);
							}
						}
						//move existing point
						else {
							// When the lines do not meet, p4 is shifted by the difference between
							// secondPoint and p3.
							c1.setPoint(secondPoint);
							c1.offset(p3);
							p4.translate(c1);
						}
					}
 
					//add points to page
					pointListener.addPoint(p1, inType, 0);
					pointListener.addPoint(p2, inType, 0);
					pointListener.addPoint(p4, inType, 0);					
					
					//end the point now
					pendingStep = 0;
				}
		}

		//keyTyped implementation for interface
		@Override
		public void keyTyped(KeyEvent e) {
		}

		//keyPressed implementation for interface
		@Override
		public void keyPressed(KeyEvent e) {
		}

		//keyReleased implementation for interface
		@Override
		public void keyReleased(KeyEvent e) {
		}

	/**
	* Show a message about illegal operation
	* @param message the message to show
	*/
	private void showMessage(String message) {
        GUIFactory.createOptionPane().showMessageDialog(markupBean.getGraphicsSource(),
        		message,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                2);
	}

}
