package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws an image through a transform, as the text renderer does for text that it renders by way
 * of an offscreen image.
 */
public interface ImageRenderer
{
    /**
     * Draws the part <code>source</code> of the image (in image pixels) through
     * <code>transform</code>.
     *
     * @param image the image
     * @param source the part of the image to draw
     * @param clip device area to stay within, or null
     * @param observer image observer, or null
     * @param transform maps image pixels to the device
     * @param background colour to fill behind the image, or null
     * @param transparent pixels of this colour are left out, or null
     */
    public void drawImage(Image image, PAN_Rectangle source, PAN_Rectangle clip,
                          ImageObserver observer, Transform2D transform, Color background,
                          Color transparent);
}
