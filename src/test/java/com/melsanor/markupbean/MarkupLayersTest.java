/*
 * One test walks a second layer through its life on a fixture bean: created and made active, given
 * a rectangle, changed through a layers-dialog row, written and read into a new bean, then
 * removed. Hit tests at a point on the rectangle show when the layer counts, and undo and redo are
 * checked after the row update and after the removal.
 */
package com.melsanor.markupbean;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.mrkaction.dialogs.MarkupLayerItem;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * A markup layer is added, hidden and removed, each step undoable; the hidden layer is written
 * and read back hidden, with its name, color and entities.
 */
class MarkupLayersTest {

	@Test
	void layerIsAddedHiddenAndRemoved() throws Exception {
		MarkupFixture f = new MarkupFixture();
		Markup markup = f.bean.getActiveMarkup();
		MarkupLayer first = f.bean.getActiveMarkupLayer();
		// The new layer is appended after the existing one and is editable.
		MarkupLayer review = f.bean.createMarkupLayer();
		assertArrayEquals(new MarkupLayer[] { first, review }, markup.getLayers());
		assertFalse(review.isReadOnly());
		f.bean.setActiveMarkupLayer(review);
		MarkupEntity box = f.add(new RectangleSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100)));
		assertSame(review, box.getMarkupLayer());
		// Midway along the edge at y = 100 of the rectangle built from (100, 100, 200, 100).
		PAN_CtlPoint onEdge = new PAN_CtlPoint(150, 100, 0);
		assertSame(box, f.bean.getEntityAt(onEdge).entity);

		// the layers dialog writes name, color and check state of its row into the layer
		MarkupLayerItem row = new MarkupLayerItem(review, true);
		row.setName("Review");
		row.setColor(Color.blue);
		// Unchecking the row hides the layer, but only once update writes the row into it.
		row.setEnabled(false);
		row.update();
		assertFalse(review.isVisible());
		assertEquals("Review", review.getName());
		assertEquals(Color.blue, review.getColor());
		assertNull(f.bean.getEntityAt(onEdge), "a hidden layer is not hit");
		f.bean.undo();
		assertTrue(review.isVisible());
		f.bean.redo();
		assertFalse(review.isVisible());

		// Written from the original bean and read into a fresh one, so the layers compared are new
		// objects.
		Markup read = MarkupFixture.read(f.write(), false);
		MarkupLayer[] layers = read.getLayers();
		assertEquals(2, layers.length);
		assertTrue(layers[0].isVisible());
		assertFalse(layers[1].isVisible());
		assertEquals("Review", layers[1].getName());
		assertEquals(Color.blue, layers[1].getColor());
		assertEquals(0, layers[0].getEntities().length);
		assertEquals(1, layers[1].getEntities().length);
		assertSame(layers[1], read.getActiveLayer(), "the active layer is kept");

		// After removal the active layer falls back to the first one; undo puts the removed layer
		// back in its place.
		assertTrue(f.bean.removeMarkupLayer(review));
		assertArrayEquals(new MarkupLayer[] { first }, markup.getLayers());
		assertSame(first, f.bean.getActiveMarkupLayer());
		f.bean.undo();
		assertArrayEquals(new MarkupLayer[] { first, review }, markup.getLayers());
		f.bean.redo();
		assertArrayEquals(new MarkupLayer[] { first }, markup.getLayers());
	}
}
