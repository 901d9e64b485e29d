package com.melsanor.markupbean;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/*
 *  PointListenerTool: tool associated with a PointListener
 */

public
interface
PointListenerTool extends KeyListener, MouseListener, MouseMotionListener
    {
    // Activates this tool.
    void activate();

    /**
     * Establish the PointListener that will receive data from this tool.
     * @param pl The PointListener to receive data
     */
    void setPointListener(PointListener pl);

    /**
     * Retrieve the PointListener associated with this tool.
     * @return The associated PointListener
     */
    PointListener getPointListener();
    
    // Deactivates this tool.
    void deactivate();
    // Returns true if this tool is active
    boolean isActive2();

    /**
     * @return true if the tool supplies the points of a measure itself, so the measure is created
     *         without asking the user for its settings
     */
    default boolean isStatic() {
        return false;
    }
    }
