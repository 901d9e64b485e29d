/*
 * Keeps two PAN_LAYER values: undo applies the first to the given layer and redo applies the
 * second, returning whatever applyLayer reports.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;

class LayerPairCondition extends MarkupCondition
{
	private PAN_LAYER firstLayer  = null;
	private PAN_LAYER secondLayer = null;

	public LayerPairCondition(PAN_LAYER firstLayer, PAN_LAYER secondLayer)
		throws InstantiationException
	{
		super();
		// Both values are required because either one may be applied later.
		if (firstLayer == null || secondLayer == null)
			throw new InstantiationException(getClass().getName() + " : constructor called with null entity");

		this.firstLayer = firstLayer;
		this.secondLayer = secondLayer;
	}

	boolean matchesUndo(LayerImpl layer)
	{
		return layer.applyLayer(firstLayer);
	}

	boolean matchesRedo(LayerImpl layer)
	{
		return layer.applyLayer(secondLayer);
	}
}
