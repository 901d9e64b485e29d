package com.melsanor.gui.border;

/**
 * An etched line border.
 */
public interface CEtchedBorder extends CBorder {
}
