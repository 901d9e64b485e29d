package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.ServerModel;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.gui.swing.TreeTable;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.smaction.SMActionBaseModelTree;
import com.melsanor.smaction.dialogs.FileImportDialog;
import com.melsanor.smaction.dialogs.SMVueCollisionDetection;
import com.melsanor.smaction.dialogs.SMVueLightDialog;
import com.melsanor.smaction.dialogs.SMVuePMIFilterDialog;
import com.melsanor.smaction.dialogs.SMVueTransparencyDialog;
import com.melsanor.smaction.dialogs.SMWalkthroughDialog;
import com.melsanor.util.Decrypter;
import com.melsanor.util.Encrypter;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.vueaction.dialogs.OverlayDialog;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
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
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A document opened in the window built from the shipped GUI definition file is shown: its
 * page, rendered as PNG by the server, is painted where the view puts the page.
 */
public class OpenDocumentTest {

	private FrameFixture fixture;

	/** The handler of uncaught exceptions before {@link #catchThrown}, given back when the test ends. */
	private Thread.UncaughtExceptionHandler handler;

	@AfterEach
	void close() throws Exception {
		if (handler != null)
			Thread.setDefaultUncaughtExceptionHandler(handler);
		if (fixture != null) {
			fixture.close();
		}
	}

	@Test
	void theOpenedPageIsPainted() throws Exception {
		fixture = new FrameFixture();
		assertPainted("page.png", "fileRender");
	}

	/** A URL named in File > Open with a log-in and a port opens at that host and port, without the log-in; an https one too. */
	@Test
	void aUrlWithALogInAndAPortOpensAtThatHostAndPort() throws Exception {
		fixture = new FrameFixture();
		Encrypter.getEncrypter().setPublicKey(Decrypter.getDecrypter().getPublicKey()); // as the connect to the server does
		fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
		fixture.show();
		fixture.fileOpen("http://bob:s3cret@127.0.0.1:8080/files/page.png");
		FrameFixture.await(() -> fixture.bean().getFile().length() > 0);
		assertEquals("http://127.0.0.1:8080/files/page.png", fixture.bean().getFile());
		fixture.fileOpen("https://bob:s3cret@127.0.0.1:8443/files/page.png");
		FrameFixture.await(() -> fixture.bean().getFile().startsWith("https"));
		assertEquals("https://127.0.0.1:8443/files/page.png", fixture.bean().getFile());
	}

	/**
	 * The watermark of the profile, its text ending in a percent sign, is painted in its colour,
	 * blue, over the opened page.
	 */
	@Test
	void theProfilesWatermarkEndingInAPercentSignIsPainted() throws Exception {
		fixture = new FrameFixture();
		fixture.frame.getProfile().addString("Watermark", "Text", "DRAFT 100%");
		fixture.frame.getProfile().addInteger("Watermark", "FontSize", 48);
		fixture.frame.getProfile().addInteger("Watermark", "Color", 0xFF0000); // blue: red is the lowest byte
		fixture.frame.getProfile().addInteger("Watermark", "Alpha", 255);
		VueBean bean = fixture.open("page.png");
		Component view = bean.getClientArea();
		FrameFixture.await(() -> {
			BufferedImage shot = shot(view);
			for (int x = 0; x < shot.getWidth(); x++)
				for (int y = 0; y < shot.getHeight(); y++)
					if ((shot.getRGB(x, y) & 0xFFFFFF) == 0x0000FF)
						return true;
			return false;
		});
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
		clickRow((TreeTable) modelTree.getModelTree(), part, true);
		FrameFixture.await(() -> (colourAt(page, 20, 15, 5).getRGB() & 0xFFFFFF) == 0xC0C0C0);
		clickRow((TreeTable) modelTree.getModelTree(), part, true);
		FrameFixture.await(() -> red(colourAt(page, 20, 15, 5)));
	}

	/**
	 * Base clicked in the model tree: View offers Model Tree Hide and Hide Rest but not Model Tree
	 * Show, Base being shown. Page 1, the whole model, clicked: none of the three.
	 */
	@Test
	void theViewMenuShowsAndHidesOnlyWhatTheTreeSelectionAllows() throws Exception {
		openThreeParts();
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		JMenu view = menu("View");
		List<String> items = List.of("Model Tree Show", "Model Tree Hide", "Model Tree Hide Rest");
		clickName((TreeTable) modelTree.getModelTree(), modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(0));
		FrameFixture.await(() -> enabled(view, items).equals(List.of(false, true, true)));
		clickName((TreeTable) modelTree.getModelTree(), modelTree.getRoot().getChildNodeAt(0));
		FrameFixture.await(() -> enabled(view, items).equals(List.of(false, false, false)));
	}

	/** Whether each item of the menu is enabled. */
	private static List<Boolean> enabled(JMenu menu, List<String> items) {
		try {
			return FrameFixture.onEdt(() -> items.stream().map(text -> item(menu, text).isEnabled()).collect(Collectors.toList()));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Clicks with the mouse the middle of the check box drawn on the node's row of the tree table,
	 * or else the end of its name.
	 */
	private static void clickRow(TreeTable table, CMutableTreeNode node, boolean box) throws Exception {
		Point at = FrameFixture.onEdt(() -> {
			int row = table.getRowForNode(node);
			JTree tree = (JTree) table.getCellRenderer(row, 0);
			Container cell = (Container) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, true, row, false);
			cell.setSize(cell.getPreferredSize());
			cell.doLayout();
			Rectangle check = FrameFixture.find(cell, JCheckBox.class).get(0).getBounds();
			Rectangle rowCell = table.getCellRect(row, 0, false);
			Point screen = table.getLocationOnScreen();
			return new Point(screen.x + rowCell.x + tree.getRowBounds(row).x + (box ? check.x + check.width / 2 : cell.getWidth() - 8),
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

	/**
	 * File > Print Preview of the model, OK: the preview shows the parts, Base red and Tower green,
	 * on its page. Its Close preview button gives the model back: the parts drawn, the Model Tree
	 * pane showing with their names, and nothing logged or thrown on the way.
	 */
	@Test
	void aPrintPreviewOfThe3DModelShowsItsPartsAndItsCloseGivesTheModelBack() throws Exception {
		List<Throwable> thrown = catchThrown();
		List<String> errors = ServerModel.collectErrors();
		try {
			previewAndClose();
		} finally {
			Messages.setErrLogger(new PrintWriterLogger(System.err));
		}
		assertEquals(List.of(), thrown);
		assertEquals(List.of(), errors);
	}

	/** What is thrown and not caught on any thread from now until the test ends. */
	private List<Throwable> catchThrown() {
		List<Throwable> thrown = new Vector<>();
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		return thrown;
	}

	private void previewAndClose() throws Exception {
		VueModelBase page = openTwoParts();
		FrameFixture.await(() -> twoPartsDrawn(page));
		fixture.invokeLater("VueActionFilePrint", "PrintPreview");
		FrameFixture.click(FrameFixture.shown(PrintPropertiesDialog.class), 0);
		FrameFixture.await(() -> fixture.frame.getActiveView() instanceof PrintPreviewPanel);
		Component canvas = ((PrintPreviewPanel) fixture.frame.getActiveView()).getCanvas();
		Robot robot = new Robot();
		FrameFixture.await(() -> {
			BufferedImage shown;
			try {
				shown = robot.createScreenCapture(FrameFixture.onEdt(() -> new Rectangle(canvas.getLocationOnScreen(), canvas.getSize())));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			int red = 0, green = 0;
			for (int y = 0; y < shown.getHeight(); y++)
				for (int x = 0; x < shown.getWidth(); x++) {
					red += red(new Color(shown.getRGB(x, y))) ? 1 : 0;
					green += green(new Color(shown.getRGB(x, y))) ? 1 : 0;
				}
			return red > 1000 && green > 1000;
		});

		click(FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame.getContentPane(), AbstractButton.class).stream()
				.filter(b -> "Close preview".equals(b.getText()) && b.isShowing()).findFirst().get()));
		FrameFixture.await(() -> treeShowing() && treeRows().containsAll(List.of("Page 1", "Base", "Tower"))
				&& shows(this::twoPartsDrawn));
		FrameFixture.onEdt(() -> null);
	}

	/**
	 * View > Zoom > Zoom Box, then a box dragged round Tower: Tower fills the view, green from a quarter
	 * of its height down to three quarters in its middle.
	 */
	@Test
	void aZoomBoxRoundAPartShowsThePartFillingTheView() throws Exception {
		VueModelBase page = openTwoParts();
		FrameFixture.await(() -> twoPartsDrawn(page));
		choose("View", "Zoom", "Zoom Box");
		FrameFixture.onEdt(() -> null);
		// Tower's outline on the screen, with 5 pixels round it
		Rectangle box = null;
		for (int v = 0; v < 8; v++) {
			PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(60 + 10 * (v & 1), 10 + 5 * (v & 2), 25 * (v >> 2)), null);
			Rectangle corner = new Rectangle((int) p.x - 5, (int) p.y - 5, 10, 10);
			box = box == null ? corner : box.union(corner);
		}
		Point at = FrameFixture.onEdt(fixture.bean().getClientArea()::getLocationOnScreen);
		Robot robot = new Robot();
		robot.mouseMove(at.x + box.x, at.y + box.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(at.x + box.x + box.width * i / 10, at.y + box.y + box.height * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Rectangle view = FrameFixture.onEdt(fixture.bean().getClientArea()::getBounds);
		FrameFixture.await(() -> green(colourAt(view.width / 2, view.height / 4)) && green(colourAt(view.width / 2, view.height / 2))
				&& green(colourAt(view.width / 2, view.height * 3 / 4)));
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
	 * View > Walkthrough switches walkthrough on and shows its dialog; Left pressed on the view turns
	 * the eye, so Base is seen elsewhere. The View menu stays enabled, also after Close on the
	 * dialog, and its Walkthrough switches walkthrough off again.
	 */
	@Test
	void walkthroughFromTheViewMenuWalksByKeyAndSwitchesOffAgain() throws Exception {
		VueModelBase page = openThreeParts();
		JMenu view = menu("View");
		click(view, "Walkthrough");
		SMWalkthroughDialog dialog = FrameFixture.shown(SMWalkthroughDialog.class);
		Component area = fixture.bean().getClientArea();
		Point at = FrameFixture.onEdt(area::getLocationOnScreen);
		Robot robot = new Robot();
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(at.x + area.getWidth() - 20, at.y + area.getHeight() - 20); // beside the dialog
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		PAN_CtlPoint base = page.worldToClient(new PAN_CtlPoint(20, 15, 5), null);
		robot.keyPress(KeyEvent.VK_LEFT);
		robot.keyRelease(KeyEvent.VK_LEFT);
		FrameFixture.await(() -> page.worldToClient(new PAN_CtlPoint(20, 15, 5), null).distanceFrom(base) > 10);
		assertTrue(FrameFixture.onEdt(view::isEnabled));

		FrameFixture.click(dialog, 0); // Close
		FrameFixture.await(() -> !dialog.isShowing());
		assertTrue(FrameFixture.onEdt(view::isEnabled));
		click(view, "Walkthrough");
		assertFalse(FrameFixture.onEdt(() -> item(view, "Walkthrough").isSelected()));
		assertTrue(FrameFixture.onEdt(view::isEnabled));
	}

	/**
	 * Tower chosen in the model tree, Analysis > Manipulator shows the manipulator on it, its yellow
	 * arrow above Tower's top among its handles; a drag of that arrow up lifts Tower, drawn green
	 * where the view was empty. Nothing throws on the way.
	 */
	@Test
	void theManipulatorOnAPartChosenInTheTreeMovesItByADrag() throws Exception {
		List<Throwable> thrown = catchThrown();
		VueModelBase page = openThreeParts();
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		clickRow((TreeTable) modelTree.getModelTree(), modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(1), false);
		FrameFixture.await(() -> fixture.bean().getController().get3DController().getSelector().get() != null);
		assertEquals(0xC0C0C0, colourAt(page, 65, 15, 32).getRGB() & 0xFFFFFF);

		click(menu("Analysis"), "Manipulator");
		// the arrow sits 0.1875 of the half diagonal of Tower's box above its top
		double arrow = 25 + 0.1875 * Math.sqrt(5 * 5 + 5 * 5 + 12.5 * 12.5);
		FrameFixture.await(() -> yellow(colourAt(page, 65, 15, arrow)));
		PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(65, 15, arrow), null);
		Point at = FrameFixture.onEdt(fixture.bean().getClientArea()::getLocationOnScreen);
		Robot robot = new Robot();
		robot.mouseMove(at.x + (int) p.x, at.y + (int) p.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			robot.mouseMove(at.x + (int) p.x, at.y + (int) p.y - 8 * i);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		FrameFixture.await(() -> green(colourAt(page, 65, 15, 32)));
		assertEquals(List.of(), thrown);
	}

	/**
	 * Tower's manipulator, its yellow ball above Tower's top dragged with Ctrl to the right by half
	 * the width of the box round Tower's bounding sphere on the screen: Tower tumbles a quarter turn
	 * about its centre, the upper part of its left side no longer where it was.
	 */
	@Test
	void aCtrlDragOfTheManipulatorTumblesThePartByTheDraggedShareOfItsSize() throws Exception {
		VueModelBase page = openThreeParts();
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		clickRow((TreeTable) modelTree.getModelTree(), modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(1), false);
		FrameFixture.await(() -> fixture.bean().getController().get3DController().getSelector().get() != null);
		click(menu("Analysis"), "Manipulator");
		double r = Math.sqrt(5 * 5 + 5 * 5 + 12.5 * 12.5); // Tower's half diagonal
		FrameFixture.await(() -> yellow(colourAt(page, 65, 15, 25 + 0.1 * r)));
		assertTrue(green(colourAt(page, 70, 12.5, 20)));
		double left = page.worldToClient(new PAN_CtlPoint(65 + r, 15 - r, 12.5), null).x;
		double right = page.worldToClient(new PAN_CtlPoint(65 - r, 15 + r, 12.5), null).x;
		PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(65, 15, 25 + 0.1 * r), null);
		Point at = FrameFixture.onEdt(fixture.bean().getClientArea()::getLocationOnScreen);
		Robot robot = new Robot();
		robot.mouseMove(at.x + (int) p.x, at.y + (int) p.y);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 4; i++)
			robot.mouseMove(at.x + (int) (p.x + (right - left) / 8 * i), at.y + (int) p.y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		FrameFixture.await(() -> (colourAt(page, 70, 12.5, 20).getRGB() & 0xFFFFFF) == 0xC0C0C0);
		assertTrue(green(colourAt(page, 65, 15, 12.5)));
	}

	/**
	 * Analysis > Collision Detection, All To All, Compute: the server finds Lid in Base and Tower
	 * apart, and the results list Base and Lid alone. A double click on the row zooms to the pair;
	 * Close gives the view back as it was before the dialog.
	 */
	@Test
	void collisionDetectionAllToAllListsBaseAndLidAndCloseGivesTheViewBack() throws Exception {
		VueModelBase page = openThreeParts();
		fixture.server.serveCollisions(Map.of(1, new PAN_CtlRange(0, 0, 0, 40, 30, 5), 3, new PAN_CtlRange(60, 10, 0, 70, 20, 25),
				5, new PAN_CtlRange(30, 20, 0, 50, 40, 6)));
		PAN_CtlPoint base = page.worldToClient(new PAN_CtlPoint(20, 15, 5), null);

		click(menu("Analysis"), "Collision Detection");
		SMVueCollisionDetection dialog = FrameFixture.shown(SMVueCollisionDetection.class);
		FrameFixture.onEdt(() -> {
			button(dialog, "All To All").doClick();
			button(dialog, "Compute").doClick();
			return null;
		});
		JTable results = FrameFixture.find(dialog, JTable.class).get(0);
		FrameFixture.await(() -> results.getRowCount() > 0 && button(dialog, "Close").isEnabled());
		assertEquals(List.of("Base", "Lid"), FrameFixture.onEdt(() -> List.of(results.getValueAt(0, 0).toString(),
				results.getValueAt(0, 1).toString())));
		assertEquals(1, results.getRowCount());

		FrameFixture.onEdt(() -> { // a double click on the row
			Rectangle row = results.getCellRect(0, 0, false);
			for (int count = 1; count <= 2; count++)
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					results.dispatchEvent(new MouseEvent(results, id, System.currentTimeMillis(), 0, row.x + 5, row.y + 5, count, false,
							MouseEvent.BUTTON1));
			return null;
		});
		FrameFixture.await(() -> page.worldToClient(new PAN_CtlPoint(20, 15, 5), null).distanceFrom(base) > 20
				&& button(dialog, "Close").isEnabled());

		FrameFixture.click(dialog, 2); // Close
		assertFalse(dialog.isShowing());
		assertEquals(0, page.worldToClient(new PAN_CtlPoint(20, 15, 5), null).distanceFrom(base), 0.5);
		FrameFixture.await(() -> twoPartsDrawn(page));
	}

	/**
	 * Analysis > Collision Detection, Selection To Selection, moved off the view: the arrow of set 1
	 * and a click on Base in the model tree put Base in set 1, the arrow of set 2 and a click on Lid
	 * put Lid in set 2; Compute finds Base and Lid and the text says 1 was found; the row, clicked,
	 * names their minimum distance and first point. Reset, Clear of
	 * set 2 and a click on Tower (a click in the tree adds to the set): Compute finds no pair.
	 */
	@Test
	void collisionDetectionSelectionToSelectionTakesThePartsClickedInTheTree() throws Exception {
		openThreeParts();
		fixture.server.serveCollisions(Map.of(1, new PAN_CtlRange(0, 0, 0, 40, 30, 5), 3, new PAN_CtlRange(60, 10, 0, 70, 20, 25),
				5, new PAN_CtlRange(30, 20, 0, 50, 40, 6)));
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		TreeTable tree = (TreeTable) modelTree.getModelTree();
		CMutableTreeNode parts = modelTree.getRoot().getChildNodeAt(0);

		SMVueCollisionDetection dialog = selectionToSelection();
		List<JList> sets = FrameFixture.find(dialog, JList.class);
		JTable results = FrameFixture.find(dialog, JTable.class).get(0);
		JTextArea text = FrameFixture.find(dialog, JTextArea.class).get(0);
		intoSet(dialog, 0, false, tree, parts.getChildNodeAt(0), sets, "Base");
		intoSet(dialog, 1, false, tree, parts.getChildNodeAt(2), sets, "Lid");
		compute(dialog);
		FrameFixture.await(() -> results.getRowCount() > 0 && button(dialog, "Close").isEnabled());
		assertEquals(List.of("Base", "Lid"), FrameFixture.onEdt(() -> List.of(results.getValueAt(0, 0).toString(),
				results.getValueAt(0, 1).toString())));
		assertEquals(1, results.getRowCount());
		assertTrue(text.getText().startsWith("1 collision(s) found."), text.getText());
		clickFirstRow(results); // the row
		FrameFixture.await(() -> text.getText().startsWith("Minimum distance: 0\nPoint 1: ("));

		FrameFixture.onEdt(() -> {
			button(dialog, "Reset").doClick();
			return null;
		});
		intoSet(dialog, 1, true, tree, parts.getChildNodeAt(1), sets, "Tower");
		compute(dialog);
		FrameFixture.await(() -> text.getText().startsWith("No collisions were found."));
		assertEquals(0, results.getRowCount());
	}

	/**
	 * Analysis > Collision Detection, Selection To Selection: Base, clicked in the model tree, is
	 * listed in set 1; clicked there in the list, Delete takes it out of the set again.
	 */
	@Test
	void collisionDetectionDeleteOnAPartListedInASetTakesItOut() throws Exception {
		openThreeParts();
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		SMVueCollisionDetection dialog = selectionToSelection();
		List<JList> sets = FrameFixture.find(dialog, JList.class);
		intoSet(dialog, 0, false, (TreeTable) modelTree.getModelTree(), modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(0), sets, "Base");
		clickFirstRow(sets.get(0));
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_DELETE);
		robot.keyRelease(KeyEvent.VK_DELETE);
		FrameFixture.await(() -> sets.get(0).getModel().getSize() == 0);
	}

	/** Analysis > Collision Detection, moved off the view, and its Selection To Selection. */
	private SMVueCollisionDetection selectionToSelection() throws Exception {
		click(menu("Analysis"), "Collision Detection");
		SMVueCollisionDetection dialog = FrameFixture.shown(SMVueCollisionDetection.class);
		FrameFixture.onEdt(() -> {
			dialog.setLocation(820, 0);
			button(dialog, "Selection To Selection").doClick();
			return null;
		});
		return dialog;
	}

	/** Clicks near the left end of a table's or list's first row. */
	private static void clickFirstRow(Component rows) throws Exception {
		click(FrameFixture.onEdt(() -> {
			Rectangle row = rows instanceof JTable ? ((JTable) rows).getCellRect(0, 0, false) : ((JList) rows).getCellBounds(0, 0);
			Point at = rows.getLocationOnScreen();
			return new Point(at.x + row.x + 5, at.y + row.y + row.height / 2);
		}));
	}

	/**
	 * Clicks the arrow of the collision dialog's set (0 or 1), beside its Clear, or its Clear, then
	 * the part's name in the model tree, and waits until the set lists the part alone.
	 */
	private static void intoSet(SMVueCollisionDetection dialog, int set, boolean clear, TreeTable tree, CMutableTreeNode part,
			List<JList> sets, String name) throws Exception {
		FrameFixture.onEdt(() -> {
			AbstractButton clearButton = FrameFixture.find(dialog, AbstractButton.class).stream().filter(b -> "Clear".equals(b.getText()))
					.skip(set).findFirst().get();
			(clear ? clearButton : (AbstractButton) clearButton.getParent().getComponent(0)).doClick();
			return null;
		});
		clickName(tree, part);
		FrameFixture.await(() -> sets.get(set).getModel().getSize() == 1 && name.equals(sets.get(set).getModel().getElementAt(0)));
	}

	/** Clicks Compute of the collision dialog once it is enabled. */
	private static void compute(SMVueCollisionDetection dialog) throws Exception {
		FrameFixture.await(() -> button(dialog, "Compute").isEnabled());
		FrameFixture.onEdt(() -> {
			button(dialog, "Compute").doClick();
			return null;
		});
	}

	/** Opens, in the shown window, the red slab "Base", the green column "Tower" and the blue "Lid" on Base, all drawn. */
	private VueModelBase openThreeParts() throws Exception {
		serveThreeParts();
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page));
		return page;
	}

	/** The menu of the window's menu bar with the text. */
	private JMenu menu(String text) throws Exception {
		return FrameFixture.onEdt(() -> {
			JMenuBar bar = fixture.frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (text.equals(bar.getMenu(i).getText()))
					return bar.getMenu(i);
			throw new AssertionError("no menu " + text);
		});
	}

	/** The item of the menu with the text. */
	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents())
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		throw new AssertionError("no item " + text + " in " + menu.getText());
	}

	/** Clicks the item of the menu, which must be enabled. */
	private static void click(JMenu menu, String text) throws Exception {
		FrameFixture.onEdt(() -> {
			JMenuItem item = item(menu, text);
			assertTrue(menu.isEnabled() && item.isEnabled(), text + " is disabled");
			item.doClick();
			return null;
		});
	}

	/** The button of the dialog with the text. */
	private static AbstractButton button(Container dialog, String text) {
		return FrameFixture.find(dialog, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/**
	 * View > Transparency and View > Light of the 3D mode, clicked with the mouse in the menu bar,
	 * open their dialogs: the View menu fits on the screen, its zoom and views items in their Zoom
	 * and Views sub-menus, so its lower items are where the mouse clicks. Base, selected by a
	 * click, is seen through once 0.5 is typed in the transparency dialog; Tower stays green.
	 */
	@Test
	void viewTransparencyAndLightFromTheMenuBarOpenTheirDialogs() throws Exception {
		VueModelBase page = openTwoParts();
		FrameFixture.await(() -> twoPartsDrawn(page));
		SMActionBaseModelTree modelTree = (SMActionBaseModelTree) fixture.action("SMActionModelTree");
		FrameFixture.await(() -> modelTree.getRoot().getChildCount() > 0);
		CMutableTreeNode part = modelTree.getRoot().getChildNodeAt(0).getChildNodeAt(0);
		clickName((TreeTable) modelTree.getModelTree(), part);
		clickMenu("View", "Transparency");
		SMVueTransparencyDialog transparency = FrameFixture.shown(SMVueTransparencyDialog.class);
		FrameFixture.onEdt(() -> {
			JTextField value = FrameFixture.find(transparency, JTextField.class).get(0);
			value.setText("0.5");
			value.postActionEvent();
			return null;
		});
		FrameFixture.await(() -> {
			Color c = colourAt(page, 20, 15, 5); // the background through Base's red
			return c.getRed() > 150 && c.getGreen() > 20 && c.getGreen() < 150;
		});
		assertTrue(green(colourAt(page, 65, 15, 25)));
		clickMenu("View", "Light");
		FrameFixture.shown(SMVueLightDialog.class);
	}

	/** A model whose tree has a PMI node: View > Pmi Filtering, clicked with the mouse, opens its dialog. */
	@Test
	void pmiFilteringFromTheMenuBarOpensItsDialog() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(2).part(1, "Base", 0, 0, 0).body(2, 100, 40, 30, 5).pmi(3).end().deflated());
		fixture.show();
		open3D();
		clickMenu("View", "Pmi Filtering");
		SMVuePMIFilterDialog dialog = FrameFixture.shown(SMVuePMIFilterDialog.class);
		FrameFixture.click(dialog, 1);
	}

	/** Clicks with the mouse the end of the node's name on its row of the tree table. */
	private static void clickName(TreeTable table, CMutableTreeNode node) throws Exception {
		click(FrameFixture.onEdt(() -> {
			int row = table.getRowForNode(node);
			Rectangle name = ((JTree) table.getCellRenderer(row, 0)).getRowBounds(row);
			Rectangle rowCell = table.getCellRect(row, 0, false);
			Point screen = table.getLocationOnScreen();
			return new Point(screen.x + rowCell.x + name.x + name.width - 8, screen.y + rowCell.y + rowCell.height / 2);
		}));
	}

	/** Clicks with the mouse the item of the menu of the menu bar. */
	private void clickMenu(String menu, String item) throws Exception {
		JMenu opened = FrameFixture.onEdt(() -> {
			JMenuBar bar = fixture.frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (menu.equals(bar.getMenu(i).getText()))
					return bar.getMenu(i);
			return null;
		});
		click(FrameFixture.onEdt(() -> centre(opened)));
		FrameFixture.await(opened::isPopupMenuVisible);
		click(FrameFixture.onEdt(() -> {
			for (Component c : opened.getMenuComponents())
				if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
					return centre(c);
			throw new AssertionError(item);
		}));
	}

	private static Point centre(Component c) {
		Point at = c.getLocationOnScreen();
		return new Point(at.x + c.getWidth() / 2, at.y + c.getHeight() / 2);
	}

	private static void click(Point at) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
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
		fixture.server.answers.put("sessionDownloadServerFile", a -> FrameFixture.slowly(1000, sky.toByteArray()));
		Function<Object[], Object> meshes = fixture.server.answers.get("fileGet3DModelData");
		fixture.server.answers.put("fileGet3DModelData", a -> FrameFixture.slowly(((ModelDataRequest[]) a[1])[0].getNativeGroupID() == 100 ? 300 : 0, meshes.apply(a)));
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page));
	}

	/**
	 * The server fails the view's first request for meshes, as when the connection drops once: the
	 * parts are drawn all the same, from the request sent again.
	 */
	@Test
	void partsWhoseFirstMeshRequestFailsAreDrawnAllTheSame() throws Exception {
		serveTwoParts();
		Function<Object[], Object> meshes = fixture.server.answers.get("fileGet3DModelData");
		AtomicBoolean failed = new AtomicBoolean();
		fixture.server.answers.put("fileGet3DModelData", a -> {
			if (!failed.getAndSet(true))
				throw new IllegalStateException("connection lost");
			return meshes.apply(a);
		});
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page));
	}

	/** A background image of the user's 3D options, filling the view, is seen round the parts. */
	@Test
	void theBackgroundImageOfTheOptionsFillsTheView() throws Exception {
		serveTwoParts();
		fixture.frame.getProfile().addString("Options", "BkImages", "$sky.png,CENTER,FILL");
		BufferedImage yellow = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		yellow.setRGB(0, 0, 2, 2, new int[] { 0xFFFFC0, 0xFFFFC0, 0xFFFFC0, 0xFFFFC0 }, 0, 2);
		ByteArrayOutputStream sky = new ByteArrayOutputStream();
		ImageIO.write(yellow, "png", sky);
		fixture.server.answers.put("sessionDownloadServerFile", a -> sky.toByteArray());
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page) && (colourAt(10, 10).getRGB() & 0xFFFFFF) == 0xFFFFC0);
	}

	/**
	 * View > Views > Views Default, which resets the layers and so loads the page's model anew, shows the
	 * three parts where the default camera showed them when opened, each in its colour, their
	 * meshes asked for again; Views Top after it moves them, drawn in their colours. Twice: the
	 * second time the page replaced is itself one loaded anew.
	 */
	@Test
	void viewsDefaultShowsThePartsAtTheDefaultCameraAndViewsTopMovesThem() throws Exception {
		serveThreeParts();
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> threePartsDrawn(page));
		PAN_CtlPoint lid = page.worldToClient(LID, null);
		for (int time = 0; time < 2; time++) {
			VueModelBase shown = (VueModelBase) fixture.bean().getController().get3DController().getVueEntity();
			long meshes = meshRequests();
			choose("View", "Views", "Views Default");
			FrameFixture.await(() -> meshRequests() > meshes
					&& shows(m -> m != shown && m.worldToClient(LID, null).distanceFrom(lid) < 1 && threePartsDrawn(m)));
			choose("View", "Views", "Views Top");
			FrameFixture.await(() -> shows(m -> m.worldToClient(LID, null).distanceFrom(lid) > 20 && threePartsDrawn(m)));
		}
	}

	/**
	 * File > Mockup, Add, gear.stp named in the file dialog, OK: the gear is drawn beside the three
	 * parts and listed in the model tree. File > Mockup again, gear.stp selected, Remove, OK: the
	 * gear is gone, the three parts stay drawn and the tree names them on their page. Twice: the
	 * second time on the page the removal loaded anew. Nothing throws on the way. Mockups are a
	 * feature of the licence; the server serves the gear's tree while it is added.
	 */
	@Test
	void aMockupAddedAndRemovedLeavesTheModelDrawnAndNamed() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { "----------_".getBytes("ISO-8859-1"), new byte[0] });
		List<Throwable> thrown = catchThrown();
		try {
			serveThreeParts();
			fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
			fixture.show();
			VueModelBase page = open3D();
			FrameFixture.await(() -> threePartsDrawn(page));
			Function<Object[], Object> tree = fixture.server.answers.get("fileGet3DTree");
			byte[] gear = Stream.tree(1).part(1, "Gear", 0x00FFFF, 60, 40, 0).body(2, 103, 10, 10, 10).end().deflated();
			for (int time = 0; time < 2; time++) {
				fixture.server.answers.put("fileGet3DTree", a -> gear);
				addMockup("gear.stp");
				FrameFixture.await(() -> shows(m -> yellow(colourAt(m, 65, 45, 10))) && treeRows().contains("Gear"));
				fixture.server.answers.put("fileGet3DTree", tree);

				long meshes = meshRequests();
				removeMockup();
				FrameFixture.await(() -> meshRequests() > meshes && shows(m -> threePartsDrawn(m) && !yellow(colourAt(m, 65, 45, 10)))
						&& treeRows().containsAll(List.of("Page 1", "Base", "Tower", "Lid")) && !treeRows().contains("Gear"));
			}
			FrameFixture.onEdt(() -> null);
		} finally {
			FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		}
		assertEquals(List.of(), thrown);
	}

	/**
	 * second.stp opened by File > Open, then parts.stp; File > Mockup, Add, second.stp named in the
	 * file dialog, OK, then File > Mockup, second.stp selected, Remove, OK. File > Open of second.stp
	 * again shows its own parts, Plate yellow and Post blue, drawn and named in the model tree.
	 */
	@Test
	void aDocumentOnceAddedAsAMockupOpensAgainAsItself() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { "----------_".getBytes("ISO-8859-1"), new byte[0] });
		try {
			serveThreeParts();
			fixture.server.treeOf.put("second.stp", Stream.tree(2).part(1, "Plate", 0x00FFFF, 0, 0, 0).body(2, 100, 40, 30, 5)
					.part(3, "Post", 0xFF0000, 60, 10, 0).body(4, 101, 10, 10, 25).end().deflated());
			Predicate<VueModelBase> second = m -> yellow(colourAt(m, 20, 15, 5)) && blue(colourAt(m, 65, 15, 25));
			fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
			fixture.show();
			fixture.fileOpen("second.stp");
			FrameFixture.await(() -> "second.stp".equals(fixture.bean().getFile()) && shows(second));
			fixture.fileOpen("parts.stp");
			FrameFixture.await(() -> "parts.stp".equals(fixture.bean().getFile()) && shows(this::threePartsDrawn));

			addMockup("second.stp");
			FrameFixture.await(() -> treeRows().contains("Plate"));
			removeMockup();
			FrameFixture.await(() -> shows(this::threePartsDrawn) && treeRows().contains("Lid") && !treeRows().contains("Plate"));

			fixture.fileOpen("second.stp");
			FrameFixture.await(() -> "second.stp".equals(fixture.bean().getFile()) && shows(second)
					&& treeRows().containsAll(List.of("Plate", "Post")));
		} finally {
			FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		}
	}

	/** File > Mockup, Add, the file named in the file dialog, OK. */
	private void addMockup(String file) throws Exception {
		choose("File", "Mockup");
		FileImportDialog mockups = FrameFixture.shown(FileImportDialog.class);
		SwingUtilities.invokeLater(() -> FrameFixture.find(mockups, JButton.class).stream()
				.filter(b -> "Add".equals(b.getText())).findFirst().get().doClick());
		FrameFixture.nameInFileDialog(file);
		FrameFixture.click(mockups, 0);
	}

	/** File > Mockup, the first mockup selected, Remove, OK. */
	private void removeMockup() throws Exception {
		choose("File", "Mockup");
		FileImportDialog mockups = FrameFixture.shown(FileImportDialog.class);
		FrameFixture.onEdt(() -> {
			FrameFixture.find(mockups, JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		FrameFixture.click(mockups, 2); // Remove
		FrameFixture.click(mockups, 0);
	}

	/** Lid's top, in the middle. */
	private static final PAN_CtlPoint LID = new PAN_CtlPoint(40, 30, 6);

	/** A window whose server has Base and Tower, a blue block "Lid" on Base, and a mockup's mesh 103. */
	private void serveThreeParts() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(3).part(1, "Base", 0, 0, 0).body(2, 100, 40, 30, 5)
				.part(3, "Tower", 0x00FF00, 60, 10, 0).body(4, 101, 10, 10, 25)
				.part(5, "Lid", 0xFF0000, 30, 20, 0).body(6, 102, 20, 20, 6).end().deflated());
		fixture.server.serveMeshes(Map.of(100, new Stream().box(0, 0, 0, 40, 30, 5), 101, new Stream().box(0, 0, 0, 10, 10, 25),
				102, new Stream().box(0, 0, 0, 20, 20, 6), 103, new Stream().box(0, 0, 0, 10, 10, 10)));
	}

	/** Whether the condition holds of the model the 3D view shows now; false while its page is loaded anew. */
	private boolean shows(Predicate<VueModelBase> condition) {
		try {
			return condition.test((VueModelBase) fixture.bean().getController().get3DController().getVueEntity());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Whether the window shows Base red, Tower green and Lid blue in the middles of their tops. */
	private boolean threePartsDrawn(VueModelBase page) {
		return twoPartsDrawn(page) && blue(colourAt(page, LID.x, LID.y, LID.z));
	}

	/** The number of times the view asked the server for meshes. */
	private long meshRequests() {
		synchronized (fixture.server.calls) {
			return fixture.server.calls.stream().filter(c -> c.startsWith("fileGet3DModelData")).count();
		}
	}

	/**
	 * Clicks the item of the menu bar's menu, through the sub-menus named before it, not waiting
	 * for a modal dialog it opens.
	 */
	private void choose(String menu, String... path) {
		SwingUtilities.invokeLater(() -> {
			JMenuBar bar = fixture.frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++)
				if (menu.equals(bar.getMenu(i).getText())) {
					JMenuItem item = bar.getMenu(i);
					for (String text : path)
						item = item((JMenu) item, text);
					item.doClick();
				}
		});
	}

	/** Whether the model tree's pane is showing in the window. */
	private boolean treeShowing() {
		try {
			return FrameFixture.onEdt(() -> {
				Component tree = (Component) ((SMActionBaseModelTree) fixture.action("SMActionModelTree")).getModelTree();
				return tree != null && tree.isShowing();
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the model tree's rows, as its tree column draws them. */
	private List<String> treeRows() {
		try {
			return FrameFixture.onEdt(() -> {
				TreeTable table = (TreeTable) ((SMActionBaseModelTree) fixture.action("SMActionModelTree")).getModelTree();
				JTree tree = (JTree) table.getCellRenderer(0, 0);
				List<String> rows = new ArrayList<>();
				for (int row = 0; row < tree.getRowCount(); row++)
					for (JLabel label : FrameFixture.find((Container) tree.getCellRenderer().getTreeCellRendererComponent(tree,
							tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false), JLabel.class))
						if (!label.getText().isEmpty())
							rows.add(label.getText());
				return rows;
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The first model the window opens gets its views, also when the 3D mode's tool bars come
	 * after the page's file events, as they do while OpenGL loads for the first time: View > Views > Views
	 * Top shows the parts from above, Tower below Base in the same column (x down the screen) and
	 * the ground between them empty; the Views tab, clicked, lists the standard views.
	 */
	@Test
	void theFirstModelOpenedHasItsViews() throws Exception {
		serveTwoParts();
		fixture.show();
		VueModelBase page = open3D();
		FrameFixture.await(() -> twoPartsDrawn(page));

		choose("View", "Views", "Views Top");
		FrameFixture.await(() -> {
			PAN_CtlPoint base = page.worldToClient(new PAN_CtlPoint(20, 15, 5), null);
			PAN_CtlPoint tower = page.worldToClient(new PAN_CtlPoint(65, 15, 25), null);
			return Math.abs(tower.x - base.x) < 3 && tower.y > base.y + 20 && twoPartsDrawn(page)
					&& (colourAt(page, 50, 15, 0).getRGB() & 0xFFFFFF) == 0xC0C0C0;
		});

		JTabbedPane tabs = FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame.getContentPane(), JTabbedPane.class).get(0));
		int views = FrameFixture.onEdt(() -> tabs.indexOfTab("Views"));
		Point tab = FrameFixture.onEdt(() -> {
			Rectangle r = tabs.getBoundsAt(views);
			Point screen = tabs.getLocationOnScreen();
			return new Point(screen.x + r.x + r.width / 2, screen.y + r.y + r.height / 2);
		});
		Robot robot = new Robot();
		robot.mouseMove(tab.x, tab.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		JTable table = FrameFixture.onEdt(() -> FrameFixture.find((Container) tabs.getComponentAt(views), JTable.class).get(0));
		List<String> standard = List.of("Views Isometric", "Views Top", "Views Bottom", "Views Front", "Views Back", "Views Left", "Views Right");
		FrameFixture.await(() -> {
			try {
				return FrameFixture.onEdt(() -> {
					List<String> rows = new ArrayList<>();
					for (int r = 0; r < table.getRowCount(); r++) {
						Object[] row = (Object[]) table.getValueAt(r, 0); // its icon and its name
						rows.add(String.valueOf(row[row.length - 1]));
					}
					return table.isShowing() && rows.containsAll(standard);
				});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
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
		List<String> errors = ServerModel.collectErrors();
		VueEntity[] shown = new VueEntity[1];
		assertTimeoutPreemptively(Duration.ofMinutes(4), () -> {
			for (String open : "a.stp,b.stp,recent b.stp,recent a.stp,recent a.stp,b.stp,recent a.stp,".repeat(3).split(",")) {
				String name = open.substring(open.indexOf(' ') + 1);
				boolean a = name.equals("a.stp");
				fixture.server.serve3D(Stream.tree(2).part(1, "Base", a ? 0x0000FF : 0x00FF00, 0, 0, 0).body(2, 100, 40, 30, 5)
						.part(3, "Tower", a ? 0x00FF00 : 0x0000FF, 60, 10, 0).body(4, 101, 10, 10, 25).end().deflated());
				if (open.startsWith("recent")) {
					JMenu file = menu("File");
					click(file);
					click(FrameFixture.onEdt(() -> FrameFixture.find(file.getPopupMenu(), JMenuItem.class).stream()
							.filter(i -> name.equals(i.getText())).findFirst().get()));
				} else {
					fixture.fileOpen(name);
				}
				FrameFixture.await(() -> name.equals(fixture.bean().getFile()) && fixture.action("SMActionModelTree") != null
						&& fixture.bean().getController().get3DController().getVueEntity() != shown[0]);
				VueModelBase page = (VueModelBase) (shown[0] = fixture.bean().getController().get3DController().getVueEntity());
				FrameFixture.await(() -> red(colourAt(page, a ? 20 : 65, 15, a ? 5 : 25)) && green(colourAt(page, a ? 65 : 20, 15, a ? 25 : 5)));
				for (String text : List.of("Edit", "View", "Analysis")) {
					JMenu menu = menu(text);
					click(menu);
					FrameFixture.await(menu::isPopupMenuVisible);
					click(menu);
				}
			}
		});
		Messages.setErrLogger(new PrintWriterLogger(System.err));
		assertFalse(errors.stream().anyMatch(e -> e.contains("Error while displaying")), errors.toString());
	}

	/** Clicks the middle of the component with the mouse. */
	private static void click(Component c) throws Exception {
		click(FrameFixture.onEdt(() -> centre(c)));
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

	/** The colour the 3D view shows around the point of the model. */
	private Color colourAt(VueModelBase page, double x, double y, double z) {
		PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(x, y, z), null);
		return colourAt(p.x, p.y);
	}

	/** The colour on the screen around the point of the 3D view; black while the view is not shown. */
	private Color colourAt(double x, double y) {
		try {
			Component view = fixture.bean().getClientArea();
			Point at = FrameFixture.onEdt(() -> view.isShowing() ? view.getLocationOnScreen() : null);
			return at == null ? Color.BLACK : FrameFixture.colourAround(at.x + (int) x, at.y + (int) y);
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

	private static boolean blue(Color c) {
		return c.getBlue() > 150 && c.getRed() < 80;
	}

	private static boolean yellow(Color c) {
		return c.getRed() > 150 && c.getGreen() > 150 && c.getBlue() < 80;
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
			FrameFixture.nameInFileDialog("bar.png");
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
		PAN_CtlPoint p = new PAN_CtlPoint(x, y, 0);
		bean.worldToClient(p);
		return shot(view).getRGB((int) p.x, (int) p.y) & 0xFFFFFF;
	}

	/** What the view paints. */
	private static BufferedImage shot(Component view) {
		try {
			BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			FrameFixture.onEdt(() -> {
				Graphics g = shot.getGraphics();
				view.paint(g);
				g.dispose();
				return null;
			});
			return shot;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
