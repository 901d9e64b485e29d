package com.melsanor.jvue3d;

import java.util.Enumeration;

/**
 * Definition of an entity type: the attributes its entities may carry.
 */
public interface VueEntityDefinition {
	/**
	 * The type name as a string, unlike the int codes of VueEntity.getType.
	 */
	public String getType();

	/**
	 * @return an enumeration of VueEntityDefinitionAttribute
	 */
	public Enumeration getAttributes();

	public boolean isAttributeDefined(String attribute);

	public boolean isAbstract();

	public boolean isMixed();

	public boolean isSearchable();

	public String describeDefinition();
}
