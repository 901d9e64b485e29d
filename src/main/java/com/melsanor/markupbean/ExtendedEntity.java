package com.melsanor.markupbean;

/**
 * An object whose changes can be undone and redone: entities, layers, markups and groups of them.
 * Callers check canUndo before calling undo; undo and redo report the entities they changed.
 */
public interface ExtendedEntity {

    /**
     * Tells whether undo has a change to take back.
     */
    boolean canUndo();

    /**
     * Undoes the last change.
     *
     * @return the changes made, or null
     */
    UndoAction2[] undo();

    /**
     * Redoes the last undone change.
     *
     * @return the changes made, or null
     */
    UndoAction2[] redo();
}
