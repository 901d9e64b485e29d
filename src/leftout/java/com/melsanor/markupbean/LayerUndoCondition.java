/*
 * Switches the active layer of one markup between two of its layers: undo makes the first layer
 * active and redo the second, each returning the result of assignActiveLayer.
 */
package com.melsanor.markupbean;

class LayerUndoCondition extends UndoCondition
{
	private LayerImpl firstEntity  = null;
	private LayerImpl secondEntity = null;

	public LayerUndoCondition(LayerImpl firstEntity, LayerImpl secondEntity) throws InstantiationException
	{
		super();
		if (firstEntity == null || secondEntity == null)
		{
			throw new InstantiationException(getClass().getName() + " : constructor called with null entity");
		}

		// Each direction casts the markup of its own layer, so requiring one shared markup keeps
		// undo and redo acting on the same object.
		if (firstEntity.getMarkup() != secondEntity.getMarkup())
		{
			throw new InstantiationException("Change active layer should only be done within one markup");
		}
		this.firstEntity = firstEntity;
		this.secondEntity = secondEntity;
	}

	boolean isUndoable()
	{
		return ((MarkupImpl) firstEntity.getMarkup()).assignActiveLayer(firstEntity);
	}

	boolean isRedoable()
	{
		return ((MarkupImpl) secondEntity.getMarkup()).assignActiveLayer(secondEntity);
	}
}
