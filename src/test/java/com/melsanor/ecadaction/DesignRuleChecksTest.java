package com.melsanor.ecadaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.cmf.CmfBandStreamTest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.EntityListData;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.ecadaction.dialogs.DesignRuleCheckDialog2;
import com.melsanor.gui.CTextField;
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

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J5: an ECAD board gets the ECAD menus of the GUI definition file (mode ECADVIEW), and their
 * design rule checks open the Verify design dialog on the board.
 */
class DesignRuleChecksTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void aBoardGetsTheEcadMenusAndTheirDesignRuleDialog() throws Exception {
		fixture = new FrameFixture();
		fixture.open("drawing.png");
		assertNull(fixture.action("EcadActionDesignRuleChecks"));

		fixture.server.hints = 0x100000;
		fixture.open("board.pcb");
		assertTrue(fixture.bean().isEcadPage());
		assertNotNull(fixture.action("EcadActionDesignRuleChecks"));

		fixture.invokeLater("EcadActionDesignRuleChecks", null);
		DesignRuleCheckDialog2 dialog = FrameFixture.shown(DesignRuleCheckDialog2.class);
		assertSame(fixture.frame, dialog.getOwner());
	}

	/** A board sent as a metafile shows the ECAD tool bar, and its band is drawn on the board's background. */
	@Test
	void aBoardOpensInTheEcadModeWithItsBandDrawn() throws Exception {
		fixture = new FrameFixture();
		board(fixture.server);
		VueBean bean = fixture.open("board.pcb");
		FrameFixture.await(() -> shows(fixture.frame.getContentPane(), EcadActionEntityProperties.class));
		assertNotNull(fixture.action("EcadActionComponents"));
		// the line (10,10)-(90,10) of entity 5
		FrameFixture.await(() -> pixel(bean, 50, 10) != pixel(bean, 50, 50));
	}

	/**
	 * The checks of empty nets and unconnected pins need the pin list, which the board has not
	 * loaded yet: the page's loader fetches it, and the violations come into the dialog.
	 */
	@Test
	void designRuleChecksLoadTheMissingListsAndReportTheirViolations() throws Exception {
		fixture = new FrameFixture();
		board(fixture.server);
		fixture.open("board.pcb");
		fixture.invokeLater("EcadActionDesignRuleChecks", null);
		DesignRuleCheckDialog2 dialog = FrameFixture.shown(DesignRuleCheckDialog2.class);
		DesignRuleCheckDialog2.DesignRuleTableModel rules = (DesignRuleCheckDialog2.DesignRuleTableModel) field(dialog, "ruleTableModel");
		FrameFixture.onEdt(() -> {
			for (int row = 0; row < rules.getRowCount(); row++)
				rules.setValueAt(rules.getRule(row).getType() == 15 || rules.getRule(row).getType() == 19, row, 0);
			((CTextField) field(dialog, "maxViolationField")).setText("10");
			return null;
		});
		FrameFixture.click(dialog, 0);
		Vector<?> violations = (Vector<?>) field(dialog, "violations");
		FrameFixture.await(() -> violations.size() == 2);
		assertEquals("Violation Empty Net: SPARE", brief(violations.get(0)));
		assertEquals("Violation Unconnected Pin:", brief(violations.get(1)));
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
		server.hints = 0x100000;
		server.band = CmfBandStreamTest.lineBand(true);
		byte[] definitions = cat(ints(3), definition("Net", "Class"), definition("Component Instance", "Value"), definition("Pin", "Net"));
		server.answers.put("fileGetEntityDefinitions", a -> definitions);
		Map<String, String[][]> lists = new HashMap<>();
		lists.put("Net", new String[][] { { "GND", "power" }, { "VCC", "power" }, { "OUT", "signal" }, { "SPARE", null } });
		lists.put("Component Instance", new String[][] { { "R1", "10k" }, { "C1", "100n" }, { "U1", "LM358" } });
		lists.put("Pin", new String[][] { { "R1-1", "GND" }, { "R1-2", "OUT" }, { "C1-1", "VCC" }, { "C1-2", "GND" },
				{ "U1-5", null }, { "U1-4", "GND" }, { "U1-8", "VCC" }, { "U1-1", "OUT" } });
		server.answers.put("fileGetEntityLists", a -> Arrays.stream((EntityListData[]) a[0]).map(request -> {
			String[][] list = lists.get(request.getListName());
			int handle = request.getListName().equals("Pin") ? 1 : request.getListName().equals("Net") ? 100 : 200;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (String[] entity : list) {
				byte[] value = entity[1] == null ? ints(0) : cat(ints(4), string(entity[1]));
				data.writeBytes(cat(string(entity[0]), ints(0, handle++, value.length), value, ints(0)));
			}
			EntityListData answer = new EntityListData(request.getListName(), 0);
			answer.setData(data.toByteArray(), list.length);
			answer.setTotalNumberOfEntities(list.length);
			return answer;
		}).toArray(EntityListData[]::new));
	}

	/** An entity definition with one string attribute (value type 12) at index 0. */
	private static byte[] definition(String type, String attribute) {
		return cat(string(type), new byte[1], ints(1), string(attribute), new byte[] { 0, 0, 12, 0, 0 }, string(""));
	}

	private static byte[] string(String s) {
		return cat(ints(s.length()), s.getBytes());
	}

	private static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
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

	/** The colour the view paints at a point of the page. */
	private static int pixel(VueBean bean, double x, double y) {
		try {
			Component view = bean.getClientArea();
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
