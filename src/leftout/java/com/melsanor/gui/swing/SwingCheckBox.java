/*
 * Adapts a Swing check box to the CCheckBox interface by translating borders, icons and alignment
 * constants between the two APIs. Icons cross in both directions: a CIcon that is not a Swing Icon
 * is wrapped in a CIconAdapter on the way in, and a Swing Icon that is not a CIcon is wrapped on
 * the way out.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

/**
 * Swing check box implementing CCheckBox.
 */

class SwingCheckBox extends JCheckBox implements CCheckBox {
    
    public void setBorder(CBorder border) {
        // A CBorder that is not also a Swing Border fails this cast with a ClassCastException,
        // while null passes through.
        super.setBorder((Border) border);
    }
    
    public void setIcon(CIcon icon) {
        if (icon == null || icon instanceof Icon) {
            super.setIcon((Icon) icon);
        } else {
            super.setIcon(new CIconAdapter(icon));
        }
    }
    
    public CIcon getCIcon() {
        CIcon returnValue;
        
        Icon icon = super.getIcon();
        if (icon == null) {
            returnValue = null;
        } else if (icon instanceof CIcon) {
            returnValue = (CIcon) icon;
        } else {
            // Each call builds a new adapter, so repeated calls return distinct wrappers around
            // the same Swing icon.
            returnValue = new CIconAdapter(icon);
        }
        return returnValue;
    }
    
    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SLabel.toSwingAlignment(alignment));
    }
    
    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SLabel.toSwingAlignment(alignment));
    }

}
