package com.melsanor.core;

import java.io.Serializable;

/**
 * How to show (highlight) an entity of a 2D drawing: the entity by its type, name and handle, the
 * highlight mode (2 draws lines wider), the RGB color, the action and whether the highlight is on.
 */
public class Vec2DShowEntity implements Serializable {

	static final long serialVersionUID = 7513866020411375960L;

	private String type;
	private String name;
	/**
	 * Mode, type and name have no setters and stay as constructed; color, action, handle and
	 * enabled can change.
	 */
	private int mode;
	private int color;
	private int action;
	/**
	 * -1 until a handle is assigned; only setHandle and the copy constructor change it.
	 */
	private int handle = -1;
	/**
	 * A new highlight is on by default.
	 */
	private boolean enabled = true;

	/**
	 * Creates a highlight of an entity.
	 * @param type type of the entity
	 * @param name name of the entity
	 * @param mode highlight mode
	 * @param color RGB color
	 * @param action action to apply
	 */
	public Vec2DShowEntity(String type, String name, int mode, int color, int action) {
		this.type = type;
		this.name = name;
		this.mode = mode;
		this.color = color;
		this.action = action;
	}

	/** Creates a copy. */
	public Vec2DShowEntity(Vec2DShowEntity e) {
		// The five-argument constructor does not take handle and enabled, so they are copied after
		// it. Without the next two lines a copy would fall back to -1 and on. Throws
		// NullPointerException when e is null.
		this(e.type, e.name, e.mode, e.color, e.action);
		handle = e.handle;
		enabled = e.enabled;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getMode() {
		return mode;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getHandle() {
		return handle;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
