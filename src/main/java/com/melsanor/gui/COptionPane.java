package com.melsanor.gui;

import java.awt.Component;

/**
 * Standard message, confirm and input dialogs, created through {@link GUIFactory#createOptionPane()}.
 * The option and message types are those of JOptionPane.
 */
public interface COptionPane {

    void showMessageDialog(Component parent, Object message, String title, int messageType);

    /**
     * Returns a JOptionPane option value, or CLOSED_OPTION if the dialog is closed.
     */
    int showConfirmDialog(Component parent, Object message, String title, int optionType);

    /**
     * Returns null when the user cancels.
     */
    String showInputDialog(Component parent, Object message, String title, int messageType);

    /**
     * Returns the index of the chosen entry in options, or -1 when the dialog is closed.
     */
    int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType,
            CIcon icon, Object[] options, Object initialValue);
}
