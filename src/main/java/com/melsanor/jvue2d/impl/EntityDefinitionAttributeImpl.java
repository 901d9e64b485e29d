/*
 * Describes one attribute of an entity definition: its name, an optional suffix and a short of bit
 * flags, where each is* method tests a single bit.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;

public class EntityDefinitionAttributeImpl implements Vue2DEntityDefinitionAttribute {

    private static final short FLAG_PUBLIC = 1;
    private static final short FLAG_DISPLAYABLE = 2;
    private static final short FLAG_SEARCHABLE = (1<<2);
    private static final short FLAG_BROWSE_TIP = (1<<3);
    private static final short FLAG_BOM = (1<<4);
    private static final short FLAG_SUFFIX = (1<<5);

    private String name;
    /**
     * Bits 1, 2, 4, 8, 16 and 32 mean public, displayable, searchable, browse tip, BOM and suffix;
     * flags 19 (1+2+16) give a public, displayable BOM attribute.
     */
    private short flags;
    private String suffix;

    public EntityDefinitionAttributeImpl(String attrName, short flags) {
        name = attrName;
        this.flags =flags;
    }

    void setSuffix( String s ) {
        suffix = s;
    }
    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPublic() {
        return ((flags & FLAG_PUBLIC) != 0);
    }

    @Override
    public boolean isDisplayable() {
        return ((flags & FLAG_DISPLAYABLE) != 0);
    }

    @Override
    public boolean isSearchable() {
        return ((flags & FLAG_SEARCHABLE) != 0);
    }

    @Override
    public boolean isForBrowseTip() {
        return ((flags & FLAG_BROWSE_TIP) != 0);
    }
    @Override
    public boolean isBom() {
        return ((flags & FLAG_BOM) != 0);
    }
    
    /**
     * Reads only the flag bit, whether or not setSuffix has been called, so getSuffix can still be
     * null when this is true.
     */
    @Override
    public boolean hasSuffix() {
        return((flags & FLAG_SUFFIX) != 0 );
    }
    
    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        return "Definition Attribute name=" + getName() + " public=" + isPublic() + " disp=" +
                isDisplayable() + " search=" + isSearchable() + " bom=" + isBom() + " browsetip=" + isForBrowseTip();

    }
}
