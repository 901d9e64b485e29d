package com.melsanor.mrkaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.util.Resources;

import java.awt.Color;
import java.util.Vector;

/**
 * A menu of the preset colors. Added to a combo box, it fills the box with the color names; the
 * index of a chosen item is the index of its color in <code>colors</code>.
 */
public abstract class MrkActionMultiMenuColor extends MrkActionMultiMenu {
    /** The colors of the choices. */
    protected final Color[] colors = MrkActionColors.getColors();

    /**
     * The combo boxes this action filled; kept so that setEnabled reaches them.
     */
    private final Vector combos = new Vector();

    /**
     * @param menuKey key of the sub-menu holding the choices in menus, or null
     * @param titleKey key of the tool tip of the sub-menu, or null
     */
    public MrkActionMultiMenuColor(String menuKey, String titleKey) {
        super(menuKey, titleKey, MrkActionColors.getColorNameKeys(), null);
    }

    @Override
    public void addViewToContext(Object context, String cond) {
        if (context instanceof CComboBox) {
            // A combo box already in the list is skipped, so it is neither refilled nor registered
            // twice.
            if (!combos.contains(context)) {
                CComboBox combo = (CComboBox) context;
                registerContext(context);
                String[] keys = MrkActionColors.getColorNameKeys();
                // The box is cleared first so item i is color i and does not follow older items.
                combo.removeAllItems();
                for (int i = 0; i < keys.length; i++) {
                    StringBuffer sb = loadResourceStringBuffer(keys[i]);
                    String text = (sb != null) ? Resources.nextPart(sb) : null;
                    // Each item is the first part of the color's resource, or the key when there
                    // is no resource.
                    combo.addItem((text != null) ? Resources.getText(text) : keys[i]);
                }
                combos.addElement(combo);
            }
        } else {
            super.addViewToContext(context, cond);
        }
    }

    @Override
    public void removeViewFromContext(Object context) {
        // Removing a context that is not in the list does nothing.
        combos.removeElement(context);
        super.removeViewFromContext(context);
    }

    @Override
    public void viewActivated() {
        // Enabled whenever a view is activated, whatever the state of the markups.
        setEnabled(true);
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The combo boxes follow the enabled state of the action.
        for (int i = 0; i < combos.size(); i++) {
            ((CComboBox) combos.elementAt(i)).setEnabled(enabled);
        }
    }
}
