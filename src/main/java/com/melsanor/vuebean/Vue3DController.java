/*
 * Exposes 3D operations on the current page's VueModel: view fitting and camera moves, entity and
 * modifier queries, mockup import and deletion, model comparison, and bill-of-materials export.
 * Almost every method looks up the model again through getModel(), so it follows whichever
 * document page is current. getPageController returns a subclass that keeps one page's model
 * instead. View changes move the camera first, then read the view extents back from the model,
 * swap their Y, and push them to the bean and the markup bean. Each imported mockup is recorded in
 * three places kept in step by import3DFile and delete: the model's imported-models user
 * attribute, the bean's imported-file list, and layer entries whose names end in a " (Model n)"
 * suffix.
 */
package com.melsanor.vuebean;

import com.melsanor.core.CompareState;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.TransformPair;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.VueRayTrace;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.VueSettings;
import com.melsanor.jvue3d.util.ModifierUtil;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.model.Layer;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Vue3DPage;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentControl;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>Vue3DController</code> class provides the API for 3D model operations.
 */
public class Vue3DController {
    /**
     * Owning controller. It supplies the bean, the view names, the layer state, and
     * notifyAndRestoreDoc, which handles remote failures. The constructor guarantees it is
     * non-null.
     */
    private final VueBeanController beanController;

    /**
     * Created on first use by compare3DFile or compare3DEntitySets and reused until endCompare
     * destroys it and sets it back to null.
     */
    private CompareManager compareManager = null;

    /**
     * Package-private. It rejects a null controller so the other methods can dereference
     * beanController without checks.
     */
    Vue3DController(final VueBeanController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("NULL VueBeanController");
        }
        beanController = controller;
    }

    /**
     * Get Vue3DController instance for a specific page.
     */
    public final Vue3DController getPageController(final int pageIndex) {
        // Stays null when the index has no page or when that page's model is not a VueModel.
        // Callers must handle a null controller.
        Vue3DController ctlr = null;
        final DocumentPage dPage = getDocument().getPage(pageIndex);
        if (dPage != null) {
            final Layer page = dPage.getPageModel();
            if (page instanceof VueModel) {
                final VueModel model = (VueModel) page;
                // The anonymous subclass overrides getModel to return this page's model, so all
                // model-based methods act on that page. Methods that go through getCurrentPage, or
                // that use getVueBean().getPage(), still follow the bean's current page. The new
                // controller has its own, initially null, compareManager.
                ctlr =
                        new Vue3DController(beanController) {
                            @Override
                            protected VueModel getModel() {
                                return model;
                            }
                        };
            }
        }

        return ctlr;
    }

    /**
     * Get VueEntity at root of model hierarchy.
     */
    public final VueEntity getVueEntity() {
        // Returns the model itself, because a VueModel is the root VueEntity. It throws
        // IllegalStateException whenever getModel does.
        return getModel();
    }

    private final Layer getCurrentPage() {
        // Returns null when there is no document or no current page. Callers test the result with
        // instanceof, which is false for null, so a missing page never throws here.
        final Document2 doc = getDocument();
        if (doc != null) {
            final DocumentPage page = doc.getCurrentPage();
            if (page != null) {
                return page.getPageModel();
            }
        }
        return null;
    }

    /**
     * Passes the device extents of the bean to the 3D model of the current page.
     */
    void setDeviceExtents(final Rectangle r) {
        final Layer page = getCurrentPage();
        // Does nothing when the current page is not a Vue3DPage. Unlike getModel, it never throws.
        if (page instanceof Vue3DPage) {
            ((Vue3DPage) page).setClientRect(r);
        }
    }

    /**
     * Returns the transform pair representing the current view.
     */
    public TransformPair getTransform() {
        final Layer page = getCurrentPage();
        // Returns null instead of throwing when the current page is not 3D.
        if (page instanceof Vue3DPage) {
            return ((Vue3DPage) page).getGraphicsTransform();
        }
        return null;
    }

    /**
     * Returns the underlying VueModel.
     */
    protected VueModel getModel() {
        final Layer page = getCurrentPage();
        // This check guards nearly every public operation. When the current page is 2D, callers
        // get IllegalStateException, which reportError treats as the unsupported-3D case.
        if (!(page instanceof VueModel)) {
            throw new IllegalStateException("Current page is not 3D");
        }

        return (VueModel) page;
    }

    private final VueBean getVueBean() {
        return beanController.getVueBean();
    }

    /**
     * Get the view extents that contains the model.
     */
    public PAN_CtlRange getViewExtents(final PAN_CtlRange extents) {
        return getModel().getViewExtents(extents);
    }

    /**
     * Gets the zoom factor.
     */
    public double getZoom(final PAN_CtlRange extents) {
        return getVueBean().getZoom(extents);
    }

    /**
     * Translate object center to view center. The view extents provides the viewport dimension.
     */
    public void centerToViewExtents(final PAN_CtlRange ve) {
        // Works on a copy, so the caller's range is neither moved nor resized.
        final PAN_CtlRange viewExtents = new PAN_CtlRange(ve);
        final PAN_CtlPoint modelCenter = viewExtents.center();
        final HMatrix M = getCamera().getModelTransform(null);
        // The center is written back into modelCenter and then negated. For example, if the model
        // transform maps the center to (2,3,0), T becomes (-2,-3,0), and translating by T brings
        // the model center to the view origin.
        final PAN_CtlPoint T = M.transform(modelCenter, modelCenter).scale(-1);
        getCamera().translate(T, false);
        // T is reused as the output buffer. The range is re-centered on the view transform's
        // translation after the camera move, and then applied through setViewExtents.
        viewExtents.moveTo(getCamera().getViewTransform(M).getTranslation(T));
        setViewExtents(viewExtents);
    }

    /**
     * Set the view extents that contains the model.
     */
    public void setViewExtents(final PAN_CtlRange extents) {
        // The model receives a copy of the extents, not the caller's object.
        final PAN_CtlRange x = new PAN_CtlRange(extents);
        getModel().setViewExtents(x);

        /*-
           It is possible that the model does not recalculate the
           extents (e.g. clip volume violated) which requires querying
           the extents after the set operation.
        */
        final PAN_CtlRange ve = getModel().getViewExtents(x);
        // When the read-back fails, the error is logged and neither the bean nor the markup bean
        // is updated.
        if (ve != null) {
            // Swaps Y on the model's range before handing it to the bean. rotate, translate and
            // recenter apply the same step.
            ve.swapY();
            getVueBean().setViewExtents(ve);
            // syncMarkupExtents translates ve in place, so ve is shifted by the model-center
            // offset after this call.
            syncMarkupExtents(ve);
        }
        else {
            Messages.error("Failed to set ve = " + extents);
        }
    }

    /**
     * Rotate point.
     */
    public void rotate(
            final PAN_CtlPoint direction,
            final PAN_CtlPoint pt,
            final double angleDegrees,
            final boolean center) {
        // The extents are read before the camera rotates, so the bean and the markup receive the
        // range as it was before the rotation.
        final PAN_CtlRange extents = getModel().getViewExtents(null);
        getCamera().rotate(direction, pt, angleDegrees, center);
        if (extents != null) {
            extents.swapY();
            getVueBean().setViewExtents(extents);
            syncMarkupExtents(extents);
        }
    }

    /**
     * Translate to point.
     */
    public void translate(final PAN_CtlPoint pt, final boolean center) {
        // As in rotate, the extents are captured before the camera moves.
        final PAN_CtlRange extents = getModel().getViewExtents(null);
        getCamera().translate(pt, center);
        if (extents != null) {
            extents.swapY();
            getVueBean().setViewExtents(extents);
            syncMarkupExtents(extents);
        }
    }

    /**
     * Converts world coordinates to client coordinates.
     */
    public PAN_CtlPoint worldToClient(final PAN_CtlPoint world, final PAN_CtlPoint client) {
        return getModel().worldToClient(world, client);
    }

    /**
     * Converts client coordinates to world coordinates.
     */
    public PAN_CtlPoint clientToWorld(final PAN_CtlPoint client, final PAN_CtlPoint world) {
        return getModel().clientToWorld(client, world);
    }

    /**
     * Get the layer index
     */
    public int getLayerIndex() {
        // Always returns -1 for this controller.
        return -1;
    }

    /**
     * Get model extents
     */
    public PAN_CtlRange getModelExtents() {
        // Get untransformed model extents (local coordinates)
        PAN_CtlRange extents = (getModel().getEntityInfo()).getBoundingBox(null);
        // Transform extents
        final HMatrix M = (getModel().getEntityTransform()).getCompleteTransform(null);
        // The transformed range is written back into the same object and returned.
        extents = Vue3DUtil.transform(M, extents, null, extents);
        return extents;
    }

    /**
     * Recenters on the extents of the current view mode.
     */
    public void recenter(final boolean recenterToOrigin) {
        // The extents depend on the viewer's compare mode (see getExtentsForViewMode). When no
        // extents are available, the view is left as it is.
        final PAN_CtlRange extents = getExtentsForViewMode(getVueBean().getViewer().getCompareMode());
        if (extents != null) {
            recenter(extents.center(), recenterToOrigin);
        }
    }

    /**
     * Recenter at specified point
     */
    public void recenter(final PAN_CtlPoint pt, final boolean recenterToPoint) {
        // In walkthrough mode, the eye moves to pt while the viewing direction is kept. In other
        // modes, the camera is translated so that pt comes to the view center.
        if (getCamera().isWalkthrough()) {
            final PAN_CtlPoint eyePt = getCamera().getCameraPosition(null);
            final PAN_CtlPoint targetPt = getCamera().getCameraTargetPosition(null);
            final PAN_CtlPoint upVec = getCamera().getCameraUpDirection(null);
            // The normalized look direction computed from target and eye. It keeps the camera
            // facing the same way after it moves.
            final PAN_CtlPoint lookAtVec = new PAN_CtlPoint(targetPt).offset(eyePt).normalize();
            // eyePt is the output buffer, so it is overwritten with pt mapped by the model
            // transform.
            final PAN_CtlPoint newEye = getCamera().getModelTransform(null).transform(pt, eyePt);

            // The new target is placed one unit along the saved look direction from the new eye.
            targetPt.setPoint(newEye);
            targetPt.add(lookAtVec, 1);
            getCamera().setCamera(newEye, targetPt, upVec, true);
        }
        else {
            // get current view extents
            PAN_CtlRange extents = getModel().getViewExtents(null);

            // translate point to view center
            final PAN_CtlPoint T = getCamera().getModelTransform(null).transform(pt, pt).scale(-1);
            getCamera().translate(T, recenterToPoint);

            if (extents != null) {
                extents.swapY();
                getVueBean().setViewExtents(extents);
                syncMarkupExtents(extents);
            }
        }
    }

    /**
     * Modes 1, 2 and 3 take the union of entities accepted by CompareStateFilter for that mode.
     * Any other mode uses the model's transformed bounding box. The result can be null in the
     * default branch, when the model has no bounding box.
     */
    private PAN_CtlRange getExtentsForViewMode(final int viewMode) {
        PAN_CtlRange extentsVR = null;
        switch (viewMode) {
            case 1:
            case 2:
            case 3:
                // extents of the entities accepted by the compare state filter
                extentsVR = computeFilteredExtents(getModel(), new CompareStateFilter(viewMode));
                if (extentsVR != null) {
                    // The range is passed as its own output, so it is expanded in place.
                    extentsVR = extentsVR.getMaxExtents(extentsVR);
                }
                else {
                    // When no entity passes the filter, a unit range from (0,0) to (1,1) is used,
                    // so callers always get a non-null range in compare modes.
                    extentsVR = new PAN_CtlRange(0, 0, 1, 1);
                }
                break;
            default:
                final HMatrix M = getModel().getEntityTransform().getCompleteTransform(null);
                extentsVR = getModel().getEntityInfo().getBoundingBox(null);
                if (extentsVR != null) {
                    final double radius = extentsVR.getRadius();
                    // A NaN or infinite radius marks a bounding box that cannot be used. The
                    // bean's page size replaces it before the transform step.
                    if (Double.isNaN(radius) || Double.isInfinite(radius)) {
                        extentsVR = getVueBean().getPageSize();
                    }
                }

                if (extentsVR != null) {
                    // Takes the maximum extents into a new range, then transforms it with the
                    // complete entity transform, reusing tempBox as the output.
                    final PAN_CtlRange tempBox = extentsVR.getMaxExtents(null);
                    extentsVR = Vue3DUtil.transform(M, tempBox, null, tempBox);
                }
        }

        return extentsVR;
    }

    PAN_CtlRange getCurrentExtents() {
        // Extents for the current compare mode, moved to the view center and padded by
        // adjustExtents. This can be null.
        return adjustExtents(getExtentsForViewMode(getVueBean().getViewer().getCompareMode()));
    }

    /**
     * Modifies the range it is given. It returns null only when the range is flat in X or Y and a
     * current view already exists, so callers keep that view.
     */
    private PAN_CtlRange adjustExtents(PAN_CtlRange extents) {
        if (extents != null) {
            // move bounding box center to view center
            extents.moveTo(getCamera().getViewTransform(null).getTranslation(null));
            // Markup objects are added to the range only while markup mode is enabled and markup
            // is visible, so fitting the view includes the markup as well.
            if (getVueBean().isMarkupModeEnabled()
                    && getVueBean().isMarkupVisible()) {
                PAN_CtlRange markupObjectsBox = getVueBean().getMarkupBean().getWorldExtents();
                if (markupObjectsBox != null) {
                    extents.add(markupObjectsBox);
                }
            }

            // Only X or Y equality counts as degenerate. A range that is flat only in Z passes
            // unchanged.
            if ((extents.min.x == extents.max.x) || (extents.min.y == extents.max.y)) {
                Messages.error("Model has invalid extents !!!" + extents);

                // keep the current view if there is one
                PAN_CtlRange ve = getViewExtents(null);
                if (ve != null) {
                    return null;
                }

                // Pads X and Y by 1 on each side and raises max.z by 1. For (0,0,0) to (0,5,0),
                // the result is (-1,-1,0) to (1,6,1). The extra Z padding runs only when min.z and
                // max.z are still equal after that increment.
                extents.min.x -= 1;
                extents.min.y -= 1;
                extents.max.x += 1;
                extents.max.y += 1;
                extents.max.z += 1;
                if (extents.min.z == extents.max.z) {
                    extents.min.z -= 1;
                    extents.max.z += 1;
                }
            }
        }
        return extents;
    }

    /**
     * Zoom-fit to model extents.
     */
    public void zoomFit() {
        // getExtentsForViewMode can return null in the default view mode, and nothing is done
        // then.
        PAN_CtlRange extents = getExtentsForViewMode(getVueBean().getViewer().getCompareMode());
        // Returns without changes when the extents are null, which is possible only outside
        // compare modes.
        if (extents == null) {
            return;
        }
        // translate bounding box so that center is at view center (preserve
        // orientation)
        final PAN_CtlPoint modelCenter = extents.center();
        // The model center is mapped by the camera's model transform into itself and then negated.
        // The translation puts the center at the view center without changing the orientation.
        final PAN_CtlPoint T =
                getCamera().getModelTransform(null).transform(modelCenter, modelCenter);
        getCamera().translate(T.scale(-1), false);
        // adjustExtents runs after the camera translation. When it returns null, the translation
        // has already happened but the view extents are not changed.
        extents = adjustExtents(extents);
        if (extents != null) {
            // Walkthrough cameras aim at the range with lookAt. Other cameras fit it through
            // setViewExtents.
            if (getCamera().isWalkthrough()) {
                getCamera().lookAt(extents);
            }
            else {
                setViewExtents(extents);
            }
        }
    }

    /**
     * Zoom the view to the entities specified.
     */
    public void zoomToEntities(final VueEntity[] entities) {
        // A null or empty array does nothing.
        if (entities == null || entities.length <= 0) {
            return;
        }

        // Serves as the output buffer for each entity's complete transform and later for the
        // camera's model transform, so no matrix is allocated per entity.
        HMatrix modelTransform = new HMatrix(); // cache matrix
        PAN_CtlRange extents = null; // model extents
        for (int i = 0; i < entities.length; ++i) {
            // Get untransformed model extents (local coordinates)
            PAN_CtlRange entityExtents =
                    (entities[i].getEntityInfo()).getBoundingBox(null).getMaxExtents(null);

            // Transform extents
            modelTransform = entities[i].getEntityTransform().getCompleteTransform(modelTransform);
            entityExtents = Vue3DUtil.transform(modelTransform, entityExtents, null, entityExtents);
            // Skips ranges that are null or whose min.x is not strictly below max.x. A NaN
            // coordinate also fails this test, so such entities do not widen the union.
            if (entityExtents == null || !(entityExtents.min.x < entityExtents.max.x)) {
                continue; // invalid model extents
            }

            // Union with model extents
            if (extents == null) {
                extents = new PAN_CtlRange(entityExtents);
            }
            else {
                extents = extents.union(entityExtents);
            }
        }

        // Zoom to model extents
        if (extents != null) {
            final PAN_CtlPoint modelCenter = extents.center();
            // The union's center is moved to the view center the same way centerToViewExtents does
            // it, with modelTransform and T reused as buffers.
            modelTransform = getCamera().getModelTransform(modelTransform);
            final PAN_CtlPoint T = modelTransform.transform(modelCenter, modelCenter).scale(-1);
            getCamera().translate(T, false);

            // translate bounding box so that center is at view center (preserve
            // orientation)
            extents.moveTo(getCamera().getViewTransform(modelTransform).getTranslation(T));
            extents.scale(1.5); // 1.5x padding for edges
            setViewExtents(extents);
        }
    }

    /**
     * Get the VueCamera instance for 3D.
     */
    public final VueCamera getCamera() {
        // This and the accessors below resolve the model on each call. They throw
        // IllegalStateException when the current page is not 3D, and no instance is cached in this
        // controller.
        return getModel().getCamera();
    }

    /**
     * Get a VueRayTrace instance, used to query VRML information for a model. Trace operations
     * return only visible primitives.
     */
    public final VueRayTrace getRayTrace() {
        return getModel().getRayTrace();
    }

    /**
     * Get the VueSettings instance for 3D.
     */
    public final VueSettings getSettings() {
        return getModel().getSettings();
    }

    /**
     * Get the VueSelector instance for 3D.
     */
    public final VueSelector getSelector() {
        return getModel().getSelector();
    }

    /**
     * Get the VueHighlight instance for 3D.
     */
    public final VueHighlight getHighlight() {
        return getModel().getHighlight();
    }

    /*
     * Get the VueSectioning instance for 3D.
     */
    public final VueSectioning getSectioning() {
        return getModel().getSectioning();
    }

    /*
     * Get the VueLighting instance for 3D.
     */
    public VueLighting getLighting() {
        return getModel().getLighting();
    }

    /*
     * Get the VueCoordinateSystem instance for 3D.
     */
    public final VueCoordinateSystem getCoordinateSystem() {
        return getModel().getCoordinateSystem();
    }

    /*
     * Get the VueConstraintSystem instance for 3D.
     */
    public final VueConstraintSystem getConstraintSystem() {
        return getModel().getConstraintSystem();
    }

    /**
     * Calculates the minimum distance between two entities.
     */
    public final PAN_CtlMinimumDistance getMinimumDistance(
            final PAN_CtlEntityHeader[] entities1,
            final PAN_CtlEntityHeader[] entities2) {
        try {
            // The page ID comes from the bean's current page, not from the model this controller
            // holds. Any exception is logged and null is returned.
            final int pageId = getVueBean().getPage();
            final DocumentControl document = getEngine();
            return document.get3DMinimumDistance(pageId, entities1, entities2);
        } catch (Exception e) {
            Messages.error("Exception while computing minimum distance.", e);
        }

        return null;
    }

    public final Vec3DCollision[] get3DCollisions(
            final PAN_CtlEntityHeader[] entities1,
            final PAN_CtlEntityHeader[] entities2,
            final double interference,
            final boolean computeDistance,
            final boolean ignoreSubtypes,
            final TreeModifier treeModifier,
            final TaskProgressListener listener) {
        // count++ < 2 allows two attempts. After the first VueRemoteException, the document is
        // restored and the call is retried. A second one returns null. Other exceptions propagate
        // to the caller.
        int count = 0;
        // retry once after the document has been restored
        while (count++ < 2) {
            try {
                int pageId = getVueBean().getPage();
                return getEngine().get3DCollisions(
                        pageId,
                        entities1,
                        entities2,
                        interference,
                        computeDistance,
                        ignoreSubtypes,
                        treeModifier,
                        listener);
            } catch (VueRemoteException e) {
                beanController.notifyAndRestoreDoc(e);
            }
        }
        return null;
    }

    /**
     * Simplifies a model.
     */
    public final void simplifyModel(PAN_CtlReleaseData releaseData) {
        // A remote failure restores the document, and the simplification is not retried.
        try {
            getEngine().simplifyModel(releaseData);
        }
        catch (VueRemoteException e) {
            beanController.notifyAndRestoreDoc(e);
        }
    }

    public VueMassProperties getMassProperties(VueEntity[] entities) {
        // A null array means the whole model. It is replaced by a one-element array holding the
        // model root.
        if (entities == null) {
            entities = new VueEntity[] {getModel()};
        }
        return getModel().getMassProperties(entities);
    }

    /**
     * Get root entity transformation attributes.
     */
    public VueEntityTransform getEntityTransformation(VueEntity entity) {
        // A null entity means the model root.
        if (entity == null) {
            entity = getModel();
        }
        return entity.getEntityTransform();
    }

    /**
     * Get root entity attributes.
     */
    public VueEntityAttributes getEntityAttributes(VueEntity entity) {
        // A null entity means the model root, as in getEntityTransformation.
        if (entity == null) {
            entity = getModel();
        }
        return entity.getEntityAttributes();
    }

    /**
     * Get view modifiers.
     */
    public NodeModifier[] getModifiers() {
        // Passes true for invisible parts and false for the second flag.
        return getModifiers(true, false);
    }

    /**
     * Get modifiers that affect the specified parts.
     */
    public NodeModifier[] getModifiers(final boolean getInvisible, final boolean getAuxOrPmi) {
        return ModifierUtil.getModifiers(getModel(), getInvisible, getAuxOrPmi);
    }

    /**
     * Resets all entities
     */
    public void resetAllEntities() {
        // Null modifiers with flag value 255 is the same reset that setView and
        // setViewState(viewAll) use.
        setModifiers(null, 255);
    }

    /**
     * Apply modifiers to entity.
     */
    public void setModifiers(final NodeModifier[] mods, final int modFlags) {
        getModel().setModifiers(mods, modFlags);
    }

    /**
     * Apply modifier to entity. Subsequent modifiers override previous modifiers.
     */
    public void setModifier(final NodeModifier modifier) {
        // Applies one modifier with flag 0, so it adds to the existing modifier state instead of
        // resetting it first.
        getModel().setModifiers(new NodeModifier[] {modifier}, 0);
    }

    /**
     * Find entity corresponding to entity ID.
     */
    public VueEntity getEntity(final int entityID) {
        return getModel().getEntity(entityID);
    }

    /**
     * Find entity corresponding to entity ID.
     */
    public VueEntity findEntity(final int entityID) {
        // Same lookup as getEntity.
        return getEntity(entityID);
    }

    /**
     * Set view state attributes.
     */
    public void setViewState(final ViewState3D viewState) {
        // Applies the view state's modifiers with flag 0.
        setViewState(viewState, false);
    }

    /**
     * Set view state attributes.
     *
     * @param viewAll if true the modifiers of the view state are applied with all reset flags set.
     */
    public void setViewState(final ViewState3D viewState, boolean viewAll) {
        // The camera is set in a fixed order: walkthrough mode, position, up direction and target.
        // The model transform comes last and is the only call passing true. The view extents are
        // set after the camera, so setViewExtents reads back extents for the new camera.
        final VueCamera camera = getCamera();
        {
            camera.setWalkthrough(viewState.isWalkthrough());
            camera.setCameraPosition(viewState.getCameraPosition(), false);
            camera.setCameraUpDirection(viewState.getCameraUpDirection(), false);
            camera.setCameraTargetPosition(viewState.getCameraTargetPosition(), false);
            camera.setModelTransform(viewState.getModelTransform(), true);
        }
        setViewExtents(viewState.getViewExtents());
        // viewAll selects flag 255, the value resetAllEntities uses. Otherwise 0 is passed.
        int flags = viewAll ? 255 : 0;
        setModifiers(viewState.getModifiers(), flags);
    }

    /**
     * Set default view.
     */
    public void setDefaultView() {
        // A view whose ID is -1 is used as the default. When no such view exists, a camera is
        // built from the model's extents.
        PAN_VIEW[] views = beanController.getViewNames();
        PAN_VIEW defaultView = null;
        for (int i = 0; (views != null) && (i < views.length); i++) {
            if (views[i].getID() == -1) {
                defaultView = views[i];
                break;
            }
        }

        if (defaultView != null) {
            setView(defaultView);
        }
        else {
            final VueCamera camera = getCamera();
            PAN_CtlRange extents = getEntityExtents(getModel());
            // A missing extents range gives a radius of 1. The 6x factor keeps the eye outside the
            // model.
            double mag = (extents != null) ? extents.getRadius() : 1;
            mag = 6 * mag; // 6x margin
            // Scaling (mag,mag,mag) by 1/sqrt(3) puts the eye at distance mag from the origin on
            // the diagonal. For example, radius 10 gives mag 60 and an eye near (34.64, 34.64,
            // 34.64), whose length is 60.
            double f = Math.sqrt(1. / (3));
            final PAN_CtlPoint eyePt = new PAN_CtlPoint(mag, mag, mag).scale(f);
            final PAN_CtlPoint upVec = new PAN_CtlPoint(0, 0, 1);
            final PAN_CtlPoint lookAt = new PAN_CtlPoint();
            camera.setCameraPosition(eyePt, false);
            camera.setCameraUpDirection(upVec, false);
            camera.setCameraTargetPosition(lookAt, false);
            // The model transform is cleared before recenter and zoomFit, so they work from the
            // untransformed model.
            camera.setModelTransform(null, true);
            recenter(true);
            zoomFit();
        }

        // Apply the profile's render mode if no entity sets one
        applyRenderMode(getVueEntity(), 1);
    }

    /**
     * Depth-first: the children are handled before the parent. Only entities of type 5 or 6 get
     * their visibility user attribute set to false, and all other entities are left as they are.
     */
    private void hideHelperEntities(VueEntity parent) {
        if (parent.getChildCount() > 0) {
            // Recurse into children
            final VueEntity[] children = parent.getChildren();
            for (int i = 0; i < children.length; ++i) {
                hideHelperEntities(children[i]);
            }
        }
        // hide auxiliary entities (types 5 and 6)
        if (parent.getType() == 5
                || parent.getType() == 6) {
            parent.getEntityAttributes().setUserAttribute(
                    VueEntityAttributes.ATTRIB_VISIBILITY,
                    Boolean.FALSE);
        }
    }

    /**
     * Set view state attributes.
     *
     * @param view effect for all entities
     */
    public void setView(final PAN_VIEW view) {
        // A null view does nothing.
        if (view == null) {
            return; // nothing to do
        }

        final NodeModifier[] mods = view.getNodeModifiers();
        // When the view has modifiers, the order is: reset with flag 255, hide types 5 and 6, then
        // apply the view's modifiers with flag 0. The view's modifiers therefore apply over a
        // reset state with those entities hidden. Views without modifiers leave the modifiers
        // unchanged.
        if (mods != null && mods.length > 0) {
            setModifiers(null, 255);
            hideHelperEntities(getVueEntity()); // hide auxiliary entities
            setModifiers(mods, 0);
        }

        // Update camera
        //
        long viewFlags = view.getViewFlags();
        VueCamera camera = getCamera();
        // Views of type 2 keep the current camera and only have their extents applied below.
        if (view.getType() != 2) {
            camera.setModelTransform(null, true);
            recenter(true);
            // flag 0x4: perspective projection
            final boolean projection = (viewFlags & 4) != 0;
            getVueBean().getProfile()
                    .addBoolean("SMView", "Perspective", projection);
            getCamera().setPerspectiveView(projection);

            // The inverse view matrix maps view space back to world space. The origin becomes the
            // eye, the point (0,0,-1) becomes the look-at point, and the Y axis with w=0 becomes
            // the up vector, which ignores translation.
            final HMatrix V = view.getViewMatrix();
            HMatrix V_inv = V.invert(null);
            double[] wcEye = {0, 0, 0, 1};
            PAN_CtlPoint wcEyePt = new PAN_CtlPoint(V_inv.transform(wcEye, wcEye));
            double[] wcLookAt = {0, 0, -1, 1};
            PAN_CtlPoint wcLookAtPt = new PAN_CtlPoint(V_inv.transform(wcLookAt, wcLookAt));
            double[] wcYaxis = {0, 1, 0, 0};
            PAN_CtlPoint wcUpVector = new PAN_CtlPoint(V_inv.transform(wcYaxis, wcYaxis));

            // flag 0x10: apply the model transform
            if ((viewFlags & 0x10) != 0) {
                final HMatrix M = getCamera().getModelTransform(null);
                wcEyePt = M.transform(wcEyePt, wcEyePt);
                wcLookAtPt = M.transform(wcLookAtPt, wcLookAtPt);
            }

            // flag 0x1: zoom to height
            if ((viewFlags & 1) != 0) {
                PAN_CtlRange extents = getEntityExtents(getModel());
                double height = 1;
                if (extents != null) {
                    height = extents.getMaxExtents().height();
                    height = Math.abs(height / 2.0);
                }
                wcEyePt.add(wcLookAtPt, -1);
                wcEyePt.normalize();
                wcEyePt.scale(1 + 6 * height).add(wcLookAtPt, 1);
            }

            camera.setCameraPosition(wcEyePt, false);
            camera.setCameraUpDirection(wcUpVector, false);
            camera.setCameraTargetPosition(wcLookAtPt, false);
        }

        if ((viewFlags & 2) != 0) {
            boolean hasModifierWithMatrix = false;
            for (int i = 0; !hasModifierWithMatrix && (mods != null) && (i < mods.length); i++) {
                hasModifierWithMatrix = (mods[i].getType() & 0x20) != 0;
            }

            // Passing false leaves entities of type 5 and 6 out of the extents.
            PAN_CtlRange extents = computeEntityExtents(getModel(), false);

            // Falls back to fitting the whole model when no valid extents remain.
            if ((extents == null) || (!isValidExtents(extents))) {
                zoomFit(); // zoomfit on entire model
            }
            else {
                // extents (matrix applied)
                final HMatrix M = getModel().getEntityTransform().getCompleteTransform(null);
                PAN_CtlRange xf = extents.getMaxExtents(null);
                xf = Vue3DUtil.transform(M, xf, null, xf);
                final PAN_CtlPoint pt = xf.center();
                final PAN_CtlPoint T =
                        getCamera().getModelTransform(M).transform(pt, pt).scale(-1);
                getCamera().translate(T, false);
                xf.moveTo(getCamera().getViewTransform(M).getTranslation(T));
                setViewExtents(xf);
            }
        }
        else {
            // extents (unmatrixed)
            final PAN_CtlRange extentsUT = view.getViewExtents();
            // The view's stored extents are mapped by the camera's current model-view transform,
            // corner by corner, into a new range.
            final HMatrix K = camera.getModelViewTransform(null);
            final PAN_CtlRange extentsVR = new PAN_CtlRange();
            extentsVR.min = K.transform(extentsUT.min, extentsVR.min);
            extentsVR.max = K.transform(extentsUT.max, extentsVR.max);
            // With bit 0x8, both Z values are pinned to -1 and no clip planes are set. Otherwise
            // the Z values are negated and reused as the near and far clip planes.
            if ((viewFlags & 8) != 0) {
                extentsVR.min.z = -1;
                extentsVR.max.z = -1;
            }
            else {
                // Z is flipped
                extentsVR.min.z *= -1;
                extentsVR.max.z *= -1;
            }
            setViewExtents(extentsVR);

            // set clipping planes (mapped to viewplane)
            if ((viewFlags & 8) == 0) {
                // no clipping planes for ortho views
                camera.setClipPlanes(extentsVR.min.z, extentsVR.max.z);
            }
        }
    }

    /**
     * Does nothing when the entity or any descendant carries its own render-mode attribute. A
     * profile value equal to 1, which is also the default, adds no modifier.
     */
    private void applyRenderMode(final VueEntity entity, final int defaultRenderMode) {

        // Check for render mode attributes
        if (!hasRenderModeOverride(entity)) {
            int rm = getVueBean().getProfile().getInteger(
                    "SMView", "CurrentRenderMode", defaultRenderMode);
            if (rm != 1) {
                // The modifier targets this entity's ID and is applied through setModifier with
                // flag 0, so existing modifiers are not reset.
                NodeModifier mod = new NodeModifier(entity.getID(), 8);
                mod.setRenderMode(rm);
                setModifier(mod);
            }
        }
    }

    /**
     * Checks the part attribute of this entity, then recurses depth-first, stopping at the first
     * match.
     */
    private boolean hasRenderModeOverride(final VueEntity entity) {
        if ((entity.getEntityAttributes())
                .getPartAttribute(VueEntityAttributes.ATTRIB_RENDERMODE) != null) {
            return true;
        }

        if (entity.getChildCount() > 0) {
            final VueEntity[] children = entity.getChildren();
            for (int i = 0; i < entity.getChildCount(); ++i) {
                if (hasRenderModeOverride(children[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds an entity to a parent entity. Does nothing.
     *
     * @param parent
     * @param entity
     */
    public void add(final VueEntity parent, final VueEntity entity) {
    }

    /**
     * Adds entity to parents. Does nothing.
     *
     * @param parents
     * @param entity
     */
    public void add(final VueEntity[] parents, final VueEntity entity) {
    }

    /**
     * Removes an entity from the VUE model.
     *
     * @param entity
     */
    public void delete(final VueEntity entity) {
        // A null entity is ignored. Otherwise it is wrapped in an array for the bulk delete.
        if (entity == null) {
            return;
        }

        delete(new VueEntity[] {
                entity
        });
    }

    /**
     * Removes entities from the VUE model.
     *
     * @param entities
     */
    public void delete(final VueEntity[] entities) {
        // The imported-file bookkeeping and layer state are updated around the model delete.
        // Entities that are not imported models are just deleted from the model.
        if (entities == null) {
            return;
        }

        // Remove the model from the layers and imported models
        boolean updateLayers = false;
        // Marks, by position in entities, which entities had a mockup removed during the
        // imported-file pass, so the layer pass knows which layers to drop.
        final boolean[] mockups = new boolean[entities.length];
        final PAN_CtlImportFile[] crntImportFiles = getImportedModels();
        if (crntImportFiles != null && crntImportFiles.length > 0) {
            VueEntityAttributes attributes = getModel().getEntityAttributes();
            @SuppressWarnings("unchecked")
            Vector<PAN_CtlImportFile> importFiles =
                    ((Vector<PAN_CtlImportFile>) attributes
                            .getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS));

            for (int i = 0; i < entities.length; ++i) {
                for (int j = 0; j < crntImportFiles.length; ++j) {
                    // Matching is by ID. The first import record with the entity's ID is handled,
                    // then the inner loop stops.
                    if (crntImportFiles[j].getID() != entities[i].getID()) {
                        continue;
                    }

                    // Remove the mockup if this is the last layer for it
                    ImportedFile beImportFile =
                            getVueBean().getMockup(crntImportFiles[j].getID());
                    if (beImportFile != null) {
                        getVueBean().removeImportedFile(beImportFile);
                        mockups[i] = true;
                    }

                    // The record is removed from the vector stored in the attribute, and the
                    // vector is written back only if at least one record was removed.
                    importFiles.removeElement(crntImportFiles[j]);
                    updateLayers = true;
                    break;
                }
            }

            if (updateLayers) {
                attributes.setUserAttribute(
                        VueEntityAttributes.ATTRIB_IMPORTED_MODELS,
                        importFiles);
            }
        }

        // Delete
        getModel().delete(entities);

        // Remove the layers if the entity was a mockup
        final PAN_LAYER[] crntLayers = beanController.getLayersState();
        for (int i = 0; i < entities.length; ++i) {
            // removeMockup runs only for entities not already marked. This also catches mockups
            // without an import record, by checking the bean's imported files directly.
            if (mockups[i] || removeMockup(entities[i].getID())) {
                // Sets matching entries in crntLayers to null in place. compactLayers removes them
                // afterwards.
                removeLayersForEntity(crntLayers, entities[i].getID());
            }
        }

        // The mockup layer may have been removed if it was the last
        // model, so update layers accordingly
        getVueBean().setLayersState(compactLayers(crntLayers));
        // Resets the page's layers with null after the bean's layer state has been updated.
        setLayers(null);
    }

    /**
     * Returns the same array when there are no null entries, and null when given null. For
     * example, [A, null, B] becomes a new array [A, B].
     */
    private PAN_LAYER[] compactLayers(final PAN_LAYER[] crntLayers) {
        // Make sure layers array has no null entries
        if (crntLayers != null) {
            int count = 0;
            for (int i = 0; i < crntLayers.length; ++i) {
                if (crntLayers[i] != null) {
                    ++count;
                }
            }

            // remove null entries
            if (count != crntLayers.length) {
                int index = 0;
                PAN_LAYER[] update = new PAN_LAYER[count];
                for (int i = 0; i < crntLayers.length; ++i) {
                    if (crntLayers[i] != null) {
                        update[index++] = crntLayers[i];
                    }
                }
                return update;
            }

        }

        return crntLayers;
    }

    /**
     * Removes only the first imported file that is both a mockup and has this ID, and reports
     * whether one was found.
     */
    private boolean removeMockup(final int entityID) {
        final ImportedFile[] files = getVueBean().getImportedFilesArray();
        for (int i = 0; files != null && i < files.length; ++i) {
            final ImportedFile file = files[i];
            if (file.isMockup() && file.getID() == entityID) {
                getVueBean().removeImportedFile(file);
                return true;
            }
        }
        return false;
    }

    /**
     * A layer belongs to the entity when its name ends with the suffix addMockupLayers appended.
     * For example, entity ID 4 matches names ending in " (Model 5)".
     */
    private void removeLayersForEntity(final PAN_LAYER[] layers, final int entityID) {
        // Remove layers
        for (int i = 0; layers != null && i < layers.length; ++i) {
            PAN_LAYER layer = layers[i];
            if (layer == null || !layer.getName().endsWith(layerSuffix(entityID))) {
                continue;
            }

            layers[i] = null;
        }
    }

    /**
     * Get view state attributes. Modifiers are included.
     */
    public ViewState3D getViewState() {
        return getViewState(true);
    }

    /**
     * Get view state attributes.
     */
    public ViewState3D getViewState(final boolean includeModifiers) {
        // Captures the view extents as read from the model, without the Y swap applied for the
        // bean, together with the full camera state.
        final ViewState3D viewState = new ViewState3D(getViewExtents(null));
        {
            viewState.setWalkthrough(getCamera().isWalkthrough());
            viewState.setModelTransform(getCamera().getModelTransform(null));
            viewState.setCameraPosition(getCamera().getCameraPosition(null));
            viewState.setCameraTargetPosition(getCamera().getCameraTargetPosition(null));
            viewState.setCameraUpDirection(getCamera().getCameraUpDirection(null));
        }
        if (includeModifiers) {
            // Passes false for both flags, which differs from getModifiers() in the first flag.
            viewState.setModifiers(getModifiers(false, // include only
                    // visible
                    // components
                    false) // include auxillary components
            );
        }
        viewState.setPage(getVueBean().getPage());
        return viewState;
    }

    /**
     * Set 3D state flags for tree nodes
     */
    public void set3DState(final TreeModifier panTreeModifier) {
        // Any Throwable, including remote failures, is logged with Messages.msg. The document is
        // not restored.
        try {
            int pageid = getVueBean().getPage();
            final DocumentControl engine = getEngine();
            engine.set3DState(pageid, panTreeModifier);
        }
        catch (Throwable e) {
            Messages.msg("Error while setting 3d state... ", e);
        }
    }

    /**
     * Restore 3D state for tree nodes identified by their IDS.
     */
    public void restore3DState(final int[] ids) {
        // Errors are handled as in set3DState: logged, with no restore.
        try {
            final int pageid = getVueBean().getPage();
            final DocumentControl engine = getEngine();
            engine.restore3DState(pageid, ids);
        }
        catch (Throwable e) {
            Messages.msg("Error while restoring 3d state... ", e);
        }
    }

    void setClientRect2(final Rectangle rect) {
        // Goes directly to the model, unlike setDeviceExtents, which goes through the current page
        // and does nothing for non-3D pages.
        getModel().setClientRect(rect);
    }

    Rectangle getClientRect2(final Rectangle rect) {
        return getModel().getClientRect(rect);
    }

    /**
     * The layer state is used for multi-model and mock-up rendering control.
     */
    void setLayers(final PAN_LAYER[] layers) {
        // Requires the model to be a Vue3DPage, or the cast throws. A null array is passed through
        // to resetLayers as is, which delete relies on.
        final Vue3DPage page = (Vue3DPage) getModel();
        page.resetLayers(layers);
    }

    private void syncMarkupExtents(final PAN_CtlRange extents) {
        MarkupBean markupBean = getVueBean().getMarkupBean();

        // Only when a markup bean exists is the range translated in place by the model-center
        // offset and handed to it.
        if (markupBean != null) {
            extents.translate(computeCenterOffset());
            markupBean.setViewExtents(extents);
        }
    }

    /**
     * Takes the center of the model's local bounding box and builds a matrix from three parts: a
     * translation that moves the transformed center to the origin, the model transform, and the
     * view transform. It returns that matrix's translation, offset by the translation of the
     * camera's current model-view transform.
     */
    private PAN_CtlPoint computeCenterOffset() {
        // Offset of the model center in view coordinates
        PAN_CtlPoint pt =
                (getModel().getEntityInfo())
                        .getBoundingBox(null)
                        .getMaxExtents(null)
                        .center();
        HMatrix E = new HMatrix();
        HMatrix M_prime = new HMatrix();
        final HMatrix M = getCamera().getModelTransform(E);
        final PAN_CtlPoint T = M.transform(pt, pt).scale(-1);
        M_prime.translate(T, true); // recenter on model center
        M_prime = M_prime.mult(M, M_prime); // prepend model transform
        final HMatrix V = getCamera().getViewTransform(M);
        M_prime = V.mult(M_prime, V);
        final PAN_CtlPoint p = M_prime.getTranslation(T); // get offset
        p.offset(getCamera().getModelViewTransform(M_prime).getTranslation(null));
        return p;
    }

    /*
     * Import (mockup) a 3D file.
     */
    public VueEntity import3DFile(final PAN_CtlImportFile importName)
            throws UnsupportedFormatException {
        // check if DMU mockup import is supported
        if (!getVueBean().getFeatureChecker().isOption10()) {
            // Checked before any state changes, so an unsupported feature leaves the model
            // untouched.
            throw new UnsupportedFeatureException("DMU not supported.");
        }

        // get doc id before the mockup is added to the vue bean
        DocID docID = importName.getDocID();

        getVueBean();
        final Vue3DPage page = (Vue3DPage) getModel();
        ImportedFile file = null;
        try {
            // Any exception from importMockup is logged only at debug level, and the method
            // returns null.
            file = getVueBean().importMockup(importName.getDocID(), null, importName.getPage(), 0);
        }
        catch (final Exception e) {
            Messages.debugMsg("Failed to add mockup", e);
        }

        if (file == null) {
            return null;
        }

        // setup layer control
        try {
            final int pageIndex = file.getCurrentPageIndex();
            PAN_CtlFileInfo fileInfo = null;
            try {
                // A NullPointerException while reading the document info leaves fileInfo null.
                // That null is still stored on importName, and the display name is not updated.
                fileInfo = new PAN_CtlFileInfo(file.getDocument().getDocumentInfo());
                file.getDocument().fillFileInfo(fileInfo);
            } catch (NullPointerException ne) {
                Messages.debugMsg("NullPointerException when trying to get file info", ne);
            }

            importName.setFileInfo(fileInfo);
            if (docID != null && fileInfo != null && fileInfo.getDocName() != null) {
                docID.setDisplayName(fileInfo.getDocName());
            }

            // Reads the mockup's 3D tree from its own document control for its current page.
            // Without tree data, nothing is loaded into the model.
            final byte[] data = file.getDocument().getDocumentControl().get3DTree(pageIndex, 0);
            if (data == null) {
                return null;
            }
            // The mockup's entities are loaded under the page with a units scale, and the root
            // entity's ID becomes the file's ID. The definitions are loaded afterwards against that ID,
            // and the layers and import record both use it.
            final VueEntity root =
                    page.loadEntity(page, data, getMockupScale(file));

            file.setID(root.getID());
            page.loadFromBytes(file.getDocument().getDocumentControl().get3DEntityDefinitions(pageIndex, 0), root.getID());

            // set page info
            importName.setPage(pageIndex);
            // The imported file's ID is narrowed to int, the same value used for the layer suffix
            // and the import record.
            importName.setID((int) file.getID());

            addMockupLayers(file, pageIndex, (int) file.getID());

            // The display name falls back to the original URL when the document name is null.
            // fileName then keeps only the part after the last separator.
            String modelName = importName.getDocID().getDocName();
            if (modelName == null) {
                modelName = importName.getDocID().getOriginalUrl();
            }

            root.getEntityAttributes().setUserAttribute(
                    VueEntityAttributes.ATTRIB_NAME,
                    fileName(modelName));

            // Applies the profile's render mode to the new subtree unless one of its entities sets
            // its own.
            applyRenderMode(root, 1);

            // Add to list of imported models
            VueEntityAttributes attributes = page.getEntityAttributes();
            @SuppressWarnings("unchecked")
            Vector<PAN_CtlImportFile> importFiles =
                    (Vector<PAN_CtlImportFile>) attributes
                            .getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
            // The attribute is null until the first import, so the vector is created here.
            if (importFiles == null) {
                importFiles = new Vector<PAN_CtlImportFile>();
            }
            // A new copy of importName is stored, so later changes to the caller's object do not
            // reach the record.
            importFiles.addElement(new PAN_CtlImportFile(importName));
            attributes.setUserAttribute(
                    VueEntityAttributes.ATTRIB_IMPORTED_MODELS,
                    importFiles);

            // Reapply the current clip volume
            getCamera().setClipVolume(getCamera().getClipVolume(null));

            return root;
        }
        catch (final IOException e) {
            Messages.error("Exception while importing model.", e);
        }
        catch (InterruptedException ie) {
            Messages.msg("Exception while importing model.", ie);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean compare3DFile(PAN_CtlCompareFile compareFile) {
        // check if compare is supported
        if (!getVueBean().getFeatureChecker().isOption5()) {
            // Thrown outside the try block, so it reaches the caller instead of becoming a false
            // return.
            throw new UnsupportedFeatureException("File Compare not supported.");
        }

        // remove previously compared models
        deleteImportedModels();

        // get first and second root entities
        final VueModel referenceModel = getModel();
        getVueBean().getPage();
        // The model itself is the reference root when it has more than one child. Otherwise its
        // single child is.
        final VueEntity referenceRoot =
                referenceModel.getChildCount() > 1 ? referenceModel : referenceModel.getChildren()[0];
        VueEntity compareRoot = null;
        try {
            // import compare model
            VueEntity newRoot = import3DFile(compareFile);
            if (newRoot == null) {
                return false;
            }

            // get second root entity
            compareRoot = newRoot.getChildCount() > 1 ? newRoot : newRoot.getChildren()[0];
            // The compared model's ID is stored on compareFile. compare3DEntitySets and endCompare
            // later use it to find that model.
            compareFile.setID(newRoot.getID());

            // generate compare states for reference and compare models
            if (compareManager == null) {
                compareManager = new CompareManager(getVueBean());
            }
            // The manager is initialized with both roots before compare runs on them.
            compareManager.init(referenceRoot, compareRoot);
            compareManager.compare(referenceRoot, compareRoot, true);

            // store compare model information
            setAttribute(referenceModel, VueModelAttributes.ATTRIB_COMPARE_MODEL, compareFile);

            // reset the PMI view visibility settings
            setAttribute(
                    referenceModel,
                    VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY,
                    new int[15]);

            return true;
        }
        catch (Exception e) {
            Messages.error("Exception while importing model.", e);
        }

        return false;
    }

    /**
     * Pre-order recursion that sets the compare-state user attribute to null on the node and every
     * descendant.
     */
    private void clearCompareState(final VueEntity node) {
        setAttribute(node, VueEntityAttributes.ATTRIB_COMPARE_STATE, null);
        VueEntity[] children = node.getChildren();
        for (int i = 0; children != null && i < children.length; ++i) {
            clearCompareState(children[i]);
        }
    }

    /*
     * Convert a {@link VueEntity} array to an array of entity IDs. Returns null for a null or
     * empty array.
     */
    private int[] toIdArray(VueEntity[] entities) {
        if (entities == null || entities.length == 0) {
            return null;
        }
        int[] ids = new int[entities.length];
        for (int index = 0; index < entities.length; index++) {
            ids[index] = entities[index].getID();
        }
        return ids;
    }

    public boolean compare3DEntitySets(VueEntity[] firstSet, VueEntity[] secondSet) {
        // Clears all compare states first, even when no compare is active. The method returns true
        // in every case.
        clearCompareState(getVueEntity());
        PAN_CtlCompareFile compareFile =
                (PAN_CtlCompareFile) getAttribute(
                        getModel(),
                        VueModelAttributes.ATTRIB_COMPARE_MODEL);
        if (compareFile != null) {
            // Null or empty sets are stored as null, through toIdArray.
            compareFile.setFirstSet(toIdArray(firstSet));
            compareFile.setSecondSet(toIdArray(secondSet));

            // generate compare states for reference and approved entity sets
            if (compareManager == null) {
                compareManager = new CompareManager(getVueBean());
            }

            // With both sets null, the roots are the first child of the reference model and the
            // first child of the compared entity. This differs from compare3DFile, which uses the
            // whole model when it has several children.
            if (firstSet == null && secondSet == null) {
                final VueEntity referenceRoot = getModel().getChildren()[0];
                final VueEntity approvedRoot =
                        getEntity(compareFile.getID()).getChildren()[0];
                compareManager.init(referenceRoot, approvedRoot);
                compareManager.compare(referenceRoot, approvedRoot, true);
            }
            else {
                // Otherwise the sets are passed as given, and either one may be null.
                compareManager.init(firstSet, secondSet);
                compareManager.compare(firstSet, secondSet, true);
            }
            setAttribute(
                    getModel(),
                    VueModelAttributes.ATTRIB_COMPARE_MODEL,
                    compareFile);
        }

        return true;
    }

    /**
     * Removes the compared model, clears the compare states and the compare-model attribute. The
     * manager is destroyed even when no compare file is stored.
     */
    public void endCompare() {
        // get reference model attribute
        final VueModel referenceModel = getModel();
        final PAN_CtlCompareFile compareFile =
                (PAN_CtlCompareFile) getAttribute(
                        referenceModel,
                        VueModelAttributes.ATTRIB_COMPARE_MODEL);
        if (compareFile != null) {
            // remove compared model
            delete(getEntity(compareFile.getID()));

            // reset compare attributes for reference entities
            clearCompareState(referenceModel);
            setAttribute(
                    referenceModel,
                    VueModelAttributes.ATTRIB_COMPARE_MODEL,
                    null);
        }
        if (compareManager != null) {
            compareManager.destroy();
            compareManager = null;
        }
    }

    private String parentPath(final String fileName) {
        // Returns the prefix up to and including the last '/' or '\'. For "a/b\c.x" that is
        // "a/b\". Without a separator, pathLen is -1 and the result is empty.
        int pathLen = Math.max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"));
        return fileName.substring(0, pathLen + 1);
    }

    private void deleteImportedModels() {
        // getImportedModels returns a copied array, so the deletes, which remove records from the
        // attribute vector, do not affect this loop.
        final PAN_CtlImportFile[] importFiles = getImportedModels();
        for (int i = 0; importFiles != null && i < importFiles.length; ++i) {
            delete(getEntity(importFiles[i].getID()));
        }
    }

    @SuppressWarnings("unchecked")
    public PAN_CtlImportFile[] getImportedModels() {
        // Returns null when nothing has been imported. Otherwise it returns a new array copied
        // from the attribute vector.
        Vector<PAN_CtlImportFile> importFiles =
                (Vector<PAN_CtlImportFile>) getModel().getEntityAttributes()
                        .getUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
        if (importFiles == null) {
            return null;
        }

        PAN_CtlImportFile[] names = new PAN_CtlImportFile[importFiles.size()];
        importFiles.copyInto(names);
        return names;
    }

    public boolean ensureEntityAttributes(VueEntity[] entities) {
        // ensure entity attributes for the specified entities
        return getModel().ensureEntityAttributes(entities);
    }

    private final Document2 getDocument() {
        // The document comes from the bean on each call and is not cached.
        return getVueBean().getDocument3();
    }

    private final DocumentControl getEngine() {
        return getDocument().getDocumentControl();
    }

    /**
     * Looks for a backslash first, then a slash. Only text after a separator at index 1 or later
     * is returned. For example, "C:\m\a.x" gives "a.x", while "a.x" and "/a.x" both give an empty
     * string.
     */
    private String fileName(String path) {
        int index = path.lastIndexOf("\\");
        if (index < 0) {
            index = path.lastIndexOf("/");
        }
        if (index > 0) {
            return path.substring(index + 1);
        }
        return "";
    }

    public boolean exportBOM(String fileName) {
        boolean success = false;

        // A null or blank file name returns false without writing anything.
        if (fileName == null || fileName.trim().equals("")) {
            return false;
        }

        // Get entities to include in BOM
        final VueEntity[] entities = getBOMEntities();
        final int count = entities == null ? 0 : entities.length;
        if (count <= 0) {
            return false;
        }
        // The BOM entities are copied before grouping, because groupByGeometry sets merged entries
        // of its argument array to null.
        final VueEntity[] bomEntities = new VueEntity[count];
        System.arraycopy(entities, 0, bomEntities, 0, count);

        // Sort bomparts into groups based on geometry
        final Vector parts = groupByGeometry(bomEntities);
        parts.size();

        // Write lists to CSV file
        try {
            // Open file
            FileOutputStream fos = new FileOutputStream(fileName);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);
            PrintWriter pw = new PrintWriter(bw);

            // Write part list
            String unassignedStr = "";
            // First section: one line per geometry group, with its member count followed by the
            // joined part names.
            pw.println("Count,Part Names");
            @SuppressWarnings("unchecked")
            Enumeration<Vector<VueEntity>> partEnum = parts.elements();
            while (partEnum.hasMoreElements()) {
                Vector<VueEntity> part = partEnum.nextElement();

                pw.println(part.size() + "," + joinNames(part));
            }

            // Write BOM model tree with transformations (column major order)
            pw.println("");
            pw.println("");

            pw
                    .println("Model Tree (With transformation information):");
            pw
                    .println("Entity Name,m[0][0],m[1][0],m[2][0],m[3][0],m[0][1],m[1][1],m[2][1],m[3][1],m[0][2],m[1][2],m[2][2],m[3][2],m[0][3],m[1][3],m[2][3],m[3][3]");
            // Second section: the model tree from the root at level 0, one line per entity that
            // has a user transform.
            writeBOMEntry(pw, getVueEntity(), 0);

            // Close file
            pw.close();
            success = true;
        }
        catch (IOException e) {
            Messages.error("Exception while export 3D bill of material.", e);
        }

        return success;
    }

    /**
     * Entities of type 1 write no line and pass their children through at the same level, so they
     * add no indentation.
     */
    private void writeBOMEntry(PrintWriter pw, VueEntity entity, int level) {
        // Children of type-1 entities are written at the same level
        if (entity.getType() == 1) {
            VueEntity[] children = entity.getChildren();
            for (int i = 0; i < children.length; ++i) {
                writeBOMEntry(pw, children[i], level);
            }
        }
        else {
            // Get indent for level
            String indent = "";
            // Two spaces per level. For example, level 2 gives four spaces before the name.
            for (int i = 0; i < level; ++i) {
                indent += "  ";
            }

            // Get user transformation for part/node
            HMatrix M = (entity.getEntityTransform()).getUserTransform(null);
            // Write name
            String objectName =
                    isWrappedPart(entity) ? getEntityName(entity.getParent()) : getEntityName(entity);
            // Entities without a user transform write no line, but their children can still be
            // visited below.
            if (M != null) {
                String data = indent + objectName;

                // Write matrix
                for (int i = 0; i < 4; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        data += "," + M.getElement(i, j);
                    }
                }

                pw.println(data);
            }

            // Recurse into type-2 entities and type-3 entities with more than one child
            if (entity.getType() == 2
                    || (entity.getType() == 3 && entity.getChildCount() > 1)) {
                VueEntity[] children = entity.getChildren();
                for (int i = 0; children != null && i < children.length; ++i) {
                    writeBOMEntry(pw, children[i], level + 1);
                }
            }
        }
    }

    /**
     * A type 4 entity is a wrapped part when its parent is type 3 and has exactly one child.
     */
    private boolean isWrappedPart(VueEntity entity) {
        return entity.getType() == 4
                && (entity.getParent()).getType() == 3
                && (entity.getParent()).getChildCount() == 1;
    }

    /**
     * Null names are skipped. The separator is left out only for the last index, so when the last
     * name is null a trailing ", " remains. For example, names A, B, null give "A, B, ".
     */
    private String joinNames(Vector parts) {
        int count = parts == null ? 0 : parts.size();
        String group = "";
        for (int i = 0; i < count; ++i) {
            String name = getEntityName((VueEntity) (parts.elementAt(i)));
            if (name != null) {
                if (i == count - 1) {
                    group += name;
                    continue;
                }

                group += name + ", ";
            }
        }
        return group;
    }

    /**
     * Uses the effective name attribute, converted with toString. Returns null when there are no
     * attributes or no name.
     */
    private String getEntityName(VueEntity entity) {
        String name = null;
        VueEntityAttributes attributes = entity.getEntityAttributes();
        if (attributes != null) {
            Object attribName =
                    attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
            if (attribName != null) {
                name = attribName.toString();
            }
        }
        return name;
    }

    /**
     * Returns null, not an empty array, when no entity qualifies. Callers check for this.
     */
    private VueEntity[] getBOMEntities() {
        Vector entities = new Vector();
        collectBOMEntities(getVueEntity(), entities);

        if (entities.size() > 0) {
            VueEntity[] bomEntities = new VueEntity[entities.size()];
            entities.copyInto(bomEntities);
            return bomEntities;
        }
        return null;
    }

    /**
     * The entity passed in is never added, only its descendants. Recursion stops at children of
     * type 3 or 4 or children that are BOM leaves. Any other child is searched further but not
     * added.
     */
    private void collectBOMEntities(final VueEntity entity, final Vector bomEntities) {
        // Recursively collect BOM entities
        final VueEntity[] children = entity.getChildren();
        for (int i = 0; children != null && i < children.length; ++i) {
            VueEntity child = children[i];
            int childType = child.getType();

            if (childType == 3
                    || childType == 4
                    || child.isBOMLeaf()) {
                // Type 2 and 3 entities are included only if they contain a type-4 descendant
                if (childType == 3 || childType == 2) {
                    // A type 2 child reaches this check only when it is a BOM leaf.
                    if (hasPartDescendant(child)) {
                        bomEntities.addElement(child);
                    }
                }
                else {
                    bomEntities.addElement(child);
                }
            }
            else {
                collectBOMEntities(child, bomEntities);
            }
        }
    }

    /**
     * Returns true as soon as a type 4 entity is found at any depth below the entity.
     */
    private boolean hasPartDescendant(VueEntity entity) {
        VueEntity[] children = entity.getChildren();
        for (int i = 0; children != null && i < children.length; ++i) {
            if (children[i].getType() == 4
                    || hasPartDescendant(children[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * getBOMEntities returns null for a model with no BOM entities, and an empty BOM is then
     * returned.
     */
    public VueEntity[][] generateBOM() {
        // A model with no BOM entities yields an empty two-dimensional array. Each row lists the
        // members of one geometry group.
        VueEntity[] entities = getBOMEntities();
        final Vector parts = groupByGeometry(entities == null ? new VueEntity[0] : entities);
        int N = parts.size();
        VueEntity[][] bom = new VueEntity[N][];
        Vector part;
        for (int i = 0; i < N; ++i) {
            part = (Vector) parts.elementAt(i);
            int n = part.size();
            bom[i] = new VueEntity[n];
            part.copyInto(bom[i]);
        }
        return bom;
    }

    /**
     * Entities of different types never match. The same group ID matches at once. Otherwise the
     * type 4 descendants of both entities are compared by geometry reference.
     */
    private boolean sameGeometry(VueEntity p1, VueEntity p2) {
        if (p1.getType() == p2.getType()) {
            // geometry group shortcut
            if (p1.getGroupID() == p2.getGroupID()) {
                return true;
            }

            // check equivalence by part
            EntityTypeFilter filter = new EntityTypeFilter(4);
            VueEntity[] p1Parts = p1.getDescendants(filter);
            if (p1Parts == null) {
                return false;
            }

            VueEntity[] p2Parts = p2.getDescendants(filter);
            if (p2Parts == null) {
                return false;
            }

            // Requires equal part counts, and each part of p1 must find a part of p2 with the same
            // geometry object. Repeats are not counted: geometries [g1, g1] match [g1, g2].
            if (p1Parts.length == p2Parts.length) {
                for (int i = 0; i < p1Parts.length; ++i) {
                    boolean foundMatch = false;
                    for (int j = 0; j < p2Parts.length; ++j) {
                        if (p1Parts[i].getGeometry() == p2Parts[j].getGeometry()) {
                            foundMatch = true;
                        }
                    }

                    if (foundMatch == false) {
                        return false;
                    }
                }

                return true;

            }
        }

        return false;
    }

    /**
     * Greedy grouping: each entry still present starts a group, and later entries matching that
     * group's first entry join it and are set to null in the caller's array. For example, [A, B,
     * C] where A matches C gives groups [A, C] and [B].
     */
    private Vector groupByGeometry(VueEntity[] parts) {
        Vector bomgroups = new Vector();
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] == null) {
                continue;
            }

            Vector bomgroup = new Vector();
            bomgroup.addElement(parts[i]);
            for (int j = i + 1; j < parts.length; ++j) {
                if (parts[j] == null) {
                    continue;
                }
                if (sameGeometry(parts[i], parts[j])) {
                    bomgroup.addElement(parts[j]);
                    parts[j] = null;
                }
            }

            bomgroups.addElement(bomgroup);
        }

        return bomgroups;
    }

    /**
     * Types 5 and 6 are treated as auxiliary, the same types hidden by hideHelperEntities.
     */
    private boolean isAuxiliary(VueEntity entity) {
        return (entity.getType() == 5 || entity.getType() == 6);
    }

    /**
     * Includes auxiliary entities.
     */
    private PAN_CtlRange getEntityExtents(VueEntity entity) {
        return computeEntityExtents(entity, true);
    }

    /**
     * Leaves return their bounding box transformed by their complete transform. Parents return the
     * union of their children's valid ranges, so a parent's own bounding box is not used.
     */
    private PAN_CtlRange computeEntityExtents(VueEntity entity, boolean includeAuxEntities) {
        HMatrix M, M2 = null;
        VueEntity[] children = entity.getChildren();
        final int numChildren = (children == null) ? 0 : children.length;
        PAN_CtlRange extents = null;
        final PAN_CtlPolygon polygon = new PAN_CtlPolygon(8);

        if (numChildren == 0) // compute extents
        {
            extents = (entity.getEntityInfo()).getBoundingBox(extents);
            if (extents != null) {
                // M2 is null, so each leaf gets a newly allocated transform.
                M = (entity.getEntityTransform()).getCompleteTransform(M2);
                extents = Vue3DUtil.transform(M, extents, polygon, extents);
            }
        }
        else // recurse within children
        {
            PAN_CtlRange childExtents = null; // child std box
            for (int i = 0; i < numChildren; ++i) {
                VueEntity child = children[i];
                // With includeAuxEntities false, children of type 5 or 6 and their whole subtrees
                // are skipped.
                if (includeAuxEntities || !isAuxiliary(child)) {
                    try {
                        childExtents = computeEntityExtents(child, includeAuxEntities);
                        if (isValidExtents(childExtents)) {
                            // get parent box
                            if (extents == null) {
                                extents = new PAN_CtlRange(childExtents);
                            }
                            else {
                                extents.add(childExtents);
                            }
                        }
                    }
                    catch (Exception e) {
                        Messages
                                .error("Error while updating bounding box for " + child, e);
                    }
                }
            }

        }

        return extents;
    }

    /**
     * Equal minimum and maximum values are allowed, so flat ranges count as valid. This differs
     * from the strict X test in zoomToEntities.
     */
    private boolean isValidExtents(PAN_CtlRange xt) {
        return xt != null
                && xt.isValidRange()
                && xt.min.x <= xt.max.x
                && xt.min.y <= xt.max.y
                && xt.min.z <= xt.max.z;
    }

    /**
     * Writes a user attribute. Passing null as the value is how compare attributes are cleared.
     */
    private void setAttribute(VueEntity entity, Object key, Object value) {
        entity.getEntityAttributes().setUserAttribute(key, value);
    }

    private Object getAttribute(VueEntity entity, Object key) {
        return entity.getEntityAttributes().getUserAttribute(key);
    }

    /**
     * Returns an enumeration of current entity definitions in model.
     */
    public Enumeration getEntityDefinitions() {
        // Passes the model's enumeration through unchanged.
        return getModel().getEntityDefinitions();
    }

    /**
     * Returns the number of entity definitions in the current model.
     *
     * @return The number of entity definitions in the model
     */
    public int getEntityDefinitionsNum() {
        return getModel().getEntityDefinitionsNum();
    }

    /**
     * Returns an entity definition for specified entityID
     *
     * @return The entity definition for the specified entityID
     */
    public VueEntityDefinition getEntityDefinition(final int entityID) {
        return getModel().getEntityDefinition(entityID);
    }

    /**
     * Returns searched entity definition for specified entity name
     *
     * @return The entity definition for the specified name
     */
    public VueEntityDefinition getEntityDefinition(String entityName) {
        return getModel().getEntityDefinition(entityName);
    }

    /**
     * A filter that accepts entities according to their compare states.
     */
    private class CompareStateFilter implements EntityFilter {

        /**
         * Compare side taken from the view mode: 1 and 2 each pick one side, and any other value
         * accepts both.
         */
        private int side;

        CompareStateFilter(int side) {
            this.side = side;
        }

        @Override
        public boolean ok(VueEntity entity) {
            // Entity ID 0 is always accepted.
            if (entity.getID() == 0) {
                return true;
            }

            // ignore auxiliary and invisible entities
            if (entity.getType() != 5
                    && entity.getType() != 6
                    && Vue3DUtil.isVisible(entity)) {
                CompareState compareState =
                        (CompareState) (entity.getEntityAttributes())
                                .getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
                // Visible, non-auxiliary entities without a compare state are rejected.
                if (compareState == null) {
                    return false;
                }

                // Side 1 keeps entities that are the first entity of their compare state, and side
                // 2 keeps those that are the second. Mode 3 accepts any entity that has a compare
                // state.
                if (side == 1) {
                    return compareState.getFirstEntityID() == entity.getID();
                }
                else if (side == 2) {
                    return compareState.getSecondEntityID() == entity.getID();
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Entities of type 4, and entities without children, are handled as leaves. An accepted leaf
     * returns its transformed bounding box. Other entities return the union of their children's
     * valid ranges, or null when none is valid.
     */
    private PAN_CtlRange computeFilteredExtents(VueEntity entity, EntityFilter filter) {
        PAN_CtlRange extents = null;
        if ((entity.getType() != 4) && (entity.getChildCount() != 0)) {
            VueEntity[] children = entity.getChildren();
            for (int i = 0; i < children.length; ++i) {
                PAN_CtlRange childExtents = computeFilteredExtents(children[i], filter);
                if (isValidExtents(childExtents)) {
                    if (extents == null) {
                        extents = new PAN_CtlRange(childExtents);
                    }
                    else {
                        extents.add(childExtents);
                    }
                }
            }
            return extents;
        }

        // A null filter accepts every leaf.
        if ((filter == null) || filter.ok(entity)) {
            extents = (entity.getEntityInfo()).getBoundingBox(null);
            if (extents != null) {
                HMatrix M = (entity.getEntityTransform()).getCompleteTransform(null);
                extents = Vue3DUtil.transform(M, extents, null, extents);
            }
        }

        return extents;
    }

    /**
     * Appends the mockup page's 3D layers to the current page's layers. The copies get an ID
     * offset and the entity's name suffix, and the combined array becomes the bean's layer state.
     */
    private void addMockupLayers(
            final ImportedFile importedFile,
            final int page,
            final int entityID) {
        PAN_LAYER[] crntLayers = null;
        Document2 doc = null;
        try {
            doc = getDocument();
            DocumentPage dPage = doc.getCurrentPage();
            if (dPage != null && dPage.getFilters() != null) {
                crntLayers = dPage.getFilters().getLayers3();
            }
        }
        catch (VueRemoteException e) {
            beanController.notifyAndRestoreDoc(e);
            return;
        }

        try {
            PAN_LAYER[] mockupLayers =
                    importedFile.getDocument().getPage(page).getFilters().getLayers3();
            // When the mockup page has no layers, the bean's layer state stays as it was.
            if (mockupLayers != null) {
                int index = 0;
                PAN_LAYER[] updateLayers =
                        new PAN_LAYER[mockupLayers.length + (crntLayers == null ? 0
                                : crntLayers.length)];
                if (crntLayers != null) {
                    System.arraycopy(crntLayers, 0, updateLayers, 0, crntLayers.length);
                    index = crntLayers.length;
                }

                Vue3DPage vuePage = (Vue3DPage) getCurrentPage();
                // The offset is the local shell ID the page reports for the imported file. It is
                // added to every copied layer ID.
                final int offset = vuePage.getLocalShellId((int) importedFile.getID());
                for (int i = 0; i < mockupLayers.length; ++i) {
                    // Note conversion from 0-based to 1-based model
                    // index
                    final PAN_LAYER newLayer = new PAN_LAYER(mockupLayers[i]);
                    newLayer.setID(newLayer.getID() + offset);
                    // The suffix must match the one removeLayersForEntity looks for when the
                    // mockup is deleted.
                    newLayer.setName(newLayer.getName() + layerSuffix(entityID));
                    updateLayers[index++] = newLayer;
                }
                getVueBean().setLayersState(updateLayers);
            }
        }
        catch (VueRemoteException e) {
            Messages.error("Failed to get mockup layers! ", e);
        }
    }

    /**
     * Shows the index plus one. For example, 0 gives " (Model 1)".
     */
    private String layerSuffix(int index) {
        return " (Model " + (index + 1) + ")";
    }

    /**
     * Returns 1 when the mockup units are unset or cannot be read, when the current units are
     * unset, or when both are equal. Otherwise it returns the length of one mockup unit expressed
     * in current units, which loadEntity uses as the mockup's scale.
     */
    private double getMockupScale(ImportedFile mockupFile) {
        // Check if scaling required; 65535 is treated as unset units
        int mockupUnits = 65535;
        Document2 doc = mockupFile.getDocument();
        if (doc != null) {
            PAN_CtlFileInfo fileInfo = null;
            try {
                fileInfo = new PAN_CtlFileInfo(doc.getDocumentInfo());
                doc.fillFileInfo(fileInfo);
            } catch (NullPointerException ne) {
                Messages.debugMsg("NullPointerException when trying to get mockup file info", ne);
            }

            if (fileInfo != null) {
                mockupUnits = fileInfo.getInsertion().units;
            }
        }


        if (mockupUnits == 65535) {
            return 1;
        }

        int currentUnits = getVueBean().getFileInfo().getInsertion().units;
        if (currentUnits == 65535 || currentUnits == mockupUnits) {
            return 1;
        }
        else {
            return Units.convertLengthUnit(1, mockupUnits, currentUnits);
        }
    }

    /**
     * Get configuration object for an entity. Match is performed on the configuration key.
     */
    public PAN_Configuration getConfiguration(final String entityID) {
        // A remote failure restores the document and returns null. Otherwise the configuration
        // tree is searched for the key.
        PAN_Configuration config = null;
        try {
            config = getDocument().getCurrentPage().getFilters().getConfiguration();
        }
        catch (VueRemoteException e) {
            beanController.notifyAndRestoreDoc(e);
        }

        return (config == null) ? null : findConfiguration(config, entityID);
    }

    /**
     * Pre-order search that returns the first configuration whose key equals entityId, or null
     * when none matches.
     */
    private PAN_Configuration findConfiguration(PAN_Configuration config, String entityId) {
        if ((config == null) || config.getKey().equals(entityId)) {
            return config;
        }

        final PAN_Configuration[] children = config.getDefinition();
        config = null;
        for (int i = 0; children != null && i < children.length; ++i) {
            config = findConfiguration(children[i], entityId);
            if (config != null) {
                return config;
            }
        }

        return config;
    }

    // This method is used to report errors encountered while performing
    // 3D model operations.
    final void reportError(final Throwable e, final String message) {
        // Decides whether the error means 3D is unsupported. An UnsatisfiedLinkError, an
        // IllegalStateException (which getModel throws for non-3D pages), or a message mentioning
        // "opengl" in any case all count.
        Throwable error = e;
        boolean isUnsupported = false;
        if (error instanceof UnsatisfiedLinkError) {
            if (message != null) {
                // With a message, the link error is replaced by a new one that carries the message
                // but keeps the original stack trace.
                UnsatisfiedLinkError linkError = new UnsatisfiedLinkError(message);
                linkError.setStackTrace(error.getStackTrace());
                error = linkError;
            }
            isUnsupported = true;
        }
        else if (error instanceof IllegalStateException) {
            isUnsupported = true;
        }
        else if (message != null && message.toLowerCase().indexOf("opengl") > -1) {
            isUnsupported = true;
        }
        // Unsupported cases are reported to the bean as an event with an error state. Other errors
        // are logged only when a message is given, so a null message with a supported error
        // reports nothing.
        if (isUnsupported) {
            VueErrorState errState = new VueErrorState();
            errState.push("ERROR_3DNOTSUPPORTED");
            errState.setErrorDetail(error);
            getVueBean().notifyVueEvent(4, 9002, errState);
        }
        else if (message != null) {
            Messages.msg(message, error);
        }
    }
}
