package com.melsanor.jvue3d;

/**
 * Definition of one attribute of an entity type.
 */
public interface VueEntityDefinitionAttribute {
	public String getName();

	/**
	 * May be missing; getEffectiveDisplayName falls back to the name.
	 */
	public String getDisplayName();

	/**
	 * @return the display name, or the name when there is none
	 */
	public String getEffectiveDisplayName();

	/**
	 * @return the type code of the attribute value
	 */
	public byte getType();

	public boolean isPublic();

	public boolean isDisplayable();

	public boolean isSearchable();

	public boolean isBom();

	/**
	 * Tells whether there is a suffix to read with getSuffix.
	 */
	public boolean hasSuffix();

	public String getSuffix();

	/**
	 * @return true if the value is a physical measurement
	 */
	public boolean isPhysical();

	/**
	 * @return true for the attributes the viewer itself defines
	 */
	public boolean isPredefined();

	public String describeAttribute();
}
