package com.melsanor.clbaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

public class ClbActionLockView extends CollaborationAction
{
	private static final String LOCK_VIEW_KEY = "CLB_LOCKVIEW";
	private CButton lockButton = null;
	private CIcon[] icons = new CIcon[2];
	private String[] tooltips = new String[2];
	
	public ClbActionLockView()
	{
		super(LOCK_VIEW_KEY);
		setCheckboxes(true); //Use checkboxes.
		setExclusion(false);
	}
	
	public void addViewToContext(Object context, String accelerator)
	{
		// Fetched once up front; it may be null, which leaves the action disabled and unchecked.
		CollaborationBean bean = getCollaborationBean2();
		
		// Status bars and toolbars share one button built on first use; other contexts fall back
		// to the menu views of the base class.
		if ((context instanceof CStatusBar) || (context instanceof CToolBar))
		{
			//Create the button only once.
			if (lockButton == null)
			{
				//Create button.
				lockButton = GUIFactory.createButton();
				//Load icons.
				icons[0] = loadIcon("CLB_UNLOCKVIEW");
				tooltips[0] = loadTooltip("CLB_UNLOCKVIEW");
				icons[1] = loadIcon("CLB_LOCKVIEW");
				tooltips[1] = loadTooltip("CLB_LOCKVIEW");
				//Set initial state tooltip and icon.
				if ((bean != null) && (bean.isViewLocked()))
				{
					lockButton.setIcon(icons[1]);
					// The tooltip names the action a click performs, so a locked view shows the
					// lock icon with the unlock tooltip, and the reverse below.
					lockButton.setToolTipText(tooltips[0]);
				}
				else
				{
					lockButton.setIcon(icons[0]);
					lockButton.setToolTipText(tooltips[1]);
				}
				lockButton.addActionListener(this);
			}
			//Add button to the container.
			((CContainer)context).add((Component)lockButton);
		}
		else
			super.addViewToContext(context, accelerator);
		
		//Set context sensitive enabled and state.
		setEnabled((bean != null) && (!bean.isController()));
		setChoice(0, ((bean != null) && (bean.isViewLocked())));
	}
	
	/**
	 * Enable/disable the action as well as the button.
	 */
	protected void setEnabled(boolean enabled)
	{
		//Enable/disable menus.
		super.setEnabled(enabled);
		//Enable/disable button.
		if (lockButton != null)
			lockButton.setEnabled(enabled);
	}
	
	/**
	 * This is called when the action is selected/unselected.
	 */
	public void choiceAction(int selection)
	{
		//Invert current lock state.
		if (selection == 0)
		{
			// Toggles the lock: a locked view is unlocked, an unlocked one is locked, and the same
			// change is pushed to every child frame.
			if (getCollaborationBean2().isViewLocked())
			{
				getCollaborationBean2().unlockView();
				applyLockToFrames(false);
			}
			else
			{
				//Need to prompt for markups?
				boolean applyMarkups = false;
				// Unsaved markup changes since the rollback point trigger a yes/no prompt on
				// whether to add them when locking.
				if (getMarkupBean().isModifiedAfterRollbackPoint())
					applyMarkups = confirmAddChanges(null);
				//Lock.
				getCollaborationBean2().lockView(applyMarkups);
				applyLockToFrames(true);
			}
		}
	}
	
	/**
	 * Apply the lock to all child frames currently in session.
	 * @param lock If true then view is locked, else view is unlocked.
	 */
	private void applyLockToFrames(boolean lock)
	{
		// Walks the whole frame tree under this frame, not only direct children.
		VueFrame[] frames = collectChildFrames(getFrame());
		if ((frames != null) && (frames.length > 0))
			for (int x=0; x<frames.length; x++)
			{
				VueBean bean = frames[x].getActiveView().getVueBean();
				CollaborationBean colBean = null;
				if (bean != null)
					colBean = bean.getCollaborationBean();
				
				// Frames without a collaboration bean or outside a session are skipped.
				if ((colBean != null) && (colBean.isInSession()))
					if (lock)
					{
						boolean applyMarkups = false;
						if (bean.getMarkupBean().isModifiedAfterRollbackPoint())
							applyMarkups = confirmAddChanges(bean.getClientArea());
						
						colBean.lockView(applyMarkups);
					}
					else
						colBean.unlockView();
			}
	}
	
	/**
	 * Collect all child frames in an array.
	 * @param currentFrame The frame whose children should be read.
	 * @return The array of child frames.
	 */
	private VueFrame[] collectChildFrames(VueFrame currentFrame)
	{
		// Depth-first order: each child is followed by all of its descendants. A frame with no
		// children yields an empty array, never null.
		Vector list = new Vector();
		
		VueFrame[] childFrames = currentFrame.getChildFrames();
		if (childFrames != null)
			for (int i = 0; i < childFrames.length; i++)
			{
				list.addElement(childFrames[i]);
				
				VueFrame[] childArray = collectChildFrames(childFrames[i]);
				if ((childArray != null) && (childArray.length > 0))
					for (int x=0; x<childArray.length; x++)
						list.addElement(childArray[x]);
			}
		
		VueFrame[] newChildArray = new VueFrame[list.size()];
		list.copyInto(newChildArray);
		return newChildArray;
	}
	
	public void onFileEvent(VueEvent vs)
	{
	}
	
	public void onCollaborationEvent(CollaborationEvent ce)
	{
		//analyze
		switch (ce.getEvent())
		{
			// Lock state changed: resync the menu check and button icon/tooltip, using the same
			// inverted tooltip rule as the initial setup.
			case 6:
			case 13:
				//update choice
				boolean locked = getCollaborationBean2().isViewLocked();
				setChoice(0, locked);
				//set button image and tooltip
				if (lockButton != null)
				{
					if (locked)
					{
						lockButton.setIcon(icons[1]);
						lockButton.setToolTipText(tooltips[0]);
					}
					else
					{
						lockButton.setIcon(icons[0]);
						lockButton.setToolTipText(tooltips[1]);
					}
				}
				break;
			case 11:
				//Update enabled state.
				setEnabled(!getCollaborationBean2().isController());
				break;
			// Runs on a separate thread so the warning dialog does not block event delivery; the
			// lock is applied after the user dismisses it, without applying markups.
			case 21:
				if (!getCollaborationBean2().isViewLocked())
				{
					//First show message to warn the user, then apply lock.
					Thread lockThread = new Thread()
					{
						public void run()
						{
							showWarningMessage(loadResourceString("CLB_FILECHANGED"));
							getCollaborationBean2().lockView(false);
						}
					};
					lockThread.start();
				}
		}
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		// The status/toolbar button acts like selecting menu choice 0.
		if (ae.getSource() == lockButton)
			choiceAction(0);
		else
			super.actionPerformed(ae);
	}
	
	/**
	 * Load a tooltip
	 * @param stringKey the resource key of the tooltip string 
	 */
	private final String loadTooltip(String stringKey)
	{
		// Any failure while parsing the resource entry yields an empty tooltip instead of an
		// exception.
		String tooltip = "";
		
		try
		{
			StringBuffer sb = Resources.loadFrameStringBuffer(stringKey);
			Resources.nextPart(sb); //name
			Resources.nextPart(sb); //icon
			tooltip = Resources.nextPart(sb); //tooltip
		}
		catch (Exception ex)
		{
			tooltip = "";
		}
		return tooltip;
	}
	
	/**
	 * Load an icon from the path given in the resources.
	 * @param stringKey the resource key of the icon entry.
	 * @return the loaded icon.
	 */
	private final CIcon loadIcon(String stringKey)
	{
		// Returns null when the entry or icon cannot be loaded.
		CIcon icon = null;
		
		try
		{
			StringBuffer sb = Resources.loadFrameStringBuffer(stringKey);
			Resources.nextPart(sb); //name
			icon = getIconFromPath(Resources.nextPart(sb)); //icon
		}
		catch (Exception ex)
		{
			icon = null;
		}
		return icon;
	}
	
	private boolean confirmAddChanges(Component parent)
	{
		String yesText = getDialogText("YES");
		String noText = getDialogText("NO");
		String message = loadResourceString("CLB_ADDCHANGES");
		Object[] options = {yesText, noText};
		int result;
		if (parent != null)
			result = showOptionDialog(parent, message, loadResourceString("JVUE_SHORTNAME"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		else
			result = showOptionDialog(message, loadResourceString("JVUE_SHORTNAME"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		
		// Closing the dialog without choosing counts as no.
		return result == JOptionPane.YES_OPTION;
	}
	
	private static String getDialogText(String key)
	{
		// Falls back to the key itself when no localized text exists.
		String value = Resources.loadDialogString(key);
		if (value == null)
			value = key;
		return value;
	}
}
