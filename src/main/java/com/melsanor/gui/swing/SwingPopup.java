/*
 * Wraps a Swing Popup for CPopup, delegating show and hide to it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CPopup;

import java.awt.Component;

import javax.swing.Popup;
import javax.swing.PopupFactory;

public class SwingPopup implements CPopup
{

	private Popup popup;

	public SwingPopup(Component owner, Component contents, int x, int y)
	{
		// The popup is created once, at this screen position; show and hide reuse it.
		popup = PopupFactory.getSharedInstance().getPopup(owner, contents, x, y);
	}

	@Override
	public void hide()
	{
		popup.hide();
	}

	@Override
	public void show()
	{
		popup.show();
	}
}
