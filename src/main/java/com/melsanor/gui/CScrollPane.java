package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

/**
 * A scrolling view of one component, created through {@link GUIFactory#createScrollPane()}.
 */
public interface CScrollPane extends CComponent {

    /**
     * Sets the GUI object shown in the scrolled view.
     * @param view The object to show
     */
    default void setViewportView(CComponent view) {
        // The cast needs every CComponent to be an AWT Component.
        setViewportView((Component) view);
    }

    /**
     * Removes a GUI object from the scroll pane.
     * @param comp The object to remove
     */
    default void remove(CComponent comp) {
        ((Container) this).remove((Component) comp);
    }

    /**
     * Replaces any previous view, because the viewport shows one component.
     */
    void setViewportView(Component view);

    String getName();

    void invalidate();

    void repaint();

    void setAlignmentX(float alignment);

    void setBackground(Color color);

    void setMinimumSize(Dimension size);

    void validate();
}
