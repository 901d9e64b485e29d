package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.gui.swing.TreeTable;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.smaction.SMActionBaseModelTree;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.VueLogger;
import com.melsanor.vueaction.dialogs.FileOpenDialog;
import com.melsanor.vueaction.dialogs.OverlayDialog;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTree;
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
	 * camera shows it, the background beside it; the model tree lists the part once the model is
	 * open, a click on its drawn check box hides it and a second click shows it again.
	 */
	@Test
	void a3DModelIsDrawnAndAPartHiddenFromTheModelTreeIsGone() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(1).part(1, "Base", 0, 0, 0).body(2, 100, 40, 30, 5).end().deflated());
		fixture.server.serveMeshes(Map.of(100, new Stream().box(0, 0, 0, 40, 30, 5)));
		VueModelBase page = open3D();
		FrameFixture.await(() -> red(colourAt(page, 20, 15, 5))); // the middle of its top
		assertEquals(0xC0C0C0, colourAt(5, 5).getRGB() & 0xFFFFFF);

		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		CMutableTreeNode part = modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(0);
		assertSame(page.getChildren()[0], ((Object[]) ((CTableTreeObject) part.getUserObject()).getValueAt(0))[2]);
		clickBox((TreeTable) modelTree.getModelTree(), part);
		FrameFixture.await(() -> (colourAt(page, 20, 15, 5).getRGB() & 0xFFFFFF) == 0xC0C0C0);
		clickBox((TreeTable) modelTree.getModelTree(), part);
		FrameFixture.await(() -> red(colourAt(page, 20, 15, 5)));
	}

	/** Clicks with the mouse the middle of the check box drawn on the node's row of the tree table. */
	private static void clickBox(TreeTable table, CMutableTreeNode node) throws Exception {
		Point at = FrameFixture.onEdt(() -> {
			int row = table.getRowForNode(node);
			JTree tree = (JTree) table.getCellRenderer(row, 0);
			Container cell = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, true, row, false);
			cell.setSize(cell.getPreferredSize());
			cell.doLayout();
			Rectangle box = FrameFixture.find(cell, JCheckBox.class).get(0).getBounds();
			Rectangle rowCell = table.getCellRect(row, 0, false);
			Point screen = table.getLocationOnScreen();
			return new Point(screen.x + rowCell.x + tree.getRowBounds(row).x + box.x + box.width / 2,
					screen.y + rowCell.y + rowCell.height / 2);
		});
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
		robot.delay(interval instanceof Integer ? (Integer) interval + 100 : 600); // a next click no double click
	}

	/**
	 * A model of two parts, a red slab and a green column beside it, whose meshes come after the
	 * view made the parts' renderers: each part is drawn in its own colour at its place.
	 */
	@Test
	void twoPartsAreDrawnEachInItsColourAtItsPlace() throws Exception {
		VueModelBase page = openTwoParts();
		FrameFixture.await(() -> twoPartsDrawn(page));
	}

	/**
	 * A drag of the mouse over the 3D view zooms to the box dragged around the parts: they are
	 * seen larger, each drawn at its new place.
	 */
	@Test
	void aDragOverThe3DViewZoomsToItsBox() throws Exception {
		VueModelBase page = openTwoParts();
		FrameFixture.await(() -> twoPartsDrawn(page));
		PAN_CtlPoint tower = page.worldToClient(new PAN_CtlPoint(65, 15, 25), null);
		Point at = FrameFixture.onEdt(fixture.bean().getClientArea()::getLocationOnScreen);
		Robot robot = new Robot();
		robot.mouseMove(at.x + 80, at.y + 150);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(at.x + 80 + 45 * i, at.y + 150 + 29 * i);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		FrameFixture.await(() -> page.worldToClient(new PAN_CtlPoint(65, 15, 25), null).distanceFrom(tower) > 20
				&& twoPartsDrawn(page));
	}

	/** The Analysis menu of the 3D mode shows its collision detection item by its text. */
	@Test
	void the3DAnalysisMenuShowsCollisionDetection() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		open3D();
		List<String> items = FrameFixture.onEdt(() -> {
			List<String> texts = new ArrayList<>();
			JMenuBar bar = fixture.frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if ("Analysis".equals(bar.getMenu(i).getText()))
					for (Component item : bar.getMenu(i).getMenuComponents())
						if (item instanceof JMenuItem)
							texts.add(((JMenuItem) item).getText());
			return texts;
		});
		assertTrue(items.contains("Collision Detection"), items.toString());
	}

	/**
	 * Base's mesh comes slowly from the server, while the view draws its first frame, which waits
	 * for the background image of the user's options, slow to come too: once loaded, Base is drawn
	 * in its colour as Tower is.
	 */
	@Test
	void aPartWhoseMeshComesWhileTheViewBeginsIsDrawn() throws Exception {
		serveTwoParts();
		fixture.frame.getProfile().addString("Options", "BkImages", "$sky.png");
		ByteArrayOutputStream sky = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", sky);
		fixture.server.answers.put("sessionDownloadServerFile", a -> slowly(1000, sky.toByteArray()));
		Function<Object[], Object> meshes = fixture.server.answers.get("fileGet3DModelData");
		fixture.server.answers.put("fileGet3DModelData", a -> slowly(((ModelDataRequest[]) a[1])[0].getNativeGroupID() == 100 ? 300 : 0, meshes.apply(a)));
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page));
	}

	/**
	 * 3D models opened one after another in one shown window, 21 times, by File > Open's file
	 * dialog and by the File menu's recent files, the shown file among them: each is drawn in its
	 * colours (a.stp Base red and Tower green, b.stp the other way round), with no error logged
	 * while displaying, and the window answers, Edit, View and Analysis opening on a click. (A
	 * freeze of the window came in about one open in ten.)
	 */
	@Test
	void threeDModelsOpenedOneAfterAnotherInOneWindowAreEachDrawn() throws Exception {
		serveTwoParts();
		fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
		fixture.show();
		List<String> errors = new Vector<>();
		Messages.setVerbosity("error");
		Messages.setErrLogger(new VueLogger() {
			public void debug(String message, Throwable throwable) {}
			public void info(String message, Throwable throwable) {}
			public void error(String message, Throwable throwable) {
				errors.add(message);
			}
		});
		VueEntity[] shown = new VueEntity[1];
		assertTimeoutPreemptively(Duration.ofMinutes(4), () -> {
			for (String open : "a.stp,b.stp,recent b.stp,recent a.stp,recent a.stp,b.stp,recent a.stp,".repeat(3).split(",")) {
				String name = open.substring(open.indexOf(' ') + 1);
				boolean a = name.equals("a.stp");
				fixture.server.serve3D(Stream.tree(2).part(1, "Base", a ? 0x0000FF : 0x00FF00, 0, 0, 0).body(2, 100, 40, 30, 5)
						.part(3, "Tower", a ? 0x00FF00 : 0x0000FF, 60, 10, 0).body(4, 101, 10, 10, 25).end().deflated());
				if (open.startsWith("recent")) {
					click(FrameFixture.onEdt(() -> menu("File")));
					click(FrameFixture.onEdt(() -> FrameFixture.find(menu("File").getPopupMenu(), JMenuItem.class).stream()
							.filter(i -> name.equals(i.getText())).findFirst().get()));
				} else {
					fixture.invokeLater("VueActionFileOpen", "Open");
					FileOpenDialog dialog = FrameFixture.shown(FileOpenDialog.class);
					FrameFixture.onEdt(() -> {
						FrameFixture.find(dialog, JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get().setSelectedItem(name);
						return null;
					});
					FrameFixture.click(dialog, 0);
				}
				FrameFixture.await(() -> name.equals(fixture.bean().getFile()) && fixture.action("SMActionModelTree") != null
						&& fixture.bean().getController().get3DController().getVueEntity() != shown[0]);
				VueModelBase page = (VueModelBase) (shown[0] = fixture.bean().getController().get3DController().getVueEntity());
				FrameFixture.await(() -> red(colourAt(page, a ? 20 : 65, 15, a ? 5 : 25)) && green(colourAt(page, a ? 65 : 20, 15, a ? 25 : 5)));
				for (String text : List.of("Edit", "View", "Analysis")) {
					JMenu menu = FrameFixture.onEdt(() -> menu(text));
					click(menu);
					FrameFixture.await(menu::isPopupMenuVisible);
					click(menu);
				}
			}
		});
		Messages.setErrLogger(new PrintWriterLogger(System.err));
		assertFalse(errors.stream().anyMatch(e -> e.contains("Error while displaying")), errors.toString());
	}

	/** The menu of the window's menu bar with the text. */
	private JMenu menu(String text) {
		JMenuBar bar = fixture.frame.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (text.equals(bar.getMenu(i).getText()))
				return bar.getMenu(i);
		throw new AssertionError("no menu " + text);
	}

	/** Clicks the middle of the component with the mouse. */
	private static void click(Component c) throws Exception {
		Point at = FrameFixture.onEdt(c::getLocationOnScreen);
		Robot robot = new Robot();
		robot.mouseMove(at.x + c.getWidth() / 2, at.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * The background image of the user's 3D options, light yellow, centred and filling the view
	 * (BkImages as the options dialog writes it): the view shows it around the parts.
	 */
	@Test
	void theBackgroundImageOfThe3DOptionsFillsTheView() throws Exception {
		serveTwoParts();
		fixture.frame.getProfile().addString("Options", "BkImages", "$yellow.png,CENTER,FILL;");
		BufferedImage yellow = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = yellow.getGraphics();
		g.setColor(new Color(0xFFF096));
		g.fillRect(0, 0, 4, 4);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(yellow, "png", png);
		fixture.server.answers.put("sessionDownloadServerFile", a -> png.toByteArray());
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page) && (colourAt(5, 5).getRGB() & 0xFFFFFF) == 0xFFF096);
	}

	/** The answer, after the milliseconds. */
	private static Object slowly(long millis, Object answer) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return answer;
	}

	/** Opens, in the shown window, a red slab "Base" and a green column "Tower" beside it. */
	private VueModelBase openTwoParts() throws Exception {
		serveTwoParts();
		fixture.show();
		return open3D();
	}

	/** A window whose server has a red slab "Base" and a green column "Tower" beside it. */
	private void serveTwoParts() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(2).part(1, "Base", 0, 0, 0).body(2, 100, 40, 30, 5)
				.part(3, "Tower", 0x00FF00, 60, 10, 0).body(4, 101, 10, 10, 25).end().deflated());
		fixture.server.serveMeshes(Map.of(100, new Stream().box(0, 0, 0, 40, 30, 5), 101, new Stream().box(0, 0, 0, 10, 10, 25)));
	}

	/** Opens the server's 3D model and waits until the 3D mode's tool bars are laid out. */
	private VueModelBase open3D() throws Exception {
		VueModelBase page = (VueModelBase) fixture.open("model.stp").getController().get3DController().getVueEntity();
		FrameFixture.await(() -> fixture.action("SMActionModelTree") != null);
		FrameFixture.onEdt(() -> null);
		return page;
	}

	/** Whether the window shows Base red and Tower green in the middles of their tops. */
	private boolean twoPartsDrawn(VueModelBase page) {
		return red(colourAt(page, 20, 15, 5)) && green(colourAt(page, 65, 15, 25));
	}

	/** The colour on the screen where the 3D view shows the point of the model. */
	private Color colourAt(VueModelBase page, double x, double y, double z) {
		PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(x, y, z), null);
		return colourAt(p.x, p.y);
	}

	/** The colour on the screen at the point of the 3D view; black while the view is not shown. */
	private Color colourAt(double x, double y) {
		try {
			Component view = fixture.bean().getClientArea();
			Point at = FrameFixture.onEdt(() -> view.isShowing() ? view.getLocationOnScreen() : null);
			return at == null ? Color.BLACK : new Robot().getPixelColor(at.x + (int) x, at.y + (int) y);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean red(Color c) {
		return c.getRed() > 150 && c.getGreen() < 80;
	}

	private static boolean green(Color c) {
		return c.getGreen() > 150 && c.getRed() < 80;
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
