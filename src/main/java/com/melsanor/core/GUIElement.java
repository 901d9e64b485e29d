package com.melsanor.core;

/**
 * A field of a form a document source asks the user to fill in (credentials, markup properties,
 * search criteria). It is a Property, so it travels in property trees: the property name is the
 * field ID, and for a list of choices the property values are the choices. The children can
 * describe how the value is protected (for example its hash type).
 */
public abstract class GUIElement extends Property
{
	// uid to support class serialization
	static final long serialVersionUID = -8194649073450853620L;

	/**
	 * The label shown for the field.
	 */
	private final String m_label;

	/**
	 * The initial value, or null.
	 */
	private final String m_defaultValue;

	/**
	 * Whether the user can type a value.
	 */
	private final boolean m_editable;

	/**
	 * Whether the value is chosen from a list.
	 */
	private final boolean m_multiValued;

	/**
	 * Whether the typed value is hidden, as for a password.
	 */
	private final boolean m_hidden;

	/**
	 * Whether the value is hashed or encrypted before it is sent.
	 */
	protected boolean m_encrypted = false;

	/**
	 * Data for the protection of the value: the Base64 public key to encrypt it with, or null
	 * to hash it.
	 */
	protected String m_internalData = null;

	/**
	 * Create a field.
	 *
	 * @param id - String the field ID
	 * @param label - String the label
	 * @param defaultValue - String the initial value
	 * @param values - String[] the choices, or the initial value
	 * @param children - Property[] the child properties
	 * @param editable - boolean whether the user can type a value
	 * @param multiValued - boolean whether the value is chosen from a list
	 * @param hidden - boolean whether the typed value is hidden
	 */
	protected GUIElement(String id, String label, String defaultValue, String[] values,
		Property[] children, boolean editable, boolean multiValued, boolean hidden)
	{
		// The field ID becomes the property name. The values are the choices of a list, or the
		// single initial value of a text field.
		super(id, values, children);
		// These settings are final. Only the encryption flag and internal data can change after
		// creation, and only a subclass can change them.
		m_label = label;
		m_defaultValue = defaultValue;
		m_editable = editable;
		m_multiValued = multiValued;
		m_hidden = hidden;
	}

	/**
	 * Return the field ID, that is the property name.
	 *
	 * @return String - the ID
	 */
	public String getID()
	{
		// The ID has no storage of its own, so getID and getName always agree.
		return getName();
	}

	public String getLabel()
	{
		return m_label;
	}

	/**
	 * For a text field this is also the only property value. For a list it is the initial choice
	 * among the values.
	 */
	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	public boolean isEditable()
	{
		return m_editable;
	}

	public boolean isMultiValued()
	{
		return m_multiValued;
	}

	public boolean isHidden()
	{
		return m_hidden;
	}

	/**
	 * Starts false and stays false unless a subclass sets it.
	 */
	public boolean isEncrypted()
	{
		return m_encrypted;
	}

	public String getInternalData()
	{
		return m_internalData;
	}
}
