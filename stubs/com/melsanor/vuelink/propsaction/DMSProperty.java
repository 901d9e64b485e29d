// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.propsaction;

import com.melsanor.core.Property;

import java.util.Hashtable;

/**
 * A property the plug-in answers to Vue. It is a {@link Property} whose values may also be given
 * as objects (a Boolean, a CData text ...); their strings are its values.
 */
public class DMSProperty extends Property {

	private static final long serialVersionUID = 1L;

	/** The values as given, when given as objects; not sent anywhere but into the XML answer. */
	private final transient Object[] m_objects;

	public DMSProperty(String name) {
		this(name, (String[]) null, null, null, null);
	}

	public DMSProperty(String name, String value) {
		this(name, new String[] { value }, null, null, null);
	}

	public DMSProperty(String name, String[] values) {
		this(name, values, null, null, null);
	}

	public DMSProperty(String name, Boolean value) {
		this(name, null, new Object[] { value }, null, null);
	}

	public DMSProperty(String name, Object[] values) {
		this(name, null, values, null, null);
	}

	public DMSProperty(String name, DMSProperty[] children) {
		this(name, (String[]) null, null, children, null);
	}

	/**
	 * @param children any properties, e.g. the GUI elements of a prompt
	 */
	public DMSProperty(String name, Property[] children) {
		super(name, children);
		m_objects = null;
	}

	public DMSProperty(String name, String value, DMSProperty[] children) {
		this(name, new String[] { value }, null, children, null);
	}

	public DMSProperty(String name, String[] values, DMSProperty[] children) {
		this(name, values, null, children, null);
	}

	public DMSProperty(String name, String[] values, Object[] objects, DMSProperty[] children) {
		this(name, values, objects, children, null);
	}

	/**
	 * @param name the name
	 * @param values the values, or null to take the strings of the objects
	 * @param objects the values as objects, or null
	 * @param children the children, or null
	 * @param attributes the attributes ("multi", "constrained"), or null
	 */
	public DMSProperty(String name, String[] values, Object[] objects, DMSProperty[] children,
			Hashtable<String, Boolean> attributes) {
		super(name, (values == null) ? toStrings(objects) : values, null, children, attributes);
		m_objects = objects;
	}

	/**
	 * @return the values as given as objects, or null
	 */
	public Object[] getObjectValues() {
		return m_objects;
	}

	private static String[] toStrings(Object[] objects) {
		if (objects == null) {
			return null;
		}
		String[] strings = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			strings[i] = (objects[i] == null) ? null : objects[i].toString();
		}
		return strings;
	}
}
