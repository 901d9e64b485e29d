package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * An adapter for the Swing implementation.
 */
class SwingToggleButton
		extends JToggleButton
		implements CToggleButton
{

	/**
	 * Constructs an instance with no set text or icon.
	 */
	SwingToggleButton()
	{
		super();
	}

	/**
	 * Constructs an instance with the specified text.
	 *
	 * @param text the text of the button.
	 */
	SwingToggleButton(String text)
	{
		super(text);
	}

	public void setBorder( CBorder border)
	{
		super.setBorder( (Border) border);
	}

	/**
	 * Non-Swing icons are wrapped in an IconAdapter so Swing can paint them.
	 */
	public void setIcon(CIcon icon)
	{
		if (icon instanceof Icon)
		{
			super.setIcon( (Icon)icon);
		}
		else
		{
			super.setIcon( new IconAdapter(icon));
		}
	}

	/**
	 * Returns null with no icon, the icon itself if it is already a CIcon, otherwise a new wrapper
	 * on each call.
	 */
	public CIcon getCIcon()
	{
		Icon icon = super.getIcon();
		if (icon == null)
		{
			return null;
		}
		else if (icon instanceof CIcon)
		{
			return (CIcon)icon;
		}
		else
		{
			return new IconAdapter(icon);
		}
	}

	public void setCHorizontalAlignment(int align)
	{
		// Platform alignment codes are mapped to Swing constants by SwingLabel.
		super.setHorizontalAlignment(SwingLabel.convertAlignment(align));
	}

	public void setCVerticalAlignment(int align)
	{
		super.setVerticalAlignment(SwingLabel.convertAlignment(align));
	}
	
	public void setVertical() {}
	
}
