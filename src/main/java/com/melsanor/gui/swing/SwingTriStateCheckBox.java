package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class SwingTriStateCheckBox extends JCheckBox implements CTriStateCheckBox {

    private boolean triStateEditMode = false;
    private int state;
    
    /**
     * setState runs first so the state is 0 before the default icon is wrapped.
     */
    public SwingTriStateCheckBox(){
        super();
        setState(0);
        // The default icon comes only from a BasicRadioButtonUI; other look and feels leave the
        // icon unset here.
        Icon defaultIcon = getDefaultIcon2();
        if (defaultIcon != null) {
            super.setIcon(new DimmedIcon(defaultIcon));
        }
    }

    /**
     * Any nonzero state, including the third state 2, shows as selected to Swing.
     */
    public void setState(int newState){
        // Between checked and filled the selection stays true and the model fires nothing, so the
        // change is fired here for the box to be painted anew.
        boolean filledChange = isSelected() && newState != 0 && newState != state;
        state = newState;
        super.setSelected(state != 0);
        if (filledChange) {
            fireStateChanged();
        }
    }

    public int getState(){
        return state;
    }

    /**
     * Routed through setState so the stored state never disagrees with the Swing selection.
     */
    public void setSelected(boolean b){
        setState(b ? 1 : 0);
    }

    /**
     * A mouse click toggles the button model directly, so the stored state follows the selection
     * here when the two disagree.
     */
    protected void fireItemStateChanged(ItemEvent event){
        if (isSelected() != (state != 0)) {
            state = isSelected() ? 1 : 0;
        }
        super.fireItemStateChanged(event);
    }

    public void setTriStateEditMode(boolean triState){
        triStateEditMode = triState;
    }

    public boolean isTriStateEditMode(){
        return triStateEditMode;
    }
    
    /**
     * If a set icon is not already a dimmed icon, this method will make it one.  Otherwse, it
     * will add the icon directly.
     * @param icon The icon to set.
     */
    public void setIcon(Icon icon) {
        // A null icon falls back to the wrapped look-and-feel default, and already-wrapped icons
        // are not wrapped twice.
        Icon finalIcon = icon;
        if (finalIcon  == null) {
            finalIcon = getDefaultIcon2();
            if (finalIcon != null) {
                finalIcon = new DimmedIcon(finalIcon);
            }
        } else if (!(finalIcon instanceof DimmedIcon)) {
            finalIcon = new DimmedIcon(finalIcon);
        }
        super.setIcon(finalIcon);
    }
    
    /**
     * Figures out the default icon for the correct UI type.
     * @return Default icon for the current look and feel.
     */
    private Icon getDefaultIcon2(){
        Icon icon = null;
        if (getUI() instanceof BasicRadioButtonUI) {
            BasicRadioButtonUI ui = (BasicRadioButtonUI) getUI();
            icon = ui.getDefaultIcon();
        }
        return icon;
    }

    public void setBorder(CBorder border) {
        super.setBorder((Border) border);
    }
    
    /**
     * This path bypasses setIcon(Icon), so icons set through it are not dimmed for state 2.
     */
    public void setIcon(CIcon icon) {
        if (icon instanceof Icon) {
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
    
    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SLabel.toSwingAlignment(alignment));
    }
    
    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SLabel.toSwingAlignment(alignment));
    }
    /**
     * Inner class because painting reads the owning box's current state on every paint.
     */
    class DimmedIcon implements Icon {
        private Icon icon;

        public DimmedIcon(Icon icon) {
            this.icon = icon;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
            // the third state is drawn with a translucent gray overlay
            if (getState() == 2) {
                Color gray = Color.lightGray;
                // Alpha 128 of 255 gives a roughly half-transparent light gray over the icon.
                g.setColor(new Color(gray.getRed(), gray.getGreen(), gray.getBlue(), 128));
                g.fillRect(x, y, icon.getIconWidth(), icon.getIconHeight());
            }
        }

        public int getIconWidth() {
            return icon.getIconWidth();
        }

        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
    
}
