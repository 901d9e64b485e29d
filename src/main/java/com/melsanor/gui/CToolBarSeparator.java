package com.melsanor.gui;

/**
 * A separator for a {@link CToolBar}, created through {@link GUIFactory#createToolBarSeparator()}.
 */
public interface CToolBarSeparator {
}
