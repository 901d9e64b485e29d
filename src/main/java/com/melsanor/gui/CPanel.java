package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.MouseListener;

/**
 * A panel created through {@link GUIFactory#createPanel()}.
 */
public interface CPanel extends CContainer {

    /**
     * Adds a GUI object to the end of this panel.
     * @param comp The object to add
     * @return The added component
     */
    default Component add(CComponent comp) {
        // The cast only works because every CPanel is also an AWT Container. Anything else throws
        // ClassCastException here.
        return ((Container) this).add((Component) comp);
    }

    /**
     * Adds a GUI object to this panel with the given layout constraints.
     * @param comp The object to add
     * @param constraints The layout constraints
     */
    default void add(CComponent comp, Object constraints) {
        ((Container) this).add((Component) comp, constraints);
    }

    /**
     * Removes a GUI object from this panel.
     * @param comp The object to remove
     */
    default void remove(CComponent comp) {
        ((Container) this).remove((Component) comp);
    }

    /**
     * The constraints belong to the layout set by setLayout, for example a BorderLayout position.
     */
    void add(Component comp, Object constraints);

    void addMouseListener(MouseListener listener);

    Color getBackground();

    LayoutManager getLayout();

    String getName();

    Dimension getSize();

    /**
     * invalidate marks the panel as needing layout, and validate lays it out again. Call them
     * after an add or remove.
     */
    void invalidate();

    void remove(Component comp);

    void repaint();

    /**
     * The bounds hold only where the parent has no layout manager.
     */
    void setBounds(int x, int y, int width, int height);

    void setFont(Font font);

    void setLayout(LayoutManager layout);

    void setMaximumSize(Dimension size);

    void setMinimumSize(Dimension size);

    void setName(String name);

    void setSize(Dimension size);

    void validate();
}
