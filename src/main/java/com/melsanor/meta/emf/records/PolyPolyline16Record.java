/*
 * Reads several figures with 16-bit coordinates: a bounds rectangle, a figure count, a point count
 * for each figure, then every figure's points in order. readPolyFigures turns each figure into a
 * moveTo followed by lineTo calls. They go onto the path shared through RecordState, or onto this
 * record's own reset path when none is set. Subclasses pass closePoly to close each figure.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

public class PolyPolyline16Record extends ShapeRecord
{
	private PAN_Rectangle bounds;

	/**
	 * Holds the figure count, the first count in the payload, as stored by readPolyFigures.
	 */
	private int pointCount;

	private int[] pointsPerFigure;

	private CGeneralPath path;

	public PolyPolyline16Record(RecordState2 state)
	{
		bounds = state.getBounds();
		path = state.getPath();
	}

	public final PAN_Rectangle getBounds()
	{
		return bounds;
	}

	public final int getPointCount()
	{
		return pointCount;
	}

	public final int[] getPointsPerFigure()
	{
		return pointsPerFigure;
	}

	public final CGeneralPath getPath()
	{
		return path;
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException
	{
		readPolyFigures(in, state, false);
	}

	protected final void readPolyFigures(DataInput in, RecordState state,
		boolean closePoly) throws IOException
	{
		readRectangle(in, bounds);
		int count = in.readInt();
		pointCount = count;
		int npf = in.readInt();
		// The fixed fields take 24 bytes and each figure adds at least a 4-byte count, so a
		// 40-byte payload allows at most 4 figures.
		if (count < 0 || count > (state.getDataSize() - 24) / 4)
		{
			throw new IOException("Invalid figure count: " + count);
		}
		int[] pointsPerFigure = this.pointsPerFigure;
		if (pointsPerFigure == null || pointsPerFigure.length < count)
		{
			// Grown only when too short, so getPointsPerFigure may return an array longer than the
			// figure count.
			this.pointsPerFigure = pointsPerFigure = new int[count];
		}
		for (int i = 0; i < count; i++)
		{
			pointsPerFigure[i] = in.readInt();
		}
		CGeneralPath path = state.getPath();
		if (path == null)
		{
			path = getPath();
			path.reset();
		}
		// For each figure..
		for (int fig = 0; fig < count; fig++)
		{
			// Each figure starts with a move, so figures are not joined to one another; a figure
			// whose count is 0 or 1 still reads one point.
			path.moveTo(in.readShort(), in.readShort());
			int fPoints = pointsPerFigure[fig];
			for (int i = 1; i < fPoints; i++)
			{
				path.lineTo(in.readShort(), in.readShort());
			}
			if (closePoly)
			{
				path.closePath();
			}
		}
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle boundsInto(PAN_Rectangle bounds)
	{
		bounds.setRectangle(this.bounds);
		return bounds;
	}

	@Override
	public String toString()
	{
		return "EMF PolyPolyline16: " + path;
	}
}
