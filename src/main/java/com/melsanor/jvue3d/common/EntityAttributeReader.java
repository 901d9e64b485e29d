/*
 * Reads attribute sets for 3D entities from compressed blocks in AttributeData, and answers value
 * lookups and text searches against them. load first builds the name/id maps from block kind 4. It
 * then creates or extends an entity definition for each loaded set from block kind 3. Last, it
 * copies each requested set's inflated bytes into one shared DataBuffer and records where each set
 * starts in setOffsets. Lookups call ensureLoaded, which asks the AttributeLoader to apply any set
 * with no recorded start, then seek to that start and walk the set's records. A set id becomes a
 * setOffsets key by subtracting the attribute-set id offset, which is clamped at zero.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataBuffer;
import com.melsanor.io.StorageCache;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class EntityAttributeReader implements ConstraintSolver {
    /**
     * Marks attrSetIdOffset as not yet assigned; hasAttrSet compares against it, and load replaces
     * it with the value from AttributeData.
     */
    public static final int UNSET = -1;

    /**
     * Value tags as stored in each record. The readers switch on TYPE_INT, TYPE_DOUBLE, TYPE_LONG
     * and TYPE_STRING. TYPE_FLAG and TYPE_SHORT carry the same numbers as TYPE_INT and
     * TYPE_DOUBLE, so a tag of 1 is read as a four-byte int and a tag of 2 as a double.
     */
    public static final int TYPE_INT = 1;
    public static final int TYPE_DOUBLE = 2;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FLAG = 1;
    public static final int TYPE_SHORT = 2;
    public static final int TYPE_LONG = 3;
    public static final int TYPE_STRING = 4;

    /**
     * Subtracted from a set id, after negatives are clamped to zero, to get its key in setOffsets.
     * Example: offset 100 and set id 105 look up key 5; while UNSET the key is the id itself.
     */
    private int attrSetIdOffset  = -1;
    /**
     * Matched against upper-cased attribute names; a name containing it adds the file-properties
     * attribute to the definition.
     */
    private static final String AGILE_KEYWORD = "AGILE";

    /**
     * Backing storage handed to the value buffer when that buffer is first created.
     */
    private StorageCache dataStream;
    /**
     * Supplies the model's entities and definitions, and receives applyAttributes requests for
     * sets that are not loaded yet.
     */
    private AttributeLoader entityProvider;

    /**
     * Added to each loaded set number to get the entity id, and passed back with applyAttributes
     * requests.
     */
    private int entityBaseId;

    private boolean attributeMapLoaded = false;

    /**
     * Attribute name to numeric id and the reverse, both filled from the block kind 4 map. Value
     * lookups go by name through nameToIdMap; definition parsing goes by id through idToNameMap.
     */
    private HashMap nameToIdMap = null;
    private HashMap idToNameMap = null;

    /**
     * Set key to the byte position where that set's data begins in valueBuffer; a missing key
     * means the set is not loaded.
     */
    private HashMap setOffsets = null;

    /**
     * Next free position in valueBuffer. Each newly stored set goes here and the position advances
     * by the set's size, so sets lie end to end. Example: sets of 40 and 24 bytes start at 0 and
     * 40, leaving 64.
     */
    private int nextDataOffset = 0;
    private DataBuffer valueBuffer = null;

    public boolean dirty = false;

    /**
     * Two-way table between entity type names and numeric type codes; in this class only
     * typeNameById is read, to turn an entity's type into a definition name.
     */
    static final HashMap typeIdByName = new HashMap();
    static final HashMap typeNameById = new HashMap();
    static {
            typeIdByName.put("BODY", new Integer(4));
            typeIdByName.put("ASSEMBLY", new Integer(2));
            typeIdByName.put("PART", new Integer(3));

            typeIdByName.put("WIRE", new Integer(6));
            typeIdByName.put("FACE", new Integer(7));
            typeIdByName.put("EDGE", new Integer(8));
            typeIdByName.put("PAGE", new Integer(1));
            typeIdByName.put("VERTEX", new Integer(9));
            typeIdByName.put("PMI", new Integer(5));

            typeNameById.put(new Integer(4), "BODY");
            typeNameById.put(new Integer(2), "ASSEMBLY");
            typeNameById.put(new Integer(6), "WIRE");

            typeNameById.put(new Integer(3), "PART");
            typeNameById.put(new Integer(7), "FACE");
            typeNameById.put(new Integer(8), "EDGE");
            typeNameById.put(new Integer(1), "PAGE");
            typeNameById.put(new Integer(9), "VERTEX");
            typeNameById.put(new Integer(5), "PMI");
    }

    /**
     * Only stores the collaborators and creates empty maps; nothing is read until load is called.
     */
    public EntityAttributeReader(StorageCache dataStream, int entityBaseId,
                                 AttributeLoader entityProvider) {
        this.dataStream = dataStream;
        this.entityBaseId = entityBaseId;
        this.entityProvider = entityProvider;

        nameToIdMap = new HashMap();
        idToNameMap = new HashMap();
        setOffsets = new HashMap();
    }

    /**
     * Returns a stream over the inflated payload, or null when the header is rejected or cannot be
     * read. The conversion flag found while reading the two header ints is passed to the inflated
     * stream, so the body is read in the same byte order.
     */
    private static final ConvertedInputStream decompressStream(byte[] data) {
        // read the header (version and compressed size), then inflate the rest
        ConvertedInputStream ciis = null;
        try {

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            ciis = new ConvertedInputStream(stream, true, true);

            int version = ciis.readInt();
            int decompressedSize = ciis.readInt();
            boolean littleEndian = ciis.isConverted();

            // The second header int must not exceed the input length, or null is returned after an
            // error is logged. Example: a 500-byte array whose header gives 800 is rejected.
            if (decompressedSize > data.length) {
                Messages.error("Invalid compressed stream, aborting.\n" +
                        "Buffer size is maller than compressed stream size " +
                        decompressedSize + ">" + data.length);
                return null;
            }

            // The inflater reads from the same ByteArrayInputStream, which already sits past the
            // two header ints, with a 1024-byte read buffer.
            Inflater inflater = new Inflater();
            InflaterInputStream uc =
                    new InflaterInputStream(stream, inflater, 1024);

            ciis = new ConvertedInputStream(uc, littleEndian, false);
        } catch (IOException ioe) {
            Messages.error("Error while reading compressed stream data", ioe);
            ciis = null;
        }

        return ciis;
    }

    /**
     * Reads block kind 4, set 0: a count, then that many name/id pairs, filling both maps. A parse
     * error is logged and the pairs read so far are kept. A repeated name or id overwrites the
     * earlier entry.
     */
    private void loadAttributeMap(AttributeData aData) throws IOException {
        ConvertedInputStream cis =
                decompressStream(aData.getData(4,
                        0));
        int count;
        try {
            count = cis.readInt();
            for (int i = 0; i < count; i++) {
                String name = DefinitionLoader.readString(cis);
                int id = cis.readInt();

                nameToIdMap.put(name, id);
                idToNameMap.put(id, name);
            }
        } catch (Exception e) {
            Messages.error("Exception while parsing attribute map.", e);
        } finally {
            attributeMapLoaded = true;
            if (cis != null) {
                cis.close();
            }
        }
    }

    /**
     * For each loaded set, finds the entity at entityBaseId plus the set number and the definition
     * for its type. When the model has no definition for that type, it builds and registers a
     * default one with a fixed attribute list. It then parses the set's block and adds an
     * attribute for each id-named record not yet defined. The values are read only to keep the
     * stream aligned.
     */
    private void loadAttributeDefinitions(AttributeData aData) throws IOException {
        int[] attrSets = aData.getLoadedAttributeSets();
        for (int i = 0; attrSets != null && i < attrSets.length; i++) {
            int curSet = attrSets[i];
            // Example: base 1000 and set 7 give entity id 1007.
            int vueSetID = entityBaseId + curSet;

            VueEntity entity =
                    entityProvider.getModel().getEntity(vueSetID);
            if (entity == null) {
                continue;
            }

            String type = (String) typeNameById.get(entity.getType());
            EntityDefinitionImpl def = (EntityDefinitionImpl)
                    entityProvider.getModel().getEntityDefinition(type);
            // The default definition is built and registered once per type; later sets of the same
            // type reuse and extend it.
            if (def == null) {
                def = new EntityDefinitionImpl(type, (byte) 4);

                int flags = 6;
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_RENDERMODE,
                        (byte) 1, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_NAME,
                        (byte) 12, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_VISIBILITY,
                        (byte) 11, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_COLOR,
                        (byte) 19, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_MISSING_XREF,
                        (byte) 12, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_DENSITY_VALUE,
                        (String) VueEntityAttributes.ATTRIB_DENSITY,
                        (byte) 12, (short) flags));
                def.addAttribute(new AttributeDefinition(
                        (String) VueEntityAttributes.ATTRIB_IDENTIFIER,
                        (byte) 12, (short) flags));

                def.markAttributes(aData.getRootID());
                entityProvider.getModel().registerDefinition(def);
            }

            // Same block kind 3 data that load later copies into the value buffer; here it is
            // parsed only for attribute names and types.
            byte[] data = aData.getData(3, curSet);
            if (data == null) {
                continue;
            }

            ConvertedInputStream ciis = decompressStream(data);
            try {
                // Inflated block header: version, a section id, and a flag saying whether a record
                // count and records follow.
                int version = ciis.readInt();
                int secID = ciis.readInt();
                boolean hasData = ciis.readBoolean();
                if (hasData) {
                    int sz = ciis.readInt();

                    for (int e = 0; e < sz; e++) {
                        String defName = null;
                        int defType = 0;

                        // Record identifier kind. Kind 2 is a numeric attribute id resolved
                        // through idToNameMap. Kind 1 consumes one int and sets no name, so no
                        // attribute is added. Any other kind moves on to the next record without
                        // reading values.
                        byte bt = ciis.readByte();
                        if (bt == 1) {
                            int nameLen = ciis.readInt();
                        }
                        else if (bt == 2) {
                            int nameNum = ciis.readInt();
                            defName = (String) idToNameMap.get(nameNum);
                        } else {
                            continue;
                        }

                        int dat = ciis.readInt();

                        // defType ends as the definition type for the last recognised tag in the
                        // record, or 0 when the record holds no values.
                        for (int x = 0; x < dat; x++) {
                            short varType = ciis.readShort();
                            switch (varType) {
                                case 1: // Int
                                    int intVal = ciis.readInt();
                                    defType = 1;
                                    break;

                                case 2: // Double
                                    defType = 9;
                                    double valDouble = ciis.readDouble();
                                    break;

                                case 3: // Long
                                    long valLong = ciis.readInt();
                                    defType = 1;
                                    break;

                                case 4: // String: a flag, then the string if set
                                    defType = 12;
                                    boolean bStr = ciis.readBoolean();
                                    if (bStr) {
                                        String name = DefinitionLoader.readString(ciis);
                                    }

                                    break;
                                default:
                                    Messages.error("Unsupported attribute type " + varType);
                                    break;
                            }
                        }

                        // Only names missing from the definition are added, so a name repeated
                        // across records or sets is defined once, with the type of its first
                        // occurrence.
                        if (defName != null &&
                                def.findAttribute(defName) == null) {
                            int flags = 7;
                            def.addAttribute(new AttributeDefinition(defName,
                                    (byte) defType,
                                    (short) flags));
                            // Example: a record named "agile_rev" upper-cases to contain AGILE, so
                            // the file-properties attribute is added if the definition lacks it.
                            if (defName.toUpperCase().contains(AGILE_KEYWORD) &&
                                    def.findAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString()) == null) {
                                def.addAttribute(new AttributeDefinition(
                                        VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString(),
                                        (byte) 0, (short) flags));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Messages.error(
                        "Exception while updating attribute definition.", e);
            } finally {
                attributeMapLoaded = true;
                if (ciis != null) {
                    ciis.close();
                }
            }
        }
    }

    @Override
    public void load(AttributeData aData) throws IOException {
        // Must run before lookups. It builds the name maps and definitions, takes the set-id
        // offset if unset, then copies each requested set into the value buffer.
        loadAttributeMap(aData);
        loadAttributeDefinitions(aData);

        // The first load's offset is kept for later loads unless setAttrSetId replaces it.
        if (attrSetIdOffset == UNSET) {
            attrSetIdOffset = aData.getAttrSetIDOffset();
        }

        DataBuffer dataBuffer = getValueBuffer();

        int[] reqAttrSets = aData.getRequestedAttributeSets();
        for (int i = 0; reqAttrSets != null && i < reqAttrSets.length; i++) {
            int curSet = reqAttrSets[i];

            byte[] data = aData.getData(3,
                    curSet);
            // A set is skipped when it has no data or its stream is rejected. A set that already
            // has an offset is read only as far as its header, so each set is stored once.
            if (data == null) {
                continue;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            ConvertedInputStream ciis = decompressStream(data);
            if (ciis == null) {
                continue;
            }
            // Only a converted stream changes the shared buffer's order, to little-endian;
            // otherwise the buffer keeps its current order.
            if (ciis.isConverted()) {
                dataBuffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            }

            try {
                int version = ciis.readInt();
                // datasize is the number of inflated bytes copied. The start position is recorded
                // before the copy so later lookups can seek straight to this set.
                int datasize = ciis.readInt();
                if (setOffsets.get(curSet) == null) {
                    int setFilePos =
                            nextDataOffset;

                    setOffsets.put(curSet, setFilePos);

                    dataBuffer.readFrom(ciis, datasize, setFilePos);
                    nextDataOffset += datasize;
                }
            } catch (Exception e) {
                Messages.error("Exception while reading attribute data.", e);
            } finally {
                attributeMapLoaded = true;
                ciis.close();
            }
        }
    }

    /**
     * Loads the set on demand, then returns one value by attribute name. For the file-properties
     * key it instead returns a map from each other attribute of the entity's definition to its
     * value's string form, or null when none has a value. The result of ensureLoaded is not
     * checked; if the set still has no offset, the read yields null.
     */
    @Override
    public Object getAttributeValue(int setID, Object key) {
        try {
            ensureLoaded(new int[]{setID});
            if (VueEntityAttributes.ATTRIB_FILE_PROPERTIES.equals(key)) {
                VueEntity entity =
                        entityProvider.getModel().getEntity(setID);
                if (entity == null) {
                    return null;
                }

                String type = (String) typeNameById.get(entity.getType());
                EntityDefinitionImpl def = (EntityDefinitionImpl)
                        entityProvider.getModel().getEntityDefinition(type);
                if (def == null || def.findAttribute(VueEntityAttributes.ATTRIB_FILE_PROPERTIES.toString()) == null) {
                    return null;
                }
                HashMap result = null;
                Enumeration attrs = def.getAttributes();
                while (attrs.hasMoreElements()) {
                    VueEntityDefinitionAttribute attr =
                            (VueEntityDefinitionAttribute) attrs.nextElement();
                    if (attr.getName().equals(VueEntityAttributes.ATTRIB_FILE_PROPERTIES)) {
                        continue;
                    }
                    Object o = readAttributeValue(setID, attr.getName());
                    if (o != null) {
                        if (result == null) {
                            result = new HashMap();
                        }
                        result.put(attr.getName(), o.toString());
                    }
                }

                return result;
            } else {
                return readAttributeValue(setID, key);
            }
        } catch (IOException e) {
            Messages.error("Exception while getting attribute. " +
                    "Set ID = " + setID + ", " + key, e);
            return null;
        }
    }

    /**
     * Walks the set's records from its offset and returns the first non-null value of the record
     * whose attribute id matches the key's id. An unknown name, an unloaded set or a false leading
     * flag gives null. Layout: a boolean, a record count, then per record a kind byte, an int for
     * kinds 1 and 2, a value count, and per value a short tag and its bytes.
     */
    private Object readAttributeValue(int setID, Object key)
            throws IOException {
        Integer keyObj = (Integer) nameToIdMap.get(key.toString());

        if (keyObj != null) {
            int attrKeyIndex = keyObj.intValue();

            Integer offsetObj = (Integer)
                    setOffsets.get(setID -
                            Math.max(0, getAttrSetId()));
            if (offsetObj == null) {
                return null;
            } // not requested attribs
            int bufferPos = offsetObj.intValue();

            DataBuffer dataBuffer = getValueBuffer();
            // Seeking moves the position of the one shared buffer, which search and later lookups
            // also use.
            dataBuffer.seek(bufferPos);

            boolean next = dataBuffer.readBoolean();
            if (!next) {
                return null;
            }

            int attribCount = dataBuffer.readInt();

            for (int j = 0; j < attribCount; j++) {
                boolean readObjectValue = false;
                byte attrValType = dataBuffer.readByte();
                // A kind 0 record has no further bytes, so the value count is not read.
                if (attrValType == 0)
                {
                    continue;
                }
                else if (attrValType == 1)
                {
                    dataBuffer.readInt();
                } else if (attrValType == 2) // identified by attribute id
                {
                    // check if this one needs to be returned
                    int bufferAttrID = dataBuffer.readInt();
                    if (bufferAttrID == attrKeyIndex) {
                        readObjectValue = true;
                    }
                } else {
                    // An unknown kind is logged, but the record is still parsed as if a value
                    // count follows.
                    Messages.error("Invalid stream, received bt = " + attrValType);
                }

                int valType = dataBuffer.readInt();
                for (int k = 0; k < valType; k++) {
                    short attrType = dataBuffer.readShort();
                    Object retVal = null;

                    switch (attrType) {
                        case TYPE_INT:
                            retVal = dataBuffer.readInt();
                            break;

                        case TYPE_DOUBLE:
                            retVal = dataBuffer.readDouble();
                            break;

                        case TYPE_LONG:
                            retVal = dataBuffer.readInt();
                            break;

                        case TYPE_STRING:
                            if (dataBuffer.readBoolean()) {
                                retVal = readString(dataBuffer);
                            }
                            break;
                    } // end of switch

                    // Values of records that do not match are still read, so the position reaches
                    // the next record. A string whose flag is false, or a tag with no case, gives
                    // null and the scan goes on.
                    if (readObjectValue && retVal != null) {
                        return retVal;
                    }
                }
            }
        }

        return null; // not found in this stream
    }

    /**
     * Returns true when every given set (ignoring -1, and for null or empty input) already has an
     * offset. Otherwise it asks entityProvider to apply all missing sets in one call and returns
     * false. The set ids are passed untranslated, together with entityBaseId.
     */
    @Override
    public boolean ensureLoaded(int[] attrSetIDs) {
        if (attrSetIDs == null || attrSetIDs.length == 0) {
            return true;
        }

        ArrayList requiredData = new ArrayList();

        for (int i = 0; i < attrSetIDs.length; i++) {

            int setID = attrSetIDs[i];

            // a -1 set ID indicates that there is no associated attribute set
            if (setID == -1) {
                continue;
            }

            // Example: offset 100 and set 105 check key 5; an UNSET offset of -1 clamps to 0, so
            // the id itself is checked.
            Object setOffs = setOffsets.get(setID -
                    Math.max(0, getAttrSetId()));

            if (setOffs == null) {
                requiredData.add(new Integer(setID));
            }
        }

        if (requiredData.size() > 0) {
            int[] attrSets = new int[requiredData.size()];
            for (int i = 0; i < requiredData.size(); i++) {
                attrSets[i] = ((Integer) requiredData.get(i)).intValue();
            }

            entityProvider.applyAttributes(entityBaseId, attrSets);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isLoaded(int[] attrSetIDs) {
        for (int i = 0; attrSetIDs != null && i < attrSetIDs.length; i++) {
            if (attrSetIDs[i] != -1 &&
                    setOffsets.get(attrSetIDs[i] -
                            Math.max(0, getAttrSetId())) == null) {
                return false;
            }
        }

        return true;
    }

    /***This function searches through attribute for the text given
     */
    @Override
    public boolean containsAttribute(int setID, String searchMatch) {
        // A read error is logged and reported as no match.
        try {
            return searchAttributeText(setID, searchMatch);
        } catch (IOException e) {
            Messages.error("Exception while getting attribute.", e);
            return false;
        }
    }

    /**
     * Case-insensitive substring search over the string values of one set's records, using the
     * same layout as readAttributeValue. A null search text, an unloaded set, an out-of-range
     * offset or a false leading flag gives false. Example: "bolt" matches a stored "Hex BOLT M8".
     */
    private boolean searchAttributeText(int setID, String searchText)
            throws IOException {

        ensureLoaded(new int[]{setID});

        if (searchText == null) {
            return false;
        }
        searchText = searchText.toLowerCase();

        // search through data buffer
        int offset = getAttrSetId();
        Integer bufferPosObj = (Integer)
                setOffsets.get(setID -
                        Math.max(0, offset));
        if (bufferPosObj == null) {
            return false;
        } // not requested attributes

        int bufferPos = bufferPosObj.intValue();

        DataBuffer dataBuffer = getValueBuffer();

        // Guards the seek: an offset past the buffer size is logged and the search for this set is
        // abandoned.
        if (bufferPos < 0 || bufferPos > dataBuffer.getSize()) {
            Messages.error("Invalid buffer access pos=" + bufferPos + ",  size = " +
                    dataBuffer.getSize() + ", buffer = " +
                    dataBuffer + ".  Aborting search for this entity.");
            return false;
        }

        dataBuffer.seek(bufferPos);

        boolean next = dataBuffer.readBoolean();
        if (!next) {
            return false;
        }

        int attribCount = dataBuffer.readInt();
        for (int j = 0; j < attribCount; j++) {
            byte attrValType = dataBuffer.readByte();

            // Unlike readAttributeValue, a kind 0 or unknown record moves on to the next record
            // without reading a value count.
            switch (attrValType) {
                case 0:
                    continue;

                case 1:
                    dataBuffer.readInt();
                    break;

                case 2:
                    dataBuffer.readInt();
                    break;

                default:
                    Messages.error("Unknown attribute stream " + attrValType);
                    continue;
            }

            int valType = dataBuffer.readInt();

            // sanity check
            if (valType > 1000) {
                Messages.error("Probably reading a corrupt stream, attrib count = " +
                        valType);
            }

            for (int k = 0; k < valType; k++) {
                short attrType = dataBuffer.readShort();

                switch (attrType) {
                    case TYPE_INT:
                        dataBuffer.readInt();
                        break;

                    case TYPE_DOUBLE:
                        dataBuffer.readDouble();
                        break;

                    case TYPE_LONG:
                        dataBuffer.readInt();
                        break;

                    case TYPE_STRING:
                        if (dataBuffer.readBoolean()) {
                            String str = readString(dataBuffer);
                            if (str != null &&
                                    str.toLowerCase().
                                            contains(searchText)) {
                                return true;
                            }
                        }
                        break;
                    default:
                        Messages.error("Unknown attribute type " + attrType);
                } // end of switch
            }
        }
        return false;
    }

    /**
     * Creates the value buffer on first use. load, lookups and search all go through this one
     * instance, so its position and byte order are shared.
     */
    private DataBuffer getValueBuffer() {
        if (valueBuffer == null) {
            valueBuffer = new DataBuffer(dataStream, "3D Attribute Value", 1024);
        }

        return valueBuffer;
    }

    /**
     * Replaces the offset load would otherwise take. Changing it after sets are stored changes
     * which key each set id maps to.
     */
    @Override
    public void setAttrSetId(int anOffset) {
        this.attrSetIdOffset = anOffset;
    }

    @Override
    public int getAttrSetId() {
        return attrSetIdOffset;
    }

    @Override
    public boolean hasAttrSet() {
        return (attrSetIdOffset != UNSET);
    }

    @Override
    public void resetFullyLoaded() {
    }

    ////////////////////////// Utility methods /////////////////////////////////
    /***read a String from the stream.
     */
    static String readString(DataBuffer dataBuffer) throws IOException {
        // Format: an int length, then that many chars. A length of 0 yields null rather than an
        // empty string. A negative length, or one larger than the whole buffer, throws
        // IOException. Example: length 3 followed by 'a','b','c' returns "abc".
        int size = dataBuffer.readInt();
        if (size == 0) {
            return null;
        }
        if (size < 0 || size > dataBuffer.getSize()) {
            throw new IOException(
                    "Invalid string size (" + size + ") when reading attribute stream");
        }

        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = dataBuffer.readChar();
        }

        return new String(chars, 0, size);
    }
}
