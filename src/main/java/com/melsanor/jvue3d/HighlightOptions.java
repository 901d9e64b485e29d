package com.melsanor.jvue3d;

/**
 * Describes how a set of entities is highlighted. Two options are equal when they highlight in
 * the same way, whatever their entities and enabled state.
 */
public interface HighlightOptions {
	/**
	 * @return the highlighted entities; null means the whole model
	 */
	public VueEntity[] getEntities();

	/**
	 * The enabled state is not part of equality, so toggling it keeps two options equal.
	 */
	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	/**
	 * @return the RGB highlight color, or a value that is not RGB for the entity's own color
	 */
	public int getHighlightColor();

	/**
	 * @return the entity types (VueEntity.TYPE_*) to highlight; null means all
	 */
	public int[] getTopologicalFilter();

	/**
	 * @return the geometric kinds of faces, edges and vertices to highlight; null means all
	 */
	public int[] getGeometricFilter();

	/**
	 * @return the faceter that outputs the highlighted entities itself, or null
	 */
	public Faceter getFaceter();
}
