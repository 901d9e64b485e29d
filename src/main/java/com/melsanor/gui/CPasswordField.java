package com.melsanor.gui;

/**
 * A text field hiding its text, created through {@link GUIFactory#createPasswordField(String)}.
 */
public interface CPasswordField extends CTextField {

    /**
     * A char array can be overwritten after use, which a String cannot.
     */
    char[] getPassword();
}
