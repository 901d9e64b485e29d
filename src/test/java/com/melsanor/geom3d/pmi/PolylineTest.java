/*
 * Writes a four-point polyline in the layout Polyline.read takes: a count, then x, y and z doubles
 * for each point, then a boolean. It checks that the tangent at the midpoint comes back as the
 * zero vector.
 */
package com.melsanor.geom3d.pmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

class PolylineTest {

	@Test
	void tangentAtMidpointOfALineDrawnBackAndForthIsZeroNotACrash() throws Exception {
		// (2,2) -> (3,2) -> (2,2) -> (3,2): getMidpoint falls back to the origin, which is on no segment
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(4);
		for (int x : new int[] { 2, 3, 2, 3 }) {
			out.writeDouble(x);
			out.writeDouble(2);
			out.writeDouble(0);
		}
		// The boolean that closes the layout is written as false.
		out.writeBoolean(false);
		Polyline line = new Polyline();
		// The false flag makes ConvertedInputStream read in the big-endian order that
		// DataOutputStream writes.
		assertTrue(line.read(new ConvertedInputStream(new ByteArrayInputStream(bytes.toByteArray()), false)));
		assertEquals(new PAN_CtlPoint(0, 0, 0), line.getTangentAtMidpoint(new PAN_CtlPoint()));
	}
}
