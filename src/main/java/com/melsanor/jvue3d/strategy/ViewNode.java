package com.melsanor.jvue3d.strategy;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.VueEntity;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Node element used in organizing <code>VueEntity</code> objects within a particular view. Used by rendering strategies
 * to sort and prioritze elements.
 */
public class ViewNode {

    static final byte STATE_HIDDEN = 0;

    static final byte STATE_VISIBLE = 1;

    /** Defines a function as being only potentially on the screen */
    static final byte STATE_PENDING = 2;

    /**
     * Upper bound for levelCount.
     */
    private static final int MAX_PRIORITY_LEVELS = 5;

    /** <code>VueEntity</code> association */
    private VueEntity entity = null;

    /** <code>GeomSurface</code> association */
    private GeomSurface primitiveGeometry = null;

    /** parent node */
    private ViewNode parent = null;

    /** <code>List</code> of children */
    private ArrayList children = null;

    /** infromation about element's visibility */
    private byte state;

    private Color color;

    /** priority level used for several strategies */
    private int priorityLevel;

    private int lodLevel;

    /** last computed projected area of node in the client area */
    private double projectedArea;

    private int targetLevel;

    private int levelCount;

    /** Array of levels loaded, of size levelCount */
    private int[] levelIndices;

    private boolean dirty;

    private boolean culled;

    private long lastUpdateTime = System.currentTimeMillis();

    private PAN_CtlRange bounds = null;

    private PAN_CtlRange screenRange = null;

    private boolean flagged = false;

    /**
     * Creates a <code>ViewNode</code> object with the given parent and entity.
     * 
     * @param parent the parent ViewNode object (if any)
     * @param entity the <code>VueEntity</code> object the ViewNode should be based upon
     */
    public ViewNode(final ViewNode parent, final VueEntity entity) {
        this.parent = parent;
        this.entity = entity;
        if (this.entity != null) {
            GeometryEntity geometry = this.entity.getGeometry();
            primitiveGeometry = (geometry instanceof GeomSurface ? (GeomSurface) geometry : null);
        }
        resetState();
    }

    /**
     * Resets node state
     */
    void resetState() {
        dirty = false;
        // A fresh or reset node starts visible with a large projected area, 100000.0. It therefore
        // ranks high until a strategy recomputes it.
        projectedArea = 100000.0;
        state = STATE_VISIBLE;
        targetLevel = -1;
        levelCount = 1;
        levelIndices = null;
        lodLevel = 0;
        priorityLevel = 0;
    }

    /**
     * Gets the parent ViewNode of this ViewNode
     * 
     * @return the parent ViewNode of this ViewNode
     */
    public ViewNode getParent() {
        return parent;
    }

    /**
     * Gets the number of children of this ViewNode
     * 
     * @return the number of children of this ViewNode
     */
    public int getChildCount() {
        return (children == null ? 0 : children.size());
    }

    /**
     * Gets an iterator over the children of this node
     * 
     * @return an iterator over the children of this node
     */
    public NodeIterator getChildIterator() {
        return new ChildIterator(children);
    }

    /**
     * Adds a ViewNode as a child of this ViewNode
     * 
     * @param newChild the ViewNode to be added as a child of this ViewNode
     */
    public boolean addChild(final ViewNode newChild) {
        // The children list is created lazily on the first add. Duplicates are not checked, so
        // adding the same node twice lists it twice.
        ensureChildCapacity(1);
        children.add(newChild);
        return true;
    }

    /**
     * Ensure that, as a collection of children, this ViewNode has the given capacity
     * 
     * @param length the minimum capacity this ViewNode is expected to have as a collection of children
     */
    public void ensureChildCapacity(final int length) {
        if (children == null) {
            children = new ArrayList(length);
        } else {
            // For an existing list, ensureCapacity is given the raw length, not size plus length.
            children.ensureCapacity(length);
        }
    }

    /**
     * Removes a child of this ViewNode
     * 
     * @param oldChild the child to be removed
     */
    public boolean removeChild(final ViewNode oldChild) {
        // Returns false when there are no children, and removes only the first matching
        // occurrence.
        return children != null && children.remove(oldChild);
    }

    /**
     * Gets the VueEntity object associated with this ViewNode
     * 
     * @return the VueEntity object associated with this ViewNode
     */
    public VueEntity getEntity() {
        return entity;
    }

    /**
     * Indicates if this node's state is visible
     * 
     * @return boolean TRUE if this node is visible
     */
    public boolean isVisible() {
        return (state == STATE_VISIBLE);
    }

    /**
     * Indicates if this node's state is hidden
     * 
     * @return TRUE if this node is hidden
     */
    public boolean isHidden() {
        return (state == STATE_HIDDEN);
    }

    /**
     * Sets the state of this ViewNode. Available states are STATE_HIDDEN, STATE_VISIBLE, and STATE_PENDING.
     * 
     * @param state STATE_HIDDEN, STATE_VISIBLE or STATE_PENDING
     */
    void setState(final int state) {
        this.state = (byte) state;
    }

    /**
     * Gets the current state of this ViewNode
     * 
     * @return the current state of this ViewNode
     */
    int getState() {
        return state;
    }

    /**
     * Sets the color of this ViewNode
     * 
     * @param color the desired Color of this ViewNode
     */
    void setColor(final Color color) {
        this.color = color;
    }

    /**
     * Gets the Color of this ViewNode
     * 
     * @return the Color of this ViewNode
     */
    public Color getColor() {
        return color;
    }

    /**
     * Gets whether or not this ViewNode is dirty
     * 
     * @return true if this ViewNode is dirty, false otherwise
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets this ViewNode to not be dirty and zeroes its bounds
     */
    public void clearDirty() {
        // Zeroes the bounds in place, so the radius becomes 0 and strategies fall back to entity
        // bounds. Ranges already returned by getBounds see the change.
        dirty = false;
        if (bounds != null) {
            bounds.min.setPoint(0.0, 0.0, 0.0);
            bounds.max.setPoint(0.0, 0.0, 0.0);
        }
    }

    /**
     * Sets this ViewNode to be dirty
     */
    public void setDirty() {
        dirty = true;
    }

    /**
     * Sets the projected area of this ViewNode
     * 
     * @param area the desired projected area of this ViewNode
     */
    public void setProjectedArea(final double area) {
        this.projectedArea = area;
    }

    /**
     * Gets the projected area of this ViewNode
     * 
     * @return the projected area of this ViewNode
     */
    public double getProjectedArea() {
        return projectedArea;
    }

    /**
     * Sets the priority level of this ViewNode
     * 
     * @param priority the desired priority level of this ViewNode
     */
    public void setPriorityLevel(final int priority) {
        this.priorityLevel = priority;
    }

    /**
     * Gets the priority level of this ViewNode
     * 
     * @return the priority level of this ViewNode
     */
    public int getPriorityLevel() {
        return priorityLevel;
    }

    /**
     * Gets the LOD level of this ViewNode
     * 
     * @return the LOD level of this ViewNode
     */
    public int getLodLevel() {
        return lodLevel;
    }

    /**
     * Sets the LOD level of this ViewNode
     * 
     * @param level the desired LOD level
     */
    public void setLodLevel(final int level) {
        this.lodLevel = level;
    }

    /**
     * Gets the resolved level for this ViewNode.
     * 
     * @return the resolved level for this ViewNode
     */
    public int getResolvedLevel() {
        GeomCounts counts = getGeometryShape();
        if (counts == null) {
            GeometryEntity geometry = getGeometry();
            // Nodes without geometry, or with selectable geometry, resolve to level 0.
            if (geometry == null || geometry.isSelectable()) {
                return 0;
            }
            return (primitiveGeometry != null ? primitiveGeometry.getCountA() : geometry.getLevel());
        }
        return counts.getCountA();
    }

    /**
     * Gets the current maximum level allowed for this ViewNode
     * 
     * @return the current maximum level allowed for this ViewNode
     */
    public int getMaxLevel() {
        GeomCounts counts = getGeometryShape();
        if (counts != null) {
            return counts.getPointCount();
        }
        GeometryEntity geometry = getGeometry();
        if (geometry == null || geometry.isSelectable()) {
            return 0;
        }
        return (primitiveGeometry != null ? primitiveGeometry.getCountA() : geometry.getLevel());
    }

    /**
     * Gets the minimum level allowed for this ViewNode
     * 
     * @return the minimum level allowed for this ViewNode
     */
    public int getMinLevel() {
        GeomCounts counts = getGeometryShape();
        if (counts != null) {
            return counts.getMinPolygonCount();
        }
        if (primitiveGeometry != null) {
            return primitiveGeometry.getCountA();
        }
        GeometryEntity geometry = getGeometry();
        return (geometry == null ? 0 : geometry.getLevel());
    }

    /**
     * Gets the default level allowed for this ViewNode
     * 
     * @return the default level allowed for this ViewNode
     */
    public int getDefaultLevel() {
        GeomCounts counts = getGeometryShape();
        if (counts != null) {
            return counts.getFaceCount();
        }
        if (primitiveGeometry != null) {
            return primitiveGeometry.getCountA();
        }
        GeometryEntity geometry = getGeometry();
        return (geometry == null ? 0 : geometry.getLevel());
    }

    public int getTargetLevel() {
        return targetLevel;
    }

    void setTargetLevel(final int targetLevel) {
        this.targetLevel = targetLevel;
    }

    /**
     * Gets the level count for this ViewNode.
     * 
     * @return the level count for this ViewNode
     */
    public int getLevelCount() {
        return levelCount;
    }

    /**
     * Sets the level count for this ViewNode. The count is clamped between 1 and MAX_PRIORITY_LEVELS. A new array is
     * created and the existing values are copied over; new entries are set to -1.
     * 
     * @param nLevels the desired level count for this ViewNode
     */
    void setLevelCount(final int nLevels) {
        // Clamped to 1..5. Example: 9 gives 5 and 0 gives 1. Existing entries are kept up to the
        // new length and extra slots are filled with -1.
        levelCount = Math.min(Math.max(nLevels, 1), MAX_PRIORITY_LEVELS);
        int[] levels = new int[levelCount];
        int oldCount = (levelIndices != null ? levelIndices.length : 0);
        for (int i = 0; i < levelCount; i++) {
            levels[i] = (i < oldCount ? levelIndices[i] : -1);
        }
        levelIndices = levels;
    }

    /**
     * Get level at the given indice
     * 
     * @return the level
     */
    public int getLevelAt(final int indice) {
        // Indices are 1-based. An index equal to length + 1 passes this check and reads past the
        // end of the array.
        if (levelIndices == null || indice > levelIndices.length || indice < 1) {
            return -1;
        }
        return levelIndices[indice - 1];
    }

    /**
     * Set level at the given indice
     * 
     * @param level the desired level
     */
    void setLevelAt(final int indice, final int level) {
        // Uses the same 1-based check as getLevelAt. An out-of-range index is ignored.
        if (levelIndices == null || indice > levelIndices.length || indice < 1) {
            return;
        }
        levelIndices[indice - 1] = level;
    }

    /**
     * Gets the GeometryEntity associated with this ViewNode
     * 
     * @return the GeometryEntity associated with this ViewNode
     */
    public GeometryEntity getGeometry() {
        return (entity != null ? entity.getGeometry() : null);
    }

    /**
     * Gets the GeomSurface associated with this ViewNode
     * 
     * @return the GeomSurface associated with this ViewNode
     */
    public GeomSurface getPrimitiveGeometry() {
        return primitiveGeometry;
    }

    /**
     * Gets the GeomCounts associated with this ViewNode
     * 
     * @return the GeomCounts associated with this ViewNode
     */
    public GeomCounts getGeometryShape() {
        return (primitiveGeometry != null ? primitiveGeometry.getCounts() : null);
    }

    // 
    // PERFORMANCE-RELATED METHODS
    //

    /**
     * Set whether or not this ViewNode is culled
     * 
     * @param newValue true if this ViewNode is culled, false otherwise
     */
    void setCulled(final boolean newValue) {
        culled = newValue;
    }

    /**
     * Gets whether or not this ViewNode is culled
     * 
     * @return true if this ViewNode is culled, false otherwise
     */
    boolean isCulled() {
        return culled;
    }

    /**
     * Gets the last update time for this ViewNode
     * 
     * @return the last update time for this ViewNode
     */
    long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Sets the last updated time to the current time
     */
    void touchUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Gets the bounding range of this ViewNode
     * 
     * @return the bounding range of this ViewNode
     */
    PAN_CtlRange getBounds() {
        // Created lazily and returned by reference, so callers that modify it change the node's
        // own bounds.
        if (bounds == null) {
            bounds = new PAN_CtlRange();
        }
        return bounds;
    }

    /**
     * Set flagged based on the given boolean
     * @param newFlag telling whether the flag should be raised or not
     */
    void setFlagged(final boolean newFlag) {
        this.flagged = newFlag;
    }

    /**
     * Gets whether or not this ViewNode is flagged
     */
    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Sets the current screen bounds of this ViewNode to the given PAN_CtlRange
     * 
     * @param newValue the screen bounds of this ViewNode
     */
    void setScreenRange(final PAN_CtlRange newValue) {
        // Copies the value in rather than keeping the caller's object; null clears it.
        if (newValue == null) {
            screenRange = null;
        } else if (screenRange == null) {
            screenRange = new PAN_CtlRange(newValue);
        } else {
            screenRange.setRange(newValue);
        }
    }

    /**
     * Copies the screen bounds of this ViewNode into the given range, or a new one if range is null.
     * 
     * @return the screen bounds of this ViewNode
     */
    public PAN_CtlRange getScreenRange(PAN_CtlRange range) {
        // Returns null when no screen range has been set, even if a range is passed in.
        if (screenRange == null) {
            return null;
        }
        if (range == null) {
            range = new PAN_CtlRange(screenRange);
        } else {
            range.setRange(screenRange);
        }
        return range;
    }

    /**
     * Gets the radius of this View Node
     * 
     * @return the radius of this View Node
     */
    double getBoundingRadius() {
        return (screenRange == null ? 0.0 : screenRange.getRadius());
    }

    /**
     * Gets the minimium Z depth of this View Node
     * 
     * @return the minimium Z depth of this View Node
     */
    double getMinDepth() {
        return (screenRange == null ? 0.0 : screenRange.getMinZ());
    }

    // 
    // ITERATOR TYPES
    //

    private static class ChildIterator implements NodeIterator {

        private final List list;

        private int index = 0;

        private ChildIterator(final List list) {
            this.list = list;
        }

        @Override
        public boolean hasNext() {
            return (list != null && index < list.size());
        }

        @Override
        public ViewNode next() {
            if (hasNext()) {
                ViewNode result = (ViewNode) list.get(index);
                index++;
                return result;
            }
            throw new NoSuchElementException("View node iterator");
        }
    }
}
