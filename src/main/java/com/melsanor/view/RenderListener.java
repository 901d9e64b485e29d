package com.melsanor.view;

/**
 * Told when a 3D page has been rendered, to draw on top of it (manipulators, labels).
 */
public interface RenderListener {

    /**
     * Whatever is drawn here lies over the rendered 3D page.
     */
    public void afterRender();
}
