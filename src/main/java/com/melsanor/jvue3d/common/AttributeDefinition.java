/*
 * Describes one attribute of an entity definition: its name, display name, type code and a bit set
 * of flags that the is/has accessors read. Beyond that fixed data it tracks usage for
 * EntityDefinitionImpl, which merges, marks and prunes definitions. That usage is an active flag
 * plus a list of type indices, and isUsed reports whether either one still holds the attribute.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntityDefinitionAttribute;

public class AttributeDefinition implements VueEntityDefinitionAttribute {
  /**
   * Bit masks tested against flags; for example, flags 0x06 makes isDisplayable and isSearchable
   * true and isPublic false.
   */
  static final short PUBLIC_FLAG = 0x01;
  static final short DISPLAYABLE_FLAG = 0x02;
  static final short SEARCHABLE_FLAG = 0x04;
  static final short BOM_FLAG = 0x08;
  static final short SUFFIX_FLAG = 0x10;
  
  private String name;
  private String displayName;
  private byte type;
  private short flags;
  private String suffix;
  private boolean active = true;
  /**
   * Null means no type index; the array grows or shrinks by exactly one element on each add or
   * remove rather than keeping spare room.
   */
  private int[] typeIndices = null;

  public AttributeDefinition(String name, byte type, short flags) {
    // The name doubles as the display name.
    this(name, name, type, flags);
  }

  public AttributeDefinition(String name, String displayName, byte type, short flags) {
    this.name        = name;
    this.displayName = displayName;
    this.type        = type;
    this.flags       = flags;
  }
  
  void setSuffix(String suffix) {
    this.suffix = suffix;
  }
  
  public String getName() {
    return name;
  }
  
  public String getDisplayName() {
    return displayName;
  }
  
  public String getEffectiveDisplayName() {
    // Falls back to the internal name when the display name is null or empty, so callers get
    // something to show unless the name itself is null.
    if(displayName == null || displayName.length() == 0)
      return name;
    return displayName;
    
  }
  
  public byte getType() {
    return type;
  }
  
  public boolean isPublic() {
    return (flags & PUBLIC_FLAG) != 0;
  }
  
  public boolean isDisplayable() {
    return (flags & DISPLAYABLE_FLAG) != 0;
  }
  
  public boolean isSearchable() {
    return (flags & SEARCHABLE_FLAG) != 0;
  }
  
  public boolean isBom() {
    return (flags & BOM_FLAG) != 0;
  }

  public boolean hasSuffix() {
    return (flags & SUFFIX_FLAG) != 0;
  }
  
  public String getSuffix() {
    return suffix;
  }

  /**
   * True only for the seven type codes listed below; every other code, including unknown ones,
   * counts as non-physical.
   */
  public boolean isPhysical() {
    boolean result;
    // Attribute types holding physical measurements
    switch(getType()) {
      case 68:
      case 69:
      case 70:
      case 75:
      case 80:
      case 83:
      case 85:
        result = true;
        break;
      default:
        result = false;
    }
    return result;
  }

  void setActive(boolean val) {
    active = val;
  }

  boolean isActive() {
    return active;
  }
  
  void addTypeIndex(int typeIndex) {
    // Duplicates are allowed: adding the same index twice stores it twice, and removeTypeIndex
    // then takes out only one copy.
    if (typeIndices == null)
      typeIndices = new int[] { typeIndex };
    else {
      int[] ti = new int[typeIndices.length + 1];
      
      System.arraycopy(typeIndices, 0, ti, 0, typeIndices.length);
      ti[ti.length - 1] = typeIndex;
      typeIndices = ti;
    }
  }
  
  void removeTypeIndex(int typeIndex) {
    if (typeIndices == null)
      return;
    // Dropping the last entry resets the field to null rather than to an empty array, which is
    // what isUsed tests.
    if (typeIndices.length == 1 &&
        typeIndices[0] == typeIndex)
      typeIndices = null;
    else {
      int i;
      
      for (i = 0; i < typeIndices.length; i++)
        if (typeIndices[i] == typeIndex)
          break;
      // An index that is not in the list leaves the array untouched; otherwise only the first
      // match is skipped while copying, e.g. [3,7,3] minus 3 gives [7,3].
      if (i < typeIndices.length) {
        int ti[] = new int[typeIndices.length - 1];
        
        for (int j = 0, x = 0; j < typeIndices.length; j++)
          if (j != i)
            ti[x++] = typeIndices[j];
        typeIndices = ti;
      }
    }
  }
  
  boolean isUsed() {
    // An attribute stays in use while it is active or while any type index refers to it;
    // pruneAttributes removes it once both are gone.
    return active || typeIndices != null;
  }

  public boolean isPredefined() {
	  // Looks the name up in the fixed table of keys that EntityAttributeStore treats as built-in
	  // attributes.
	  return EntityAttributeStore.isPredefinedAttribute(getName());
  }
  
  
  public String toString() {
	  return "Definition Attribute name="+getName()+" public="+isPublic()+" disp="+isDisplayable()+" search="+isSearchable();
  }
  
  public String describeAttribute() {
	  return "AttDef name = "+this.name+
	          " displayname = "+this.displayName+
	          " type = "+this.type+
	          " attribute flag = "+this.flags+
	          " suffix = "+this.suffix;
  }
}
