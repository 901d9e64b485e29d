/*
 * Declares the label type built by the GUI factory, adding mouse events, a name, repainting and
 * styling to the base label.
 */
package com.melsanor.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseListener;

/**
 * A label created through {@link GUIFactory#createLabel()}.
 */
public interface CLabel extends CAbstractLabel {

    void addMouseListener(MouseListener listener);

    String getName();

    void repaint();

    void setBackground(Color color);

    void setFont(Font font);

    void setMinimumSize(Dimension size);

    void setName(String name);
}
