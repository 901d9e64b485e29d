package com.melsanor.ecadaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.ecadaction.dialogs.DesignRuleCheckDialog2;
import com.melsanor.gui.CTextField;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.LocalServer;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntPredicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An ECAD board gets the ECAD menus of the GUI definition file (mode ECADVIEW), and their
 * design rule checks open the Verify design dialog on the board.
 */
class DesignRuleChecksTest {

	/**
	 * Each test assigns this first, since close calls it without a null check.
	 */
	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void aBoardGetsTheEcadMenusAndTheirDesignRuleDialog() throws Exception {
		fixture = new FrameFixture();
		fixture.open("drawing.png");
		// A plain drawing has no design rule checks action; only the ECAD board below gets it.
		assertNull(fixture.action("EcadActionDesignRuleChecks"));

		// Set before the board is opened; the drawing above was opened without these hints.
		fixture.server.hints = 0x100000;
		fixture.open("board.pcb");
		assertTrue(fixture.bean().isEcadPage());
		assertNotNull(fixture.action("EcadActionDesignRuleChecks"));

		// The action is queued on the event thread rather than run here, and the dialog is then
		// waited for.
		fixture.invokeLater("EcadActionDesignRuleChecks", null);
		DesignRuleCheckDialog2 dialog = FrameFixture.shown(DesignRuleCheckDialog2.class);
		assertSame(fixture.frame, dialog.getOwner());
	}

	/**
	 * A board sent as a metafile shows the ECAD tool bar and the side pane, and its band is drawn on
	 * the board's background.
	 */
	@Test
	void aBoardOpensInTheEcadModeWithItsBandDrawn() throws Exception {
		fixture = new FrameFixture();
		board(fixture.server);
		VueBean bean = fixture.open("board.pcb");
		FrameFixture.await(() -> shows(fixture.frame.getContentPane(), EcadActionEntityProperties.class));
		assertNotNull(fixture.action("EcadActionComponents"));
		sidePane();
		// the pane takes the left of the window; the board stays where it stood in the window
		int left = FrameFixture.onEdt(() -> {
			// Only x is carried over, as the conversion below passes y 0; x 0 is the board's left
			// edge.
			PAN_CtlPoint edge = new PAN_CtlPoint(0, 150, 0);
			bean.worldToClient(edge);
			return SwingUtilities.convertPoint(bean.getClientArea(), (int) edge.x, 0, fixture.frame.getContentPane()).x;
		});
		assertTrue(left >= 0, "the board's left edge at " + left);
		FrameFixture.onEdt(() -> {
			// Fits the board into the view, so the pixels at y 10 and y 50 compared below lie
			// inside it.
			bean.getController().zoomFit(true, true);
			return null;
		});
		// the line (10,10)-(90,10) of entity 5
		FrameFixture.await(() -> pixel(bean, 50, 10) != pixel(bean, 50, 50));
	}

	/**
	 * The board's side pane shows its Components tab, which lists the values of R1, C1 and U1; the
	 * row chosen there selects that component on the board.
	 */
	@Test
	void theComponentsTabListsTheComponentsAndSelectsTheChosenOne() throws Exception {
		fixture = new FrameFixture();
		board(fixture.server);
		VueBean bean = fixture.open("board.pcb");
		JTabbedPane tabs = sidePane();
		JTable table = FrameFixture.onEdt(() -> {
			tabs.setSelectedIndex(tabs.indexOfTab("Components"));
			return FrameFixture.find((Container) tabs.getSelectedComponent(), JTable.class).get(0);
		});
		// Found by its value, not its position, so the table's row order does not matter; -1 when
		// no row has it.
		int c1 = FrameFixture.onEdt(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if ("100n".equals(String.valueOf(table.getValueAt(row, 0))))
					return row;
			return -1;
		});
		// Queued without waiting, because the selection brings up the warning dialog that the next
		// line closes.
		SwingUtilities.invokeLater(() -> table.setRowSelectionInterval(c1, c1));
		// C1 has no graphics on the board, which the pane tells in a warning
		FrameFixture.shown(JDialog.class).dispose();
		// The selector may give null, which the assertion below reads as no selection.
		Vue2DEntity[] selected = bean.getController().get2DController().getSelector().get();
		assertEquals("C1", selected != null && selected.length == 1 ? selected[0].getName() : null);
	}

	/** The side pane once it is shown with its Nets and Components tabs, the components listed. */
	private JTabbedPane sidePane() throws Exception {
		// Three rows are R1, C1 and U1 of board(); the width over 200 waits until the pane has its
		// room.
		FrameFixture.await(() -> FrameFixture.find(fixture.frame.getContentPane(), JTabbedPane.class).stream().anyMatch(t -> {
			int components = t.indexOfTab("Components");
			return t.isShowing() && t.getWidth() > 200 && t.indexOfTab("Nets") >= 0 && components >= 0
					&& FrameFixture.find((Container) t.getComponentAt(components), JTable.class).get(0).getRowCount() == 3
					&& FrameFixture.find((Container) t.getComponentAt(components), JTable.class).get(0).getColumnCount() > 0;
		}));
		return FrameFixture.find(fixture.frame.getContentPane(), JTabbedPane.class).stream()
				.filter(t -> t.indexOfTab("Components") >= 0).findFirst().get();
	}

	/**
	 * The checks of empty nets and unconnected pins need the pin list, which the board has not
	 * loaded yet: the page's loader fetches it, and the violations come into the dialog.
	 */
	@Test
	void designRuleChecksLoadTheMissingListsAndReportTheirViolations() throws Exception {
		fixture = new FrameFixture();
		board(fixture.server);
		DesignRuleCheckDialog2 dialog = runChecks(type -> type == 15 || type == 19);
		Vector<?> violations = (Vector<?>) field(dialog, "violations");
		// SPARE is the only net no pin names, and U1-5 the only pin on no net, so exactly two
		// violations come.
		FrameFixture.await(() -> violations.size() == 2);
		assertEquals("Violation Empty Net: SPARE", brief(violations.get(0)));
		assertEquals("Violation Unconnected Pin:", brief(violations.get(1)));
	}

	/** Opens board.pcb and runs Design Rule Checks with the rules of the types ticked, 10 violations at most. */
	private DesignRuleCheckDialog2 runChecks(IntPredicate ticked) throws Exception {
		fixture.open("board.pcb");
		fixture.invokeLater("EcadActionDesignRuleChecks", null);
		DesignRuleCheckDialog2 dialog = FrameFixture.shown(DesignRuleCheckDialog2.class);
		// The dialog's own field, reached by reflection.
		DesignRuleCheckDialog2.DesignRuleTableModel rules = (DesignRuleCheckDialog2.DesignRuleTableModel) field(dialog, "ruleTableModel");
		FrameFixture.onEdt(() -> {
			for (int row = 0; row < rules.getRowCount(); row++)
				rules.setValueAt(ticked.test(rules.getRule(row).getType()), row, 0);
			((CTextField) field(dialog, "maxViolationField")).setText("10");
			return null;
		});
		FrameFixture.click(dialog, 0);
		return dialog;
	}

	/**
	 * Without padstacks each pin is its own drill and pad: a pin whose drill is over the largest
	 * drill size is reported once, not again by the annular ring check of its pad.
	 */
	@Test
	void aPinOverTheLargestDrillSizeIsReportedOnce() throws Exception {
		fixture = new FrameFixture();
		// U1-5, the pin on no net and with the line, has a drill of 1e9 at (50, 10); the others have none
		byte[] pin = cat(string("Pin"), new byte[1], ints(3), attribute(0, "Net", 12), attribute(1, "Drill Hole Diameter", 9),
				attribute(2, "Location", 16));
		// Offsets count from the start of the values: the three-int table takes 12 bytes, so the
		// drill double starts at 12 and the location's two doubles at 20. An offset of 0 marks a
		// missing value, as for U1-5's net and for the others' drill and location.
		board(fixture.server, pin, p -> p[1] == null ? cat(ints(0, 12, 20), doubles(1e9, 50, 10)) : cat(ints(12, 0, 0), string(p[1])));
		DesignRuleCheckDialog2 dialog = runChecks(type -> type == 10);
		Vector<?> violations = (Vector<?>) field(dialog, "violations");
		// Waits for the run to end as well, so a second report of the same pin would be counted
		// before the size is checked.
		FrameFixture.await(() -> violations.size() > 0 && done(dialog));
		assertEquals(1, violations.size(), () -> violations.stream().map(DesignRuleChecksTest::brief).toList().toString());
	}

	/** True once the dialog's run is done (state 2). */
	private static boolean done(DesignRuleCheckDialog2 dialog) {
		try {
			// The mode is read on the event thread and compared as an Integer.
			return FrameFixture.onEdt(() -> field(dialog, "dialogMode")).equals(2);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String brief(Object violation) {
		return ((DRCViolation) violation).getBriefDescription().trim();
	}

	/**
	 * A board (hints 0x100000) sent as the band of lineBand(true): nets GND, VCC, OUT and SPARE,
	 * components R1, C1, U1 and eight pins, each with one string attribute; pin U1-5, on no net, is
	 * entity 5, the line of the band.
	 */
	private static void board(LocalServer server) {
		board(server, definition("Pin", "Net"), pin -> value(pin[1]));
	}

	/** The board with another definition of the pins and their values made from {name, net}. */
	private static void board(LocalServer server, byte[] pinDefinition, Function<String[], byte[]> pinValue) {
		server.hints = 0x100000;
		server.band = CmfBandStreamTest.lineBand(true);
		// The leading 3 is the number of definitions that follow.
		byte[] definitions = cat(ints(3), definition("Net", "Class"), definition("Component Instance", "Value"), pinDefinition);
		server.answers.put("fileGetEntityDefinitions", a -> definitions);
		Map<String, String[][]> lists = new HashMap<>();
		lists.put("Net", new String[][] { { "GND", "power" }, { "VCC", "power" }, { "OUT", "signal" }, { "SPARE", null } });
		lists.put("Component Instance", new String[][] { { "R1", "10k" }, { "C1", "100n" }, { "U1", "LM358" } });
		lists.put("Pin", new String[][] { { "R1-1", "GND" }, { "R1-2", "OUT" }, { "C1-1", "VCC" }, { "C1-2", "GND" },
				{ "U1-5", null }, { "U1-4", "GND" }, { "U1-8", "VCC" }, { "U1-1", "OUT" } });
		server.answers.put("fileGetEntityLists", a -> Arrays.stream((EntityListData[]) a[0]).map(request -> {
			String[][] list = lists.get(request.getListName());
			// Pins get handles 1 to 8, nets 100 to 103 and components 200 to 202, so none collide,
			// and U1-5, the fifth pin, gets handle 5.
			int handle = request.getListName().equals("Pin") ? 1 : request.getListName().equals("Net") ? 100 : 200;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (String[] entity : list) {
				byte[] value = request.getListName().equals("Pin") ? pinValue.apply(entity) : value(entity[1]);
				// Each record is the name, three ints with the handle and the length of the
				// values, the values, then a closing int.
				data.writeBytes(cat(string(entity[0]), ints(0, handle++, value.length), value, ints(0)));
			}
			EntityListData answer = new EntityListData(request.getListName(), 0);
			// All entities of a list come in this one answer, so the count and the total are the
			// same.
			answer.setData(data.toByteArray(), list.length);
			answer.setTotalNumberOfEntities(list.length);
			return answer;
		}).toArray(EntityListData[]::new));
	}

	/** The values of an entity with one string attribute: its offset, then the string, if any. */
	private static byte[] value(String s) {
		// Offset 4 points just past the one-int offset table; a null value is an offset of 0 and
		// no string.
		return s == null ? ints(0) : cat(ints(4), string(s));
	}

	/** An entity definition with one displayable string attribute (value type 12) at index 0. */
	private static byte[] definition(String type, String attribute) {
		return cat(string(type), new byte[1], ints(1), attribute(0, attribute, 12));
	}

	/** A displayable attribute of a definition: its name, index and value type. */
	private static byte[] attribute(int index, String name, int valueType) {
		return cat(string(name), new byte[] { (byte) index, 0, (byte) valueType, 2, 0 }, string(""));
	}

	private static byte[] string(String s) {
		// The length is counted in chars, which matches the byte count only for single-byte names
		// like those here.
		return cat(ints(s.length()), s.getBytes());
	}

	private static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	private static byte[] doubles(double... values) {
		ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values)
			b.putDouble(v);
		return b.array();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the object's own class, so the field must be declared by
		// that class and not by a superclass.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** True when a showing button of the container runs an action of the type. */
	private static boolean shows(Component c, Class<?> action) {
		if (c instanceof AbstractButton && c.isShowing()
				&& Arrays.stream(((AbstractButton) c).getActionListeners()).anyMatch(action::isInstance))
			return true;
		return c instanceof Container && Arrays.stream(((Container) c).getComponents()).anyMatch(k -> shows(k, action));
	}

	/** The colour the view paints at a point of the page, or -1 where the point is out of the view. */
	private static int pixel(VueBean bean, double x, double y) {
		try {
			return FrameFixture.onEdt(() -> {
				Component view = bean.getClientArea();
				// The view must have a nonzero size, since BufferedImage rejects a width or height
				// of 0.
				BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = shot.getGraphics();
				view.paint(g);
				g.dispose();
				PAN_CtlPoint p = new PAN_CtlPoint(x, y, 0);
				bean.worldToClient(p);
				boolean inside = p.x >= 0 && p.y >= 0 && p.x < shot.getWidth() && p.y < shot.getHeight();
				// Alpha is masked off so colours compare on RGB alone; -1 can never equal a masked
				// colour, which lies in 0 to 0xFFFFFF.
				return inside ? shot.getRGB((int) p.x, (int) p.y) & 0xFFFFFF : -1;
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
