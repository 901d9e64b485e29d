package com.melsanor.markupbean;

/**
 * Records replacing an entity of a layer with another (e.g. an edited copy): undo puts the former
 * entity back, redo the new one.
 */
class EntitySwapUndo extends UndoAction {
    private final MarkupEntityImpl formerEntity;
    private final MarkupEntityImpl newEntity;

    EntitySwapUndo(MarkupEntityImpl formerEntity, MarkupEntityImpl newEntity) throws InstantiationException {
        if (formerEntity == null || newEntity == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null entity");
        this.formerEntity = formerEntity;
        this.newEntity = newEntity;
    }

    boolean undo(MarkupLayerImpl layer) {
        // replaceEntity takes the entity now in the layer first and its replacement second; undo
        // and redo differ only in that order.
        return layer.replaceEntity(newEntity, formerEntity);
    }

    boolean redo(MarkupLayerImpl layer) {
        return layer.replaceEntity(formerEntity, newEntity);
    }

    UndoAction2 getUndoInfo() {
        // Each MODIFY lists the entity that leaves the layer, then the one that comes in.
        return new UndoAction2(UndoAction2.MODIFY, newEntity, formerEntity);
    }

    UndoAction2 getRedoInfo() {
        return new UndoAction2(UndoAction2.MODIFY, formerEntity, newEntity);
    }
}
