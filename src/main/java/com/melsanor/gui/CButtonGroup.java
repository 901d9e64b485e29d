package com.melsanor.gui;

/**
 * A group of buttons of which only one is selected at a time.
 */
public interface CButtonGroup {

    /**
     * Adds a button to the group.
     * @param button The button to add
     */
    void add(CAbstractButton button);
}
