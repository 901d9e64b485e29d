package com.melsanor.core;

/**
 * A collaboration event about the state of a session: users joining and leaving, control and
 * host changes, file changes and their permissions. The parameter type depends on the event
 * code.
 */
public class RemoteStateEvent extends RemoteEvent
{
	// uid to support class serialization
	static final long serialVersionUID = 4590918294016240934L;

	private final Object m_param;

	/**
	 * Create a state event.
	 *
	 * @param event - int the event code
	 * @param source - long the ID of the originating user
	 * @param param - Object the parameter
	 */
	public RemoteStateEvent(int event, long source, Object param)
	{
		super(event, source);
		m_param = param;
	}

	public Object getParameter()
	{
		return m_param;
	}

	/**
	 * Return the name of the event code.
	 *
	 * @return String - the name, or "UNKNOWN_EVENT (n)" for a code without name
	 */
	public String getEventTypeString()
	{
		// Codes 5 to 8 and 16 to 100 have no name; 101 does.
		switch (getEvent())
		{
		case 0:
			return "USER_LOGON";
		case 1:
			return "USER_LOGOFF";
		case 2:
			return "SESSION_INFO";
		case 3:
			return "REQUEST_CONTROL";
		case 4:
			return "GRANT_CONTROL";
		case 9:
			return "ASSIGN_HOST";
		case 10:
			return "DENY_CONTROL";
		case 11:
			return "REQUEST_SET_FILE";
		case 12:
			return "DENY_SET_FILE";
		case 13:
			return "SET_FILE";
		case 14:
			return "INVITE_USERS";
		case 15:
			return "USER_COLOR";
		case 101:
			return "GRANT_SET_FILE";
		default:
			// For example, code 7 gives "UNKNOWN_EVENT (7)".
			return "UNKNOWN_EVENT (" + getEvent() + ")";
		}
	}

	public String toString()
	{
		// The parameter prints through its own toString, or as "null".
		return "RemoteStateEvent " + getEventTypeString() + " user=" + getSourceID()
			+ " parameter=" + m_param;
	}
}
