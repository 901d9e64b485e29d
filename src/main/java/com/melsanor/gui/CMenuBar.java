package com.melsanor.gui;

/**
 * A menu bar created through {@link GUIFactory#createMenuBar()}.
 */
public interface CMenuBar extends CContainer {

    /**
     * Appends a menu to the end of this menu bar.
     * @param menu The menu to add
     */
    void add(CMenu menu);
}
