package com.melsanor.collaboration;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMarkupEntitySpec;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.RemoteViewEvent;
import com.melsanor.core.UserID;
import com.melsanor.core.ViewState3D;
import com.melsanor.graphics2d.CFont;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.markupbean.FontSpec;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.PointerSpec;
import com.melsanor.markupbean.UndoAction2;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class listens to all <code>VueEvents</code>, <code>MarkupEvents</code>,
 * and <code>VueModelEvents</code> and looks to see if the event should be
 * propagated to the other members of the collaboration session. Filtered events
 * are added to a collapsible queue which later is sent to the remote members.
 * 
 * @see com.melsanor.collaboration.RemoteEventCollapser
 */
class RemoteEventNotifier extends RequestHandlerJob implements
	MarkupEventListener, VueFileListener, VueModelListener, VueViewListener {

    /** Parent CollaborationBean */
    private CollaborationBean bean = null;

    /** Collapsible queue for markup events */
    private final RemoteEventCollapser markupBuffer = new RemoteEventCollapser();

    /** 
     * Collapsible queue for model and view events.
     */
    private final RemoteEventCollapser modelViewBuffer = new RemoteEventCollapser();

    /** Whether to send outgoing markup events or not */
    private boolean sending = true;

    /**
     * Creates a remote event notifier.
     * 
     * @param bean
     *            parent CollaborationBean
     */
    RemoteEventNotifier(CollaborationBean bean) {
	super("RemoteEventNotifier");
	this.bean = bean;
    }

    /**
     * Returns the parent CollaborationBean.
     */
    private CollaborationBean getBean() {
	return this.bean;
    }

    /** {@inheritDoc} */
    public void onFileEvent(VueEvent evt) {
	// Event 17 refreshes the page state for every client, controller or not; the rest of the
	// method runs only on the controller.
	if (evt.getEvent() == 17)
	    getBean().refreshPageState();

	if (getBean().isController()) {
	    int page = getBean().getVueBean().getPage();
	    switch (evt.getEvent()) {
	    case 4:
		sendViewEvent(new RemoteViewEvent(
			7001, getUserId(), page,
			new Integer(page)));
		break;
	    case 5:
		// Only a Boolean false parameter triggers the 7000 event and a full state upload; any
		// other parameter sends nothing.
		if (evt.getParameter() instanceof Boolean
			&& !((Boolean) evt.getParameter()).booleanValue()) {
		    sendViewEvent(new RemoteViewEvent(
			    7000, getUserId(),
			    bean.getCurrentPage2(), evt.getParameter()));

		    // send the current state
		    RemoteEvent[] savedEvents = getCurrentStateEvents();
		    for (int i = 0; savedEvents != null && i < savedEvents.length; i++)
			if (savedEvents[i] instanceof RemoteViewEvent)
			    sendViewEvent((RemoteViewEvent) savedEvents[i]);
			else if (savedEvents[i] instanceof RemoteModelEvent)
			    sendModelEvent((RemoteModelEvent) savedEvents[i]);
		}
		break;
	    case 17:
		// If the checkpoint has no model or view events for this page yet, the whole current state
		// is uploaded instead of a single page event.
		if (getBean().getCheckPoint().getRemoteModelViewEvents(
			getBean().getClbBeanID(), page) == null) {
		    // upload view state
		    RemoteEvent[] savedEvents = getCurrentStateEvents();
		    for (int i = 0; savedEvents != null
			    && i < savedEvents.length; i++)
			if (savedEvents[i] instanceof RemoteViewEvent)
			    sendViewEvent((RemoteViewEvent) savedEvents[i]);
			else if (savedEvents[i] instanceof RemoteModelEvent)
			    sendModelEvent((RemoteModelEvent) savedEvents[i]);
		    return;
		}
		sendViewEvent(new RemoteViewEvent(
			7001, getUserId(), page,
			new Integer(page)));
		break;
	    case 60:
		Overlay overlay = (Overlay) evt.getParameter();
		OverlayInfo info = null;
		// An overlay without a document is sent as bare info holding only its ID. Otherwise an ID
		// of -1 is first replaced with a new one so that remote clients can match it.
		if (overlay.getDocument() == null) {
		    info = new OverlayInfo(overlay.getID());
		} else {
		    if (overlay.getID() == -1) {
			overlay.setID(nextOverlayId());
		    }
		    info = overlay.getOverlayInfo();
		}
		sendViewEvent(new RemoteViewEvent(
			7013, getUserId(), page,
			info));
		break;

	    }
	}
    }

    /**
     * Finds the largest overlay ID in existing overlays and returns the 
     * largest ID incremented by one.
     */
    private long nextOverlayId() {
	// Example: with existing IDs 3, 7 and -1, the result is 8. When there are no overlays, or all
	// IDs are 0 or below, the result is 1.
	Overlay[] overlays = getBean().getVueBean().getOverlays();
	long last = 0;
	for (int i = 0; i < overlays.length; i++) {
	    if (last < overlays[i].getID())
		last = overlays[i].getID();
	}

	long next = last + 1;
	return next;
    }

    /** {@inheritDoc} */
    public void onViewEvent(VueEvent evt) {
	if (getBean().isController()) {
	    RemoteEvent[] events = null;
	    try {
		// Filtering errors are logged and swallowed, so that a failure does not propagate out of
		// the view listener.
		events = filterViewEvent(evt);
	    } catch (Exception e) {
		Messages.debugMsg(
			100,
			"Exception while filtering ViewEvent..." + e);
	    }
	    if (events != null)
		for (int i = 0; i < events.length; i++)
		    if (events[i] instanceof RemoteViewEvent)
			sendViewEvent((RemoteViewEvent) events[i]);
		    else if (events[i] instanceof RemoteModelEvent)
			sendModelEvent((RemoteModelEvent) events[i]);
	}
    }

    /** {@inheritDoc} */
    public void onMarkupEvent(MarkupEvent evt) {
	Messages.debugMsg(150, "Original Event=" + evt);
	if (evt.getEvent() == 3) {
	    long id = ((MarkupEntityImpl) evt.getParameter()).getEntityID();
	    Messages.debugMsg(150, "entityid=" + id
		    + " min id=" + MarkupEntityImpl.getMinEntityID());
	    // entities with an ID below the minimum entity ID are not forwarded
	    if (id != -1 && id < MarkupEntityImpl.getMinEntityID())
		return;
	}

	Object parameter = evt.getParameter();
	// Undo and redo (20, 21) carry an array of actions. Each action is turned back into a simple
	// markup event and filtered on its own.
	if (evt.getEvent() == 20
		|| evt.getEvent() == 21) {
	    UndoAction2[] actions = (UndoAction2[]) parameter;
	    for (int i = 0; i < actions.length; i++) {
		MarkupEvent newEvt = toMarkupEvent(actions[i]);
		RemoteEvent filtered = null;
		try {
		    filtered = filterMarkupEvent(newEvt);
		} catch (Exception e) {
		    Messages.debugMsg(100,
			    "Exception while filtering MarkupEvent..." + e);
		}

		Messages.debugMsg(150, "FILTERED EVENT: "
			+ filtered);

		if (filtered != null)
		    sendMarkupEvent((RemoteMarkupEvent) filtered);
	    }
	} else {
	    RemoteEvent filtered = null;
	    try {
		filtered = filterMarkupEvent(evt);
	    } catch (Exception e) {
		Messages.debugMsg("Message", e);
	    }

	    Messages.debugMsg(150, "FILTERED EVENT: "
		    + filtered);

	    if (filtered != null)
		sendMarkupEvent((RemoteMarkupEvent) filtered);
	}
    }

    /** {@inheritDoc} */
    public void onModelEvent(VueModelEvent evt) {
	// Types 1 and 2 refresh the page state on every client.
	if (evt.getType() == 1
		|| evt.getType() == 2)
	    getBean().refreshPageState();

	if (getBean().isController()) {
	    RemoteEvent[] events = null;
	    try {
		events = filterModelEvent(evt);
	    } catch (Exception e) {
		Messages.debugMsg(
			100,
			"Exception while filtering ModelEvent..." + e);
	    }
	    if (events != null)
		for (int i = 0; i < events.length; i++)
		    sendModelEvent((RemoteModelEvent) events[i]);
	} else {
	    // A non-controller with an unlocked view only tracks entities whose visibility changed
	    // locally; nothing is sent.
	    if (!getBean().isViewLocked())
		// track entities whose visibility changed
		switch (evt.getType()) {
		case 4:
		    if (evt.getTarget() instanceof VueEntity)
			getBean().trackEntity((VueEntity) evt.getTarget());
		    break;
		case 5:
		    if (evt.getTarget() instanceof VueEntity)
			getBean().trackEntity((VueEntity) evt.getTarget());
		    else if (evt.getTarget() instanceof VueEntity[]) {
			VueEntity[] list = (VueEntity[]) evt.getTarget();
			for (int i = 0; i < list.length; i++)
			    getBean().trackEntity(list[i]);
		    }
		}
	}
    }

    /**
     * Takes the specified markup event and filters it. The purpose of this
     * method is to determine whether the event should be sent or not to the 
     * other remote clients and to create a RemoteMarkupEvent object which 
     * contains all the information to recreate the event on each client. 
     * 
     * @param evt
     *            a MarkupEvent
     * @return the event to be sent to the other remote clients, or null if no
     *         event should be sent
     */
    private RemoteEvent filterMarkupEvent(MarkupEvent evt) {
	if (evt.getParameter() instanceof MarkupEntityImpl) {
	    // ignore the event if the entity is not on the local user's layer
	    MarkupEntityImpl entity = (MarkupEntityImpl) evt.getParameter();
	    // Only entities on the layer whose ID equals the local user's ID are forwarded; events on
	    // other users' layers return null here.
	    if (entity.getMarkupLayer().getInformation().getID() != getBean()
		    .getUser().getID().getID())
		return null;
	    // Makes sure the entity has an ID before its ID goes into the remote event.
	    entity.checkEntityID();
	    entity.setSessionInfo(getBean().getSessionInfo().getTitle());
	} else if (evt.getParameter() instanceof MarkupEntityImpl[]) {
	    // ignore the event if any of the entities is not on the local
	    // user's layer
	    MarkupEntityImpl[] entities = (MarkupEntityImpl[]) evt
		    .getParameter();
	    for (int i = 0; i < entities.length; i++)
		if (entities[i].getMarkupLayer().getInformation().getID() != getBean()
			.getUser().getID().getID())
		    return null;
	    // For an array parameter, index 0 is given a checked ID and index 1 receives that same ID
	    // and the session title. This needs an array of at least two entities.
	    entities[0].checkEntityID();
	    entities[1].setEntityID(entities[0].getEntityID());
	    entities[1].setSessionInfo(getBean().getSessionInfo().getTitle());
	}

	RemoteEvent filtered = null;
	MarkupEntityImpl entity = null;
	switch (evt.getEvent()) {
	case 2:
	    filtered = null;
	    break;

	case 3:
	    entity = (MarkupEntityImpl) evt.getParameter();
	    RemoteMarkupEntitySpec spec = createEntitySpec(entity);
	    filtered = new RemoteMarkupEvent(3,
		    getUserId(), entity.getEntityID(), spec);

	    break;

	case 4:
	    filtered = null;
	    break;

	case 5:
	    entity = (MarkupEntityImpl) evt.getParameter();
	    filtered = new RemoteMarkupEvent(5,
		    getUserId(), entity.getEntityID(),
		    new RemoteMarkupEntitySpec(entity.getEntityID()));

	    break;

	case 12:
	    filtered = null;
	    break;

	case 19:
	    filtered = new RemoteMarkupEvent(
		    19, getUserId(),
		    null);

	    break;

	case 22:
	    MarkupEntity[] modified = (MarkupEntity[]) evt.getParameter();
	    // The parameter is an entity array in which index 1 is the one described and identified in
	    // the remote event.
	    RemoteMarkupEntitySpec measspec = createEntitySpec(modified[1]);
	    filtered = new RemoteMarkupEvent(
		    22, getUserId(),
		    ((MarkupEntityImpl) modified[1]).getEntityID(), measspec);

	    break;

	case 24:
	    String[] markupInfo = getBean().getMarkupBean2().getActiveMarkup()
		    .getMarkupInformation();
	    // Local event 24 goes out as remote type 23 with the active markup's information, and 25
	    // goes out as 24.
	    filtered = new RemoteMarkupEvent(23,
		    getUserId(), markupInfo);
	    break;

	case 25:
	    filtered = new RemoteMarkupEvent(24,
		    getUserId(), evt.getParameter());
	    break;

	}

	return filtered;
    }

    /**
     * Creates a RemoteMarkupEntitySpec by extracting the necessary information
     * from the specified markup entity. The resulting object contains all the
     * necessary information to recreate the entity on any remote client. 
     * @param entity a MarkupEntity
     * @return the corresponding RemoteMarkupEntitySpec
     */
    private RemoteMarkupEntitySpec createEntitySpec(MarkupEntity entity) {
	MarkupEntityImpl entityImpl = (MarkupEntityImpl) entity;
	MarkupEntitySpec source = entityImpl.getFullEntitySpec();
	long entityID = entityImpl.getEntityID();
	// -1 marks an entity without a parent.
	long parentID = -1;
	MarkupEntity parentEntity = source.getParent();
	if (parentEntity != null)
	    parentID = ((MarkupEntityImpl) parentEntity).getEntityID();
	RemoteMarkupEntitySpec[] children = null;
	MarkupEntity[] childEntities = source.getChildren();
	if (childEntities != null) {
	    children = new RemoteMarkupEntitySpec[childEntities.length];
	    for (int ii = 0; ii < childEntities.length; ii++)
		children[ii] = createEntitySpec(childEntities[ii]);
	}

	// The full spec is serialized to bytes; children are converted recursively, so a child's spec
	// carries its own subtree.
	RemoteMarkupEntitySpec spec = new RemoteMarkupEntitySpec(entityID,
		Util.objectToBytes(source), parentID, children);
	CFont font = source.getFont();
	if (font != null) {
	    byte[] fontBytes = Util.objectToBytes(new FontSpec(font));
	    spec.setFontSpec(fontBytes);
	}

	// The position is the entity's index among its layer's entities, or -1 if it is not found
	// there.
	spec.setPosition(indexOfEntity(entity));
	if (source instanceof PointerSpec)
	    spec.setClbPointer(true);

	spec.setSessionInfo(entityImpl.getSessionInfo());
	spec.setAuthorName(entityImpl.getAuthorName());
	spec.setModificationDate(entityImpl.getModificationDate());

	return spec;
    }

    /**
     * Accepts an entity and returns its index in the list of
     * entities on a specific markup layer.
     * 
     * @param entity
     *            entity to be indexed
     * 
     * @return index position of the entity on a markup layer
     */
    private int indexOfEntity(MarkupEntity entity) {
	int index = -1;
	MarkupEntity[] siblings = entity.getMarkupLayer().getEntities();

	// Search through entire list of entitites for a matching
	// entity
	for (int ii = 0; ii < siblings.length; ii++)
	    if (siblings[ii] == entity) {
		index = ii;
		break;
	    }

	return index;
    }

    /**
     * Converts an UndoAction2 to a MarkupEvent.
     * 
     * @param action
     *            an action to be converted
     * @return the corresponding MarkupEvent
     */
    private MarkupEvent toMarkupEvent(UndoAction2 action) {
	Object parameter = null;
	int event = -1;
	// Action type 1 becomes an add (3), type 2 a delete (5), and anything else a modify (22)
	// carrying the entities array.
	if (action.getType() == 1) {
	    parameter = action.getEntity();
	    event = 3;
	} else if (action.getType() == 2) {
	    parameter = action.getEntity();
	    event = 5;
	} else {
	    parameter = action.getEntities();
	    event = 22;
	}
	MarkupEvent evt = new MarkupEvent(getBean().getVueBean()
		.getMarkupBean(), event, parameter);
	return evt;
    }

    /**
     * Sends the entities of the opened markup layers to all the other clients.
     * @param info the entities of each opened markup layer
     */
    public void sendMarkupOpened(Hashtable info) {
	if (info == null)
	    return;

	Hashtable remoteInfo = null;
	// An empty table still sends an opened event (17), with null info.
	if (info.size() > 0) {
	    // create a RemoteMarkupEntity for each entity
	    remoteInfo = new Hashtable(info.size());
	    Enumeration enu = info.keys();
	    while (enu.hasMoreElements()) {
		MarkupLayer layer = (MarkupLayer) enu.nextElement();
		MarkupEntity[] entities = (MarkupEntity[]) info.get(layer);
		// Layers with no entities are left out of the remote table, which is keyed by layer
		// information rather than by layer.
		if (entities != null && entities.length > 0) {
		    RemoteMarkupEntitySpec[] list = new RemoteMarkupEntitySpec[entities.length];
		    for (int i = 0; i < entities.length; i++) {
			MarkupEntityImpl entity = (MarkupEntityImpl) entities[i];
			// IDs are assigned before the specs are built, so the specs carry valid IDs.
			entity.checkEntityID();
			list[i] = createEntitySpec(entity);
		    }
		    remoteInfo.put(layer.getInformation(), list);
		}
	    }
	}

	RemoteMarkupEvent event = new RemoteMarkupEvent(
		17, getUserId(), remoteInfo);
	Messages.debugMsg("sending ONMARKUPOPENED event");
	getBean().sendRemoteEvents(new RemoteEvent[] { event });
    }

    /**
     * Handles the request and sends the optimized data set to the remote 
     * clients. If the request is not a model or view event, then it sends
     * the event without filtering.
     * @param request the new incoming request to be sent to all clients
     */
    public void processRequest(Object request) {
	RemoteEvent[] events = null;
	if (request instanceof RemoteModelEvent
		|| request instanceof RemoteViewEvent) {
	    // Model and view events are queued in modelViewBuffer as well as in the job queue. Only
	    // the request that is still the one held in the buffer is sent, so an older event replaced
	    // by a newer equivalent one is skipped here.
	    RemoteEvent sameEvent = modelViewBuffer
		    .removeEvent((RemoteEvent) request);
	    // Identity comparison: if the collapser returned a different or no event, this request was
	    // superseded and is dropped.
	    if (sameEvent == request)
		events = new RemoteEvent[] { (RemoteEvent) request };
	} else if (request instanceof RemoteEvent[])
	    events = (RemoteEvent[]) request;
	else if (request instanceof RemoteEvent)
	    events = new RemoteEvent[] { (RemoteEvent) request };

	if (events != null)
	    getBean().sendRemoteEvents(events);
    }

    /**
     * Returns the ID of the local user.
     */
    public long getUserId() {
	return getBean().getUser().getID().getID();
    }

    /**
     * Sends a text message to all the other clients.
     * @param text the message text
     */
    void sendMessage(String text) {
	sendMessageToUsers(text, null);
    }

    /**
     * Sends a text message to a specified list of clients.
     * @param text the message text
     * @param users the receiving users, or null for all users
     */
    void sendMessageToUsers(String text, UserID[] users) {
	if (text != null) {
	    long[] list = null;
	    // A null users list stays a null list, meaning the message goes to all users.
	    if (users != null) {
		list = new long[users.length];
		for (int i = 0; i < users.length; i++)
		    list[i] = users[i].getID();
	    }
	    addRequest(new RemoteMessageEvent(101,
			getUserId(), list, text));
	}
    }

    /**
     * Takes a view VueEvent and extracts the corresponding data from the
     * event. All the data is packed into a RemoteViewEvent especially created
     * for this set of view event data.
     * @param evt the view event
     * @return the remote view events, or null if none should be sent
     */
    private RemoteEvent[] filterViewEvent(VueEvent evt) {
	int event = -1;
	Object data = null;
	switch (evt.getEvent()) {
	case 3003:
	case 3020:
	    event = 7003;
	    data = getBean().getVueBean().getController().getViewState();
	    break;

	case 3004:
	    getBean().refreshPageState();
	    int page = getBean().getVueBean().getPage();
	    if (getBean().getCheckPoint().getRemoteModelViewEvents(
		    getBean().getClbBeanID(), page) == null)
		return getCurrentStateEvents();
	    event = 7001;
	    data = new Integer(page);
	    break;

	case 3021:
	    event = 7004;
	    data = getViewInfo();
	    break;

	case 3023:
	    event = 7005;
	    data = copyLayers();
	    break;

	case 3024:
	    event = 7006;
	    data = copyXRefs();
	    break;

	case 3025:
	    event = 7007;
	    data = new Integer(getBean().getVueBean().getBlock());
	    break;

	case 3026:
	    event = 7010;
	    data = evt.getParameter();
	    break;

	case 3040:
	    event = 7008;
	    data = Util.objectToBytes(evt.getParameter());
	    break;

	case 3060:
	    event = 7011;
	    data = evt.getParameter();
	    break;
	}
	// Event codes with no mapping leave event at -1, and null is returned.
	if (event != -1)
	    return new RemoteEvent[] { new RemoteViewEvent(event, getUserId(),
		    bean.getCurrentPage2(), data) };
	return null;
    }

    /**
     * Accepts a Vue model event and optimizes it by creating one or more
     * RemoteModelEvents and returns the created event(s).
     * @param evt the VueModelEvent to create a remote event for
     * @return the remote equivalent of the specified VueModelEvent
     */
    private RemoteEvent[] filterModelEvent(VueModelEvent evt) {
	RemoteEvent[] event = null;
	RemoteEvent tmpEvt = null;
	switch (evt.getType()) {
	case 4:
	    event = new RemoteEvent[] { createTreeChangedEvent() };
	    break;
	// Type 5 is split by the changed attribute. Lighting, imported models and PMI visibility get
	// their own events; any other attribute resends the whole tree.
	case 5:
	    // These comparisons use identity, so the argument must be the attribute constant itself.
	    if (evt.getArgument() == VueModelAttributes.ATTRIB_LIGHT)
		event = new RemoteEvent[] { createLightSettingsEvent() };
	    else if (evt.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
		tmpEvt = createImportedModelsEvent();
		if (tmpEvt != null)
		    event = new RemoteEvent[] { tmpEvt };
	    } else if (evt.getArgument() ==
		    VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY
	    	|| evt.getArgument() ==
		    VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY) {
		tmpEvt = createPmiVisibilityEvent();
		if (tmpEvt != null)
		    event = new RemoteEvent[] { tmpEvt };
	    } else
		event = new RemoteEvent[] { createTreeChangedEvent() };
	    break;
	case 8:
	    event = new RemoteEvent[] { createViewTransformEvent(
		    evt.getArgument(), false) };
	    break;
	case 9:
	    event = new RemoteEvent[] { createSelectionEvent() };
	    break;
	case 11:
	    event = new RemoteEvent[] { createArgumentEvent14(evt) };
	    break;
	case 12:
	    event = new RemoteEvent[] { createEntityUpdateEvent(evt) };
	    break;
	case 14:
	    event = new RemoteEvent[] { createEntityListEvent(evt) };
	    break;
	case 15:
	    event = new RemoteEvent[] { createArgumentEvent15(evt) };
	    break;
	case 16:
	    event = new RemoteEvent[] { createArgumentEvent16(evt) };
	    break;
	case 17:
	    event = new RemoteEvent[] { createArgumentEvent19(evt) };
	    break;
	case 18:
	    event = new RemoteEvent[] { createArgumentEvent20(evt) };
	    break;
	case 19:
	    event = new RemoteEvent[] { createArgumentEvent21(evt) };
	    break;
	case 20:
	    event = new RemoteEvent[] { createArgumentEvent22(evt) };
	    break;
	case 21:
	    event = new RemoteEvent[] { createCoordinateSystemsEvent(evt) };
	    break;
	case 22:
	    event = new RemoteEvent[] { createArgumentEvent23(evt) };
	    break;
	case 24:
	    event = new RemoteEvent[] { createArgumentEvent24(evt) };
	    break;
	case 25:
	    event = new RemoteEvent[] { createArgumentEvent300(evt) };
	    break;
	case 28:
	    event = new RemoteEvent[] { createTreeChangedEvent() };
	    break;
	case 29:
	    event = new RemoteEvent[] { createArgumentEvent63(evt) };
	    break;
	}

	return event;
    }

    /**
     * Returns the 3D controller.
     */
    private Vue3DController get3DController3() {
	return getBean().getVueBean().getController().get3DController();
    }

    /**
     * Creates a RemoteModelEvent which represents trasformation on a 3D model.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createTransformEvent(VueModelEvent evt) {
	RemoteModelEvent event = null;
	if (evt.getTarget() instanceof VueEntity) {
	    int id = ((VueEntity) evt.getTarget()).getID();
	    NodeModifier nodemod = new NodeModifier(id,
		    128);
	    nodemod.setTransform(((VueEntity) evt.getTarget())
		    .getEntityTransform().getUserTransform(null));
	    event = new RemoteModelEvent(102,
		    getUserId(), bean.getCurrentPage2(), id, nodemod);
	}
	return event;
    }

    /**
     * Creates a remote model event (type 17) with the types and names of the
     * target 2D entities.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createEntityListEvent(VueModelEvent evt) {
	Vue2DEntity[] entities = (Vue2DEntity[]) evt.getTarget();
	String[][] list = null;
	if (entities != null && entities.length > 0) {
	    list = new String[entities.length][2];
	    for (int i = 0; i < entities.length; i++) {
		list[i][0] = entities[i].getType();
		list[i][1] = entities[i].getName();
	    }
	}
	RemoteModelEvent event = new RemoteModelEvent(
		17, getUserId(), bean.getCurrentPage2(),
		list);
	return event;
    }

    /**
     * Creates a remote model event (type 18) with the types and names of the
     * target 2D entities.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createEntityUpdateEvent(VueModelEvent evt) {
	Vue2DEntity[] entities = (Vue2DEntity[]) evt.getTarget();
	String[][] list = null;
	if (entities != null && entities.length > 0) {
	    list = new String[entities.length][2];
	    for (int i = 0; i < entities.length; i++) {
		list[i][0] = entities[i].getType();
		list[i][1] = entities[i].getName();
	    }
	}
	RemoteModelEvent event = new RemoteModelEvent(
		18, getUserId(), bean.getCurrentPage2(),
		list);
	return event;
    }

    /**
     * Creates a remote model event (type 23) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent23(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(23,
		getUserId(), bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 16) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent16(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		16, getUserId(), bean.getCurrentPage2(),
		evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 19) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent19(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(19,
		getUserId(), bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 20) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent20(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		20, getUserId(), bean.getCurrentPage2(),
		evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 21) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent21(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		21, getUserId(),
		bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 22) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent22(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		22, getUserId(), bean.getCurrentPage2(),
		evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 24) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent24(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		24, getUserId(),
		bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 300) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent300(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		300, getUserId(),
		bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 14) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent14(VueModelEvent evt) {
	// This event also passes 0 as an ID argument, unlike the other argument events.
	RemoteModelEvent event = new RemoteModelEvent(
		14, getUserId(),
		bean.getCurrentPage2(), 0, evt.getArgument());
	return event;
    }

    /**
     * Creates a remote model event (type 15) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent15(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		15, getUserId(),
		bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates a RemoteModelEvent which represents the coordinate systems
     * of the 3D model and the ID of the active one.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createCoordinateSystemsEvent(VueModelEvent evt) {
	VueCoordinateSystem coordinateSystem =
		get3DController3().getCoordinateSystem();
	Enumeration enumerator = coordinateSystem.get();
	Vector systems = new Vector();
	while (enumerator.hasMoreElements()) {
	    systems.addElement((CoordinateSystem) enumerator.nextElement());
	}
	CoordinateSystem[] coordinateSystems = new CoordinateSystem[systems
		.size()];
	systems.copyInto(coordinateSystems);
	int activeSystemId = 0;
	CoordinateSystem activeSystem = coordinateSystem.getActiveSystem();
	if (activeSystem != null) {
	    activeSystemId = activeSystem.getID();
	}
	RemoteModelEvent event = new RemoteModelEvent(
		62, getUserId(),
		bean.getCurrentPage2(), new Object[] { coordinateSystems,
			new Integer(activeSystemId) });
	return event;
    }

    /**
     * Creates a remote model event (type 63) carrying the event argument.
     * @param evt the VueModelEvent
     * @return the remote event
     */
    private RemoteEvent createArgumentEvent63(VueModelEvent evt) {
	RemoteModelEvent event = new RemoteModelEvent(
		63, getUserId(),
		bean.getCurrentPage2(), evt.getArgument());
	return event;
    }

    /**
     * Creates the RemoteModelEvents which modify a 3D node.
     * @param node the modified node
     * @param arg the item changed
     * @return the remote events
     */
    private RemoteEvent[] createNodeEvents(VueEntity node, Object arg) {
	RemoteEvent[] event = null;
	try {
	    // Nodes with negative IDs produce no events.
	    if (node.getID() >= 0)
		if (arg == VueEntityAttributes.ATTRIB_RENDERMODE) {
		    VueEntity[] desc = node.getDescendants(new EntityFilter() {
			public boolean ok(VueEntity entity) {
			    return true;
			} });
		    int len = 1;
		    if (desc != null)
			len += desc.length;
		    // A render mode change produces one event for the node followed by one for each
		    // descendant, in getDescendants order. Events that are null are not filtered out here.
		    event = new RemoteEvent[len];
		    event[0] = createNodeModifierEvent(node, arg);
		    for (int i = 1; i < event.length; i++)
			event[i] = createNodeModifierEvent(desc[i - 1], arg);
		} else if (arg == VueEntityAttributes.ATTRIB_IMPORTED_MODELS) {
		    RemoteEvent tmpEvt = createImportedModelsEvent();
		    if (tmpEvt != null)
			event = new RemoteEvent[] { tmpEvt };
		} else {
		    RemoteEvent tmpEvt = createNodeModifierEvent(node, arg);
		    if (tmpEvt != null)
			event = new RemoteEvent[] { tmpEvt };
		}
	} catch (Exception e) {
	    Messages.debugMsg(150,
		    "Error while creating node modifier remote event: " + e);
	}
	return event;
    }

    /**
     * Creates a RemoteModelEvent which modifies the imported models in the 3D
     * tree.
     * @return the remote event
     */
    private RemoteEvent createImportedModelsEvent() {
	Vector files = (Vector) get3DController3().getVueEntity()
		.getEntityAttributes().getUserAttribute(
			VueEntityAttributes.ATTRIB_IMPORTED_MODELS);
	PAN_CtlImportFile[] fileArray = null;
	if (files != null) {
	    fileArray = new PAN_CtlImportFile[files.size()];
	    files.copyInto(fileArray);
	}
	RemoteModelEvent rme = new RemoteModelEvent(
		61, getUserId(), bean
			.getCurrentPage2(), fileArray);
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which retrieves the pmi visibility settings.
     * @return the remote event
     */
    private RemoteEvent createPmiVisibilityEvent() {
	VueEntityAttributes vea = get3DController3().getVueEntity()
		.getEntityAttributes();

	boolean treeVisibility[] = (boolean[]) vea
		.getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);

	int viewVisibility[] = (int[]) vea
	    	.getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY);

	Object[] pmiState = {treeVisibility, viewVisibility};

	RemoteModelEvent rme = new RemoteModelEvent(
		64, getUserId(), bean
			.getCurrentPage2(), pmiState);
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which modifies the currently selected node.
     * @param node the selected node
     * @param arg the item changed (e.g. transparency, visibility) 
     * @return the remote event
     */
    private RemoteEvent createNodeModifierEvent(VueEntity node, Object arg) {
	NodeModifier nodemod = new NodeModifier(node.getID());
	VueEntityAttributes ea = node.getEntityAttributes();
	RemoteModelEvent rme = null;
	if (arg == VueEntityAttributes.ATTRIB_TRANSPARENCY) {
	    Double value = (Double) ea
		    .getUserAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
	    nodemod.addType(4);
	    if (value != null)
		nodemod.setTranslucency(value.doubleValue());
	} else if (arg == VueEntityAttributes.ATTRIB_COLOR) {
	    Color value = (Color) ea
		    .getUserAttribute(VueEntityAttributes.ATTRIB_COLOR);
	    nodemod.addType(2);
	    if (value != null)
		nodemod.setColor(Util.jToWinRGB(value));
	} else if (arg == VueEntityAttributes.ATTRIB_VISIBILITY) {
	    Boolean value = (Boolean) ea
		    .getUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
	    nodemod.addType(1);
	    if (value != null)
		nodemod.setVisibility(value.booleanValue());
	} else if (arg == VueEntityAttributes.ATTRIB_RENDERMODE) {
	    Integer value = (Integer) ea
		    .getUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
	    nodemod.addType(8);
	    if (value != null)
		nodemod.setRenderMode(value.intValue());
	} else if (arg == VueEntityAttributes.ATTRIB_SECTION) {
	    SectioningOptions value = (SectioningOptions) ea
		    .getUserAttribute(VueEntityAttributes.ATTRIB_SECTION);
	    if (value != null) {
		nodemod.setSectionPoint(value.getPlaneOrigin(null));
		nodemod.setSectionNormal(value.getPlaneNormal(null));
		nodemod.setOptionShowFront(value.getOptionShowFront());
		nodemod.setOptionShowBack(value.getOptionShowBack());
		nodemod.setOptionShowEdges(value.getOptionShowEdges());
		nodemod.setOptionCreateSection(value.getOptionCreateSection());
		nodemod.enable(value.isEnabled());
	    } else {
		// A null section option is sent as a null section point, with type 32 still set.
		nodemod.setSectionPoint(null);
	    }
	    nodemod.addType(32);
	}
	// No event is produced when no attribute type was added, that is, when arg matches none of the
	// handled attributes.
	if (nodemod.getType() != 0)
	    rme = new RemoteModelEvent(102, getUserId(),
		    bean.getCurrentPage2(), node.getID(), nodemod);
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which carries the 3D view state.
     * @param axis the rotation axis to set, if it is a PAN_CtlPoint
     * @return the remote event
     */
    private RemoteEvent createViewTransformEvent(Object axis, boolean is3D) {
	RemoteModelEvent rme = null;
	try {
	    ViewState3D vs = get3DController3().getViewState(is3D);
	    if (axis instanceof PAN_CtlPoint)
		vs.setRotationAxis((PAN_CtlPoint) axis);
	    rme = new RemoteModelEvent(1,
		    getUserId(), bean.getCurrentPage2(), 0, vs);
	} catch (Exception e) {
	    Messages
		    .debugMsg(
			    150,
			    "Error while creating vue transform 3d remote event: "
				    + e);
	}
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which changes the tree structure.
     * @return the remote event
     */
    private RemoteEvent createTreeChangedEvent() {
	RemoteModelEvent rme = null;
	try {
	    NodeModifier[] nodemod = get3DController3()
		    .getModifiers(true, true);
	    rme = new RemoteModelEvent(101,
		    getUserId(), bean.getCurrentPage2(), nodemod);
	} catch (Exception e) {
	    Messages.debugMsg(150,
		    "Error while creating tree changed remote event: " + e);
	}
	return rme;
    }

    /**
     * Creates a selection event for the current 2D or 3D page.
     * @return the remote event
     */
    private RemoteEvent createSelectionEvent() {
	if (getBean().getVueBean().is3dPage())
	    return create3DSelectionEvent();

	return create2DSelectionEvent();
    }

    /**
     * Creates a RemoteModelEvent which pertains to a 2D entity selection.
     * @return the remote event
     */
    private RemoteEvent create2DSelectionEvent() {
	RemoteModelEvent rme = null;
	try {
	    Vue2DEntity[] selection = getBean().getVueBean().getController()
		    .get2DController().getSelector().get();
	    // A null selection is treated as size 0 and sent as a null list.
	    int size = selection == null ? 0 : selection.length;
	    String[][] list = null;
	    if (size > 0) {
		list = new String[size][2];
		for (int i = 0; i < size; i++) {
		    list[i][0] = selection[i].getType();
		    list[i][1] = selection[i].getName();
		}
	    }
	    rme = new RemoteModelEvent(3,
		    getUserId(), bean.getCurrentPage2(), 0, list);
	} catch (Exception e) {
	    Messages.debugMsg(150,
		    "Error while creating selection remote event: " + e);
	}
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which pertains to a 3D entity selection.
     * @return the remote event
     */
    private RemoteEvent create3DSelectionEvent() {
	RemoteModelEvent rme = null;
	try {
	    VueEntity[] selection = get3DController3().getSelector().get();
	    int[] list = null;
	    if (selection != null && selection.length > 0) {
		list = new int[selection.length];
		for (int i = 0; i < selection.length; i++)
		    list[i] = selection[i].getID();
	    }
	    rme = new RemoteModelEvent(3,
		    getUserId(), bean.getCurrentPage2(), 0, list);
	} catch (Exception e) {
	    Messages.debugMsg(150,
		    "Error while creating selection remote event: " + e);
	}
	return rme;
    }

    /**
     * Creates a RemoteModelEvent which pertains to the lighting on a 3D model.
     * @return the remote event, or null if no light source is enabled
     */
    private RemoteEvent createLightSettingsEvent() {
	RemoteModelEvent rme = null;
	try {
	    VueLighting lighting = get3DController3().getLighting();
	    int sources = lighting.getMaxSources();
	    int active = 0;
	    for (int i = 0; i < sources; i++)
		if (lighting.isEnabled(i))
		    active++;

	    // Returns null when no light source is enabled. Otherwise colors and positions are packed
	    // densely: for example, if sources 0 and 2 of 4 are enabled, both arrays have length 2.
	    if (active > 0) {
		double ambient = lighting.getAmbientLight();
		int[] colors = new int[active];
		PAN_CtlPoint[] position = new PAN_CtlPoint[active];
		int index = 0;
		for (int i = 0; i < sources; i++) {
		    if (lighting.isEnabled(i)) {
			colors[index] = lighting.getColor(i);
			position[index++] = lighting.getPosition(i, null);
		    }
		}

		rme = new RemoteModelEvent(9,
			getUserId(), bean.getCurrentPage2(), 0, new Object[] {
				new Double(ambient), new Integer(active),
				colors, position });
	    }
	} catch (Exception e) {
	    Messages.debugMsg(150,
		    "Error while creating Light settings remote event: " + e);
	}
	return rme;
    }

    /**
     * Sets sending to true or false.
     * 
     * @param send
     *            whether outgoing markup events are sent
     * @param flagUseCollapsor
     *            if true, the buffered markup events are sent when sending
     *            is turned on; otherwise they are discarded
     */
    void setSending(boolean send, boolean flagUseCollapsor) {
	// Synchronized on markupBuffer, as sendMarkupEvent is, so the flag change and the drain happen
	// as one step with respect to new markup events.
	synchronized (markupBuffer) {
	    sending = send;
	    if (sending) {
		if (flagUseCollapsor) {
		    // Buffered markup events are queued as one array request, which processRequest sends
		    // unfiltered.
		    RemoteEvent[] events = markupBuffer.drain();
		    if (events != null)
			addRequest(events);
		} else
		    markupBuffer.clear();
	    }
	}
    }

    /**
     * Sends a model event to all clients.
     */
    private void sendModelEvent(RemoteModelEvent evt) {
	synchronized (modelViewBuffer) {
	    // The buffer is filled before the request is queued, so that processRequest can find it
	    // when the job thread picks the request up.
	    modelViewBuffer.add(evt);
	    // Each model or view event sets a 20 delay on the job, giving later events a chance to
	    // collapse earlier ones in the buffer.
	    setDelay(20);
	    addRequest(evt);
	}
    }

    /**
     * Sends a view event to all clients.
     */
    private void sendViewEvent(RemoteViewEvent evt) {
	// Same ordering as sendModelEvent: buffer first, then the delay, then the request.
	synchronized (modelViewBuffer) {
	    modelViewBuffer.add(evt);
	    setDelay(20);
	    addRequest(evt);
	}
    }

    /**
     * Sends markup event to all clients, or buffers it while sending is off.
     */
    private void sendMarkupEvent(RemoteMarkupEvent evt) {
	synchronized (markupBuffer) {
	    // While sending is off, markup events are held in the collapsible buffer instead of going
	    // out; setSending later drains or clears it.
	    if (sending) {
		addRequest(evt);
	    } else {
		markupBuffer.add(evt);
	    }
	}
    }

    /**
     * Returns an array of view events which represent the current state of the
     * local Vue client.
     * @return the current state events
     */
    RemoteEvent[] getCurrentStateEvents() {
	// The page event always comes first, so the receiver switches page before applying the other
	// state.
	Vector list = new Vector();
	RemoteEvent event;
	int currentPage = getBean().getCurrentPage2();
	event = new RemoteViewEvent(7001,
		getUserId(), currentPage, new Integer(currentPage));
	list.addElement(event);

	// Further state is added only for file type 2; otherwise just the page event is returned.
	if (getBean().getVueBean().getFileType() == 2) {
	    PAN_LAYER[] layers = getBean().getVueBean().getLayersState();
	    if (layers != null && layers.length > 0) {
		event = new RemoteViewEvent(7005,
			getUserId(), currentPage, layers);
		list.addElement(event);
	    }

	    if (getBean().getVueBean().is3dPage()) {
		// Any of these creators may return null on error, and such nulls are added to the list as
		// they are.
		list.addElement(createTreeChangedEvent());
		list.addElement(createViewTransformEvent(null, false));
		list.addElement(createLightSettingsEvent());
		list.addElement(createSelectionEvent());
		// The event argument is not used by createCoordinateSystemsEvent, so null is accepted.
		list.addElement(createCoordinateSystemsEvent(null));
		list.addElement(createImportedModelsEvent());
		list.addElement(createPmiVisibilityEvent());
	    } else {
		addViewStateEvents(list, currentPage);
	    }

	    // add overlay state
	    Overlay[] overlays = getBean().getVueBean().getOverlays();
	    for (int i = 0; i < overlays.length; i++) {
		// if overlays haven't been assigned an ID, then assign it one
		if (overlays[i].getID() == -1) {
		    overlays[i].setID(nextOverlayId());
		}
		event = new RemoteViewEvent(7013,
			getUserId(), getBean().getCurrentPage2(),
			overlays[i].getOverlayInfo());
		list.addElement(event);
	    }
        }

	RemoteEvent[] events = new RemoteEvent[list.size()];
	list.copyInto(events);
	return events;
    }

    /**
     * Adds the view state events of the current 2D page to the specified
     * vector.
     * @param list the vector receiving the events
     * @param currentPage the current page
     */
    private void addViewStateEvents(Vector list, int currentPage) {
	RemoteEvent event;
	PAN_XREF[] xrefs = copyXRefs();
	if (xrefs != null && xrefs.length > 0) {
	    event = new RemoteViewEvent(7006,
		    getUserId(), currentPage, xrefs);
	    list.addElement(event);
	}

	int block = getBean().getVueBean().getBlock();
	// Tests the block against -1 and -100 before adding a block event; each 2D state snapshot
	// carries the block value returned by the bean.
	if (block != -1 || block != -100) {
	    event = new RemoteViewEvent(7007,
		    getUserId(), currentPage, new Integer(block));
	    list.addElement(event);
	}

	Object viewInfo = getViewInfo();
	if (viewInfo != null) {
	    event = new RemoteViewEvent(7004,
		    getUserId(), currentPage, viewInfo);
	    list.addElement(event);
	}

	// The view state goes last, after the xrefs, block and view, which are applied first.
	event = new RemoteViewEvent(7003,
		getUserId(), bean.getCurrentPage2(), getBean().getVueBean()
		.getController().getViewState());
	list.addElement(event);
    }

    /**
     * Duplicates all PAN_LAYERS from the local vue client and returns them
     * as an array. These layers are used to pack into a RemoteViewEvent.
     * @return the layer array
     */
    private PAN_LAYER[] copyLayers() {
	PAN_LAYER[] layers = getBean().getVueBean().getLayersState();
	PAN_LAYER[] copy = null;
	if (layers != null) {
	    copy = new PAN_LAYER[layers.length];
	    // Each layer is copied with the PAN_LAYER constructor rather than sent by reference.
	    for (int i = 0; i < layers.length; i++)
		copy[i] = new PAN_LAYER(layers[i]);
	}
	return copy;
    }

    /**
     * Duplicates all PAN_XREFs in the local vue client and returns them an
     * array. These XREFs are used to pack into a RemoteViewEvent.
     */
    private PAN_XREF[] copyXRefs() {
	PAN_XREF[] xrefs = getBean().getVueBean().getXRefsState();
	PAN_XREF[] copy = null;
	if (xrefs != null) {
	    copy = new PAN_XREF[xrefs.length];
	    for (int i = 0; i < xrefs.length; i++)
		copy[i] = new PAN_XREF(xrefs[i]);
	}
	return copy;
    }

    /**
     * Returns an object array which includes the view (PAN_VIEW) and its
     * corresponding index.
     */
    private Object getViewInfo() {
	PAN_VIEW view = getBean().getVueBean().getView();
	if (view == null)
	    return null;
	// A view ID of -2 is sent with index -2 without looking it up by name.
	if (view.getID() == -2)
	    return new Object[] { view, new Integer(-2) };
	PAN_VIEW[] names = getBean().getVueBean().getViewNames();
	int index = -1;
	// The index is found by matching the view name in getViewNames; it stays -1 if no name
	// matches.
	for (int i = 0; i < names.length; i++)
	    if (names[i].getName().equals(view.getName())) {
		index = i;
		break;
	    }
	return new Object[] { view, new Integer(index) };
    }
}
