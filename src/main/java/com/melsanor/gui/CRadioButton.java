package com.melsanor.gui;

import java.awt.Font;
import java.awt.event.ActionListener;

/**
 * A radio button created through {@link GUIFactory#createRadioButton()}.
 */
public interface CRadioButton extends CAbstractButton {

    void addActionListener(ActionListener listener);

    /**
     * Tells listeners which button in a group fired.
     */
    void setActionCommand(String command);

    void setFont(Font font);
}
