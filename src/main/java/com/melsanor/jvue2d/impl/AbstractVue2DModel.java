/*
 * Keeps entity type definitions and per-type entity lists that are decoded from binary tables, and
 * answers lookups by type, name, packed handle or attribute. loadEntityDefinitions has to run
 * before loadEntityList, because a list whose type has no definition is dropped. When a list is
 * absent, lookups call requestEntityListLoad and return null or false, so callers ask again later.
 * Subclasses supply loading, drawing, snapping and rule checks through the abstract methods. The
 * selector, highlight, snap, rule-checker and custom-entity helpers are built in the constructor,
 * and each one is given this model.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageCache;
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
import com.melsanor.jvue2d.drc.DrcListener;
import com.melsanor.jvue2d.drc.MinDistanceCheck;
import com.melsanor.util.IntPacking;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractVue2DModel implements Vue2DModel {
    /**
     * Maps a type name to its definition. entityDefinitions below keeps the same definitions in
     * load order, and getTypeNames, getVisibilityFlags and getEntity(int) all rely on that order.
     */
    private Hashtable entityDefinitionsByType = new Hashtable(23);
    private Vector entityDefinitions = new Vector();
    /**
     * Maps a type name to its EntityList. loadEntityList fills it lazily, and a type with no entry
     * counts as not yet requested.
     */
    private Hashtable entityLists = new Hashtable(23);
    private Vue2DSelector selector;
    private Vue2DHighlight highlight;
    private Vue2DSnap snap;
    private Vue2DDesignRuleChecker designRuleChecker;
    private Vue2DCustomEntities customEntities;

    /**
     * Assigns references, not copies, so both models afterwards share one set of tables and a list
     * loaded through either model is seen by both. The helpers, streamSource and the caches are
     * not touched.
     */
    public void copyFrom(AbstractVue2DModel other) {
        entityDefinitionsByType = other.entityDefinitionsByType;
        entityDefinitions       = other.entityDefinitions;
        entityLists             = other.entityLists;
    }

    /**
     * Keys come out in hashtable order, not load order, so callers that enumerate "all types" get
     * no fixed sequence.
     */
    private void collectTypeNames(Vector types) {
        Enumeration keys = entityDefinitionsByType.keys();
        while (keys.hasMoreElements()) {
            types.addElement((String)keys.nextElement());
        }
    }

    /**
     * A type count of -1 means every defined type. A named type with no definition reaches
     * nextDefinition as null. The method always returns true because definitions need no loading.
     */
    public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) {
        Vector types = new Vector();

        int numTypes = enumerator.getNumTypes();
        if (numTypes == -1) {
            collectTypeNames(types);
        } else {
            for (int i = 0; i < numTypes; i++) {
                types.addElement(enumerator.getType(i));
            }
        }

        for (int i = 0; i < types.size(); i++) {
            String type = (String)types.elementAt(i);
            enumerator.nextDefinition((Vue2DEntityDefinition)entityDefinitionsByType.get(type));
        }

        return true;
    }

    public Enumeration getEntityDefinitions() {
        return entityDefinitions.elements();
    }

    private void addEntityDefinition(EntityDefinitionImpl entDef) {
        entityDefinitionsByType.put(entDef.getType(), entDef);
        entityDefinitions.addElement(entDef);
    }

    private EntityDefinitionImpl entityDefinitionAt(int index) {
        return (EntityDefinitionImpl)entityDefinitions.elementAt(index);
    }

    public Vue2DEntityDefinition getEntityDefinition(String type) {
        return (Vue2DEntityDefinition)entityDefinitionsByType.get(type);
    }

    /**
     * Returns false if any requested, defined type has no list yet or only a partial one, but
     * still feeds the entities of complete lists. Only an absent list triggers a load request,
     * since a partial one already has data arriving. Example: with types A complete and B never
     * loaded, A's entities are delivered, a load of B is requested, and false comes back. Null or
     * undefined types are skipped without affecting the result.
     */
    public boolean enumEntities(Vue2DEntityEnumerator enumerator) {
        Vector types = collectEnumeratedTypes(enumerator);
        boolean askAgain = true;

        for (int i = 0; i < types.size(); i++) {
            String type = (String)types.elementAt(i);

            if (type != null && getEntityDefinition(type) != null) {
                EntityList entityList = (EntityList)entityLists.get(type);
                // Check if list needs to be loaded
                if ((entityList != null) && (entityList.isComplete())) {
                    Vector entityNames = entityNamesOf(enumerator, type);

                    for (int j = 0; j < entityNames.size(); j++) {
                        Vue2DEntity entity = entityList.getEntityByName((String)entityNames.elementAt(j));
                        enumerator.nextEntity(entity);
                    }
                } else {
                    if (entityList == null) {
                        requestEntityListLoad(type);
                    }
                    askAgain = false;
                }
            }
        }

        return askAgain;
    }

    private Vector collectEnumeratedTypes(Vue2DEntityEnumerator enumerator) {
        Vector types = new Vector();

        int numTypes = enumerator.getNumTypes();
        if (numTypes == -1) {
            collectTypeNames(types);
        } else {
            for (int i = 0; i < numTypes; i++) {
                types.addElement(enumerator.getType(i));
            }
        }

        return types;
    }

    /**
     * Looks the list up again without a null check; this is only reached from entityNamesOf after
     * enumEntities has found the list complete.
     */
    private void addEntityNames(Vue2DEntityEnumerator enumerator, String type, Vector names) {

        EntityList entityList = (EntityList)entityLists.get(type);
        for (int i = 0; i < entityList.getCount(); i++) {
            names.addElement(entityList.getEntityAt(i).getName());
        }
    }

    /**
     * A count of -1 asks for every entity in list order. Otherwise the enumerator names the
     * entities, and getNumEntities is queried again on each loop pass.
     */
    private Vector entityNamesOf(Vue2DEntityEnumerator enumerator, String type) {
        Vector names = new Vector();

        if (enumerator.getNumEntities(type) == -1) {
            addEntityNames(enumerator, type, names);
        } else {
            for (int i = 0; i < enumerator.getNumEntities(type); i++) {
                String entityName = enumerator.getEntityName(type, i);
                names.addElement(entityName);
            }
        }

        return names;
    }

    protected EntityList getEntityList(String type) {
        return (EntityList)entityLists.get(type);
    }

    /**
     * Null has three meanings here: an unknown type, a list not yet requested (a load is started),
     * or a list still filling. Callers must poll again after a load.
     */
    public Enumeration getEntities(String type) {
        EntityList entityList;

        if (type == null || getEntityDefinition(type) == null) {
            return null;
        }

        entityList = (EntityList)entityLists.get(type);
        if (entityList == null) {
            requestEntityListLoad(type);
            return null;
        }

        if (!entityList.isComplete()) {
            return null;
        }

        return entityList.entityEnumeration();
    }

    protected boolean isEntityListLoaded(String type) {
        EntityList list = (EntityList)entityLists.get(type);

        return (list != null && list.isComplete());
    }

    /**
     * Types whose definitions declare attr are collected first, and any of them not fully loaded
     * are passed together to forceEntityListLoad before enumerating. A list that is still
     * incomplete afterwards simply contributes nothing, so the result can be partial.
     */
    protected Enumeration getEntitiesWithAttribute(String attr) {
        Vector entityDefs = entityDefinitions;
        final Vector types = new Vector();
        Vector toLoad = new Vector();

        for (int i = 0; i < entityDefs.size(); i++) {
            Vue2DEntityDefinition entityDef = (Vue2DEntityDefinition)entityDefs.elementAt(i);
            if (entityDef.isAttributeDefined(attr)) {
                String type = entityDef.getType();
                if (!isEntityListLoaded(type)) {
                    toLoad.addElement(type);
                }
                types.addElement(type);
            }
        }

        if (toLoad.size() > 0) {
            String[] typeNames = new String[toLoad.size()];
            toLoad.copyInto(typeNames);
            forceEntityListLoad(typeNames);
        }

        final Vector entities = new Vector();
        enumEntities(new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return types.size();
            }

            public String getType(int idx) {
                return (String)types.elementAt(idx);
            }

            public int getNumEntities(String type) {
                return -1;
            }

            public String getEntityName(String type, int idx) {
                return null;
            }

            public void nextEntity(Vue2DEntity e) {
                entities.addElement(e);
            }
        });

        return entities.elements();
    }

    /**
     * Unlike getEntities, this checks neither the type's definition nor completeness, so a lookup
     * can run against a partly filled list.
     */
    public Vue2DEntity getEntity(String type, String name) {
        EntityList entityList = (EntityList)entityLists.get(type);

        if (entityList == null) {
            requestEntityListLoad(type);
            return null;
        }

        return entityList.getEntityByName(name);
    }

    public Vue2DSelector getSelector() {
        return selector;
    }

    public Vue2DHighlight getHighlight() {
        return highlight;
    }

    public Vue2DSnap getSnap() {
        return snap;
    }

    public Vue2DDesignRuleChecker getDesignRuleChecker() {
        return designRuleChecker;
    }

    public Vue2DCustomEntities getCustomEntities() {
        return customEntities;
    }



    private StorageCache streamSource = null;


    /**
     * Helpers receive this before streamSource is set. The field is first needed by the
     * CacheableBlock objects created in loadEntityList.
     */
    public AbstractVue2DModel(StorageCache streamSource) {
        selector = new SelectorImpl(this);
        highlight = new HighlightImpl(this);
        snap = new SnapImpl(this);
        designRuleChecker = new DrcRunner(this);
        customEntities = new CustomEntityRegistry(this);
    
        this.streamSource = streamSource;
    }


    /**
     * Layout: an int definition count, then per definition a type string, a flag byte and an int
     * attribute count. Each attribute has a name string, short offset, value-type byte, short
     * flags, one ignored string and, when the flags call for it, a suffix string. Strings are
     * int-length-prefixed, with each length capped at the whole buffer size. On any exception the
     * error is reported and the definitions added so far stay in place.
     */
    public void loadEntityDefinitions(byte[] entDefData) {

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(entDefData);
            ConvertedInputStream in  = new ConvertedInputStream(byteStream, true, true);

            int numDefs = in.readInt();
            byte[] nameData;
            for (int i = 0; i < numDefs; i++) {

                String type = readString(in, entDefData.length);
                byte flags = in.readByte();

                EntityDefinitionImpl entDef = new EntityDefinitionImpl(type, flags);
                // Indices start at 1, so the first definition gets index 1 while it sits at
                // position 0 in entityDefinitions.
                entDef.setIndex(i + 1);
                // Registered before its attributes are read, so a failure mid-attribute leaves a
                // definition with only some attributes. A repeated type replaces the map entry but
                // is appended to the vector again.
                addEntityDefinition(entDef);

                int numAttrs = in.readInt();
                for (int j = 0; j < numAttrs; j++) {
                    nameData = new byte[readLength(in, entDefData.length)];
                    in.readFully(nameData);
                    String					name	= new String(nameData);

                    short offset = in.readShort();
                    byte					vt		= in.readByte();
                    short					flg		= in.readShort();
                    // skip an unused string
                    readString(in, entDefData.length);
                    EntityDefinitionAttributeImpl attributeDefinition = new EntityDefinitionAttributeImpl(name, flg);
                    // Whether a suffix string follows in the stream is decided by the flags just
                    // read, so this branch must stay in step with the data layout.
                    if (attributeDefinition.hasSuffix()) {
                        String suffix = readString(in, entDefData.length);
                        attributeDefinition.setSuffix(suffix);

                    }
                    entDef.addAttribute(offset, vt, attributeDefinition);
                }
            }
        }
        catch (Exception ex) {
            Messages.error("Unexpected error while loading entity definition table" , ex);
        }
    }

    public void loadEntityLists(EntityListData []entLists) {
        for (int i = 0; i < entLists.length; i++) {
            loadEntityList(entLists [i]);
        }

    }

    /**
     * Can be called several times for one type, each call appending a batch. The list and its
     * expected total are set only on the first call. Each record has a name, entity page, value
     * page, length-prefixed value bytes and an int relation count. When that count is positive, a
     * parent index and offset follow, then a child count and that many index/offset pairs.
     */
    public void loadEntityList(EntityListData entListData) {

        try {
            byte []entityListData = entListData.getData();
            ByteArrayInputStream listStream = new ByteArrayInputStream(entityListData);
            ConvertedInputStream convIn = new ConvertedInputStream(listStream, true, true);
            EntityList entityList;
            String type = entListData.getListName();
            EntityDefinitionImpl ed = (EntityDefinitionImpl)entityDefinitionsByType.get(type);
            if (ed == null) {
                Messages.debugMsg("Did not find definition for type: " + type);
                return;
            }
            entityList = (EntityList)entityLists.get(ed.getType());
            if (entityList == null) {
                entityList = new EntityList(ed);
                entityList.setExpectedCount(entListData.getTotalNumberOfEntities());
                entityLists.put(ed.getType(), entityList);
            }

            int count = entListData.getNumberOfEntities();


            CacheableBlock valueBlock = null;
            for (int i = 0; i < count; i++) {
                String name = readString(convIn, entityListData.length);
                int entPageNumber = convIn.readInt();
                int valuePageNumber = convIn.readInt();
                int valueLength= readLength(convIn, entityListData.length);
                
                byte []entValData = new byte[valueLength];
                convIn.readFully(entValData);
                
                // -1 marks an entity that has no value bytes and so no chunk in any block.
                int valueIndex = -1;
                
                if (valueLength > 0) {

                    // A block that reports no room is finished before a new one is started, so
                    // earlier entities keep pointing at the finished block.
                    if ((valueBlock != null) && (!valueBlock.hasRoom())) {
                        valueBlock.finish();
                        valueBlock = null;
                    }

                    if (valueBlock == null) {
                        // The new block stores through streamSource and carries over whether the
                        // stream converts byte order.
                        valueBlock = new CacheableBlock(streamSource, convIn.isConverted());
                    }

                    valueIndex = valueBlock.addChunk(entValData);
                }

                // Both page numbers are packed into one int that serves as the entity's index.
                int entityIndex = IntPacking.pack(entPageNumber, valuePageNumber);
                EntityImpl entity = new EntityImpl(this, ed.getType(), name, new EntityValueCodec(valueIndex, valueBlock), entityIndex);

                
                int numRels = convIn.readInt();
                
                if (numRels > 0) {
                    
                    int parentIndex = convIn.readInt();
                    int parentOffset = convIn.readInt();
                    
                    // A negative parent index means no parent. The offset was still read so the
                    // stream stays aligned for the child data.
                    if (parentIndex >= 0) {
                        entity.setParentHandle(IntPacking.pack(parentIndex, parentOffset));
                    }
                    int numChildren = convIn.readInt();
                    // Each child takes eight bytes, so a count above the buffer length cannot be
                    // genuine; rejecting it stops a huge array being allocated from corrupt data.
                    if (numChildren > entityListData.length) {
                        throw new IOException("Invalid child count: " + numChildren);
                    }
                    if (numChildren > 0) {
                        int []children = new int[numChildren];
                        for (int j = 0; j < numChildren; j++) {
                            parentIndex = convIn.readInt();
                            parentOffset = convIn.readInt();
                            children[j] = IntPacking.pack(parentIndex, parentOffset);
                        }
                        entity.setChildHandles(children);
                    }
                }
                entityList.addEntity(entity);
            }


            // Closes the last, partly filled block. It is null when no entity in this batch had
            // value bytes.
            if (valueBlock != null) {
                valueBlock.finish();
            }            

            // Run once after the whole batch so handle lookups see the new entities. If an
            // exception occurs, entities already added stay, but this rebuild is skipped.
            entityList.rebuildHandleIndex();
        }
        catch (Exception ex) {
            String message = "Unexpected error while loading entity lists";
            Messages.error(message , ex);        
        }
    }
    
    private String readString(ConvertedInputStream convIn) throws IOException {
        return readString(convIn, Integer.MAX_VALUE);
    }

    private String readString(ConvertedInputStream convIn, int maxLength) throws IOException {
        byte[] rawData = new byte[readLength(convIn, maxLength)];
        convIn.readFully(rawData);

        return new String(rawData);
        
    }

    /**
     * Rejects negative lengths and any length above maxLength. Callers pass the buffer size, so
     * with 1200 bytes of input a length of 5000 throws an IOException before any array is
     * allocated.
     */
    private static int readLength(ConvertedInputStream convIn, int maxLength) throws IOException {
        int length = convIn.readInt();
        if (length < 0 || length > maxLength) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }


    /**
     * Lists and their entities stay. Only their extents are cleared, so no reload is needed
     * afterwards.
     */
    private void clearEntityLists() {
        Enumeration enumeration = entityLists.elements();
        while (enumeration.hasMoreElements()) {
            EntityList list = (EntityList)enumeration.nextElement();
            list.clearExtents();
        }
    }

    /**
     * Flags follow definition load order. A type is visible unless a custom
     * "ENTITY_TYPE_ATTRIBUTES" entity named after it has a "Visible" attribute; a missing entity
     * or attribute counts as true.
     */
    public boolean[] getVisibilityFlags() {
        int count = this.entityDefinitions.size();
        Vue2DCustomEntities	customEntities	= getCustomEntities();
        boolean visibleFlags[] = new boolean[count];

        for (int i = 0; i < count; i++) {
            Vue2DEntity entity = customEntities.getEntity("ENTITY_TYPE_ATTRIBUTES",
                    ((EntityDefinitionImpl)entityDefinitions.elementAt(i)).getType());
            Boolean visibility	= null;
            if (entity != null) {
                visibility = (Boolean)entity.getAttribute("Visible");
            }
            visibleFlags[i] = (visibility == null ) ? true : visibility.booleanValue();
        }
        return visibleFlags;
    }

    public String[] getTypeNames() {
        int count = entityDefinitions.size();
        String names[] = new String[count];

        for (int i = 0; i < count; i++) {
            names[i] = ((EntityDefinitionImpl)entityDefinitions.elementAt(i)).getType();
        }
        return names;
    }

    protected abstract String getTypeName(int typeIndex);

    /**
     * Dropping the cache makes getCachedValue call computeEntityValue again for every handle.
     */
    public void reset() {
        clearEntityLists();
        entityIndexCache = null;
    }

    /**
     * Integer.MAX_VALUE is treated as "no entity". The tag selects a type by its 0-based position
     * in load order, and the value is the handle within that type's list. Example: tag 2 with
     * value 17 looks up handle 17 in the third loaded type. An absent list triggers a load and the
     * method returns null.
     */
    public Vue2DEntity getEntity(int id) {
        if (id == Integer.MAX_VALUE) {
            return null;
        }

        
        int entityTag = IntPacking.getTag(id);
        int entityIndex = IntPacking.getValue(id);
        
        String types[] = getTypeNames();
        
        if (types != null && entityTag < types.length) {
            String type = types [entityTag];
             
            EntityList eList = (EntityList)entityLists.get(type);
            
            

            if( eList != null) {
                
                Vue2DEntity ent = eList.getEntityByHandle(entityIndex);
                
                return ent;
            }
            
            requestEntityListLoad(types [entityTag]);
        }
        
        return null;
    }

    /**
     * Returns null rather than an empty vector when the net is unknown or its list is not loaded
     * yet.
     */
    protected Vector getTracesOfNet(String netName) {

        // Get the net specified
        Vue2DEntity net = getEntity("Net" , netName);

        // If specified net exists
        Vector traceSegments = null;

        if (net != null) {

            traceSegments = getTraceSegments(net);

        }

        return traceSegments;

    }

    /**
     * Uses "Trace Segment" when that type is defined, otherwise "Trace". A segment matches when
     * its attribute named after the net's type equals the net's name. An unloaded segment list
     * yields an empty vector and a load request.
     */
    protected Vector getTraceSegments(final Vue2DEntity net) {

        String type = "Trace";
        if( getEntityDefinition("Trace Segment") != null) {

            type = "Trace Segment";
        }

        final String finalType = type;

        final Vector traceSegments = new Vector();
        // Loop at traces

        enumEntities(new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return 1;
            }

            public String getType(int idx) {
                return finalType;
            }

            public int getNumEntities(String type) {
                return -1;
            }

            public String getEntityName(String type, int idx) {
                return null;
            }

            public void nextEntity(Vue2DEntity e) {
                Object netString = e.getAttribute(net.getType());

                if (net.getName().equals(netString)) {

                    traceSegments.addElement(e);
                }
            }
        });

        return traceSegments;

    }


    protected abstract void fireEvent(int eventId, Object oldValue, Object newValue);

    protected abstract void requestEntityListLoad(String type);

    public abstract void forceEntityListLoad(String types[]);

    protected abstract void showEntities(Vec2DShowEntity entities[]);

    protected abstract Pan2DHitInfo[] getSnapHits(PAN_Snap snap);

    protected abstract DRCViolation[] runDesignRuleCheck(
            DRCRequest request, TaskProgressListener callback);

    protected abstract void refreshEntity(String type, String name);

    protected abstract Object captureState();

    protected abstract Enumeration enumerateCandidates(Vue2DEntity viaHole, Object state);

    protected abstract Vec2DMinimumDistance computeDistance(DrcListener callback, Object state,
            Vue2DEntity object1, Vue2DEntity object2);

    protected abstract int computeEntityValue(Vue2DEntity entity, Object state);

    public abstract Enumeration getEntitiesOfType(String string);


    /**
     * Selects types the same way as getEntitiesWithAttribute but only forces the loads, without
     * enumerating.
     */
    protected void forceLoadListsWithAttribute(String attrName) {
        Vector entityDefs = entityDefinitions;
        Vector toLoad = new Vector();

        for (int i = 0; i < entityDefs.size(); i++) {
            Vue2DEntityDefinition entityDef = (Vue2DEntityDefinition)entityDefs.elementAt(i);
            if (entityDef.isAttributeDefined(attrName)) {
                if (!isEntityListLoaded(entityDef.getType())) {
                    toLoad.addElement(entityDef.getType());
                }
            }
        }



        if (toLoad.size() > 0) {
            String[] typeNames = new String[toLoad.size()];
            toLoad.copyInto(typeNames);
            forceEntityListLoad(typeNames);
        }

    }

    protected Vector getRelatedEntities(Vue2DEntity entity) {
        return getRelatedEntities(entity, false);
    }

    /**
     * Related types are those whose definitions have an attribute named after this entity's type.
     * Without loadAttributes, lists not yet loaded are left out of the result and only a load
     * request is issued through enumEntities.
     */
    protected Vector getRelatedEntities(Vue2DEntity entity , boolean loadAttributes) {

        String entityName = entity.getType();

        Vector entityDefs = entityDefinitions;
        final Vector types = new Vector();
        // First get types
        
        /**
         * Here we find lists that have definitions with the entities
         * type. This way we filter through the enumeration
         */
        for (int i = 0; i < entityDefs.size(); i++) {
            Vue2DEntityDefinition entityDef = (Vue2DEntityDefinition)entityDefs.elementAt(i);
            if (entityDef.isAttributeDefined(entityName)) {
                types.addElement(entityDef.getType());
            }
        }




            // Load the lists that are not loaded yet
            if (loadAttributes) {
        
                Vector toLoad = new Vector();
                for (int i = 0; i < types.size(); i++) {
                    
                    String traceType = (String)types.elementAt(i);
                    if (!isEntityListLoaded(traceType)) {
        
                        toLoad.addElement(traceType);
                    }
                }
        
                if (toLoad.size() > 0) {
                    String[] typeNames = new String[toLoad.size()];
                    toLoad.copyInto(typeNames);
                    forceEntityListLoad(typeNames);
                }
            }

        return getEntitiesSharingValue(entity, types);
    }


    /**
     * Matches entities whose attribute named after the entity's type equals its name. value.equals
     * means a missing (null) attribute never matches.
     */
    protected Vector getEntitiesSharingValue(Vue2DEntity entity,final Vector types) {
        final String attributeName = entity.getType();
        final String value = entity.getName();

        final Vector result = new Vector();
        enumEntities(new Vue2DEntityEnumerator() {
            public int getNumTypes() {
                return types.size();
            }

            public String getType(int idx) {
                return (String)types.elementAt(idx);
            }

            public int getNumEntities(String type) {
                return -1;
            }

            public String getEntityName(String type, int idx) {
                return null;
            }

            public void nextEntity(Vue2DEntity e) {
                Object attrValue = e.getAttribute(attributeName);
                if (value.equals(attrValue)) {
                    result.addElement(e);

                }
            }

        });

        return result;
    }


    /**
     * Also true when no type refers to this entity's type. The loop stops at the first referring
     * type that is not fully loaded.
     */
    protected boolean allListsLoaded(Vue2DEntity entity) {
        String entityName = entity.getType();

        Vector entityDefs = entityDefinitions;

        boolean toLoadAll = true;

        for (int i = 0; i < entityDefs.size(); i++) {
            Vue2DEntityDefinition entityDef = (Vue2DEntityDefinition)entityDefs.elementAt(i);
            if (entityDef.isAttributeDefined(entityName)) {
                if (!isEntityListLoaded(entityDef.getType())) {
                    toLoadAll = false;
                    break;
                }
            }
        }
        return toLoadAll;
    }

    public abstract double getMinAcuteAngle(String netName);

    public abstract void setEntityAttributes(String[] attrNames, Hashtable[] attrValues);
	
    public abstract int getPageNumber();
	
	/**
	 * The casts hold because the helper fields are private and set only in the constructor, to
	 * these implementation classes.
	 */
	public void clearSelectionAndHighlight()
	{
		((SelectorImpl)getSelector()).clearEntities();
		((HighlightImpl)getHighlight()).clearHighlights();
	}

    protected abstract boolean isDrcActive();

    /**
     * With design-rule checking off, the subclass computes the distance. Otherwise a
     * MinDistanceCheck measures it through a provider built on this model.
     */
    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance query)
    {
        if(!isDrcActive()) {
            return computeMinimumDistance(query);
        }

        MinDistanceCheck minDistCheck = new MinDistanceCheck(new DrcEntityProvider(this));
        return minDistCheck.measureMinimumDistance(query);
    }

    public abstract Vec2DMinimumDistance computeMinimumDistance(Vec2DMinimumDistance distance);

    /**
     * Maps an entity handle to its computed value. It is created lazily and discarded by reset.
     */
    private LongHashtable		entityIndexCache			= null;
    

	// Handle table accessors
	private LongHashtable	handleTable					= null;
	public LongHashtable getHandleTable() {		return this.handleTable;   }
	public void setHandleTable(LongHashtable table) {	this.handleTable = table;  }


    /**
     * Memoises computeEntityValue per handle. On a cache hit the state argument is ignored, so a
     * value computed under one state is returned for later states until reset. The stored value is
     * cast back to int.
     */
    protected int getCachedValue(Vue2DEntity entity, Object state) {
        int handle = entity.getHandle();
        if (entityIndexCache == null) {

            entityIndexCache = new LongHashtable();
        }

        if (entityIndexCache.containsKey(handle)) {
            return (int)entityIndexCache.get(handle);
        }

        int packedIndex = computeEntityValue(entity, state);
        entityIndexCache.put(handle, packedIndex);


        return packedIndex;
    }

}
