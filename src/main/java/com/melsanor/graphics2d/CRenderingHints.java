/*
 * Int codes for rendering quality choices, grouped by prefix. Most groups run 0 to 2, with a
 * _DEFAULT member equal to 2. Because values repeat across groups, only the constant's name shows
 * which group an int belongs to.
 */
package com.melsanor.graphics2d;

public interface CRenderingHints
{
   public static final int RENDER_SPEED = 0;
   public static final int RENDER_QUALITY = 1;
   public static final int RENDER_DEFAULT = 2;
   public static final int DITHER_DISABLE = 0;
   public static final int DITHER_ENABLE = 1;
   public static final int DITHER_DEFAULT = 2;
   /**
    * Here ON is 0 and OFF is 1, the reverse of FRACTIONALMETRICS below, so never treat these flags
    * as booleans where 1 means on.
    */
   public static final int TEXT_ANTIALIAS_ON = 0;
   public static final int TEXT_ANTIALIAS_OFF = 1;
   public static final int TEXT_ANTIALIAS_DEFAULT = 2;
   public static final int FRACTIONALMETRICS_OFF = 0;
   public static final int FRACTIONALMETRICS_ON = 1;
   public static final int FRACTIONALMETRICS_DEFAULT = 2;
   /**
    * INTERPOLATION and RENDER_IMAGE have no default member; their third value, 2, is a real
    * choice.
    */
   public static final int INTERPOLATION_NEAREST_NEIGHBOR = 0;
   public static final int INTERPOLATION_BILINEAR = 1;
   public static final int INTERPOLATION_BICUBIC = 2;
   public static final int ALPHA_INTERPOLATION_SPEED = 0;
   public static final int ALPHA_INTERPOLATION_QUALITY = 1;
   public static final int ALPHA_INTERPOLATION_DEFAULT = 2;
   public static final int COLOR_RENDER_SPEED = 0;
   public static final int COLOR_RENDER_QUALITY = 1;
   public static final int COLOR_RENDER_DEFAULT = 2;
   public static final int STROKE_NORMALIZE = 0;
   public static final int STROKE_PURE = 1;
   public static final int STROKE_DEFAULT = 2;
   public static final int RENDER_IMAGE_COLOR = 0;
   public static final int RENDER_IMAGE_GRAYSCALE = 1;
   public static final int RENDER_IMAGE_BLACK = 2;
   public static final int RENDER_TEXT_SHAPES_OFF = 0;
   public static final int RENDER_TEXT_SHAPES_ON = 1;
   // flag to indicate this image must be rendered in 'opaque'
   public static final int RENDER_TRANSPARENT_IMAGE_OFF = 0;
   public static final int RENDER_TRANSPARENT_IMAGE_ON = 1; 

}
