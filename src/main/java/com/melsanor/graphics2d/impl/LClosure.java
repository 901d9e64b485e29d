/*
 * An AWT Composite whose contexts never read the source pixels; instead they copy the pixels
 * already in the destination into a BufferedImage at the same absolute coordinates, skipping rows
 * above minY and columns left of minX.
 */
package com.melsanor.graphics2d.impl;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class LClosure implements Composite {

	LClosure(GraphicsImpl outer, BufferedImage image, 
	                   int minY, int minX) {
		this.outer = outer;
		this.image = image;
		this.minY = minY;
		this.minX = minX;
	}

	public CompositeContext createContext(
	    ColorModel srcCM, ColorModel dstCM, RenderingHints hints) {
		return new CompositeContext() {
			// copies the pixels of the root destination raster into the image
			public void compose(Raster src, Raster dstIn, 
			                    WritableRaster dstOut) {
				WritableRaster dstRaster = 
				  LClosure.this.image.getRaster();
				int offsetX = 0;
				int offsetY = 0;
				Raster rootDst = dstIn;
				// Climbs from the given raster to its root, summing the negated sample-model
				// translations, so a child raster whose translate X is -100 gives offsetX 100, its
				// position within the root.
				while(rootDst.getParent() != null) {
					offsetX -= rootDst.getSampleModelTranslateX();
					offsetY -= rootDst.getSampleModelTranslateY();
					rootDst = rootDst.getParent();
				}
				// Four samples per pixel; each pixel is read from the root raster and written to
				// the image at the same x and y, and dstOut itself is never written.
				int[] pixel = new int[4];
				for(int y = Math.max(LClosure.this.minY, offsetY),
				  ymax = offsetY + dstOut.getHeight(); y < ymax; ++y)
					for(int x = Math.max(LClosure.this.minX, offsetX),
					  xmax = offsetX + dstOut.getWidth(); x < xmax; ++x) {
						rootDst.getPixel(x, y, pixel);
						dstRaster.setPixel(x, y, pixel);
					}
			}
			public void dispose() {
			}
		};
	}

//\ private fields

	/**
	  * The graphics that created this composite.
	  * */
	private GraphicsImpl outer;
	/**
	  * The destination image.
	  * */
	private BufferedImage image;
	private int minY;
	private int minX;
}
