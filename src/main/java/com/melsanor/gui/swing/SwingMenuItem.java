/*
 * Adapts a Swing JMenuItem to CMenuItem, with the same icon, border, accelerator and alignment
 * conversions as SwingMenu. It defines MENU_ITEM_HEIGHT, the fixed row height that SwingMenu also
 * uses, and picks a custom UI id under the same JVM-version and Windows-UI test.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.JavaVendor;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.border.Border;

public class SwingMenuItem extends JMenuItem implements CMenuItem
{

	private static final String UI_CLASS_ID = "SWindowsMenuItemUI";
	/**
	 * This height is shared with SwingMenu.getPreferredSize, so changing it resizes both menus and
	 * items.
	 */
	static final int MENU_ITEM_HEIGHT = 26;

	// ///////////////////////////////////////////////////////////////
	// SwingMenuItem Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 */
	public SwingMenuItem()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param text The text
	 */
	public SwingMenuItem(String text)
	{
		super(text);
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
		if (icon != null)
		{
			// The icon is returned as is when it is also a CIcon, is wrapped otherwise, and the
			// result is null when no icon is set.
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
		// Any CKeyStroke that is not a KeyStrokeAdapter is silently ignored.
		if (keyStroke instanceof KeyStrokeAdapter)
		{
			super.setAccelerator(((KeyStrokeAdapter) keyStroke).getKeyStroke());
		}
		// else ignore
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
		// For example, a Swing preferred size of 120×18 becomes 120×26.
		pref.setSize(pref.width, MENU_ITEM_HEIGHT);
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

		// The custom id applies only below JVM 9 and only when SwingObjectCreator reports the
		// custom Windows UI.
		if ((jvmMajorVersion >= 9) || (!SwingObjectCreator.usesWindowsCustomUI()))
		{
			retval = super.getUIClassID();
		}
		else
		{
			// Use the custom Windows menu item UI.
			retval = SwingMenuItem.getWindowsUiClassId();
		}

		return retval;
	}

}
