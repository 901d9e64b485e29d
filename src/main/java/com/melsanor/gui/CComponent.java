package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

/**
 * A GUI component created through {@link GUIFactory}. Implementations are components of the
 * current tool kit, so a CComponent may be cast to {@link java.awt.Component}.
 */
public interface CComponent {

    /**
     * Sets the border of the component.
     * @param border The border, or null for none
     */
    void setBorder(CBorder border);

    /**
     * These keep the java.awt.Component signatures, so the tool kit component implements them
     * without extra code.
     */
    Font getFont();

    Dimension getPreferredSize();

    boolean isEnabled();

    boolean isVisible();

    /**
     * The bounds hold only where the parent has no layout manager.
     */
    void setBounds(Rectangle bounds);

    void setEnabled(boolean enabled);

    void setForeground(Color color);

    void setOpaque(boolean opaque);

    void setPreferredSize(Dimension size);

    void setVisible(boolean visible);
}
