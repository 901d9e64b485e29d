package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** This is a CIcon that is an adapter for either a CIcon or Icon.
 *
 */
class IconAdapter implements CIcon, javax.swing.Icon {

    /** This is the icon that is used by the CIcon. */
    private Object icon;

    /**
     * The constructor for the IconAdapter.
     *
     * @param icon An object that implements the Icon interface.
     */
    IconAdapter(Icon icon) {
        // Either constructor keeps the object as given; a null icon makes the methods paint
        // nothing and report size 0.
        this.icon = icon;
    }

    /**
     * The constructor for the IconAdapter.
     *
     * @param icon An object that implements the CIcon interface.
     */
    IconAdapter(CIcon icon) {
        this.icon = icon;
    }

    /**
     * Draw the icon at the specified location.
     *
     * @param c The component to paint the icon in.
     * @param g The graphic context to paint in.
     * @param x where to paint the icon.
     * @param y where to paint the icon.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Icon is tested before CIcon, so an object that is both is drawn through Icon.
        if (icon instanceof Icon) {
            ((Icon) icon).paintIcon(c, g, x, y);
        } else if (icon instanceof CIcon) {
            ((CIcon) icon).paintIcon(c, g, x, y);
        }
    }

    /**
     * @return The width of the icon.
     */
    public int getIconWidth() {
        if (icon instanceof Icon) {
            return ((Icon) icon).getIconWidth();
        } else if (icon instanceof CIcon) {
            return ((CIcon) icon).getIconWidth();
        }
        // Zero when the wrapped object is null.
        return 0;
    }

    /**
     * @return The height of the icon.
     */
    public int getIconHeight() {
        if (icon instanceof Icon) {
            return ((Icon) icon).getIconHeight();
        } else if (icon instanceof CIcon) {
            return ((CIcon) icon).getIconHeight();
        }
        return 0;
    }

    /**
     * Return the underlying icon.
     *
     * @return The Icon.
     */
    Object getWrapped() {
        return icon;
    }
}
