package com.melsanor.core;

/**
 * A text shown to the user in a form, with no value to fill in.
 */
public class GUIElementStatic extends GUIElement
{
	// uid to support class serialization
	static final long serialVersionUID = -5008852474576497313L;

	/**
	 * Create a text.
	 *
	 * @param text - String the text shown
	 */
	public GUIElementStatic(String text)
	{
		// No ID and no values, since there is nothing to fill in. The text is shown through the
		// label.
		super(null, text, null, null, null, false, false, false);
	}
}
