/*
 * Stroke type codes for createComplexStroke's type argument.
 */
package com.melsanor.graphics2d;

public interface CComplexStroke extends CStroke
{
   public static int TYPE_ARC = 1;
   public static int TYPE_SAW = 2;
   
}
