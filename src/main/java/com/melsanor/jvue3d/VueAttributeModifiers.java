package com.melsanor.jvue3d;

import java.util.Map;

/**
 * Attribute values that override the values of the geometry of an entity.
 */
public interface VueAttributeModifiers {
	/**
	 * @return the modified value of the attribute at the index, or null
	 */
	public Object get(Object key, int index);

	/**
	 * @return how the attribute is modified, 0 if it is not
	 */
	public int getModifierType(Object key);

	/**
	 * @return the modified values of the attribute, or null
	 */
	public Map getModifierData(Object key);
}
