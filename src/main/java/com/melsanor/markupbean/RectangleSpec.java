package com.melsanor.markupbean;

import com.melsanor.core.PAN_Rectangle;

/**
 * The spec of a rectangle markup: the common entity properties and the rectangle, which may be
 * null when the entity keeps its own.
 */
public class RectangleSpec extends MarkupEntitySpec
{
	PAN_Rectangle rect;

	/**
	 * @param base the common entity properties
	 * @param rect the rectangle, kept by reference, or null
	 */
	public RectangleSpec(MarkupEntitySpec base, PAN_Rectangle rect)
	{
		super(base);
		// The rectangle is not copied, so later changes to it reach the spec.
		this.rect = rect;
	}

	@Override
	public String getEntityClassName()
	{
		return "com.melsanor.markupbean.MarkupRectangle";
	}
}
