package com.melsanor.gui;

/**
 * A menu item that can be checked.
 */
public interface CCheckBoxMenuItem extends CMenuItem {

    /**
     * Whether the item shows its check mark.
     */
    boolean getState();

    void setState(boolean state);
}
