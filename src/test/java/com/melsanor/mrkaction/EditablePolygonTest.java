/*
 * Tests send synthetic mouse events straight to a JPanel on which an EditablePolygon listens, then
 * check the polygon's selection or the cursor it sets on the panel. Each test joins the polygon to
 * the panel with setComponent and appends the square (10,10), (90,10), (90,90), (10,90). Only the
 * listener kinds a test needs are registered: mouse events for clicks and motion events for moves,
 * both for a drag.
 */
package com.melsanor.mrkaction;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * An editable polygon listening on a component, as the mouse tools join it, follows the clicks
 * made on it.
 */
class EditablePolygonTest {

	@Test
	void aClickOnThePolygonSelectsIt() {
		JPanel panel = new JPanel();
		EditablePolygon polygon = new EditablePolygon();
		polygon.setComponent(panel);
		polygon.appendPoint(new Point(10, 10));
		polygon.appendPoint(new Point(90, 10));
		polygon.appendPoint(new Point(90, 90));
		polygon.appendPoint(new Point(10, 90));
		panel.addMouseListener(polygon);

		// Press, release and click come in the order AWT delivers them for a real click, at
		// (50,50), inside the square.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
			panel.dispatchEvent(new MouseEvent(panel, id, 0, MouseEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
		}
		assertTrue(polygon.getSelected());
	}

	@Test
	void theLastVertexOfAPolygonWithAnInsertedPointShowsItsHandleCursor() {
		JPanel panel = new JPanel();
		EditablePolygon polygon = new EditablePolygon();
		polygon.setComponent(panel);
		polygon.appendPoint(new Point(10, 10));
		polygon.appendPoint(new Point(90, 10));
		polygon.appendPoint(new Point(90, 90));
		polygon.appendPoint(new Point(10, 90));
		polygon.insertPoint(new Point(50, 5), 1);
		panel.addMouseMotionListener(polygon);

		// The move lands exactly on (10,90), the vertex appended last, which stays last after the
		// inserted point.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 10, 90, 0, false));
		assertEquals(Cursor.MOVE_CURSOR, panel.getCursor().getType());
	}

	@Test
	void theAreaTakenInByAVertexDraggedOutwardShowsTheMoveCursor() {
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();
		frame.add(panel);
		frame.pack(); // the drag draws on the panel
		EditablePolygon polygon = new EditablePolygon();
		polygon.setComponent(panel);
		polygon.appendPoint(new Point(10, 10));
		polygon.appendPoint(new Point(90, 10));
		polygon.appendPoint(new Point(90, 90));
		polygon.appendPoint(new Point(10, 90));
		panel.addMouseListener(polygon);
		panel.addMouseMotionListener(polygon);
		try {
			// The first press and release at (50,50) select the polygon. The press at (90,90)
			// grabs that vertex, and the drag takes it out to (150,150). The final move to
			// (120,120) lies inside the enlarged shape but outside the original square.
			int[][] steps = { { MouseEvent.MOUSE_PRESSED, 50, 50 }, { MouseEvent.MOUSE_RELEASED, 50, 50 },
					{ MouseEvent.MOUSE_PRESSED, 90, 90 }, { MouseEvent.MOUSE_DRAGGED, 150, 150 },
					{ MouseEvent.MOUSE_RELEASED, 150, 150 }, { MouseEvent.MOUSE_MOVED, 120, 120 } };
			for (int[] step : steps) {
				panel.dispatchEvent(new MouseEvent(panel, step[0], 0, 0, step[1], step[2], 1, false, MouseEvent.BUTTON1));
			}
			assertEquals(Cursor.MOVE_CURSOR, panel.getCursor().getType());
		} finally {
			// The frame must be disposed even when the assertion fails, so it does not stay open
			// after the test.
			frame.dispose();
		}
	}
}
