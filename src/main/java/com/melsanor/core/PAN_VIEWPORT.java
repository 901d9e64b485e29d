package com.melsanor.core;

import java.io.Serializable;

/**
 * A viewport of a drawing layout and the states of its layers.
 */
public class PAN_VIEWPORT implements Serializable {

	static final long serialVersionUID = -7216390481153226048L;

	/**
	 * Null, not an empty array, for a viewport made with the no-argument constructor.
	 */
	private PAN_LAYER[] layers;

	/** Creates a viewport with no layers. */
	public PAN_VIEWPORT() {
	}

	/**
	 * Creates a viewport.
	 * @param layers the layers of the viewport (kept, not copied)
	 */
	public PAN_VIEWPORT(PAN_LAYER[] layers) {
		this.layers = layers;
	}

	public PAN_LAYER[] getLayers() {
		return layers;
	}

	public void setLayers(PAN_LAYER[] layers) {
		this.layers = layers;
	}
}
