package com.melsanor.gui;

import java.util.Date;

/**
 * A calendar popup to pick a date, created through
 * {@link GUIFactory#createDateChooser(java.awt.Component)}.
 */
public interface CDateChooser extends CComponent {

    /**
     * @return The chosen date
     */
    Date getDate();

    /**
     * Sets the chosen date and shows its month.
     * @param date The date
     */
    void setDate(Date date);

    /**
     * Sets the date shown when no date has been chosen.
     * @param date The date
     */
    void setStartDate(Date date);

    /**
     * Sets the listener told when a date is picked; the event source is this chooser.
     * @param listener The listener
     */
    void setChangeListener(CChangeListener listener);

    /**
     * Shows the calendar popup.
     * @param x The x position relative to the component given at creation
     * @param y The y position relative to the component given at creation
     */
    void showPopup(int x, int y);
}
