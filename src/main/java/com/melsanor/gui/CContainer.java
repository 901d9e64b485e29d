package com.melsanor.gui;

import java.awt.Component;

/**
 * A {@link CComponent} that holds other components.
 */
public interface CContainer extends CComponent {

    /**
     * Takes a plain AWT Component, so a CComponent must be cast to one first.
     */
    Component add(Component comp);

    Component getComponent(int index);

    int getComponentCount();

    Component[] getComponents();

    void removeAll();
}
