package com.melsanor.markupbean;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Hit testing, on which selecting, the select tool and the tooltips rest: the entity drawn last
 * wins, editable layers go before read-only ones, and only the current page of a visible markup
 * counts. The viewer passes device points, mapped through the page transform.
 */
class MarkupHitTest {

	private static final PAN_CtlPoint CROSSING = new PAN_CtlPoint(50, 50, 0);

	private static MarkupEntity cross(MarkupFixture f, double x0, double y0, double x1, double y1) {
		return f.add(new LineSpec(f.bean.getMarkupEntitySpec(), new PAN_CtlPoint(x0, y0, 0), new PAN_CtlPoint(x1, y1, 0)));
	}

	@Test
	void topmostEditableEntityOfTheCurrentPageIsHit() {
		MarkupFixture f = new MarkupFixture();
		MarkupEntity under = cross(f, 0, 0, 100, 100);
		MarkupEntity over = cross(f, 0, 100, 100, 0);
		assertSame(over, f.bean.getEntityAt(CROSSING).entity, "the entity drawn last");

		// a read-only layer above (another user's in a session) loses against the editable one
		MarkupLayer editable = f.bean.getActiveMarkupLayer();
		MarkupLayer others = f.bean.createMarkupLayer(true);
		assertTrue(others.isReadOnly());
		f.bean.setActiveMarkupLayer(others);
		MarkupEntity foreign = cross(f, 50, 0, 50, 100);
		assertSame(others, foreign.getMarkupLayer());
		assertSame(over, f.bean.getEntityAt(CROSSING).entity);
		assertSame(foreign, f.bean.getEntityAt(new PAN_CtlPoint(50, 10, 0)).entity);
		assertSame(editable, f.bean.getEntityAt(CROSSING).layer);

		f.bean.setPage(2);
		assertNull(f.bean.getEntityAt(CROSSING), "entities of page 1 are not hit on page 2");
		f.bean.setPage(1);
		f.bean.getActiveMarkup().setVisible(false);
		assertNull(f.bean.getEntityAt(CROSSING), "a hidden markup is not hit");
	}

	@Test
	void devicePointIsMappedThroughThePageTransform() {
		MarkupFixture f = new MarkupFixture();
		MarkupEntity line = cross(f, 0, 0, 100, 100);
		f.bean.setViewExtents(new PAN_CtlRange(0, 0, 500, 500));
		PAN_CtlPoint device = new PAN_CtlPoint(80, 80, 0);
		f.bean.worldToDevice(device);
		assertEquals(160, device.x, 1e-9, "the page is shown at twice its size");
		assertSame(line, f.bean.getHitEntity(device).entity);
	}

	/** The area is tested against the entities one after the other: a 3D note leaves it as it was. */
	@Test
	void areaSelectionPastA3DNoteFindsTheEntityAfterIt() {
		MarkupFixture f = new MarkupFixture();
		MarkupEntitySpec base = f.bean.getMarkupEntitySpec();
		f.add(new Note3DSpec(base, MarkupFixture.poly(20, 20, 60, 60), new NoteSpec(base, new PAN_CtlPoint(60, 60, 0), null, null)));
		MarkupEntity line = cross(f, 300, 300, 400, 300);
		f.bean.setViewExtents(new PAN_CtlRange(0, 0, 500, 500));
		assertEquals(Arrays.asList(line), f.bean.selectAllMarkupsEntities(new PAN_CtlRange(250, 250, 450, 350), line.getClass().getName()));
	}
}
