package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;

/**
 * Records a change of the layer record (name, color, flags): undo applies the former record, redo
 * the new one.
 */
class LayerChangeUndo extends UndoAction {
    private final PAN_LAYER formerLayer;
    private final PAN_LAYER newLayer;

    /**
     * Both records are required, so undo and redo always have a record to apply; a null one fails
     * construction instead.
     */
    LayerChangeUndo(PAN_LAYER formerLayer, PAN_LAYER newLayer) throws InstantiationException {
        if (formerLayer == null || newLayer == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null layer");
        this.formerLayer = formerLayer;
        this.newLayer = newLayer;
    }

    boolean undo(MarkupLayerImpl layer) {
        return layer.applyLayer(formerLayer);
    }

    boolean redo(MarkupLayerImpl layer) {
        return layer.applyLayer(newLayer);
    }
}
