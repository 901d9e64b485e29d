package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;

/**
 * A markup bean on a 1000 x 1000 page of a 100 dpi raster file, shown 1:1 on a panel that is
 * never displayed and draws into {@link #screen}, wired to the panel's mouse events the way the
 * viewer bean's mouse tool manager wires it. The page is top-down, as the raster pages of the
 * engine stand-in are, unless built with {@code bottomUp}.
 */
public class MarkupFixture {

	public final BufferedImage screen = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_RGB);
	/**
	 * The panel draws into screen, so what the bean paints can be read back pixel by pixel without
	 * a window.
	 */
	public final JPanel panel = new JPanel() {
		@Override
		public Graphics getGraphics() {
			return screen.createGraphics();
		}
	};
	public final MarkupBean bean;

	public MarkupFixture() {
		this(false);
	}

	public MarkupFixture(boolean bottomUp) {
		// The panel is never laid out, so it gets its 1000 x 1000 size by hand to match the
		// screen.
		panel.setSize(1000, 1000);
		bean = new MarkupBean(panel, "tester");
		PAN_CtlRange page = bottomUp ? new PAN_CtlRange(0, 1000, 1000, 0) : new PAN_CtlRange(0, 0, 1000, 1000);
		bean.setPageSize(page);
		// Page and view extents are the same range on a 1000-pixel panel, so one world unit is one
		// device pixel.
		bean.setViewExtents(page);
		PAN_CtlFileInfo.Ins info = new PAN_CtlFileInfo.Ins();
		info.offset = new PAN_CtlPoint();
		info.scale = new PAN_CtlPoint(1, 1, 1);
		info.dpi = new PAN_CtlPoint(100, 100, 0);
		info.units = 0;
		bean.setBaseFileInfo(info);
		panel.addMouseListener(bean.getMouseListener());
		panel.addMouseMotionListener(bean.getMouseMotionListener());
	}

	/** Adds an entity as the tools and the clipboard paste do. */
	MarkupEntity add(MarkupEntitySpec spec) {
		bean.setMarkupEntityClass(spec.getEntityClassName());
		return bean.addMarkupEntity(spec);
	}

	static PAN_CtlPolygon poly(double... xy) {
		PAN_CtlPolygon p = new PAN_CtlPolygon();
		for (int i = 0; i < xy.length; i += 2) {
			p.addPoint(new PAN_CtlPoint(xy[i], xy[i + 1], 0));
		}
		return p;
	}

	/** Clicks the left button at a world point. */
	public void click(PAN_CtlPoint at) {
		mouse(MouseEvent.MOUSE_PRESSED, at);
		mouse(MouseEvent.MOUSE_RELEASED, at);
	}

	/** Presses the left button at one world point, drags to another and releases there. */
	void drag(PAN_CtlPoint from, PAN_CtlPoint to) {
		mouse(MouseEvent.MOUSE_PRESSED, from);
		mouse(MouseEvent.MOUSE_DRAGGED, to);
		mouse(MouseEvent.MOUSE_RELEASED, to);
	}

	void mouse(int id, PAN_CtlPoint world) {
		mouse(id, world, 0);
	}

	/** A left button event at a world point with the given modifier keys (e.g. Ctrl) held. */
	void mouse(int id, PAN_CtlPoint world, int modifiers) {
		PAN_CtlPoint d = new PAN_CtlPoint(world);
		bean.worldToDevice(d);
		// The left button mask is always set, with any modifiers added to it, and the device point
		// is rounded to the nearest pixel.
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK | modifiers,
				(int) Math.round(d.x), (int) Math.round(d.y), 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * @return a point of the entity's bounding box where the bean finds the entity, away from its
	 *         control points and from the handles of its box, so a drag there moves it whole
	 */
	PAN_CtlPoint grabPoint(MarkupEntity e) {
		PAN_CtlRange r = e.getBoundingRect();
		PAN_CtlPolygon[] handles = { e.getControlPoints(), MarkupEntityImpl.getControlPointsFromBoundingBox(r) };
		// A 17 x 17 grid over the box, edges included, in steps of one sixteenth of the width and
		// height.
		for (int i = 0; i <= 16; i++) {
			next: for (int j = 0; j <= 16; j++) {
				PAN_CtlPoint q = new PAN_CtlPoint(r.min.x + r.width() * i / 16, r.min.y + r.height() * j / 16, 0);
				LayerEntityPair hit = bean.getEntityAt(q);
				// Points where no entity, or another entity, is found are skipped.
				if (hit == null || hit.entity != e) {
					continue;
				}
				for (PAN_CtlPolygon h : handles) {
					for (int k = 0; h != null && k < h.npoints; k++) {
						// Points within 8 units of a control point or a box handle are skipped,
						// since a drag there would take the handle rather than the entity.
						if (Math.abs(h.points[k].x - q.x) < 8 && Math.abs(h.points[k].y - q.y) < 8) {
							continue next;
						}
					}
				}
				return q;
			}
		}
		// No point of the grid qualifies, so the entity cannot be moved whole by a drag in this
		// fixture.
		throw new AssertionError("no grab point on " + e);
	}

	/** Writes the active markup with the bean's writer. */
	public byte[] write() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bean.writeMarkup(out);
		return out.toByteArray();
	}

	/** Reads a markup file into a new bean on the same page and returns the markup read. */
	public static Markup read(byte[] file, boolean bottomUp) throws Exception {
		// A fresh bean keeps the entities read apart from those already added.
		return new MarkupFixture(bottomUp).bean.readMarkup(new ByteArrayInputStream(file), true);
	}
}
