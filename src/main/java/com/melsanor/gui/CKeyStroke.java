package com.melsanor.gui;

/**
 * A key combination, created through {@link GUIFactory#createKeyStroke()}.
 */
public interface CKeyStroke {

    /**
     * Sets this key stroke to a key code with modifiers.
     * @param keyCode The virtual key code
     * @param modifiers The InputEvent modifier mask
     * @return This key stroke
     */
    CKeyStroke getCKeyStroke(int keyCode, int modifiers);
}
