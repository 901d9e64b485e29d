package com.melsanor.markupbean;

/**
 * Callers should check canUndo before calling undo; undo and redo each report the entities they
 * affected.
 */
public interface Undoable
{
	/**
	 * Returns true if it is possible to undo the change represented by this object.
	 *
	 * @return true if the change can be undone
	 */
	public boolean canUndo();

	/**
	 * Undoes this change.
	 *
	 * @return an array of MarkupChange structures indicating what was changed by the operation
	 */
	MarkupChange[] undo();

	/**
	 * Redoes this change.
	 *
	 * @return an array of MarkupChange structures indicating what was changed by the operation
	 */
	MarkupChange[] redo();

}
