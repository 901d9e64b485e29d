/*
 * Plain JComponent exposed as a CComponent. setBorder casts the CBorder to a Swing Border.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.border.CBorder;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Swing version of CComponent
 */
class SwingComponent extends JComponent implements CComponent {

    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }

}
