package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The state of a measure shared with the other members of a collaboration session: the command,
 * the kind of measure and values stored under integer keys.
 */
public class MeasureInfo implements Serializable {

	static final long serialVersionUID = -1007338406224580934L;

	private int command;
	private int type;
	/**
	 * Keys are boxed to Integer. Hashtable accepts no null values.
	 */
	private Hashtable info = new Hashtable();

	/**
	 * Creates a measure state.
	 * @param command the command
	 * @param type the kind of measure
	 */
	public MeasureInfo(int command, int type) {
		// The command and type are fixed at creation. Only the stored values can change.
		this.command = command;
		this.type = type;
	}

	public int getCommand() {
		return command;
	}

	public int getType() {
		return type;
	}

	/** Stores a value under a key; a null value removes the key. */
	public void addInfo(int key, Object value) {
		// A null value cannot be stored in a Hashtable, so it removes the key instead.
		if (value == null)
			info.remove(Integer.valueOf(key));
		else
			info.put(Integer.valueOf(key), value);
	}

	/** Returns the value stored under a key, or null. */
	public Object getInfo(int key) {
		return info.get(Integer.valueOf(key));
	}
}
