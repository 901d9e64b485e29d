package com.melsanor.gui;

import java.awt.Color;
import java.awt.Font;

/**
 * A multi-line text area created through {@link GUIFactory#createTextArea()}.
 */
public interface CTextArea extends CTextComponent {

    /**
     * Sets the horizontal alignment of the text.
     * @param alignment The SwingConstants alignment
     */
    void setAlignment(int alignment);

    void setBackground(Color color);

    /**
     * Positions count characters from the start of the text.
     */
    void setCaretPosition(int position);

    void setFont(Font font);

    /**
     * With wrap on, long lines break at the area width; setWrapStyleWord chooses whether breaks
     * fall between words.
     */
    void setLineWrap(boolean wrap);

    void setTabSize(int size);

    void setText(String text);

    void setWrapStyleWord(boolean word);
}
