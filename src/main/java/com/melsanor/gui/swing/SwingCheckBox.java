/*
 * Adapts JCheckBox to CCheckBox. It converts between CIcon and Swing Icon and maps alignment
 * values through SwingLabel.convertAlignment.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

/**
 * Swing version of CCheckBox
 */
class SwingCheckBox extends JCheckBox implements CCheckBox {

    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }

    public void setIcon(CIcon icon) {
        // A null icon, or one that is already a Swing Icon, is passed through. Any other CIcon is
        // wrapped in an IconAdapter.
        if(icon == null || icon instanceof Icon)
            super.setIcon((Icon)icon);
        else
            super.setIcon(new IconAdapter(icon));
    }
    
    public CIcon getCIcon() {
        Icon icon = super.getIcon();
        if(icon == null)
            return null;
        
        // Returns the icon itself when it also implements CIcon. Otherwise a new IconAdapter is
        // created on each call.
        if(icon instanceof CIcon) return (CIcon) icon;
        return new IconAdapter(icon);
    }

    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SwingLabel.convertAlignment(alignment));
    }

    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SwingLabel.convertAlignment(alignment));
    }

}
