package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.pmi.CharOutline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The glyphs rasterized for PMI text, by character, font and size.
 */
class GlyphCache {
	/** key to Glyph */
	private final Map glyphs = new HashMap();

	synchronized Glyph get(String key) {
		return (Glyph) glyphs.get(key);
	}

	synchronized void put(String key, Glyph glyph) {
		glyphs.put(key, glyph);
	}

	/**
	 * @return an iterator over a snapshot of the glyphs
	 */
	synchronized Iterator iterator() {
		// A copy, so callers can iterate while other threads put glyphs.
		return new java.util.ArrayList(glyphs.values()).iterator();
	}

	/**
	 * Forgets the display lists of the glyphs.
	 *
	 * @return the lists, to be deleted by the caller
	 */
	synchronized int[] getDisplayList() {
		int[] lists = new int[glyphs.size()];
		int count = 0;
		for (Iterator it = glyphs.values().iterator(); it.hasNext();) {
			Glyph glyph = (Glyph) it.next();
			if (glyph.getListId() != 0) {
				lists[count++] = glyph.getListId();
				// Reset to 0, the value meaning no list, so the glyph is rebuilt and its list is
				// not handed out twice.
				glyph.setListId(0);
			}
		}
		int[] result = new int[count];
		System.arraycopy(lists, 0, result, 0, count);
		return result;
	}

	/**
	 * Rasterizes the outline of a character so that its bounds fill the bitmap.
	 */
	Glyph createGlyph(char c, CharOutline outline, int height, int width) {
		// A new binary image starts black, so unfilled pixels read as 0 bits; an outline without
		// points gives an all-zero bitmap.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		PAN_CtlPoint[] points = outline.getPoints();
		int[] contourEnds = outline.getContourEnds();
		if (points != null && points.length > 0 && contourEnds != null) {
			PAN_CtlRange range = outline.getBounds(null);
			// For example, a 500 unit wide outline in 20 pixels gives sx 0.04. A zero width keeps
			// scale 1 instead of dividing by zero.
			double sx = (range.getWidth() > 0) ? width / range.getWidth() : 1.0;
			double sy = (range.getHeight() > 0) ? height / range.getHeight() : 1.0;
			boolean evenOdd = outline.isQuadraticFormat() && !outline.isHighlighted();
			GeneralPath path = new GeneralPath(evenOdd ? GeneralPath.WIND_EVEN_ODD
				: GeneralPath.WIND_NON_ZERO);
			int start = 0;
			for (int k = 0; k < contourEnds.length; k++) {
				// Clamped so a contour end past the last point cannot index outside the array.
				int end = Math.min(contourEnds[k], points.length - 1);
				for (int i = start; i <= end; i++) {
					// image rows go down, outline y goes up
					float x = (float) ((points[i].x - range.getMinX()) * sx);
					float y = (float) (height - (points[i].y - range.getMinY()) * sy);
					if (i == start) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
				if (end >= start) {
					path.closePath();
				}
				start = end + 1;
			}
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(Color.WHITE);
			g.fill(path);
			g.dispose();
		}
		// Rows are padded to whole bytes: a width of 10 gives 2 bytes per row.
		int rowBytes = (width + 7) / 8;
		byte[] bitmap = new byte[rowBytes * height];
		for (int row = 0; row < height; row++) {
			// Bitmap row 0 is the bottom image row, so the bitmap runs bottom to top.
			int imageRow = height - 1 - row;
			for (int x = 0; x < width; x++) {
				if ((image.getRGB(x, imageRow) & 0xFFFFFF) != 0) {
					// The leftmost pixel goes in the high bit: x 10 sets mask 0x20 in byte 1 of
					// the row.
					bitmap[row * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return new Glyph(width, height, bitmap);
	}
}
