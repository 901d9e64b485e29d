package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DPath;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.vueaction.dialogs.AngleMeasureDialog;
import com.melsanor.vueaction.dialogs.MeasureArcMode;
import com.melsanor.vueaction.dialogs.MeasureDialog2;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;
import com.melsanor.vueaction.dialogs.SnapHighlighter;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Distance of the Analysis menu opens the measuring dialog on its distance tab, which shows
 * the distance between the points the measuring tool picked, with its x and y parts, in inches
 * (the page has 100 dots per inch). The points are handed over as the tool does: the tool's snap
 * lookup needs the 2D model of a metafile page, which a page served as images has not; a drawing
 * sent as a metafile has one, and the tool snaps to its line unless its snap modes are off. A
 * page served as a picture is measured at the points clicked.
 */
class AnalysisMeasureTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theDistanceTabShowsTheDistanceBetweenTwoPoints() throws Exception {
		fixture = new FrameFixture();
		fixture.open("page.png");

		fixture.invoke("VueActionAnalysisMeasure", "Distance");
		MeasureDialog2 dialog = FrameFixture.shown(MeasureDialog2.class);
		assertTrue(dialog.getSelectedTab() instanceof MeasureArcMode);
		List<String> shown = FrameFixture.onEdt(() -> {
			dialog.setItems(new Vector<>(List.of(new PAN_CtlPoint(100, 100, 0), new PAN_CtlPoint(400, 500, 0))));
			return texts(dialog, new ArrayList<>());
		});

		// distance, delta x, delta y
		assertEquals(List.of("5", "3", "4"), shown.subList(0, 3));
	}

	/** On a drawing sent as a metafile (no ECAD board) the measuring tool snaps to its line, in an entity or not. */
	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void theMeasuringToolSnapsToALineOfADrawing(boolean inEntity) throws Exception {
		fixture = new FrameFixture();
		fixture.server.band = CmfBandStreamTest.lineBand(inEntity);
		VueBean bean = fixture.open("drawing.dwg");
		FrameFixture.await(bean::isPageLoaded); // the drawing shown, as the user sees it before measuring
		fixture.invoke("VueActionAnalysisMeasure", "Distance");
		PolygonSketchTool tool = FrameFixture.shown(MeasureDialog2.class).getResultListener();
		PAN_CtlPoint near = new PAN_CtlPoint(50, 11, 0);
		bean.worldToClient(near);
		Pan2DHitInfo[] hit = new Pan2DHitInfo[1];
		FrameFixture.await(() -> (hit[0] = tool.hitHandle(new Point((int) near.x, (int) near.y))) != null);
		assertEquals(new PAN_CtlPoint(50, 10), hit[0].getHitPoint());
	}

	/**
	 * Two clicks of the mouse on the ends of a drawing's line, in a window on the screen with the
	 * dialog moved off the page, measure the distance between them. Each click comes as the mouse
	 * comes to rest, before the snap lookup that follows a move has run.
	 */
	@Test
	void twoClicksMeasureADistance() throws Exception {
		fixture = new FrameFixture();
		fixture.server.band = CmfBandStreamTest.lineBand(false);
		MeasureDialog2 dialog = measure("drawing.dwg", "Distance");
		Robot robot = new Robot();
		click(robot, fixture.bean(), 10, 10);
		click(robot, fixture.bean(), 90, 10);
		// distance, delta x, delta y in inches
		FrameFixture.await(() -> texts(dialog, new ArrayList<>()).subList(0, 3).equals(List.of("0.8", "0.8", "0")));
	}

	/** With every snap mode of a drawing off (All Off), two clicks beside its line measure between the points clicked. */
	@Test
	void twoClicksWithSnappingOffMeasureBetweenFreePoints() throws Exception {
		fixture = new FrameFixture();
		fixture.server.band = CmfBandStreamTest.lineBand(false);
		MeasureDialog2 dialog = measure("drawing.dwg", "Distance");
		FrameFixture.onEdt(() -> {
			for (AbstractButton b : FrameFixture.find((Container) dialog.getSelectedTab().getRootPanel(), AbstractButton.class))
				if ("All Off".equals(b.getText()))
					b.doClick();
			return null;
		});
		Robot robot = new Robot();
		click(robot, fixture.bean(), 50, 50);
		click(robot, fixture.bean(), 200, 250);
		FrameFixture.await(() -> texts(dialog, new ArrayList<>()).subList(0, 3).equals(List.of("2.5", "1.5", "2")));
	}

	/** On a page served as a picture two clicks measure between the points clicked. */
	@Test
	void twoClicksMeasureADistanceOnAPicture() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		MeasureDialog2 dialog = measure("picture.png", "Distance");
		Robot robot = new Robot();
		click(robot, fixture.bean(), 50, 50);
		click(robot, fixture.bean(), 200, 250);
		FrameFixture.await(() -> texts(dialog, new ArrayList<>()).subList(0, 3).equals(List.of("2.5", "1.5", "2")));
	}

	/** Angle of the Analysis menu opens the measuring dialog on its angle tab. */
	@Test
	void theAngleOfTheMenuOpensTheAngleTab() throws Exception {
		fixture = new FrameFixture();
		fixture.open("page.png");
		fixture.invoke("VueActionAnalysisMeasure", "Angle");
		assertTrue(FrameFixture.shown(MeasureDialog2.class).getSelectedTab() instanceof AngleMeasureDialog);
	}

	/** Three clicks on a picture measure the angle at the second point, in degrees, the unit shown. */
	@Test
	void threeClicksMeasureAnAngle() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		MeasureDialog2 dialog = measure("picture.png", "Angle");
		Robot robot = new Robot();
		click(robot, fixture.bean(), 100, 200);
		click(robot, fixture.bean(), 100, 100);
		click(robot, fixture.bean(), 250, 100);
		Container tab = (Container) dialog.getSelectedTab().getRootPanel();
		FrameFixture.await(() -> texts(tab, new ArrayList<>()).equals(List.of("90")));
		assertEquals("deg", FrameFixture.onEdt(() -> FrameFixture.find(tab, JComboBox.class).get(0).getSelectedItem()));
	}

	/** On a board the snap buttons of the measuring dialog tell by their tool tips what they snap to. */
	@Test
	void theSnapButtonsOfABoardHaveTheirToolTips() throws Exception {
		fixture = new FrameFixture();
		fixture.server.hints = 0x100000;
		MeasureDialog2 dialog = measure("board.pcb", "Distance");
		List<String> tips = FrameFixture.onEdt(() -> {
			List<String> out = new ArrayList<>();
			for (AbstractButton b : FrameFixture.find((Container) dialog.getSelectedTab().getRootPanel(), AbstractButton.class))
				if (b.getToolTipText() != null)
					out.add(b.getToolTipText());
			return out;
		});
		assertEquals(List.of("Snap to end points", "Snap to midpoints", "Snap to center points", "Snap to pins",
				"Snap to vias", "Snap to component origins", "Snap to any point"), tips);
	}

	/** Four clicks on the corners of a square and a double click, on a picture, measure its area and perimeter. */
	@Test
	void clicksAroundASquareMeasureItsArea() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		MeasureDialog2 dialog = measure("picture.png", "Area");
		Robot robot = new Robot();
		click(robot, fixture.bean(), 100, 100);
		click(robot, fixture.bean(), 200, 100);
		click(robot, fixture.bean(), 200, 200);
		click(robot, fixture.bean(), 100, 200, 2);
		// square inches, inches
		FrameFixture.await(() -> texts((Container) dialog.getSelectedTab().getRootPanel(), new ArrayList<>()).subList(0, 2).equals(List.of("1", "4")));
	}

	/** A perimeter unit picked on the Area tab leaves the length unit of the Distance tab as it was. */
	@Test
	void thePerimeterUnitLeavesTheLengthUnitAsItWas() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		MeasureDialog2 dialog = measure("picture.png", "Area");
		Object shown = FrameFixture.onEdt(() -> {
			FrameFixture.find((Container) dialog.getSelectedTab().getRootPanel(), JComboBox.class).get(1).setSelectedItem("mm");
			JTabbedPane tabs = FrameFixture.find(dialog, JTabbedPane.class).get(0);
			tabs.setSelectedIndex(tabs.indexOfTab("Distance"));
			return FrameFixture.find((Container) dialog.getSelectedTab().getRootPanel(), JComboBox.class).get(0).getSelectedItem();
		});
		assertEquals("in", shown);
	}

	/**
	 * Opens the document in a window on the screen and the measuring dialog on the tab of the
	 * sub-action, moved off the page.
	 */
	private MeasureDialog2 measure(String document, String subAction) throws Exception {
		fixture.show();
		fixture.open(document);
		fixture.invoke("VueActionAnalysisMeasure", subAction);
		MeasureDialog2 dialog = FrameFixture.shown(MeasureDialog2.class);
		FrameFixture.onEdt(() -> {
			dialog.setLocation(820, 0);
			return null;
		});
		return dialog;
	}

	/** Moves the mouse onto a page point and clicks there with the left button. */
	static void click(Robot robot, VueBean bean, double x, double y) throws Exception {
		click(robot, bean, x, y, 1);
	}

	/** Moves the mouse onto a page point and clicks there the given number of times in a row. */
	private static void click(Robot robot, VueBean bean, double x, double y, int times) throws Exception {
		robot.waitForIdle();
		Point at = FrameFixture.onEdt(() -> {
			PAN_CtlPoint p = new PAN_CtlPoint(x, y, 0);
			bean.worldToClient(p);
			Point screen = bean.getClientArea().getLocationOnScreen();
			return new Point(screen.x + (int) Math.round(p.x), screen.y + (int) Math.round(p.y));
		});
		robot.mouseMove(at.x, at.y);
		for (int i = 0; i < times; i++) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		robot.waitForIdle();
	}

	/** The tool highlights a snapped path (area and perimeter in path mode) along its shape. */
	@Test
	void aSnappedPathIsHighlightedAlongItsShape() throws Exception {
		fixture = new FrameFixture();
		VueBean bean = fixture.open("page.png");
		CGeneralPath shape = Graphics2DFactory.createGeneralPath(CGeneralPath.WIND_NON_ZERO);
		shape.moveTo(100, 150);
		shape.lineTo(300, 150);
		SnapHighlighter highlighter = new SnapHighlighter(bean);
		highlighter.highlightGeometry(new Pan2DPath(shape));
		BufferedImage shot = new BufferedImage(bean.getClientArea().getWidth(), bean.getClientArea().getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = shot.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, shot.getWidth(), shot.getHeight());
		highlighter.paint(Graphics2DFactory.createGraphics2D(g));
		PAN_CtlPoint on = new PAN_CtlPoint(200, 150, 0);
		bean.worldToClient(on);
		assertNotEquals(0xFFFFFF, shot.getRGB((int) Math.round(on.x), (int) Math.round(on.y)) & 0xFFFFFF);
	}

	/** Measure of the 3D Analysis menu opens its dialog; the minimum distance page's snap menus have their look. */
	@Test
	void the3DMeasureDialogsSnapMenusHaveTheirLook() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		fixture.open("model.stp");
		FrameFixture.await(() -> fixture.action("SMActionMeasure") != null);
		fixture.invoke("SMActionMeasure", "MinDistance");
		MeasureDialog dialog = FrameFixture.shown(MeasureDialog.class);
		List<JToolBar> menus = FrameFixture.onEdt(() -> buttonMenus(dialog, new ArrayList<>()));
		assertEquals(2, menus.size()); // edge and arc snapping
		for (JToolBar menu : menus)
			assertNotNull(menu.getUI(), menu.getName());
	}

	/**
	 * Distance with only "Snap to vertices" on: a click by each of two corners of Base's top
	 * snaps to the corner, the second as the first; the document's unit is the server's pixel,
	 * 200 to the inch, so the 40 units between them read 0.2 in.
	 */
	@Test
	void twoClicksByCornersMeasureTheirDistanceSnappedToVertices() throws Exception {
		VueModelBase page = measure3D("Distance");
		Container tab = (Container) FrameFixture.shown(MeasureDialog.class).getSelectedPage().getPanel();
		FrameFixture.onEdt(() -> {
			for (AbstractButton b : FrameFixture.find(tab, AbstractButton.class))
				if ("Snap to edges".equals(b.getToolTipText()) || "Snap to points on faces".equals(b.getToolTipText()))
					b.doClick();
			return null;
		});
		Robot robot = new Robot();
		click(robot, page, 0.5, 0.5, 5);
		click(robot, page, 39.5, 0.5, 5);
		// from, to, distance, dx, dy, dz
		FrameFixture.await(() -> texts(tab, new ArrayList<>()).subList(0, 6)
				.equals(List.of("( 0, 0, 0.025 )", "( 0.2, 0, 0.025 )", "0.2", "0.2", "0", "0")));
	}

	/**
	 * Angle with its snap buttons as the dialog opens: a click on Tower's top and one on its side
	 * read 90 deg. Each face is taken once its mass properties were asked for, which the page
	 * awaits up to ten seconds.
	 */
	@Test
	void twoClicksOnPerpendicularFacesMeasureARightAngle() throws Exception {
		VueModelBase page = measure3D("Angle");
		Container tab = (Container) FrameFixture.shown(MeasureDialog.class).getSelectedPage().getPanel();
		Robot robot = new Robot();
		click(robot, page, 65, 15, 25);
		click(robot, page, 70, 15, 12.5);
		FrameFixture.await(() -> texts(tab, new ArrayList<>()).equals(List.of("90")), 40);
	}

	/**
	 * Minimum Distance, set 1 by a click on Base, set 2 by a click on Tower after its arrow, then
	 * Compute: 20 units (0.1 in) three times in a row, the arrow of set 1 starting each anew; Lid
	 * and Tower 10 units (0.05 in).
	 */
	@Test
	void theMinimumDistanceBetweenTwoPartsIsComputedEachTime() throws Exception {
		VueModelBase page = measure3D("MinDistance");
		Container tab = (Container) FrameFixture.shown(MeasureDialog.class).getSelectedPage().getPanel();
		List<AbstractButton> buttons = FrameFixture.onEdt(() -> FrameFixture.find(tab, AbstractButton.class));
		AbstractButton compute = buttons.stream().filter(b -> "Compute".equals(b.getText())).findFirst().get();
		// the arrows of set 1 and set 2
		List<AbstractButton> arrows = buttons.stream().filter(b -> "".equals(b.getText()) && b.getToolTipText() == null
				&& b.getClass().getSimpleName().equals("VerticalTextButton")).collect(Collectors.toList());
		Robot robot = new Robot();
		for (double[] first : new double[][] { { 20, 15, 5 }, { 20, 15, 5 }, { 20, 15, 5 }, { 45, 35, 6 } }) {
			FrameFixture.onEdt(() -> {
				arrows.get(0).doClick();
				return null;
			});
			assertEquals("", texts(tab, new ArrayList<>()).get(0));
			click(robot, page, first[0], first[1], first[2]);
			FrameFixture.onEdt(() -> {
				arrows.get(1).doClick();
				return null;
			});
			click(robot, page, 65, 15, 25);
			FrameFixture.await(compute::isEnabled);
			SwingUtilities.invokeLater(compute::doClick); // a failure shows a modal message
			FrameFixture.await(() -> texts(tab, new ArrayList<>()).get(0).equals(first[0] == 20 ? "0.1" : "0.05"));
		}
	}

	/**
	 * Minimum Distance, set 1 by a click on Base: set 1 lists Base's body; its row clicked there,
	 * Delete takes it out of the set again.
	 */
	@Test
	void deleteOnAPartListedInASetTakesItOut() throws Exception {
		VueModelBase page = measure3D("MinDistance");
		Container tab = (Container) FrameFixture.shown(MeasureDialog.class).getSelectedPage().getPanel();
		JList<?> set1 = FrameFixture.onEdt(() -> FrameFixture.find(tab, JList.class).get(0));
		Robot robot = new Robot();
		click(robot, page, 20, 15, 5);
		FrameFixture.await(() -> set1.getModel().getSize() == 1 && "Body 0".equals(String.valueOf(set1.getModel().getElementAt(0))));
		Point row = FrameFixture.onEdt(() -> {
			Rectangle r = set1.getCellBounds(0, 0);
			Point at = set1.getLocationOnScreen();
			return new Point(at.x + r.x + 5, at.y + r.y + r.height / 2);
		});
		robot.mouseMove(row.x, row.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		robot.keyPress(KeyEvent.VK_DELETE);
		robot.keyRelease(KeyEvent.VK_DELETE);
		FrameFixture.await(() -> set1.getModel().getSize() == 0);
	}

	/**
	 * Opens, in the window on the screen, a red slab "Base" 40 by 30 by 5 at the origin, a green
	 * column "Tower" 10 by 10 by 25 at (60,10,0) and a blue "Lid" 20 by 20 by 6 at (30,20,0),
	 * waits until they are drawn, and opens the 3D measuring dialog on the page of the
	 * sub-action, moved off the view.
	 */
	private VueModelBase measure3D(String subAction) throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(3).part(1, "Base", 0, 0, 0).body(2, 100, 40, 30, 5)
				.part(3, "Tower", 0x00FF00, 60, 10, 0).body(4, 101, 10, 10, 25)
				.part(5, "Lid", 0xFF0000, 30, 20, 0).body(6, 102, 20, 20, 6).end().deflated());
		fixture.server.serveMeshes(Map.of(100, new Stream().box(0, 0, 0, 40, 30, 5), 101,
				new Stream().box(0, 0, 0, 10, 10, 25), 102, new Stream().box(0, 0, 0, 20, 20, 6)));
		fixture.show();
		VueModelBase page = (VueModelBase) fixture.open("model.stp").getController().get3DController().getVueEntity();
		FrameFixture.await(() -> colour(page, 20, 15, 5).getRed() > 150 && colour(page, 65, 15, 25).getGreen() > 150
				&& colour(page, 45, 35, 6).getBlue() > 150);
		FrameFixture.await(() -> fixture.action("SMActionMeasure") != null);
		fixture.invoke("SMActionMeasure", subAction);
		MeasureDialog dialog = FrameFixture.shown(MeasureDialog.class);
		FrameFixture.onEdt(() -> {
			dialog.setLocation(820, 0);
			return null;
		});
		return page;
	}

	/** The colour the 3D view shows around the point of the model. */
	private Color colour(VueModelBase page, double x, double y, double z) {
		try {
			Point at = screen(page, x, y, z);
			return FrameFixture.colourAround(at.x, at.y);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Where on the screen the 3D view shows the point of the model. */
	private Point screen(VueModelBase page, double x, double y, double z) throws Exception {
		PAN_CtlPoint p = page.worldToClient(new PAN_CtlPoint(x, y, z), null);
		Point at = FrameFixture.onEdt(fixture.bean().getClientArea()::getLocationOnScreen);
		return new Point(at.x + (int) Math.round(p.x), at.y + (int) Math.round(p.y));
	}

	/** Moves the mouse onto the point of the model, which the snap tool looks up, and clicks there. */
	private void click(Robot robot, VueModelBase page, double x, double y, double z) throws Exception {
		Point at = screen(page, x, y, z);
		robot.mouseMove(at.x, at.y);
		robot.waitForIdle();
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	private static List<JToolBar> buttonMenus(Container c, List<JToolBar> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof CButtonMenu) {
				out.add((JToolBar) child);
			} else if (child instanceof Container) {
				buttonMenus((Container) child, out);
			}
		}
		return out;
	}

	private static List<String> texts(Container c, List<String> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextComponent) {
				out.add(((JTextComponent) child).getText());
			} else if (child instanceof Container) {
				texts((Container) child, out);
			}
		}
		return out;
	}
}
