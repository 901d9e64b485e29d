package com.melsanor.markupbean;

/**
 * The type is a bit mask: UNDO_TYPE is 1, REDO_TYPE is 2, and BOTH_TYPE is 3.
 */
public class MarkupChange
{
	private int type;
	private MarkupEntity entity = null;
	private MarkupEntity secondEntity = null;

	/**
	 * Used to represent undoable operations in the Markup bean.
	 */

	// types of change
	public static final int UNDO_TYPE = 1;
	public static final int REDO_TYPE = (1<<1);
	/**
	 * BOTH_TYPE is the bitwise OR of the other two, so (type & UNDO_TYPE) != 0 tests for the undo
	 * part.
	 */
	public static final int BOTH_TYPE = (UNDO_TYPE|REDO_TYPE);

	/**
	 * Constructs an instance of MarkupChange, given a type, and the entity to associate with
	 * this change.
	 *
	 * @param type indicates whether this change is an undo change, a redo change, or both
	 * @param entity the entity associated with the change
	 */
	public MarkupChange(int type, MarkupEntity entity)
	{
		this.type = type;
		this.entity = entity;
	}

	/**
	 * Constructs an instance of MarkupChange, given a type, and two entities to
	 * associate with the change. This can be used, for example to associate moved markup
	 * entities.
	 *
	 * @param type indicates whether this change is an undo change, a redo change, or both
	 * @param entity the first entity associated with the change
	 * @param secondEntity the second entity associated with the change
	 */
	public MarkupChange(int type, MarkupEntity entity, MarkupEntity secondEntity)
	{
		this.type = type;
		this.entity = entity;
		this.secondEntity = secondEntity;
	}

	/**
	 * Gets the type of this change.
	 *
	 * @return the change type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Gets the entity associated with this change.
	 *
	 * @return the entity associated with the change
	 */
	public MarkupEntity getEntity()
	{
		return entity;
	}

	/**
	 * Gets the entities associated with this change.
	 *
	 * @return the entities associated with the change
	 */
	public MarkupEntity[] getEntities()
	{
		// The array always has two slots, and the second is null when the single-entity
		// constructor was used.
		MarkupEntity[] entities = {entity, secondEntity};
		return entities;
	}
}
