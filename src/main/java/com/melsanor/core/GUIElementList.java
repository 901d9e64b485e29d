package com.melsanor.core;

/**
 * A field whose value is chosen from a list of choices, or typed when the list is not
 * read-only.
 */
public class GUIElementList extends GUIElement
{
	// uid to support class serialization
	static final long serialVersionUID = -4079323695216030357L;

	/**
	 * Create a list field.
	 *
	 * @param id - String the field ID
	 * @param label - String the label
	 * @param defaultValue - String the initial choice, or null
	 * @param values - String[] the choices
	 * @param readOnly - boolean true when only the choices can be selected
	 */
	public GUIElementList(String id, String label, String defaultValue, String[] values,
		boolean readOnly)
	{
		// Built exactly like GUIElementCombo: a read-only list is not editable, is never hidden
		// and has no children.
		super(id, label, defaultValue, values, null, !readOnly, true, false);
	}
}
