package com.melsanor.graphics2d;

/**
 * Plain stroke with width, caps, joins and dashes, built through Graphics2DFactory.createBasicStroke.
 */
public interface CBasicStroke extends CStroke
{
}
