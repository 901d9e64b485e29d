package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointListener;
import com.melsanor.markupbean.PointListenerTool;
import com.melsanor.smaction.dialogs.EntityPointSet;
import com.melsanor.smaction.dialogs.MeasureAnglePage;
import com.melsanor.smaction.dialogs.MeasureArcPage;
import com.melsanor.smaction.dialogs.MeasurePage;
import com.melsanor.smaction.dialogs.MeasurePointToPointPage;
import com.melsanor.smaction.dialogs.MinDistancePage;
import com.melsanor.smaction.dialogs.VertexCoordinatesPage;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueMouseToolManager;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A point filter that 
 * handles selection events and modifies the
 * point input collecting points to match the selected entity
 */
public class MeasurePointFilter implements PointListenerTool, SnapListener {

	//The snap tool to use
	private SnapTool snapTool = null;

	//The point listener for the page
	private PointListener pointListener = null;

	//The measure page
	private MeasurePage measurePage = null;

	//The markup bean
	private MarkupBean markupBean = null;

	//True if a point has beed added
	private boolean pointAdded = false;

	//True if a point has been moved
	private boolean pointMoved = false;
	
	private String markupEntityClass = "";
	
	//True if 3D selection is enabled for this filter
	//if disabled, the filter will not intercept selection
	private boolean selectionEnabled = true;

	/**
	 * Constructor
	 * @param bean the markup bean
	 */
	public MeasurePointFilter(MarkupBean bean) {
		markupBean = bean;
	}

	/*
	* implement void activate from PointListenerTool
	*/
	@Override
	public void activate() {
		pointAdded = false;
		pointMoved = false;
	}
	
	//nothing to do on deactivate
	@Override
	public void deactivate() {
	}

	/**
	 * Called to ask if this PointListenerTool is
	 * active
	 * @returns true if a measure page is set
	 */
	@Override
	public boolean isActive2() {
		return (measurePage != null);
	}

	/**
	 * The measure page supplies the points, so the measure markup needs no dialog.
	 */
	public boolean isStatic() {
		return true;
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
	 * can be used to determine a selection event.
	 * However, selection handling automatically handled in onSelection()
	 * @param e MouseEvent to process
	 */
	@Override
	public void mousePressed(MouseEvent e) {
	}
	/**
	 * Process mouse released event
	 * can be used to determine a selection event.
	 * However, selection handling automatically handled in onSelection()
	 * @param e MouseEvent to process
	 */
	@Override
	public void mouseReleased(MouseEvent e) {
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
	 * Process mouse dragged event
	 * @param e MouseEvent
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * Process mouse moved event
	 * @param e MouseEvent
	 */
	@Override
	synchronized public void mouseMoved(MouseEvent e) {

		//don't bother if the event is consumed
		if (e.isConsumed()) {
			return;
		}
		pointMoved = false;
		if (pointListener != null) {
			if (pointAdded) {
				// The device point gets a depth of 0.5 before the inverse page transform maps it
				// to world coordinates.
				PAN_CtlPoint pnt = new PAN_CtlPoint(e.getX(), e.getY(), 0.5D);
				pnt = markupBean.getPageTransform().transformInverse(pnt, pnt);
				// Moving a point is tried only after a selection added one; the event is consumed
				// only when the listener takes the move, and only then is the snap tool skipped.
				if (pointListener.movePoint(pnt, e.getModifiers())) {
					pointMoved = true;
					e.consume();
				}
			}
		}

		//do the rest if no point is movied
		if (!e.isConsumed() && snapTool != null) {
			snapTool.mouseMoved(e);
		}
	}

	/**
	 * Process mouse clicked event.
	 * For a left click, we will use the snap
	 * tool to determine if a selection event
	 * has occurred. If so, selection handling will automatically
	 * be dealt with in onSelection(). Otherwise, the click is
	 * treated as a normal point input from the mouse position
	 * @param e MouseEvent
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		//don't bother if the event is consumed
		if (e.isConsumed()) {
			return;
		}
		try {
			pointAdded = false;
			//first check for left click. This can add point
			if (Util.isLeftButtonPressed(e)) {
				processLeftClick(e);
			}
			//or right click for cancel
			else if (Util.isRightButtonPressed(e)) {
				processRightClick(e);
			}

		} catch (Exception ex) {
			Messages.debugMsg("Exception while prcessing mouse pressed event...", ex);
		}
	}

	/**
	 * Process left click event
	 * @param e the mouse click event
	 */
	private void processLeftClick(MouseEvent e) {
		//if moving a point, finish it
		if (pointMoved && pointListener != null) {
			// A left click while a point follows the cursor ends that move and is not used for
			// snapping or a new point.
			pointListener.endMovePoint(null, 0);
			e.consume();
		}
		//do the rest if no point is movied
		if (!e.isConsumed() && snapTool != null && measurePage != null) {
			//disable the snap in the measure page
			//for the one snap, either select or collect points
			if (measurePage.isSnapping()) {
				// Snapping is turned off in the page, so this one click either selects through the
				// snap tool or collects a point, never both.
				measurePage.enableSnapping(false);
			}

			//if snap was made. snap tool will handle the rest
			if (snapTool.snapPoint(e.getX(), e.getY(), true) != null) {
				e.consume();
			}
			//otherwise, collect a point
			else if (pointListener != null) {
				PAN_CtlPoint pnt = new PAN_CtlPoint(e.getPoint());
				markupBean.deviceToWorld(pnt);
				pointListener.addPoint(pnt, 1, 0);
			}
		}

	}

	/**
	 * Process right click event
	 * @param e the mouse click event
	 */
	private void processRightClick(MouseEvent e) {
		if (pointListener != null) {
			//cancel the point
			PAN_CtlPoint pnt = new PAN_CtlPoint(e.getX(), e.getY(), 0.5D);
			pnt = markupBean.getPageTransform().transformInverse(pnt, pnt);
			pointListener.cancelPoint(pnt, 2);
			e.consume();
		}
	}

	/**
	 * Set the snap tool to use
	 * @param tool the snap tool to use
	 */
	public void setSnapTool(SnapTool tool) {
		if (snapTool != null && snapTool != tool) {
			//remove me from original snap tool
			snapTool.removeSnapListener(this);
		}
		snapTool = tool;
		if (snapTool != null) {
			snapTool.addSnapListener(this);
		}
		//if tool is null, remove listener from mouse manager
		else {
			// When the tool is cleared, the filter stops getting mouse events in slot 2; this
			// needs a measure page to be set.
			VueMouseToolManager mtm = getMeasurePage().getMouseToolManager();

			mtm.removeMouseListener(2, this);
			mtm.removeMouseMotionListener(2, this);
		}
	}

	/**
	 * Get the snap tool to use
	 * @return the snap tool
	 */
	public SnapTool getSnapTool() {
		return snapTool;
	}

	/**
	 * Set the measure page
	 * @param page the measure page
	 */
	public void setMeasurePage(MeasurePage page) {
		measurePage = page;
	}

	/**
	* Get the measure page
	* @return the measure page
	*/
	public MeasurePage getMeasurePage() {
		return measurePage;
	}

	/*-------------------------------------------------
	* method from SnapListener interface
	* we will just pass the snap on to the page
	*/
	@Override
	public void onSnap(RayTraceOptions snapOptions) {
		if (measurePage != null) {
			measurePage.onSnap(snapOptions);
		}
	}

	/**
	 * Method from SnapListener interface
	 * @param selectOptions The SelectOptions
	 * @param selectCheckBoxState Did the user hold down the control key at the time of selection
	 */
	@Override
	public void onSelection(RayTraceOptions selectOptions, boolean selectCheckBoxState) {
		//bail if selection is disabled
		if (!isSelectionEnabled()) {
			return;
		}
		final RayTraceOptionsImpl selOpts = (RayTraceOptionsImpl) selectOptions;
		
		final VueEntity[] entities = selOpts.getHitEntities();
		//bail if no hit entity
		if (entities == null || entities.length == 0) {
			return;
		}
		//get the first (top) entity, this is the one used
		final VueEntity entity = entities[0];

		//check whether the page supports measuring these entities
		MeasurePage mp = measurePage;
		boolean supported = true;
		if (mp != null) {
			supported = mp.isMeasurementSupportAvailable(entities);
		}
		//unsupported selections on the event thread are handled in a job
		if (!supported && EventQueue.isDispatchThread()) {
			//turn off snapping during processing
			if (mp != null) {
				mp.enableSnapping(false);
			}
			//copy the select options in case it changes during processing
			final RayTraceOptionsImpl selectOptionsCopy = new RayTraceOptionsImpl(selOpts);

			// This line runs only when the page is set, since support is assumed when there is no
			// page.
			mp.getDialog().getFrame().getActiveView().getVueBean().getRootJobGroup().add(
				new Job("Mouse Point 3D Filter") {
					@Override
					public void doWork() {
						handleSelection(selectOptionsCopy, entity, selectCheckBoxState);
					}
				}
			);
		} else {
			handleSelection(selOpts, entity, selectCheckBoxState);
		}

	}


	/**
	 * Handle the selection event
	 * @param selOpts The SelectOptions
	 * @param entity The topmost selected entity
	 * @param selectCheckBoxState Did the user hold down the control key at the time of selection
	 */
	private void handleSelection(RayTraceOptionsImpl selOpts, VueEntity entity, boolean selectCheckBoxState) {
		if (measurePage != null) {
			if (measurePage.isSnapping()) {
				measurePage.enableSnapping(false);
			}
			//try to add entity
			//first find last entity to tell if really added new item
			EntityPointSet esp = null;
			// The count and the last entity are read before the page sees the selection, so a
			// selection that neither adds nor replaces an entity adds no points.
			int count = measurePage.getEntityCount();
			if (count > 0) {
				esp = measurePage.getEntity(count - 1);
			}
			//pass the selection to the page
			measurePage.onSelection(selOpts, selectCheckBoxState);
			//if nothing changed, then do not add new point
			if (
					count > 0
						&& count == measurePage.getEntityCount() //didn't add a new entity
						&& esp == measurePage.getEntity(count - 1)) { //didn't change the last entity
				return;
			}
		}
		//if not in add mode, switch to that mode
		if (markupBean.getActionMode() != 'A') {
			getMeasurePage().getMouseToolManager().removeMouseListener(
				2,
				this);
			
			//Set this filter as the point listener tool
			markupBean.setMousePointFilter(this);
			
			//set the markup entity class and switch to add point mode
			String entityClass = getMarkupEntityClass();
			markupBean.setMarkupEntityClass(entityClass);
			markupBean.setActionMode('A');	
		}

		//handle the entity type here
		if (measurePage instanceof MeasurePointToPointPage) {
			addPointToPointPoints(selOpts, entity);
		}
		//for Arc, we collect the start, mid and end points,
		//the center point and both axis points
		else if (measurePage instanceof MeasureArcPage) {
			// Only an arc page set to type 8 with a type 8 edge of shape 3 gets all the arc
			// points; any other selection adds just the hit point.
			if (((MeasureArcPage) measurePage).getCurrentEntityType() == 8 && 
				entity.getType() == 8 &&
				entity.getEntityInfo() != null &&
				((VueEdgeInfo) entity.getEntityInfo()).getShape() 
					== 3) {
			
					addArcPoints(selOpts, entity);					
			}
			//otherwise, use default type
			else {
			
				//add the point, the mid point is used for all
				PAN_CtlPoint midPoint = selOpts.getHitPoint(entity, null);
				pointListener.addPoint(midPoint, 1, 0);
			}
		}
		//for angle, only add points if there is an angle
		else if (measurePage instanceof MeasureAnglePage) {
			MeasureAnglePage page = (MeasureAnglePage) measurePage;
			// Angle points are added only once the page has an angle above zero.
			if (page.getAngle() > 0) {
				PAN_CtlPoint[] pts = page.getAnglePoints();
				for (int i = 0; pts != null && i < pts.length; i++) {
					pointListener.addPoint(pts[i], 2, 0);
				}
			}
		} else if (measurePage instanceof VertexCoordinatesPage) {
            PAN_CtlPoint pt = selOpts.getHitPoint(entity, null);
		    pointListener.addPoint(pt, 2, 0);
        }
	    //for min distance, no point is added
		else if(measurePage instanceof MinDistancePage) {
			
		}
		else {
			PAN_CtlPoint midPoint = selOpts.getHitPoint(entity, null);
			pointListener.addPoint(midPoint, 1, 0);
		}

		// This flag lets the next mouse move drag the point that was just added.
		pointAdded = true;
	}

	/**
	 * Add the start, end and mid points of a point to point measurement
	 * once the page holds two entities
	 * @param selOpts the select options
	 * @param entity the selected entity
	 * @return true
	 */
	private boolean addPointToPointPoints(RayTraceOptionsImpl selOpts, VueEntity entity) {
		MeasurePointToPointPage mp = (MeasurePointToPointPage) measurePage;
		// The points are added only once the page holds two entities, and a missing mid point is
		// replaced by the end point.
		if (mp.getEntityCount() == 2) {
			PAN_CtlPoint start = mp.getPoint(0);
			PAN_CtlPoint end = mp.getPoint(1);
			PAN_CtlPoint mid = mp.getPoint(2);
			if (start != null && end != null) {
				//without a mid point, use the end point
				if (mid == null) {
					mid = end;
				}
				pointListener.addPoint(start, 1, 0);
				pointListener.addPoint(end, 1, 0);
				pointListener.addPoint(mid, 1, 0);
			}
		}
		return true;

	}
	/**
	 * Add the start, mid, end and center points and both
	 * axis points of an arc edge
	 * @param selOpts the select options
	 * @param entity the selected arc edge
	 * @return true
	 */
	private boolean addArcPoints(RayTraceOptionsImpl selOpts, VueEntity entity) {
		//get the transform
		HMatrix mat = entity.getEntityTransform().getCompleteTransform(null);
		//get the edge info
		VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
		
		//add the start point 
		PAN_CtlPoint ctlPnt = edgeInfo.getStartPoint(null);
		ctlPnt = mat.transform(ctlPnt, ctlPnt);
		pointListener.addPoint(ctlPnt, 1, 1);

		//add the mid point
		ctlPnt = selOpts.getHitPoint(entity, null);
		pointListener.addPoint(ctlPnt, 1, 1);
		
		//add the end point
		ctlPnt = edgeInfo.getEndPoint(ctlPnt);
		ctlPnt = mat.transform(ctlPnt, ctlPnt);
		pointListener.addPoint(ctlPnt, 1, 1);
		
		//add the center point
		PAN_CtlPoint cpt = edgeInfo.getArcInfo().getCenter(ctlPnt);
		cpt = mat.transform(cpt, cpt);
		pointListener.addPoint(cpt, 1, 1);
		
		//add major axis, offset by the transformed origin
		ctlPnt = edgeInfo.getArcInfo().getMajorAxis(null);
		// The axis vectors are moved by the full transform, then shifted by the transformed
		// origin, with the center point object reused as scratch.
		PAN_CtlPoint mPt = mat.transform(ctlPnt, ctlPnt);
		cpt.setPoint(0.0, 0.0, 0.0);
		PAN_CtlPoint origin = mat.transform(cpt, cpt);
		mPt.offset(origin);
		pointListener.addPoint(mPt, 1, 1);
		
		//add minor axis, offset by the transformed origin
		ctlPnt = edgeInfo.getArcInfo().getMinorAxis(null);
		mPt = mat.transform(ctlPnt, ctlPnt);
		// The origin is set back to zero before the second transform because the first transform
		// wrote its result into the same object.
		origin.setPoint(0.0, 0.0, 0.0);
		origin = mat.transform(origin, origin);
		mPt.offset(origin);
		pointListener.addPoint(mPt, 1, 1);
		
		return true;
	}
		
	//keyTyped implementation for interface
	@Override
	public void keyTyped(KeyEvent e) {
	}

	//keypressed implementation for interface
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

	/** @return The markup entity class. */
	public String getMarkupEntityClass() { return markupEntityClass; }
	
	/** @param markupEntityClass The markup entity class. */
	public void setMarkupEntityClass(String markupEntityClass) { this.markupEntityClass = markupEntityClass; }

	/** @return True if 3D selection is enabled. */
	public boolean isSelectionEnabled() { return selectionEnabled; }
	
	/** @param selectionEnabled true if 3D selection is enabled. */
	public void setSelectionEnabled(boolean selectionEnabled) { this.selectionEnabled = selectionEnabled; }

	/**
	* Set the current action mode
	*/
	public void setActionMode(char mode) {

		// Mode changes need a measure page, because both branches use its mouse tool manager.
		VueMouseToolManager mtm = getMeasurePage().getMouseToolManager();

		// In add mode the bean sends points to this filter, so it leaves slot 2 of the mouse tool
		// manager and does not get each event twice.
		if (mode == 'A') {

			//turn off snapping in measure dialog composer
			if (measurePage != null) {
				measurePage.enableSnapping(false);
			}

			//remove this filter from the mouse tool manager
			mtm.removeMouseListener(
				2,
				this);

			mtm.removeMouseMotionListener(
				2,
				this);

			//Set this filter as the point listener tool
			markupBean.setMousePointFilter(this);

		}
		//otherwise, we are in a dialog mode
		else {

			//Do not listen to selection events if selection is not enabled
			if (isSelectionEnabled()) {

				//turn off snapping in measure dialog composer
				if (measurePage != null) {
					measurePage.enableSnapping(false);
				}
				//remove our mouse point filter from the markup bean
				markupBean.setMousePointFilter(null);

				mtm.setMouseListener(
					2,
					this);

				mtm.setMouseMotionListener(
					2,
					this);

			} else { //Otherwise, let the page snap
				// With selection off, the page does its own snapping.
				if (measurePage != null) {
					measurePage.enableSnapping(true);
				}
			}
		}
	}
}
