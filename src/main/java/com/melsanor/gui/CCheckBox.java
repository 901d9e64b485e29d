package com.melsanor.gui;

import java.awt.event.ActionListener;

/**
 * A check box created through {@link GUIFactory#createCheckBox()}.
 */
public interface CCheckBox extends CAbstractButton {

    /**
     * This and the two methods below keep the tool kit's own signatures, so the button class
     * implements them itself.
     */
    void addActionListener(ActionListener listener);

    void removeActionListener(ActionListener listener);

    /**
     * Listeners read this string from the ActionEvent to tell buttons apart.
     */
    void setActionCommand(String command);
}
