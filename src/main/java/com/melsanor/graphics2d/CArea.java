/*
 * Declares a shape whose area can be combined with another CArea by add, subtract, intersect and
 * exclusiveOr, and queried for emptiness and form; Graphics2DFactory.createArea builds instances.
 */
package com.melsanor.graphics2d;

import com.melsanor.core.PAN_Shape;

public interface CArea extends PAN_Shape
{
   public static final int WIND_EVEN_ODD = 0;
   public static final int WIND_NON_ZERO = 1;
   public void add( CArea area );
   public void subtract( CArea area );
   public void intersect( CArea area );
   public void exclusiveOr( CArea area );
   public void reset(  );
   public boolean isEmpty(  );
   public boolean isPolygonal(  );
   public boolean isRectangular(  );
   public boolean isSingular(  );
}
