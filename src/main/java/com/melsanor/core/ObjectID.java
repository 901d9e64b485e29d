package com.melsanor.core;

import java.io.Serializable;

/**
 * Identifies an object registered on the server, so that a client can address requests to it.
 * Two IDs are equal when they hold the same value.
 */
public class ObjectID implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -2479566399809524311L;

	/**
	 * The identifier value.
	 */
	private final long m_id;

	/**
	 * Create a new object identifier.
	 *
	 * @param id - long the identifier value
	 */
	public ObjectID(long id)
	{
		m_id = id;
	}

	public boolean equals(Object o)
	{
		// Equality and hashCode both depend only on m_id, so equal IDs always land in the same
		// hash bucket.
		return (o instanceof ObjectID) && ((ObjectID) o).m_id == m_id;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low ones, so (1L << 32) hashes to 1 instead of 0.
		return (int) (m_id ^ (m_id >>> 32));
	}

	public String toString()
	{
		return "ObjectID(" + m_id + ")";
	}
}
