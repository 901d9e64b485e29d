package com.melsanor.common;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.awt.image.WritableRaster;

public class Raster implements ImageObserver
{
	/**
	 * pixel holds width*height ARGB values in row-major order, index = y*width + x.
	 */
	public int width, height;
	public int[] pixel;
	volatile boolean dimensionsReady;
	
	public static final int ROP_AND = 1;
	public static final int ROP_INVERSE = 2;
	public static final int ROP_NAND = 3;

public Raster(Image image)
{
	width = image.getWidth(this);
	height = image.getHeight(this);
	try
	{
		// handle cases where the width or height could not be determined
		if (width < 0 || height < 0)
		{
			dimensionsReady = false;
			while (dimensionsReady == false)
				Thread.sleep(100);
			// the imageUpdate function will be called to let us know
			// when the dimensions have been obtained
		}
		// Size is fixed from the dimensions known now; if grabbing is interrupted the raster
		// becomes empty with pixel null.
		pixel = new int[width*height];
		PixelGrabber pg = new PixelGrabber(
			image, 0, 0, width, height, pixel, 0, width
			);
		pg.grabPixels();
	}
	catch (InterruptedException e)
	{
		width = height = 0;
		pixel = null;
	}
}
@Override
public boolean imageUpdate(Image img, int infoflags,
	int x, int y, int width, int height)
{
	// a failed load reports no dimensions; treat the image as empty
	if ((infoflags & (ERROR | ABORT)) != 0 && !dimensionsReady)
	{
		this.width = this.height = 0;
		dimensionsReady = true;
		return false;
	}
	if ((infoflags & WIDTH) != 0)
		this.width = width;
	if ((infoflags & HEIGHT) != 0)
		this.height = height;
	// Ready once both sizes are non-negative; getWidth/getHeight return -1 while unknown.
	dimensionsReady = (this.width >= 0 && this.height >= 0);
	// return false to stop callbacks or true if more data is needed
	return !dimensionsReady;
}
public int size()
{
	return width*height;
}
/**
 * Both rasters must have at least size() pixels; src is unused by ROP_INVERSE.
 */
public void bitblt(Raster src, int ropCode, int pixelValue) {
	int i;
	int area = size();
	
	switch (ropCode)
	{
		case ROP_AND:
			// Pixels that match src and are not -1 become pixelValue; all others become 0.
			for (i=0; i<area; i++)
				if (pixel[i] != src.getPixel(i))
					pixel[i] = 0;
				else if (pixel[i] == -1)
					pixel[i] = 0;
				else
					pixel[i] = pixelValue;
			break;
		case ROP_INVERSE:
			for (i=0; i<area; i++)
				pixel[i] = ~pixel[i];
			break;
		case ROP_NAND:
			// Differing pixels become pixelValue unless src is 0 there; matching pixels become 0.
			for (i=0; i<area; i++)
				if (pixel[i] != src.getPixel(i))
					if (src.getPixel(i) == 0)
						pixel[i] = 0;
					else 
						pixel[i] = pixelValue;
				else
					pixel[i] = 0;
			break;
	}
}
public Image toImage(Component component)
{
	BufferedImage im = new BufferedImage(width, height,
		BufferedImage.TYPE_INT_ARGB);
	WritableRaster raster = im.getRaster();
	raster.setDataElements(0, 0, width, height, pixel);
	return im;
}
public int getPixel(int index)
{
	return pixel[index];
}

} /* Raster class */
