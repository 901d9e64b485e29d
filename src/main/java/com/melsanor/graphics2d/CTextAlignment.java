/*
 * Alignment codes for text drawn on CGraphics2D. A horizontal choice sits in the low two bits and
 * a vertical choice in the next two; they are combined with OR and separated again with the masks
 * at the end.
 */
package com.melsanor.graphics2d;

/**
 * This interface contains constants used to tell draw text commands on an
 * <code>CGraphics2D</code> object what to do to align text on some insertion
 * point.
 */
public interface CTextAlignment
{
   /**
    * The TEXT_FONT_ values 0 to 3 reuse the numbers of the alignment codes below, so they form a
    * separate set and must not be ORed into an alignment.
    */
   public static final int TEXT_FONT_UP = 0;
   public static final int TEXT_FONT_CENTERED = 1;
   public static final int TEXT_FONT_DOWN = 2;
   public static final int TEXT_FONT_BASELINE = 3;
   public static final int TEXT_ALIGN_NONE = 0;
   public static final int TEXT_ALIGN_X_LEFT = 0;
   public static final int TEXT_ALIGN_X_CENTER = 1;
   public static final int TEXT_ALIGN_X_RIGHT = 2;
   public static final int TEXT_ALIGN_Y_TOP = 0;
   public static final int TEXT_ALIGN_Y_CENTER = 4;
   public static final int TEXT_ALIGN_Y_BOTTOM = 8;
   // combined alignments: Y bits OR-ed with X bits
   public static final int TEXT_ALIGN_TOPLEFT =
      TEXT_ALIGN_Y_TOP | TEXT_ALIGN_X_LEFT;
   public static final int TEXT_ALIGN_TOPCENTER =
      TEXT_ALIGN_Y_TOP | TEXT_ALIGN_X_CENTER;
   public static final int TEXT_ALIGN_TOPRIGHT =
      TEXT_ALIGN_Y_TOP | TEXT_ALIGN_X_RIGHT;
   public static final int TEXT_ALIGN_CENTERLEFT =
      TEXT_ALIGN_Y_CENTER | TEXT_ALIGN_X_LEFT;
   public static final int TEXT_ALIGN_CENTERCENTER =
      TEXT_ALIGN_Y_CENTER | TEXT_ALIGN_X_CENTER;
   public static final int TEXT_ALIGN_CENTERRIGHT =
      TEXT_ALIGN_Y_CENTER | TEXT_ALIGN_X_RIGHT;
   public static final int TEXT_ALIGN_BOTTOMLEFT =
      TEXT_ALIGN_Y_BOTTOM | TEXT_ALIGN_X_LEFT;
   public static final int TEXT_ALIGN_BOTTOMCENTER =
      TEXT_ALIGN_Y_BOTTOM | TEXT_ALIGN_X_CENTER;
   public static final int TEXT_ALIGN_BOTTOMRIGHT =
      TEXT_ALIGN_Y_BOTTOM | TEXT_ALIGN_X_RIGHT;
   /**
    * For example, BOTTOMRIGHT is 8 | 2 = 10; 10 & 0x03 gives 2 (right) and 10 & 0x0C gives 8
    * (bottom). TOPLEFT is 0, the same as TEXT_ALIGN_NONE.
    */
   public static final int TEXT_ALIGN_X_MASK = 0x03;
   public static final int TEXT_ALIGN_Y_MASK = 0x0C;

}
