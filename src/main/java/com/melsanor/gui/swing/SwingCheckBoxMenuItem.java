/*
 * Adapts JCheckBoxMenuItem to CCheckBoxMenuItem, converting icons, accelerators and alignment
 * values to their Swing forms. It also fixes the item height and selects the UI class ID that the
 * look and feel uses to find its UI delegate.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.JavaVendor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.border.Border;

/**
 * Swing version of CCheckBoxMenuItem
 */
public class SwingCheckBoxMenuItem extends JCheckBoxMenuItem implements CCheckBoxMenuItem {

    /**
     * The UI class ID returned in place of the standard one when the custom Windows UI applies.
     */
    private static final String WINDOWS_UI_CLASS_ID = "SWindowsCheckBoxMenuItemUI";
    
    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }

    public void setIcon(CIcon icon) {
        if(icon == null || icon instanceof Icon)
            super.setIcon((Icon)icon);
        else
            super.setIcon(new IconAdapter(icon));
    }
    
    public CIcon getCIcon() {
        Icon icon = super.getIcon();
        if(icon == null)
            return null;
        
        if(icon instanceof CIcon) return (CIcon) icon;
        return new IconAdapter(icon);
    }

    /**
     * Only a KeyStrokeAdapter is unwrapped and applied. Any other CKeyStroke, including null, is
     * ignored and the previous accelerator stays in place.
     */
    public void setAccelerator(CKeyStroke keyStroke) {
        if(keyStroke instanceof KeyStrokeAdapter)
            super.setAccelerator(((KeyStrokeAdapter)keyStroke).getKeyStroke());
    }

    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SwingLabel.convertAlignment(alignment));
    }

    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SwingLabel.convertAlignment(alignment));
    }
    
    /**
     * Keeps the width computed by Swing but forces the height to 26; for example, 120x20 becomes
     * 120x26.
     */
    public Dimension getPreferredSize() {
        Dimension pd = super.getPreferredSize();
        pd.setSize(pd.width, 26);
        return pd;
    }
    
    /**
     * @return The ID of the associated SWindowsCheckBoxMenuItemUI class.
     */
    static String getWindowsUiClassId() {
        return WINDOWS_UI_CLASS_ID;
    }
    
    public String getUIClassID() {

        String retVal = null;

        // Before Java 9, and only when SwingObjectCreator reports the custom Windows UI, the
        // custom ID is returned so that UIManager picks that UI instead of the standard one.
        if (JavaVendor.getMajorVersion() < 9 && SwingObjectCreator.usesWindowsCustomUI()) {
            retVal = getWindowsUiClassId();
        } else {
            retVal = super.getUIClassID();
        }
        
        return retVal;
        
    }
    
    protected void fireActionPerformed(ActionEvent event) {
        super.fireActionPerformed(event);
    }
    
}
