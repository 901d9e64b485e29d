package com.melsanor.gui;

import java.awt.Color;
import java.awt.event.MouseListener;

/**
 * A bar that resizes its neighbour when dragged, created through {@link GUIFactory#createResizer()}.
 */
public interface CResizer extends CComponent {

    /**
     * Extra listeners see the same presses and drags that resize the neighbour.
     */
    void addMouseListener(MouseListener listener);

    void setBackground(Color color);
}
