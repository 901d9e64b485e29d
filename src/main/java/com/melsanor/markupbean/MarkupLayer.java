package com.melsanor.markupbean;

import com.melsanor.core.PAN_LAYER;

import java.awt.Color;

/**
 * A layer of a markup: a named group of markup entities with common graphic attributes.
 *
 * @see MarkupLayerImpl
 */
public interface MarkupLayer {

    Markup getMarkup();

    /**
     * @return the layer record (name, color, flags) of this layer
     */
    PAN_LAYER getInformation();

    /**
     * Changes recorded for undo go through LayerChangeUndo, which holds the former and the new
     * record.
     */
    void setInformation(PAN_LAYER layerInfo);

    String getName();

    MarkupEntity[] getEntities();

    Color getColor();

    void setColor(Color color);

    /**
     * Line types use the LineType codes: 0 solid, 1 to 4 dashed, 6 arcs, 7 saw tooth; others draw
     * solid.
     */
    void setLineType(int lineType);

    boolean isVisible();

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    /**
     * @param m the markup of the copy
     * @return a copy of this layer and its entities, owned by the given markup
     */
    MarkupLayer copy(Markup m);

    /**
     * Renames the notes of this layer with the given suffix and renumbers them, so that
     * they do not clash with notes copied in from other markups.
     */
    void reIndexEntities(String suffix);
}
