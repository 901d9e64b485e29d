package com.melsanor.core;

import java.io.Serializable;

/**
 * Describes a document management system (DMS): the URL of its connector, a display name, the
 * arguments passed with every request and the seed URL of the document the client was started
 * with.
 */
public class DMSInfo implements DMSContext, Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 5994472838274535194L;

	/**
	 * URL of the DMS connector.
	 */
	private String m_url;

	/**
	 * Display name of the DMS, or null.
	 */
	private String m_name;

	/**
	 * Arguments passed to the DMS with every request, or null.
	 */
	private Property[] m_dmsArguments;

	/**
	 * The seed URL, or null.
	 */
	private String m_seedUrl;

	/**
	 * Create a DMS description with only a connector URL.
	 *
	 * @param url - String the URL of the DMS connector
	 */
	public DMSInfo(String url)
	{
		// A description made this way has no name, arguments or seed URL, so toString shows them
		// as null.
		this(url, null, null, null);
	}

	/**
	 * Create a DMS description.
	 *
	 * @param url - String the URL of the DMS connector
	 * @param name - String the display name
	 * @param dmsArguments - Property[] the arguments passed with every request
	 * @param seedUrl - String the seed URL
	 */
	public DMSInfo(String url, String name, Property[] dmsArguments, String seedUrl)
	{
		m_url = url;
		m_name = name;
		// The arguments array is kept, not copied; later changes to it show through
		// getDMSArguments.
		m_dmsArguments = dmsArguments;
		m_seedUrl = seedUrl;
	}

	/**
	 * Return the URL of the DMS connector.
	 *
	 * @return String - the URL
	 */
	public String getUrl()
	{
		return m_url;
	}

	/**
	 * Set the URL of the DMS connector.
	 *
	 * @param url - String the URL
	 */
	public void setUrl(String url)
	{
		// Setting the URL to null makes isDMS return false, and with it DocID.isDMS for every
		// document sharing this description.
		m_url = url;
	}

	/**
	 * Return the display name.
	 *
	 * @return String - the name or null
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Return the arguments passed with every request. The array is not copied.
	 *
	 * @return Property[] - the arguments or null
	 */
	public Property[] getDMSArguments()
	{
		return m_dmsArguments;
	}

	/**
	 * Set the arguments passed with every request. The array is kept, not copied.
	 *
	 * @param dmsArguments - Property[] the arguments
	 */
	public void setDMSArguments(Property[] dmsArguments)
	{
		m_dmsArguments = dmsArguments;
	}

	/**
	 * Return the seed URL.
	 *
	 * @return String - the seed URL or null
	 */
	public String getSeedUrl()
	{
		return m_seedUrl;
	}

	/**
	 * A DMS description belongs to a DMS when it has a connector URL.
	 */
	public boolean isDMS()
	{
		// Name, arguments and seed do not count; DocID.parseDocID can build a description that has
		// them but no URL.
		return m_url != null;
	}

	public String toString()
	{
		// The arguments are left out of the text.
		return "DMSInfo url=" + m_url + " name=" + m_name + " seed=" + m_seedUrl;
	}
}
