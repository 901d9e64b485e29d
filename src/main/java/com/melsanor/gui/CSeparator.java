package com.melsanor.gui;

/**
 * A separator line created through {@link GUIFactory#createSeparator()}.
 */
public interface CSeparator extends CComponent {
}
