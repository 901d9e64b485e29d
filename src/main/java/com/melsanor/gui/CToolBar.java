package com.melsanor.gui;

import java.awt.Color;
import java.awt.Component;

/**
 * A tool bar created through {@link GUIFactory#createToolBar(java.awt.Frame)}.
 */
public interface CToolBar extends CContainer {

    /**
     * Adds a GUI object to the end of the tool bar.
     * @param comp The object to add
     * @return The added component
     */
    Component add(CComponent comp);

    /**
     * Removes a GUI object from the tool bar.
     * @param comp The object to remove
     */
    void remove(CComponent comp);

    /**
     * Sets the orientation the tool bar keeps wherever it is docked.
     * @param orientation The orientation, HORIZONTAL or VERTICAL
     */
    void setPermanentOrientation(int orientation);

    /**
     * @return The orientation the tool bar keeps wherever it is docked
     */
    int getPermanentOrientation();

    /**
     * Sets the side of the frame the tool bar should be docked to.
     * @param location 'n', 's', 'e' or 'w'
     */
    void setPreferredLocation(char location);

    /**
     * @return The side of the frame the tool bar should be docked to: 'n', 's', 'e' or 'w'
     */
    char getPreferredLocation();

    /**
     * @return The number of tool bar components
     */
    int getToolbarComponentCount();

    String getName();

    /**
     * Takes a plain AWT component, where remove(CComponent) takes a GUI object.
     */
    void remove(Component comp);

    void repaint();

    /**
     * In a StackLayout a tool bar of the last row is stretched to the height left over, whatever
     * its alignment.
     */
    void setAlignmentX(float alignment);

    void setAlignmentY(float alignment);

    void setBackground(Color color);

    /**
     * Sets whether the bar may be floated.
     */
    void setFloatable(boolean floatable);

    void setName(String name);
}
