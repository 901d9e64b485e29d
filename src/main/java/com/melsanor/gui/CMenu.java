package com.melsanor.gui;

import java.awt.Component;

/**
 * A menu created through {@link GUIFactory#createMenu()}.
 */
public interface CMenu extends CMenuItem, CContainer {

    /**
     * Appends a menu item to the end of this menu.
     * @param item The item to add
     * @return The added item
     */
    CMenuItem add(CMenuItem item);

    /**
     * Inserts a menu item at the given position.
     * @param item The item to insert
     * @param index The position
     * @return The inserted item
     */
    CMenuItem insert(CMenuItem item, int index);

    /**
     * Removes a menu item from this menu.
     * @param item The item to remove
     */
    void remove(CMenuItem item);

    /**
     * @return The popup menu of this menu
     */
    CPopupMenu getCPopupMenu();

    /**
     * Counts the menu's items, while the two methods below count all its components.
     */
    int getItemCount();

    /**
     * Menu components include separators, which add(CMenuItem) never adds.
     */
    int getMenuComponentCount();

    Component[] getMenuComponents();

    /**
     * Takes any component, such as a separator. remove(CMenuItem) covers plain items.
     */
    void remove(Component comp);
}
