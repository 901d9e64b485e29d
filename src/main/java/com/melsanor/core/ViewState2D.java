package com.melsanor.core;

/**
 * The view of a 2D page: the extents, the rotation and flip of the drawing and of its markups, and
 * the block shown.
 */
public class ViewState2D extends ViewState {

	static final long serialVersionUID = 1460329512385120764L;

	/**
	 * Stored as given, without normalising: 370 stays 370.
	 */
	private double rotationAngle = 0.0;
	private int flip = 0;
	/**
	 * Kept apart from the drawing's rotation and flip. Setting one pair leaves the other
	 * unchanged.
	 */
	private double markupRotationAngle = 0.0;
	private int markupFlip = 0;
	/**
	 * 0 by default, like the flips.
	 */
	private int block = 0;

	/**
	 * Creates a 2D view state.
	 * @param extents the extents shown (kept, not copied)
	 */
	public ViewState2D(PAN_CtlRange extents) {
		super(extents);
	}

	/** Returns the rotation of the drawing in degrees. */
	public double getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(double angle) {
		rotationAngle = angle;
	}

	public int getFlip() {
		return flip;
	}

	public void setFlip(int flip) {
		this.flip = flip;
	}

	/** Returns the rotation of the markups in degrees. */
	public double getMarkupRotationAngle() {
		return markupRotationAngle;
	}

	public void setMarkupRotationAngle(double angle) {
		markupRotationAngle = angle;
	}

	public int getMarkupFlip() {
		return markupFlip;
	}

	public void setMarkupFlip(int flip) {
		markupFlip = flip;
	}

	public int getBlock() {
		return block;
	}

	public void setBlock(int block) {
		this.block = block;
	}
}
