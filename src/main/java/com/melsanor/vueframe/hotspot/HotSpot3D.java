package com.melsanor.vueframe.hotspot;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.search.AttributeFilter;
import com.melsanor.smaction.search.CompoundFilter;
import com.melsanor.smaction.search.SearchFilter;
import com.melsanor.util.Measurement;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Hot spots for 3D pages.
 */
class HotSpot3D extends HotSpotDefinition implements Faceter {
   
    static final String ATTRIB_NAME_KEY = "DEFINITION_ATTRIB_NAME";

    static final String ATTRIB_VALUE_KEY = "DEFINITION_ATTRIB_VALUE";
    
    private static final String ENTITY_ID_PROPERTY = "HOTSPOT_ENTITY_ID";

    // One highlight per group, keyed by the group name.
    private final HashMap highlights = new HashMap();

    // Graphics for 3D hot spot Faceter interface.
    private Graphics graphics = null;

    /**
     * Constructor.
     */
    public HotSpot3D(HotSpotManager manager, String name, Hashtable attributes) {
        super(manager, name, attributes);
    }

    public String getDefinitions() {
        // Name of the entity attribute this hot spot groups by, matched against either the display
        // name or the internal name of a page definition attribute.
        return getDefinition(ATTRIB_NAME_KEY);
    }

    public String getAttributeValue() {
        return getDefinition(ATTRIB_VALUE_KEY);
    }

    @Override
    public boolean isCaseSensitive() {
        // A missing DEFINITION_MATCHCASE entry parses as false, so matching is case insensitive
        // unless the definition says otherwise.
        return Boolean.valueOf(getDefinition("DEFINITION_MATCHCASE")).booleanValue();
    }

    public String getDefinitionName() {
        final VueEntityDefinitionAttribute attribute = findAttribute(getDefinitions());
        // Falls back to the raw definition text when no page attribute matches, so lookups still
        // use what the user wrote.
        return attribute != null ? attribute.getName() : getDefinitions();
    }

    public byte getAttributeType() {
        final VueEntityDefinitionAttribute attribute = findAttribute(getDefinitions());
        // Zero means no matching attribute, so formatValue falls through to the generic string
        // path.
        return attribute != null ? attribute.getType() : 0;
    }

    private String getEntityValue(VueEntity entity) {
        // Use the effective value of the attribute on the entity.
        final Object value = entity.getEntityAttributes().getEffectiveAttribute(getDefinitionName());
        // Entity values are formatted with forEntity set to true, so integer colors stored on
        // entities get converted with winToJRGB before comparison.
        return formatValue(getAttributeType(), value, true);
    }

    private String formatValue(final byte type, final Object value, boolean forEntity) {
        // Group names and entity values must format identically or findGroup misses; this branch
        // reduces every color form to a Java RGB integer string.
        if (type == 19) { // Colors need to be in RGB format.
            if (value == null) {
                return null;

            } else if (value instanceof Color) {
                return Integer.toString(((Color) value).getRGB());
                
            } else if (value instanceof Integer) {
                // Integers read from an entity are converted with winToJRGB, while integers from a
                // group name are taken as already in Java RGB form.
                final int rgb = forEntity ? Util.winToJRGB(((Integer)value).intValue()) : ((Integer)value).intValue();
                return Integer.toString(rgb);

            } else {
                final Color color = parseColor(value.toString().trim());
                // An unparseable color string yields null, which makes addSpotForEntity skip the
                // entity.
                return color != null ? Integer.toString(color.getRGB()) : null;
            }
        } else if (type == 11) { // Booleans need to be '1' (true) or '0' (false)
            boolean isTrue = false;
            if (value == null) {
                // A missing boolean value counts as true only for predefined attributes.
                isTrue = isPredefinedAttribute();
                
            } else if (value instanceof Boolean) {
                isTrue = ((Boolean)value).booleanValue();
                
            } else if (value instanceof Integer) {
                isTrue = ((Integer)value).intValue() == 1;
                
            } else if (value instanceof String) {
                final String stringValue = ((String)value).trim();
                // Only "1", "true" and "t" count as true, ignoring case; any other text becomes
                // "0".
                isTrue = stringValue.equalsIgnoreCase("1") || stringValue.equalsIgnoreCase("true") || stringValue.equalsIgnoreCase("t");
            }
            
            return isTrue ? "1" : "0";
            
        } else if (value != null) {
            final VueEntityDefinitionAttribute attribute = findAttribute(getDefinitions());
            if (attribute != null && attribute.isPhysical() && (value instanceof Measurement)) {
                // For physical attributes only the numeric value is kept, so a Measurement formats
                // without its unit text.
                return "" + ((Measurement)value).getValue();
            }
        }
        
        return value != null ? value.toString() : null;
    }

    @Override
    boolean isSupported() {
        return getBean().is3dPage();
    }

    @Override
    String getType() {
        return "DEFINITION_TYPE_3D_ATTRIBUTE";
    }

    @Override
    void load() {
        // Skips loading when the hot spot is hidden, already highlighted, or shown on a page that
        // is not 3D; setHighlighted(true) at the end makes a repeated call do nothing.
        if (!isVisible() || isHighlighted() || !isSupported()) {
            // Nothing to load.
            return;
        }

        if (getDefinitions() == null) {
            // A definition without an attribute name is hidden for good, so later loads return
            // early.
            setVisible(false);
            Messages.error("Invalid hotspot data: " + ATTRIB_NAME_KEY + " not found.");
            return;
        }

        if (getBean().isPageLoaded()) {
            // Make sure the entity attributes have been loaded, then create groups for our entities.
            GUIFactory.createUtilities().invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Entity attributes have to be present before the descendant search,
                        // because that search filters on attribute values.
                        getVue3DController().ensureEntityAttributes(null);
                        if (hasAttribute()) {
                            populateFromDescendants();
                        }
                        setHighlighted(true);
                    } catch (Exception e) {
                        Messages.error("Error while initializing 3D hotspot", e);
                    }
                }
            });
        }
    }

    @Override
    public HotSpot findHotSpot(Point point, Map cache) {
        if (!isSupported()) {
            return null;
        }

        // The picker is cached in the shared map so all hot spots in one lookup reuse a single ray
        // trace for the same point.
        EntityPicker entityPicker = (EntityPicker) cache.get("SNAP_TOOL");
        if (entityPicker == null) {
            entityPicker = new EntityPicker();
            cache.put("SNAP_TOOL", entityPicker);
        }

        // Pick the entity at the given client point.
        for (VueEntity entity = entityPicker.pickEntity(point); entity != null; entity = entity.getParent()) {
            // Walks from the picked entity up through its ancestors, so clicking a child part
            // finds a spot that was registered on an assembly.
            HotSpot hotSpot = findSpotForEntity(entity);
            if (hotSpot != null) {
                return hotSpot;
            }
        }

        return null;
    }

    @Override
    HotSpotGroup findGroup(String name) {
        if (name == null) {
            return null;
        }

        // Format name so that we can do a group lookup with the given name.
        name = formatValue(getAttributeType(), name, false);
        return super.findGroup(name);
    }

    @Override
    void setGroupColor(HotSpotGroup group, Color color) {
        // Sanity check on the group.
        if ((group == null) || (group.getSpotCount() == 0)) {
            return;
        }

        // Return back to the original color with no highlight.
        super.setGroupColor(group, color);
        // Any old highlight is removed before a new one is added, so each group keeps at most one
        // highlight in the map.
        removeGroupHighlight(group.getName());

        // Set the highlight color for the group and update the highlight object.
        if (color != null) {
            List entities = collectEntities(group.getName(), false, false);
            if (entities != null && entities.size() > 0) {
                VueEntity[] highlightGroup = (VueEntity[]) entities.toArray(new VueEntity[entities.size()]);
                addGroupHighlight(group.getName(), highlightGroup, color);
            }
        }
    }

    private CompoundFilter buildSearchFilter() {
        final VueEntityDefinitionAttribute attribute = findAttribute(getDefinitions());
        if (attribute == null) {
            return null;

        } else {
            final CompoundFilter filter = new CompoundFilter();
            // Excludes entities of type 5 from the search.
            filter.addFilter(new TypeFilter(5));
            final String valueString = getAttributeValue();
            if (valueString == null || valueString.length() == 0) {
                filter.addFilter(new AttributeFilter(attribute));
            } else {
                // Mode 1 is used for case-sensitive value matching and mode 7 otherwise; an empty
                // value only requires that the attribute exists.
                final int mode = isCaseSensitive() ? 1 : 7;
                filter.addFilter(new AttributeFilter(attribute, mode, valueString));
            }
            return filter;
        }
    }

    /**
     * Returns entity that represents the given hot spot.
     */
    private VueEntity getEntityForSpot(HotSpot spot) {
        // If this hot spot is associated with an entity, then the ENTITY_ID property holds a
        // string representation of the entity's ID value.
        int id = parseEntityId(spot.getProperty(ENTITY_ID_PROPERTY));

        // Return the VueEntity associated with the ENTITY_ID.
        return (id != -1) ? getVue3DController().getEntity(id) : null;
    }

    /**
     * Returns a list of entities represented by the hot spot group with the given name, or null if the
     * group is missing or empty.
     */
    private List collectEntities(String groupName, boolean filter, boolean highlight) {
        final HotSpotGroup group = findGroup(groupName);
        if (group == null || group.getSpotCount() == 0) {
            return null;
        }

        final int count = group.getSpotCount();
        final ArrayList list = new ArrayList();
        for (int i = 0; i < count; i++) {
            HotSpot spot = group.getSpot(i);
            // If highlight is turned on, then ignore any spot that does not have its own highlight color.
            if (highlight && spot.getHighlightColor() == null) {
                continue;
            }

            VueEntity entity = getEntityForSpot(spot);
            if (entity != null) {
                // If filter is turned on, then ignore any entity that does not pass the vue model filters.
                if (filter && !passesFilter(entity)) {
                    continue;
                }
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * Returns true if given VueEntity is OK to display.
     */
    private boolean passesFilter(VueEntity entity) {
        return ((VueModelBase) getVue3DController().getVueEntity()).isEntityVisible(entity);
    }

    /**
     * Defines the rectangular space that the spot exists in.
     */
    @Override
    PAN_CtlRange rangeOf(HotSpotGroup group, int spot, PAN_CtlRange range) {
        VueEntity entity = getEntityForSpot(group.getSpot(spot));
        if (entity != null) {
            // Get a 3D bounding box for the entity.
            range = entity.getEntityInfo().getBoundingBox(range);
            // Get an axis-aligned bounding box from the bounding box, then apply the entity's complete transform.
            range = range.getMaxExtents(range);
            // The axis-aligned box is mapped through the complete transform so the range is in
            // world coordinates.
            return Vue3DUtil.transform(entity.getEntityTransform().getCompleteTransform(null), range, null, range);
        } else {
            return null;
        }
    }

    private int parseEntityId(String string) {
        if (string != null) {
            try {
                return Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // ignored - string did not mean anything to us
            }
        }
        return -1;
    }

    /**
     * Returns the 3D controller associated with this bean.
     */
    private Vue3DController getVue3DController() {
        return getBean().getController().get3DController();
    }

    @Override
    void paint(Graphics g) {
    }

    @Override
    void paintSpots(Graphics g, String groupName, Color color, boolean allHidden) {
        if (allHidden) {
            return;
        }

        // Set the color in the Graphics instance if one is given.
        if (color != null) {
            g.setColor(color);
        }

        // The Graphics is kept only for the duration of the highlight output; the Faceter
        // callbacks read it, and the finally block clears it again.
        graphics = g;
        try {
            List entities = collectEntities(groupName, true, false);
            VueEntity[] highlightGroup = entities == null ? null : (VueEntity[]) entities.toArray(new VueEntity[entities.size()]);
            // The filtered entity list is passed here, so entities hidden by the model filters are
            // not painted.
            ColorHighlightOptions options = new ColorHighlightOptions(highlightGroup, true, 0, new int[] { 8 }, null);
            // Output the highlight through this Faceter, which draws with the Graphics set above.
            getVue3DController().getHighlight().outputHighlight(options, this);
        } finally {
            graphics = null;
        }
    }

    private Graphics getGraphics() {
        return graphics;
    }

    private VueEntityDefinitionAttribute findAttribute(String name) {
        // Search for the attribute name within all the page's definitions.
        if (name != null) {
            int count = getVue3DController().getEntityDefinitionsNum();
            for (int i = 0; i < count; ++i) {
                final VueEntityDefinition definition = getVue3DController().getEntityDefinition(i);
                if (definition != null) {
                    for (Enumeration attributes = definition.getAttributes(); attributes.hasMoreElements();) {
                        final VueEntityDefinitionAttribute attribute = (VueEntityDefinitionAttribute) attributes.nextElement();
                        // Returns the first match across all definitions, checking the display
                        // name before the internal name.
                        if (isCaseSensitive()) {
                            if (name.equals(attribute.getDisplayName()) || name.equals(attribute.getName())) {
                                return attribute;
                            }
                        } else if (name.equalsIgnoreCase(attribute.getDisplayName()) || name.equalsIgnoreCase(attribute.getName())) {
                            return attribute;
                        }
                    }
                }
            }
        }

        return null;
    }

    // ========== FACETER INTERFACE MULTIPLEXER ==========

    // Repackages the points of a polyline into consecutive point pairs, the way addLines()
    // wants its Enumeration.
    private Enumeration toSegments(final Enumeration enumeration) {
        // The pair array and its points are reused on each call, so callers must use a segment
        // before asking for the next one.
        return new Enumeration() {
            private PAN_CtlPoint[] pair = new PAN_CtlPoint[] { new PAN_CtlPoint(), new PAN_CtlPoint() };
            private PAN_CtlPoint last = null;

            @Override
            public boolean hasMoreElements() {
                // Reads the first point ahead of time, so a polyline with one point produces no
                // segments.
                if (last == null && enumeration.hasMoreElements()) {
                    last = new PAN_CtlPoint((PAN_CtlPoint) enumeration.nextElement());
                }
                return enumeration.hasMoreElements();
            }
            
            @Override
            public Object nextElement() throws NoSuchElementException {
                if (!hasMoreElements()) {
                    throw new NoSuchElementException("Out of enumeration");
                } else {
                    pair[0].setPoint(last);
                    // last is updated in place, so the end of one segment becomes the start of the
                    // next: points A, B, C give the segments A-B and B-C.
                    last.setPoint((PAN_CtlPoint) enumeration.nextElement());
                    pair[1].setPoint(last);
                    return pair;
                }
            }
        }; 
    }
    
    // Faceter output is drawn with the Graphics held during paintSpots(); without one nothing is drawn.
    
    @Override
    public boolean addPolyline(Enumeration enumeration) {
        if (enumeration == null) {
            return false;
        }

        // In walkthrough mode, draw segment by segment so each one is clipped against the camera's clip plane.
        if (getVue3DController().getCamera().isWalkthrough()) {
            // Segments are needed here because a polyline cannot be clipped against the camera
            // plane as a whole.
            return addLines(toSegments(enumeration));
        }
        
        final Graphics g = getGraphics();
        if (g == null) {
            return false;
        }
        
        if (enumeration.hasMoreElements()) {
            final PAN_CtlPolygon polygon = new PAN_CtlPolygon();

            while (enumeration.hasMoreElements()) {
                final PAN_CtlPoint point = (PAN_CtlPoint) enumeration.nextElement();
                if (point != null) {
                    // Null points are skipped rather than ending the polyline.
                    polygon.addPoint(getVue3DController().worldToClient(point, null));
                }
            }

            final int[] x = new int[polygon.npoints];
            final int[] y = new int[polygon.npoints];
            for (int i = 0; i < polygon.npoints; ++i) {
                final PAN_CtlPoint point = polygon.points[i];
                // Client coordinates are cut off to whole pixels when cast to int.
                x[i] = (int) point.x;
                y[i] = (int) point.y;
            }
            
            g.drawPolyline(x, y, polygon.npoints);
        }
        
        return true;
    }

    private void drawClippedLine(Graphics g, PAN_CtlPlane clip, PAN_CtlPoint a, PAN_CtlPoint b) {
        // Clip the segment against the clip plane if one is given.
        if (clip != null && !clip.clipSegment(a, b)) {
            // If the segment lies entirely behind the clip plane, then get out of here.
            return;
        }

        // Get the client coordinates for the world point.
        getVue3DController().worldToClient(a, a);
        getVue3DController().worldToClient(b, b);

        g.drawLine((int) a.x, (int) a.y, (int) b.x, (int) b.y);
    }
    
    @Override
    public boolean addLines(Enumeration lines) {
        if (lines == null) {
            return false;
        }

        final Graphics g = getGraphics();
        if (g == null) {
            return false;
        }

        final PAN_CtlPlane clip = getClipPlane();
        
        while (lines.hasMoreElements()) {
            PAN_CtlPoint[] points = (PAN_CtlPoint[]) lines.nextElement();
            if (points != null && points.length == 2) {
                drawClippedLine(g, clip, points[0], points[1]);
            }
        }
        return true;
    }

    @Override
    public boolean setColor(Color color) {
        final Graphics g = getGraphics();
        if (g != null) {
            // Use the default color if none is given.
            color = color == null ? getColor() : color;

            if (color != null) {
                g.setColor(color);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean addPoints(Enumeration points) {
        return false;
    }

    @Override
    public boolean addTriangles(Enumeration triangles) {
        return false;
    }
    
    @Override
    public boolean outputHighlight(VueEntity entity, HighlightOptions options) {
        return false;
    }

    @Override
    public boolean isOutputTransformed() {
        return false;
    }

    /**
     * Returns the hot spot representing the given entity or <code>null</code> if there is not one.
     */
    private HotSpot findSpotForEntity(VueEntity entity) {
        if (entity == null) {
            return null;
        }

        HotSpotGroup group = findGroup(getEntityValue(entity));
        if (group == null) {
            return null;
        }

        for (int j = 0; j < group.getSpotCount(); ++j) {
            HotSpot spot = group.getSpot(j);
            if (parseEntityId(spot.getProperty(ENTITY_ID_PROPERTY)) == entity.getID()) {
                return spot;
            }
        }

        return null;
    }

    /**
     *  Adds a spot representing the given entity.
     */
    private void addSpotForEntity(VueEntity entity) {
        // Get the value for the given attribute name to get the correct group.
        String valueString = getEntityValue(entity);
        if (valueString == null) {
            return;
        }

        // If the entity is a compare link, then do not add a hot spot for it unless the current
        // page shows the first entity in the  compare.
        final CompareState linkState = (CompareState) entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
        // Compare links only get a spot on the entity that is first in the compare, so the same
        // link is not counted twice.
        if (linkState != null && linkState.getFirstEntityID() != entity.getID()) {
            return;
        }

        // Get the group associated with the definition value.
        HotSpotGroup group = findGroup(valueString);
        if (group == null) {
            // Group wasn't found so create one and add it to the definition.
            group = new HotSpotGroup(valueString);
            addGroup(group);
        }

        // Create a new hot spot with the given info.
        HotSpot hotSpot = new HotSpot(
                getName(), // Hot Spot Name
                valueString, // Hot Spot Group Name
                getTooltip(), // Hot Spot Tooltip
                null); // Hot Spot Target

        // Store the entity ID as a property of the spot.
        hotSpot.setProperty(ENTITY_ID_PROPERTY, String.valueOf(entity.getID()));

        // Add the spot to the group.
        group.addSpot(hotSpot);
    }

    private boolean hasAncestorInList(VueEntity entity, VueEntity[] entities) {
        // Only ancestors that are themselves search results and have an equal value count, so
        // nested parts with other values still get spots.
        final String value = getEntityValue(entity);

        for (VueEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
            for (int i = 0; i < entities.length; ++i) {
                if (parent == entities[i]) {
                    // If the parent entity yields the same hot spot value as the given entity, then report it.
                    // This avoids duplicates.
                    String parentValue = getEntityValue(parent);
                    if (parentValue != null && parentValue.equals(value)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Populates the hot spot from the current descendants values.
     */
    private void populateFromDescendants() {
        final CompoundFilter filter = buildSearchFilter();
        if (filter != null) {
            VueEntity[] entities = getVue3DController().getVueEntity().getDescendants(filter);

            for (int i = 0; entities != null && i < entities.length; ++i) {
                VueEntity entity = entities[i];
                if (entity != null && !hasAncestorInList(entity, entities)) {
                    // Only add entities that do not have an ancestor that yields the same hot
                    // spot value. This keeps duplicate hot spot values from being added when
                    // the same attribute value pair appears on several levels of the hierarchy.
                    addSpotForEntity(entity);
                }
            }
        }
    }

    boolean hasAttribute() {
        return findAttribute(getDefinitions()) != null;
    }

    boolean isPredefinedAttribute() {
        VueEntityDefinitionAttribute attribute = findAttribute(getDefinitions());
        return attribute != null ? attribute.isPredefined() : false;
    }
    
    private HighlightOptions addGroupHighlight(String name, VueEntity[] highlightGroup, Color color) {
        ColorHighlightOptions options = new ColorHighlightOptions(
                highlightGroup, // Entities to highlight.
                true,
                color.getRGB() | 0xFF000000, // Color to highlight as.
                new int[] { 8, 7 },
                null);
        // Give the highlight a name made of the hot spot name and the group name.
        options.setOwner(getName() + ":" + name);
        // Store the highlight under the group name.
        highlights.put(name, options);
        // Add the highlight to the controller and return it.
        getVue3DController().getHighlight().addHighlight(options);
        return options;
    }

    private boolean clearHighlights() {
        for (Iterator itr = highlights.values().iterator(); itr.hasNext(); ) {
            HighlightOptions options = (HighlightOptions) itr.next();
            getVue3DController().getHighlight().removeHighlight(options);
        }
        highlights.clear();
        return true;
    }

    private boolean removeGroupHighlight(String name) {
        HighlightOptions options = (HighlightOptions) highlights.remove(name);
        if (options != null) {
            // Remove the highlight object from the Vue3DController.
            getVue3DController().getHighlight().removeHighlight(options);
            return true;
        } else {
            return false;
        }
    }

    private VueHighlight getVueHighlight() {
        return getVue3DController().getHighlight();
    }

    private PAN_CtlPlane getClipPlane() {
        return getVue3DController().getCamera().getClipPlane();
    }

    /**
     * Picks entities at client points by ray tracing.
     */
    private class EntityPicker implements EntityFilter {

        private static final int PICK_RADIUS = 2;

        private RayTraceOptionsImpl rayTraceOptions = null;

        private int lastMode = 0;

        private PAN_CtlPoint lastPoint = new PAN_CtlPoint();

        /**
         * Returns the top-most entity at the given point.
         */
        VueEntity pickEntity(Point point) {
            int mode = getBean().getViewer().getCompareMode();
            // Picking only happens in mouse modes 0 and 1; every other mode returns no entity.
            if (mode == 0 || mode == 1) {
                // Do the x,y-plane pick if necessary.
                if (rayTraceOptions == null || point.x != (int) lastPoint.x || point.y != (int) lastPoint.y) {
                    // Set the new point in the provided resources.
                    lastPoint.setPoint(point);

                    // Create the options used for the ray trace.
                    int[] rayFilter = new int[] { 4, 6 };
                    if (rayTraceOptions == null) {
                        rayTraceOptions = new RayTraceOptionsImpl(lastPoint, PICK_RADIUS, rayFilter);
                    }

                    rayTraceOptions.setCenter(lastPoint);
                    rayTraceOptions.clearHits();

                    // The pick list is rebuilt only when the mode changes; in mode 0 a null list
                    // means every entity can be picked.
                    if (lastMode != mode) {
                        // If lastMode is different from the current mode, then the entity pick
                        // array needs to be set again. This allows the picking to be specific.
                        lastMode = mode;
                        VueEntity[] entities = null;
                        if (lastMode == 1) {
                            // Only links should be picked.
                            entities = getVue3DController().getVueEntity().getDescendants(this);
                        }
                        rayTraceOptions.setEntities(entities);
                    }

                    // Perform the ray trace.
                    getVue3DController().getRayTrace().rayTrace(rayTraceOptions);
                }

                // Return the top-most entity from the results.
                VueEntity[] hit = rayTraceOptions.getHitEntities();
                // The first hit counts as the top-most entity.
                return hit != null && hit.length > 0 ? hit[0] : null;
            } else {
                // For all intents and purposes we didn't pick.
                return null;
            }
        }

        // ========== ENTITY FILTER METHODS ==========

        @Override
        public boolean ok(VueEntity entity) {
            // Allow the entity with ID 0 through the filter.
            if (entity.getID() == 0) {
                return true;

            } else {
                // Filter out any entity that is not a compare link.
                if (entity.getType() != 4) {
                    return false;
                }
                CompareState linkState = (CompareState) entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
                if (linkState == null) {
                    return false;
                }
                // If the entity is a compare link, then do not let it through the filter unless
                // the current page shows the first entity in the compare.
                switch (lastMode) {
                case 1:
                    return linkState.getFirstEntityID() == entity.getID();
                default:
                    return false;
                }
            }
        }
    }

    /**
     * Searches only for Vue entities that are not of a specific type.
     */
    static class TypeFilter implements SearchFilter {
        private int entityType;

        /**
         * Constructor
         */
        public TypeFilter(int type) {
            entityType = type;
        }

        @Override
        public boolean ok(VueEntity ent) {
            // Null entities and entities of the excluded type are rejected.
            return (ent != null && ent.getType() != entityType);
        }
    }

}
