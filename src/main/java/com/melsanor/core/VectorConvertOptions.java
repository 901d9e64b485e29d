package com.melsanor.core;

/**
 * Options of a conversion to a vector format; the pens map the colors of the drawing to output
 * pens.
 */
public class VectorConvertOptions extends ConvertOptions2D {

	static final long serialVersionUID = 8870266317416917582L;

	private Pen[] pens = null;

	/** Returns the pens, or null. */
	@Override
	public Pen[] getPens() {
		return pens;
	}

	/** Sets the pens; anything but a Pen array is ignored. */
	@Override
	public void setPens(Object pens) {
		// null or any other type leaves the current pens unchanged, so this call cannot clear
		// them.
		if (pens instanceof Pen[])
			this.pens = (Pen[]) pens;
	}
}
