package com.melsanor.gui.swing;

import com.melsanor.gui.CSeparator;
import com.melsanor.gui.border.CBorder;

import javax.swing.JSeparator;
import javax.swing.border.Border;

/**
 *  Swing implementation of a separator.
 */
class SwingSeparator extends JSeparator implements CSeparator {
    /**
     *  Constructor for the SwingSeparator object
     */
    SwingSeparator() {
        super();

        // Center the separator vertically
        setAlignmentY(0.5f);
    }

    /**
     *  Sets the border attribute of the SwingSeparator object
     *
     *@param  b  The new border value
     */
    public void setBorder(CBorder b) {
        // A CBorder that is not a Swing Border throws ClassCastException.
        super.setBorder((Border) b);
    }
}
