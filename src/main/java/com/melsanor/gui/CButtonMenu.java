package com.melsanor.gui;

import com.melsanor.gui.event.CListSelectionListener;

import java.awt.event.ActionListener;

/**
 * A tool bar button with a drop-down menu of choices, created through
 * {@link GUIFactory#createButtonMenu(int)}.
 */
public interface CButtonMenu extends CContainer {

    /**
     * Appends a choice to the menu.
     * @param item The item to add
     */
    void add(CMenuItem item);

    /**
     * Appends a separator to the menu.
     * @param separator The separator to add
     */
    void add(CPopupMenuSeparator separator);

    /**
     * Adds a listener told when the button is pressed.
     * @param listener The listener
     */
    void addActionListener(ActionListener listener);

    /**
     * Adds a listener told when another choice is selected; the event source is this button menu.
     * @param listener The listener
     */
    void addListSelectionListener(CListSelectionListener listener);

    /**
     * @param item A menu item of this menu
     * @return The index of the item among the choices, or -1 if it is not one of them
     */
    int getItemIndex(Object item);

    /**
     * @return The number of entries in the menu, separators included
     */
    int getMenuComponentCount();

    /**
     * @return The index of the selected choice
     */
    int getSelectedIndex();

    /**
     * Selects a choice.
     * @param index The index of the choice
     */
    void setSelectedIndex(int index);

    /**
     * @return <code>true</code> if the button is pressed
     */
    boolean isSelected();

    /**
     * Sets the text of the button.
     * @param text The text
     */
    void setText(String text);

    /**
     * Sets the name of the component, which is not shown; the button text is set through setText.
     * getItemIndex counts choices only, while getMenuComponentCount also counts separators, so
     * indexes from the two must not be mixed.
     */
    void setName(String name);
}
