package com.melsanor.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out mouse cursors by number. The numbers of java.awt.Cursor (0 to 13) give the predefined
 * cursors; the view tools use these further numbers, whose pictures are drawn here:
 * <ul>
 * <li>17 dynamic zoom while dragging, 31 dynamic zoom</li>
 * <li>18 pan while dragging, 32 pan</li>
 * <li>21 walkthrough while dragging, 35 walkthrough</li>
 * <li>30 zoom to a box</li>
 * </ul>
 * Where the toolkit has no custom cursors (e.g. headless), a predefined cursor of the same role is
 * used instead.
 */
public final class CursorFactory {

	private static final int ZOOM_DYNAMIC_DRAG = 17;
	private static final int PAN_DRAG = 18;
	private static final int WALKTHROUGH_DRAG = 21;
	private static final int ZOOM_BOX = 30;
	private static final int ZOOM_DYNAMIC = 31;
	private static final int PAN = 32;
	private static final int WALKTHROUGH = 35;

	private static final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();

	private CursorFactory() {
	}

	/**
	 * Returns the cursor of the given number; unknown numbers give the default cursor.
	 */
	public static synchronized Cursor getCursor(int id) {
		// Cursor numbers 0 to 13 come from AWT and are not cached here.
		if (id >= Cursor.DEFAULT_CURSOR && id <= Cursor.MOVE_CURSOR) {
			return Cursor.getPredefinedCursor(id);
		}
		// Each other number is built once and kept, including fallbacks and numbers with no
		// picture of their own.
		Cursor cursor = cursors.get(id);
		if (cursor == null) {
			cursor = createCursor(id);
			cursors.put(id, cursor);
		}
		return cursor;
	}

	private static Cursor createCursor(int id) {
		Dimension size = null;
		// The toolkit throws HeadlessException when headless, so the size is asked for only with a
		// display.
		if (!GraphicsEnvironment.isHeadless()) {
			size = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
		}
		// A size of 0 by 0 means the toolkit has no custom cursors.
		if (size == null || size.width <= 0 || size.height <= 0) {
			return Cursor.getPredefinedCursor(fallback(id));
		}
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Pictures are drawn on a 32 grid and scaled to the toolkit size. At 64 by 64 the scale is
		// 2.
		g.scale(size.width / 32.0, size.height / 32.0);
		Point hotSpot = draw(g, id);
		g.dispose();
		// The hot spot is scaled the same way, with integer division. At 48 pixels, 11 becomes 11
		// * 48 / 32 = 16.
		hotSpot.x = hotSpot.x * size.width / 32;
		hotSpot.y = hotSpot.y * size.height / 32;
		return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, "cursor" + id);
	}

	/**
	 * The predefined cursor closest in role to a drawn one.
	 */
	private static int fallback(int id) {
		switch (id) {
		case PAN:
		case PAN_DRAG:
			return Cursor.MOVE_CURSOR;
		case ZOOM_DYNAMIC:
		case ZOOM_DYNAMIC_DRAG:
			return Cursor.N_RESIZE_CURSOR;
		case ZOOM_BOX:
		case WALKTHROUGH:
		case WALKTHROUGH_DRAG:
			return Cursor.CROSSHAIR_CURSOR;
		default:
			return Cursor.DEFAULT_CURSOR;
		}
	}

	/**
	 * Draws the picture of a cursor on a 32 by 32 grid and returns its hot spot.
	 */
	private static Point draw(Graphics2D g, int id) {
		switch (id) {
		case ZOOM_BOX:
			drawMagnifier(g);
			// Box to the lower right of the glass. The hot spot is the glass center, at oval 3 to
			// 19, giving 11.
			outlined(g, new int[] {18, 30, 30, 18, 18}, new int[] {18, 18, 30, 30, 18});
			return new Point(11, 11);
		case ZOOM_DYNAMIC:
		case ZOOM_DYNAMIC_DRAG:
			drawMagnifier(g);
			// plus above minus: drag up to zoom in, down to zoom out
			outlined(g, new int[] {26, 26}, new int[] {16, 24});
			outlined(g, new int[] {22, 30}, new int[] {20, 20});
			outlined(g, new int[] {22, 30}, new int[] {28, 28});
			return new Point(11, 11);
		case PAN:
		case PAN_DRAG:
			// The drag form has shorter arrows, 12 instead of 14, so the two pan states look
			// different.
			drawArrows(g, id == PAN_DRAG ? 12 : 14);
			return new Point(16, 16);
		case WALKTHROUGH:
		case WALKTHROUGH_DRAG:
			drawArrows(g, 14);
			outlined(g, new int[] {12, 20}, new int[] {16, 16});
			outlined(g, new int[] {16, 16}, new int[] {12, 20});
			if (id == WALKTHROUGH_DRAG) {
				// The filled dot marks the drag state of the walkthrough cursor.
				g.setColor(Color.black);
				g.fillOval(13, 13, 6, 6);
			}
			return new Point(16, 16);
		default:
			// Numbers with no picture of their own get a plain cross centered on the grid.
			outlined(g, new int[] {4, 28}, new int[] {16, 16});
			outlined(g, new int[] {16, 16}, new int[] {4, 28});
			return new Point(16, 16);
		}
	}

	private static void drawMagnifier(Graphics2D g) {
		g.setColor(Color.white);
		g.fillOval(3, 3, 16, 16);
		g.setStroke(new BasicStroke(3.0F));
		g.setColor(Color.black);
		g.drawOval(3, 3, 16, 16);
		g.drawLine(17, 17, 22, 22);
	}

	/**
	 * Four arrows out from the centre, each reaching the given distance.
	 */
	private static void drawArrows(Graphics2D g, int reach) {
		int c = 16;
		outlined(g, new int[] {c - reach, c + reach}, new int[] {c, c});
		outlined(g, new int[] {c, c}, new int[] {c - reach, c + reach});
		// Each arrowhead reaches 4 units back from the tip and 4 units to each side.
		int h = 4;
		outlined(g, new int[] {c - reach + h, c - reach, c - reach + h}, new int[] {c - h, c, c + h});
		outlined(g, new int[] {c + reach - h, c + reach, c + reach - h}, new int[] {c - h, c, c + h});
		outlined(g, new int[] {c - h, c, c + h}, new int[] {c - reach + h, c - reach, c - reach + h});
		outlined(g, new int[] {c - h, c, c + h}, new int[] {c + reach - h, c + reach, c + reach - h});
	}

	/**
	 * A black polyline with a white rim, so it shows on any background.
	 */
	private static void outlined(Graphics2D g, int[] x, int[] y) {
		g.setColor(Color.white);
		// The wide white stroke goes first, and the black stroke 2 units narrower on top leaves a
		// 1-unit white rim on each side.
		g.setStroke(new BasicStroke(4.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawPolyline(x, y, x.length);
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.drawPolyline(x, y, x.length);
	}
}
