/*
 * Classifies a world-space point against the active camera's clip plane and against the visible
 * model geometry, finding the model through the frame's active view on every call. isInFront uses
 * the plane's signed relative position. isBehind ray-traces at the point's client position and
 * compares the camera-space depth of the first hit with that of the point. isOnPlane holds when
 * neither holds. The options, point and transform fields are scratch objects reused across calls.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.PlaneClipper;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

// Tests where world points lie relative to the clip plane and the visible
// geometry of the model in the frame's active view.
class OcclusionFilter implements PlaneClipper {
    private VueFrame frame;
    /**
     * Built on the first isBehind call and reused; its hits are cleared before each trace.
     */
    private RayTraceOptionsImpl rayTraceOptions = null;
    /**
     * Scratch point passed into, and reassigned from, worldToClient, getHitPoint and transform.
     */
    private PAN_CtlPoint clientPoint = null;
    private HMatrix transform = null;

    public OcclusionFilter(VueFrame frame) {
        this.frame = frame;
    }

    @Override
    public PAN_CtlPlane getPlane() {
        return getVueModel().getCamera().getClipPlane();
    }

    // Utility methods for occlusion testing

    @Override
    public boolean isInFront(PAN_CtlPoint worldPoint) {
        // A null point counts as in front; otherwise the point is in front only when a clip plane
        // exists and its relative position is negative.
        if (worldPoint != null) {
            PAN_CtlPlane plane = getPlane();
            return ((plane != null)
                        && plane.relativePosition(worldPoint) < 0.0d);
        }

        return true;
    }

    @Override
    public boolean isBehind(PAN_CtlPoint worldPoint) {
        VueEntity[] hit;

        // Null counts as behind, so isOnPlane(null) is false.
        if (worldPoint == null)
            return true;

        if (rayTraceOptions == null) {
            rayTraceOptions = new RayTraceOptionsImpl(
                1.0,
                false,
                false,
                new int[] {7},
                null);
        }

        rayTraceOptions.clearHits();

        clientPoint = getVueModel().worldToClient(worldPoint, clientPoint);
        rayTraceOptions.setCenter(clientPoint);
        getVueModel().getRayTrace().rayTrace(rayTraceOptions);

        hit = rayTraceOptions.getHitEntities();
        // With no hit along the ray, nothing can hide the point.
        if ((hit == null) || (hit.length == 0))
            return false;

        clientPoint = rayTraceOptions.getHitPoint(hit[0], clientPoint);
        // A hit point equal to the tested point is not treated as hiding it.
        if (clientPoint.equals(worldPoint))
            return false;

        // Both the hit and the tested point go through the camera's model transform so their z
        // values compare as depths; the point is behind when its z is smaller.
        transform = getVueModel().getCamera().getModelTransform(transform);
        clientPoint = transform.transform(clientPoint, clientPoint);
        double hit_depth = clientPoint.z;
        clientPoint = transform.transform(worldPoint, clientPoint);
        double test_depth = clientPoint.z;

        return (test_depth < hit_depth);
    }

    @Override
    public boolean isOnPlane(PAN_CtlPoint worldPoint) {
        return ! isInFront(worldPoint) && ! isBehind(worldPoint);
    }

    private VueFrame getFrame() {
        return frame;
    }

    /**
     * Walks from the frame to the active view and down to its 3D controller on each call, so it
     * follows whichever view is active.
     */
    private Vue3DController getVue3DController() {
        return getFrame().getActiveView().getCurrentBean()
                               .getController().get3DController();
    }

    private VueModel getVueModel() {
        return (VueModel) getVue3DController().getVueEntity();
    }
}
