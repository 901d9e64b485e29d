package com.melsanor.gui;

/**
 * A check box with a third, partly selected state.
 */
public interface CTriStateCheckBox extends CCheckBox {

    /**
     * Sets the state of the check box.
     * @param state The new state
     */
    void setState(int state);

    /**
     * @return The state of the check box
     */
    int getState();

    /**
     * Sets whether a click may also cycle to the third state.
     * @param enabled <code>true</code> to let the user select the third state
     */
    void setTriStateEditMode(boolean enabled);

    /**
     * @return <code>true</code> if the user may select the third state
     */
    boolean isTriStateEditMode();

    /**
     * Repaints the box so it shows the state returned by getState.
     */
    void repaint();
}
