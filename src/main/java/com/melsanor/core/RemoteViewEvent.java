package com.melsanor.core;

/**
 * A collaboration event about the view of a page (page change, view extents, layers, xrefs,
 * overlays, options, ...). It carries the page and a parameter whose type depends on the event
 * code.
 */
public class RemoteViewEvent extends RemoteEvent
{
	// uid to support class serialization
	static final long serialVersionUID = 3373367104834666434L;

	private final int m_page;

	private final Object m_param;

	/**
	 * Create a view event.
	 *
	 * @param event - int the event code
	 * @param source - long the ID of the originating user
	 * @param page - int the page
	 * @param param - Object the parameter
	 */
	public RemoteViewEvent(int event, long source, int page, Object param)
	{
		super(event, source);
		m_page = page;
		// The parameter is kept as given; its type depends on the event code.
		m_param = param;
	}

	public int getPage()
	{
		return m_page;
	}

	public Object getParameter()
	{
		return m_param;
	}

	public String toString()
	{
		// The parameter is left out of the text.
		return "RemoteViewEvent source=" + getSourceID() + " event=" + getEvent() + " page="
			+ m_page;
	}
}
