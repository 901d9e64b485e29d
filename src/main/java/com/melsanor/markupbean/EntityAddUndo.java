package com.melsanor.markupbean;

/**
 * Records adding an entity to a layer: undo removes it, redo inserts it again at its index.
 */
class EntityAddUndo extends UndoAction {
    private final MarkupEntityImpl entity;
    private final int index;

    /**
     * Only a null entity is rejected; index goes to insertEntity as given.
     */
    EntityAddUndo(MarkupEntityImpl entity, int index) throws InstantiationException {
        if (entity == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null entity");
        this.entity = entity;
        this.index = index;
    }

    boolean undo(MarkupLayerImpl layer) {
        return layer.findRemovableIndex(entity) >= 0;
    }

    boolean redo(MarkupLayerImpl layer) {
        return layer.insertEntity(entity, index) >= 0;
    }

    /**
     * The opposite of getRedoInfo: undo reports the entity removed, and redo reports it added.
     */
    UndoAction2 getUndoInfo() {
        return new UndoAction2(UndoAction2.REMOVE, entity);
    }

    UndoAction2 getRedoInfo() {
        return new UndoAction2(UndoAction2.ADD, entity);
    }
}
