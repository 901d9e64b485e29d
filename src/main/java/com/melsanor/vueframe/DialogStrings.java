package com.melsanor.vueframe;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.Component;

/**
 * Texts of the dialog resource bundle (VueDialog) and a question dialog built from them.
 */
public final class DialogStrings
{
    private DialogStrings()
    {
    }

    /**
     * @return the text of the key in the dialog bundle
     */
    public static String getString(String key)
    {
        // Only the dialog bundle is searched.
        return Resources.loadDialogString(key);
    }

    /**
     * Shows a dialog with the given choices.
     *
     * @param optionType the option type (for example 1 for yes/no/cancel)
     * @param messageType the message type, which sets the icon (for example 3 for a question)
     * @return the index of the chosen option, or -1 when the dialog was closed
     */
    public static int showOptions(Component parent, String message, String title, int optionType,
            int messageType, CIcon icon, Object[] options, Object initialValue)
    {
        // When options are given, the result indexes that array: 0 is its first entry.
        return GUIFactory.createOptionPane().showOptionDialog(parent, message, title, optionType,
                messageType, icon, options, initialValue);
    }
}
