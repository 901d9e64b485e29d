package com.melsanor.jvue3d;

/**
 * Selects entities, e.g. when walking the model tree.
 */
public interface EntityFilter {
	/**
	 * @return true if the entity is accepted
	 */
	public boolean ok(VueEntity entity);
}
