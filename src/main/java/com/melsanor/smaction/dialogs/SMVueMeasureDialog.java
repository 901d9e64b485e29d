/*
 * Base class for non-modal measure dialogs over a 3D view. Subclasses register combo boxes, each
 * with an array of entity type codes. The selected entry of the current combo sets the snap tool's
 * options and a colored highlight for that type. open attaches the snap tool to mouse layer 2.
 * Each selection then reaches onSelection, which stores one EntityInfo per hit entity. Selected
 * entities can get persistent highlights, and these can be exported as int rows and restored
 * through native/persistent id maps. Drawing helpers project world points to client pixels and
 * paint thick lines, markers and arrows; close saves configuration and removes listeners and
 * highlights.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionMeasure;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 * Subclasses add the combo boxes and the measure logic; this base holds the shared snapping,
 * entity and highlight state. Entity type codes are indexes into entityTypeNames, e.g. code 1
 * resolves the EDGE resource through getEntityTypeName.
 */
public abstract class SMVueMeasureDialog extends SMVueUnitDialog
implements SnapListener, ItemListener  {
    // Localized labels
    protected static final String[] entityTypeNames = {
        "VERTEX", "EDGE", "MIDEDGE", "ARC_CENTER",
        "FACE", "BODY", "PART", "ASSEMBLY",
        "ELIIPTIC_ARC","POINT_ARC",
        "TWVERTICES", "THVERTICES",
        "TWLINES", "XYPLANE","XZPLANE","YZPLANE"
    };


    /**
     * Monitor for setMouseListening, so two overlapping calls cannot both register or both remove
     * the snap tool.
     */
    private final Object lock = new Object();
    /**
     * Pick radius passed to each RayTraceOptionsImpl built in setSnapForType.
     */
    private final static int snapRadius = 5;
    /**
     * Style codes for drawPoint: the square style is a white box with a black border, the cross
     * style a thick X in profile color 6.
     */
    protected final static int pointSquareStyle = 0;
    protected final static int pointCrossStyle = 1;

    // Measure type mapping array
    private final Vector typeMappings = new Vector();
    // CComboBoxes
    private final Vector comboBoxes = new Vector();
    // Current CComboBox index
    private int currentIndex = 0;
    // Class to communicate with SMActionMeasure
    private SMActionMeasure measureAction = null;
    // Entity type highlights
    private final Hashtable typeHighlights = new Hashtable(11);
    // Snap entity type highlights
    private final Hashtable entityHighlights = new Hashtable(11);
    // Highlight of current entity type
    private HighlightOptions currentHighlight = null;

    // Snap engine
    private SnapTool snapTool = null;
    // Snap informations of snap points
    private final Vector entityInfos = new Vector();
    // Wait for Measure event
    private boolean pending = false;
    /**
     * True while the snap tool is registered on mouse layer 2; setSnapForType changes nothing and
     * returns false while it is false.
     */
    private boolean snapListening = false;
    /**
     * Button order fixes the ids handled in buttonAction: 0 reset, 1 close, 2 help.
     */
    private static final String[] defaultButtons = new String[]{"RESET", "CLOSE", "HELP"};
    /**
     * Set by open; when true, no snap listener or mouse listening is attached and action button 0
     * is disabled.
     */
    private boolean readOnly = false;
    
    /**
     * Filled together by loadIdMaps on the first mapNativeId call and then kept for the dialog's
     * lifetime.
     */
    private Hashtable nativeToPersistentIds = null;
    private Hashtable persistentToNativeIds = null;

    /**
     * Uses the reset, close and help buttons, no left-side buttons, and a visible dialog.
     */
    public SMVueMeasureDialog(Window parent, String title,
                              SMActionMeasure action) {
        this(parent, title, action, defaultButtons);
    }

    public SMVueMeasureDialog(Window parent, String title,
                              SMActionMeasure action, String[] buttons) {
        this(parent, title, action, buttons, null, true);
    }

    /**
     * Same as the main constructor with no left-side buttons.
     */
    public SMVueMeasureDialog(Window vueFrame, String title, SMActionMeasure action, String[] buttons, boolean visible) {
        this(vueFrame, title, action, buttons, null, visible);      
    }
    
    /**
     * The dialog is non-modal and disposes on close. Its snap tool is bound to the frame. The
     * window is placed at the top-left of the active view's client area on screen, so that view
     * must be showing; otherwise AWT's getLocationOnScreen throws IllegalComponentStateException.
     */
    public SMVueMeasureDialog(Window parent, String title,
                              SMActionMeasure action, String[] buttons,
                              String[] buttonsOnLeft, boolean visible) {
        super(parent, title, buttons, buttonsOnLeft, visible, UnitConstants.UNIT_TABLE);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Create the snap engine
        this.measureAction = action;
        snapTool = new SnapTool(getFrame());
        setModal(false);
      
        setLocation(getFrame().getActiveView().getCurrentBean().getClientArea().getLocationOnScreen());
    }

    public SMVueMeasureDialog(VueFrame vueFrame, SMActionMeasure action) {
        this(vueFrame, "FOOBAR", action);      
    }

    /**
     * Keeps the placement from the constructor instead of the centering the superclass would
     * apply.
     */
    @Override
    public void center() {
       // Does nothing, so the location set in the constructor is kept.
    }

    /**
     * Configuration is read before listening starts, so the restored state is in place before the
     * first snap event. In read-only mode only configuration and display happen, and no selections
     * reach onSelection.
     */
    public void open(boolean readOnly) {
        // Resume data
        readConfiguration();

        if (!readOnly) {
            // Listen to the snap engine
            getSnapTool().addSnapListener(this);
            // Listen to mouse events
            setMouseListening(true);
        }
        this.readOnly = readOnly;
        // Show the dialog
        show();
        if (this.readOnly) {
        	// A null return is tolerated, e.g. when the dialog has no action button at position 0.
        	CButton applyButton = getActionButton(0);
        	if (applyButton != null) {
        		applyButton.setEnabled(false);
        	}
        }
    }

    public boolean isReadOnly() {
    	return readOnly;
    }
    
    /**
     * Mouse listening is turned off before anything else, so no new snap events arrive during
     * cleanup. Configuration is saved before the state is cleared.
     */
    @Override
    public void close() {
        // Clean the snap engine listeners and options
        setMouseListening(false);

        // Save data
        saveConfiguration();

        // Snap cleanup runs only for a 3D page. clearState(true) also drops the type highlights
        // and repaints the performer.
        if (getPerformer() != null && getPerformer().is3dPage()) {
            // Stop snapping
            getSnapTool().clear();
            // Clean us
            clearState(true);
            // Disable snapping
            enableSnapForType((short)-1);
        }
        super.close();
    }

    @Override
    protected void buttonAction(int id) {
        // Ids follow defaultButtons order; any other id goes to the unit dialog superclass.
        switch (id) {
            case 0: // Reset
                resetEntities();
                break;
            case 1: // Close
                close();
                break;
            case 2: // Help
                getFrame().help();
                break;
            default: // UnitDialog handles some
                super.buttonAction(id);
        }
    }

    /**
     * Re-applies snap settings for the combo at currentIndex. While currentIndex is 0, the type is
     * -1, which disables snapping if listening is on.
     */
    public void updateSnapOptions() {
        applySnapForIndex(getCurrentIndex());
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Events from other combos are ignored; only the active combo's selection changes the snap
        // type.
        if (e.getSource() == getCurrentComboBox()) {
            // Snap to current entity
            applySnapForIndex(getCurrentIndex());
        }
    }

    // Is a measure event pending?
    protected boolean isPending() {
        return pending;
    }

    public void snapPoint(MeasureInfo minfo) {
    }

    // SnapListener interface
    @Override
    public void onSnap(RayTraceOptions measureMeasureInfo) {
    }

    @Override
    public void onSelection(RayTraceOptions measureInfo, boolean ctrlPressed) {
        if (measureInfo == null) {
            return;
        }


        EntityInfo info = null;
        // The cast requires the snap tool to deliver a RayTraceOptionsImpl; any other
        // implementation throws ClassCastException.
        RayTraceOptionsImpl rayTrInfo = (RayTraceOptionsImpl)measureInfo;

        VueEntity[] hitEntities = rayTrInfo.getHitEntities();

        int nEntities = hitEntities == null ? 0 : hitEntities.length;

        if (nEntities > 0) {
                // Codes 2 and 3 (the MIDEDGE and ARC_CENTER entries) ask the controller for mass
                // properties of all hit entities at once, before any EntityInfo is added.
                int entityType = getCurrentEntityType();
                if (entityType == 2 ||
                    entityType == 3) {
                    // update mass properties
                    Vue3DController vue3dController = getVue3DController();
                    vue3dController.getMassProperties(hitEntities);
                }
        }

        // Each hit entity becomes its own EntityInfo, with snap, hit, normal and tangent looked up
        // per entity. ctrlPressed is passed on, but the base addEntityInfo ignores it and only
        // appends, so an override decides how multi-selection behaves.
        for (int i = 0; i < nEntities; i++) {
            VueEntity entity = hitEntities[i];

            info = new EntityInfo(entity,
                                  rayTrInfo.getSnapPoint(entity, null),
                                  rayTrInfo.getHitPoint(entity, null),
                                  rayTrInfo.getNormal(entity, null),
                                  rayTrInfo.getTangent(entity, null));
            addEntityInfo(info,ctrlPressed);
        }
    }

    public void draw(Graphics g) {
    }

    public void onEntityChanged() {
    }

    public void onCoordinateSystemChanged() {
    }

    /* Dialog API */

    protected int addEntityInfo(EntityInfo info,boolean ctrlPresed) {
        // A null info is not stored, but the current count is still returned.
        if (info != null) {
            getEntityInfos().addElement(info);
        }
        return getEntityCount();
    }

    protected String getEntityTypeName(short index) {
        // Only 0 to 15 are valid indexes; any other code throws ArrayIndexOutOfBoundsException,
        // which populateComboBox catches.
        return getResource(entityTypeNames[index]);
    }

    protected boolean enableSnapForType(short type) {
        // Basic snap: not advanced, with both snapMode bits clear.
        return snapToType(type, false, (byte) 0);
    }

    protected void resetEntities() {
        // Clears entities and their highlights but keeps the cached type highlights, unlike close.
        clearState(false);
    }

    // Properties

    private Vector getTypeMappings() {
        return typeMappings;
    }

    private short[] getTypeMapping(int index) {
        // Combo indexes are 1-based. The post-decrement tests the original value, then reads
        // element index-1. E.g. index 1 reads element 0; index 0, or one above the size, gives
        // null.
        return index-- > 0 && index < getTypeMappings().size() ?
                (short[])getTypeMappings().elementAt(index) : null;
    }

    private short getMappedType(int comboBoxIndex, int popupIndex) {
        // Turns a popup position into an entity type code. E.g. with mapping {0, 1, 3}, popup
        // position 2 gives 3. The result is -1 when nothing is selected (getSelectedIndex returns
        // -1), when no mapping exists, or when the position is past the mapping's end.
        return popupIndex >= 0 && getTypeMapping(comboBoxIndex) != null &&
            popupIndex < getTypeMapping(comboBoxIndex).length ?
                getTypeMapping(comboBoxIndex)[popupIndex] : (short)-1;
    }

    private Vector getComboBoxes() {
        return comboBoxes;
    }

    protected CComboBox getComboBox(int index) {
        // Same 1-based rule as getTypeMapping, so combo n pairs with mapping n.
        return index-- > 0 && index < getComboBoxes().size() ?
                (CComboBox)getComboBoxes().elementAt(index) : null;
    }

    protected int addComboBox(CComboBox comboBox, short[] types) {
        // The combo and its types array go to the same position in the two vectors, so one index
        // addresses both. The returned size is the new combo's 1-based index, ready for
        // setCurrentIndex. The array is stored by reference.
        getComboBoxes().addElement(comboBox);
        getTypeMappings().addElement(types);
        return getComboBoxes().size();
    }

    protected void populateComboBox(CComboBox comboBox, short[] types) {
        // Items are added in types order, so popup position i names types[i] when the same array
        // is given to addComboBox. Any failure for one item is swallowed and that item is left
        // out, which moves later items up one position relative to the array.
        for (int i = 0; i < types.length; i++) {
            try {
                comboBox.addItem(getEntityTypeName(types[i]));
            } catch (Throwable t) {
            }
        }
    }

    protected CComboBox getCurrentComboBox() {
        return getComboBox(getCurrentIndex());
    }

    protected int getCurrentIndex() {
        // Stays 0, meaning no combo, until setCurrentIndex succeeds.
        return currentIndex;
    }

    protected short getCurrentType(int index) {
        // -1 when no combo exists at the 1-based index.
        return getComboBox(index) == null ? (short)-1 :
                getMappedType(index, getComboBox(index).getSelectedIndex());
    }
    
    public short getCurrentEntityType() {
        return getCurrentType(getCurrentIndex());
    }

    protected void setCurrentIndex(int value) {
        // Check range
        if (value < 1 || value > getTypeMappings().size()) {
            Messages.debugMsg("Unable to set inexistant entity combo");
            return;
        }

        currentIndex = value;
        // Snap to new value
        applySnapForIndex(value);
    }

    // Snap entities

    private Vector getEntityInfos() {
        return entityInfos;
    }

    protected int getEntityCount() {
        return getEntityInfos().size();
    }

    protected EntityInfo getEntityInfo(int index) {
        // Range
        if (index < 0 || index >= getEntityCount()) {
            Messages.debugMsg("Failed to get selected entity: Index out of range " +
                               index);
            return null;
        }
        return (EntityInfo)getEntityInfos().elementAt(index);
    }

    protected EntityInfo removeEntityInfo(int index) {
        // Drops the info and the persistent highlight of its entity, and returns the removed info
        // or null.
        EntityInfo info = getEntityInfo(index);

        if (info != null) {
            // List
            getEntityInfos().removeElementAt(index);

            // Higlight
            VueEntity entity = info.getEntity();

            if (entity != null) {
                removeEntityHighlight(entity);
            }
        }

        return info;
    }

    protected void removeAllEntityInfos() {
        // Index 0 is removed each time, so the rest shift down until the list is empty; each
        // removal also clears that entity's highlight.
        while (getEntityInfos().size() > 0) {
            removeEntityInfo(0);
        }
    }

    // Measure MeasureInfo event
    protected void setPending(boolean pending) {
        this.pending = pending;
    }

    public void updateOnRemoteEvent(MeasureInfo info) {
    }

    // Label icon

    protected void setLabelIcon(CAbstractLabel labelComp, String iconPath) {
        // basePath is the resource value for iconPath, then looked up under a path built from the
        // class's package.
        String basePath = getResource(iconPath);
        
        String iconSubPath = "/";
        // getClass() is the runtime subclass. A class name holds no '/', so this is normally -1,
        // substring(0) keeps the full name, and the URL fallbacks below are skipped.
        int index = getClass().getName().lastIndexOf('/');
        // The loop takes numTokens-1 tokens, leaving out the simple class name. E.g. for a class
        // named a.b.C the subpath becomes "/a/b/images/".
        StringTokenizer tokenizer = new StringTokenizer(getClass().getName().substring(index+1), ".");
        int numTokens = tokenizer.countTokens();
        int i = 1;
        while (i++ < numTokens) {
            iconSubPath += tokenizer.nextToken() + "/";
        }
        iconSubPath += "images/";
        CIcon icon = null;
        if (icon == null) {
            icon = IconCache.loadIcon(iconSubPath + basePath);
        }
        // Only when the name has a '/' are two "URL:" paths tried: first basePath directly under
        // the folder, then under the package images subpath.
        if (icon == null && index != -1) {
            String baseFolder = "URL:" + getClass().getName().substring(0, index);
            icon = IconCache.loadIcon(baseFolder + "/" + basePath);
            if (icon == null) {
                icon = IconCache.loadIcon(baseFolder + iconSubPath + basePath);
            }
        }
        // A missing icon is only logged, and the label keeps its current icon.
        if (icon == null) {
            Messages.debugMsg("Failed to download icon from path " + basePath);
        } else {
            labelComp.setIcon(icon);
        }
    }

    protected void placeLabel(CAbstractLabel labelComp, String iconPath, int x, int y, int width, int height) {
        // Bounds are set first, then the icon is loaded and applied.
        labelComp.setBounds(x, y, width, height);
        setLabelIcon(labelComp, iconPath);
    }

    // Mouse events and highlights

    private Hashtable getEntityHighlights() {
        return entityHighlights;
    }

    private HighlightOptions getEntityHighlight(VueEntity entity) {
        return entity == null ? null :
               (HighlightOptions)getEntityHighlights().get(entity);
    }

    private int getHighlightType(VueEntity e) {
        // Types 9 and 8 are kept, and every other type becomes 7. So each highlight uses one of
        // the three view types that createTypeHighlight uses (9 vertices, 8 edges, 7 faces).
        int type = e.getType();

        // Align type with snap
        if (type != 9 && type != 8) {
            type = 7;
        }

        return type;
    }

    /**
     * Shows a temporary highlight with color 0 through the snap tool; it is not stored in
     * entityHighlights, so clearEntityHighlights does not remove it.
     */
    protected void drawEntityHighlight(VueEntity entity) {
        // Must get signals about highlight creation and not removal
        getSnapTool().setReversibleMode(false);
        ColorHighlightOptions hilighti = null;
        hilighti = new ColorHighlightOptions(entity,
                                                               true,
                                                               0,
                                                               new int[] {getHighlightType(entity)},
                                                               null);
        getVue3DController().getHighlight().outputHighlight(hilighti,getSnapTool());
        getSnapTool().setReversibleMode(true);
    }

    protected HighlightOptions addPersistentHighlight(VueEntity entity,
                                                           Color entityColor) {
        // Null entity or color logs an error and returns null. Otherwise the highlight is owned by
        // this class's name, added to the controller and stored under the entity, so
        // removeEntityHighlight and getHighlightData can find it.
        if (entity == null || entityColor == null) {
            Messages.error("Falied to create persistent highlight: " +
                           (entity == null ? "Entity" : "Color not valid"));
            return null;
        }

        ColorHighlightOptions hilighti = null;
        hilighti = new ColorHighlightOptions(entity,
                                                               true,
                                                               entityColor.getRGB(),
                                                               new int[] {getHighlightType(entity)},
                                                               null);
        hilighti.setOwner(this.getClass().getName());
        getVue3DController().getHighlight().addHighlight(hilighti);
        getEntityHighlights().put(entity, hilighti);

        return hilighti;
    }

    protected HighlightOptions highlightEntity(VueEntity entity) {
        // Profile color 6 is also the color of drawn lines, polylines and cross markers.
        return addPersistentHighlight(entity, getProfileColor(6));
    }

    protected boolean removeEntityHighlight(VueEntity entity) {
        // Returns false for a null entity, when no highlight is stored for it, or when controller
        // removal throws.
        if (entity == null) {
            Messages.debugMsg("Failed to remove highlight: highlight not valid!");
            return false;
        }

        return removeHighlight2((HighlightOptions)getEntityHighlights().remove(entity));
    }

    protected void clearEntityHighlights() {
        // Each highlight is removed from the controller during the loop. The table is cleared only
        // afterwards, so it is not changed while its keys are enumerated.
        for (Enumeration list = getEntityHighlights().keys();
             list.hasMoreElements(); ) {
            removeHighlight2(getEntityHighlight((VueEntity)list.nextElement()));
        }

        getEntityHighlights().clear();
    }

    /**
     * Loads mapping of ids 
     */
    private void loadIdMaps() {
    	// Both maps come from the 3D controller's root entity, so they describe the same model at
    	// the same time.
    	VueEntity vueEntity = getPerformer().getController().get3DController().getVueEntity();
        nativeToPersistentIds = Vue3DUtil.getNativeToPersistentIdMap(vueEntity, null);
        persistentToNativeIds = Vue3DUtil.getPersistentToNativeIdMap(vueEntity, null);
    }
    
    /**
     *  Returns mapped id for given id
     * @param id to be mapped
     * @param native2Persistent - boolean flag 
     * 					true - for native to persistent id map
     * 					false - for persistent to native id map
     * @return mapped id
     */
    private int mapNativeId(int id, boolean native2Persistent) {
    	//load ID maps if they are not loaded yet
    	if (nativeToPersistentIds == null) {
    		loadIdMaps();
    	}
    	
    	// Ids missing from the map pass through unchanged, e.g. an absent id 17 returns 17. Only
    	// the native map is null-checked, since loadIdMaps fills both together.
    	Hashtable idMap = native2Persistent ? nativeToPersistentIds : persistentToNativeIds;
    	Integer mapped = (Integer)idMap.get(new Integer(id));
    	return mapped != null ? mapped.intValue() : id;
    }

    protected int[][] getHighlightData() {
        // Each row is {persistent parent id, entity id, entity type, highlight color}. The entity
        // id is mapped only for type 4; for other types the raw id is kept, and restoreHighlights
        // resolves it under the parent. Row order follows Hashtable key enumeration. Each
        // highlighted entity needs a parent, because getParent is dereferenced.
        Enumeration e = getEntityHighlights().keys();
        int[][] data = new int[getEntityHighlights().size()][4];
        VueEntity entity;
        VueEntity parent;
        int count = 0;

		while (e.hasMoreElements()) {
			entity = (VueEntity) e.nextElement();
			parent = entity.getParent();
			
			data[count][0] = mapNativeId(parent.getID(), true);
			if (entity.getType() == 4) {
			    data[count][1] = mapNativeId(entity.getID(), true);
			} else {
			    data[count][1] = entity.getID();
			}
			data[count][2] = entity.getType();
			// The stored int color is what restoreHighlights passes to new Color(int).
			data[count][3] = ((HighlightOptions)getEntityHighlights().get(entity)).getHighlightColor();
			count++;
		}

        return data;
    }

    protected void restoreHighlights(int[][] data) {
        // Existing entity highlights are removed first; a null array leaves none. Rows whose
        // entity or parent cannot be found are skipped without a message.
        clearEntityHighlights();

        if (data == null) {
            return;
        }
        Vue3DController controller = getPerformer().getController().get3DController();
        VueEntity entity;

        for (int i = 0; i < data.length; i++) {
            entity = null;

            // Type 4 rows are looked up directly by their mapped id. Other rows are rebuilt from
            // their raw id and type under the parent found through its mapped id.
            if (data[i][2] == 4) {
                entity = controller.findEntity(mapNativeId(data[i][1], false));
            } else {
                // parent
                VueEntity parent = controller.findEntity(mapNativeId(data[i][0], false));

                if (parent != null) {
                    // Create highlight
                    entity = controller.getHighlight().createHighlightEntity
                             (data[i][1], data[i][2], parent);
                }
            }

            // Highlight restored
            if (entity != null) {
                addPersistentHighlight(entity, new Color(data[i][3]));
            }
        }
    }

    protected void notifyMeasure(MeasureInfo info) {
        // Measure events are dropped when the dialog was built without an action.
        if (measureAction != null) {
            measureAction.notifyMeasureEvent(info);
        }
    }

    /**
     * Projects the world point to client pixels, truncating toward zero. Returns false for a null
     * point or any Throwable; an unsupported style logs an error but still returns true.
     */
    protected boolean drawPoint(Graphics g, PAN_CtlPoint pos, int style) {
        if (pos == null) {
            return false;
        }

        boolean success = true;

        try {
            PAN_CtlPoint screen = getVue3DController().worldToClient(pos,
                    null);
            // Truncate to pixels
            int x = (int)screen.x;
            int y = (int)screen.y;

            switch (style) {
                case pointSquareStyle: {
                    // Interior
                    g.setColor(Color.white);
                    // E.g. a point at (100, 50) fills x 97 to 102 and y 47 to 52, and the border
                    // is drawn one pixel beyond on the right and bottom.
                    g.fillRect(x - 3, y - 3, 6, 6);
                    // Border
                    g.setColor(Color.black);
                    g.drawRect(x - 3, y - 3, 6, 6);
                    break;
                }
                case pointCrossStyle: {
                    g.setColor(getProfileColor(6));

                    // Draw
                    g.drawLine(x - 3, y - 4, x + 3, y + 2);
                    g.drawLine(x - 3, y - 3, x + 3, y + 3);
                    g.drawLine(x - 3, y - 2, x + 3, y + 4);
                    g.drawLine(x - 3, y + 2, x + 3, y - 4);
                    g.drawLine(x - 3, y + 3, x + 3, y - 3);
                    g.drawLine(x - 3, y + 4, x + 3, y - 2);
                    break;
                }
                default: {
                    Messages.error("Failed to draw point: Style not supported");
                }
            }
        } catch (Throwable t) {
            success = false;
        }

        return success;
    }

    /**
     * Draws the segment three strokes thick: shifted left, centered, and shifted down. Null ends
     * log and return false; a projection failure returns false.
     */
    protected boolean drawLine(Graphics gr, PAN_CtlPoint pos0, PAN_CtlPoint pos1) {
      	
        if (pos0 == null || pos1 == null) {
            Messages.debugMsg("Failed to draw line: Input arguments are not valid");
            return false;
        }

        boolean success = true;

        try {
            int x0, y0, x1, y1;
            // screen1 is the output buffer for the first projection. screen0 is then reused as the
            // buffer for the second, so x0 and y0 must be read before that second call overwrites
            // it.
            PAN_CtlPoint screen1 = new PAN_CtlPoint();
            // Map line end points to device coordinates
            PAN_CtlPoint screen0 = getVue3DController().worldToClient(pos0,
                    screen1);

            // Snap graphics
            x0 = (int)screen0.x;
            y0 = (int)screen0.y;

            screen0 = getVue3DController().worldToClient(pos1, screen0);

            x1 = (int)screen0.x;
            y1 = (int)screen0.y;

            // Paint
            gr.setColor(getProfileColor(6));

            // Draw
            gr.drawLine(x0 - 1, y0, x1 - 1, y1);
            gr.drawLine(x0, y0, x1, y1);
            gr.drawLine(x0, y0 + 1, x1 + 1, y1 + 1);
        } catch (Throwable e) {
            success = false;
        }

        return success;
    }

    /**
     * Each point after the first ends a segment that starts at the previous one. An empty or
     * single-point enumeration draws nothing and returns true; each element must be a
     * PAN_CtlPoint.
     */
    protected boolean drawPolyline(Graphics gr, Enumeration points) {
        if (points == null) {
            return false;
        }

        PAN_CtlPoint screen0 = null;
        int x0 = 0, x1 = 0, y0 = 0, y1 = 0;
        boolean success = true;

        try {
            while (points.hasMoreElements()) {
                if (screen0 == null) {
                    screen0 = getVue3DController().worldToClient((PAN_CtlPoint)points.nextElement(),
                            null);
                    continue;
                }

                x0 = (int)screen0.x;
                y0 = (int)screen0.y;

                // The end point of this segment is the start of the next one
                screen0 = getVue3DController().worldToClient((PAN_CtlPoint)points.nextElement(),
                        screen0);
                x1 = (int)screen0.x;
                y1 = (int)screen0.y;

                // Paint
                gr.setColor(getProfileColor(6));

                // Draw
                gr.drawLine(x0 - 1, y0, x1 - 1, y1);
                gr.drawLine(x0, y0, x1, y1);
                gr.drawLine(x0, y0 + 1, x1 + 1, y1 + 1);
            }
        } catch (Throwable t) {
            success = false;
        }

        return success;
    }


    protected boolean drawVector(Graphics g, PAN_CtlPoint start, PAN_CtlPoint direction,
			Color lineColour) {
        if (start == null || direction == null ||
                lineColour == null) {
            Messages.debugMsg("Failed to draw vector: Input arguments are not valid");
            return false;
        }

        // A quarter of the radius of the model's maximum extents sets the arrow's world length, so
        // arrows scale with the model. This runs outside the try, so a failure here propagates
        // instead of returning false.
        double arrowLength = getVue3DController().getModelExtents().getMaxExtents().getRadius() / 4.0;
        PAN_CtlPoint end = new PAN_CtlPoint(start).add(direction,  arrowLength);
        PAN_CtlPoint screen = null;
        boolean success = true;

        int startX, startY, endX, endY;

        try {
            // Draw vector
            screen = new PAN_CtlPoint();
            g.setColor(lineColour);
            // Map line end points to device coordinates
            screen = getVue3DController().worldToClient(start, screen);

            // Truncate to pixels
            startX = (int)screen.x;
            startY = (int)screen.y;

            // Map line end points to device coordinates
            screen = getVue3DController().worldToClient(end, screen);

            // Truncate to pixels
            endX = (int)screen.x;
            endY = (int)screen.y;

            // Draw line
            g.drawLine(startX - 1, startY, endX - 1, endY);
            g.drawLine(startX, startY, endX, endY);
            g.drawLine(startX, startY + 1, endX + 1, endY + 1);

            // Worked case: with a screen vector (100, 0), point 0 is 10 px back from the tip on
            // the shaft. Points 1 and 3 are 15 px back and 5 px to either side, and point 2 is the
            // tip. This gives a notched head.
            int[] arrowPolyX = new int[4];
            int[] arrowPolyY = new int[4];
            int vertX = endX - startX;
            int vertY = endY - startY;
            // vertX/vectLength and vertY/vectLength form the unit direction on screen, which makes
            // the head the same pixel size for any arrow length.
            double vectLength = Math.sqrt(vertX * vertX + vertY * vertY);
            arrowPolyX[0] =  endX - (int)(10 * vertX/vectLength);
            arrowPolyY[0] =  endY - (int)(10 * vertY/vectLength);

            arrowPolyX[1] =  endX - (int)(15 * vertX/vectLength - 10 * vertY/vectLength /2d);
            arrowPolyY[1] =  endY - (int)(15 * vertY/vectLength + 10 * vertX/vectLength /2d);

            arrowPolyX[2] =  endX;
            arrowPolyY[2] =  endY;

            arrowPolyX[3] =  endX - (int)(15 * vertX/vectLength + 10 * vertY/vectLength /2d);
            arrowPolyY[3] =  endY - (int)(15 * vertY/vectLength  -10 * vertX/vectLength /2d);
            g.fillPolygon(arrowPolyX, arrowPolyY, 4);
        } catch (Throwable t) {
            success = false;
        }

        return success;
	}

    protected Color getProfileColor(int colorID) {
        // Ids used in this class: 6 for drawing and entity highlights, 7 vertices, 8 edges, 9
        // faces.
        VueFrame frame = getFrame();
        return SMColorsConfiguration.getColor(frame.getProfile(), colorID);
    }

    protected void repaintPerformer() {
        getPerformer().repaint();
    }

    protected void clearState(boolean fresh) {
        // Clean
        removeAllEntityInfos(); // Clean up remaining entities
        clearEntityHighlights(); // Clean up remaining entity highlights
        if (fresh) {
            clearTypeHighlights(); // Clean up current entity highlights
        }
        // Update the screen
        repaintPerformer();
    }

    // Type highlights

    private Hashtable getTypeHighlights() {
        return typeHighlights;
    }

    private HighlightOptions getTypeHighlight(short type) {
        return (HighlightOptions)typeHighlights.get(new Short(type));
    }

    protected HighlightOptions getCurrentHighlight() {
        return currentHighlight;
    }

    protected void setCurrentHighlight(short type) {
        // Disable the current
        if (getCurrentHighlight() != null) {
            getVue3DController().getHighlight().enableHighlight(false, getCurrentHighlight());
        }

        // Find new
        currentHighlight = getTypeHighlight(type);

        // Set new current
        if (currentHighlight != null) {
            // Enable found
            getVue3DController().getHighlight().enableHighlight(true, currentHighlight);
        } else {
            // Create new
            currentHighlight = createTypeHighlight(type);
        }
    }

    /**
     * Only codes 0, 1, 3, 8 and 12 build a highlight. E.g. code 3 gives view type 8, data type {3}
     * and color 8. For code 4 and all others, null is returned and nothing is cached, so each
     * later call tries again.
     */
    private HighlightOptions createTypeHighlight(short type) {
        HighlightOptions highlight = null;
        int viewType=7;
        int dataType[] = null;

        switch (type) {
        case 0:
            viewType = 9; // highlight vertices
            break;
        case 3:
            viewType = 8; // highlight edges
            dataType = new int[] {3}; // circles only
            break;
        case 1:
            viewType = 8; // highlight edges
            break;
        case 12:
			viewType = 8; // highlight edges
            dataType = new int[] {2}; // lines only
			break;
        case 8:
        	viewType = 8; // highlight edges
        	dataType = new int[] {3}; // arcs only
			break;
        case 4:
        	viewType = 7; // highlight faces
        	// falls through: no type highlight is created for faces
        default:
            return null;
        }
        // create the highlight obj for current entitytype
        Color profColor;
        // Find color
        int colorId = 0;
        // The color follows the view type: 7 for vertices, 8 for edges, 9 for faces.
        switch (viewType) {
        case 9: // vertices
            colorId = 7;
            break;
        case 8: // edges
            colorId = 8;
            break;
        case 7: // faces
            colorId = 9;
            break;
        default:
            colorId = 6;
        }
        profColor = getProfileColor(colorId);

        // Built without an entity, unlike entity highlights, and cached by type so
        // setCurrentHighlight can toggle it instead of rebuilding it.
        highlight = new ColorHighlightOptions(true, profColor.getRGB(),
            new int[] {viewType}, dataType);
        ((ColorHighlightOptions)highlight).setOwner(this.getClass().getName());

        getTypeHighlights().put(new Short(type), highlight);

        // Enable
        getVue3DController().getHighlight().addHighlight(highlight);

        return highlight;
    }

    protected short normalizeType(short type) {
        // Codes 9, 10 and 11 share the vertex highlight and 2 shares the edge highlight. E.g. 10
        // becomes 0, which gives view type 9.
        return type == 9 ? 0 :
            type == 10 ? 0 :
            type == 11 ? 0 :
            type == 2 ? 1 :
            type;
    }

    private void clearTypeHighlights(){
        // Removes each cached type highlight from the controller, then empties the cache;
        // currentHighlight itself keeps its reference.
        for (Enumeration list = getTypeHighlights().keys(); list.hasMoreElements(); ) {
            removeHighlight2(getTypeHighlight(((Short)list.nextElement()).shortValue()));
        }
        getTypeHighlights().clear();
    }

    private boolean removeHighlight2(HighlightOptions highlight) {
        // Tolerates null. A RuntimeException from the controller is swallowed and reported as
        // false.
        if (highlight != null) {
            try {
                getVue3DController(). getHighlight().removeHighlight(highlight);
                return true;
            } catch (RuntimeException rex) {
                return false;
            }
        }
        return false;
    }

    // Snap engine API

    public SnapTool getSnapTool() {
        return snapTool;
    }

    private boolean applySnapForIndex(int index) {
        // Resolves the combo's selected type code and applies basic snapping for it.
        return enableSnapForType(getCurrentType(index));
    }

    protected boolean snapToType(short type, boolean advanced, byte snapMode) {
        return setSnapForType(type, advanced, snapMode, 0);
    }

    protected boolean setSnapForType(short type, boolean advanced, byte snapMode, int derivedType) {
        // Acts only while listening. It first switches the type highlight, then maps the entity
        // code to a snap type and optional subtypes. derivedType is overridden for 2 (to 2) and 3
        // (to 8). Codes not listed, such as -1 or 13 to 15, clear the snap options and return
        // false.
        if (isSnapListening()) {
            // Do snap (do update preview snap draw too)
            setCurrentHighlight(normalizeType(type));

            int snapType;
            int[] subTypes = null;

            switch (type) {
                case 0:
                case 9:
                case 10:
                case 11:
                    snapType = 9;
                    break;
                case 1:
                    snapType = 8;
                    break;
                case 2:
                    derivedType = 2;
                    snapType = 8;
                    break;
                case 3:
                    snapType = 8;
                    derivedType = 8;
                    subTypes = new int[] {3};
                    break;
                case 4:
                    snapType = 7;
                    break;
                case 5:
                    snapType = 4;
                    break;
                case 6:
                    snapType = 3;
                    break;
                case 7:
                    snapType = 2;
                    break;
                case 8:
                    snapType = 8;
                    subTypes = new int[] {3};
                    break;
                case 12:
					snapType = 8;
                    subTypes = new int[] {2};
					break;
                default:
                    // Disable snap
                    getSnapTool().setSnapOptions(null, false);
                    return false;
            }

            // snapMode bit 1 sets the second argument and bit 2 the third. E.g. snapMode 2 gives
            // false, true; type 12 snaps to type 8 with subtypes {2}.
            RayTraceOptionsImpl snapInfo = new RayTraceOptionsImpl(
                SMVueMeasureDialog.snapRadius,
                (snapMode & 1) > 0,
                (snapMode & 2) > 0,
                new int[] {snapType},
                subTypes);

            getSnapTool().setSnapOptions(snapInfo, advanced, derivedType);

            return true;
        }

        return false;
    }

    /**
     * Does nothing when the state already matches. Otherwise it registers or removes the snap tool
     * as both mouse and motion listener on layer 2.
     */
    protected void setMouseListening(boolean active) {
        // Disable/Enable snap additions and removals
        synchronized (lock) {
            if (snapListening != active) {
                snapListening = active;

                int mouseLayerId = 2;
                VueMouseToolManager toolManager = getMouseToolManager();

                if (active) {
                    toolManager.setMouseListener(mouseLayerId, getSnapTool());
                    toolManager.setMouseMotionListener(mouseLayerId, getSnapTool());
                } else {
                    toolManager.removeMouseListener(mouseLayerId, getSnapTool());
                    toolManager.removeMouseMotionListener(mouseLayerId, getSnapTool());
                }
            }
        }
    }

    public VueMouseToolManager getMouseToolManager() {
        return getPerformer().getMouseToolManager();
    }

    protected boolean isSnapListening() {
        return snapListening;
    }

    protected PAN_CtlPoint getSnapPointCopy(EntityInfo info) {
        // Returns a copy, so the caller can change it without touching the stored snap point.
        return info == null ? null :
               new PAN_CtlPoint(info.getSnapPoint());
    }

    /**
     * Hook with an empty body here.
     */
    public void reset(){
    }

/**
 *
 * Entity Info class, to hold information about a particular entity
 *
 */
protected class EntityInfo {
    private VueEntity entity = null;
    private PAN_CtlPoint snapPoint = null;
    private PAN_CtlPoint hitPoint = null;
    private PAN_CtlPoint normal = null;
    private PAN_CtlPoint tangent = null;

    /**
     * The one point serves as both snap point and hit point.
     */
    public EntityInfo(VueEntity entity, PAN_CtlPoint point) {
        this(entity, point, point);
    }

    public EntityInfo(VueEntity entity, PAN_CtlPoint snapPoint,
                      PAN_CtlPoint hitPoint) {
        // Points are copied, so later changes to the caller's objects do not reach this info; null
        // stays null.
        this.entity = entity;
        this.snapPoint = snapPoint == null ? null :
            new PAN_CtlPoint(snapPoint);
        this.hitPoint = hitPoint == null ? null :
            new PAN_CtlPoint(hitPoint);
    }

    public EntityInfo(VueEntity entity, PAN_CtlPoint snapPoint,
                      PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        // The hit point is taken equal to the snap point.
        this(entity, snapPoint, snapPoint, normal, tangent);
    }

    public EntityInfo(VueEntity entity, PAN_CtlPoint snapPoint,
                      PAN_CtlPoint hitPoint, PAN_CtlPoint normal, PAN_CtlPoint tangent) {
        this(entity, snapPoint, hitPoint);
        this.normal = normal == null ? null :
            new PAN_CtlPoint(normal);
        this.tangent = tangent == null ? null :
            new PAN_CtlPoint(tangent);
    }

    public VueEntity getEntity() {
        return entity;
    }

    public PAN_CtlPoint getSnapPoint() {
        return snapPoint;
    }

    public PAN_CtlPoint getHitPoint() {
        return hitPoint;
    }

    public PAN_CtlPoint getNormal() {
        return normal;
    }

    public PAN_CtlPoint getTangent() {
        return tangent;
    }

    @Override
    public String toString() {
        // An empty string when no entity is stored.
        return entity == null ? "" : entity.toString();
    }
}

/**
 *
 * Coord Fields class, to hold coordinate fields
 *
 */
protected final class CoordFields {
    /**
     * One group of three axes: read-only text fields shown through unit wrappers that format
     * values.
     */
    TextFieldUnit xUnitField;
    TextFieldUnit yUnitField;
    TextFieldUnit zUnitField;
    CLabel xLabel;
    CLabel yLabel;
    CLabel zLabel;
	CTextField xTextField;
	CTextField yTextField;
	CTextField zTextField;

    /**
     * Each axis gets a label, a non-editable field and a unit wrapper using the dialog's digit
     * counts and model unit. The wrapper is registered with the unit broadcaster so unit changes
     * reach it.
     */
    public CoordFields() {
        xLabel = buildLabel("XX");
        xTextField = GUIFactory.createTextField();
        xTextField.setEditable(false);
        xUnitField = new TextFieldUnit(xTextField, 1, getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
        getUnitBroadCaster().addListener(xUnitField);
        xUnitField.setSupportedUnits(getSupportedUnits());

        yLabel = buildLabel("YY");
        yTextField = GUIFactory.createTextField();
        yTextField.setEditable(false);
        yUnitField = new TextFieldUnit(yTextField, 1, getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
        getUnitBroadCaster().addListener(yUnitField);
        yUnitField.setSupportedUnits(getSupportedUnits());

        zLabel = buildLabel("ZZ");
        zTextField = GUIFactory.createTextField();
        zTextField.setEditable(false);
        zUnitField = new TextFieldUnit(zTextField, 1, getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
        getUnitBroadCaster().addListener(zUnitField);
        zUnitField.setSupportedUnits(getSupportedUnits());
    }

    public CLabel getxLabel() {
        return xLabel;
    }

    public CLabel getyLabel() {
        return yLabel;
    }

    public CLabel getzLabel() {
        return zLabel;
    }

	public CTextField getxTextField_GUI() {
        return xTextField;
    }

    public CTextField getyTextField_GUI() {
        return yTextField;
    }

    public CTextField getzTextField_GUI() {
        return zTextField;
    }

    /**
     * The world point is converted into the active user coordinate system when one exists.
     * Components below 0.0001 in size become 0.0, so e.g. 1E-15 shows as zero. With no active
     * system, this zeroing writes into the passed point itself.
     */
    public void setPoint(PAN_CtlPoint coord) {
        int refUnit = getModelUnit();
        CoordinateSystem userCS = getVue3DController().getCoordinateSystem().getActiveSystem();
        if (userCS != null) {
            // Transform coordinates
            coord = CoordinateSystem.getCoordinate(coord,null,null, userCS);
        }

        // Do not show very small coordinates to avoid very very small values e.g. 1E-15
        if (Math.abs(coord.x) < 0.0001) coord.x = 0.0;
        if (Math.abs(coord.y) < 0.0001) coord.y = 0.0;
        if (Math.abs(coord.z) < 0.0001) coord.z = 0.0;
        // Format
        xUnitField.setValueInUnitWithWidth(coord.x, refUnit, getNumFractionalDigits());

        yUnitField.setValueInUnitWithWidth(coord.y, refUnit, getNumFractionalDigits());

        zUnitField.setValueInUnitWithWidth(coord.z, refUnit, getNumFractionalDigits());
    }

    /**
     * Reads the three values in the model unit and, when a user coordinate system is active,
     * converts them back to world coordinates, reusing p as the output.
     */
    public PAN_CtlPoint getPoint() {
        int units = getModelUnit();
        PAN_CtlPoint p = new PAN_CtlPoint(xUnitField.getValueInUnit(units),
                                  yUnitField.getValueInUnit(units),
                                  zUnitField.getValueInUnit(units));
        CoordinateSystem userCS = getVue3DController().getCoordinateSystem().getActiveSystem();
        if (userCS != null) {
            // Transform coordinates
            p = CoordinateSystem.getCoordinate(p, userCS, p, null);
        }
        return p;
    }

    public void setCalibration(double calibration) {
        // The same scale is applied to all three axes.
        xUnitField.setScale(calibration);
        yUnitField.setScale(calibration);
        zUnitField.setScale(calibration);
    }

    public void clear() {
        xUnitField.clear();
        yUnitField.clear();
        zUnitField.clear();
    }

}

    protected Vue3DController getVue3DController() {
        // Resolved through the performer on each call, with no cached reference.
        return getPerformer().getController().get3DController();
    }
}
