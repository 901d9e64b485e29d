package com.melsanor.core;

import java.io.Serializable;

/**
 * A rectangle given by its four edges.
 */
public class Rect implements Serializable {

	static final long serialVersionUID = 6793209918722305536L;

	/**
	 * The order of the edges is not enforced; the fields are public, so left may exceed right.
	 */
	public int left;
	public int top;
	public int right;
	public int bottom;

	/** Creates a rectangle from its left, top, right and bottom edges. */
	public Rect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
