package com.melsanor.core;

import java.io.Serializable;

/**
 * A bookmark of a document: its ID, its level in the bookmark tree, its state (expanded or not),
 * its name and its target.
 */
public class PAN_BOOKMARK implements Serializable {

	static final long serialVersionUID = 8419623975301125461L;

	private long id;
	private int level;
	private int state;
	private String name;
	private String target;

	/**
	 * Creates a bookmark.
	 * @param id ID of the bookmark
	 * @param level level in the bookmark tree (-1 for the root)
	 * @param state state of the bookmark
	 * @param name name shown
	 * @param target target of the bookmark, or null
	 */
	public PAN_BOOKMARK(long id, int level, int state, String name, String target) {
		this.id = id;
		this.level = level;
		this.state = state;
		this.name = name;
		this.target = target;
	}

	public int getLevel() {
		return level;
	}

	public int getState() {
		return state;
	}

	/**
	 * State is the only field that can change after construction; this class gives the other
	 * fields no setters.
	 */
	public void setState(int state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	/** The name, as the bookmark tree shows it. */
	public String toString() {
		// Returns the name itself, so a null name gives null.
		return name;
	}
}
