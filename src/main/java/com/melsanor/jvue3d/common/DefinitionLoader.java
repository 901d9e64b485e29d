/*
 * Reads a binary catalogue of attribute groups from a DataInput and turns each named group into an
 * EntityDefinitionImpl. load fills two tables: top-level groups keyed by name, then nested groups
 * keyed by an integer index. Each AttributeGroup holds refs that point either at one of its own
 * definitions or at a list of nested-group indexes. toPropertyArray walks the named groups, and
 * addAttributes recurses through the referenced nested groups, building prefixed names as it goes.
 * load must run before toPropertyArray, since both work on the same two maps.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueEntityAttributes;

import java.io.DataInput;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DefinitionLoader {

    /**
     * Top-level groups, one result definition each; a repeated name in the stream replaces the
     * earlier group, so the result holds one entry per distinct name.
     */
    private HashMap groupsByName = new HashMap();
    /**
     * Nested groups reachable only through group refs, keyed by boxed index; the value keeps the
     * name because addAttributes builds prefixes from it.
     */
    private HashMap groupsByIndex = new HashMap();

    /**
     * Every key here maps to itself, so resolveAlias yields an equal string for these names just
     * as for unlisted ones.
     */
    static private final HashMap attributeAliases = new HashMap();

    static {
	attributeAliases.put(VueEntityAttributes.ATTRIB_FILE_PROPERTIES, VueEntityAttributes.ATTRIB_FILE_PROPERTIES);
	attributeAliases.put(VueEntityAttributes.ATTRIB_NAME, VueEntityAttributes.ATTRIB_NAME);
	attributeAliases.put(VueEntityAttributes.ATTRIB_DESCRIPTION, VueEntityAttributes.ATTRIB_DESCRIPTION);
	attributeAliases.put(VueEntityAttributes.ATTRIB_GEOMETRY_ID, VueEntityAttributes.ATTRIB_GEOMETRY_ID);
	attributeAliases.put(VueEntityAttributes.ATTRIB_VISIBILITY, VueEntityAttributes.ATTRIB_VISIBILITY);
	attributeAliases.put(VueEntityAttributes.ATTRIB_COLOR, VueEntityAttributes.ATTRIB_COLOR);
	attributeAliases.put(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR);
	attributeAliases.put(VueEntityAttributes.ATTRIB_BBOX_COLOR, VueEntityAttributes.ATTRIB_BBOX_COLOR);
	attributeAliases.put(VueEntityAttributes.ATTRIB_RENDERMODE, VueEntityAttributes.ATTRIB_RENDERMODE);
	attributeAliases.put(VueEntityAttributes.ATTRIB_MESHRESOLUTION, VueEntityAttributes.ATTRIB_MESHRESOLUTION);
	attributeAliases.put(VueEntityAttributes.ATTRIB_TRANSPARENCY, VueEntityAttributes.ATTRIB_TRANSPARENCY);
	attributeAliases.put(VueEntityAttributes.ATTRIB_DENSITY, VueEntityAttributes.ATTRIB_DENSITY);
	attributeAliases.put(VueEntityAttributes.ATTRIB_DENSITY_VALUE, VueEntityAttributes.ATTRIB_DENSITY_VALUE);
	attributeAliases.put(VueEntityAttributes.ATTRIB_DENSITY_UNITS, VueEntityAttributes.ATTRIB_DENSITY_UNITS);
	attributeAliases.put(VueEntityAttributes.ATTRIB_SECTION, VueEntityAttributes.ATTRIB_SECTION);
	attributeAliases.put(VueEntityAttributes.ATTRIB_LAYERINDEX, VueEntityAttributes.ATTRIB_LAYERINDEX);
	attributeAliases.put(VueEntityAttributes.ATTRIB_IMPORTED_MODELS, VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
	attributeAliases.put(VueEntityAttributes.ATTRIB_CUSTOM_ATTRIBUTES, VueEntityAttributes.ATTRIB_CUSTOM_ATTRIBUTES);
	attributeAliases.put(VueEntityAttributes.ATTRIB_COMPARE_STATE, VueEntityAttributes.ATTRIB_COMPARE_STATE);
	attributeAliases.put(VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL, VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL);
	attributeAliases.put(VueEntityAttributes.ATTRIB_PMI_CONFIGURATION, VueEntityAttributes.ATTRIB_PMI_CONFIGURATION);
	attributeAliases.put(VueEntityAttributes.ATTRIB_HYPERLINK, VueEntityAttributes.ATTRIB_HYPERLINK);
	attributeAliases.put(VueEntityAttributes.ATTRIB_MATERIAL, VueEntityAttributes.ATTRIB_MATERIAL);
	attributeAliases.put(VueEntityAttributes.ATTRIB_MISSING_XREF, VueEntityAttributes.ATTRIB_MISSING_XREF);
    }

    /**
     * Stream layout: an int count, then per group a length-prefixed name and a group body; then a
     * second count, then per entry an int index, a name and a body. These counts use plain
     * readInt, so a negative count just skips its loop; a repeated index overwrites the earlier
     * entry.
     */
    public void load(DataInput in) throws IOException {
	int numGroups = in.readInt();
	for (int i = 0; i < numGroups; i++) {
	    String name = readString(in);
	    AttributeGroup group = new AttributeGroup();
	    group.read(in);
	    groupsByName.put(name, group);
	}
	numGroups = in.readInt();
	for (int i = 0; i < numGroups; i++) {
	    int index = in.readInt();
	    String name = readString(in);
	    AttributeGroup group = new AttributeGroup();
	    group.read(in);
	    // Boxed the same way as in findGroup, so Integer.equals matches the lookups.
	    groupsByIndex.put(new Integer(index), new GroupEntry(name, group));
	}
    }

    /**
     * Array order follows HashMap iteration, which is unspecified, so callers should not rely on
     * positions. The byte 6 is passed through as is. Empty prefixes leave top-level attribute
     * names bare.
     */
    public EntityDefinitionImpl[] toPropertyArray() {
	EntityDefinitionImpl[] sets = new EntityDefinitionImpl[groupsByName.size()];
	int index = 0;
	Iterator i = groupsByName.entrySet().iterator();
	while (i.hasNext()) {
	    Map.Entry entry = (Map.Entry) i.next();
	    String name = (String) entry.getKey();
	    AttributeGroup group = (AttributeGroup) entry.getValue();
	    EntityDefinitionImpl set = new EntityDefinitionImpl(name, (byte) 6);
	    group.addAttributes("", "", set);
	    sets[index++] = set;
	}
	return sets;
    }

    /**
     * Rejects negative counts so the array allocations that use them never get a negative size;
     * zero is allowed and gives empty arrays.
     */
    static int readCount(DataInput in) throws IOException {
	int count = in.readInt();
	if (count < 0) {
	    throw new IOException("Invalid count: " + count);
	}
	return count;
    }

    /**
     * A zero length yields null, not an empty string. readFully throws EOFException if the stream
     * ends early, and the bytes are decoded with the platform default charset.
     */
    static String readString(DataInput in) throws IOException {
	int length = readCount(in);
	if (length == 0) {
	    return null;
	}
	byte[] bytes = new byte[length];
	in.readFully(bytes);
	return new String(bytes);
    }

    /**
     * One slot in a group: when isGroupRef is set, index selects a row of groupIndexes; otherwise
     * it selects an entry in definitions.
     */
    private class AttributeRef {

	public String name;
	public boolean isGroupRef;
	public int index;

	/**
	 * Field order must match the stream: name, flag, then index.
	 */
	public void read(DataInput in) throws IOException {
	    this.name = readString(in);
	    this.isGroupRef = in.readBoolean();
	    this.index = in.readInt();
	}
    }

    private class AttributeDefinition {

	/**
	 * Raw type byte, copied unchanged into the built attribute.
	 */
	public byte valueType;
	public String valueTypeName;
	public String attrFieldType;
	public String displayName;

	public void read(DataInput in) throws IOException {
	    valueType = in.readByte();
	    valueTypeName = readString(in);
	    attrFieldType = readString(in);
	    displayName = readString(in);
	}
        
        private static final String PRIVATE_NAME    =   "private";
        private static final String PUBLIC_NAME     =   "public";
        private static final String DISPLAYABLE_NAME=   "displayable";
        private static final String SEARCHABLE_NAME =   "searchable";
        private static final String COMPARABLE_NAME =   "comparable";
        private static final String BROWSETIP_NAME  =   "browsetip";
        private static final String BOM_NAME        =   "bom";

        
        private static final short PUBLIC_FLAG      =   1;
        private static final short DISPLAYABLE_FLAG =   3;
        private static final short SEARCHABLE_FLAG  =   7;
        private static final short BOM_FLAG         =   15;

        /**
         * Maps the field-type word to a flag level. Each step adds one more low bit: 1 is 0001, 3
         * is 0011, 7 is 0111, 15 is 1111. For example, "bom" gives 15 and so also carries the
         * public, displayable and searchable bits. "comparable" and "browsetip" share the
         * searchable value. A null or unknown word gives 0, the same as "private", because equals
         * is called on the constants.
         */
        public short getFlags() {
            int flag        =   0;
            if (PUBLIC_NAME.equals(attrFieldType)) {
                flag = PUBLIC_FLAG;
            } else if (PRIVATE_NAME.equals(attrFieldType)) {
                flag = 0;
            } else if (DISPLAYABLE_NAME.equals(attrFieldType)) {
                flag = DISPLAYABLE_FLAG;
            } else if (SEARCHABLE_NAME.equals(attrFieldType) ||
                    COMPARABLE_NAME.equals(attrFieldType) ||
                    BROWSETIP_NAME.equals(attrFieldType)) {
                flag = SEARCHABLE_FLAG;
            } else if (BOM_NAME.equals(attrFieldType)) {
                flag = BOM_FLAG;
            } 
            return (short)flag; 
        }
        
	public String toString() {
	    return "AttributeDefinition{ valueTypeByte: " + valueType + " valueTypeName: " + valueTypeName + " attrFieldType: " + attrFieldType + " displayName: " + displayName;
	}
    }

    /**
     * Three parallel sections read from the stream. Refs index into definitions or groupIndexes;
     * each groupIndexes row lists keys into groupsByIndex.
     */
    private class AttributeGroup {

        private static final String SEPARATOR   =   ":";
	private static final String VCET_PREFIX =   SEPARATOR + "VCET" + SEPARATOR;
	private AttributeRef[] attributes = null;
	private AttributeDefinition[] definitions = null;
	private int[][] groupIndexes = null;

	/**
	 * Sections come in a fixed order: refs, definitions, then nested-group index lists. The check
	 * at the end runs only after all three are read, because the limits depend on their lengths.
	 */
	public void read(DataInput in) throws IOException {
	    int numberOfAttributeRefs = readCount(in);
	    attributes = new AttributeRef[numberOfAttributeRefs];

	    for (int i = 0; i < numberOfAttributeRefs; i++) {
		AttributeRef ref = new AttributeRef();
		ref.read(in);
		attributes[i] = ref;
	    }

	    int numberOfAttributeDefinitions = readCount(in);
	    definitions = new AttributeDefinition[numberOfAttributeDefinitions];

	    for (int i = 0; i < numberOfAttributeDefinitions; i++) {
		AttributeDefinition definition = new AttributeDefinition();
		definition.read(in);
		definitions[i] = definition;
	    }

	    int numberContainedGroups = readCount(in);
	    groupIndexes = new int[numberContainedGroups][];

	    for (int i = 0; i < numberContainedGroups; i++) {
		int count = readCount(in);
		int[] indexes = new int[count];
		for (int j = 0; j < count; j++) {
		    indexes[j] = in.readInt();
		}
		groupIndexes[i] = indexes;
	    }

	    // After this check, every ref index is inside its target array, so addAttributes can index
	    // directly. Values inside groupIndexes rows are not checked here; they are looked up later
	    // and skipped if absent.
	    for (int i = 0; i < attributes.length; i++) {
		AttributeRef ref = attributes[i];
		int limit = ref.isGroupRef ? groupIndexes.length : definitions.length;
		if (ref.index < 0 || ref.index >= limit) {
		    throw new IOException("Invalid attribute reference index: " + ref.index);
		}
	    }
	}

	/**
	 * prefix builds the stored attribute name with ":VCET:" after each group name, while
	 * namePrefix builds the display name with ":" only. For example, attribute "Mass" with display
	 * name "Weight" in nested group "Part" becomes "Part:VCET:Mass" shown as "Part:Weight".
	 */
	public void addAttributes(String prefix, String namePrefix, EntityDefinitionImpl propertyObject) {
	    // for each attribute reference
	    for (int i = 0; i < attributes.length; i++) {
		AttributeRef ref = attributes[i];
		if (ref.isGroupRef) {
		    int[] indexes = groupIndexes[ref.index];
		    for (int j = 0; j < indexes.length; j++) {
			GroupEntry entry = findGroup(indexes[j]);
			// An index with no loaded group contributes nothing and is not an error.
			if (entry == null) {
			    continue;
			}
			String groupName = entry.name;
			entry.group.addAttributes(prefix + groupName + VCET_PREFIX, namePrefix + groupName + SEPARATOR, propertyObject);
		    }
		} else {
		    AttributeDefinition definition = definitions[ref.index];
                    short flags  = definition.getFlags();
                    // The first definition of a given name wins, and later duplicates are dropped.
                    // The check uses the raw prefixed name, while the stored name goes through
                    // resolveAlias.
                    if (!propertyObject.isAttributeDefined(prefix + ref.name)) {
                        // Fully qualified because the inner AttributeDefinition class shadows the
                        // package class of the same name.
                        com.melsanor.jvue3d.common.AttributeDefinition attribute = new com.melsanor.jvue3d.common.AttributeDefinition(resolveAlias(prefix + ref.name), namePrefix + definition.displayName, definition.valueType, flags);
                        propertyObject.addAttribute(attribute);
                    }
		}
	    }
	}
    }

    /**
     * Returns null for an index that load never stored.
     */
    private GroupEntry findGroup(int index) {
	return (GroupEntry) groupsByIndex.get(new Integer(index));
    }

    /**
     * Names without an entry pass through unchanged.
     */
    private String resolveAlias(String name) {
	String alias = (String) attributeAliases.get(name);
	return (alias != null ? alias : name);
    }

    private class GroupEntry {

	public String name;
	public AttributeGroup group;

	public GroupEntry(String name, AttributeGroup group) {
	    this.name = name;
	    this.group = group;
	}
    }
    
    /**
     * Diagnostic dump: reads the file named by the first argument, or a fixed default path, and
     * prints each top-level group name with its own definitions. Nested groups are not expanded.
     */
    public final static void main(final String args []) {
        try {
        FileInputStream fileInputStream = new FileInputStream(args.length > 0 ? args[0] : "c:\\temp\\defs.dat");
        ConvertedInputStream convertedInputStream = new ConvertedInputStream(fileInputStream, true, false);
        DefinitionLoader loader = new DefinitionLoader();
        loader.load(convertedInputStream);
        Iterator i = loader.groupsByName.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            System.out.println(entry.getKey());
            AttributeDefinition[] definitions = ((AttributeGroup) entry.getValue()).definitions;
            for (int d = 0; d < definitions.length; d++)
                System.out.println("  " + definitions[d]);
        }
        
        // Skipped if load throws, since the catch block is empty and the stream is closed only on
        // success.
        fileInputStream.close();
        } catch (IOException ex) {}
    }
}
