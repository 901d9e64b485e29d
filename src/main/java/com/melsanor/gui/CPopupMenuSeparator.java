package com.melsanor.gui;

/**
 * A separator line for a {@link CPopupMenu} or {@link CButtonMenu}.
 */
public interface CPopupMenuSeparator {
}
