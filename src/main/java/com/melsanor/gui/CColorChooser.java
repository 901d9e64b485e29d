package com.melsanor.gui;

import java.awt.Color;

/**
 * A color chooser created through {@link GUIFactory#createColorChooser()}.
 */
public interface CColorChooser extends CComponent {

    Color getColor();

    void setColor(Color color);

    /**
     * Takes a packed RGB int instead of a Color object.
     */
    void setColor(int rgb);
}
