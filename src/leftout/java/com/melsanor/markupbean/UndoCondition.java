/*
 * Declares the undo and redo steps that subclasses perform, each reporting success.
 */
package com.melsanor.markupbean;

abstract class UndoCondition
{
	abstract boolean isUndoable();

	abstract boolean isRedoable();
}
