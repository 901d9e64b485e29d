package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J2: a document opened in the window built from the shipped GUI definition file is shown: its
 * page, rendered as PNG by the server, is painted where the view puts the page.
 */
class OpenDocumentTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		if (fixture != null) {
			fixture.close();
		}
	}

	@Test
	void theOpenedPageIsPainted() throws Exception {
		fixture = new FrameFixture();
		assertPainted("page.png", "fileRender");
	}

	/** The page of the file is painted black in its middle, white beside, from the server's call. */
	private void assertPainted(String file, String call) throws Exception {
		VueBean bean = fixture.open(file);
		Component view = bean.getClientArea();
		FrameFixture.await(() -> pixel(view, bean, 150, 150) == 0x000000);
		assertEquals(0xFFFFFF, pixel(view, bean, 50, 50));
		assertEquals(0xFFFFFF, pixel(view, bean, 250, 150));
		assertTrue(fixture.server.calls.stream().anyMatch(c -> c.startsWith(call)), fixture.server.calls.toString());
	}

	/**
	 * A page of a metafile, loaded off the event thread, announces that it is ready, then again
	 * when asked once ready; a listener that waits for the event thread, which reads the page, is
	 * not deadlocked by the page lock.
	 */
	@Test
	void aReadyPageIsAnnouncedOutsideItsLock() throws Exception {
		fixture = new FrameFixture();
		fixture.server.band = CmfBandStreamTest.lineBand(false);
		fixture.server.pages = 2;
		// anti-aliasing as the server has it: else the first page's event regenerates the document,
		// on the event thread, while this thread loads page 2
		fixture.frame.getProfile().addInteger("Options", "AntiAlias", 0);
		VueBean bean = fixture.open("drawing.dwg");
		Method document = VueBean.class.getDeclaredMethod("getDocument3");
		document.setAccessible(true);
		DocumentPage page = ((Document2) document.invoke(bean)).loadPage(2);
		int[] announced = new int[1];
		bean.getVueEventBroadcaster().addFileListener(e -> {
			if (e.getEvent() == 18 && !SwingUtilities.isEventDispatchThread()) {
				try {
					announced[0] += FrameFixture.onEdt(page::isReady) ? 1 : 0;
				} catch (Exception x) {
					throw new AssertionError(x);
				}
			}
		});
		page.setNotifyOnReady(true);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			page.reload(false);
			page.setNotifyOnReady(true);
		});
		assertEquals(2, announced[0]);
	}

	/** A picture (type 1) comes as raster bands; its pixels are drawn where the view puts them. */
	@Test
	void aPicturePageIsPainted() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		assertPainted("page.tif", "fileGetRasterData");
	}

	/**
	 * A streamed 3D page: its loader downloads the entity definitions and the tree and loads the
	 * tree into the page's model, whose entities the 3D view shows. A change of the layer states
	 * regenerates the page, which loads its model again.
	 */
	@Test
	void a3DModelOpensWithTheEntitiesOfItsTree() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated());
		VueBeanController controller = fixture.open("model.stp").getController();
		VueEntity view = controller.get3DController().getVueEntity();
		assertEntities(view);
		// The 3D mode's actions, which listen to the model, are up.
		FrameFixture.await(() -> fixture.action("SMActionTransform") != null);
		FrameFixture.onEdt(() -> {
			controller.setLayersState(null);
			return null;
		});
		assertNotSame(view, controller.get3DController().getVueEntity());
		assertEntities(controller.get3DController().getVueEntity());
	}

	private static void assertEntities(VueEntity view) {
		assertEquals(1, view.getChildCount());
		VueEntity part = view.getChildren()[0];
		assertEquals("Block", part.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME));
		assertEquals(VueEntity.TYPE_BODY, part.getChildren()[0].getType());
	}

	/** The colour the view paints at a point of the page. */
	static int pixel(Component view, VueBean bean, double x, double y) {
		try {
			BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			FrameFixture.onEdt(() -> {
				Graphics g = shot.getGraphics();
				view.paint(g);
				g.dispose();
				return null;
			});
			PAN_CtlPoint p = new PAN_CtlPoint(x, y, 0);
			bean.worldToClient(p);
			return shot.getRGB((int) p.x, (int) p.y) & 0xFFFFFF;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
