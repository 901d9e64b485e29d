package com.melsanor.jvueserver.connection;

import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.jvueserver.connection.rmi.RMIConfiguration;
import com.melsanor.jvueserver.event.RemoteEventListener;
import com.melsanor.jvueserver.event.ServerMessage;
import com.melsanor.jvueserver.event.ServerStateEvent;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConnectionsManager provides a networked way of event processing. When an event is received
 * from one of the servers primary or secondary it passes it to its collaboration listeners
 * if there are any else it will pass to its primary/secondary servers for further dispatch.
 * When an collaboration event is received from its collaboration listeners it sends to it all of
 * its primary/secondary server connections. <p>
 * The ConnectionsManager is also responsible for initiating synchronization. It listens to synchronization
 * events that come from the primary server and propogates to its synchronization listener if any.
 */
public final class ConnectionManager {
	private static final String CONNECTION_TYPE_RMI = "RMI";

    public static final int COLLABORATION_CHANNEL = 1;
	public static final int SYNCHRONIZATION_CHANNEL = 2;
	private static final int HEARTBEAT_CHANNEL = 3;
	
	private final JVueSettings settings;
	
	// <String,Connection>
	private final Map primaryServers = new HashMap();	
	// <String,Connection>
	private final Map secondaryServers = new HashMap();
	
	private final List collaborationListeners = new ArrayList();
	private final Object synchronizationLock = new Object();
	
	private final String serverName;
	private RemoteEventListener synchronizationListener;
    
    private static final int TIMEOUT_MILLIS = 60000;
    
    // One timeout object for each source
    private final Map timeOuts = new HashMap();
    
    private final List eventQueue = new LinkedList();
    
    private static final JVueLogger logger = 
		JVueLogger.getJVueLogger("com.melsanor.jvueserver.collaboration");
	
	private static JVueLogger getLogger() {
		return logger;
	}
	
    
    // The reconnection thread runs every TIMEOUT_MILLIS. It examines the TimeOuts
    // and for each one that has expired it queues a message on the heartbeat channel
    // for that source.
        
	/**
	 * ConnectionsManager will automatically on creation initialize the collaboration
	 * if this server is primary, and start the reconnection and event dispatcher threads.
	 *
	 * @param settings used to init the collaboration.
	 */
	public ConnectionManager(JVueSettings settings) {
		this.settings = settings;
		this.serverName = settings.getServerName();
		if (isPrimaryServer()) {
			startPrimaryServer(settings.getCollaborationProtocol());
		} 
		startReconnectionThread();
		startEventDispatcherThread();
	}
	
	private ConnectionConfiguration getConnection(String connectionType) { 
		if (CONNECTION_TYPE_RMI.equalsIgnoreCase(connectionType)) {
			try {
				RMIConfiguration.getInstance().init(this);
				return RMIConfiguration.getInstance();
			} 
			catch (Exception e) {
				getLogger().error("Error creating RMIConnection", e);
				return null;
			}
		}
		else {
			throw new IllegalArgumentException("Connection type " + 
				connectionType + " not recognized...");
		}	
	}
	
	/**
	 * Start the primary server for this connectionType
	 * 
	 * @param protocolType
	 */
	private void startPrimaryServer(String protocolType) {
		getLogger().debug("Starting primary server of type " + protocolType);
		getConnection(protocolType).startPrimaryServer();
	}
	
	/**
	 * Start the secondary servers for this connectionType
	 * 
	 * @param protocolType
	 */
	private void startSecondaryServers(String protocolType) {
		getLogger().debug("Starting secondary servers of type " + protocolType);
		getConnection(protocolType).startSecondaryServers();
	}
	
	/**
	 * Event received from network. Send based on channel
	 */
	public void eventReceived(ServerMessage message) {
		String source = message.getSource();
		int channel = message.getChannel();
		Object event = message.getContent();
		getLogger().debug("Received event from " + source + " event=" + event + " on channel " + channel);
		// The timeout is refreshed only on the primary and only for sources whose host part
		// matches this host, so remote senders never get a TimeOut entry or heartbeats.
		if (isPrimaryServer() && isMySecondaryServer(source)) {
			touchTimeOut(source);
		}
		// Any channel other than the three below throws, and the message is not routed further.
		switch (channel) {
		case COLLABORATION_CHANNEL:
			if (hasCollaborationListener()) {
				propagateToCollaborationListeners((RemoteEvent) event);
			}
			else {
				send(message);
			}
			break;
        case SYNCHRONIZATION_CHANNEL:
            propagateToSynchronizationListeners((RemoteEvent) event);
            // if I received these events send to secondaries onto channel
            if (isPrimaryServer()) {
            	send(message);
            }
            break;
        // Heartbeats only refresh the timeout above; they carry no content and are not forwarded.
        case HEARTBEAT_CHANNEL:
            break;
		default:
			throw new IllegalArgumentException("Unknow channel " + channel);
		}
	}

	/**
	 * Send an event over the channel
	 * 
	 * @param channel - COLLABORATION_CHANNEL or SYNCHRONIZATION_CHANNEL
	 * @param event
	 */
	public void send(int channel, Object event) {
		send(new ServerMessage(serverName, false, channel, event));
	} 

	/**
	 * Queues the message for the dispatcher thread instead of sending it here, so callers never
	 * block on network I/O and messages leave in the order they were queued.
	 */
	private void send(ServerMessage message) {
		synchronized (eventQueue) {
			collapseEvents(eventQueue, message.getContent());
			eventQueue.add(message);
			eventQueue.notify();
		}
	}

	
	/**
	 * Only model events whose event code is 1 collapse: any queued model event with the same code
	 * and entity ID is dropped, so only the newest state for that entity is sent. Other events,
	 * including other codes for the same entity, stay queued.
	 */
	private void collapseEvents(final List list, final Object event) {
		if (event instanceof RemoteModelEvent) {
			if (((RemoteEvent) event).getEvent() == 1) {
				RemoteModelEvent remoteModelEvent = (RemoteModelEvent) event;
				// Iterates eventQueue rather than the list parameter; the caller holds the
				// eventQueue lock, which makes iter.remove() here safe against the dispatcher
				// thread.
				Iterator iter = eventQueue.iterator();
				while (iter.hasNext()) {
					ServerMessage message = (ServerMessage) iter.next();
					if (message.getContent() instanceof RemoteModelEvent) {
						RemoteModelEvent rme = (RemoteModelEvent) message.getContent();
						if ((remoteModelEvent.getEvent() == rme.getEvent()) &&
							(remoteModelEvent.getEntityID() == rme.getEntityID())) {
							iter.remove();
						}
					}
				}
			}
		}
	}
	
	/**
	 * When the ConnectionsManager has at least one collaboration listener then
	 * it sends collaboration events to its collaboration listeners without
	 * sending to its primary/secondary servers. 
	 */
	private void sendToSelf(ServerMessage message) {
		int channel = message.getChannel();
        switch (channel) {
    	case COLLABORATION_CHANNEL:	
    		if (hasCollaborationListener()) {
    			propagateToCollaborationListeners((RemoteEvent) message.getContent());
    		}
    		break;
    	default:
    	}
	}
	
	/**
	 * Propagates the message to its secondary servers.
	 * 
	 * @param message
	 */
	private void sendToSecondaryServers(ServerMessage message) {
		String source = message.getSource(); 
		int channel = message.getChannel();
		Object event = message.getContent();
		
		synchronized (secondaryServers) {
			Iterator secondaries = secondaryServers.keySet().iterator();
			while (secondaries.hasNext()) {
				String secondary = (String) secondaries.next();
				if (source.equals(secondary)) { // don't send to source
					continue;
				}					
				getLogger().debug("Sending event " + event + " to secondary " + 
					secondary + " from " + source); 
				sendEventToPipe((Connection) secondaryServers.get(secondary), message);
			}
		}
	}

	/**
	 * Returns true when this process is the primary server (process index 0).
	 */
	public boolean isPrimaryServer() {
	    int processIndex = getSettings().getProcessIndex();
		return (processIndex == 0);
	}
	
	private boolean isMySecondaryServer(String serverName) {
		if (serverName == null) return false;
		String sourceHost = serverName;
		// Host comparison uses everything before the last colon, so "host:1099" matches host
		// "host" whatever the port; a name without a colon is compared whole.
		int index = sourceHost.lastIndexOf(':');
		if (index != -1) sourceHost = sourceHost.substring(0, index);
		return sourceHost.equals(getSettings().getHostName());
	}
	
	private void sendToPrimary(ServerMessage message) {
		String source = message.getSource(); 
		int channel = message.getChannel();
		Object event = message.getContent();
		synchronized (primaryServers) {
			Iterator primaries = primaryServers.keySet().iterator();
			while (primaries.hasNext()) {
				String primary = (String) primaries.next();
				// Substring match, so a primary key contained anywhere in the source string is
				// skipped as the source, not just an exact match.
				if  ((source.indexOf(primary)) != -1) continue; // don't send to source	
				Connection connection = (Connection) primaryServers.get(primary); 
				getLogger().debug("sending event " + event + " to primary " + 
					primary + " from " + source);
				// send a broadcasted copy of the message
				sendEventToPipe(connection, new ServerMessage(source, true, channel, event));
			}
		}
	}
	
	/**
	 * Send a message over the network, reconnecting and retrying once on failure
	 * @param connection
	 * @param message
	 */
	private void sendEventToPipe(Connection connection, ServerMessage message)  { 
		try { 
			connection.send(message); 
		} 
		catch (IOException e) { 
			getLogger().error("Message failed to arrive...", e);
			getLogger().error("Reconnecting");
			connection.reconnect(); 
			// send again
			try {
				Thread.sleep(2000); // 2 seconds
				connection.send(message);
			}
			catch (InterruptedException ie) {
				getLogger().error("Interrupted when sending message...", ie);
			}
			catch (IOException ioe) {
				getLogger().error("Message failed to arrive for resending...", e);
			}
		}
	}
	
	/**
	 * @return the settings
	 */
	public JVueSettings getSettings() {
		return settings;
	}

	/**
	 * Add a Primary Server, such as a JVueServer to ConnectionsManager.
	 * The server will receive collaboration and synchronization events.
	 * 
	 * @param connectionString
	 * @param connection
	 */
	public void addPrimaryServer(String connectionString, Connection connection) {

		synchronized (primaryServers) {
			getLogger().debug("Adding primary server for " + connectionString);	
			primaryServers.put(connectionString, connection); 
		}
	}
	
	/**
	 * Remove a primary server for this source
	 * @param connectionString
	 */
	public void removePrimaryServer(String connectionString) {
		synchronized (primaryServers) {
			getLogger().debug("Removing primary server for " + connectionString);	
			primaryServers.remove(connectionString); 
		}
	}

	/**
	 * Add a Secondary Server, such as a Collaboration Server, to this server.
	 * Then Receives collaboration and synchronization events from this server. 
	 */
	public void addSecondaryServer(String connectionString, Connection connection) {
		synchronized (secondaryServers) {
			if (isSourceConnected(connectionString, secondaryServers.keySet().iterator())) { 
				return;
			}
			getLogger().debug("Adding secondary server for " + connectionString);	
			secondaryServers.put(connectionString, connection); 
		}
	}
	
	/**
	 * Returns true if the source is already connected
	 * 
	 * @param connectionString
	 * @param connections
	 * @return
	 */
	private boolean isSourceConnected(String connectionString, Iterator connections) {
		// An unresolvable host gives a null address, and myAddress.equals then throws
		// NullPointerException; a non-numeric port after the last colon throws
		// NumberFormatException.
		InetAddress myAddress = getInetAddressOf(connectionString);
		int myPort = getPortOf(connectionString);
		while (connections.hasNext()) { 
			String otherSource = (String) connections.next();
			InetAddress otherAddress = getInetAddressOf(otherSource);
			int otherPort = getPortOf(otherSource);
			if (myAddress.equals(otherAddress) && (myPort == otherPort)) {
				return true;
			}
		}
		return false;
	}
	
	private String parseAddressOf(String connectionString) {
		if (connectionString.indexOf(':') != -1) {
			return connectionString.substring(0, connectionString.lastIndexOf(":")); // excl. port
		}
		return connectionString;
	}
	
	private InetAddress getInetAddressOf(String connectionString) {
		InetAddress myAddress = null;
		try {
			myAddress = InetAddress.getByName(parseAddressOf(connectionString));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return myAddress;
	}
	
	private int getPortOf(String connectionString) {
		int port;
		int index = connectionString.lastIndexOf(':');
		// -1 marks "no port", so two strings without ports on the same address count as equal.
		if (index == -1) port = -1; 
		else port = Integer.parseInt(connectionString.substring(index + 1));
		return port;
	}

	/**
	 * Requests the primary active server to start synchronization of this server.
	 */
	public void requestSynchronization() {
		getLogger().debug("ConnectionManager::Requesting synchronization");
		// The request goes on the collaboration channel, not the synchronization channel, and is
		// queued like any other outgoing event.
		send(COLLABORATION_CHANNEL, new ServerStateEvent(6, 0L, serverName));
	}
	
	private boolean hasCollaborationListener() {
		boolean ret;
		synchronized (collaborationListeners) {
			ret = (collaborationListeners.size() != 0);
		}
		return ret;
	}
	
	public void addCollaborationListener(RemoteEventListener listener) {
		getLogger().debug("Adding collab listener");	
		synchronized (collaborationListeners) {
			collaborationListeners.add(listener);
		}
	}
	
	public void removeCollaborationListener(RemoteEventListener listener) {
		synchronized (collaborationListeners) {
			collaborationListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners run while the list lock is held, so a listener calling add or
	 * removeCollaborationListener on another thread waits until propagation ends.
	 */
	private void propagateToCollaborationListeners(RemoteEvent event) {
		synchronized (collaborationListeners) {
			getLogger().debug("propagating " + event + " to " + collaborationListeners.size());
			Iterator iter = collaborationListeners.iterator();
			while (iter.hasNext()) {
				RemoteEventListener listener = (RemoteEventListener) iter.next();
				listener.remoteEventReceived(event);
			}
		}
	}
	
	/**
	 * Adds a listener of synchronization announcements.
	 */
	public void addSynchronizationListener(RemoteEventListener listener) {
		synchronized(synchronizationLock) {
			this.synchronizationListener = listener;
		}
	}
	
	/**
	 * Removes the synchronization listener.
	 */
	public void removeSynchronizationListener() {
		synchronized(synchronizationLock) {
			this.synchronizationListener = null;
		}
	}
	
	/**
	 * Passes a sync event to the synchronization listener, if any
	 * 
	 * @param event
	 */
	private void propagateToSynchronizationListeners(RemoteEvent event) {
		synchronized (synchronizationLock) {
			if (this.synchronizationListener != null) {
				synchronizationListener.remoteEventReceived(event);
			}
		}
	}
	
	/**
	 * Every TIMEOUT_MILLIS (60 seconds), each source not heard from for more than 60 seconds gets
	 * a heartbeat queued under its own name. Given the sleep, expiry is noticed up to about 120
	 * seconds after the last message.
	 */
	private void startReconnectionThread() {
		final Runnable runnable = new Runnable() {
			public void run() {
				while (true) {
					try {
						synchronized (timeOuts) {
							Iterator iter = timeOuts.keySet().iterator(); 
							while (iter.hasNext()) {
								String source = (String) iter.next();
								TimeOut t = getTimeOut(source); 
								if (t.hasExpired()) {
									send(new ServerMessage(source, false, HEARTBEAT_CHANNEL, null));
								}
							}
						}
						// Exceptions are logged and the loop goes on; the thread never ends and is
						// not a daemon, so it keeps the JVM alive.
						Thread.sleep(TIMEOUT_MILLIS);
					}
					catch (Exception e) {
						getLogger().error("Error in ConnectionManager Reconnection Thread", e);						
					}
				}
			}
		};
		final Thread thread = new Thread(runnable, "ReconnectionThread");
		thread.start();
	}
	
	// Each source has a TimeOut object that is touched whenever a message
	// from it arrives. It has expired when it was not touched for more
	// than TIMEOUT_MILLIS.

	private static class TimeOut {
		private long lastTouchTime;
		TimeOut() {
			touch();
		}
		/**
		 * Accessed without the timeOuts lock; the reader's view of lastTouchTime may lag behind.
		 */
		void touch() {
			lastTouchTime = System.currentTimeMillis();
		}
		/**
		 * Strictly greater than: exactly 60000 ms since the last touch has not yet expired.
		 */
		boolean hasExpired() {
			long currentTime = System.currentTimeMillis();
			boolean ret = ((currentTime - lastTouchTime) > TIMEOUT_MILLIS); 
			return ret;
		}
	}
	
	/**
	 * Creates and registers a fresh, just-touched TimeOut on first lookup, so an unknown source
	 * starts out as not expired.
	 */
	private TimeOut getTimeOut(String source) {
		TimeOut ret = null;
		synchronized (timeOuts) {
			ret = (TimeOut) timeOuts.get(source);
			if (ret == null) {
				ret = new TimeOut();
				timeOuts.put(source, ret);
			}
		}
		return ret;
	}
	
	private void touchTimeOut(String source) {
		TimeOut t = getTimeOut(source);
		t.touch();
	}

	/**
	 * Start a thread to dispatch events in queue synchronously. 
	 *
	 */
	private void startEventDispatcherThread() {
		final Runnable runnable = new Runnable() {
			public void run() {
				while (true) {
					try {
						ServerMessage message = null;
						synchronized (eventQueue) {
							// A single wait with no re-check loop; a wakeup with the queue still
							// empty makes remove(0) throw, and the outer catch logs it before
							// looping again.
							if (eventQueue.size() <=0) {
								try {
									eventQueue.wait();
								}
								catch (Exception e) {
									getLogger().error("Error waiting...", e);
								}
							}
							message = (ServerMessage) eventQueue.remove(0);
						}
						// Dispatch runs outside the queue lock so that senders can keep queueing
						// during slow network sends.
						dispatch(message);
					} 
					catch (Exception e) {
						getLogger().error("Error while dispatching Collaboration event", e);						
					}
				}
			}
		};
		final Thread thread = new Thread(runnable, "ConnectionEventDispatcherThread");
		thread.start();
	}
	
	/**
	 * Dispatch a collaboration notification.
	 */
	private void dispatch(ServerMessage message) {
		// Collaboration messages reach local listeners first, then every secondary except the
		// source. A primary also forwards messages that are not broadcasted to the other
		// primaries.
		if (message.getChannel() == COLLABORATION_CHANNEL) {
			sendToSelf(message);
		}
		// route to all my connections
		sendToSecondaryServers(message);
		if (isPrimaryServer()) {
			if (!message.broadcasted()) sendToPrimary(message);
		}
	}
	
}
