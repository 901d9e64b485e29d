package com.melsanor.jvue3d.gl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.ServerModel;
import com.melsanor.jvue3d.ServerModel.Stream;

/**
 * A section plane set on a part, as the section dialog sets it, is cut through the part's box mesh
 * as the renderer cuts it: the cut outline, the cap tessellated from it, and the cap's area the
 * dialog shows.
 */
class SectionTest {

	private ServerModel model;

	/** The part "Block" moved by (5,0,0), its body the box [0,10] x [0,20] x [0,30]. */
	private VueEntity block() throws Exception {
		// The model is kept in the field for close().
		model = ServerModel.load(Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated());
		model.meshes(new Stream().mesh(100, new Stream().box(0, 0, 0, 10, 20, 30)).i(-1).deflated(), 100);
		return model.page.getChildren()[0];
	}

	@AfterEach
	void close() {
		model.close();
	}

	/** Sections the part with the plane through the origin (world coordinates) along the normal. */
	private VueSectioning section(VueEntity part, PAN_CtlPoint origin, PAN_CtlPoint normal) {
		VueSectioning sectioning = model.page.getSectioning();
		SectioningOptions options = sectioning.getSectioning(new VueEntity[] { part });
		options.setPlaneOrigin(origin);
		options.setPlaneNormal(normal);
		options.enable(true);
		options.setOptionShowEdges(true);
		options.setOptionShowShadedSection(true);
		sectioning.setSectioning(options);
		return sectioning;
	}

	/** The section outline and cap of the body, as the body's renderer makes them. */
	private VueEntity[] cut(VueEntity body) throws Exception {
		SectioningOptions options = (SectioningOptions) body.getEntityAttributes()
				.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION);
		// The section edges are null when the plane misses the body.
		VueEntity edges = model.page.getSectioning().getSectionEdges(body, options, true);
		if (edges == null)
			return null;
		TesselatorImpl tesselator = new TesselatorImpl();
		try {
			return new VueEntity[] { edges, model.page.getSectioning().getShadedSection(edges, options, true, tesselator) };
		} finally {
			// The tesselator is destroyed even when building the cap fails.
			tesselator.destroy();
		}
	}

	private static PAN_CtlRange points(GeometryEntity geometry) {
		PAN_CtlRange range = PAN_CtlRange.createEmptyRange();
		// Points are numbered from 1 to getLevel().
		for (int i = 1; i <= geometry.getLevel(); i++)
			range.add(geometry.getPoint(i, null));
		return range;
	}

	@Test
	void sectionPlaneCutsTheBoxIntoOutlineAndCap() throws Exception {
		VueEntity part = block();
		// The horizontal plane z = 12 cuts the box, which is 30 high, across its full 10 x 20
		// section.
		VueSectioning sectioning = section(part, new PAN_CtlPoint(10, 10, 12), new PAN_CtlPoint(0, 0, 1));
		VueEntity body = part.getChildren()[0];
		VueEntity[] cut = cut(body);

		GeometryEntity outline = cut[0].getGeometry();
		assertTrue(outline.getLevel() >= 4);
		for (int i = 1; i <= outline.getLevel(); i++) { // on the box's sides, in the plane
			PAN_CtlPoint p = outline.getPoint(i, null);
			assertEquals(12, p.z, 1e-9);
			// Exact equality holds because the box's sides lie on whole numbers and the plane is
			// axis-aligned.
			assertTrue(p.x == 0 || p.x == 10 || p.y == 0 || p.y == 20, p.toString());
		}
		PAN_CtlRange r = points(outline);
		assertEquals(0, r.getMinX());
		assertEquals(10, r.getMaxX());
		assertEquals(0, r.getMinY());
		assertEquals(20, r.getMaxY());

		assertNotNull(cut[1], "no cap");
		assertEquals(200, sectioning.getShadedFaceArea(part), 1e-6); // 10 x 20
	}

	@Test
	void worldPlaneIsMappedIntoThePartAndAPlaneBesideItCutsNothing() throws Exception {
		VueEntity part = block();
		VueEntity body = part.getChildren()[0];
		VueSectioning sectioning = section(part, new PAN_CtlPoint(8, 0, 0), new PAN_CtlPoint(1, 0, 0));
		GeometryEntity outline = cut(body)[0].getGeometry();
		PAN_CtlRange r = points(outline);
		assertEquals(3, r.getMinX(), 1e-9); // world x = 8 is x = 3 in the part moved by 5
		assertEquals(3, r.getMaxX(), 1e-9);
		assertEquals(600, sectioning.getShadedFaceArea(part), 1e-6); // 20 x 30

		// World x 25 is part x 20, past the box's width of 10.
		section(part, new PAN_CtlPoint(25, 0, 0), new PAN_CtlPoint(1, 0, 0));
		assertNull(cut(body));
	}

	/**
	 * The part "Block" stretched to twice its width along x (and moved by 5): the slanted world
	 * plane x + z = 30 cuts its body along 2x + z = 25 in the body's own coordinates.
	 */
	@Test
	void slantedPlaneCutsAStretchedPartAlongTheWorldPlane() throws Exception {
		// The part is written by hand because part() only moves; this matrix maps x to 2x + 5.
		model = ServerModel.load(Stream.tree(1).node(0, 1, 0, 1, 3, 0, 0, -1)
				.d(2, 0, 0, 5, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1).i(0).move(0, 0, 0).i(0x0000FF)
				.str(null).str(null).b(0, 0).b(1).str("Block").str(null).i(0).i(1).body(2, 100).end().deflated());
		model.meshes(new Stream().mesh(100, new Stream().box(0, 0, 0, 10, 20, 30)).i(-1).deflated(), 100);
		VueEntity part = model.page.getChildren()[0];
		// The plane through (15,0,15) with normal (1,0,1) is x + z = 30; with world x = 2x + 5 it
		// becomes 2x + z = 25.
		section(part, new PAN_CtlPoint(15, 0, 15), new PAN_CtlPoint(1, 0, 1));
		GeometryEntity outline = cut(part.getChildren()[0])[0].getGeometry();
		for (int i = 1; i <= outline.getLevel(); i++) {
			PAN_CtlPoint p = outline.getPoint(i, null);
			assertEquals(25, 2 * p.x + p.z, 1e-9, p.toString());
		}
		PAN_CtlRange r = points(outline);
		// At x = 0 the cut is at z 25 and at x = 10 at z 5, both within the height 30, so the
		// outline spans the full width.
		assertEquals(0, r.getMinX(), 1e-9);
		assertEquals(10, r.getMaxX(), 1e-9);
	}
}
