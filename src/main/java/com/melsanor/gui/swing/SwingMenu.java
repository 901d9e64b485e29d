/*
 * Adapts a Swing JMenu to CMenu, translating borders, icons, key strokes and menu items into their
 * Swing forms. When the menu's popup opens or closes, it is added to or removed from the shared
 * SwingRootPane.openPopups list. Each menu has its height fixed at SwingMenuItem.MENU_ITEM_HEIGHT.
 * When SwingObjectCreator reports the custom Windows UI and the JVM major version is below 9,
 * getUIClassID returns a custom UI id, and the constructor also adds padding to the popup's
 * border.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.JavaVendor;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

public class SwingMenu extends JMenu implements CMenu
{
	/**
	 * This is the UI id returned by getUIClassID only in the custom Windows case.
	 */
	private static final String UI_CLASS_ID = "SWindowsMenuUI";

	// ///////////////////////////////////////////////////////////////
	// SwingMenu Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public SwingMenu()
	{
		// The padding is applied once, at construction, and only when the custom Windows UI is in
		// use.
		addPopupPadding();
	}

	@Override
	public void setBorder(CBorder border)
	{
		super.setBorder((Border) border);
	}

	@Override
	public void setIcon(CIcon icon)
	{
		if (icon instanceof Icon)
		{
			super.setIcon((Icon) icon);
		}
		else
		{
			super.setIcon(new IconAdapter(icon));
		}
	}

	@Override
	public CIcon getCIcon()
	{
		CIcon retval = null;
		Icon icon = super.getIcon();
		// Unlike SwingLabel.getCIcon, this returns null when no icon is set, and it returns an
		// icon that is already a CIcon as is rather than unwrapping it.
		if (icon != null)
		{
			if (icon instanceof CIcon)
			{
				return (CIcon) icon;
			}
			return new IconAdapter(icon);
		}
		return retval;
	}

	@Override
	public void setAccelerator(CKeyStroke keyStroke)
	{
		// Only a KeyStrokeAdapter carries a Swing KeyStroke; any other CKeyStroke, or null, leaves
		// the current accelerator unchanged.
		if (keyStroke instanceof KeyStrokeAdapter)
		{
			super.setAccelerator(((KeyStrokeAdapter) keyStroke).getKeyStroke());
		}
		// else ignore
	}

	// ///////////////////////////////////////////////////////////////
	// CMenu Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public CMenuItem add(CMenuItem item)
	{
		// The item must be both a JMenuItem and a CMenuItem, since it is cast in both directions
		// around JMenu.add.
		return (CMenuItem) super.add((JMenuItem) item);
	}

	@Override
	public CMenuItem insert(CMenuItem item, int index)
	{
		return (CMenuItem) super.insert((JMenuItem) item, index);
	}

	@Override
	public void remove(CMenuItem item)
	{
		super.remove((JMenuItem) item);
	}

	@Override
	public CPopupMenu getCPopupMenu()
	{
		// Each call builds a new wrapper around the same underlying JPopupMenu.
		return new PopupMenuWrapper(super.getPopupMenu());
	}

	@Override
	public void setPopupMenuVisible(boolean visible)
	{
		// The shared list changes only when the menu is enabled and the visibility really flips,
		// so calling this with true twice adds the popup once.
		if (isEnabled())
		{
			// prevent duplicate additions to / removals from openPopups
			if (visible != isPopupMenuVisible())
			{
				if (visible)
				{
					SwingRootPane.openPopups.addElement(getPopupMenu());
				}
				else
				{
					SwingRootPane.openPopups.removeElement(getPopupMenu());
				}
			}
		}
		// Swing's own visibility change runs in every case, even for a disabled menu whose popup
		// is not tracked.
		super.setPopupMenuVisible(visible);
	}

	@Override
	public void setCHorizontalAlignment(int alignment)
	{
		super.setHorizontalAlignment(SwingLabel.convertAlignment(alignment));
	}

	@Override
	public void setCVerticalAlignment(int alignment)
	{
		super.setVerticalAlignment(SwingLabel.convertAlignment(alignment));
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension pref = super.getPreferredSize();
		// The width comes from Swing, but the height is always forced to MENU_ITEM_HEIGHT (26).
		pref.setSize(pref.width, SwingMenuItem.MENU_ITEM_HEIGHT);
		return pref;
	}

	static String getWindowsUiClassId()
	{
		return UI_CLASS_ID;
	}

	@Override
	public String getUIClassID()
	{
		String retval = null;

		int jvmMajorVersion = JavaVendor.getMajorVersion();
		// On JVM 9 or later, or without the custom Windows UI, the standard JMenu UI id is used.
		if ((jvmMajorVersion >= 9) || (!SwingObjectCreator.usesWindowsCustomUI()))
		{
			retval = super.getUIClassID();
		}
		else
		{
			// Use the custom Windows menu UI.
			retval = SwingMenu.getWindowsUiClassId();
		}

		return retval;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Utility Methods
	// /////////////////////////////////////////////////////////////////////////////
	private void addPopupPadding()
	{
		if (SwingObjectCreator.usesWindowsCustomUI())
		{
			JPopupMenu thePopupMenu = getPopupMenu();
			if (thePopupMenu != null)
			{
				Border existingBorder = thePopupMenu.getBorder();
				// The padding adds one pixel above and below; when a border already exists, the
				// padding is nested inside it as a compound border.
				Border padding = BorderFactory.createEmptyBorder(1, 0, 1, 0);
				if (existingBorder != null)
				{
					thePopupMenu.setBorder(BorderFactory.createCompoundBorder(existingBorder, padding));
				}
				else
				{
					thePopupMenu.setBorder(padding);
				}
			}
		}
	}

}
