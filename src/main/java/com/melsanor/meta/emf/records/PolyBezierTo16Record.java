/*
 * Reads a series of cubic Bezier segments with 16-bit coordinates that continue from the current
 * position. They go into the path shared through RecordState, or into this record's own freshly
 * reset path when none is set.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

public class PolyBezierTo16Record extends PolyBezier16Record
{
	public PolyBezierTo16Record(RecordState2 state)
	{
		super(state);
	}

	@Override
	public void read(DataInput in, RecordState state) throws IOException {
		readRectangle(in, getBounds());
		int count = in.readInt();
		CGeneralPath path = state.getPath();
		if (path == null) {
			path = getPath();
			path.reset();
		}
		// With no points nothing is added to the path, not even the moveTo.
		if (count > 0) {
			PAN_CtlPoint last = state.getLastPoint();
			if (last != null) {
				path.moveTo(last.x, last.y);
			}
			// Each curve consumes three points (two controls and an end), so 7 points give 2
			// curves and 12 shorts are read.
			count /= 3;
			for (int i = 0; i < count; i++) {
				path.curveTo(in.readShort(), in.readShort(),
										 in.readShort(), in.readShort(),
										 in.readShort(), in.readShort());
			}
		}
	}

	@Override
	public void accept(RecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "EMF PolyBezierTo16: " + getPath();
	}
}
