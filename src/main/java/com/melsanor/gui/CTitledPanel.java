package com.melsanor.gui;

import java.awt.Component;
import java.awt.Dimension;

/**
 * A panel with a title bar above its content, created through
 * {@link GUIFactory#createTitledPanel(String)}.
 */
public interface CTitledPanel extends CPanel {

    /**
     * Sets the component shown below the title bar.
     * @param content The content
     */
    void setContent(Component content);

    /**
     * Sets the preferred size of the content.
     * @param size The preferred size
     */
    void setContentPreferredSize(Dimension size);

    /**
     * Sets the text of the title bar.
     * @param title The title
     */
    void setTitle(String title);
}
