package com.melsanor.core;

import java.io.Serializable;

/**
 * A request to release (simplify) model data held by the server: the action, what kind of data
 * to release and the handles of the entities concerned (null for all).
 */
public class PAN_CtlReleaseData implements Serializable {

	static final long serialVersionUID = -8652148025905340367L;

	private int action;
	private int kind;
	private int[] handles;

	/**
	 * Creates a request.
	 * @param action the release action
	 * @param kind the kind of data to release
	 * @param handles the handles of the entities concerned, or null for all
	 */
	public PAN_CtlReleaseData(int action, int kind, int[] handles) {
		this.action = action;
		this.kind = kind;
		// The array is stored as given, not copied, so later changes by the caller show in the
		// request. Null stands for all entities.
		this.handles = handles;
	}
}
