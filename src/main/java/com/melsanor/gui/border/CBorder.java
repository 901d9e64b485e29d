package com.melsanor.gui.border;

/**
 * A border of a GUI object, created through {@link com.melsanor.gui.GUIFactory}.
 */
public interface CBorder {
}
