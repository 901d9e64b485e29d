/*
 * Keeps the bean's horizontal and vertical scrollbars in step with its view, in both directions.
 * updateScrollbars measures the page (plus any markup) in client coordinates, decides which bars
 * to show, and sets each bar's range, value and extent. While it runs, the adjusting flag makes
 * adjustmentValueChanged ignore the events those setters fire. A user move of a bar is turned into
 * a client rectangle, mapped to view extents and applied as a pan. Presses on the vertical bar
 * mark a drag, and anchorPosition and scrollOffset let bar moves heading back toward the real view
 * position be swallowed. Separately, it manages the mouse listeners registered on the bean under
 * listenerLock.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Constructor;

class ScrollbarController implements AdjustmentListener, MouseListener
{
	/**
	 * Unit step for both bars; the block step is set to the visible size on each update.
	 */
	private static final int UNIT_INCREMENT = 10;
	static final int EDGE_MARGIN = 5;
	
	/**
	 * Guards only the adjusting flag, so reading it in the adjustment callback does not wait on
	 * listener swaps, which hold listenerLock.
	 */
	private final Object flagLock = new Object();
	private final Object listenerLock = new Object(); // Separate lock for listeners

	private final VueBean vueBean;
	private final VueViewMouseTool viewListener;

	/**
	 * Listeners currently registered on the bean by the swap methods, or null when none is
	 * installed.
	 */
	private MouseListener mouseListener = null;
	private MouseMotionListener mouseMotionListener = null;
	/**
	 * Cursor replaced by the last setClientCursor call; it is put back when that method is passed
	 * null.
	 */
	private Cursor savedCursor = null;

	private boolean listenersEnabled = true;

	/**
	 * True while updateScrollbars reprograms the bars, so the adjustment events fired by those
	 * setter calls are not taken as user scrolling.
	 */
	private boolean adjusting = false;
	
	// for tracking dragging event of the two scrollbars
	private boolean dragging = false;
	/**
	 * Where the view actually sits during a drag, as an offset from the bar minimum, recorded by
	 * configureScrollbar. It is compared with scrollOffset to decide whether a bar move still
	 * needs a pan.
	 */
	private int anchorPosition = 0;
	/**
	 * Last bar position seen, as value minus minimum.
	 */
	private int scrollOffset = 0;
	
	public ScrollbarController(VueBean inVueBean)
	{
		// A null owner is rejected before any listener is registered.
		if ( inVueBean == null )
			throw new IllegalArgumentException
			  ( "Owner must be non NULL" );
		vueBean = inVueBean;
		viewListener = new VueViewMouseTool(this);

		// Setup our mouse listeners
		swapMouseListener(getMouseListener());
		// Registers viewListener on the bean as both mouse and motion listener; there is no
		// earlier listener for the swaps to remove.
		swapMouseMotionListener(getMouseMotionListener());

		try {
			
			Object o1,o2;
			Class barClass;
			
			// environment hint 1 selects Swing scrollbars
			if (VueBean.ENV_HINT == 1)
			{
				barClass = Class.forName("javax.swing.JScrollBar");
			}
			else
			{
				barClass = Class.forName("java.awt.Scrollbar");
			}
				
			// Both JScrollBar and Scrollbar have a public constructor taking an int orientation,
			// so the same Scrollbar constants work for either class.
			Constructor bansh = barClass.getConstructor(new Class[] {int.class});
				
			o1 = bansh.newInstance(new Object[] { new Integer(Scrollbar.HORIZONTAL) });
			// Only an object that is both a Component and an Adjustable is installed. Bars start
			// hidden until updateScrollbars decides to show them.
			if (o1 instanceof Component && o1 instanceof Adjustable)
			{
				((Component)o1).setVisible(false);
				getVueBean().setHorizontalScrollbar((Component)o1);
				((Adjustable)o1).addAdjustmentListener(this);
			}
			
			o1 = bansh.newInstance(new Object[] { new Integer(Scrollbar.VERTICAL) });
			// Unlike the horizontal bar, the vertical bar also gets this object as its mouse
			// listener, so only presses on it start drag tracking.
			if (o1 instanceof Component && o1 instanceof Adjustable)
			{
				((Component)o1).setVisible(false);
				getVueBean().setVerticalScrollbar((Component)o1);
				((Adjustable)o1).addAdjustmentListener(this);
				((Component) o1).addMouseListener(this);
			}
				
		}
		catch (Exception u)
		{
			// Any reflection or construction failure is reported, and the constructor still
			// completes, leaving any bar it did not reach unregistered.
			Messages.error("Unable to create the scrollbars.", u);
		}
		
	}
	
	/**
	 * Detaches the view listener from the broadcaster.
	 */
	public void dispose()
	{
		getVueBean().getVueEventBroadcaster().removeViewListener(viewListener);
		viewListener.onAttached();
	}
	
	VueBean getVueBean() { return vueBean; }
	
	public void rebindClientArea(Component oldClientArea)
	{
		// Does nothing when the bean still uses the same client area component.
		if ( getVueBean().getClientArea() != oldClientArea )
		{
			// Swapping to null and back removes the current listeners from the bean and adds the
			// same ones again. A stored null becomes the default listener while listeners are
			// enabled.
			MouseListener oldMouseListener = swapMouseListener(null);
			MouseMotionListener oldMouseMotionListener =
				swapMouseMotionListener(null);
			swapMouseListener(oldMouseListener);
			swapMouseMotionListener(oldMouseMotionListener);

			// The previous listeners are then detached from the old component, if there was one.
			if ( oldClientArea != null )
			{
				if ( oldMouseListener != null )
					oldClientArea.removeMouseListener(oldMouseListener);
				if ( oldMouseMotionListener != null )
					oldClientArea.removeMouseMotionListener
					  (oldMouseMotionListener);
			}
		}
	}
	
	public void setClientCursor(Cursor inCursor)
	{
		// Each call saves the cursor it replaces, so null restores the one before the last call.
		// Two null calls in a row switch between two cursors.
		if ( inCursor == null )
			inCursor = savedCursor;

		Component clientArea = getVueBean().getClientArea();
		savedCursor = clientArea.getCursor();
		clientArea.setCursor(inCursor);
	}
	
	public final Object getListenerLock() { return listenerLock; }
	
	/**
	 * Affects only later swaps: with listeners disabled, passing null to a swap method leaves the
	 * bean with no listener instead of the default.
	 */
	public void setListenersEnabled(boolean newState)
	{
		synchronized ( getListenerLock() )
		{
			listenersEnabled = newState;
		}
	}
	
	MouseListener getMouseListener() { return (MouseListener)viewListener; }
	MouseMotionListener getMouseMotionListener()
	{
		return (MouseMotionListener)viewListener;
	}
	
	public MouseListener swapMouseListener(MouseListener newListener)
	{
		synchronized ( getListenerLock() )
		{
			// Removes whatever is registered, installs the replacement, and returns the old
			// listener so a caller can restore it by swapping it back.
			MouseListener oldListener = mouseListener;
			if ( mouseListener != null )
				getVueBean().removeMouseListener(mouseListener);
			// Null falls back to viewListener only while listeners are enabled.
			if ( newListener == null && listenersEnabled )
				newListener = getMouseListener();
			if ( newListener != null )
				getVueBean().addMouseListener(newListener);
			mouseListener = newListener;
			return oldListener;
		}
	}
	
	public MouseMotionListener swapMouseMotionListener
	                             (MouseMotionListener newListener)
	{
		synchronized ( getListenerLock() )
		{
			// Same contract as swapMouseListener, applied to motion listeners.
			MouseMotionListener oldListener = mouseMotionListener;
			if ( mouseMotionListener != null )
				getVueBean().removeMouseMotionListener(mouseMotionListener);
			if ( newListener == null && listenersEnabled )
				newListener = getMouseMotionListener();
			if ( newListener != null )
				getVueBean().addMouseMotionListener(newListener);
			mouseMotionListener = newListener;
			return oldListener;
		}
	}
	
	private final boolean isAdjusting()
	{
		synchronized ( flagLock ) { return adjusting; }
	}
	
	private final void setAdjusting(boolean inAdjusting)
	{
		synchronized ( flagLock ) { adjusting = inAdjusting; }
	}
	
	private void configureScrollbar(Adjustable scroll,
									int value, int extent, int min, int max)
	{
		// During a drag, a change in the programmed value records the view's true offset as the
		// anchor and the thumb's current offset, both measured from the minimum. Example: min 0,
		// new value 300, bar at 250 gives anchor 300 and offset 250.
		if (dragging && value != scroll.getValue())
		{
			anchorPosition = value - min;
			scrollOffset = scroll.getValue() - scroll.getMinimum();
		}
		
		// The range is set before the value, so the value is checked against the new bounds rather
		// than the old ones.
		scroll.setMinimum(min);
		scroll.setMaximum(max);
		scroll.setValue(value);
		scroll.setVisibleAmount(extent);
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		Adjustable eventSource = e.getAdjustable();
		PAN_CtlRange viewExtents = getVueBean().getViewExtents();

		// short-circuit is necessary here to solve recursion
		if (!isAdjusting() && eventSource != null &&
			viewExtents != null)
		{
			Adjustable horizontalScroll =
				(Adjustable)getVueBean().getHorizontalScrollbar();
			Adjustable verticalScroll =
				(Adjustable)getVueBean().getVerticalScrollbar();
	
			// Only deal with horizontal, vertical scrollbars for now
			if (eventSource != horizontalScroll &&
				eventSource != verticalScroll)
				return;
	
			
			/*
					investigate difference between old and new scroll offsets
					if they have the same sign, and the current offset is closer
					to the anchor than the previous offset, consume the event.

			*/
			
			int newOffset = eventSource.getValue() - eventSource.getMinimum();
			// Example: anchor 300, previous offset 250, new offset 280 gives active 50 and wannabe
			// 20. Same sign and 50 >= 20, so the move is consumed and the offset becomes 280. A
			// new offset of 320 gives -20, the opposite sign, so it pans. When the anchor equals
			// the previous offset the product is 0 and nothing is consumed.
			int activeScroll = anchorPosition - scrollOffset;
			int wannabeScroll = anchorPosition - newOffset;
			
			if (activeScroll * wannabeScroll > 0 &&
				Math.abs(activeScroll) >= Math.abs(wannabeScroll))
			{
				scrollOffset = newOffset;
				return;
			}
			
			// Once a move is not consumed, the anchor moves to the previous offset, and later
			// moves are measured from there.
			anchorPosition = scrollOffset;
			
	
			// Copies are made so that only the scrolled axis of the new rectangle changes, while
			// the old one keeps the current client rectangle.
			PAN_CtlRange oldClientRect = new PAN_CtlRange(getVueBean().getClientRect());
			PAN_CtlRange newClientRect = new PAN_CtlRange(oldClientRect);
			PAN_CtlPoint scrollDelta = new PAN_CtlPoint();
	
			if (horizontalScroll == eventSource)
			{
				newClientRect.min.x = eventSource.getValue();
				newClientRect.max.x = eventSource.getValue() + eventSource.getVisibleAmount();
			}
			else if (verticalScroll == eventSource)
			{
				newClientRect.min.y = eventSource.getValue();
				newClientRect.max.y = eventSource.getValue() + eventSource.getVisibleAmount();
			}
	
			// Both rectangles go through the same conversion, so their difference is the scroll
			// distance in view units.
			getVueBean().computeViewExtents(oldClientRect);
			getVueBean().computeViewExtents(newClientRect);
	
			scrollDelta.setPoint(newClientRect.getMinX() - oldClientRect.getMinX(), newClientRect.getMinY() - oldClientRect.getMinY());
	
			// A bar move that maps to no change in view position causes no pan.
			if ( scrollDelta.equals(new PAN_CtlPoint(0.0, 0.0)) )
				return;
	
			// The delta is offset by the current view minimum to give the point to pan to.
			scrollDelta.x += viewExtents.min.x;
			scrollDelta.y += viewExtents.min.y;
	
			getVueBean().panToPoint(scrollDelta, true);
		}
	}
	
	private PAN_CtlRange computePageExtents()
	{
		PAN_CtlRange ret_extents = getVueBean().getPageSizeEx();

		// With no page size this returns null, and updateScrollbars then returns early.
		if (ret_extents == null)
		{
			return ret_extents;
		}
		//
		// Convert to the same coordinate system used by the scrollbars.
		//
		getVueBean().worldToClient(ret_extents);

		if (getVueBean().isScrollableVector())
		{
			//
			// Add in space needed to accomodate the rest of the pages.
			//
			int current_page = getVueBean().getPage();
			// Falls back to one page when the bean reports zero or fewer.
			int page_count = 1;

			if (getVueBean().getPagesNumber() > 0)
			{
				page_count = getVueBean().getPagesNumber();
			}
			PAN_CtlRange clientRect = getVueBean().getViewExtents();

			getVueBean().worldToClient(clientRect);

			// Each other page gets the larger of page height and view height plus a 10-unit gap,
			// with 2.5 extra at each end. Example: page 2 of 3, page height 100, view height 80:
			// min.y drops by 1*110+2.5 = 112.5 and max.y rises by the same amount. On page 1 only
			// the 2.5 is added above.
			double space_buff = Math.max(Math.abs(ret_extents.height()),
										 Math.abs(clientRect.height()));

			ret_extents.min.y -= ((current_page - 1) * (space_buff + 10.0)) +
				2.5;
			ret_extents.max.y += ((page_count - current_page) *
								  (space_buff + 10.0)) + 2.5;
		}
		return ret_extents;
	}
	
	public void updateScrollbars(Rectangle inClientRect)
	{
		// Raised first so the adjustment events fired by the bar setters below are ignored, and
		// lowered at the end.
		setAdjusting(true);
		
		boolean showHorizontalScrollbar = false;
		boolean showVerticalScrollbar = false;

		PAN_CtlRange clientRect = new PAN_CtlRange(inClientRect);
		PAN_CtlRange pageRect = computePageExtents();
		PAN_CtlRange markupRect;
		PAN_CtlRange extentsRect;

		if ( pageRect == null )
			return;
		
		//incorporate markups rectangle
		if ( getVueBean().isMarkupModeEnabled() && getVueBean().isMarkupVisible() &&
			 getVueBean().getMarkupBean() != null && getVueBean().getFileType() != 5 )
		{
			markupRect = getVueBean().getMarkupBean().getWorldExtents();
			if (markupRect != null)
			{
				getVueBean().getMarkupBean().worldToDevice(markupRect);
				extentsRect = pageRect.union(markupRect);
				pageRect = extentsRect;
			}
		}
		
		pageRect.sortpoints();
		clientRect.sortpoints();
		
		// Policy 1 always shows both bars and policy 2 always hides both. Any other value shows a
		// bar only when the page does not fit.
		switch (getVueBean().getScrollbarPolicy())
		{
			case 1:
			{
				showHorizontalScrollbar = true;
				showVerticalScrollbar = true;
			}
			break;
			
			case 2:
			{
				showHorizontalScrollbar = false;
				showVerticalScrollbar = false;
			}
			break;
			
			default:
			{
				// two passes, since showing one scrollbar shrinks the room left for the other
				double scrollbVert = 0.0;
				double scrollbHorz = 0.0;
				// Lets the page overhang the client area by one unit on each edge and still count
				// as fitting.
				int barHack = 1;

				for (int i = 0; i < 2; i++)
				{
					// Example: page 0..500 wide, client 0..505, vertical bar needed with thickness
					// 16. The second pass tests 500 <= 505 - 16 + 1 = 490, which fails, so the
					// horizontal bar is shown too.
					if (pageRect.min.x >= clientRect.min.x - barHack &&
						pageRect.max.x <= clientRect.max.x - scrollbVert + barHack)
					{
						showHorizontalScrollbar = false;
					}
					else
					{
						showHorizontalScrollbar = true;
					}

					if (pageRect.min.y >= clientRect.min.y - barHack &&
						pageRect.max.y <= clientRect.max.y - scrollbHorz + barHack)
					{
						showVerticalScrollbar = false;
					}
					else
					{
						showVerticalScrollbar = true;
					}

					if (showVerticalScrollbar)
					{
						// Thicknesses are never reset to zero in the second pass, so a bar needed
						// in the first pass keeps its room.
						scrollbVert = getScrollbarThickness2();
					}
					if (showHorizontalScrollbar)
					{
						scrollbHorz = getScrollbarThickness2();
					}
				}
				// now, recompute the client rect to account for any scrollbars
				clientRect.max.x -= scrollbVert;
				clientRect.max.y -= scrollbHorz;
			}
		}
		
		Adjustable horizontalScroll =
			(Adjustable)getVueBean().getHorizontalScrollbar();
		Adjustable verticalScroll =
			(Adjustable)getVueBean().getVerticalScrollbar();
		
		if ( showHorizontalScrollbar && horizontalScroll != null )
		{
			// The bar value is the client left edge and its extent is the client width. The range
			// spans the union of page and client, so the visible window always lies inside it. All
			// values are truncated to int.
			int visibleDistance = (int)clientRect.min.x;
			int visibleSize = (int)clientRect.width();
			int totalSize = (int)Math.min(pageRect.min.x, clientRect.min.x );
			int finalSize = (int)Math.max(pageRect.max.x, clientRect.max.x );

			configureScrollbar(horizontalScroll, visibleDistance,
			                   visibleSize, totalSize, finalSize);
			horizontalScroll.setUnitIncrement(UNIT_INCREMENT);
			// One block step moves by one visible width.
			horizontalScroll.setBlockIncrement(visibleSize);
		}
		
		if ( showVerticalScrollbar && verticalScroll != null )
		{
			// Same mapping on the y axis.
			int visibleDistance = (int)clientRect.min.y;
			int visibleSize = (int)clientRect.height();
			int totalSize = (int)Math.min(pageRect.min.y, clientRect.min.y );
			int finalSize = (int)Math.max(pageRect.max.y, clientRect.max.y );

			configureScrollbar(verticalScroll, visibleDistance,
			                   visibleSize, totalSize, finalSize);
			verticalScroll.setUnitIncrement(UNIT_INCREMENT);
			verticalScroll.setBlockIncrement(visibleSize);
		}
		
		// Visibility is applied even when a bar was not reconfigured, which hides any bar that is
		// not needed.
		if (horizontalScroll != null)
			((Component)horizontalScroll).setVisible(showHorizontalScrollbar);
		if (verticalScroll != null)
			((Component)verticalScroll).setVisible(showVerticalScrollbar);
		
		setAdjusting(false);
	}
	
	public int getScrollbarThickness2()
	{
		return getVueBean().getScrollbarThickness();
	}
	
	private final boolean isComponentShowing(Component inComponent)
	{
		// Null-safe; isShowing is false unless the component is visible within a displayed
		// hierarchy.
		return inComponent != null && inComponent.isShowing();
	}
	
	public boolean isVerticalScrollbarShowing()
	{
		return isComponentShowing(getVueBean().getVerticalScrollbar());
	}
	
	public boolean isHorizontalScrollbarShowing()
	{
		return isComponentShowing(getVueBean().getHorizontalScrollbar());
	}
	
	public void mouseClicked(MouseEvent e)  { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }
	/**
	 * Presses come only from the vertical bar; the flag lets configureScrollbar record an anchor
	 * while a drag lasts.
	 */
	public void mousePressed(MouseEvent e) 
	{ 
		dragging = true; 
	}
	public void mouseReleased(MouseEvent e) 
	{ 
		dragging = false; 
		// see if we need to do a refresh
		if (anchorPosition != scrollOffset)
			getVueBean().setViewExtents(getVueBean().getViewExtents());
		anchorPosition = scrollOffset;
	}
}
