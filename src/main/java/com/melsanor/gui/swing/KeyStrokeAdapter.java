package com.melsanor.gui.swing;

import com.melsanor.gui.CKeyStroke;

import javax.swing.KeyStroke;

/**
 * Each getCKeyStroke call replaces the keystroke held and returns this same object, so one
 * instance holds only the last keystroke set.
 */
public class KeyStrokeAdapter implements CKeyStroke {

    /** the actual keystroke */
    private KeyStroke keyStroke = null;

    /**
     * Sets the keystroke from the specified character.
     *
     * @param keyChar a value specified in KeyEvent for a character.
     * @return this CKeyStroke.
     */
    public CKeyStroke getCKeyStroke(char keyChar) {
        this.keyStroke = KeyStroke.getKeyStroke(keyChar);
        return this;
    }

    /**
     * Sets the keystroke from the specified key code and modifier mask.
     *
     * @param keyCode the numeric key code from a KeyEvent specified in KeyEvent.
     * @param modifiers the KeyEvent modifier bit mask.
     * @return this CKeyStroke.
     */
    public CKeyStroke getCKeyStroke(int keyCode, int modifiers) {
        // The keystroke comes from the Swing KeyStroke factory for this key code and modifier
        // mask.
        this.keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        return this;
    }

    /**
     * Gets the hidden KeyStroke.
     *
     * @return the hidden KeyStroke.
     */
    KeyStroke getKeyStroke() {
        return keyStroke;
    }
}
