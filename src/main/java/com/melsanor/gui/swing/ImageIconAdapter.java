package com.melsanor.gui.swing;

import com.melsanor.gui.CImageIcon;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Wraps ImageIcon as a CImageIcon. Each constructor passes its argument straight to ImageIcon.
 */
class ImageIconAdapter extends ImageIcon implements CImageIcon
{
	ImageIconAdapter(URL location)
	{
		super(location);
	}
	
	ImageIconAdapter(byte[] imageData)
	{
		super(imageData);
	}
	
	ImageIconAdapter(Image image)
	{
		super(image);
	}
}
