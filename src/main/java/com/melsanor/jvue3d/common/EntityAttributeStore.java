package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Holds part attributes (from the model), user overrides, and the name, color and layer index,
 * which are kept in fields rather than in either map.
 */
class EntityAttributeStore implements VueEntityAttributes {
  private final static int DEFAULT_CAPACITY = 8;

  /**
   * A NULL_MARKER value is stored in the user attributes for removed entries.
   * Such an attribute can no longer be set.
   */
  private static final Object NULL_MARKER = new Object();



  /**
   * Only the keys matter here; a key present in this map is predefined and is never looked up in
   * the model root's section scale.
   */
  private static final HashMap KNOWN_ATTRIBUTES = new HashMap();

  static {
KNOWN_ATTRIBUTES.put(ATTRIB_NAME, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_VISIBILITY, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_LAYERINDEX, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_COLOR, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_TRANSPARENCY, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_RENDERMODE, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_MESHRESOLUTION, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_MATERIAL, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_CUSTOM_ATTRIBUTES , Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_MISSING_XREF, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_DENSITY_UNITS, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_DENSITY_VALUE, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_PMI_RENDERABOVEMODEL, Boolean.TRUE);
KNOWN_ATTRIBUTES.put(ATTRIB_DESCRIPTION, Boolean.TRUE);
  }

  private VueEntityNode owner = null;

  private Integer layerIndex = null;
  private Color color = null;
  private String name = null;

  /** INVARIANT: partAttributes always populated with only part attribtues or null */
  private HashMap partAttributes = null;

  /** INVARIANT: userAttributes always populated with only user attribtues or is null
   * BUT if partAttribute value = userAttribute value can be missing, partAttribute
   * is used instead of userAttributes
   */
  private HashMap userAttributes = null;

  private boolean locked = false;

  /**
   * INVARIANT: owner must not be null - error thrown if it is !!!
   */
  EntityAttributeStore(VueEntityNode owner) {
    if (owner == null) {
      Messages.error("Can't create entity attributes object...");
      throw new IllegalArgumentException("Invalid owner entity : null !!!");
    }
    this.owner = owner;
  }
  
  EntityAttributeStore(VueEntityNode owner, EntityAttributeStore instanceAttr) {
	// Shares the source's part attribute map; the user attribute map is copied into a new map.
	this(owner, instanceAttr.partAttributes);  
	this.layerIndex = instanceAttr.layerIndex;
	this.name = instanceAttr.name;       
	this.color = instanceAttr.color;     
	if (instanceAttr.userAttributes != null) {
		if (this.userAttributes == null)
			this.userAttributes = new HashMap(DEFAULT_CAPACITY);    
		this.userAttributes.putAll(instanceAttr.userAttributes);
	}
  }

  EntityAttributeStore(VueEntityNode owner, Map attributes) {
    this(owner);
    initPartAttributes(attributes);
  }

  void initPartAttributes(Map initialAtts) {
    int ia = (initialAtts != null) ? initialAtts.size() : 0;
    if (ia > 0) {
      // A load factor of 1.0 with about half the entry count as capacity; e.g. 10 entries give
      // capacity 5, so the map grows once while filling.
      partAttributes = new HashMap(Math.max(2, ia / 2), 1.0F);
      partAttributes.putAll(initialAtts);
    }
  }

  public void setUserAttribute(Object key, Object value) {
    setAttribute(key, value, true, true);
  }

  public Object getUserAttribute(Object key) {
    Object result;
    if (userAttributes == null)
      result = null;
    else {
      Object val = (key == null) ? null : userAttributes.get(key);
      // A removed entry reads as null, the same as an entry that was never set.
      result = (val == NULL_MARKER) ? null : val;
    }
    return result;
  }
  
  /**
   * Get the part attribute value, applying defaults.
   * @param key Note ATTRIB_LAYERINDEX, ATTRIB_COLOR, ATTRIB_NAME will
   * return a value, but not from the partAttributs store.
   * @return the value or null if no set value.
   */
  public Object getPartAttribute(Object key) {
    return getPartValue(key, true);
  }

  /**
   * Get the part attribute value with or without any use of defaults.
   * @param key Note ATTRIB_LAYERINDEX, ATTRIB_COLOR, ATTRIB_NAME will
   * return a value, but not from the partAttributs store.
   * @param useDefaults if true, visibility defaults to TRUE and attributes that are not
   * predefined are looked up in the model root
   * @return the value or null if no set value or a default is applied.
   */
  private Object getPartValue(Object key, boolean useDefaults) {
    if (key == null)
      return null;

    Object attrVal;

    // These keys are compared by identity, so only the same constant instances match.
    if (key == ATTRIB_LAYERINDEX)
      attrVal = layerIndex;
    else if (key == ATTRIB_COLOR)
      attrVal = color;
    else if (key == ATTRIB_NAME)
      attrVal = name;
    else {
      attrVal = (partAttributes == null) ? null : partAttributes.get(key);

      if (attrVal==null) {
        if (useDefaults && ATTRIB_VISIBILITY == key)
          attrVal = Boolean.TRUE;
        else if (useDefaults && EntityAttributeStore.KNOWN_ATTRIBUTES.get(key) == null) {
          // Keys that are not predefined and have no part value fall back to the model root's
          // section scale for this owner.
          attrVal = getModelRoot().getSectionScale().getAttributeValue(owner, key);
        }
      }
    }
    return attrVal;
  }

  
  public boolean anyValueContains(String kw) {    
	if (kw == null || kw.trim().equals(""))
		return false;
    // Blank or whitespace-only keywords return false without querying the section scale.
    return getModelRoot().getSectionScale().setAttributeValue(owner, kw);	
  }


  /**
   * Get the "effective attribute" value:-
   *   1.) userAttributeValue if non null use else
   *   2.) if SECTION attribute use null else
   *   3.) use partAttributeValue
   * @param key
   * @return the effective attribute value
   */
  public Object getEffectiveAttribute(Object key) {
    Object value = getUserAttribute(key);
    if (value != null) {
    	return value;    
    } else if (key == ATTRIB_SECTION)
      value = null;
    else {
      value = getPartAttribute(key);
    }
    return value;
  }

  void setLayerIndex(Integer layerIndex) {
    this.layerIndex = layerIndex;
  }

  void setName(String name) {
    this.name = name;
  }

  void setColor(Color clr) {
    this.color = clr;
  }

  void removeUserAttribute(Object key) {
    if (userAttributes == null)
      userAttributes = new HashMap(DEFAULT_CAPACITY);
    // Stores the marker instead of removing the entry, so canSetAttribute refuses later sets of
    // this key.
    userAttributes.put(key, NULL_MARKER);
  }

  boolean setAttribute(Object key, Object value, boolean notify, boolean applyToChildren) {
    boolean affectsRender = false, valueChanged = false, canSet = canSetAttribute(key, value);
    
    if (canSet) {
      // Compares against the stored user value only; a NULL_MARKER entry is never reached here
      // because canSetAttribute already refuses it.
      valueChanged = !valuesEqual(value, (userAttributes == null) ? null : userAttributes.get(key));
      if (valueChanged) {
        // Check if attribute has same value as part level value
        if (value!=null && (key == ATTRIB_COLOR || !valuesEqual(value, getPartValue(key, false)))) {
          //Note only remember user attributes that are different from part attributes
          if (userAttributes == null)
            userAttributes = new HashMap(DEFAULT_CAPACITY);
          userAttributes.put(key, value);
        }
        else if (userAttributes!=null) {
          // Make sure the userAttributes does not contain unnecessary key/value pair
          userAttributes.remove(key);
          if (userAttributes.isEmpty()) // Save some memory too
            userAttributes = null;
        }
        // A visibility change changes the parent's bounds, so they are invalidated.
        if (key == ATTRIB_VISIBILITY) {

          VueEntityNode p = (VueEntityNode) owner.getParent();
          if (p != null) {
            p.invalidateParentBounds();
          }
        }
        else if (key == VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY) {
          applyPmiViewVisibility((int[]) value);          
        }
      }
      
      // Children are updated with notify false, so only this entity dispatches an event; they are
      // visited even when this value did not change.
      affectsRender = affectsRendering(key);
  
      // Rendering attributes are propagated down to all children
      if (affectsRender && applyToChildren) {
    	  VueEntity[] kids = owner.getChildren();
    	  if (kids != null) {
    		  for (int i = 0; i < kids.length; i++) {
    			  ((EntityAttributeStore) kids[i].getEntityAttributes()).setAttribute(key, value, false, true);
    		  }
    	  }
      }

      // An entity with children dispatches even without a change to its own value, since
      // descendants may have changed.
      if (notify && (valueChanged || owner.getChildCount()>0)) {
        owner.dispatchEvent(5, key, affectsRender);
      }
    }
    
    return valueChanged;
  }

  void applyPmiViewVisibility(int[] visibilityArray) {
    Vector changedEntities = new Vector();
    applyVisibility(owner, visibilityArray, changedEntities);
    // One notification lists every entity whose visibility changed, and is sent only when there is
    // at least one.
    if (changedEntities.size() > 0) {
      VueEntity[] changed = new VueEntity[changedEntities.size()];
      changedEntities.copyInto(changed);
      getModelRoot().notifyListeners(5, changed, ATTRIB_VISIBILITY);
    }
  }
  
  /**
   * Depth first: children are processed before the container, so a container with no geometry can
   * be hidden when no child stays visible. Returns false only when the array hides this entity.
   */
  private boolean applyVisibility(VueEntity container, int[] visibilityArray, Vector changedEntities) {  
	boolean hasVisibleChildren = false;
	boolean res = true;
	
    if (container.getChildCount() > 0) {
      VueEntity[] children = container.getChildren();
      for (int i = 0; i < children.length; i++) { 
    	  boolean childVisible;
    	  childVisible = applyVisibility(children[i], visibilityArray, changedEntities);
		  hasVisibleChildren = (childVisible || hasVisibleChildren); 
      }  
    }
    
    if (container.getType() == 5 || container.getType() == 6) {
        Boolean value = null;
        if (visibilityArray != null) {
          // An entity of type 6 always maps through subtype 16; out-of-range profile types leave
          // the value null.
          int profileType = Vue3DUtil.entSubTypeToProfileType(container.getType() == 6 ? 16 : container.getSubType());
          if (profileType>=0 && profileType < visibilityArray.length) {
            // 1 shows, 0 hides, any other value keeps the default
            if (visibilityArray[profileType]== 1) {
              value = Boolean.TRUE;
            }
            else if (visibilityArray[profileType]== 0) {
              value = Boolean.FALSE;
              res = false;
            }
          }
        }
        // A null value removes the user override, so the entity falls back to its part visibility.
        if (res && value != Boolean.TRUE && container.getGeometry() == null && container.getChildCount() > 0)
        	value = (hasVisibleChildren) ? null : Boolean.FALSE;

        EntityAttributeStore childStore = (EntityAttributeStore) container.getEntityAttributes();
        if (childStore.setAttribute(ATTRIB_VISIBILITY, value, false, false)) {
          changedEntities.addElement(container);
          ((VueEntityNode) container).invalidateParentBounds();
          ((VueEntityNode) container).refreshHighlightsUp();
        }
      }   

    return res;
  }

  private boolean affectsRendering(Object key) {
    return (key == ATTRIB_VISIBILITY || key == ATTRIB_COLOR ||
            key == ATTRIB_HIGHLIGHT_COLOR || key == ATTRIB_RENDERMODE ||
            key == ATTRIB_TRANSPARENCY || key == ATTRIB_MATERIAL);
  }

  /**
   * 1.) The null key is never set.
   * 2.) No set against a key marked with NULL_MARKER.
   * 3.) A non null render mode is only set if there is no geometry or a surface geometry.
   */
  private boolean canSetAttribute(Object key, Object value) {
    GeometryEntity geom = owner.getGeometry();
    return key != null && // 1.) The NULL key never set
            (userAttributes == null || userAttributes.get(key) != NULL_MARKER) && // (2)
            !(key == ATTRIB_RENDERMODE && geom != null && !(geom instanceof GeomSurface) && value!= null);
  }

  /**
   * Return whether two values are equal or not.
   * @param val1
   * @param val2
   * @return boolean
   */
  private boolean valuesEqual(Object val1, Object val2) {
    if (val1==null && val2==null)
      return true;
    else if (val1 != null)
      return val1.equals(val2);
    else
      return val2.equals(val1);
  }

  void putPartAttribute(Object attributeName, Object attributeValue) {
    if (partAttributes == null)
      partAttributes = new HashMap(2);
    partAttributes.put(attributeName, attributeValue);
  }

  boolean isLocked() {
    return locked;
  }

  void lock() {
    this.locked = true;
  }

  private VueModelBase getModelRoot() {
    VueEntity p = owner;

    // Climbs to the entity with no parent; the cast assumes that root is a VueModelBase.
    for (; p.getParent() != null; p = p.getParent())
      //Continue...
      ;
    return (VueModelBase) p;
  }

static final boolean isPredefinedAttribute(Object key) {
	return (key != null && KNOWN_ATTRIBUTES.get(key) != null);
}
}
