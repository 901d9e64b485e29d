package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.model.Layer;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws the content of a page layer (the raster image, display list or 3D model of a page or of
 * an overlay) onto a Graphics. The view renderer first calls renderModel for the page, then
 * passThrough to let the rendition draw on top of the finished page.
 */
public interface OverlayRendition {

    /**
     * Draws the layer.
     *
     * @return the draw status (TileRenderer.RESULT_*)
     */
    public int renderModel(Graphics g, RenderOptions options, Layer layer)
        throws InterruptedException;

    /**
     * Draws after the page has been drawn.
     *
     * @param code the draw status so far
     * @return the draw status
     */
    public int passThrough(Graphics g, RenderOptions options, Layer layer, int code)
        throws InterruptedException;

    /**
     * True when the rendition handles the mouse and keyboard itself.
     */
    public boolean isInteractive();

    public boolean isEnabled();

    /**
     * Tells whether a model event concerns the rendition; all events do unless it says otherwise.
     */
    public default boolean acceptsEvent(VueModelEvent event) {
        // By default every event concerns the rendition.
        return true;
    }

    /**
     * Sets the part of the component drawn on; a rendition that draws the whole page ignores it.
     */
    public default void setClipBounds(Rectangle bounds) {
    }

    /**
     * Tells the rendition the size of the component it draws on.
     */
    public default void setDeviceExtents(Rectangle extents) {
        // Forwarding lets a rendition that overrides only setClipBounds also get the device
        // extents.
        setClipBounds(extents);
    }

    /**
     * Attaches the rendition to the component it draws on; a rendition that draws only through
     * the Graphics it is given needs nothing.
     */
    public default void attachTo(Component component) {
    }

    /**
     * Detaches the rendition from its component.
     */
    public default void onDetach() {
    }

    /**
     * Releases the rendition when its page goes away.
     */
    public default void dispose() {
        // An override of dispose that does not call onDetach skips the detach.
        onDetach();
    }

    /**
     * True when the rendition leaves parts of the page undrawn, so the background must be filled
     * first; a rendition draws the whole page unless it says otherwise.
     */
    public default boolean isTransparent() {
        // False means the background is not filled before renderModel.
        return false;
    }
}
