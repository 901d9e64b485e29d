package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.User;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.mrkaction.MrkActionColors;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;

/**
 * An object that wraps a user in a collaboration session.
 */

public class UserEntry 
{
	
    private static final Color presetColors[] = MrkActionColors.getColors();
    private static String presetNames[] = null;
    private static CIcon customIcon = IconCache.loadIcon("custom.gif");
    private static String customText = Resources.loadDialogString("CLB_COLOR_BY_USER");

	private User user = null;
	private PAN_LAYER layer = null;
	private CLabel label = null;

	/**
	 * Constructor
	 */
	public UserEntry(User newUser) 
	{
		user = newUser;
		// Without user data, both layer and label stay null; getColor and setColor will then
		// throw, and the color cell will be null.
		if (user.getUserData() != null)
		{
			layer = (PAN_LAYER)user.getUserData();
			label = GUIFactory.createLabel();
			// -1 means "color by user" and shows the custom icon and text in place of a swatch.
			if (layer.getColor() == -1)
			{
				label.setIcon(customIcon);
				label.setText(customText);
			}
			else
			{
				Color c = new Color(Util.winToJRGB(layer.getColor()));
				ColorIcon ci = new ColorIcon(c, 14);
				label.setIcon(ci);
				label.setText(nameForColor(c));
			}
		}
	}



	/**
	 * return the wrapped user
	 */
	public User getUser() 
	{
		return user;
	}
	



	public void setObserver(Boolean observer) 
	{
		user.setObserver(observer.booleanValue());
	}
	



	public Boolean isObserver() 
	{
		return (new Boolean(user.isObserver()));
	}
	


	/** 
	 * Get the color value associated with this entry 
	 * @return integer color value
	 */
	public int getColor()
	{
		return layer.getColor();
	}

	
	/** 
	 * Get the label component associated with this entry.
	 * @return CLabel instance
	 */
	public CLabel getLabel()
	{
		return label;
	}



	/** 
	 * Set the color indicated by the integer value in the entry. Show the
	 * custom icon and text if the color value is negative, else show an icon
	 * in the given color and the given name.
	 * 
	 * @param index Integer color value
	 * @param name Name to be displayed. Not used if index is negative
	 */		
	public void setColor(int index, String name) 
	{
		layer.setColor(index);
		// Every negative value is treated as "color by user", not only -1.
		if (index >= 0)  
		{
			Color c = new Color(Util.winToJRGB(index));
			label.setIcon(new ColorIcon(c, 14));
			label.setText(name);
		}
		else
		{
			label.setIcon(customIcon);
			label.setText(customText);
		}
	}

	
	/** 
	 * Convert color value to a color and its preset name and
	 * set the icon and text in the label for this entry.
	 * 
	 * @param index Integer color value
	 */		
	public void setColorByIndex(int index)
	{
		setColor(index, colorName(index));
	}




	/**
	 * Return color name for the given color value from the loaded
	 * strings, or an empty string if it is not a preset color.
	 * 
	 * @return String color name
	 */
	private static synchronized String colorName(int index) 
	{
		return nameForColor(new Color(Util.winToJRGB(index)));
	}




	/**
	 * Return color name for the given color from the loaded
	 * strings, or an empty string if it is not a preset color.
	 * 
	 * @return String color name
	 */
	private static synchronized String nameForColor(Color color) 
	{
		// Names are loaded once, on first use. If the name keys are missing, presetNames stays
		// null, the lookup below throws, the exception is caught, and "" is returned.
		if (presetNames == null) 
        {
			loadColorNames();
        }
		try 
		{
			if (color == null) 
            {
				return null;
            }
			for (int i = 0; i < presetColors.length; i++) 
			{
				// Assumes presetNames has at least as many entries as presetColors; an index past
				// its end is caught and ends with "".
				if (color.equals(presetColors[i])) 
                {
					return presetNames[i];
                }
			}
		} 
		catch (Exception e) 
		{
		}
		return "";
	}




    /**
     * Load preset color names.
     */
    private static void loadColorNames() 
    {
    	//  Load the color names
        String colorBundles[] = MrkActionColors.getColorNameKeys();
        if (colorBundles != null) 
        {
    		presetNames = new String[colorBundles.length];
            for (int k = 0; k < colorBundles.length; k++) 
            {
                try 
                {
                    // A key that fails to load leaves a null name, so that color's name shows as
                    // null.
                    presetNames[k] = Resources.loadString(colorBundles[k], "VueDialog");
                } 
                catch (Exception e) 
                {
                    presetNames[k] = null;
                }
            }
        }
    }


}
