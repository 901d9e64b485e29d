package com.melsanor.meta;

import com.melsanor.graphics2d.CRenderingHints;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * How a metafile is played: colours, quality settings and the task that may pause or stop the
 * playing. Values not set keep their defaults: no forced colours, no grey scale, no anti-aliasing,
 * text anti-aliasing left as the graphics has it, the aspect ratio kept.
 */
public class PlayOptions {

    private Color foreground = null;
    private Color background = null;
    private Pausable pausable = null;
    private boolean loadSync = false;
    private boolean flipped = false;
    private ImageObserver imageObserver = null;
    private Object owner = null;
    private Image image = null;
    /**
     * Caching is on unless switched off.
     */
    private boolean caching = true;
    private boolean scaled = false;
    private boolean filled = false;

    private boolean imageAntiAliasing = false;
    private boolean antiAliasing = false;
    /**
     * True by default, leaving the graphics' text anti-aliasing as it is.
     */
    private boolean keepTextAntialiasing = true;
    /**
     * Default rendering mode until set.
     */
    private int renderingMode = CRenderingHints.RENDER_DEFAULT;
    private boolean grayscale = false;
    private boolean forceToBlack = false;
    /**
     * The aspect ratio is kept by default.
     */
    private boolean keepAspectRatio = true;
    private boolean invertColors = false;
    /**
     * Null means the picture is drawn at the size of the view.
     */
    private Dimension pictureSize = null;

    /**
     * All defaults come from the field initializers.
     */
    public PlayOptions() {
    }

    /**
     * Sets the colour that replaces the colours of the picture, or null to keep them.
     */
    public void setForeground(Color color) {
        foreground = color;
    }

    public Color getForegroundColor() {
        return foreground;
    }

    /**
     * Sets the colour the picture is drawn on.
     */
    public void setBackground(Color color) {
        background = color;
    }

    public Color getBackgroundColor() {
        return background;
    }

    /**
     * Sets the task that loads the picture; playing checks it to pause or stop.
     */
    public void setLoader(Pausable loader) {
        // setLoader and setRenderer set the same task; the later call replaces the earlier one.
        pausable = loader;
    }

    /**
     * Sets the task that renders the picture; playing checks it to pause or stop.
     */
    public void setRenderer(Pausable renderer) {
        pausable = renderer;
    }

    public Pausable getPausable() {
        return pausable;
    }

    public void setLoadSync(boolean sync) {
        loadSync = sync;
    }


    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }


    public void setImageObserver(ImageObserver observer) {
        imageObserver = observer;
    }


    public void setOwner(Object owner) {
        this.owner = owner;
    }


    public void setImage(Image image) {
        this.image = image;
    }


    public void setCaching(boolean caching) {
        this.caching = caching;
    }


    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }


    public void setFilled(boolean filled) {
        this.filled = filled;
    }


    public boolean isImageAntiAliasing() {
        return imageAntiAliasing;
    }

    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    /**
     * Returns whether shapes are drawn anti-aliased.
     */
    public boolean getAntiAliasingOption() {
        // Same value as isAntiAliasing.
        return antiAliasing;
    }

    /**
     * True to leave the text anti-aliasing of the graphics as it is; false to switch it off.
     */
    public boolean keepTextAntialiasing() {
        return keepTextAntialiasing;
    }

    /**
     * Returns the rendering hint (CRenderingHints.RENDER_*) of the EMF player.
     */
    public int getRenderingMode() {
        return renderingMode;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public boolean isGreyScale() {
        // Same flag as isGrayscale and useImageColorOption; one grey scale setting drives all
        // three.
        return grayscale;
    }

    /**
     * True when images are drawn with the grey image colour option.
     */
    public boolean useImageColorOption() {
        return grayscale;
    }

    /**
     * True when the foreground colour replaces white as well, instead of white becoming
     * transparent.
     */
    public boolean isForceToBlack() {
        return forceToBlack;
    }

    /**
     * Sets whether the foreground colour replaces white as well (see isForceToBlack).
     */
    public void setForceToBlack(boolean force) {
        // Decides only what happens to white; the replacing colour is the foreground.
        forceToBlack = force;
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    /**
     * Sets whether the picture keeps its aspect ratio when fitted to the destination.
     */
    public void setKeepAspectRatio(boolean keep) {
        keepAspectRatio = keep;
    }

    /**
     * True when colours equal to the background are drawn inverted, to stay visible.
     */
    public boolean isInvertColors() {
        return invertColors;
    }

    /**
     * Returns the size the picture is drawn at, or null for the size of the view.
     */
    public Dimension getPictureSize() {
        return pictureSize;
    }
}
