package com.melsanor.markupbean;

/**
 * An undoable change of the layers of a markup. Each subclass performs the undo or redo itself
 * and reports whether it succeeded.
 */
abstract class UndoableAction {

    /**
     * Returns false when the change could not be reverted; the layers are then left as they were
     * found.
     */
    abstract boolean undo();

    abstract boolean redo();
}
