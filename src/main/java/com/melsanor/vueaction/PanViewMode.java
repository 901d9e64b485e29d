/*
 * Implements a pan tool in which left-button drags scroll the active view's extents, keeping the
 * grabbed point under the cursor. The constructor removes the markup action mode, sets a move
 * cursor and registers this object in slot 4 of one bean's tool manager, or of all three beans in
 * a compare view. A press stores the drag start in view coordinates, and each drag maps the
 * current pixel the same way and shifts the extents by the difference. A right-button release
 * cancels the mode, and close undoes the cursor, the listeners and the markup removal.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class PanViewMode implements ViewMode, MouseListener, MouseMotionListener
{
	private final VueActionViewSpecialViewModes viewModes;

	private final VueFrame getFrame()
	{
		return viewModes.getFrame();
	}

	private final VueBean getVueBean()
	{
		return viewModes.getPerformer();
	}

	private final MarkupBean getMarkupBean()
	{
		return viewModes.getMarkupBean();
	}

	public PanViewMode(VueActionViewSpecialViewModes AViewModes)
	{
		super();
		viewModes = AViewModes;

		// remove the markup action mode to avoid conflicting behaviour
		viewModes.removeMarkupActionMode();

		// Runs after the markup mode is removed, so that mode's handlers don't also react to the
		// pan drags.
		installListeners();
	}


	 private void installListeners()
	 {
		//create the pan cursor from the move type
		Cursor panCursor = new Cursor(Cursor.MOVE_CURSOR);
		getFrame().getActiveView().setClientCursor2(panCursor);

		if( getFrame().getActiveView() instanceof CompareFrame )
		{
			CompareFrame compfr = ((CompareFrame)getFrame().getActiveView());


			//register for any mouse events of interest
			addMouseListeners(compfr.getFirstBean().getMouseToolManager());
			addMouseListeners(compfr.getSecondBean().getMouseToolManager());
			addMouseListeners(compfr.getCompareBean().getMouseToolManager());

		}
		else
			addMouseListeners( getVueBean().getMouseToolManager() );
	 }

	// MouseListener methods (active)



	public void mouseClicked(MouseEvent e)
	{
	}
	public void mousePressed(MouseEvent e)
	{
		// Events already consumed by an earlier listener are ignored, so this tool never pans on
		// top of another handler.
		if(e.isConsumed())
			return;

		if( Util.isLeftButtonPressed( e ) ) //left click
		{
			dragStart = new PAN_CtlPoint( e.getX(), e.getY(), 0.0);

			panner.setSource( getVueBean().getViewExtents() );
			PAN_CtlRange destRange = new PAN_CtlRange(getVueBean().getClientRect());
			panner.setDestination(destRange);
			panner.setPageSize(getVueBean().getPageSize());
			// The transform maps the view extents onto the client rectangle, so its inverse turns
			// the clicked pixel into extent coordinates.
			panner.transformInverseInPlace( dragStart );

			//set mouse dragging, turn on tracking
			dragging = true;
			e.consume();
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if(e.isConsumed())
			return;
		// Cleared for every unconsumed release, whichever button, so a drag can't stay active
		// after the button goes up.
		dragging = false;
		if( Util.isRightButtonPressed( e ) )
		{
			// Leaving the mode goes through the owner, which is expected to call close and restore
			// the markup mode.
			viewModes.cancelViewMode();
		}
		else if( Util.isLeftButtonPressed( e ) )
		{
			e.consume();
		}
	}
	public void mouseEntered(MouseEvent e)
	{
	}
	public void mouseExited(MouseEvent e)
	{
	}


	public void reset()
	{
	}
	public void repaint()
	{
	}

	public void pointAt(Point pnt, boolean isNewLocate)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		if(e.isConsumed())
			return;

		if(dragging)
		{

			PAN_CtlRange viewExtent = getVueBean().getViewExtents();
			if(viewExtent!=null)
			{

				PAN_CtlPoint imagePnt = new PAN_CtlPoint(e.getX(),e.getY(),0.0);
		    	// Rebuilt on every drag because the previous panTo already moved the extents.
		    	panner.setSource( getVueBean().getViewExtents() );
		    	PAN_CtlRange destRange = new PAN_CtlRange(getVueBean().getClientRect());
		    	panner.setDestination(destRange);
		    	panner.setPageSize(getVueBean().getPageSize());
		    	panner.transformInverseInPlace( imagePnt );

				// If dragStart.x is 100 and the cursor now maps to 90, the extents shift by +10,
				// and 100 maps back under the cursor.
				double deltaX = dragStart.x - imagePnt.x;
				double deltaY = dragStart.y - imagePnt.y;

				viewExtent.offsetX(deltaX);
				viewExtent.offsetY(deltaY);
				getVueBean().panTo( viewExtent );
			}

			e.consume();
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	}


	public void close()
	{
		// A null cursor removes the move cursor set in installListeners.
		getFrame().getActiveView().setClientCursor2((Cursor) null);

		// Mirrors installListeners so that every manager that got this object loses it again.
		if( getFrame().getActiveView() instanceof CompareFrame )
		{
			CompareFrame compfr = ((CompareFrame)getFrame().getActiveView());
			//remove any registered mouse events
			removeMouseListeners(compfr.getFirstBean().getMouseToolManager());
			removeMouseListeners(compfr.getSecondBean().getMouseToolManager());
			removeMouseListeners(compfr.getCompareBean().getMouseToolManager());
		}
		else
			removeMouseListeners( getVueBean().getMouseToolManager() );

		//re-install the markup action mode now that we are done
		viewModes.restablishMarkupActionMode();
	}
	
	
	private void addMouseListeners(VueMouseToolManager toolManager)
	{
		// Uses the same slot 4 as removeMouseListeners, so adding and removing stay paired.
		toolManager.setMouseListener(4, this);
		toolManager.setMouseMotionListener(4, this);
	}
	
	
	private void removeMouseListeners(VueMouseToolManager toolManager)
	{
		toolManager.removeMouseListener(4, this);
		toolManager.removeMouseMotionListener(4, this);
		
	}
    /////////////////////////////////
    // VARIABLE AND FIELDS
    /////////////////////////////////

    private final ViewTransform panner = new ViewTransform();
    /**
     * True only between a left-button press and the next release.
     */
    private boolean dragging 	 			= false;
	/**
	 * Stored in extent coordinates, not pixels, and set on each left press.
	 */
	private PAN_CtlPoint dragStart 			= null;
}
