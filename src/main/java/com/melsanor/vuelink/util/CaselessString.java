package com.melsanor.vuelink.util;

import java.io.Serializable;
import java.util.Locale;

/**
 * A string key that equals any other CaselessString of the same text regardless of case. It
 * keeps the text as given, which toString returns.
 */
public class CaselessString implements Serializable {

	static final long serialVersionUID = 1L;

	private final String m_string;

	public CaselessString(String string) {
		m_string = string;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CaselessString)) {
			return false;
		}
		String other = ((CaselessString) o).m_string;
		// Two null texts are equal, and a null text never equals a non-null one.
		return (m_string == null) ? other == null : m_string.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// Folding to upper and then lower case with a fixed locale gives texts that differ only in
		// case the same hash, whatever the default locale.
		return (m_string == null) ? 0 : m_string.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH).hashCode();
	}

	@Override
	public String toString() {
		return m_string;
	}
}
