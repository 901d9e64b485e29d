/*
 * Describes an entity type by name, a byte of flags and its attributes. addAttribute keeps three
 * views in step: the ordered list returned by getAttributes, a name-to-index map and an
 * index-to-name-and-type map. The short index is the position of the attribute's entry in each
 * chunk's offset table, which block readers combine with the type byte to decode a value.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.util.IntHashtable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Defines an entity type in the db.
 */
class EntityDefinitionImpl implements Vue2DEntityDefinition {

    /**
     * Flag bits 1, 2 and 4 select abstract, mixed and searchable.
     */
    private static final byte FLAG_ABSTRACT = 1;
    private static final byte FLAG_MIXED = 1<<1;
    private static final byte FLAG_SEARCHABLE = 1<<2;

    // attribute index to attribute name and type
    private final IntHashtable attributesByIndex = new IntHashtable();
    private final Hashtable indexByName = new Hashtable();
    private final Vector attributeList = new Vector();
    private int index = -1;
    private final String type;
    private final byte flags;

    EntityDefinitionImpl(String type, byte flags) {
        this.type = type;
        this.flags = flags;
    }

    @Override
    public String getType() {
        return type;
    }

    void setIndex(int no) {
        index = no;
    }

    int getIndex() {
        return index;
    }

    /**
     * The list size, which bounds the offset-table scan when finding where an attribute value
     * ends.
     */
    int attributeCount() {
        return attributeList.size();
    }

    @Override
    public Enumeration getAttributes() {
        return attributeList.elements();
    }
    
    @Override
    public boolean isAttributeDefined( String attributeName ) {
        // A linear scan by name; a null name gives false.
        if ( attributeName != null ) {
            Enumeration att = getAttributes();
            while (att.hasMoreElements()) {
                if ( attributeName.equals( ((Vue2DEntityDefinitionAttribute)att.nextElement()).getName()) )
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAbstract() {
        return ((flags & FLAG_ABSTRACT) != 0);
    }

    @Override
    public boolean isMixed() {
        return ((flags & FLAG_MIXED) != 0);
    }

    @Override
    public boolean isSearchable() {
        return ((flags & FLAG_SEARCHABLE) != 0);
    }

    short indexOfAttribute(String name) {
        // Returns -1 for a name that was never added.
        Object ret = indexByName.get(name);
        if (ret!=null)
            return ((Short)ret).shortValue();
        return -1;
    }

    /**
     * The index must have been added through addAttribute.
     */
    String getAttributeName(short index) {
        return ((AttributeInfo)attributesByIndex.get((int)index)).getName();
    }

    byte getAttributeType(short index) {
        return ((AttributeInfo)attributesByIndex.get((int)index)).getType();
    }

    void addAttribute(short index, byte type, Vue2DEntityDefinitionAttribute att) {
        // A repeated name overwrites both maps but adds a second entry to the list, so
        // getAttributes and attributeCount would count it twice.
        attributeList.addElement(att);
        AttributeInfo inf = new AttributeInfo(att.getName(),type);
        attributesByIndex.put((int)index,inf);
        indexByName.put(att.getName(),new Short(index));
    }

    private class AttributeInfo {
        private String name;
        private byte type;
        AttributeInfo(String s, byte b) {
            name = s;
            type = b;
        }
        String getName() {
            return name;
        }
        byte getType() {
            return type;
        }
    }
}
