package com.melsanor.gui;

/**
 * An icon painted from an image, created through {@link GUIFactory#createImageIcon(java.net.URL)}.
 */
public interface CImageIcon extends CIcon {
}
