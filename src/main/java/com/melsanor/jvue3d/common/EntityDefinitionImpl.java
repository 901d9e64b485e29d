/*
 * Holds one entity type definition: a type name, fixed flags and an ordered list of attribute
 * definitions. Definitions of the same type from several sources are combined with
 * mergeDefinition, which tags each attribute with the type index it came from. markAttributes and
 * pruneAttributes later withdraw a type index and drop attributes that are neither active nor
 * referenced by any remaining index. The merge marker is only stored and read back here.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

class EntityDefinitionImpl implements VueEntityDefinition {
  /**
   * Bit masks for flags; for example, 0x05 makes isAbstract and isSearchable true and isMixed
   * false.
   */
  static final byte ABSTRACT_FLAG = 0x01;
  static final byte MIXED_FLAG = 0x02;
  static final byte SEARCHABLE_FLAG = 0x04;
  
  private final Vector attributeList = new Vector();
  private final String typeName;
  private final byte flags;
  
  /**
   * Stays at -1 until a caller sets it.
   */
  private int mergeMarker = -1;
  
  EntityDefinitionImpl(String type, byte flags) {
    this.typeName = type;
    this.flags = flags;
  }
  
  public String getType() {
    return typeName;
  }

void setMergeMarker(int mergeMarker) {
    this.mergeMarker = mergeMarker;	
}

int getMergeMarker() {
    return mergeMarker;	
}

  
  /**
   * Return the attribute definitions of this entity definition.
   */
  public Enumeration getAttributes() {
    // The enumeration walks the live Vector, so adding or removing attributes during iteration
    // affects it.
    return attributeList.elements();
  }
  
  public boolean isAttributeDefined(String attribute) {
    return findAttribute(attribute) != null;
  }
  
  AttributeDefinition findAttribute(String attribute) {
    AttributeDefinition attr = null;
    
    // A null name finds nothing; otherwise a linear scan returns the first attribute whose name
    // matches exactly.
    if (attribute != null) {
      Enumeration eaList = getAttributes();
      
      while (eaList.hasMoreElements()) {
        AttributeDefinition ea = (AttributeDefinition) eaList.nextElement();
        
        if (attribute.equals(ea.getName())) {
          attr = ea;
          break;
        }
      }
    }
    return attr;
  }
  
  public boolean isAbstract() {
    return (flags & ABSTRACT_FLAG) != 0;
  }
  
  public boolean isMixed() {
    return (flags & MIXED_FLAG) != 0;
  }

  public boolean isSearchable() {
    return (flags & SEARCHABLE_FLAG) != 0;
  }

  void addAttribute(AttributeDefinition attr) {
    attributeList.addElement(attr);
  }
  
  /**
   * The category and index arguments are ignored; the attribute is appended just as addAttribute
   * does.
   */
  void addAttributeDefinition(short category, byte index, VueEntityDefinitionAttribute attribute) {    
    // Add a new VUE 3D attribute definition.
    attributeList.addElement(attribute);
  }
  

  boolean mergeDefinition(EntityDefinitionImpl def, int typeIndex) {
    boolean result;
    
    // Merging needs the same type name and identical flags; otherwise an error is logged and
    // nothing changes.
    if (typeName.equals(def.typeName) && flags == def.flags) {
      result = true;
      Enumeration eaList = def.getAttributes();
      while (eaList.hasMoreElements()) {
        AttributeDefinition ea = (AttributeDefinition) eaList.nextElement();
        AttributeDefinition entry = findAttribute(ea.getName());

        if (entry != null) {
          // An attribute that both definitions share just gains the new type index.
          entry.addTypeIndex(typeIndex);
        } else {
          // An attribute that only the other definition has is added as the same object, inactive
          // and tagged with this type index, so it survives only while that index remains.
          ea.setActive(false);
          ea.addTypeIndex(typeIndex);
          addAttribute(ea);
        }
      }
    } else {
      Messages.error("Can not merge two different entity definition types");
      result = false;
    }
    return result;
  }
  
  void markAttributes(int typeIndex) {
    // Index 0 is skipped; otherwise every attribute is made inactive and tagged, so a later
    // pruneAttributes with the same index removes those that no other index holds.
    if (typeIndex != 0) {
      Enumeration eaList = getAttributes();
      
      while (eaList.hasMoreElements()) {
        AttributeDefinition ed = (AttributeDefinition) eaList.nextElement();
        ed.setActive(false);
        ed.addTypeIndex(typeIndex);
      }
    }
  }
  
  void pruneAttributes(int typeIndex) {
    // Walks backwards so that removing an element does not shift the positions still to be
    // visited.
    for (int i = attributeList.size() - 1; i >= 0; i--) {
      AttributeDefinition ed = (AttributeDefinition) attributeList.get(i);
      
      ed.removeTypeIndex(typeIndex);
      if (!ed.isUsed())
        attributeList.remove(i);
    }
  }
  
  public String describeDefinition() {	  
	  StringBuffer sb = new StringBuffer();
	  sb.append(typeName);
	  sb.append("\n");
	  for (int i = 0; i < this.attributeList.size(); i++) {
		  sb.append("\t");
		  sb.append(((AttributeDefinition)this.attributeList.get(i)).describeAttribute());
		  sb.append("\n");
	  }
	  return sb.toString();
  }
  
}
