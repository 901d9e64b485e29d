/*
 * Reads a polyline with 32-bit coordinates, then closes it by appending a copy of the first point.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;

import java.io.DataInput;
import java.io.IOException;

public class PolygonRecord extends PolylineRecord
{
	public PolygonRecord(RecordState2 state)
	{
		super(state);
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		super.read(in, state);
		PAN_CtlPolygon points = getPoints();
		// Nothing is added to an empty list; otherwise, for example, 5 points become 6 with the
		// last point repeating the first.
		if (points.npoints >= 1)
		{
			PAN_CtlPoint first = points.points[0];
			points.addPoint(first.x, first.y);
		}
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF Polygon: " + getPoints();
	}
}
