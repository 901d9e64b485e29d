/*
 * Undoes a removal by inserting the kept entity again at its recorded index, and redoes it through
 * findRemovableIndex. Each succeeds when the layer call gives a non-negative index.
 */
package com.melsanor.markupbean;

/**
 * Records removing an entity from a layer: undo inserts it again at its index, redo removes it.
 */
class EntityRemoveUndo extends UndoAction {
    private final MarkupEntityImpl entity;
    private final int index;

    EntityRemoveUndo(MarkupEntityImpl entity, int index) throws InstantiationException {
        // Refusing these here means undo never inserts a null entity or uses a negative index.
        if (entity == null || index < 0)
            throw new InstantiationException(getClass().getName() + " : constructor called with null entity or negative index");
        this.entity = entity;
        this.index = index;
    }

    boolean undo(MarkupLayerImpl layer) {
        return layer.insertEntity(entity, index) >= 0;
    }

    boolean redo(MarkupLayerImpl layer) {
        return layer.findRemovableIndex(entity) >= 0;
    }

    UndoAction2 getUndoInfo() {
        return new UndoAction2(UndoAction2.ADD, entity);
    }

    UndoAction2 getRedoInfo() {
        return new UndoAction2(UndoAction2.REMOVE, entity);
    }
}
