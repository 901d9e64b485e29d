package com.melsanor.jvueserver.connection;

import com.melsanor.jvueserver.event.ServerMessage;

import java.io.IOException;

/**
 * Interface that defines a network connection
 */
public interface Connection {
	/**
	 * Send an event over the network
	 * @param message
	 * @throws IOException
	 */
	public void send(ServerMessage message) throws IOException;
	
	/**
	 * Send an event received from the network to event manager to
	 * properly dispatch it to listeners
	 * @param message
	 */
	public void onMessageReceived(ServerMessage message);

	/**
	 * Check connection and attempt to reconnect when connection has failed
	 */
	public void reconnect();
}
