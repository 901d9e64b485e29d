package com.melsanor.gui.border;

/**
 * A raised or lowered bevel border.
 */
public interface CBevelBorder extends CBorder {
}
