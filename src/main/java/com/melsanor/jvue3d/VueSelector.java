package com.melsanor.jvue3d;

/**
 * The selected entities of a model. The source tells the listeners who changed the selection.
 */
public interface VueSelector {
	public int count();

	/**
	 * set replaces the selection and add extends it; the source, where given, reaches the
	 * listeners.
	 */
	public void set(VueEntity[] entities);

	public void set(VueEntity[] entities, Object source);

	public void add(VueEntity[] entities);

	public void add(VueEntity[] entities, Object source);

	public void add(VueEntity entity);

	public void add(VueEntity entity, Object source);

	public void remove(VueEntity[] entities);

	public void remove(VueEntity entity);

	public VueEntity[] get();
}
