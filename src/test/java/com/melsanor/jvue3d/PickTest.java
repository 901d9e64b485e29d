package com.melsanor.jvue3d;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;

/**
 * A click in the 3D view picks what lies under the pointer, as the select tool does it: a ray
 * through the clicked pixel, bodies only, 3 pixels of tolerance, the nearest hit.
 */
class PickTest {

	private ServerModel model;

	/**
	 * Part "A" with the box [0,10] x [0,20] x [0,30] and part "B" with the box [0,10] x [0,20] x
	 * [0,10], both moved by 5 along x, B 40 up: seen from above, B covers A.
	 */
	private ServerModel stack() throws Exception {
		// The model is kept in the field so that close() can dispose of it after each test.
		model = ServerModel.load(Stream.tree(2).part(1, "A", 5, 0, 0).body(2, 100).part(3, "B", 5, 0, 40).body(4, 101)
				.end().deflated());
		model.meshes(new Stream().mesh(100, new Stream().box(0, 0, 0, 10, 20, 30))
				.mesh(101, new Stream().box(0, 0, 0, 10, 20, 10)).i(-1).deflated(), 100, 101);
		// A 40 x 30 range in the 400 x 300 client area gives 10 pixels a unit.
		model.topView(0, 0, 40, 30);
		return model;
	}

	@AfterEach
	void close() {
		model.close();
	}

	/** Clicks the pixel showing the world point (x, y); returns the options with the hits. */
	private RayTraceOptionsImpl click(double x, double y) {
		// Only the pixel's x and y are used, so the world z given here does not matter.
		PAN_CtlPoint pixel = model.page.worldToClient(new PAN_CtlPoint(x, y, 0), null);
		// The tolerance is 3 pixels; the ray may hit only the listed entity types, and bodies are
		// type 4 in the stream.
		RayTraceOptionsImpl options = new RayTraceOptionsImpl(new PAN_CtlPoint(pixel.x, pixel.y), 3,
				new int[] { 4, 5, 6 });
		model.page.getRayTrace().rayTrace(options);
		return options;
	}

	/** The one entity hit and where, in world coordinates. */
	private static String hit(RayTraceOptionsImpl options) {
		VueEntity[] hits = options.getHitEntities();
		assertEquals(1, hits.length);
		return hits[0].getID() + " at " + options.getHitPoint(hits[0], null);
	}

	@Test
	void clickPicksTheBodyUnderThePointerAtItsSurface() throws Exception {
		stack();
		// B sits at z 40 and is 10 high, so its top is at z 50; x 10 lies within both parts' x
		// range 5..15.
		assertEquals("4 at (10.0, 10.0, 50.0)", hit(click(10, 10))); // B's top face
		// x 30 is past both parts' x range 5..15.
		assertNull(click(30, 10).getHitEntities()); // beside both
	}

	@Test
	void hiddenAndSectionedAwayGeometryIsNotPicked() throws Exception {
		// Hiding part 3 also keeps its body 4 out of the pick.
		stack().page.getEntity(3).getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_VISIBILITY,
				Boolean.FALSE);
		assertEquals("2 at (10.0, 10.0, 30.0)", hit(click(10, 10))); // through hidden B to A's top

		SectioningOptions section = model.page.getSectioning().getSectioning(new VueEntity[] { model.page.getEntity(1) });
		section.setPlaneOrigin(new PAN_CtlPoint(10, 10, 12));
		section.setPlaneNormal(new PAN_CtlPoint(0, 0, 1));
		section.setOptionShowFront(false); // keeps the part below the plane
		section.enable(true);
		model.page.getSectioning().setSectioning(section);
		RayTraceOptionsImpl cut = click(10, 10);
		VueEntity[] hits = cut.getHitEntities();
		assertEquals(2, hits[0].getID());
		// A spans z 0..30, so a hit at or below the plane z = 12 is on the cut part.
		assertTrue(cut.getHitPoint(hits[0], null).z <= 12); // not A's top, which is cut away
	}
}
