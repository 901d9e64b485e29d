package com.melsanor.util;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

/** A Renderable has Render operations in the usual three levels (background, foreground,
    and overlay. */
public interface Renderable {
    /**
     * Draws the background level, the first of the three levels.
     */
    public void render(Graphics g);
    public void renderOverlay(Graphics g);
    public void renderForeground(Graphics g); 
    
    /** Returns the render options of this object.
     */
    public RenderOptions getRenderOptions2();
}
