package com.melsanor.core;

import java.io.Serializable;

/**
 * A block (named group of entities) of a drawing.
 */
public class PAN_BLOCK implements Serializable {

	/**
	 * Changing this value stops previously serialized blocks from being read back.
	 */
	static final long serialVersionUID = -3890417252069376714L;

	private String name;

	public String getName() {
		return name;
	}
}
