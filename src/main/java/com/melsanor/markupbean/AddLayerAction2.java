package com.melsanor.markupbean;

/**
 * Describes a change of the layers of a markup made by an undo or redo.
 */
public class AddLayerAction2 extends UndoAction2 {

    public AddLayerAction2(int type) {
        // This action carries no extra data.
        super(type, null);
    }
}
