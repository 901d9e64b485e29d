package com.melsanor.markupbean;

/**
 * An undoable change of a markup layer. Each subclass performs the undo or redo on the layer and
 * reports whether it succeeded; it also describes the change to the markup listeners.
 */
abstract class UndoAction {
    /**
     * The entities changed by the last undo or redo, set by the subclasses that know them only
     * when they run.
     */
    protected MarkupEntity changedEntity = null;

    abstract boolean undo(MarkupLayerImpl layer);

    abstract boolean redo(MarkupLayerImpl layer);

    /**
     * @return the change made by the last undo
     */
    UndoAction2 getUndoInfo() {
        // Before any undo or redo the entity is null; before and after are the same entity here.
        return new UndoAction2(UndoAction2.MODIFY, changedEntity, changedEntity);
    }

    /**
     * @return the change made by the last redo
     */
    UndoAction2 getRedoInfo() {
        // Redo reports the same change as undo unless a subclass overrides this.
        return getUndoInfo();
    }
}
