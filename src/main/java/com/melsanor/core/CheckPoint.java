package com.melsanor.core;

import java.io.Serializable;
import java.util.Vector;

/**
 * The recorded state of a collaboration session, from which a user joining late or recovering
 * a session catches up. It holds, in order, the session events (state and message events) and,
 * for each collaboration bean, its markup, model and view events and its options event.
 * <p>
 * <code>addRemoteEvent</code> keeps only the state that still matters: an event replaces the
 * earlier event it makes obsolete (a view or model event of the same bean, code and page and of
 * the same entity, overlay or child bean; the last page change and options of a bean; a markup
 * event on the same entity), and a view reset drops all model and view events of its bean.
 * <code>add</code> stores an event as it is.
 */
public class CheckPoint implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -7670474325764660383L;

	/**
	 * View event code: the model and view state of the bean is uploaded again.
	 */
	private static final int VIEW_RESET = 7000;

	/**
	 * View event code: page change; its parameter is the page.
	 */
	private static final int VIEW_PAGE = 7001;

	/**
	 * View event code: the options of the bean.
	 */
	private static final int VIEW_OPTIONS = 7008;

	/**
	 * View event code: state of one overlay.
	 */
	private static final int VIEW_OVERLAY = 7013;

	/**
	 * View event code: a child bean was added or removed.
	 */
	private static final int VIEW_BEAN_INFO = 8000;

	/**
	 * The recorded events, oldest first.
	 */
	private final Vector m_events;

	/**
	 * Create an empty checkpoint.
	 */
	public CheckPoint()
	{
		m_events = new Vector();
	}

	/**
	 * Create a copy of a checkpoint. The events are shared; a null checkpoint gives an empty one.
	 *
	 * @param src - CheckPoint the checkpoint to copy
	 */
	public CheckPoint(CheckPoint src)
	{
		// The copy gets its own list, so adding or removing events in it leaves the source
		// unchanged; only the event objects are shared.
		m_events = (src == null) ? new Vector() : new Vector(src.m_events);
	}

	/**
	 * Store an event as it is, after the others.
	 *
	 * @param event - RemoteEvent the event
	 */
	public synchronized void add(RemoteEvent event)
	{
		if (event != null)
			m_events.addElement(event);
	}

	/**
	 * Record an event, dropping the events it makes obsolete.
	 *
	 * @param event - RemoteEvent the event
	 */
	public synchronized void addRemoteEvent(RemoteEvent event)
	{
		if (event == null)
			return;
		// A view reset drops every model and view event of its bean, except the options event, and
		// is not stored itself.
		if (event instanceof RemoteViewEvent && event.getEvent() == VIEW_RESET)
		{
			// Walking backwards keeps removeElementAt from shifting elements not yet visited.
			for (int i = m_events.size() - 1; i >= 0; i--)
			{
				RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
				if (isModelViewEvent(e) && sameBean(e, event))
					m_events.removeElementAt(i);
			}
			return;
		}
		// Every obsolete event is removed, not just the newest. The new event then goes last, so
		// the list stays oldest first.
		for (int i = m_events.size() - 1; i >= 0; i--)
		{
			if (supersedes(event, (RemoteEvent) m_events.elementAt(i)))
				m_events.removeElementAt(i);
		}
		m_events.addElement(event);
	}

	/**
	 * Remove all events.
	 */
	public synchronized void clear()
	{
		m_events.removeAllElements();
	}

	/**
	 * Return all events, oldest first.
	 *
	 * @return RemoteEvent[] - the events
	 */
	public synchronized RemoteEvent[] getEvents()
	{
		RemoteEvent[] events = new RemoteEvent[m_events.size()];
		m_events.copyInto(events);
		return events;
	}

	/**
	 * Return the session events: the events that belong to no bean view, such as state and
	 * message events.
	 *
	 * @return RemoteEvent[] - the session events, oldest first
	 */
	public synchronized RemoteEvent[] getSessionRemoteEvents()
	{
		Vector list = new Vector();
		for (int i = 0; i < m_events.size(); i++)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (isSessionEvent(e))
				list.addElement(e);
		}
		return toArray(list);
	}

	/**
	 * Replace the session events; the events of the beans are kept.
	 *
	 * @param events - RemoteEvent[] the new session events
	 */
	public synchronized void setRemoteSessionEvents(RemoteEvent[] events)
	{
		for (int i = m_events.size() - 1; i >= 0; i--)
		{
			if (isSessionEvent((RemoteEvent) m_events.elementAt(i)))
				m_events.removeElementAt(i);
		}
		for (int i = 0; events != null && i < events.length; i++)
			add(events[i]);
	}

	/**
	 * Return the markup events of a bean.
	 *
	 * @param id - ClbBeanID the bean
	 * @return RemoteEvent[] - the events, oldest first
	 */
	public synchronized RemoteEvent[] getRemoteMarkupEvents(ClbBeanID id)
	{
		Vector list = new Vector();
		for (int i = 0; i < m_events.size(); i++)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (e instanceof RemoteMarkupEvent && isBean(e, id))
				list.addElement(e);
		}
		return toArray(list);
	}

	/**
	 * Return the model and view events of a bean, on all pages. The options event is not among
	 * them.
	 *
	 * @param id - ClbBeanID the bean
	 * @return RemoteEvent[] - the events, oldest first
	 */
	public synchronized RemoteEvent[] getRemoteModelViewEvents(ClbBeanID id)
	{
		Vector list = new Vector();
		for (int i = 0; i < m_events.size(); i++)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (isModelViewEvent(e) && isBean(e, id))
				list.addElement(e);
		}
		return toArray(list);
	}

	/**
	 * Return the model and view events of a bean on one page.
	 *
	 * @param id - ClbBeanID the bean
	 * @param page - int the page
	 * @return RemoteEvent[] - the events, oldest first, or null when there are none
	 */
	public synchronized RemoteEvent[] getRemoteModelViewEvents(ClbBeanID id, int page)
	{
		Vector list = new Vector();
		for (int i = 0; i < m_events.size(); i++)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (isModelViewEvent(e) && isBean(e, id) && getPage(e) == page)
				list.addElement(e);
		}
		// Unlike the other getters, an empty result gives null rather than an empty array.
		return (list.size() == 0) ? null : toArray(list);
	}

	/**
	 * Return the options event of a bean.
	 *
	 * @param id - ClbBeanID the bean
	 * @return RemoteEvent - the options event, or null
	 */
	public synchronized RemoteEvent getOptionsRemoteEvent(ClbBeanID id)
	{
		// Searching from the newest end returns the latest options event when add has stored more
		// than one.
		for (int i = m_events.size() - 1; i >= 0; i--)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (isOptionsEvent(e) && isBean(e, id))
				return e;
		}
		return null;
	}

	/**
	 * Set the options event of a bean, replacing the previous one. The event is given the bean
	 * ID.
	 *
	 * @param id - ClbBeanID the bean
	 * @param event - RemoteEvent the options event
	 */
	public synchronized void setOptionsRemoteEvent(ClbBeanID id, RemoteEvent event)
	{
		for (int i = m_events.size() - 1; i >= 0; i--)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (isOptionsEvent(e) && isBean(e, id))
				m_events.removeElementAt(i);
		}
		if (event != null)
		{
			// The bean ID is overwritten so that isBean finds the event under this bean later,
			// whatever ID it carried.
			event.setClbBeanID(id);
			m_events.addElement(event);
		}
	}

	/**
	 * Return the page a bean is on: the page of its last page change event.
	 *
	 * @param id - ClbBeanID the bean
	 * @return int - the page, or -1 when no page is recorded
	 */
	public synchronized int getCurrentPage(ClbBeanID id)
	{
		for (int i = m_events.size() - 1; i >= 0; i--)
		{
			RemoteEvent e = (RemoteEvent) m_events.elementAt(i);
			if (e instanceof RemoteViewEvent && e.getEvent() == VIEW_PAGE && isBean(e, id))
				return ((Number) ((RemoteViewEvent) e).getParameter()).intValue();
		}
		return -1;
	}

	/**
	 * Test whether a new event makes a recorded one obsolete.
	 */
	private static boolean supersedes(RemoteEvent event, RemoteEvent old)
	{
		// Only events of the same bean and exactly the same class compete; a subclass event never
		// replaces an event of its parent class.
		if (!sameBean(event, old) || event.getClass() != old.getClass())
			return false;
		if (event instanceof RemoteMarkupEvent)
		{
			RemoteMarkupEvent rme = (RemoteMarkupEvent) event;
			switch (rme.getEvent())
			{
			// An entity event on a source and ID replaces any earlier markup event with that
			// source and ID. An added entity followed by a change keeps only the change.
			case RemoteMarkupEvent.ONENTITYADDED:
			case RemoteMarkupEvent.ONENTITYREMOVED:
			case RemoteMarkupEvent.ONENTITYCHANGED:
				return old.getSourceID() == rme.getSourceID()
					&& ((RemoteMarkupEvent) old).getID() == rme.getID();
			// Deleting all markups of a source drops every earlier markup event of that source.
			case RemoteMarkupEvent.ONMARKUPDELETEALL:
				return old.getSourceID() == rme.getSourceID();
			default:
				return false;
			}
		}
		if (event instanceof RemoteViewEvent)
		{
			if (event.getEvent() != old.getEvent())
				return false;
			// Page changes and options keep only the last one per bean, whatever the page.
			if (event.getEvent() == VIEW_PAGE || event.getEvent() == VIEW_OPTIONS)
				return true;
			// Tested before the page, so the child ID alone decides. A child's removal replaces
			// the announcement of its addition.
			if (event.getEvent() == VIEW_BEAN_INFO)
			{
				Object p1 = ((RemoteViewEvent) event).getParameter();
				Object p2 = ((RemoteViewEvent) old).getParameter();
				return p1 instanceof ClbBeanInfo && p2 instanceof ClbBeanInfo
					&& ((ClbBeanInfo) p1).getClbBeanID().equals(((ClbBeanInfo) p2).getClbBeanID());
			}
			// Every other view code is kept once per bean, code and page.
			if (getPage(event) != getPage(old))
				return false;
			if (event.getEvent() == VIEW_OVERLAY)
			{
				Object p1 = ((RemoteViewEvent) event).getParameter();
				Object p2 = ((RemoteViewEvent) old).getParameter();
				return p1 instanceof OverlayInfo && p2 instanceof OverlayInfo
					&& ((OverlayInfo) p1).id == ((OverlayInfo) p2).id;
			}
			return true;
		}
		if (event instanceof RemoteModelEvent)
		{
			// Model events are kept once per bean, code, page and entity.
			return event.getEvent() == old.getEvent() && getPage(event) == getPage(old)
				&& ((RemoteModelEvent) event).getEntityID() == ((RemoteModelEvent) old).getEntityID();
		}
		return false;
	}

	private static boolean isSessionEvent(RemoteEvent e)
	{
		return !(e instanceof RemoteMarkupEvent) && !(e instanceof RemoteModelEvent)
			&& !(e instanceof RemoteViewEvent);
	}

	private static boolean isOptionsEvent(RemoteEvent e)
	{
		return e instanceof RemoteViewEvent && e.getEvent() == VIEW_OPTIONS;
	}

	private static boolean isModelViewEvent(RemoteEvent e)
	{
		return e instanceof RemoteModelEvent || (e instanceof RemoteViewEvent && !isOptionsEvent(e));
	}

	private static int getPage(RemoteEvent e)
	{
		if (e instanceof RemoteViewEvent)
			return ((RemoteViewEvent) e).getPage();
		// Only reached for model or view events; any other event would fail the cast.
		return ((RemoteModelEvent) e).getPage();
	}

	private static boolean isBean(RemoteEvent e, ClbBeanID id)
	{
		// A null ID matches only the events that carry no bean ID.
		return (id == null) ? e.getClbBeanID() == null : id.equals(e.getClbBeanID());
	}

	private static boolean sameBean(RemoteEvent e1, RemoteEvent e2)
	{
		// The bean of e1 is compared with the bean of e2; both null counts as the same bean.
		return isBean(e2, e1.getClbBeanID());
	}

	private static RemoteEvent[] toArray(Vector list)
	{
		RemoteEvent[] events = new RemoteEvent[list.size()];
		list.copyInto(events);
		return events;
	}
}
