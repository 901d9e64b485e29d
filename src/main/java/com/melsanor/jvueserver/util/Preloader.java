/*
 * Hook run with the server settings; any exception from load reaches its caller.
 */
package com.melsanor.jvueserver.util;

public interface Preloader {
	public void load(JVueSettings settings) throws Exception;
}
