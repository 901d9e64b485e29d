package com.melsanor.jvue3d.strategy;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.VueModelBase;

import java.awt.Rectangle;

/**
 * Implementation of <code>Strategy</code> used to deliver polygon package requests based on on-screen size.
 */
public class ScreenSizeStrategy extends BaseFilter {

    private static final int ACTIVE_LEVEL = 2;

    private final PAN_Rectangle clientRect = new PAN_Rectangle();

    private final PAN_Rectangle entityRect = new PAN_Rectangle();

    private final PAN_Rectangle intersectRect = new PAN_Rectangle();

    // Temporary member data attributes used to reduce GC overhead
    private final HMatrix viewMatrix = new HMatrix();

    private final PAN_CtlRange boundsRange = new PAN_CtlRange();

    private final PAN_CtlPolygon polygonBuffer = new PAN_CtlPolygon(8);

    private final PAN_CtlPoint cameraPosition = new PAN_CtlPoint();

    private final PAN_CtlPoint cameraTarget = new PAN_CtlPoint();

    /**
     * @see com.melsanor.jvue3d.strategy.Strategy#apply(com.melsanor.jvue3d.strategy.StrategyContext)
     */
    @Override
    public void apply(final StrategyContext context) {
        VueModel model = context.getModel();
        Rectangle clientArea = model.getClientRect(null);
        // Without a client rectangle no screen area can be computed, so the node priorities are
        // left unchanged.
        if (clientArea == null) {
            return;
        }
        boolean in3D = model.getCamera().isWalkthrough();
        if (in3D) {
            HMatrix modelInverse = model.getCamera().getModelTransform(null).invert();
            model.getCamera().getCameraPosition(cameraPosition);
            model.getCamera().getCameraTargetPosition(cameraTarget);

            // Rotate the camera position to align with the view
            modelInverse.transform(cameraPosition, cameraPosition);
            modelInverse.transform(cameraTarget, cameraTarget);
            // Now normalize the difference to avoid doing it every time
            cameraTarget.offset(cameraPosition).normalize();
        }
        ViewNode modelNode = context.getTree().getNode(model);
        // A model node with a zero bounds radius counts as having no defined bounds. A missing
        // model node counts the same way.
        boolean modelBoundsDefined = (modelNode != null ? modelNode.getBounds().getRadius() != 0.0 : false);
        clientRect.setRectangle(clientArea);
        ViewTreeIterator pElement = context.getTree().iterator();
        double maxRange = 0.0;
        int counted = 0;
        while (pElement.hasNext()) {
            ViewNode pCurrent = pElement.next();
            boolean render = true;
            // Skip nodes with defined bounds when the model bounds are defined
            if (modelBoundsDefined && pCurrent.getBounds().getRadius() != 0.0) {
                render = false;
            }
            // Compute priority from the projected screen area
            if (render) {
                prioritizeNode(context, pCurrent, clientRect, in3D);
            }
            double screenArea = pCurrent.getProjectedArea();
            // NaN or infinite areas are replaced by 1.0 so they neither poison the average range
            // nor pass the greater-than-1 test.
            if (Double.isNaN(screenArea) || Double.isInfinite(screenArea)) {
                screenArea = 1.0;
                pCurrent.setProjectedArea(screenArea);
            }

            // Compute max and average range to be used to scale line
            // drawings so all levels of detail are enforced
            if (screenArea > 1.0) {
                maxRange += screenArea;
                counted++;
            }
            int targetLevel = pCurrent.getPriorityLevel();
            // A -1.0 area marks a placeholder assembly entity, and priority levels above 7 are not
            // pushed down to children. Both cases skip the child pass.
            if (screenArea == -1.0 || !render || !pCurrent.isVisible() || targetLevel > 7) {
                continue;
            }
            int tempLevel = pCurrent.getState();
            // Apply prioirity to all children include in model
            // tree.
            ViewTreeIterator pChildIter;
            for (pChildIter = context.getTree().iterator(null, pCurrent); pChildIter.hasNext();) {
                ViewNode pNextElement = pChildIter.next();
                int bPriority = 0;
                if (((VueModelBase) model).isEntityVisible(pNextElement.getEntity())) {
                    // A visible child inherits PENDING only when its parent is pending; otherwise
                    // it becomes VISIBLE. A child that is not visible gets state 0, which is
                    // HIDDEN.
                    bPriority = (tempLevel == ViewNode.STATE_PENDING ? ViewNode.STATE_PENDING : ViewNode.STATE_VISIBLE);
                }
                applyPriority(context, pNextElement, bPriority, targetLevel, screenArea);
            }
            // Redefine iteration in case children where removed
            pElement.reset();
        }
        if (counted != 0) {
            // maxRange becomes the mean of the areas greater than 1. Example: areas 4, 6 and 0.5
            // give (4+6)/2 = 5. It stays 0 when no area qualifies.
            maxRange /= counted;
        }
        context.getTree().setMaxRange(maxRange);
    }

    /**
     * Priority that is set for each element.
     * 
     * @param context <code>StrategyContext</code> for the strategy call
     * @param element <code>ViewNode</code> to analyze
     * @param clientArea rectangle for the client area
     * @param in3D flag indicating whether to skip elements whose points all lie behind the camera
     */
    private final void prioritizeNode(final StrategyContext context, final ViewNode element,
            final PAN_Rectangle clientArea, final boolean in3D) {

        VueModel model = context.getModel();

        VueEntity entity = element.getEntity();

        // The node is marked culled up front and its flag is cleared. Both stay that way unless
        // later steps or a child's propagation set them again.
        element.setCulled(true);

        int tempLevel = ViewNode.STATE_HIDDEN;
        int bPriority = 0;
        element.setFlagged(false);
        double screenArea = 0.0;
        if (((VueModelBase) model).isEntityVisible(entity)) {
            GeometryEntity geometry = entity.getGeometry();
            if (geometry == null && entity.getChildCount() > 0) {
                // Faked assembly entity, ignore render request but set
                // priority to level for which it is available
                applyPriority(context, element, ViewNode.STATE_PENDING, 1, -1.0);
                return;
            }
            tempLevel = ViewNode.STATE_PENDING;
            bPriority = 1;
            ViewNode node = element;
            // For a type 6 child of an assembly, the parent node's bounds are used to build the
            // polygon.
            if (isChildOfAssembly(element)) {
                node = element.getParent();
            }
            PAN_CtlPolygon polygon = computeNodePolygon(node, context);
            if (polygon.npoints > 0) {
                boolean visibleFace = true;
                if (in3D) {
                    // Skip polygons lying entirely behind the camera
                    visibleFace = isFacingCamera(polygon);
                }
                if (visibleFace) {
                    PAN_CtlRange screenRange = Vue3DUtil.getBoundingBox(model.worldToClient(polygon, polygon),
                            boundsRange);
                    element.setScreenRange(screenRange);
                    PAN_Rectangle boundsRect = entityRect;
                    boundsRect.setFrameFromDiagonal(screenRange.min, screenRange.max);
                    PAN_Rectangle intersect = clientArea.intersect(boundsRect, intersectRect);
                    if (!intersect.isEmpty()) {
                        tempLevel = ViewNode.STATE_VISIBLE;
                        double visibleArea = intersect.getWidth() * intersect.getHeight();
                        double entityArea = boundsRect.getWidth() * boundsRect.getHeight();
                        // Adding some weight to the area of the entity itself
                        screenArea = ((0.7 * visibleArea) + (0.3 * entityArea))
                                * (0.05 * context.getSettings().getMeshResolution());
                        // Clamp the priority to the int range
                        if (screenArea > Integer.MAX_VALUE) {
                            bPriority = Integer.MAX_VALUE;
                        } else {
                            bPriority = (int) screenArea;
                        }
                        // From here screenArea holds only the visible part; the weighted value was
                        // used for the priority alone.
                        screenArea = visibleArea;
                        boolean largeEntity = isLargeEntity(element);
                        if (largeEntity) {
                            // Entity types 5 and 6 get half the priority and one fifth of the
                            // area.
                            bPriority /= 2;
                            screenArea = screenArea / 5.0;
                        }

                        // At priority 7 or below, the area is replaced by one less than the
                        // configured low-priority threshold (PMI threshold for large entities).
                        // Example: the default 25 gives 24.
                        if (bPriority <= 7) {
                            screenArea = largeEntity ? (context.getSettings().getPmiLowPriority() - 1)
                                    : (context.getSettings().getLowPriority() - 1);
                        }
                    }
                }
            } else {
                // An empty polygon with hidden geometry still gets a priority
                // just above the low priority setting.
                if (geometry != null && geometry.isHidden()) {
                    tempLevel = ViewNode.STATE_VISIBLE;
                    // Level 8 is just above the cutoff of 7, and the area is one more than the
                    // low-priority threshold.
                    bPriority = 8;
                    screenArea = (context.getSettings().getLowPriority() + 1);
                }
            }
        }

        applyPriority(context, element, tempLevel, bPriority, screenArea);

        propagateToParents(element);
    }

    private final PAN_CtlPolygon computeNodePolygon(final ViewNode element, final StrategyContext context) {
        // Reuses the shared buffer and clears it first. Callers get the same instance back each
        // time and must use it before the next call.
        polygonBuffer.npoints = 0;

        GeometryEntity geom = element.getGeometry();
        boolean isHidden = geom != null && geom.isHidden();

        // Hidden geometry gets an empty polygon while getType5Count() is below 10000.
        if (isHidden && context.getTree().getType5Count() < 10000) {
            // Hidden geometry gets no polygon while the tree count
            // stays below 10000.
            return polygonBuffer;
        }

        // Attempt to get the boundaries as primitive, since this function is ran against
        // both meshes (which contain that info) and VueEntity (which may not)
        PAN_CtlRange curRange = element.getBounds();
        // A zero radius means no cached mesh bounds, so the entity's bounding box is transformed
        // instead.
        if (curRange.getRadius() == 0.0) {
            // We have an entity... get the bounding box information
            VueEntity entity = element.getEntity();
            PAN_CtlRange entityBounds = entity.getEntityInfo().getBoundingBox(boundsRange);
            if (entityBounds != null) {
                if (!isHidden || !entityBounds.isEmpty(true)) {
                    // Convert it to polygon and compute its model transformation
                    Vue3DUtil.transform(entity.getEntityTransform().getCompleteTransform(viewMatrix), entityBounds
                            .getMaxExtents(entityBounds), polygonBuffer, curRange);
                }
            }
        } else {
            // We have mesh information, its already cached
            Vue3DUtil.getPolygon(curRange, polygonBuffer);
        }
        return polygonBuffer;
    }

    /**
     * @see com.melsanor.jvue3d.strategy.BaseFilter#getInterval()
     */
    @Override
    protected long getInterval() {
        return 2 * getDuration();
    }

    private void applyPriority(final StrategyContext context, final ViewNode element, final int depth,
            final int level, final double area) {

        // A node with shape counts, or with a positive minimum level, is capped at its max level.
        // Otherwise a level above 7 becomes 10 for large entities, or is raised to at least the
        // min polygon request.
        int bPriority = level;
        // Cap the priority level by the levels available for the node
        if (element.getGeometryShape() != null) {
            bPriority = Math.min(level, element.getMaxLevel());
        } else if (element.getMinLevel() > 0) {
            bPriority = Math.min(level, element.getMaxLevel());
        } else if (level > 7) {
            if (isLargeEntity(element)) {
                bPriority = 10;
            } else {
                bPriority = Math.max(level, context.getSettings().getMinPolygonRequest());
            }
        }
        element.setPriorityLevel(bPriority);
        // A state change on a node that has geometry turns sorting on for the tree.
        if (element.getState() != depth && element.getGeometry() != null) {
            context.getTree().setSortEnabled(true);
        }
        element.setState(depth);
        element.setProjectedArea(area);
    }

    /**
     * Raises the projected area and priority of all parents that are below those of the given node. When the node is
     * visible and has geometry, parents are also flagged and pending parents become visible.
     * 
     * @param element <code>ViewNode</code> to propagate priorities
     */
    private void propagateToParents(final ViewNode element) {
        boolean isVisible = element.isVisible() && element.getGeometry() != null;
        int priority = element.getPriorityLevel();
        double projectedArea = element.getProjectedArea();
        ViewNode parent = element.getParent();

        while (parent != null) {
            // Parents only ever grow: they take the child's area and priority when their own area
            // is smaller. Larger parent values are kept.
            if (parent.getProjectedArea() < projectedArea) {
                parent.setProjectedArea(projectedArea);
                parent.setPriorityLevel(priority);
            }
            // Flag parents and promote pending ones to visible
            if (isVisible) {
                parent.setFlagged(true);
                if (parent.getState() == ViewNode.STATE_PENDING) {
                    parent.setState(ViewNode.STATE_VISIBLE);
                }
            }
            parent = parent.getParent();
        }
    }

    private boolean isLargeEntity(final ViewNode element) {
        int typeCode = element.getEntity().getType();
        return typeCode == 5 || typeCode == 6;
    }

    private boolean isChildOfAssembly(final ViewNode element) {
        if (element.getEntity().getType() == 6) {
            VueEntity parent = element.getEntity().getParent();
            if (parent.getType() == 5 && parent.getSubType() == 6) {
                return true;
            }
        }
        return false;
    }

    private boolean isFacingCamera(final PAN_CtlPolygon polygon) {

        // Verify that at least one point is `in-front' of the camera
        // by projecting each point onto the view direction.
        double cameraNormal = cameraPosition.dot(cameraTarget);
        for (int i = 0; i < polygon.npoints; i++) {

            PAN_CtlPoint point = polygon.points[i];
            if (point != null) {

                double position = point.dot(cameraTarget);
                double normal = position - cameraNormal;
                if (normal > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
