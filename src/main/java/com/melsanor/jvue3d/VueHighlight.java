package com.melsanor.jvue3d;

/**
 * Highlighting of entities.
 */
public interface VueHighlight {
	/**
	 * The options say which entities to highlight and how; removeHighlight takes them off again,
	 * and clearHighlight takes off every highlight.
	 */
	public void addHighlight(HighlightOptions options);

	public void enableHighlight(boolean enable, HighlightOptions options);

	public void removeHighlight(HighlightOptions options);

	/**
	 * Removes every highlight of the model.
	 */
	public void clearHighlight();

	/**
	 * Sends the highlighted facets to a faceter.
	 */
	public boolean outputHighlight(HighlightOptions options, Faceter faceter);

	/**
	 * @return the highlights set on the entity, or null
	 */
	public HighlightOptions[] getHighlightOptions(VueEntity entity);

	/**
	 * Creates an entity that exists only to be highlighted, e.g. a face of a body.
	 *
	 * @return the new entity, or null if the arguments are not valid
	 */
	public VueEntity createHighlightEntity(int id, int type, VueEntity parent);
}
