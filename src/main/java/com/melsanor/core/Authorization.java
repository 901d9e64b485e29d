package com.melsanor.core;

import java.io.Serializable;

/**
 * Credentials for a document source: a list of entries (for example user name and password, or
 * a hashed password) and an optional cookie.
 */
public class Authorization implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -8907186339906318643L;

	/**
	 * The cookie, or null.
	 */
	protected String m_cookie;

	/**
	 * The entries, or null.
	 */
	private final Property[] m_entries;

	/**
	 * Create an empty authorization.
	 */
	public Authorization()
	{
		this(null, null);
	}

	/**
	 * Create an authorization without cookie.
	 *
	 * @param entries - Property[] the entries
	 */
	public Authorization(Property[] entries)
	{
		this(null, entries);
	}

	/**
	 * Create an authorization. The array is kept, not copied.
	 *
	 * @param cookie - String the cookie
	 * @param entries - Property[] the entries
	 */
	public Authorization(String cookie, Property[] entries)
	{
		m_cookie = cookie;
		m_entries = entries;
	}

	public String getCookie()
	{
		return m_cookie;
	}

	/**
	 * Return the entries.
	 *
	 * @return Property[] - the entries or null
	 */
	public Property[] getEntries()
	{
		return m_entries;
	}

	/**
	 * Return the number of entries.
	 *
	 * @return int - the number of entries, 0 when there are none
	 */
	public int getEntryCount()
	{
		// With no entries the count is 0; call this method before getEntry.
		return (m_entries == null) ? 0 : m_entries.length;
	}

	/**
	 * Return an entry.
	 *
	 * @param index - int the index of the entry
	 * @return Property - the entry
	 */
	public Property getEntry(int index)
	{
		// Throws NullPointerException when there are no entries, and
		// ArrayIndexOutOfBoundsException for an index outside 0 to count - 1.
		return m_entries[index];
	}
}
