package com.melsanor.vuebean;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Scrolls the view of a bean with the mouse wheel: each wheel notch moves the vertical scrollbar,
 * while it is shown, by its unit increment times the platform's scroll amount. The scrollbar then
 * pans the view as if the user had moved it.
 */
class DefaultWheelListener implements MouseWheelListener
{
    private final ScrollbarController scrollbars;

    /**
     * Creates the listener and registers it with the bean.
     */
    DefaultWheelListener(ScrollbarController scrollbars)
    {
        this.scrollbars = scrollbars;
        scrollbars.getVueBean().addMouseWheelListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent e)
    {
        final Component bar = scrollbars.getVueBean().getVerticalScrollbar();
        // Without a visible adjustable vertical bar the wheel does nothing.
        if (!(bar instanceof Adjustable) || !bar.isVisible())
            return;
        final Adjustable vertical = (Adjustable) bar;
        // Example: rotation 1, scroll amount 3 and unit increment 10 give 30; a negative rotation
        // scrolls up.
        final int delta = e.getWheelRotation() * e.getScrollAmount() * vertical.getUnitIncrement();
        // The largest value keeps the visible amount inside the maximum; the new value is clamped
        // between the minimum and this.
        final int max = vertical.getMaximum() - vertical.getVisibleAmount();
        vertical.setValue(Math.max(vertical.getMinimum(), Math.min(max, vertical.getValue() + delta)));
        // java.awt.Scrollbar's setValue sends no event: sent as a user's scroll sends it, so the view pans
        bar.dispatchEvent(new AdjustmentEvent(vertical, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, vertical.getValue()));
    }
}
