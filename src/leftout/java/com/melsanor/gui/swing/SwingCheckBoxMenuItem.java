/*
 * Adapts a Swing check box menu item to CCheckBoxMenuItem, with the same border, icon and
 * alignment translation as the check box plus accelerator conversion. It also fixes the item's
 * preferred height at 26 pixels. On Java versions before 9 with the classic Windows look, it
 * reports its own UI class ID so that Swing looks up a matching UI delegate.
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

public class SwingCheckBoxMenuItem extends JCheckBoxMenuItem implements CCheckBoxMenuItem {
    /**
     * The UI class ID that getUIClassID reports for classic Windows on Java before 9, which the
     * look and feel's defaults map to a delegate class.
     */
    private static final String windowsUiClassId = "SWindowsCheckBoxMenuItemUI";

    public void setBorder(CBorder border) {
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
            returnValue = new CIconAdapter(icon);
        }
        return returnValue;
    }
    
    public void setAccelerator(CKeyStroke keyStroke) {
        // Only a CKeyStrokeImpl carries a Swing KeyStroke, so any other key stroke, including
        // null, leaves the current accelerator unchanged.
        if ((keyStroke instanceof CKeyStrokeImpl)) {
            super.setAccelerator(((CKeyStrokeImpl) keyStroke).getKeyStroke());
         }
    } 
    
    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SLabel.toSwingAlignment(alignment));
    }
    
    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SLabel.toSwingAlignment(alignment));
    }
    
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // The UI delegate still decides the width and only the height is replaced, so a computed
        // 180x20 becomes 180x26.
        d.setSize(d.width, 26);
        return d;
    }
    
    static String getWindowsUiClassId() {
        return windowsUiClassId;
    }
    
    public String getUIClassID() {
        String id = null;
        // Swing calls this from updateUI, including during construction, so the version and
        // Windows-style check runs each time a UI is installed.
        if ( JavaVendor.getMajorVersion() < 9 && SwingGUIObjectCreator.isClassicWindows() ) {
            id = getWindowsUiClassId();
        } else {
            id = super.getUIClassID();
        }
        return id;
    }
    
    protected void fireActionPerformed(ActionEvent event) {
        super.fireActionPerformed(event);
    }
}
