package com.melsanor.markupbean;

/**
 * Each subclass reports, through its boolean result, whether the layer operation for undo or redo
 * succeeded.
 */
abstract class MarkupCondition
{
	abstract boolean matchesUndo(LayerImpl layer);

	abstract boolean matchesRedo(LayerImpl layer);
	
	/**
	 * Subclasses that affect a single entity override these to report that change; the others
	 * return null.
	 */
	MarkupChange undoChange()
	{
		return null;	// return null by default
	}
	
	MarkupChange redoChange()
	{
		return null;	// return null by default
	}
}
