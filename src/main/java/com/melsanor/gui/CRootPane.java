package com.melsanor.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;

/**
 * The root pane of a frame or dialog, created through {@link GUIFactory#createRootPane()}.
 */
public interface CRootPane extends CComponent {

    /**
     * Sets the menu bar, or removes it when <code>null</code>.
     * @param menuBar The menu bar
     */
    void setCMenuBar(CMenuBar menuBar);

    /**
     * Closes every open menu and popup menu.
     */
    void hideMenus();

    /**
     * @return A key listener that closes open menus on Escape
     */
    KeyListener getKeyListener();

    /**
     * Makes a button the default button, pressed by Enter.
     * @param button The button
     */
    void setDefaultButton(CButton button);

    /**
     * Components go into the content pane, and the menu bar from setCMenuBar sits above it.
     */
    Container getContentPane();

    /**
     * The glass pane lies over the content pane and can catch mouse events for all of it.
     */
    Component getGlassPane();

    void validate();
}
