/*
 * Checks that one GeometryBuilder, reused for the same line record and reconfigured each pass with
 * a shift of 5 in x, moves the line only once.
 */
package com.melsanor.cmf.displaylist;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.melsanor.cmf.records.LineRecord;
import com.melsanor.core.Pan2DGeometryPool;
import com.melsanor.core.Pan2DLine;
import com.melsanor.graphics2d.Transform2D;

/** The geometry built from display list records, as the enumerator and distance finder build it. */
public class GeometryBuilderTest {

	@Test
	void aLineBuiltTwiceUnderATransformIsMovedOnce() throws Exception {
		LineRecord record = new LineRecord();
		record.getLine().setLine(10, 10, 90, 10);
		GeometryBuilder builder = new GeometryBuilder(new Pan2DGeometryPool());
		for (int i = 0; i < 2; i++) {
			// Each pass configures the builder again before accept; a shift applied twice would
			// give x values of 20 and 100 on the second pass.
			builder.configure(false, null, new Transform2D(1, 0, 0, 1, 5, 0));
			record.accept(builder);
			Pan2DLine line = (Pan2DLine) builder.getResult();
			assertEquals(15, line.p1.x);
			assertEquals(95, line.p2.x);
		}
	}
}
