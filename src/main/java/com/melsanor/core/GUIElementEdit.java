package com.melsanor.core;

/**
 * A text field. A hidden field (a password) can be marked encrypted: its value is then hashed,
 * or encrypted with the public key given as internal data, before it is sent.
 */
public class GUIElementEdit extends GUIElement
{
	// uid to support class serialization
	static final long serialVersionUID = 4558043255348950058L;

	/**
	 * Create a text field.
	 *
	 * @param id - String the field ID
	 * @param label - String the label
	 * @param defaultValue - String the initial value, or null
	 * @param hidden - boolean whether the typed value is hidden
	 */
	public GUIElementEdit(String id, String label, String defaultValue, boolean hidden)
	{
		// No children here. Use the other constructor to attach, for example, the hash type of a
		// password.
		this(id, label, defaultValue, hidden, null);
	}

	/**
	 * Create a text field with child properties, such as the hash type of a password.
	 *
	 * @param id - String the field ID
	 * @param label - String the label
	 * @param defaultValue - String the initial value, or null
	 * @param hidden - boolean whether the typed value is hidden
	 * @param children - Property[] the child properties
	 */
	public GUIElementEdit(String id, String label, String defaultValue, boolean hidden,
		Property[] children)
	{
		// The default value doubles as the only property value; a null default gives a one-element
		// array holding null. A text field is always editable and never multi-valued.
		super(id, label, defaultValue, new String[] { defaultValue }, children, true, false, hidden);
	}

	public void setEncrypted(boolean encrypted)
	{
		// The flag alone does not pick the method. The internal data decides between hashing and
		// encryption.
		m_encrypted = encrypted;
	}

	/**
	 * Set the Base64 public key the value is encrypted with; null to hash it instead.
	 *
	 * @param internalData - String the key
	 */
	public void setInternalData(String internalData)
	{
		m_internalData = internalData;
	}
}
