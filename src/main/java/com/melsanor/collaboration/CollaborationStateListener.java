/*
 * Applies remote state events to the collaboration session held by a CollaborationBean and then
 * re-fires them to local listeners as bean events. onRemoteEvent keeps only RemoteStateEvent
 * instances. dispatchEvent routes each numeric event code to a handler, which updates users, host,
 * controller or document through the bean. onSessionUpdate compares a session-info diff with the
 * bean's current session and replays the matching events from the diff's checkpoint through
 * onRemoteEvent. All session state lives in the bean; the listener keeps only the bean reference.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteStateEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.util.Messages;

public class CollaborationStateListener implements RemoteEventListener {
	private CollaborationBean bean = null;

	public CollaborationStateListener(CollaborationBean bean) {
		this.bean = bean;
	}

	private CollaborationBean getBean() {
		return this.bean;
	}

	public void onRemoteEvent(RemoteEvent event) {
		if (!(event instanceof RemoteStateEvent)) {
			return;
		}

		RemoteStateEvent stateEvent = (RemoteStateEvent) event;
		dispatchEvent(stateEvent);
	}

	/**
	 * A handler runs only if acceptsEvent allows it. The final fire with code 23 happens for every
	 * state event, whether or not a handler ran.
	 */
	private void dispatchEvent(RemoteStateEvent event) {
		Messages.debugMsg(30, "process event: " + event.getEventTypeString());

		if (acceptsEvent(event)) {
			switch (event.getEvent()) {
			case 0:
				handleUserJoin(event);
				break;
			case 1:
				handleUserLogoff(event);
				break;
			case 2:
				handleSessionInfo(event);
				break;
			case 3:
				handleUserLookup(event);
				break;
			case 4:
				handleControllerChange(event);
				break;
			case 9:
				handleHostChange(event);
				break;
			case 10:
				handleLocalUserUpdate(event);
				break;
			case 7:
				handleSessionJoin(event);
				break;
			case 11:
				forwardToolEvent(event);
				break;
			case 12:
				forwardNoteEvent(event);
				break;
			case 101:
				handleDocChange(event);
				break;
			case 13:
				handleViewDocChange(event);
				break;
			case 14:
				handleUsersAdded(event);
				break;
			case 15:
				updateUserColor(event);
			// Codes 5, 6, 8 and 100, and any code not listed, reach no handler, so only the
			// trailing code-23 fire happens for them.
			case 5:
			case 6:
			case 8:
			case 100:
			}
		}

		getBean().fireEventWithData(23, event);
	}

	/**
	 * When the bean has a parent bean, only controller-change events (code 4) are applied; every
	 * other event is re-fired as 23 without touching session state.
	 */
	private boolean acceptsEvent(RemoteStateEvent event) {
		if ((getBean().getParentBean() != null) && (event.getEvent() != 4)) {
			return false;
		}
		return true;
	}

	/**
	 * The event's source ID picks the user, and the parameter is an Integer color. Only the first
	 * matching user gets a new PAN_LAYER built from its ID, display name and that color. Code 22
	 * fires even if no user matched.
	 */
	private void updateUserColor(RemoteStateEvent event) {
		User[] users = getBean().getSessionInfo().getUsers();
		for (int i = 0; i < users.length; ++i) {
			if (users[i].getID().getID() == event.getSourceID()) {
				int color = ((Integer) event.getParameter()).intValue();
				Messages.debugMsg(100, "Modify layer color for user "
						+ users[i] + " to color " + color);
				users[i].setUserData(new PAN_LAYER(users[i].getID().getID(),
						users[i].getDisplayName(), color, (byte) 1, false));
				break;
			}
		}
		getBean().fireEventWithData(22, null);
	}

	/**
	 * The parameter is an Object[] whose element 1 is the joining User. A known user is marked
	 * logged on and takes the joiner's layer data only when its current color is -1. An unknown
	 * user is added to the session.
	 */
	private void handleUserJoin(RemoteStateEvent event) {
		User joineUser = (User) ((Object[]) event.getParameter())[1];

		CollaborationSessionInfo sinfo = getBean().getSessionInfo();
		User[] users = sinfo.getUsers();
		boolean alreadyJoined = false;

		for (int i = 0; i < users.length; ++i) {
			if (joineUser.equals(users[i])) {
				users[i].setLoggedOn(true);
				if (((PAN_LAYER) users[i].getUserData()).getColor() == -1) {
					users[i].setUserData(joineUser.getUserData());
				}
				alreadyJoined = true;
				break;
			}
		}

		if (!alreadyJoined) {
			// Only the host assigns colors, so every participant converges on the host's choice
			// through the code-15 event handled by updateUserColor.
			if (getBean().isHost()) {
				User[] u = sinfo.getUsers();
				int[] colorData = sinfo.getColorData();
				PAN_LAYER data = (PAN_LAYER) joineUser.getUserData();
				int color = data.getColor();

				// The index cycles through the palette by the current user count. For example, 3
				// users and an 8-entry colorData give colorData[3]; 9 users give colorData[1].
				int colorIndex = colorData[(u.length % colorData.length)];
				if (colorIndex != color) {
					data.setColor(colorIndex);
					Messages.debugMsg(60, "Replacing with valid color index "
							+ colorIndex);
					getBean()
							.sendRemoteEventsNotifying(
									new RemoteEvent[] { new RemoteStateEvent(
											15, joineUser.getID().getID(),
											new Integer(colorIndex)) }, false);
				}
			}

			sinfo.addUser(joineUser, true);
		}

		getBean().fireEventWithData(1, joineUser);
	}

	/**
	 * The loop has no break, so every session entry equal to the user is marked logged off.
	 */
	private void handleUserLogoff(RemoteStateEvent event) {
		User logOffUser = (User) ((Object[]) event.getParameter())[1];

		User[] users = getBean().getSessionInfo().getUsers();
		boolean loggedOff = false;
		for (int i = 0; i < users.length; ++i) {
			if (!(logOffUser.equals(users[i])))
				continue;
			users[i].setLoggedOn(false);
		}

		getBean().fireEventWithData(2, logOffUser);
	}

	/**
	 * Parameters that are not CollaborationSessionInfo are ignored and fire nothing.
	 */
	private void handleSessionInfo(RemoteStateEvent event) {
		Object parameter = event.getParameter();
		if (parameter instanceof CollaborationSessionInfo) {
			getBean().addUserSession((CollaborationSessionInfo) parameter);
			getBean().fireEventWithData(3, parameter);
		}
	}

	private void handleUserLookup(RemoteStateEvent event) {
		Object parameter = event.getParameter();
		if (parameter instanceof UserID) {
			User lookUpUser = getBean().getUserInSession(
					((UserID) parameter).getID());
			if (lookUpUser != null)
				getBean().fireEventWithData(10, lookUpUser);
		}
	}

	private void handleControllerChange(RemoteStateEvent event) {
		Object parameter = event.getParameter();
		if (parameter instanceof UserID) {
			UserID id = (UserID) parameter;
			User controller = getBean().getUserInSession(id.getID());
			if (controller != null) {
				getBean().onControllerChanged(controller);
				getBean().fireEventWithData(11, controller);
			}
		}
	}

	/**
	 * Code 17 fires only when the event names the local user and that user is still found in the
	 * session.
	 */
	private void handleLocalUserUpdate(RemoteStateEvent event) {
		Object parameter = event.getParameter();
		if (parameter instanceof UserID) {
			UserID id = (UserID) parameter;
			if (getBean().getUser().getID().equals(id)) {
				User newUser = getBean().getUserInSession(id.getID());
				if (newUser != null)
					getBean().fireEventWithData(17, newUser);
			}
		}
	}

	private void handleHostChange(RemoteStateEvent event) {
		Object parameter = event.getParameter();
		if (parameter instanceof UserID) {
			UserID id = (UserID) parameter;
			User host = getBean().getUserInSession(id.getID());
			if (host != null) {
				getBean().onHostChanged(host);
				getBean().fireEventWithData(15, host);
			}
		}
	}

	/**
	 * Element 0 of the parameter array is the session ID, which is removed from the bean's
	 * sessions. The whole array is passed on with code 14.
	 */
	private void handleSessionJoin(RemoteStateEvent event) {
		Object[] data = (Object[]) event.getParameter();
		CollaborationSessionID sessionID = (CollaborationSessionID) data[0];
		String userName = (String) data[1];

		getBean().removeUserSession(sessionID);
		getBean().fireEventWithData(14, data);
	}

	private void forwardToolEvent(RemoteStateEvent event) {
		getBean().fireEventWithData(18, event.getParameter());
	}

	private void forwardNoteEvent(RemoteStateEvent event) {
		getBean().fireEventWithData(19, event.getParameter());
	}

	/**
	 * Only the controller switches its own document here; every other participant just gets code
	 * 101.
	 */
	private void handleDocChange(RemoteStateEvent event) {
		DocID docID = (DocID) event.getParameter();

		if (getBean().isController()) {
			getBean().setFileInternal(docID);
		}
		getBean().fireEventWithData(101, docID);
	}

	/**
	 * A non-controller accepts the change only when its sender is a session user who is the
	 * controller. A locked view switches at once; otherwise the event is queued in the bean. The
	 * controller skips both steps and only fires 21.
	 */
	private void handleViewDocChange(RemoteStateEvent event) {
		Object[] data = (Object[]) event.getParameter();
		DocID docID = (DocID) data[0];
		User user;
		if (!(getBean().isController())) {
			user = getBean().getUserInSession(event.getSourceID());
			if ((user == null) || (!(user.isController())))
				return;
		}

		if (!(getBean().isController())) {
			if (getBean().isViewLocked())
				getBean().setFileInternal(docID);
			else {
				getBean().queueRemoteEvent(event);
			}
		}
		getBean().fireEventWithData(21, docID);
	}

	/**
	 * Each user is added with the flag false, unlike the true used on join.
	 */
	private void handleUsersAdded(RemoteStateEvent event) {
		CollaborationSessionInfo csi = getBean().getSessionInfo();
		User[] users = (User[]) event.getParameter();
		for (int i = 0; i < users.length; ++i) {
			csi.addUser(users[i], false);
		}
		getBean().fireEventWithData(20, users);
	}

	/**
	 * Intentionally empty: this listener has no pending events or checkpoint state to process.
	 */
	public void processPendingEvents() {
	}

	public void processCheckPoint(CheckPoint checkPoint) {
	}

	/**
	 * Host and controller changes are replayed before user changes, and the document change comes
	 * last. Each replay uses the latest matching event found in the checkpoint; when no such event
	 * exists, the difference is left unapplied.
	 */
	public void onSessionUpdate(CollaborationSessionInfo diff) {
		RemoteEvent[] events = diff.getCheckPoint().getSessionRemoteEvents();
		CollaborationSessionInfo sinfo = getBean().getSessionInfo();

		if (!(sinfo.getHost().equals(diff.getHost()))) {
			RemoteEvent hostChangeEvent = findEvent(events, 9);
			if (hostChangeEvent != null) {
				onRemoteEvent(hostChangeEvent);
			}

		}

		if (!(sinfo.getController().equals(diff.getController()))) {
			RemoteEvent controllerChangeEvent = findEvent(events, 4);
			if (controllerChangeEvent != null) {
				onRemoteEvent(controllerChangeEvent);
			}
		}

		User[] diffUsers = diff.getUsers();
		User[] sessionUsers = sinfo.getUsers();
		for (int i = 0; i < diffUsers.length; ++i) {
			User sessionUser = null;
			// Starts true, so a diff user missing from the session also enters the login branch
			// below.
			boolean loginStateChange = true;
			for (int j = 0; j < sessionUsers.length; ++j) {
				if (!(diffUsers[i].equals(sessionUsers[j])))
					continue;
				sessionUser = sessionUsers[j];
				loginStateChange = diffUsers[i].isLoggedOn() == sessionUsers[j]
						.isLoggedOn() ? false : true;
				break;
			}
			RemoteEvent event;
			// For a new user who is logged on, the join event may be replayed twice. The second
			// pass finds the user already added and only marks it logged on.
			if (sessionUser == null) {
				event = findUserEvent(diffUsers[i], events, 0);
				if (event != null) {
					onRemoteEvent(event);
				}
			}
			if (loginStateChange)
				if (diffUsers[i].isLoggedOn()) {
					event = findUserEvent(diffUsers[i], events, 0);
					if (event != null)
						onRemoteEvent(event);
				} else {
					// A logged-off user who was never in the session gets no event.
					if (sessionUser == null)
						continue;
					event = findUserEvent(diffUsers[i], events, 1);
					if (event != null) {
						onRemoteEvent(event);
					}

				}
		}

		// Documents are compared by remote name only. A difference replays the view-document
		// change (code 13), not the code-101 document change.
		if (!(sinfo.getDocID().getRemoteName().equals(diff.getDocID()
				.getRemoteName()))) {
			RemoteEvent docChangeEvent = findEvent(events, 13);
			if (docChangeEvent != null)
				onRemoteEvent(docChangeEvent);
		}
	}

	/**
	 * Scans from the end so the most recent event from this user with this code wins. Returns null
	 * when none matches.
	 */
	private RemoteEvent findUserEvent(User user, RemoteEvent[] events,
			int eventID) {
		long userID = user.getID().getID();
		RemoteEvent returnEvent = null;

		for (int i = events.length - 1; i >= 0; --i) {
			if ((!(events[i] instanceof RemoteStateEvent))
					|| (events[i].getSourceID() != userID)
					|| (((RemoteStateEvent) events[i]).getEvent() != eventID))
				continue;
			returnEvent = events[i];
			break;
		}

		return returnEvent;
	}

	/**
	 * Like findUserEvent but ignores the source, returning the latest state event with the given
	 * code, or null.
	 */
	private RemoteEvent findEvent(RemoteEvent[] events, int eventID) {
		RemoteEvent returnEvent = null;

		for (int i = events.length - 1; i >= 0; --i) {
			if ((!(events[i] instanceof RemoteStateEvent))
					|| (((RemoteStateEvent) events[i]).getEvent() != eventID))
				continue;
			returnEvent = events[i];
			break;
		}

		return returnEvent;
	}
}
