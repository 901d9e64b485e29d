package com.melsanor.gui;

import java.awt.event.TextListener;

/**
 * A component holding editable text.
 */
public interface CTextComponent extends CComponent {

    /**
     * Adds a listener told when the text changes.
     * @param listener The listener
     */
    void addTextListener(TextListener listener);

    /**
     * Appends text at the end.
     * @param text The text
     */
    void append(String text);

    /**
     * Positions count characters from the start of the text, as in select and the selection
     * bounds.
     */
    int getCaretPosition();

    String getSelectedText();

    int getSelectionStart();

    int getSelectionEnd();

    String getText();

    void requestFocus();

    /**
     * Afterwards getSelectionStart and getSelectionEnd report start and end, and getSelectedText
     * reports the text between them.
     */
    void select(int start, int end);

    void selectAll();

    void setEditable(boolean editable);
}
