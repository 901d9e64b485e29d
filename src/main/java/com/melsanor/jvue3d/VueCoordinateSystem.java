package com.melsanor.jvue3d;

import com.melsanor.core.CoordinateSystem;

import java.util.Enumeration;

/**
 * The coordinate systems of a model and the active one.
 */
public interface VueCoordinateSystem {
	public void add(CoordinateSystem system);

	public CoordinateSystem get(int id);

	/**
	 * @return an enumeration of all CoordinateSystem
	 */
	public Enumeration get();

	/**
	 * activeID names which of the given systems becomes active.
	 */
	public void set(CoordinateSystem[] systems, int activeID);

	public CoordinateSystem remove(int id);

	public void clear();

	/**
	 * Takes the same ID as get and remove.
	 */
	public void setActiveSystem(int id);

	public CoordinateSystem getActiveSystem();
}
