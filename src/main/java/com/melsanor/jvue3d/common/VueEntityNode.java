/*
 * Represents one node in a tree of viewer entities, from a sheet at the root down to faces, edges
 * and vertices, each node holding an id, type, parent, lazily created child list, geometry and
 * info, attribute and transform objects. Faces, edges and vertices read their transform from their
 * direct parent, and the highlight options they receive are mirrored into the parent's highlight
 * list. Cut-plane results are cached per node as extra body nodes (a wire section and a shaded
 * section) together with the local-space plane they were built for, and are rebuilt only when that
 * plane changes or a rebuild is forced. Bounding boxes are recomputed from the visible children,
 * and events travel up the parent chain to the sheet node, which serves as the scene.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.util.Messages;
import com.melsanor.util.CtlPointArray;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * Simple VueEntity implementation. Faces, edges and vertices use the
 * transform of their parent entity.
 */
class VueEntityNode implements VueEntity {

    // Basic properties
	// 实体id
    private int entityId = 0;
    
    // 实体组Id
    private int groupId = 0;
    
    // 实体类型
    private int type = 0;
    
    // 实体子类型
    private int subType = 0;
    
    /**
     * Sub-model type, -1 until setSMType is called.
     */
    private int smType = -1;
    
    /**
     * Bit mask replaced wholesale by setFlags; only the 0x200 bit is read here, and copyUnder
     * carries the whole mask over to the copy.
     */
    private int flags = 0;
    
    private boolean bomLeaf = false;
    
    /**
     * Position set and read by package code only; nothing in this class uses it.
     */
    private int index;

    /**
     * Set once by the constructor and cleared by dispose; getScene, getAncestor and the
     * face/edge/vertex transform and highlight logic all walk it.
     */
    private VueEntity parent = null;

    
    /**
     * Null means no children; getChildCount reports 0 for null, and getChild assumes the list
     * exists.
     */
    private Vector children = null;

    
    private com.melsanor.geom3d.GeometryEntity geometry = null;

    
    // Functional aspects of the node
    VueEntityInfo info = null;

    
    /**
     * Package-visible so copyUnder can assign the copy's store directly; collectSections and
     * createSectionEntity cast it to EntityAttributeStore.
     */
    VueEntityAttributes attributes = null;

    
    /**
     * Only read on nodes that are not faces, edges or vertices, because getEntityTransform
     * redirects those three types to their parent's field.
     */
    VueEntityTransform transform = null;

    
    private VueAttributeModifiers modifiers = null;

    
    /** List of highlights */
    private Vector highlights = null;

    
    /**
     * Cached section body built from a mesh cut; it is a node whose parent is this one but which
     * is never added to children.
     */
    private VueEntityNode sectionWire = null;
    
    private VueEntityNode shadedSection = null;
    
    /**
     * The cut plane in this entity's local coordinates that the cached sections were built for;
     * comparing a freshly built plane against it decides whether to rebuild, and null forces a
     * rebuild.
     */
    private PAN_CtlPlane sectionPlane = null;

    /** Set to true once this entity has started updating its bounds */
    private boolean boundsUpdating = false;

    /**
     * The info implementation is chosen by type: faces get EntityFaceInfo, edges EdgeInfoAdapter
     * and every other type EntityBoundingInfo, which updateBounds later casts to.
     */
    VueEntityNode(int id, int type, VueEntity parent) {
        // Relies on the type constants being ordered with sheet lowest and vertex highest; the
        // error is logged before it is thrown.
        if (type < VueEntity.TYPE_SHEET || type > VueEntity.TYPE_VERTEX) {
            IllegalArgumentException e = new IllegalArgumentException(
                "Invalid entity type");
            Messages.error("Enable to create entity with type " + type,
                e);
            throw e;
        }
        this.entityId = id;
        this.type = type;
        // The node is not added to the parent's children here; addChild must be called afterwards,
        // and it only accepts a child whose parent already points back to it.
        this.parent = parent;

        switch (type) {
            case VueEntity.TYPE_FACE:
                info = new EntityFaceInfo(this);
                break;

            case VueEntity.TYPE_EDGE:
                info = new EdgeInfoAdapter(this);
                break;

            default:
                info = new EntityBoundingInfo(this);
        }
    }

    
    /**
     * Replaces every bit, so callers must pass the full mask rather than a single flag.
     */
    void setFlags(int flags) {
        this.flags = flags;
    }

    
    @Override
    public boolean isNonZoomable() {
        // 0x200 marks a non-zoomable entity
        return (flags & 0x200) != 0;
    }

    
    @Override
    public int getType() {
        return type;
    }

    
    @Override
    public int getSubType() {
        return subType;
    }

    
    void setSubType(int subType) {
        this.subType = subType;
    }

    
    @Override
    public int getSMType() {
        return smType;
    }

    
    void setSMType(int smType) {
        this.smType = smType;
    }

    
    @Override
    public boolean isBOMLeaf() {
        return this.bomLeaf;
    }

    
    void setBOMLeaf(boolean b) {
        this.bomLeaf = b;
    }

    
    void setIndex(int i) {
        index = i;
    }

    
    int getIndex() {
        return index;
    }

    
    @Override
    public VueEntity getParent() {
        return parent;
    }

    
    @Override
    public VueEntity getAncestor(EntityFilter f) {
        // The search starts at the parent, not at this node, and returns null when no ancestor
        // passes; the filter must not be null.
        VueEntity parent = getParent();
        while (parent != null && !f.ok(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    
    @Override
    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    
    @Override
    public VueEntity[] getChildren() {
        // Returns null rather than an empty array when there are no children; the array is new on
        // every call, so callers can change it without touching the child list.
        VueEntity[] ret = null;

        int cCount = getChildCount();
        if (cCount != 0) {
            ret = new VueEntity[cCount];
            children.copyInto(ret);
        }

        return ret;
    }

    
    @Override
    public VueEntity[] getDescendants(EntityFilter f) {
        // Collects in depth-first pre-order through collectDescendants; a null filter accepts
        // every node, and an empty result comes back as null.
        Vector v = new Vector();
        collectDescendants(f, v);

        int size = v.size();
        if (size == 0) {
            return null;
        }

        VueEntity[] ret = new VueEntity[size];
        v.copyInto(ret);

        return ret;
    }

    
    @Override
    public VueEntityInfo getEntityInfo() {
        return info;
    }

    
    @Override
    public VueEntityAttributes getEntityAttributes() {
        return attributes;
    }

    // ////////////
    // ENTITY_TRANSFORM
    // Faces, edges and vertices retrieve the transform from their parent
    // entity.
    // /////////////
    
    @Override
    public VueEntityTransform getEntityTransform() {
        VueEntityNode entity = this;

        switch (getType()) {
            case VueEntity.TYPE_FACE:
            case VueEntity.TYPE_EDGE:
            case VueEntity.TYPE_VERTEX:
                // Only one level up, so a face, edge or vertex must sit directly under a
                // VueEntityNode that owns the transform.
                entity = (VueEntityNode) entity.getParent();
                break;
        }

        return entity.transform;
    }

    
    @Override
    public VueAttributeModifiers getAttributeModifiers() {
        return modifiers;
    }

    
    @Override
    public int getID() {
        return entityId;
    }

    
    void setGroupID(int iGroupID) {
        groupId = iGroupID;
    }

    
    @Override
    public int getGroupID() {
        return groupId;
    }

    
    @Override
    public int getLayerIndex() {
        // Returns -1 when there is no attribute store or when the layer attribute is missing or
        // not an Integer.
        VueEntityAttributes attributes = getEntityAttributes();

        if (attributes != null) {
            Object layer =
                attributes.getPartAttribute(VueEntityAttributes.ATTRIB_LAYERINDEX);
            if (layer != null && layer instanceof Integer) {
                return ((Integer) layer).intValue();
            }
        }

        return -1;
    }

    
    @Override
    public com.melsanor.geom3d.GeometryEntity getGeometry() {
        return geometry;
    }

    
    com.melsanor.geom3d.GeomSolid getShadedGeometry() {
        // Null for any geometry that is not a solid, including a null geometry.
        return getGeometry() instanceof com.melsanor.geom3d.GeomSolid ? ( com.melsanor.geom3d.GeomSolid) getGeometry() : null;
    }

    
    boolean setGeometry(com.melsanor.geom3d.GeometryEntity geom) {
        // Never fails; the boolean result is always true.
        geometry = geom;
        return true;
    }

    
    void setAttributes(VueEntityAttributes attributes) {
        this.attributes = attributes;
    }

    
    void setTransform(VueEntityTransform transform) {
        this.transform = transform;
    }

    
    void setModifiers2(VueAttributeModifiers attributeModifiers) {
        modifiers = attributeModifiers;
    }

    // ////////////////////////////
    // CHILD MANIPULATION
    // ////////////////////////////

    
    void addChild(VueEntity child) {
        // Duplicates are judged by equals (same parent, type and id), so a second node with the
        // same id and type under this parent is silently ignored.
        if (child == null || child.getParent() != this) {
            throw new IllegalArgumentException(
                "Child is null or does not have parent"
                    + " properly defined");
        }

        if (children == null) {
            children = new Vector();
            children.addElement(child);
        } else if (children.indexOf(child) < 0) {
            children.addElement(child);
        }
    }

    
    void addChildren(VueEntity[] children) {
        // A null array is a no-op and null entries are skipped, but a non-null entry with the
        // wrong parent still makes addChild throw partway through.
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                addChild(children[i]);
            }
        }
    }

    
    /**
     * Unlike addChild, this replaces the list without checking parents or duplicates; an empty or
     * null array leaves the node with no list at all.
     */
    void setChildren(VueEntity[] children) {
        if (children == null || children.length == 0) {
            this.children = null;
        } else {
            Vector children2 = new Vector(children.length);
            for (int i = 0; i < children.length; i++) {
                children2.addElement(children[i]);
            }
            this.children = children2;
        }
    }

    
    boolean removeChild(VueEntity child) {
        // With no list the result is false before the argument is checked, so a null child only
        // throws when children exist.
        if (children == null) {
            return false;
        }

        if (child == null || child.getParent() != this) {
            throw new IllegalArgumentException("Entity"
                + "is null or does not belong here, unable to remove.");
        }

        return children.removeElement(child);
    }

    
    /**
     * The removal call is placed before "&& ret" so that every entry is still attempted after an
     * earlier failure; the result is true only if all non-null removals succeeded.
     */
    boolean removeChildren(VueEntity[] children) {
        boolean ret = true;

        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i] != null) {
                ret = removeChild(children[i]) && ret;
            }
        }

        return ret;
    }

    // ////////////////
    // HIGHLIGHT OPERATIONS
    // ////////////////
    private Vector highlightList(boolean create) {
        // Creates the list only on request; with create false it may return null.
        if (highlights == null && create) {
            highlights = new Vector();
        }
        return highlights;
    }

    
    void addHighlight(HighlightOptions high) {
        // Options rejected by the topology check are dropped without being recorded anywhere.
        if (high == null || !matchesTopology(high)) {
            return;
        }

        Vector highlights = highlightList(true);

        // check if same options
        int i = highlights.size();
        // Scans backward using each stored element's equals; when nothing matches the loop leaves
        // i at -1.
        while (i-- > 0 && !highlights.elementAt(i).equals(high)) {
        }

        // if none then add this new options
        if (i < 0) {
            // The same wrapper object is appended to the parent's list for faces, edges and
            // vertices, which is what lets removeHighlight and clearHighlights find and remove it
            // there later.
            ColorHighlightOptions curOpts =
                new ColorHighlightOptions(this,high);
            highlightList(true).addElement(curOpts);
            int type = getType();
            if (type == VueEntity.TYPE_VERTEX
                || type == VueEntity.TYPE_EDGE
                || type == VueEntity.TYPE_FACE) {
                VueEntityNode parent = (VueEntityNode) getParent();
                parent.highlightList(true).addElement(curOpts);
            }
        } else {// update old existing one
            // For an existing entry only the enabled state is synchronised; the other settings of
            // the new options are not taken over.
            HighlightOptions prev = (HighlightOptions) highlights.elementAt(i);
            if (prev.isEnabled() != high.isEnabled()) {
                prev.setEnabled(high.isEnabled());
            }
        }

        // Handle section wires
        if (getSectionWire() != null && allowsHighlight(high)) {
            // The section wire receives the raw options, and only when their topology filter names
            // nothing but edges and vertices.
            getSectionWire().addHighlight(high);
        }
    }

    
    /**
     * Passes when there is no geometry, when bit value 1 of the geometry flags is clear, or when
     * the options have no filter; otherwise this node's type must be listed. Example: filter
     * {TYPE_FACE} on an edge whose geometry has that bit set returns false.
     */
    private boolean matchesTopology(HighlightOptions high) {
        if (getGeometry() == null ||
            (getGeometry().getFlags() & 1) == 0) {
            return true;
        }

        int[] tFilters = high.getTopologicalFilter();
        if (tFilters == null) {
            return true;
        }

        for (int i = 0; i < tFilters.length; i++) {
            if (tFilters[i] == this.getType()) {
                return true;
            }
        }

        return false;
    }

    
    void setHighlightEnabled(boolean enable, HighlightOptions high) {
        VueEntityNode parent = this;
        switch (getType()) {
            case VueEntity.TYPE_FACE:
            case VueEntity.TYPE_EDGE:
            case VueEntity.TYPE_VERTEX:
                parent = (VueEntityNode) this.getParent();
                break;
        }

        // Only the first equal entry in this node's own list is toggled; the parent's mirrored
        // copy is the same object, so it follows.
        Vector list = highlightList(false);
        for (int i = 0; list != null && i < list.size(); i++) {
            HighlightOptions opts = (HighlightOptions) list.elementAt(i);
            if (opts.equals(high)) {
                opts.setEnabled(enable);
                break;
            }
        }

        // recurse sections
        if (getSectionWire() != null) {
            // The section wire is toggled even when this node had no matching entry.
            getSectionWire().setHighlightEnabled(enable, high);
        }

    }

    
    void removeHighlight(HighlightOptions high) {
        Vector vRemove = highlightList(false);
        if (vRemove == null) {
            return;
        }

        // Pull off the old highlight properties
        boolean removed = vRemove.removeElement(high);
        if (getSectionWire() != null) {
            getSectionWire().removeHighlight(high);
        }

        if (!removed) {
            return;
        }

        int type = getType();
        if (type == VueEntity.TYPE_VERTEX || type == VueEntity.TYPE_EDGE ||
            type == VueEntity.TYPE_FACE) {
            VueEntityNode parent = (VueEntityNode) this.getParent();

            Vector remove2 = parent.highlightList(false);

            // Walks the parent's list from the end so removeElementAt does not shift entries still
            // to be visited, and removes only equal entries whose entity list contains this node,
            // leaving copies added by sibling faces or edges in place.
            for (int i = remove2.size() - 1; i >= 0; i--) {
                Object prev2 = remove2.elementAt(i);
                if (high.equals(prev2)) {
                    HighlightOptions opts2 = (HighlightOptions) prev2;
                    VueEntity[] entities = opts2.getEntities();
                    for (int j = 0; (entities != null) &&
                        (j < entities.length); j++) {
                        if (equals(entities[j])) {
                            remove2.removeElementAt(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    
    void clearHighlights() {
        VueEntityNode parent = this;
        switch (getType()) {
            case VueEntity.TYPE_FACE:
            case VueEntity.TYPE_EDGE:
            case VueEntity.TYPE_VERTEX:
                parent = (VueEntityNode) getParent();

                // Each of this node's entries is also removed from the parent's list, undoing the
                // mirroring done in addHighlight.
                if (this.highlights != null) {
                    // remove individual highlights from the parent as well
                    Enumeration e = highlights.elements();
                    while (e.hasMoreElements()) {
                        parent.highlights.removeElement(e.nextElement());
                    }
                }
                break;
        }

        // clean this level
        if (this.highlights != null) {
            this.highlights.removeAllElements();
            this.highlights = null;
        }

        // recurse down children
        for (int i = 0; i < getChildCount(); i++) {
            // Recursion clears every descendant's highlights, not just this node's.
            getChild(i).clearHighlights();
        }

        // Handle sections
        if (getSectionWire() != null) {
            getSectionWire().clearHighlights();
        }
    }

    
    HighlightOptions[] getHighlights() {
        // Returns a fresh array, or null when the list is missing or empty.
        HighlightOptions[] ret = null;
        if (highlights != null && highlights.size() > 0) {
            ret = new HighlightOptions[highlights.size()];
            highlights.copyInto(ret);
        }
        return ret;
    }

    // ////////////////////
    // SECTION METHODS
    // ////////////////////

    
    boolean collectSections(SectioningOptions options, Vector validSections) {
        // Requires an attribute store of type EntityAttributeStore; a null options value means
        // sectioning is being switched off.
        EntityAttributeStore attributes = (EntityAttributeStore) getEntityAttributes();

        // Children are only visited when sectioning is switched off or creation of sections is
        // enabled, so a disabled create option leaves descendants with their old section
        // attribute.
        boolean isSectionable =
            (options == null || options.getOptionCreateSection()) ? true : false;
        if (isSectionable) {
            for (int i = 0; i < getChildCount(); i++) {
                getChild(i).collectSections(options, validSections);
            }
        }

        if (options == null) {
            // Switching off drops both cached sections and the plane.
            clearSectionCache();
        }

        // Update the section attribute
        if (attributes.setAttribute(VueEntityAttributes.ATTRIB_SECTION, options, false,
            false)) {
            // Update the structure to reflect the section list
            if (validSections != null && !validSections.contains(this)) {
                // The list is filled only when setAttribute reports true, and each node is added
                // at most once; dispatchEvent passes null and so updates the attribute without
                // collecting.
                validSections.addElement(this);
            }
        }

        return true;
    }

    private void clearSectionCache() {
        if (sectionWire != null) {
            // Each cached section's geometry is reset before the node is dropped; both caches go
            // together, so rebuilding one section also discards the other.
            sectionWire.getGeometry().reset();
            sectionWire = null;
        }

        if (shadedSection != null) {
            shadedSection.getGeometry().reset();
            shadedSection = null;
        }

        sectionPlane = null;
    }

    private PAN_CtlPlane buildSectionPlane(SectioningOptions options) {
        // Origin and normal come from the options in world space; the inverse of the complete
        // transform moves the plane into this entity's local space, matching the geometry it will
        // cut, and a null or identity transform skips the inversion.
        PAN_CtlPlane sectPln = new PAN_CtlPlane(options.getPlaneOrigin(null),
            options.getPlaneNormal(null));
        HMatrix xform = getEntityTransform().getCompleteTransform(null);
        if (xform != null && !xform.isIdentity()) {
            sectPln.transform(xform.invert());
        }

        return sectPln;
    }

    private VueEntityNode createSectionEntity(com.melsanor.geom3d.GeometryEntity geom,
        String name) {
        if (geom == null) {
            return null;
        }

        // Id -1 marks a section node: getArea treats such a node as standing for its parent. It
        // shares this node's transform object instead of copying it.
        VueEntityNode ret = new VueEntityNode(-1, TYPE_BODY, this);
        ret.setGeometry(geom);
        ret.setTransform(getEntityTransform());

        // Add default attributes
        EntityAttributeStore attributes = new EntityAttributeStore(ret);

        attributes.setUserAttribute(VueEntityAttributes.ATTRIB_NAME, name);
        // Takes the section edge colour from the scene settings, so this node must have a sheet
        // ancestor.
        attributes.setUserAttribute(VueEntityAttributes.ATTRIB_COLOR,
            getScene().getSettings().getOptionSectionEdgeColor());

        ret.setAttributes(attributes);

        // Copy highlights
        HighlightOptions[] highs = getHighlights();
        int count = highs == null ? 0 : highs.length;
        for (int i = 0; i < count; i++) {
            // Only highlights limited to edges and vertices (or with no filter) are carried over
            // to the section node.
            if (allowsHighlight(highs[i])) {
                ret.addHighlight(highs[i]);
            }
        }

        return ret;

    }

    
    synchronized VueEntityNode wireSection(SectioningOptions options,
        boolean invalidate, CtlPointArray removedPoints) {

        // Any failed precondition clears both caches and returns null, including a geometry that
        // is not a mesh.
        if (options == null ||
            !options.isEnabled() ||
            !options.getOptionShowEdges() ||
            !(getGeometry() instanceof com.melsanor.geom3d.MeshGeometry)) {

            clearSectionCache();
            return null;
        }

        PAN_CtlPlane cutPlane = buildSectionPlane(options);
        // On the first call sectionPlane is null, so the new plane never equals it and a wire is
        // built; later calls rebuild only when forced or when the plane has moved.
        if (invalidate || !cutPlane.equals(sectionPlane)) {
            clearSectionCache();

            this.sectionPlane = cutPlane;

            // Initialize the wire edges
            sectionWire = createSectionEntity(((com.melsanor.geom3d.MeshGeometry) getGeometry()).getSolidForPlane(this.sectionPlane,
                removedPoints), "SectionWire");
        }

        return sectionWire;
    }

    
    synchronized VueEntityNode shadedSection(SectioningOptions options,
        boolean invalidate, Tesselator tess) {

        // Same gating as wireSection, but it needs the show-shaded-section option and a solid
        // geometry.
        if (options == null ||
            !options.isEnabled() ||
            !options.getOptionShowShadedSection() ||
            !(getGeometry() instanceof com.melsanor.geom3d.GeomSolid)) {

            clearSectionCache();
            return null;
        }

        PAN_CtlPlane cutPlane = buildSectionPlane(options);
        if (invalidate || !cutPlane.equals(sectionPlane)) {
            clearSectionCache();

            this.sectionPlane = cutPlane;

            // Initialize the surface polygons
            shadedSection =
                createSectionEntity(((com.melsanor.geom3d.GeomSolid) getGeometry()).getSurfaceForPlane(this.sectionPlane,
                    tess), "ShadedSection");

            // Event 23 is posted only after a rebuild, not when the cached section is returned
            // unchanged.
            notifyEvent(23);
        }

        return shadedSection;
    }
    
    
    /**
     * Treats the loop of face ind as triangles: each loop index gives three transformed points,
     * and each triangle adds half the length of the cross product of two edge vectors. Example:
     * (0,0,0), (1,0,0), (0,1,0) give cross (0,0,1), norm 1, area 0.5. Requires mesh geometry on
     * this node.
     */
    private double faceArea(int ind) {
		double area = 0;
		PAN_CtlPoint[] verts = new PAN_CtlPoint[3];
		com.melsanor.geom3d.MeshGeometry geom = (com.melsanor.geom3d.MeshGeometry) getGeometry();
		com.melsanor.util.IntIterator iter = geom.getLoopIterator(ind);
		while (iter.hasNext()) {
			int ind2 = iter.next();
			geom.transformPoints(ind2, verts, null);
			
			PAN_CtlPoint p1 = verts[1].offset(verts[0]);
			PAN_CtlPoint p2 = verts[2].offset(verts[0]);
			double area2 = p1.cross(p2).norm();
			area += (area2 / 2);
		}

		if (area > 0) {
			double scale = getSectionScale();
			// Area scales with the square of the linear scale, so a scale of 2 turns 0.5 into 2.0.
			area *= scale * scale;
		}

		return area;
	}


    
    /**
     * Checks the cases in order: section node (id -1) returns the parent's area, a face asks its
     * parent to measure the loop with the face id, a node whose section wire carries a shaded
     * section sums its triangles, and otherwise the children's areas are summed. A leaf that fits
     * none of these returns 0.
     */
    public double getArea() {
		double area = 0.0;
		if(getID() == -1) {
			if(getParent() != null)
				area = ((VueEntityNode)getParent()).getArea();
		}
		else if(getType() == VueEntity.TYPE_FACE) {
			area = ((VueEntityNode)getParent()).faceArea(getID());
		}
		else if(sectionWire != null && sectionWire.shadedSection != null) {
			try {
			VueEntityNode vNode = sectionWire;
			
			PAN_CtlPoint[] verts = new PAN_CtlPoint[3];
            com.melsanor.geom3d.GeomSurface geom = 
              (com.melsanor.geom3d.GeomSurface)vNode.shadedSection.getGeometry();
			com.melsanor.util.IntIterator iter = geom.getEdgeIterator();
			while(iter.hasNext()) {				
				int ind = iter.next();
				geom.transformPoints(ind, verts, null);

				PAN_CtlPoint p1 = verts[1].offset(verts[0]);
				PAN_CtlPoint p2 = verts[2].offset(verts[0]);
				double area2 = p1.cross(p2).norm();
				area += (area2/2); 
			}

			} catch (Exception ex) {
				// A failure is only logged; the area gathered before it is kept and still scaled.
				Messages.debugMsg("Exception while getting shaded face area "+ex);
			}

			if (area > 0) {
				double scale = getSectionScale();
				area *= scale * scale;
			}

		}else if(children != null) {
			for(int i=0;i<children.size();i++) {
				VueEntityNode child = (VueEntityNode)children.elementAt(i);
				area += child.getArea();
			}
		}
		return area;
    }

    
    /**
     * Synchronised with wireSection and shadedSection, so a reader never sees a cache while it is
     * being replaced.
     */
    synchronized VueEntityNode getSectionWire() {
        return sectionWire;
    }

    
    synchronized VueEntityNode getShadedSection() {
        return shadedSection;
    }

    
    void refreshSections() {
        // Uses the default geometry context (null) and always asks for sections to be refreshed.
        updateBounds(getScene(), true, null);
    }

    // ///////////////////////////////////////////
    // BOUNDING BOX OPERATIONS
    // ///////////////////////////////////////////

    void updateBounds(VueModelBase scene, boolean refreshSections,
        GeometryContext geomContext) {
        // Mark this entity as updating its bounds
        beginBoundsUpdate();

        // Snapshots the children, then combines the bounding box of each counted child into two
        // boxes in this node's space, one from each computeBounds call. Both end up null when no
        // child contributes, and they overwrite the previous boxes. The updating flag set above is
        // only cleared by invalidateBounds.
        VueEntity[] children = getChildren();
        int count = children == null ? 0 : children.length;

        PAN_CtlRange range = null;
        PAN_CtlRange partBounds = null;
        PAN_CtlRange bounds = null, fullBounds = null;
        HMatrix userXform = null;
        HMatrix partXform = null;
        // Scratch objects reused for every child: xform receives the combined matrix and polygon
        // holds the 8 box corners used when a box is transformed.
        HMatrix xform = new HMatrix();
        PAN_CtlPolygon polygon = new PAN_CtlPolygon(8);

        for (int i = 0; i < count; i++) {
            VueEntityNode child = (VueEntityNode) children[i];

            // Skip configurations and non-zoomable entities (even their
            // descendants)
            if (Vue3DUtil.isConfiguration(child) || child.isNonZoomable()) {
                // The skip also covers the child's whole subtree, because the child's own boxes
                // are not merged.
                continue;
            }

            // Consider only the visible entities.
            try {
                // && binds tighter than ||, so a child counts either when it is visible and has
                // geometry, or when any of its descendants is visible.
                if (scene.isEntityVisible(child) && child.getGeometry() != null ||
                    scene.hasVisibleDescendant(child)) {
                    // The previous child's box object is passed back in as a buffer; the second
                    // call differs only in its third argument and fills partBounds.
                    range = ((EntityBoundingInfo) child.getEntityInfo()).computeBounds(range,
                        false, false, geomContext);
                    partBounds =
                        ((EntityBoundingInfo) child.getEntityInfo()).computeBounds(partBounds,
                            false, true, geomContext);

                    // Compute the xform
                    userXform = child.getEntityTransform().getUserTransform(userXform);
                    partXform = child.getEntityTransform().getPartTransform(partXform);

                    // Writes user × part into xform, and that product moves the child's boxes into
                    // this node's space.
                    userXform.mult(partXform, xform);

                    // Accumulate the bounding box
                    if (isUsableRange(range, scene.isSectionModel())) {
                        double radius = range.getRadius();

                        if (Double.isNaN(radius) || Double.isInfinite(radius)) {
                            // Skip this entities. it's bounding box has got some
                            // issues.
                            Messages.error("BBOX seems corrupt or will"
                                +
                                " generate errors, skipping it"
                                + child);
                            // This continue also skips the second box for the same child.
                            continue;
                        }
                        // The transformed box is written back into range, so bounds copies it
                        // before the buffer is reused.
                        range = Vue3DUtil.transform(xform, range, polygon, range);
                        if (range != null) {
                            if (bounds == null) {
                                bounds = new PAN_CtlRange(range);
                            } else {
                                bounds.add(range);
                            }
                        }
                    }

                    // Accumulate the full bounding box
                    if (isUsableRange(partBounds, scene.isSectionModel())) {
                        double radius = partBounds.getRadius();

                        if (Double.isNaN(radius) || Double.isInfinite(radius)) {
                            // Skip this entities. it's bounding box has got some
                            // issues.
                            Messages.error("Full BBOX seems corrupt or will"
                                +
                                " generate errors, skipping it"
                                + child);
                            continue;
                        }

                        partBounds =
                            Vue3DUtil.transform(xform, partBounds, polygon, partBounds);
                        if (partBounds != null) {
                            if (fullBounds == null) {
                                fullBounds = new PAN_CtlRange(partBounds);
                            } else {
                                fullBounds.add(partBounds);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception for one child is logged, and the loop goes on with the next child.
                Messages.error("Error while updating"
                    + " bounding box for "
                    + this, e);
            }
        }// For all children

        // Update the hidden and visible bounds
        ((EntityBoundingInfo) getEntityInfo()).setHiddenBox(bounds);
        ((EntityBoundingInfo) getEntityInfo()).setVisibleBox(fullBounds);

    }

    // ////////////////
    // EVENTS
    // ////////////////

    
    void notifyEvent(int eventType) {
        notifyEventWithData(eventType, null);
    }

    
    void notifyEventWithData(int eventType, Object extraData) {
        // Local notifications are always posted with self set to false.
        dispatchEvent(eventType, extraData, false);
    }

    
    void dispatchEvent(int eventType, Object extraData, boolean self) {
        // Event 4 on a node with an active section plane re-applies the stored section options to
        // this subtree before the event is posted.
        if (eventType == 4 &&
            this.sectionPlane != null) {

            SectioningOptions o =
                (SectioningOptions) getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
            collectSections(o, null);
        }

        getScene().postEventDetail(eventType, this, extraData, self);
    }

    
    VueModelBase getScene() {
        VueEntity parent = this;
        // Climbs until a sheet-typed node is reached and returns that node as the scene, so every
        // node must have a sheet ancestor.
        while (parent.getType() != VueEntity.TYPE_SHEET) {
            parent = parent.getParent();
        }

        return (VueModelBase) parent;
    }

    
    public boolean isInScene() {
        // Visibility is decided by the scene, not by anything stored on this node.
        return getScene().isEntityVisible(this);
    }

    // ///////////////////
    // GENERAL HELPERS
    // ///////////////////
    private void collectDescendants(EntityFilter f, Vector v) {
        // Children of a rejected node are still visited, so the filter prunes entries, not
        // subtrees.
        for (int i = 0; i < getChildCount(); i++) {
            VueEntityNode child = getChild(i);
            if (f == null || f.ok(child)) {
                v.addElement(child);
            }
            child.collectDescendants(f, v);
        }
    }

    
    final VueEntityNode getChild(int index) {
        // No bounds check: callers keep index below getChildCount, and the list must exist.
        return (VueEntityNode) children.elementAt(index);
    }

    
    /**
     * True when the filter is missing or empty, or when every entry is an edge or vertex. Example:
     * {TYPE_EDGE, TYPE_FACE} gives false at the face entry.
     */
    private boolean allowsHighlight(HighlightOptions opts) {
        int[] filter = opts.getTopologicalFilter();
        int count = filter == null ? 0 : filter.length;

        boolean ret = true;
        while (ret && count-- > 0) {
            ret = (filter[count] == VueEntity.TYPE_EDGE || filter[count] ==
                VueEntity.TYPE_VERTEX);
        }

        return ret;
    }

    
    @Override
    public boolean equals(Object e2) {
        // Equality means the same parent reference, type and id; hashCode uses the id alone, which
        // stays consistent with this.
        VueEntityNode entity2 = e2 instanceof VueEntityNode ?
            (VueEntityNode) e2 : null;

        return entity2 == null ? false :
            ((getParent() == entity2.getParent()) &&
                (getType() == entity2.getType()) && (getID() ==
                    entity2.getID()));
    }

    
    @Override
    public String toString() {
        // Uses the effective name attribute; an unnamed node gets a type label followed by the
        // parent's string, which stops at the first named ancestor, e.g. "Face:Bracket" for a face
        // under a body named Bracket.
        String name = null;
        if (getEntityAttributes() != null) {
            name =
                (String) getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
        }

        if (name == null) {
            switch (getType()) {
                case VueEntity.TYPE_SHEET:
                    name = "Sheet";
                    break;
                case VueEntity.TYPE_ASSEMBLY:
                    name = "Assembly";
                    break;
                case VueEntity.TYPE_PART:
                    name = "Part";
                    break;
                case VueEntity.TYPE_BODY:
                    name = "Body";
                    break;
                case VueEntity.TYPE_PMI:
                    name = "PMI";
                    break;
                case VueEntity.TYPE_WIRE:
                    name = "Wire";
                    break;
                case VueEntity.TYPE_FACE:
                    name = "Face";
                    break;
                case VueEntity.TYPE_EDGE:
                    name = "Edge";
                    break;
                case VueEntity.TYPE_VERTEX:
                    name = "Vertex";
                    break;
                default:
                    name = "VueEntity";
                    break;
            }

            if (getParent() != null) {
                name += ":" + getParent().toString();
            }
        }

        return name;
    }

    
    public VueEntity copyUnder(VueEntity newParent) {

        // The anonymous subclass makes the copy read the original's geometry, so geometry is
        // shared rather than copied; the copy's own geometry field stays null, and dispose on the
        // copy releases nothing.
        VueEntityNode newChild = new VueEntityNode(this.getID(), this.getType(),
            newParent) {
            
            @Override
            public com.melsanor.geom3d.GeometryEntity getGeometry() {
                return VueEntityNode.this.getGeometry();
            }
        };

        // Copy the info, transforms and attributes
        newChild.info =
            new EntityBoundingInfo(newChild, this.info.getBoundingBox(null));

        newChild.attributes =
            new EntityAttributeStore(newChild, (EntityAttributeStore) this.attributes);
        // The part and complete transforms are copied first, then the user transform is applied on
        // top.
        newChild.transform =
            new EntityTransformImpl(newChild, this.transform.getPartTransform(null),
                this.transform.getCompleteTransform(null));
        ((EntityTransformImpl) newChild.transform).applyUserTransform(this.transform.getUserTransform(null),
            false, false);

        newChild.copyChildren(this.getChildren());
        // Among the scalar fields only the id, type and flags carry over; highlights and section
        // caches are not copied.
        newChild.flags = this.flags;

        return newChild;
    }

    
    protected void copyChildren(VueEntity[] children) {
        if (children == null) {
            this.children = null;
        } else {
            this.children = new Vector(children.length);
            for (int i = 0; i < children.length; i++) {
                // Each child is deep-copied with this node as its parent, so the whole subtree is
                // duplicated recursively.
                this.children.addElement(((VueEntityNode) children[i]).copyUnder(this));
            }
        }
    }

    
    protected void invalidateParentBounds() {
        invalidateBounds(true);
    }

    
    protected void invalidateBounds(boolean up) {
        // Clears the flag set by beginBoundsUpdate, then walks either all the way to the root (up)
        // or through the whole subtree (down), clearing it at each node.
        boundsUpdating = false;
        if (up) {
            VueEntityNode parent = (VueEntityNode) getParent();
            if (parent != null) {
                parent.invalidateParentBounds();
            }
        } else {
            VueEntity[] children = getChildren();
            int count = children == null ? 0 : children.length;
            for (int i = 0; i < count; i++) {
                ((VueEntityNode) children[i]).invalidateBounds(false);
            }
        }
    }

    
    void beginBoundsUpdate() {
        boundsUpdating = true;
    }

    
    boolean isBoundsUpdating() {
        return boundsUpdating;
    }

    /** Refreshes the highlights of this entity and its ancestors */
    protected void refreshHighlightsUp() {
        refreshHighlights(true);
    }

    
    protected void refreshHighlights(boolean up) {
        // The snapshot is taken before clearHighlights discards the list; re-adding through
        // addHighlight applies the topology check and parent mirroring again.
        HighlightOptions[] opts = getHighlights();
        if (opts != null && opts.length > 0) {
            clearHighlights();
            for (int i = 0; i < opts.length; i++) {
                addHighlight(opts[i]);
            }
        }

        // up walks the ancestors to the root; otherwise the refresh runs down through every
        // descendant.
        if (up) {
            if (getParent() != null) {
                ((VueEntityNode) getParent()).refreshHighlightsUp();
            }
        } else {
            VueEntity[] children = getChildren();
            int count = children == null ? 0 : children.length;
            for (int i = 0; i < count; i++) {
                ((VueEntityNode) children[i]).refreshHighlights(false);
            }
        }
    }

    /**
     * Children are disposed first, then this node's geometry is released through the shared cache
     * and every reference is dropped; afterwards getScene and the info, attribute and transform
     * getters can no longer be used on this node.
     */
    public void dispose(Map geomCache) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((VueEntityNode) children.elementAt(i)).dispose(geomCache);
            }
        }

        if (geometry != null) {
            ModelStreamReader.releaseGeometry(geomCache, geometry);
            geometry = null;
        }

        clearSectionCache();
        parent = null;
        if (children != null) {
            children.removeAllElements();
            children = null;
        }
        info = null;
        transform = null;
        attributes = null;
        if (highlights != null) {
            highlights.removeAllElements();
            highlights = null;
        }
    }

    private boolean isUsableRange(PAN_CtlRange range, boolean allowInverted) {
        // Requires a valid range and, unless inverted boxes are allowed, min <= max on every axis;
        // e.g. min.x 5 with max.x 3 fails outside a section model.
        return range != null && range.isValidRange()
            && (allowInverted || range.min.x <= range.max.x && range.min.y <= range.max.y
                && range.min.z <= range.max.z);
    }

    
    @Override
    public int hashCode() {
        // Uses the id only, so equal nodes, which share an id, always have equal hashes.
        return getID();
    }


    private double getSectionScale() {
        // Uses the scale of the complete transform, or 1 when there is none; faceArea and getArea
        // multiply by its square.
        HMatrix xform = getEntityTransform().getCompleteTransform(null);
        return (xform != null ? xform.getScale() : 1);
    }
}
