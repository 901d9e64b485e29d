package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.ViewState;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the MarkupEntity interface.
 * <p>
 * Markup entity objects aggregate those components associated with a drawable entity.
 */
public class MarkupEntityImpl implements MarkupEntity, ExtendedEntity {

    public static final double DEFAULT_FACTOR =  1.0;
    public static final double DOUBLE_FACTOR =  2.0;
    public static final double BORDER_SIZE =  9.0;
    public static final Color WHITE_COLOR = Color.white;
    public static final long NO_ID = -1;

    private static long minID = 0;
    private static long nextID = 0;
    /**
     * This is the bitwise inverse of white's ARGB value. The alpha bits are dropped by this Color
     * constructor, so the result is an opaque colour that stands out against white.
     */
    private static final Color CONTRAST_COLOR = new Color(~MarkupEntityImpl.WHITE_COLOR.getRGB());
    
    private UDEDesigner udeDesigner = null; //User Drawing Element Designer
    private long entityID = -1;
    protected MarkupEntitySpec spec = null;
    private boolean selected = false;
    private boolean selectable = true;
    private boolean visible = true;
    private boolean displayable = true; 
    private boolean hidden = false;
    private Vector children = null;
    private double rotationAngle = 0.0;
    private String authorName = null;
    private long modificationDate = System.currentTimeMillis();  
    private boolean legacyFormat = false;
    private boolean marked = false;
    private String sessionInfo = null;
    private ViewState viewState = null;
    private Vector genericAttributes = new Vector();
    private Hashtable userData = new Hashtable();
    
    /**
     * Creates a new MarkupEntityImpl object.
     */
    public MarkupEntityImpl() {
    }


    /**
     * Creates a new MarkupEntityImpl object of the given one.
     *
     * @param entity  the entity to copy.
     */
    public MarkupEntityImpl(MarkupEntityImpl entity) {
        //for others, clone using a copyEntity method
        spec = new MarkupEntitySpec(entity.getEntitySpec());
        /*
         * if the primitive part of the entity is drawn using a UDE, then copy
         * the UDE
         */
        UDEDesigner udeDesigner = entity.getUDEDesigner();
        if (udeDesigner != null) {
            this.udeDesigner = udeDesigner.copyEntity();
        }
        // The copy keeps the source ID, so findEntityByID can locate the matching node in a copied
        // tree.
        setEntityID(entity.getEntityID());
        setSelected(entity.isSelected());
        setSelectable(entity.isSelectable());
        setVisible(entity.isVisible());
        setDisplayable(entity.isDisplayable());
        setRotationAngle(entity.getRotationAngle());
        // getGenericAttributes returns a new array, but the attribute objects inside it are shared
        // with the source.
        setGenericAttributes(entity.getGenericAttributes());
        setAuthorName(entity.getAuthorName());
        //children are copied after spec and user defined editor
        children = null;
        for (int i = 0; i < entity.getChildCount(); i++) {
            addChild(entity.getChildImpl(i).copyEntity());
        }
        spec.setChildren(getChildArray());
        //insert user data
        Enumeration userKeys = entity.userData.keys();
        while (userKeys.hasMoreElements()) {
            String key = (String) userKeys.nextElement();
            Object data = entity.userData.get(key);
            // Only non-null user data is carried over. The byte arrays are shared with the source,
            // not duplicated.
            if (data != null) {
                userData.put(key, data);
            }
        }
    }

    /**
     * Whether this entity supports special line styles. By default it does not.
     *
     * @return true is this entity supports special line styles (more complex than plain basic
     *         line styles).
     */
    public boolean supportsSpecialLineStyle() {
        return false;
    }


    /**
     * Sets the minimum and starting value for generated entity IDs. This method has no effect if
     * the given ID is less than or equal to the current minimum ID. Note: this method should be
     * called before the first markup entity is created; otherwise a default ID will have been
     * assigned to a previously created markup entity.
     *
     * @param minID  minimum ID value.
     */
    public static void setMinEntityID(long minID) {
        // The minimum only ever grows. Raising it also resets the counter, so IDs handed out
        // earlier may be generated again.
        if (minID > MarkupEntityImpl.minID) {
            MarkupEntityImpl.minID = minID;
            nextID = minID;
        }
    }

    /**
     * Gets the minimum ID value for markup entities.
     *
     * @return the minimum ID.
     */
    public static long getMinEntityID() {
        return minID;
    }

    /**
     * Generates the next id for markup entities. Note: this method is synchronized.
     *
     * @return the next entity id.
     */
    public static synchronized long generateID() {
        // The post-increment returns the current value and then advances the counter. Only this
        // method is synchronized; setMinEntityID changes nextID without a lock.
        return nextID++;
    }


    /**
     * Checks to see if entity id has been assigned and also assigns entity ids to children objects
     * recursively.
     */
    public void checkEntityID() {
        // A value of -1 marks an unassigned ID. Children get IDs recursively so that
        // copyFamilyTree can find any node by ID.
        if (entityID == -1) {
            setEntityID(generateID());
        }
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                ((MarkupEntityImpl) children.elementAt(i)).checkEntityID();
            }
        }
    }

    /**
     * Sets the entity id for this entity.
     *
     * @param id  entity id.
     */
    public void setEntityID(long id) {
        entityID = id;
    }

    /**
     * Gets the id of this entity.
     *
     * @return the entity's id or -1 if not yet assigned.
     */
    public long getEntityID() {
        return entityID;
    }

    /**
     * Makes a copy of this entity.
     *
     * @return a newly created entity with all fields copied.
     */
    public MarkupEntityImpl copyEntity() {
        return new MarkupEntityImpl(this);
    }

    /**
     * Sets the author name.
     *
     * @param name  author name.
     */
    public final void setAuthorName(String name) {
        // A null name is stored as "unknown", so getAuthorName never returns null once this has
        // been called.
        if (name == null) {
            authorName = "unknown";
        }
        else {
            authorName = name;
        }
    }

    /**
     * Does nothing.
     *
     * @param flags  flags
     */
    final void setAttributeFlags(short flags) {
    }

    /**
     * Gets the author name.
     *
     * @return the author's name.
     */
    @Override
    public final String getAuthorName() {
        return authorName;
    }

    /**
     * Sets the unix date/time.
     *
     * @param date  unix date/time.
     */
    public final void setModificationDate(long date) {
        modificationDate = date;
    }

    /**
     * Gets the unix date/time when the last modification was made.
     *
     * @return the last modification expressed in unix time.
     */
    @Override
    public final long getModificationDate() {
        return modificationDate;
    }

    /**
     * Gets the session info.
     *
     * @return a string containing the session info.
     */
    public final String getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Sets the session info string.
     *
     * @param value  session info to store in the markup entity.
     */
    public final void setSessionInfo(String value) {
        sessionInfo = value;
    }

    /**
     * Specifies whether legacy format is being read.
     *
     * @param legacyFormat  true if reading legacy markup file, false otherwise.
     */
    final void setLegacyFormat(boolean legacyFormat) {
        this.legacyFormat = legacyFormat;
    }

    /**
     * Determines whether this markup is in legacy format.
     *
     * @return true if legacy format, false otherwise.
     */
    protected final boolean isLegacyFormat() {
        return legacyFormat;
    }

    /**
     * Determines whether UTF format is to be used for writing strings.
     *
     * @return true if writing in UTF format. This function does not depend on whether the file is
     *         in legacy format.
     */
    protected final boolean isWriteUtf() {
        return true;
    }


    /**
     * Reads a string that is encoded using writeString() or handles string
     * representations from older files.
     *
     * @param input  stream to read from
     * @return the string read
     */
    protected final String readString(ConvertedInputStream input) throws IOException {
        return MarkupEntityReader.readString(input, isLegacyFormat());
    }


    /**
     * Writes a string such that it can be read by readString().
     *
     * @param output  stream to write to.
     * @param string  string to write
     */
    protected final void writeString(ConvertedOutputStream output, String string) throws IOException {
        MarkupEntityReader.writeString(output, string, isWriteUtf());
    }


    /**
     * Gets the creation graphics.
     *
     * @param spec  markup entity spec.
     * @return a newly created 2D graphics instance prepared to draw the given entity spec.
     */
    public static CGraphics2D getCreationGraphics(MarkupEntitySpec spec) {
        CGraphics2D g = spec.getMarkupBean().createGraphics();
        MarkupEntityImpl.applySpecAttributes(g, spec, null);
        // XOR mode lets the shape drawn during creation be erased by drawing it again.
        g.setXORMode();
        return g;
    }

    /**
     * Gets the markup bean of this entity's spec.
     *
     * @return the markup bean.
     */
    protected final MarkupBean getMarkupBean3() {
        return spec.getMarkupBean();
    }

    /**
     * Sets the input graphic's color to the default drawing color.
     *
     * @param g  graphics object.
     */
    protected static final void setDefaultColor(CGraphics2D g) {
        Color bkg = g.getBackground();
        //function may be called before bkg is assigned
        Color color = MarkupEntityImpl.WHITE_COLOR;
        if (bkg != null) {
            // The sum of the channels runs from 0 to 765. Above 384, which is about half, the
            // background counts as light and the inverted white is used. A white background sums
            // to 765, so handles draw in the contrast colour.
            if ((bkg.getRed() + bkg.getGreen() + bkg.getBlue()) > 384) {
                color = MarkupEntityImpl.CONTRAST_COLOR;
            }
        }
        g.setColor(color);
    }

    /**
     * Gets the name of this entity.
     *
     * @return the name of this entity (null if no user drawing element is set).
     */
    public String getName() {
        if (udeDesigner != null) {
            return "UDE : " + udeDesigner.getName();
        }
        return null;
    }

    /**
     * Gets the name of the user drawing element.
     *
     * @return the name of the user drawing element.
     */
    public String getUDEName() {
        if (udeDesigner != null) {
            return udeDesigner.getName();
        }
        return null;
    }

    /**
     * Handles the editing of this entity.
     *
     * @return true if editing was performed on the markup entity, false if no editing was
     *         performed.
     */
    @Override
    public final boolean edit() {
        System.out.println("edit invoked for " + this);
        if (isEditable()) {
            return editDesigner();
        }
        return false;
    }


    /**
     * Gets the parent entity for this entity.
     *
     * @return the parent entity or null if none exists.
     */
    @Override
    public final MarkupEntity getParent() {
        return spec.getParent();
    }

    /**
     * Sets the parent entity for this entity.
     *
     * @param parent  parent entity.
     */
    private final void setParentEntity(MarkupEntityImpl parent) {
        spec.setParent(parent);
    }

    /**
     * Gets the markup layer object of this entity.
     *
     * @return the markup layer object
     */
    @Override
    public final MarkupLayer getMarkupLayer() {
        return spec.getMarkupLayer();
    }


    /**
     * Sets the markup layer object of this entity.
     *
     * @param markupLayer  markup layer
     */
    void setMarkupLayer(MarkupLayer markupLayer) {
        spec.setMarkupLayer(markupLayer);
    }

    /**
     * Gets the markup object of this entity.
     *
     * @return the markup object
     */
    public final Markup getMarkup() {
        return spec.getMarkup();
    }


    /**
     * Assigns a user drawing element to this entity.
     *
     * @param udeDesigner  user drawing element
     * @see UDEDesigner {@link UDEDesigner}
     */
    public void setUDEDesigner(UDEDesigner udeDesigner) {
        this.udeDesigner = udeDesigner;
    }


    /**
     * Gets the user drawing element assigned to this entity.
     *
     * @return user drawing element (or null if one has not been assigned).
     */
    public UDEDesigner getUDEDesigner() {
        return udeDesigner;
    }

    /**
     * Gets the page on which this entity appears.
     *
     * @return the page number or -1 if page is unknown
     */
    @Override
    public int getPage() {
        int pageNumber = -1;
        if (spec != null) {
            pageNumber = spec.getPage();
        }
        return pageNumber;
    }

    /**
     * Sets the page number for this entity.
     *
     * @param page  page number
     */
    void setPage(int page) {
        setPageRecursive(page, false);
    }

    /**
     * Sets the page number for this entity and possibly for their children.
     *
     * @param page  page
     * @param propagateToChild  true if child page value is also to be set. false, otherwise.
     */
    void setPageRecursive(int page, boolean propagateToChild) {
        if (spec != null) {
            spec.setPage(page);
        }
        if (propagateToChild && children != null) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildImpl(i).setPageRecursive(page, true);
            }
        }
    }

    /**
     * Computes if every child is modifiable by an XOR operation.
     *
     * @return true if the parent and all children allow for XOR operations, false otherwise.
     */
    public final boolean isXorable() {
        return isEntityXorable() && areChildrenXorable();
    }

    /**
     * Checks if all the children can be xorable.
     *
     * @return true is every child is xorable, false if one child is not xorable.
     */
    public final boolean areChildrenXorable() {
        for (int i = 0; i < getChildCount(); i++) {
            if (!getChildImpl(i).isXorable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets whether entity is Xorable.
     *
     * @return true if user drawing element is null or udeDesigner.isXorable() returns true.
     */
    public boolean isEntityXorable() {
        if (udeDesigner != null) {
            return udeDesigner.isXorable();
        }
        return true;
    }

    /**
     * Updates design when it is not drawn. Does nothing by default; may be overridden when
     * attributes need to be updated before drawing occurs.
     *
     * @param g  graphic
     */
    public void updateOnInit(CGraphics2D g) {
        if (udeDesigner != null) {
        }
    }


    /**
     * Copies child entities from specification.
     *
     * @param spec  entity spec
     */
    private final void setChildren(MarkupEntitySpec spec) {
        MarkupEntity[] children = spec.getChildren();
        if (children == null) {
            return;
        }
        // A null child array from the spec leaves the current children untouched. An empty one
        // clears them.
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.removeAllElements();
        for (int i = 0; i < children.length; i++) {
            this.children.addElement(children[i]);
        }
    }

    /**
     * Gets the number of child entities.
     *
     * @return the number of children for this markup entity
     */
    @Override
    public final int getChildCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }


    /**
     * Adds a child to this markup entity.
     *
     * @param child  markup entity child object to add
     */
    public final void addChild(MarkupEntity child) {
        // Only MarkupEntityImpl children are accepted. Any other type is reported and ignored.
        if (child instanceof MarkupEntityImpl) {
            if (children == null) {
                children = new Vector();
            }
            // A child that already has a parent is detached first, so an entity never sits in two
            // child lists.
            if (child.getParent() instanceof MarkupEntityImpl) {
                ((MarkupEntityImpl) child.getParent()).removeChild(child);
            }
            ((MarkupEntityImpl) child).setParentEntity(this);
            children.addElement(child);
        }
        else {
            Messages.msg("Invalid child object " + child);
        }
    }


    /**
     * Removes a child from this markup entity
     *
     * @param child  markup entity to remove.
     * @return true if successful.
     */
    public final boolean removeChild(MarkupEntity child) {
        boolean result = false;
        if (children == null) {
            Messages.msg("child list is empty !!!!");
            return result;
        }
        if (child instanceof MarkupEntityImpl) {
            // Removal relies on the element's equals. The parent link is cleared only when the
            // child was actually found.
            result = children.removeElement(child);
            if (result) {
                ((MarkupEntityImpl) child).setParentEntity((MarkupEntityImpl) null);
            }
        }
        return result;
    }

    /**
     * Finds the index of a child.
     *
     * @param child  entity to look for.
     * @return the index of the child in the list of children belonging to this entity. -1 if not
     *         found.
     */
    final int indexOfChild(MarkupEntityImpl child) {
        if (children == null) {
            return -1;
        }
        return children.indexOf(child);
    }

    /**
     * Gets the child entity at the specified index.
     *
     * @param index  index of the child entity to find
     * @return the child markup entity
     */
    @Override
    public MarkupEntity getChild(int index) {
        return getChildImpl(index);
    }

    /**
     * Gets the child implementation of this entity at the specified index.
     *
     * @param index  index of the child to retrieve.
     * @return the child at given index
     */
    private final MarkupEntityImpl getChildImpl(int index) {
        if (children == null) {
            return null;
        }
        MarkupEntityImpl child = null;
        try {
            child = (MarkupEntityImpl) children.elementAt(index);
        }
        catch (Exception exception) {
            Messages.msg("ArrayIndexOutOfBoundsException on getChild()");
        }
        return child;
    }


    /*
     * EntitySpec and UDE methods
     */
    /**
     * Initializes this entity from the given spec, discarding the current spec.
     *
     * @param entityspec  spec to initialize from.
     */
    public void initEntity(MarkupEntitySpec entityspec) {
        // The old spec is dropped first so that updateSpecFields rebuilds it as a full copy of the
        // given one instead of merging into it.
        spec = null;
        setEntitySpec(entityspec);
        if (udeDesigner != null) {
            udeDesigner.initEntity(entityspec);
        }
    }

    /**
     * Gets the entity specification for this markup entity.
     *
     * @return the entitySpec
     */
    public final MarkupEntitySpec getEntitySpec() {
        if (spec == null) {
            return null;
        }
        // A copy is returned together with the current children, so changes to it take effect only
        // through setEntitySpec.
        return new MarkupEntitySpec(spec, getChildArray());
    }

    /**
     * Gets the array of children in this markup entity.
     *
     * @return array of children.
     */
    MarkupEntity[] getChildArray() {
        MarkupEntity a[] = null;
        if (children != null && children.size() > 0) {
            a = new MarkupEntity[children.size()];
            children.copyInto(a);
        }
        else {
            a = MarkupEntitySpec.NO_CHILDREN;
        }
        return a;
    }

    /**
     * Gets the entity specification including user design specs.
     *
     * @return the entitySpec to be used for writing to a file
     */
    public MarkupEntitySpec getFullEntitySpec() {
        if (udeDesigner != null) {
            return udeDesigner.getUDESpec();
        }
        return getEntitySpec();
    }


    /**
     * Sets the EntitySpec. Since getEntitySpec returns a copy of the spec, not a reference, the way
     * to set an entity spec is to perform whatever manipulations are necessary on the object
     * returned by getEntitySpec, and then use it as the parameter to this method
     */
    public void setEntitySpec(MarkupEntitySpec inSpec) {
        int mask = inSpec.getMask();
        // A mask of -1 means no mask was given, so it is derived by comparing the current spec
        // with the incoming one.
        if (mask == -1) //no mask given: compute it from the current spec
        {
            mask = MarkupEntitySpec.getDifferenceMask(this.spec, inSpec);
        }
        // The children are replaced before the fields are applied, so the spec update that follows
        // reaches the new children.
        setChildren(inSpec);
        updateSpecFields(inSpec, mask);

        if (udeDesigner != null) {
            udeDesigner.setEntitySpec(inSpec);
        }
    }

    /**
     * @return true if the given spec is not null.
     */
    protected boolean updateSpecFields(MarkupEntitySpec inSpec, int mask) {
        if (inSpec == null) {
            return false;
        }
        MarkupEntitySpec localSpec = spec;
        if (localSpec != null) {
            // These bits gate the context fields (bean, markup, layer, page). Each field is copied
            // only when its bit is set and its value differs.
            if ((mask & 0x100000) != 0 && inSpec.getMarkupBean() != localSpec.getMarkupBean()) {
                localSpec.setMarkupBean(inSpec.getMarkupBean());
            }
            if ((mask & 0x200000) != 0 && inSpec.getMarkup() != localSpec.getMarkup()) {
                localSpec.setMarkup(inSpec.getMarkup());
            }
            if ((mask & 0x400000) != 0 && inSpec.getMarkupLayer() != localSpec.getMarkupLayer()) {
                localSpec.setMarkupLayer(inSpec.getMarkupLayer());
            }
            if ((mask & 0x800000) != 0 && inSpec.getPage() != localSpec.getPage()) {
                localSpec.setPage(inSpec.getPage());
            }
        }
        else
        {
            // On the first update the whole incoming spec is copied and the mask is not consulted
            // for these fields.
            this.spec = new MarkupEntitySpec(inSpec);
        }
        // The current line type is saved only if it is a basic type. A special type is replaced by
        // 0 if the incoming spec asks for one this entity cannot draw.
        int savedLineType = 0;
        if (this.spec != null) {
            if (!this.spec.isSpecialLineType()) {
                savedLineType = this.spec.getLineType();
            }
        }
        updateSpec(inSpec, mask);
        //fix lineStyle value if not supported
        if (!this.supportsSpecialLineStyle() && inSpec.isSpecialLineType()) {
            //just retain saved one.
            this.spec.setLineType(savedLineType);
        }
        return true;
    }


    /**
     * Update the spec. This method is called when setEntitySpec is called, so that a user can
     * update the parts they need and use the mask to update the rest.
     */
    protected void updateSpec(MarkupEntitySpec entitySpec, int mask) {
        updateGraphicSpec(entitySpec, mask);
        updateChildSpecs(entitySpec, mask);
    }

    /**
     * Updates display of graphic portion of a markup entity with a new specification.
     *
     * @param entitySpec  new markup entity specification
     * @param mask  bit mask of fields impacted by new specification.
     * @return true if specification was applied, false if markup entity does not have a
     *         specification.
     */
    private boolean updateGraphicSpec(MarkupGraphicSpec entitySpec, int mask) {
        if (spec == null) {
            return false;
        }
        return spec.copyFieldsMasked(entitySpec, mask);
    }


    /**
     * Updates each child of the markup entity with a new specification.
     *
     * @param entitySpec  new entity spec
     * @param mask  bit mask of fields impacted by new specification.
     */
    void updateChildSpecs(MarkupEntitySpec entitySpec, int mask) {
        if (children == null || entitySpec == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildImpl(i).updateSpecFields(entitySpec, mask);
        }
    }
    
    private boolean isOnPage(int pageNum) {
    	boolean found = false;
    	if(getPage() == pageNum) {
    		found = true;
    	} else if(children != null) {
    		 for (int i = 0; i < getChildCount(); i++) {
    			if(getChildImpl(i).isOnPage(pageNum)) {
    				found = true;
    				break;
    			}
    		 }
    	}
    	return found;
    }

    //MarkupEntity methods start
    @Override
    public String getTooltipText(int maxTooltipLength) {
        return "";
    }

    @Override
    public String getDisplayName() {
        return getTooltipText(30); //get displayed string of up to 30
        //characters from getTooltipText()
    }

    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public UndoAction2[] undo() {
        return null;
    }

    @Override
    public UndoAction2[] redo() {
        return null;
    }

    /**
     * Reads the data from the input stream. If the UDE designer is not null,
     * the data is read by the UDE.
     *
     * @param input
     *            stream to read from
     * @exception IOException
     *                error reading from stream
     */
    public void read(ConvertedInputStream input) throws IOException {
        Messages.debugMsg("default read function");
        if (udeDesigner != null) {
            udeDesigner.read(input);
        }
    }

    /**
     * Gets the entity type. If the UDE designer is not null, it returns 25.
     * If the UDE designer is null, it returns 0.
     *
     * @return the entity type
     */
    public int getEntityType() {
        if (udeDesigner != null) {
            return 25;
        }
        return 0;
    }

    /**
     * Writes the data to the output stream. If the UDE designer is not null,
     * the data is also written to UDE.
     *
     * @param output
     *            stream to write to
     * @exception IOException
     *                error writing to stream
     */
    public void write(ConvertedOutputStream output) throws IOException {
        Messages.debugMsg("default write function");
        if (udeDesigner != null) {
            udeDesigner.write(output);
        }
    }
    //MarkupEntity methods end

    /**
     * Gets a valid fire handler.
     *
     * @return null if this markup entity's class is not associated with a fire handler.
     */
    private MarkupEntityFilter getFireHandler() {
        // The handler is looked up by the class name of the full spec. This throws if the spec or
        // the bean is absent.
        return getMarkupBean3().getFireHandler(getFullEntitySpec().getClass().getName());
    }

    /**
     * Gets an entity capable of firing.
     *
     * @return null if none was found.
     */
    private MarkupEntityImpl findFireableChild() {
        Vector childList = children;
        MarkupEntityImpl child;
        // Children are scanned from last to first, so the last fireable child in the list wins.
        for (int i = (childList == null) ? 0 : childList.size(); --i >= 0;) {
            if ((child = (MarkupEntityImpl) childList.elementAt(i)).isFireable()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Gets whether entity can be fired.
     *
     * @return true is handler is not null, or spec is fireable, or one of its children are
     *         fireable.
     */
    public boolean isFireable() {
        if (getFireHandler() != null) {
            return true;
        }
        else if (spec != null && spec.isFireable()) {
            return true;
        }
        else {
            return findFireableChild() != null;
        }
    }


    /**
     * Whether or not this entity is editable: it is neither read only nor rejected by
     * isEntityEditable().
     *
     * @return true if the entity may be edited.
     */
    public final boolean isEditable() {
        return !isReadOnly() && isEntityEditable();
    }


    /**
     * Whether this entity is editable. By default false.
     */
    protected boolean isEntityEditable() {
        return false;
    }

    /**
     * Fires this entity which results in access to a user's program to handle the firing of the
     * user's markup entity.
     *
     * @return true, an entity was fired that may have resulted in updates being made to the markup
     *         entity; otherwise false.
     */
    @Override
    public final boolean fire() {
        System.out.println("fire invoked for " + this);
        boolean p_updated = false;
        boolean p_used = false;
        // A registered handler for the spec's class comes first, then a fireable spec, then the
        // last fireable child. The designer fires only when none of these applies.
        if (getFireHandler() != null) {
            p_updated = getFireHandler().accept(this);
            p_used = true;
        }
        else if (spec != null && spec.isFireable()) {
            p_updated = fireDesigner();
            p_used = true;
        }
        else {
            MarkupEntityImpl fireable_child = findFireableChild();
            if (fireable_child != null) {
                p_updated = fireable_child.fire();
                p_used = true;
            }
        }
        if (!p_used) {
            p_updated = fireDesigner();
        }
        // A modification on an entity that is not editable is reported and returned as false. With
        // the default isEntityEditable(), any reported update is treated this way.
        if (p_updated && !isEditable()) {
            Messages.error("Fire triggered a modification while entity is supposed to be read only");
            return false;
        }
        return p_updated;
    }


    /**
     * Determines whether this markup entity can be copied in legacy format.
     *
     * @return always false.
     * @deprecated no longer used
     */
    @Deprecated
    final boolean canCopyLegacy() {
        return false;
    }

    /**
     * Determines whether a legacy markup entity can be pasted.
     *
     * @return always false.
     * @deprecated no longer used
     */
    @Deprecated
    final boolean canPasteLegacy() {
        return false;
    }

    /**
     * Determines whether a markup entity has a fixed legacy format.
     *
     * @return always false.
     * @deprecated no longer used
     */
    @Deprecated
    final boolean isLegacyFixed() {
        return false;
    }


    /**
     * Fires the user drawing element of this entity, if any.
     *
     * @return true, an entity was fired that may have resulted in updates being made to the markup
     *         entity; otherwise false.
     */
    protected boolean fireDesigner() {
        if (udeDesigner != null) {
            return udeDesigner.fire();
        }
        return false;
    }


    /**
     * Edits the user drawing element of this entity, if any.
     *
     * @return true, an entity was edited that may have resulted in updates being made to the markup
     *         entity; otherwise false.
     */
    protected boolean editDesigner() {
        if (udeDesigner != null) {
            return udeDesigner.edit();
        }
        return false;
    }


    /**
     * Set the selected flag for this MarkupEntity. Does not alter the callee's children.
     */
    protected void setSelectedFlag(boolean s) {
        selected = s;
    }


    /**
     * Sets selected value of this markup entity.
     *
     * @param value  selected value.
     */
    @Override
    public void setSelected(boolean value) {
        // A non-selectable entity ignores the call, so its children are left unchanged too.
        if (isSelectable()) {
            // Selection goes down to the children, but each child applies it only if that child is
            // itself selectable.
            setSelectedFlag(value);
            setChildrenSelected(value);
        }
    }

    /**
     * Sets selected value of all children to the passed value.
     */
    protected void setChildrenSelected(boolean s) {
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).setSelected(s);
        }
    }


    /**
     * Returns true if selected.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }


    /**
     * Returns this entity's visible flag.
     */
    @Override
    public boolean isVisible() {
        return visible;
    }


    /**
     * Set children's visibility to the passed parameter
     */
    protected void setChildrenVisible(boolean v) {
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).setVisible(v);
        }
    }


    /**
     * Set the visible flag for this entity only.
     */
    @Override
    public void setVisible(boolean v) {
        visible = v;
    }


    /**
     * set hidden flag and the flag of all of its children's
     */
    void setHidden(boolean h) {
        hidden = h;
        for (int i = 0; i < getChildCount(); i++) {
            ((MarkupEntityImpl) getChild(i)).setHidden(h);
        }
    }


    /**
     * whether this is hidden. If true, this won't be drawn
     */
    boolean isHidden() {
        return hidden;
    }


    /**
     * Sets whether the user may select this entity.
     */
    public void setSelectable(boolean s) {
        selectable = s;
    }


    /**
     * Gets whether the user may select this entity
     *
     * @return the selectable flag.
     */
    public boolean isSelectable() {
        return selectable;
    }


    /*
     * Control Point Management
     */

    /**
     * Obtains a copy of the control points of the user drawing element, if any.
     */
    protected PAN_CtlPolygon getEntityControlPoints() {
        if (udeDesigner != null) {
            PAN_CtlPolygon cp_poly = udeDesigner.getControlPoints();
            if (cp_poly != null) {
                return new PAN_CtlPolygon(cp_poly); //need to make a copy
            }
        }
        return null;
    }


    /**
     * Returns this markup entity's own control points.
     *
     * @see #getControlPointsFromBoundingBox()
     */
    @Override
    public PAN_CtlPolygon getControlPoints() {
        return getEntityControlPoints();
    }


    /**
     * Gets control points for a child entity. If it is null, probably the children doesn't have any
     * control points.
     */
    public PAN_CtlPolygon getChildControlPoints(int i) {
        return getChildImpl(i).getEntityControlPoints();
    }

    /**
     * Returns the control points for this markup entity followed by those of each child.
     */
    public PAN_CtlPolygon[] getEntityAndChildControlPoints() {
        // Slot 0 holds this entity's points and slot i+1 holds child i. Any slot may be null.
        PAN_CtlPolygon points[] = new PAN_CtlPolygon[getChildCount() + 1];
        points[0] = getEntityControlPoints();
        for (int i = 0; i < getChildCount(); i++) {
            points[i + 1] = getChildControlPoints(i);
        }
        return points;
    }


    /**
     * Applies control points of self. The control point index is ignored by default.
     */
    protected void setEntityControlPoints(PAN_CtlPolygon cpoly, int i) {
        setEntityControlPoints(cpoly);
    }


    /**
     * Set the control points in the udeDesigner if it is not null.
     */
    protected void setEntityControlPoints(PAN_CtlPolygon cpoly) {
        if (udeDesigner != null) {
            udeDesigner.setControlPoints(cpoly);
        }
    }


    /**
     * Sets the control points of this entity with no particular control point index.
     */
    public void setControlPoints(PAN_CtlPolygon cpoly) {
        setControlPoints(cpoly, -1);
    }


    /**
     * Sets all control points for a MarkupEntity and scales children to the new bounds.
     *
     * @param cpoly contains control points.
     */
    public void setControlPoints(PAN_CtlPolygon cpoly, int controlPointIndex) {
        PAN_CtlRange newRange;
        // The old bounds must be read before the control points change; otherwise the children
        // would be scaled from the new bounds to themselves.
        PAN_CtlRange oldRange = getEntityBoundingRect();
        setEntityControlPoints(cpoly, controlPointIndex);
        int numVisibleChildren = getChildCount();
        if (numVisibleChildren > 0) {
            newRange = getEntityBoundingRect();
            scaleChildren(oldRange, newRange);
        }
    }


    /**
     * Sets the i Child's control points
     *
     * @param cpoly Contains control points.
     */
    public void setChildControlPoints(int i, PAN_CtlPolygon cpoly) {
        getChildImpl(i).setControlPoints(cpoly);
    }


    /**
     * Adds a control point to the specified location
     */
    public boolean addControlPoint(Point mouseLoc) {
        return false;
    }


    /**
     * Removes existing control points
     */
    public boolean removeControlPoints() {
        return false;
    }


    /**
     * Move specified control point to the specified location
     */
    public boolean moveControlPoint(int controlPointID, Point mouseLoc) {
        return false;
    }


    /*
     * Bounding Rectangle Management
     */


    /**
     * Gets bounding rectangle for this entity.
     *
     * @return the bounding rectangle of this entity.
     */
    @Override
    public PAN_CtlRange getBoundingRect() {
        return getEntityBoundingRect();
    }


    /**
     * bounding rectangle for entities
     *
     * @return bounding rectangle for this Entity
     */
    public PAN_CtlRange getEntityBoundingRect() {
        if (udeDesigner != null) {
            return udeDesigner.getBoundingRect();
        }
        return null;
    }


    /**
     * Bounding rectangle for visible children.
     */
    public PAN_CtlRange getChildrenBoundingRect() {
        PAN_CtlRange result = null;
        MarkupEntityImpl child;
        for (int i = 0; i < getChildCount(); i++) {
            try {
                child = getChildImpl(i);
                if (child.isVisible()) {
                    PAN_CtlRange b = child.getEntitiesBoundingRect();
                    if (result == null) {
                        result = b;
                    }
                    else {
                        // add() grows the first child's range in place, so that child's rectangle
                        // is changed unless getEntitiesBoundingRect returns a fresh object.
                        result.add(b);
                    }
                }
            }
            catch (Exception exc) {
                Messages.debugMsg("One of the child entities has a null BBox");
            }
        }
        return result;
    }


    /**
     * @return the bounding rectangle for a device
     */
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return null;
    }


    /**
     * bounding rectangle for self and children
     *
     * @return bounding rectangle for Entity and its children
     */
    public PAN_CtlRange getEntitiesBoundingRect() {
        PAN_CtlRange result = getEntityBoundingRect();
        PAN_CtlRange b = getChildrenBoundingRect();
        if (result == null) {
            result = b;
        }
        else if (b != null) {
            result.add(b);
        }
        if (result != null) {
            // An invalid combined range is reported as null. A valid one is transformed in place
            // into entity-rotated coordinates.
            if (result.isValidRange()) {
                //handle transform
                Transform2D transform = getEntityTransform();
                if (transform != null) {
                    result = TransformUtil.transformRangeInto(transform, result, result);
                }
            }
            else {
                result = null;
            }
        }
        return result;
    }


    /**
     * Returns the bounding rectangle for the child at the specified index
     */
    public PAN_CtlRange getChildBoundingRect(int which) {
        return getChild(which).getBoundingRect();
    }


    /**
     * Returns the bounding rectangles for all contained components
     */
    public PAN_CtlRange[] getBoundingRects() {
        // Slot 0 holds this entity's bounds and slot i+1 holds child i's bounds.
        PAN_CtlRange[] result = new PAN_CtlRange[getChildCount() + 1];
        result[0] = getEntityBoundingRect();
        for (int i = 0; i < getChildCount(); i++) {
            result[i + 1] = getChildBoundingRect(i);
        }
        return result;
    }


    /**
     * Scales children to fit within the new bounding rectangle passed in
     * <code>newRect</code>
     *
     * @param oldRect  old bounding rectangle
     * @param newRect  new bounding rectangle within which to scale markup entity
     */
    protected final void scaleChildren(PAN_CtlRange oldRect, PAN_CtlRange newRect) {
        PAN_CtlPoint scale = new PAN_CtlPoint();
        PAN_CtlPoint translate = new PAN_CtlPoint();
        int entityType = getEntityType();

        // Nothing moves if either range is null or invalid.
        if (computeScale(oldRect, newRect, scale, translate)) {
            PAN_CtlPoint oldCenter = oldRect.center();
            PAN_CtlPoint newCenter = newRect.center();
            // Children that do not scale with this type are only shifted by the movement of the
            // centre, so their size is kept.
            PAN_CtlPoint tr = new PAN_CtlPoint(newCenter.x - oldCenter.x, newCenter.y - oldCenter.y);

            MarkupEntityImpl child;
            for (int i = 0; i < getChildCount(); i++) {
                child = getChildImpl(i);
                PAN_CtlRange bbox = child.getBoundingRect();
                // A child without bounds of its own, such as a hyperlink, has nothing to scale.
                if (bbox == null) {
                    continue;
                }
                if (child.scalesWithType(entityType)) // Scale child
                {
                    bbox.scaleAndTranslate(scale, translate);
                }
                else // Do not scale this type - only translate it
                {
                    bbox.translate(tr);
                }
                // setBoundingRect on a child rescales that child's own children, so the resize
                // spreads down the whole tree.
                child.setBoundingRect(bbox);
            }
        }
    }


    /**
     * Returns true if this entity child should be scaled to fit in the new bounding box after the
     * parent entity has been resized
     *
     * @return true by default
     */
    protected boolean scalesWithType(int entityType) {
        return true;
    }


    /**
     * Sets the bounding rectangle of the child at the given index, if it exists.
     */
    public void setChildBoundingRect(int whichChild, PAN_CtlRange newBoundingRect) {
        MarkupEntityImpl child = getChildImpl(whichChild);
        if (child != null) {
            child.setBoundingRect(newBoundingRect);
        }
    }


    /**
     * Computes scale operations for resizing objects. After computing scale factors, call
     * r.scaleAndTranslate(scale, trans) to resize.
     *
     * @param src  bounding range for src object
     * @param dst  bounding range for dst object
     * @param scale  scale factors
     * @param trans  translation offset.
     */
    protected boolean computeScale(PAN_CtlRange src, PAN_CtlRange dst, PAN_CtlPoint scale, PAN_CtlPoint trans) {
        if (src == null || !src.isValidRange() || dst == null || !dst.isValidRange() || scale == null ||
                trans == null) {
            return false;
        }
        scale.setPoint(DEFAULT_FACTOR, DEFAULT_FACTOR);
        if (src.width() != 0.0) {
            // A zero source extent keeps a factor of 1 on that axis and avoids a division by zero.
            scale.x = dst.width() / src.width();
        }
        if (src.height() != 0.0) {
            scale.y = dst.height() / src.height();
        }
        //no z scaling for 2D entities
        scale.z = 0.0;
        // The translation maps src.min onto dst.min after scaling. For example, src x 0..10 and
        // dst x 5..25 give scale 2 and trans 5.
        trans.x = dst.min.x - (scale.x * src.min.x);
        trans.y = dst.min.y - (scale.y * src.min.y);
        trans.z = dst.min.z - (scale.z * src.min.z);
        return true;
    }


    /**
     * Sets bounding rectangle. This operation causes children to be scaled.
     *
     * @param newBoundingRect  assign the bounding rectangle for this entity.
     */
    public void setBoundingRect(PAN_CtlRange newBoundingRect) {
        // The old bounds are captured before the update so the children can be mapped from old to
        // new.
        PAN_CtlRange old = getEntityBoundingRect();
        setEntityBoundingRect(newBoundingRect);
        scaleChildren(old, newBoundingRect);
    }

    /**
     * Sets bounding rectangle for entity only.
     *
     * @param newBoundingRect  assign the bounding rectangle for this entity.
     */
    protected void setEntityBoundingRect(PAN_CtlRange newBoundingRect) {
        if (udeDesigner != null) {
            udeDesigner.setBoundingRect(newBoundingRect);
        }
    }


    /**
     * Sets bounding rectangle. This operation causes children to be scaled
     *
     * @param newRect  new bounding rectangle
     */
    public void setBoundingRect(PAN_Rectangle newRect) {
        setBoundingRect(new PAN_CtlRange(newRect.getMinX(), newRect.getMinY(), newRect.getMaxX(), newRect.getMaxY()));
    }

    /**
     * @return the base line width, according to the spec.
     */
    protected final double getDefaultLineWidth() {
        return getLineWidth(null, spec, this);
    }


    /**
     * Computes the actual line thickness in pixels
     *
     * @param spec  describes the desired line thickness
     * @return the line thickness in pixels
     */
    public final static double getLineWidth(CGraphics2D graphics, MarkupEntitySpec spec, MarkupEntityImpl entity) {
        // The default of 7.2 is returned only when spec is null. A non-positive spec width gives 1
        // pixel instead.
        double w = 0.2 * 36.0; //default line width
        if (spec == null) {
            Messages.debugMsg("null entity spec !!!!");
        }
        else {
            w = spec.getLineWidth();
            if (w > 0.0) {
                if (spec.isLineWidthAbsolute() == false && entity != null) {
                    if (graphics == null) {
                        //graphics not created yet
                        //build 2 points and convert to device using markup bean
                        //then measure result
                        PAN_CtlPoint p0 = new PAN_CtlPoint(w, 0.0);
                        PAN_CtlPoint p1 = new PAN_CtlPoint(0.0, 0.0);
                        entity.convertToDevice(p0);
                        entity.convertToDevice(p1);
                        //compute length of p1p0
                        w = p0.offset(p1).norm();
                    }
                    else {
                        // With a graphics object, the width is multiplied by the norm of the
                        // transform's scale vector. For example, a uniform scale of 2 multiplies
                        // it by about 2.83, not 2.
                        PAN_CtlPoint trans = new PAN_CtlPoint(1.0, 1.0);
                        graphics.getTransform().getScale(trans);
                        w *= trans.norm();
                    }
                }
                else if (entity == null && spec.isLineWidthAbsolute() == false) {
                    Messages.debugMsg("Unable to convert line width");
                }
            }
            else {
                w = DEFAULT_FACTOR; //1 pixel default
            }
        }
        return w;
    }


    /**
     * Computes the arrow size in pixels
     *
     * @param spec  describes the desired arrow size
     * @return the arrow size in pixels
     */
    public final static double getArrowSize(CGraphics2D graphics, MarkupEntitySpec spec,
                                            double arrowLineWidthFactor) {
        double y = 0.2 * 36.0; //default line-content line width
        if (spec == null) {
            Messages.debugMsg("null entity spec !!!!");
        }
        else {
            y = spec.getArrowSize();
            if (y > 0.0) {
                // A positive arrow size is scaled by page scale and graphics scale and then by
                // 0.75. For example, size 8 at both scales 1 gives 6.
                y = y * spec.getMarkupBean().getPageScale() *
                        graphics.getScale() * 0.75;
            }
            else if (y >= -DEFAULT_FACTOR) {
                y = 0.2 * 36.0; //default line-content arrow size
            }
            else { //negative value less than -1, absolute size, not
                //transformative
                y = -y;
            }
        }
        // spec is dereferenced here even on the null-spec path above, so callers must pass a
        // non-null spec.
        if (spec.isLineWidthZoomable() && spec.getWorldToClientScale() != 0.0) {
            arrowLineWidthFactor =
                    arrowLineWidthFactor / spec.getWorldToClientScale() * graphics.getScale();
        }
        if (!spec.isLineWidthZoomable()) {
            double f = graphics.getStroke().getLineWidthFactor();
            arrowLineWidthFactor *= f;
        }
        // The result is half of the arrow size plus twice the absolute line width factor. For
        // example, y = 10 and factor 2 give 0.5 * (10 + 4) = 7.
        return 0.5 * (y + DOUBLE_FACTOR * Math.abs(arrowLineWidthFactor));
    }


    /**
     * @return the line type as in LineType
     */
    protected final int getLineType() {
        int t = 0;
        if (spec != null) {
            t = spec.getLineType();
        }
        return t;
    }


    /**
     * @return true if entity needs special line style computation with respect to handle size
     */
    protected final boolean hasSpecialLine() {
        int lt = getLineType();
        // Line types 6 and 7 need extra room around the handle, so getHandleRect adds 12 to the
        // width for them.
        return (lt == 6 || lt == 7);
    }


    /**
     * defines the size of a handle for hit tests. This value is in world coordinates.
     *
     * @param at  handle position
     * @return the handle rectangle
     */
    protected PAN_Rectangle getHandleRect(PAN_CtlPoint at) {
        double w = 0.0;
        if (hasSpecialLine()) {
            w += 12.0;
        }
        if (spec != null && spec.isLineWidthAbsolute()) {
            w += Math.max(0.0, spec.getLineWidth());
            //if spec zoomable, handle zoom
            if (spec.isLineWidthZoomable()) {
                w = w / spec.getWorldToClientScale() * getMarkupBean3().getTransformScale();
            }
        }
        // The half-size of the handle in device pixels is at least 2. For example, an absolute
        // width of 10 gives 0.5 * 10 + 1 = 6, so the square is 12 pixels wide.
        double s = Math.max(DOUBLE_FACTOR, 0.5 * w + DEFAULT_FACTOR);
        PAN_Rectangle r = new PAN_Rectangle(-s, -s, DOUBLE_FACTOR * s,
                                            DOUBLE_FACTOR * s);
        //convert the device handle rect to world
        r = deviceToWorld2(r, r);
        if (spec != null && !spec.isLineWidthAbsolute()) {
            w = 0.5 * Math.max(0.0, spec.getLineWidth());
            r.setRectangle(r.getMinX() - w, r.getMinY() - w,
                           r.getWidth() + DOUBLE_FACTOR * w,
                           r.getHeight() + DOUBLE_FACTOR * w);
        }
        // The rectangle is built around the origin and only now centred on the handle point, so
        // every step above works only on its size.
        r.translate(at.x - r.getCenterX(), at.y - r.getCenterY());
        return r;
    }


    /**
     * Define the size of a range object, based on point sizes.
     *
     * @param range  markup entity range.
     */
    protected final PAN_Rectangle getRangeHandleRect(PAN_CtlRange range) {
        PAN_Rectangle r = getHandleRect(range.min);
        PAN_Rectangle.union(r, getHandleRect(range.max), r);
        return r;
    }


    /**
     * Converts a point from world to device coordinates.
     *
     * @param pt  point to convert.
     */
    protected final void convertToDevice(PAN_CtlPoint pt) {
        getMarkupBean3().worldToDevice(pt);
    }


    /**
     * Converts a rectangle from world to device coordinates.
     *
     * @param r  rectangle to convert.
     * @return a new rectangle.
     */
    protected final PAN_Rectangle convertToDeviceRect(PAN_Rectangle r) {
        if (r == null) {
            return null;
        }
        PAN_CtlPoint p0 = r.getMin();
        PAN_CtlPoint p1 = r.getMax();
        convertToDevice(p0);
        convertToDevice(p1);
        PAN_Rectangle deviceRect = new PAN_Rectangle();
        deviceRect.setFrameFromDiagonal(p0, p1);
        return deviceRect;
    }


    /**
     * Makes a world rectangle from the given device rectangle.
     *
     * @param device  rectangle to convert.
     * @return a new rectangle in world coordinates.
     */
    protected final PAN_Rectangle convertToWorldRect(PAN_Rectangle device) {
        return deviceToWorld2(device, null);
    }


    /**
     * Converts a device rectangle to the corresponding world scaled rectangle.
     *
     * @param in  model rectangle in device coordinates.
     * @param out  if not null, rectangle assigned with model coordinates.
     * @return out or the newly created rectangle scaled to model.
     */
    protected final PAN_Rectangle deviceToWorld2(PAN_Rectangle in, PAN_Rectangle out) {
        if (out == null) {
            out = new PAN_Rectangle(in);
        }
        else {
            out.setRectangle(in);
        }
        getMarkupBean3().deviceToWorld(out);
        return out;
    }

    /**
     * Sets this entity's rotation angle in radians unless rotation is not enabled.
     *
     * @param rad  rotation angle in radians.
     */
    public void setRotationAngle(double rad) {
        // The angle is kept only when rotation is enabled. By default it is not, so the value
        // stays at 0.
        if (isRotationEnabled()) {
            rotationAngle = rad;
        }
    }

    /**
     * Gets the rotation angle of this entity.
     *
     * @return rotation angle in radians.
     */
    public double getRotationAngle() {
        return rotationAngle;
    }


    /**
     * @return true if rotation is enabled. Defaults to return false.
     */
    @Override
    public boolean isRotationEnabled() {
        return false;
    }


    /**
     * @return true if rotation is not restricted to 90 degree multiples. Defaults to false.
     */
    @Override
    public boolean isFreeRotationEnabled() {
        return false;
    }


    /**
     * Computes the entity transform combining the entity rotation with the global rotation and
     * flip.
     *
     * @return the rotation transform, or null if none applies.
     */
    public Transform2D getEntityTransform() {
        // The entity angle is taken relative to the bean rotation. For example, an entity at 0.5
        // rad on a bean rotated 0.5 rad gives dtheta 0, and with no flip no transform is applied.
        double dtheta = getRotationAngle() - getMarkupBean3().getRotationInRadians();
        int flip = getMarkupBean3().getFlip();
        if (dtheta == 0.0 && flip == 0) {
            return null;
        }
        PAN_CtlPoint rotationPoint = getRotationPoint();
        // A transform is built only when free rotation is enabled and a rotation point exists, so
        // with the default isFreeRotationEnabled() this method always returns null.
        if (rotationPoint == null || !isFreeRotationEnabled()) {
            return null;
        }
        Transform2D result = new Transform2D();
        // The entity is moved so the rotation point sits at the origin before the flip and rotate
        // steps, then moved back, so it turns about its own centre.
        result.translate(-rotationPoint.x, -rotationPoint.y);
        result.scale(
                (flip & 1) != 0 ? -DEFAULT_FACTOR : DEFAULT_FACTOR,
                (flip & 2) != 0 ? -DEFAULT_FACTOR : DEFAULT_FACTOR);
        if (isRotationReversed()) {
            dtheta = -dtheta;
        }
        result.rotate(dtheta);
        result.translate(rotationPoint.x, rotationPoint.y);
        return result;
    }


    /**
     * Whether the rotation should be applied in the reverse direction.
     *
     * @return false.
     */
    protected boolean isRotationReversed() {
        return false;
    }


    /**
     * @return the rotation point used by global rotation to compute rotation transform.
     */
    public PAN_CtlPoint getRotationPoint() {
        PAN_CtlRange rect = getBoundingRect();
        if (rect == null) {
            return null;
        }
        return new PAN_CtlPoint(rect.getCenterX(), rect.getCenterY());
    }


    /**
     * @return the inverse transform for this entity.
     */
    public final Transform2D getInverseEntityTransform() {
        Transform2D transform = getEntityTransform();
        if (transform == null) {
            return null;
        }
        // The inverse is written into a separate object and the computed transform is left
        // unchanged.
        Transform2D result = new Transform2D(transform);
        transform.inverse(result);
        return result;
    }


    /**
     * Sets compatible graphic attributes for this MarkupEntity.
     *
     * @param g2  Draws the markup entity using the passed 2D graphics object.
     */
    protected void applyAttributes(CGraphics2D g2) {
        applySpecAttributes(g2, spec, this);
    }


    /**
     * Sets attributes that do not originate from the entityspec. Does nothing by default.
     *
     * @param g2  graphics 2d object to update.
     */
    protected void setupGraphics(CGraphics2D g2) {
        return;
    }


    /**
     * Sets graphics 2d object from markup spec
     *
     * @param g2  graphics 2d object to update.
     * @param eg  spec to use.
     * @param entity  entity used to convert the line width, may be null.
     */
    protected static void applySpecAttributes(CGraphics2D g2, MarkupEntitySpec eg, MarkupEntityImpl entity) {
        if (eg == null) {
            Messages.debugMsg("null entity spec");
            return;
        }
        MarkupLayer layer = eg.getMarkupLayer();
        if (layer != null && layer instanceof MarkupLayerImpl) {
            ((MarkupLayerImpl) layer).setGraphicAttributes(g2);
        }
        else {
            Messages.debugMsg("Bad layer spec in entity spec " + eg);
        }
        // The ForceToBlack bean property takes priority over the spec and layer colours.
        Boolean forceToBlack = (Boolean) eg.getMarkupBean().getProperty("ForceToBlack");
        if (forceToBlack != null && forceToBlack.booleanValue()) {
            g2.setColor(Color.BLACK);
        }
        else {
            if (eg.getColor() != null) {
                Color c = eg.getColor();
                // BYLAYER takes the layer's colour when there is a layer. HIDDEN takes the
                // background colour, so the entity blends into it.
                if (AutoCadColor.BYLAYER.equals(c)) {
                    if (layer != null) {
                        c = layer.getColor();
                    }
                }
                else if (AutoCadColor.HIDDEN.equals(c)) {
                    c = eg.getMarkupBean().getGraphicsSource().getBackground();
                }
                g2.setColor(c);
            }
        }
        CStroke s;
        double lineWidthFactor = eg.getMarkupBean().getLineWidthFactor();

        double w = getLineWidth(g2, eg, entity);
        boolean scaleWidth = eg.isLineWidthZoomable();
        boolean scaleType = eg.isLineStyleZoomable();
        double scale = 0.0;
        if (scaleWidth || scaleType) {
            scale = eg.getWorldToClientScale();
            // A zero world-to-client scale falls back to the scale of the graphics.
            if (scale == 0.0) {
                scale = g2.getScale();
            }
        }
        else {
            scale = DEFAULT_FACTOR;
        }
        s = LineType.createStroke(w, eg.getLineType(), scale, scaleWidth, scaleType);
        s.setScaledLineWidth(scaleWidth);
        s.setScaledLineStyle(scaleType);
        s.setLineWidthFactor(lineWidthFactor);
        g2.setStroke(s);
    }


    /**
     * Low level drawing: draws the object (when children are not drawn or hit tested)
     *
     * @param g2  graphics 2d.
     */
    protected void drawShape(CGraphics2D g2) {
        if (udeDesigner != null) {
            udeDesigner.draw(getMarkupBean3(), g2);
        }
        else {
            Messages.debugMsg("null designer");
        }
    }


    /**
     * Draws the entity and its children for the given page
     */
    @Override
    final public void draw(CGraphics2D g2, int pageNumber) {
        boolean pageOfInterestOnly = false;
        if (spec != null) {
            pageOfInterestOnly = getPage() == pageNumber;
        }
        else {
            Messages.debugMsg("Empty spec found !!!");
            // With no spec the entity is treated as being on every page.
            pageOfInterestOnly = true;
        }
        // An entity on another page is still traversed when it has children, because a child may
        // lie on the requested page.
        if (pageOfInterestOnly || getChildCount() > 0) // need to
        // check with children
        {
            drawEntity(g2, pageOfInterestOnly, pageNumber);
        }
    }


    /**
     * Draws the entity itself and its children.
     *
     * @param g2  graphic used to draw
     * @param pageOfInterest  true when page is consistent.
     * @param pageNumber  page number
     */
    private final void drawEntity(CGraphics2D g2, boolean pageOfInterest, int pageNumber) {
        if (!isVisible() || !isDisplayable() || isHidden())
        {
            return;
        }
        // When the entity is off the page and has no children, there is nothing to draw.
        if (pageOfInterest == false && getChildCount() == 0) {
            return;
        }
        boolean isXORMode = g2.isXORMode();
        Color backup_color = g2.getColor();
        CStroke backup_stroke = null;
        backup_stroke = g2.getStroke();
        boolean drawSelectionFrame = isSelected();
        if (drawSelectionFrame) {
            // A selected entity draws in XOR mode, so drawing it a second time erases the
            // selection.
            g2.setXORMode();
        }
        Transform2D fullTransform = getEntityTransform();
        // The entity transform is combined with the current one and the current one is kept, so it
        // can be restored once the entity and its children are drawn.
        Transform2D savedTransform =
                null; // full transform to restore prior to return
        if (fullTransform != null) {
            savedTransform = g2.getTransform();
            fullTransform.applyTransform(savedTransform);
            g2.setTransform(fullTransform);
        }
        applyAttributes(g2);
        if (pageOfInterest == true) {
            drawShape(g2);
        }
        drawChildren(g2, pageNumber);
        // The selection handles are drawn only when this entity or one of its descendants lies on
        // the bean's current page.
        if (drawSelectionFrame && isOnPage(getMarkupBean3().getPage())) {
            setDefaultColor(g2);
            // draw control points
            drawBorder(g2);
        }

        // make sure we leave the graphics the way we found it.
        g2.setMode(isXORMode);
        g2.setColor(backup_color);
        g2.setStroke(backup_stroke);
        if (savedTransform != null) {
            g2.setTransform(savedTransform);
        }
    }


    /**
     * Draw children recursively.
     *
     * @param g2  graphics 2d used to draw. Assumes graphic attributes are set.
     */
    protected final void drawChildren(CGraphics2D g2, int pageNumber) {
        if (children == null) {
            return;
        }
        Transform2D f = g2.getTransform();
        for (int c = 0; c < children.size(); c++) {
            getChildImpl(c).draw(g2, pageNumber);
            // Each child may change the transform, so it is reset before the next child draws.
            g2.setTransform(f);
        }
    }


    /**
     * Builds a control point polygon from a bounding range by installing 8 user control points.
     */
    public static PAN_CtlPolygon getControlPointsFromBoundingBox(PAN_CtlRange bbox) {
        PAN_CtlPolygon res = new PAN_CtlPolygon();
        //build 8 control points
        double w = bbox.width();
        double h = bbox.height();
        // The corners are sorted after the width and height are taken, so min is the top-left
        // corner for the eight points that follow.
        bbox.sortpoints();
        res.addPoint(bbox.min.x, bbox.min.y); //top left
        res.addPoint(bbox.min.x + w, bbox.min.y); //top right
        res.addPoint(bbox.min.x + w, bbox.min.y + h); //bottom right
        res.addPoint(bbox.min.x, bbox.min.y + h); //bottom left
        res.addPoint(bbox.min.x +
                     0.5 * w, bbox.min.y); //center top
        res.addPoint(bbox.min.x +
                     w, bbox.min.y + 0.5 * h); //center right
        res.addPoint(bbox.min.x +
                     0.5 * w, bbox.min.y + h); //center bottom
        res.addPoint(bbox.min.x, bbox.min.y +
                     0.5 * h); //center left
        return res;
    }


    /**
     * Creates a control polygon from the entity bounding range.
     */
    public PAN_CtlPolygon getControlPointsFromBoundingBox() {
        PAN_CtlPolygon result;
        PAN_CtlRange bbox = getBoundingRect();
        if (bbox == null) {
            Messages.debugMsg("No control points ");
            return null;
        }
        result = getControlPointsFromBoundingBox(bbox);
        return result;
    }


    /**
     * Draws the handles of a selected object, using its control points or, failing that, points
     * built from its bounding range.
     */
    @Override
    public void drawBorder(CGraphics2D g2) {
        PAN_CtlPolygon cp = getControlPoints();
        if (cp == null) {
            // Build control points from bounding rectangle
            cp = getControlPointsFromBoundingBox();
        }
        if (cp != null) {
            drawHandles(g2, cp, BORDER_SIZE);
        }
    }


    /**
     * Renders the handles on the specified control points
     *
     * @param g2  graphics 2D instance
     * @param cp  control point polygon
     * @param border  border width
     */
    protected void drawHandles(CGraphics2D g2, PAN_CtlPolygon cp, double border) {
        CStroke stroke = g2.getStroke();
        // A 1-pixel stroke is used for the handles, and the caller's stroke is restored
        // afterwards.
        g2.setStroke(LineType.createStroke(DEFAULT_FACTOR));
        getMarkupBean3().projectTo2D(cp);
        PAN_Rectangle border_rect = new PAN_Rectangle();
        border_rect.setRectangle(0.5 * border, 0.5 * border, border, border);
        getMarkupBean3().deviceToWorld(border_rect);
        // The handle square is centred on the origin once, then shifted onto each point and
        // shifted back after filling.
        border_rect.translate(-border_rect.getCenterX(), -border_rect.getCenterY());
        //systematically draw control points, whether they belong to the entity
        //or a child.
        int npoints = cp.npoints;
        for (int i = 0; i < npoints; i++) {
            border_rect.translate(cp.points[i].x, cp.points[i].y);
            g2.fill(border_rect);
            border_rect.translate(-cp.points[i].x, -cp.points[i].y);
        }
        g2.setStroke(stroke);
    }

    /**
     * Determines whether this entity has been hit.
     *
     * @param pt2d  test point.
     * @return true if the cross hair position is within the entity.
     */
    protected boolean isEntityHit(PAN_CtlPoint pt2d) {
        if (udeDesigner != null) {
            return udeDesigner.isHit(pt2d);
        }
        return false;
    }


    /**
     * Determines whether a visible child has been hit.
     *
     * @param pt2d  test point.
     * @return true if the cross hair position is within the child markup entity.
     */
    public final boolean areChildrenHit(PAN_CtlPoint pt2d) {
        MarkupEntityImpl child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildImpl(i);
            if (child.isVisible()) {
                if (child.isHit(pt2d)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Determines whether any visible child is reached by the given range.
     *
     * @param range  test range.
     * @return true if one child is reached, false otherwise.
     */
    public final boolean areChildrenReached(PAN_CtlRange range) {
        MarkupEntityImpl child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildImpl(i);
            if (child.isVisible()) {
                if (child.isReached(range)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Converts a point from view coordinates (aka world) to this entity coordinate space.
     *
     * @param pt2d  test point in view coordinate space; not modified.
     * @return the Local coordinates instance of the test point.
     */
    private final PAN_CtlPoint toLocal(PAN_CtlPoint pt2d) {
        PAN_CtlPoint r = pt2d; //no transform
        Transform2D inv = getInverseEntityTransform();
        if (inv != null) {
            // The inverse is applied to a new point, so the caller's point stays unchanged.
            r = inv.transform(pt2d, null);
        }
        return r;
    }


    /**
     * Determines whether the given test point was hit by either this entity or one if this entity's
     * children.
     *
     * @param pt2d  test point.
     * @return true if the cross hair position is within the markup entity or any of its children;
     *         false otherwise.
     */
    public final boolean isHit(PAN_CtlPoint pt2d) {
        //make a local copy
        pt2d = toLocal(pt2d);
        return (isEntityHit(pt2d) || areChildrenHit(pt2d));
    }


    /**
     * Indicates what object is hit by the specified model point. The order of evaluation is :
     * entity, then the first child that is hit.
     *
     * @return 0 for the entity itself, the child index plus one for a hit child, -1 for none.
     */
    public final int getHitIndex(PAN_CtlPoint pt2d) {
        int result = -1;
        //make a local copy
        pt2d = toLocal(pt2d);
        if (isEntityHit(pt2d)) {
            result = 0;
        }
        else {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildImpl(i).isHit(pt2d)) {
                    // Child i is reported as i+1 because 0 is reserved for the entity itself.
                    result = i + 1;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Gets entity at pt2d
     *
     * @param pt2d model point
     * @return the entity instance hit if any or null otherwise. Children are tested last to
     *         first before the entity itself.
     */
    public MarkupEntity getHitEntity(PAN_CtlPoint pt2d) {
        if (isVisible()) {
            //make a local copy
            pt2d = toLocal(pt2d);
            MarkupEntityImpl child;
            // Children are tested from last to first, so the one drawn last, on top, is picked
            // before earlier ones and before the parent.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                child = getChildImpl(i);
                if (child.isVisible()) {
                    MarkupEntity result = child.getHitEntity(pt2d);
                    if (result != null) {
                        return result;
                    }
                }
            }
            if (isEntityHit(pt2d)) {
                return this;
            }
        }
        return null;
    }

    /**
     * Determines whether this entity has been reached.
     *
     * @param range  test range.
     * @return true if the entity is reached by the range.
     */
    public boolean isEntityReached(PAN_CtlRange range) {
        if (udeDesigner != null) {
            return udeDesigner.isReached(range);
        }
        return false;
    }

    /**
     * Determines whether the given range reaches either this entity or one if this
     * entity's children.
     *
     * @param r  test range.
     * @return true if the markup entity or any of its children is reached;
     *         false otherwise.
     */
    public final boolean isReached(PAN_CtlRange r) {
        PAN_CtlRange range = r;
        Transform2D inv = getInverseEntityTransform();
        if (inv != null) {
            // The range is mapped into a new object, so the caller's range is not changed.
            range = TransformUtil.transformRangeInto(inv, r, new PAN_CtlRange());
        }
        return (isEntityReached(range) || areChildrenReached(range));
    }


    /**
     * Completes the creation of this markup entity.
     */
    protected void completeCreation() {
        getMarkupBean3().entityCreationSucceeded();
    }


    /**
     * Aborts the creation of this markup entity.
     */
    protected void abortCreation() {
        getMarkupBean3().entityCreationAborted();
    }


    /**
     * Gets the creation graphics for this markup entity
     */
    public CGraphics2D getCreationGraphics() {
        return getCreationGraphics(spec);
    }


    /**
     * Indicates whether this entity is read only (based on its containing layer).
     */
    public boolean isReadOnly() {
        // getMarkupLayer() must not be null here, or this throws.
        return getMarkupLayer().isReadOnly();
    }


    /**
     * Sets marked state of this markup entity.
     *
     * @param state  markup entity state.
     */
    void setMarked(boolean state) {
        marked = state;
        //propagates marks to children
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((MarkupEntityImpl) children.elementAt(i)).setMarked(state);
            }
        }
    }

    /**
     * Determines whether this markup entity has been marked.
     *
     * @return true if marked, false otherwise
     */
    boolean isMarked() {
        return marked;
    }


    /**
     * Sets the view state object of this markup entity.
     *
     * @param state  view state object
     */
    @Override
    public void setViewState(ViewState state) {
        viewState = state;
    }


    /**
     * Gets view state object for this markup entity.
     *
     * @return view state
     */
    @Override
    public ViewState getViewState() {
        return viewState;
    }


    /**
     * Sets the entity's generic attributes
     *
     * @param attributes  attributes to set; ignored if null
     */
    void setGenericAttributes(GenericAttribute[] attributes) {
        if (attributes == null) {
            return;
        }
        genericAttributes.removeAllElements();
        for (int i = 0; i < attributes.length; i++) {
            genericAttributes.addElement(attributes[i]);
        }
    }


    /**
     * Retrieves the entity's generic attributes.
     *
     * @return the array of generic attributes or a zero length array
     */
    GenericAttribute[] getGenericAttributes() {
        GenericAttribute[] ga = new GenericAttribute[genericAttributes.size()];
        // A new array is returned each time, so changing it does not change the stored list.
        genericAttributes.copyInto(ga);
        return ga;
    }


    /**
     * Adds a generic attribute to this entity.
     *
     * @param key  attribute key identifying data format.
     * @param data  attribute data
     */
    public void addGenericAttribute(short key, byte[] data) {
        for (int i = 0; i < genericAttributes.size(); i++) {
            // The keys are unique: adding an existing key replaces its data in the same position.
            if (((GenericAttribute) genericAttributes.elementAt(i)).getKey() == key) {
                genericAttributes.setElementAt(new GenericAttribute(key, data), i);
                return;
            }
        }
        genericAttributes.addElement(new GenericAttribute(key, data));
    }


    /**
     * Gets generic attribute data based on the given key.
     *
     * @param key  attribute key of type short
     * @return data array if the key is found, null otherwise.
     */
    public byte[] getGenericAttributeData(short key) {
        for (int i = 0; i < genericAttributes.size(); i++) {
            GenericAttribute ga = (GenericAttribute) genericAttributes.elementAt(i);
            if (ga.getKey() == key) {
                return ga.getData();
            }
        }
        return null;
    }


    @Override
    public byte[] getUserData(String key) {
        return (byte[]) userData.get(key);
    }


    @Override
    public String[] getUserDataKeys() {
        Vector v = new Vector();
        Enumeration en = userData.keys();
        while (en.hasMoreElements()) {
            v.addElement((String) en.nextElement());
        }
        String[] result = new String[v.size()];
        // The keys come out in Hashtable enumeration order, which is not guaranteed to be stable.
        v.copyInto(result);
        return result;
    }


    @Override
    public void setUserData(String key, byte[] data) {
        // A null key is ignored. Null data removes the key, because Hashtable cannot hold null
        // values.
        if (key == null) {
            return;
        }
        if (data == null) {
            userData.remove(key);
        }
        else {
            userData.put(key, data);
        }
    }


    @Override
    public int getUserDataInteger(String key) {
        byte[] data = getUserData(key);
        // -1 is returned both when the key is absent and when the data cannot be read, so a stored
        // -1 cannot be told apart from these cases.
        int result = -1;
        if (data != null) {
            ConvertedInputStream cin = new ConvertedInputStream(new ByteArrayInputStream(data));
            try {
                result = cin.readInt();
            }
            catch (IOException e) {
                Messages.debugMsg("Error reading markup entity user data", e);
            }
        }
        return result;
    }


    @Override
    public void setUserDataInteger(String key, int i) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The int is written into a byte array that getUserDataInteger reads back with readInt.
        ConvertedOutputStream cout = new ConvertedOutputStream(bout, false);
        try {
            cout.writeInt(i);
        }
        catch (IOException ex) {
            Messages.debugMsg("Error writing markup entity user data", ex);
            return;
        }
        setUserData(key, bout.toByteArray());
    }

    //ExtendedEntity methods
    public boolean isResizable() {
        return true;
    }


    public boolean defineForNesting(MarkupEntity outer) {
        return false;
    }


    public Boolean getBoundingBoxVisibility(MarkupGraphicSpec refSpec) {
        return null;
    }


    Integer getLeaderAlignment(MarkupGraphicSpec refSpec) {
        return null;
    }


    Integer getEntityFlip(MarkupGraphicSpec refSpec) {
        return null;
    }


    double getWorldFontScale() {
        return 0.0;
    }    //undefined


    boolean isEntityModified() {
        return false;
    }


    void resetEntityModified() {
    }


    /**
     * Gets the topmost ancestor of this entity, or this entity if it has no parent.
     */
    MarkupEntity getRootEntity() {
        MarkupEntity result = this;
        MarkupEntity parentEntity = getParent();
        if (parentEntity != null && parentEntity instanceof MarkupEntityImpl) {
            result = ((MarkupEntityImpl) parentEntity).getRootEntity();
        }
        return result;
    }


    /**
     * Copies the whole tree this entity belongs to and returns the copy of this entity.
     */
    MarkupEntityImpl copyFamilyTree() {
        MarkupEntityImpl result = null;
        MarkupEntity root = getRootEntity();
        // An entity with no parent entity is its own root, so only that entity is copied.
        if (root == this) {
            result = copyEntity();
        }
        else if (root instanceof MarkupEntityImpl) {
            // An ID is assigned first so that the same node can be found again in the copied tree.
            // The copy keeps its IDs.
            checkEntityID();
            long id = getEntityID();
            result = ((MarkupEntityImpl) root).copyEntity().findEntityByID(id);
        }
        else {
            Messages.debugMsg("copyFamilyTree failure: root is not MarkupEntityImpl!");
        }
        return result;
    }


    /**
     * Helper method for implementing copyFamilyTree().
     *
     * @param entityID the ID of the markup entity.
     */
    private MarkupEntityImpl findEntityByID(long entityID) {
        MarkupEntityImpl result = null;
        if (getEntityID() == entityID) {
            result = this;
        }
        else {
            // The search is depth-first and stops at the first match in child order.
            for (int i = 0; i < getChildCount() && result == null; i++) {
                result = getChildImpl(i).findEntityByID(entityID);
            }
        }
        return result;
    }


    //more methods not implemented by any MarkupEntity implementations.

    void setUdeName(String name) {
    }


    void setMode(int mode) {
    }


    int getEntityMode() {
        return -1;
    }


    void setEntityName(String name) {
    }


    String getEntityName() {
        return null;
    }


    void setIndex(int i) {
    }


    /**
     * @return true by default.
     */
    boolean isDeletable() {
        return true;
    }


    /**
     * @return true by default.
     */
    boolean isCopyable() {
        return true;
    }

    /**
     * @param visible whether this entity should be displayed.
     */
    @Override
    public void setDisplayable(boolean visible) {
        displayable = visible;
    }

    /**
     * @return the value of the 'displayable' flag.
     */
    @Override
    public boolean isDisplayable() {
        return displayable;
    }

    /**
     * Whether this entity is valid.
     *
     * @return true
     */
    public boolean isValid() {
        return true;
    }

}
