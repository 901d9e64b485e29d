package com.melsanor.gui;

/**
 * A scroll pane holding a text area, created through {@link GUIFactory#createTextScrollPane()}.
 */
public interface CTextScrollPane extends CScrollPane {

    /**
     * @return The scrolled text area
     */
    CTextArea getTextArea();
}
