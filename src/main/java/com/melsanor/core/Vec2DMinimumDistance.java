package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A minimum distance query on a 2D drawing and its result. The query holds two sets of entities,
 * each entity given by its type and name, and whether both entities must lie on the same layer.
 * The result is the smallest distance between an entity of the first set and one of the second
 * (-1 when none was found), the two closest points, the layers of these points and the two
 * entities they belong to.
 */
public class Vec2DMinimumDistance implements Serializable {

	static final long serialVersionUID = -2011962350826614791L;

	/**
	 * The type and name lists of a set run in parallel: index i of both is one entity. Only the
	 * add methods append, always to both lists, so their sizes stay equal.
	 */
	private ArrayList firstTypes = new ArrayList();
	private ArrayList firstNames = new ArrayList();
	private ArrayList secondTypes = new ArrayList();
	private ArrayList secondNames = new ArrayList();
	/**
	 * By default only entities on the same layer are measured.
	 */
	private boolean layerTest = true;
	/**
	 * -1 means no distance was found. A real distance is not negative, so test with less than 0.
	 */
	private double minimumDistance = -1.0;
	private PAN_CtlPoint firstPoint = null;
	private PAN_CtlPoint secondPoint = null;
	/**
	 * -1 until a result sets them. getFirstLayerIndex widens the short to int, so -1 stays -1.
	 */
	private short firstLayerIndex = -1;
	private short secondLayerIndex = -1;
	private String firstEntityType = null;
	private String firstEntityName = null;
	private String secondEntityType = null;
	private String secondEntityName = null;

	/** Creates an empty query. */
	public Vec2DMinimumDistance() {
	}

	/** Adds an entity to the first set. */
	public void addEntityToFirstSet(String type, String name) {
		firstTypes.add(type);
		firstNames.add(name);
	}

	/** Adds an entity to the second set. */
	public void addEntityToSecondSet(String type, String name) {
		secondTypes.add(type);
		secondNames.add(name);
	}

	public int getFirstSetSize() {
		// The size of the types list stands for the set, since both lists grow together.
		return firstTypes.size();
	}

	public int getSecondSetSize() {
		return secondTypes.size();
	}

	public String getEntityTypeFromFirstSet(int index) {
		// The lists are raw, hence the cast. An index outside 0 to size-1 throws
		// IndexOutOfBoundsException.
		return (String) firstTypes.get(index);
	}

	public String getEntityNameFromFirstSet(int index) {
		return (String) firstNames.get(index);
	}

	public String getEntityTypeFromSecondSet(int index) {
		return (String) secondTypes.get(index);
	}

	public String getEntityNameFromSecondSet(int index) {
		return (String) secondNames.get(index);
	}

	/** Tells whether only entities on the same layer are measured. */
	public boolean isLayerTestRequired() {
		return layerTest;
	}

	public void setLayerTest(boolean required) {
		layerTest = required;
	}

	/** Returns the distance found, or -1. */
	public double getMinimumDistance() {
		return minimumDistance;
	}

	public void setMinimumDistance(double distance) {
		// The value is not checked; the query does not keep -1 and a found distance apart.
		minimumDistance = distance;
	}

	/** Returns the closest point on the entity of the first set. */
	public PAN_CtlPoint getFirstPoint() {
		return firstPoint;
	}

	public void setFirstPoint(PAN_CtlPoint p) {
		firstPoint = p;
	}

	/** Returns the closest point on the entity of the second set. */
	public PAN_CtlPoint getSecondPoint() {
		return secondPoint;
	}

	public void setSecondPoint(PAN_CtlPoint p) {
		secondPoint = p;
	}

	public int getFirstLayerIndex() {
		return firstLayerIndex;
	}

	public void setFirstLayerIndex(short index) {
		firstLayerIndex = index;
	}

	public void setSecondLayerIndex(short index) {
		secondLayerIndex = index;
	}

	/** Sets the type of the entity of the first set that holds the first point. */
	public void setFirstEntityType(String type) {
		firstEntityType = type;
	}

	/** Sets the name of the entity of the first set that holds the first point. */
	public void setFirstEntityName(String name) {
		firstEntityName = name;
	}

	/** Sets the type of the entity of the second set that holds the second point. */
	public void setSecondEntityType(String type) {
		secondEntityType = type;
	}

	/** Sets the name of the entity of the second set that holds the second point. */
	public void setSecondEntityName(String name) {
		secondEntityName = name;
	}
}
