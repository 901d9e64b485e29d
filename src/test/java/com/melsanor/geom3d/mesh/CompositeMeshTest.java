package com.melsanor.geom3d.mesh;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.util.CtlPointArray;

/**
 * A body of analytic parts, here half a torus about the z axis through (10,0,0), ring radius 4 and
 * tube radius 1: its face as snap, measure and constraints read it, its sections as the section
 * tool cuts them.
 */
class CompositeMeshTest {

	private final CompositeMesh body = new CompositeMesh(-1, new GeomSurface[] {
			new TorusSegment(0, new PAN_CtlPoint(10, 0, 0), new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(0, 0, 1), 1, 4) });

	@Test
	void torusFaceHasItsCentreAndAxis() {
		GeomCurve faces = body.getStyle();
		assertEquals(new PAN_CtlPoint(10, 0, 0), faces.getCurvePointH(1, null));
		assertEquals(new PAN_CtlPoint(0, 0, 1), faces.getCurvePointI(1, null).normalize());
	}

	private GeomSolid cut(double z) {
		return body.getSolidForPlane(new PAN_CtlPlane(new PAN_CtlPoint(0, 0, z), new PAN_CtlPoint(0, 0, 1)),
				new CtlPointArray(16));
	}

	@Test
	void sectionIsEmptyOnlyWhereThePlaneMissesEveryPart() {
		// z 50 is far outside the tube, which spans z -1 to 1 about the ring in the plane z 0.
		GeomSolid beside = cut(50);
		assertTrue(beside.isValid()); // empty: there is no range to show
		assertTrue(beside.isSelectable());
		assertNull(beside.getRange(null));
		assertFalse(cut(0).isValid());
	}

	@Test
	void halfTorusCentreOfGravityLiesTwoOverPiOfTheRingRadiusFromItsCentre() throws Exception {
		PAN_CtlPoint g = body.getMarkup().evaluatePoint((PAN_CtlPoint) null);
		// x and z keep the centre's values by the body's symmetry; only y moves, by 2 x 4 / pi,
		// about 2.55.
		assertEquals(10, g.x, 1e-9);
		assertEquals(4 * 2 / Math.PI, g.y, 0.05); // the half ring's centroid; the tube adds a little
		assertEquals(0, g.z, 1e-9);
	}
}
