package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeometryException;

/**
 * Mass properties of a set of entities, in the length and mass units set.
 */
public interface VueMassProperties {
	/**
	 * Used for entities without a density of their own, as chosen by setDensityUse.
	 */
	public void setDefaultDensity(double density);

	public double getDefaultDensity();

	/**
	 * Sets how the density of the entities is chosen over the default density.
	 */
	public void setDensityUse(int densityUse);

	public int getDensityUse();

	public void setLengthUnit(int unit);

	public int getLengthUnit();

	public void setMassUnit(int unit);

	public int getMassUnit();

	/**
	 * Length, area, volume and mass are given in the units set with setLengthUnit and setMassUnit.
	 */
	public double getLength();

	public double getArea();

	public double getVolume();

	public double getMass();

	public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint result);

	public PAN_CtlOrientedRange getOrientedBBox() throws IllegalStateException,
		GeometryException;

	/**
	 * @param principalAxes receives the three principal axes if not null
	 * @return the three principal moments of inertia
	 */
	public double[] getMomentOfInertia(PAN_CtlPoint[] principalAxes);

	/**
	 * parallelAxis chooses whether the tensor is shifted by the parallel axis theorem.
	 */
	public double[][] getInertiaTensor(boolean parallelAxis);

	/**
	 * Sets how meshes (open bodies) are counted.
	 */
	public void setMeshLogic(int logic);

	public int getMeshLogic();

	/**
	 * Sets how sheet bodies are counted.
	 */
	public void setSheetLogic(int logic);

	public int getSheetLogic();

	/**
	 * @return the error flags of the last computation
	 */
	public int getErrors();
}
