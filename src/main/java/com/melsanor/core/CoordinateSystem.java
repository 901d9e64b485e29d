package com.melsanor.core;

import java.io.Serializable;

/**
 * A named coordinate system of a 3D model. Its matrix maps coordinates in the system to world
 * coordinates: columns 0 to 2 hold the axes and column 3 the position of the origin. Two systems
 * are equal when they have the same ID.
 */
public class CoordinateSystem implements Serializable {

	static final long serialVersionUID = -8320691562914405583L;

	private int id;
	private String name;
	private HMatrix matrix = new HMatrix();
	/**
	 * A new system shows its trihedron until displayTrihedron(false) is called.
	 */
	private boolean trihedronDisplayed = true;

	/**
	 * Creates a system equal to the world system.
	 * @param id ID of the system
	 * @param name name of the system
	 */
	public CoordinateSystem(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Creates a copy of a system. */
	public CoordinateSystem(CoordinateSystem system) {
		// The copy keeps the ID of the source, so it is equal to it and has the same hash code.
		this(system.id, system);
	}

	/** Creates a copy of a system with another ID. */
	public CoordinateSystem(int id, CoordinateSystem system) {
		this.id = id;
		name = system.name;
		matrix = new HMatrix(system.matrix);
		trihedronDisplayed = system.trihedronDisplayed;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns a copy of the matrix that maps system coordinates to world coordinates.
	 * @param result matrix that receives it, or null for a new one
	 * @return the matrix
	 */
	public HMatrix getMatrixData(HMatrix result) {
		if (result == null)
			return new HMatrix(matrix);
		result.setMatrix(matrix);
		return result;
	}

	/** Same as <code>getMatrixData</code>. */
	public HMatrix getMatrix(HMatrix result) {
		return getMatrixData(result);
	}

	/** Sets the matrix that maps system coordinates to world coordinates (it is copied). */
	public void setMatrixData(HMatrix m) {
		matrix.setMatrix(m);
	}

	/**
	 * Returns the origin of the system in world coordinates.
	 * @param result point that receives it, or null for a new one
	 * @return the origin
	 */
	public PAN_CtlPoint getPosition(PAN_CtlPoint result) {
		return matrix.getTranslation(result);
	}

	/** Moves the origin of the system to the world point p. */
	public void setPosition(PAN_CtlPoint p) {
		matrix.translate(p, true);
	}

	/**
	 * Returns an axis of the system in world coordinates.
	 * @param index 0, 1 or 2 for x, y or z
	 * @param result point that receives it, or null for a new one
	 * @return the axis
	 */
	public PAN_CtlPoint getAxis(int index, PAN_CtlPoint result) {
		if (result == null)
			result = new PAN_CtlPoint();
		// Axes are stored as columns, so the index picks the column and rows 0 to 2 give the x, y
		// and z of the axis.
		result.setPoint(matrix.getElement(0, index), matrix.getElement(1, index),
			matrix.getElement(2, index));
		return result;
	}

	/**
	 * Sets an axis of the system.
	 * @param index 0, 1 or 2 for x, y or z
	 * @param axis the axis in world coordinates
	 */
	public void setAxis(int index, PAN_CtlPoint axis) {
		matrix.setElement(0, index, axis.x);
		matrix.setElement(1, index, axis.y);
		matrix.setElement(2, index, axis.z);
	}

	public boolean isTrihedronDisplayed() {
		return trihedronDisplayed;
	}

	/** Shows or hides the axes trihedron of the system. */
	public void displayTrihedron(boolean display) {
		trihedronDisplayed = display;
	}

	/**
	 * Converts a point from one coordinate system to another.
	 * @param p the point
	 * @param from the system of p, or null for the world system
	 * @param result point that receives the result (may be p), or null for a new one
	 * @param to the system of the result, or null for the world system
	 * @return the converted point
	 */
	public static PAN_CtlPoint getCoordinate(PAN_CtlPoint p, CoordinateSystem from, PAN_CtlPoint result,
		CoordinateSystem to) {
		if (result == null)
			result = new PAN_CtlPoint();
		// The point is copied into result first, so p stays unchanged unless result is p itself.
		result.setPoint(p);
		// The point goes from the source system to world coordinates first, then from world
		// coordinates to the target system. With from at origin (5, 0, 0), world axes and to null,
		// (1, 2, 3) becomes (6, 2, 3).
		if (from != null)
			from.matrix.transform(result, result);
		// The target matrix is copied before inversion so that inverting cannot change the target
		// system itself.
		if (to != null)
			new HMatrix(to.matrix).invert().transform(result, result);
		return result;
	}

	public boolean equals(Object obj) {
		// Only the ID counts: name, matrix and trihedron flag are ignored.
		return (obj instanceof CoordinateSystem) && ((CoordinateSystem) obj).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return name;
	}
}
