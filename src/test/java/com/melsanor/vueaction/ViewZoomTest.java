package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The zoom action of the window's menus changes the view transform: zooming in shows two
 * thirds of the view extents around the same centre, so the page is drawn larger, and zooming to
 * the previous view shows the whole page again. The mouse wheel scrolls the zoomed-in page.
 */
class ViewZoomTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void zoomInEnlargesTheViewAndPreviousRestoresIt() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		PAN_CtlRange before = bean.getViewExtents();
		double distance = clientDistance(bean, 100, 0);
		assertEquals(distance, clientDistance(bean, 0, 100), 1e-6);

		fixture.invoke("VueActionViewZoom", "In");
		// two thirds of the view around the same centre, of which the scroll bars now shown take
		// the right and bottom
		PAN_CtlRange after = bean.getViewExtents();
		assertEquals(before.center().x - before.width() / 3, after.min.x, 1e-6);
		assertEquals(before.center().y - before.height() / 3, after.min.y, 1e-6);
		// the page is drawn 1.5 times larger, across and down
		assertEquals(1.5 * distance, clientDistance(bean, 100, 0), 1e-6);
		assertEquals(1.5 * distance, clientDistance(bean, 0, 100), 1e-6);
		assertFalse(showsWholePage(bean));

		fixture.invoke("VueActionViewZoom", "Previous");
		assertTrue(showsWholePage(bean));
	}

	/**
	 * Fitting horizontally shows the page across the whole width of the view, but for the fit's
	 * margin of two pixels.
	 */
	@Test
	void fitHorizontallyFitsThePageAcross() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		fixture.invoke("VueActionViewZoom", "FitHoriz");
		PAN_CtlRange page = new PAN_CtlRange(0, 0, 400, 300);
		bean.worldToClient(page);
		page.sortpoints();
		assertEquals(bean.getClientRect().width, page.width(), 3);
	}

	/**
	 * On a picture two zooms in and two zooms back give the starting view, the scroll bars of the
	 * zoomed-in views shown and hidden again.
	 */
	@Test
	void twoZoomsBackOnAPictureGiveTheStartingView() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		VueBean bean = fixture.open("picture.png");
		PAN_CtlRange before = bean.getViewExtents();
		fixture.invoke("VueActionViewZoom", "In");
		fixture.invoke("VueActionViewZoom", "In");
		fixture.invoke("VueActionViewZoom", "Previous");
		fixture.invoke("VueActionViewZoom", "Previous");
		PAN_CtlRange after = bean.getViewExtents();
		assertEquals(before.min.x, after.min.x, 1e-6);
		assertEquals(before.min.y, after.min.y, 1e-6);
		assertEquals(before.max.x, after.max.x, 1e-6);
		assertEquals(before.max.y, after.max.y, 1e-6);
	}

	/**
	 * Three notches of the mouse wheel over a zoomed-in page move the view down the page, as a
	 * scroll of the vertical bar does; three notches back move it up again.
	 */
	@Test
	void theWheelScrollsAZoomedInPage() throws Exception {
		fixture = new FrameFixture();
		fixture.show();
		VueBean bean = fixture.open("page.png");
		fixture.invoke("VueActionViewZoom", "In");
		Point centre = EditCopyTest.screen(bean, 200, 150);

		Robot robot = new Robot();
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(centre.x, centre.y);
		robot.mouseWheel(3);
		FrameFixture.await(() -> screenY(bean) < centre.y - 20);
		robot.mouseWheel(-3);
		FrameFixture.await(() -> Math.abs(screenY(bean) - centre.y) <= 1);
	}

	/** Where on the screen the page's centre is shown, from top to bottom. */
	private static int screenY(VueBean bean) {
		try {
			return EditCopyTest.screen(bean, 200, 150).y;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the page lies in the client area (within a pixel). */
	private static boolean showsWholePage(VueBean bean) {
		PAN_CtlRange page = new PAN_CtlRange(0, 0, 400, 300);
		bean.worldToClient(page);
		page.sortpoints();
		Rectangle client = bean.getClientRect();
		return page.min.x > -1 && page.min.y > -1 && page.max.x < client.width + 1 && page.max.y < client.height + 1;
	}

	/** The distance on the screen between two page points the given distances across and down apart. */
	private static double clientDistance(VueBean bean, double dx, double dy) {
		PAN_CtlPoint a = new PAN_CtlPoint(100, 150, 0);
		PAN_CtlPoint b = new PAN_CtlPoint(100 + dx, 150 + dy, 0);
		bean.worldToClient(a);
		bean.worldToClient(b);
		return Math.hypot(b.x - a.x, b.y - a.y);
	}
}
