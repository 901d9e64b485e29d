package com.melsanor.jvue3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

/**
 * Geometric constraints between entities, solved for the transform of the moved entity.
 */
public interface VueConstraintSystem {
	/**
	 * @return the ID of the new constraint
	 */
	public int addConstraint(int constraintType, VueEntity entity1, VueEntity entity2,
		boolean allowChangesInSize) throws IllegalArgumentException;

	/**
	 * Gives the geometry of a face whose surface kind is not known.
	 */
	public void addUnknowFaceGeometry(VueEntity face, PAN_CtlPoint center, PAN_CtlPoint normal);

	/**
	 * Takes the ID that addConstraint returned.
	 */
	public void removeConstraint(int constraintId);

	public void removeAllConstraints();

	/**
	 * Checking here first avoids the IllegalArgumentException that addConstraint declares.
	 */
	public boolean isConstraintSupported(int constraintType, VueEntity entity1, VueEntity entity2);

	public int[] getSupportedConstraintTypes(VueEntity entity);

	public int[] getSupportedGeometry(int constraintType);

	/**
	 * @return the transform that satisfies the constraints, or null
	 */
	public HMatrix solve(PAN_CtlPoint initialGuess);
}
