package com.melsanor.jvueserver.event;

/**
 * The ServerEventListener interface must be implemented for all object that
 * need to be notified when a ServerEvent occurs.
 * 
 */
public interface ServerEventListener {
    /**
     * This method is invoked whenever a server event occurs in the framework.
     * 
     * @param event
     *            The server event that occured.
     */
    public void onServerEvent(ServerEvent event);
}
