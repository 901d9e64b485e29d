/*
 * Reads attribute modifier blocks from a ConvertedInputStream and keeps them by attribute key for
 * later lookup through the VueAttributeModifiers methods. readModifiers reads each block's type
 * code, turns it into a key, and lets a ModifierEntry read that block's entries. Only color
 * modifiers keep values, so other blocks are read past and then dropped. Lookups on an absent key
 * return null, or 2 for the modifier type.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class AttributeModifierMap implements VueAttributeModifiers {
    /**
     * Maps an attribute key to its ModifierEntry and holds only entries that read at least one
     * value.
     */
    private Map modifiers;

    public AttributeModifierMap() {
        modifiers = new HashMap(11);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(Object key, int def) {
        ModifierEntry entry = (ModifierEntry) modifiers.get(key);
        return entry != null ? entry.getValue(def) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getModifierType(Object key) {
        ModifierEntry entry = (ModifierEntry) modifiers.get(key);
        // An absent key reports modifier type 2 rather than an entry's initial 0.
        return entry != null ? entry.getModifierType2() : 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map getModifierData(Object key) {
        ModifierEntry entry = (ModifierEntry) modifiers.get(key);
        return entry != null ? entry.getModifierData2() : null;
    }

    /**
     * Reads modCount blocks back to back, so each block must be consumed fully for the next type
     * int to line up. Always returns true, and read errors surface as IOException.
     */
    public boolean readModifiers(ConvertedInputStream stream, int modCount) throws IOException {
        for (int i = 0; i < modCount; i++) {
            int type = stream.readInt();
            Object key = toAttributeKey(type);
            ModifierEntry entry = new ModifierEntry(key);
            entry.readEntries(stream);

            // Skipping empty entries keeps unsupported types out of the map, because their values
            // stay empty. A repeated key replaces the earlier entry.
            if (entry.values.size() > 0) {
                modifiers.put(key, entry);
            }
        }
        return true;
    }

    /**
     * Only type code 2 maps to a key, and every other code gives null.
     */
    private Object toAttributeKey(int type) {
        Object key;
        switch (type) {
        case 2:
            key = GeometryEntity.COLOR_ATTRIBUTE;
            break;
        default:
            key = null;
        }

        return key;
    }

    private class ModifierEntry {
        private Object type;
        private int modifierType;
        private Map values;

        ModifierEntry(Object attributeId) {
            type = null;
            modifierType = 0;
            values = new HashMap(11);

            if (attributeId != GeometryEntity.COLOR_ATTRIBUTE) {
                Messages.debugMsg("Attribute modifiers of type " + attributeId + " not supported.");
            }
            type = attributeId;
        }

        public Object getValue(int key) {
            // Values are stored under boxed entry types, so the int key is boxed to match.
            return values.get(new Integer(key));
        }

        public Object getType() {
            return type;
        }

        public int getModifierType2() {
            return modifierType;
        }

        public Map getModifierData2() {
            // Builds a new one-entry map on each call, keyed by the boxed modifierType, whose
            // value is this entry's own values map.
            Map data = null;
            Map valuesKludge = null;
            valuesKludge = new HashMap(11);
            valuesKludge.put(new Integer(modifierType), values);
            data = valuesKludge;
            return data;
        }

        /**
         * Layout: a modifier type int, an entry count int, then for each entry an entry type int,
         * a byte length int and the payload.
         */
        public boolean readEntries(ConvertedInputStream stream) throws IOException {
            modifierType = stream.readInt();
            int modCnt = stream.readInt();

            for (int i = 0; i < modCnt; i++) {
                int entryType = stream.readInt();
                int length = stream.readInt();

                if (type == GeometryEntity.COLOR_ATTRIBUTE) {
                    // A color payload is one byte followed by an int color, which Util.winToJRGB
                    // converts before it is stored under the entry type.
                    stream.readByte();
                    int rgb = Util.winToJRGB(stream.readInt());
                    Integer color = new Integer(rgb);
                    values.put(new Integer(entryType), color);
                } else {
                    // skip unknown attribute types
                    Messages.debugMsg("Skipping attribute of type " + type + ", byte length = " + length);
                    stream.skipBytes(length);
                }
            }

            return true;
        }
    }
}
