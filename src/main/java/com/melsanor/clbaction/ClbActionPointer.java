package com.melsanor.clbaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.User;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.ActionEvent;

/**
 * This action provides support for placing a pointer on the drawing for users
 * who are currently collaborating.
 * <p>The pointer is a PointerSpec markup entity, placed at a saved or default location in the view.
 */
public class ClbActionPointer extends CollaborationAction implements MarkupEventListener
{
	private static final String POINTER_KEY = "CLBVIEW_POINTER";
	private String toolName = null;
	private String controllerTooltip = null;
	private String observerTooltip = null;
	private String iconPath = null;
	private CIcon controllerIcon = null;
	private CIcon observerIcon = null;
	private CMenuItem menuItem = null;
	private CButton button = null;
	private MarkupEntity pointerEntity = null;
	private PAN_CtlPoint savedInsertionPoint = null;
	
	public ClbActionPointer()
	{
		super(POINTER_KEY);
		//Do not use exclusions.
		setExclusion(false);
		//Load the strings from resources.
		loadResources();
	}
	
	public void register()
	{
		super.register();
		//Listen to markup events.
		getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
	}
	
	public void addViewToContext(Object context, String accelerator)
	{
		//Add button only to the menu and status bar.
		if (context instanceof CMenu)
		{
			if (menuItem == null)
			{
				//Create menu item.
				registerContext(context);
				//Build item.
				menuItem = GUIFactory.createMenuItem();
				menuItem.addActionListener(this);
				// The menu item always uses the controller text and icon; only the status bar
				// button switches between controller and observer looks.
				setupAbstractButton(menuItem, toolName, iconPath, controllerTooltip);
			}
			
			((CMenu)context).add(menuItem);
			// The menu item only places the pointer, so it is enabled only for the controller.
			setEnabled(menuItem, getCollaborationBean2().isController());
		}
		else if (context instanceof CStatusBar)
		{
			if (button == null)
			{
				//Create status bar button.
				registerContext(context);
				//Build button.
				button = GUIFactory.createButton();
				button.addActionListener(this);
				button.setIcon(getIcon());
				button.setToolTipText(getTooltip());
			}
			
			((CStatusBar)context).add(button);
			// The button is usable by anyone but an observer: a non-controller click requests
			// control instead.
			setEnabled(button, !getCollaborationBean2().isObserver());
			
		}
	}
	
	protected boolean isRootFrame()
	{
		return true;
	}
	
	private String getTooltip()
	{
		if (getCollaborationBean2().isController())
			return controllerTooltip;
		else
			return observerTooltip;
	}
	
	private CIcon getIcon()
	{
		if (getCollaborationBean2().isController())
			return controllerIcon;
		else
			return observerIcon;
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		//Evaluate whether we should request control or show the pointer.
		if (!getCollaborationBean2().isController())
		{
			try
			{
				if (!getCollaborationBean2().isController())
					getCollaborationBean2().requestControl();
			}
			catch (Exception ex)
			{
				Messages.error("Error while requesting control", ex);
			}
		}
		else
			placePointer();
	}
	
	private void placePointer()
	{
		PAN_CtlPoint pt = null;
		// A point saved during a control change is used once and then cleared; otherwise the
		// pointer goes 25 device units in from the top-left, converted to world coordinates.
		if (savedInsertionPoint != null)
		{
			//using saved location
			pt = new PAN_CtlPoint(savedInsertionPoint);
			savedInsertionPoint = null;
		}
		else
		{
			//using default location
			pt = new PAN_CtlPoint(25.0, 25.0);
			getMarkupBean().deviceToWorld(pt);
		}
		
		//*** create the spec ***
		MarkupEntitySpec mes = new MarkupEntitySpec(getMarkupBean());
		PointerSpec spec = new PointerSpec(mes, new PAN_CtlPoint(pt));
		
		spec.setPage(getMarkupBean().getPage());
		spec.setFont(Graphics2DFactory.getDefaultFont());
		//add to the correct markup layer
		MarkupLayer targetLayer = getMarkupBean().getActiveMarkupLayer();
		spec.setMarkupLayer(targetLayer);
		
		//*** remove previous pointer entity ***
		if (pointerEntity != null)
			getMarkupBean().removeMarkupEntity(pointerEntity);
		
		//*** create the markup ***
		getMarkupBean().setMarkupEntityClass(spec.getEntityClassName());
		pointerEntity = getMarkupBean().addMarkupEntity(spec);
	}
	
	public void onMarkupEvent(MarkupEvent me)
	{
		MarkupEntityImpl mEntity = null;
		switch (me.getEvent())
		{
			//*** entity was added ***
			case 3:
				mEntity = (MarkupEntityImpl) me.getParameter();
				
				if (mEntity.getFullEntitySpec() instanceof PointerSpec)
				{
					pointerEntity = mEntity;
					
					// A non-controller removes a pointer that lands on its own markup layer, so it
					// does not see its own echo.
					if (!getCollaborationBean2().isController())
					{
						//get the user's markup layer
						User user = getCollaborationBean2().getUser();
						// Markup layer IDs match user IDs, which is what ties a pointer to the
						// user who placed it.
						long markupUserId = pointerEntity.getMarkupLayer().getInformation().getID();
						
						//if this is a change we made ourselves, hide it
						if (user.getID().getID() == markupUserId)
						{
							getMarkupBean().removeMarkupEntity(pointerEntity);
							pointerEntity = null;
						}
					}
				}
				break;
			
			//*** entity was changed ***
			case 22:
				//Use the changed entity if both versions are pointers.
				MarkupEntityImpl[] beforeAfter = (MarkupEntityImpl[])me.getParameter();
				// Tracks the pointer only when an edit keeps it a pointer on both sides.
				if ((beforeAfter[0].getFullEntitySpec() instanceof PointerSpec) && (beforeAfter[1].getFullEntitySpec() instanceof PointerSpec))
					pointerEntity = beforeAfter[1];
				break;
			
			default:
				break;
		}
		
	}
	
	public void onCollaborationEvent(CollaborationEvent ce)
	{
		if ((ce.getEvent() == 11) ||
			(ce.getEvent() == 17) ||
		    (ce.getEvent() == 10) ||
		    (ce.getEvent() == 2)) 
		{
			User user = ((User) ce.getParameter());
			boolean uIsMe = user.equals(getCollaborationBean2().getUser());
			
			// On a controller change the old pointer is taken down, its position kept, and
			// re-placed by the new controller if that is this user.
			if (ce.getEvent() == 11)
			{
				updateMenuEnabled(getCollaborationBean2().isController());
				//update button
				if (button != null)
				{
					button.setIcon(getIcon());
					button.setToolTipText(getTooltip());
				}
				updateButtonEnabled(!getCollaborationBean2().isObserver());
				
				//*** show pointer if we are controller ***
				
				//remove existing observer pointer and save insertion
				if (pointerEntity != null)
				{
					if (pointerEntity.getMarkupLayer().getInformation().getID() == getCollaborationBean2().getUser().getID().getID())
						getMarkupBean().removeMarkupEntity(pointerEntity);
					//save insertion point
					savedInsertionPoint = ((PointerSpec)((MarkupEntityImpl) pointerEntity).getFullEntitySpec()).getInsertionPoint();
					pointerEntity = null;
				}
				//place controller pointer
				if (uIsMe)
				{
					if (savedInsertionPoint != null)
						placePointer();
				}
			}
			else if ((uIsMe) && (ce.getEvent() == 17))
				updateButtonEnabled(!getCollaborationBean2().isObserver());
			else if ((uIsMe) && (ce.getEvent() == 10))
				updateButtonEnabled(false);
			else if (ce.getEvent() == 2)
			{
				//remove pointer belonging to this user
				MarkupLayer userLayer = findLayerById(user.getID().getID());
				
				if (userLayer != null)
				{
					MarkupEntity[] entitys = userLayer.getEntities();
					for (int x=0; x<entitys.length; x++)
					{
						MarkupEntityImpl mei = (MarkupEntityImpl) entitys[x];
						if (mei.getFullEntitySpec() instanceof PointerSpec)
						{
							getMarkupBean().removeMarkupEntity(mei);
							break;
						}
					}
				}
			}
		}
		else if ((ce.getEvent() == 6) || (ce.getEvent() == 5))
		{
			//refresh button and enabled states
			if (button != null)
			{
				button.setIcon(getIcon());
				button.setToolTipText(getTooltip());
			}
			updateButtonEnabled(!getCollaborationBean2().isObserver());
			updateMenuEnabled(getCollaborationBean2().isController());
		}
		else if (ce.getEvent() == 7)
			pointerEntity = null;
	}
	
	/**
	 * find a markup layer from a user identifier
	 * @param userID the user identifier
	 * @return the markup layer
	 */
	private MarkupLayer findLayerById(long userID)
	{
		// Only layers of the first markup are searched; returns null if no layer has that ID.
		MarkupLayer[] layers = getMarkupBean().getMarkups()[0].getLayers();
		MarkupLayer retVal = null;
		
		for (int x=0; x<layers.length; x++)
			if (layers[x].getInformation().getID() == userID)
			{
				retVal = layers[x];
				break;
			}
			
		return retVal;
	}
	
	public void onFileEvent(VueEvent vs)
	{
		// forget the pointer entity
		switch (vs.getEvent())
		{
			case 6:
				pointerEntity = null;
				break;
			
			default:
				break;
		}
	}
	
	protected void updateMenuEnabled(boolean tf)
	{
		if (menuItem != null)
			setEnabled(menuItem, tf);
	}
	
	protected void updateButtonEnabled(boolean tf)
	{
		if (button != null)
			setEnabled(button, tf);
	}
	
	private void loadResources()
	{
		StringBuffer sb = loadResourceStringBuffer("CLBVIEW_POINTER");
		toolName = Resources.nextPart(sb); //name
		iconPath = Resources.nextPart(sb); //icon path
		controllerTooltip = Resources.nextPart(sb); //tooltip
		
		sb = loadResourceStringBuffer("CLBVIEW_REQUESTCONTROL");
		Resources.nextPart(sb); //name
		String requestIconPath = Resources.nextPart(sb); //icon path
		observerTooltip = Resources.nextPart(sb); //tooltip
		
		try
		{
			controllerIcon = getIconFromPath(iconPath);
		}
		catch (Exception ex)
		{
			controllerIcon = null;
		}
		try
		{
			observerIcon = getIconFromPath(requestIconPath);
		}
		catch (Exception ex)
		{
			observerIcon = null;
		}
	}
}
