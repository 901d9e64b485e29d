package com.melsanor.jvue2d;

/**
 * The selected entities of a 2D model and the snap settings used to pick them.
 */
public interface Vue2DSelector {

    /**
     * The number of entities in the selection that get returns.
     */
    public int count();

    /**
     * Replaces the selection; state is handed to the selection listeners.
     */
    public void set(Vue2DEntity[] entities, Object state);

    public Vue2DEntity[] get();

    /**
     * Sets the pick radius in pixels.
     */
    public void setSnapRadius(int radius);

    /**
     * The pick radius in pixels, as given to setSnapRadius.
     */
    public int getSnapRadius();

    /**
     * Sets the largest number of entities one pick returns.
     */
    public void setSnapLimit(int limit);

    public int getSnapLimit();
}
