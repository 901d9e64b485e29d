package com.melsanor.jvue3d;

/**
 * The attributes of an entity. Part attributes come with the model, user attributes are set on
 * the client and take precedence. The predefined keys below are compared by identity.
 */
public interface VueEntityAttributes {
	/**
	 * Keys are compared by identity, so pass these constants. An equal string built elsewhere does
	 * not match.
	 */
	public static final Object ATTRIB_NAME = "Name";
	public static final Object ATTRIB_DESCRIPTION = "Description";
	/**
	 * Read as a part attribute by MapNativeAndPersistentIDs. When it parses as an integer after
	 * trimming, that number is the persistent ID.
	 */
	public static final Object ATTRIB_IDENTIFIER = "Identifier";
	/**
	 * Only Boolean.FALSE hides an entity in Vue3DUtil.isVisible.
	 */
	public static final Object ATTRIB_VISIBILITY = "Visibility";
	public static final Object ATTRIB_LAYERINDEX = "Layer Index";
	public static final Object ATTRIB_COLOR = "Color";
	public static final Object ATTRIB_HIGHLIGHT_COLOR = "Highlight Color";
	public static final Object ATTRIB_BBOX_COLOR = "Bounding Box Color";
	public static final Object ATTRIB_TRANSPARENCY = "Transparency";
	/**
	 * An Integer is expected. Vue3DUtil.getRenderMode falls back to shaded (1).
	 */
	public static final Object ATTRIB_RENDERMODE = "Render Mode";
	public static final Object ATTRIB_MESHRESOLUTION = "Mesh Resolution";
	public static final Object ATTRIB_MATERIAL = "Material";
	public static final Object ATTRIB_DENSITY = "Density";
	public static final Object ATTRIB_DENSITY_VALUE = "Density Value";
	public static final Object ATTRIB_DENSITY_UNITS = "Density Units";
	public static final Object ATTRIB_CUSTOM_ATTRIBUTES = "Custom Attributes";
	public static final Object ATTRIB_MISSING_XREF = "Missing XRef";
	public static final Object ATTRIB_FILE_PROPERTIES = "File Properties";
	public static final Object ATTRIB_PMI_RENDERABOVEMODEL = "PMI Render Above Model";
	/**
	 * Only Boolean.TRUE marks a configuration in Vue3DUtil.isConfiguration.
	 */
	public static final Object ATTRIB_PMI_CONFIGURATION = "PMI Configuration";
	public static final Object ATTRIB_SECTION = "Section";
	public static final Object ATTRIB_COMPARE_STATE = "Compare State";
	public static final Object ATTRIB_IMPORTED_MODELS = "Imported Models";
	public static final Object ATTRIB_HYPERLINK = "Hyperlink";
	public static final Object ATTRIB_GEOMETRY_ID = "Geometry ID";

	/**
	 * Sets a user attribute; a null value removes the user value.
	 */
	public void setUserAttribute(Object key, Object value);

	/**
	 * @return the user value of the attribute, or null
	 */
	public Object getUserAttribute(Object key);

	/**
	 * @return the part value of the attribute with defaults applied, or null
	 */
	public Object getPartAttribute(Object key);

	/**
	 * @return the user value if set, otherwise the part value (never the part value of
	 *         ATTRIB_SECTION)
	 */
	public Object getEffectiveAttribute(Object key);

	/**
	 * @return true if any attribute value of the entity contains the keyword
	 */
	public boolean anyValueContains(String keyword);
}
