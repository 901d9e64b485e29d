/*
 * Declares the one-line text field that GUIFactory creates, adding listener, color, focus, caret,
 * column width, size and font methods to the text methods of CTextComponent.
 */
package com.melsanor.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

/**
 * A one line text field created through {@link GUIFactory#createTextField()}.
 */
public interface CTextField extends CTextComponent {

    void addActionListener(ActionListener listener);

    void addFocusListener(FocusListener listener);

    void addKeyListener(KeyListener listener);

    Color getBackground();

    Color getForeground();

    boolean hasFocus();

    void setBackground(Color color);

    void setCaretPosition(int position);

    /**
     * The width is counted in text columns, like GUIObjectCreator.getDefaultTextFieldWidth.
     */
    void setColumns(int columns);

    void setFont(Font font);

    void setMaximumSize(Dimension size);

    void setText(String text);
}
