package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Select of the Edit menu, then a drag with the mouse around the square of the page, then Copy:
 * the system clipboard holds the image of the area dragged over.
 */
class EditCopyTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void aDraggedAreaIsCopiedAsAnImage() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		// An empty text in the clipboard keeps an image left from an earlier run from passing the
		// check.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);

		fixture.invoke("VueActionClipboard", "Select");
		// the square (100,100)-(200,200) and more of the white above and left of it than below and right
		Point from = screen(bean, 60, 220), to = screen(bean, 220, 40);
		drag(from, to);
		fixture.invoke("VueActionClipboard", "Copy");

		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		int w = image.getWidth(), h = image.getHeight();
		// A one-pixel tolerance allows for the rounding in screen().
		assertEquals(to.x - from.x, w, 1);
		assertEquals(from.y - to.y, h, 1);
		// the square where it stands in the box: 40 from its left, 60 from its top, 20 from its right and bottom
		Point topLeft = screen(bean, 100, 100), bottomRight = screen(bean, 200, 200);
		Rectangle square = FilePrintTest.bounds(image);
		assertEquals(topLeft.x - from.x, square.x, 2, square.toString());
		assertEquals(topLeft.y - to.y, square.y, 2, square.toString());
		assertEquals(bottomRight.x - from.x, square.x + square.width, 2, square.toString());
		assertEquals(bottomRight.y - to.y, square.y + square.height, 2, square.toString());
	}

	/**
	 * Select, a drag, then Select chosen again and turned off again without a drag: Copy still puts
	 * the image of the area dragged over in the clipboard. (Copy threw: turning Select off had
	 * dropped what Copy read its format from.)
	 */
	@Test
	void aDraggedAreaIsCopiedAfterSelectIsTurnedOnAndOffAgain() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);

		fixture.invoke("VueActionClipboard", "Select");
		Point from = screen(bean, 60, 220), to = screen(bean, 220, 40);
		drag(from, to);
		// Select is turned on again and off again with no drag between.
		fixture.invoke("VueActionClipboard", "Select");
		fixture.invoke("VueActionClipboard", "Select");
		fixture.invoke("VueActionClipboard", "Copy");

		BufferedImage image = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(to.x - from.x, image.getWidth(), 1);
		assertEquals(from.y - to.y, image.getHeight(), 1);
	}

	/** Drags the mouse with the left button down from one screen point to the other. */
	private static void drag(Point from, Point to) throws Exception {
		Robot robot = new Robot();
		// Each robot event is handled before the next, so the view follows the whole drag.
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The drag takes ten steps. At i = 10 the integer division lands exactly on the target
		// point.
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// A no-op run on the event thread makes sure the release has been handled before
		// returning.
		FrameFixture.onEdt(() -> null);
	}

	/** The screen point of a point of the page. */
	static Point screen(VueBean bean, double x, double y) throws Exception {
		PAN_CtlPoint p = new PAN_CtlPoint(x, y, 0);
		bean.worldToClient(p);
		Point origin = FrameFixture.onEdt(() -> bean.getClientArea().getLocationOnScreen());
		return new Point(origin.x + (int) Math.round(p.x), origin.y + (int) Math.round(p.y));
	}
}
