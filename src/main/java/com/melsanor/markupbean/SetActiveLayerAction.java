package com.melsanor.markupbean;

/**
 * Records a change of the active layer of a markup: undo makes the former layer active again,
 * redo the new one. Either may be null (no active layer).
 */
class SetActiveLayerAction extends UndoableAction {
    private final MarkupImpl markup;
    private final MarkupLayerImpl formerLayer;
    private final MarkupLayerImpl newLayer;

    SetActiveLayerAction(MarkupLayerImpl formerLayer, MarkupLayerImpl newLayer) throws InstantiationException {
        if (formerLayer == null && newLayer == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null layers");
        // The markup comes from whichever layer is present; with both present they must share it.
        MarkupLayerImpl any = (formerLayer != null) ? formerLayer : newLayer;
        this.markup = (MarkupImpl) any.getMarkup();
        // The check runs only when both layers exist, since a null side has no markup to compare.
        if (newLayer != null && formerLayer != null && newLayer.getMarkup() != markup)
            throw new InstantiationException("Change active layer should only be done within one markup");
        this.formerLayer = formerLayer;
        this.newLayer = newLayer;
    }

    boolean undo() {
        return markup.setActiveLayerRaw(formerLayer);
    }

    boolean redo() {
        return markup.setActiveLayerRaw(newLayer);
    }
}
