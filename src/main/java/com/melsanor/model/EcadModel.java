/*
 * EcadModel adapts a band-list view to the Vue2DModel interface by forwarding almost every entity,
 * selection, snap and rule-check call to an EcadModelImpl. That impl calls back into the model for
 * server, context and engine access. Each constructor ends with start(), which applies profile
 * highlight and snap settings and copies state from the base view's impl when there is one.
 * Highlight, entity filters and type names are read from the base view's impl when a base view
 * exists. Entity lists arrive as KIND_LOAD_COMPLETE updates in paint, which loads them under the
 * shared lock and notifies threads waiting in forceEntityListLoad.
 */
package com.melsanor.model;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.jvue2d.impl.AbstractVue2DModel;
import com.melsanor.util.HighResPrinter;
import com.melsanor.util.IntPacking;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;
import com.melsanor.view.HighlightRenderer;
import com.melsanor.view.OverlayRendition;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class EcadModel extends BandListView implements Vue2DModel
{
    /*
     * Entity model implementation this view delegates to.
     */
    private AbstractVue2DModel impl = new EcadModelImpl(this, getContext().getIo());
    
    /*
     * Synchronization object, shared with EcadModelImpl
     */
    private final Object lock = new Object();

    /**
     * Both constructors call start() after the superclass constructor and the field initializers
     * have run, so impl already exists when the profile settings are applied.
     */
    EcadModel(DocumentPage parent, ImagePageLoader documentLoader, Map dataSupply, boolean continued) {
        super(parent, documentLoader, dataSupply, continued);
        start();
    }

    EcadModel(EcadModel sttModel, ImagePageLoader loader) {
        super(sttModel, loader);
        start();
    }

    /**
     * Reads the document's profile into an EcadConfiguration and pushes its highlight mode,
     * selection color, snap radius and snap limit to the highlight and selector. Because
     * getHighlight() resolves to the base view's impl when there is one, a derived view's call
     * here rewrites the highlight settings it shares with that base view.
     */
    public void start() {
        EcadConfiguration eiProfile = new EcadConfiguration();
        eiProfile.setProfile(getContext().getDocument().getVueBean().getProfile());
        boolean showCurrentSelection = eiProfile.getSelectionHighlight() == 1;
        int mode = eiProfile.getHighlightMode();
        getHighlight().setMode(mode);
        // A selection-highlight setting of exactly 1 stores a null color; any other value stores a
        // Color built from the profile's int selection color.
        Color savedColor = showCurrentSelection ? null : new Color(eiProfile.getSelectionColor());
        getHighlight().setColor(savedColor);
        getSelector().setSnapRadius(eiProfile.getSnapRadius());
        getSelector().setSnapLimit(eiProfile.getSnapLimit());

        // Selection and highlight are cleared first, so a view without a base view starts empty,
        // while a derived view then takes its base view's impl state through copyFrom.
        impl.clearSelectionAndHighlight();
        // The cast requires any base view to be an EcadModel; a null base view means this model
        // has no parent and keeps its own state.
        EcadModel parent = (EcadModel)getBaseView();
        if (parent != null) {
            impl.copyFrom(parent.impl);
        }
    }
    
	void loadBytes(byte[] bytes) 
	{
		impl.loadEntityDefinitions(bytes);
	}
	
	public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) 
	{
		return impl.enumEntityDefinitions(enumerator);
	}

	public Enumeration getEntityDefinitions() {
		return impl.getEntityDefinitions();
	}

	public Vue2DEntityDefinition getEntityDefinition(String entityType) {
		return impl.getEntityDefinition(entityType);
	}

	public boolean enumEntities(Vue2DEntityEnumerator enumerator) {
		return impl.enumEntities(enumerator);
	}

	public Enumeration getEntities(String entityType) {
		return impl.getEntities(entityType);
	}

	public Vue2DEntity getEntity(String entityType, String entityName) {
		return impl.getEntity(entityType, entityName);
	}

	public Vue2DEntity getEntity(int handle) {
		return impl.getEntity(handle);
	}

	public Vue2DSelector getSelector() {
		return impl.getSelector();
	}

	/**
	 * A derived view uses its base view's highlight rather than its own, so highlighting set
	 * through any view of the page shows on all of them; getEntityFilters and getEntityTypeNames
	 * follow the same rule.
	 */
	public Vue2DHighlight getHighlight() {
	    EcadModel parentModel = (EcadModel)getBaseView();
	    if (parentModel == null) {
	        parentModel = this;
	    }
		return parentModel.impl.getHighlight();
	}

	public Vue2DSnap getSnap() {
		return impl.getSnap();
	}

	public Vue2DDesignRuleChecker getDesignRuleChecker() {
		return impl.getDesignRuleChecker();
	}

	public void releaseCachedData(int pageNumber) {
		impl.releaseCachedData(pageNumber);
	}
		
	public Vue2DCustomEntities getCustomEntities() {
		return impl.getCustomEntities();
	}

	/**
	 * Extent and entity-list requests from the impl go through the document, which must be a
	 * Vec2DLoader for this cast to succeed.
	 */
	final Vec2DLoader getBandCache() {
		return (Vec2DLoader)getDocument();
	}
	
	/* (non-Javadoc)
	 * @see com.melsanor.jvue2d.Vue2DModel#getPageNumber()
	 */
	public int getPageNumber() {
		return impl.getPageNumber();
	}
	
    /**
     * Updates that are not ModelUpdate objects go straight to the superclass; ModelUpdate messages
     * are split by kind, and a kind other than the two constants is ignored.
     */
    public void paint(Object update, Pausable pausable, boolean repaint) {
        if (update instanceof ModelUpdate) {
            ModelUpdate messageToUpdate = (ModelUpdate)update;
            if (messageToUpdate != null) {
                switch(messageToUpdate.getKind()) {
                	case ModelUpdate.KIND_DEFAULT: {
                	    super.paint(messageToUpdate, pausable, repaint);
                	    break;
                	}
                	case ModelUpdate.KIND_LOAD_COMPLETE: {
                	    // Loading and notify happen while holding the lock that
                	    // forceEntityListLoad waits on, so a woken waiter rechecks areListsLoaded
                	    // only after the new lists are installed.
                	    synchronized (getPageInfo()) {
                			impl.loadEntityLists(messageToUpdate.getEntities());
                			getPageInfo().notify();	             	                
                		}
                	    // Listeners are notified outside the synchronized block, after the lock
                	    // has been released.
                	    fireUpdateEvent();
                	    break;
                	} 
                }
            }
        } else {
            super.paint(update, pausable, repaint);
        }
    }
    
    /**
     * Exposes the lock shared with EcadModelImpl: paint notifies on it after loading entity lists,
     * and forceEntityListLoad waits on it.
     */
    final Object getPageInfo() {
    	return lock;
    }

    /**
     * Returns a handle to the view of EcadModel.
     * @return view of EcadModel.
     */
    public OverlayRendition getView() {
        // When high-resolution printing is on, the printer library is initialized through the
        // server file loader on each call before the renderer is made; a new HighlightRenderer is
        // returned every time.
        if (getContext().getDocument().isHighResPrintEnabled()) {
            String highResLibrary = HighResPrinter.getRequiredLibrary();
            HighResPrinter.initHighResPrint(getContext().getDocument().getVueBean().getController().getServerFileLoader(highResLibrary));
        }
        return new HighlightRenderer();
    }
    
    /*
     * Gets the minimum acute angle of the traces of the given net.
     * @param netName  name of the net.
     * @return  minimum acute angle of the traces of the net, -1 for unsuccessful computation.
     */
    public double getMinAcuteAngle(String netName)
    {
    	return impl.getMinAcuteAngle(netName);
    }
    
    /*
     * Sets the attributes of entities.
     * @param handles  handles of entities.
     * @param attributes  a table of changing attributes.
     */
    public void setEntityAttributes(String[] handles, Hashtable[] attributes)
    {
    	impl.setEntityAttributes(handles, attributes);
    }
    
    /*
     * Forces loading of the entity lists of the given types.
     * @param entityTypes  entity types.
     */
    public void forceEntityListLoad(String[] entityTypes)
    {
    	impl.forceEntityListLoad(entityTypes);
    }
    
    /**
     * The impl is reset after the superclass stops, so its cached entity state is dropped with the
     * view.
     */
    public void stop() {
        super.stop();
        impl.reset();
    }
    
    /*
     * Computes the minimum distance between two entities.
     * @param data  the input data of model server.
     */
    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance data)
    {
    	return impl.getMinimumDistance(data);
    }
        
    public boolean[] getEntityFilters() {
        EcadModel parentModel = (EcadModel)getBaseView();
        if (parentModel == null) {
            parentModel = this;
    	}
        return parentModel.impl.getVisibilityFlags();
    }
    
    public String[] getEntityTypeNames() {
        EcadModel parentModel = (EcadModel)getBaseView();
        if (parentModel == null) {
            parentModel = this;
    	}
        return parentModel.impl.getTypeNames();
    }
    
    /**
     * For hits whose handle is a packed sentinel, the tag picks the type name from types; a drawing
     * without ECAD entity types has none, and its hits get no type.
     */
    protected Pan2DHitInfo[] filterHitsByType(String[] types, Pan2DHitInfo[] hits) {
        // The drawing's insertion scale and offset are read once and applied to every hit point
        // derived from a Location attribute below.
        PAN_CtlFileInfo fileInfo = getContext().getDocument().getVueBean().getFileInfo();
        PAN_CtlPoint offset = fileInfo.getInsertion().offset;
        PAN_CtlPoint scale = fileInfo.getInsertion().scale;
        // Hits are updated in place and the same array is returned; hits whose handle is not a
        // sentinel are left unchanged.
        for (int i = 0; i < hits.length; i++) {
            int value = hits[i].getHandle();
            if (IntPacking.isSentinel(value)) {
                int tag = IntPacking.getTag(value);
                if (tag < types.length)
                    hits[i].setEntityType(types[tag]);
                // The entity is looked up by the packed handle itself, even when the tag fell
                // outside types and no type was set.
                Vue2DEntity e = getEntity(value);
                if (e != null) {
                    hits[i].setEntityName(e.getName());
                    // An existing hit point is kept; only a missing one is filled from the
                    // entity's Location point, which is scaled when a scale exists and then
                    // translated when an offset exists, with the snapping type set to 0.
                    if (hits[i].getHitPoint() == null) {
                        Object attrValue = e.getAttribute("Location");
                        if (attrValue != null && attrValue instanceof PAN_CtlPoint) {
                            PAN_CtlPoint pt = new PAN_CtlPoint((PAN_CtlPoint)attrValue);
                            if (scale != null) {
                                pt.scale(scale);
                            }
                            if (offset != null) {
                                pt.translate(offset);
                            }
                            hits[i].setHitPoint(pt);
                            hits[i].setSnappingType(0);
                        }
                    }
                }
            }
        }
        return hits;
    }
    
    /**
     * Returns the table from layer ID to physical layer index cached in impl, building it on first
     * use. With LAYER entities but no Physical Layer entities, buildLayerMap numbers the physical
     * layer names; with both, an index is the position of the layer's Physical Layer attribute
     * among the Physical Layer display names. Without LAYER entities an empty table is returned
     * and nothing is cached, so the next call tries again.
     */
    protected LongHashtable getCachedHandles() {
        LongHashtable result = impl.getHandleTable();
        if (result != null) {
            return result;
        }
        
        // Map layer ids to physical layer indices
        Enumeration layerEntities = impl.getEntities("LAYER");
        Enumeration physicalLayerEntities = impl.getEntities("Physical Layer");
        if (physicalLayerEntities == null && layerEntities != null) {
            result = buildLayerMap(layerEntities);
            impl.setHandleTable(result);
            return result;
        }
        result = new LongHashtable();
        if (layerEntities != null && physicalLayerEntities != null) {
            Vector physicalLayerNames = new Vector();
            while (physicalLayerEntities.hasMoreElements()) {
                physicalLayerNames.addElement(((Vue2DEntity)physicalLayerEntities.nextElement()).getDisplayName());
            }
            while (layerEntities.hasMoreElements()) {
                Vue2DEntity entity = (Vue2DEntity)layerEntities.nextElement();
                String physicalLayer = (String)entity.getAttribute("Physical Layer");
                // Layers with no Physical Layer attribute, or one that matches no display name,
                // get no entry; with display names [Top, Inner1, Bottom], a layer whose attribute
                // is Inner1 maps to 1.
                if (physicalLayer != null) {
                    for (int i = 0; i < physicalLayerNames.size(); i++) {
                        if (physicalLayer.equals(physicalLayerNames.elementAt(i))) {
                            result.put(getLayerId(entity.getName()), i);
                        }
                    }
                }
            }
            impl.setHandleTable(result);
            return result;
        }
		return result;
    }
    
    /**
     * Numbers distinct non-blank Physical Layer values in order of first appearance, keyed by
     * getLayerId of each layer name: layers A=Top, B=Bottom, C=Top give A to 0, B to 1 and C to 0.
     */
    private LongHashtable buildLayerMap(Enumeration layerEntities) {
        Vector entityAttrs = new Vector();
        LongHashtable CEEntityUids = new LongHashtable();
        
    	while (layerEntities.hasMoreElements()) {
    	    Vue2DEntity entity = (Vue2DEntity)layerEntities.nextElement();
    	    String attributeValue = (String)entity.getAttribute("Physical Layer");
    	    if (attributeValue == null || attributeValue.trim().equals("")) {
    	        continue;
    	    }
    	    
    	    // Associate the layer entity handle with the physical layer id
    	    boolean found = false;
    	    int i = 0;
    	    // After a scan with no match, i equals the vector size, which is exactly the index the
    	    // new name takes when appended below.
    	    for (i = 0; i < entityAttrs.size(); i++) {
        	    if (((String)entityAttrs.elementAt(i)).equals(attributeValue)) {
        	        found = true;
        	        CEEntityUids.put(getLayerId(entity.getName()), i);
        	    }
    	    }
    	    if (!found) {
    	        entityAttrs.addElement(attributeValue);
    	        CEEntityUids.put(getLayerId(entity.getName()), i);
    	    }
    	}
    	return CEEntityUids;
    }

    /**
     * Resolves a layer name to its filter layer ID by linear search of getLayers3(); -1 is
     * returned when the layer list is null, no name matches, or the lookup throws.
     */
    private long getLayerId(String name) {
        try {
            PAN_LAYER[] layers = getContext().getFilters().getLayers3();
            if (layers == null ) {
                return -1;
            }
            long id = -1;
            for (int i = 0; i < layers.length; i++) {
                if (layers[i].getName().equals(name)) {
                    return layers[i].getID();
                }
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fetches extents for entities start (inclusive) to end (exclusive) of a type as one byte
     * block and reads end - start ranges from it, flipping each with swapY; start 200 and end 250
     * give 50 ranges. A failed fetch returns null, while a read that fails partway returns the
     * array with the unread entries still null.
     */
    PAN_CtlRange[] loadExtents(String type, int start, int end) {
        PAN_CtlRange[] extents = null;
        try {
            byte[] data = getContext().getDocument().getDocumentControl().getExtentsForEntityRange(type, start, end);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ConvertedInputStream cis = new ConvertedInputStream(bais, true, true);
            int count = end - start;
            extents = new PAN_CtlRange[count];
            for (int i = 0; i < count; i++) {
                PAN_CtlRange rg = cis.readRange();
                rg.swapY();
                extents[i] = rg;
            }
            
        } catch (Exception e) {
            Messages.error("Error getting extents for type=" + type + " range [" + start + ", " + end + "]", e);
        }
        return extents;
    }
    
    /**
     * Asks the document control for the net's minimum acute angle; a remote failure is logged at
     * debug level and yields -1.0.
     */
    double fetchMinAcuteAngle(String netName) {
		double angle = -1.0;
		try {
			angle = getContext().getDocument().getDocumentControl().getMinAcuteAngle(netName);
		} catch (VueRemoteException e) {
			Messages.debugMsg("Failed to get min acute angle of net: " + netName, e);
		}
		return angle;
	}    
}
