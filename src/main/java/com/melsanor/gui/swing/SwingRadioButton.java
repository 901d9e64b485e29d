package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.border.CBorder;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 *  Swing implementation of a radio button.
 */
class SwingRadioButton extends JRadioButton implements CRadioButton {

    /**
     *  Sets the border attribute of the SwingRadioButton object
     *
     *@param  b  The new border value
     */
    public void setBorder(CBorder b) {
        // A CBorder that is not a Swing Border throws ClassCastException here, unlike
        // SwingProgressBar, which ignores it.
        super.setBorder((Border) b);
    }

    /**
     *  Sets the cIcon attribute of the SwingRadioButton object
     *
     *@param  c  The new cIcon value
     */
    public void setIcon(CIcon c) {
        if (c instanceof Icon) {
            super.setIcon((Icon) c);
        } else {
            // Icons that are not Swing icons are wrapped, so any CIcon can be used.
            super.setIcon(new IconAdapter(c));
        }
    }

    /**
     *  Gets the cIcon attribute of the SwingRadioButton object
     *
     *@return    The cIcon value
     */
    public CIcon getCIcon() {
        Icon icon = super.getIcon();
        if (icon == null) {
            return null;
        } else if (icon instanceof CIcon) {
            return (CIcon) icon;
        } else {
            // Plain Swing icons are wrapped in a new adapter on every call, so two calls do not
            // return the same object.
            return new IconAdapter(icon);
        }
    }

    /**
     *  Sets the horizontal alignment, converted to the Swing value.
     *
     *@param  alignment  The alignment value
     */
    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SwingLabel.convertAlignment(alignment));
    }

    /**
     *  Sets the vertical alignment, converted to the Swing value.
     *
     *@param  alignment  The alignment value
     */
    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SwingLabel.convertAlignment(alignment));
    }
}
