package com.melsanor.gui;

/**
 * A timer firing action events, created through
 * {@link GUIFactory#createTimer(int, java.awt.event.ActionListener)}.
 */
public interface CTimer {

    /**
     * Starts the timer again, so the delay counts from this call.
     */
    void restart();

    void setDelay(int delay);

    void setRepeats(boolean repeats);

    void stop();
}
