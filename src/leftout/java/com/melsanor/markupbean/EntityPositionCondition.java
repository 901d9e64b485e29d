/*
 * Wraps an entity and a non-negative position: undo inserts the entity into a layer at that
 * position and redo removes it, each reporting an undo or redo change for the entity.
 */
package com.melsanor.markupbean;

class EntityPositionCondition extends PositionedEntity
{
	public EntityPositionCondition(MarkupEntityImpl entity, int position) throws InstantiationException
	{
		super(entity, position);

		// The negative check runs after super() has stored the values, so a bad index fails
		// construction.
		if (position < 0)
			throw new InstantiationException(getClass().getName() + " : constructor called with negative position index");
	}

	boolean matchesUndo(LayerImpl layer)
	{
		return layer.insertEntity(entity, position) >= 0;

	}

	boolean matchesRedo(LayerImpl layer)
	{
		return layer.removeEntity(entity) >= 0;
	}
	
	MarkupChange undoChange()
	{
		return new MarkupChange(MarkupChange.UNDO_TYPE, entity); 	
	}
	
	MarkupChange redoChange()
	{
		return new MarkupChange(MarkupChange.REDO_TYPE, entity); 	
	}
}
