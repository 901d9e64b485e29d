package com.melsanor.core;

import java.io.Serializable;

/**
 * An external reference (XREF) of a drawing: its ID, its name, the file it refers to and its
 * state (1 shown, 0 hidden, -1 cannot be changed).
 */
public class PAN_XREF implements Serializable {

	static final long serialVersionUID = 5572093104863541327L;

	private long id;
	private String name;
	private String fileName;
	/**
	 * 1 shown, 0 hidden, -1 the state cannot be changed.
	 */
	private int state;

	/** Creates a copy of an XREF. */
	public PAN_XREF(PAN_XREF xref) {
		// A shallow copy. The strings are shared, as they are immutable.
		id = xref.id;
		name = xref.name;
		fileName = xref.fileName;
		state = xref.state;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	/** Returns 1 if the XREF is shown, 0 if hidden, -1 if its state cannot be changed. */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
