/*
 * Lets a texture tile anchored at the given rectangle serve as a CPaint, turning any image that is
 * not already a BufferedImage into an ARGB copy first, since TexturePaint takes only a
 * BufferedImage.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPaint;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * A java TexturePaint usable where a CPaint is needed. The tile is anchored in device space.
 */
class TexturePaintImpl extends TexturePaint implements CPaint {
	public TexturePaintImpl(Image texture, Rectangle anchor) {
		super(toBufferedImage(texture), anchor);
	}

	private static BufferedImage toBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// Each size is kept at one pixel or more because getWidth and getHeight give -1 while
		// unknown, and BufferedImage refuses sizes below one.
		BufferedImage copy = new BufferedImage(Math.max(1, image.getWidth(null)),
				Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return copy;
	}
}
