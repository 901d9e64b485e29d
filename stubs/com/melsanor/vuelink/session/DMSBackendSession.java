// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.session;

/**
 * A session with the DMS, made by the backend.
 */
public interface DMSBackendSession {

	String getID();

	Object getAttribute(String name);

	void setAttribute(String name, Object value);
}
