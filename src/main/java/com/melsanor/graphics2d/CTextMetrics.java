/*
 * Measured text size from CFont.getTextMetrics: height, width, ascent, descent and leading, also
 * bundled as PAN_CtlDimensions.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_CtlDimensions;

/**
 * Provides text metrics.
 */
public interface CTextMetrics
{
   public double getHeight();
   public double getWidth();
   public double getAscent();
   public double getDescent();
   public double getLeading();
   public PAN_CtlDimensions getTextDimensions();
   public PAN_CtlDimensions getTextDimensions(PAN_CtlDimensions dim);
}
