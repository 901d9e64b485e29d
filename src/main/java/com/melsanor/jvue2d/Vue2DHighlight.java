package com.melsanor.jvue2d;

import com.melsanor.core.Vec2DShowEntity;

import java.awt.Color;
import java.util.Enumeration;

/**
 * The highlighted entities of a 2D model, with the highlight mode and colour.
 */
public interface Vue2DHighlight {

    /**
     * Replaces the highlighted entities (null removes all) with the current mode and colour.
     */
    public void set(Vue2DEntity[] entities);

    /**
     * The mode and colour apply only to these entities; set uses the current ones.
     */
    public void add(Vue2DEntity[] entities, int mode, Color color);

    public void add(Vue2DEntity entity, int mode, Color color);

    /**
     * Entities that are not highlighted are ignored.
     */
    public void remove(Vue2DEntity[] entities);

    public void remove(Vue2DEntity entity);

    /**
     * Returns the highlight of an entity, or null when it is not highlighted.
     */
    public Vec2DShowEntity getHighlight(Vue2DEntity entity);

    /**
     * Returns the highlighted entities (Vue2DEntity).
     */
    public Enumeration getHighlightedEntities();

    /**
     * Returns the highlights (Vec2DShowEntity).
     */
    public Enumeration getHighlights();

    /**
     * Together with setColor, this affects later calls to set, not highlights already added.
     */
    public void setMode(int mode);

    /**
     * Sets how far the entities not highlighted are dimmed (0 none, 1 fully).
     */
    public void setUnselectedDimLevel(double level);

    public void setColor(Color color);
}
