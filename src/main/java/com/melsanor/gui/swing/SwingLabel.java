/*
 * Adapts a Swing JLabel to the CLabel interface by converting CBorder, CIcon and integer alignment
 * codes into their Swing forms before handing them to JLabel. Icons go in through setIcon, wrapped
 * in IconAdapter when needed, and come back out through getCIcon, which unwraps them again. The
 * static convertAlignment table is also used by SwingMenu and SwingMenuItem, so changing a mapping
 * here changes all three.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class SwingLabel extends JLabel implements CLabel
{
	// ///////////////////////////////////////////////////////////////
	// SwingLabel Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Create new label
	 */
	SwingLabel()
	{
		super();
	}

	/**
	 * Create new label
	 * 
	 * @param text The label text
	 */
	SwingLabel(String text)
	{
		super(text);
	}

	/**
	 * Constructor
	 * 
	 * @param text The label text
	 * @param horizontalAlignment Horizontal text allignment
	 */
	SwingLabel(String text, int horizontalAlignment)
	{
		// The alignment code is translated before JLabel sees it, so a code of 2 reaches Swing as
		// SwingConstants.RIGHT.
		super(text, SwingLabel.convertAlignment(horizontalAlignment));
	}

	// ///////////////////////////////////////////////////////////////
	// SwingLabel Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public void setBorder(CBorder border)
	{
		// The cast needs the CBorder to also be a Swing Border; any other CBorder throws
		// ClassCastException here.
		super.setBorder((Border) border);
	}

	@Override
	public void setIcon(CIcon icon)
	{
		// An icon that already implements Swing's Icon is used directly; any other CIcon is
		// wrapped in an IconAdapter so Swing can paint it.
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
		Icon icon = getIcon();
		// Only an IconAdapter can hold a wrapped CIcon, so this is the one case where the original
		// CIcon passed to setIcon can be returned.
		if (icon instanceof IconAdapter)
		{
			Object wrapped = ((IconAdapter) icon).getWrapped();
			if (wrapped instanceof CIcon)
			{
				retval = (CIcon) wrapped;
			}
		}
		// A Swing icon set directly, or no icon at all, is wrapped in a new IconAdapter, so this
		// method never returns null.
		if (retval == null)
		{
			retval = new IconAdapter(icon);
		}
		return retval;
	}

	@Override
	public void setCHorizontalAlignment(int alignment)
	{
		super.setHorizontalAlignment(convertAlignment(alignment));
	}

	@Override
	public void setCVerticalAlignment(int alignment)
	{
		super.setVerticalAlignment(convertAlignment(alignment));
	}

	/**
	 * Convert an alignment code to the matching SwingConstants value; unknown codes map to LEFT.
	 */
	public static final int convertAlignment(int alignment)
	{
		// LEFT is the fallback for every code not listed, including 1; for example, a code of 7
		// also gives SwingConstants.LEFT.
		int retval = SwingConstants.LEFT;
		switch (alignment)
		{
			case 0:
				retval = SwingConstants.CENTER;
				break;
			case 2:
				retval = SwingConstants.RIGHT;
				break;
			case 3:
				retval = SwingConstants.TOP;
				break;
			case 4:
				retval = SwingConstants.BOTTOM;
				break;
		}
		return retval;
	}
}
