package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CBorder;

import java.awt.Insets;

import javax.swing.border.EmptyBorder;

/**
 * Swing version of an empty CBorder: a transparent border of the given insets.
 */
public class BorderAdapter extends EmptyBorder implements CBorder {

    /**
     * Creates an empty border with the given insets.
     *
     * @param insets the top, left, bottom and right space of the border
     */
    public BorderAdapter(Insets insets) {
        // Nothing is painted. The insets only reserve space around the content.
        super(insets);
    }
}
