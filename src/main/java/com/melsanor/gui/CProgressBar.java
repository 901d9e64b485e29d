/*
 * Declares the progress bar built by the GUI factory: an integer value within settable bounds,
 * plus indeterminate mode, painted text and background color.
 */
package com.melsanor.gui;

import java.awt.Color;

/**
 * A progress bar created through {@link GUIFactory#createProgressBar()}.
 */
public interface CProgressBar extends CComponent {

    int getValue();

    void setValue(int value);

    void setMinimum(int minimum);

    void setMaximum(int maximum);

    void setIndeterminate(boolean indeterminate);

    void setStringPainted(boolean painted);

    void setBackground(Color color);

    void repaint();
}
