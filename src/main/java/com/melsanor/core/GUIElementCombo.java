package com.melsanor.core;

/**
 * A field whose value is chosen from a drop-down list of choices, or typed when the list is not
 * read-only.
 */
public class GUIElementCombo extends GUIElement
{
	// uid to support class serialization
	static final long serialVersionUID = -4455526000137553548L;

	/**
	 * Create a drop-down field.
	 *
	 * @param id - String the field ID
	 * @param label - String the label
	 * @param defaultValue - String the initial choice, or null
	 * @param values - String[] the choices
	 * @param readOnly - boolean true when only the choices can be selected
	 */
	public GUIElementCombo(String id, String label, String defaultValue, String[] values,
		boolean readOnly)
	{
		// A read-only combo is not editable, so the user can only pick one of the values. A combo
		// is never hidden and has no child properties.
		super(id, label, defaultValue, values, null, !readOnly, true, false);
	}
}
