/*
 * Draws a VueModel with OpenGL on an AWT GL drawable, acting as the drawable's GL event listener,
 * as the draw context that entity renderers query, and as a listener of the model's strategy
 * manager. Model events come in through acceptsEvent and become renderer creation, renderer
 * removal or display-list updates. Those GL updates either run on the calling thread or are queued
 * on the OpenGL thread, and the canvas context is made current for them when it is not already
 * current. Each display call sets up depth, culling, background, lighting and projection, then
 * draws from whole-scene display lists kept by DisplayListManager or walks the strategy's view
 * tree under a frame deadline, followed by transparent, overlay, silhouette, label and axes
 * passes. These paths share the renderer map, display-list cache, texture table and pass flags;
 * updates only take effect after init, and destroy releases the GL objects and drops the canvas.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.CompareState;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.jvue3d.strategy.NodePredicate;
import com.melsanor.jvue3d.strategy.StrategyListener;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.jvue3d.strategy.ViewTreeIterator;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.util.Compatible;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.Threading;
import javax.media.opengl.awt.GLJPanel;
import javax.media.opengl.glu.GLU;

/**
 * init, display and destroyInContext synchronize on the instance, so a frame, a first init and a
 * teardown never overlap. The pass flags use their own passLock, so event threads can set them
 * without waiting on that monitor.
 */
public class ModelGLRenderer implements DrawContext, StrategyListener, GLEventListener {

    /**
     * Override colours for the stencil outline of view state 3: green for first-pass nodes outside
     * the mask, red for second-pass nodes outside the mask, blue for first-pass nodes inside it.
     */
    static final Color BLUE = Color.blue;
    static final Color RED = Color.red;
    static final Color GREEN = Color.green;

    /**
     * After this many renderer creations, createRenderer asks the strategy manager to collect and
     * restarts its count; EVENT_RESET_COUNT does the same for dispatched entity events.
     */
    private static final int DISPLAY_RESET_COUNT = 1000;
    /**
     * Entity type code that computeFacetCost and updateSubtree pass to EntityTypeFilter when they
     * gather descendants.
     */
    private static final int ENTITY_TYPE_GEOMETRY = 4;
    /**
     * Cost added to the frame's fixed count for an entry without geometry. Outside printing such
     * entries are drawn as bounding boxes and skipped before this point, so in practice it only
     * counts while printing.
     */
    private static final int DEFAULT_FACET_COST = 12;
    private static final int EVENT_RESET_COUNT = 1000;
    /**
     * View state value for an ordinary frame; any other value in the render options makes
     * renderFrame call renderViewState instead of renderScene.
     */
    private static final int NO_VIEW_STATE = 0;

    private GLU glu = new GLU();
    /**
     * Maps each VueEntity to its EntityRenderer. getRenderer reads it, createRenderer fills it,
     * and it is emptied whenever the canvas or its GL context is replaced, because the renderers
     * hold objects of that context.
     */
    private final HashMap rendererMap = new HashMap();
    /**
     * Cache shared by all renderers for their compiled lists, glyphs and facet cost; clearing it
     * hands back the list ids that resetDisplayLists then deletes in GL.
     */
    private final RenderState displayListCache = new RenderState();
    /**
     * Texture name to GL texture id, filled by loadTexture; a failed load is stored as -1, which
     * getTextureId returns and deleteTexture ignores.
     */
    private final HashMap textureIds = new HashMap();
    private int textureCount = 0;

    private GLAutoDrawable canvas = null;
    private SectioningPlaneRenderer sectionState = new SectioningPlaneRenderer();
    private LightingState lightingState = new LightingState();
    private Background backgroundState = new Background();
    private AxesTrihedronRenderer axesRenderer = new AxesTrihedronRenderer();
    private final Object passLock = new Object();
    /**
     * One enable flag per view state index 0 to 3, guarded by passLock. display clears the flag of
     * the state it draws and sets it again when drawing cannot happen or fails; requestRedraw and
     * any handled event set all four.
     */
    private boolean[] passEnabled = {true, false, false, false};
    private VueModel model;
    private boolean cullingEnabled = true;
    private double worldScale = 1.0;
    private ReadbackBuffers readbackBuffers = null;
    private boolean pmiPrecompiled;
    private boolean textBitmapRendering;
    private GeometryContext bounds = null;
    /**
     * When true, and the other tests in shouldUseOpenGLThread hold, GL work is handed to the
     * single OpenGL thread instead of running on the caller.
     */
    private boolean glOneThread = false;
    /**
     * Set by the first successful init; until then updateDisplayList, updateSilhouette and
     * refreshCurrentContext do nothing, and display runs init first.
     */
    private boolean initialized = false;
    /**
     * Complete transform of the entity being drawn, set by applyEntityTransform right before its
     * renderer draws and returned by getEntityTransform and folded into getGeometryContext.
     */
    private HMatrix entityTransform = null;
    private DisplayListManager displayLists = new DisplayListManager();
    /**
     * World-space view direction, computed lazily by computeViewDirection and reset to null when
     * camera, view or visibility events arrive.
     */
    private PAN_CtlPoint viewDirection = null;
    /**
     * Counts renderer creations and dispatched events since the last strategy collect; each is
     * reset to 0 when it reaches its limit.
     */
    private int updateCounter = 0;
    private int eventCounter = 0;

    /**
     * The component must be a GLAutoDrawable or the cast throws. Options are read before any GL
     * use, and the strategy manager gets this renderer as listener plus a predicate that accepts
     * only nodes whose renderer still lacks cached lists.
     */
    public ModelGLRenderer(VueModel model, Component component) {
        this.model = model;
        this.canvas = (GLAutoDrawable) component;
        canvas.addGLEventListener(this);

        readOptions();
        backgroundState.loadImages(this.model);
        getStrategyManager().addListener(this);
        getStrategyManager().setPredicate(createEntityFilter());
    }

    /**
     * Renders to the specified graphics context using the provided render options.
     *
     * @param g   graphics context to render to
     * @param opt render options to use
     * @param vm  not used
     */
    public void render(final  Graphics g, RenderOptions opt, VueModelBase vm) {
        // The canvas must also be a RenderPanel. A copy of the options is stored on the panel,
        // which display later reads back through RenderOptionsProvider.
        final RenderPanel panel = (RenderPanel) canvas;
        panel.setRenderOptions(new RenderOptions(opt));
        // Printing switches on single-thread GL for this call and every later one, since nothing
        // here resets the flag.
        if (opt != null && opt.isPrinting())
            glOneThread = true;

        // The call waits for the OpenGL thread to finish painting, so the Graphics passed in is
        // still valid while the panel paints into it.
        if (shouldUseOpenGLThread()) {
            try {
                Threading.invokeOnOpenGLThread(true, new Runnable() {
                    @Override
                    public void run() {
                        panel.paintComponent(g);
                    }
                });
            } catch (GLException e) {
                Messages.error("Error while rendering!", e);
            }
        } else {
            panel.paintComponent(g);
        }
    }

    /**
     * Sets area to be used for canvas
     *
     * @param canvas where drawing will occur
     * @throws IllegalArgumentException if the specified component is not a <code>GLAutoDrawable</code>
     */
    public void setCanvas(Component canvas) {
        if (!(canvas instanceof GLAutoDrawable)) {
            throw new IllegalArgumentException("Client area is not GLAutoDrawable.");
        }

        // Passing the same canvas again changes nothing. Switching canvases forgets every
        // renderer, cached list and texture id, since they belong to the old drawable's context,
        // and moves the listener to the new drawable.
        if (this.canvas != canvas) {
            if (this.canvas != null) {
                this.canvas.removeGLEventListener(this);
                rendererMap.clear();
                this.displayListCache.clear(true);
                textureIds.clear();
            }
            this.canvas = (GLAutoDrawable) canvas;
            this.canvas.addGLEventListener(this);
        }
    }

    /**
     * Gets the canvas currently being used for rendering
     *
     * @return area to be used for canvas
     */
    protected Component getCanvas() {

        return (Component) canvas;
    }

    @Override
    public synchronized void init(GLAutoDrawable drawable) {
        // init callbacks from a drawable other than the current canvas are ignored
        if (canvas != drawable)
            return;

        // Background images are loaded again on every init, including a repeated init after the
        // context was replaced.
        backgroundState.loadImages(model);

        GL gl = drawable.getGL();
        // refreshContext disposes the old renderers in GL while they are still in the map; only
        // then is the map cleared, so no renderer is dropped before its GL objects are released.
        refreshContext();
        rendererMap.clear();

        // The axes, the scene display lists and the shared cache are released or reset, so nothing
        // compiled in an earlier context is called in this one.
        axesRenderer.dispose(gl);

        displayLists.releaseLists(gl);
        resetDisplayLists(gl, true);

        // A second init, such as after a context loss, only re-renders existing entities. The
        // first init creates all renderers and renders every geometry loaded by now; updates
        // that came before initialized was set were dropped, so it is set before that render:
        // geometry loaded while it runs has its update queued behind the init.
        if (initialized)
            renderEntity(drawable.getContext(), model, true);
        else {
            // A null attribute applies all model state at once: lighting, section plane and
            // background images.
            applyModelAttribute(model, null);

            // Renderers are created only once the model can report view extents. An out-of-memory
            // error here is handled and init returns with initialized still false, so the next
            // display tries init again.
            if (hasViewExtents()) {
                try {
                    createRenderersRecursive(model);
                } catch (OutOfMemoryError e) {
                    handleOutOfMemory(e);
                    return;
                }
            }

            initialized = true;
            renderEntity(drawable.getContext(), model, true);
        }
    }

    /**
     * Logs the error, asks the strategy manager to compact, then calls destroy, which only acts
     * when the renderer is initialized and a canvas is set.
     */
    private void handleOutOfMemory(OutOfMemoryError error) {
        Messages.error("Out of memory for handling display lists: ", error);

        getStrategyManager().compact();
        destroy();
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized void display(GLAutoDrawable drawable) {
        if (canvas == null) {
            return;
        }

        // A display before any init runs init first, so a first frame is not drawn without
        // renderers.
        if (!initialized)
            init(drawable);

        // The drawable must implement RenderOptionsProvider; its options are copied so changes
        // made while the frame renders do not affect it.
        RenderOptions opt = ((RenderOptionsProvider) drawable).getRenderOptions();
        if (opt != null)
            opt = new RenderOptions(opt);

        // The view state selects which pass flag this frame clears, 0 without options. Clearing it
        // before drawing and setting it again when there is no context or drawing throws leaves
        // the pass enabled so it is drawn again.
        int vs = opt != null ? opt.getViewState() : 0;

        try {
            GLContext context = drawable.getContext();
            if (context != null) {
                setPassEnabled(false, vs);
                renderFrame(context, opt);
            }
            else
                setPassEnabled(true, vs);
        }
        catch (Exception e) {
            Messages.error("Error while displaying!", e);
            setPassEnabled(true, vs);
        }
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int i, int j, int k, int m) {
    }

    public void onDisplayStateChange(GLAutoDrawable glAutoDrawable, boolean modeChanged, boolean deviceChanged) {
    }

    /**
     * Returns CONTEXT_NOT_CURRENT when makeCurrent throws, which every caller treats as a failed
     * attempt and skips its GL work.
     */
    private int makeContextCurrent(GLContext ctx) {
        int result = GLContext.CONTEXT_NOT_CURRENT;

        try {
            result = ctx.makeCurrent();
        } catch (RuntimeException e) {
            Messages.debugMsg("Error while making context current", e);
            // A context torn down meanwhile is made current anew and then throws: it gives its
            // locks, the toolkit's with them, back.
            if (ctx.isCurrent())
                ctx.release();
        }

        return result;
    }

    /**
     * Returns null for a null drawable or one whose context lookup throws NullPointerException;
     * every action checks for null before touching GL.
     */
    private GLContext getContext(GLAutoDrawable target) {
        GLContext context = null;
        if (target != null)
            try {
                context = target.getContext();
            } catch (NullPointerException e) {
                Messages.debugMsg("getGLContext(): GLContext is already destroyed or not initialized yet!");
            }
        return context;
    }

    /**
     * True once the model can give view extents; setupProjection fails without them, and init
     * creates no renderers until then.
     */
    private boolean hasViewExtents() {
        return model.getViewExtents(null) != null;
    }

    private void readOptions() {
        // Read once at construction; the precompiled flag is handed to every PmiRenderer created
        // later, and the bitmap flag is returned by isTextBitmapRendering.
        pmiPrecompiled = ((VueModelBase) model).getProfile2().getBoolean("Options", "UsePMIPrecompiledMode", true);
        textBitmapRendering = ((VueModelBase) model).getProfile2().getBoolean("Options", "TextBitmapRendering", true);

        // Single-thread GL defaults to on everywhere except Windows and Mac; a GLOneThread profile
        // value overrides that default.
        boolean oneThreadDefault = !JavaVendor.isWindows() && !JavaVendor.isMac();
        glOneThread = ((VueModelBase) model).getProfile2().getBoolean("Options", "GLOneThread", oneThreadDefault);
    }

    @Override
    public Color getBackgroundColor() {
        return model.getSettings().getOptionBackgroundColor();
    }

    @Override
    public Color getForegroundColor() {
        return model.getSettings().getOptionDefaultForegroundColor();
    }

    private boolean isBackFaceCulling() {
        return model.getSettings().getOptionBackFaceCulling();
    }

    /**
     * Camera view transform multiplied by its model transform, the same product setupProjection
     * loads into the modelview; here it orients the axes trihedron.
     */
    private HMatrix getViewMatrix() {
        HMatrix matrix = model.getCamera().getModelTransform(null);
        return model.getCamera().getViewTransform(null).mult(matrix);
    }

    @Override
    public Color getSectionEdgeColor() {
        return model.getSettings().getOptionSectionEdgeColor();
    }

    @Override
    public Color getSectionFillHatchColor() {
        return model.getSettings().getOptionSectionFillHatchColor();
    }

    @Override
    public Color getSectionFillColor() {
        return model.getSettings().getOptionSectionFillColor();
    }

    @Override
    public boolean isMouseActionActivated() {
        return model.getSettings().getOptionMouseActionActivated();
    }

    @Override
    public int getDynamicDisplayMode() {
        return model.getSettings().getOptionDynamicDisplayMode();
    }

    @Override
    public int getPmiTextRenderingStyle() {
        return model.getSettings().getPmiTextRenderingStyle();
    }

    @Override
    public boolean isPerspectiveView() {
        return model.getCamera().isPerspectiveView();
    }

    public boolean isWalkthrough2() {
        return model.getCamera().isWalkthrough();
    }

    @Override
    public double getCameraZoom() {
        return ((VueModelBase) model).getCameraZoom();
    }

    @Override
    public void setCameraZoom(double zoom) {
        ((VueModelBase) model).setCameraZoom(zoom);
    }

    @Override
    public double getDefaultZoom() {
        return ((VueModelBase) model).getDefaultZoom();
    }

    @Override
    public PAN_CtlPoint getViewDirection() {
        return viewDirection;
    }

    @Override
    public double getWorldScale() {
        return worldScale;
    }

    @Override
    public boolean getLineStyle() {
        return model.getSettings().getOptionLineStyle();
    }

    @Override
    public HMatrix getModelViewTransform(HMatrix result) {
        return model.getCamera().getModelViewTransform(result);
    }

    @Override
    public PAN_CtlRange getClipVolume(PAN_CtlRange result) {
        return model.getCamera().getClipVolume(result);
    }

    @Override
    public Rectangle getClientBounds(Rectangle result) {
        return model.getClientRect(result);
    }

    @Override
    public HMatrix getEntityTransform() {
        return entityTransform;
    }

    public void setEntityTransform(HMatrix entityTransform){
        this.entityTransform = entityTransform;
    }

    /**
     * Maps client points (0,0) and (1,1) to world space and takes the inverse of the distance
     * between them. For example, if one pixel diagonal spans 0.5 world units, worldScale becomes
     * 2; it is refreshed at the start of every frame.
     */
    private void updateWorldScale() {
        PAN_CtlPoint clientOrigin = new PAN_CtlPoint(0, 0);
        PAN_CtlPoint clientDiagonal = new PAN_CtlPoint(1, 1);
        worldScale = 1. / model.clientToWorld(clientOrigin, clientOrigin).offset(model.clientToWorld(clientDiagonal, clientDiagonal)).norm();
    }

    @Override
    public PAN_CtlPoint worldToClient(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return model.worldToClient(src, dst);
    }

    @Override
    public PAN_CtlPoint clientToWorld(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return model.clientToWorld(src, dst);
    }

    /**
     * Only acts once initialized and only for a GLJPanel canvas; returns false when that canvas
     * has no context. The renderers are disposed in the context directly when it is current on
     * this thread, otherwise the context is made current and released afterwards; if it cannot be
     * made current nothing is disposed and true is still returned.
     */
    protected boolean refreshContext() {
        boolean result = true;
        if (initialized && canvas instanceof GLJPanel) {
            GLContext ctx = getContext(canvas);
            if (ctx == null)
                return false;
            if (ctx == GLContext.getCurrent())
                result = disposeRenderers(ctx.getGL());
            else if (makeContextCurrent(ctx) != GLContext.CONTEXT_NOT_CURRENT)
                try {
                    result = disposeRenderers(ctx.getGL());
                } finally {
                    ctx.release();
                }
        }
        return result;
    }

    /**
     * Destroys each renderer's GL objects but leaves the map entries in place; callers clear the
     * map themselves when needed.
     */
    private boolean disposeRenderers(GL gl) {
        Iterator iter = rendererMap.values().iterator();
        while (iter.hasNext()) {
            EntityRenderer next = (EntityRenderer) iter.next();
            if (next != null)
                next.destroy(gl);
        }

        return true;
    }

    /**
     * Does nothing before the first init or once the canvas is gone. The GL cleanup runs on the
     * OpenGL thread, and the call waits for it when that thread must be used; otherwise it runs on
     * the caller.
     */
    public void destroy() {
        if (!initialized || canvas == null)
            return;

        DestroyAction action = new DestroyAction();

        if (shouldUseOpenGLThread()) {
            try {
                Threading.invokeOnOpenGLThread(true, action);
            } catch (GLException e) {
                Messages.error("Error in destroy!", e);
            }
        } else
            action.run();

        // The canvas is cleared even when the destroy action failed.
        canvas = null;
    }

    /**
     * Needs the context current on this thread. Cached and glyph lists and textures go first, then
     * each renderer's GL objects, then the renderer map, then the scene display lists; a null
     * context leaves everything as it is.
     */
    private synchronized void destroyInContext(GLContext context) {
        if (context != null) {
            GL gl = context.getGL();

            resetDisplayLists(gl, true);

            disposeRenderers(gl);
            rendererMap.clear();

            displayLists.releaseLists(gl);
        }
    }

    /**
     * Returns whether a repaint is needed. A null attribute updates lighting, section plane and
     * background together; a matching attribute updates only its part, and the attributes listed
     * at the end need just a repaint because they are read from the settings while drawing.
     */
    private boolean applyModelAttribute(VueModel model, Object attribute) {
        boolean result = false;

        if (attribute == null || attribute == VueModelAttributes.ATTRIB_LIGHT) {
            lightingState.updateFromLighting(model.getLighting());
            result = true; // refresh lighting
        }

        if (attribute == null || attribute == VueModelAttributes.ATTRIB_SECTION_PLANE) {
            SectioningOptions options = (SectioningOptions)
                                        model.getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_SECTION_PLANE);
            sectionState.setSectioningOptions(options);
            result = true;
        }

        if (attribute == null || attribute == VueModelAttributes.ATTRIB_BACKGROUND_COLOR) {
            backgroundState.loadImages(this.model);
            result = true;
        }

        // these attributes always require a repaint
        return result ||
            (attribute == VueEntityAttributes.ATTRIB_SECTION) ||
            (attribute == VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED) ||
            (attribute == VueModelAttributes.ATTRIB_SHOW_AXES) ||
            (attribute == VueModelAttributes.ATTRIB_BACK_FACE_CULL) ||
            (attribute == VueModelAttributes.ATTRIB_LINE_STYLE) ||
            (attribute == VueModelAttributes.ATTRIB_DYNAMIC_DISPLAY_MODE) ||
            (attribute == VueModelAttributes.ATTRIB_FOREGROUND_COLOR) ||
            (attribute == VueModelAttributes.ATTRIB_SECTION_EDGE_COLOR ) ||
            (attribute == VueModelAttributes.ATTRIB_SECTION_FILL_HATCH_COLOR ) ||
            (attribute == VueModelAttributes.ATTRIB_SECTION_FILL_COLOR ) ||
            (attribute == VueModelAttributes.ATTRIB_SMOOTH_SHADING) ||
            (attribute == VueModelAttributes.PMI_TEXT_RENDER_STYLE);
    }

    /**
     * A null context clears the cached direction; events do this so the next frame or silhouette
     * update computes it again. With a context the direction is computed only while the cache is
     * null.
     */
    private void computeViewDirection(GLContext context) {
        if (context == null) {
            viewDirection = null;
            return;
        }

        if (viewDirection == null) {
            // Client point (0,0) is unprojected at window depths 0 and 1, and the normalized
            // offset between the two world points becomes the view direction; if either
            // unprojection fails the cache stays null.
            PAN_CtlPoint nearPoint = new PAN_CtlPoint(0., 0., 0.);
            PAN_CtlPoint farPoint = new PAN_CtlPoint(0., 0., 1.);
            nearPoint = unprojectPoint(context, nearPoint, nearPoint);
            farPoint = unprojectPoint(context, farPoint, farPoint);
            if (nearPoint != null && farPoint != null)
                viewDirection = nearPoint.offset(farPoint).normalize();
        }
    }

    /**
     * Needs initialized and a node. A missing renderer is created first; configuration entities
     * get none, so their update returns false. clearWD makes the action drop the entity's renderer
     * before drawing so a fresh one is built.
     */
    private boolean updateDisplayList(ViewNode node, Object attribute,
                                      boolean propagate, boolean clearWD) {
        if (!initialized || node == null)
            return false;

        VueEntity entity = node.getEntity();
        if (getRenderer(entity) == null && createRenderer(entity) == null)
            return false;

        UpdateAction action = new UpdateAction(node, attribute, propagate, clearWD);

        boolean result = true;

        // When the OpenGL thread must be used the update is queued without waiting, so true means
        // queued rather than done; runQueued then drops it if the model's manager has gone.
        if (shouldUseOpenGLThread()) {
            try {
                Threading.invokeOnOpenGLThread(false, () -> runQueued(action));
            } catch (GLException e) {
                Messages.error("Error while updating DisplayList!", e);
                result = false;
            }
        } else
            action.run();

        return result;
    }

    /**
     * Needs the context current. Returns true when the renderer reports drawing or, for a
     * propagating update on the model, after the whole display-list cache was reset.
     */
    private boolean renderWithRenderer(EntityRenderer renderer, GLContext context,
                                       ViewNode node, Object attribute,
                                       boolean propagate) {
        boolean result = false;
        GL gl = context.getGL();

        if (propagate)
            if ((node.getEntity() instanceof VueModel)) {
                resetDisplayLists(gl, true);
                result = true;
            }

        int targetLevel = node.getLodLevel();
        int cullThreshold = getStrategyManager().getSettings2().getTriStripMinPolygons();
        // Culling (drawing as triangle strips) is used only when it is enabled and the node's LOD
        // level is above the strategy's minimum polygon count for strips.
        boolean culling = cullingEnabled && (targetLevel > cullThreshold);

        getStrategyManager().updateNode(node);

        result = renderer.renderWithRenderer(gl, model, node,
                                 this, attribute, displayListCache,
                                 propagate, culling) || result;

        return result;
    }

    /**
     * Sums renderer pass counts of geometry-type descendants, counting each shared geometry once
     * at the highest cost among its instances. For example, geometry G used by A with 2 passes and
     * by B with 3, plus H with 1 pass: A adds 2, B replaces it (-2 +3), H adds 1, giving 4.
     */
    private int computeFacetCost(VueModel model) {
        int result = 0;
        HashMap geomMap = new HashMap();
        VueEntity[] children = model.getDescendants(new EntityTypeFilter(ENTITY_TYPE_GEOMETRY));
        for (int i = 0; children != null && i < children.length; i++) {
            EntityRenderer renderer = getRenderer(children[i]);
            if (renderer != null) {
                int cost = renderer.getPassCount();
                Integer geomCost = new Integer(cost);
                Object geometry = children[i].getGeometry();
                //select the cost of the instance with the most cost
                Object previousCost = geomMap.get(geometry);
                if (previousCost == null || geomCost.intValue() > ((Integer) previousCost).intValue()) {
                    if (previousCost != null)
                        result -= ((Integer) previousCost).intValue();
                    geomMap.put(children[i].getGeometry(), geomCost);
                    result += cost;
                }
            }
        }

        return result;
    }

    /**
     * Updates the entity's node and then its children, in order; a null entity returns false. The
     * loop condition tests result, so the walk stops at the first failed update and returns false.
     */
    private boolean updateEntityDisplayList(VueEntity entity, boolean propagate) {
        if (entity == null)
            return false;

        ViewNode node = getEntityNode(entity);
        boolean result = updateDisplayList(node, null, propagate, false);

        VueEntity[] children = entity.getChildren();
        for (int i = 0; result && i < entity.getChildCount(); i++)
            result = updateEntityDisplayList(children[i], propagate);

        //compute facet cost of model
        if (propagate && (entity instanceof VueModel)) {
            int cost = computeFacetCost((VueModel) entity);
            displayListCache.setFacetCost(cost);
        }

        return result;
    }

    /**
     * Walks the whole subtree but requests display-list updates only for entities of type 5 or 6,
     * the types that get a PmiRenderer; a failed update stops the walk and returns false, as does
     * a null entity.
     */
    private boolean updateGeometryEntities(VueEntity entity, boolean propagate) {
        boolean result = false;
        if (entity != null) {
            result = true;
            int type = entity.getType();
            if ((type == 6) || (type == 5)) {
                ViewNode node = getEntityNode(entity);
                result = updateDisplayList(node, null, propagate, false);
            }

            VueEntity[] children = entity.getChildren();
            for (int i = 0; result && i < entity.getChildCount(); i++)
                result = updateGeometryEntities(children[i], propagate);

            //compute facet cost of model
            if (propagate && (entity instanceof VueModel)) {
                int cost = computeFacetCost((VueModel) entity);
                displayListCache.setFacetCost(cost);
            }
        }

        return result;
    }

    /**
     * Removes and returns the renderer assoicated with the provided entity if it is found
     *
     * @param entity to remove a renderer for
     * @return the renderer removed or null if not found
     */
    private EntityRenderer removeRenderer(VueEntity entity) {
        if (entity == null)
            return null;

        return (EntityRenderer) rendererMap.remove(entity);
    }

    /**
     * Removes renderers bottom-up, children before the entity, and reports whether any was
     * removed. Only map entries go; no GL call is made here.
     */
    private boolean removeEntityRenderers(VueEntity entity) {
        if (entity == null)
            return false;

        boolean result = false;
        VueEntity[] entities = entity.getChildren();
        for (int i = 0; i < entity.getChildCount(); i++)
            result = (removeEntityRenderers(entities[i]) || result);
        result = (removeRenderer(entity) != null || result);
        return result;
    }

    private EntityRenderer createRenderer(VueEntity entity) {
        // Every DISPLAY_RESET_COUNT calls, for example on the 1000th, the strategy manager
        // collects and the count restarts at 0; this happens even when no renderer is created.
        if (++updateCounter >= DISPLAY_RESET_COUNT) {
            getStrategyManager().collect();
            updateCounter = 0;
        }

        EntityRenderer renderer = null;
        if ((entity != null) && !Vue3DUtil.isConfiguration(entity)) {
            int type = entity.getType();
            // Types 5 and 6 get a PmiRenderer; renderTextEntities and renderDepthOutlines cast
            // renderers of nodes with these types and depend on this.
            if (type == 6 || type == 5) {
                //if entity is PMI, create PMIRenderer
                renderer = new PmiRenderer(entity, displayListCache, pmiPrecompiled);
            } else {
                renderer = new EntityRenderer(entity, displayListCache);
            }
            // Any renderer already mapped to the entity is replaced in the map.
            rendererMap.put(entity, renderer);
        }
        return renderer;
    }

    /**
     * Creates renderers for the entity and every descendant. The recursive call sits before &&
     * result so a failure does not skip the remaining children; the result is true only if every
     * creation succeeded, and false for a null entity.
     */
    private boolean createRenderersRecursive(VueEntity entity) {
        if (entity == null)
            return false;

        boolean result = createRenderer(entity) != null;

        VueEntity[] children = entity.getChildren();

        for (int i = 0; children != null && i < children.length; i++)
            result = createRenderersRecursive(children[i]) && result;

        return result;
    }

    private EntityRenderer getRenderer(VueEntity entity) {
        return entity == null ? null : (EntityRenderer) rendererMap.get(entity);
    }

    /**
     * Returns false, and the frame draws nothing, when lighting or projection setup fails. Depth
     * testing with LEQUAL and a clear depth of 1 are set every frame before anything else draws.
     */
    private boolean setupRenderState(GL gl, RenderContext rc) {
        GL2 gl2 = gl.getGL2();
        
        //Set up default depth state
        gl2.glEnable(GL2.GL_DEPTH_TEST);
        gl2.glDepthFunc(GL2.GL_LEQUAL);
        gl2.glClearDepth(1);

        final boolean printing = rc.isPrinting();

        // Back faces are culled only when the setting asks for it and walkthrough is off;
        // otherwise culling is switched off so both sides draw.
        if (isBackFaceCulling() && !isWalkthrough2()) {
            gl2.glCullFace(GL2.GL_BACK);
            gl2.glEnable(GL2.GL_CULL_FACE);
        } else
            gl2.glDisable(GL2.GL_CULL_FACE);

        // Printing clears to white with zero alpha instead of drawing the background, so the
        // printed image has no background colour or images.
        if (printing) {
            gl2.glClearColor(1, 1, 1, 0);
            // color, stencil and depth buffers
            gl2.glClear(17664);
        } else {
            backgroundState.render(gl, getBackgroundColor(), null, getClientRect(null));
        }

        // With a mouse action active in dynamic display mode 1, smooth shading is forced off;
        // otherwise the smooth-shading setting decides.
        boolean smoothShading =  isMouseActionActivated() &&
            getDynamicDisplayMode() == 1;
        lightingState.setSmoothShading(!smoothShading && model.getSettings().getOptionSmoothShading());
        if (!lightingState.applyLighting(gl))
            return false;

        if (!setupProjection(gl))
            return false;

        return true;
    }

    /**
     * Returns null when the context is null, the matrices cannot be read or gluUnProject fails;
     * otherwise fills dst, or a new point when dst is null. readMatrices reloads the modelview, so
     * the modelview is pushed before and popped in finally.
     */
    private PAN_CtlPoint unprojectPoint(GLContext context, PAN_CtlPoint src, PAN_CtlPoint dst) {
        if (context != null) {
            double[] modelMatrix = new double[16];
            double[] projMatrix = new double[16];
            int[] viewport = new int[4];

            GL gl = context.getGL();

            GL2 gl2 = gl.getGL2();

            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPushMatrix();
            try {
                if (readMatrices(gl, modelMatrix, projMatrix, viewport)) {
                    double[] srcY = new double[3];
                    // Client y grows downward while GL window y grows upward, so y is flipped:
                    // with a client height of 600, client y = 100 becomes window y = 500.
                    double yC = getClientRect(null).height - src.y;
                    if (glu.gluUnProject(src.x, yC, src.z,
                                         modelMatrix, 0, projMatrix, 0, viewport, 0,
                                         srcY, 0)) {
                        if (dst == null)
                            dst = new PAN_CtlPoint(srcY[0], srcY[1], srcY[2]);
                        else
                            dst.setPoint(srcY[0], srcY[1], srcY[2]);
                    } else
                        dst = null;
                } else
                    dst = null;
            } finally {
                gl2.glPopMatrix();
            }
        }

        return dst;
    }

    /**
     * Writes every pass flag under passLock, so a reader never sees a half-updated array.
     */
    protected void setAllPassesEnabled(boolean enable) {
        synchronized (passLock) {
            for (int i = 0; i < passEnabled.length; i++)
                passEnabled[i] = enable;
        }
    }

    protected void setPassEnabled(boolean enable, int passId) {
        synchronized (passLock) {
            // passId indexes the four flags, so a view state outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            passEnabled[passId] = enable;
        }
    }

    private boolean isPassEnabled(int passId) {
        boolean enabled;
        synchronized (passLock) {
            enabled = passEnabled[passId];
        }
        return enabled;
    }

    /**
     * The world scale is updated before the render context is built, so renderers querying
     * getWorldScale see this frame's value. Nothing is drawn when setupRenderState fails.
     */
    private void renderFrame(GLContext context, RenderOptions options) {
        updateWorldScale();

        RenderContext renderContext = new RenderContext(context, this, displayListCache, options);
        renderContext.setMouseAction(isMouseActionActivated());

        GL gl = context.getGL();

        try {
            if (setupRenderState(gl, renderContext)) {
                
                computeViewDirection(context);

                int viewId = options != null ? options.getViewState() : NO_VIEW_STATE;

                if (viewId != NO_VIEW_STATE)
                    renderViewState(model, renderContext);
                else
                    renderScene(model, renderContext);

            }
        } finally {
            // The frame-end hook and render context disposal run even when setup or drawing
            // throws.
            onFrameEnd(gl);

            if (renderContext != null) {
                renderContext.dispose();
            }
        }
    }

    /**
     * Display lists are tried first unless in walkthrough or printing; when they cannot be used or
     * none exist, the view tree is walked instead. Iterator mode is 0 for printing or still
     * frames, 1 for dynamic frames and 3 for walkthrough.
     */
    private void renderScene(VueModel model, RenderContext renderContext) {
        if (isWalkthrough2() ||
            renderContext.isPrinting() || !displayLists.renderDisplayLists(renderContext)) {
            StrategyManager manager = getStrategyManager();
            ViewTree viewTree = manager.getTree();
            NodePredicate predicate = ViewTree.closedFilter;
            ViewNode root = viewTree.getRoot();
            int iteratorMode = 0;
            if (!renderContext.isPrinting()) {
                if (isWalkthrough2()) {
                    iteratorMode = 3;
                } else {
                    iteratorMode = renderContext.isDynamic() ? 1 : 0;
                }
            }
                
            ViewTreeIterator iterator = viewTree.iterator(predicate, root, iteratorMode);

            renderStrategy(renderContext, iterator);
        }
    }

    private void renderViewState(VueModel model, RenderContext renderContext) {
        StrategyManager manager = getStrategyManager();
        ViewTree viewTree = manager.getTree();
        ViewNode root = viewTree.getRoot();
        NodePredicate predicate = ViewTree.closedFilter;

        //configure view state
        int viewId = renderContext.getRenderOptions().getViewState();
        // The filter starts with the view state as pass mode and mask 0, which accepts every
        // compare type. For view state 3 the stencil outline is drawn with mask 6 and the main
        // pass then uses mask 25, with the pass mode left at 3 by renderStencilOutline; for
        // example a type-2 node passes 6 (6 & 2 = 2) but not 25 (25 & 2 = 0).
        CompareStateFilter viewFilter = new CompareStateFilter(viewId, 0);
        renderContext.setFilter(viewFilter);

        //render second pass for difference
        if (viewId == 3) {

            //render stencil outline
            viewFilter.setFilterMask(6);
            renderStencilOutline(renderContext);

            viewFilter.setFilterMask(25);
        }

        //continue to render
        ViewTreeIterator iterator = viewTree.iterator(predicate, root,
                                                      renderContext.isDynamic());
        // This iterator overload takes the dynamic flag instead of a numeric mode.
        renderStrategy(renderContext, iterator);
    }

    /**
     * Walks the view tree within a time budget, drawing opaque content and collecting deferred
     * work: transparent depth entries, overlay entities and render-mode-8 renderers. Those are
     * drawn in later passes, followed by the section plane, labels and axes. The measured time
     * then adapts the strategy's LOD cap.
     */
    private void renderStrategy(RenderContext renderContext, ViewTreeIterator iterator) {
        // The budget is one frame at the preferred rate plus one: a preferred rate of 9 gives 1000
        // / 10 = 100 ms. renderTime starts at 1 so the total used for the rate is never zero.
        int frameDivisor = getStrategyManager().getSettings2().getPreferredFrameRate() + 1;
        long now = System.currentTimeMillis();
        long renderTime = 1;
        renderContext.setDeadline(now + 1000 / frameDivisor);

        int fixedCount = 0;
        ArrayList depthSort = new ArrayList();
        ArrayList pmiList = new ArrayList();
        ArrayList silhouetteList = new ArrayList();

        NodePredicate predicate = renderContext.getFilter();
        
        renderContext.setSelectionStyle(false);

        updateBounds();
        PAN_CtlRange range = new PAN_CtlRange();
        GL gl = renderContext.getGL();
        GL2 gl2 = gl.getGL2();

        // In dynamic display mode 5 during dynamic rendering, entries of type 5 or 6 are skipped
        // entirely.
        boolean cutGeomOnly = getDynamicDisplayMode() == 5
            && renderContext.isDynamic();
        while (iterator.hasNext()) {
            ViewNode entry = iterator.next();

            if (predicate != null && !predicate.accepts(entry)
                || cutGeomOnly && isAssemblyEntry(entry))
                continue;

            VueEntity entity = entry.getEntity();

            EntityRenderer renderer = getRenderer(entity);
            if (renderer == null)
                continue;

            // Outside printing, invisible entries and entries without geometry only get a bounding
            // box and are not counted.
            if (!renderContext.isPrinting() && (!entry.isVisible() || entry.getGeometry() == null)) {
                renderer.drawBoundingBox(renderContext, true);
                continue;
            }

            // The entity transform is set before the renderer draws, so getEntityTransform and
            // getGeometryContext describe this entity.
            applyEntityTransform(entity);
            renderer.setCacheIndex(entry.getTargetLevel());

            int screenLevel = entry.getMaxLevel();
            // Entries whose max level is 0 or above 12 are tested for size. Their projected area
            // is compared with the PMI low-priority threshold for types 5 and 6 and with the
            // general one otherwise; below it they become a centre point of size 1 when the area
            // is under 4, else size 2, and the size is added to the count.
            if (screenLevel == 0 || screenLevel > 12) {
                double query = isAssemblyEntry(entry)
                    ? (double) getStrategyManager().getSettings2().getPmiLowPriority()
                    : getStrategyManager().getSettings2().getLowPriority();
                // entities too small on screen are drawn as a point
                if (!renderContext.isPrinting() && entry.getProjectedArea() < query) {
                    Color implied = findEntityColor(entity, true);
                    int size = entry.getProjectedArea() < 4 ? 1 : 2;
                    renderer.drawCenterPoint(renderContext, implied, size);
                    fixedCount += size;
                    iterator.reset();
                    continue;
                }
            }

            // Time is checked only before a full draw. Entries drawn as points skip this check, so
            // they can still be drawn after the deadline until the next full entry ends the loop.
            if (shouldYield(renderContext, 0))
                break; //time has expired

            // The LOD level of the entry, or the default cost for an entry without geometry, adds
            // to the count that later estimates throughput.
            fixedCount += entry.getGeometry() != null ?
                          entry.getLodLevel() : DEFAULT_FACET_COST;

            long entryStart = System.currentTimeMillis();

            // Render-mode-8 renderers are deferred to renderDepthPrepass. Others draw now, and
            // when render reports true they are queued again: ordinary ones as a front entry at
            // their minimum screen Z and a back entry at their maximum, layered or above-model
            // ones for renderSelectedEntities.
            if (renderer.getRenderMode() == 8)
                silhouetteList.add(renderer);
            else {
                //render opaque content first, transparent content has to be rendered in depth order
                if (renderer.render(renderContext)) {
                    if (!renderer.isLayered() && !renderer.isRenderedAboveModel()) {
                        entry.getScreenRange(range);
                        depthSort.add(new DepthSortEntry(renderer, false, range.getMinZ()));
                        depthSort.add(new DepthSortEntry(renderer, true, range.getMaxZ()));
                    } else {
                        pmiList.add(entity);
                    }
                }
            }

            long finish = System.currentTimeMillis();
            renderTime += (finish - entryStart);
        }
        
        // Texturing is switched off and the highest texture id reset to 0 before the deferred
        // passes run.
        gl2.glDisable(GL2.GL_TEXTURE_2D);
        
        setHighestTextureId(0);
        //render transparent content in second pass
        long transparentTime = renderTransparentSorted(renderContext, depthSort);        
        long selectedTime = renderSelectedEntities(renderContext, pmiList);
        //render the silhouette list in third pass
        long prepassTime = renderDepthPrepass(renderContext, silhouetteList);

        sectionState.renderPlane(gl);
        onPostRender();

        long labelTime = renderLabels(renderContext);
        long total = renderTime + transparentTime + selectedTime + prepassTime + labelTime;
        
        //axes trihedron
        if (!renderContext.isPrinting() &&
            model.getSettings().getOptionShowAxes()) {

            Rectangle vp = getClientRect(null);
            axesRenderer.render(gl, model, getViewMatrix(), vp);
        }

        // count estimates how many LOD units could be drawn per second. For example, 5000 units in
        // 250 ms gives 4 × 5000 = 20000, above a cap of 12000, so the cap becomes 20000. A count
        // of 6000 against 12000 differs by 6000, more than 12000 / 3 = 4000, so the cap drops to
        // 6000; a count of 10000 differs by 2000 and leaves the cap unchanged.
        if (fixedCount > 0) {
            double rate = 1000. / Math.max(total, 1L);
            int count = (int) (fixedCount * rate);
            int targetCount2 = getStrategyManager().getSettings2().getLodCap();
            int diff = Math.abs((count - targetCount2));
            // adapt the target count to the measured rate
            if (count > targetCount2 || diff > (Math.max(count, targetCount2) / 3)) {
                getStrategyManager().getSettings2().setLodCap(count);
            }
        }
    }
    
    /**
     * Draws the overlay entities collected during the walk with attribute state pushed and depth
     * testing off, so they show over the model; returns the milliseconds spent, 0 when the list is
     * empty or time is already up.
     */
    private long renderSelectedEntities(RenderContext renderContext, List pmiList) {
        long timeSpent = 0;
        if(pmiList.size() != 0 && !shouldYield(renderContext, 0)) {
             
            long start = System.currentTimeMillis();
    
            GL2 gl2 = renderContext.getGL().getGL2();
            gl2.glPushAttrib(3414);

            gl2.glDisable(GL2.GL_DEPTH_TEST);

            try {

                renderContext.setSelectionStyle(true);

                Iterator iter = pmiList.iterator();

                while(iter.hasNext()) {
                    VueEntity entity = (VueEntity) iter.next();
                    applyEntityTransform(entity);
                    EntityRenderer renderer = getRenderer(entity);
                    if (renderer != null) {
                        renderer.render(renderContext);

                        if(shouldYield(renderContext, 0))
                            break;
                    }
                }

            } finally {
                gl2.glPopAttrib();

                timeSpent = System.currentTimeMillis() - start;
            }
        }
        return timeSpent;
    }    
    
    /**
     * Sorts the front and back entries and draws them with alpha blending and culling on; returns
     * the milliseconds spent, 0 when there is nothing to draw or time is up. Culling and blending
     * are switched off and depth writes on in finally, even if a renderer throws.
     */
    private long renderTransparentSorted(RenderContext renderContext, List depthComp) {
        long timeSpent = 0;
        if (depthComp.size() != 0 && 
            !shouldYield(renderContext, 0)) {

            long start = System.currentTimeMillis();

            // Util.sort orders the entries through their isCompatibleWith rule.
            Util.sort(depthComp, "QuickSort");
            
            GL2 gl2 = renderContext.getGL().getGL2();

            gl2.glEnable(GL2.GL_BLEND);
            gl2.glEnable(GL2.GL_CULL_FACE);

            gl2.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);

            try {

                renderContext.setSelectionStyle(true);

                // The cull face is changed only when the side flag differs from the previous
                // entry, so a run of entries of one side costs one state change.
                boolean cullFrontFaces = true;
                gl2.glCullFace(GL2.GL_BACK);
                for (Iterator iter = depthComp.iterator(); iter.hasNext();) {
                    DepthSortEntry entry = (DepthSortEntry) iter.next();

                    if (entry.backFace != cullFrontFaces) {
                        cullFrontFaces = entry.backFace;
                        gl2.glCullFace(cullFrontFaces ?
                                       1029 : 1028);
                    }
                    entry.renderer.render(renderContext);

                    if (shouldYield(renderContext, 0))
                        break;
                }
            } finally {
                gl2.glDisable(GL2.GL_CULL_FACE);
                gl2.glDisable(GL2.GL_BLEND);

                gl2.glDepthMask(true);
                timeSpent = System.currentTimeMillis() - start;
            }
        }
        return timeSpent;
    }
    
    /**
     * For render-mode-8 renderers: a first pass writes depth only, a second draws colour. Returns
     * the milliseconds spent, 0 when empty or out of time; either pass stops early when time runs
     * out.
     */
    private long renderDepthPrepass(RenderContext renderContext, List renderers) {
    	long timeSpent = 0;
    	if(renderers.size() != 0 && !shouldYield(renderContext, 0)) {
        	
    	    long start = System.currentTimeMillis();

            GL2 gl2 = renderContext.getGL().getGL2();

            // remove color
            gl2.glColorMask(false, false, false, false);

            // enable depth buffer
            gl2.glEnable(GL2.GL_DEPTH_TEST);
            gl2.glDepthFunc(GL2.GL_LEQUAL);

            // begin Depth Pre-pass
            gl2.glPushAttrib(72);
			// Filled polygons are pushed back by a polygon offset and drawn without lighting and
			// with flat shading, so in the colour pass content drawn at the same depth is not
			// hidden by these surfaces under the LEQUAL test.
			gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
			gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl2.glPolygonOffset( 1.f, 1.f );

			gl2.glDisable(GL2.GL_LIGHTING);
			gl2.glShadeModel(GL2.GL_FLAT);
			
			renderContext.setSelectionStyle(true);

			Iterator iter = renderers.iterator();
			
			//render with depth prepass pipeline
			while( iter.hasNext() ) {
				EntityRenderer renderer = (EntityRenderer)iter.next();
				renderer.render( renderContext );
				
				if ( shouldYield( renderContext, 0 ) )
					break;
			}
			
			// end Depth Pre-pass
			gl2.glPopAttrib();
			
			// resume rendering for color
			gl2.glColorMask( true, true, true, true );
			renderContext.setSelectionStyle( false );
			
			// The same renderers are drawn a second time, from the start of the list, with colour
			// writes on and the normal style.
			iter = renderers.iterator();
			while( iter.hasNext() ) {
				EntityRenderer renderer = (EntityRenderer)iter.next();
				
				renderer.render(renderContext);
				
				if(shouldYield(renderContext, 0))
        			break;
			}
			
            timeSpent = System.currentTimeMillis() - start;
    	}
    	return timeSpent;
    }

    /**
     * Hook run after the section plane in both drawing paths; in the display-list path it is
     * skipped when time has run out.
     */
    protected void onPostRender() {
    	//override extend behavior
    }

    /**
     * Skips id 0 and ids GL does not know as lists, so stale or unset ids are ignored.
     */
    private void deleteDisplayList(GL gl, int listId) {
        GL2 gl2 = gl.getGL2();
        if (listId != 0 && gl2.glIsList(listId))
            gl2.glDeleteLists(listId, 1);
    }

    /**
     * A null array deletes nothing.
     */
    private void deleteDisplayLists(GL gl, int[] listIds) {
        GL2 gl2 = gl.getGL2();
        for (int i = 0; listIds != null && i < listIds.length; i++)
            deleteDisplayList(gl, listIds[i]);
    }

    /**
     * propagate is passed through to the cache's clear. Glyph lists and every recorded texture are
     * deleted as well.
     */
    private void resetDisplayLists(GL gl, boolean propagate) {
        GL2 gl2 = gl.getGL2();

        // clear returns the list ids the cache forgets, which must be deleted in GL first.
        deleteDisplayLists(gl, displayListCache.clear(propagate));
        deleteDisplayLists(gl, displayListCache.getGlyphCache().getDisplayList());
        deleteAllTextures(gl);
    }

    private EntityRenderer getCachedOrNull(VueEntity entity) {
        return getRenderer(entity);
    }

    /**
     * Deletes the texture ids recorded by loadTexture and empties the table, so getTextureId
     * returns 0 for every name afterwards.
     */
    private void deleteAllTextures(GL gl) {
        // Delete all existing texture id's
        GL2 gl2 = gl.getGL2();

        int nTextures = textureIds.size();
        int[] textures = new int[nTextures];

        Iterator textureIter = textureIds.values().iterator();
        int index = 0;
        while (textureIter.hasNext()) {
            textures[index++] = ((Integer) textureIter.next()).intValue();
            gl2.glDeleteTextures(nTextures, textures, 0);
        }
        textureIds.clear();
    }

    /**
     * Sets up viewport and matrices through setupProjection, then reads modelview, projection and
     * viewport back for gluUnProject; returns false and reads nothing when setup fails.
     */
    private boolean readMatrices(GL gl, double[] modelMatrix, double[] projMatrix, int[] viewport) {
        if (!setupProjection(gl))
            return false;

        GL2 gl2 = gl.getGL2();
        gl2.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelMatrix, 0);
        gl2.glGetDoublev(GL2.GL_PROJECTION_MATRIX, projMatrix, 0);
        gl2.glGetIntegerv(GL2.GL_VIEWPORT, viewport, 0);

        return true;
    }
    
    private Rectangle getClientRect(Rectangle result) {
        return model.getClientRect(result);
    }

    /**
     * Sets the viewport from the client rectangle and the projection from a copy of the view
     * extents, so the model's range is never altered. Walkthrough uses the extents as a frustum
     * directly, perspective adjusts near and far first, and otherwise an orthographic volume is
     * used. Returns false when the rectangle or extents are missing or a null part of the range
     * throws.
     */
    private boolean setupProjection(GL gl) {
        Rectangle vp = getClientRect(null);
        if (vp == null) {
            Messages.debugMsg("Invalid view port!");
            return false;
        }
        GL2 gl2 = gl.getGL2();
        gl2.glViewport(vp.x, vp.y, vp.width, vp.height);

        PAN_CtlRange range = model.getViewExtents(null);
        if (range == null) {
            Messages.debugMsg("Can't set clip volume: Invalid range");
            return false;
        }
        range = new PAN_CtlRange(range);

        boolean perspective = isPerspectiveView();

        HMatrix modelMatrix = model.getCamera().getModelTransform(null);
        HMatrix viewMatrix = model.getCamera().getViewTransform(null);

        gl2.glMatrixMode(GL2.GL_PROJECTION);
        gl2.glLoadIdentity();

        boolean extendedScale = false;
        try {
        	if (isWalkthrough2()) {
                gl2.glFrustum(range.min.x, range.max.x,
                            range.min.y, range.max.y,
                            range.min.z, range.max.z);
            } else if (perspective) {
                // zDist is half the depth range. A near plane below 1 with zDist under 100 scales
                // everything by 1000 / zDist: near 0.2 and far 20 give zDist 9.9 and a factor near
                // 101, moving near to about 20.2 and far to about 2020.
                double zDist = (range.max.z - range.min.z) / 2.d;

                if (range.min.z < 1.) {
                	if (zDist < 100) {
                		extendedScale = true;
                		range = scaleClipVolume(1000. / zDist, range, modelMatrix, viewMatrix);
                	}                  
                    //make sure we don't clip in front plane
                	if (range.min.z < .1)
                        range.min.z = .1;
                }

                // A far plane not beyond the near one is pushed to near + 1: near 5 and far 5
                // become near 5 and far 6.
                if (range.max.z <= range.min.z) {
                    range.max.z = range.min.z + 1.;
                }

                gl2.glFrustum(range.min.x, range.max.x,
                            range.min.y, range.max.y,
                            range.min.z, range.max.z);
            } else {
                gl2.glOrtho(range.min.x, range.max.x,
                          range.min.y, range.max.y,
                          range.min.z, range.max.z);
            }

        } catch (NullPointerException npe) {
            Messages.debugMsg("Can't set clipping volume: Invalid clipping box", npe);
            return false;
        }

        gl2.glMatrixMode(GL2.GL_MODELVIEW);
        gl2.glLoadIdentity();

        // The winding taken as front is chosen from whether the combined transform is a
        // reflection, since a mirror reverses the winding of every polygon.
        HMatrix transform = viewMatrix.mult(modelMatrix);
        gl2.glMultMatrixd(transform.getMatrix(null, false), 0);
             
        gl2.glFrontFace(transform.isReflection() ? 2304 : 2305);

        // Normal renormalization is left off only when no scaling is involved, neither from the
        // extended clip volume nor from the transform itself.
        if (!extendedScale && !transform.isScale()) {
            gl2.glDisable(GL2.GL_NORMALIZE);
        } else {
            gl2.glEnable(GL2.GL_NORMALIZE);
        }

        return true;
    }
    
    /**
     * Multiplies all six range bounds by factor and applies the same factor to the model transform
     * and the view translation, which setupProjection multiplies into the modelview afterwards.
     * The near-to-far ratio of the frustum is unchanged while the near plane moves away from zero.
     */
    private PAN_CtlRange scaleClipVolume(double factor, PAN_CtlRange range,
    		HMatrix modelMatrix, HMatrix viewMatrix) {
		
    	//scale the range
    	range.min.x *= factor;
    	range.min.y *= factor;
    	range.max.x *= factor;
    	range.max.y *= factor;
    	range.min.z *= factor;
    	range.max.z *= factor;

    	//also scale the model transform and the view translation
    	HMatrix scaleMatrix = new HMatrix(); 
    	scaleMatrix.scale(factor, true);
    	scaleMatrix.mult(modelMatrix, modelMatrix);

    	PAN_CtlPoint t = viewMatrix.getTranslation();
    	t.x *= factor;
    	t.y *= factor;
    	t.z *= factor;
    	viewMatrix.translate(t, true);

    	return range;
	}

    public void onBoundsChanged(Rectangle newBounds) {
    }

    /**
     * Handles one event for one entity by event type and returns whether a redraw is needed. Cases
     * set the display-list state through setState; for example setState(0) without an active mouse
     * action becomes -1, which makes renderScene walk the tree until the lists are rebuilt.
     */
    private final boolean dispatchEntityEvent(int eventType, VueEntity entity, Object argument) {
        boolean result = false;
        boolean resetWD = false;

        // Every EVENT_RESET_COUNT events, for example on the 1000th, the strategy manager collects
        // and the count restarts.
        if (++eventCounter >= EVENT_RESET_COUNT) {
            getStrategyManager().collect();
            eventCounter = 0;
        }

        switch (eventType) {
            // Type 2 removes the renderers of the entity and its subtree.
            case 2:
                result = removeEntityRenderers(entity);
                displayLists.setState(0);
                break;
            // Type 3 clears the node's dirty mark, then updates its display list and, if that
            // update was requested, its silhouettes.
            case 3:
                invalidateEntityNode(entity);
                if (updateDisplayList(getEntityNode(entity), argument, false, false))
                    updateSubtree(entity);
                result = true;
                displayLists.setState(0);
                break;
            // Types 4 and 28 clear the node's dirty mark and then fall through into type 7, which
            // does the update without it.
            case 4:
            case 28:
                invalidateEntityNode(entity);
            case 7:
                if (updateDisplayList(getEntityNode(entity), argument, false, false))
                    updateSubtree(entity);
                result = true;
                displayLists.setState(0);
                break;
            // Type 5 is an attribute change, with the attribute in argument. Several checks below
            // can apply to one event; the last setState call wins.
            case 5:
                if (entity == model) {
                    result = applyModelAttribute(model, argument);
                    // A foreground colour change on the model updates every entity's list with
                    // propagation and disables the scene lists.
                    if (argument == VueModelAttributes.ATTRIB_FOREGROUND_COLOR) {
                        updateEntityDisplayList(model, true);
                        result = true;
                        displayLists.setState(-1);
                    }
                }
                // if geometry attribute changed then flush all other geometry
                if (argument == VueEntityAttributes.ATTRIB_GEOMETRY_ID) {
                    resetWD = true;
                    displayLists.setState(0);
                }
                if (argument == VueEntityAttributes.ATTRIB_VISIBILITY) {
                    result = true;
                    invalidateEntityNode(entity);
                    displayLists.setState(-1);
                }
                // These attributes only need a redraw and mark the lists for reset; the entity
                // update below does the GL work.
                if (argument == VueEntityAttributes.ATTRIB_COLOR ||
                    argument == VueEntityAttributes.ATTRIB_RENDERMODE ||
                    argument == VueEntityAttributes.ATTRIB_TRANSPARENCY ||
                    argument == VueEntityAttributes.ATTRIB_SECTION ||
                    argument == VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY ||
                    argument == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY ||
                    argument == VueEntityAttributes.ATTRIB_COMPARE_STATE ||
                    argument == VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR) {
                    result = true;
                    displayLists.setState(0);
                }
                if (argument == VueModelAttributes.ATTRIB_LINE_STYLE) {
                    updateGeometryEntities(model, true);
                    result = true;
                    displayLists.setState(-1);
                }

                // Every type-5 event also requests an update of the entity's own node with the
                // attribute; only a render-mode change then refreshes the silhouettes beneath it.
                if (updateDisplayList(getEntityNode(entity), argument, false, resetWD)) {
                    if (argument == VueEntityAttributes.ATTRIB_RENDERMODE)
                        updateSubtree(entity);
                    result = true;
                }
                // When a mouse action ends, silhouettes are refreshed and lists still marked 0
                // become -1, so lists kept during the motion are not used afterwards.
                if (argument == VueModelAttributes.ATTRIB_MOUSE_ACTION_ACTIVATED) {
                    if (!isMouseActionActivated()) {
                        updateSubtree(entity);
                        if (displayLists.state == 0)
                            displayLists.setState(-1);
                    }
                }
                if (argument == VueModelAttributes.PMI_TEXT_RENDER_STYLE) {
                    updateGeometryEntities(model, true);
                    result = true;
                }
                break;
            // Type 8 only acts on a model: it clears the node's dirty mark, drops the cached view
            // direction and refreshes silhouettes.
            case 8:
                if (entity instanceof VueModel) {
                    invalidateEntityNode(entity);
                    computeViewDirection((GLContext) null);
                    updateSubtree(entity);
                }
                break;
            // Type 10 updates with propagation, which on the model resets the whole cache and
            // recomputes the facet cost.
            case 10:
                if (updateDisplayList(getEntityNode(entity), argument, true, false))
                    updateSubtree(entity);
                result = true;
                displayLists.setState(-1);
                break;
            // Type 18 only disables the scene lists and asks for a redraw.
            case 18:
                result = true;
                displayLists.setState(-1);
                break;
            default:
        }

        return result;
    }

    /**
     * Null entries are skipped. An out-of-memory error stops the whole dispatch with false after
     * handleOutOfMemory; otherwise the result is true if any entity, or any child when
     * includeChildren is set, needed a redraw.
     */
    private final boolean dispatchEntityEvents(int event, VueEntity[] entities, Object argument, boolean includeChildren) {
        boolean result = false;
        for (int i = 0; entities != null && i < entities.length; i++) {
            if (entities[i] == null)
                continue;
            try {
                result = (dispatchEntityEvent(event, entities[i], argument)) || result;
            } catch (OutOfMemoryError error) {
                handleOutOfMemory(error);
                return false;
            }
            if (includeChildren)
                result = (dispatchEntityEvents(event, entities[i].getChildren(), argument, includeChildren)) || result;
        }

        return result;
    }

    /**
     * With tree sorting on, the scene lists are rebuilt on every strategy pass when optimization
     * allows; with it off they are built only when none exist. A redraw is requested in both
     * cases, even before init.
     */
    @Override
    public void onStrategyApplied() {
        StrategyManager manager = getStrategyManager();
        if (manager.getTree().isSortEnabled()) {
            if (initialized)
                updateDisplayListIfNeeded();
            requestRedraw();
        } else {
            if (initialized)
                if (!displayLists.hasLists())
                    updateDisplayListIfNeeded();
            requestRedraw();
        }
    }

    /**
     * All pass flags are set before display so each view state draws again.
     */
    public void requestRedraw() {
        setAllPassesEnabled(true);
        if (canvas != null)
            canvas.display();
    }

    /**
     * Exceptions are logged, and true is returned in every case. The event targets a single entity
     * or an array of them; other targets dispatch nothing.
     */
    public boolean acceptsEvent(VueModelEvent event) {
        System.currentTimeMillis();

        boolean redraw = true;
        try {
            int type = event.getType();
            Object argument = event.getArgument();
            Object target = event.getTarget();

            // Children are included for inheritable events, foreground colour changes and type 10,
            // so attributes reach every descendant's renderer.
            boolean includeChildren = event.isInheritable() || (type == 5 && argument == VueModelAttributes.ATTRIB_FOREGROUND_COLOR) || type == 10;
            VueEntity[] entities = null;
            if (target instanceof VueEntity[])
                entities = (VueEntity[]) target;
            else if (target instanceof VueEntity)
                entities = new VueEntity[]{(VueEntity) target};

            // Runs before dispatch, so the view direction is reset and the facet cost recomputed
            // before any update uses them.
            updateForEvent(event);

            boolean result = dispatchEntityEvents(type, entities, argument, includeChildren);
            if (result)
                setAllPassesEnabled(true);

            // Events on the model itself rebuild glyph bitmap lists in a current context.
            if (target == model)
                refreshCurrentContext();

            getStrategyManager().triggerNow();

        } catch (Exception e) {
            Messages.error("Unable to process event " + event, e);
        }

        return redraw;
    }

    /**
     * Types 4 and 28 drop the cached view direction and fall through to type 21, which enables all
     * passes. A render-mode attribute recomputes the facet cost; a visibility attribute drops the
     * view direction.
     */
    private void updateForEvent(VueModelEvent event) {
        int type = event.getType();
        switch (type) {
            case 4:
            case 28:
                computeViewDirection((GLContext) null);
            case 21:
                setAllPassesEnabled(true);
                break;
            case 5:
                Object attr = event.getArgument();
                if (attr == VueEntityAttributes.ATTRIB_RENDERMODE) {
                    //compute facet cost of model
                    int cost = computeFacetCost(model);
                    displayListCache.setFacetCost(cost);
                } else if (attr == VueEntityAttributes.ATTRIB_VISIBILITY) {
                    computeViewDirection((GLContext) null);
                }
                break;
            default: break;
        }
    }

    private StrategyManager getStrategyManager() {
        return ((VueModelBase) model).getStrategies();
    }

    private ViewNode getEntityNode(VueEntity entity) {
        ViewTree tree = getStrategyManager().getTree();
        return tree != null ? tree.getNode(entity) : null;
    }

    /**
     * Calls clearDirty on the entity's view node, if the tree has one for it.
     */
    private void invalidateEntityNode(VueEntity entity) {
        ViewNode node = getEntityNode(entity);
        if (node != null)
            node.clearDirty();
    }

    public void setCullingEnabled(boolean enabled) {
        cullingEnabled = enabled;
    }

    /**
     * Does nothing while a mouse action is active. A geometry entity is updated itself; any other
     * entity updates those geometry descendants whose render mode is 16 or 8. Returns whether any
     * update was requested.
     */
    private boolean updateSubtree(VueEntity entity) {
        if (isMouseActionActivated())
            return false; // ignore when mouse action happens

        boolean result = false;
        if (entity.getType() == ENTITY_TYPE_GEOMETRY) {
            result = updateSilhouette(entity);
        } else {
            VueEntity[] entities = entity.getDescendants(new EntityTypeFilter(ENTITY_TYPE_GEOMETRY));
            for (int i = 0; entities != null && i < entities.length; i++) {
                int rm = Vue3DUtil.getRenderMode(entities[i]);
                if (rm == 16 || rm == 8)
                    result = updateSilhouette(entities[i]) || result;
            }
        }

        return result;
    }

    /**
     * Only renderers in mode 16 or 8 are updated. The action is queued on the OpenGL thread
     * without waiting when that thread must be used, so true means requested; a queuing failure is
     * logged and true is still returned.
     */
    private boolean updateSilhouette(VueEntity entity) {
        if (!initialized)
            return false;

        EntityRenderer renderer = getRenderer(entity);
        if (renderer == null)
            return false;

        int type = renderer.getRenderMode();
        if (type != 16 && type != 8)
            return false;

        //handle silhouette and transparency modes
        SilhouetteAction action = new SilhouetteAction(entity);

        if (shouldUseOpenGLThread()) {
            try {
                Threading.invokeOnOpenGLThread(false, action);
            } catch (GLException e) {
                Messages.error("Error while updating silhouette!", e);
            }
        } else
            action.run();

        return true;
    }

    /**
     * The strategy manager uses this to pick nodes still to process: a node is accepted only when
     * its renderer lacks cached keys for the passes its render mode needs under the current
     * display mode, at the node's target level. Nodes without a renderer are never accepted.
     */
    private NodePredicate createEntityFilter() {
        return new NodePredicate() {
            @Override
            public boolean accepts(ViewNode node) {
                EntityRenderer renderer = getRenderer(node.getEntity());
                if (renderer == null)
                    return false;
                else
                    return !renderer.hasCachedKeys(EntityRenderer.getPassesFor(renderer.getRenderMode(), getDynamicDisplayMode()), displayListCache, node.getTargetLevel());
            }
        };
    }

    /**
     * Marks in the stencil buffer the pixels where the first and second compare passes reach the
     * same depth, then draws the unmarked pixels of pass 1 in green and of pass 2 in red, and the
     * marked pixels of pass 1 in blue. All GL state changes sit between one push and pop of
     * attributes.
     */
    private void renderStencilOutline(RenderContext renderContext) {

        //get render mode
        boolean frontToBack = renderContext.isDynamic();

        //get or create read back buffers
        if (readbackBuffers == null)
            readbackBuffers = new ReadbackBuffers();
        //resize these buffers to match
        GLDrawable drawable = renderContext.getContext().getGLDrawable();
        // Buffers are reallocated only when the drawable size changes, and rewound otherwise, so
        // the relative reads and writes below start at position 0.
        readbackBuffers.resize(drawable.getWidth(), drawable.getHeight());
        //get buffer references back again
        int w = readbackBuffers.width;
        int h = readbackBuffers.height;
        FloatBuffer firstDepth = readbackBuffers.firstDepth;
        FloatBuffer secondDepth = readbackBuffers.secondDepth;
        ByteBuffer stencil = readbackBuffers.stencilMask;

        GL2 gl2 = renderContext.getGL().getGL2();

        //push color, enable, stencil and depth buffer bits for restoration
        gl2.glPushAttrib(25856);

        //clear stencil and depth, enable stencil test and depth test
        gl2.glClear(1280);
        // Stencil and depth buffers are cleared first so neither holds data from the main frame.
        gl2.glEnable(GL2.GL_STENCIL_TEST);
        
        gl2.glEnable(GL2.GL_DEPTH_TEST);
        gl2.glDepthFunc(GL2.GL_LEQUAL);

        // Pack alignment 1 keeps the depth rows tightly packed for any width.
        gl2.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);

        //disable color output for reads
        gl2.glColorMask(false, false, false, false);

        // Stencil writes stay off during both depth passes and colour writes are masked, so only
        // depth changes.
        gl2.glStencilMask(0);
        gl2.glDepthMask(true);

        ViewTree viewTree = getStrategyManager().getTree();
        NodePredicate predicate = ViewTree.closedFilter;
        ViewNode root = viewTree.getRoot();

        // renderViewState installed this filter on the context, so the cast holds when called from
        // there.
        CompareStateFilter viewFilter = (CompareStateFilter)renderContext.getFilter();

        //render first pass
        int passMode = 1;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor((Color) null);
        renderContext.setOverrideOffset((Double) null);

        // First pass: nodes accepted in pass mode 1 write depth, which is then read back whole.
        renderNodes(renderContext, viewTree.iterator(predicate, root, frontToBack));
        
        // read back z-buffer data
        gl2.glReadPixels(0, 0, w, h, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, firstDepth);

        //render second pass
        passMode = 2;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor((Color) null);
        renderContext.setOverrideOffset((Double) null);
        // Depth is cleared between passes so the second read holds only the second pass's depth.
        gl2.glClear(GL2.GL_DEPTH_BUFFER_BIT);
        renderNodes(renderContext, viewTree.iterator(predicate, root, frontToBack));
        
        // read back z-buffer data
        gl2.glReadPixels(0, 0, w, h, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, secondDepth);

        //compare Z pixel by pixel
        int nPixels = w * h;
        float delta = .001f;
        float firstZ, secondZ;

        // Both depth buffers and the stencil mask are read and written in step, one value per
        // pixel, in the same row order glReadPixels used.
        for (int pixel = 0; pixel < nPixels; pixel++) {
            firstZ = firstDepth.get();
            secondZ = secondDepth.get();
            // A pixel is marked only when both passes hit geometry (depth below the cleared 1.0)
            // and their depths differ by less than delta. For example, firstZ = 0.5000 and secondZ = 0.5004
            // is marked, while secondZ = 1.0 (background) is never marked.
            if (firstZ < 1.0f && secondZ < 1.0f && Math.abs(firstZ - secondZ) < delta) {
                //pixel will be drawn
                stencil.put((byte) 1);
            } else {
                //pixel is blank
                stencil.put((byte) 0);
            }
        }

        gl2.glDisable(GL2.GL_ALPHA_TEST);
        gl2.glDisable(GL2.GL_SCISSOR_TEST);
        gl2.glDisable(GL2.GL_BLEND);
        gl2.glDisable(GL2.GL_DITHER);
        gl2.glDisable(GL2.GL_COLOR_LOGIC_OP);
        gl2.glColorMask(true, true, true, true);
        // Stencil bit 0 is writable only while the mask is drawn; after that the stencil is
        // read-only.
        gl2.glStencilMask(1);    // Enable writing

        // Unpack alignment 1 lets glDrawPixels read the byte mask with no row padding; the mask is
        // rewound to position 0 after the loop filled it.
        gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
        // write the mask into the stencil buffer
        gl2.glDrawPixels(w, h, GL2.GL_STENCIL_INDEX,
                         GL2.GL_UNSIGNED_BYTE, stencil.rewind());

        gl2.glStencilMask(0);    // Disable writing

        //get section offset
        double sectionOffset = getSectionOffset();

        // clear depth buffer
        gl2.glClear(GL2.GL_DEPTH_BUFFER_BIT);

        if (sectionOffset > 0) {
            // disable writing
            gl2.glDepthMask(false);
        }

        // Only pixels with stencil 0, where the two passes differ or one is empty, pass this test.
        gl2.glStencilFunc(GL2.GL_EQUAL, 0, 1);
        gl2.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);

        //render first pass
        passMode = 1;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor(GREEN);
        renderContext.setOverrideOffset((Double) null);
        renderNodes(renderContext, viewTree.iterator(predicate, root, frontToBack));

        //render second pass
        passMode = 2;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor(RED);
        renderContext.setOverrideOffset((Double) null);
        renderNodes(renderContext, viewTree.iterator(predicate, root, frontToBack));

        if (sectionOffset > 0) {
            // re-enable writing
            gl2.glDepthMask(true);
        }

        // Only marked pixels, where both passes meet at the same depth, pass this test, and only
        // pass-1 nodes are drawn there.
        gl2.glStencilFunc(GL2.GL_EQUAL, 1, 1);
        gl2.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_KEEP);

        //render first pass
        passMode = 1;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor(BLUE);
        renderContext.setOverrideOffset(sectionOffset > 0 ?
                        new Double(sectionOffset) : null);
        renderNodes(renderContext, viewTree.iterator(predicate, root, frontToBack));

        // Pass mode 3 is left set for the main pass that follows in renderViewState; the overrides
        // are cleared so it draws with normal colours.
        passMode = 3;
        viewFilter.setPassMode(passMode);
        renderContext.setOverrideColor((Color) null);
        renderContext.setOverrideOffset((Double) null);

        gl2.glPopAttrib();
    }
    
    /**
     * Draws each node the context's filter accepts at its target level, with no deadline,
     * transform or size checks.
     */
    private void renderNodes(RenderContext renderContext, ViewTreeIterator iterator) {
        NodePredicate predicate = renderContext.getFilter();
        renderContext.setSelectionStyle(false);
        while (iterator.hasNext()) {
            ViewNode entry = iterator.next();
            if (predicate != null && !predicate.accepts(entry))
                continue;

            EntityRenderer renderer = getRenderer(entry.getEntity());
            if (renderer != null) {
                renderer.setCacheIndex(entry.getTargetLevel());
                renderer.render(renderContext);
            }
        }
    }
    
    private CompareState getEntryCompareState(ViewNode entry) {
        VueEntity entity = entry.getEntity();
        return getCompareState(entity);
    }
    
    /**
     * Reads the compare state user attribute; null when the entity has none, which
     * CompareStateFilter treats as rejection.
     */
    private CompareState getCompareState(VueEntity entity) {
        return (CompareState)entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
    }

    private double getSectionOffset() {
        return 0.d;
    }

    private boolean isAssemblyEntry(ViewNode node) {
        int type = node.getEntity().getType();
        return type == 5 || type == 6;
    }

    /**
     * True when the node's geometry is a closed GeomShape in the current geometry context; other
     * geometry types fail the cast.
     */
    private boolean hasSectionGeometry(ViewNode node) {
        GeomShape shape = (GeomShape) node.getGeometry();
        return shape != null && shape.isClosed(getGeometryContext());
    }

    /**
     * Uses the renderer's cached colour; when there is none and implied is set, searches children
     * depth-first and returns the first colour found, or null.
     */
    private Color findEntityColor(VueEntity entity, boolean implied) {
        EntityRenderer renderer = null;
        Color color = null;
        if ((renderer = getRenderer(entity)) != null)
            color = renderer.getCachedColor();
        // if no color found and searching for implied color then look recursively
        if (color == null && implied && entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();
            for (int i = 0; i < children.length; i++) {
                color = findEntityColor(children[i], true);
                if (color != null)
                    return color;
            }
        }

        return color;
    }

    /**
     * Returns the entity when it is a model, otherwise its nearest ancestor of type 1, or null.
     */
    private VueModel getOwningModel(VueEntity entity) {
        VueModel model = null;
        if (entity instanceof VueModel)
            model = (VueModel) entity;
        else {
            entity = entity.getAncestor(new EntityTypeFilter(1));
            if (entity != null)
                model = (VueModel) entity;
        }
        return model;
    }

    /**
     * Only after init. Uses the context current on this thread, or makes the canvas context
     * current for the work and releases it afterwards; if neither works nothing is built.
     */
    private void refreshCurrentContext() {
        if (!initialized)
            return;

        GLContext ctx = GLContext.getCurrent();
        if (ctx != null)
            buildBitmapLists(ctx);
        else {
            ctx = getContext(canvas);
            if (ctx != null && makeContextCurrent(ctx) != GLContext.CONTEXT_NOT_CURRENT)
                try {
                    buildBitmapLists(ctx);
                } finally {
                    ctx.release();
                }
        }
    }

    /**
     * Compiles one glBitmap display list per glyph that has a bitmap, a positive size and no list
     * yet, so renderLabels can call the list instead of drawing the bitmap. The list id is stored
     * on the glyph before compiling; glEndList runs in finally.
     */
    private void buildBitmapLists(GLContext ctx) {
        GL2 gl2 = ctx.getGL().getGL2();

        // Glyph bitmaps are byte-packed rows, so unpack alignment is set to 1 before they are
        // read.
        gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);

        Iterator glyphs = displayListCache.getGlyphCache().iterator();
        while (glyphs.hasNext()) {
            Glyph next = (Glyph) glyphs.next();

            if (next.getListId() == 0 && next.getBitmap() != null &&
                next.getHeight() > 0 && next.getWidth() > 0) {
                int listId = gl2.glGenLists(1);
                if (gl2.glIsList(listId)) {
                    try {
                        next.setListId(listId);
                        gl2.glNewList(listId, GL2.GL_COMPILE);
                        gl2.glBitmap(next.getWidth(), next.getHeight(),
                                     0.0F, next.getYOrigin(), next.getXAdvance(), 0.0F, next.getBitmap(), 0);
                    } finally {
                        gl2.glEndList();
                    }
                }
            }
        }
    }

    /**
     * Draws the labels collected in the context as 2D overlays and returns the milliseconds spent,
     * 0 with no labels or no time left. Projection, modelview and attributes are pushed and
     * restored in finally.
     */
    private long renderLabels(RenderContext context) {
        long timeSpent = 0;

        List list = context.getLabels();
        if (list.size() != 0 &&
            !shouldYield(context, 0)) {

            long now = System.currentTimeMillis();

            GL gl = context.getGL();

            GL2 gl2 = gl.getGL2();
            gl2.glPushAttrib(3414);
            gl2.glDisable(GL2.GL_LIGHTING);
            gl2.glDisable(GL2.GL_DEPTH_TEST);

            Rectangle vp = getClientRect(null);
            gl2.glViewport(vp.x, vp.y, vp.width, vp.height);

            gl2.glMatrixMode(GL2.GL_PROJECTION);
            gl2.glPushMatrix();
            gl2.glLoadIdentity();
            // The projection spans the client rectangle, one unit per pixel: a 800 × 600 rectangle
            // at the origin maps x 0..800 and y 0..600.
            gl2.glOrtho(vp.x, vp.width, vp.y, vp.height, -1, 1);

            gl2.glMatrixMode(GL2.GL_MODELVIEW);
            gl2.glPushMatrix();
            gl2.glLoadIdentity();

            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);

            try {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    TextLabel label = (TextLabel) iter.next();
                    Rectangle rect = label.getBounds();
                    int left = rect.x;
                    int top = rect.y;
                    int width = rect.width;
                    int height = rect.height;

                    // The background rectangle extends one pixel beyond the label bounds on each
                    // side.
                    if (label.getBackground() != null) {
                        gl2.glBegin(GL2.GL_POLYGON);
                        try {
                            setGLColor(gl, label.getBackground(), 1.d);
                            gl2.glVertex2d(left - 1, top - 1);
                            gl2.glVertex2d(left + width + 1, top - 1);
                            gl2.glVertex2d(left + width + 1, top + height + 1);
                            gl2.glVertex2d(left - 1, top + height + 1);
                        } finally {
                            gl2.glEnd();
                        }
                    }

                    if (label.getForeground() != null)
                        setGLColor(gl, label.getForeground(), 1.d);

                    if (label.isUnderlined()) {
                        gl2.glBegin(GL2.GL_LINES);
                        try {
                            gl2.glVertex2d(left, top - 1);
                            gl2.glVertex2d(left + width, top - 1);
                        } finally {
                            gl2.glEnd();
                        }
                    }

                    // Must reset unpack alignment
                    gl2.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
                    // Setting the raster position at the origin and then moving it with a
                    // zero-size glBitmap by (left, top) places the text start without passing that
                    // point through the projection's clipping.
                    gl2.glRasterPos2i(0, 0);
                    gl2.glBitmap(0, 0, 0, 0, left, top, null, 0);

                    // draw glyphs
                    Glyph[] glyphs = label.getGlyphs();
                    // Each glyph draws through its list when one exists, or as a direct bitmap
                    // otherwise; both advance the raster position by the glyph's x advance.
                    for (int i = 0; glyphs != null && i < glyphs.length; i++) {
                        Glyph glyph = glyphs[i];
                        if (glyph != null && glyph.getBitmap() != null) {
                            int listId = glyph.getListId();
                            if (listId != 0 && gl2.glIsList(listId))
                                gl2.glCallList(listId);
                            else
                                gl2.glBitmap(glyph.getWidth(), glyph.getHeight(),
                                             0.0F, glyph.getYOrigin(),
                                             glyph.getXAdvance(), 0.0F,
                                             glyph.getBitmap(), 0);
                        }
                    }

                    if (shouldYield(context, 0))
                        break;
                }
            } finally {
                gl2.glMatrixMode(GL2.GL_PROJECTION);
                gl2.glPopMatrix();

                gl2.glMatrixMode(GL2.GL_MODELVIEW);
                gl2.glPopMatrix();

                gl2.glPopAttrib();

                timeSpent = System.currentTimeMillis() - now;
            }
        }
        return timeSpent;
    }

    /**
     * Converts 0–255 channels to 0–1 floats, for example 128 becomes about 0.502; a null colour
     * leaves the current GL colour unchanged.
     */
    void setGLColor(GL gl, Color color, double alpha) {
        if (color != null) {
            float red = color.getRed() / 255.f;
            float green = color.getGreen() / 255.f;
            float blue = color.getBlue() / 255.f;

            GL2 gl2 = gl.getGL2();
            gl2.glColor4f(red, green, blue, (float) alpha);
        }
    }

    /**
     * Created on first use; later calls only update its matrix with the current entity transform.
     * renderStrategy and the display-list passes rebuild it each frame through updateBounds.
     */
    @Override
    public GeometryContext getGeometryContext() {
        if (bounds == null)
            updateBounds();
        else
            bounds.setMatrix(getEntityTransform());

        return bounds;
    }

    /**
     * Builds a new geometry context from the current text style, clip volume, client bounds,
     * entity transform, modelview, projection type and walkthrough flag.
     */
    private void updateBounds() {
        bounds = GeometryContext.create(getPmiTextRenderingStyle(),
            getClipVolume((PAN_CtlRange)null),
        	getClientBounds((Rectangle)null),
            getEntityTransform(),
            getModelViewTransform((HMatrix)null),
            isPerspectiveView(), isWalkthrough2());
    }   
    
    @Override
    public boolean isTextBitmapRendering() {
        return textBitmapRendering;
    }

    /**
     * GL work is handed over only when the option is on, no context is current on this thread,
     * JOGL runs single-threaded and this is not already the OpenGL thread; otherwise callers do
     * the work inline.
     */
    private boolean shouldUseOpenGLThread() {
        return glOneThread &&
               GLContext.getCurrent() == null &&
               Threading.isSingleThreaded() &&
               !Threading.isOpenGLThread();
    }

    /**
     * Loads and associates the provided image data with a texture ID
     *
     * @param gl               an active OpenGL context
     * @param name             the name that the image can be retrieved with
     * @return OpenGL texture ID
     */
    @Override
    public int loadTexture(GL gl, String name) {
        // Loads and uploads the named image; on a missing image or an exception the id stays -1.
        // The id is recorded under the name in either case.
        int textureId = -1;

        try {
            TextureImage imageData = TextureLoader.loadTexture(name);
            if (imageData != null) {
                imageData.uploadTexture(gl, false);
                textureId = imageData.getTextureId();
            }
        } catch (Exception e) {
            Messages.debugMsg("Failed to create texture", e);
        }

        textureIds.put(name, new Integer(textureId));
        return textureId;
    }

    /**
     * Returns 0 for a name never loaded, and -1 for a name whose load failed.
     */
    @Override
    public int getTextureId(String name) {
        Integer texId = (Integer) textureIds.get(name);
        return texId == null ? 0 : texId.intValue();
    }


    @Override
    public int getHighestTextureId() {
        return textureCount;
    }

    @Override
    public void setHighestTextureId(int highestTextureID) {
        textureCount = highestTextureID;
    }

    /**
     * Only ids above 0 are deleted, so unknown names and failed loads leave the table untouched.
     */
    @Override
    public void deleteTexture(GL gl, String name) {
        int texId = getTextureId(name);
        if (texId > 0) {
            textureIds.remove(name);
            gl.getGL2().glDeleteTextures(1, new int[]{texId}, 0);
        }
    }

    @Override
    public CoordinateSystem getActiveCoordinateSystem() {
        return model.getCoordinateSystem().getActiveSystem();
    }

    /**
     * @return whether to align Axis Trihedron and triads with UCS
     */
    @Override
    public boolean isManipulatorAlignedWithUCS() {
        return ((VueModelBase) model).getProfile2().getBoolean("Options",
                                                               "ManipulatorAlignwithUCS",
                                                               false);
    }

    /**
     * Renders every invalid geometry of the entity, and of its descendants when children is set.
     */
    private final boolean renderEntity(GLContext context, VueEntity entity, boolean children) {
        boolean result = false;

        if (entity != null) {
            GeometryEntity geometry = entity.getGeometry();
            // Only geometry whose isValid is false is drawn, creating its renderer first if
            // needed. Entities without geometry draw nothing, but their children are still visited
            // when children is set.
            boolean isNew = geometry != null && !geometry.isValid();

            if (isNew) {
                EntityRenderer renderer = getRenderer(entity);
                //only create renderer if it does not yet exist
                if (renderer == null) {
                    renderer = createRenderer(entity);
                }
                if (renderer != null)
                    result = renderWithRenderer(renderer, context,
                                                getEntityNode(entity), null, false);
            }

            if (children && entity.getChildCount() > 0) {
                VueEntity[] descendants = entity.getChildren();

                for (int i = 0; descendants != null && i < descendants.length; i++)
                    result = renderEntity(context, descendants[i], children) || result;
            }
        }
        return result;
    }

    /**
     * True when the strategy settings ask for display-list optimization and walkthrough is off;
     * false without a strategy manager.
     */
    public boolean needsRedraw() {
        StrategyManager backend = getStrategyManager();
        if (backend != null)
            return backend.getSettings2().isOptimizeDisplayLists() && !isWalkthrough2();
        else
            return false;
    }

    /**
     * Rebuilds the scene display lists, queued on the OpenGL thread without waiting when that
     * thread must be used, and through runQueued so the work is dropped if the model has gone.
     */
    private void updateDisplayListIfNeeded() {
        if (needsRedraw()) {
            GroupUpdateAction updateAction = new GroupUpdateAction();

            if (shouldUseOpenGLThread()) {
                try {
                    Threading.invokeOnOpenGLThread(false, () -> runQueued(updateAction));
                } catch (GLException e) {
                    Messages.error("Error while updating DisplayList!", e);
                }
            } else
                updateAction.run();
        }
    }

    /**
     * Runs an update queued for the GL thread, whose model its page may dispose meanwhile (File >
     * Mockup Remove, Views Default): once disposed, the model has no manager and the update is
     * dropped; while the page disposes it, having stopped its manager first, what the update
     * throws of the entities emptied under it is dropped too.
     */
    private void runQueued(Runnable update) {
        StrategyManager manager = getStrategyManager();
        if (manager != null)
            try {
                update.run();
            } catch (RuntimeException e) {
                if (!manager.isStopped())
                    throw e;
            }
    }

    /**
     * Focus index plus one over the LOD cap plus one, scaled by 1000: a cap of 999 and a focus
     * index of 499 give 500 / 1000 × 1000 = 500.
     */
    private int computeFrameRatio(RenderContext renderContext) {
        StrategyManager backend = getStrategyManager();
        double lodCap = backend.getSettings2().getLodCap();
        double targetCountD = lodCap + 1.;
        double frameCount = (backend.getTree().getFocusIndex() + 1) / targetCountD * 1000.;

        return (int) frameCount;
    }

    /**
     * Looks at the system event queue, without removing anything, for an event of the given id;
     * null when there is none.
     */
    private Object peekEvent2(int eventID) {
        return Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent(eventID);
    }

    /**
     * adjustTime is the expected length of the next step, so a step that would overrun is refused
     * before it starts. After the deadline it yields unless yielding is disabled or printing, and
     * only for dynamic frames or walkthrough frames with a waiting event of the tested id.
     */
    private boolean shouldYield(RenderContext renderContext, long adjustTime) {
        long currTime = System.currentTimeMillis();

        if (currTime + adjustTime >= renderContext.getDeadline())
            return !renderContext.isYieldDisabled() && !renderContext.isPrinting() &&
                   (renderContext.isDynamic() ||
                    (isWalkthrough2()
                     && peekEvent2(801) != null
                    )
                   );

        return false;
    }

    @Override
    public void dispose(GLAutoDrawable glAutoDrawable) {
    }

    @Override
    public void refreshLighting(GL gl) {
        lightingState.refreshLighting(gl);
    }

    private void onFrameEnd(GL gl) {
    }

    /**
     * The previous matrix is passed as the result, so the transform is written into the same
     * object when one exists.
     */
    private void applyEntityTransform(VueEntity entity) {
        entityTransform = entity.getEntityTransform().getCompleteTransform(entityTransform);
    }

    /**
     * Returns null when the model has no global colours or the index is out of range.
     */
    @Override
    public Color getGlobalColor(int index) {
        Color[] colors = (Color[]) model.getEntityAttributes()
                .getPartAttribute(VueModelAttributes.ATTRIB_GLOBAL_COLORS);
        if (colors != null && index < colors.length && index >= 0)
            return colors[index];
        return null;
    }
    
    /**
     * One side of a renderer's screen depth range for the transparent sort: front entries carry
     * the minimum Z, back entries the maximum Z.
     */
    private class DepthSortEntry implements Compatible {

        private EntityRenderer renderer;
        private double depth;
        private boolean backFace;

        DepthSortEntry(EntityRenderer renderer, boolean backFace, double depth) {
            this.renderer = renderer;
            this.backFace = backFace;
            this.depth = depth;
        }

        @Override
        public boolean isCompatibleWith(Compatible other) {
            DepthSortEntry dse = (DepthSortEntry) other;
            if (backFace) {
                // back facing, test against front
                return dse.backFace && dse.depth <= depth;
            } else {
                // front facing, test against back
                return dse.backFace || dse.depth <= depth;
            }
        }
    }
    
    private class DestroyAction implements Runnable {

        @Override
        public void run() {
            // Uses the canvas context directly when it is current on this thread, otherwise makes
            // it current and releases it afterwards; with no context or when it cannot be made
            // current, nothing is destroyed.
            GLContext ctx = getContext(canvas);
            if (ctx == null) {
                Messages.debugMsg("DestroyAction: GLContext is null!");
                return;
            }

            if (ctx == GLContext.getCurrent())
                destroyInContext(ctx);
            else if (makeContextCurrent(ctx) != GLContext.CONTEXT_NOT_CURRENT)
                try {
                    destroyInContext(ctx);
                } finally {
                    ctx.release();
                }
        }
    }

    /**
     * Rebuilds one node's renderer output in the canvas context. It may run later on the OpenGL
     * thread, so the renderer is looked up again when it runs.
     */
    class UpdateAction implements Runnable {

        private ViewNode node;
        private Object argument;
        private boolean propagate;
        private boolean clearWD;

        UpdateAction(ViewNode node, Object argument, boolean propagate, boolean clearWD) {
            this.node = node;
            this.argument = argument;
            this.propagate = propagate;
            this.clearWD = clearWD;
        }

        @Override
        public void run() {
            // clearWD drops the renderer so the one made next starts without its old state.
            if (clearWD)
                removeRenderer(node.getEntity());
            // a GL init after the action was queued (the view shown anew) made the renderers again,
            // those of the geometry alone
            if (getRenderer(node.getEntity()) == null)
                createRenderer(node.getEntity());

            GLContext ctx = getContext(canvas);
            if (ctx == null) {
                Messages.debugMsg("UpdateAction: GLContext is null!");
                return;
            }
            // The context is made current only when it is not current on this thread already, and
            // released only in that case.
            if (ctx == GLContext.getCurrent())
                renderWithRenderer(getRenderer(node.getEntity()), ctx,
                                   node, argument, propagate);
            else if (makeContextCurrent(ctx) != GLContext.CONTEXT_NOT_CURRENT)
                try {
                    renderWithRenderer(getRenderer(node.getEntity()), ctx,
                                       node, argument, propagate);
                } finally {
                    ctx.release();
                }
        }
    }

    /**
     * Filters view nodes for the compare view states by pass mode and by a bit mask over compare
     * types. Its pass mode is changed between the stencil outline passes, so one instance serves
     * each pass in turn.
     */
    class CompareStateFilter implements NodePredicate {

        private int passMode;
        private int filterMask;
        
        CompareStateFilter(int passMode, int filterMask) {
            this.passMode = passMode;
            this.filterMask = filterMask;
        }

        public void setPassMode(int passMode) {
            this.passMode = passMode;
        }
        
        public int getPassMode() {
            return passMode;
        }
        
        public void setFilterMask(int filterMask) {
            this.filterMask = filterMask;
        }
        
        @Override
        public boolean accepts(ViewNode node) {
            // Entity id 0 is always accepted; entries of type 5 or 6 and entities without a
            // compare state are rejected.
            int entityID = node.getEntity().getID();
            if (entityID == 0)
                return true;

            //ignore assembly entries
            if (isAssemblyEntry(node))
                return false;

            CompareState state = getEntryCompareState(node);
            if (state == null)
                return false;
            
            int type = state.getState();
            
            //first and second pass filtering
            switch (passMode) {
                // Pass 1 rejects the second entity of a pair and pass 2 the first. Pass 3 rejects
                // the second entity only when the type is 1, so both sides of other types are
                // shown.
                case 1:
                    if (state.getSecondEntityID() == entityID)
                        return false;
                    break;
                case 2:
                    if (state.getFirstEntityID() == entityID)
                        return false;
                    break;
                case 3:
                    if (type == 1 && state.getSecondEntityID() == entityID)
                        return false;
                    break;
                default: break;
            }
            
            // A type-1 node is treated as type 2 when an ancestor has state 2, or an ancestor with
            // state 4 whose counterpart entity has a different complete transform.
            if (type == 1) {
                VueEntity entity = node.getEntity().getParent();
                VueModel model = getOwningModel(entity);

                for (; entity != null; entity = entity.getParent()) {
                    CompareState comparison = getCompareState(entity);
                    if (comparison != null) {
                        if (comparison.getState() == 2) {
                            type = 2;
                            break;
                        } else if (comparison.getState() == 4) {
                            // The counterpart is the other id of the ancestor's pair, looked up in
                            // the owning model; a missing counterpart leaves the type unchanged.
                            int part = entity.getID() == comparison.getFirstEntityID() ?
                                        comparison.getSecondEntityID() :
                                        comparison.getFirstEntityID();
                            VueEntity counterpart = model.getEntity(part);
                            if (counterpart != null) {
                                HMatrix entityMatrix = entity.getEntityTransform().getCompleteTransform(null);
                                HMatrix counterpartMatrix = counterpart.getEntityTransform().getCompleteTransform(null);
                                if (!entityMatrix.equals(counterpartMatrix)) {
                                    type = 2;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Mask 0 accepts every type; otherwise the type must share a bit with the mask: type 4
            // passes mask 6 (6 & 4 = 4) and fails mask 25 (25 & 4 = 0).
            return filterMask == 0 || (filterMask & type) != 0;
        }
    }

    /**
     * Refreshes one entity's silhouette in the canvas context; it may run later on the OpenGL
     * thread.
     */
    class SilhouetteAction implements Runnable {

            private VueEntity entity;

            SilhouetteAction(VueEntity entity) {
                this.entity = entity;
            }

            @Override
            public void run() {
                GLContext context = getContext(canvas);
                if (context == null) {
                    Messages.debugMsg("UpdateSilhouetteAction: GLContext is null!");
                    return;
                }

                // The context is released only if this action made it current.
                boolean lockRelease = false;
                if (context != GLContext.getCurrent()) {
                    if (makeContextCurrent(context) == GLContext.CONTEXT_NOT_CURRENT) {
                        return;
                    } else {
                        lockRelease = true;
                    }
                }

                try {
                    computeViewDirection(context);
                    // The view direction is computed first, since the silhouette drawing reads it
                    // through this draw context; any error, including a missing renderer, is only
                    // logged.
                    getRenderer(entity).drawPoint(context.getGL(), entity, ModelGLRenderer.this);
                } catch (Throwable e) {
                    Messages.debugMsg(50, "OGLDR.updateSilhouetteDisplayList: error in loadSilhouetteDL " + entity, e);
                } finally {
                    if (lockRelease) {
                        context.release();
                    }
                }
            }
        }

    /**
     * Holds the two depth readbacks and the stencil mask for the stencil outline, one entry per
     * pixel, reused while the size stays the same.
     */
    private class ReadbackBuffers {
        
        int width = -1;
        int height = -1;
        FloatBuffer firstDepth = null;
        FloatBuffer secondDepth = null;
        ByteBuffer stencilMask = null;
        
        /**
         * A new size allocates all three buffers for width × height entries, for example 800 × 600
         * gives 480000; the same size only rewinds them to position 0.
         */
        void resize(int width, int height) {
            
            //test size
            if (this.width != width || this.height != height) {
                
                //update size
                this.width = width;
                this.height = height;
                
                //create buffers
                int size = this.width*this.height;
	            firstDepth = FloatBuffer.allocate(size);
	            secondDepth = FloatBuffer.allocate(size);
                // The stencil mask is a direct buffer, the form glDrawPixels reads from here.
                stencilMask = ByteBuffer.allocateDirect(size);
            } else {
                
                //clear buffers in preparation for reads/writes
                firstDepth.rewind();
                secondDepth.rewind();
                stencilMask.rewind();
            }
        }
    }
    
    /**
     * Rebuilds all scene display lists in the canvas context, making it current only when it is
     * not current on this thread.
     */
    class GroupUpdateAction implements Runnable {

        @Override
        public void run() {
            GLContext ctx = getContext(canvas);
            if (ctx == null) {
                Messages.debugMsg("GroupUpdateAction: GLContext is null!");
                return;
            }

            if (ctx == GLContext.getCurrent())
                displayLists.initialize(ctx);
            else if (makeContextCurrent(ctx) != GLContext.CONTEXT_NOT_CURRENT)
                try {
                    displayLists.initialize(ctx);
                } finally {
                    ctx.release();
                }
        }
    }

    /**
     * Keeps whole-scene display lists: facets, remaining opaque content, PMI, highlights and
     * transparent content. state is set to 1 after a build, 0 or -1 by events, and -1 on release;
     * lists are drawn whenever state is at least 0.
     */
    class DisplayListManager {

        // -1: not usable, 0: usable but to be reset, 1: built
        private int state = -1;
        /**
         * GL list ids, 0 when absent; callList and its variants skip 0.
         */
        private int facetList = 0;
        private int opaqueList = 0;
        private int transparentList = 0;
        private int pmiList = 0;
        private int highlightList = 0;
        /**
         * Milliseconds the matching list took on its last call, -1 until measured; passed as
         * adjustTime so a list that would overrun the remaining time is skipped.
         */
        private int facetTimeMs = -1;
        private int opaqueTimeMs = -1;
        private int transparentTimeMs = -1;
        private int pmiTimeMs = -1;
        private int highlightTimeMs = -1;
        private int totalTimeMs = -1;
        /**
         * Set while building the facet lists to record which other lists are worth building; all
         * are cleared on release.
         */
        private boolean hasTransparent = false;
        private boolean hasSilhouette = false;
        private boolean hasPmi = false;
        private boolean hasAssembly = false;
        private boolean hasHighlight = false;

        /**
         * Only dynamic display modes 0 and 1 use the lists; otherwise, or when none exist, it
         * returns false and the caller walks the view tree. Lists are called in a fixed order:
         * facets, opaque, PMI, highlights, text, transparent, outlines, then section plane, labels
         * and axes.
         */
        private boolean renderDisplayLists(RenderContext renderContext) {
            int mode = getDynamicDisplayMode();
            if (mode != 0 && mode != 1)
                return false;

            boolean didRender = false;

            if (hasLists()) {
                long frameStart = System.currentTimeMillis();
                // Same budget as renderStrategy: a preferred rate of 9 gives 100 ms from the start
                // of this call.
                int timeLimit = 1000 / (getStrategyManager().getSettings2().getPreferredFrameRate() + 1);
                renderContext.setDeadline(frameStart + timeLimit);

                GL gl = renderContext.getGL();
                GL2 gl2 = gl.getGL2();
                long start;

                // The facet list is always called, whatever time is left.
                if (facetList != 0) {
                    start = System.currentTimeMillis();
                    callLinesList(gl, facetList);
                    facetTimeMs = (int) (System.currentTimeMillis() - start);
                }

                // The opaque list is skipped when its last duration would pass the deadline: with
                // 30 ms left and a last time of 40 ms it is skipped, if yielding applies to this
                // frame.
                if (opaqueList != 0 && !shouldYield(renderContext, opaqueTimeMs)) {
                    start = System.currentTimeMillis();
                    callLinesList(gl, opaqueList);
                    opaqueTimeMs = (int) (System.currentTimeMillis() - start);
                }

                gl2.glDisable(GL2.GL_TEXTURE_2D);

                // PMI content is left out during dynamic frames in display mode 5, matching
                // renderStrategy.
                boolean renderPmi = !(getDynamicDisplayMode() == 5 && renderContext.isDynamic());

                if (renderPmi && !shouldYield(renderContext, pmiTimeMs)) {
                    start = System.currentTimeMillis();
                    callList(gl, pmiList);
                    pmiTimeMs = (int) (System.currentTimeMillis() - start);
                }

                // Selection boxes and the highlight list are drawn only when no mouse action is
                // active.
                if (!isMouseActionActivated()) {
                    if (!shouldYield(renderContext, 0))
                        highlightSelection(renderContext);

                    if (!shouldYield(renderContext, highlightTimeMs)) {
                        start = System.currentTimeMillis();
                        callList(gl, highlightList);
                        highlightTimeMs = (int) (System.currentTimeMillis() - start);
                    }
                }

                // Entries of type 5 or 6 with closed section geometry are not compiled into the
                // PMI list and are drawn here each frame instead.
                if (renderPmi)
                    renderTextEntities(renderContext);
                        
                if (!shouldYield(renderContext, transparentTimeMs)) {
                    start = System.currentTimeMillis();
                    callBlendedList(gl, transparentList);
                    transparentTimeMs = (int) (System.currentTimeMillis() - start);
                }
            	
	            if(renderPmi)
	            	renderDepthOutlines(renderContext);

                // Silhouettes are drawn fresh every frame rather than from a list.
                renderOutlinesPass(renderContext);
                
                sectionState.renderPlane(gl);

                if (!shouldYield(renderContext, 0))
                    onPostRender();

                renderLabels(renderContext);

                // The axes are drawn without a printing check; renderScene never uses these lists
                // while printing.
                if (model.getSettings().getOptionShowAxes())
                    axesRenderer.render(gl, model, getViewMatrix(), getClientRect(null));

                didRender = true;
                totalTimeMs = (int) (System.currentTimeMillis() - frameStart);
            }

            return didRender;
        }

        private void highlightSelection(RenderContext renderContext) {
            VueEntity[] selected = model.getSelector().get();
            for (int i = 0; selected != null && i < selected.length; i++) {
                EntityRenderer renderer = getRenderer(selected[i]);
                if (renderer != null)
                    renderer.drawBoundingBox(renderContext, true);
            }
        }

        private void callList(GL gl, int listId) {
            GL2 gl2 = gl.getGL2();
            if (listId != 0 && gl2.glIsList(listId))
                gl2.glCallList(listId);
        }

        /**
         * Fill mode is set before calling the list, so facets draw filled whatever polygon mode
         * was left by earlier drawing.
         */
        private void callLinesList(GL gl, int listId) {
            GL2 gl2 = gl.getGL2();
            if (listId != 0 && gl2.glIsList(listId)) {
                gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
                gl2.glCallList(listId);
            }
        }

        /**
         * Blending is on only for this list; blending is then switched off and depth writes on
         * again even if the call throws.
         */
        private void callBlendedList(GL gl, int listId) {
            GL2 gl2 = gl.getGL2();
            if (listId != 0 && gl2.glIsList(listId)) {
                gl2.glEnable(GL2.GL_BLEND);
                gl2.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
                try {
                    gl2.glCallList(listId);
                } finally {
                    gl2.glDisable(GL2.GL_BLEND);
                    gl2.glDepthMask(true);
                }
            }
        }

        /**
         * Both lists share one iterator: the facet list stops at the time or count limit and the
         * opaque list takes the rest with no limit. For example, a LOD cap of 9999 and a preferred
         * rate of 9 give a count limit of 10000 / 10 = 1000 and a time limit of 100 ms.
         */
        private void buildDisplayLists(RenderContext renderContext) {
            double targetCount = getStrategyManager().getSettings2().getLodCap() + 1;
            int frameDivisor = getStrategyManager().getSettings2().getPreferredFrameRate() + 1;
            int countLimit = (int) (targetCount / frameDivisor);
            int timeLimit = 1000 / frameDivisor;

            ViewNode root = null;
            NodePredicate predicate = null;

            int iteratorMode = 2;
            ViewTreeIterator iterator =
                getStrategyManager().getTree().iterator(predicate, root, iteratorMode);
            facetList = buildFacetList(renderContext, iterator, timeLimit, countLimit);
            opaqueList = buildFacetList(renderContext, iterator, -1, -1);
        }

        /**
         * Compiles the iterator's remaining nodes into a new list until a limit is passed, or
         * until the end when both limits are -1. Returns 0 when the iterator is already exhausted
         * or GL gives no list.
         */
        private int buildFacetList(RenderContext renderContext, ViewTreeIterator iterator, int timeLimit, int countLimit) {
            if (!iterator.hasNext())
                return 0;

            long now = System.currentTimeMillis();
            GL gl = renderContext.getContext().getGL();
            GL2 gl2 = gl.getGL2();

            int result = gl2.glGenLists(1);
            if (!gl2.glIsList(result))
                return 0;

            int count = 0;
            double query = getStrategyManager().getSettings2().getLowPriority();

            gl2.glNewList(result, GL2.GL_COMPILE);
            try {
                while (iterator.hasNext()) {
                    ViewNode node = iterator.next();

                    if (node.isHidden())
                        continue;

                    // Entries of type 5 or 6 are left for the PMI list, and render-mode-8
                    // renderers for the outline pass; they only set flags here.
                    if (isAssemblyEntry(node)) {
                        hasPmi = true;
                        hasAssembly = true;
                        continue;
                    }

                    VueEntity entity = node.getEntity();
                    EntityRenderer renderer = getRenderer(entity);
                    if (renderer == null)
                        continue;

                    hasHighlight = hasHighlight || renderer.hasCachedLists();

                    if (renderer.isTransparent())
                        hasTransparent = true;
                    if (renderer.getRenderMode() == 8) {
                        hasSilhouette = true;
                        continue;
                    }

                    // Nodes below the low-priority area become centre points, size 1 under area 4
                    // and size 2 otherwise, counted by their size.
                    if (node.getProjectedArea() < query) {
                        Color implied = findEntityColor(entity, true);
                        int size = node.getProjectedArea() < 4 ? 1 : 2;
                        renderer.drawCenterPoint(renderContext, implied, size);
                        count += size;
                        iterator.reset();
                    } else {
                        renderer.setCacheIndex(node.getTargetLevel());
                        renderer.render(renderContext);
                        count += node.getLodLevel();
                    }

                    // The check follows the draw, so the node that crosses a limit is already in
                    // the list.
                    if ((timeLimit > 0 && timeLimit < (System.currentTimeMillis() - now)) ||
                        (countLimit > 0 && countLimit < count))
                        break;
                }
            } catch (Exception e) {
                // An exception ends compiling early, but glEndList still runs and the list id is
                // returned with whatever was compiled before it.
                Messages.error("Error while creating facet GDL", e);
            } finally {
                gl2.glEndList();
            }

            return result;
        }

        /**
         * Compiles transparent renderers into one list; returns 0 when none were seen during the
         * facet build, when GL gives no list, or when no node was added.
         */
        private int buildTransparentList(RenderContext renderContext) {
            if (!hasTransparent)
                return 0;

            renderContext.setSelectionStyle(true);

            GL gl = renderContext.getContext().getGL();
            GL2 gl2 = gl.getGL2();

            int result = gl2.glGenLists(1);
            if (!gl2.glIsList(result))
                return 0;

            boolean empty = true;
            List depthList = new ArrayList();
            PAN_CtlRange range = new PAN_CtlRange();
            double query = getStrategyManager().getSettings2().getLowPriority();
            ViewTreeIterator iterator = getStrategyManager().getTree().iterator();
            gl2.glNewList(result, GL2.GL_COMPILE);
            try {

                while (iterator.hasNext()) {
                    ViewNode node = iterator.next();

                    if (node.isHidden() || isAssemblyEntry(node))
                        continue;

                    VueEntity entity = node.getEntity();
                    EntityRenderer renderer = getRenderer(entity);
                    if (renderer == null)
                        continue;
                    boolean transparent = renderer.isTransparent();
                    if (!transparent)
                        continue;

                    if (renderer.getRenderMode() == 8)
                        continue;
                    else if (node.getProjectedArea() < query) {
                        Color implied = findEntityColor(entity, true);
                        renderer.drawCenterPoint(renderContext, implied, node.getProjectedArea() < 4 ? 1 : 2);
                        iterator.reset();
                    } else {
                        // Dynamic frames draw transparent content in tree order; otherwise front
                        // and back entries are collected for depth sorting.
                        if (renderContext.isDynamic())
                            renderer.render(renderContext);
                        else {
                        	//add transparent content for depth ordering
                        	node.getScreenRange(range);
                        	depthList.add(new DepthSortEntry(renderer, false,
                                range.getMinZ()));
                        	depthList.add(new DepthSortEntry(renderer, true,
                                range.getMaxZ()));
                        }
                    }
                    empty = false;
                }
                
                //render transparent content in depth order
                if(depthList != null && depthList.size() > 0)
                	renderTransparentSorted(renderContext, depthList);
                
            } catch (Exception e) {
                Messages.error("Error while creating transparent GDL", e);
            } finally {
                gl2.glEndList();
            }

            // A list with nothing in it is deleted and 0 returned, so hasLists does not count it.
            if (empty) {
                gl2.glDeleteLists(result, 1);
                result = 0;
            }

            return result;
        }

        /**
         * Compiles entries of type 5 or 6 without closed section geometry; those with it are drawn
         * per frame by renderTextEntities. Returns 0 when no such entries were seen.
         */
        private int buildPmiList(RenderContext renderContext) {
            if (!hasPmi)
                return 0;

            GL gl = renderContext.getContext().getGL();
            GL2 gl2 = gl.getGL2();

            int result = gl2.glGenLists(1);
            if (!gl2.glIsList(result))
                return 0;

            double query = getStrategyManager().getSettings2().getLowPriority();

            ViewTreeIterator iterator = getStrategyManager().getTree().iterator();
            gl2.glNewList(result, GL2.GL_COMPILE);
            try {

                while (iterator.hasNext()) {
                    ViewNode node = iterator.next();

                    if (node.isHidden() || !isAssemblyEntry(node) || hasSectionGeometry(node))
                        continue;

                    VueEntity entity = node.getEntity();
                    EntityRenderer renderer = getRenderer(entity);
                    if (renderer == null)
                        continue;

                    if (node.getProjectedArea() < query) {
                        Color implied = findEntityColor(entity, true);
                        renderer.drawCenterPoint(renderContext, implied, node.getProjectedArea() < 4 ? 1 : 2);
                        iterator.reset();
                    } else
                        renderer.render(renderContext);
                }

            } catch (Exception e) {
                Messages.error("Error while creating pmis GDL", e);
            } finally {
                gl2.glEndList();
            }

            return result;
        }

        /**
         * Compiles the cached lists of renderers that have them, each between its renderer's
         * matrix setup and teardown; nodes below the low-priority area are skipped.
         */
        private int buildHighlightList(RenderContext renderContext) {
            if (!hasHighlight)
                return 0;

            GL gl = renderContext.getContext().getGL();
            GL2 gl2 = gl.getGL2();

            int result = gl2.glGenLists(1);
            if (!gl2.glIsList(result))
                return 0;

            double query = getStrategyManager().getSettings2().getLowPriority();

            ViewTreeIterator iterator = getStrategyManager().getTree().iterator();
            gl2.glNewList(result, GL2.GL_COMPILE);
            try {

                while (iterator.hasNext()) {
                    ViewNode node = iterator.next();
                    //skip based on area of entity
                    if (node.getProjectedArea() < query)
                        continue;

                    VueEntity entity = node.getEntity();
                    EntityRenderer renderer = getRenderer(entity);
                    if (renderer != null) {
                        if (renderer.hasCachedLists()) {
                            renderer.setupMatrix(renderContext);
                            try {
                                renderer.drawCachedLists(renderContext);
                            } finally {
                                renderer.teardownMatrix(renderContext);
                            }
                        }
                    }

                }

            } catch (Exception e) {
                Messages.error("Error while creating highlights GDL", e);
            } finally {
                gl2.glEndList();
            }

            return result;
        }

        /**
         * Deletes every scene list in GL, zeroes the ids, resets timings to -1, clears the content
         * flags and sets state -1, so hasLists is false until the next build.
         */
        private void releaseLists(GL gl) {
            GL2 gl2 = gl.getGL2();

            state = -1;
            totalTimeMs = -1;
            facetTimeMs = -1;
            opaqueTimeMs = -1;
            transparentTimeMs = -1;
            pmiTimeMs = -1;
            highlightTimeMs = -1;
            deleteDisplayList(gl, facetList);
            facetList = 0;
            deleteDisplayList(gl, opaqueList);
            opaqueList = 0;
            deleteDisplayList(gl, transparentList);
            transparentList = 0;
            deleteDisplayList(gl, pmiList);
            pmiList = 0;
            deleteDisplayList(gl, highlightList);
            highlightList = 0;
            hasTransparent = false;
            hasSilhouette = false;
            hasPmi = false;
            hasAssembly = false;
            hasHighlight = false;
        }

        /**
         * Needs the context current. The old lists are released first; the build uses display-list
         * mode and an unlimited deadline so nothing yields. The facet build runs first because it
         * sets the flags the PMI, highlight and transparent builds check.
         */
        private void initialize(GLContext ctx) {
            releaseLists(ctx.getGL());

            RenderContext rc = new RenderContext(ctx, ModelGLRenderer.this,
                                                 displayListCache, new RenderOptions());
            rc.setDisplayListMode(true);
            rc.setDeadline(Long.MAX_VALUE);

            buildDisplayLists(rc); // facets
            pmiList = buildPmiList(rc);
            highlightList = buildHighlightList(rc);
            transparentList = buildTransparentList(rc);

            state = 1;
        }

        /**
         * True when state is at least 0 and a facet, opaque, transparent or PMI list exists; a
         * highlight list alone does not count.
         */
        private boolean hasLists() {
            return state >= 0 &&
                   (facetList != 0 || opaqueList != 0 ||
                    transparentList != 0 || pmiList != 0);
        }

        /**
         * A request for 0 without an active mouse action becomes -1: during a mouse action stale
         * lists keep drawing, otherwise they stop being used.
         */
        private void setState(int newState) {
            if (newState == 0 && !isMouseActionActivated()) {
                newState = -1;
            }
            state = newState;
        }

        /**
         * Draws entries of type 5 or 6 that have closed section geometry, each after setting its
         * entity transform, stopping when time runs out. The cast holds because createRenderer
         * makes PmiRenderers for those types.
         */
        private void renderTextEntities(RenderContext renderContext) {
            ViewTree tree = getStrategyManager().getTree();
            ViewNode root = tree.getRoot();
            ViewTreeIterator iterator = tree.iterator(ViewTree.closedFilter,
                                                      root, false);
            renderContext.getContext().getGL();
            renderContext.setSelectionStyle(false);
            updateBounds();
            while (iterator.hasNext()) {
                ViewNode node = iterator.next();

                if (node.isHidden() || !isAssemblyEntry(node) || !hasSectionGeometry(node))
                    continue;

                VueEntity entity = node.getEntity();
                PmiRenderer pmi = (PmiRenderer) getRenderer(entity);

                if (pmi == null)
                    continue;
                applyEntityTransform(entity);
                pmi.render(renderContext);

                if (shouldYield(renderContext, 0))
                    break;
            }
        }
        
        /**
         * Draws layered or above-model PMI renderers with depth testing off so they appear over
         * the model; small, hidden or geometry-less nodes are skipped. Attribute state is restored
         * in finally.
         */
        private void renderDepthOutlines(RenderContext rc) {
        	double query = getStrategyManager().getSettings2().getLowPriority();

            ViewTree tree = getStrategyManager().getTree();
            ViewTreeIterator iterator = tree.iterator(ViewTree.closedFilter,
                                                      tree.getRoot(), false);
            
            rc.setSelectionStyle(true);
            updateBounds();

            GL2 gl2 = rc.getContext().getGL().getGL2();

            gl2.glPushAttrib(3414);

            gl2.glDisable(GL2.GL_DEPTH_TEST);
            
            try {
            	
	            while (iterator.hasNext()) {
	                ViewNode node = iterator.next();
	
	                if (node.isHidden() || !isAssemblyEntry(node))
	                    continue;
	
	                if (node.getProjectedArea() < query)
	                    continue;
	                
	                VueEntity entity = node.getEntity();
	                PmiRenderer pmi = (PmiRenderer) getRenderer(entity);
	
	                if (pmi == null)
	                    continue;
	                
	                GeomShape geom = (GeomShape)node.getGeometry();
	                if(geom == null)
	                	continue;
	                
	                if(pmi.isLayered() || pmi.isRenderedAboveModel()) {
		                applyEntityTransform(entity);
		                pmi.render(rc);
		
		                if (shouldYield(rc, 0))
		                    break;
	                }
	            }
            } finally {
        		gl2.glPopAttrib();
            }
        }

        /**
         * Same two-pass scheme as renderDepthPrepass, applied to the render-mode-8 renderers found
         * in the view tree: a depth-only pass with polygon offset, then a colour pass.
         */
        private void renderOutlinesPass(RenderContext renderContext) {
            ViewTree tree = getStrategyManager().getTree();
            GL2 gl2 = renderContext.getGL().getGL2();

            // remove color
            gl2.glColorMask(false, false, false, false);

            // enable depth buffer
            gl2.glEnable(GL2.GL_DEPTH_TEST);
            gl2.glDepthFunc(GL2.GL_LEQUAL);

            // begin Depth Pre-pass
            gl2.glPushAttrib(72);
            gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
            gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
            gl2.glPolygonOffset(1.f, 1.f);

            gl2.glDisable(GL2.GL_LIGHTING);
            gl2.glShadeModel(GL2.GL_FLAT);

            renderContext.setSelectionStyle(true);

            ViewTreeIterator iterator = tree.iterator(ViewTree.closedFilter);
            renderSilhouettes(renderContext, iterator);

            // end Depth Pre-pass
            gl2.glPopAttrib();

            // resume rendering for color
            gl2.glColorMask(true, true, true, true);
            renderContext.setSelectionStyle(false);

            iterator = tree.iterator(ViewTree.closedFilter);

            renderSilhouettes(renderContext, iterator);
        }

        /**
         * Draws render-mode-8 renderers of visible nodes not of type 5 or 6 and not below the
         * low-priority area; returns as soon as time runs out.
         */
        private void renderSilhouettes(RenderContext renderContext, ViewTreeIterator iterator) {
            double query = getStrategyManager().getSettings2().getLowPriority();
            VueEntity entity;
            EntityRenderer renderer;

            while (iterator.hasNext()) {
                ViewNode node = iterator.next();

                if (node.isHidden())
                    continue;

                if (node.getProjectedArea() < query)
                    continue;

                if (isAssemblyEntry(node))
                    continue;

                entity = node.getEntity();

                renderer = getRenderer(entity);
                if (renderer != null &&
                    renderer.getRenderMode() == 8) {
                    renderer.render(renderContext);
                    if (shouldYield(renderContext, 0))
                        return;
                }
            }
        }
    }
}
