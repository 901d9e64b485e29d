/*
 * Declares an evaluator over a parameter interval: minimum and maximum parameters, point and grid
 * evaluation, an oriented range, indexed points and values, reading from a ConvertedInputStream,
 * and a validity check. Every method except readFrom and isValid declares IllegalStateException.
 * Those that compute parameters, points, grids or ranges also declare GeometryException.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

public interface Evaluator {

    public double getMinParameter() throws GeometryException, IllegalStateException;

    public double getMaxParameter() throws GeometryException, IllegalStateException;

    // Answer a point by evaluating the specified parameters
    public PAN_CtlPoint evaluatePoint(PAN_CtlPoint parameters) throws GeometryException, IllegalStateException;

    public double[][] evaluateGrid(double[][] parameters) throws GeometryException, IllegalStateException;

    public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange result) throws GeometryException,
            IllegalStateException;

    public PAN_CtlPoint getPointAt(int which, PAN_CtlPoint result) throws IllegalStateException;

    public double getValueAt(int which, int other) throws IllegalStateException;

    public boolean readFrom(ConvertedInputStream input);

    public boolean isValid();

}
