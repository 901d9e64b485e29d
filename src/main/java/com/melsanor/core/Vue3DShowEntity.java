package com.melsanor.core;

import java.io.Serializable;

/**
 * An action (show, hide, highlight...) to apply to an entity of a 3D model, given by its ID.
 */
public class Vue3DShowEntity implements Serializable {

	/**
	 * Fixed so that streams written earlier still read back; changing it makes reading those
	 * streams fail.
	 */
	static final long serialVersionUID = -393551297318102665L;

	private int id;
	private int action;

	/**
	 * Creates the action for an entity.
	 * @param id ID of the entity
	 * @param action the action code
	 */
	public Vue3DShowEntity(int id, int action) {
		this.id = id;
		this.action = action;
	}

	public int getID() {
		return id;
	}

	public int getAction() {
		return action;
	}
}
