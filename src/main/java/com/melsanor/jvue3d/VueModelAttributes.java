/*
 * Declares the keys of attributes held on the model root. Each key is a string literal typed as
 * Object; Java interns literals, so a literal with the same text anywhere is the very same
 * reference, while a string built at runtime, for example by concatenation, is a separate object
 * and fails an identity comparison.
 */
package com.melsanor.jvue3d;

/**
 * Keys of the attributes that are set on the model (the root entity) only. They are compared by
 * identity.
 */
public interface VueModelAttributes {
	public static final Object ATTRIB_LIGHT = "Light";
	public static final Object ATTRIB_SHOW_AXES = "Show Axes";
	public static final Object ATTRIB_BACK_FACE_CULL = "Back Face Culling";
	public static final Object ATTRIB_LINE_STYLE = "Line Style";
	public static final Object ATTRIB_DYNAMIC_DISPLAY_MODE = "Dynamic Display Mode";
	public static final Object ATTRIB_SMOOTH_SHADING = "Smooth Shading";
	public static final Object ATTRIB_MOUSE_ACTION_ACTIVATED = "Mouse Action Activated";
	public static final Object ATTRIB_BACKGROUND_COLOR = "Background Color";
	public static final Object ATTRIB_FOREGROUND_COLOR = "Foreground Color";
	public static final Object ATTRIB_GLOBAL_COLORS = "Global Colors";
	public static final Object ATTRIB_SECTION_PLANE = "Section Plane";
	public static final Object ATTRIB_SECTION_EDGE_COLOR = "Section Edge Color";
	public static final Object ATTRIB_SECTION_FILL_COLOR = "Section Fill Color";
	public static final Object ATTRIB_SECTION_FILL_HATCH_COLOR = "Section Fill Hatch Color";
	/**
	 * Unlike its neighbours this key has no ATTRIB_ prefix, yet it is used the same way; any new
	 * key needs text no other key uses, since equal literals share one object.
	 */
	public static final Object PMI_TEXT_RENDER_STYLE = "PMI Text Render Style";
	public static final Object ATTRIB_PMI_TREE_VISIBILITY = "PMI Tree Visibility";
	public static final Object ATTRIB_PMI_VIEW_VISIBILITY = "PMI View Visibility";
	public static final Object ATTRIB_COMPARE_MODEL = "Compare Model";
	public static final Object ATTRIB_MESH_LOGIC = "Mesh Logic";
	public static final Object ATTRIB_SHEET_LOGIC = "Sheet Logic";
}
