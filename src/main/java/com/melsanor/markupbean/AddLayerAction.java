package com.melsanor.markupbean;

/**
 * Records adding a layer: undo takes the layer out of its markup, redo inserts it again at its
 * index.
 */
class AddLayerAction extends UndoableAction {
    private final MarkupLayerImpl layer;
    private final int index;

    AddLayerAction(MarkupLayerImpl layer, int index) throws InstantiationException {
        // Undo and redo both need the layer; its markup is looked up on each call.
        if (layer == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null layer");
        this.layer = layer;
        this.index = index;
    }

    boolean undo() {
        // A negative index means the layer was not in its markup.
        return markup().removeLayerRaw(layer) >= 0;
    }

    boolean redo() {
        return markup().insertLayerAt(layer, index) >= 0;
    }

    private MarkupImpl markup() {
        return (MarkupImpl) layer.getMarkup();
    }
}
