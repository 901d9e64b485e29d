/*
 * Adapts JMenuBar to CMenuBar, casting CBorder to a Swing Border and accepting CMenu objects as
 * Swing components.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.border.Border;

public class SwingMenuBar extends JMenuBar implements CMenuBar
{
	@Override
	public void setBorder(CBorder border)
	{
		super.setBorder((Border) border);
	}

	// ///////////////////////////////////////////////////////////////
	// CMenuBar Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public void add(CMenu menu)
	{
		// A JMenu goes through JMenuBar.add(JMenu); any other CMenu is cast to Component, so it
		// must be an AWT component.
		if (menu instanceof JMenu)
		{
			add((JMenu) menu);
		}
		else
		{
			add((Component) menu);
		}
	}
}
