package com.melsanor.markupbean;

/**
 * Records moving an entity within a layer from one index to another: undo moves it back, redo
 * moves it again.
 */
class EntityMoveUndo extends UndoAction {
    private final int startIndex;
    private final int endIndex;

    EntityMoveUndo(int startIndex, int endIndex) throws InstantiationException {
        // Upper bounds are not checked here; an index past the end reaches relocateEntity as
        // given.
        if (startIndex < 0 || endIndex < 0)
            throw new InstantiationException(getClass().getName() + " : constructor called with negative position index");
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    boolean undo(MarkupLayerImpl layer) {
        return move(layer, endIndex, startIndex);
    }

    boolean redo(MarkupLayerImpl layer) {
        return move(layer, startIndex, endIndex);
    }

    private boolean move(MarkupLayerImpl layer, int from, int to) {
        MarkupEntity[] entities = layer.getEntities();
        // Read before relocating, so this is the entity that moves; an index past the end records
        // null and leaves the result to relocateEntity.
        changedEntity = (from < entities.length) ? entities[from] : null;
        return layer.relocateEntity(from, to);
    }
}
