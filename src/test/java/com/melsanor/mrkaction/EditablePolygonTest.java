package com.melsanor.mrkaction;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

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

		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, 10, 90, 0, false));
		assertEquals(Cursor.MOVE_CURSOR, panel.getCursor().getType());
	}
}
