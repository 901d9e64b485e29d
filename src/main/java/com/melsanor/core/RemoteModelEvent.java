package com.melsanor.core;

/**
 * A collaboration event about the model of a page (view state, selection, transforms, tree
 * changes, ...). It carries the page, the entity it is about, if any, and a parameter whose type
 * depends on the event code.
 */
public class RemoteModelEvent extends RemoteEvent
{
	// uid to support class serialization
	static final long serialVersionUID = -1714666663652577519L;

	/**
	 * The entity ID used when the event is not about one entity.
	 */
	private static final int NO_ENTITY = -1;

	private final int m_page;

	private final int m_entityID;

	private final Object m_param;

	/**
	 * Create a model event not about one entity.
	 *
	 * @param event - int the event code
	 * @param source - long the ID of the originating user
	 * @param page - int the page
	 * @param param - Object the parameter
	 */
	public RemoteModelEvent(int event, long source, int page, Object param)
	{
		// NO_ENTITY (-1) marks an event that is not about one entity.
		this(event, source, page, NO_ENTITY, param);
	}

	/**
	 * Create a model event about an entity.
	 *
	 * @param event - int the event code
	 * @param source - long the ID of the originating user
	 * @param page - int the page
	 * @param entityID - int the entity
	 * @param param - Object the parameter
	 */
	public RemoteModelEvent(int event, long source, int page, int entityID, Object param)
	{
		super(event, source);
		m_page = page;
		m_entityID = entityID;
		// The parameter is kept as given; its type depends on the event code.
		m_param = param;
	}

	public int getPage()
	{
		return m_page;
	}

	public int getEntityID()
	{
		return m_entityID;
	}

	public Object getParameter()
	{
		return m_param;
	}

	public String toString()
	{
		// The parameter is left out of the text.
		return "RemoteModelEvent source=" + getSourceID() + " event=" + getEvent() + " page="
			+ m_page + " entity=" + m_entityID;
	}
}
