package com.melsanor.gui;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A small fixed size picture.
 */
public interface CIcon {

    /**
     * x and y are the top-left corner of the icon in the coordinates of g.
     */
    void paintIcon(Component c, Graphics g, int x, int y);

    int getIconWidth();

    int getIconHeight();
}
