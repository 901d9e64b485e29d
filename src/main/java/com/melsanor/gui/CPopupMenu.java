package com.melsanor.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.PopupMenu;

/**
 * A popup menu created through {@link GUIFactory#createPopupMenu()}.
 */
public interface CPopupMenu extends CContainer {

    /**
     * Appends a menu item to the end of this popup menu.
     * @param item The item to add
     * @return The added item
     */
    CMenuItem add(CMenuItem item);

    /**
     * Appends a separator to the end of this popup menu.
     * @param separator The separator to add
     */
    default void add(CPopupMenuSeparator separator) {
        ((Container) this).add((Component) separator);
    }

    /**
     * Inserts a menu item at the given position.
     * @param item The item to insert
     * @param position The position
     * @return The inserted item
     */
    CMenuItem insert(CMenuItem item, int position);

    /**
     * Inserts a separator at the given position.
     * @param separator The separator to insert
     * @param position The position
     */
    void insert(CPopupMenuSeparator separator, int position);

    /**
     * @return An AWT popup menu with the same items
     */
    PopupMenu toAWTPopupMenu();

    /**
     * The component that was last passed to show.
     */
    Component getInvoker();

    /**
     * CRootPane.hideMenus closes every open menu in one call.
     */
    void hide();

    /**
     * x and y are relative to the invoker, and getInvoker returns that invoker afterwards.
     */
    void show(Component invoker, int x, int y);
}
