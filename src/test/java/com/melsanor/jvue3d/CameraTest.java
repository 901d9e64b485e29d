package com.melsanor.jvue3d;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.ServerModel.Stream;

/**
 * The camera maps the model to the 400 x 300 pixel view and back; the zoom and pan tools change
 * the view range and the model transform as they do on a mouse drag.
 */
class CameraTest {

	/** A top corner of the box [0,10] x [0,20] x [0,30] of the part moved by (5,0,0). */
	private static final PAN_CtlPoint CORNER = new PAN_CtlPoint(15, 20, 30);

	private ServerModel model;

	@BeforeEach
	void load() throws Exception {
		// The part is placed at (5, 0, 0), so the box's corner (10, 20, 30) lands at CORNER.
		model = ServerModel.load(Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated());
		model.meshes(new Stream().mesh(100, new Stream().box(0, 0, 0, 10, 20, 30)).i(-1).deflated(), 100);
		// 40 x 30 units over 400 x 300 pixels.
		model.topView(0, 0, 40, 30); // 10 pixels a unit, y downwards
	}

	@AfterEach
	void close() {
		model.close();
	}

	private void assertPixel(double x, double y, PAN_CtlPoint world) {
		PAN_CtlPoint pixel = model.page.worldToClient(world, null);
		assertEquals(x, pixel.x, 1e-9);
		assertEquals(y, pixel.y, 1e-9);
		PAN_CtlPoint back = model.page.clientToWorld(pixel, null);
		assertEquals(world.x, back.x, 1e-9);
		assertEquals(world.y, back.y, 1e-9);
	}

	@Test
	void zoomAndPanMoveTheModelOnScreen() {
		// x = 15 x 10 = 150; y = 300 - 20 x 10 = 100.
		assertPixel(150, 100, CORNER);

		// the dynamic zoom: the view range halved around its centre
		PAN_CtlRange view = model.page.getViewExtents(null);
		PAN_CtlPoint centre = view.center();
		// 20 x 15 units about the centre (20, 15), so 20 pixels a unit.
		view.min.setPoint(centre.x - 10, centre.y - 7.5, view.min.z);
		view.max.setPoint(centre.x + 10, centre.y + 7.5, view.max.z);
		model.page.setViewExtents(view);
		// x = (15 - 10) x 20 = 100; y = (22.5 - 20) x 20 = 50.
		assertPixel(100, 50, CORNER);

		// the pan tool: a drag 50 pixels to the right moves the model by its world length
		PAN_CtlPoint to = model.page.clientToWorld(new PAN_CtlPoint(250, 150), null);
		PAN_CtlPoint from = model.page.clientToWorld(new PAN_CtlPoint(200, 150), null);
		HMatrix modelTransform = model.page.getCamera().getModelTransform(null);
		modelTransform.transform(to, to);
		model.page.getCamera().translate(to.offset(modelTransform.transform(from, from)), true);
		assertPixel(150, 50, new PAN_CtlPoint(CORNER.x, CORNER.y, 0));
	}

	@Test
	void widerViewKeepsItsScaleAndPerspectiveMapsBack() {
		// The scale stays 10 pixels a unit, so 800 pixels span 80 units.
		model.size(800, 300);
		assertEquals(80, model.page.getViewExtents(null).getWidth(), 1e-9);
		assertPixel(350, 100, CORNER); // 200 pixels added on each side

		model.page.getCamera().setPerspectiveView(true);
		PAN_CtlPoint near = model.page.worldToClient(new PAN_CtlPoint(15, 20, 30), null);
		PAN_CtlPoint far = model.page.worldToClient(new PAN_CtlPoint(15, 20, 0), null);
		assertTrue(far.x < near.x && far.y > near.y, near + " " + far); // nearer the line of sight to the origin
		PAN_CtlPoint back = model.page.clientToWorld(far, null);
		assertEquals(15, back.x, 1e-6);
		assertEquals(20, back.y, 1e-6);
		assertEquals(0, back.z, 1e-6);
	}
}
