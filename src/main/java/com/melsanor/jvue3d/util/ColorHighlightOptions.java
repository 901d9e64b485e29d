package com.melsanor.jvue3d.util;

import com.melsanor.jvue3d.Faceter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.VueEntity;

import java.util.Arrays;

/**
 * Highlight options that draw entities in a given color.
 * Equality ignores the entities and the enabled state, so the options stored on each entity
 * match the options they were copied from.
 */
public class ColorHighlightOptions implements HighlightOptions {

	/**
	 * Null means the whole model is highlighted.
	 */
	private VueEntity[] entities = null;
	private boolean enabled = true;
	private int highlightColor = 0;
	private int[] topologicalFilter = null;
	private int[] geometricFilter = null;
	private Faceter faceter = null;
	// Name of the component that created the options, so equal looking options of
	// different owners stay apart.
	private String owner = null;

	/**
	 * Highlights the whole model.
	 */
	public ColorHighlightOptions(boolean enabled, int highlightColor, int[] topologicalFilter,
		int[] geometricFilter) {
		this((VueEntity[]) null, enabled, highlightColor, topologicalFilter, geometricFilter);
	}

	public ColorHighlightOptions(VueEntity entity, boolean enabled, int highlightColor,
		int[] topologicalFilter, int[] geometricFilter) {
		// A null entity gives a one-element array holding null, not the null array that stands for
		// the whole model.
		this(new VueEntity[] { entity }, enabled, highlightColor, topologicalFilter,
			geometricFilter);
	}

	public ColorHighlightOptions(VueEntity[] entities, boolean enabled, int highlightColor,
		int[] topologicalFilter, int[] geometricFilter) {
		this.entities = entities;
		this.enabled = enabled;
		this.highlightColor = highlightColor;
		this.topologicalFilter = topologicalFilter;
		this.geometricFilter = geometricFilter;
	}

	/**
	 * Copies the options for a single entity.
	 */
	public ColorHighlightOptions(VueEntity entity, HighlightOptions source) {
		this(entity, source.isEnabled(), source.getHighlightColor(),
			source.getTopologicalFilter(), source.getGeometricFilter());
		// The faceter and owner are set after delegation because the other constructors take
		// neither. An owner is copied only from another ColorHighlightOptions; otherwise it stays
		// null.
		this.faceter = source.getFaceter();
		if (source instanceof ColorHighlightOptions) {
			this.owner = ((ColorHighlightOptions) source).owner;
		}
	}

	@Override
	public VueEntity[] getEntities() {
		return entities;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Enabled is not part of equals or hashCode, so it may change while the options sit in a
	 * hashed collection.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public int getHighlightColor() {
		return highlightColor;
	}

	@Override
	public int[] getTopologicalFilter() {
		return topologicalFilter;
	}

	@Override
	public int[] getGeometricFilter() {
		return geometricFilter;
	}

	@Override
	public Faceter getFaceter() {
		return faceter;
	}

	/**
	 * The owner takes part in equals but not in hashCode.
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ColorHighlightOptions)) {
			return false;
		}
		ColorHighlightOptions other = (ColorHighlightOptions) obj;
		// The faceter is compared by reference, so equal but distinct faceters make the options
		// unequal.
		return highlightColor == other.highlightColor
			&& Arrays.equals(topologicalFilter, other.topologicalFilter)
			&& Arrays.equals(geometricFilter, other.geometricFilter)
			&& faceter == other.faceter
			&& (owner == null ? other.owner == null : owner.equals(other.owner));
	}

	@Override
	public int hashCode() {
		// Only fields compared in equals are hashed, so equal options hash alike. Null filters
		// hash as 0. The factor 31 makes two swapped filter arrays usually hash differently.
		return highlightColor ^ Arrays.hashCode(topologicalFilter)
			^ (31 * Arrays.hashCode(geometricFilter));
	}
}
