package com.melsanor.util;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Transform;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This is a utility class for performing vector and matrix arithmetic
 * operations common in basic mathematics and geometry.
 */
public class GeometryMath {

	/*
	 * Constants
	 */

	private static final int MAX_SUBDIVISIONS = 1024;

	/*
	 * Vector operations
	 */

	/**
	 * Creates a new vector, that is the copy of the input one
	 * 
	 * @param v -
	 *            the input vector
	 * @return the copy
	 */
	public static double[] copyVector(double[] v) {
		if (v == null)
			return null;
		else {
			int length = v.length;
			double[] out = new double[length];
			System.arraycopy(v, 0, out, 0, length);
			return out;
		}
	}

	/**
	 * Sums two vectors
	 * 
	 * @param x -
	 *            the first summand
	 * @param y -
	 *            the second summand
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if the summands' sizes don't match
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the summands'
	 */
	public static double[] addVectors(double[] x, double[] y, double[] out)
			throws IllegalArgumentException {
		return GeometryMath.linearCombination(1, x, 1, y, out);
	}

	/**
	 * Subtracts two vectors
	 * 
	 * @param x -
	 *            the first summand
	 * @param y -
	 *            the second summand
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the operands'
	 */
	public static double[] subtractVectors(double[] x, double[] y, double[] out)
			throws IllegalArgumentException {
		return GeometryMath.linearCombination(1, x, -1, y, out);
	}

	/**
	 * Scales a vector, that is multiplies each component by a factor
	 * 
	 * @param factor -
	 *            the factor to multiply by
	 * @param x -
	 *            the vector to scale
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the operands'
	 */
	public static double[] scaleVector(double factor, double[] x, double[] out) {
		if (x == null)
			return null;
		else {
			int length = x.length;
			if (out == null)
				out = new double[length];
			else if (out.length != length)
				throw new IllegalArgumentException("Sizes don't fit");
			for (int componentIdx = 0; componentIdx < length; componentIdx++)
				out[componentIdx] = factor * x[componentIdx];
			return out;
		}
	}

	/**
	 * Computes a linear combination of two vectors, each multiplied by the
	 * corresponding factor.
	 * 
	 * @param factor1 -
	 *            the factor to multiply the first operand by
	 * @param x -
	 *            the first operand vector
	 * @param factor2 -
	 *            the factor to multiply the second operand by
	 * @param y -
	 *            the second operand vector
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the operands'
	 */
	public static double[] linearCombination(double factor1, double[] x,
			double factor2, double[] y, double[] out)
			throws IllegalArgumentException {
		if ((x == null) || (y == null))
			throw new IllegalArgumentException(((x == null) ? "First" : "Second")
					+ " vector argumernt not valid");
		int length = x.length;
		if (y.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		if (out == null)
			out = new double[length];
		else if (out.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		// out may be x or y itself, because each component only reads the same index.
		for (int componentIdx = 0; componentIdx < length; componentIdx++)
			out[componentIdx] = factor1 * x[componentIdx] + factor2
					* y[componentIdx];
		return out;
	}

	/**
	 * Computes the dot product of two vectors.
	 * 
	 * @param x -
	 *            the first operand vector
	 * @param y -
	 *            the second operand vector
	 * @return <i>x</i><sub>0</sub> <i>y</i><sub>0</sub> + <i>x</i><sub>1</sub> <i>y</i><sub>1</sub> + ... + <i>x</i><sub>n</sub> <i>y</i><sub>n</sub>
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 */
	public static double dotProduct(double[] x, double[] y)
			throws IllegalArgumentException {
		if ((x == null) || (y == null))
			throw new IllegalArgumentException(((x == null) ? "First" : "Second")
					+ " vector argumernt not valid");
		int length = x.length;
		if (y.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		double out = 0;
		for (int componentIdx = 0; componentIdx < length; componentIdx++)
			out += x[componentIdx] * y[componentIdx];
		return out;
	}

	/**
	 * Computes the norm of a vector.
	 * 
	 * @param x -
	 *            the vector
	 * @return vector norm
	 */
	public static double vectorNorm(double[] x) {
		// A null vector has norm 0 rather than throwing.
		return (x == null) ? 0 : Math.sqrt(dotProduct(x, x));
	}

	/*
	 * Matrix operations
	 */

	/**
	 * Computes the norm of a matrix.
	 * 
	 * @param x -
	 *            the matrix
	 * @return matrix norm
	 */
	public static double matrixNorm(double[][] x) {
		if (x == null)
			return 0;
		double sumOfSquares = 0;
		// Frobenius norm: null rows count as zero.
		for (int rowIdx = 0; rowIdx < x.length; rowIdx++)
			sumOfSquares += (x[rowIdx] == null) ? 0 : dotProduct(x[rowIdx],
					x[rowIdx]);
		return Math.sqrt(sumOfSquares);
	}

	/**
	 * Creates a new matrix that is the copy of the input one
	 * 
	 * @param x -
	 *            the input matrix
	 * @return the copy
	 */
	public static double[][] copyMatrix(double[][] x) {
		if (x == null)
			return null;
		else {
			// Each row is copied, so the result shares no row arrays with the input. Null rows
			// stay null.
			double[][] out = new double[x.length][];
			for (int rowIdx = 0; rowIdx < x.length; rowIdx++)
				out[rowIdx] = copyVector(x[rowIdx]);
			return out;
		}
	}

	/**
	 * Multiplies a matrix by a vector
	 * 
	 * @param matrix -
	 *            the first operand matrix
	 * @param vector -
	 *            the second operand vector
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if an operand is <i>null</i>
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the operands'
	 */
	public static double[] multiplyMatrixVector(double[][] matrix,
			double[] vector, double[] out) throws IllegalArgumentException {
		if ((matrix == null) || (vector == null))
			throw new IllegalArgumentException(((matrix == null) ? "Matrix"
					: "Vector")
					+ " argumernt not valid");
		int size = matrix.length;
		if (out == null)
			out = new double[size];
		else if (out.length != size)
			throw new IllegalArgumentException("Sizes don't fit");
		// When the input vector is also the output, it is copied first. Otherwise early components
		// of out would be overwritten while later dot products still read them.
		double[] tmpVector = (vector == out) ? copyVector(vector) : vector;
		for (int componentIdx = 0; componentIdx < size; componentIdx++)
			out[componentIdx] = dotProduct(matrix[componentIdx], tmpVector);
		return out;
	}

	/**
	 * Multiplies a vector by a matrix
	 * 
	 * @param vector -
	 *            the first operand vector
	 * @param matrix -
	 *            the second operand matrix
	 * @param out -
	 *            the output vector
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated vector is returned
	 * @exception IllegalArgumentException
	 *                if an operand is <i>null</i>
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match the operands'
	 */
	public static double[] multiplyVectorMatrix(double[] vector,
			double[][] matrix, double[] out) throws IllegalArgumentException {
		if ((matrix == null) || (vector == null))
			throw new IllegalArgumentException(((matrix == null) ? "Matrix"
					: "Vector")
					+ " argumernt not valid");
		int size = matrix.length;
		if (vector.length != size)
			throw new IllegalArgumentException("Sizes don't fit");
		// The result length is the column count of the first row. An empty matrix gives an empty
		// result.
		int newSize = (size == 0) ? 0 : matrix[0].length;
		if (out == null)
			out = new double[newSize];
		else if (out.length != newSize)
			throw new IllegalArgumentException("Sizes don't fit");
		// This is the same aliasing guard as in multiplyMatrixVector. It also makes
		// multiplyMatrices work row by row when x is the output matrix.
		double[] tmpVector = (vector == out) ? copyVector(vector) : vector;
		for (int componentIdx = 0; componentIdx < newSize; componentIdx++) {
			out[componentIdx] = 0;
			for (int rowIdx = 0; rowIdx < size; rowIdx++) {
				if (matrix[rowIdx].length != newSize)
					throw new IllegalArgumentException("Sizes don't fit");
				out[componentIdx] += matrix[rowIdx][componentIdx]
						* tmpVector[rowIdx];
			}
		}
		return out;
	}

	/**
	 * Multiplies two matrices
	 * 
	 * @param x -
	 *            the first operand matrix
	 * @param y -
	 *            the second operand matrix
	 * @param out -
	 *            the output matrix
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated matrix is returned
	 * @exception IllegalArgumentException
	 *                if an operand is <i>null</i>
	 * @exception IllegalArgumentException
	 *                if <b>out</b> is not <i>null</i> and its size doesn't
	 *                match <b>x</b>'s
	 */
	public static double[][] multiplyMatrices(double[][] x, double[][] y,
			double[][] out) throws IllegalArgumentException {
		if ((x == null) || (y == null))
			throw new IllegalArgumentException(((x == null) ? "First"
					: "Second")
					+ " matrix argumernt not valid");
		int firstSize = x.length;
		if (out == null)
			out = new double[firstSize][];
		else if (out.length != firstSize)
			throw new IllegalArgumentException("Sizes don't fit");
		// A copy of y is taken when y is also the output, because rows of out are replaced while y
		// is still being read.
		double[][] tmpY = (y == out) ? copyMatrix(y) : y;
		for (int rowIdx = 0; rowIdx < firstSize; rowIdx++)
			out[rowIdx] = multiplyVectorMatrix(x[rowIdx], tmpY, out[rowIdx]);
		return out;
	}

	/**
	 * Computes a linear combination of two matrices, each multiplied by the
	 * corresponding factor.
	 * 
	 * @param factor1 -
	 *            the factor to multiply the first operand by
	 * @param x -
	 *            the first operand matrix
	 * @param factor2 -
	 *            the factor to multiply the second operand by
	 * @param y -
	 *            the second operand matrix
	 * @param out -
	 *            the output matrix
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated matrix is returned
	 * @exception IllegalArgumentException
	 *                if operand sizes don't match
	 */
	public static double[][] linearCombination(double factor1, double[][] x,
			double factor2, double[][] y, double[][] out)
			throws IllegalArgumentException {
		if ((x == null) || (y == null))
			throw new IllegalArgumentException(((x == null) ? "First"
					: "Second")
					+ " matrix argumernt not valid");
		int length = x.length;
		if (y.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		if (out == null)
			out = new double[length][];
		else if (out.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		for (int rowIdx = 0; rowIdx < length; rowIdx++)
			out[rowIdx] = linearCombination(factor1, x[rowIdx], factor2,
					y[rowIdx], out[rowIdx]);
		return out;
	}

	/**
	 * Computes the outer product of two vectors
	 * 
	 * @param x -
	 *            the first operand vector
	 * @param y -
	 *            the second operand vector
	 * @param out -
	 *            the output matrix
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated matrix is returned
	 * @exception IllegalArgumentException
	 *                if an operand is <i>null</i> or <b>out</b> has the
	 *                wrong size
	 */
	public static double[][] outerProduct(double[] x, double[] y,
			double[][] out) throws IllegalArgumentException {
		if ((x == null) || (y == null))
			throw new IllegalArgumentException(((x == null) ? "First"
					: "Second")
					+ " input vector argument not valid");
		int rows = x.length;
		int columns = y.length;
		if (out == null)
			out = new double[rows][];
		else if (out.length != rows)
			throw new IllegalArgumentException("Sizes don't fit");
		for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
			if (out[rowIdx] == null)
				out[rowIdx] = new double[columns];
			else if (out[rowIdx].length != columns)
				throw new IllegalArgumentException("Sizes don't fit");
			for (int columnIdx = 0; columnIdx < columns; columnIdx++)
				out[rowIdx][columnIdx] = x[rowIdx] * y[columnIdx];
		}
		return out;
	}

	/**
	 * Sums two matrices
	 */
	public static double[][] addMatrices(double[][] x, double[][] y,
			double[][] out) throws IllegalArgumentException {
		return GeometryMath.linearCombination(1, x, 1, y, out);
	}

	/**
	 * Subtracts two matrices
	 */
	public static double[][] subtractMatrices(double[][] x, double[][] y,
			double[][] out) throws IllegalArgumentException {
		return GeometryMath.linearCombination(1, x, -1, y, out);
	}

	/**
	 * Scales a matrix, that is multiplies each element by a factor
	 * 
	 * @param factor -
	 *            the factor to multiply by
	 * @param x -
	 *            the matrix to scale
	 * @param out -
	 *            the output matrix
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated matrix is returned
	 */
	public static double[][] scaleMatrix(double factor, double[][] x,
			double[][] out) {
		if (x == null)
			return null;
		int length = x.length;
		if (out == null)
			out = new double[length][];
		else if (out.length != length)
			throw new IllegalArgumentException("Sizes don't fit");
		for (int rowIdx = 0; rowIdx < length; rowIdx++) {
			if (x[rowIdx] == null)
				out[rowIdx] = null;
			else {
				int rowLength = x[rowIdx].length;
				if (out[rowIdx] == null)
					out[rowIdx] = new double[rowLength];
				else if (out[rowIdx].length != rowLength)
					throw new IllegalArgumentException("Sizes don't fit");
				for (int columnIdx = 0; columnIdx < rowLength; columnIdx++)
					out[rowIdx][columnIdx] = factor * x[rowIdx][columnIdx];
			}
		}
		return out;
	}

	/**
	 * Transposes a matrix. A square matrix may be transposed in place.
	 * 
	 * @param x -
	 *            the input matrix
	 * @param out -
	 *            the output matrix
	 * @return <b>out</b> if not <i>null</i> and does actually contain the
	 *         result, otherwise the newly allocated matrix is returned
	 * @exception IllegalArgumentException
	 *                if the input is not valid or sizes don't fit
	 */
	public static double[][] transposeMatrix(double[][] x, double[][] out)
			throws IllegalArgumentException {
		if ((x == null) || (x[0] == null))
			throw new IllegalArgumentException("Input matrix argument not valid");
		int rows = x.length;
		int columns = x[0].length;
		if (out == null)
			out = new double[columns][];
		else if (out.length != columns)
			throw new IllegalArgumentException("Sizes don't fit");
		// Index or null errors caused by ragged rows are all reported as the same size mismatch.
		try {
			for (int rowIdx = 0; rowIdx < columns; rowIdx++) {
				if (out[rowIdx] == null)
					out[rowIdx] = new double[rows];
				else if (out[rowIdx].length != rows)
					throw new IllegalArgumentException("Sizes don't fit");
				// In-place transposition is only possible for square input. Each pair (i,j),(j,i)
				// is visited once, with j <= i, so a swap is never undone, and the diagonal swaps
				// with itself.
				if (rows == columns) {
					// swap symmetric elements so that in-place transposition works
					for (int columnIdx = 0; columnIdx <= rowIdx; columnIdx++) {
						double tmp = x[rowIdx][columnIdx];
						out[rowIdx][columnIdx] = x[columnIdx][rowIdx];
						out[columnIdx][rowIdx] = tmp;
					}
				} else {
					for (int columnIdx = 0; columnIdx < rows; columnIdx++)
						out[rowIdx][columnIdx] = x[columnIdx][rowIdx];
				}
			}
			return out;
		} catch (Exception e) {
			throw new IllegalArgumentException("Sizes don't fit");
		}
	}

	/**
	 * Sets a square matrix to identity
	 * 
	 * @param x -
	 *            the matrix; missing rows are allocated
	 * @return <i>true</i> on success
	 */
	public static boolean setIdentity(double[][] x) {
		// A null matrix is only logged, and false is returned.
		if (x == null) {
			Messages.debugMsg("Failed to set identity: Imput matrix argument not valid");
			return false;
		}
		int size = x.length;
		for (int rowIdx = 0; rowIdx < size; rowIdx++) {
			if (x[rowIdx] == null)
				x[rowIdx] = new double[size];
			else if (x[rowIdx].length != size) {
				Messages.debugMsg("Failed to set identity: Imput matrix argument not a square matrix");
				return false;
			}
			for (int columnIdx = 0; columnIdx < size; columnIdx++)
				x[rowIdx][columnIdx] = 0;
			x[rowIdx][rowIdx] = 1;
		}
		return true;
	}

	/**
	 * Computes the determinant of a 3x3 matrix
	 * 
	 * @exception IllegalArgumentException
	 *                if the matrix is not valid
	 */
	public static double determinant3x3(double[][] x)
			throws IllegalArgumentException {
		try {
			// This is the cofactor expansion of a 3x3 determinant. Short or missing rows are
			// reported as IllegalArgumentException.
			return x[0][0] * x[1][1] * x[2][2] - x[2][0] * x[1][1] * x[0][2]
					+ x[1][0] * x[2][1] * x[0][2] - x[0][0] * x[2][1] * x[1][2]
					+ x[2][0] * x[0][1] * x[1][2] - x[1][0] * x[0][1] * x[2][2];
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Failed to compute (3x3) determinent: Imput matrix argument not valid");
		}
	}

	/**
	 * Solves a 3x3 linear system using Cramer's rule
	 * 
	 * @param matrix -
	 *            the system matrix
	 * @param vector -
	 *            the right side
	 * @param out -
	 *            the output vector
	 * @return the solution, or <i>null</i> if the system is not invertible
	 */
	public static double[] solveCramer(double[][] matrix, double[] vector,
			double[] out) throws IllegalArgumentException {
		if ((vector == null) || (vector.length < 3))
			throw new IllegalArgumentException(
					"Failed to solve cramer system: Imput vector argument not valid");
		if (out == null)
			out = new double[3];
		else if (out.length < 3)
			throw new IllegalArgumentException(
					"Failed to solve cramer system: Output vector argument not valid");
		// When the right side aliases out, it is copied first. Writing the solution would
		// otherwise change the column still being substituted.
		if (vector == out)
			vector = copyVector(vector);
		double determinant = determinant3x3(matrix);
		// Only an exactly zero determinant is treated as singular. Nearly singular systems still
		// return (possibly huge) values.
		if (determinant == 0) {
			Messages.debugMsg("Cramer system is not invertible");
			return null;
		}
		// work on the transpose so that columns can be replaced as rows
		transposeMatrix(matrix, matrix);
		for (int componentIdx = 0; componentIdx < 3; componentIdx++) {
			double[] column = matrix[componentIdx];
			matrix[componentIdx] = vector;
			out[componentIdx] = determinant3x3(matrix) / determinant;
			matrix[componentIdx] = column;
		}
		transposeMatrix(matrix, matrix);
		return out;
	}

	/*
	 * 3D vector operations
	 */

	/**
	 * Completes an orthonormal base. The provided vectors must be set at the
	 * beginning of the array, missing ones are <i>null</i>.
	 * 
	 * @return <i>true</i> on success
	 */
	public static boolean fillOrthonormalBase(PAN_CtlPoint[] base)
			throws IllegalArgumentException {
		int count = (base == null) ? 0 : base.length;
		boolean generated = false;
		if (count > 0) {
			if (base[0] == null) {
				base[0] = new PAN_CtlPoint(1.0, 0.0, 0.0);
				generated = true;
			} else {
				// The first vector must already be unit length within 1e-12. normalize then
				// removes the remaining rounding.
				if (Math.abs(base[0].norm() - 1) > 1e-12) {
					Messages.debugMsg("Failed to fill in an orthonormal base: First vector is not unitary");
					return false;
				}
				base[0].normalize();
			}
		}
		if (count > 1) {
			if (base[1] == null) {
				// The generated second vector is perpendicular to the first in the XY plane.
				base[1] = new PAN_CtlPoint(-base[0].y, base[0].x, 0.0);
				generated = true;
			} else {
				// Once a vector has been generated, any later vector that is given violates the
				// rule that provided vectors come first, so the method fails.
				if (generated) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not set in the begining of the array");
					return false;
				}
				if ((Math.abs(base[0].norm() - 1) > 1e-12)
						|| (Math.abs(base[0].dot(base[1])) > 1e-12)) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not orthonormal");
					return false;
				}
			}
		}
		if (count > 2) {
			if (base[2] == null)
				base[2] = base[0].cross(base[1]).normalize();
			else {
				if (generated) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not set in the begining of the array");
					return false;
				}
				if ((Math.abs(base[0].norm() - 1) > 1e-12)
						|| (Math.abs(base[0].dot(base[2])) > 1e-12)
						|| (Math.abs(base[1].dot(base[2])) > 1e-12)
						|| (base[2].dot(base[0].cross(base[1])) < 0)) {
					Messages.debugMsg("Failed to fill in an orthonormal base: Provided vectors are not orthonormal");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Computes the center of the circle passing through 3 points
	 * 
	 * @param points -
	 *            the 3 points
	 * @param out -
	 *            the output point
	 * @return the center, or <i>null</i> if the points are aligned
	 */
	public static PAN_CtlPoint circleCenter(PAN_CtlPoint[] points,
			PAN_CtlPoint out) throws IllegalArgumentException {
		if ((points == null) || (points.length < 3))
			throw new IllegalArgumentException(
					"Failed to compute 3-points circle center: There are not 3 provided points");
		if ((points[0] == null) || (points[1] == null) || (points[2] == null))
			throw new IllegalArgumentException(
					"Failed to compute 3-points circle center: "
							+ ((points[0] == null) ? "First"
									: (points[1] == null) ? "Second" : "Third")
							+ " point is no valid");
		// circleCenter builds the matrix rows from the three points, then reuses them as the
		// linear system for the center.
		double[][] matrix = new double[3][];
		for (int pointIdx = 0; pointIdx < 3; pointIdx++)
			matrix[pointIdx] = points[pointIdx].coord();
		double[] result = new double[3];
		double[] rightSide = new double[3];
		// the center lies on the bisector planes of both chords
		rightSide[0] = dotProduct(linearCombination(0.5, matrix[0], 0.5,
				matrix[1], result), subtractVectors(matrix[0], matrix[1],
				matrix[0]));
		// Same ordering as the first row. The midpoint of p2 and p1 is taken first, and then row 2
		// becomes the chord p2 - p1.
		rightSide[2] = dotProduct(linearCombination(0.5, matrix[2], 0.5,
				matrix[1], result), subtractVectors(matrix[2], matrix[1],
				matrix[2]));
		// ... and on the plane of the three points
		PAN_CtlPoint firstChord = new PAN_CtlPoint(matrix[0]);
		PAN_CtlPoint secondChord = new PAN_CtlPoint(matrix[2]);
		// The left operand matrix[1] is read before the assignment in the right operand runs, so
		// rightSide[1] is the middle point dotted with the plane normal, and row 1 then becomes
		// that normal. Swapping the operands would dot the normal with itself.
		rightSide[1] = dotProduct(matrix[1], matrix[1] = firstChord.cross(
				secondChord).coord());
		if (solveCramer(matrix, rightSide, result) == null) {
			Messages.debugMsg("Points are aligned");
			out = null;
		} else if (out == null)
			out = new PAN_CtlPoint(result);
		else
			out.setPoint(result);
		return out;
	}

	/**
	 * Tessellates an elliptic arc given by polar angles
	 * 
	 * @return an enumeration of points, or <i>null</i> if an argument is not
	 *         valid
	 */
	public static Enumeration tessellateEllipse(PAN_CtlPoint center,
			PAN_CtlPoint majorAxis, PAN_CtlPoint minorAxis, double startAngle,
			double endAngle, double step) {
		if (majorAxis == null)
			Messages.debugMsg("Failed to tesselate arc: Major axis is not valid ");
		else if (minorAxis == null)
			Messages.debugMsg("Failed to tesselate arc: Minor axis is not valid ");
		else {
			double majorNorm = majorAxis.norm();
			// When the major axis has zero length, the ratio is 0.
			double ratio = (majorNorm > 0) ? minorAxis.norm() / majorNorm : 0;
			return tessellateEllipseParametric(center, majorAxis, minorAxis,
					polarToParametricAngle(startAngle, ratio),
					polarToParametricAngle(endAngle, ratio), step);
		}
		return null;
	}

	/**
	 * Tessellates an elliptic arc given by parametric angles. The returned
	 * enumeration reuses the same point instance for each element.
	 * 
	 * @return an enumeration of points, or <i>null</i> if an argument is not
	 *         valid
	 */
	public static Enumeration tessellateEllipseParametric(
			final PAN_CtlPoint center, final PAN_CtlPoint majorAxis,
			final PAN_CtlPoint minorAxis, double startAngle, double endAngle,
			double step) {
		if (majorAxis == null)
			Messages.debugMsg("Failed to tesselate arc: Major axis is not valid ");
		else if (minorAxis == null)
			Messages.debugMsg("Failed to tesselate arc: Minor axis is not valid ");
		else if (center == null)
			Messages.debugMsg("Failed to tesselate arc: Center is not valid ");
		else {
			// The sweep is limited to one full turn in the same direction as given.
			if (Math.abs(endAngle - startAngle) > 2 * Math.PI)
				endAngle = startAngle
						+ ((endAngle > startAngle) ? 2 * Math.PI : -2 * Math.PI);
			// A negative step means the arc runs backwards. The ends are swapped so the loop can
			// always advance forwards with a positive step.
			if (step < 0) {
				step = -step;
				double tmp = startAngle;
				startAngle = endAngle;
				endAngle = tmp;
			}
			if ((endAngle < startAngle)
					|| ((Math.abs(endAngle - startAngle) > Math.PI) && (Math
							.abs(endAngle - startAngle) < 1e-12)))
				endAngle += 2 * Math.PI;
			// at least 8 steps
			if (endAngle - startAngle < 8 * step)
				step = (endAngle - startAngle) / 8;
			double maxSubdivisions = MAX_SUBDIVISIONS;
			// The number of steps is capped at MAX_SUBDIVISIONS. For example, a full turn with a
			// step of 0.001 becomes a step of 2pi/1024.
			if (endAngle - startAngle > maxSubdivisions * step)
				step = (endAngle - startAngle) / maxSubdivisions;
			final double start = startAngle;
			final double angleStep = step;
			final double end = endAngle;
			return new Enumeration() {
				double angle = start;
				double cosStep = Math.cos(angleStep);
				double sinStep = Math.sin(angleStep);
				double cos = Math.cos(start);
				double sin = Math.sin(start);
				private PAN_CtlPoint point = new PAN_CtlPoint();

				@Override
				public boolean hasMoreElements() {
					// The extra step lets one more element be produced after angle passes end, so
					// that the last point lies exactly on end.
					return angle < end + angleStep;
				}

				@Override
				public Object nextElement() throws NoSuchElementException {
					if (!hasMoreElements())
						throw new NoSuchElementException("Out of enumeration scoop");
					// The same point instance is returned on every call, so callers must copy it
					// before asking for the next one.
					point.setPoint(center);
					point.add(majorAxis, cos).add(minorAxis, sin);
					angle += angleStep;
					// The final point is snapped to cos/sin(end), so the drift accumulated by the
					// rotation recurrence does not move the arc end.
					if (angle >= end) {
						cos = Math.cos(end);
						sin = Math.sin(end);
					} else {
						double previousCos = cos;
						// This is the angle-addition formula, a rotation by angleStep, avoiding a
						// cos and sin call per point. previousCos keeps the old cosine needed for
						// the sine.
						cos = cos * cosStep - sin * sinStep;
						sin = sin * cosStep + previousCos * sinStep;
					}
					return point;
				}
			};
		}
		return null;
	}

	/**
	 * Computes the angle between two unit vectors
	 */
	public static double angleBetween(PAN_CtlPoint u, PAN_CtlPoint v) {
		double dot = new PAN_CtlPoint(u).dot(v);
		// The dot product is clamped because rounding can push it slightly past ±1, and Math.acos
		// would then return NaN.
		return Math.acos((dot > 1) ? 1 : (dot < -1) ? -1 : dot);
	}

	/**
	 * Converts a parametric angle of an ellipse into a polar angle
	 * 
	 * @param angle -
	 *            the parametric angle
	 * @param ratio -
	 *            the minor to major axis ratio
	 */
	public static double parametricToPolarAngle(double angle, double ratio) {
		double reduced = angle;
		if (ratio == 1)
			return angle;
		while (reduced > Math.PI / 2)
			reduced -= Math.PI;
		while (reduced < -Math.PI / 2)
			reduced += Math.PI;
		// tan has no finite value at quarter turns, and there both angle kinds coincide, so the
		// input is returned as is.
		if ((Math.abs(reduced - Math.PI / 2) < 0.0001)
				|| (Math.abs(reduced + Math.PI / 2) < 0.0001))
			return angle;
		// tan(polar) = ratio * tan(parametric). The angle is first reduced into [-pi/2, pi/2] so
		// that atan returns the right branch, and the removed multiple of pi is added back. For
		// example, with ratio 0.5 a parametric angle of pi/4 gives atan(0.5) = 0.4636.
		return Math.atan(Math.tan(reduced) * ratio) + angle - reduced;
	}

	/**
	 * Converts a polar angle of an ellipse into a parametric angle
	 * 
	 * @param angle -
	 *            the polar angle
	 * @param ratio -
	 *            the minor to major axis ratio
	 */
	public static double polarToParametricAngle(double angle, double ratio) {
		double reduced = angle;
		if (ratio == 1)
			return angle;
		while (reduced > Math.PI / 2)
			reduced -= Math.PI;
		while (reduced < -Math.PI / 2)
			reduced += Math.PI;
		if ((Math.abs(reduced - Math.PI / 2) < 0.0001)
				|| (Math.abs(reduced + Math.PI / 2) < 0.0001))
			return angle;
		// This is the inverse mapping of parametricToPolarAngle, dividing by ratio instead of
		// multiplying. A ratio of 0 gives an infinite tangent here.
		return Math.atan(Math.tan(reduced) / ratio) + angle - reduced;
	}

	/**
	 * Computes the barycentric weights of a point in a triangle
	 * 
	 * @return the weights, or <i>null</i> on failure
	 */
	public static double[] barycentricWeights(PAN_CtlPoint point,
			PAN_CtlPoint[] triangle) {
		try {
			double[] origin = triangle[0].coord();
			double[] firstEdge = subtractVectors(triangle[1].coord(), origin, null);
			double[] secondEdge = subtractVectors(triangle[2].coord(), origin, null);
			double[] rightSide = subtractVectors(point.coord(), origin, null);
			double scale = dotProduct(firstEdge, firstEdge)
					+ dotProduct(secondEdge, secondEdge);
			if (scale == 0)
				throw new IllegalArgumentException("Provided triangle is degenerated");
			// Columns hold the weight of the origin, the first edge and the second edge. Edges are
			// relative to the origin, so the origin's column is 0 in the coordinate rows. The last
			// row enforces that the three weights sum to 1.
			double[][] matrix = { { 0.0, firstEdge[0], secondEdge[0] },
					{ 0.0, firstEdge[1], secondEdge[1] }, { 1.0, 1.0, 1.0 } };
			// use other coordinates when the projection is degenerated
			if (Math.abs(determinant3x3(matrix) / scale) < 1e-12) {
				matrix[0][1] = firstEdge[2];
				matrix[0][2] = secondEdge[2];
				rightSide[0] = rightSide[2];
			}
			// If YZ is also flat, row 1 is switched to X, giving XZ. Its right side is taken from
			// the point again because rightSide[0] was already replaced.
			if (Math.abs(determinant3x3(matrix) / scale) < 1e-12) {
				matrix[1][1] = firstEdge[0];
				matrix[1][2] = secondEdge[0];
				rightSide[1] = point.x - origin[0];
			}
			rightSide[2] = 1;
			if (Math.abs(determinant3x3(matrix) / scale) < 1e-12)
				throw new IllegalArgumentException("Provided triangle is degenerated");
			// solveCramer transposes this local matrix and transposes it back, so it does not
			// leak. Any failure is logged and gives null.
			return solveCramer(matrix, rightSide, null);
		} catch (Exception e) {
			Messages.debugMsg("Failed to compute point weights", e);
			return null;
		}
	}

	/**
	 * Computes the eigen values and eigen vectors of a symmetric matrix using
	 * the Jacobi algorithm
	 * 
	 * @param matrix -
	 *            the input matrix
	 * @param axes -
	 *            receives the eigen vectors as rows, may be <i>null</i>
	 * @return the eigen values, or <i>null</i> on failure
	 */
	public static double[] eigenSystem(double[][] matrix, double[][] axes) {
		if ((matrix == null) || (matrix.length < 2))
			Messages.debugMsg("Failed to compute eigen system: Input matrix argument not valid");
		int size = matrix.length;
		// The Jacobi steps run on a copy. This is why computeOrientedRange can pass the same array
		// as both matrix and axes.
		double[][] work = copyMatrix(matrix);
		// axes must have one row per matrix row. It starts as the identity, so after the rotations
		// its rows are the eigen vectors in the order of the returned eigen values.
		if ((axes != null) && ((axes.length != size) || !setIdentity(axes))) {
			Messages.debugMsg("Failed to compute eigen system: axes size don't fit");
			return null;
		}
		double norm = matrixNorm(work);
		double diagonal = diagonalSquareSum(work);
		if (diagonal == 0) {
			Messages.debugMsg("Failed to compute eigen system: Illegal input matrix argument");
			return null;
		}
		int iterations = 0;
		int[] pivot = new int[2];
		double offDiagonal = maxOffDiagonal(work, pivot);
		boolean converged;
		// Convergence means the largest off-diagonal magnitude is below 1e-12 of the Frobenius
		// norm. At most 100 rotations are tried before the method gives up and returns null.
		while (!(converged = offDiagonal / norm < 1e-12) && iterations++ < 100) {
			try {
				jacobiRotate(work, pivot, axes);
				offDiagonal = maxOffDiagonal(work, pivot);
			} catch (ArrayIndexOutOfBoundsException e) {
				Messages.debugMsg("Failed to compute eigen system: Illegal input matrix argument");
				return null;
			}
			// A rotation keeps the Frobenius norm and never lowers the diagonal sum of squares. A
			// drift in either signals a failed step, and the method returns null.
			if ((Math.abs(matrixNorm(work) - norm) / norm > 1e-12)
					|| (diagonalSquareSum(work) < diagonal)) {
				Messages.debugMsg("Failed to compute eigen system: Internal error in Jacobi algorithm");
				return null;
			}
		}
		if (!converged) {
			Messages.debugMsg("Jacobi algorithm failed to compute eigen system (Check whether provided matrix is symetric and positive)");
			return null;
		}
		double[] eigenValues = new double[size];
		for (int idx = 0; idx < size; idx++)
			eigenValues[idx] = work[idx][idx];
		return eigenValues;
	}

	/**
	 * Applies one Jacobi rotation zeroing the pivot element
	 */
	private static void jacobiRotate(double[][] matrix, int[] pivot,
			double[][] axes) throws ArrayIndexOutOfBoundsException {
		int size = matrix.length;
		int p = pivot[0];
		int q = pivot[1];
		// Both rows are copied because the loop writes row and column p and q at once. Reading the
		// live rows would mix old and new values.
		double[] rowP = copyVector(matrix[p]);
		double[] rowQ = copyVector(matrix[q]);
		// theta = (a_qq - a_pp) / (2 a_pq). The tangent below is the smaller-magnitude root of t^2
		// + 2 theta t - 1 = 0, so |tan| <= 1 and the rotation angle stays within a quarter turn,
		// which keeps the update numerically stable.
		double theta = (rowQ[q] - rowP[p]) / (rowP[q] * 2);
		double tan = ((theta < 0) ? -1 : 1) * Math.sqrt(theta * theta + 1) - theta;
		double cos = 1 / Math.sqrt(tan * tan + 1);
		double sin = tan * cos;
		for (int idx = 0; idx < size; idx++) {
			matrix[idx][p] = matrix[p][idx] = cos * rowP[idx] - sin * rowQ[idx];
			matrix[idx][q] = matrix[q][idx] = cos * rowQ[idx] + sin * rowP[idx];
		}
		// These are the closed-form diagonal updates a_pp - t a_pq and a_qq + t a_qp. The pivot
		// pair is then set to exactly zero rather than left with rounding residue.
		matrix[p][p] = rowP[p] - tan * rowP[q];
		matrix[q][q] = rowQ[q] + tan * rowQ[p];
		matrix[q][p] = 0;
		matrix[p][q] = 0;
		if (axes != null) {
			// axes[p] is copied because the first combination overwrites it before the second
			// combination needs its old value.
			double[] axisP = copyVector(axes[p]);
			linearCombination(cos, axisP, -sin, axes[q], axes[p]);
			linearCombination(sin, axisP, cos, axes[q], axes[q]);
		}
	}

	/**
	 * Finds the largest off-diagonal element of the upper triangle
	 * 
	 * @param pivot -
	 *            receives the row and column of that element
	 * @return its absolute value
	 */
	private static double maxOffDiagonal(double[][] matrix, int[] pivot) {
		double max = 0;
		for (int rowIdx = 0; rowIdx < matrix.length; rowIdx++)
			for (int columnIdx = rowIdx + 1; columnIdx < matrix[rowIdx].length; columnIdx++)
				if (Math.abs(matrix[rowIdx][columnIdx]) > max) {
					max = Math.abs(matrix[rowIdx][columnIdx]);
					// pivot is left unchanged when every off-diagonal element is zero. The caller
					// stops before using it in that case, because the ratio is then 0.
					pivot[0] = rowIdx;
					pivot[1] = columnIdx;
				}
		return max;
	}

	private static double diagonalSquareSum(double[][] matrix) {
		double sum = 0;
		for (int idx = 0; idx < matrix.length; idx++)
			sum += matrix[idx][idx] * matrix[idx][idx];
		return sum;
	}

	/**
	 * Computes the length of an elliptic arc
	 * 
	 * @param radius -
	 *            the major radius
	 * @param ratio -
	 *            the minor to major axis ratio
	 * @param parametric -
	 *            whether the angles are parametric rather than polar
	 */
	public static double ellipseArcLength(double radius, double ratio,
			double startAngle, double endAngle, boolean parametric) {
		// The integrand sqrt(k(cos 2t + 1) + 1) equals sqrt(sin^2 t + ratio^2 cos^2 t), which is
		// the speed of (cos t, ratio sin t). Multiplying by radius gives the arc length.
		double k = (ratio * ratio - 1) / 2;
		// Start and end angles both 0 mean the whole ellipse.
		if (startAngle == 0 && endAngle == 0)
			endAngle = 2 * Math.PI;
		// For a circle the length is simply radius times sweep. For example, a radius of 2 over pi
		// gives 2pi.
		if (ratio == 1)
			return radius * (endAngle - startAngle);
		if (!parametric) {
			startAngle = polarToParametricAngle(startAngle, ratio);
			endAngle = polarToParametricAngle(endAngle, ratio);
		}
		// The Romberg tolerance of 1e-12 applies to the unscaled integral before it is multiplied
		// by radius.
		return radius * rombergIntegrate(k, startAngle, endAngle, 1e-12);
	}

	private static double arcLengthIntegrand(double angle, double k) {
		return Math.sqrt(k * (Math.cos(angle * 2) + 1) + 1);
	}

	/**
	 * Integrates the arc length function with the Romberg method
	 */
	public static double rombergIntegrate(double k, double from, double to,
			double tolerance) {
		double[] first = new double[20];
		double[] second = new double[20];
		if (Math.abs(to - from) < 1e-12)
			return 0;
		double result = 0;
		double[] previous = first;
		double[] current = second;
		// Level 0 is the trapezoid over the whole interval. Each level halves h, and only the new
		// midpoints are evaluated, with count doubling each time.
		double h = to - from;
		previous[0] = 0.5 * h
				* (arcLengthIntegrand(from, k) + arcLengthIntegrand(to, k));
		int count = 1;
		for (int level = 1; level < 20; level++) {
			double sum = 0;
			for (int idx = 1; idx <= count; idx++)
				sum += arcLengthIntegrand(from + (idx - 0.5) * h, k);
			current[0] = 0.5 * (previous[0] + h * sum);
			int factor = 1;
			// Richardson extrapolation with factors 4, 16, 64 and so on. previous holds the row of
			// the last level, and the two buffers are swapped instead of being reallocated.
			for (int idx = 1; idx <= level; idx++) {
				factor *= 4;
				current[idx] = (factor * current[idx - 1] - previous[idx - 1])
						/ (factor - 1);
			}
			// At least two levels are required before stopping. If no level out of 20 meets the
			// tolerance, result stays 0.
			if (level > 1
					&& Math.abs(current[level] - current[level - 1]) < tolerance) {
				result = current[level];
				break;
			}
			count *= 2;
			h *= 0.5;
			double[] swap = previous;
			previous = current;
			current = swap;
		}
		return result;
	}

	/**
	 * Computes the area of an elliptic sector or segment
	 * 
	 * @param radius -
	 *            the major radius
	 * @param ratio -
	 *            the minor to major axis ratio
	 * @param segment -
	 *            whether the triangle towards the center is excluded
	 * @param parametric -
	 *            whether the angles are parametric rather than polar
	 */
	public static double ellipseSectorArea(double radius, double ratio,
			boolean segment, double startAngle, double endAngle,
			boolean parametric) {
		// A reversed interval gives area 0 rather than a negative area. Start and end both 0 mean
		// the full ellipse.
		if (startAngle > endAngle)
			return 0;
		if (startAngle == 0 && endAngle == 0)
			endAngle = 2 * Math.PI;
		if (ratio == 1)
			parametric = true;
		double angle;
		// In parametric angles the sector area is a*b*sweep/2, which equals radius^2 * ratio *
		// sweep / 2. A segment subtracts the triangle term sin(sweep).
		if (parametric) {
			angle = endAngle - startAngle;
			if (segment)
				angle -= Math.sin(angle);
		} else {
			double startTan = Math.tan(startAngle);
			double endTan = Math.tan(endAngle);
			// Polar tangents are converted to parametric tangents (tan/ratio), and the tangent of
			// their difference is formed: ratio*(T2 - T1)/(ratio^2 + T1*T2).
			double tan = ratio * (endTan - startTan)
					/ (ratio * ratio + startTan * endTan);
			angle = Math.atan(tan);
			if (angle < 0)
				angle += Math.PI;
			// atan only yields the principal value, so pi is added for each half turn of sweep
			// beyond pi.
			while (endAngle - startAngle > Math.PI) {
				startAngle += Math.PI;
				angle += Math.PI;
			}
			if (segment)
				angle -= Math.sin(angle);
		}
		return angle * radius * radius * ratio / 2;
	}

	/**
	 * Inverts a square matrix
	 * 
	 * @param matrix -
	 *            the input matrix
	 * @param out -
	 *            the output matrix
	 * @return <i>true</i> if the matrix is invertible
	 */
	public static boolean invertMatrix(double[][] matrix, double[][] out) {
		// out must already have square rows of the same size, and rows are not allocated here.
		if ((matrix == null) || (out == null) || (matrix.length == 0)
				|| (matrix.length != out.length))
			return false;
		int size = matrix.length;
		for (int rowIdx = 0; rowIdx < size; rowIdx++)
			if ((size != matrix[rowIdx].length) || (size != out[rowIdx].length))
				return false;
		// The matrix is augmented with the identity. After elimination, the right half holds the
		// inverse.
		double[][] augmented = new double[size][2 * size];
		for (int rowIdx = 0; rowIdx < size; rowIdx++) {
			for (int columnIdx = 0; columnIdx < size; columnIdx++) {
				augmented[rowIdx][columnIdx] = matrix[rowIdx][columnIdx];
				augmented[rowIdx][columnIdx + size] = 0;
			}
			augmented[rowIdx][size + rowIdx] = 1;
		}
		// The matrix is invertible only when all size pivots are found, that is when the last
		// pivot index is size - 1. Only partial pivoting is used, so rows of the inverse keep
		// their order.
		if (gaussJordan(augmented, size, null) == size - 1) {
			for (int rowIdx = 0; rowIdx < size; rowIdx++)
				for (int columnIdx = 0; columnIdx < size; columnIdx++)
					out[rowIdx][columnIdx] = augmented[rowIdx][size + columnIdx];
			return true;
		}
		return false;
	}

	/**
	 * Solves a linear system with full pivoting
	 * 
	 * @param matrix -
	 *            the system matrix
	 * @param rightSide -
	 *            the right side
	 * @param solution -
	 *            receives the solution
	 * @return <i>true</i> if the system is consistent
	 */
	public static boolean solveLinearSystem(double[][] matrix,
			double[] rightSide, double[] solution) {
		if ((matrix == null) || (rightSide == null) || (solution == null)
				|| (matrix.length == 0) || (matrix[0].length == 0)
				|| (rightSide.length != matrix.length)
				|| (solution.length != matrix[0].length))
			return false;
		int rows = matrix.length;
		int columns = matrix[0].length;
		int width = columns + 1;
		double tolerance = 0;
		double[][] augmented = new double[rows][width];
		for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
			for (int columnIdx = 0; columnIdx < columns; columnIdx++)
				augmented[rowIdx][columnIdx] = matrix[rowIdx][columnIdx];
			augmented[rowIdx][columns] = rightSide[rowIdx];
			// The consistency tolerance is 1e-6 of the largest right-side magnitude. An all-zero
			// right side gives a tolerance of 0.
			if (Math.abs(rightSide[rowIdx]) * 1e-06 > tolerance)
				tolerance = Math.abs(rightSide[rowIdx]) * 1e-06;
		}
		int[] permutation = new int[columns];
		for (int idx = 0; idx < columns; idx++)
			permutation[idx] = idx;
		for (int idx = 0; idx < solution.length; idx++)
			solution[idx] = 0;
		// Full pivoting permutes the unknowns. permutation maps each pivot position back to its
		// unknown, and unknowns without a pivot stay 0.
		int lastPivot = gaussJordan(augmented, columns, permutation);
		for (int idx = 0; idx <= lastPivot; idx++)
			solution[permutation[idx]] = augmented[idx][columns];
		// the remaining equations must reduce to zero
		for (int rowIdx = lastPivot + 1; rowIdx < rows; rowIdx++)
			if (Math.abs(augmented[rowIdx][columns]) > tolerance)
				return false;
		// Underdetermined consistent systems also return true, with free unknowns left at 0.
		return true;
	}

	/**
	 * Finds the pivot of largest absolute value
	 * 
	 * @param fullPivoting -
	 *            whether all columns are searched or only the current one
	 * @return the pivot row and column, or <i>null</i> if arguments are not
	 *         valid
	 */
	private static int[] findPivot(double[][] matrix, int columns, int start,
			boolean fullPivoting, int[] out) {
		if ((matrix == null) || (start >= matrix.length) || (start >= columns))
			return null;
		if (out == null)
			out = new int[2];
		out[0] = start;
		out[1] = start;
		int rows = matrix.length;
		double max = 0;
		for (int rowIdx = start; rowIdx < rows; rowIdx++)
			for (int columnIdx = start; columnIdx < columns
					&& (fullPivoting || columnIdx == start); columnIdx++) {
				double abs = Math.abs(matrix[rowIdx][columnIdx]);
				// If every candidate is zero, out points at the start position. gaussJordan
				// therefore checks the magnitude at the returned pivot.
				if (abs > max) {
					max = abs;
					out[0] = rowIdx;
					out[1] = columnIdx;
				}
			}
		return out;
	}

	/**
	 * Moves the pivot to the diagonal position by swapping rows and columns
	 */
	private static void swapPivot(double[][] matrix, int index, int[] pivot) {
		if ((matrix != null) && (matrix.length != 0) && (index < matrix.length)
				&& (index < matrix[0].length) && (pivot != null)
				&& (pivot.length == 2) && (pivot[0] < matrix.length)
				&& (pivot[1] < matrix[0].length)) {
			int rows = matrix.length;
			int columns = matrix[0].length;
			if (index != pivot[0])
				for (int columnIdx = 0; columnIdx < columns; columnIdx++) {
					double tmp = matrix[index][columnIdx];
					matrix[index][columnIdx] = matrix[pivot[0]][columnIdx];
					matrix[pivot[0]][columnIdx] = tmp;
				}
			if (index != pivot[1])
				for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
					double tmp = matrix[rowIdx][index];
					matrix[rowIdx][index] = matrix[rowIdx][pivot[1]];
					matrix[rowIdx][pivot[1]] = tmp;
				}
		}
	}

	/**
	 * Gauss-Jordan elimination on the first <b>columns</b> columns
	 * 
	 * @param permutation -
	 *            receives the column permutation; if <i>null</i>, only
	 *            partial pivoting is used
	 * @return the index of the last pivot, or -1 if arguments are not valid
	 */
	private static int gaussJordan(double[][] matrix, int columns,
			int[] permutation) {
		if ((matrix == null) || (matrix.length == 0)
				|| (columns > matrix[0].length))
			return -1;
		int rows = matrix.length;
		int width = matrix[0].length;
		int[] pivotBuffer = new int[2];
		int rank;
		for (rank = 0; rank < rows && rank < columns; rank++) {
			int[] pivot = findPivot(matrix, columns, rank, permutation != null,
					pivotBuffer);
			// Pivots below 1e-12 end elimination, and the rank reached so far is returned.
			if ((pivot == null) || (Math.abs(matrix[pivot[0]][pivot[1]]) < 1e-12))
				break;
			swapPivot(matrix, rank, pivot);
			if (permutation != null) {
				int tmp = permutation[rank];
				permutation[rank] = permutation[pivot[1]];
				permutation[pivot[1]] = tmp;
			}
			double inverse = 1 / matrix[rank][rank];
			matrix[rank][rank] = 1;
			// Columns left of the pivot are already zero in this row, so only the right part is
			// scaled.
			if (inverse != 1)
				for (int columnIdx = 1 + rank; columnIdx < width; columnIdx++)
					matrix[rank][columnIdx] *= inverse;
			for (int rowIdx = rank + 1; rowIdx < rows; rowIdx++) {
				double factor = matrix[rowIdx][rank];
				if (factor != 0) {
					matrix[rowIdx][rank] = 0;
					for (int columnIdx = 1 + rank; columnIdx < width; columnIdx++)
						matrix[rowIdx][columnIdx] -= matrix[rank][columnIdx] * factor;
				}
			}
		}
		// back substitution
		int pivotIdx = rank;
		while (pivotIdx-- > 0) {
			int rowIdx = pivotIdx;
			while (rowIdx-- > 0) {
				if (Math.abs(matrix[rowIdx][pivotIdx]) > 1e-12) {
					double factor = matrix[rowIdx][pivotIdx];
					// Only columns from columns onwards, the right side or the inverse part, are
					// updated. Each left entry above a pivot is just set to 0.
					for (int columnIdx = columns; columnIdx < width; columnIdx++)
						matrix[rowIdx][columnIdx] -= factor * matrix[pivotIdx][columnIdx];
				}
				matrix[rowIdx][pivotIdx] = 0;
			}
		}
		// Returns -1 both for invalid arguments and for a rank of 0.
		return rank - 1;
	}

	/**
	 * Computes an oriented range enclosing several oriented ranges
	 * 
	 * @return <i>true</i> on success
	 */
	public static boolean mergeOrientedRanges(Vector ranges,
			PAN_CtlOrientedRange out) {
		// A single range is copied unchanged. Cleared ranges contribute no corners, so if all of
		// them are cleared the result is cleared and the method returns false.
		if (ranges.size() == 1) {
			out.setRange((PAN_CtlOrientedRange) ranges.elementAt(0));
			return true;
		}
		Vector corners = new Vector<>();
		for (int rangeIdx = 0; rangeIdx < ranges.size(); rangeIdx++) {
			PAN_CtlOrientedRange range = (PAN_CtlOrientedRange) ranges
					.elementAt(rangeIdx);
			if (!range.isCleared())
				for (int cornerIdx = 0; cornerIdx < 8; cornerIdx++)
					corners.addElement(range.getCorner(cornerIdx, null));
		}
		return computeOrientedRange(corners, out);
	}

	/**
	 * Computes an oriented range enclosing a set of points, oriented along
	 * the principal axes of the points
	 * 
	 * @return <i>true</i> on success
	 */
	public static boolean computeOrientedRange(Vector points,
			PAN_CtlOrientedRange out) {
		// An empty point set clears out and reports failure.
		if (points.size() == 0) {
			out.clear();
			return false;
		}
		PAN_CtlRange boundingRange = null;
		PAN_CtlPoint mean = new PAN_CtlPoint(0.0, 0.0, 0.0);
		PAN_CtlPoint[] axes = { new PAN_CtlPoint(0.0, 0.0, 0.0),
				new PAN_CtlPoint(0.0, 0.0, 0.0), new PAN_CtlPoint(0.0, 0.0, 0.0) };
		for (int pointIdx = 0; pointIdx < points.size(); pointIdx++) {
			PAN_CtlPoint p = (PAN_CtlPoint) points.elementAt(pointIdx);
			mean.add(p, 1.0);
			if (boundingRange == null)
				boundingRange = new PAN_CtlRange(p, p);
			else
				boundingRange.add(p);
			// Only the upper triangle of the second moments is accumulated, and it is mirrored
			// further down.
			axes[0].x += p.x * p.x;
			axes[0].y += p.y * p.x;
			axes[0].z += p.z * p.x;
			axes[1].y += p.y * p.y;
			axes[1].z += p.z * p.y;
			axes[2].z += p.z * p.z;
		}
		double inverseCount = 1.0 / points.size();
		mean.scale(inverseCount);
		axes[0].x *= inverseCount;
		axes[0].y *= inverseCount;
		axes[0].z *= inverseCount;
		axes[1].y *= inverseCount;
		axes[1].z *= inverseCount;
		axes[2].z *= inverseCount;
		// The covariance is computed as E[p p^T] - mean mean^T.
		axes[0].x -= mean.x * mean.x;
		axes[0].y -= mean.y * mean.x;
		axes[0].z -= mean.z * mean.x;
		axes[1].y -= mean.y * mean.y;
		axes[1].z -= mean.z * mean.y;
		axes[2].z -= mean.z * mean.z;
		// the covariance matrix is symmetric
		axes[1].x = axes[0].y;
		axes[2].x = axes[0].z;
		axes[2].y = axes[1].z;
		double[][] covariance = new double[3][3];
		for (int idx = 0; idx < 3; idx++) {
			covariance[idx][0] = axes[idx].x;
			covariance[idx][1] = axes[idx].y;
			covariance[idx][2] = axes[idx].z;
		}
		// the eigen vectors of the covariance matrix are the principal axes
		if (eigenSystem(covariance, covariance) == null)
			return false;
		for (int idx = 0; idx < 3; idx++) {
			axes[idx].x = covariance[idx][0];
			axes[idx].y = covariance[idx][1];
			axes[idx].z = covariance[idx][2];
		}
		PAN_CtlRange localRange = null;
		PAN_CtlPoint local = new PAN_CtlPoint();
		PAN_CtlPoint offset = new PAN_CtlPoint();
		for (int pointIdx = 0; pointIdx < points.size(); pointIdx++) {
			offset.setPoint((PAN_CtlPoint) points.elementAt(pointIdx));
			offset.add(mean, -1.0);
			local.setPoint(offset.dot(axes[0]), offset.dot(axes[1]), offset
					.dot(axes[2]));
			if (localRange == null)
				localRange = new PAN_CtlRange(local, local);
			else
				localRange.add(local);
		}
		PAN_CtlPoint halfSize = new PAN_CtlPoint(localRange.width() / 2,
				localRange.height() / 2, localRange.depth() / 2);
		PAN_CtlPoint center = new PAN_CtlPoint(mean);
		// Each local minimum is at most 0 because the mean lies inside the points' extent on every
		// axis, so -|min| equals min. The center becomes mean + sum of axis_i * (min_i + half_i),
		// which is the midpoint of the local box.
		center.add(axes[0], -Math.abs(localRange.min.x));
		center.add(axes[1], -Math.abs(localRange.min.y));
		center.add(axes[2], -Math.abs(localRange.min.z));
		center.add(axes[0], halfSize.x);
		center.add(axes[1], halfSize.y);
		center.add(axes[2], halfSize.z);
		PAN_CtlOrientedRange oriented = new PAN_CtlOrientedRange(center,
				axes[0], axes[1], axes[2], halfSize);
		// The oriented box is kept only when its volume is no larger than the axis-aligned box.
		// Otherwise the axis-aligned box is used.
		out.setRange((oriented.getVolume() <= boundingRange.getVolume()) ? oriented
				: new PAN_CtlOrientedRange(boundingRange));
		return true;
	}

	/*
	 * Arc operations
	 */

	/**
	 * Applies a transform to an arc
	 * 
	 * @return the modified arc
	 */
	public static Pan2DArc transformArc(Transform transform, Pan2DArc arc) {
		// Both axis end points are built from the untransformed center before the center is
		// transformed.
		PAN_CtlPoint majorEnd = arc.getMajorAxis().normalize().scale(
				arc.getRadius());
		PAN_CtlPoint minorEnd = arc.getMinorAxis().normalize().scale(
				arc.getRadius() * arc.getRatio());
		PAN_CtlPoint center = arc.getCenter();
		majorEnd.translate(center);
		minorEnd.translate(center);
		PAN_CtlPoint newCenter = transform.transform(center, center);
		PAN_CtlPoint newMajor = transform.transform(majorEnd, majorEnd);
		PAN_CtlPoint newMinor = transform.transform(minorEnd, minorEnd);
		// Transformed axis vectors are recovered as end point minus center. The transformed major
		// length becomes the new radius.
		newMajor.offset(newCenter);
		newMinor.offset(newCenter);
		arc.setRadius(newMajor.norm());
		newMajor.normalize();
		newMinor.normalize();
		// Closed arcs have no end points to transform.
		if (!arc.isClosed()) {
			PAN_CtlPoint startPoint = arc.getStartPoint();
			PAN_CtlPoint endPoint = arc.getEndPoint();
			transform.transform(startPoint, startPoint);
			transform.transform(endPoint, endPoint);
		}
		return arc;
	}

	/**
	 * Projects a point onto an arc
	 * 
	 * @param tolerance -
	 *            the allowed distance when the point is at the center
	 * @param result -
	 *            receives the projection
	 * @param filled -
	 *            whether points inside the arc project onto themselves
	 * @return <i>false</i> if no projection could be found
	 */
	public static boolean projectOnArc(Pan2DArc arc, PAN_CtlPoint point,
			double tolerance, PAN_CtlPoint result, boolean filled,
			CtlPointArray cache) {
		result.setPoint(point);
		result.offset(arc.getCenter());
		double distance = result.norm();
		// Within 0.001 of ratio 1, the arc is treated as a circle and projected radially.
		if (Math.abs(arc.getRatio() - 1) <= 0.001) {
			if (filled) {
				if (distance <= arc.getRadius())
					result.setPoint(point);
				else {
					result.scale(arc.getRadius() / distance);
					result.translate(arc.getCenter());
				}
			} else if (distance < 0.001 && distance < arc.getRadius()) {
				if (tolerance < arc.getRadius())
					return false;
				result.setPoint(arc.getMajorAxis());
				result.scale(arc.getRadius());
				result.translate(arc.getCenter());
			} else {
				result.scale(arc.getRadius() / distance);
				result.translate(arc.getCenter());
			}
		} else if (filled) {
			if (distance < arc.getRadius() * arc.getRatio())
				result.setPoint(point);
			else {
				// This is the polar direction of the point in the ellipse frame. The outline point
				// on that ray has parametric (cos T, sin T) proportional to (ratio*cos, sin).
				double cos = result.dot(arc.getMajorAxis()) / distance;
				double sin = result.dot(arc.getMinorAxis()) / distance;
				double majorFactor = parametricCos(arc.getRatio(), cos, sin);
				double minorFactor = parametricSin(arc.getRatio(), cos, sin);
				PAN_CtlPoint majorPart = cache.setPointAt(0, arc.getMajorAxis());
				majorPart.scale(majorFactor * arc.getRadius());
				PAN_CtlPoint minorPart = cache.setPointAt(1, arc.getMinorAxis());
				minorPart.scale(minorFactor * arc.getRadius() * arc.getRatio());
				result.setPoint(arc.getCenter());
				result.translate(majorPart);
				result.translate(minorPart);
				// Cache slots 0 and 1 are reused here because majorPart and minorPart are no
				// longer needed once result is built.
				PAN_CtlPoint toPoint = cache.setPointAt(0, result);
				toPoint.offset(point);
				PAN_CtlPoint fromCenter = cache.setPointAt(1, result);
				fromCenter.offset(arc.getCenter());
				// the point lies between the center and the outline
				if (toPoint.dot(fromCenter) > 0)
					result.setPoint(point);
			}
		} else if (distance < 0.001) {
			if (tolerance < arc.getRadius() * arc.getRatio())
				return false;
			result.setPoint(arc.getMajorAxis());
			// Crossing the major axis with -Z gives the in-plane perpendicular, which is used as
			// the direction of the minor-axis end for a point at the center.
			result.cross(cache.setPoint3D(0, 0.0, 0.0, -1.0));
			result.scale(arc.getRadius() * arc.getRatio());
			result.translate(arc.getCenter());
		} else {
			double cos = result.dot(arc.getMajorAxis()) / distance;
			double sin = result.dot(arc.getMinorAxis()) / distance;
			double majorFactor = parametricCos(arc.getRatio(), cos, sin);
			double minorFactor = parametricSin(arc.getRatio(), cos, sin);
			PAN_CtlPoint majorPart = cache.setPointAt(0, arc.getMajorAxis());
			majorPart.scale(majorFactor * arc.getRadius());
			PAN_CtlPoint minorPart = cache.setPointAt(1, arc.getMinorAxis());
			minorPart.scale(minorFactor * arc.getRadius() * arc.getRatio());
			result.setPoint(arc.getCenter());
			result.translate(majorPart);
			result.translate(minorPart);
		}
		return true;
	}

	/**
	 * Sine of the parametric angle matching a polar direction
	 */
	public static double parametricSin(double ratio, double cos, double sin) {
		// (ratio*cos, sin) is normalised to the unit circle to give the parametric sine. For
		// example, with ratio 0.5 and the direction (0.6, 0.8), the result is 0.8/sqrt(0.64 +
		// 0.09) = 0.936.
		double scaledCos = cos * ratio;
		return sin * Math.sqrt(1 / (sin * sin + scaledCos * scaledCos));
	}

	/**
	 * Cosine of the parametric angle matching a polar direction
	 */
	public static double parametricCos(double ratio, double cos, double sin) {
		double scaledCos = cos * ratio;
		return scaledCos * Math.sqrt(1 / (sin * sin + scaledCos * scaledCos));
	}

	/**
	 * Tests whether a point lies on, or inside for filled arcs, an arc
	 */
	public static boolean containsPoint(Pan2DArc arc, PAN_CtlPoint point,
			CtlPointArray cache) {
		PAN_CtlPoint minorAxis = arc.getMinorAxis();
		PAN_CtlPoint majorAxis = arc.getMajorAxis();
		PAN_CtlPoint first = cache.setPointAt(0, point);
		PAN_CtlPoint second = cache.setPointAt(1, point);
		first.offset(arc.getCenter());
		double majorCoord = majorAxis.dot(first);
		double minorCoord = minorAxis.dot(first);
		double inverseSquaredRadius = 1 / (arc.getRadius() * arc.getRadius());
		// This is the implicit ellipse value: 0 on the outline, negative inside and positive
		// outside. Values above 0.1 are rejected as outside.
		double ellipseValue = majorCoord * majorCoord * inverseSquaredRadius
				+ minorCoord * minorCoord / (arc.getRatio() * arc.getRatio())
				* inverseSquaredRadius - 1;
		if (ellipseValue > 0.1)
			return false;
		if (arc.isClosed()) {
			// A closed arc with a non-zero fill mode contains every point that is not outside.
			// Outline mode only accepts the band within 0.1.
			if (arc.getFillMode() != 0)
				return true;
			if (Math.abs(ellipseValue) < 0.1)
				return true;
			return false;
		}
		if (arc.getFillMode() == 0 && Math.abs(ellipseValue) > 0.1)
			return false;
		PAN_CtlPoint startPoint = arc.getStartPoint();
		PAN_CtlPoint endPoint = arc.getEndPoint();
		first.setPoint(startPoint);
		first.offset(arc.getCenter());
		second.setPoint(endPoint);
		second.offset(arc.getCenter());
		// A positive start×end means the arc from start to end turns counter-clockwise by less
		// than half a turn, so the point must lie on the inner side of both end rays. The other
		// branch handles the larger sweep, where one ray is enough.
		if (cross2D(first, second) > 0) {
			// Fill mode 1 closes the arc with a chord, so only the side of the start-end chord
			// matters. Near-zero values, within 0.001 of the squared chord length, count as on it.
			if (arc.getFillMode() == 1) {
				first.setPoint(startPoint);
				first.offset(endPoint);
				second.setPoint(point);
				second.offset(endPoint);
				double side = cross2D(first, second);
				first.setPoint(endPoint);
				first.offset(startPoint);
				if (!(side >= 0) && !(Math.abs(side) < 0.001 * first.dot(first)))
					return false;
				return true;
			}
			first.setPoint(startPoint);
			first.offset(arc.getCenter());
			second.setPoint(point);
			second.offset(arc.getCenter());
			double startSide = cross2D(first, second);
			first.setPoint(endPoint);
			first.offset(arc.getCenter());
			double endSide = cross2D(second, first);
			second.setPoint(startPoint);
			second.offset(arc.getCenter());
			if ((startSide >= 0 || Math.abs(startSide) < 0.001 * second.dot(second))
					&& (endSide >= 0 || Math.abs(endSide) < 0.001 * first.dot(first))) {
				if (arc.getFillMode() == 2)
					return true;
				return true;
			}
		} else {
			if (arc.getFillMode() == 1) {
				first.setPoint(endPoint);
				first.offset(startPoint);
				second.setPoint(point);
				second.offset(startPoint);
				double side = cross2D(first, second);
				if (!(side <= 0) && !(Math.abs(side) < 0.001 * first.dot(first)))
					return false;
				return true;
			}
			first.setPoint(endPoint);
			first.offset(arc.getCenter());
			second.setPoint(point);
			second.offset(arc.getCenter());
			double endSide = cross2D(first, second);
			first.setPoint(startPoint);
			first.offset(arc.getCenter());
			double startSide = cross2D(second, first);
			second.setPoint(endPoint);
			second.offset(arc.getCenter());
			// For a sweep of more than half a turn, the wedge is the union of the two half-planes,
			// so OR replaces the AND used above.
			if (endSide <= 0 || startSide <= 0
					|| Math.abs(endSide) < 0.001 * second.dot(second)
					|| Math.abs(startSide) < 0.001 * first.dot(first)) {
				if (arc.getFillMode() == 2)
					return true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Z component of the cross product of two vectors in the XY plane
	 */
	public static double cross2D(PAN_CtlPoint u, PAN_CtlPoint v) {
		// A positive value means v lies counter-clockwise from u.
		return u.x * v.y - u.y * v.x;
	}

	/**
	 * Computes the middle point of an elliptic arc by tessellation
	 */
	public static PAN_CtlPoint arcMiddlePoint(PAN_CtlPoint start,
			PAN_CtlPoint center, PAN_CtlPoint end, PAN_CtlPoint majorAxis,
			PAN_CtlPoint minorAxis) {
		PAN_CtlPoint majorDirection = new PAN_CtlPoint(majorAxis).normalize();
		PAN_CtlPoint startDirection = new PAN_CtlPoint(start).offset(center)
				.normalize();
		PAN_CtlPoint endDirection = new PAN_CtlPoint(end).offset(center)
				.normalize();
		// Angles are measured from the major direction and moved into [0, 2pi) using the side of
		// the minor axis.
		double startAngle = angleBetween(startDirection, majorDirection);
		if (startDirection.dot(minorAxis) < 0)
			startAngle = 2 * Math.PI - startAngle;
		double endAngle = angleBetween(endDirection, majorDirection);
		if (endDirection.dot(minorAxis) < 0)
			endAngle = 2 * Math.PI - endAngle;
		// Equal start and end angles are taken as a full turn.
		if (Math.abs(endAngle - startAngle) < 1e-12)
			endAngle += 2 * Math.PI;
		Enumeration points = tessellateEllipse(center, majorAxis, minorAxis,
				startAngle, endAngle, 0.08726646259971647);
		Vector tessellation = new Vector<>();
		// Points are copied because the enumeration reuses one instance. The middle is chosen by
		// point index, not by length.
		while (points.hasMoreElements())
			tessellation.addElement(new PAN_CtlPoint((PAN_CtlPoint) points
					.nextElement()));
		return (PAN_CtlPoint) tessellation.elementAt(tessellation.size() / 2);
	}

	/**
	 * Computes the point at half the length of an arc between two parametric
	 * angles
	 */
	public static PAN_CtlPoint pointAtHalfLength(Pan2DArc arc,
			double startAngle, double endAngle, PAN_CtlPoint result,
			CtlPointArray cache) {
		// The end angle is advanced by full turns until the sweep is non-negative.
		while (startAngle > endAngle)
			endAngle += 2 * Math.PI;
		double halfLength = ellipseArcLength(arc.getRadius(), arc.getRatio(),
				startAngle, endAngle, true) / 2;
		// Iteration stops once the length is within 1/500 of the half length, or after 1000
		// refinements.
		double tolerance = halfLength / 500;
		double lowAngle = startAngle;
		double lowLength = 0;
		double highAngle = endAngle;
		double highLength = halfLength * 2;
		// A zero-length arc returns its start point.
		if (Math.abs(halfLength - lowLength) < tolerance)
			return pointAtAngle(arc, lowAngle, result, cache);
		if (Math.abs(highLength - lowLength) < tolerance)
			return pointAtAngle(arc, (lowAngle + highAngle) / 2, result, cache);
		int iterations = 0;
		boolean refined;
		double angle;
		// regula falsi on the arc length
		do {
			refined = false;
			// Regula falsi interpolates linearly between the bracketing angles by arc length.
			angle = lowAngle + (highAngle - lowAngle)
					* ((halfLength - lowLength) / (highLength - lowLength));
			double length = ellipseArcLength(arc.getRadius(), arc.getRatio(),
					startAngle, angle, true);
			if (length - halfLength > tolerance) {
				highAngle = angle;
				highLength = length;
				refined = true;
			}
			if (halfLength - length > tolerance) {
				lowAngle = angle;
				lowLength = length;
				refined = true;
			}
		} while (refined && iterations++ < 1000);
		return pointAtAngle(arc, angle, result, cache);
	}

	/**
	 * Computes the middle point of an open arc
	 * 
	 * @return the middle point, or <i>null</i> if the arc has no end points
	 */
	public static PAN_CtlPoint arcMidPoint(Pan2DArc arc, PAN_CtlPoint result,
			CtlPointArray cache) {
		PAN_CtlPoint startPoint = arc.getStartPoint();
		PAN_CtlPoint endPoint = arc.getEndPoint();
		if ((startPoint != null) && (endPoint != null))
			return pointAtHalfLength(arc, angleOfPoint(arc, startPoint),
					angleOfPoint(arc, endPoint), result, cache);
		return null;
	}

	/**
	 * Computes the point of an arc at a parametric angle
	 */
	public static PAN_CtlPoint pointAtAngle(Pan2DArc arc, double angle,
			PAN_CtlPoint result, CtlPointArray cache) {
		PAN_CtlPoint majorAxis = arc.getMajorAxis();
		PAN_CtlPoint minorAxis = arc.getMinorAxis();
		PAN_CtlPoint center = arc.getCenter();
		double radius = arc.getRadius();
		// Dividing by the axis norms makes the result independent of the length of the stored axis
		// vectors. Only radius and ratio set the size.
		double majorFactor = Math.cos(angle) * radius / majorAxis.norm();
		double minorFactor = Math.sin(angle) * radius * arc.getRatio()
				/ minorAxis.norm();
		double x = center.x + majorAxis.x * majorFactor + minorAxis.x * minorFactor;
		double y = center.y + majorAxis.y * majorFactor + minorAxis.y * minorFactor;
		double z = center.z + majorAxis.z * majorFactor + minorAxis.z * minorFactor;
		PAN_CtlPoint point;
		// With a cache, slot 0 is overwritten and returned, so it is only valid until the slot is
		// next used.
		if (cache != null)
			point = cache.setPoint3D(0, x, y, z);
		else
			point = new PAN_CtlPoint(x, y, z);
		return point;
	}

	/**
	 * Computes the angle of a point of an arc relatively to its major axis
	 */
	public static double angleOfPoint(Pan2DArc arc, PAN_CtlPoint point) {
		PAN_CtlPoint majorDirection = new PAN_CtlPoint(arc.getMajorAxis())
				.normalize();
		PAN_CtlPoint center = arc.getCenter();
		PAN_CtlPoint offset = new PAN_CtlPoint(point);
		offset.offset(center);
		// On the outline, the major coordinate is radius*cos T, so dividing by radius gives the
		// parametric cosine and not the polar one. The value is clamped because of rounding.
		double cos = offset.dot(majorDirection) / arc.getRadius();
		double acos = Math.acos((cos > 1) ? 1 : (cos < -1) ? -1 : cos);
		return (offset.dot(new PAN_CtlPoint(arc.getMinorAxis()).normalize()) < 0) ? 2
				* Math.PI - acos
				: acos;
	}

	/**
	 * Computes the 2D bounding range of an elliptic arc
	 * 
	 * @param ratio -
	 *            the minor to major axis ratio
	 * @param fillMode -
	 *            when 1, the center is included in the range
	 * @param range -
	 *            receives the result
	 * @return <b>range</b>
	 */
	public static PAN_CtlRange arcBounds(PAN_CtlPoint center,
			PAN_CtlPoint majorAxis, double ratio, PAN_CtlPoint start,
			PAN_CtlPoint end, int fillMode, PAN_CtlRange range,
			CtlPointArray cache) {
		// Slots 0 to 9 are used below.
		cache.ensureCapacity(10);
		PAN_CtlPoint axis = cache.setPointAt(0, majorAxis);
		boolean rotated = false;
		PAN_CtlPoint startOffset = cache.setPointAt(1, start);
		startOffset.offset(center);
		PAN_CtlPoint endOffset = cache.setPointAt(2, end);
		endOffset.offset(center);
		PAN_CtlPoint boxMin = cache.setPoint2D(3, 0.0, 0.0);
		PAN_CtlPoint boxMax = cache.setPoint2D(4, 0.0, 0.0);
		PAN_CtlPoint rightExtreme = cache.setPoint2D(5, 0.0, 0.0);
		PAN_CtlPoint bottomExtreme = cache.setPoint2D(6, 0.0, 0.0);
		PAN_CtlPoint topExtreme = cache.setPoint2D(7, 0.0, 0.0);
		PAN_CtlPoint leftExtreme = cache.setPoint2D(8, 0.0, 0.0);
		double majorLength = Math.sqrt(axis.x * axis.x + axis.y * axis.y);
		double minorLength = ratio * majorLength;
		PAN_CtlPoint direction = cache.setPoint2D(9, axis.x / majorLength, axis.y
				/ majorLength);
		// For a vertical major axis, the roles are swapped. The x half-axis becomes the minor
		// length and the ratio is inverted, so the aligned case can be handled.
		if (Math.abs(direction.x) < 1e-07) {
			axis.x = minorLength;
			axis.y = 0;
			ratio = 1 / ratio;
			minorLength = majorLength;
			majorLength = axis.x;
		} else if (Math.abs(direction.y) < 1e-07) {
			axis.x = majorLength;
			axis.y = 0;
		} else {
			rotated = true;
			// bring the major axis into the first quadrant
			if (direction.x < 0) {
				if (direction.y < 0) {
					axis.x = -axis.x;
					axis.y = -axis.y;
				} else {
					double tmp = axis.x * ratio;
					axis.x = axis.y * ratio;
					axis.y = -tmp;
					ratio = 1 / ratio;
				}
			} else if (direction.y < 0) {
				double tmp = axis.x * ratio;
				axis.x = -axis.y * ratio;
				axis.y = tmp;
				ratio = 1 / ratio;
			}
		}
		int startQuadrant;
		int endQuadrant;
		if (rotated) {
			double squaredRatio = ratio * ratio;
			double squaredX = axis.x * axis.x;
			double squaredY = axis.y * axis.y;
			// Half extents of an ellipse with conjugate axes (ax, ay) and (-r*ay, r*ax). For
			// example, an axis (3, 4) with ratio 0.5 gives a half width of sqrt(9 + 4) = 3.606 and
			// a half height of sqrt(16 + 2.25) = 4.272.
			double halfWidth = Math.sqrt(squaredY * squaredRatio + squaredX);
			double halfHeight = Math.sqrt(squaredX * squaredRatio + squaredY);
			// The coordinates of the extreme points along the other direction come from this
			// product. Which side they fall on depends on whether ratio is above or below 1.
			double product = Math.abs(axis.y * axis.x * (1 - squaredRatio));
			rightExtreme.x = halfWidth;
			leftExtreme.x = -halfWidth;
			topExtreme.y = halfHeight;
			bottomExtreme.y = -halfHeight;
			boxMin.x = center.x + leftExtreme.x;
			boxMin.y = center.y + bottomExtreme.y;
			boxMax.x = center.x + rightExtreme.x;
			boxMax.y = center.y + topExtreme.y;
			if (ratio > 1) {
				leftExtreme.y = product / halfWidth;
				rightExtreme.y = -leftExtreme.y;
				bottomExtreme.x = product / halfHeight;
				topExtreme.x = -bottomExtreme.x;
				// Quadrants here are the arcs between consecutive extreme points, not signs of
				// coordinates. The axis projection separates the two remaining quadrants.
				if (startOffset.x >= bottomExtreme.x && startOffset.y <= rightExtreme.y)
					startQuadrant = 4;
				else if (startOffset.x <= topExtreme.x && startOffset.y >= leftExtreme.y)
					startQuadrant = 2;
				else if (axis.x * startOffset.x + axis.y * startOffset.y >= 0)
					startQuadrant = 1;
				else
					startQuadrant = 3;
				if (endOffset.x >= bottomExtreme.x && endOffset.y <= rightExtreme.y)
					endQuadrant = 4;
				else if (endOffset.x <= topExtreme.x && endOffset.y >= leftExtreme.y)
					endQuadrant = 2;
				else if (axis.x * endOffset.x + axis.y * endOffset.y >= 0)
					endQuadrant = 1;
				else
					endQuadrant = 3;
			} else {
				rightExtreme.y = product / halfWidth;
				leftExtreme.y = -rightExtreme.y;
				topExtreme.x = product / halfHeight;
				bottomExtreme.x = -topExtreme.x;
				if (startOffset.x >= topExtreme.x && startOffset.y >= rightExtreme.y)
					startQuadrant = 1;
				else if (startOffset.x <= bottomExtreme.x && startOffset.y <= leftExtreme.y)
					startQuadrant = 3;
				else if (-axis.y * startOffset.x + axis.x * startOffset.y >= 0)
					startQuadrant = 2;
				else
					startQuadrant = 4;
				if (endOffset.x >= topExtreme.x && endOffset.y >= rightExtreme.y)
					endQuadrant = 1;
				else if (endOffset.x <= bottomExtreme.x && endOffset.y <= leftExtreme.y)
					endQuadrant = 3;
				else if (-axis.y * endOffset.x + axis.x * endOffset.y >= 0)
					endQuadrant = 2;
				else
					endQuadrant = 4;
			}
		} else {
			boxMin.x = center.x - majorLength;
			boxMin.y = center.y - minorLength;
			boxMax.x = center.x + majorLength;
			boxMax.y = center.y + minorLength;
			if (startOffset.x >= 0) {
				if (startOffset.y >= 0)
					startQuadrant = 1;
				else
					startQuadrant = 4;
			} else if (startOffset.y >= 0)
				startQuadrant = 2;
			else
				startQuadrant = 3;
			if (endOffset.x >= 0) {
				if (endOffset.y >= 0)
					endQuadrant = 1;
				else
					endQuadrant = 4;
			} else if (endOffset.y >= 0)
				endQuadrant = 2;
			else
				endQuadrant = 3;
		}
		// The range starts as the box of the two end points, and only x and y are written.
		PAN_CtlPoint min = range.min;
		PAN_CtlPoint max = range.max;
		min.x = start.x;
		min.y = start.y;
		max.x = end.x;
		max.y = end.y;
		if (min.x > max.x) {
			double x = min.x;
			min.x = max.x;
			max.x = x;
		}
		if (min.y > max.y) {
			double y = min.y;
			min.y = max.y;
			max.y = y;
		}
		// extend the range by the extremes crossed between both quadrants
		if (startQuadrant == endQuadrant) {
			// With both ends in one quadrant, a non-positive start×end means the arc goes almost
			// all the way round, so it covers the whole box.
			if (startOffset.x * endOffset.y - startOffset.y * endOffset.x <= 0) {
				min.setPoint(boxMin);
				max.setPoint(boxMax);
			}
		} else if (startQuadrant == 4) {
			if (endQuadrant == 1)
				max.x = boxMax.x;
			else if (endQuadrant == 2)
				max.setPoint(boxMax);
			else {
				min.x = boxMin.x;
				max.setPoint(boxMax);
			}
		} else if (startQuadrant == 3) {
			if (endQuadrant == 1) {
				max.x = boxMax.x;
				min.y = boxMin.y;
			} else if (endQuadrant == 2) {
				min.y = boxMin.y;
				max.setPoint(boxMax);
			} else
				min.y = boxMin.y;
		} else if (startQuadrant == 2) {
			if (endQuadrant == 4)
				min.setPoint(boxMin);
			else if (endQuadrant == 3)
				min.x = boxMin.x;
			else {
				min.setPoint(boxMin);
				max.x = boxMax.x;
			}
		} else if (endQuadrant == 4) {
			min.setPoint(boxMin);
			max.y = boxMax.y;
		} else if (endQuadrant == 3) {
			max.y = boxMax.y;
			min.x = boxMin.x;
		} else
			max.y = boxMax.y;
		// A sector (mode 1) also reaches the center, so the range is extended to include it.
		if (fillMode == 1) {
			if (max.y < center.y)
				max.y = center.y;
			else if (min.y > center.y)
				min.y = center.y;
			if (max.x < center.x)
				max.x = center.x;
			else if (min.x > center.x)
				min.x = center.x;
		}
		return range;
	}

	/**
	 * Tessellates an elliptic arc into a polygon
	 * 
	 * @param ratio -
	 *            the minor to major axis ratio
	 * @param step -
	 *            the angle step
	 * @param closeMode -
	 *            2 closes through the center, 1 closes with a chord, other
	 *            values leave the arc open
	 * @param sweep -
	 *            the swept angle, computed from the end points if 0
	 * @return the number of points added
	 */
	public static int tessellateArc(PAN_CtlPolygon polygon,
			PAN_CtlPoint center, PAN_CtlPoint majorAxis, double ratio,
			double step, PAN_CtlPoint start, PAN_CtlPoint end, int closeMode,
			double sweep) {
		// For example, a step of 0.1 gives at most ceil(62.83) = 63 points. The minimum is 8 plus
		// the closing points, limited by that maximum.
		int maxCount = (int) Math.ceil(2 * Math.PI / step);
		double xRadius = 0.0;
		double yRadius = 0.0;
		double minorX = 0.0;
		double minorY = 0.0;
		int closingCount = (closeMode == 2) ? 2 : (closeMode == 1) ? 1 : 0;
		int minCount = (maxCount < 8 + closingCount) ? maxCount : 8 + closingCount;
		boolean rotated = false;
		// Steps of 1e-07 or less, non-positive ratios, negative sweeps, or too few points add
		// nothing and return 0.
		if (!(step <= 1e-07) && maxCount - closingCount >= 2 && !(ratio <= 0)
				&& !(sweep < 0)) {
			double startCos;
			double startSin;
			double endCos;
			double endSin;
			if (Math.abs(majorAxis.y) < 1e-07) {
				xRadius = Math.abs(majorAxis.x);
				yRadius = xRadius * ratio;
				startCos = (start.x - center.x) / xRadius;
				startSin = (start.y - center.y) / yRadius;
				endCos = (end.x - center.x) / xRadius;
				// Only the sign of endSin is used, so it is not scaled.
				endSin = end.y - center.y;
			} else if (Math.abs(majorAxis.x) < 1e-07) {
				yRadius = Math.abs(majorAxis.y);
				xRadius = yRadius * ratio;
				startCos = (start.x - center.x) / xRadius;
				startSin = (start.y - center.y) / yRadius;
				endCos = (end.x - center.x) / xRadius;
				endSin = end.y - center.y;
			} else {
				rotated = true;
				minorX = -ratio * majorAxis.y;
				minorY = ratio * majorAxis.x;
				double squaredLength = majorAxis.y * majorAxis.y + majorAxis.x
						* majorAxis.x;
				// The offsets are projected onto the major axis and its perpendicular, then
				// divided to give the parametric cos and sin of the start.
				startCos = ((start.y - center.y) * majorAxis.y + (start.x - center.x)
						* majorAxis.x)
						/ squaredLength;
				startSin = ((start.y - center.y) * majorAxis.x - (start.x - center.x)
						* majorAxis.y)
						/ (ratio * squaredLength);
				endCos = ((end.y - center.y) * majorAxis.y + (end.x - center.x)
						* majorAxis.x)
						/ squaredLength;
				endSin = (end.y - center.y) * majorAxis.x - (end.x - center.x)
						* majorAxis.y;
			}
			if (sweep == 0) {
				startCos = (startCos < -1) ? -1 : (startCos > 1) ? 1 : startCos;
				double clampedEndCos = (endCos < -1) ? -1 : (endCos > 1) ? 1
						: endCos;
				double startAngle = Math.acos(startCos);
				if (startSin < 0)
					startAngle = 2 * Math.PI - startAngle;
				double endAngle = Math.acos(clampedEndCos);
				if (endSin < 0)
					endAngle = 2 * Math.PI - endAngle;
				while (startAngle < 0)
					startAngle += 2 * Math.PI;
				// The end angle is raised by full turns until it is at least the start angle, so
				// the computed sweep is in [0, 2pi).
				while (endAngle < 0 || endAngle < startAngle)
					endAngle += 2 * Math.PI;
				sweep = endAngle - startAngle;
			}
			// For example, a sweep of pi/2 with a step of 0.1 gives 15 + 2 = 17 open points.
			int count = (int) (sweep / step) + 2 + closingCount;
			double sin;
			double cos;
			if (count < minCount) {
				// The step is spread evenly over the points between start and end, so the last
				// generated point lands on end.
				double angleStep = sweep / (minCount - closingCount - 1);
				sin = Math.sin(angleStep);
				cos = Math.cos(angleStep);
				count = minCount;
			} else if (count > maxCount) {
				double angleStep = sweep / (maxCount - closingCount - 1);
				cos = Math.cos(angleStep);
				sin = Math.sin(angleStep);
				count = maxCount;
			} else {
				cos = Math.cos(step);
				sin = Math.sin(step);
			}
			int pointCount = count - closingCount;
			polygon.addPoint(start);
			if (rotated) {
				// The same rotation recurrence as the ellipse enumeration. The first and last
				// points are the given start and end, not computed ones.
				for (int pointIdx = 1; pointIdx < pointCount - 1; pointIdx++) {
					double nextCos = startCos * cos - startSin * sin;
					double nextSin = startSin * cos + startCos * sin;
					polygon.addPoint(nextCos * majorAxis.x + nextSin * minorX
							+ center.x, nextCos * majorAxis.y + nextSin * minorY
							+ center.y);
					startCos = nextCos;
					startSin = nextSin;
				}
			} else {
				for (int pointIdx = 1; pointIdx < pointCount - 1; pointIdx++) {
					double nextCos = startCos * cos - startSin * sin;
					double nextSin = startSin * cos + startCos * sin;
					polygon.addPoint(nextCos * xRadius + center.x, nextSin
							* yRadius + center.y);
					startCos = nextCos;
					startSin = nextSin;
				}
			}
			polygon.addPoint(end);
			if (closeMode == 2) {
				polygon.addPoint(center);
				pointCount++;
				polygon.addPoint(start);
				pointCount++;
			} else if (closeMode == 1) {
				polygon.addPoint(start);
				pointCount++;
			}
			// The count includes start, end and any closing points.
			return pointCount;
		}
		return 0;
	}

	/*
	 * Rectangle operations
	 */

	/**
	 * Squared distance between two rectangles given by their bounds
	 */
	private static double distanceSquared(double minX1, double minY1,
			double maxX1, double maxY1, double minX2, double minY2,
			double maxX2, double maxY2) {
		double height1 = maxY1 - minY1;
		double height2 = maxY2 - minY2;
		double gapX = minX2 - maxX1;
		if (gapX >= 0) {
			double gapY = minY1 - maxY2;
			if (gapY >= 0)
				return gapX * gapX + gapY * gapY;
			// -gapY <= height1 + height2 is equivalent to maxY1 >= minY2, meaning the rectangles
			// overlap vertically, so only the x gap counts.
			if (-gapY <= height1 + height2)
				return gapX * gapX;
			double otherGapY = minY2 - maxY1;
			return gapX * gapX + otherGapY * otherGapY;
		}
		double otherGapX = minX1 - maxX2;
		if (otherGapX >= 0) {
			double gapY = minY2 - maxY1;
			if (gapY >= 0)
				return otherGapX * otherGapX + gapY * gapY;
			if (-gapY <= height1 + height2)
				return otherGapX * otherGapX;
			double otherGapY = minY1 - maxY2;
			return otherGapX * otherGapX + otherGapY * otherGapY;
		}
		double gapY = minY2 - maxY1;
		if (gapY >= 0)
			return gapY * gapY;
		double otherGapY = minY1 - maxY2;
		if (otherGapY >= 0)
			return otherGapY * otherGapY;
		// Overlapping or touching rectangles give 0.
		return 0;
	}

	/**
	 * Squared distance between two rectangles
	 */
	public static double distanceSquared(PAN_Rectangle rectangle1,
			PAN_Rectangle rectangle2) {
		double x1 = rectangle1.getX();
		double maxX1 = x1 + rectangle1.getWidth();
		double y1 = rectangle1.getY();
		double maxY1 = y1 + rectangle1.getHeight();
		double x2 = rectangle2.getX();
		double maxX2 = x2 + rectangle2.getWidth();
		double y2 = rectangle2.getY();
		// All overloads pass min before max for each rectangle.
		return distanceSquared(x1, y1, maxX1, maxY1, x2, y2, maxX2, y2
				+ rectangle2.getHeight());
	}

	/**
	 * Squared XY distance between two ranges
	 */
	public static double distanceSquared(PAN_CtlRange range1,
			PAN_CtlRange range2) {
		return distanceSquared(range1.min.x, range1.min.y, range1.max.x,
				range1.max.y, range2.min.x, range2.min.y, range2.max.x,
				range2.max.y);
	}

	/**
	 * Squared combined extent of two rectangles
	 */
	public static double combinedExtentSquared(PAN_Rectangle rectangle1,
			PAN_Rectangle rectangle2) {
		double x1 = rectangle1.getX();
		double maxX1 = x1 + rectangle1.getWidth();
		double y1 = rectangle1.getY();
		double maxY1 = y1 + rectangle1.getHeight();
		double x2 = rectangle2.getX();
		double maxX2 = x2 + rectangle2.getWidth();
		double y2 = rectangle2.getY();
		return combinedExtentSquared(x1, y1, maxX1, maxY1, x2, y2, maxX2, y2
				+ rectangle2.getHeight());
	}

	/**
	 * Squared combined XY extent of two ranges
	 */
	public static double combinedExtentSquared(PAN_CtlRange range1,
			PAN_CtlRange range2) {
		return combinedExtentSquared(range1.min.x, range1.min.y, range1.max.x,
				range1.max.y, range2.min.x, range2.min.y, range2.max.x,
				range2.max.y);
	}

	/**
	 * Squared combined extent of two rectangles given by their bounds
	 */
	public static double combinedExtentSquared(double minX1, double minY1,
			double maxX1, double maxY1, double minX2, double minY2,
			double maxX2, double maxY2) {
		if (minX2 - maxX1 >= 0) {
			double gapY = minY1 - maxY2;
			if (gapY >= 0) {
				double dx = maxX2 - minX1;
				double dy = maxY1 - minY2;
				return dx * dx + dy * dy;
			}
			// When the rectangles overlap vertically, the summed heights are used as the y extent.
			double heights = maxY2 - minY2 + (maxY1 - minY1);
			double overlap = -gapY;
			if (overlap <= heights) {
				double dx = maxX2 - minX1;
				double dy = heights;
				return dx * dx + dy * dy;
			}
			double dx = maxX2 - minX1;
			return dx * dx + overlap * overlap;
		}
		if (minX1 - maxX2 >= 0) {
			double gapY = minY2 - maxY1;
			if (gapY >= 0) {
				double dx = maxX1 - minX2;
				double dy = maxY2 - minY1;
				return dx * dx + dy * dy;
			}
			double heights = maxY2 - minY2 + (maxY1 - minY1);
			double overlap = -gapY;
			if (overlap <= heights) {
				double dx = maxX1 - minX2;
				double dy = heights;
				return dx * dx + dy * dy;
			}
			double dx = maxX1 - minX2;
			return dx * dx + overlap * overlap;
		}
		if (minY2 - maxY1 >= 0) {
			double dy = maxY2 - minY1;
			double widths = maxX2 - minX2 + (maxX1 - minX1);
			return widths * widths + dy * dy;
		}
		if (minY1 - maxY2 >= 0) {
			double dy = maxY1 - minY2;
			double widths = maxX2 - minX2 + (maxX1 - minX1);
			return widths * widths + dy * dy;
		}
		double widths = maxX2 - minX2 + (maxX1 - minX1);
		double heights = maxY2 - minY2 + (maxY1 - minY1);
		return widths * widths + heights * heights;
	}

	/*
	 * Bezier curves
	 */

	/**
	 * Computes the middle point of a cubic Bezier curve
	 */
	public static PAN_CtlPoint cubicBezierMidPoint(double x0, double y0,
			double x1, double y1, double x2, double y2, double x3, double y3,
			PAN_CtlPoint out) {
		if (out == null)
			out = new PAN_CtlPoint();
		// This is the point at t = 1/2, with Bernstein weights 1, 3, 3, 1 over 8. For example, x
		// values 0, 0, 8, 8 give 4.
		out.setPoint((x0 + 3.0 * x1 + 3.0 * x2 + x3) / 8.0,
				(y0 + 3.0 * y1 + 3.0 * y2 + y3) / 8.0);
		return out;
	}

	/**
	 * Computes the middle point of a quadratic Bezier curve
	 */
	public static PAN_CtlPoint quadraticBezierMidPoint(double x0, double y0,
			double x1, double y1, double x2, double y2, PAN_CtlPoint out) {
		if (out == null)
			out = new PAN_CtlPoint();
		// This is the point at t = 1/2, with weights 1, 2, 1 over 4.
		out.setPoint((x0 + 2.0 * x1 + x2) / 4.0, (y0 + 2.0 * y1 + y2) / 4.0);
		return out;
	}
}
