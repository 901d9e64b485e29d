package com.melsanor.gui;

import java.awt.event.ActionListener;

/**
 * A two-state button created through {@link GUIFactory#createToggleButton()}.
 */
public interface CToggleButton extends CAbstractButton {

    void addActionListener(ActionListener listener);

    /**
     * Sets the command carried by each action event sent to the listeners.
     */
    void setActionCommand(String command);
}
