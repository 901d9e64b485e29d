package com.melsanor.graphics2d;

/**
 * The <code>CComposite</code> interface defines a graphics "wrapper" that
 * accepts a method for blending shape/text rendering with the existing
 * graphics.  Typically this is controlled via a subinterface that is
 * designed to wrap a particular type of rendering compositing ability.
 */
public interface CComposite
{
}
