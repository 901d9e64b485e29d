package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The image settings of the View menu stay as chosen, though setting one reloads the page and the
 * actions apply the profile's value when a page loads: contrast (image setting 0) and
 * anti-aliasing (image setting 1), on a picture, whose page the double reloads at once.
 */
class ViewImageTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theSecondContrastChosenIsInForce() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		VueBean bean = fixture.open("page.png");
		// Each choice reloads the page; the second must hold though the first reload applies the
		// profile's value.
		fixture.invoke("VueActionViewContrast", "Darkest");
		fixture.invoke("VueActionViewContrast", "Light");
		assertEquals(-50, bean.getImageEx(0));
	}

	@Test
	void antiAliasingTurnsOff() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		VueBean bean = fixture.open("page.png");
		// On after the open, so the toggle below must turn it off.
		assertEquals(1, bean.getImageEx(1));
		fixture.invoke("VueActionViewAntiAlias", null);
		assertEquals(0, bean.getImageEx(1));
	}

	/**
	 * A drawing opens in a shown window, the profile's anti-aliasing (on) unlike the server's
	 * (off): the window paints, and so loads, the page while the open sets the first view, and
	 * the open ends with the profile's value in force.
	 */
	@Test
	void aDrawingOpensInAShownWindowWithTheProfilesAntiAliasing() throws Exception {
		fixture = new FrameFixture();
		fixture.server.band = CmfBandStreamTest.lineBand(false);
		fixture.show();
		// Kept so the listener can tell whether the event thread is blocked on a lock.
		Thread edt = FrameFixture.onEdt(Thread::currentThread);
		VueBean bean = fixture.bean();
		// [0]: the paint was asked for, so only the first matching event starts one; [1]: it
		// ended. Arrays so the listener can set them.
		boolean[] painted = new boolean[2];
		bean.getVueEventBroadcaster().addViewListener(e -> {
			// the first view set by the open, off the event thread: the window paints until done
			// or held by a lock
			if (e.getEvent() == 3003 && !SwingUtilities.isEventDispatchThread() && !painted[0]) {
				painted[0] = true;
				SwingUtilities.invokeLater(() -> {
					// Paints at once on the event thread, so the page loads while the open is
					// still setting the view.
					fixture.frame.getRootPane().paintImmediately(0, 0, 800, 600);
					painted[1] = true;
				});
				try {
					// The open's thread waits here until the paint ends or the event thread
					// blocks, so paint and open overlap either way.
					FrameFixture.await(() -> painted[1] || edt.getState() == Thread.State.BLOCKED);
				} catch (InterruptedException x) {
					throw new AssertionError(x);
				}
			}
		});
		// Preemptive, so a deadlock between the open and the paint fails after 20 seconds instead
		// of hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> fixture.open("drawing.dwg"));
		// Waited for, not asserted, since the profile's value may come into force after the open
		// returns.
		FrameFixture.await(() -> bean.getImageEx(1) == 1);
	}
}
