package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.smaction.SMActionBaseModelTree;
import com.melsanor.util.FeatureTable;
import com.melsanor.vueaction.dialogs.FileOpenDialog;
import com.melsanor.vueaction.dialogs.OverlayDialog;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.IntSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J2: a document opened in the window built from the shipped GUI definition file is shown: its
 * page, rendered as PNG by the server, is painted where the view puts the page.
 */
public class OpenDocumentTest {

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

	/**
	 * The 3D view of the window draws the part once its mesh came from the server, where the
	 * camera shows it, the background beside it; the part hidden from the model tree is gone.
	 */
	@Test
	void a3DModelIsDrawnAndAPartHiddenFromTheModelTreeIsGone() throws Exception {
		fixture = new FrameFixture();
		Stream tree = Stream.tree(1).part(1, "Base", 0, 0, 0); // its body with its bounding box (flag 32)
		tree.node(32, 2, 100, 2, 4, 5, 5, -1).d(0, 0, 0, 40, 30, 5).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
		fixture.server.serve3D(tree.end().deflated());
		fixture.server.serveMeshes(Map.of(100, new Stream().box(0, 0, 0, 40, 30, 5)));
		VueBeanController controller = fixture.open("model.stp").getController();
		VueModelBase page = (VueModelBase) controller.get3DController().getVueEntity();
		Component view = fixture.bean().getClientArea();
		PAN_CtlPoint top = page.worldToClient(new PAN_CtlPoint(20, 15, 5), null); // the middle of its top
		Point at = FrameFixture.onEdt(view::getLocationOnScreen);
		Robot robot = new Robot();
		IntSupplier part = () -> robot.getPixelColor(at.x + (int) top.x, at.y + (int) top.y).getRGB() & 0xFFFFFF;
		FrameFixture.await(() -> new Color(part.getAsInt()).getRed() > 150 && new Color(part.getAsInt()).getGreen() < 80);
		assertEquals(0xC0C0C0, robot.getPixelColor(at.x + 5, at.y + 5).getRGB() & 0xFFFFFF);

		FrameFixture.await(() -> fixture.action("SMActionModelTree") != null); // the 3D mode's actions are up
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.onEdt(() -> { // the tree's tool bar closed and opened again, which fills the tree
			Component bar = (Component) modelTree.getModelTree();
			while (!(bar instanceof CToolBar))
				bar = bar.getParent();
			bar.setVisible(false);
			bar.setVisible(true);
			return null;
		});
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		FrameFixture.onEdt(() -> {
			CTableTreeObject row = (CTableTreeObject) modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(0).getUserObject();
			assertSame(page.getChildren()[0], ((Object[]) row.getValueAt(0))[2]);
			row.setValueAt(Boolean.FALSE, 0); // its box unticked
			return null;
		});
		FrameFixture.await(() -> part.getAsInt() == 0xC0C0C0);
	}

	/**
	 * File > Select Overlay > Add File, a file named in the file dialog, then OK: the overlay, a bar
	 * on a clear page, shows over the page, whose square stays in sight. Overlays are a feature of
	 * the licence, loaded as a session loads it; the user's profile has the viewer's own file
	 * dialog in place of the file chooser.
	 */
	@Test
	void anOverlayAddedFromTheFileMenuShowsOverThePage() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { "------_".getBytes("ISO-8859-1"), new byte[0] });
		try {
			fixture = new FrameFixture();
			fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
			BufferedImage bar = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
			Graphics g = bar.getGraphics();
			g.setColor(Color.BLACK);
			g.fillRect(250, 20, 100, 70);
			g.dispose();
			fixture.server.pageOf.put("bar.png", bar);
			VueBean bean = fixture.open("page.png");

			fixture.invokeLater("VueActionFileOverlays", "Select");
			OverlayDialog overlays = FrameFixture.shown(OverlayDialog.class);
			SwingUtilities.invokeLater(() -> FrameFixture.find(overlays, JButton.class).stream()
					.filter(b -> b.getText().startsWith("Add File")).findFirst().get().doClick());
			FileOpenDialog file = FrameFixture.shown(FileOpenDialog.class);
			FrameFixture.onEdt(() -> {
				FrameFixture.find(file, JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get().setSelectedItem("bar.png");
				return null;
			});
			FrameFixture.click(file, 0);
			FrameFixture.click(overlays, 0);

			Component view = bean.getClientArea();
			FrameFixture.await(() -> pixel(view, bean, 300, 55) == 0x000000);
			assertEquals(0x000000, pixel(view, bean, 150, 150));
			assertEquals(0xFFFFFF, pixel(view, bean, 50, 50));
		} finally {
			FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		}
	}

	private static void assertEntities(VueEntity view) {
		assertEquals(1, view.getChildCount());
		VueEntity part = view.getChildren()[0];
		assertEquals("Block", part.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME));
		assertEquals(VueEntity.TYPE_BODY, part.getChildren()[0].getType());
	}

	/** The colour the view paints at a point of the page. */
	public static int pixel(Component view, VueBean bean, double x, double y) {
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
