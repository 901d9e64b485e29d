package com.melsanor.jvueserver.connection;

/**
 * Protocol-specific startup hooks; getConnection in ConnectionManager initializes the instance
 * before either start method is called.
 */
public interface ConnectionConfiguration {
	
	/**
	 * Start the primary server
	 */
	public void startPrimaryServer();
	
	/**
	 * Start the secondary servers
	 */
	public void startSecondaryServers();
}
