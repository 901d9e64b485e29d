/*
 * Raster-level compositing callback, wrapped into a CComposite by createComposite.
 */
package com.melsanor.graphics2d;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public interface CCompositeContext
{
   void dispose();
   void compose(Raster src, Raster dstIn, WritableRaster dstOut);
}
