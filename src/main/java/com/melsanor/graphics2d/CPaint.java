package com.melsanor.graphics2d;

/**
 * The <code>CPaint</code> interface defines a graphics "wrapper" that
 * provides a method to gradient paint and pattern paint (imaging).
 * Note that it is up to the implementation of <code>CGraphics2D</code>
 * to support any instance of a <code>CPaint</code> object.  Support is
 * provided via a factory method.
 */
public interface CPaint
{
}
