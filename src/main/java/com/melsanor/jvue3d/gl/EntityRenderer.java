package com.melsanor.jvue3d.gl;

import com.melsanor.core.CompareState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.CompositeGeometry;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeomTransformable;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.PmiMarkupGeometry;
import com.melsanor.geom3d.mesh.TriangleMesh;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.geom3d.TriangleStrip;
import com.melsanor.geom3d.mesh.MeshGeometry;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.StartOverride;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * A class representing a renderer for a VueEntity.
 */
class EntityRenderer {

  /**
   * full opacity value
   */
  private static final float OPAQUE_ALPHA = 1.0F;

  // compare view colors: entities of the first model only (state 8), of the second model only
  // (state 16), and all others
  private static final Color PRIMARY_COMPARE_COLOR = Color.red;

  private static final Color SECONDARY_COMPARE_COLOR = Color.green;

  private static final Color DEFAULT_COMPARE_COLOR = Color.lightGray;

  /**
   * pass index for the faces
   */
  static final short FACE_PASS = 0;

  /**
   * pass index for the edges
   */
  static final short EDGE_PASS = 1;

  /**
   * pass index for the outline
   */
  static final short OUTLINE_PASS = 2;

  /**
   * A constant with the resource name of the metal environment texture map
   * used for section geometry.
   */
  private final static String METAL_ENVMAP_PATH = "/com/melsanor/vueframe/images/3d/metal_envmap.png";

  /**
   * a pass mask selecting no pass.
   */
  protected static final int NO_PASS_MASK = 0;

  /**
   * the cache keys registered by this instance.
   */
  private final List pendingListKeys;
  
  /**
   * a key into the render state object.
   */
  private final CacheKey cacheKey;
  
  /**
   * cached overlays for the entity itself.
   */
  private final HighlightFaceter shadedCache;

  /**
   * cached overlays for the section edges.
   */
  private final HighlightFaceter edgeCache;

  /**
   * cached overlays for the shaded section.
   */
  private final HighlightFaceter lineCache;

  /**
   * the display list holding section edges
   */
  private int sectionEdgeList = 0;

  /**
   * the display list holding shaded sections
   */
  private int shadedSectionList = 0;

  /**
   * the display list holding the silhouette edges seen from the view point.
   */
  private int pointList = 0;

  /**
   * arcs collected from the markup edges, drawn separately.
   */
  private List arcs = null;
  
  /**
   * a cached center point.
   */
  private PAN_CtlPoint center = null;

  /**
   * the renderer entity
   */
  private VueEntity entity;

  /**
   * a cached fallback color
   */
  private Color fallbackColor = null;

  /**
   * the last render flags read from the geometry curve
   */
  private int lastGeometryFlags = -1;

  /**
   * the related entity holding the section edges
   */
  private VueEntity sectionEdges = null;

  /**
   * the related entity holding the shaded section geometry
   */
  private VueEntity shadedSection = null;

  /**
   * true if the geometry is a composite of primitives
   */
  private final boolean curved;

  /**
   * default constructor.
   * 
   * @param entity The wrapped entity.
   * @param state a render state instance
   */
  EntityRenderer(VueEntity entity, RenderState state) {
    this.entity = entity;

    GeometryEntity geomEntity = entity.getGeometry();
    if (geomEntity != null) {
      curved = (geomEntity instanceof CompositeGeometry);
      // Entities without geometry keep every cache field null. hasCacheKey guards all the methods
      // that use them.
      pendingListKeys = new ArrayList(5);
      
      // compute the id
      Color attrib = getFallbackColorValue();
      // A missing color gives the id -1. Unless getFallbackColorValue is overridden, fallbackColor
      // is still null at this point, because it is assigned only in renderWithRenderer.
      int id = (attrib == null ? -1 : attrib.getRGB());
      cacheKey = new CacheKey(geomEntity.getId(), id);
      shadedCache = new HighlightFaceter();
      edgeCache = new HighlightFaceter();
      lineCache = new HighlightFaceter();
    } else {
      curved = false;
      pendingListKeys = null;
      cacheKey = null;
      shadedCache = null;
      edgeCache = null;
      lineCache = null;
    }
  }

  /**
   * Indicates if a key has been created or not. A key is needed for the caching
   * mechanism used in this class.
   * 
   * @return true A key has been created.
   */
  private boolean hasCacheKey() {
    return (cacheKey != null);
  }

  /**
   * Renders the entity with its transform applied.
   * 
   * @param context The display context.
   * @return boolean the result of drawWithSectioning, false without a cache key.
   */
  protected boolean render(RenderContext context) {
    if (!hasCacheKey()) {
      // An entity without geometry has no cache key and is drawn only as its bounding box.
      drawBoundingBox(context, true);
      return false;
    }
    setupMatrix(context);
    boolean aborted = false;
    try {
      aborted = drawWithSectioning(context);
    } finally {
      teardownMatrix(context);
    }
    return aborted;
  }

  /**
   * Draws the entity and, when sectioning is enabled, the section edges and
   * the shaded section geometry.
   * 
   * @param context The display context.
   * @return boolean true if the shading was left for a later pass.
   */
  protected boolean drawWithSectioning(RenderContext context) {
    if (!hasCacheKey()) {
      return false;
    }
    SectioningOptions options = getSectioningOptions();
    
    boolean isSectioned = (options != null && options.isEnabled());
    boolean showFront = (!isSectioned || options.getOptionShowFront());
    boolean showBack = (!isSectioned || options.getOptionShowBack());
    boolean hasColor = context.isOpaquePass();

    boolean aborted = false;
    if (showFront || showBack) {
      aborted = drawRenderMode(context, getRenderMode());
      // The bounding box and overlays are drawn only in a pass that is neither opaque, transparent
      // nor highlight.
      if (!hasColor && !context.isTransparentPass() && !context.isHighlightPass()) {
        drawCachedLists(context);
      }
    }

    // Section geometry is drawn only outside the opaque pass.
    if (isSectioned && !hasColor) {
      GL2 gl = context.getGL().getGL2();
      // The clip plane is turned off so the section edges and the shaded section, which lie on the
      // plane, are not clipped. It is turned back on for the rest of the entity.
      gl.glDisable(GL2.GL_CLIP_PLANE0);
      if (options.getOptionShowEdges()) {
        drawSectionEdges(context);
      }
      if (options.getOptionShowShadedSection()) {
        drawShadedSection(context);
      }
      gl.glEnable(GL2.GL_CLIP_PLANE0);
    }
    return aborted;
  }

  /**
   * determines the color to be used to shade the current geometry.
   * 
   * @param context a drawing context
   * @return Color a color
   */
  private Color resolveColor(RenderContext context) {
    Color color = getHighlightColor();
    if (color == null) {
      color = context.getColor();
    }
    // The compare state color is used only in view state 3, and only when no highlight or context
    // color applies.
    if (color == null && context.getView() != null && context.getView().getViewState() == 3) {
      CompareState cs = getCompareState(entity);
      if (cs != null) {
        color = getStateColor(cs.getState());
      }
    }
    if (color == null) {
      color = getAttributeColor();
    }
    // fallbackColor is used as a last resort only when it is a StartOverride. An ordinary fallback
    // color does not replace a null result here.
    if (color == null && fallbackColor instanceof StartOverride) {
      color = fallbackColor;
    }
    return color;
  }

  /**
   * method used to render the bounding box as lines.
   * 
   * @param context The display context.
   * @param withTransform Indicates if the entity transform and clip plane
   *          should be set up around the drawing.
   * @return boolean false if the box was not drawable.
   */
  boolean drawBoundingBox(RenderContext context, boolean withTransform) {
    boolean ok = true;

    if (context.isSelectionPass()) {
      return false;
    }

    Color color = getBoundingBoxColor();
    if (color != null) {
      getSectioningOptions();

      PAN_CtlOrientedRange rangeBox = context.getRangeBox();
      PAN_CtlRange range = getBoundingBox2(context.getRange());
      if (range == null) {
        return false;
      }
      rangeBox.setRange(range);
      if (rangeBox.isCleared()) {
        return false;
      }

      if (context.getDrawContext().isManipulatorAlignedWithUCS()) {
        HMatrix transform = getTransform();
        // The box is moved into world space, aligned with the frame, and moved back. After that it
        // is aligned with the frame but still expressed in entity space, where the matrix is
        // applied.
        rangeBox.transform(transform);
        rangeBox.alignWith(context.getDrawContext().getActiveCoordinateSystem());
        rangeBox.transform(transform.invert());
      }

      if (withTransform) {
        setupMatrix(context);
        try {
          drawRangeBox(rangeBox, context, GL2.GL_LINE, color);
        } finally {
          teardownMatrix(context);
        }
      } else {
        drawRangeBox(rangeBox, context, GL2.GL_LINE, color);
      }
    }
    return ok;
  }

  /**
   * Draws a point at the center of the entity as a fast representation.
   * 
   * @param context A display context with the current parameter set.
   * @param defaultColor A default color to be used to display the point.
   * @param pointSize the size of the point
   * @return boolean always true
   */
  boolean drawCenterPoint(RenderContext context, Color defaultColor, float pointSize) {
    if (!isDeferred()) {
      SectioningOptions options = getSectioningOptions();
      // With sectioning enabled no center point is drawn, but true is still returned.
      if (options != null && options.isEnabled()) {
        return true;
      }

      // The center is computed once, in world space, and kept. isMaterialChanged refreshes it on
      // every renderWithRenderer call.
      if (center == null) {
        PAN_CtlRange bounds = getBoundingBox2(null);
        if (bounds != null) {
          HMatrix transform = getTransform();
          center = bounds.center(center);
          transform.transform(center, center);
        }
      }
      if (center == null) {
        return true;
      }

      GL gl = context.getGL();
      GL2 gl2 = gl.getGL2();

      Color fgColor = defaultColor;
      if (fgColor == null) {
        fgColor = resolveColor(context);
        if (fgColor == null) {
          fgColor = resolveDefaultColor(context);
        }
      }
      if (fgColor != null) {
        setColor(gl, fgColor);
      }
      gl2.glPointSize(pointSize);
      gl2.glBegin(GL2.GL_POINTS);
      try {
        DrawContext dc = context.getDrawContext();
        PAN_CtlPoint normal = dc.getViewDirection();
        if (normal != null) {
          gl2.glNormal3d(normal.x, normal.y, normal.z);
        }
        PAN_CtlPoint point = center;
        gl2.glVertex3d(point.x, point.y, point.z);
      } finally {
        gl2.glEnd();
      }
    }
    return true;
  }

  /**
   * returns the color which was cached for the entity.
   * 
   * @return Color the color
   */
  Color getCachedColor() {
    return (shadedCache != null ? shadedCache.getFirstHighlightColor() : null);
  }

  /**
   * does this entity have cached overlays.
   * 
   * @return boolean true - has lists.
   */
  protected boolean hasCachedLists() {
    // Overlays are present when any of the three caches holds at least one highlight.
    return hasCacheKey()
      && (shadedCache.getHighlightCount() > 0
        || edgeCache.getHighlightCount() > 0 || lineCache.getHighlightCount() > 0);
  }

  /**
   * renders the bounding box and the cached overlays.
   * 
   * @param context The display context.
   */
  protected void drawCachedLists(RenderContext context) {
    if (!context.isHighlightPass()) {
      drawBoundingBox(context, false);
    }
    if (hasCachedLists()) {
      GL gl = context.getGL();
      GL2 gl2 = gl.getGL2();
      gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
      gl2.glDisable(GL2.GL_LIGHTING);
      // The overlays are pulled in front of the coplanar geometry. The offset fill and lighting
      // are always restored.
      gl2.glPolygonOffset(-1.0f, -1.0f);
      try {
        // render the entity overlays in the active view only
        if (context.getView() != null && context.getView().isActiveView()) {
          shadedCache.drawHighlights(gl);
        }
        // render the section edges
        edgeCache.drawHighlights(gl);
        // render the shaded section
        lineCache.drawHighlights(gl);
      } finally {
        gl2.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
        gl2.glEnable(GL2.GL_LIGHTING);
      }
    }
  }

  /**
   * renders the cutaway edges.
   * 
   * @param context a rendering context
   */
  private void drawSectionEdges(RenderContext context) {
    int listKey = sectionEdgeList;
    GL gl = context.getGL();
    GL2 gl2 = gl.getGL2();
    // A list key of 0 or a deleted list means there is nothing to draw.
    if (!gl2.glIsList(listKey)) {
      return;
    }
    DrawContext dc = context.getDrawContext();
    Color color = dc.getSectionEdgeColor();
    try {
      setDepthState(gl);
      // The section edges are always drawn fully opaque, whatever the entity transparency.
      setColor(gl, color, 1.0);
      gl2.glDisable(GL2.GL_COLOR_MATERIAL);
      gl2.glLineWidth(2.0f);
      gl2.glCallList(listKey);
      gl2.glLineWidth(1.0f);
    } finally {
      gl2.glEnable(GL2.GL_COLOR_MATERIAL);
      dc.refreshLighting(gl);
    }
  }

  /**
   * renders the shaded section geometry
   * 
   * @param context a rendering context
   */
  private void drawShadedSection(RenderContext context) {
    int listKey = shadedSectionList;
    GL gl = context.getGL();
    GL2 gl2 = gl.getGL2();
    if (!gl2.glIsList(listKey)) {
      return;
    }
    
    // The shaded section is drawn only for modes 1, 32, 16384 and 32768 as filled polygons, and
    // for mode 2 as lines. Any other mode draws nothing.
    switch (getRenderMode()) {
    case 1:
    case 32:
    case 16384:
    case 32768:
      gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
      break;
    case 2:
      gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
      break;
    default:
      return;
    }
    
    Color color = context.getDrawContext().getSectionFillColor();
    if (color != null) {
      setColor(gl, color);
      gl2.glDisable(GL2.GL_COLOR_MATERIAL);
      gl2.glCallList(listKey);
      gl2.glEnable(GL2.GL_COLOR_MATERIAL);
    } else {
      gl2.glCallList(listKey);
    }
  }

  /**
   * compiles and caches the display lists of the passes required by the
   * render mode, then updates the overlays and the section geometry.
   * 
   * @param gl a GL rendering context
   * @param model the model
   * @param node a view node
   * @param drawContext the draw context
   * @param func the attribute that changed
   * @param state a render state
   * @param transparent a flag forcing the release of all cached lists
   * @param isClosed a flag passed to the list compilation
   * @return boolean true if the entity was processed.
   */
  boolean renderWithRenderer(GL gl, VueModel model, ViewNode node,
      DrawContext drawContext, Object func, RenderState state,
      boolean transparent, boolean isClosed) {
    if (node == null || drawContext == null || !hasCacheKey()) {
      return false;
    }
    VueEntity entity = node.getEntity();

    fallbackColor = node.getColor();
    if (fallbackColor == null) {
      fallbackColor = getFallbackColorFor(entity);
    }

    boolean hasMaterialChange = transparent || isMaterialChanged(func);
    short[] passes = getPassesFor(getRenderMode(), drawContext.getDynamicDisplayMode());

    int targetLevel = node.getTargetLevel();
    int levelKey = node.getLevelAt(targetLevel);
    int maxLevel = node.getMaxLevel();
    // For composite geometry without a level at the target, the maximum level is used.
    if (levelKey < 0 && isCurvedFlag()) {
      levelKey = maxLevel; // default level
    }

    // rendering for aliased shape based on strategy
    if (levelKey == 0 && maxLevel == 0) {
      GeometryEntity shape = node.getPrimitiveGeometry();
      if (shape != null) {
        int alternateLevel = shape.getLevel();
        if (alternateLevel > 0 && node.getPrimitiveGeometry() != null
          && node.getDefaultLevel() == 0) {
          levelKey = alternateLevel;
          maxLevel = alternateLevel;
        }
      }
    }

    GL2 gl2 = gl.getGL2();

    // analyze the current state.
    boolean hasLevelChange = false;
    if (maxLevel > 0) {
      // Lists are compiled only when the node is at its maximum level. At lower levels the cache
      // key is not updated and nothing is compiled.
      if (maxLevel == levelKey) {
        // The geometry's id is its load time: lists compiled once it is loaded go under the id
        // it has now, not the one it had when this renderer was made.
        cacheKey.setPrimitive(entity.getGeometry().getId());
        int oldKey = cacheKey.getLevel();
        cacheKey.setLevel(targetLevel);
        cacheKey.setMaxLevel(maxLevel);
        cacheKey.setStippled(drawContext.getLineStyle());
        // This compares the previous level of the key with maxLevel. A change forces the section
        // geometry to be recomputed further down.
        hasLevelChange = oldKey != maxLevel;

        double transparency = getTransparency();
        // A change in transparency releases only the face pass lists, because the transparency is
        // built into their colors.
        if (transparency != cacheKey.getTransparency()) {
          releaseLists(gl, state, FACE_PASS, node);
        }

        // a material change releases all list keys
        if (hasMaterialChange) {
          // A material change, or a forced transparent rebuild, releases every registered pass.
          releaseLists(gl, state, (short) -1, node);
        }
        cacheKey.setTransparency(transparency);

        if (passes != null) {
          for (int i = 0; i < passes.length; i++) {
            short pass = passes[i];
            if (pass < 0) {
              continue;
            }
            cacheKey.setPass(pass);
            int key = state.lookup(cacheKey);
            // An existing valid list is reused and only registered. Otherwise any stale
            // registration is dropped first and a new list is compiled.
            if (key != 0 && gl2.glIsList(key)) {
              storeKey(state, cacheKey, 0, node);
            } else {
              releaseKey(gl, state, cacheKey, node);
              key = 0;
              switch (pass) {
              case FACE_PASS:
                // A mirroring transform reverses the triangle winding, so the vertex order passed
                // on is inverted when the transform is a reflection.
                boolean outerNormal = cacheKey.isReflection();
                if (isCurvedFlag()) {
                  key = compileCompositeList(gl, entity,
                    !outerNormal, drawContext, state);
                  break;
                }
                if (isSpecialGeometry(entity)) {
                  key = compileEntityList(gl, entity, !outerNormal, drawContext,
                    isClosed);
                  break;
                }
                if (entity.getGeometry() instanceof GeomSurface) {
                  key = compileMeshList(gl, entity, !outerNormal, drawContext,
                    isClosed);
                }
                break;
              case EDGE_PASS:
                key = compileLineList(gl, entity, drawContext);
                break;
              default:
                break;
              }

              if (key != 0) {
                storeKey(state, cacheKey, key, node);
              }
            }
          }
        }
      }
    }

    int geometryFlags = -1;
    // A missing geometry or curve throws NullPointerException here. geometryFlags then stays -1,
    // and the overlays are not released.
    try {
      geometryFlags = entity.getGeometry().getStyle().getOrderCount(8);
    } catch (NullPointerException exc) {
    }

    // The overlays and section edges are released only when a positive geometryFlags value differs
    // from the last one seen. -1 and 0 never trigger this.
    if (geometryFlags > 0 && lastGeometryFlags != geometryFlags) {
      // the curve flags changed, release the cached overlays
      shadedCache.clearHighlights(gl);
      releaseSectionEdges(gl);
      edgeCache.clearHighlights(gl);
      lineCache.clearHighlights(gl);
    }
    lastGeometryFlags = geometryFlags;

    // The entity overlays are not updated for type 5.
    if (entity.getType() != 5) {
      shadedCache.updateHighlights(gl, model, entity);
    }

    // The section edges must be updated before the overlays and the shaded section, because both
    // read sectionEdges.
    updateSectionEdges(gl, model, entity, drawContext,
        hasMaterialChange || hasLevelChange, state);

    // update section edges overlays
    VueEntity edges = sectionEdges;
    if (edges != null) {
      edgeCache.updateHighlights(gl, model, edges);
    }

    // update shaded section overlays
    VueEntity shaded = shadedSection;
    if (shaded != null) {
      lineCache.updateHighlights(gl, model, shaded);
    }
    
    // The shaded section is built from the section edges, so it is updated after
    // updateSectionEdges.
    updateShadedSection(gl, model, entity, drawContext, 
        hasMaterialChange || hasLevelChange);
    return true;
  }

  /**
   * returns the effective render mode of the entity.
   * 
   * @return int the render mode
   */
  int getRenderMode() {
    Integer lookupMode = (Integer) entity.getEntityAttributes()
      .getEffectiveAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
    if (lookupMode != null) {
      return lookupMode;
    }
    // Without a render mode attribute, solids default to mode 4 and all other geometry to mode 1.
    return (entity.getGeometry() instanceof GeomSolid ? 4 : 1);
  }

  /**
   * returns the fallback color for the current object
   * 
   * @param entity an entity to inspect
   * @return Color the color
   */
  protected Color getFallbackColorFor(VueEntity entity) {
    if (entity.getType() == 5 || entity.getType() == 6) {
      return null;
    }

    GeometryEntity coreEntity = entity.getGeometry();
    if (!(coreEntity instanceof GeomSurface)) {
      return null;
    }
    GeomSurface surface = (GeomSurface) coreEntity;
    GeomCurve curve = surface.getStyle();

    if (curve == null || curve.isValid()) {
      return null;
    }

    VueAttributeModifiers modifiers = entity.getAttributeModifiers();

    // check the color attributes for the bounds
    Color fallbackColor = null;
    IntIterator iter = curve.getCurveIterator(7);
    while (iter.hasNext()) {
      int bound = iter.next();
      int boundIndex = bound;
      if (!surface.isHidden()) {
        // Bounds from the iterator start at 1, so they are shifted to start at 0 before mapping.
        // Direct surfaces use the bound as it is.
        boundIndex = curve.getCurveOrder(bound - 1);
      }
      int color = resolveModifiedColor(boundIndex, surface, curve, modifiers);
      // The first bound whose resolved color is a valid RGB value gives the fallback color. If no
      // bound has one, the result is null.
      if (Util.isRGB(color)) {
        fallbackColor = new Color(color);
        break;
      }
    }
    return fallbackColor;
  }

  /**
   * gets the default color on the context.
   * 
   * @param context a rendering context
   * @return Color the color
   */
  protected Color resolveDefaultColor(RenderContext context) {
    return resolveFallbackColor(context);
  }

  /**
   * gets the color attribute from the entity
   * 
   * @return Color the color
   */
  protected Color getAttributeColor() {
    return (Color) entity.getEntityAttributes().getUserAttribute(
      VueEntityAttributes.ATTRIB_COLOR);
  }

  /**
   * returns the fallback color
   * 
   * @return Color the color
   */
  protected Color getFallbackColorValue() {
    return fallbackColor;
  }

  /**
   * returns the forced highlight color used to mark that an object has been
   * selected
   * 
   * @return Color the color
   */
  protected Color getHighlightColor() {
    return (Color) entity.getEntityAttributes().getUserAttribute(
      VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR);
  }

  /**
   * gets the bounding box color from the entity.
   * 
   * @return Color the color
   */
  protected Color getBoundingBoxColor() {
    return (Color) entity.getEntityAttributes().getUserAttribute(
      VueEntityAttributes.ATTRIB_BBOX_COLOR);
  }

  /**
   * gets the material from the entity
   * 
   * @return	Object an object
   */
  protected Object getMaterial() {
    return entity.getEntityAttributes().getUserAttribute(
      VueEntityAttributes.ATTRIB_MATERIAL);
  }
  
  /**
   * retrieves a section settings attribute from the entity
   * 
   * @return SectioningOptions the data holder
   */
  protected SectioningOptions getSectioningOptions() {
    return (SectioningOptions) entity.getEntityAttributes()
      .getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION);
  }

  /**
   * retrieves the fallback color for the entity: highlight, attribute,
   * fallback or the default color of the draw context.
   * 
   * @param context a rendering context
   * @return Color the color
   */
  protected Color resolveFallbackColor(RenderContext context) {
    // check first if the selection is active
    Color color = getHighlightColor();
    if (color == null) {
      color = getAttributeColor();
      if (color == null) {
        color = getFallbackColorValue();
        if (color == null) {
          color = context.getDrawContext().getForegroundColor();
        }
      }
    }
    return color;
  }

  /**
   * retrieves the transparency value
   * 
   * @return double a value
   */
  protected double getTransparency() {
    Double trans = (Double) entity.getEntityAttributes().getEffectiveAttribute(
      VueEntityAttributes.ATTRIB_TRANSPARENCY);
    // A missing transparency attribute means 1.0, which is opaque.
    return (trans == null ? 1.0 : trans);
  }

  /**
   * Determines if the entity is opaque or transparent.
   * 
   * @return boolean Indicates if transparent or not.
   */
  boolean isTransparent() {
    double ratio = getTransparency();
    // Transparency values within 1e-4 of 1.0 count as opaque. For example, 0.99995 is opaque and
    // 0.999 is transparent.
    return !(Math.abs(1. - ratio) < 1.e-4);
  }

  /**
   * Returns the bounding box of the entity.
   * 
   * @param rangeLoc a range to fill, may be null
   * @return PAN_CtlRange A bounding box.
   */
  PAN_CtlRange getBoundingBox2(PAN_CtlRange rangeLoc) {
    return entity.getEntityInfo().getBoundingBox(rangeLoc);
  }
  
  /**
   * releases the silhouette list.
   * 
   * @param gl the GL object
   */
  void releaseDeferred(GL gl) {
    if (pointList != 0) {
      // Deleting the list and setting the field to 0 prevents a second delete of the same id.
      deleteList(gl, pointList);
      pointList = 0;
    }
  }

  /**
   * rebuilds the list of silhouette edges seen from the normal point of the
   * draw context.
   * 
   * @param gl the GL wrapper
   * @param entity a vue entity
   * @param dc the draw context
   */
  void drawPoint(GL gl, VueEntity entity, DrawContext dc) {
    releaseDeferred(gl);
    long startTime = System.currentTimeMillis();
    PAN_CtlPoint point = dc.getViewDirection();
    if (point != null && cacheKey != null) {
      // The view point is brought into entity space with the inverse transform, without
      // translation.
      pointList = buildPointList(gl, entity, 
        getTransform().invert().removeTranslation().transform(point, null), dc);
    }
    long elapsedTime = System.currentTimeMillis() - startTime;
  }

  /**
   * This method releases the cached lists and overlays.
   * 
   * @param gl the GL object
   */
  private void clearLists(GL gl) {
    if (!hasCacheKey()) {
      return;
    }

    if (pendingListKeys != null) {
      // Only the local registrations are dropped here. The lists stay in the render state for
      // other references.
      pendingListKeys.clear();
    }

    shadedCache.clearHighlights(gl);
    releaseSectionEdges(gl);
    edgeCache.clearHighlights(gl);
    lineCache.clearHighlights(gl);

    if (arcs != null) {
      arcs.clear();
      arcs = null;
    }
  }

  /**
   * releases all lists held for this entity.
   * 
   * @param gl the GL instance
   */
  void destroy(GL gl) {
    clearLists(gl);
    releaseDeferred(gl);
  }

  /**
   * updates the center and the reflection state and determines if the cached
   * lists have to be rebuilt.
   * 
   * @param object the changed attribute
   * @return boolean a flag
   */
  private boolean isMaterialChanged(Object object) {
    boolean change = false;

    HMatrix transform = getTransform();
    PAN_CtlRange range = getBoundingBox2(null);
    if (range != null) {
      center = range.center(center);
      transform.transform(center, center);
    }
    boolean reflection = transform.isReflection();
    // A change of the reflection state invalidates the lists, because the triangle winding depends
    // on it.
    if (reflection != cacheKey.isReflection()) {
      cacheKey.setReflection(reflection);
      change = true;
    }
    if (object == VueEntityAttributes.ATTRIB_COLOR
        && (entity.getType() == 5 || entity.getType() == 6)) {
      change = true;
    }
    return change;
  }

  /**
   * Matches the rendering passes for the render mode.
   * 
   * @param renderMode a render mode id
   * @param geomFlags the geometry flags of the draw context
   * @return short[] a list of passes, -1 for unused entries
   */
  final static short[] getPassesFor(int renderMode, int geomFlags) {
    // Each slot of the array is a pass index, and -1 marks an unused slot. Callers skip negative
    // entries.
    short[] retArray = { -1, -1, -1 };
    switch (renderMode) {
    case 1:
    case 16384:
      retArray[FACE_PASS] = FACE_PASS;
      // Modes 1 and 16384 add the edge pass only when the geometry flags equal 3.
      if (geomFlags == 3) {
        retArray[EDGE_PASS] = EDGE_PASS;
      }
      break;
    case 2:
      retArray[FACE_PASS] = FACE_PASS;
      break;
    case 4:
      // Mode 4 puts EDGE_PASS into slot 0, so this mode compiles only an edge list.
      retArray[FACE_PASS] = EDGE_PASS;
      break;
    case 8:
      retArray[FACE_PASS] = FACE_PASS;
      retArray[EDGE_PASS] = EDGE_PASS;
      retArray[OUTLINE_PASS] = OUTLINE_PASS;
      break;
    case 16:
      retArray[EDGE_PASS] = EDGE_PASS;
      retArray[OUTLINE_PASS] = OUTLINE_PASS;
      break;
    case 32:
    case 32768:
      retArray[FACE_PASS] = FACE_PASS;
      retArray[EDGE_PASS] = EDGE_PASS;
      break;
    default:
      break;
    }
    return retArray;
  }

  /**
   * This method is used to cache the mesh geometry stored in the entity.
   * 
   * @param gl The GL graphics instance.
   * @param entity entity model this instance wraps around
   * @param sampleFaceNormals unused
   * @param dc a drawing context
   * @param isClosed unused
   * @return int a list key. Returns 0 if no list was created.
   */
  protected int compileEntityList(GL gl, VueEntity entity,
      boolean sampleFaceNormals, DrawContext dc, boolean isClosed) {
    if (entity == null) {
      return 0;
    }

    GeometryEntity geomEntity = entity.getGeometry();
    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = dc.getForegroundColor();
    }
    VueAttributeModifiers attributeModifiers = entity.getAttributeModifiers();
    int listId = 0;
    Color markupColor = dc.getForegroundColor();

    // The geometry is locked while its data is read into the list, and the mesh lock is also taken
    // inside compileGeometryList.
    synchronized (geomEntity) {
      listId = compileGeometryList(geomEntity, gl, fallbackColor);
    }
    return listId;
  }

  /**
   * compiles a mesh geometry
   * 
   * @param geomEntity a geometry entity
   * @param gl the GL object
   * @param fallbackColor the fallback color
   * @return int a display list id
   */
  protected int compileGeometryList(GeometryEntity geomEntity, GL gl,
      Color fallbackColor) {
    // The cast assumes MeshGeometry. isSpecialGeometry is what leads to this path.
    synchronized (((MeshGeometry) geomEntity).getLockObject()) {
      GL2 gl2 = gl.getGL2();
      int listId = gl2.glGenLists(1);
      // glIsList is checked right after glGenLists. An id that cannot be used as a list makes the
      // compile give up with 0, and the callers read 0 as no list.
      if (!gl2.glIsList(listId)) {
        return 0;
      }
      PAN_CtlPoint p = new PAN_CtlPoint();
      PAN_CtlPoint n = new PAN_CtlPoint();
      gl2.glNewList(listId, GL2.GL_COMPILE);
      try {
        // render the shaded geometry
        MeshGeometry mesh = (MeshGeometry) geomEntity;
        Color color = null;

        PAN_CtlPoint[] vertices = { new PAN_CtlPoint(), new PAN_CtlPoint(),
            new PAN_CtlPoint() };
        PAN_CtlPoint[] norms = { new PAN_CtlPoint(), new PAN_CtlPoint(),
            new PAN_CtlPoint() };
    
        for (int face = 0; face < mesh.getVertexCount(); face++) {
          int[] io_iArrPrimInfo = mesh.getPolygonIndices(face);
          if (io_iArrPrimInfo == null || io_iArrPrimInfo.length == 0) {
            continue;
          }
          int io_iDataFlags = mesh.getFaceFlags(face);
          mesh.getTriangulatedCount(face);
          int i_iFlagIndex1 = mesh.getTriangleStart(face);
          int i_iFlagIndex2 = mesh.getPolygonSize(face);
          Color faceColor = new Color(i_iFlagIndex2, true);
          int alpha = faceColor.getAlpha();
          if (alpha > 0 && alpha < 255) {
            // A face color with partial alpha gets its alpha byte forced to 0xff. The RGB part is
            // then used on its own, and the alpha is passed separately to setColor below.
            i_iFlagIndex2 = (0xff000000) | i_iFlagIndex2;
          }
  
          boolean imaginedAlpha = false;
  
          // Per-face partial alpha is honoured only when the entity itself is opaque. For a
          // transparent entity, the entity transparency from setColor(gl, color) applies instead.
          if (!isTransparent() && (alpha > 0 && alpha < 255)) {
            color = new Color(i_iFlagIndex2);
            setColor(gl, color, (float) (alpha / 255.0));
            // Blending is turned on inside the display list for this face only. imaginedAlpha
            // makes sure it is turned off again at the end of the face.
            gl.glEnable(GL2.GL_BLEND);
            imaginedAlpha = true;
          } else {
            // setColor is issued only when the color actually changes. A non-RGB value falls back
            // to fallbackColor, which is compared by identity so it is set only once.
            if (color == null
                || (Util.isRGB(i_iFlagIndex2) && color.getRGB() != i_iFlagIndex2)
                || (!Util.isRGB(i_iFlagIndex2) && color != fallbackColor)) {
              color = (Util.isRGB(i_iFlagIndex2) ? new Color(i_iFlagIndex2)
                  : fallbackColor);
              setColor(gl, color);
            }
          }
  
          int i_iLinePtr = i_iFlagIndex1;
          int i_iPrimPtr = mesh.getFaceStride(face);
          // The data flag bits are tested in a fixed order: 2, 4, 8, 0x20, 0x40, 0x80, 0x200. Both
          // i_iPrimPtr and i_iLinePtr are shared cursors, so the blocks must be consumed in this
          // order for the indices to stay aligned.
          if ((io_iDataFlags & 2) != 0) {
            gl2.glBegin(GL.GL_TRIANGLES);
            try {
              // The first value at i_iPrimPtr is the primitive count for this block. i_iPrimPtr
              // then advances so that the next flagged block of the same face reads its own count.
              int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
              for (int primIndex = 0; primIndex < i_iNumPrimitives; primIndex++) {
                for (int vertexPos = 0; vertexPos < 3; vertexPos++) {
                  // for each normal create a shaded point
                  mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glNormal3f((float) p.x, (float) p.y,
                      (float) p.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              }
            } catch (Exception e) {
              Messages.error("Error while creating DL", e);
            } finally {
              gl2.glEnd();
            }
          }
  
          if ((io_iDataFlags & 4) != 0) {
            int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
            for (int primNumber = 0; primNumber < i_iNumPrimitives; primNumber++) {
              gl2.glBegin(GL.GL_TRIANGLE_FAN);
              try {
                int i_iNumPoints = io_iArrPrimInfo[i_iPrimPtr++];
                for (int pointIndex = 0; pointIndex < i_iNumPoints; pointIndex++) {
                  // for each normal create a shaded point
                  mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1, 
                      p);
                  gl2.glNormal3f((float) p.x, (float) p.y,
                      (float) p.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              } catch (Exception e) {
                Messages.error("Error while creating DL - Triangle fan", e);
              } finally {
                gl2.glEnd();
              }
            }
          }
  
          if ((io_iDataFlags & 8) != 0) {
  
            int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
            for (int primNumber = 0; primNumber < i_iNumPrimitives; primNumber++) {
              gl2.glBegin(GL.GL_TRIANGLE_STRIP);
              try {
                int i_iNumPoints = io_iArrPrimInfo[i_iPrimPtr++];
                for (int pointIndex = 0; pointIndex < i_iNumPoints; pointIndex++) {
  
                  // each normal creates a shaded point
                  mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1, 
                      p);
                  gl2.glNormal3f((float) p.x, (float) p.y,
                      (float) p.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              } catch (Exception e) {
                Messages.error("Error while creating DL", e);
              } finally {
                gl2.glEnd();
              }
  
            }
          }
  
          if ((io_iDataFlags & 0x20) != 0) {
            gl2.glBegin(GL.GL_TRIANGLES);
            try {
              int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
              for (int primIndex = 0; primIndex < i_iNumPrimitives; primIndex++) {
                // one normal per triangle
                mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1, 
                    n);
  
                for (int vertexPos = 0; vertexPos < 3; vertexPos++) {
                  gl2.glNormal3f((float) n.x, (float) n.y,
                      (float) n.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              }
            } catch (Exception e) {
              Messages.error("Error while creating DL", e);
            } finally {
              gl2.glEnd();
            }
          }
  
          if ((io_iDataFlags & 0x40) != 0) {
            int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
            for (int primNumber = 0; primNumber < i_iNumPrimitives; primNumber++) {
              gl2.glBegin(GL.GL_TRIANGLE_FAN);
              try {
                int i_iNumPoints = io_iArrPrimInfo[i_iPrimPtr++];
                // -- bit 30 set: a single normal for the whole fan
                int i_iFanFlags = i_iNumPoints;
                // The low 30 bits hold the point count and bit 30 marks a fan that shares one
                // normal. For example, 0x40000005 gives 5 points with a single normal, and
                // 0x00000005 gives 5 points with one normal per point.
                i_iNumPoints &= 0x3fffffff;
                // When this flag is set, the normal is read only for the first point and n is
                // reused for the rest. The index stream then holds one normal entry, not one per
                // point, so i_iLinePtr advances once less per extra point.
                boolean i_bPortId = (i_iFanFlags & 0x40000000) != 0;
                for (int pointIndex = 0; pointIndex < i_iNumPoints; pointIndex++) {
                  if (pointIndex == 0 || !i_bPortId) {
                    mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                            n);
                  }
                  gl2.glNormal3f((float) n.x, (float) n.y,
                      (float) n.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              } catch (Exception e) {
                Messages.error("Error while creating DL - Triangle fan - one normal", e);
              } finally {
                gl2.glEnd();
              }
            }
          }
  
          if ((io_iDataFlags & 0x80) != 0) {
            int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
            for (int primNumber = 0; primNumber < i_iNumPrimitives; primNumber++) {
              gl2.glBegin(GL.GL_TRIANGLE_STRIP);
              try {
                int i_iNumPoints = io_iArrPrimInfo[i_iPrimPtr++];
                // -- bit 30 set: a single normal for the whole strip
                int i_iStripFlags = i_iNumPoints;
                // The same layout as the fan case: the low 30 bits are the point count and bit 30
                // asks for one shared normal. For example, 0x40000004 is a 4 point strip using the
                // first normal throughout.
                i_iNumPoints &= 0x3fffffff;
                boolean i_bPortId = (i_iStripFlags & 0x40000000) != 0;
                for (int pointIndex = 0; pointIndex < i_iNumPoints; pointIndex++) {
                  // The normal index is consumed only when a new normal is read. Reading it for
                  // every point with the flag set would shift every later vertex index by one.
                  if (pointIndex == 0 || !i_bPortId) {
                    mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                            n);
                  }
                  gl2.glNormal3f((float) n.x, (float) n.y,
                      (float) n.z);
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              } catch (Exception e) {
                Messages.error("Error while creating DL - Triangle strip - one normal", e);
              } finally {
                gl2.glEnd();
              }
            }
          }
  
          if ((io_iDataFlags & 0x200) != 0) {
            gl2.glBegin(GL.GL_TRIANGLES);
            try {
              int i_iNumNormals = mesh.getFaceTextureCount(face);
  
              int i_iNumPrimitives = io_iArrPrimInfo[i_iPrimPtr++];
              for (int primIndex = 0; primIndex < i_iNumPrimitives; primIndex++) {
                for (int vertexPos = 0; vertexPos < 3; vertexPos++) {
                  // for each normal create a shaded point
                  mesh.getVertex((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glNormal3f((float) p.x, (float) p.y,
                      (float) p.z);
                  // skip the additional normal entries
                  i_iLinePtr += i_iNumNormals;
  
                  mesh.getPoint((mesh.getPolygonType(i_iLinePtr++)) / 3 + 1,
                      p);
                  gl2.glVertex3f((float) p.x, (float) p.y,
                      (float) p.z);
                }
              }
            } catch (Exception e) {
              Messages.error("Error while creating DL", e);
            } finally {
              gl2.glEnd();
            }
          }
  
          /* restore the gl environment */
          if (imaginedAlpha) {
            gl.glDisable(GL.GL_BLEND);
          }
        }
      } catch (Exception e) {
        Messages.error("Error while creating display list", e);
        // The list was already opened with glNewList. The finally block still closes it, but 0 is
        // returned, so the half-built list id is not handed to the caller.
        return 0;
      } finally {
        gl2.glEndList();
      }
      return listId;
    }
  }

  /**
   * builds a display list to render a surface geometry.
   * 
   * @param gl a GL instance
   * @param entity an entity to inspect
   * @param sampleFaceNormals the vertex order of the triangles
   * @param dc a drawing context
   * @param closed a flag selecting the rendering by triangle strips
   * @return int a list index.
   */
  protected int compileMeshList(GL gl, VueEntity entity,
      boolean sampleFaceNormals, DrawContext dc, boolean closed) {
    if (entity == null) {
      return 0;
    }

    GeometryEntity geomEntity = entity.getGeometry();

    // skip children
    if (entity.getType() == 5 || entity.getType() == 6) {
      return 0;
    }

    if (!(geomEntity instanceof GeomSurface)) {
      return 0;
    }

    GeomSurface surface = (GeomSurface) geomEntity;
    GeomCurve curve = surface.getStyle();

    if (curve == null || curve.isValid()) {
      return 0;
    }

    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = dc.getForegroundColor();
    }
    int listId = 0;

    GL2 gl2 = gl.getGL2();
    listId = gl2.glGenLists(1);
    if (!gl2.glIsList(listId)) {
      return 0;
    }
    // check the color attributes for the bounds
    VueAttributeModifiers attributeModifiers = entity.getAttributeModifiers();
    Color markupColor = dc.getForegroundColor();
    synchronized (surface) {
      gl2.glNewList(listId, GL2.GL_COMPILE);
      try {

        if (isTransparent()) {
          drawTransparentSurface(gl, surface, curve, attributeModifiers,
              sampleFaceNormals, fallbackColor, markupColor);
        } else {
          if (closed) {
            drawSurfaceStrips(gl, surface, attributeModifiers,
                sampleFaceNormals, fallbackColor, markupColor);
          } else {
            drawSurfaceTriangles(gl, surface, attributeModifiers, curve,
                sampleFaceNormals, fallbackColor, markupColor);
          }
        }
      } catch (Exception e) {
        Messages.error("Error while creating display list", e);
      } finally {
        gl2.glEndList();
      }
    }
    return listId;
  }

  /**
   * draws the triangles of a surface bound by bound.
   * 
   * @param gl the graphics context
   * @param surface the surface
   * @param curve the curve
   * @param attributeModifiers modifiers
   * @param sampleFaceNormals the vertex order of the triangles
   * @param fallbackColor the color
   * @param markupColor the color
   */
  private void drawTransparentSurface(GL gl, GeomSurface surface,
      GeomCurve curve, VueAttributeModifiers attributeModifiers,
      boolean sampleFaceNormals, Color fallbackColor, Color markupColor) {
    Color color = null;
  
    PAN_CtlPoint[] vertices = { new PAN_CtlPoint(), new PAN_CtlPoint(),
        new PAN_CtlPoint() };
    PAN_CtlPoint[] norms = { new PAN_CtlPoint(), new PAN_CtlPoint(),
        new PAN_CtlPoint() };
  
    GL2 gl2 = gl.getGL2();
    gl2.glBegin(GL.GL_TRIANGLES);
    try {
      // for each bound...
      IntIterator boundIter = curve.getCurveIterator(7);
      while (boundIter.hasNext()) {
        int bound = boundIter.next();
        int boundIndex = bound;
        // Indirect surfaces map each bound through the curve before looking up its color. getFaces
        // still uses the unmapped bound.
        if (!surface.isHidden()) {
          boundIndex = curve.getCurveOrder(bound - 1);
        }
  
        int rgb = resolveModifiedColor(boundIndex, surface, curve,
            attributeModifiers);
        if (color == null || (Util.isRGB(rgb) && color.getRGB() != rgb)
            || (!Util.isRGB(rgb) && color != fallbackColor)) {
          color = (Util.isRGB(rgb) ? new Color(rgb) : fallbackColor);
          setColor(gl, color);
        }
  
        IntIterator faceIter = surface.getLoopIterator(bound);
        // for each triplet of (vertice, normal)...
        while (faceIter.hasNext()) {
          surface.transformPoints(faceIter.next(), vertices, norms);
          for (int k = 0; k < 3; k++) {
            // With the flag false, the vertices are emitted in the order 2, 1, 0, which reverses
            // the winding of each triangle.
            int kk = (sampleFaceNormals ? k : 2 - k);
            // for each normal create a shaded point
            gl2.glNormal3f((float) norms[kk].x, (float) norms[kk].y,
                (float) norms[kk].z);
            // add the cord
            gl2.glVertex3f((float) vertices[kk].x,
                (float) vertices[kk].y, (float) vertices[kk].z);
          }
        }
      }
    } catch (Exception e) {
      Messages.error("Error while creating DL", e);
    } finally {
      gl2.glEnd();
    }
  
    drawEdgesOfCurve(gl, surface, curve, color, markupColor);
  }

  /**
   * draws all triangles of a surface.
   * 
   * @param gl a GL context
   * @param surface a surface
   * @param attributeModifiers attribute modifiers
   * @param curve the curve
   * @param orientAntiClock the vertex order of the triangles
   * @param fallbackColor a color
   * @param markupColor a color
   */
  protected void drawSurfaceTriangles(GL gl, GeomSurface surface,
      VueAttributeModifiers attributeModifiers, GeomCurve curve,
      boolean orientAntiClock, Color fallbackColor, Color markupColor) {
    Color color = null;
  
    PAN_CtlPoint[] vertices = { new PAN_CtlPoint(), new PAN_CtlPoint(),
        new PAN_CtlPoint() };
    PAN_CtlPoint[] norms = { new PAN_CtlPoint(), new PAN_CtlPoint(),
        new PAN_CtlPoint() };
  
    GL2 gl2 = gl.getGL2();
    gl2.glBegin(GL.GL_TRIANGLES);
    try {
      IntIterator faceIter = surface.getEdgeIterator();
      while (faceIter.hasNext()) {
        int tri = faceIter.next();
        // Triangle ids start at 1 and are shifted to start at 0 before bound mapping.
        int rgb = resolveModifiedColor(curve.getCurveOrder(tri - 1), surface, curve,
            attributeModifiers);
        if (color == null || (Util.isRGB(rgb) && color.getRGB() != rgb)
            || (!Util.isRGB(rgb) && color != fallbackColor)) {
          color = (Util.isRGB(rgb) ? new Color(rgb) : fallbackColor);
          setColor(gl, color);
        }
  
        surface.transformPoints(tri, vertices, norms);
        for (int k = 0; k < 3; k++) {
          int kk = (orientAntiClock ? k : 2 - k);
          // for each normal create a shaded point
          gl2.glNormal3f((float) norms[kk].x, (float) norms[kk].y,
              (float) norms[kk].z);
          // add the cord
          gl2.glVertex3f((float) vertices[kk].x, (float) vertices[kk].y,
              (float) vertices[kk].z);
        }
      }
    } catch (Exception e) {
      Messages.error("Error while creating DL", e);
    } finally {
      gl2.glEnd();
    }
  
    drawEdgesOfCurve(gl, surface, surface.getStyle(), color, markupColor);
  }

  /**
   * draws a surface as triangle strips.
   * 
   * @param gl a GL context
   * @param surface a surface
   * @param attributeModifiers attribute modifiers
   * @param orientAntiClock the vertex order of the strips
   * @param fallbackColor a color
   * @param markupColor a color
   */
  private void drawSurfaceStrips(GL gl, GeomSurface surface,
      VueAttributeModifiers attributeModifiers, boolean orientAntiClock,
      Color fallbackColor, Color markupColor) {
    Color color = null;
  
    PAN_CtlPoint vertex = new PAN_CtlPoint();
    Map instructions = null;
    if (attributeModifiers != null) {
      instructions = attributeModifiers
          .getModifierData(GeometryEntity.COLOR_ATTRIBUTE);
    }
  
    GL2 gl2 = gl.getGL2();
    TriangleSource source = surface.getSurfaceForMap(instructions);
    TriangleStrip strips = null;
    while (source.isReady()) {
      // The strip object is reused between extractions. Its source id carries the color of the
      // strip.
      strips = source.extractStrip(strips, orientAntiClock);
      int rgb = strips.getSourceId();
  
      if (color == null || (Util.isRGB(rgb) && color.getRGB() != rgb)
          || (!Util.isRGB(rgb) && color != fallbackColor)) {
        color = (Util.isRGB(rgb) ? new Color(rgb) : fallbackColor);
        setColor(gl, color);
      }
  
      try {
  
        gl2.glBegin(GL.GL_TRIANGLE_STRIP);
        for (int k = 0; k < strips.size(); k++) {
          source.getNormal(strips.getFirstIndex(k),
              vertex);
          gl2.glNormal3f((float) vertex.x, (float) vertex.y,
              (float) vertex.z);
          source.getVertex(strips.getSecondIndex(k),
              vertex);
          gl2.glVertex3f((float) vertex.x, (float) vertex.y,
              (float) vertex.z);
        }
      } catch (Exception e) {
        Messages.error("Error while creating DL", e);
      } finally {
        // restore the GL state
        gl2.glEnd();
      }
    }

    drawEdgesOfCurve(gl, surface, surface.getStyle(), color, markupColor);
  }

  /**
   * builds a display list to render curves and edges as lines.
   * 
   * @param gl a GL instance
   * @param entity an entity to inspect
   * @param dc a drawing context
   * @return int a list index
   */
  private int compileLineList(GL gl, VueEntity entity, DrawContext dc) {
    if (entity == null) {
      return 0;
    }

    GeometryEntity geomEntity = entity.getGeometry();
    if (geomEntity == null || geomEntity instanceof GeomShape) {
      return 0;
    }

    GeomCurve curve = geomEntity.getStyle();
    if (curve == null || curve.isValid()) {
      return 0;
    }

    GL2 gl2 = gl.getGL2();

    int listId = gl2.glGenLists(1);
    if (!gl2.glIsList(listId)) {
      return 0;
    }

    Color color = getFallbackColorValue();
    if (color == null) {
      color = dc.getForegroundColor();
    }

    synchronized (geomEntity) {
      gl2.glNewList(listId, GL2.GL_COMPILE);
      try {
        drawGeometryCurves(gl, geomEntity, color, dc.getLineStyle());
      } finally {
        // Stippling can be enabled while the list is compiled, so it is disabled inside the list
        // before it ends.
        gl2.glDisable(GL2.GL_LINE_STIPPLE);
        gl2.glEndList();
      }
    }
    return listId;
  }

  /**
   * draws the curves of a geometry.
   * 
   * @param gl a GL context
   * @param geomEntity a geometry
   * @param color a color
   * @param aliased a flag indicating that the line style of the geometry applies
   */
  protected void drawGeometryCurves(GL gl, GeometryEntity geomEntity,
      Color color, boolean aliased) {
    Color currentColor = null;
  
    boolean stipple = false;
    GeomCurve curve = geomEntity.getStyle();

    PAN_CtlPoint vertex = new PAN_CtlPoint();
  
    PAN_Ctl3DLineStyle style = null;
    GL2 gl2 = gl.getGL2();

    if (aliased) {
      style = (PAN_Ctl3DLineStyle) geomEntity.getValueOf(
          GeometryEntity.LINESTYLE_ATTRIBUTE, 0);
      if (style != null) {
        if (style.isSolid()) {
          // placed in solid segments list.
          style = null;
        } else {
          stipple = true;
          // Pixel space styles use the fixed function GL stipple, and style is cleared so the
          // plain line strip path draws them. World space styles keep style and go through
          // drawStippledLine.
          if (style.isPixelSpace()) {
            try {
              // use the usual display list for this case.
              gl2.glLineStipple(style.pixelScale(), style
                  .pixelPattern());
              gl2.glEnable(GL2.GL_LINE_STIPPLE);
              style = null;
            } catch (Exception exc) {
              // If the stipple setup fails, the line is drawn solid.
              style = null;
            }
          }
        }
      }
    }

    setColor(gl, color, 1.0);

    IntIterator boundIter = curve.getCurveIterator(8);
    while (boundIter.hasNext()) {
      int cord = boundIter.next();

      // Only solids have per-curve color attributes. Other geometry is drawn in the single color
      // passed in.
      if (geomEntity instanceof GeomSolid) {
        Integer attrDatum = (Integer) geomEntity
            .getValueOf(GeometryEntity.COLOR_ATTRIBUTE, cord);
        int rgb = (attrDatum != null ? attrDatum.intValue() : 0);
        if (currentColor == null
            || (Util.isRGB(rgb) && currentColor.getRGB() != rgb)
            || (!Util.isRGB(rgb) && currentColor != color)) {
          currentColor = (Util.isRGB(rgb) ? new Color(rgb) : color);
          setColor(gl, currentColor, 1.0);
        }
      }

      if (style == null) {
        gl2.glBegin(GL2.GL_LINE_STRIP);
        try {
          IntIterator iter = geomEntity.getBoundsFor(cord);
          while (iter.hasNext()) {
            vertex = geomEntity.getPoint(iter.next(), vertex);
            gl2.glVertex3f((float) vertex.x, (float) vertex.y,
                (float) vertex.z);
          }
        } finally {
          gl2.glEnd();
        }
        continue;
      }
      drawStippledLine(gl, geomEntity, geomEntity.getBoundsFor(cord), style);
    }
    // This records in the shared cache key whether the last compiled curves used a stipple.
    cacheKey.setStippled(stipple);
  }

  /**
   * draws a polyline as line segments following the world space dash pattern
   * of the style.
   * 
   * @param gl a GL context
   * @param geomEntity the geometry holding the points
   * @param iter the point indices of the polyline
   * @param style the line style
   */
  public static void drawStippledLine(GL gl, GeometryEntity geomEntity,
      IntIterator iter, PAN_Ctl3DLineStyle style) {
    GL2 gl2 = gl.getGL2();
    PAN_CtlPoint segment = new PAN_CtlPoint();
    PAN_CtlPoint current = new PAN_CtlPoint();
    PAN_CtlPoint previous = new PAN_CtlPoint();
    int count = 0;
    int dash = 0;
    double[] pattern;
    try {
      pattern = style.worldPattern();
    } catch (Exception exc) {
      return;
    }
    // skip the leading empty dashes
    for (; dash < pattern.length && pattern[dash] == 0.0; dash++) {
    }
    if (dash >= pattern.length) {
      return;
    }
    // remaining is the length still left in the current dash or gap. The sign of pattern[dash]
    // decides between the two, while its magnitude gives the length.
    double remaining = Math.abs(pattern[dash]);
    gl2.glBegin(GL.GL_LINES);
    try {
      while (iter.hasNext()) {
        current = geomEntity.getPoint(iter.next(), current);
        if (count == 0) {
          count++;
          previous.setPoint(current);
          continue;
        }
        segment.setPoint(current);
        double norm = segment.offset(previous).norm();
        // The whole segment fits in the current dash, so the dash is only shortened. For example,
        // with a dash of 5 and a segment of 3, 2 units of that dash carry over to the next
        // segment.
        if (norm < remaining) {
          remaining -= norm;
          // positive dashes are drawn, negative ones are gaps
          if (pattern[dash] > 0.0) {
            gl2.glVertex3f((float) previous.x, (float) previous.y, (float) previous.z);
            gl2.glVertex3f((float) current.x, (float) current.y, (float) current.z);
          }
          previous.setPoint(current);
          continue;
        }
        // A segment longer than the dash is cut at the dash end, and the cut point becomes the new
        // start. For example, a 12 unit segment with the pattern {5, -2} gives 5 drawn, 2 skipped,
        // then 5 drawn, with the last 5 continuing into the next segment.
        for (; norm > remaining; norm = segment.offset(previous).norm()) {
          segment.setPoint(current);
          segment = segment.offset(previous).normalize().scale(remaining).translate(previous);
          if (pattern[dash] > 0.0) {
            gl2.glVertex3f((float) previous.x, (float) previous.y, (float) previous.z);
            gl2.glVertex3f((float) segment.x, (float) segment.y, (float) segment.z);
          }
          previous.setPoint(segment);
          do {
            // The dash index wraps around so the pattern repeats. Zero entries are skipped, and at
            // least one entry is nonzero because of the check above.
            dash = (dash + 1) % pattern.length;
          } while (dash < pattern.length && pattern[dash] == 0.0);
          remaining = Math.abs(pattern[dash]);
          segment.setPoint(current);
        }
        remaining -= norm;
        if (pattern[dash] > 0.0) {
          gl2.glVertex3f((float) previous.x, (float) previous.y, (float) previous.z);
          gl2.glVertex3f((float) current.x, (float) current.y, (float) current.z);
        }
        previous.setPoint(current);
      }
    } finally {
      gl2.glEnd();
    }
  }

  /**
   * builds a display list with the silhouette edges of a surface seen from
   * the given point.
   * 
   * @param gl a GL context
   * @param entity a vue entity
   * @param point the view point in entity space
   * @param dc a draw context
   * @return int a list index, 0 if none was built
   */
  private int buildPointList(GL gl, VueEntity entity, PAN_CtlPoint point, DrawContext dc) {
    if (entity == null) {
      return 0;
    }
    GeometryEntity geomEntity = entity.getGeometry();
    if (!(geomEntity instanceof GeomSurface)) {
      return 0;
    }
    GeomSurface surface = (GeomSurface) geomEntity;
    Color color = getFallbackColorValue();
    if (color == null) {
      color = dc.getForegroundColor();
    }
    GL2 gl2 = gl.getGL2();
    int listId = 0;
    synchronized (surface) {
      // A list is created only when the surface has at least one silhouette edge. Otherwise
      // pointList becomes 0.
      Enumeration edges = surface.getEnumerationAt(point);
      if (edges.hasMoreElements()) {
        listId = gl2.glGenLists(1);
        if (gl2.glIsList(listId)) {
          gl2.glNewList(listId, GL2.GL_COMPILE);
          try {
            gl2.glBegin(GL.GL_LINES);
            try {
              setColor(gl, color);
              while (edges.hasMoreElements()) {
                PAN_CtlPoint[] pair = (PAN_CtlPoint[]) edges.nextElement();
                gl2.glVertex3f((float) pair[0].x, (float) pair[0].y, (float) pair[0].z);
                gl2.glVertex3f((float) pair[1].x, (float) pair[1].y, (float) pair[1].z);
              }
            } finally {
              gl2.glEnd();
            }
          } finally {
            gl2.glEndList();
          }
        } else {
          listId = 0;
        }
      }
    }
    return listId;
  }

  /**
   * draws the visible edges of a surface and its markup edges. Markup edges
   * with arc information are collected for drawArcs.
   * 
   * @param gl a GL context
   * @param surface the surface
   * @param curve the curve of the surface
   * @param color the edge color, may be null
   * @param markupColor the markup color
   */
  protected void drawEdgesOfCurve(GL gl, GeomSurface surface, GeomCurve curve,
      Color color, Color markupColor) {
    if (curve == null || curve.isValid()) {
      return;
    }
    GL2 gl2 = gl.getGL2();
    gl2.glDisable(GL2.GL_LIGHTING);
    // Without a color from the triangles, the color attribute of bound 0 is used when it is a
    // valid RGB value.
    if (color == null) {
      Object datum = surface.getValueOf(GeometryEntity.COLOR_ATTRIBUTE, 0);
      if (datum instanceof Integer) {
        int rgb = (Integer) datum;
        if (Util.isRGB(rgb)) {
          color = new Color(rgb);
        }
      }
      if (color != null) {
        setColor(gl, color);
      }
    }
    PAN_CtlPoint vertex = new PAN_CtlPoint();
    IntIterator edgeIter = curve.getCurveIterator(8);
    while (edgeIter.hasNext()) {
      int edge = edgeIter.next();
      if (curve.isCurveClosed(edge)) {
        gl2.glBegin(GL2.GL_LINE_STRIP);
        try {
          IntIterator iter = surface.getBoundsFor(edge);
          while (iter.hasNext()) {
            vertex = surface.getPoint(iter.next(), vertex);
            gl2.glVertex3f((float) vertex.x, (float) vertex.y, (float) vertex.z);
          }
        } finally {
          gl2.glEnd();
        }
      }
    }
    // The negative polygon offset pulls the markup polygons in front of the coplanar surface.
    gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
    gl2.glPolygonOffset(-1.0f, -1.0f);
    setColor(gl, markupColor);
    // Arcs are gathered again on every compile, so stale entries from an earlier surface are
    // cleared.
    if (arcs != null) {
      arcs.clear();
    }
    IntIterator markupIter = curve.getCurveIterator(8);
    while (markupIter.hasNext()) {
      int edge = markupIter.next();
      if (curve.isCurveOpen(edge)) {
        VueArcInfo info = curve.getArcInfo(edge);
        if (info != null) {
          if (arcs == null) {
            arcs = new ArrayList();
          }
          arcs.add(info);
          // Markup edges with arc information are not drawn into the list. drawArcs draws them
          // later with a tessellation that depends on their size on screen.
          continue;
        }
        gl2.glBegin(GL2.GL_POLYGON);
        try {
          IntIterator iter = surface.getBoundsFor(edge);
          while (iter.hasNext()) {
            vertex = surface.getPoint(iter.next(), vertex);
            gl2.glVertex3d(vertex.x, vertex.y, vertex.z);
          }
        } finally {
          gl2.glEnd();
        }
      }
    }
    gl2.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
    gl2.glEnable(GL2.GL_LIGHTING);
  }

  /**
   * draws the collected arcs with a number of segments depending on their
   * size on screen. Arcs outside the visible area are skipped.
   * 
   * @param gl a GL context
   * @param list the arcs
   * @param dc a draw context
   */
  private void drawArcs(GL gl, List list, DrawContext dc) {
    if (list == null || list.isEmpty()) {
      return;
    }
    GL2 gl2 = gl.getGL2();
    gl2.glDisable(GL2.GL_LIGHTING);
    setColor(gl, dc.getForegroundColor());
    gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
    gl2.glPolygonOffset(-1.0f, -1.0f);
    try {
      int grown = 0;
      HMatrix transform = getTransform();
      boolean transformed = transform != null && !transform.isIdentity();
      Rectangle bounds = dc.getClientBounds((Rectangle) null);
      PAN_CtlPoint point = new PAN_CtlPoint();
      PAN_CtlPoint majorAxis = new PAN_CtlPoint();
      PAN_CtlPoint minorAxis = new PAN_CtlPoint();
      for (int i = 0; i < list.size(); i++) {
        VueArcInfo info = (VueArcInfo) list.get(i);
        info.getMajorAxis(majorAxis);
        double radius = majorAxis.norm();
        // The diameter is measured in screen pixels. For example, a radius of 2, a pixel scale of
        // 10 and a transform scale of 1 give a diameter of 40 pixels.
        double diameter = 2.0 * radius * dc.getWorldScale() * transform.getScale();
        // Arcs smaller than half a pixel are skipped, so no degenerate polygons are sent.
        if (diameter < 0.5) {
          continue;
        }
        int pixels = (int) diameter;
        // enlarge the visible area so arcs partly outside are kept
        if (pixels > grown) {
          int delta = pixels - grown;
          bounds.grow(delta, delta);
          grown = pixels;
        }
        PAN_CtlPoint arcCenter = info.getCenter(point);
        if (transformed) {
          arcCenter = transform.transform(arcCenter, arcCenter);
        }
        // The center is projected to screen space only for the visibility test. The arc vertices
        // below are emitted in entity space from info.getCenter.
        point = dc.worldToClient(arcCenter, arcCenter);
        if (!bounds.contains((int) point.x, (int) point.y)) {
          continue;
        }
        info.getMinorAxis(minorAxis);
        majorAxis.normalize();
        minorAxis.normalize();
        // The segment count follows the on-screen diameter in pixels, clamped to the range 3 to
        // 32. For example, 2 pixels give 3 segments, 20 give 20, and 100 give 32.
        int segments = pixels < 3 ? 3 : pixels > 32 ? 32 : pixels;
        double step = Math.abs(info.getEndAngle() - info.getStartAngle()) / segments;
        gl2.glBegin(GL2.GL_POLYGON);
        try {
          double cosStep = Math.cos(step);
          double sinStep = Math.sin(step);
          double startAngle = info.getStartAngle();
          double cos = Math.cos(startAngle);
          double sin = Math.sin(startAngle);
          for (int k = 0; k <= segments; k++) {
            point = info.getCenter(point);
            point.x += radius * (majorAxis.x * cos + minorAxis.x * sin);
            point.y += radius * (majorAxis.y * cos + minorAxis.y * sin);
            point.z += radius * (majorAxis.z * cos + minorAxis.z * sin);
            gl2.glVertex3d(point.x, point.y, point.z);
            // rotate by one step
            double nextSin = sin * cosStep + sinStep * cos;
            cos = cos * cosStep - sin * sinStep;
            sin = nextSin;
          }
        } finally {
          gl2.glEnd();
        }
      }
    } finally {
      gl2.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
      gl2.glEnable(GL2.GL_LIGHTING);
    }
  }

  /**
   * resolves the color of a bound, applying the attribute modifiers first.
   * 
   * @param boundIndex the bound index
   * @param surface the surface
   * @param curve the curve of the surface
   * @param modifiers the attribute modifiers, may be null
   * @return int the color value
   */
  private int resolveModifiedColor(int boundIndex, GeomSurface surface,
      GeomCurve curve, VueAttributeModifiers modifiers) {
    if (modifiers != null) {
      // Modifier type 2 is looked up by the element id of the bound, and type 1 by the attribute
      // index. Either lookup falls through to the color stored on the surface when it has no
      // value.
      if (modifiers.getModifierType(GeometryEntity.COLOR_ATTRIBUTE) == 2) {
        Object value = modifiers.get(GeometryEntity.COLOR_ATTRIBUTE,
            curve.getCurveStart(7, boundIndex));
        if (value != null) {
          return (Integer) value;
        }
      }
      if (modifiers.getModifierType(GeometryEntity.COLOR_ATTRIBUTE) == 1) {
        int attributeIndex = surface.getIndexOf(GeometryEntity.COLOR_ATTRIBUTE, boundIndex);
        Object value = modifiers.get(GeometryEntity.COLOR_ATTRIBUTE, attributeIndex);
        if (value != null) {
          return (Integer) value;
        }
      }
    }
    Integer datum = (Integer) surface.getValueOf(GeometryEntity.COLOR_ATTRIBUTE, boundIndex);
    // A bound without a color attribute yields 0.
    return datum != null ? datum.intValue() : 0;
  }

  /**
   * recomputes the section edges of the entity and their display list.
   * 
   * @param gl a GL context
   * @param model the model
   * @param entity the entity
   * @param dc a draw context
   * @param changed a flag forcing the recomputation
   * @param state a render state
   * @return boolean always true
   */
  private boolean updateSectionEdges(GL gl, VueModel model, VueEntity entity,
      DrawContext dc, boolean changed, RenderState state) {
    VueEntity previous = sectionEdges;
    VueEntity edges = model.getSectioning().getSectionEdges(entity,
        getSectioningOptions(), changed);
    sectionEdges = edges;
    if (edges == null) {
      // With no section edges, the previous list is deleted. Otherwise the previous list is
      // deleted and a new list is compiled.
      if (sectionEdgeList != 0) {
        deleteList(gl, sectionEdgeList);
        sectionEdgeList = 0;
      }
    } else {
      releaseSectionEdges(gl);
      sectionEdgeList = compileLineList(gl, edges, dc);
    }
    return true;
  }

  /**
   * recomputes the shaded section from the section edges and its display list.
   * 
   * @param gl a GL context
   * @param model the model
   * @param entity the entity
   * @param dc a draw context
   * @param changed a flag forcing the recomputation
   * @return boolean always true
   */
  private boolean updateShadedSection(GL gl, VueModel model, VueEntity entity,
      DrawContext dc, boolean changed) {
    // The previous shaded section list is always deleted first. With no section edges, no shaded
    // section is drawn.
    if (shadedSectionList != 0) {
      deleteList(gl, shadedSectionList);
      shadedSectionList = 0;
    }
    VueEntity edges = sectionEdges;
    if (edges != null) {
      SectioningOptions options = getSectioningOptions();
      VueEntity shaded = null;
      TesselatorImpl tesselator = null;
      try {
        tesselator = new TesselatorImpl();
        shaded = model.getSectioning().getShadedSection(edges, options, changed, tesselator);
        // shadedSection is updated only on success. After a failed tessellation the previous
        // entity stays in place, while its list has already been deleted.
        shadedSection = shaded;
      } catch (Exception e) {
        Messages.error("Enable to perform tesselation", e);
      } finally {
        if (tesselator != null) {
          // The tesselator is destroyed in every case, including when getShadedSection throws.
          tesselator.destroy();
        }
      }
      if (shaded != null) {
        // The shaded section follows the reflection state of the entity, in the same way as the
        // face pass.
        shadedSectionList = compileMeshList(gl, shaded, !cacheKey.isReflection(), dc, false);
      }
    }
    return true;
  }

  /**
   * releases the section edges list.
   * 
   * @param gl the GL object
   */
  private final void releaseSectionEdges(GL gl) {
    if (sectionEdgeList != 0) {
      deleteList(gl, sectionEdgeList);
      sectionEdgeList = 0;
    }
  }

  /**
   * sets up the clip plane for the sectioning options. Only one side of the
   * plane can be clipped.
   * 
   * @param gl a GL context
   * @param options the sectioning options
   */
  private void applyClipPlane(GL gl, SectioningOptions options) {
    if (options == null) {
      return;
    }
    GL2 gl2 = gl.getGL2();
    if (!options.isEnabled()) {
      gl2.glDisable(GL2.GL_CLIP_PLANE0);
      return;
    }
    boolean showFront = options.getOptionShowFront();
    boolean showBack = options.getOptionShowBack();
    options.getOptionShowEdges();
    PAN_CtlPoint planeNormal = options.getPlaneNormal(null);
    PAN_CtlPoint planeOrigin = options.getPlaneOrigin(null);
    if (planeNormal != null && planeOrigin != null) {
      // A clip plane is set only when exactly one of front and back is shown. With both shown or
      // both hidden, clipping is disabled.
      if (showBack ^ showFront) {
        // A normal of near zero length cannot define a plane. The previous clip plane state is
        // then left as it is.
        if (Math.abs(planeNormal.norm()) < 0.0001) {
          return;
        }
        if (showBack) {
          // Showing the back side flips the plane normal, so the opposite half space is kept.
          planeNormal.scale(-1.0);
        }
        double[] equation = new double[4];
        equation[0] = planeNormal.getX();
        equation[1] = planeNormal.getY();
        equation[2] = planeNormal.getZ();
        // This is the plane equation n·x + d = 0 with d = -n·origin. For example, a normal (0,0,1)
        // through the origin (0,0,5) gives d = -5, and points with z ≥ 5 are kept.
        equation[3] = -planeNormal.dot(planeOrigin);
        // The small offset moves the plane slightly so that geometry lying exactly on the section
        // plane is not clipped away.
        equation[3] += 0.0001;
        gl2.glEnable(GL2.GL_CLIP_PLANE0);
        gl2.glClipPlane(GL2.GL_CLIP_PLANE0, equation, 0);
      } else {
        gl2.glDisable(GL2.GL_CLIP_PLANE0);
      }
    } else {
      gl2.glDisable(GL2.GL_CLIP_PLANE0);
    }
  }

  /**
   * computes the transform of a non zoomable entity, scaled so that it keeps
   * its size on screen.
   * 
   * @param context a render context
   * @return HMatrix the matrix, may be null
   */
  private HMatrix getNonZoomableTransform(RenderContext context) {
    double height = context.getDrawContext().getClientBounds((Rectangle) null).height;
    // The scale is view units per pixel. For example, a view range 200 units high in a 400 pixel
    // viewport gives 0.5.
    double scale = context.getDrawContext().getClipVolume((PAN_CtlRange) null).getHeight()
        / (1.0 * height);
    PAN_CtlRange range = getBoundingBox2(null);
    if (range != null && !range.isEmpty()) {
      // Dividing by the radius makes the result independent of the entity size. For example, 0.5 /
      // 10 = 0.05, which is then multiplied by 20 to give 1.0.
      scale /= range.getRadius();
    }
    HMatrix transform = getTransform();
    if (transform != null) {
      // The transform is copied, so scaling does not change the transform owned by the entity.
      transform = new HMatrix(transform);
      transform.scale(scale * 20.0, false);
    }
    return transform;
  }

  /**
   * pushes the entity transform and sets up the clip plane.
   * 
   * @param context a render context
   */
  protected void setupMatrix(RenderContext context) {
    setupMatrix(context, true);
  }

  /**
   * pushes the entity transform.
   * 
   * @param context a render context
   * @param withClipPlane a flag to set up the clip plane as well
   */
  protected void setupMatrix(RenderContext context, boolean withClipPlane) {
    GL gl = context.getGL();
    GL2 gl2 = gl.getGL2();
    if (withClipPlane) {
      applyClipPlane(gl, getSectioningOptions());
    }
    gl2.glMatrixMode(GL2.GL_MODELVIEW);
    gl2.glPushMatrix();
    HMatrix transform = null;
    if (entity != null) {
      if (entity.isNonZoomable()) {
        transform = getNonZoomableTransform(context);
      } else {
        transform = getTransform();
      }
    }
    if (transform != null) {
      gl2.glMultMatrixd(transform.getMatrix(null, false), 0);
    }
  }

  /**
   * pops the entity transform and disables the clip plane.
   * 
   * @param context a render context
   */
  protected void teardownMatrix(RenderContext context) {
    GL2 gl2 = context.getGL().getGL2();
    // Color material is re-enabled in case a draw method left it disabled.
    gl2.glEnable(GL2.GL_COLOR_MATERIAL);
    gl2.glPopMatrix();
    gl2.glDisable(GL2.GL_CLIP_PLANE0);
  }

  /**
   * sets the current color with the given alpha.
   * 
   * @param gl a GL context
   * @param color the color, ignored if null
   * @param alpha the alpha value
   */
  protected void setColor(GL gl, Color color, double alpha) {
    if (color != null) {
      float red = color.getRed() / 255.0F;
      float green = color.getGreen() / 255.0F;
      float blue = color.getBlue() / 255.0F;
      gl.getGL2().glColor4f(red, green, blue, (float) alpha);
    }
  }

  /**
   * sets the current color with the transparency of the entity.
   * 
   * @param gl a GL context
   * @param color the color, ignored if null
   */
  protected void setColor(GL gl, Color color) {
    setColor(gl, color, getTransparency());
  }

  /**
   * disables all lights and sets a full white ambient light.
   * 
   * @param gl a GL context
   */
  protected void setDepthState(GL gl) {
    GL2 gl2 = gl.getGL2();
    float[] ambient = { 1.0F, 1.0F, 1.0F, 1.0F };
    // All eight fixed-function lights are turned off and the ambient light is set to full white,
    // so lines are drawn at their plain color.
    for (int i = 0; i < 8; i++) {
      gl2.glDisable(GL2.GL_LIGHT0 + i);
    }
    gl2.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, ambient, 0);
  }

  /**
   * draws the entity in the given render mode.
   * 
   * @param context a render context
   * @param renderMode the render mode
   * @return boolean true if the shading was left for a later pass
   */
  private boolean drawRenderMode(RenderContext context, int renderMode) {
    boolean opaquePass = context.isOpaquePass();
    boolean transparent = isTransparent();
    int mode = resolveRenderMode(context, renderMode);
    // transparent shaded geometry is drawn in the transparent pass
    if (transparent && !opaquePass && isSolidMode(mode)) {
      return true;
    }
    DrawContext dc = context.getDrawContext();
    boolean transparentPass = context.isTransparentPass();
    boolean flagged = dc.isMouseActionActivated();
    boolean deferred = false;
    GL gl = context.getGL();
    GL2 gl2 = gl.getGL2();
    // The material is applied before the color is set and before the passes are drawn. A render
    // mode without a texture disables GL_TEXTURE_2D here.
    applyMaterial(gl, dc, mode);
    Color color = resolveColor(context);
    if (color != null) {
      setColor(gl, color);
      // With an explicit color, color material is disabled so that the material state does not
      // override glColor. It is re-enabled at the end only when it was disabled.
      gl2.glDisable(GL2.GL_COLOR_MATERIAL);
    }
    switch (mode) {
    case 1:
    case 16384:
      gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
      drawPassList(context, FACE_PASS, transparentPass);
      if (transparentPass && flagged) {
        // In a flagged transparent pass the arcs are not drawn.
        break;
      }
      drawArcs(gl, arcs, dc);
      break;
    case 2:
      try {
        setDepthState(gl);
        gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
        drawPassList(context, FACE_PASS, false);
      } finally {
        dc.refreshLighting(gl);
      }
      break;
    case 4:
      try {
        setDepthState(gl);
        drawPassList(context, EDGE_PASS, false);
      } finally {
        dc.refreshLighting(gl);
      }
      break;
    case 8:
      // In mode 8 the opaque pass draws only the faces. The edges and the silhouette list are
      // drawn in the other passes.
      if (opaquePass) {
        drawPassList(context, FACE_PASS, false);
        break;
      }
      try {
        setDepthState(gl);
        gl2.glLineWidth(1.5F);
        drawPassList(context, EDGE_PASS, false);
        // The silhouette list is called only when it exists and the draw context is not flagged.
        // drawPoint builds this list.
        if (!dc.isMouseActionActivated() && gl2.glIsList(pointList)) {
          gl2.glCallList(pointList);
        }
        gl2.glLineWidth(1.0F);
      } finally {
        dc.refreshLighting(gl);
      }
      break;
    case 16:
      try {
        setDepthState(gl);
        drawPassList(context, EDGE_PASS, false);
        if (!dc.isMouseActionActivated() && gl2.glIsList(pointList)) {
          gl2.glCallList(pointList);
        }
      } finally {
        dc.refreshLighting(gl);
      }
      break;
    case 32:
    case 32768:
      // Faces are drawn when the pass matches the entity. That is the main pass for an opaque
      // entity, or the deferred pass (where isOpaquePass is true) for a transparent entity.
      // Otherwise the faces are left for the other pass and reported as deferred.
      if (!(opaquePass ^ transparent)) {
        gl2.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
        // The positive polygon offset pushes the faces back in depth, so the edges drawn
        // afterwards at the same depth stay visible.
        gl2.glPolygonOffset(1.0F, 1.0F);
        gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
        drawPassList(context, FACE_PASS, transparentPass);
        gl2.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
      } else {
        deferred = true;
      }
      if (!opaquePass) {
        try {
          for (int i = 0; i < 8; i++) {
            gl2.glDisable(GL2.GL_LIGHT0 + i);
          }
          // In this mode the edges are drawn with all lights off and zero ambient light.
          // restoreLighting in the finally block puts the draw context lighting back.
          gl2.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] { 0.0F, 0.0F, 0.0F, 0.0F }, 0);
          gl2.glLineWidth(1.5F);
          drawPassList(context, EDGE_PASS, false);
          gl2.glLineWidth(1.0F);
        } finally {
          dc.refreshLighting(gl);
        }
        if (transparentPass && flagged) {
          break;
        }
        drawArcs(gl, arcs, dc);
      }
      break;
    case 64:
      gl2.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_POINT);
      drawPassList(context, FACE_PASS, false);
      break;
    case 128: {
      PAN_CtlOrientedRange rangeBox = context.getRangeBox();
      rangeBox.setRange(getBoundingBox2(context.getRange()));
      if (!rangeBox.isCleared()) {
        drawRangeBox(rangeBox, context, GL2.GL_FILL, null);
      }
      break;
    }
    default:
      break;
    }
    if (color != null) {
      gl2.glEnable(GL2.GL_COLOR_MATERIAL);
    }
    return deferred;
  }

  /**
   * draws a pass directly from the surface geometry when no list is cached.
   * 
   * @param renderContext a rendering context
   * @param index rendering pass index
   */
  private void drawPassFallback(RenderContext renderContext, short index) {
    if (index != FACE_PASS && index != EDGE_PASS) {
      return;
    }
    GeometryEntity geometry = entity.getGeometry();
    if (!(geometry instanceof GeomSurface)) {
      return;
    }
    GeomSurface surface = (GeomSurface) geometry;
    GeomCurve curve = surface.getStyle();
    if (curve == null || curve.isValid()) {
      return;
    }
    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = renderContext.getDrawContext().getForegroundColor();
    }
    Color markupColor = renderContext.getDrawContext().getForegroundColor();
    VueAttributeModifiers attributeModifiers = entity.getAttributeModifiers();
    GL gl = renderContext.getGL();
    gl.getGL2();
    synchronized (geometry) {
      if (index == FACE_PASS) {
        // geometry mirrored by the transform flips the vertex order
        boolean oneSided = !cacheKey.isReflection();
        if (isTransparent()) {
          drawTransparentSurface(gl, surface, curve, attributeModifiers,
              oneSided, fallbackColor, markupColor);
        } else {
          drawSurfaceTriangles(gl, surface, attributeModifiers, curve,
              oneSided, fallbackColor, markupColor);
        }
      } else {
        drawGeometryCurves(gl, geometry, fallbackColor, true);
      }
    }
  }

  /**
   * calls the cached list of a pass. In the selection pass a missing list is
   * replaced by direct drawing, otherwise a missing list is created.
   * 
   * @param renderContext a display context
   * @param index the pass index
   * @param snapshot a flag to search the lists of the other levels first
   */
  private void drawPassList(RenderContext renderContext, short index, boolean snapshot) {
    RenderState state = renderContext.getRenderState();
    // A copy is used so that setting the pass and level does not change the shared cacheKey, which
    // renderWithRenderer and other methods keep reading.
    CacheKey localKey = new CacheKey(cacheKey);
    localKey.setPass(index);

    int listIndex = 0;
    // In the selection pass, missing lists are never created. The geometry is drawn directly
    // instead, so selection does not fill the cache.
    if (renderContext.isSelectionPass()) {
      listIndex = state.lookup(localKey);
      if (listIndex == 0) {
        if (isCurvedFlag()) {
          drawCurvedPass(renderContext, index);
        } else {
          drawPassFallback(renderContext, index);
        }
        return;
      }
    } else {
      if (snapshot) {
        // With snapshot set, levels 0 to 3 are searched for any cached list before a new one is
        // created. The level of localKey is then restored, so state.create uses the original
        // level.
        int savedLevel = localKey.getLevelKey(); // save back
        for (int i = 0; i < 4; i++) {
          localKey.setLevel(i);
          listIndex = state.lookup(localKey);
          if (listIndex != 0) {
            break;
          }
        }
        localKey.setLevel(savedLevel); // back to normal
      }
      if (listIndex == 0) {
        // if not found create one
        listIndex = state.create(localKey);
      }
    }

    GL2 gl2 = renderContext.getGL().getGL2();
    if (gl2.glIsList(listIndex)) {
      gl2.glCallList(listIndex);
    }
  }
  
  /**
   * checks if the list of a pass is available.
   * 
   * @param pass the pass
   * @param state a render state
   * @param index the level
   * @return boolean a flag indicating if the list is available
   */
  private boolean storeKeyPass(short pass, RenderState state, int index) {
    // This changes the shared cacheKey, whose pass and level then keep these values.
    cacheKey.setPass(pass);
    cacheKey.setLevel(index);
    return state.lookup(cacheKey) != 0;
  }

  /**
   * checks if the lists of all passes are available.
   * 
   * @param rules pass rules
   * @param state a render state
   * @param index the level
   * @return boolean a flag indicating if all lists referenced are available
   */
  boolean hasCachedKeys(short[] rules, RenderState state, int index) {
    for (int i = 0; i < rules.length; i++) {
      // Negative rules are unused slots and count as available.
      if (rules[i] >= 0 && !storeKeyPass(rules[i], state, index)) {
        return false;
      }
    }
    return true;
  }

  /**
   * returns the number of passes needed by the render mode.
   * 
   * @return int the pass count
   */
  int getPassCount() {
    if (cacheKey == null) {
      return 0;
    }    
    int result;
    switch (getRenderMode()) {
    case 1:
    case 2:
    case 4:
    case 16:
    case 64:
    case 16384:
      result = 1;
      break;
    // Modes 8, 32 and 32768 use two passes and the other known modes use one. Unknown modes use
    // none.
    case 8:
    case 32:
    case 32768:
      result = 2;
      break;
    default:
      result = 0;
      break;
    }
    return result;
  }

  /**
   * delete a list if a specific and correct list index is supplied.
   * 
   * @param gl an OpenGL context
   * @param listKey a list key
   */
  private void deleteList(GL gl, int listKey) {
    GL2 gl2 = gl.getGL2();
    // Only valid list ids are deleted, so 0 and stale ids are ignored.
    if (gl2.glIsList(listKey)) {
      gl2.glDeleteLists(listKey, 1);
    }
  }

  /**
   * stores the index of an active cache level.
   * 
   * @param index an integer
   */
  void setCacheIndex(int index) {
    if (cacheKey != null) {
      cacheKey.setLevel(index);
    }
  }

  /**
   * the purpose of this method is to draw the current bounding box.
   * 
   * @param rangeBox
   *          a paramatope
   * @param displayContext
   *          a display context
   * @param polygonMode
   *          a polygon mode
   * @param color the color
   */
  protected void drawRangeBox(PAN_CtlOrientedRange rangeBox,
      RenderContext displayContext, int polygonMode, Color color) {
    GL gl = displayContext.getGL();
    GL2 gl2 = gl.getGL2();

    gl2.glPolygonMode(GL.GL_FRONT_AND_BACK, polygonMode);
    // Line mode draws without lighting, and lighting is restored in the finally block.
    if (polygonMode != GL2.GL_FILL) {
      gl2.glDisable(GL2.GL_LIGHTING);
    }

    gl2.glLineWidth(2.0F);

    // With no color given, the box uses the fallback chain of resolveDefaultColor.
    if (color == null) {
      color = resolveDefaultColor(displayContext);
    }
    setColor(gl, color);

    gl2.glBegin(GL2.GL_QUADS);
    PAN_CtlPoint box_point = new PAN_CtlPoint();
    try {

      // Z Result Axis Minus XY Plane
      PAN_CtlPoint axis = rangeBox.getAxis(2,
          box_point);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 0
      PAN_CtlPoint result = rangeBox.getCorner(0,
          axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 1
      result = rangeBox.getCorner(1, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 3
      result = rangeBox.getCorner(3, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 2
      result = rangeBox.getCorner(2, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // Minus Z Result Axis
      axis = rangeBox.getAxis(2, result)
          .scale(-1.0);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 6
      result = rangeBox.getCorner(6, axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 7
      result = rangeBox.getCorner(7, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 5
      result = rangeBox.getCorner(5, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 4
      result = rangeBox.getCorner(4, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // Y Result Axis
      axis = rangeBox.getAxis(1, result);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 0
      result = rangeBox.getCorner(0, axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 2
      result = rangeBox.getCorner(2, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 6
      result = rangeBox.getCorner(6, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 4
      result = rangeBox.getCorner(4, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // Minus Y Result Axis
      axis = rangeBox.getAxis(1, result)
          .scale(-1.0);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 1
      result = rangeBox.getCorner(1, axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 5
      result = rangeBox.getCorner(5, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 7
      result = rangeBox.getCorner(7, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 3
      result = rangeBox.getCorner(3, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // X Result Axis
      axis = rangeBox.getAxis(0, result);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 7
      result = rangeBox.getCorner(7, axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 6
      result = rangeBox.getCorner(6, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 2
      result = rangeBox.getCorner(2, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 3
      result = rangeBox.getCorner(3, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // Minus X Result Axis
      axis = rangeBox.getAxis(0, result)
          .scale(-1.0);
      gl2.glNormal3d(axis.x, axis.y, axis.z);

      // vertice 0
      result = rangeBox.getCorner(0, axis);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 4
      result = rangeBox.getCorner(4, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 5
      result = rangeBox.getCorner(5, result);
      gl2.glVertex3d(result.x, result.y, result.z);

      // vertice 1
      result = rangeBox.getCorner(1, result);
      gl2.glVertex3d(result.x, result.y, result.z);
    } finally {
      gl2.glEnd();
      if (polygonMode != GL2.GL_FILL) {
        gl2.glEnable(GL2.GL_LIGHTING);
      }

      // now set back all OpenGL parameters
      gl2.glLineWidth(1.0F);
    }
  }

  /**
   * releases the registered keys of a pass, or of all passes for -1, and
   * deletes their lists when no longer referenced.
   * 
   * @param gl the GL object
   * @param state the render state
   * @param rules the pass, -1 for all
   * @param node the view node
   */
  private void releaseLists(GL gl, RenderState state, short rules, ViewNode node) {
    gl.getGL2();
    // The loop runs backwards because entries are removed by index during the loop.
    for (int i = pendingListKeys.size() - 1; i >= 0; i--) {
      CacheKey item = (CacheKey) pendingListKeys.get(i);
      if (rules == -1 || item.getPass() == rules) {
        pendingListKeys.remove(i);
        // A list is deleted only when no other key in the render state still references it. A
        // shared list is only unregistered here.
        if (state.getReferenceCount(item) == 0) {
          int index = state.remove(item);
          if (index != 0) {
            deleteList(gl, index);
          }
        }
      }
    }
  }

  /**
   * registers a copy of the key and stores its list in the render state.
   * 
   * @param state the state
   * @param key the key
   * @param index the list index, 0 to release the stored one
   * @param node the view node
   */
  private void storeKey(RenderState state, CacheKey key, int index,
      ViewNode node) {
    // Copies are registered only once. The copy keeps later setPass and setLevel calls on cacheKey
    // from changing the registered key.
    if (pendingListKeys.contains(key) == false) {
      CacheKey localKey = key.copy();
      pendingListKeys.add(localKey);
      if (index != 0) {
        state.store(localKey, index);
      } else {
        // An index of 0 means the list already exists in the state. In that case release is called
        // instead of store, and the key is still recorded as registered.
        state.release(localKey);
      }
    }
  }

  /**
   * called to release a key including its list if the key is no longer
   * referenced in the render state.
   * 
   * @param gl the GL object
   * @param state the state object
   * @param key the key to release
   * @param node the view node
   */
  private void releaseKey(GL gl, RenderState state, CacheKey key,
      ViewNode node) {
    // remove returns false for a key this instance never registered, and then nothing is deleted.
    if (pendingListKeys.remove(key) && state.getReferenceCount(key) == 0) {
      int index = state.remove(key);
      if (index != 0) {
        deleteList(gl, index);
      }
    }
  }

  /**
   * returns the comparison state value
   * 
   * @param entity the entity to inspect
   * @return CompareState the state
   */
  private CompareState getCompareState(VueEntity entity) {
    return (CompareState) entity.getEntityAttributes().getUserAttribute(
      VueEntityAttributes.ATTRIB_COMPARE_STATE);
  }

  /**
   * Returns the color to be used for the compare state.
   * 
   * @param state a state id
   * @return Color the color
   */
  private Color getStateColor(int state) {
    Color retColor;
    switch (state) {
    case 8:
      retColor = PRIMARY_COMPARE_COLOR;
      break;
    case 16:
      retColor = SECONDARY_COMPARE_COLOR;
      break;
    default:
      retColor = DEFAULT_COMPARE_COLOR;
    }
    return retColor;
  }

  /**
   * @return boolean false by default
   */
  protected boolean isLayered() {
    return false;
  }

  /**
   * disables the center point drawing when true.
   * 
   * @return boolean false by default
   */
  protected boolean isDeferred() {
    return false;
  }

  /**
   * Checks if the entity is to be rendered above the model.
   * 
   * @return boolean a flag
   */
  boolean isRenderedAboveModel() {
    if (!isSpecialType()) {
      return false;
    }
    Object result = entity.getEntityAttributes().getEffectiveAttribute(
      VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL);
    // Only an explicit Boolean.TRUE counts. A missing attribute means the entity is not rendered
    // above the model.
    return Boolean.TRUE.equals(result);
  }

  /**
   * Checks for the render modes using a material texture.
   * 
   * @param renderMode a mode
   * @return boolean a flag
   */
  private boolean isSectionGeometry(int renderMode) {
    return (renderMode == 16384 || renderMode == 32768);
  }

  /**
   * applies the material texture as sphere map for the render modes that use it.
   * 
   * @param gl the GL object
   * @param dc
   *          a drawing context
   * @param renderMode
   *          the render mode
   */
  private void applyMaterial(GL gl, DrawContext dc, int renderMode) {
    GL2 gl2 = gl.getGL2();

    // Transparent entities never get the sphere-mapped texture.
    if (isSectionGeometry(renderMode) && !isTransparent()) {
      int textureId = 0;
      Object material = getMaterial();
      if (material == null) {
        // Without a material attribute, the metal environment map resource is used.
        material = METAL_ENVMAP_PATH;
      }
      if (material != null && material instanceof String) {
        textureId = dc.getTextureId((String) material);
        // A cached texture id that is no longer a valid texture is loaded again.
        if (textureId == 0 || !gl2.glIsTexture(textureId)) {
          textureId = dc.loadTexture(gl, (String) material);
        }
      }

      if (textureId > 0) {
        gl2.glEnable(GL2.GL_TEXTURE_2D);
        // texture coordinates come from the normals by sphere mapping
        gl2.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
        gl2.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);

        // use texture mapping
        gl2.glEnable(GL2.GL_TEXTURE_GEN_S);
        gl2.glEnable(GL2.GL_TEXTURE_GEN_T);

        // bind the texture
        if (dc.getHighestTextureId() != textureId) {
          gl2.glBindTexture(GL2.GL_TEXTURE_2D, textureId);
          dc.setHighestTextureId(textureId);
        }
      } else {
        gl2.glDisable(GL2.GL_TEXTURE_2D);
      }
      return;
    }
    gl2.glDisable(GL2.GL_TEXTURE_2D);
  }

  /**
   * Returns true for the shaded render modes.
   * 
   * @param mode Render mode option to view the entity
   * @return boolean a flag
   */
  private boolean isSolidMode(int mode) {
    return (mode == 1 || mode == 16384);
  }

  /**
   * Returns true for the shaded line render modes.
   * 
   * @param mode Render mode option to view the entity
   * @return boolean a flag
   */
  private boolean isOutlineMode(int mode) {
    return (mode == 32 || mode == 32768);
  }

  /**
   * applies the material texture.
   * 
   * @param gl the gl instance
   * @param dc
   *          the draw context
   */
  private void applyMaterialTexture(GL gl, DrawContext dc) {
    Object material = getMaterial();
    if (material instanceof String) {
      dc.loadTexture(gl, (String) material);
    }
  }

  /**
   * get the complete transform of the entity.
   * 
   * @return HMatrix a matrix.
   */
  private HMatrix getTransform() {
    return entity.getEntityTransform().getCompleteTransform(null);
  }

  /**
   * resolves the render mode from the geometry flags of a flagged draw context.
   * 
   * @param context a render context
   * @param mode a render mode
   * @return int a mode
   */
  private int resolveRenderMode(RenderContext context, int mode) {
    if (context.isHighlightPass()) {
      return mode;
    }
    DrawContext dc = context.getDrawContext();
    if (!dc.isMouseActionActivated()) {
      return mode;
    }

    // A flagged draw context replaces the shaded modes by a simpler mode chosen from the geometry
    // flags. The modes stay as they are for unlisted flags and in the highlight pass.
    if (mode == 1 || mode == 32 || mode == 16384 || mode == 32768) {
      switch (dc.getDynamicDisplayMode()) {
      case 2:
        mode = 2;
        break;
      case 3:
        mode = 4;
        break;
      case 4:
        mode = 64;
        break;
      case 6:
        mode = 128;
        break;
      default:
        break;
      }
    }
    return mode;
  }

  /**
   * tells if the geometry is a composite of primitives.
   * 
   * @return boolean a flag
   */
  private boolean isCurvedFlag() {
    return this.curved;
  }

  /**
   * draws the triangles of a transformable primitive. The transform is
   * assumed to be applied.
   * 
   * @param gl the GL surface
   * @param transformable a geometry entity
   * @param oneSided the vertex order of the triangles
   * @param fallback a color
   * @param markupColor a color
   */
  private void drawPrimitiveGeometry(GL gl, GeomTransformable transformable, boolean oneSided, 
      Color fallback, Color markupColor) {
    PAN_CtlPoint[] vertices = { new PAN_CtlPoint(), new PAN_CtlPoint(),
        new PAN_CtlPoint() };
    PAN_CtlPoint[] norms = new PAN_CtlPoint[] { new PAN_CtlPoint(),
        new PAN_CtlPoint(), new PAN_CtlPoint() };
    GL2 gl2 = gl.getGL2();
    
    gl2.glBegin(GL.GL_TRIANGLES);
    try {
      Color color = fallback;
      // check the color attributes for the primitive
      Integer colorIndex = (Integer) transformable.getValueOf(GeometryEntity.COLOR_ATTRIBUTE, 1);
      // The color of a primitive comes from attribute 1. Without a valid RGB value the fallback
      // color is used.
      if (colorIndex != null && Util.isRGB(colorIndex)) {
        color = new Color(colorIndex.intValue());
      }
      if (color != null) {
        setColor(gl, color);
      }

      // for each triplet of (vertice, normal)...
      IntIterator faceIter = transformable.getEdgeIterator();
      while (faceIter.hasNext()) {
        transformable.transformPoints(faceIter.next(), vertices, norms);
        for (int k = 0; k < 3; k++) {
          int kk = (oneSided ? k : 2 - k);
          // for each normal create a shaded point
          gl2.glNormal3f((float) norms[kk].x, (float) norms[kk].y, (float) norms[kk].z);
          gl2.glVertex3f((float) vertices[kk].x, (float) vertices[kk].y, (float) vertices[kk].z);
        }
      }
    } catch (Exception e) {
      Messages.error("Error while creating primitive DL", e);
      // The finally block still closes glBegin before this method returns.
      return;
    } finally {
      gl2.glEnd();
    }
  }

  /**
   * compiles a composite geometry. Each transformable primitive gets its own
   * cached list, the composite list calls them with their transforms applied.
   * 
   * @param gl an OpenGL handle.
   * @param entity a vue entity
   * @param oneSided the vertex order of the triangles
   * @param dc a draw context
   * @param state the render state
   * @return int an id for a display list
   */
  protected int compileCompositeList(GL gl, VueEntity entity, boolean oneSided, DrawContext dc, RenderState state) {
    if (entity == null || entity.getType() == 5 || entity.getType() == 6) {
      return 0;
    }
    CompositeGeometry dataCtx = (CompositeGeometry) entity.getGeometry();
    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = dc.getForegroundColor();
    }
    VueAttributeModifiers attributeModifiers = entity.getAttributeModifiers();
    Color markupColor = dc.getForegroundColor();
    
    GL2 gl2 = gl.getGL2();
    
    GeomSurface[] primitives = dataCtx.getChildren();
    int[] primitiveIDs = new int[primitives.length];
    
    // part 1 -- build a list of all the primitives
    for (int i = 0; i < primitives.length; i++) {
      int listIndex = 0;
      GeomSurface object = primitives[i];
      if (object instanceof GeomTransformable) {
        CacheKey localKey = new CacheKey(cacheKey);
        localKey.setPrimitive(object.getId());

        listIndex = state.lookup(localKey);
        // An existing primitive list is only registered again. Otherwise a new one is compiled and
        // stored under a key that also carries the primitive id.
        if (listIndex != 0 && gl2.glIsList(listIndex)) {
          storeKey(state, localKey, 0, null);
        } else {
          listIndex = gl2.glGenLists(1);
          synchronized (object) {
            gl2.glNewList(listIndex, GL2.GL_COMPILE);
            try {
              drawPrimitiveGeometry(gl, (GeomTransformable) object, oneSided, fallbackColor, markupColor);
            } catch (Exception e) {
              Messages.error("Error while creating primitive display list", e);
            } finally {
              gl2.glEndList();
            }
          }
          storeKey(state, localKey, listIndex, null);
        }
      }
      primitiveIDs[i] = listIndex;
    }
    // create a display list that calls the primitive lists
    // with their transformation applied
    int compositeId = gl2.glGenLists(1);
    if (!gl2.glIsList(compositeId)) {
      return 0;
    }
    
    // part 2 -- creating the array to display. Call the lists
    synchronized (dataCtx) {
      gl2.glNewList(compositeId, GL2.GL_COMPILE);
      try {
        for (int i = 0; i < primitives.length; i++) {
          GeomSurface object = primitives[i];
          if (object instanceof GeomTransformable) {
            // Each primitive transform is pushed and popped around its own drawing, so transforms
            // do not build up between primitives.
            HMatrix affine = ((GeomTransformable)object).transform2(null);
            if (affine != null) {
              gl2.glMatrixMode(GL2.GL_MODELVIEW);
              gl2.glPushMatrix();     
              gl2.glMultMatrixd(affine.getMatrix(null, false), 0);
            }
            // A primitive without a valid list is drawn inline into the composite list.
            if (primitiveIDs[i] != 0 && gl2.glIsList(primitiveIDs[i])) {
              gl2.glCallList(primitiveIDs[i]);
            } else {
              drawPrimitiveGeometry(gl, (GeomTransformable) object, oneSided, fallbackColor, markupColor);
            }
            if (affine != null) {
              gl2.glPopMatrix();
            }
          } else {
            if (isTransparent()) {
              drawTransparentSurface(gl, object, object.getStyle(),
                  attributeModifiers, oneSided, fallbackColor, markupColor);
            } else {
              drawSurfaceTriangles(gl, object, attributeModifiers, object.getStyle(),
                  oneSided, fallbackColor, markupColor);
            }
          }
        }
      } catch (Exception e) {
        Messages.error("Error while creating display list", e);
      } finally {
        gl2.glEndList();
      }
    }
    return compositeId;
  }

  /**
   * compiles the curves of all primitives of a composite geometry.
   * 
   * @param gl a GL context
   * @param entity an entity to inspect
   * @param dc a drawing context
   * @return int a list index
   */
  private int compileSolidList(GL gl, VueEntity entity, DrawContext dc) {
    CompositeGeometry geomEntity = (CompositeGeometry) entity.getGeometry();
    GL2 gl2 = gl.getGL2();
    int listId = gl2.glGenLists(1);
    if (!gl2.glIsList(listId)) {
      return 0;
    }

    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = dc.getForegroundColor();
    }

    synchronized (geomEntity) {
      gl2.glNewList(listId, GL2.GL_COMPILE);
      try {
        GeomSurface[] primitives = geomEntity.getChildren();
        for (int i = 0; i < primitives.length; i++) {
          GeomSurface object = primitives[i];
          if (object instanceof GeomTransformable) {
            HMatrix affine = ((GeomTransformable) object)
              .transform2(null);
            if (affine != null) {
              gl2.glMatrixMode(GL2.GL_MODELVIEW);
              gl2.glPushMatrix();
              gl2.glMultMatrixd(affine.getMatrix(null, false), 0);
            }
            drawGeometryCurves(gl, object, fallbackColor, dc.getLineStyle());
            if (affine != null) {
              gl2.glPopMatrix();
            }
          } else {
            drawGeometryCurves(gl, object, fallbackColor, dc.getLineStyle());
          }
        }
      } finally {
        gl2.glDisable(GL2.GL_LINE_STIPPLE);
        gl2.glEndList();
      }
    }
    return listId;
  }

  /**
   * draws a pass of a composite geometry directly, reusing the cached
   * primitive lists where available.
   * 
   * @param context a render context
   * @param index the pass index
   */
  private void drawCurvedPass(RenderContext context, short index) {
    if (index != FACE_PASS && index != EDGE_PASS) {
      return;
    }

    CompositeGeometry geometry = (CompositeGeometry) entity.getGeometry();

    Color fallbackColor = getFallbackColorValue();
    if (fallbackColor == null) {
      fallbackColor = context.getDrawContext().getForegroundColor();
    }

    Color markupColor = context.getDrawContext().getForegroundColor();
    VueAttributeModifiers attributeModifiers = entity.getAttributeModifiers();
    RenderState state = context.getRenderState();

    GL gl = context.getGL();
    GL2 gl2 = gl.getGL2();

    synchronized (geometry) {
      if (index == FACE_PASS) {
        boolean outerNormal = !cacheKey.isReflection();
        GeomSurface[] primitives = geometry.getChildren();
        for (int i = 0; i < primitives.length; i++) {
          GeomSurface object = primitives[i];
          if (object instanceof GeomTransformable) {
            HMatrix affine = ((GeomTransformable) object).transform2(null);
            if (affine != null) {
              gl2.glMatrixMode(GL2.GL_MODELVIEW);
              gl2.glPushMatrix();
              gl2.glMultMatrixd(affine.getMatrix(null, false), 0);
            }

            // use the primitive list of the render state if there is one
            CacheKey localKey = new CacheKey(cacheKey);
            localKey.setPrimitive(object.getId());

            // Only primitive lists that already exist are used. This path never compiles lists.
            int listIndex = (state != null ? state.lookup(localKey) : 0);
            if (listIndex != 0 && gl2.glIsList(listIndex)) {
              gl2.glCallList(listIndex);
            } else {
              drawSurfaceTriangles(gl, object, attributeModifiers, object.getStyle(),
                outerNormal, fallbackColor, markupColor);
            }
            if (affine != null) {
              gl2.glPopMatrix();
            }
          } else if (isTransparent()) {
            drawTransparentSurface(gl, object, object.getStyle(), attributeModifiers,
                outerNormal, fallbackColor, markupColor);
          } else {
            drawSurfaceTriangles(gl, object, attributeModifiers, object.getStyle(),
                outerNormal, fallbackColor, markupColor);
          }
        }
      } else {
        drawGeometryCurves(gl, geometry, fallbackColor, true);
      }
    }
  }

  /**
   * Checks the type of the entity associated with this instance.
   * 
   * @return boolean true for the entity types 5 and 6
   */
  private boolean isSpecialType() {
    int type = entity.getType();
    return (type == 5 || type == 6);
  }

  /**
   * checks if the geometry of the entity is compiled as a mesh.
   * 
   * @param entity
   *          the entity to check
   * @return boolean a flag
   */
  private boolean isSpecialGeometry(VueEntity entity) {
    return entity.getGeometry() instanceof TriangleMesh
        || entity.getGeometry() instanceof PmiMarkupGeometry;
  }
}
