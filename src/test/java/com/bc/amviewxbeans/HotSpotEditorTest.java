package com.bc.amviewxbeans;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The host's hotspot editor. Event 872 switches it to drawing, a drag draws a new hotspot; a
 * drag inside the selected hotspot moves it; event 873 deletes it. The view shows each step. In
 * the viewer window, the editor alone takes the view's mouse while it edits.
 */
class HotSpotEditorTest {

	/**
	 * This is the colour an empty page shows after FullUpdate. Only the low 24 bits are compared,
	 * because getRGB adds an alpha byte.
	 */
	private static final int BACKGROUND = 0xC0C0C0;

	@Test
	void hotspotIsDrawnMovedAndDeleted() {
		PageView view = new PageView(200, 150);
		HotSpotEditor editor = new HotSpotEditor(view);
		editor.FullUpdate();
		assertEquals(BACKGROUND, view.screen.getRGB(50, 50) & 0xFFFFFF);

		// create
		editor.OnHSEvent(872);
		assertEquals(HotSpotEditor.MODE_DRAWING, editor.m_interactMode);
		editor.OnMouseLButtonDown(mouse(view, MouseEvent.MOUSE_PRESSED, 20, 30));
		editor.OnMouseMove(mouse(view, MouseEvent.MOUSE_DRAGGED, 80, 70));
		editor.OnMouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, 80, 70));

		// After a drag the editor leaves drawing for selecting, so the next press below moves the
		// hotspot instead of drawing another.
		assertEquals(HotSpotEditor.MODE_SELECTING, editor.m_interactMode);
		assertEquals(1, editor.m_arrHotSpots.size());
		HotSpotHolder hotspot = editor.m_arrHotSpots.get(0);
		// PageView.getPage gives 1, but the holder keeps 0.
		assertEquals(0, hotspot.m_lPageNum);
		// PageView's world and client coordinates are the same, so the box is exactly the dragged
		// points.
		assertEquals(20.0, hotspot.m_dbLeft);
		assertEquals(30.0, hotspot.m_dbTop);
		assertEquals(80.0, hotspot.m_dbRight);
		assertEquals(70.0, hotspot.m_dbBottom);
		assertEquals(HotSpotEditor.RED_DIRTY, editor.m_nEditState);
		assertNotEquals(BACKGROUND, view.screen.getRGB(50, 50) & 0xFFFFFF);

		// edit: its information, then its place
		editor.SetSelectedHSInfo(0, "V-102");
		editor.SetSelectedHSInfo(2, "Valve V-102");
		assertEquals("V-102", editor.GetSelectedHSInfo(0));
		assertEquals("Valve V-102", hotspot.m_strTip);

		// (50, 50) lies inside the box 20..80 by 30..70, so the press starts a move.
		editor.OnMouseLButtonDown(mouse(view, MouseEvent.MOUSE_PRESSED, 50, 50));
		assertEquals(HotSpotEditor.MODE_MOVING, editor.m_interactMode);
		editor.OnMouseMove(mouse(view, MouseEvent.MOUSE_DRAGGED, 60, 55));
		editor.OnMouseReleased(mouse(view, MouseEvent.MOUSE_RELEASED, 60, 55));
		// The drag of 10 by 5 shifts every side: 20 to 30, 30 to 35, 80 to 90, 70 to 75.
		assertEquals(30.0, hotspot.m_dbLeft);
		assertEquals(35.0, hotspot.m_dbTop);
		assertEquals(90.0, hotspot.m_dbRight);
		assertEquals(75.0, hotspot.m_dbBottom);
		// (25, 32) lies only in the old box and (85, 72) only in the new one, so the repaint
		// followed the move.
		assertEquals(BACKGROUND, view.screen.getRGB(25, 32) & 0xFFFFFF);
		assertNotEquals(BACKGROUND, view.screen.getRGB(85, 72) & 0xFFFFFF);

		// delete
		editor.OnHSEvent(873);
		assertTrue(editor.m_arrHotSpots.isEmpty());
		assertEquals(HotSpotEditor.RED_DIRTY | HotSpotEditor.RED_EMPTY, editor.m_nEditState);
		// With no hotspot selected, the info reads as "#null#".
		assertEquals("#null#", editor.GetSelectedHSInfo(0));
		assertEquals(BACKGROUND, view.screen.getRGB(50, 50) & 0xFFFFFF);
	}

	/**
	 * In the viewer window the host edits the hotspots and asks for a new one (872): a drag of
	 * the mouse over the page draws it, and the view is not zoomed to the dragged box.
	 */
	@Test
	void aDragInTheWindowDrawsAHotspotAndDoesNotZoom() throws Exception {
		File library = ActionEventToHostTest.findLibrary("VueHost");
		assumeTrue(library != null, "host stand-in not built");
		FrameFixture fixture = new FrameFixture();
		try {
			fixture.show();
			VueBean bean = fixture.open("page.png");
			PAN_CtlRange extents = bean.getViewExtents();
			JVueWrapper wrapper = new JVueWrapper(library.getPath(), 4711L);
			FrameFixture.onEdt(() -> {
				wrapper.m_VueBean = bean; // the view onInitDone takes from the frame
				wrapper.StartEditHotspots();
				wrapper.OnHotspotEvent(872);
				return null;
			});

			Point origin = FrameFixture.onEdt(bean.getClientArea()::getLocationOnScreen);
			Robot robot = new Robot();
			// Each robot step waits for the event queue to go idle, so the drag arrives as a
			// sequence of moves.
			robot.setAutoWaitForIdle(true);
			robot.mouseMove(origin.x + 100, origin.y + 80);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Ten steps of (10, 8) from (100, 80) end at (200, 160), which gives the expected 100
			// by 80 rectangle.
			for (int i = 1; i <= 10; i++)
				robot.mouseMove(origin.x + 100 + 10 * i, origin.y + 80 + 8 * i);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// An empty task on the event thread waits until the release has been handled before
			// the checks.
			FrameFixture.onEdt(() -> null);

			assertEquals(1, wrapper.m_HotSpotEditor.m_arrHotSpots.size());
			assertEquals(new Rectangle(100, 80, 100, 80), wrapper.m_HotSpotEditor.m_arrHotSpots.get(0).m_rctClient);
			PAN_CtlRange now = bean.getViewExtents();
			// Unchanged extents show the drag was not taken as a zoom box.
			assertEquals(extents.min.x, now.min.x, 1e-6);
			assertEquals(extents.min.y, now.min.y, 1e-6);
			assertEquals(extents.max.x, now.max.x, 1e-6);
			assertEquals(extents.max.y, now.max.y, 1e-6);
		} finally {
			fixture.close();
		}
	}

	private static MouseEvent mouse(PageView view, int id, int x, int y) {
		// Every event carries button 1 and its down mask, with a click count of 1.
		return new MouseEvent(view, id, 0L, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
	}
}
