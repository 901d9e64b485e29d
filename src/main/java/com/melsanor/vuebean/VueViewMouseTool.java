package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 A helper class that handles mouse-based viewport functions.
 For example, panning and zooming are precipitated by mouse-drag gestures.
 Mouse events received by this class may be consumed in order to stop
 further propagation of the event.
 */
class VueViewMouseTool implements VueViewListener, MouseListener, MouseMotionListener {
	/**
	 * The controller giving access to the attached VueBean.
	 */
	private ScrollbarController bean;

	/**
	 * Cursor states: default when idle, hand over a link, move while panning.
	 */
	private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
	private static final Cursor moveCursor = new Cursor(Cursor.MOVE_CURSOR);

	/**
	 * Set while the user drags a zoom rubber band rectangle with the left button.
	 */
	transient private boolean zooming = false;

	/**
	 * A PAN flag is set if and only if the user is in the process of performing a PAN gesture.
	 * The panAnchor is the point to which the user started dragging.  This is used to
	 * compute the PAN translation vector.
	 */
	private boolean panning = false;
	private PAN_CtlPoint panAnchor = null;

	// The following points are transient because they are changed by mouseDragged events.
	transient private Point dragStart = null; // start point of mouse drag
	transient private Point dragEnd = null;   // end point of mouse drag

	/**
	 * Stored event from mouseMoved().
	 */
	private transient MouseEvent pendingMove = null;

	/**
	 * hovering and hoverFlag are not read or written in the code here; hoveredLink carries the
	 * hover state.
	 */
	private boolean hovering = false;
	private Runnable hoverJob = null;
	private boolean hoverFlag = false;

	/**
	 * Mouse wheel listener created for the attached bean.
	 */
	private Object wheelListener;

	/**
	 *
	 * @param theBean the controller of the attached VueBean; must not be null
	 **/
	public VueViewMouseTool(ScrollbarController theBean) {
		if (theBean == null) {
			throw new IllegalArgumentException("Attached VueBean can not be null!!");
		}

		bean = theBean;
		wheelListener = createWheelListener();
	}


	public void onAttached() {
	}


	private Object createWheelListener() {
		return new DefaultWheelListener(bean);
	}


	private final VueBean getVueBean() {
		return bean.getVueBean();
	}


	private final void broadcastEvent(VueEvent event) {
		VueEventBroadcaster broadcaster = getVueBean().getVueEventBroadcaster();
		if (broadcaster != null)
			broadcaster.notifyListeners(event);
	}


	private final void setBeanState(String newState, String oldState) {
		VueBean vueBean = getVueBean();
		if (vueBean != null)
			vueBean.setState(newState, oldState);
	}


	private final void fireEvent(int eventType) {
		broadcastEvent(new VueEvent(2, eventType, getVueBean()));
	}


	/* MouseListener interface methods */
	private boolean eventConsumed = false;


	/**
	 * A press already consumed by a higher layer only sets eventConsumed; no drag state is reset.
	 */
	public synchronized void mousePressed(MouseEvent e) {
		if (e.isConsumed()) {
			eventConsumed = true;
			return;
		}
		eventConsumed = false;
		if (isCollaborationLocked())
			return;

		// make sure pan image is loaded
		if (getVueBean() == null || getVueBean().getDocument3() == null || getVueBean().getDocument3().getCurrentPage() == null)
			return;

		// dragStart is null only before the first accepted press, so this registers the view
		// listener once for rubber band repainting.
		if (dragStart == null)
			getVueBean().getVueEventBroadcaster().addViewListener(this);

		// Erase a leftover rubber band when another button is pressed during a zoom.
		if (!Util.isLeftButtonPressed(e) && zooming && dragStart != null && !dragStart.equals(dragEnd)) {
			drawDragRectOnClient(dragStart, dragEnd, null);
		}
		dragStart = dragEnd = new Point(e.getX(), e.getY());
		PAN_CtlFileInfo fi = getVueBean().getFileInfo(); // just a handy place to check for initialization
		// A left-button drag zooms only after file info is loaded and the view is not already at
		// its zoom limit.
		zooming = Util.isLeftButtonPressed(e) && fi != null && !getVueBean().zoomedToLimits();

		// pan while the middle button is held
		panning = Util.isMiddleButtonPressed(e)
			&& fi != null;
		if (panning) {
			// anchor the pan at the press point
			panAnchor = new PAN_CtlPoint(e.getX(), e.getY(), 0.0);
			getVueBean().setClientCursor(moveCursor);
		}
		else
			panAnchor = null;
	}


	public synchronized void mouseReleased(MouseEvent e) {
		if (isCollaborationLocked())
			return;
		if (e.isConsumed()) {
			eventConsumed = true;
			return;
		}
		eventConsumed = false;

		Point dragFin = new Point(e.getX(), e.getY());
		if (zooming) {
			// Identity check: a press sets dragStart and dragEnd to one object, so they differ
			// only after a drag. A box smaller than 6 pixels in Manhattan distance, e.g. from
			// (10,10) to (12,13) giving 5, counts as a click and does not zoom.
			if ((dragStart != dragEnd) && ((Math.abs(dragStart.x - dragEnd.x) + Math.abs(dragStart.y - dragEnd.y)) > 6)) {
				// if we have a real zoom box, erase it and fire the zoom

				drawDragRectOnClient(dragStart, dragEnd, null); // 'undraw'
				// Uses the release point rather than dragEnd, and sortpoints orders the corners so
				// a box dragged up or left still gives min less than max.
				PAN_CtlRange zoomRect = new PAN_CtlRange(dragStart.x, dragStart.y, dragFin.x, dragFin.y);
				zoomRect.sortpoints();
				getVueBean().computeViewExtents(zoomRect);
				setBeanState("CLIENT_IDLE", "STATE_ZOOMING");
				// Event 3001 is sent before the new extents are set and event 3002 after.
				fireEvent(3001);
				// - Both 2D range and 3D rectangle for 3D case
				setViewExtents2(zoomRect);
				fireEvent(3002);
			} else {
				// we got a click or something very small
				// - clean up zoom box & set state back to CLIENT_IDLE

				if (dragStart != dragEnd) {
					drawDragRectOnClient(dragStart, dragEnd, null); //  clean up old zoom box.
				}
				setBeanState("CLIENT_IDLE", "STATE_ZOOMING");
			}
		}

		// Save final drag point.
		dragEnd = dragFin;
		zooming = false;
		panning = false;
		getVueBean().setClientCursor(defaultCursor);
	}

	
	/** @return true if collaboration is in session, viewLock is true and this vuebean is not the controller */
	private boolean isCollaborationLocked() {
		// getVueBean() must return non-null here; it is dereferenced without a check.
		VueBean vuebean = getVueBean();
		
			if (vuebean.getCollaborationBean() != null && vuebean.getCollaborationBean().isInSession()) {
				
				boolean controller = vuebean.getCollaborationBean().isController();
				boolean viewLock = vuebean.getCollaborationBean().isViewLocked();
				
				if (!controller && viewLock)
					return true;
			}
		
		return false;
	}

	public void setViewExtents2(PAN_CtlRange zoomRect) {
		if (getVueBean().is3dPage()) {
			// sets 3D rectangle as well as 2D range
			getVueBean().getController().get3DController().setViewExtents(zoomRect);
		} else {
			getVueBean().setViewExtents(zoomRect);
		}
	}

	/* MouseMotionListener interface methods */
	public void mouseMoved(MouseEvent e) {
		if (e.isConsumed())
			return;
			
		// Leaves the hover at once when the pointer moves off the link, without waiting for the
		// posted job.
		PAN_LINK overLink = hoveredLink;
		if (overLink != null) {
			if (!isStillOverLink(e, overLink)) {
				endLinkHover();
			}
		}
		// Only the latest move is kept; the shared hover job reads it when the manager runs it
		// after 100 ms of mouse stillness.
		pendingMove = e;
		// Reusing one hover job lets each post replace the pending one on DEFAULT_LAYER.
		getVueBean().getMouseToolManager().setPostedJob(VueMouseToolManager.DEFAULT_LAYER,
		                    getHoverJob());
	}


	private Runnable getHoverJob() {
		if (hoverJob == null) {
			hoverJob = new Runnable() {
				public void run() {
					// Local and reset on every run, so the equality test below always passes.
					Point hoverPoint = null;
					MouseEvent move = pendingMove;
					if (move.isConsumed()) {
						endLinkHover();
					}
					else if (!move.getPoint().equals(hoverPoint)) {
						PAN_LINK link = findLinkAt(move.getPoint());
						// Link hover is suppressed during a zoom drag; during a pan the current
						// hover is also left in place.
						if (!zooming && link != null) {
							move.consume();
							beginLinkHover(move, link);
						}
						else if (!panning) {
							endLinkHover();
						}
						hoverPoint = move.getPoint();
					}
				}
			};
		}
		return hoverJob;
	}


	public void mouseDragged(MouseEvent event) {
		if (isCollaborationLocked())
			return;
		if (event.isConsumed()) {
			eventConsumed = true;
			return;
		}
		eventConsumed = false;
		Point dragFin = new Point(event.getX(), event.getY());
		if (zooming) {
			// erase the old drag rectangle and draw the new one
			drawDragRectOnClient(dragStart, dragEnd, dragFin);
			setBeanState("STATE_ZOOMING", "CLIENT_IDLE");
			event.consume();
		} else if (panning) {
			VueBean bean = getVueBean();
			PAN_CtlRange viewExtents = bean.getViewExtents();
			if (viewExtents != null) {
				PAN_CtlPoint panFin = new PAN_CtlPoint(event.getX(), event.getY(), 0.0);
				// get translation vector between previous anchor point and new drag point
				PAN_CtlPoint translate = transformPoint(
					panAnchor.x - panFin.x, panAnchor.y - panFin.y);

				// get center of view in world coords, transform to client space
				PAN_CtlPoint viewCenter = viewExtents.center(null);
				bean.worldToClient(viewCenter);

				// do the translation, transform back to world coords
				viewCenter.translate(translate);
				bean.clientToWorld(viewCenter);

				// Set the bounds and PAN
				viewExtents.moveTo(viewCenter);
				bean.panTo(viewExtents);
				// new pan anchor is current drag point
				panAnchor = panFin;
				event.consume();
			}
		}
		// Save final drag point. For pan, it is computed relative to anchor.
		dragEnd = dragFin;
	}
	
	private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();
	private Transform2D transform = new Transform2D();


	/**
	 * Transforms the given point on the inverse current image transformation.
	 * For effeciency reasons, note that the return object is always the same
	 * object and a new ad-hoc copy is not made.
	 * @param x the x value of the point to transform
	 * @param y the y value of the point to transform
	 * @return the transformed point
	 */
	private PAN_CtlPoint transformPoint(double x, double y) {
		scratchPoint.setPoint(x, y);
		// Transforms in place and returns the shared field; callers must use the result before
		// calling again.
		scratchPoint = buildTransform().transform(scratchPoint, scratchPoint);
		return scratchPoint;
	}


	private Transform2D buildTransform() {
		// Transform client coords to image coords (scaling is performed separately)
		// Take any rotation and flip into account.
		int rotation = getVueBean().getRotate();
		int flip = getVueBean().getFlip();

		transform.identity();
		transform.rotate(rotation * Math.PI / 180.0);  // note rotation direction.
		// For 90 and 270 the rotation is followed by a 180-degree flip of both axes.
		if (rotation == 90 || rotation == 270) {
			transform.scale(-1, -1);
		}
		// Flip codes: 1 mirrors x, 2 mirrors y, 3 mirrors both; any other value adds no flip.
		if (flip == 1) {
			transform.scale(-1, 1);
		}
		else if (flip == 2) {
			transform.scale(1, -1);
		}
		else if (flip == 3) {
			transform.scale(-1, -1);
		}
		return transform;
	}


	/**
	 * Fires link click events for left clicks on links and, for spreadsheet
	 * documents, a row event on double click.
	 */
	public void mouseClicked(MouseEvent event) {
		if (!Util.isLeftButtonPressed(event))
			return;

		if (event.isConsumed()) {
			eventConsumed = true;
			return;
		}
		eventConsumed = false;

		PAN_LINK link = findLinkAt(event.getPoint());
		if (link != null) {
			Object[] params = {event, link};
			// A double click sends event 3051 and a single click sends 3050, both with {event,
			// link}.
			if (event.getClickCount() == 2) {
				broadcastEvent(new VueEvent(2,
				                            3051,
				                            getVueBean(),
				                            params));
			}
			else {
				broadcastEvent(new VueEvent(2,
				                            3050,
				                            getVueBean(),
				                            params));
			}
		}

		// For file type 6 the extents are split into nr + 1 equal rows, with row 0 treated as a
		// header. For example, max.y 110 and 10 rows give rowHeight 10, so y 35 selects row 3; the
		// result is kept only when it lies in 1..nr.
		if (event.getClickCount() == 2 && getVueBean().getFileType() == 6) {
			PAN_CtlPoint clientPoint = new PAN_CtlPoint(event.getPoint());
			getVueBean().clientToWorld(clientPoint);
			PAN_CtlFileInfo fileInfo = getVueBean().getFileInfo();
			PAN_CtlRange extents = fileInfo.getCoordinates();
			int nr = (int)fileInfo.getDimensions().getHeight();
			double rowHeight = extents.max.y / (nr + 1);
			int line = (int)(clientPoint.y /  rowHeight);
			Messages.debugMsg("Selected row " + line + " of " + nr);
			if (line > 0 && line <= nr) {
				Object[] params = {event, new Integer(line)};
				broadcastEvent(new VueEvent(2,
																		3052,
																		getVueBean(),
																		params));
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}


	public void mouseExited(MouseEvent event) {
	}


	/**
	 * Finds the link that is under the current point on the client.
	 * No adjusment is made to the point location.
	 * @param point the point in client coordinates to find the link for
	 * @return the link found under the point; null if none was found
	 */
	private PAN_LINK findLinkAt(Point point) {
		// Links are only looked up when the loaded document supports them.
		if (!(getVueBean().getDocument3() != null && getVueBean().getDocument3().getCurrentPage() != null
		      && getVueBean().getDocument3().getCurrentPage().isReady())) {
			return null;
		}

		try {
			PAN_LINK[] links = getVueBean().getLinks();
			if (links == null || links.length < 1) return null;

			PAN_CtlPoint clientPoint = new PAN_CtlPoint(point);
			getVueBean().clientToWorld(clientPoint);

			// Build a client range 4x4 around the user's pick point.
			PAN_CtlRange clientRange = new PAN_CtlRange(
				point.x - 2, point.y - 2,
				point.x + 2, point.y + 2);
			getVueBean().clientToWorld(clientRange);
			PAN_Rectangle rect = new PAN_Rectangle(clientRange);

			// Try to get a set of links whose ranges intersect the client range.
			int[] ids = getVueBean().linkHitTest(rect, true);
			if (ids != null) {
				// Hit ids are scanned from last to first, and hotspot links are skipped so the
				// hotspot layer can handle them.
				for (int i = ids.length - 1; i >= 0; i--) {
					int id = ids[i];
					if (id < links.length && id >= 0) {
						if (!isHotspotLink(links[id])) {
							return links[id];
						}
					} else {
						// Link ids outside the link array are reported and skipped.
						Messages.error("Link ID " + id + " is out of range");
					}
				}
			}

			// Fall back to a brute-force search over all links.

			// Cheaper to do this stuff once. Assume that links are tied to the active page only
			int activePage = getVueBean().getPage();

			// Search in our links backwards and return the 1st one that contains
			// the userClickPt.
			for (int i = links.length - 1; i >= 0 ; i--) {
				int type = links[i].getType();

				// Links on other pages are skipped, except for file type 5, where all pages' links
				// are searched.
				if (links[i].getPage() != activePage && getVueBean().getFileType() != 5) {
					continue;
				}

				if (!isHotspotLink(links[i]) && type == 0 &&
					links[i].getRange().contains(clientPoint)) {
					return links[i];
				}

				// Type 1 links hold cell indices, not world coordinates, in their range, so they
				// are tested against spreadsheet cells.
				if (type == 1) {
					if (isCellInRange(clientPoint, links[i].getRange())) {
						return links[i];
					}
				}
			}
		}
		catch (Exception ex)  {
			Messages.debugMsg("Error getting links", ex);
			return null;
		}

		return null;
	}


	// Starts from minX, minY and cumulates the row's heights and column's widths.
	// Note that the userClickPt is in PAN world coords.
	// If min/max x/y are cell coords, they must be scaled to world coords.
	// The cell coords are used for row/column counting.
	private boolean isCellInRange(PAN_CtlPoint userClickPt, PAN_CtlRange linkRange) {
		// Get cell ranges (as row and col).
		int minRow = (int)linkRange.min.y;
		int minCol = (int)linkRange.min.x;
		int maxRow = (int)linkRange.max.y;
		int maxCol = (int)linkRange.max.x;

		// Get lists of row heights and column widths
		int[][] twoLists = getVueBean().getSpreadSheetDimensions(null);
		if (twoLists == null || twoLists.length != 2) return false;
		int[] rowHeights = twoLists[0];
		int[] colWidths = twoLists[1];

		// Verify that userClickPt is within the row ranges.
		// Ignore the column ranges.
		int y = 0;
		boolean ptInRow = false;
		// Heights are summed from 0 for every row, so a row's top is the sum of all earlier rows,
		// including rows outside the range.
		for (int i = 0; i < rowHeights.length; i++) {
			if ((i >= minRow) && (i <= maxRow)) {
				if (userClickPt.y >= y && userClickPt.y < y + rowHeights[i]) {
					ptInRow = true;
					break;
				}
			}
			y += rowHeights[i];  // row loop advance
		}
		if (!ptInRow) return false;  // clicked outside row range of interest

		// Verify that userClickPt is within the column ranges.
		// We know the row range of interest has been verified.
		int x = 0;
		for (int i = 0; i < colWidths.length; i++) {
			if ((i >= minCol) && (i <= maxCol)) {
				if (userClickPt.x >= x && userClickPt.x < x + colWidths[i])
					return true;  // col in range of interest
			}
			x += colWidths[i];  // next column
		}
		return false;
	}

	/* Performs XOR drawing of rectangles handed in. */
	/**
	 ************************************************************************
	 * Draws a rectangle onto the client canvas with the start and end points.
	 * <p>
	 * This is used as a "rubber band" indicating where a
	 * zoom would be applied if the user were to end the zoom at that point.
	 * It will actually draw two rectangles, the "old" one and the "new" one.
	 * The old one is erased by XOR, and the new one is drawn the same way.
	 * <p>
	 * @param p_PointStart is the starting coordinate
	 * @param p_PointOld is the "old" ending coordinate
	 * @param p_PointNew is the "new" ending coordinate
	 ************************************************************************
	 */
	private void drawDragRectOnClient(Point p_PointStart, Point p_PointOld, Point p_PointNew) {
		Graphics g = getVueBean().getClientArea().getGraphics();
		try {
			paintDragRect(p_PointStart, p_PointOld, p_PointNew, g);
		}
		finally {
			g.dispose();
		}
	}


	private final void drawRect(Graphics g, Point start, Point end) {
		g.drawRect(Math.min(start.x, end.x), Math.min(start.y, end.y),
					Math.abs(start.x - end.x), Math.abs(start.y - end.y));
	}


	/**
	 * Gets the appropriate color to use as a rubber band against
	 * the client background color. Note this is only used when
	 * rendering to the client (screen), not for files.
	 * @return the color to use for the rubber band.
	 */
	private Color getRubberBandColor() {
		// Choose a contrasting rubber band color based on background.
		Color bkGround = getVueBean().getBackground();
		// A background with both red and green below 128 counts as dark and gets a light gray
		// band; otherwise the band is blue.
		if (bkGround != null
			&& bkGround.getRed() < 128 && bkGround.getGreen() < 128) {
			return Color.lightGray;
        } else {
			return Color.blue;
        }
	}


	private void paintDragRect(Point start, Point oldEnd, Point newEnd, Graphics g) {
		Color bkGround = getVueBean().getBackground();
		if (g != null && bkGround != null) {
			g.setColor(getRubberBandColor());
			// XOR drawing is its own inverse, so drawing the same rectangle twice erases it; the
			// erase and redraw calls depend on this.
			g.setXORMode(bkGround);
		}
		else
			return;

		if (start != null && oldEnd != null)
			drawRect(g, start, oldEnd);
		if (start != null && newEnd != null)
			drawRect(g, start, newEnd);
	}


	/**
	 * Redraws the rubber band while zooming when the client is painted;
	 * the event parameter is the Graphics object to paint on.
	 */
	public synchronized void onViewEvent(VueEvent event) {
		// Event 3011 carries the Graphics being painted; after a repaint wipes the band, it is
		// drawn once (not erased) so it stays visible.
		if (zooming && event.getEvent() == 3011
			&& event.getSource() == getVueBean()
			&& event.getParameter() instanceof Graphics
			&& dragEnd != dragStart)
		{
			// redraw the current drag rectangle over the painted client
			// [this can be called asyncronously from painter]
			try
			{
				paintDragRect(dragStart, null, dragEnd, (Graphics)event.getParameter());
			}
			catch (Throwable t)
			{
				Messages.debugMsg(10, "Error in drawDragRect", t);
			}
		}
	}


	private PAN_LINK hoveredLink = null;
	
	
	private void beginLinkHover(MouseEvent e, PAN_LINK link) {
		hoveredLink = link;
		getVueBean().setClientCursor(handCursor);
		broadcastEvent(new VueEvent(2,
		                            3053,
		                            getVueBean(),
		                            new Object[] {e, link}));
	}


	private void endLinkHover() {
		if (hoveredLink != null) {
			hoveredLink = null;
			getVueBean().setClientCursor(defaultCursor);
			broadcastEvent(new VueEvent(2,
			                            3054,
			                            getVueBean()));
		}
	}


	private boolean isHotspotLink(PAN_LINK link) {
		// getTarget() must not be null, or this throws.
		if (link != null)
			return link.getTarget().indexOf("HOTSPOT=") >= 0;
		else
			return false;
	}


	private boolean isStillOverLink(MouseEvent e, PAN_LINK link) {
		// Build a client range 4x4 around the user's pick point.
		Point point = e.getPoint();
		PAN_CtlRange clientRange = new PAN_CtlRange(
			point.x - 2, point.y - 2,
			point.x + 2, point.y + 2);
		getVueBean().clientToWorld(clientRange);

		if (link.isRangeBased()) {
			return clientRange.intersects(link.getRange());
		}
		else {
			// Links other than the hovered one are nulled in a copy, so the hit test checks only
			// this link without changing the bean's own array.
			PAN_LINK[] links = getLinksCopy();
			for (int i = 0; links != null && i < links.length; i++) {
				if (link != links[i])
					links[i] = null;
			}

			PAN_Rectangle rect = new PAN_Rectangle(clientRange);
			return getVueBean().getController().get2DController().linkHitTest(links, rect, true) != null;
		}
	}


	private PAN_LINK[] getLinksCopy() {
		PAN_LINK[] links = getVueBean().getLinks();
		if (links != null) {
			PAN_LINK[] copy = new PAN_LINK[links.length];
			System.arraycopy(links, 0, copy, 0, links.length);
			return copy;
		}
		else
			return null;
	}
}
