/*
 * Holds one ray-pick result: the ray parameter, the intersection and snap points, face, polygon
 * and sub-entity ids, the owning VueEntity and a priority flag. Points are stored through new
 * PAN_CtlPoint(...) or setPoint rather than by keeping the caller's reference, and getters build
 * new points. isCompatibleWith orders two hits: a priority hit wins, and otherwise the smaller ray
 * parameter does.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Compatible;

public class RayHit implements Compatible {

    /**
     * Position of the hit along the ray; it is compared in isCompatibleWith when neither hit has
     * priority.
     */
    private double rayParameter = 0.0;
    private VueEntity ownerEntity = null;

    private int subEntityType = 0;
    private int subEntityId = 0;
    private int snapFaceId = 0;
    private int snapPolygonId = 0;

    private PAN_CtlPoint snapPoint = null;

    private PAN_CtlPoint rayIntersectionPoint = null;

    /**
     * Changed only through setPriority; it overrides the parameter ordering in isCompatibleWith.
     */
    private boolean priority = false;

    /**
     * The snap face id starts equal to the polygon id, and the longer constructor leaves that
     * pairing in place.
     */
    public RayHit(double rayParameter, PAN_CtlPoint rayIntersectionPoint, int snapPolygonId) {

        this.rayParameter = rayParameter;
        this.rayIntersectionPoint = (rayIntersectionPoint == null) ? null : new PAN_CtlPoint(rayIntersectionPoint);
        this.snapPolygonId = snapPolygonId;

        setSnapFaceId(getSnapPolygonId());
    }

    /**
     * Builds on the three-argument form, adding the sub-entity fields and a snap point.
     */
    public RayHit(double rayParameter, PAN_CtlPoint rayIntersectionPoint,
            int snapPolygonId, int subEntityId, int subEntityType, PAN_CtlPoint snapPoint) {

        this(rayParameter, rayIntersectionPoint, snapPolygonId);

        this.subEntityId = subEntityId;
        this.subEntityType = subEntityType;
        this.snapPoint = (snapPoint == null) ? null : new PAN_CtlPoint(snapPoint);
    }

    public double getRayParameter() {
        return rayParameter;
    }

    public void setRayParameter(double rayParameter) {
        this.rayParameter = rayParameter;
    }

    public VueEntity getOwnerEntity() {
        return ownerEntity;
    }

    public void setOwnerEntity(VueEntity relativeTo) {
        this.ownerEntity = relativeTo;
    }

    public int getSubEntityType() {
        return subEntityType;
    }

    public void setSubEntityType(int subEntityType) {
        this.subEntityType = subEntityType;
    }

    public int getSubEntityId() {
        return subEntityId;
    }

    public void setSubEntityId(int subEntityId) {
        this.subEntityId = subEntityId;
    }

    public int getSnapFaceId() {
        return snapFaceId;
    }

    public void setSnapFaceId(int snapFaceId) {
        this.snapFaceId = snapFaceId;
    }

    public int getSnapPolygonId() {
        return snapPolygonId;
    }

    public void setSnapPolygonId(int snapPolygonID) {
        this.snapPolygonId = snapPolygonID;
    }

    /**
     * Returns null without touching result when no snap point is set; otherwise fills result, or a
     * new point when result is null.
     */
    public PAN_CtlPoint copySnapPoint(PAN_CtlPoint result) {
        if (snapPoint == null) return null;

        if (result == null) result = new PAN_CtlPoint(snapPoint);
        else result.setPoint(snapPoint);
        return result;
    }

    // Answer a new copy of the snap point
    public PAN_CtlPoint getSnapPoint() {
        return copySnapPoint(null);
    }

    // "Set" method maintains a local copy
    public void setSnapPoint(PAN_CtlPoint point) {
        // Null clears the point; once a stored point exists it is reused and updated through
        // setPoint.
        if (point == null) {
            snapPoint = null;
        } else if (snapPoint == null) {
            snapPoint = new PAN_CtlPoint(point);
        } else {
            snapPoint.setPoint(point);
        }
    }

    /**
     * Follows the same contract as copySnapPoint, applied to the ray intersection point.
     */
    public PAN_CtlPoint copyRayIntersectionPoint(PAN_CtlPoint result) {
        if (rayIntersectionPoint == null) return null;

        if (result == null) result = new PAN_CtlPoint(rayIntersectionPoint);
        else result.setPoint(rayIntersectionPoint);
        return result;
    }

    // Answer a new copy of the ray intersection point
    public PAN_CtlPoint getRayIntersectionPoint() {
        return copyRayIntersectionPoint(null);
    }

    // "Set" method maintains a local copy
    public void setRayIntersectionPoint(PAN_CtlPoint point) {
        if (point == null) {
            rayIntersectionPoint = null;
        } else if (rayIntersectionPoint == null) {
            rayIntersectionPoint = new PAN_CtlPoint(point);
        } else {
            rayIntersectionPoint.setPoint(point);
        }
    }

    @Override
    public String toString() {
        return " Ray paramater : " + rayParameter +
                " Owner entity : " + ownerEntity +
                " Sub-entity type : " + subEntityType +
                " Sub-entity ID : " + subEntityId +
                " Snap face ID : " + snapFaceId +
                " Snap polygon ID : " + snapPolygonId +
                " Snap point : " + snapPoint +
                " Ray intersection point : " + rayIntersectionPoint;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public boolean isPriority() {
        return priority;
    }

    /**
     * Throws IllegalArgumentException for any argument that is not a RayHit. If neither hit has
     * priority, this hit is compatible when its parameter is less than or equal to the other's:
     * 2.0 against 3.5 gives true, and 3.5 against 2.0 gives false. Otherwise the answer is this
     * hit's own priority, so two priority hits are compatible both ways.
     */
    @Override
    public boolean isCompatibleWith(Compatible large) {
        if (!(large instanceof RayHit)) {
            throw new IllegalArgumentException(
                    "Source object is not a hit: " + large.toString());
        }
        RayHit rh = (RayHit) large;
        if (!this.priority && !rh.priority) {
            return getRayParameter() <= rh.getRayParameter();
        }
        return this.priority;
    }

}
