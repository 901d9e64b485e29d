package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.util.Util;

/**
 * Records a change of the graphic attributes of a layer: undo copies the former attributes back,
 * redo the new ones.
 */
class GraphicSpecUndo extends UndoAction {
    private final MarkupGraphicSpec formerSpec;
    private final MarkupGraphicSpec newSpec;

    /**
     * Both specs are kept by reference, so later changes to them change what undo and redo apply.
     */
    GraphicSpecUndo(MarkupGraphicSpec formerSpec, MarkupGraphicSpec newSpec) throws InstantiationException {
        if (formerSpec == null || newSpec == null)
            throw new InstantiationException(getClass().getName() + " : constructor called with null spec");
        this.formerSpec = formerSpec;
        this.newSpec = newSpec;
    }

    boolean undo(MarkupLayerImpl layer) {
        return apply(layer, formerSpec);
    }

    boolean redo(MarkupLayerImpl layer) {
        return apply(layer, newSpec);
    }

    /**
     * Copies the attributes without recording a new undo entry; the color also goes to the layer
     * record, as setColor does.
     */
    private static boolean apply(MarkupLayerImpl layer, MarkupGraphicSpec spec) {
        layer.copyFrom(spec);
        PAN_LAYER info = layer.getInformation();
        // Without a layer record, or with a null color, only the spec attributes are copied.
        if (info != null && spec.getColor() != null) {
            info.setColor(Util.jToWinRGB(spec.getColor()));
        }
        // Always true; the result never reports a failure.
        return true;
    }
}
