/*
 * Stroke settings: a line width, a width factor and scaling switches.
 */
package com.melsanor.graphics2d;

public interface CStroke
{
   public void setLineWidthFactor(double lwf);
   public void setScaledLineStyle(boolean onOff);
   public void setScaledLineWidth(boolean onOff);
   public float getLineWidth();
   public double getLineWidthFactor();
}
