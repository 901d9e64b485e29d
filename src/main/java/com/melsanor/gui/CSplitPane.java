package com.melsanor.gui;

import com.melsanor.gui.border.CBorder;

/**
 * Two components side by side with a movable divider, created through
 * {@link GUIFactory#createSplitPane(int, CComponent, CComponent)}.
 */
public interface CSplitPane extends CComponent {

    /**
     * Sets the border of the divider.
     * @param border The border
     */
    void setDividerBorder(CBorder border);

    int getDividerLocation();

    int getDividerSize();

    int getHeight();

    void resetToPreferredSizes();

    /**
     * proportion runs from 0.0 to 1.0. For example, 0.25 puts the divider a quarter of the way
     * along.
     */
    void setDividerLocation(double proportion);

    void setDividerSize(int size);

    void setOneTouchExpandable(boolean expandable);

    /**
     * The share of extra space the first component gets: 0 gives it all to the second, 1 gives it
     * all to the first.
     */
    void setResizeWeight(double weight);
}
