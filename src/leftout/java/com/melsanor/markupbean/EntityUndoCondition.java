/*
 * Holds a layer and an index: undo detaches the layer from its own markup and redo reinserts it at
 * the stored index, succeeding when the markup call returns a non-negative value.
 */
package com.melsanor.markupbean;

class EntityUndoCondition extends UndoCondition
{
	private LayerImpl entity = null;
	private int index = -1;

	public EntityUndoCondition(LayerImpl entity, int index) throws InstantiationException
	{
		super();
		if (entity == null)
			throw new InstantiationException(getClass().getName() + " : constructor called with null entity");

		this.entity = entity;
		this.index = index;
	}

	boolean isUndoable()
	{
		return markup().detachLayer(entity) >= 0;
	}

	boolean isRedoable()
	{
		return markup().insertLayerAt(entity, index) >= 0;
	}

	private MarkupImpl markup()
	{
		return (MarkupImpl) entity.getMarkup();
	}
}
