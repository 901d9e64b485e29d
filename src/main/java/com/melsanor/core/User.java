package com.melsanor.core;

import java.io.Serializable;

/**
 * A participant of collaboration sessions: the ID the server gave it, its name and address, its
 * role in the current session (host, controller, observer), whether it is logged on, and the
 * user data (the markup layer describing the user's colour).
 * <p>
 * Two users are equal when both have IDs and the IDs are equal; users without an ID yet (for
 * example invited by name) are equal when their names are equal.
 */
public class User implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -2420110653358283955L;

	/**
	 * Null until the server registers the user. Equality falls back to the name while it is null.
	 */
	private UserID m_id = null;

	private String m_name = null;

	private String m_inetAddress = null;

	private boolean m_host = false;

	private boolean m_controller = false;

	private boolean m_observer = false;

	private boolean m_loggedOn = false;

	/**
	 * The user data, a PAN_LAYER, or null.
	 */
	private Object m_userData = null;

	/**
	 * Create a user without name.
	 */
	public User()
	{
	}

	/**
	 * Create a user.
	 *
	 * @param name - String the user name
	 */
	public User(String name)
	{
		m_name = name;
	}

	/**
	 * Create a copy of a user. The user data is shared.
	 *
	 * @param user - User the user to copy
	 */
	public User(User user)
	{
		// Throws NullPointerException when user is null. UserID holds a final value, so a copy
		// sharing it cannot change the original's ID.
		m_id = user.m_id;
		m_name = user.m_name;
		m_inetAddress = user.m_inetAddress;
		m_host = user.m_host;
		m_controller = user.m_controller;
		m_observer = user.m_observer;
		m_loggedOn = user.m_loggedOn;
		m_userData = user.m_userData;
	}

	/**
	 * Return the ID given by the server.
	 *
	 * @return UserID - the ID, or null before the user is registered
	 */
	public UserID getID()
	{
		return m_id;
	}

	/**
	 * Set the ID given by the server.
	 *
	 * @param id - UserID the ID
	 */
	public void setID(UserID id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * Return the name shown for the user.
	 *
	 * @return String - the user name
	 */
	public String getDisplayName()
	{
		return m_name;
	}

	public void setInetAddress(String inetAddress)
	{
		m_inetAddress = inetAddress;
	}

	public boolean isHost()
	{
		return m_host;
	}

	public void setHost(boolean host)
	{
		m_host = host;
	}

	public boolean isController()
	{
		return m_controller;
	}

	public void setController(boolean controller)
	{
		m_controller = controller;
	}

	public boolean isObserver()
	{
		return m_observer;
	}

	public void setObserver(boolean observer)
	{
		m_observer = observer;
	}

	public boolean isLoggedOn()
	{
		return m_loggedOn;
	}

	public void setLoggedOn(boolean loggedOn)
	{
		m_loggedOn = loggedOn;
	}

	public Object getUserData()
	{
		return m_userData;
	}

	public void setUserData(Object userData)
	{
		m_userData = userData;
	}

	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof User))
			return false;
		User user = (User) o;
		// When both have IDs, names are ignored: the same ID with different names is equal.
		if (m_id != null && user.m_id != null)
			return m_id.equals(user.m_id);
		// A user with an ID never equals one without, even with the same name. Two users with
		// neither ID nor name are equal only when they are the same object.
		return m_id == null && user.m_id == null && m_name != null && m_name.equals(user.m_name);
	}

	public int hashCode()
	{
		// Follows equals: the ID hash when there is one, else the name hash, else 0. Changing the
		// ID or name of a user held in a hash-based collection leaves it under its old hash.
		return (m_id != null) ? m_id.hashCode() : ((m_name != null) ? m_name.hashCode() : 0);
	}

	public String toString()
	{
		return "User " + m_name + " id=" + m_id;
	}
}
