package com.melsanor.core;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.Serializable;

import javax.swing.ImageIcon;

/**
 * An icon that can travel between server and client: its pixels are kept as ARGB values, and
 * the client rebuilds the ImageIcon from them.
 */
public class AvImageIcon implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -8211248946060801626L;

	private final int m_width;

	private final int m_height;

	/**
	 * The pixels as ARGB values, row by row, or null when they could not be read.
	 */
	private final int[] m_pixels;

	/**
	 * The icon, given or rebuilt from the pixels.
	 */
	private transient ImageIcon m_icon;

	/**
	 * Create a transferable icon; the pixels of the icon are read at once.
	 *
	 * @param icon - ImageIcon the icon
	 */
	public AvImageIcon(ImageIcon icon)
	{
		m_icon = icon;
		// A width or height of -1 (not yet known) is clamped to 0 so the array size is never
		// negative.
		m_width = Math.max(icon.getIconWidth(), 0);
		m_height = Math.max(icon.getIconHeight(), 0);
		int[] pixels = new int[m_width * m_height];
		PixelGrabber grabber = new PixelGrabber(icon.getImage(), 0, 0, m_width, m_height, pixels, 0, m_width);
		boolean grabbed = false;
		try
		{
			// Blocks until the pixels are delivered. Returns false when grabbing is aborted or
			// fails.
			grabbed = grabber.grabPixels();
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is restored for the caller, and the pixels are then left null.
			Thread.currentThread().interrupt();
		}
		m_pixels = grabbed ? pixels : null;
	}

	/**
	 * Return the icon.
	 *
	 * @return ImageIcon - the icon, or null when its pixels could not be read
	 */
	public synchronized ImageIcon getImageIcon()
	{
		// m_icon is transient, so after deserialization it is null and is rebuilt once from the
		// pixels. The method is synchronized so it is built only once.
		if (m_icon == null && m_pixels != null && m_width > 0 && m_height > 0)
		{
			BufferedImage image = new BufferedImage(m_width, m_height, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, m_width, m_height, m_pixels, 0, m_width);
			m_icon = new ImageIcon(image);
		}
		return m_icon;
	}
}
