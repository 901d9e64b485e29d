package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies a viewing session on the server. Equality and hash code depend only on the numeric
 * session value, so a SessionID sent by a client finds the server's own copy in a table. The
 * collaboration session the client has joined travels along with it.
 */
public class SessionID implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 5695970437767621970L;

	/**
	 * The identifier used when no session is open.
	 */
	public static final SessionID NULLID = new SessionID(0L);

	/**
	 * The session value.
	 */
	private final long m_sessionID;

	/**
	 * The collaboration session joined by the client, or null.
	 */
	private CollaborationSessionID m_clbSessionID = null;

	/**
	 * Create a new session identifier.
	 *
	 * @param sessionID - long the session value
	 */
	public SessionID(long sessionID)
	{
		m_sessionID = sessionID;
	}

	/**
	 * Return the session value.
	 *
	 * @return long - the session value
	 */
	public long getSessionID()
	{
		return m_sessionID;
	}

	/**
	 * Test whether this is the identifier of no session.
	 *
	 * @return boolean - true if the value is the one of NULLID
	 */
	public boolean isNullSessionID()
	{
		// Compares values, not references, so a deserialized copy of NULLID, which is another
		// object, still counts as no session.
		return m_sessionID == NULLID.m_sessionID;
	}

	/**
	 * Return the collaboration session joined by the client.
	 *
	 * @return CollaborationSessionID - the collaboration session or null
	 */
	public CollaborationSessionID getClbSessionID()
	{
		return m_clbSessionID;
	}

	/**
	 * Set the collaboration session joined by the client; null when it leaves.
	 *
	 * @param clbSessionID - CollaborationSessionID the collaboration session
	 */
	public void setClbSessionID(CollaborationSessionID clbSessionID)
	{
		// equals and hashCode ignore this field, so changing it does not move a SessionID that is
		// a key in a hash table.
		m_clbSessionID = clbSessionID;
	}

	public boolean equals(Object o)
	{
		// Only the session value counts. Two IDs of the same session that have joined different
		// collaboration sessions are equal.
		return (o instanceof SessionID) && ((SessionID) o).m_sessionID == m_sessionID;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low ones. For example, 0x100000001 gives 0x100000000,
		// which casts to 0, the same hash as NULLID.
		return (int) (m_sessionID ^ (m_sessionID >>> 32));
	}

	public String toString()
	{
		return Long.toString(m_sessionID);
	}
}
