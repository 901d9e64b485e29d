/*
 * Holds the camera, projection, lighting and display options of a 3D view owned by a VueModelBase,
 * and keeps the matrices derived from them in step. Camera setters run updateViewMatrix, which
 * nudges a degenerate camera, rebuilds the view and model-view matrices, refits the z clip planes
 * to the model bounds, and then has updateTransforms compose the complete and inverse matrices
 * from the clip volume and the client rectangle. Clip-volume changes go through applyClipVolume,
 * which either pads the extents to the client aspect ratio or, in walkthrough mode, rebuilds a
 * perspective frustum from the model radius. Most setters then notify the owner's listeners with
 * an event code: 8 after camera or model-transform changes, 5 after attribute changes and 34 after
 * a walkthrough switch. Light sources live in an eight-slot array whose entries are created on
 * first use.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState3D;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Vue3D Model setting class
 */
class RenderSettings implements VueCamera, VueLighting, VueSettings {
    /**
     * Owner of these settings; the constructor rejects null, so every bounds query,
     * client-rectangle query and listener notification below can go through it directly.
     */
    private VueModelBase model = null;

    // Camera Parameters
    private final PAN_CtlPoint cameraPosition = new PAN_CtlPoint(1, 1, 1);
    /**
     * Camera points are final and updated in place with setPoint; the getters hand out a new point
     * or fill the caller's one rather than exposing these fields.
     */
    private final PAN_CtlPoint cameraTarget = new PAN_CtlPoint(0, 0, 0);
    /**
     * Default up is +Z; with the default eye (1,1,1) and target at the origin, the view direction
     * is not colinear with it.
     */
    private final PAN_CtlPoint cameraUpDirection = new PAN_CtlPoint(0, 0, 1);

    // Transformation matrices
    private final HMatrix viewTransform = HMatrix.IDENTITY();
    /**
     * Always viewTransform times modelTransform; both updateViewMatrix and setModelTransform
     * recompute it before calling updateTransforms.
     */
    private final HMatrix modelViewTransform = HMatrix.IDENTITY();
    private final HMatrix modelTransform = HMatrix.IDENTITY();
    /**
     * Written by updateTransforms as clip matrix (plus a 2D viewport matrix for orthographic
     * views) times model-view; it maps model coordinates to the device.
     */
    private final HMatrix completeTransform = HMatrix.IDENTITY();
    /**
     * Reverse of completeTransform, built by updateTransforms from the inverted model-view and the
     * inverse clip and viewport matrices.
     */
    private final HMatrix inverseTransform = HMatrix.IDENTITY();
    
    // Clip Volume
    private final PAN_CtlRange clipVolume = new PAN_CtlRange();    
    
    // Cutting plane
    private final PAN_CtlPlane clipPlane = new PAN_CtlPlane();

    /**
     * Set true only by a successful fitClipPlanes (through validateClipVolume) and cleared by
     * invalidateClipVolume; getClipVolume refits the z planes while it is false.
     */
    private boolean clipVolumeValid = false;

    // Camera options
    private boolean perspectiveView = false;
    /**
     * When set, isPerspectiveView returns true, fitClipPlanes and fitCameraToModel do nothing, and
     * getClipPlane returns the near cutting plane.
     */
    private boolean walkthrough = false;

    // Lights options
    private static final float DEFAULT_AMBIENT = 0.3f;
    /**
     * Replaces DEFAULT_AMBIENT when the profile asks restoreDefaults to add a second light.
     */
    private static final float SECONDARY_AMBIENT = 0.14f;
    /**
     * Slot 0 position used by restoreDefaults; the LightSource keeps this static instance by
     * reference.
     */
    private static final PAN_CtlPoint DEFAULT_LIGHT_POSITION = new PAN_CtlPoint(-0.444293, 0.487013, 0.751946);
    private static final PAN_CtlPoint SECONDARY_LIGHT_POSITION = new PAN_CtlPoint(0.676873,-0.7361,0);
    /**
     * Eight slots allocated by the constructor; entries stay null until a setter, enable or
     * restoreDefaults fills them, and the getters treat null as unset.
     */
    private LightSource lightSources[] = null;
    /**
     * Stays 0 until setAmbientLight or restoreDefaults assigns it.
     */
    private double ambientLight = 0;

    // Settings
    private boolean showAxes = false;
    private boolean backFaceCulling = false;
    private boolean lineStyle = false;
    /**
     * Modes 3 and 6 make setOptionDynamicDisplayMode post its event with the clip-volume flag set
     * to true.
     */
    private int dynamicDisplayMode = 5;
    private int pmiTextRenderingStyle = 0;
    private boolean smoothShading = true;
    private boolean mouseActionActivated = false;

    /**
     * These colors get their non-null defaults in the constructor.
     */
    private Color sectionEdgeColor = null;
    private Color sectionFillHatchColor = null;
    private Color sectionFillColor = null;
    private Color backgroundColor = null;
    private Color defaultForegroundColor = null;
    private boolean sceneFlag;
    /**
     * Stored as given, but fitClipPlanes and fitCameraToModel raise any value below 1 to 1 before
     * using it.
     */
    private double radiusScale;

    /**
     * Builds the settings for one owner; the view matrix stays identity until a camera setter
     * first runs updateViewMatrix.
     */
    RenderSettings(VueModelBase aParent) {
        if (aParent == null) {
            Messages.error("Can't create render setting object...");
            throw new IllegalArgumentException("Invalid owner model: null !!!");
        }

        // The null check above must come first; every other method dereferences model without
        // testing it.
        model = aParent;

        // Default colors
        sectionEdgeColor = Color.red;
        sectionFillHatchColor = Color.red;
        sectionFillColor = Color.black;
        backgroundColor = Color.lightGray;
        defaultForegroundColor = Color.lightGray;
        radiusScale = 1.0;
 
        // Allocate light sources
        lightSources = new LightSource[8];
    }

    // Camera settings

    // Set the camera given the eye position, the target point and up direction
    @Override
    public void setCamera(PAN_CtlPoint eyePosition, PAN_CtlPoint targetPoint, PAN_CtlPoint upDirection, boolean doUpdate) {
        // All three points are stored before a single matrix update, so validateCamera checks the
        // final combination rather than a half-changed camera.
        cameraPosition.setPoint(eyePosition);
        cameraTarget.setPoint(targetPoint);
        cameraUpDirection.setPoint(upDirection);
        updateViewMatrix();
        if (doUpdate) {
            // The matrices are already updated at this point; doUpdate only decides whether
            // listeners hear about it.
            model.notifyListeners(8, model, null);
        }
    }

    // Set the camera position
    @Override
    public void setCameraPosition(PAN_CtlPoint eyePosition, boolean doUpdate) {
        cameraPosition.setPoint(eyePosition);
        updateViewMatrix();
        if (doUpdate) {
            model.notifyListeners(8, model, null);
        }
    }

    // Get the camera position
    @Override
    public PAN_CtlPoint getCameraPosition(PAN_CtlPoint eyePosition) {
        // With a null argument a new point is allocated; otherwise the caller's point is filled
        // and returned, which lets frequent callers reuse one instance.
        if (eyePosition == null) {
            eyePosition = new PAN_CtlPoint(cameraPosition);
        } else {
            eyePosition.setPoint(cameraPosition);
        }
        return eyePosition;
    }

    // Set the camera target point
    @Override
    public void setCameraTargetPosition(PAN_CtlPoint targetPoint, boolean doUpdate) {
        cameraTarget.setPoint(targetPoint);
        updateViewMatrix();
        if (doUpdate) {
            model.notifyListeners(8, model, null);
        }
    }

    // Get the camera target point
    @Override
    public PAN_CtlPoint getCameraTargetPosition(PAN_CtlPoint targetPoint) {
        if (targetPoint == null) {
            targetPoint = new PAN_CtlPoint(cameraTarget);
        } else {
            targetPoint.setPoint(cameraTarget);
        }
        return targetPoint;
    }

    // Set the camera up direction
    @Override
    public void setCameraUpDirection(PAN_CtlPoint upDirection, boolean doUpdate) {
        cameraUpDirection.setPoint(upDirection);
        updateViewMatrix();
        if (doUpdate) {
            model.notifyListeners(8, model, null);
        }
    }

    // Get the camera up direction
    @Override
    public PAN_CtlPoint getCameraUpDirection(PAN_CtlPoint upDirection) {
        if (upDirection == null) {
            upDirection = new PAN_CtlPoint(cameraUpDirection);
        } else {
            upDirection.setPoint(cameraUpDirection);
        }
        return upDirection;
    }

    /**
     * Moves the target by 0.0001 along an orthogonal direction when eye and target are closer than
     * 0.0001, or when the view direction is nearly parallel to the up vector. This keeps the cross
     * products in updateViewMatrix from collapsing to zero before normalize. The cross product is
     * not normalized, so the colinearity threshold scales with the eye-target distance. Example: a
     * view direction along z with up (0,0,1) gives a zero cross product, so the target is shifted.
     * The stored target itself changes.
     */
    private void validateCamera() {
        PAN_CtlPoint viewDirection = new PAN_CtlPoint(cameraTarget).offset(cameraPosition);
        if (viewDirection.norm() < 0.0001) {
            cameraTarget.translate(cameraUpDirection.getOrthogonalDirection().scale(0.0001));
            Messages.debugMsg("Invalid camera: position too close to target.!");
        } else {
            PAN_CtlPoint cross = viewDirection.cross(cameraUpDirection);
            if (cross.norm() < 0.0001) {
                cameraTarget.translate(viewDirection.getOrthogonalDirection().scale(0.0001));
                Messages.debugMsg("Invalid camera: up vector too colinear to view direction.!");
            }
        }
    }

    // Maintain the view matrix
    private void updateViewMatrix() {
        // Validation must run first, so the basis below is built from a camera whose vectors do
        // not cancel.
        validateCamera();
        // The negated eye point serves twice: to form the view direction and, through the dot
        // products below, as the translation column.
        PAN_CtlPoint euzP = getCameraPosition(null).scale(-1); // negative eye vector
        // Eye Z runs from the target back toward the eye, so the camera looks down negative Z in
        // eye space.
        PAN_CtlPoint euz = getCameraTargetPosition(null).translate(euzP).normalize().scale(-1); // eyeZ (-N)

        // Up crossed with eye Z gives eye X, and eye Z crossed with eye X gives eye Y, forming an
        // orthonormal basis; the up vector only needs to be non-parallel to the view, not
        // perpendicular to it.
        PAN_CtlPoint eux = getCameraUpDirection(null).cross(euz).normalize(); // eyeX (U)
        PAN_CtlPoint euy = euz.cross(eux.normalize()); // eyeY (V)

        // Rows are the eye axes and the last column is each axis dotted with the negated eye, so
        // the eye maps to the origin. Example: eye (0,0,5), target origin, up (0,1,0) gives X
        // (1,0,0), Y (0,1,0), Z (0,0,1) and translation (0,0,-5), so the origin ends up 5 units
        // down negative Z, in front of the camera.
        double vm[] = {
                eux.x, eux.y, eux.z, eux.dot(euzP),
                euy.x, euy.y, euy.z, euy.dot(euzP),
                euz.x, euz.y, euz.z, euz.dot(euzP),
                0, 0, 0, 1
        };

        viewTransform.setMatrix(vm);
        modelViewTransform.setMatrix(viewTransform.mult(modelTransform, modelViewTransform));
        // Called before updateTransforms, so the z planes are refit to the new eye position;
        // outside walkthrough mode this also marks the clip volume valid.
        fitClipPlanes(clipVolume);
        // Runs after the z planes are refit, so the complete matrix uses the new clip depths.
        updateTransforms();
    }

    // Get view transform
    @Override
    public HMatrix getViewTransform(HMatrix matrix) {
        if (matrix == null) {
            matrix = new HMatrix(viewTransform);
        } else {
            matrix.setMatrix(viewTransform);
        }
        return matrix;
    }

    // Model transformations
    @Override
    public void setModelTransform(HMatrix modelTransform, boolean doUpdate) {
        // A null matrix resets the model transform to identity.
        if (modelTransform == null) {
            this.modelTransform.loadIdentity();
        } else {
            this.modelTransform.setMatrix(modelTransform);
        }
        // Model-view is recomputed before updateTransforms, because the complete and inverse
        // matrices are built from it.
        modelViewTransform.setMatrix(viewTransform.mult(this.modelTransform, modelViewTransform));
        updateTransforms();
        if (doUpdate) {
            model.notifyListeners(8, model, null);
        }
    }

    // Get the model transform
    @Override
    public HMatrix getModelTransform(HMatrix matrix) {
        if (matrix == null) {
            matrix = new HMatrix(modelTransform);
        } else {
            matrix.setMatrix(modelTransform);
        }
        return matrix;
    }

    // Get the model-view transform
    @Override
    public HMatrix getModelViewTransform(HMatrix matrix) {
        if (matrix == null) {
            matrix = new HMatrix(modelViewTransform);
        } else {
            matrix.setMatrix(modelViewTransform);
        }
        return matrix;
    }

    /**
     * The translation matrix is multiplied on the left of the current model transform, so it
     * applies after the existing transform. Example: a current translation of (1,0,0) followed by
     * translate (0,2,0) gives a total of (1,2,0).
     */
    @Override
    public void translate(PAN_CtlPoint translation, boolean doUpdate) {
        double mat[] = {
                1f, 0f, 0f, translation.x,
                0f, 1f, 0f, translation.y,
                0f, 0f, 1f, translation.z,
                0f, 0f, 0f, 1f};

        HMatrix newMatrix = new HMatrix(mat);

        setModelTransform(newMatrix.mult(this.modelTransform), doUpdate);
    }

    /**
     * Rotates the model by an angle in degrees about the axis through pointOnAxis. The caller's
     * axisDirection is normalized in place. A NullPointerException from missing arguments is
     * logged instead of being thrown.
     */
    @Override
    public void rotate(PAN_CtlPoint pointOnAxis, PAN_CtlPoint axisDirection, double angle, boolean doUpdate) {
        try {
            // Build a homogeneous matrix for the axis-angle rotation expression
            axisDirection.normalize();
            double x = axisDirection.getX();
            double y = axisDirection.getY();
            double z = axisDirection.getZ();
            // Degrees are converted to radians here.
            double cosA = Math.cos(angle * Math.PI / 180f);
            double sinA = Math.sin(angle * Math.PI / 180f);
            double omCosA = 1 - cosA;
            // Rows of the axis-angle matrix cos·I + (1−cos)·a·aᵀ + sin·[a]×, where a is the unit
            // axis (x,y,z).
            PAN_CtlPoint m1 = new PAN_CtlPoint(x * x * omCosA + cosA, x * y * omCosA - z * sinA, x * z * omCosA + y * sinA);
            PAN_CtlPoint m2 = new PAN_CtlPoint(y * x * omCosA + z * sinA, y * y * omCosA + cosA, y * z * omCosA - x * sinA);
            PAN_CtlPoint m3 = new PAN_CtlPoint(z * x * omCosA - y * sinA, z * y * omCosA + x * sinA, z * z * omCosA + cosA);
            // Calculate the additional translation
            PAN_CtlPoint mp = new PAN_CtlPoint(m1.dot(pointOnAxis), m2.dot(pointOnAxis), m3.dot(pointOnAxis));
            mp.scale(-1).translate(pointOnAxis);
            // Compose final matrix
            double[] mat = new double[]{
                    m1.x, m1.y, m1.z, mp.x,
                    m2.x, m2.y, m2.z, mp.y,
                    m3.x, m3.y, m3.z, mp.z,
                    0.f, 0.f, 0.f, 1f};

            HMatrix newMatrix = new HMatrix(mat);

            // Rotate current transform
            setModelTransform(newMatrix.mult(this.modelTransform), false);
            // Check the z planes
            fitClipPlanes(clipVolume);
            // Notify now
            if (doUpdate) {
                model.notifyListeners(8, model, axisDirection);
            }
        }
        catch (NullPointerException e) {
            Messages.error("Enable to set model rotation: Invalid arguments", e);
        }
    }

    // Set the clip volume
    @Override
    public void setClipVolume(PAN_CtlRange range) {
        // Always pads the extents to the client aspect ratio outside walkthrough mode.
        applyClipVolume(range, true);
    }

    /**
     * Validates the extents, then either rebuilds the walkthrough frustum or fits the given
     * extents and copies them into clipVolume. Outside walkthrough mode the argument itself is
     * changed: its x/y are padded and its z set by fitClipPlanes. In walkthrough mode it is only
     * validated.
     */
    public void applyClipVolume(PAN_CtlRange extents, boolean adjustExtents) {
        // The order matters: the null test short-circuits before normalize, and normalize
        // returning false also rejects the range.
        if (extents == null || !extents.normalize() || extents.getWidth() < 0.000000001 || extents.getHeight() < 0.000000001) {
            Messages.error("Can't set model view extents: Invalid view extents object");
            return;
        }
        double w = extents.getWidth();
        double h = extents.getHeight();
        // NaN fails every comparison, so a NaN width passes the size test above; this catches it.
        if (Double.isNaN(w) || Double.isInfinite(w) || Double.isNaN(h) || Double.isInfinite(h)) {
            Messages.error("Clip volume: Invalid view extents, NaN, Infinite");
            return;
        }
        // If the client rectangle is null, the clip volume is left as it was, but updateTransforms
        // still runs below.
        if (isWalkthrough()) {
            //The clipVolume is used for the clip matrix calculation, so it is rebuilt from the model radius
            Rectangle clientRect = model.getClientRect(null);
            if (clientRect != null) {
            // 60° vertical field of view, near at radius/1000 and far at 6×radius. Example: radius
            // 10 on an 800×600 client gives near 0.01, far 60, yHi ≈ 0.01·tan 30° ≈ 0.00577 and
            // xHi ≈ 0.0077.
            double aspectRatio = (double) clientRect.width / clientRect.height;
            double fov = 60;
            double radius = getModelBounds().getRadius();
            double zNear = radius / 1000;
            double zFar = 6 * radius;
            // fov·π/360 is half the field of view in radians.
            double yHi = zNear * Math.tan(fov * Math.PI / 360);
            double yLow = -yHi;
            double xLow = aspectRatio * yLow;
            double xHi = aspectRatio * yHi;
            clipVolume.min.setPoint(xLow, yLow, zNear);
            clipVolume.max.setPoint(xHi, yHi, zFar);
            }
        } else {
            if (adjustExtents) {
                //Adjust view to fit client rectangle but keeping aspect ratio
                Rectangle clientRect = model.getClientRect(null);
                if (clientRect != null) {
                    double aspectRatio = (double) clientRect.width / clientRect.height;
                    // d is half the width shortfall against the client aspect. Example: client
                    // 800×400 (aspect 2) and extents 10×10 give d=5, so x grows to 20 wide. For
                    // extents 40×10, d=−10, and after dividing by the aspect, −5: y grows to 20
                    // high, giving 40/20=2.
                    double d = aspectRatio * extents.height() - extents.width();
                    d /= 2;
                    if (d >= 0f) {
                        extents.min.x -= d;
                        extents.max.x += d;
                    } else {
                        d /= aspectRatio;
                        extents.min.y += d;
                        extents.max.y -= d;
                    }
                }
            }
            //Adjust Z planes
            fitClipPlanes(extents);
            //Apply View extents
            clipVolume.setRange(extents);
            //Recompute the eye position
            if (isPerspectiveView()) {
                // In perspective mode the eye is moved back to a distance that frames the model
                // for the new extents.
                fitCameraToModel();
            }
        }
        updateTransforms();
    }

    // The user may need to place the clip planes manually
    @Override
    public void setClipPlanes(double zNear, double zFar) {
        // Sets the clip depths directly; the next fitClipPlanes (run by any camera change or
        // rotation) overwrites them.
        clipVolume.min.z = zNear;
        clipVolume.max.z = zFar;
        updateTransforms();
    }

    // Fit z-planes
    private boolean fitClipPlanes(PAN_CtlRange clipVol) {
        // Returns false without touching clipVol or the validity flag in walkthrough mode, on
        // null, on non-finite sizes, or when the model has no extents yet.
        if (clipVol == null || isWalkthrough()) {
            return false;
        }
        double w = clipVol.width();
        double h = clipVol.height();
        double d = clipVol.depth();
        if (Double.isNaN(w) || Double.isInfinite(w) || Double.isNaN(h) || Double.isInfinite(h) || Double.isNaN(d) || Double.isInfinite(d)) {
            Messages.error("Invalid view extents, NaN, Infinite");
            return false;
        }

        // Initialize common geometry context
        GeometryContext gc = GeometryContext.createSimple(model.getSettings().getPmiTextRenderingStyle());

        VueEntityInfo entityInfo = model.getEntityInfo();
        // Both width and height under 1e-12 means there is no model geometry to fit yet.
        PAN_CtlRange box = entityInfo.getBoundingBox(null);
        PAN_CtlRange extents = box.getMaxExtents(null);
        if (extents.getWidth() < 0.000000000001 && extents.getHeight() < 0.000000000001) {
            return false;
        }
        // getEntityInfo must return an EntityBoundingInfo here, or the cast throws.
        box.add(((EntityBoundingInfo) entityInfo).computeBoundingBox(null, gc));

        // The center and a point radius×scale above it along z are both carried into eye space;
        // their distance gives the radius in eye units, including any scale in the transforms.
        PAN_CtlPoint center = box.center();
        double radiusScale = this.radiusScale;
        if (radiusScale < 1) {
            radiusScale = 1.0;
        }
        PAN_CtlPoint radiusPt = new PAN_CtlPoint(center);
        radiusPt.z += box.getRadius() * radiusScale;
        // Build complete Transform matrix from model to eye coordinates
        HMatrix completeTransform = model.getEntityTransform().getCompleteTransform(null);
        // The entity's complete transform is applied first, then the model-view, so the bounds
        // reach eye coordinates.
        HMatrix matrix = getModelViewTransform(null).mult(completeTransform);
        center = matrix.transform(center, center);
        radiusPt = matrix.transform(radiusPt, radiusPt);
        // The camera looks down negative Z, so a center at eye z = −10 lies 10 ahead. With a
        // radius of 3, near becomes 7 and far 13.
        double zValue = center.z;
        double radius = center.add(radiusPt, -1).norm();
        if (Double.isNaN(radius) || Double.isInfinite(radius)) {
            Messages.error("Invalid view extents, NaN, Infinite");
            return false;
        }

        double zNear, zFar;
        // Z-planes are given by the model Z extents
        double nzNear = -zValue - radius;
        double nzFar = -zValue + radius;

        //Adjust clip plains for perspective views

        if (isPerspectiveView()) {
            // With a positive near plane, near is clamped to at least 0.01, and x/y are scaled by
            // newNear/oldNear so the frustum angle is unchanged. The range is then moved back to
            // the center taken before scaling. Example: old near 2 and new near 7 give a scale of
            // 3.5.
            if (clipVol.min.z > 0) {
                PAN_CtlPoint pt = clipVol.center(center);
                zNear = nzNear <= 0.01 ? 0.01 : nzNear;
                // Correct width,height to keep aspect ratio up to date
                double scale = Math.abs(zNear / clipVol.min.z);
                clipVol.min.x *= scale;
                clipVol.max.x *= scale;
                clipVol.min.y *= scale;
                clipVol.max.y *= scale;
                clipVol.min.z = zNear;
                clipVol.moveTo(pt);
            } else {
                // A near value of zero or below (orthographic-style range) is kept unclamped.
                zNear = nzNear;
                clipVol.min.z = zNear;
            }
        } else {
            zNear = nzNear;
            clipVol.min.z = zNear;
        }
        zFar = nzFar;
        clipVol.max.z = zFar;

        // Protect from invalid view extents :)
        if (clipVol.max.z <= clipVol.min.z) {
            clipVol.max.z = clipVol.min.z + 1;
        }

        // Only a completed fit marks the volume valid.
        validateClipVolume();
        return true;
    }

    // Get the clip volume
    @Override
    public PAN_CtlRange getClipVolume(PAN_CtlRange range) {
        // Null when the volume is empty or no entity transform exists yet; updateTransforms treats
        // that as "do nothing".
        if (clipVolume == null || clipVolume.isEmpty() || model.getEntityTransform() == null) {
            return null;
        }

        if (!isClipVolumeValid()) {
            fitClipPlanes(clipVolume);
        }

        if (range == null) {
            range = new PAN_CtlRange(clipVolume);
        } else {
            range.setRange(clipVolume);
        }

        return range;
    }

    // Fit camera to the model
    private void fitCameraToModel() {
        // Ignore in walkthru mode !
        if (isWalkthrough()) return;
        // Puts the eye along its current direction from the target, at distance 1 +
        // 6·radius·scale, where radius is half the height of the transformed model's max extents.
        // Example: radius 5 and scale 1 give distance 31. It does nothing in walkthrough mode.
        VueEntityInfo modInfo = model.getEntityInfo();
        PAN_CtlRange boundingBox = modInfo.getBoundingBox(null);
        // Here the extra bounds use a null geometry context, unlike fitClipPlanes.
        PAN_CtlRange sizeBoundingBox = ((EntityBoundingInfo) modInfo).computeBoundingBox(null, null);
        boundingBox.add(sizeBoundingBox);

        HMatrix completeTransform = model.getEntityTransform().getCompleteTransform(null);
        boundingBox = Vue3DUtil.transform(completeTransform, boundingBox, null, boundingBox);
        double radius = Math.abs(boundingBox.getMaxExtents().height() / 2);

        PAN_CtlPoint centerPoint = getCameraTargetPosition(null); // New camera position
        // Eye minus target, normalized: the unit direction from the target toward the eye.
        PAN_CtlPoint newPosition = getCameraPosition(null).add(centerPoint, -1).normalize();
        double radiusScale = this.radiusScale;
        if (radiusScale < 1) {
            radiusScale = 1.0;
        }
        newPosition.scale(1 + 6 * radius * radiusScale).add(centerPoint, 1);
        // Passing true runs the full view update, including a clip-plane refit and event code 8.
        setCameraPosition(newPosition, true);
    }

    // Switch walkthrough mode; the previous view state is posted with the change event
    // Note that only perspective projection is allowed in this situation
    @Override
    public void setWalkthrough(boolean onOff) {
        // The snapshot, including the old walkthrough flag, must be taken before the flag flips;
        // it becomes the detail of event 34.
        if (walkthrough != onOff) {
            ViewState3D state = new ViewState3D(getClipVolume(null));
            state.setWalkthrough(walkthrough);
            state.setModelTransform(getModelTransform(null));
            state.setCameraPosition(getCameraPosition(null));
            state.setCameraTargetPosition(getCameraTargetPosition(null));
            state.setCameraUpDirection(getCameraUpDirection(null));
            walkthrough = onOff;
            // Resets the clip volume to the model bounds under the new mode: a frustum in
            // walkthrough mode, aspect-padded extents otherwise.
            setClipVolume(getModelBounds());
            model.notifyListeners(34, model, state);
        }
    }

    // If WalkThrough is active, then the perspective view is forced as well
    @Override
    public boolean isWalkthrough() {
        return walkthrough;
    }

    // Enable/disable perspective projection
    @Override
    public void setPerspectiveView(boolean on) {
        // Refits the eye distance for the new projection before rebuilding the matrices.
        if (perspectiveView != on) {
            perspectiveView = on;
            fitCameraToModel();
            updateTransforms();
            model.notifyListeners(8, model, null);
        }
    }

    // True if prespective view enabled
    @Override
    public boolean isPerspectiveView() {
        // In walkthrough mode force isPerspectiveView() to return true...
        return perspectiveView || isWalkthrough();
    }

    // Ambient light intensity for all light sources...
    @Override
    public void setAmbientLight(double intensity) {
        // An out-of-range value is logged and the old value kept, but listeners are still
        // notified.
        if (intensity < 0 || intensity > 1) {
            Messages.error("Can't set ambient light: Value out of range [0,1]");
        } else {
            ambientLight = intensity;
        }
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    @Override
    public double getAmbientLight() {
        return ambientLight;
    }

    // How many sources available for this profile
    @Override
    public int getMaxSources() {
        return lightSources.length;
    }

    // Set the color for the given source index
    @Override
    public void setColor(int lightIndex, int rgbColor) {
        // Creates the slot on first use; a value that Util.isRGB rejects stores a null color. A
        // bad index is logged, and listeners are notified either way.
        try {
            if (lightSources[lightIndex] == null) {
                lightSources[lightIndex] = new LightSource();
            }
            lightSources[lightIndex].setDiffuseColor(Util.isRGB(rgbColor) ? new Color(rgbColor) : null);
        } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source color: bad source index", e);
        }
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    // Retrieve the color for the given source index
    @Override
    public int getColor(int lightIndex) {
        // Returns 0 for a bad index (logged) or an unset slot or color (silent). getRGB includes
        // the alpha bits, and the colors built here are opaque, so none of them reads back as 0.
        int color = 0;
        try {
            color = lightSources[lightIndex].getDiffuseColor().getRGB();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't get light source color: bad source index", e);
        }
        catch (NullPointerException e) {
            // Do nothing
        }
        return color;
    }

    // Set the specular color for the given source index
    @Override
    public void setSpecularColor(int lightIndex, int rgbColor) {
        // Same slot creation, null-color rule and notification as setColor, applied to the
        // specular color.
        try {
            if (lightSources[lightIndex] == null) {
                lightSources[lightIndex] = new LightSource();
            }
            lightSources[lightIndex].setSpecularColor2(Util.isRGB(rgbColor) ? new Color(rgbColor) : null);
        } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source specular color: bad source index", e);
        }
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    // Retrieve the specular color for the given source index
    @Override
    public int getSpecularColor(int lightIndex) {
        int color = 0;
        try {
            color = lightSources[lightIndex].getSpecularColor2().getRGB();
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't get light source color: bad source index", e);
        }
        catch (NullPointerException e) {
            // Do nothing
        }
        return color;
    }

    // Set the light source ( Directional light )
    @Override
    public void setPosition(int lightIndex, PAN_CtlPoint position) {
        // The point is stored by reference, so later changes to the caller's object move the
        // light; getPosition copies it out.
        try {
            if (lightSources[lightIndex] == null) {
                lightSources[lightIndex] = new LightSource();
            }
            lightSources[lightIndex].setPosition2(position);
        } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't set light source position: bad source index", e);
        }
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    // Retrieve the light position
    @Override
    public PAN_CtlPoint getPosition(int lightIndex, PAN_CtlPoint lightPosition) {
        // Null for a bad index (logged) or an empty slot.
        try {
            return lightSources[lightIndex].getPosition2(lightPosition);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't get light source position: bad source index", e);
        }
        catch (NullPointerException e) {
            // Do nothing
        }
        return null;
    }

    // Enable/disable a light source
    @Override
    public void enable(int lightIndex, boolean on) {
        // Creates missing slots, but unlike the other light setters it sends no notification.
        try {
            if (lightSources[lightIndex] == null) {
                lightSources[lightIndex] = new LightSource();
            }
            lightSources[lightIndex].setEnabled(on);
        } catch (ArrayIndexOutOfBoundsException e) {
            Messages.error("Can't " + (on ? "en" : "dis") + "able light source: bad source index", e);
        }
    }

    // Is the light enabled ?
    @Override
    public boolean isEnabled(int lightIndex) {
        // Any runtime failure, including a bad index or an empty slot, reads as disabled.
        try {
            return lightSources[lightIndex].isEnabled2();
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    // Restore the default light settings
    @Override
    public void restoreDefaults() {
        // Disabling first creates all eight slots as disabled entries, so only slot 0 (and slot 1
        // when the profile value SMLight/DefaultLight is 1) end up lit. Other slots keep their
        // colors but stay disabled.
        disableAllLights();
        ambientLight = DEFAULT_AMBIENT;
        LightSource ls = new LightSource(DEFAULT_LIGHT_POSITION, Color.white, true);
        ls.setColorsWithFalloff(255, 255, 255, 0.5f);
        lightSources[0] = ls;
        boolean applyDefaultLight = (model.getProfile2().getInteger("SMLight", "DefaultLight", 0) == 1);
        if (applyDefaultLight) {
            // Add a secondary light with a lower ambient intensity
            ambientLight = SECONDARY_AMBIENT;
            ls = new LightSource(SECONDARY_LIGHT_POSITION, Color.white, true);
            ls.setColorsWithFalloff(100, 100, 100, 0.2f);
            lightSources[1] = ls;
        }
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_LIGHT);
    }

    ////////////////////////
    // Options: Get/Set
    ////////////////////////

    // True if axes displayed
    @Override
    public void setOptionShowAxes(boolean on) {
        // Listeners hear only about real changes.
        if (on != showAxes) {
            showAxes = on;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_SHOW_AXES);
        }
    }

    // True if axes displayed
    @Override
    public boolean getOptionShowAxes() {
        return showAxes;
    }

    // Use Back face culling
    @Override
    public void setOptionBackFaceCulling(boolean on) {
        if (on != backFaceCulling) {
            backFaceCulling = on;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_BACK_FACE_CULL);
        }
    }

    // Is Back face culling active ?
    @Override
    public boolean getOptionBackFaceCulling() {
        return backFaceCulling;
    }

    // Set the rendering style.
    @Override
    public void setOptionLineStyle(boolean on) {
        if (lineStyle != on) {
            lineStyle = on;
            // Posted through postEventDetail with a false flag, rather than through
            // notifyListeners.
            model.postEventDetail(5, model, VueModelAttributes.ATTRIB_LINE_STYLE, false);
        }
    }

    // Line Style ?
    @Override
    public boolean getOptionLineStyle() {
        return lineStyle;
    }

    // Set the dynamic display mode.
    @Override
    public void setOptionDynamicDisplayMode(int mode) {
        if (mode != dynamicDisplayMode) {
            dynamicDisplayMode = mode;
            // The fourth postEventDetail argument is true only for modes 3 and 6.
            boolean updateClipVol = (dynamicDisplayMode == 3 || dynamicDisplayMode == 6);
            model.postEventDetail(5, model, VueModelAttributes.ATTRIB_DYNAMIC_DISPLAY_MODE, updateClipVol);
        }
    }

    // Dynamic display mode
    @Override
    public int getOptionDynamicDisplayMode() {
        return dynamicDisplayMode;
    }

    @Override
    public void setPmiTextRenderingStyle(int style) {
        if (pmiTextRenderingStyle != style) {
            pmiTextRenderingStyle = style;
            model.postEventDetail(5, model, VueModelAttributes.PMI_TEXT_RENDER_STYLE, false);
        }
    }

    // Retrieve the PMI text rendering style
    @Override
    public int getPmiTextRenderingStyle() {
        return pmiTextRenderingStyle;
    }

    // Set the section plane color
    @Override
    public void setOptionSectionEdgeColor(Color e) {
        // The argument must be non-null; equals is called on it.
        if (!e.equals(sectionEdgeColor)) {
            sectionEdgeColor = e;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_SECTION_EDGE_COLOR);
        }
    }

    @Override
    public void setOptionSectionFillHatchColor(Color c) {
        if (!c.equals(sectionFillHatchColor)) {
            sectionFillHatchColor = c;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_SECTION_FILL_HATCH_COLOR);
        }
    }

    // Set the section plane color
    @Override
    public void setOptionSectionFillColor(Color c) {
        // Update if different colors
        if (c != sectionFillColor && (c == null || !c.equals(sectionFillColor))) {
            // This setter accepts null; the test above fires only when the reference or the value
            // differs.
            sectionFillColor = c;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_SECTION_FILL_COLOR);
        }
    }

    // Retrieve the section plane color
    @Override
    public Color getOptionSectionEdgeColor() {
        return sectionEdgeColor;
    }

    @Override
    public Color getOptionSectionFillHatchColor() {
        return sectionFillHatchColor;
    }

    // Retrieve the section plane color
    @Override
    public Color getOptionSectionFillColor() {
        return sectionFillColor;
    }

    // Retrieve the background color
    @Override
    public Color getOptionBackgroundColor() {
        return backgroundColor;
    }

    // Set the background color
    @Override
    public void setOptionBackgroundColor(Color c) {
        // Assigns and notifies even when the color is unchanged or null.
        backgroundColor = c;
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_BACKGROUND_COLOR);
    }

    // Retrieve the default foreground color
    @Override
    public Color getOptionDefaultForegroundColor() {
        return defaultForegroundColor;
    }

    // Set the default foreground color
    @Override
    public void setOptionDefaultForegroundColor(Color c) {
        // The argument must be non-null; equals is called on it.
        if (!c.equals(defaultForegroundColor)) {
            defaultForegroundColor = c;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_FOREGROUND_COLOR);
        }
    }

    public boolean getSceneFlag() {
        return sceneFlag;
    }

    public void setSceneFlag(boolean f) {
        sceneFlag = f;
    }

    // Enable/disable smooth shading
    @Override
    public void setOptionSmoothShading(boolean on) {
        // Notifies on every call, even when the value is unchanged.
        smoothShading = on;
        model.notifyListeners(5, model, VueModelAttributes.ATTRIB_SMOOTH_SHADING);
    }

    // Return true if smooth shading is enabled
    @Override
    public boolean getOptionSmoothShading() {
        return smoothShading;
    }

    // Activate/deactivate the mouse action
    @Override
    public void setOptionMouseActionActivated(boolean on) {
        if (on != mouseActionActivated) {
            mouseActionActivated = on;
            model.notifyListeners(5, model, VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED);
        }
    }

    // Return true if the mouse action is active
    @Override
    public boolean getOptionMouseActionActivated() {
        return mouseActionActivated;
    }

    // Complete transform to map world coordinates into device coordinates
    HMatrix getCompleteTransform2() {
        // Returns the field itself, not a copy.
        return completeTransform;
    }

    // Set the complete transform
    private void setCompleteTransform(HMatrix transform) {
        completeTransform.setMatrix(transform);
    }

    // Get the inverse transform to tranlate coordinates back to world space
    HMatrix getInverseTransform() {
        return inverseTransform;
    }

    // Set the inverse transform
    private void setInverseTransform(HMatrix transform) {
        inverseTransform.setMatrix(transform);
    }

    /**
     * Does nothing unless a client rectangle and a non-empty clip volume exist; getClipVolume may
     * refit the z planes first. Builds complete = [viewport ×] clip × model-view and inverse =
     * model-view⁻¹ × inverse clip [× inverse viewport]. Any exception is logged instead of thrown.
     */
    private void updateTransforms() {
        Rectangle clientRect = model.getClientRect(null);
        PAN_CtlRange viewWindow = getClipVolume(null);
        if (clientRect != null && viewWindow != null && clipVolume != null) {
            try {
                HMatrix invMVP = new HMatrix(modelViewTransform);
                // Inverting a copy leaves modelViewTransform intact for the product below.
                invMVP.invert();
                // Clip matrix
                HMatrix clipMat = new HMatrix(viewWindow, isPerspectiveView(), false);
                // Inverse clip matrix
                HMatrix invClipMat = new HMatrix(viewWindow, isPerspectiveView(), true);
                // Only orthographic projection adds the 2D viewport mapping. It is applied after
                // the clip matrix, and its inverse in the reverse order.
                if (!isPerspectiveView()) {
                    // Compose extra 2D transform
                    double v[] = {clientRect.x, clientRect.y, clientRect.width, clientRect.height};
                    HMatrix viewport2D = new HMatrix(v, false);
                    HMatrix invViewport2D = new HMatrix(v, true);
                    clipMat = viewport2D.mult(clipMat);
                    invClipMat = invClipMat.mult(invViewport2D);
                }
                // Complete matrix
                clipMat.mult(modelViewTransform, completeTransform);
                // Inverse transform
                invMVP.mult(invClipMat, inverseTransform);
                // The walkthrough cutting plane is refreshed after the matrices, since it depends
                // on the camera and the near depth.
                updateClipPlane();
            } catch (Exception e) {
                Messages.error("Error while updating complete tranform...", e);
            }
        }
    }

    /**
     * Translates a point from world coordinates into device coordinates
     * If the model is still not set i.e. there are no bounds, then the returned point is null
     *
     * @param worldPoint   world coordinates point
     * @param devicePt result device coordinates point
     * @return null if the model is still not set, else devicePt
     */
    public PAN_CtlPoint worldToDevice(PAN_CtlPoint worldPoint, PAN_CtlPoint devicePt) {
        // A linear map from the clip volume's x/y window to the client rectangle, with y flipped;
        // it does not use the model-view matrix and leaves z untouched. Example: a clip window x
        // 0..10, y 0..5 on a 200×100 client at (0,0) maps (5,5) to (100,0) and (5,0) to (100,100).
        if (worldPoint == null) {
            return null;
        }
        if (devicePt == null) {
            devicePt = new PAN_CtlPoint();
        }
        Rectangle clientRect = model.getClientRect(null);
        if (clipVolume == null || clientRect == null) {
            Messages.debugMsg("Unable to perform world to device conversion: model still not set");
            return null;
        }
        devicePt.x = clientRect.x + (worldPoint.x - clipVolume.getMinX()) * clientRect.width / clipVolume.getWidth();
        devicePt.y = clientRect.y - (worldPoint.y - clipVolume.getMaxY()) * clientRect.height / clipVolume.getHeight();
        return devicePt;
    }

    public double getRadiusScale() {
        return radiusScale;
    }

    public void setRadiusScale(double scale) {
        this.radiusScale = scale;
    }

    /**
     * Translates a point from device coordinates into world coordinates
     * If the model is still not set i.e. there are no bounds, then the returned point is null
     *
     * @param devicePt device coordinates point
     * @param worldPoint   result world coordinates point
     * @return null if the model is still not set, else worldPoint
     */
    public PAN_CtlPoint deviceToWorld(PAN_CtlPoint devicePt, PAN_CtlPoint worldPoint) {
        // Inverse of worldToDevice. Example: with the same window, device (100,100) maps back to
        // (5,0).
        if (devicePt == null) {
            return null;
        }
        if (worldPoint == null) {
            worldPoint = new PAN_CtlPoint();
        }
        Rectangle clientRect = model.getClientRect(null);
        if (clipVolume == null || clientRect == null) {
            Messages.debugMsg("Unable to perform device to world conversion: model still not set");
            return null;
        }
        worldPoint.x = clipVolume.getMinX() + (devicePt.x - clientRect.x) * clipVolume.getWidth() / clientRect.width;
        worldPoint.y = clipVolume.getMaxY() - (devicePt.y - clientRect.y) * clipVolume.getHeight() / clientRect.height;
        return worldPoint;
    }

    /**
     * Goes through enable, so it also creates every empty slot.
     */
    private void disableAllLights() {
        for (int i = 0; i < getMaxSources(); i++) {
            enable(i, false);
        }
    }

   /**
     * Invalidate Clip Volume
     */
    void invalidateClipVolume() {
        // After this, the next getClipVolume refits the z planes before copying.
        clipVolumeValid = false;
    }

    /**
     * Validate Clip Volume
     */
    void validateClipVolume() {
        clipVolumeValid = true;
    }

    /**
     * Is Clip Volume valid
     */
    boolean isClipVolumeValid() {
        return clipVolumeValid;
    }

                                        

    /**
     * Uses only the entity bounding box's max extents, transformed to world space by the entity
     * transform, without the extra bounds from computeBoundingBox.
     */
    private PAN_CtlRange getModelBounds() {
        PAN_CtlRange boundingBox = model.getEntityInfo().getBoundingBox(null).getMaxExtents();
        HMatrix completeTransform = model.getEntityTransform().getCompleteTransform(null);
        return Vue3DUtil.transform(completeTransform,  boundingBox, null,  boundingBox);
    }

    /**
     * setClipVolume may change fov in place before its center and radius are read here. The
     * current view direction and up vector are kept, the target moves to the fov center shifted by
     * the view translation, and the eye is placed fov-radius back along the view direction.
     */
    @Override
    public void lookAt(PAN_CtlRange fov) {
        // Adjust view to fit client rectangle but keeping aspect ratio
        setClipVolume(fov);
        PAN_CtlPoint targetPoint = fov.center();
        PAN_CtlPoint eyePoint = getCameraPosition(null);
        PAN_CtlPoint targetPoint2 = getCameraTargetPosition(null);
        PAN_CtlPoint upDir = getCameraUpDirection(null);
        // Unit direction from the current eye to the current target.
        PAN_CtlPoint dir = new PAN_CtlPoint(targetPoint2).offset(eyePoint).normalize();
        //targetPoint in real world coordinates
        targetPoint.offset(getViewTransform(null).getTranslation(null));
        //Now adjust the eye position according to the radius
        targetPoint2.setPoint(targetPoint);
        eyePoint.setPoint(targetPoint2);
        // Eye = new target − direction × radius.
        eyePoint.add(dir, -fov.getRadius());
        setCamera(eyePoint, targetPoint2, upDir, true);
        updateTransforms();
    }

    @Override
    public PAN_CtlPlane getClipPlane() {
        // The cutting plane exists only in walkthrough mode; in any other mode callers get null.
        return isWalkthrough() ? clipPlane : null;
    }

    /**
     * Builds a plane in model coordinates at the near depth in front of the eye, with its normal
     * along the view direction. getModelTransform returns a new matrix, so inverting it leaves
     * modelTransform as it was.
     */
    private void updateClipPlane() {
        if (!isWalkthrough()) {
            return;
        }
        PAN_CtlPoint planePoint = getCameraPosition(null);
        PAN_CtlPoint planeNormal = getCameraTargetPosition(null);
        //Convert camera and target to model coordinates
        HMatrix invModelTransform = getModelTransform(null).invert();
        invModelTransform.transform(planePoint, planePoint);
        invModelTransform.transform(planeNormal, planeNormal);
        // planeNormal is turned into the unit view direction here and then used as the plane normal.
        planeNormal.offset(planePoint).normalize();
        // In walkthrough mode min.z is the near distance (radius/1000), so the plane sits just in
        // front of the eye.
        planePoint.add(planeNormal,clipVolume.min.z);
        clipPlane.setPoint(planePoint);
        clipPlane.setNormal(planeNormal);
    }

  
    ////////////////////////
    // Inner Utility class
    ////////////////////////
    private class LightSource {
        /**
         * A slot built by the no-argument constructor has null colors and position and is
         * disabled; the outer getters read these as unset.
         */
        private Color diffuseColor = null;
        private Color specularColor = null;
        private PAN_CtlPoint position = null;
        private boolean enabled = false;

        LightSource() {
        }

        /**
         * Uses the same color for diffuse and specular.
         */
        LightSource(PAN_CtlPoint position, Color c, boolean enabled) {
            this(position, c, c, enabled);
        }

        LightSource(PAN_CtlPoint position, Color diffuseColor, Color specularColor, boolean enabled) {
            this.diffuseColor = diffuseColor;
            this.specularColor = specularColor;
            this.position = position;
            this.enabled = enabled;
        }

        // Set the light source color.
        void setDiffuseColor(Color c) {
            diffuseColor = c;
        }

        Color getDiffuseColor() {
            return diffuseColor;
        }

        void setSpecularColor2(Color c) {
            specularColor = c;
        }

        Color getSpecularColor2() {
            return specularColor;
        }

        void setPosition2(PAN_CtlPoint position) {
            this.position = position;
        }

        /**
         * Copies the stored position out instead of returning the field.
         */
        PAN_CtlPoint getPosition2(PAN_CtlPoint pPoint) {
            if (pPoint == null) {
                pPoint = new PAN_CtlPoint(position);
            } else {
                pPoint.setPoint(position);
            }
            return pPoint;
        }

        void setEnabled(boolean on) {
            enabled = on;
        }

        boolean isEnabled2() {
            return enabled;
        }

        // Set the light source color using a pre-defined falloff.
        void setColorsWithFalloff(int r, int g, int b, float falloff) {
            // Falloff is clamped to [0,1]. Specular brightness is scaled by 1−f² and diffuse by
            // 1−(1−f)², keeping hue and saturation. Example: f=0.5 scales both by 0.75, so white
            // becomes about 191. For (100,100,100) with f=0.2, specular is ≈96 and diffuse ≈36.
            if (falloff < 0) falloff = 0;
            if (falloff > 1) falloff = 1;
            float insloff = 1 - falloff * falloff;
            float specloff = 1 - (1 - falloff) * (1 - falloff);
            float[] rgbValueHSB = Color.RGBtoHSB(r, g, b, null);
            specularColor = Color.getHSBColor(rgbValueHSB[0], rgbValueHSB[1], rgbValueHSB[2] * insloff);
            diffuseColor = Color.getHSBColor(rgbValueHSB[0], rgbValueHSB[1], rgbValueHSB[2] * specloff);
        }
    }
}
