package com.melsanor.gui.swing;

import com.melsanor.gui.CImageIcon;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Wraps ImageIcon as a CImageIcon. Each constructor passes its argument straight to ImageIcon.
 */
class ImageIconImpl extends ImageIcon implements CImageIcon
{
	ImageIconImpl(URL location)
	{
		super(location);
	}
	
	ImageIconImpl(byte[] imageData)
	{
		super(imageData);
	}
	
	ImageIconImpl(Image image)
	{
		super(image);
	}
}
