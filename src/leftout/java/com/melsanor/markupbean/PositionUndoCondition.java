/*
 * Undo inserts the stored layer into its own markup at the stored index and redo detaches it;
 * success means the markup call returned a non-negative value.
 */
package com.melsanor.markupbean;

// Inverse of EntityUndoCondition: undo reinserts the layer, redo detaches it
class PositionUndoCondition extends UndoCondition
{
	private LayerImpl entity = null;
	private int index = -1;

	public PositionUndoCondition(LayerImpl entity, int index) throws InstantiationException
	{
		super();
		if (entity == null)
			throw new InstantiationException(getClass().getName() + " : constructor called with null entity");
		this.entity = entity;
		this.index = index;
	}

	boolean isUndoable()
	{
		return markup().insertLayerAt(this.entity, this.index) >= 0;
	}

	boolean isRedoable()
	{
		return markup().detachLayer(this.entity) >= 0;
	}

	/**
	 * Looks up the markup from the layer on every call instead of storing it.
	 */
	private MarkupImpl markup()
	{
		return (MarkupImpl) entity.getMarkup();
	}
}
