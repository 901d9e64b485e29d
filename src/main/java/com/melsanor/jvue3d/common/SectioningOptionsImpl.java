/*
 * Holds the settings of a sectioning plane: the entities to cut, an origin point, a normal point
 * and display flags. The point getters fill a caller-supplied point through setPoint, or construct
 * a new point from the stored one when given null. The setters do the same with the stored field.
 * equals compares every setting except the entities, while hasSameEntities compares the entity
 * arrays by reference.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;

import java.util.Objects;

class SectioningOptionsImpl implements SectioningOptions {
    private VueEntity[] entities = null;
    private PAN_CtlPoint planeOrigin = null;
    private PAN_CtlPoint planeNormal = null;
    /**
     * Defaults: front, back and section creation on; edges, plane, shaded section and sectioning
     * itself off.
     */
    private boolean showFront = true;
    private boolean showBack = true;
    private boolean showEdges = false;
    private boolean enabled = false;
    private boolean createSection = true;
    private boolean showPlane = false;
    private boolean showShadedSection = false;

    SectioningOptionsImpl() {

    }

    /**
     * A null source keeps the defaults. Points are taken through the source's getters with a null
     * argument, and a null point leaves the field null.
     */
    SectioningOptionsImpl(SectioningOptions options) {
        if (options != null) {
            this.entities = options.getEntities();
            if (options.getPlaneOrigin(null) != null)
                this.planeOrigin = options.getPlaneOrigin(null);
            if (options.getPlaneNormal(null) != null)
                this.planeNormal = options.getPlaneNormal(null);
            this.showFront = options.getOptionShowFront();
            this.showBack = options.getOptionShowBack();
            this.showEdges = options.getOptionShowEdges();
            this.createSection = options.getOptionCreateSection();
            this.enabled = options.isEnabled();
            this.showPlane = options.getOptionShowPlane();
            this.showShadedSection = options.getOptionShowShadedSection();
        }
    }

    /**
     * Get the entities that are to be used in the sectioning.
     */
    @Override
    public VueEntity[] getEntities() {
        return entities;
    }

    void setEntities(VueEntity[] newEntities) {
        entities = newEntities;
    }

    @Override
    public void enable(boolean newValue) {
        enabled = newValue;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns null when no origin is stored, whatever point was passed in. Otherwise it fills the
     * given point, or returns a new one built from the stored origin when given null.
     */
    @Override
    public PAN_CtlPoint getPlaneOrigin(PAN_CtlPoint planeOriginPoint) {
        // check if planeOrigin is null
        if (planeOrigin == null)
            planeOriginPoint = null;
        else if (planeOriginPoint == null)
            planeOriginPoint = new PAN_CtlPoint(planeOrigin);
        else
            planeOriginPoint.setPoint(planeOrigin);
        return planeOriginPoint;
    }

    /**
     * null clears the origin; the first non-null value creates the stored point, and later values
     * update it through setPoint.
     */
    @Override
    public void setPlaneOrigin(PAN_CtlPoint newPlaneOrigin) {
        // get a new memory object if we have not created one yet
        if (newPlaneOrigin == null)
            planeOrigin = null;
        else if (planeOrigin == null)
            planeOrigin = new PAN_CtlPoint(newPlaneOrigin);
        else
            planeOrigin.setPoint(newPlaneOrigin);
    }

    /**
     * Same contract as getPlaneOrigin, applied to the stored normal.
     */
    @Override
    public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint planeNormalPoint) {
        // check if planeNormal is null
        if (planeNormal == null)
            planeNormalPoint = null;
        else if (planeNormalPoint == null)
            planeNormalPoint = new PAN_CtlPoint(planeNormal);
        else
            planeNormalPoint.setPoint(this.planeNormal);
        return planeNormalPoint;
    }

    /***Sets the plane normal of the sectioning plane. This method always normalizes the
     * normal vector before assigning it to the Plane Normal field of the sectioning plane.
     */
    @Override
    public void setPlaneNormal(PAN_CtlPoint newPlaneNormal) {
        // check for null
        if (newPlaneNormal == null)
            planeNormal = null;
        else {
            if (planeNormal == null) {
                planeNormal = new PAN_CtlPoint(newPlaneNormal);
            } else
                planeNormal.setPoint(newPlaneNormal);
            // The field is replaced by normalize's return value rather than updated in place.
            planeNormal = planeNormal.normalize();
        }
    }

    @Override
    public boolean getOptionShowFront() {
        return showFront;
    }

    @Override
    public void setOptionShowFront(boolean newValue) {
        showFront = newValue;
    }

    @Override
    public boolean getOptionShowBack() {
        return showBack;
    }

    @Override
    public void setOptionShowBack(boolean newValue) {
        showBack = newValue;
    }

    @Override
    public boolean getOptionShowEdges() {
        return showEdges;
    }

    @Override
    public void setOptionShowEdges(boolean newValue) {
        showEdges = newValue;
    }

    @Override
    public boolean getOptionCreateSection() {
        return createSection;
    }

    /***Sets the Create Section option value.
     */
    @Override
    public void setOptionCreateSection(boolean newValue) {
        createSection = newValue;
    }

    /**
     * Delegates to sameOptions only for another SectioningOptionsImpl; an object of any other type
     * is unequal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // now determine if they are the same
        if (obj instanceof SectioningOptionsImpl) {
            SectioningOptionsImpl other = (SectioningOptionsImpl) obj;
            return sameOptions(other);
        }
        return false;
    }

    /**
     * Points are compared with Objects.equals, so two null points match, and otherwise
     * PAN_CtlPoint's equals decides. Every display flag and the enabled state must also match.
     */
    public boolean sameOptions(SectioningOptionsImpl secOptions) {
        if (secOptions == null)
            return false;
        // the entities are not compared here
        if (!Objects.equals(this.planeOrigin, secOptions.planeOrigin)) return false;
        if (!Objects.equals(this.planeNormal, secOptions.planeNormal)) return false;
        if (showFront != secOptions.showFront) return false;
        if (showBack != secOptions.showBack) return false;
        if (showEdges != secOptions.showEdges) return false;

        if (enabled != secOptions.enabled) return false;
        if (createSection != secOptions.createSection) return false;
        if (this.showPlane != secOptions.showPlane) return false;
        if (this.showShadedSection != secOptions.showShadedSection) return false;

        // made it this far...everything matches
        return true;
    }

    /**
     * True when both arrays are null, or when they have equal length and each entity of the
     * other's array appears, by reference, in this one. It stops at the first missing entity.
     * Duplicates are not counted: checking a secOp holding [a, a] against this holding [a, b]
     * gives true.
     */
    boolean hasSameEntities(SectioningOptionsImpl secOp) {
        // check for null first
        if (secOp == null)
            return false;
        boolean foundEntity, start;
        start = true;
        VueEntity[] localEntities = getEntities();

        // make sure lengths are the same
        VueEntity[] setEntities = secOp.getEntities();
        if (setEntities == null || localEntities == null)
            return setEntities == localEntities;
        if (setEntities.length != localEntities.length)
            return false;
        // check each one, compared by identity
        for (int i = 0; i < setEntities.length; i++) {
            foundEntity = false;
            VueEntity tempEntity = setEntities[i];
            for (int j = 0; j < localEntities.length; j++) {
                if (tempEntity == localEntities[j])
                    foundEntity = true;
            }
            if (!foundEntity)
                start = false;
            else
                foundEntity = false;
            if (start != true)
                break;
        }
        return start;
    }

    @Override
    public boolean getOptionShowPlane() {
        return showPlane;
    }

    @Override
    public void setOptionShowPlane(boolean newValue) {
        this.showPlane = newValue;
    }

    @Override
    public boolean getOptionShowShadedSection() {
        return showShadedSection;
    }

    @Override
    public void setOptionShowShadedSection(boolean newValue) {
        showShadedSection = newValue;
    }
}
