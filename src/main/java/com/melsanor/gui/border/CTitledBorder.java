package com.melsanor.gui.border;

import java.awt.Color;

/**
 * A border with a title.
 */
public interface CTitledBorder extends CBorder {

    /**
     * The color the title text is drawn in.
     */
    Color getTitleColor();

    /**
     * Replaces the text shown in the border title.
     */
    void setTitle(String title);
}
