package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

/**
 * A set of tabs showing one component at a time, created through
 * {@link GUIFactory#createTabbedPane()}.
 */
public interface CTabbedPane extends CContainer {

    /**
     * Adds a GUI object as a new tab.
     * @param comp The object to add
     * @return The added component
     */
    default Component add(CComponent comp) {
        // The cast needs every implementation to be an AWT Container. Unlike addTab, it sets no
        // icon or tip.
        return ((Container) this).add((Component) comp);
    }

    /**
     * Adds a tab.
     * @param title The tab title
     * @param icon The tab icon, or null
     * @param comp The component shown by the tab
     * @param tip The tool tip of the tab, or null
     */
    void addTab(String title, CIcon icon, CComponent comp, String tip);

    /**
     * Adds a listener told when the selected tab changes.
     * @param listener The listener
     */
    void addChangeListener(CChangeListener listener);

    /**
     * Removes a listener added with {@link #addChangeListener(CChangeListener)}.
     * @param listener The listener
     */
    void removeChangeListener(CChangeListener listener);

    /**
     * Places the tabs above (<code>true</code>) or below the components.
     * @param top <code>true</code> to show the tabs on top
     */
    void setTabPlacementTop(boolean top);

    int getTabCount();

    /**
     * index runs from 0 to getTabCount() - 1.
     */
    Component getComponentAt(int index);

    Component getSelectedComponent();

    void setSelectedComponent(Component comp);

    int getSelectedIndex();

    void setSelectedIndex(int index);

    void setTitleAt(int index, String title);

    /**
     * These colour the tab itself, not the component it shows.
     */
    Color getBackgroundAt(int index);

    void setBackgroundAt(int index, Color color);

    Color getForegroundAt(int index);

    void setForegroundAt(int index, Color color);

    /**
     * The component becomes a tab at position index.
     */
    Component add(Component comp, int index);

    String getName();

    void remove(Component comp);

    void requestFocus();

    void setFont(Font font);
}
