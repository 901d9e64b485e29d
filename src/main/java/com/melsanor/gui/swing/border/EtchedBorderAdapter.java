package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CEtchedBorder;

import javax.swing.border.EtchedBorder;

/**
 * Swing version of CEtchedBorder: a lowered etched border in the component's colors.
 */
public class EtchedBorderAdapter extends EtchedBorder implements CEtchedBorder {

    public EtchedBorderAdapter() {
        // The colors are taken from the component each time the border is painted.
        super();
    }
}
