/*
 * A plain lightweight Swing component exposed as a CComponent, whose only addition casts a CBorder
 * to a Swing Border.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.border.CBorder;

import javax.swing.JComponent;

/**
 * Plain Swing component implementing CComponent.
 *
 * 
 */

class SwingComponent extends JComponent implements CComponent {
    public void setBorder(CBorder border) {
        super.setBorder((javax.swing.border.Border) border);
    }

}
