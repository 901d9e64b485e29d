package com.melsanor.markupbean;

/**
 * Records removing a layer: undo inserts the layer again at its index, redo takes it out again.
 */
class RemoveLayerAction extends UndoableAction {
    private final MarkupLayerImpl layer;
    private final int index;

    RemoveLayerAction(MarkupLayerImpl layer, int index) throws InstantiationException {
        if (layer == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null layer");
        this.layer = layer;
        // The index is where the layer stood before removal; undo puts it back there so the layer
        // order is restored.
        this.index = index;
    }

    boolean undo() {
        return markup().insertLayerAt(layer, index) >= 0;
    }

    boolean redo() {
        return markup().removeLayerRaw(layer) >= 0;
    }

    private MarkupImpl markup() {
        // The markup is read from the layer on each call rather than stored.
        return (MarkupImpl) layer.getMarkup();
    }
}
