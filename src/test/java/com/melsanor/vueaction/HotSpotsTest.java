/*
 * Opens the page in a FrameFixture window backed by a fake server, then checks hotspots through
 * what a user sees. Tests listen on the bean's event broadcaster, click buttons, move a
 * Robot-driven mouse and sample screen colours. Each test assigns the shared fixture field first,
 * because close() uses it after every test. The link helper builds the server's link answers, and
 * hoverOverL2 and reddish drive the pointer and read the screen.
 */
package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.ScriptManager;
import com.melsanor.vueframe.hotspot.HotSpot;
import com.melsanor.vueframe.hotspot.HotSpotManager;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The add-on's hotspot actions show their buttons on the hotspot toolbar of the shipped GUI
 * file, and a click on one sends its hotspot event. Hotspots made from the page's links answer
 * the mouse: moved over one, the cursor becomes a hand; clicked, the hotspot's event is sent.
 * Set and highlighted by the host page's script, a link hotspot shows the colour on the page.
 */
class HotSpotsTest {

	/**
	 * Set anew by each test and closed by close(), so no window outlives its test.
	 */
	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theAddOnsHotspotButtonsSendTheirEvents() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		// Concurrent list, because the listener adds events on whichever thread broadcasts them
		// while the test thread reads.
		List<Integer> events = new CopyOnWriteArrayList<>();
		bean.getVueEventBroadcaster().addFileListener((VueFileListener) e -> events.add(e.getEvent()));

		List<String> clicked = FrameFixture.onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (AbstractButton button : buttons(fixture.frame.getContentPane(), new ArrayList<>())) {
				// Only buttons with exactly one listener whose class name contains "Hotspot" are
				// clicked; buttons with several listeners are skipped.
				if (button.getActionListeners().length == 1 && button.getActionListeners()[0].getClass().getSimpleName().contains("Hotspot")) {
					names.add(button.getActionListeners()[0].getClass().getSimpleName());
					// The tool tip is the failure message, naming the button that is hidden or has
					// no size.
					assertTrue(button.isShowing() && button.getWidth() > 0 && button.getHeight() > 0, button.getToolTipText());
					button.doClick();
				}
			}
			return names;
		});

		// The expected order is the depth-first order in which buttons() meets the toolbar's
		// buttons.
		assertEquals(List.of("BCActionNewHotspot", "BCActionEditHotspots", "BCActionSetInfoHotspot", "BCActionDeleteHotspot",
				"BCActionSelectHotspot"), clicked);
		// Events up to 800 are dropped, so only hotspot events remain, and they must come in click
		// order: the first button, New, gives 872.
		assertEquals(List.of(872, 876, 874, 873, 871), events.stream().filter(e -> e > 800).toList());
	}

	@Test
	void aLinkHotspotAnswersTheMouse() throws Exception {
		fixture = new FrameFixture();
		// L2 spans (250,200)-(350,260), so the hover point (300,230) falls inside it and outside
		// L1.
		fixture.server.answers.put("fileGetLinks", a -> new PAN_LINK[] { link(20, 20, 80, 60, "L1"), link(250, 200, 350, 260, "L2") });
		VueBean bean = fixture.open("page.png");
		List<Object[]> events = new CopyOnWriteArrayList<>();
		bean.getVueEventBroadcaster().addViewListener((VueViewListener) e -> {
			// Keeps only events 3053 and 3050, with the HotSpot the event carries as the second
			// element of its parameter array.
			if (e.getEvent() == 3053 || e.getEvent() == 3050)
				events.add(new Object[] { e.getEvent(), ((Object[]) e.getParameter())[1] });
		});
		HotSpotManager manager = (HotSpotManager) fixture.frame.getFrameProperty("HOTSPOT_MANAGER");
		FrameFixture.onEdt(() -> {
			manager.setHotSpotHandler("DEFINITION_TYPE_NATIVE", "links", "DEFINITION_TOOLTIP=Link");
			return null;
		});

		Robot robot = hoverOverL2(bean);
		// Hovering alone must give exactly one event (3053); the click adds the second (3050).
		FrameFixture.await(() -> events.size() == 1);
		assertEquals(Cursor.HAND_CURSOR, bean.getClientArea().getCursor().getType());
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		FrameFixture.await(() -> events.size() == 2);

		assertEquals(3053, events.get(0)[0]);
		assertEquals(3050, events.get(1)[0]);
		assertEquals("L2", ((HotSpot) events.get(1)[1]).getHotSpotKey());
	}

	@Test
	void aLinkHotspotSetBeforeTheFileStillAnswersWhenAnEarlierOneIsInvalid() throws Exception {
		fixture = new FrameFixture();
		fixture.server.answers.put("fileGetLinks", a -> new PAN_LINK[] { link(250, 200, 350, 260, "L2") });
		// before the file comes: a polygon hotspot without its polygon, then the links
		HotSpotManager manager = (HotSpotManager) fixture.frame.getFrameProperty("HOTSPOT_MANAGER");
		FrameFixture.onEdt(() -> {
			manager.setHotSpotHandler("DEFINITION_TYPE_POLYGON", "shapes", "DEFINITION_TOOLTIP=Shape");
			manager.setHotSpotHandler("DEFINITION_TYPE_NATIVE", "links", "DEFINITION_TOOLTIP=Link");
			return null;
		});
		// The file opens only after both handlers are set, so the link hotspots are built when the
		// page's links arrive.
		VueBean bean = fixture.open("page.png");
		List<Object[]> events = new CopyOnWriteArrayList<>();
		bean.getVueEventBroadcaster().addViewListener((VueViewListener) e -> {
			if (e.getEvent() == 3053)
				events.add(new Object[] { e.getEvent(), ((Object[]) e.getParameter())[1] });
		});

		hoverOverL2(bean);
		FrameFixture.await(() -> events.size() == 1);
		assertEquals(Cursor.HAND_CURSOR, bean.getClientArea().getCursor().getType());
		assertEquals("L2", ((HotSpot) events.get(0)[1]).getHotSpotKey());
	}

	@Test
	void aLinkHotspotHighlightedByTheHostPagesScriptTakesTheColour() throws Exception {
		fixture = new FrameFixture();
		fixture.server.answers.put("fileGetLinks", a -> new PAN_LINK[] { link(250, 200, 350, 260, "L2") });
		VueBean bean = fixture.open("page.png");
		// The colour is read before the highlight, so the later wait proves that the highlight
		// turned the spot red.
		Point at = EditCopyTest.screen(bean, 300, 230);
		assertFalse(reddish(at));

		ScriptManager script = fixture.frame.getScriptManager();
		script.setHotSpotHandler("DEFINITION_TYPE_NATIVE", "links", "DEFINITION_TOOLTIP=Link");
		script.performHotSpot("links", "L2", "highlight", "HOTSPOT_COLOR=255,0,0");
		script.waitForLastMethod();

		// Polled, because the page repaints some time after the script's calls end.
		FrameFixture.await(() -> reddish(at));
	}

	/** Moves the mouse onto the page's point (300, 230), inside the link L2, and gives the robot back. */
	private static Robot hoverOverL2(VueBean bean) throws Exception {
		Point at = EditCopyTest.screen(bean, 300, 230);
		Robot robot = new Robot();
		// Each robot step waits for the event queue to drain, so the moves reach the bean in
		// order.
		robot.setAutoWaitForIdle(true);
		// Starting 3 pixels to the left makes the second move a real motion into L2, even if the
		// pointer already rested on the point.
		robot.mouseMove(at.x - 3, at.y);
		robot.mouseMove(at.x, at.y);
		return robot;
	}

	/** Whether the screen shows red around the point. */
	private static boolean reddish(Point at) {
		try {
			Color c = FrameFixture.colourAround(at.x, at.y);
			// (255,0,0) passes; white (255,255,255) and black both fail.
			return c.getRed() > 200 && c.getGreen() < 180 && c.getBlue() < 180;
		} catch (AWTException e) {
			// Rethrown unchecked, so reddish can serve as an await condition.
			throw new AssertionError(e);
		}
	}

	private static PAN_LINK link(double x1, double y1, double x2, double y2, String id) {
		// The HOTSPOT property carries the id as the ID value, and that id comes back as the
		// hotspot key, e.g. "L2".
		return new PAN_LINK(0, 1, new PAN_CtlRange(x1, y1, x2, y2), "HOTSPOT=<HOTSPOT><PROPERTY NAME=\"ID\" VALUE=\"" + id + "\"/></HOTSPOT>", id);
	}

	/**
	 * Buttons are collected without searching inside them, though AbstractButton is itself a
	 * Container.
	 */
	private static List<AbstractButton> buttons(Container c, List<AbstractButton> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton)
				out.add((AbstractButton) child);
			else if (child instanceof Container)
				buttons((Container) child, out);
		}
		return out;
	}
}
