package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies a collaboration session. The numeric value is given by the server; a session held
 * in a document management system (DMS) also carries the DMS session ID, the DMS it lives in and
 * the opaque session data the DMS passes along. Equality and hash code depend only on the
 * numeric value.
 */
public class CollaborationSessionID implements DMSContext, Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -3692030070762553288L;

	/**
	 * The numeric session value given by the server.
	 */
	private long m_sessionID;

	/**
	 * The session ID used by the DMS, or null.
	 */
	private String m_dmsSessionID = null;

	/**
	 * The session data of the DMS, or null.
	 */
	private String m_sessionData = null;

	/**
	 * The DMS that holds the session, or null.
	 */
	private DMSInfo m_dmsInfo = null;

	/**
	 * Create a session identifier whose numeric value is not known yet.
	 */
	public CollaborationSessionID()
	{
		// 0 stands for a value not known yet. Equality depends on the value, so all such IDs equal
		// each other until setSessionID is called.
		this(0L);
	}

	/**
	 * Create a session identifier.
	 *
	 * @param sessionID - long the numeric session value
	 */
	public CollaborationSessionID(long sessionID)
	{
		m_sessionID = sessionID;
	}

	/**
	 * Return the numeric session value.
	 *
	 * @return long - the session value
	 */
	public long getSessionID()
	{
		return m_sessionID;
	}

	/**
	 * Set the numeric session value.
	 *
	 * @param sessionID - long the session value
	 */
	public void setSessionID(long sessionID)
	{
		// Changing the value changes equals and hashCode. An ID must not be changed while it is a
		// key of a hash map or set.
		m_sessionID = sessionID;
	}

	/**
	 * Return the session ID used by the DMS.
	 *
	 * @return String - the DMS session ID or null
	 */
	public String getDMSSessionID()
	{
		return m_dmsSessionID;
	}

	/**
	 * Set the session ID used by the DMS.
	 *
	 * @param dmsSessionID - String the DMS session ID
	 */
	public void setDMSSessionID(String dmsSessionID)
	{
		m_dmsSessionID = dmsSessionID;
	}

	/**
	 * Return the session data of the DMS.
	 *
	 * @return String - the session data or null
	 */
	public String getSessionData()
	{
		return m_sessionData;
	}

	/**
	 * Set the session data of the DMS.
	 *
	 * @param sessionData - String the session data
	 */
	public void setSessionData(String sessionData)
	{
		m_sessionData = sessionData;
	}

	/**
	 * Return the DMS that holds the session.
	 *
	 * @return DMSInfo - the DMS or null
	 */
	public DMSInfo getDMSInfo()
	{
		return m_dmsInfo;
	}

	/**
	 * Set the DMS that holds the session.
	 *
	 * @param dmsInfo - DMSInfo the DMS
	 */
	public void setDMSInfo(DMSInfo dmsInfo)
	{
		m_dmsInfo = dmsInfo;
	}

	/**
	 * A session is a DMS session when it has a DMS session ID or a DMS.
	 */
	public boolean isDMS()
	{
		// Either the DMS session ID or the DMS alone is enough.
		return m_dmsSessionID != null || m_dmsInfo != null;
	}

	public boolean equals(Object o)
	{
		return (o instanceof CollaborationSessionID)
			&& ((CollaborationSessionID) o).m_sessionID == m_sessionID;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low ones, as Long.hashCode does, so IDs that differ only
		// above bit 31 still hash apart.
		return (int) (m_sessionID ^ (m_sessionID >>> 32));
	}

	public String toString()
	{
		// The DMS part is shown only when a DMS session ID is set; a DMS without one prints as the
		// number alone.
		return (m_dmsSessionID == null) ? Long.toString(m_sessionID)
			: m_sessionID + " (DMS " + m_dmsSessionID + ")";
	}
}
