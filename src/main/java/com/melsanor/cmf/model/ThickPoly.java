package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.io.DataReader;
import com.melsanor.io.DataWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This represents a polygon with thickness. Each segment has the form: start, length, 1st corner, 2nd corner, angle.
 */
public class ThickPoly extends ModelRecord {
	/** A transfer sequence index: the line start X. */
	private static final int CODE_0 = 0;

	/** A transfer sequence index: the line start Y. */
	private static final int CODE_1 = 1;

	/** A transfer sequence index: the line length. */
	private static final int CODE_2 = 2;

	/** A transfer sequence index: the line corner A X. */
	private static final int CODE_3 = 3;

	/** A transfer sequence index: the line corner A Y. */
	private static final int CODE_4 = 4;

	/** A transfer sequence index: the line corner B X. */
	private static final int CODE_5 = 5;

	/** A transfer sequence index: the line corner B Y. */
	private static final int CODE_6 = 6;

	/** A transfer sequence index: the line angle. */
	private static final int CODE_7 = 7;

	/**
	 * The row width would be 9 if this index were used, but rows hold only 8 values (indexes 0 to
	 * 7).
	 */
	private static final int CODE_8 = 8;

	/** A table of sampled sines and cosines for drawing arcs. */
	private static ArcSampler arcTable = new ArcSampler();

	/** The id of this record. */
	private int id = -1;

	/** The segment data. */
	private List segments = new ArrayList();

	/** The number of line segments read. */
	private int count;

	/** Polygon flags. */
	private int flags;

	/** The polygon width. */
	private double width;

	/** The end point of the polygon. */
	private PAN_CtlPoint endPoint = new PAN_CtlPoint();

	/**
	 * Constructs an empty ThickPoly.
	 */
	ThickPoly() {
		super();
	}

	/**
	 * Constructs a ThickPoly with the given id.
	 */
	ThickPoly(int id) {
		this();
		this.id = id;
	}

	/**
	 * Reads the fields.
	 * 
	 * @param in the stream to read.
	 * @throws IOException if reading fails.
	 */
	@Override
	void readBody(DataInput in) throws IOException {
		// The stored count is kept as read; writeTo writes count rows, so it must match the number
		// of rows in segments.
		int ct = in.readInt();
		count = ct;

		// The list is cleared first, so the reuse check below never finds a row and a new array is
		// made for each segment.
		segments.clear();

		for (int i = 0; i < ct; i++) {
			double[] row = null;

			if (i < this.segments.size()) {
				row = (double[])segments.get(i);
			}

			if (row == null) {
				row = new double[8];
			}
			
			row[CODE_0] = in.readDouble();
			row[CODE_1] = in.readDouble();
			row[CODE_2] = in.readDouble();
			row[CODE_3] = in.readDouble();
			row[CODE_4] = in.readDouble();
			row[CODE_5] = in.readDouble();
			row[CODE_6] = in.readDouble();
			row[CODE_7] = in.readDouble();
			segments.add(row);
		}

		flags = in.readInt();
		width = in.readDouble();
		DataReader.readPoint(in, endPoint);
	}

	@Override
	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(count);

		for (int i = 0; i < count; i++) {
			double[] row = (double[])segments.get(i);
			out.writeDouble(row[CODE_0]);
			out.writeDouble(row[CODE_1]);
			out.writeDouble(row[CODE_2]);
			out.writeDouble(row[CODE_3]);
			out.writeDouble(row[CODE_4]);
			out.writeDouble(row[CODE_5]);
			out.writeDouble(row[CODE_6]);
			out.writeDouble(row[CODE_7]);
		}

		out.writeInt(flags);
		out.writeDouble(width);
		DataWriter.writePoint(out, endPoint);
	}

	@Override
	public void readFrom(DataInput in) throws IOException {
		readBody(in);
	}

	/**
	 * Returns the type code for this record.
	 * 
	 * @return the type code (-1).
	 */
	public static int getTypeCode() {
		return -1;
	}

	public final int getCount() {
		return count;
	}

	/**
	 * Gets a point for the specified segment: the start of the next segment (or the end point, for the last segment),
	 * offset by the start of this segment.
	 * 
	 * @param segment the segment index.
	 * @param vertex a point to receive the result.
	 * @return the result.
	 */
	private final PAN_CtlPoint getStartPoint(int segment, PAN_CtlPoint vertex) {
		// For the last segment the end point stands in for the missing next start.
		if (segment == segments.size() - 1) {
			// Use the end point.
			vertex.setPoint(this.endPoint);
			double[] row = (double[])segments.get(segment);
			vertex.offset(row[CODE_0], row[CODE_1]);
		}
		else {
			double[] row = (double[])segments.get(segment + 1);
			vertex.setPoint(row[CODE_0], row[CODE_1]);
			row = (double[])segments.get(segment);
			vertex.offset(row[CODE_0], row[CODE_1]);
		}
		return vertex;
	}

	/**
	 * Returns a start point scaled by the inverse of the segment length.
	 * 
	 * @param segment the segment index.
	 * @param vertex a point to receive the result.
	 * @return the result.
	 */
	private PAN_CtlPoint getScaledPoint(int segment, PAN_CtlPoint vertex) {
		PAN_CtlPoint result = getStartPoint(segment, vertex);
		double[] row = (double[])segments.get(segment);
		double length = row[CODE_2];
		// A zero length gives infinite coordinates, since doubles do not throw on division by
		// zero.
		result.scale(1.0 / length);
		return result;
	}

	/**
	 * Returns a start point rotated by 90 degrees.
	 * 
	 * @param segment the segment index.
	 * @param vertex a point to receive the result.
	 * @return the result.
	 */
	private PAN_CtlPoint getRotatedPoint(int segment, PAN_CtlPoint vertex) {
		PAN_CtlPoint result = getStartPoint(segment, vertex);
		double temp = result.x;
		result.x = -result.y;
		result.y = temp;
		return result;
	}

	/**
	 * Returns a normal vector of the segment, divided by the segment length.
	 * 
	 * @param segment the segment index.
	 * @param vertex a point to receive the result.
	 * @return the result.
	 */
	private final PAN_CtlPoint getNormalPoint(int segment, PAN_CtlPoint vertex) {
		PAN_CtlPoint result = getStartPoint(segment, vertex);
		double[] row = (double[])segments.get(segment);
		double length = row[CODE_2];

		double temp = result.x;
		// Rotating (x, y) by 90 degrees gives (-y, x); for example (3, 4) with length 5 becomes
		// (-0.8, 0.6).
		result.x = -result.y / length;
		result.y = temp / length;
		return result;
	}

	/**
	 * Returns a PAN_CtlPolygon that describes the thickness, with arcs added where the flags ask for them.
	 * 
	 * @param poly the polygon to use.
	 * @param vertex a point to use.
	 * @return The resulting PAN_CtlPolygon, filled, or null if there are no segments.
	 */
	public final PAN_CtlPolygon toPolygon(PAN_CtlPolygon poly, PAN_CtlPoint vertex) {
		// Takes the size of segments, not count, so a stored count that differs from the rows read
		// still gives a polygon built from the rows actually present.
		int segmentCount = this.segments.size();
		if (segmentCount == 0) {
			return null;
		}
		poly.npoints = 0;

		// Establish whether we need to put arcs in, and where.
		boolean arcSides = (this.flags & 0x80) != 0;
		boolean arcEnds = (this.flags & 0x04) != 0;

		// Go along the first side.
		poly.addPoint(this.getCorner(0, 0, vertex));
		for (int i = 1; i < segmentCount; i++) {
			// On the first side, only segments turning with a non-positive angle (side 1) get an
			// arc; the rest take their first corner.
			if (arcSides && this.getSide(i) == 1) {
				vertex = this.getNormalPoint(i, vertex);
				double[] row = (double[])segments.get(i);
				arcTable.addArc(vertex, this.width, row[CODE_0], row[CODE_1], row[CODE_7], poly);
			}
			else {
				poly.addPoint(this.getCorner(i, 0, vertex));
			}
		}

		// Add the end cap.
		if (arcEnds) {
			vertex = getNormalPoint(segmentCount - 1, vertex);
			arcTable.addArc(vertex, this.width, this.endPoint.x, this.endPoint.y, Math.PI, poly);
		}
		else {
			poly.addPoint(getCorner(segmentCount - 1, 2, vertex));
			poly.addPoint(getCorner(segmentCount - 1, 3, vertex));
		}

		// Return along the other side.
		for (int i = segmentCount - 1; i > 0; i--) {
			// The return side arcs the opposite turns (side 0), with the normal flipped so the arc
			// bulges outward.
			if (arcSides && this.getSide(i) == 0) {
				vertex = getNormalPoint(i, vertex);
				vertex.scale(-1);
				double[] row = (double[])segments.get(i);
				arcTable.addArc(vertex, this.width, row[CODE_0], row[CODE_1], row[CODE_7], poly);
			}
			else {
				poly.addPoint(this.getCorner(i, 1, vertex));
			}
		}

		// Add start.
		poly.addPoint(this.getCorner(0, 1, vertex));
		// Add start cap.
		if (arcEnds) {
			vertex = getNormalPoint(0, vertex);
			double[] row = (double[])segments.get(0);
			// A negative angle makes addArc start the arc at a full turn minus half a turn, so the
			// start cap sweeps the half circle opposite the end cap.
			arcTable.addArc(vertex, this.width, row[CODE_0], row[CODE_1], -Math.PI, poly);
		}
		// Close the polygon.
		poly.addPoint(poly.points[0]);
		return poly;
	}

	/**
	 * Returns a corner of the thickness.
	 * 
	 * @param segment the segment index.
	 * @param corner the corner code: 0 and 1 are the segment's first and second corners, 2 and 3 the first and second
	 *            corners at its end.
	 * @param vertex a point to receive the result.
	 * @return the result.
	 */
	private PAN_CtlPoint getCorner(int segment, int corner, PAN_CtlPoint vertex) {
		double[] row = (double[])segments.get(segment);

		// Get the next segment if any.
		double[] next;
		if (segment == segments.size() - 1) {
			next = null;
		}
		else {
			next = (double[])segments.get(segment + 1);
		}
		switch (corner) {
			case 0:
				vertex.setPoint(row[CODE_3], row[CODE_4]);
				break;
			case 1:
				vertex.setPoint(row[CODE_5], row[CODE_6]);
				break;
			case 2:
				if (next != null) {
					vertex.setPoint(next[CODE_3], next[CODE_4]);
				}
				else {
					// Without a next segment the end corners come from the normal at the end
					// point, placed width away on either side; corner 2 uses -width and corner 3
					// +width.
					vertex = getNormalPoint(segment, vertex);
					vertex.scale(-this.width);
					vertex.translate(endPoint);
				}
				break;
			case 3:
				if (next != null) {
					vertex.setPoint(next[CODE_5], next[CODE_6]);
				}
				else {
					vertex = getNormalPoint(segment, vertex);
					vertex.scale(this.width);
					vertex.translate(endPoint);
				}
				break;
		}

		return vertex;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("ThickPoly : id = " + id 
			+ ", count =  " + count
			+ ", flags =  " + flags 
			+ " width = " + width
			+ " segments = " + segments.size()
			+ " end point = " + endPoint);

		for ( int i = 0; i < segments.size(); ++i ) {
			double[] row = (double[])segments.get(i);
			result.append(" segment " + i + " = ");
			result.append(" start = " + row[CODE_0] + ", " + row[CODE_1]);
			result.append(" length = " + row[CODE_2] );
			result.append(" 1st corner = " + row[CODE_3] + ", " + row[CODE_4]);
			result.append(" 2nd corner = " + row[CODE_5] + ", " + row[CODE_6]);
			result.append(" angle = " + row[CODE_7]);
		}

		result.append("\n");

		return result.toString();
	}

	/**
	 * Returns the side of the polygon to arc for a segment: 0 if the segment's angle is positive, otherwise 1.
	 * 
	 * @param segment the model segment to consider.
	 * @return the side to examine when processing thickness.
	 */
	private int getSide(int segment) {
		double[] row = (double[])segments.get(segment);
		// An angle of exactly 0 counts as side 1.
		if (row[CODE_7] > 0) {
			return 0;
		}
		return 1;
	}

	/**
	 * A cache of vertex points on a unit circle.
	 */
	private static class ArcSampler {
		/** The number of steps in a full circle. */
		private static final int STEPS = 72;
		/**
		 * Holds STEPS + 1 entries, so the sample at a full turn (360 degrees) can be read like any
		 * other.
		 */
		private List samples = new ArrayList(STEPS + 1);
		/**
		 * 2 * PI / 72.
		 */
		private double stepAngle = 0.08726646259971647; // 5 degrees, in radians

		/**
		 * Initializes the sampler.
		 */
		public ArcSampler() {
			super();

			// One extra entry so that interpolation can read past the last step.
			for (int i = 0; i <= STEPS; i++) {
				double angle = i * stepAngle;
				samples.add(new double[]{ Math.sin(angle), Math.cos(angle) });
			}
		}
		
		/**
		 * Adds an arc into the polygon.
		 * 
		 * @param center a vector representing the difference between the circle center and edge.
		 * @param radius the circle's radius.
		 * @param centerX the circle's center X coordinate.
		 * @param centerY the circle's center Y coordinate.
		 * @param angle the angle in radians of the arc; a negative angle starts the arc that far before a full turn.
		 * @param poly the polygon to augment.
		 */
		private void addArc(PAN_CtlPoint center, double radius, double centerX, double centerY, double angle, PAN_CtlPolygon poly) {
			int startQuarter = 0;

			double start = 0.0;

			if (angle < 0.0) {
				// Start the arc at a full turn plus the (negative) angle.
				start = Math.PI * 2 + angle;
				// Starting index in the table; for angle -PI, start is PI and startQuarter is 36.
				startQuarter = (int)(start / stepAngle);
				angle = Math.abs(angle);
			}
			
			// The number of whole steps in the arc.
			int stepCount = (int)(angle / stepAngle);

			// Generate the whole steps, wrapping around the table.
			for (int i = 0; i < stepCount; i++) {
				
				// Taking the index modulo STEPS + 1 lets an arc that runs past a full turn wrap
				// back to the start of the table.
				double[] sample = (double[])samples.get((i + startQuarter) % (STEPS + 1));
				// Rotates the offset vector by the sampled angle, scales it by radius, and
				// subtracts it from the centre.
				double arcX = centerX - (center.x * sample[1] - center.y * sample[0]) * radius;
				double arcY = centerY - (center.y * sample[1] + center.x * sample[0]) * radius;
				poly.addPoint(arcX, arcY);
			}

			// Complete the end point by interpolating between two samples.
			start += angle;
			double remainder = start % stepAngle;
			// When the end falls exactly on a step, start is nudged down by a tiny amount so the
			// step index is the one below; the remainder is taken again and comes out near a whole
			// step, so the point lands on the high sample.
			if ( remainder < 1e-12  ) {
				start -= 1e-12;
				remainder = start % stepAngle;
			}

			// Taking the index modulo 72 keeps stopQuarter + 1 within the 73-entry table.
			int stopQuarter = (int)(start / stepAngle) % 72;
			double stopFrac = remainder / stepAngle;

			double[] low = (double[])samples.get(stopQuarter);
			double[] high = (double[])samples.get(stopQuarter + 1);

			// Linear blend; a remainder of half a step weights both samples 0.5.
			double highWeight = stopFrac;
			double lowWeight = 1.0 - stopFrac;

			double x = lowWeight * low[0] + highWeight * high[0];
			double y = lowWeight * low[1] + highWeight * high[1];

			double endX = centerX - (center.x * y - center.y * x) * radius;
			double endY = centerY - (center.y * y + center.x * x) * radius;
			poly.addPoint(endX, endY);
		}
	}
}
