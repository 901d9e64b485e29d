package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CTitledBorder;

import javax.swing.border.TitledBorder;

/**
 * Swing version of CTitledBorder: the look and feel's default border with a title.
 * getTitleColor and setTitle come from TitledBorder.
 */
public class TitledBorderAdapter extends TitledBorder implements CTitledBorder {

    /**
     * @param title the title shown in the border
     */
    public TitledBorderAdapter(String title) {
        // The title sits on the top line at the leading edge.
        super(title);
    }
}
