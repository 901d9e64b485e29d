package com.melsanor.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

/**
 * A push button created through {@link GUIFactory#createButton()}.
 */
public interface CButton extends CAbstractButton {

    /**
     * Shows the text of the button rotated, written from bottom to top.
     */
    void setVertical();

    void addActionListener(ActionListener listener);

    void addMouseListener(MouseListener listener);

    Dimension getSize();

    void removeActionListener(ActionListener listener);

    void repaint();

    void requestFocus();

    /**
     * The command delivered with action events, which tells apart buttons that share one listener.
     */
    void setActionCommand(String command);

    void setFont(Font font);
}
