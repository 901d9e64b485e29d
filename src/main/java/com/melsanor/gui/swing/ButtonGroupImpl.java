/*
 * Lets the toolkit's button group accept its own button type by casting each button to Swing's
 * AbstractButton.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButtonGroup;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

class ButtonGroupImpl extends ButtonGroup implements CButtonGroup
{
	public void add(CAbstractButton button)
	{
		super.add((AbstractButton)button);
	}
}
