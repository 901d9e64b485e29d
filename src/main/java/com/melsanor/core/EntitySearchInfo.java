package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The state of an entity search shared through events: the kind of search and values stored
 * under integer keys.
 */
public class EntitySearchInfo implements Serializable {

	static final long serialVersionUID = 4871200463922960285L;

	private int type;
	private Hashtable info = new Hashtable();

	/**
	 * Creates a search state.
	 * @param type the kind of search
	 */
	public EntitySearchInfo(int type) {
		this.type = type;
	}

	/** Stores a value under a key; a null value removes the key. */
	public void addInfo(int key, Object value) {
		// Hashtable holds no null values, so a null value removes the key instead of being stored.
		if (value == null)
			info.remove(Integer.valueOf(key));
		else
			info.put(Integer.valueOf(key), value);
	}

	/** Returns the value stored under a key, or null. */
	public Object getInfo(int key) {
		// Keys are boxed to Integer, so the same int always finds the same entry.
		return info.get(Integer.valueOf(key));
	}

	public void removeInfo(int key) {
		info.remove(Integer.valueOf(key));
	}
}
