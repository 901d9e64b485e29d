package com.melsanor.vuelink.xml;

/**
 * A property value that is written into the XML as a CDATA section, such as an XML text that must
 * travel unparsed.
 */
public class CData {

	private final String m_data;

	public CData(String data) {
		// The data is kept as given, so a null makes toString return null.
		m_data = data;
	}

	public String getData() {
		return m_data;
	}

	@Override
	public String toString() {
		return m_data;
	}
}
