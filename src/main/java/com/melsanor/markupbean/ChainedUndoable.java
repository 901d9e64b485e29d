package com.melsanor.markupbean;

/**
 * A chained Undoable links to at most one other Undoable through setChained and getChained.
 */
public interface ChainedUndoable extends Undoable
{
	/**
	 * Add the specified Undoable instance to the chain of chainable Undoables
	 *
	 * @param chainable the Undoable to chain to this instance
	 */
	public void setChained(Undoable chainable);

	/**
	 * Return the Undoable instance added to the chain of chainable Undoables
	 *
	 * @return the Undoable instance chained to this instance
	 */
	public Undoable getChained();

}
