package com.melsanor.gui;

/**
 * A window showing a component above others, created through
 * {@link GUIFactory#createPopup(java.awt.Component, java.awt.Component, int, int)}.
 */
public interface CPopup {

    /**
     * Content and position are fixed when the popup is created. This call only shows it.
     */
    void show();

    void hide();
}
