// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.propsaction.arguments;

/**
 * A part of a multipart request of Vue: its name ("file", "xml"), its content type and its
 * content, a File the connector saved it to or a String.
 */
public class DMSArgument {

	private final String m_name;
	private final String m_type;
	private final Object m_value;

	public DMSArgument(String name, String type, Object value) {
		m_name = name;
		m_type = type;
		m_value = value;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		return m_type;
	}

	public Object get() {
		return m_value;
	}
}
