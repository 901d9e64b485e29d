package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.dialogs.TextEntryDialog;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.mrkaction.dialogs.ExportMarkupDialog;
import com.melsanor.mrkaction.dialogs.MarkupSelectionDialog;
import com.melsanor.util.FeatureTable;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.OpenDocumentTest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Markups in the window, with the markup feature of the licence loaded as a session loads it, and a
 * session user: Markup > New runs as a job off the event thread and turns the window to its
 * markup mode; the markup tool bar carries the property combo boxes and the font buttons. A
 * window whose event thread is stuck fails at the time-outs.
 */
@Timeout(60)
class MarkupWindowTest {

	private FrameFixture fixture;
	private VueBean bean;

	@BeforeEach
	@Timeout(60)
	void newMarkup() throws Exception {
		// The feature table is one shared instance; it is loaded before the window is made, and
		// close() loads empty tables back so later tests see no features.
		FeatureTable.getInstance().load(new byte[][] { "---------_".getBytes("ISO-8859-1"), new byte[0] });
		fixture = new FrameFixture();
		// The tool tip test expects this user as the rectangle's author.
		fixture.server.setUser("tester");
		bean = fixture.open("page.png");
		newMarkupFromTheMenu();
		// Also waits for the font action, which the tool bar tests look up.
		FrameFixture.await(() -> bean.getMarkupBean() != null && bean.getMarkupBean().getActiveMarkup() != null
				&& fixture.action("MrkActionFont") != null);
		// An empty task on the event thread returns only after everything queued before it ran.
		FrameFixture.onEdt(() -> null);
	}

	private void newMarkupFromTheMenu() throws Exception {
		markupFromTheMenu("New");
	}

	/**
	 * Markup > New, or Open of the first markup of its dialog, waiting until its job ended: the
	 * job sets the action mode after it made or read the markup, and tells the selection (event 4)
	 * last.
	 */
	private void markupFromTheMenu(String item) throws Exception {
		CountDownLatch ended = new CountDownLatch(1);
		MarkupEventListener end = e -> {
			// Only the selection event sent off the event thread counts: the one of the job.
			if (e.getEvent() == 4 && !SwingUtilities.isEventDispatchThread())
				ended.countDown();
		};
		// Added before the menu item runs, so the job's event cannot be missed.
		fixture.frame.getMarkupBroadcaster().addMarkupEventListener(end);
		if (item.equals("Open")) {
			fixture.invokeLater("VueActionFileMarkup", "Open");
			MarkupSelectionDialog open = FrameFixture.shown(MarkupSelectionDialog.class);
			// The test thread is left out of the scan below, since it waits on the event thread
			// itself here.
			Thread test = Thread.currentThread();
			FrameFixture.onEdt(() -> {
				FrameFixture.find(open, JTable.class).get(0).setRowSelectionInterval(0, 0);
				// the event thread busy, as on a loaded machine, until the job waits for it
				long until = System.currentTimeMillis() + 10000;
				// Queued now, it runs after OK's click, holding the event thread until another
				// thread sits in invokeAndWait.
				SwingUtilities.invokeLater(() -> {
					while (System.currentTimeMillis() < until && Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != test
							&& Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("invokeAndWait"))))
						Thread.yield();
				});
				FrameFixture.find(open, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
				return null;
			});
		} else {
			fixture.invoke("VueActionFileMarkup", item);
		}
		// Fails after 10 seconds instead of hanging.
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		// Removed so this call's listener cannot count the next call's events.
		fixture.frame.getMarkupBroadcaster().removeMarkupEventListener(end);
	}

	@AfterEach
	@Timeout(60)
	void close() throws Exception {
		// Empty tables put the shared feature table back to its state without a session.
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		fixture.close();
	}

	@Test
	void aRectangleInTheColourOfTheToolBarIsSavedAndOpenedAgain() throws Exception {
		blueRectangle();

		saveMarkup("review");
		fixture.invoke("MrkActionFileMarkup", "Exit");
		assertFalse(bean.isMarkupModeEnabled());

		fixture.invokeLater("VueActionFileMarkup", "Open");
		MarkupSelectionDialog open = FrameFixture.shown(MarkupSelectionDialog.class);
		FrameFixture.onEdt(() -> {
			FrameFixture.find(open, JTable.class).get(0).setRowSelectionInterval(0, 0);
			return null;
		});
		FrameFixture.click(open, 0);
		FrameFixture.await(() -> bean.getMarkupBean() != null && bean.getMarkupBean().getActiveMarkup() != null
				&& "review".equals(bean.getMarkupBean().getActiveMarkup().getName()));
		MarkupEntity[] read = bean.getMarkupBean().getActiveMarkupLayer().getEntities();
		assertEquals(1, read.length);
		assertEquals(Color.blue, bean.getMarkupBean().getMarkupEntitySpec(read[0]).getColor());
		// the tool bar's list of markups names the markup opened
		assertEquals("review", listening(JComboBox.class, "MrkActionMarkupsCombo").get(0).getSelectedItem());
	}

	/**
	 * Markup mode left and entered again from the Markup menu: the tool bar's line colour list
	 * colours a rectangle, and the markup tree's pane shows beside the view.
	 */
	@Test
	void theLineColourListColoursARectangleAfterMarkupModeIsEnteredAgain() throws Exception {
		fixture.invoke("MrkActionFileMarkup", "Exit");
		newMarkupFromTheMenu();
		FrameFixture.onEdt(() -> null); // the window's change of mode
		blueRectangle();
		// the markup tree's pane, the one scroll pane of the window
		JScrollPane tree = FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame.getContentPane(), JScrollPane.class).get(0));
		// More than half the bean's height: the pane stands beside the view, not as a strip.
		assertTrue(tree.isShowing() && tree.getHeight() > bean.getHeight() / 2);
	}

	/**
	 * A text is selected by a click of the mouse on it, and the Bold button makes its font bold,
	 * of the same name and size; a name picked from the tool bar's font list then keeps the size.
	 */
	@Test
	void aTextClickedWithTheMouseTakesTheBoldFontAndAnotherNameInItsSize() throws Exception {
		fixture.show();
		MarkupBean markups = bean.getMarkupBean();
		FrameFixture.onEdt(() -> {
			markups.setMarkupEntityClass("com.melsanor.markupbean.MarkupText");
			markups.setActionMode(MarkupBean.ACTION_MODE_ADD);
			return null;
		});
		Robot robot = new Robot();
		AnalysisMeasureTest.click(robot, bean, 120, 120);
		TextEntryDialog dialog = FrameFixture.shown(TextEntryDialog.class);
		JTextComponent entry = FrameFixture.onEdt(() -> FrameFixture.find(dialog, JTextComponent.class).get(0));
		// Keys go to the focused component only, so typing waits for the focus.
		FrameFixture.await(entry::isFocusOwner);
		robot.keyPress(KeyEvent.VK_Q);
		robot.keyRelease(KeyEvent.VK_Q);
		// The key events are handled before OK is clicked.
		robot.waitForIdle();
		FrameFixture.onEdt(() -> {
			FrameFixture.find(dialog, AbstractButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		// The text is added on the event thread, so its arrival is polled.
		FrameFixture.await(() -> oneEntity(markups));
		FrameFixture.onEdt(() -> {
			markups.setActionMode(MarkupBean.ACTION_MODE_SEL);
			return null;
		});
		MarkupEntity text = markups.getActiveMarkupLayer().getEntities()[0];
		String name = markups.getMarkupEntitySpec(text).getFont().getName();
		int size = markups.getMarkupEntitySpec(text).getFont().getSize();
		// A click in the middle of the text selects it.
		PAN_CtlPoint middle = text.getBoundingRect().center(null);
		AnalysisMeasureTest.click(robot, bean, middle.x, middle.y);
		FrameFixture.await(() -> markups.selectionGetEntity() == text);
		AbstractButton bold = listening(AbstractButton.class, "MrkActionFont").get(0);
		FrameFixture.onEdt(() -> {
			bold.doClick();
			return null;
		});
		// The click ran on the event thread, so the font is changed by now.
		CFont font = markups.getMarkupEntitySpec(markups.getActiveMarkupLayer().getEntities()[0]).getFont();
		assertTrue(font.isBold());
		assertEquals(name, font.getName());
		assertEquals(size, font.getSize());

		JComboBox<?> names = listening(JComboBox.class, "MrkActionFont").get(0);
		FrameFixture.onEdt(() -> {
			names.setSelectedItem("DejaVu Sans Mono");
			return null;
		});
		font = markups.getMarkupEntitySpec(markups.getActiveMarkupLayer().getEntities()[0]).getFont();
		assertEquals("DejaVu Sans Mono", font.getName());
		assertTrue(font.isBold());
		assertEquals(size, font.getSize());
	}

	/**
	 * Markup mode entered and left twice in the shown window: the page's black square keeps one
	 * scale across and down, and each exit puts it back where it was on the screen before.
	 */
	@Test
	void markupModeKeepsThePagesProportionsAndGivesTheViewBack() throws Exception {
		fixture.show();
		fixture.invoke("MrkActionFileMarkup", "Exit");
		double[] before = squareOnScreen();
		for (int i = 0; i < 2; i++) {
			newMarkupFromTheMenu();
			double[] square = squareOnScreen();
			// Width equals height within half a pixel: one scale across and down.
			assertEquals(square[2], square[3], 0.5);
			fixture.invoke("MrkActionFileMarkup", "Exit");
			// The view must come back to the very place it had before, within half a pixel.
			assertArrayEquals(before, squareOnScreen(), 0.5);
		}
	}

	/**
	 * A markup saved with a rectangle, opened five times from the Markup menu: the page's square
	 * shows where it was when the markup was drawn, and after each exit where it was before.
	 */
	@Test
	void aSavedMarkupOpensWithThePageWhereItWasDrawn() throws Exception {
		fixture.show();
		fixture.invoke("MrkActionFileMarkup", "Exit");
		double[] before = squareOnScreen();
		newMarkupFromTheMenu();
		blueRectangle();
		double[] drawn = squareOnScreen();
		saveMarkup("first");
		fixture.invoke("MrkActionFileMarkup", "Exit");
		for (int i = 0; i < 5; i++) {
			// Each Open runs with the event thread held busy, as on a loaded machine.
			markupFromTheMenu("Open");
			FrameFixture.onEdt(() -> null); // the window's change of mode
			assertArrayEquals(drawn, squareOnScreen(), 0.5, "open " + i);
			fixture.invoke("MrkActionFileMarkup", "Exit");
			assertArrayEquals(before, squareOnScreen(), 0.5);
		}
	}

	/** File > Markup > Save under the name, OK, until the server holds the markup. */
	private void saveMarkup(String name) throws Exception {
		fixture.invokeLater("MrkActionFileMarkup", "Save");
		ExportMarkupDialog save = FrameFixture.shown(ExportMarkupDialog.class);
		FrameFixture.onEdt(() -> {
			FrameFixture.find(save, JTextComponent.class).get(0).setText(name);
			return null;
		});
		FrameFixture.click(save, 0);
		FrameFixture.await(() -> fixture.server.markups.getOrDefault("page.png", Map.of()).containsKey(name));
	}

	/** Where the page's square (100,100)-(200,200) shows on the screen: x, y, width and height. */
	private double[] squareOnScreen() throws Exception {
		return FrameFixture.onEdt(() -> {
			PAN_CtlPoint min = new PAN_CtlPoint(100, 100, 0);
			PAN_CtlPoint max = new PAN_CtlPoint(200, 200, 0);
			bean.worldToClient(min);
			bean.worldToClient(max);
			Point at = bean.getClientArea().getLocationOnScreen();
			// E.g. corners at client (40, 30) and (140, 130) in an area at screen (10, 20) give
			// {50, 50, 100, 100}.
			return new double[] { at.x + min.x, at.y + min.y, max.x - min.x, max.y - min.y };
		});
	}

	/** The page is drawn on the first entry to markup mode, which moves the view in the window. */
	@Test
	void thePageIsDrawnOnTheFirstEntry() throws Exception {
		FrameFixture.await(() -> OpenDocumentTest.pixel(bean.getClientArea(), bean, 150, 150) == 0x000000);
	}

	/** The mouse moved onto a rectangle shows its tool tip, which names the rectangle's author. */
	@Test
	void theToolTipOfARectangleNamesItsAuthor() throws Exception {
		fixture.show();
		blueRectangle();
		Point at = FrameFixture.onEdt(() -> {
			// (100, 125) lies on the left edge of the rectangle drawn from (100, 100) to (200,
			// 150).
			PAN_CtlPoint p = new PAN_CtlPoint(100, 125, 0);
			bean.worldToClient(p);
			Point screen = bean.getClientArea().getLocationOnScreen();
			// Rounded to whole screen pixels for the robot.
			return new Point(screen.x + (int) Math.round(p.x), screen.y + (int) Math.round(p.y));
		});
		new Robot().mouseMove(at.x, at.y);
		FrameFixture.await(() -> Arrays.stream(Window.getWindows()).flatMap(w -> FrameFixture.find(w, JToolTip.class).stream())
				.anyMatch(tip -> tip.isShowing() && tip.getTipText().contains("Author: tester")));
	}

	/** Whether the active layer holds one entity, read on the event thread that adds them. */
	private static boolean oneEntity(MarkupBean markups) {
		try {
			// Exceptions become AssertionErrors so the method can serve as an await condition.
			return FrameFixture.onEdt(() -> markups.getActiveMarkupLayer().getEntities().length == 1);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Draws a rectangle, selects it and chooses blue from the tool bar's line colour list. */
	private void blueRectangle() throws Exception {
		MarkupBean markups = bean.getMarkupBean();
		FrameFixture.onEdt(() -> {
			markups.setMarkupEntityClass("com.melsanor.markupbean.MarkupRectangle");
			markups.setActionMode(MarkupBean.ACTION_MODE_ADD);
			mouse(MouseEvent.MOUSE_PRESSED, new PAN_CtlPoint(100, 100, 0));
			mouse(MouseEvent.MOUSE_DRAGGED, new PAN_CtlPoint(200, 150, 0));
			mouse(MouseEvent.MOUSE_RELEASED, new PAN_CtlPoint(200, 150, 0));
			return null;
		});
		FrameFixture.await(() -> oneEntity(markups));
		JComboBox<?> lineColour = listening(JComboBox.class, "MrkActionModifyLineColor").get(0);
		FrameFixture.onEdt(() -> {
			markups.setActionMode(MarkupBean.ACTION_MODE_SEL);
			// The entity is selected, so the colour chosen applies to it.
			markups.selectionSetEntity(markups.getActiveMarkupLayer().getEntities()[0]);
			// Index 5 of the line colour list is blue, as the assertion below checks.
			lineColour.setSelectedIndex(5);
			return null;
		});
		assertEquals(Color.blue, markups.getMarkupEntitySpec(markups.getActiveMarkupLayer().getEntities()[0]).getColor());
	}

	@Test
	void theFontButtonsShowTheirLabels() throws Exception {
		List<String> labels = listening(AbstractButton.class, "MrkActionFont").stream().map(b -> b.getText().trim())
				.collect(Collectors.toList());
		assertEquals(List.of("Bold", "Italic", "Underline"), labels);
	}

	@Test
	void theFileMenuNamesItsItemThatExitsTheMarkupMode() throws Exception {
		String exit = FrameFixture.onEdt(() -> {
			for (Component c : fixture.frame.getJMenuBar().getMenu(0).getMenuComponents())
				if ("ExitRMB".equals(c.getName()))
					return ((JMenuItem) c).getText();
			return null;
		});
		assertEquals("Exit Markup Mode", exit);
	}

	/** Sends a left-button event at a page point to the viewer bean, as the window does. */
	private void mouse(int id, PAN_CtlPoint world) {
		// worldToClient converts its point in place, so the caller's point is copied first.
		PAN_CtlPoint p = new PAN_CtlPoint(world);
		bean.worldToClient(p);
		bean.dispatchEvent(new MouseEvent(bean, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				(int) Math.round(p.x), (int) Math.round(p.y), 1, false, MouseEvent.BUTTON1));
	}

	/** The controls of the window that report to the action of the given name. */
	private <T extends Component> List<T> listening(Class<T> type, String action) throws Exception {
		Object listener = fixture.action(action);
		// A control matches when the action object itself is among its listeners; any control that
		// is no combo box is taken as a button.
		return FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame.getContentPane(), type).stream().filter(c -> Arrays.asList(
				c instanceof JComboBox ? ((JComboBox<?>) c).getActionListeners() : ((AbstractButton) c).getActionListeners())
				.contains(listener)).collect(Collectors.toList()));
	}
}
