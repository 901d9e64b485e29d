package com.melsanor.view;

import java.awt.Graphics;

/**
 * Paints on top of a view once the page has been drawn.
 */
public interface ViewDecorator {

    /**
     * g already holds the drawn page, so painting lands on top of it.
     */
    public void paint(Graphics g);
}
