package com.melsanor.core;

import java.io.Serializable;

/**
 * A named set of layer states. A full set (type 1) gives the states of all layers; a partial set
 * (type 2) only changes the layers it lists. A set may also give the extents to show (or null) and
 * the flip to apply (-1 when not given).
 */
public class LayerSet implements Serializable {

	static final long serialVersionUID = 2432981733092624063L;

	/** Type of a set that gives the states of all layers. */
	public static final int FULL = 1;
	/** Type of a set that only changes the layers it lists. */
	public static final int PARTIAL = 2;

	private String name;
	private PAN_LAYER[] layers;
	private int type;
	private PAN_CtlRange extents;
	private int flip;

	/** Creates a full set with no extents and no flip. */
	public LayerSet(String name, PAN_LAYER[] layers) {
		// A null extent and a flip of -1 mean that neither is given.
		this(name, layers, FULL, null, -1);
	}

	/**
	 * Creates a set.
	 * @param name name of the set
	 * @param layers the layer states (kept, not copied), or null
	 * @param type FULL or PARTIAL
	 * @param extents the extents to show, or null
	 * @param flip the flip to apply, or -1
	 */
	public LayerSet(String name, PAN_LAYER[] layers, int type, PAN_CtlRange extents, int flip) {
		this.name = name;
		// The array is kept by reference, so changes to it, or to the layers in it, show through
		// this set.
		this.layers = layers;
		this.type = type;
		this.extents = extents;
		this.flip = flip;
	}

	/** Creates a copy; the layers are copied too. */
	public LayerSet(LayerSet set) {
		name = set.name;
		type = set.type;
		// The copy owns its extents and layers, so changes made through one set never reach the
		// other.
		extents = set.extents == null ? null : new PAN_CtlRange(set.extents);
		flip = set.flip;
		// A null layer array stays null in the copy.
		if (set.layers != null) {
			layers = new PAN_LAYER[set.layers.length];
			for (int i = 0; i < layers.length; i++)
				layers[i] = new PAN_LAYER(set.layers[i]);
		}
	}

	public String getName() {
		return name;
	}

	public PAN_LAYER[] getLayers() {
		return layers;
	}

	public boolean isPartial() {
		return type == PARTIAL;
	}

	/** Returns the extents to show, or null. */
	public PAN_CtlRange getExtents() {
		return extents;
	}

	/** Returns the flip to apply, or -1. */
	public int getFlip() {
		return flip;
	}

	/**
	 * Tests if the given layer states already are the states of this set: every layer of the set
	 * has an equal layer of the same ID among them (and, for a full set, they hold no other
	 * layers).
	 * @param current the layer states to test
	 * @return true if applying the set would change nothing
	 */
	public boolean hasSameSettings(PAN_LAYER[] current) {
		// A set without layers changes nothing, so any states already match it.
		if (layers == null)
			return true;
		// A full set must list exactly as many layers as are current, while a partial set may list
		// fewer. For a full set of 3 layers and 4 current layers the answer is false before any
		// layer is compared.
		if (current == null || (!isPartial() && current.length != layers.length))
			return false;
		for (int i = 0; i < layers.length; i++) {
			PAN_LAYER layer = find(current, layers[i].getID());
			// A listed layer that is missing from the current states counts as a difference.
			if (layer == null || !layer.equals(layers[i]))
				return false;
		}
		return true;
	}

	/**
	 * Applies the layers of this set to the given layer states, matched by ID: color, printable
	 * state, polarity and state (PAN_LAYER.STATE_TOGGLE switches the current state).
	 * @param current the layer states to change in place
	 * @return true if a layer state changed
	 */
	public boolean applyPartialSettings(PAN_LAYER[] current) {
		boolean changed = false;
		// With either array null nothing is applied and the answer is false.
		for (int i = 0; layers != null && current != null && i < layers.length; i++) {
			PAN_LAYER layer = find(current, layers[i].getID());
			// Layers of the set that are not among the current states are skipped, not added.
			if (layer == null)
				continue;
			// The copy taken before the change lets the method report whether anything actually
			// changed.
			PAN_LAYER before = new PAN_LAYER(layer);
			byte state = layers[i].getState();
			// A toggle is never stored as a state. A layer that is on turns off and any other
			// state turns on, so applying the same toggle twice restores an on or off layer.
			if (state == PAN_LAYER.STATE_TOGGLE)
				state = layer.getState() == PAN_LAYER.STATE_ON ? PAN_LAYER.STATE_OFF : PAN_LAYER.STATE_ON;
			layer.setState(state);
			layer.setColor(layers[i].getColor());
			layer.setPrintable(layers[i].isPrintable());
			layer.setPolarity(layers[i].getPolarity());
			if (!layer.equals(before))
				changed = true;
		}
		return changed;
	}

	private static PAN_LAYER find(PAN_LAYER[] layers, long id) {
		// Null entries are skipped, and the first layer with the ID wins.
		for (int i = 0; i < layers.length; i++)
			if (layers[i] != null && layers[i].getID() == id)
				return layers[i];
		return null;
	}
}
