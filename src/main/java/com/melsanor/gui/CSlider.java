package com.melsanor.gui;

/**
 * A slider with an integer or a real valued range, created through {@link GUIFactory#createSlider()}.
 */
public interface CSlider extends CComponent {

    /**
     * Adds a listener told when the value changes.
     * @param listener The listener
     */
    void addChangeListener(CChangeListener listener);

    /**
     * Sets an integer range.
     * @param min The minimum
     * @param max The maximum
     */
    void setIntRange(int min, int max);

    /**
     * Sets a real valued range.
     * @param min The minimum
     * @param max The maximum
     */
    void setRealRange(double min, double max);

    /**
     * Use the int or real pair that matches the range last set.
     */
    void setIntValue(int value);

    int getIntValue();

    void setRealValue(double value);

    double getRealValue();

    /**
     * true while the user is still dragging. Listeners can wait for false so they act only once.
     */
    boolean getValueIsAdjusting();

    void setMajorTickSpacing(int spacing);

    void setPaintTicks(boolean paint);

    void setSnapToTicks(boolean snap);
}
