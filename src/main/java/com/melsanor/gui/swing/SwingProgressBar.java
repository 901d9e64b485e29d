package com.melsanor.gui.swing;

import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.border.CBorder;

import javax.swing.JProgressBar;
import javax.swing.border.Border;

/**
 *  Swing implementation of a progress bar.
 */
public class SwingProgressBar extends JProgressBar implements CProgressBar {
    /**
     *  Sets the border if it is a Swing border.
     *
     *@param  b  The new border value
     */
    public void setBorder(CBorder b) {
        // Borders that are not Swing borders are ignored instead of causing a ClassCastException.
        if (b instanceof Border) {
            super.setBorder((Border) b);
        }
    }
}
