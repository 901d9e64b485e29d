/*
 * Adapts JColorChooser to CColorChooser, casting borders to Swing Border and delegating the color
 * dialog to JColorChooser.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.border.Border;

/**
 * Swing version of CColorChooser
 */
public class SwingColorChooser extends JColorChooser implements CColorChooser {

    public SwingColorChooser() {
        super();
    }

    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }

    /**
     * Uses the static JColorChooser.showDialog, which builds its own chooser, so this instance's
     * state does not affect the dialog. It returns null if the user cancels.
     */
    public Color showCDialog( Component parent, String title,  Color initialColor ) {
        return JColorChooser.showDialog( parent, title, initialColor );
    }

}
