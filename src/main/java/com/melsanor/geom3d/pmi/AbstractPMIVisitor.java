package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.util.Messages;
import com.melsanor.util.ObjectPool;

import java.util.Enumeration;
import java.util.Map;

/**
 * Base class for PMI visitors that traverse geometry primitives and apply 3-D
 * transformations and state management to PMI entities.
 */
public abstract class AbstractPMIVisitor implements ShapeVisitor {
    /** Identifier of {@link #mode fixed size mode}. */
    protected static final int MODE_FIXED_SIZE = 1;

    /** Identifier of {@link #mode matrix mode}. */
    protected static final int MODE_MATRIX = 2;

    /**
     * Identifier of {@link #mode inverted mode}; like fixed size mode, but the
     * group depth is moved slightly towards the eye.
     */
    protected static final int MODE_INVERTED = 3;

    /**
     * Identifier of the mode that uses neither a frame matrix nor an inverse
     * matrix.
     */
    protected static final int MODE_NONE = 4;

    private int mode;
    private Enumeration elements;
    private RenderSettings currentRenderState;
    protected GeometryContext context;
    /**
     * Shared fallback render state that restoreState returns to once the state stack is empty. It
     * is static, so it is common to every visitor.
     */
    private static final RenderSettings DEFAULT_STATE = new RenderSettings(1);
    private GeomShape model;
    private final VisitStatePool statePool;
    private final PointPool pointPool;
    private final MatrixPool matrixPool;
    private HMatrix baseMatrix;
    private HMatrix inverseMatrix;
    protected boolean groupEnabled;

    /**
     * Creates a visitor with a specified enumeration of elements,
     * {@link #initialize initializes} it with model geometry, applies a
     * geometry context, and sets a render mode.
     * @param elements enumeration of geometry elements to visit
     * @param model source shape that defines frame for constant-size entities
     * @param enabled whether group processing is enabled
     * @param context geometry context (transform, range, and so on)
     * @param mode rendering mode identifier
     */
    protected AbstractPMIVisitor(final Enumeration elements, final GeomShape model, final boolean enabled,
            final GeometryContext context, final int mode) {
        super();
        // The visitor starts at the shared default and switches to per-entity settings only when
        // visitEntity resolves them.
        currentRenderState = DEFAULT_STATE;
        groupEnabled = enabled;
        statePool = new VisitStatePool();
        pointPool = new PointPool();
        matrixPool = new MatrixPool();
        baseMatrix = null;
        inverseMatrix = null;
        // This runs last because initialize borrows points from pointPool through
        // buildFrameMatrix, so the pools must already exist.
        initialize(elements, model, context, mode);
    }

    /**
     * Creates a visitor that is not pre-initialized.
     * @param enabled whether group processing is enabled
     */
    protected AbstractPMIVisitor(final boolean enabled) {
        super();
        model = null;
        context = null;
        currentRenderState = DEFAULT_STATE;
        groupEnabled = enabled;
        statePool = new VisitStatePool();
        elements = null;
        pointPool = new PointPool();
        matrixPool = new MatrixPool();
        // With no model yet, initialize must run before any visit. visitEntity returns null while
        // elements is null.
        mode = MODE_FIXED_SIZE;
        baseMatrix = null;
        inverseMatrix = null;
    }

    /**
     * Initializes this visitor using properties taken from the specified
     * <code>model</code> and <code>context</code>.
     * @param elements enumeration of geometry elements to visit
     * @param model source shape that defines frame for constant-size entities
     * @param context geometry context (transform, range, and so on)
     * @param mode rendering mode identifier
     */
    protected final void initialize(final Enumeration elements, final GeomShape model, final GeometryContext context,
            final int mode) {
        this.model = model;
        this.context = context;
        this.mode = mode;
        this.elements = elements;

        switch (mode) {
        case MODE_FIXED_SIZE:
        case MODE_INVERTED:
            // The old baseMatrix object is reused as the container. The frame matrix maps frame
            // coordinates to model coordinates, and inverting it gives the model-to-frame
            // transform used by computeScreenTransform.
            baseMatrix = buildFrameMatrix(baseMatrix).invert();
            inverseMatrix = null;
            break;
        case MODE_MATRIX:
            baseMatrix = null;
            // The existing matrix is reused across repeated initialize calls. A new one is created
            // only on the first call in matrix mode.
            if (inverseMatrix == null) {
                inverseMatrix = new HMatrix(context.getMatrix());
            } else {
                inverseMatrix.setMatrix(context.getMatrix());
            }
            inverseMatrix.invert();
            break;
        case MODE_NONE:
            baseMatrix = null;
            inverseMatrix = null;
            break;
        default:
            // An unknown mode is only logged. The matrices keep whatever values they held before.
            Messages.error("Wrong mode in for AbstractPMIVisitor");
            break;
        }
    }

    /**
     * Returns the <code>GeomShape</code> associated with this visitor.
     * @return the <code>GeomShape</code> associated with this visitor.
     */
    protected final GeomShape getModel() {
        return model;
    }

    /**
     * Returns the current render settings.
     * @return the current render settings
     */
    protected final RenderSettings getRenderState() {
        return currentRenderState;
    }

    /**
     * Sets the current render settings.
     * @param state the new current render settings
     */
    protected final void setRenderState(final RenderSettings state) {
        currentRenderState = state;
    }

    /**
     * Constructs a new transformation matrix from the frame information taken
     * from this visitor's model.
     * @param result container that stores the new frame.
     * @return the <code>HMatrix</code> <code>result</code> if specified;
     *         otherwise, a new <code>HMatrix</code> representing the frame
     *         coordinates
     */
    private HMatrix buildFrameMatrix(final HMatrix result) {
        HMatrix fmatrix = result != null ? result : new HMatrix();
        PAN_CtlPoint firstPoint = model.getSecondPoint();
        PAN_CtlPoint secondPoint = model.getThirdPoint();

        // If either axis is missing, the frame falls back to identity and the origin is ignored.
        if (firstPoint == null || secondPoint == null) {
            fmatrix.loadIdentity();
            return fmatrix;
        }

        // The third axis is the cross product of the two given axes. The point is borrowed from
        // pointPool and is not released here.
        PAN_CtlPoint normal = firstPoint.cross(secondPoint, pointPool.grow());

        fmatrix.setMatrix(firstPoint, secondPoint, normal);

        PAN_CtlPoint origin = model.getFirstPoint();

        if (origin != null) {
            // The origin goes into the fourth column as the frame translation. Without an origin,
            // the frame stays at zero.
            fmatrix.setElement(0, 3, origin.x);
            fmatrix.setElement(1, 3, origin.y);
            fmatrix.setElement(2, 3, origin.z);
        }

        return fmatrix;
    }

    /**
     * Computes a transformation matrix for a geometry element and stores it
     * inside of a specified <code>VisitState</code>.
     * @param entity geometry element being visited
     * @param state visitor state that holds the transform and render state
     * @param startPt start point used to compute transform vectors
     * @param endPt end point used to compute transform vectors
     * @return <code>true</code> if a transform matrix was computed;
     *         <code>false</code> otherwise
     */
    private boolean applyGroupTransform(final PointPrimitive entity, final VisitState state,
            final PAN_CtlPoint startPt, final PAN_CtlPoint endPt) {
        HMatrix newTransform;
        RenderSettings parentState = state.getRenderState();
        RenderSettings current = currentRenderState;

        // Nested entities with the same default mode as their parent need no group transform. In
        // that case the state's matrix is cleared and the method reports false.
        if (parentState.getDefaultMode() == current.getDefaultMode()) {
            state.setMatrix((HMatrix) null);
            return false;
        }

        // newTransform is borrowed before savedMatrixIndex is taken, so the finally block does not
        // release it and the state can keep it. It is freed only when restoreState rewinds the
        // pool.
        newTransform = matrixPool.grow();

        PAN_CtlPoint referencePt = parentState.getReferencePoint();
        if (referencePt == null) {
            referencePt = entity.getPoint();
        }

        boolean viewMode = mode == MODE_FIXED_SIZE || mode == MODE_INVERTED;
        // Outside fixed-size and inverted modes, the pixel scale matrix is inverted below.
        boolean clearTransform = !viewMode;
        int drawMode = current.getDefaultMode();
        boolean screenScale = parentState.isFillDefault();
        boolean pixelScale = parentState.isOutlineDefault();
        boolean appliedScreen = false;
        boolean appliedPixel = false;

        // Mode 1 takes both flags from the parent. Modes 2 and 4 need both flags set and then
        // apply only the screen or only the pixel part. Mode 8 only logs.
        switch (drawMode) {
        case 1:
            appliedScreen = screenScale;
            appliedPixel = pixelScale;
            break;
        case 2:
            if (screenScale && pixelScale) {
                appliedScreen = true;
            } else {
                Messages.error("Error in PMIRenderVisitor.getGroupTransformCan only support nested groups with 2D non zoomable modes");
            }
            break;
        case 8:
            Messages.error("Can only support nested groups with 2D non zoomable modeswe should have returned earlier since the rendermode can't change");
            break;
        case 4:
            if (screenScale && pixelScale) {
                appliedPixel = true;
            }
            break;
        default:
            break;
        }

        if (!appliedScreen && !appliedPixel) {
            state.setMatrix((HMatrix) null);
            return false;
        }

        final MatrixPool pool = matrixPool;
        // Every matrix borrowed after this index is a temporary. The finally block rewinds the
        // pool so these temporaries are returned even if an exception is thrown.
        int savedMatrixIndex = pool.getIndex();

        try {
            HMatrix screenMatrix = null;

            if (appliedScreen) {
                if (viewMode) {
                    screenMatrix = computeScreenTransform(referencePt, pool.grow());
                } else {
                    screenMatrix = computeViewTransform(referencePt, startPt != null ? startPt : pointPool.grow(),
                            endPt != null ? endPt : pointPool.grow(), pool.grow());
                }
            }

            HMatrix scaleMatrix = null;

            if (appliedPixel) {
                scaleMatrix = getFixedSizeTransformation(referencePt, parentState.getRatio(), pool.grow());
                // The scale is taken before any inversion, so the state keeps the forward scale.
                state.setScale(scaleMatrix.getScale());

                if (clearTransform) {
                    scaleMatrix.invert();
                }
            }

            if (screenMatrix != null && scaleMatrix != null) {
                // The product order depends on the mode. In view modes the screen matrix is the
                // left factor, otherwise the scale matrix is.
                if (viewMode) {
                    newTransform = screenMatrix.mult(scaleMatrix, newTransform);
                } else {
                    newTransform = scaleMatrix.mult(screenMatrix, newTransform);
                }
            } else if (screenMatrix != null) {
                newTransform.setMatrix(screenMatrix);
            } else {
                newTransform.setMatrix(scaleMatrix);
            }

            state.setMatrix(newTransform);
        } finally {
            pool.setIndex(savedMatrixIndex);
        }

        return true;
    }

    /**
     * Computes a group transformation matrix from the current view of the
     * geometry context.
     * @param referencePt the reference point for the current group
     * @param startPt receives the view origin
     * @param endPt receives the normalized view direction
     * @param result container that receives the transformation
     * @return transformation matrix
     */
    private HMatrix computeViewTransform(final PAN_CtlPoint referencePt, final PAN_CtlPoint startPt,
            final PAN_CtlPoint endPt, final HMatrix result) {
        HMatrix transform;
        PAN_CtlPoint tmpPoint;
        final GeometryContext context = this.context;
        final MatrixPool pool = matrixPool;
        final PointPool points = pointPool;
        // Results go only into the caller's result, startPt and endPt objects. Pool slots used
        // here are rewound in the finally block.
        final int matrixIndex = pool.getIndex();
        final int pointIndex = points.getIndex();

        try {
            // start point in normalized device coords
            tmpPoint = points.grow();
            context.mapOrigin(tmpPoint);
            // Mapping the same origin at z = 0 and z = 1 gives two points on the view ray. Their
            // difference is the look direction.
            tmpPoint.z = 0.0;

            // start point and look vector in device coords
            final Transform viewing = context.getTransform();
            viewing.transform(tmpPoint, startPt);

            tmpPoint.z = 1.0;
            viewing.transform(tmpPoint, endPt);
            // After this step, endPt holds a unit direction from startPt rather than a position.
            endPt.offset(startPt).normalize();

            transform = context.getBaseMatrix();
            HMatrix trackballMatrix = context.getMatrix();

            if (trackballMatrix != null) {
                transform = transform.mult(trackballMatrix, pool.grow());
            }

            // Apply the inverse of the context matrix to the start point and
            // look vector
            if (trackballMatrix != null) {
                // The start point and the direction are taken back through the inverse of the
                // trackball matrix. Only the direction is renormalized afterwards.
                HMatrix temp = new HMatrix(trackballMatrix);
                temp.invert();
                temp.transform(startPt, startPt);
                temp.transformRelative(endPt, endPt);
                endPt.normalize();
            }

            // Now transform the reference point with the combined matrix
            PAN_CtlPoint endPoint = points.grow();
            endPoint.setPoint(-referencePt.x, -referencePt.y, -referencePt.z);
            HMatrix temp = pool.borrowIdentity();
            temp.translate(endPoint, true);
            PAN_CtlPoint toPoint = transform.transform(referencePt, points.grow());
            PAN_CtlPoint devicePoint = temp.transform(toPoint, toPoint);

            // final device transform
            HMatrix temp2 = new HMatrix();
            // The translation to the transformed reference point is inverted, so the result moves
            // that point to the origin after the combined transform.
            temp2.translate(devicePoint, true);
            temp2.invert();

            result.loadIdentity();
            temp2.mult(transform, result);
        } finally {
            points.setIndex(pointIndex);
            pool.setIndex(matrixIndex);
        }

        return result;
    }

    /**
     * Computes a transformation matrix for a PMI group.
     * @param referencePt reference point for the current group
     * @param result container that receives the transformation
     * @return group transformation matrix
     */
    private HMatrix computeScreenTransform(final PAN_CtlPoint referencePt, final HMatrix result) {
        HMatrix transform;
        final MatrixPool pool = matrixPool;
        final PointPool points = pointPool;
        // Pool indices are saved so every temporary point and matrix here is released in the
        // finally block. Only result outlives the call.
        final int matrixIndex = pool.getIndex();
        final int pointIndex = points.getIndex();

        try {
            final GeometryContext context = this.context;

            // Translate to center of group: P = P - point
            PAN_CtlPoint toPoint = points.grow();
            toPoint.setPoint(-referencePt.x, -referencePt.y, -referencePt.z);
            HMatrix groupTrans = pool.borrowIdentity();
            groupTrans.translate(toPoint, true);

            // Frame matrix translated back to the reference point
            HMatrix viewTrans = pool.grow();
            viewTrans.setMatrix(baseMatrix);
            viewTrans.translate(referencePt, true);

            transform = context.getBaseMatrix();
            HMatrix matrix = context.getMatrix();

            if (matrix != null) {
                transform = transform.mult(matrix, pool.grow());
            }

            final PAN_CtlRange range = context.getRange();
            // The null container makes transform allocate this point, so the point is outside the
            // pools.
            PAN_CtlPoint origin = transform.transform(referencePt, null);

            // depth is the nominal value for z (i.e. depth)
            double depth = origin.z;
            PAN_CtlPoint gpoint = transform.transform(referencePt, points.grow());
            gpoint = groupTrans.transform(gpoint, gpoint);
            double scale = transform.getScale();

            if (context.isSymmetric()) {
                // With a symmetric context, a group in front of the near limit is pushed to 0.01
                // beyond it. For example, minZ = 5 and depth = -3 gives depth = -5.01.
                if (-depth < range.getMinZ()) {
                    depth = -range.getMinZ() - .01;
                }

                // group point is the nominal position of the group point
                gpoint = transform.transform(referencePt, points.grow());
                // x and y are rescaled by the same depth ratio as the clamp, and the overall scale
                // follows. When depth is unchanged, fscale is 1.
                double fscale = depth / origin.z;
                gpoint.x *= fscale;
                gpoint.y *= fscale;
                gpoint = gpoint.translate(toPoint);
                scale *= fscale;
            }

            if (mode == MODE_INVERTED) {
                // Inverted mode places the group slightly nearer the eye than fixed-size mode.
                depth += .005;
            }

            toPoint = points.grow();
            toPoint.setPoint(referencePt);
            // The translation ref*(1 - s) keeps the reference point fixed under scaling. For
            // example, s = 2 and ref.x = 1 gives a translation of -1, and 2*1 - 1 = 1.
            toPoint.scale(1.0 - scale);

            HMatrix scaleMatrix = pool.borrowIdentity();
            scaleMatrix.scale(scale, false);
            scaleMatrix.translate(toPoint, true);

            HMatrix viewMatrix = result;
            viewMatrix.setMatrix(transform);
            viewMatrix.invert();

            HMatrix depthTrans = pool.borrowIdentity();
            gpoint.z = depth;
            depthTrans.translate(gpoint, true);
            // Zeroing the z column collapses every z onto the chosen depth, so the group is drawn
            // flat at that depth.
            depthTrans.setElement(0, 2, 0.0);
            depthTrans.setElement(1, 2, 0.0);
            depthTrans.setElement(2, 2, 0.0);

            HMatrix temp = pool.grow();

            HMatrix temp1 = pool.grow();

            // temp and temp2 are reused as product containers. Each multiplication writes into a
            // matrix that is no longer read by that step.
            HMatrix temp2 = viewTrans.mult(groupTrans, temp);

            temp = scaleMatrix.mult(temp2, temp1);

            HMatrix combined = depthTrans.mult(temp, temp2);

            viewMatrix = viewMatrix.mult(combined, temp);

            result.setMatrix(viewMatrix);
        } finally {
            points.setIndex(pointIndex);
            pool.setIndex(matrixIndex);
        }

        return result;
    }

    /**
     * Returns a transformation matrix for one constant-size element,
     * maintaining this element's size on the screen, regardless of the
     * zooming/scaling operations performed on the model.
     * @param referencePt reference point (a frame origin for constant-size
     *        elements)
     * @param groupRatio specified scale ratio for the current element
     * @param result container that receives the transformation
     * @return a new transformation matrix for the displayed element
     */
    private HMatrix getFixedSizeTransformation(final PAN_CtlPoint referencePt, final double groupRatio,
            final HMatrix result) {
        final GeometryContext context = this.context;

        double viewportHeight = context.getBounds().height;
        double viewportSize = context.getRange().getHeight();
        // The ratio is world units per pixel divided by the group ratio. For example, a range
        // height of 200, a ratio of 1 and 400 pixels give 0.5.
        double scaleFactor = viewportSize / (groupRatio * viewportHeight);
        HMatrix baseMatrix = context.getMatrix();

        if (baseMatrix != null) {
            double factor = baseMatrix.getScale();

            // A near-zero trackball scale is skipped to avoid dividing by it.
            if (Math.abs(factor) > 1.e-9) {
                scaleFactor /= factor;
            }
        }

        if (scaleFactor <= 0.0) {
            // A non-positive scale is only logged. The matrix is still built with that scale.
            Messages.error("Wrong scale in PMIRenderVisiror.getFixedSizeTransformation");
        }

        // The point is borrowed without a local rewind. It is released when restoreState rewinds
        // to the index saved in visitEntity.
        PAN_CtlPoint point = pointPool.grow();
        point.setPoint(referencePt);
        point.scale(1.0 - scaleFactor);

        result.loadIdentity();
        result.scale(scaleFactor, false);
        result.translate(point, true);

        return result;
    }

    /**
     * Resolves the render settings of a geometry element from its attribute
     * map and selects the default mode for the given context kind.
     * @param entity geometry element being visited
     * @param context kind of the geometry context associated with the visitor
     * @param result container that receives the resolved render state, or
     *        <code>null</code>
     * @return <code>RenderSettings</code> object that reflects the current
     *         element's render state
     */
    protected RenderSettings resolveRenderState(final PointPrimitive entity, final int context,
            final RenderSettings result) {
        final Map map = getEntityMap(entity);
        RenderSettings renderState;

        // result is reused when given, so no allocation happens per visit. An entity without
        // attributes gets settings of kind 1.
        if (map == null) {
            if (result == null) {
                renderState = new RenderSettings(1);
            } else {
                result.reset(1);
                renderState = result;
            }
        } else if (result == null) {
            renderState = new RenderSettings(map);
        } else {
            result.readFrom(map);
            renderState = result;
        }

        // For context kind 1048576, mode 8 is preferred over 4. For 2097152, mode 1 is preferred
        // over 2. If neither mode is allowed, the default mode stays as read.
        switch (context) {
        case 1048576:
            if (renderState.isModeAllowed(8)) {
                renderState.setDefaultMode(8);
            } else if (renderState.isModeAllowed(4)) {
                renderState.setDefaultMode(4);
            }

            break;
        case 2097152:
            if (renderState.isModeAllowed(1)) {
                renderState.setDefaultMode(1);
            } else if (renderState.isModeAllowed(2)) {
                renderState.setDefaultMode(2);
            }

            break;
        default:
            break;
        }

        return renderState;
    }

    /**
     * Retrieves a table of attributes associated with a specified geometry
     * element.
     * @param entity geometry element being visited
     * @return entity map for the passed-in geometry element (could be
     *         <b>null</b>)
     */
    protected Map getEntityMap(final PointPrimitive entity) {
        Map entityMap = null;
        Object value = model.getValueAt(GeomShape.CUSTOM_ATTRIBUTE, entity.getUid());

        if (value != null) {
            // The attribute value is assumed to be a Map. Any other type throws
            // ClassCastException.
            entityMap = (Map) value;
        }
        return entityMap;
    }

    /**
     * Visits a single geometry element.
     * @param entity geometry element that has to be visited
     */
    public void visit(final PointPrimitive entity) {
        visitEntity(entity, true, null, null);
    }

    /**
     * Visits a geometry element with the given start and end points.
     * @param entity geometry element to visit
     * @param startPt specified start point
     * @param endPt specified end point
     * @return <code>VisitState</code> object for the visited element
     */
    public VisitState visitAt(final PointPrimitive entity, final PAN_CtlPoint startPt, final PAN_CtlPoint endPt) {
        return visitEntity(entity, true, startPt, endPt);
    }

    /**
     * Visits a single point primitive element, and optionally applies a
     * transformation matrix to give the element a constant appearance in
     * screen/world coordinates.
     * @param entity point geometry to visit
     * @param applyTransform whether the group transformation is computed
     * @param startPt start point, or <code>null</code>
     * @param endPt end point, or <code>null</code>
     * @return <code>VisitState</code> object for the visited element, or
     *         <code>null</code> if nothing was visited
     */
    public VisitState visitEntity(final PointPrimitive entity, final boolean applyTransform,
            final PAN_CtlPoint startPt, final PAN_CtlPoint endPt) {
        // Nothing is pushed on this path, so restoreState must be called only after a non-null
        // return.
        if (entity.getNestedCount() <= 0 || elements == null) {
            return null;
        }

        VisitState state = acquireState();

        // To remember how many transforms and points are currently present
        state.setSavedMatrixCount(matrixPool.getIndex());
        state.setSavedPointCount(pointPool.getIndex());
        state.setMatrix((HMatrix) null);
        state.setScale(1.0);

        RenderSettings settings = state.getRenderState();

        // When groups are disabled or the entity is hidden, the state copies the current settings
        // and the current render state is left unchanged.
        if (groupEnabled && entity.isVisible()) {
            resolveRenderState(entity, context.getKind(), settings);

            if (applyTransform) {
                applyGroupTransform(entity, state, startPt, endPt);
            }

            setRenderState(settings);
        } else {
            settings.copyFrom(getRenderState());
        }

        // The state is pushed after the transform is computed, so applyGroupTransform compares
        // against the parent's settings, not against this state.
        statePool.push(state);

        return state;
    }

    /**
     * Acquires a <code>VisitState</code> object, reusing a free one if
     * available.
     * @return <code>VisitState</code> object
     */
    protected VisitState acquireState() {
        // Reuses states left in the array above the stack top by earlier pops.
        VisitState state = statePool.findFreeState();

        if (state == null) {
            state = new VisitState();
        }

        return state;
    }

    /**
     * Restores the <code>VisitState</code> state saved when an element is
     * visited.
     */
    public void restoreState() {
        // Calls must pair one-to-one with non-null visitEntity results. On an empty stack, pop
        // throws ArrayIndexOutOfBoundsException.
        VisitState state = statePool.pop();
        int matrixIndex = state.getSavedMatrixCount();
        matrixPool.setIndex(matrixIndex);
        int pointIndex = state.getSavedPointCount();
        pointPool.setIndex(pointIndex);

        // The render state returns to the parent's settings, or to the shared default at the outer
        // level.
        state = statePool.peek();

        if (state != null) {
            currentRenderState = state.getRenderState();
        } else {
            currentRenderState = DEFAULT_STATE;
        }
    }

    /**
     * Visits the next child elements of the given element.
     * @param entity element whose children are visited
     */
    protected void visitChildren(final PointPrimitive entity) {
        int count = entity.getNestedCount();

        if (count > 0) {
            // Children are the next count elements of the shared enumeration. Visiting consumes
            // them, and the loop stops early if the enumeration runs out.
            for (int i = 0; i < count && elements.hasMoreElements(); i++) {
                GeometryPrimitive primitive = (GeometryPrimitive) elements.nextElement();

                if (primitive != null) {
                    primitive.accept(this);
                }
            }
        }
    }

    /**
     * Returns the scale factor.
     * @return the scale factor
     */
    protected abstract double getScaleFactor();

    /**
     * Sets the scale factor.
     * @param scale the scale factor
     */
    protected abstract void setScaleFactor(double scale);

    /**
     * Pool of <code>HMatrix</code> objects.
     */
    protected static class MatrixPool extends ObjectPool {
        /**
         * Creates a new <code>HMatrix</code> object.
         */
        @Override
        protected Object createObject() {
            return new HMatrix();
        }

        /**
         * Returns a matrix from the pool.
         */
        public HMatrix grow() {
            return (HMatrix) borrow();
        }

        /**
         * Returns an identity matrix from the pool.
         */
        public HMatrix borrowIdentity() {
            HMatrix matrix = grow();
            matrix.loadIdentity();
            return matrix;
        }
    }

    /**
     * Pool of points.
     */
    protected static class PointPool extends ObjectPool {
        /**
         * Creates a <code>PointPool</code> pool.
         */
        public PointPool() {
            // The numbers are passed unchanged to ObjectPool.
            super(10, 50);
        }

        /**
         * Creates a new <code>PAN_CtlPoint</code> object.
         */
        @Override
        protected Object createObject() {
            return new PAN_CtlPoint();
        }

        /**
         * Returns a point from the pool.
         */
        public PAN_CtlPoint grow() {
            return (PAN_CtlPoint) borrow();
        }
    }

    /**
     * Stack of <code>VisitState</code> objects used to store transforms and
     * render states.
     */
    private class VisitStatePool {
        private static final int INITIAL_CAPACITY = 5;
        private static final int GROW_STEP = 5;
        private int top;
        private VisitState[] states;

        /**
         * Creates a pool with the initial capacity of <code>INITIAL_CAPACITY</code>.
         */
        public VisitStatePool() {
            super();
            states = new VisitState[INITIAL_CAPACITY];
            top = 0;
        }

        /**
         * Pushes the specified state to the top of the stack.
         * @param state state to push
         */
        public void push(VisitState state) {
            grow();
            states[top++] = state;
        }

        /**
         * Pops the top state and removes it from the stack.
         * @return the top state
         */
        public VisitState pop() {
            // The popped object stays in its slot so findFreeState can hand it out again.
            return states[--top];
        }

        /**
         * Returns the top state.
         * @return the top state or <code>null</code> if the stack is empty
         */
        public VisitState peek() {
            return top > 0 ? states[top - 1] : null;
        }

        /**
         * Finds the first state left in the array at or above the top of the
         * stack and clears its slot.
         * @return a free state, or <code>null</code> if there is none
         */
        private VisitState findFreeState() {
            for (int index = top; index < states.length; index++) {
                VisitState state = states[index];

                if (state != null) {
                    // The slot is cleared so that one object is never handed out twice.
                    states[index] = null;
                    return state;
                }
            }

            return null;
        }

        /**
         * Enlarges the array by <code>GROW_STEP</code> when the stack is full.
         */
        private void grow() {
            int storedSize = states.length;

            if (top >= storedSize) {
                VisitState[] newStates = new VisitState[storedSize + GROW_STEP];
                System.arraycopy(states, 0, newStates, 0, storedSize);
                states = newStates;
            }
        }
    }

    /**
     * <code>VisitState</code> stores information about the current state of the
     * visitor when geometry elements are visited. Each visited entity pushes
     * its own <code>VisitState</code> to the stack.
     */
    public class VisitState {
        private HMatrix matrix = null;
        private double scale = 1.0;
        private RenderSettings renderState;
        /**
         * The value -1 marks a state that has not yet been visited.
         */
        private int savedMatrixCount = -1;
        private int savedPointCount = -1;

        /**
         * Sets the matrix pool index saved before the element was visited.
         * @param count matrix pool index
         */
        private void setSavedMatrixCount(int count) {
            savedMatrixCount = count;
        }

        /**
         * Returns the matrix pool index saved before the element was visited.
         * @return matrix pool index
         */
        private int getSavedMatrixCount() {
            return savedMatrixCount;
        }

        /**
         * Sets the point pool index saved before the element was visited.
         * @param count point pool index
         */
        private void setSavedPointCount(int count) {
            savedPointCount = count;
        }

        /**
         * Returns the point pool index saved before the element was visited.
         * @return point pool index
         */
        private int getSavedPointCount() {
            return savedPointCount;
        }

        /**
         * Sets the value of the current rendering state.
         * @param state the value of the current rendering state
         */
        private void setRenderStateValue(RenderSettings state) {
            renderState.copyFrom(state);
        }

        /**
         * Returns the value of state.
         * @return the value of state
         */
        private RenderSettings getRenderState() {
            return renderState;
        }

        /**
         * Instantiates a new <code>VisitState</code> object with new render
         * settings.
         */
        private VisitState() {
            renderState = new RenderSettings(1);
        }

        /**
         * Returns <code>true</code> if this state has an associated
         * transformation matrix.
         * @return <code>true</code> if this state has an associated
         *         transformation matrix
         */
        public boolean hasMatrix() {
            return matrix != null;
        }

        /**
         * Sets the transformation matrix.
         * @param value the transformation matrix, or <code>null</code>
         */
        public void setMatrix(HMatrix value) {
            matrix = value;
        }

        /**
         * Returns the transformation matrix associated with the rendered
         * element.
         * @return the transformation matrix associated with the rendered
         *         element
         */
        public HMatrix getMatrix() {
            return matrix;
        }

        /**
         * Sets the scale factor at which a rendered element is drawn. Usually,
         * the scalefactor is 1.0 (no scaling is applied). When a
         * {@link #matrix transformation matrix} is applied, its scale is
         * retrieved and stored in this field.
         * @param value the scale factor at which a rendered element is drawn
         */
        private void setScale(double value) {
            scale = value;
        }

        /**
         * Returns the scale factor at which a rendered element is drawn.
         * @return the scale factor at which a rendered element is drawn
         */
        public double getScale() {
            return scale;
        }
    }
}
