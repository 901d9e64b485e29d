package com.melsanor.jvue3d.strategy;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.util.PolygonTransformer;

/**
 * Implementation of <code>Strategy</code> used as a cheap `culling' filter.
 */
public class VisibilityStrategy extends BaseFilter {

    private static final int VISIBILITY_LEVEL = 3;

    /**
     * @see com.melsanor.jvue3d.strategy.Strategy#apply(com.melsanor.jvue3d.strategy.StrategyContext)
     */
    @Override
    public void apply(final StrategyContext context) {
        // Holds the context lock while the whole tree is walked, so other code synchronized on the
        // context cannot change state mid-pass.
        synchronized (context) {

            // Accepts every node, so every node in the tree is updated.
            NodePredicate filter = new NodePredicate() {

                @Override
                public boolean accepts(final ViewNode element) {
                    return true;
                }
            };

            ViewTreeIterator pChild;
            for (pChild = context.getTree().iterator(filter); pChild.hasNext();) {
                updateNodeVisibility(context, pChild.next());
            }
        }
    }

    /**
     * Calculate if a node should be rendered based on whether it is visible on the screen and in the current draw call.
     * Sets state to STATE_VISIBLE when the entity is visible and on screen, STATE_PENDING when it is visible but off
     * screen, and STATE_HIDDEN when the entity is not visible.
     * 
     * @param context StrategyContext
     * @param element ViewNode to update
     */
    private final void updateNodeVisibility(final StrategyContext context, final ViewNode element) {

        VueEntity entity = element.getEntity();

        boolean entityVisible = Vue3DUtil.isVisible(entity);

        if (!entityVisible) {
            element.setState(ViewNode.STATE_HIDDEN);
        } else {
            // Assumes the model has a client rect; a null rect is passed straight into the
            // PAN_Rectangle constructor.
            PAN_Rectangle clientArea = new PAN_Rectangle(context.getModel().getClientRect(null));
            PAN_Rectangle entityBounds = computeScreenRect(context.getModel(), entity);

            // Bounds that cannot be computed count as off screen, so the node becomes pending
            // rather than hidden.
            boolean isVisible = (entityBounds != null && clientArea.intersects(entityBounds));

            if (!isVisible) {
                element.setState(ViewNode.STATE_PENDING);
            } else {
                element.setState(ViewNode.STATE_VISIBLE);
            }
        }
    }

    /**
     * Compute a bounding Rectangle for the specific model using its screen handles as returned by the current active
     * view matrix.
     * 
     * @param model The associated <code>VueModel</code>
     * @param entity <code>VueEntity</code> object from which to get bound information
     * @return PAN_Rectangle bounding rectangle (in screen coordinates)
     */
    private final PAN_Rectangle computeScreenRect(final VueModel model, final VueEntity entity) {
        if (model == null || entity == null) {
            return null;
        }
        // Compute boundary box parameters
        HMatrix modelMatrix = entity.getEntityTransform().getCompleteTransform(null);
        // The 8-point polygon is transformed in place, first to world and then to client space.
        PAN_CtlPolygon modelPoly = Vue3DUtil.getPolygon(entity.getEntityInfo().getBoundingBox(null),
                new PAN_CtlPolygon(8));
        modelPoly = PolygonTransformer.transformPolygon(modelMatrix, modelPoly, modelPoly);

        // Scale model to current sized window
        modelPoly = model.worldToClient(modelPoly, modelPoly);

        // Compute new bounding box
        PAN_CtlRange newScreenBounds = Vue3DUtil.getBoundingBox(modelPoly, null);
        if (newScreenBounds == null) {
            return null;
        }
        return new PAN_Rectangle(newScreenBounds);
    }

    /**
     * @see com.melsanor.jvue3d.strategy.BaseFilter#getInterval()
     */
    @Override
    protected long getInterval() {
        // Runs every 3 base durations.
        return VISIBILITY_LEVEL * getDuration();
    }
}
