package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.STooltipManager;
import com.melsanor.jvue.JVue;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.JsBridge;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.hotspot.HotSpot;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

public class VueActionHotSpots extends VueActionMultiMenu implements VueViewListener, PropertyChangeListener
{
	// System cursors
	private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
	
	// The property key used to store/access the hotspot manager
	private static final String MANAGER_PROPERTY_KEY = "HOTSPOT_MANAGER";
	
	// The prefix for hotspot menu items
	private static final String ITEM_NAME_PREFIX = "HOTSPOT_";
	
	private static final int MAX_ITEMS = 100;
	
	/** A vector of popup menus in the view context */
	private Vector popupMenus = new Vector();
	
	/** The menu item action listener */
	private MenuItemActionListener menuItemListener = new MenuItemActionListener();
	
	/** The hotspot mouse motion listener */
	private HotSpotMouseListener mouseListener = null;
	
	/** The current hotspot for which our cursor is over */
	private HotSpot currentHotSpot = null;
	
	/** The hotspot whose actions are shown in the popup menus */
	private HotSpot popupHotSpot = null;
	
	public VueActionHotSpots()
	{
		super(null, null, null, null, null, null, null);

		// Enable our view listener capability
		setExclusion(false);
		setCheckboxes(false);
		setViewListener(true);

		setExclusion(false);
	}
	
	/********************************
	 * VIEW LISTENER IMPLEMENTATION
	 ********************************/
	
	/**
	 * Overrides parent implementation to run additional operations.
	 * @see com.melsanor.vuebean.event.VueViewListener#addViewToContext(java.lang.Object, java.lang.String)
	 */
	@Override
	public void addViewToContext(Object menuObject, String viewType)
	{
		// Invoke super operations first
		super.addViewToContext(menuObject, viewType);
		
		// Additional operation to immediatly add menu items (for popup menus) so that they will always reside in the same position
		if (menuObject instanceof CPopupMenu)
		{
			// The placeholder item is named with the bare prefix and kept hidden, so
			// isHotSpotMenuItem recognises it and later action items are inserted right after it
			// at a fixed position.
			CMenuItem menuItem = GUIFactory.createMenuItem();
			menuItem.setName(ITEM_NAME_PREFIX);
			menuItem.setVisible(false);
			menuItem.addActionListener(this.menuItemListener);
				
			((CPopupMenu)menuObject).add((Component)menuItem);
			this.popupMenus.addElement(menuObject);
		}
		
		// Hide ourself by default...
		this.setVisible(false);
		
		// Register property change listener - defensive listener removal to prevent multiple listeners
		getFrame().removePropertyChangeListener(this);
		getFrame().addPropertyChangeListener(this);
	}
	
	/**
	 * Overrides parent implementation to run additional operations.
	 * @see com.melsanor.vuebean.event.VueViewListener#removeViewFromcontext(java.lang.Object)
	 */
	@Override
	public void removeViewFromContext(Object menuObject)
	{
		// Invoke super operation first
		super.removeViewFromContext(menuObject);
		
		// Additional operation to stop watching the popup menu
		this.popupMenus.removeElement(menuObject);
	}
	
	/**
	 * Enables or disables ourself depending on the current state of the application.
	 * @see com.melsanor.vuebean.event.VueViewListener#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	@Override
	public void onFileEvent(VueEvent e)
	{
		switch (e.getEvent())
		{
			// Event 18 falls through into case 1 on purpose, so a reload both re-registers the
			// mouse listeners and re-evaluates the enabled state.
			case 18:
				this.refreshMouseListeners();
			case 1:
				this.setEnabledByCurrentState();
				break;
		}
		
		// The parent handler runs after the local handling for every event code, including ones
		// not matched above.
		super.onFileEvent(e);
	}
	
	/**
	 * Paints the hotspots after the active vue bean has been drawn.
	 */
	@Override
	public void onViewEvent(VueEvent e)
	{
		switch (e.getEvent())
		{
			case 3011:
				
				HotSpotManager manager = this.getHotSpotManager();
				// The manager is shared per frame, so painting is limited to the active bean;
				// otherwise each bean repaint in a compare view would draw the hotspots again.
				if (manager != null && this.getActiveVueBean() == e.getSource())
				{
					// For event 3011 the parameter is cast to Graphics, so that event must always
					// carry a Graphics object.
					manager.paint((Graphics)e.getParameter());
				}
				
				break;
		}
	}
	
	/**
	 * Monitors frame property changes and refreshes our mouse listeners
	 * when the hotspot manager frame property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e)
	{
		// Only changes to the manager property of our own frame matter; a manager set after the
		// file event still gets listeners installed here.
		if (e.getSource() == this.getFrame() && MANAGER_PROPERTY_KEY.equals(e.getPropertyName()))
		{
			this.refreshMouseListeners();
		}
	}
	
	/**
	 * Refreshes the mouse listeners, kept as a separate function to avoid cluttering up onFileEvent and propertyChange.
	 */
	private void refreshMouseListeners()
	{
		// Without a manager no listener is installed, so hotspot mouse handling stays off until
		// the manager property is set.
		if (this.hasHotSpotManager())
		{
			// Register with the right frame
			if (getFrame().getActiveView() instanceof CompareFrame)
			{
				CompareFrame frame = (CompareFrame)getFrame().getActiveView();
				
				// Only the primary bean of a compare view gets hover tracking; secondary and
				// tertiary beans only get click and popup handling.
				this.installMouseListener(frame.getFirstBean(), true);
				this.installMouseListener(frame.getSecondBean(), false);
				this.installMouseListener(frame.getCompareBean(), false);
			}
			else
				this.installMouseListener(this.getPerformer(), true);
		}
	}
	
	/**
	 * Installs the mouse listener.
	 * @param vueBean The vuebean we are going to install this mouse listener on
	 * @param installMotionListener <code>true</code> if we are to install a motion (hover) listener as well, otherwise we are only going to install
	 * a trigger listener.
	 */
	private void installMouseListener(VueBean vueBean, boolean installMotionListener)
	{
		// vueBean must not be null; the compare frame's secondary and tertiary beans are passed in
		// unchecked.
		VueMouseToolManager toolManager = vueBean.getMouseToolManager();
		// One listener instance is shared by every bean, so its hover state and current hotspot
		// are shared as well.
		if (this.mouseListener == null)
			this.mouseListener = new HotSpotMouseListener();
		else
		{
			// Remove the listener to prevent imposing multuple calls
			toolManager.removeMouseListener(3, this.mouseListener);
			toolManager.removeMouseMotionListener(3, this.mouseListener);
		}
		toolManager.setMouseListener(3, this.mouseListener);
		if (installMotionListener)
			toolManager.setMouseMotionListener(3, this.mouseListener);
	}
	
	/**
	 * @param component - the object to check if it is a our hot spot specific menu item
	 * @return <code>true</code> if we are hot spot menu item, otherwise <code>false</code>
	 */
	private boolean isHotSpotMenuItem(Component component)
	{
		if (component instanceof CMenuItem)
		{
			CMenuItem ourMenuItem = (CMenuItem)component;
			String text = ourMenuItem.getText();
			String name = ourMenuItem.getName();
			
			// A match on either the visible text or the component name counts, so any item whose
			// text starts with the prefix is also treated as a hotspot item.
			return (text != null && text.trim().startsWith(ITEM_NAME_PREFIX) || (name != null && name.trim().startsWith(ITEM_NAME_PREFIX)));
		}
		
		return false;
	}
	
	/**
	 * Special method to determine if our popup menus are visible. Used to prevent hovering events when our popup menu is already showing.
	 * @return <code>true</code> if one of our popup menus are shown. Otherwise it returns <code>false</code>.
	 */
	private boolean isAnyPopupShowing()
	{
		for (int i = 0; i < this.popupMenus.size(); i++)
		{
			// The stored menu objects are assumed to be Components; a non-Component here would
			// throw ClassCastException.
			Component item = (Component)this.popupMenus.elementAt(i);
			
			if (item.isShowing())
				return true;
		}
		
		return false;
	}
	
	/********************************
	 * 		UTILITY METHODS
	 ********************************/
	
	/*
	 * Convenience method to retrieve the hotspot manager.
	 */
	private HotSpotManager getHotSpotManager()
	{
		return (HotSpotManager)getFrame().getFrameProperty(MANAGER_PROPERTY_KEY);
	}
	
	/**
	 * Determine if a passed in point in the view context hits the hotspot or not.
	 * @param e	- the mouse event object
	 * @param spot - the hotspot objcet to query
	 * @return true if e is hit inside, otherwise false.
	 */
	private boolean isHotSpotHit(MouseEvent e, HotSpot spot)
	{
		boolean result = false;
		
		PAN_LINK link = null;
		int index = -1;
		// A parseable, non-negative LINK_INDEX marks the hotspot as a link; a missing, empty or
		// malformed value falls through to the shape test.
		String indexStr = spot.getProperty("LINK_INDEX");
		if (indexStr != null && indexStr.length() > 0)
		{
			try
			{
				index = Integer.parseInt(indexStr);
			}
			catch (NumberFormatException e2)
			{
				// ignore
			}
		}
		
		if (index >= 0) // If it is a link?
		{
			PAN_LINK[] links = this.getPerformer().getLinks();
			// An index beyond the performer's current link list leaves link null, so the hotspot
			// is then tested as a shape.
			if ((links != null) && (index < links.length))
				link = links[index];
		}
		
		if (link != null)
		{
			Point point = e.getPoint();
			// A 5x5 pixel box around the cursor (from x-2 to x+2) gives thin links some tolerance
			// before it is converted to world coordinates.
			PAN_CtlRange areaRange = new PAN_CtlRange(point.x - 2, point.y - 2, point.x + 2, point.y + 2);
			this.getPerformer().clientToWorld(areaRange);
			if (link.isRangeBased())
				return areaRange.intersects(link.getRange());
			else
			{
				// The holder array is sized index+1 with only the last slot filled, so the link
				// stays at its own index and every earlier slot is null.
				PAN_LINK[] linkHolder = new PAN_LINK[index + 1];
				linkHolder[index] = link;
				PAN_Rectangle areaRect = new PAN_Rectangle(areaRange);
				return (this.getPerformer().getController().get2DController().linkHitTest(linkHolder, areaRect, true) != null);
			}
		}
		else	// It is a shape?
		{
			HotSpotManager manager = this.getHotSpotManager();
			// 3D pages are tested by the manager in screen coordinates, and a hit counts only when
			// that test returns this same spot.
			if (this.getPerformer().is3dPage()) //3D geometric hotspot
			{
				if (manager.hotspotHitTest(e.getPoint()) == spot)
					result = true;
			}
			else
			{
				// Convert to PAN coordinates
				PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
				this.getPerformer().clientToWorld(point);
				
				// Get the bounding points from the hotspot
				PAN_CtlPoint[] boundingPoints = spot.getBoundingPoints();
				
				// Polygon and box definitions treat all bounding points as one outline;
				// boundingPoints must not be null on this path.
				if ("DEFINITION_TYPE_POLYGON".equalsIgnoreCase(manager.getType(spot.getDefinitionKey())) 
						|| "DEFINITION_TYPE_BOX".equalsIgnoreCase(manager.getType(spot.getDefinitionKey())))
				{
					// Create a new polygon
					PAN_CtlPolygon polygon = new PAN_CtlPolygon(boundingPoints, boundingPoints.length);
					result = polygon.contains(point);
				}
				else
				{
					// Test each group of four bounding points as its own polygon
					PAN_CtlPolygon subPolygon = new PAN_CtlPolygon(4);

		            // Points are taken four at a time as separate quads; if the count is not a
		            // multiple of four, the leftover points are never tested.
		            for (int i = 0; boundingPoints != null && i < boundingPoints.length; i++)
		            {
		               subPolygon.addPoint(boundingPoints[i]);

		               if (subPolygon.npoints > 3)
		               {
		                  if (subPolygon.contains(point))
		                  {
		                	  result = true;
		                	  break;
		                  }

		                  // Resetting npoints reuses the same polygon object for the next quad.
		                  subPolygon.npoints = 0;
		               }
		            }
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get the description of the hotspot from its 'DESCRIPTION' property.
	 * @param spot
	 * @return A description of the hotspot, or <code>null</code>
	 */
	private String getDescription(HotSpot spot)
	{
		// Get the description from the HotSpot.
		String description = null;
		if(spot!=null)
            description = spot.getProperty("DESCRIPTION");

        return description;
	}
	
	/*
	 * Utility method to check to see if we are doing an annotation mode for the vuebean originator
	 */
	private boolean isMarkupAnnotationMode()
	{
		// The annotation mode is identified by the action mode character 'A'.
		return (this.getPerformer().isMarkupModeEnabled() && this.getPerformer().getMarkupBean().getActionMode() == 'A');
	}
	
	/*
	 * Utility class to determine if the given mouse event is actually originated from the client area or not.
	 */
	private boolean isEventInClientArea(MouseEvent e)
	{
		return (this.getActiveVueBean().getClientArea() == e.getSource());
	}
	
	/*
	 * Retrieve the active vue bean, differentiating CompareFrame from other view frames
	 */
	private VueBean getActiveVueBean()
	{
		// In a compare view the primary bean is taken as active, which matches the bean that gets
		// the motion listener.
		return (getFrame().getActiveView() instanceof CompareFrame)? ((CompareFrame)this.getFrame().getActiveView()).getFirstBean(): this.getPerformer();
	}
	
	/**
	 * Event broadcaster.
	 */
	final private void broadcastEvent(VueEvent event)
	{
		VueEventBroadcaster broadcaster = this.getPerformer().getVueEventBroadcaster();
		if(broadcaster!=null)
			broadcaster.notifyListeners(event);
	}
	
	/**
	 * A special method to call our javascript function.
	 * @param functionName the function name we to call in javascript
	 * @param args the arguments to the javascript function
	 */
	private void invokeJavaScript(String functionName, Object[] args)
	{
		if (functionName != null)
		{
			// Javascript calls
			try
			{
				Messages.msg("Call javascript function: " + functionName);
				if (getFrame().getApp() instanceof JVue)
				{
					// Call via our JsBridge 'call' utility
					JsBridge bridge = new JsBridge((JVue)getFrame().getApp());
					// args is passed as a single nested array argument to the page's 'call'
					// helper, after the function name.
					bridge.invokeMethod("call", bridge.getWindow(), new Object[] { functionName, args });
				}
				else if (getFrame().getApp() instanceof JVueApp)
					((JVueApp)getFrame().getApp()).notifyCallback(functionName, args, getFrame().getFrameID());
			}
			catch (Exception e)
			{
				// Script bridge failures are logged and never propagated, so a hotspot click
				// cannot break mouse handling.
				Messages.error("Error while processing hotspot", e);
			}
		}
	}
	
	/**
	 * @return <code>true</code> if current frame has a hotspot manager, else <code>false</code>.
	 */
	private boolean hasHotSpotManager()
	{
		return this.getHotSpotManager() != null;
	}
	
	/**
	 * A utility method.
	 * Hides any previous hot spot menu items in the popup menus.
	 * Special note: this does not remove the menu item, but sets the visible property to false
	 * 
	 */
	private void hideHotSpotMenuItems()
	{
		for (int i = 0; i < this.popupMenus.size(); i++)
		{
			CContainer container = (CContainer)this.popupMenus.elementAt(i);
			int firstSpotMenuIndex = -1, lastSpotItemIndex = -1;
			Component[] components = container.getComponents();
				
			for (int j = 0; j < components.length; j++)
			{
				Component comp = components[j];
				
				// Hide the menu items iff they are hot spot items, otherwise leave them alone.
				if (this.isHotSpotMenuItem(comp))
				{
					comp.setVisible(false);
					
					if (firstSpotMenuIndex == -1)
						firstSpotMenuIndex = j;
					lastSpotItemIndex = j;
				}
			}
			
			// Also hide any separators that has been added before.
			int indexAfterLastSpotItem = lastSpotItemIndex + 1;
			// The trailing separator is hidden only when the hotspot block is at the top of the
			// menu or already preceded by a separator, so a separator that other items still need
			// stays visible.
			if (indexAfterLastSpotItem < components.length && components[indexAfterLastSpotItem] instanceof CPopupMenuSeparator
					&& (firstSpotMenuIndex == 0 || components[firstSpotMenuIndex - 1] instanceof CPopupMenuSeparator))
				components[indexAfterLastSpotItem].setVisible(false);
		}		
	}
	
	/**
	 * A method that handles the complexity of determining whether the menu should popup or not.
	 * Logic:
	 * <li>If the mouse event doesn't indicate a popup trigger, you do nothing.</li>
	 * <li>If there is no hotspot manager, you do nothing.</li>
	 * <li>Previous hot spot menu items are hidden.</li>
	 * <li>If the event is outside the client area, no page is loaded, or a markup
	 *     entity is under the mouse, you do nothing.</li>
	 * <li>If a hotspot with actions is hit, its actions are shown in the popup menus.</li>
	 * @param e
	 */
	private void handlePopupTrigger(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		
		HotSpotManager manager = this.getHotSpotManager();
		if (manager == null)
			return;
		
		// Old items are hidden before the area checks, so a popup opened away from any hotspot
		// shows none of them.
		this.hideHotSpotMenuItems();
		
		// Do nothing outside the client area or if no page is loaded
		if (!this.isEventInClientArea(e))
			return;
		else if (!this.getPerformer().isPageLoaded())
			return;
		else if (this.getPerformer().isMarkupModeEnabled())
		{
			// Do nothing if a markup entity is under the mouse
			if (this.getPerformer().getMarkupBean().getHitEntity(new PAN_CtlPoint(e.getPoint())) != null)
				return;
		}

		// Find the hotspot that's under the mouse
		HotSpot spot = manager.hotspotHitTest(e.getPoint());
		if (spot == null)
			return;
		
		// Get the actions for this hotspot
		String[] actions = manager.getActions(spot.getDefinitionKey());
		if (actions != null && actions.length > 0)
		{
			this.popupHotSpot = spot;
			
			// Get the index of where we need to add the hot spot actions
			for (int i = 0; i < this.popupMenus.size(); i++)
			{
				CContainer container = (CContainer)this.popupMenus.elementAt(i);
				// Defaults to appending at the end when no hotspot item is present yet.
				int index = container.getComponentCount(); // index where we need to insert an item, or to verify if an original item has been injected already
				
				// Have we injected any menu items before? If so, get the index
				for (int a = 0; a < container.getComponentCount(); a++)
				{
					if (this.isHotSpotMenuItem(container.getComponent(a)))
					{
						// Insertion starts right after the first hotspot item, which is normally
						// the hidden placeholder, so existing items are reused in place.
						index = a + 1;
						break;
					}
				}
				
				// Add the actions for this hotspot
				for (int j = 0; j < actions.length; j++, index++)
				{
					CMenuItem item;
					// Items already in the slots are reused; new items are inserted only when the
					// run of hotspot items is shorter than the action list.
					if (index < container.getComponentCount() && this.isHotSpotMenuItem(container.getComponent(index)))
					{
						// In this case we already have pre-created menu items, hence we reuse them
						item = (CMenuItem)container.getComponent(index);
						item.setVisible(true);
					}
					else	// In this case, we dont have the menu item, so a new one is inserted
					{
						item = GUIFactory.createMenuItem();
						
						item.addActionListener(this.menuItemListener);
						if (index < container.getComponentCount())
							((CPopupMenu)container).insert(item, index);
						else
							container.add((Component)item);
					}
					
					item.setEnabled(true);
					item.setName(ITEM_NAME_PREFIX + actions[j]);
					item.setText(actions[j]);
				}
				
				// After that index is the separator
				for (; index < container.getComponentCount(); index++)
				{
					Component comp = container.getComponent(index);
					if (this.isHotSpotMenuItem(comp))
					{
						((CMenuItem)comp).setVisible(false);
						
						continue;
					}
					else if (comp instanceof CPopupMenuSeparator)
					{
						comp.setVisible(true);
					}
					else
					{
						CPopupMenuSeparator separator = GUIFactory.createPopupMenuSeparator();
						
						if (index < container.getComponentCount())
							((CPopupMenu)container).insert(separator, index);
						else
							container.add((Component)separator);
					}
					
					break;
				}
			}
		}
		
		// We should ensure that our menu is enabled to 
		// prevent popup trigger events to fall through.
		this.setEnabled(true);
		
		return;
	}
	
	/********************************
	 * Hotspot helper inner class
	 ********************************/
	
	class HotSpotMouseListener implements MouseListener, MouseMotionListener, Runnable
	{
		private boolean hovering = false;
		
		/* The last mouse event that initiates this "runnable" object */
		private MouseEvent lastMouseEvent = null;
		
		/********************************
		 * MouseMotionListener
		 ********************************/
		
		/** 
		 * In this method, the hover handling is scheduled when the event meets certain criteria:
		 * <li>The cursor is in the client area.</li>
		 * <li>An event that has been consumed clears the current hotspot.</li>
		 * <li>No markup annotation mode is active.</li>
		 * <li>None of our popup menus is showing.</li>
		 * <li>The current hotspot is cleared if the cursor no longer hits it.</li>
		 * <li>The tool tip window is hidden and a job is posted to find the hotspot under the cursor.</li>
		 */
		@Override
		public void mouseMoved(MouseEvent e)
		{
			// A consumed or out-of-area event, or annotation mode, ends hovering at once so the
			// hand cursor does not stay behind.
			if(e.isConsumed() || !isEventInClientArea(e) || isMarkupAnnotationMode())
			{
				this.clearHotSpot();
				return;
			}

			// Do not interrupt any context menus
			if (isAnyPopupShowing()) // Do not allow hovering event processing when any of the popup menus are active
				return;

			HotSpot spot = currentHotSpot;
			
			// Reset if the existing spot is no longer hit
			if(spot!=null && !isHotSpotHit(e, spot))
				this.clearHotSpot();
			
			hideTooltip();
			this.lastMouseEvent = e;
			
			// IMPORTANT:  Our mouse motion events occurs in trigger mode
			getPerformer().getMouseToolManager().setPostedJob(3, this);
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{	
			MouseEvent e = this.lastMouseEvent;
			
			// The event can be consumed between posting and running, for example by another tool;
			// hovering is then cancelled.
			if (e.isConsumed())
			{
				this.clearHotSpot();
				return;
			}

			// Get the hotspot underneath this cursor position
			HotSpot spot = this.findHotSpotAt(e.getPoint());
			if (spot != null)
				this.updateHotSpot(e, spot);
			else	// When the cursor does not hit any hotspots.  This also resets the cursor.
				this.clearHotSpot();
		}
		
		@Override
		public void mouseDragged(MouseEvent e)
		{	
		}
		
		/************************************************************
		 * MouseListener
		 ************************************************************/
		
		/**
		 * We check to see if the mouse click is hitting a hotspot.  A click count of two signals a double click.
		 */
		@Override
		public void mouseClicked(MouseEvent e)
		{	
			if (!Util.isLeftButtonPressed(e) || e.isConsumed() || !isEventInClientArea(e))
				return;
			
			// Try to find a hotspot at the mouse clicked position
			HotSpot spot = this.findHotSpotAt(e.getPoint());
			if (spot != null)
			{
				// Invoke the JavaScript function
				String eventType = (e.getClickCount() == 2)? "onHotSpotDoubleClicked": "onHotSpotClicked";
				notifyHotSpotAction(spot, eventType, e.getModifiers());
				
				// Broadcast the event
				Object[] args = new Object[] { e, spot };
				// Event 3050 carries the mouse event and the hotspot, in that order.
				broadcastEvent(new VueEvent(2, 3050, getPerformer(), args));
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			handlePopupTrigger(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			handlePopupTrigger(e);
		}
		
		/********************************
		 * 	 HELPER METHODS
		 ********************************/
		
		/** The hotspot finder method.
		 * @param point -The passed mouse position.
		 * @return - The hotspot that it hits on.
		 */
		private HotSpot findHotSpotAt(Point point)
		{	
			if (!getPerformer().isPageLoaded())
				return null;
			
			HotSpot spot = null;
			
			// Find the hotspot under the mouse
			HotSpotManager manager = getHotSpotManager();
			if (manager != null)
				spot = manager.hotspotHitTest(point);
			
			return spot;
		}
		
		/**
		 * Commit the changes to ourselves.
		 */
		private void updateHotSpot(MouseEvent e, HotSpot spot)
		{
			this.hovering = true;
			// The cursor, manager and 3053 broadcast are updated only when the spot changes; the
			// tooltip is refreshed on every move.
			if (currentHotSpot != spot)
			{
				currentHotSpot = spot;
				getPerformer().setClientCursor(HAND_CURSOR);
				getHotSpotManager().mouseOnHotSpot(spot);
				
				// Broadcast the event
				broadcastEvent(new VueEvent(2, 3053, getPerformer(), new Object[] { e, spot }));
			}
			
			// Show the hotspot description as a tool tip
			showTooltip(e, getDescription(spot));
		}
		
		/**
		 * Clear the hotspot information from ourselves
		 */
		private void clearHotSpot()
		{
			// Guarding on hovering means the 3054 event is sent once for each hover, not on every
			// move off a hotspot.
			if (this.hovering)
			{
				currentHotSpot = null;
				this.hovering = false;
				getPerformer().setClientCursor(DEFAULT_CURSOR);
				getHotSpotManager().mouseOnHotSpot(null);
				
				// Broadcast the event
				broadcastEvent(new VueEvent(2, 3054, getPerformer()));
			}
		}
		
		/*
		 * Utility method to determine if the collaboration is in conductor lock state for the vuebean originator
		 * @return true if collaboration is in lock state, otherwise false
		 */
		private boolean isCollaborationLocked()
		{
			VueBean vueBean = getPerformer();
			if (vueBean.getCollaborationBean() != null && vueBean.getCollaborationBean().isInSession())
			{
				boolean isConductor = vueBean.getCollaborationBean().isController();
				boolean isLocked = vueBean.getCollaborationBean().isViewLocked();
				
				if (!isConductor && isLocked)
					return true;
			}
			return false;
		}
		
		/********************************
		 * TOOL TIP UTILITY METHODS
		 ********************************/
		
		private STooltipManager getTooltipManager()
		{
			return (STooltipManager)getFrame().getFrameProperty("TOOLTIP_MANAGER");
		}
		
		private void hideTooltip()
		{
			// Ensure we hide our tool tip window
			STooltipManager manager = this.getTooltipManager();
			if (manager != null)
				manager.hideTipWindow();
		}
		
		/**
		 * Shows the tool tip window slightly below and to the right of the mouse position.
		 */
		private void showTooltip(MouseEvent e, String tooltip)
		{
			STooltipManager manager = this.getTooltipManager();
			if (manager != null && e != null && tooltip != null)
			{
				// Consuming the event after showing the tip keeps other motion handlers from
				// acting on the same move.
				e.consume();
				Point point = e.getPoint();
				Point screenCoordinate = ((Component)e.getSource()).getLocationOnScreen();
				// The tip appears 10 pixels right of and below the cursor; a cursor at (50,30)
				// over a component at screen (200,100) gives (260,140).
				screenCoordinate.x += point.x + 10; screenCoordinate.y += point.y + 10;
				manager.showTipWindow((Component)e.getSource(), tooltip, screenCoordinate, -1); // see STooltipManager object
			}	
		}
	}

	private class MenuItemActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Get the hotspot
			HotSpot spot = popupHotSpot;
			// Menu actions apply to the spot whose actions the popup menus show; without one, the
			// click is ignored.
			if (spot == null)
				return; // No hotspot shown in the popup
			
			// Retrieve the originating menu item
			if (e.getSource() instanceof CMenuItem)
			{
				CMenuItem originatingItem = (CMenuItem)e.getSource();
				
				// Notify
				notifyHotSpotAction(spot, originatingItem.getText(), 0);
			}
		}
	}
	
	private void notifyHotSpotAction(HotSpot spot, String action, int modifiers)
	{
		// Notify the action to the hotspot's javascript function
		HotSpotManager manager = this.getHotSpotManager();
		if (manager != null)
		{
			// Definition key
			String definitionKey = spot.getDefinitionKey();
			// Hotspot key
			String hotspotKey = spot.getHotSpotKey();
			// Javascript function
			String functionName = manager.getJavaScriptFunction(definitionKey);
			// Properties String, restricted to a predetermined set of keys
			String propString = this.buildPropertiesString(manager, definitionKey, hotspotKey);
			
			// Do the call
			this.invokeJavaScript(functionName, new Object[] { definitionKey, hotspotKey, action, modifiers + "", propString });			
		}
	}
	
	private String buildPropertiesString(HotSpotManager manager, String definitionKey, String hotSpotKey)
	{
		String[][] properties = manager.getProperties(definitionKey, hotSpotKey);
		if (properties != null)
		{
			// Output looks like "PROPERTY_ID=7;PROPERTY_NAME=pump;"; values are not escaped, so a
			// ';' or '=' inside a value is passed through as is.
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < properties.length; i++)
			{
				String key = properties[i][0];
				if (this.isExportedProperty(key))
					sbuf.append("PROPERTY_" + key + "=" + properties[i][1] + ";");
			}
			
			return sbuf.toString();
		}
		
		// null, not an empty string, is passed to the script when the manager has no properties.
		return null;
	}
	
	private boolean isExportedProperty(String key)
	{
		// Only ID, NAME and URI are exported to the script, with no regard to case.
		return "ID".equalsIgnoreCase(key) || "NAME".equalsIgnoreCase(key) || "URI".equalsIgnoreCase(key);
	}
}
