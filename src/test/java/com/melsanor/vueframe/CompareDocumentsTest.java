package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;
import com.melsanor.util.FeatureTable;
import com.melsanor.vueaction.dialogs.DocListDialog;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two documents that differ are compared in the window: a.png has the square and a bar,
 * b.png the same square, no bar and a disc. The compare pane shows, on black, what only b.png
 * has as an addition, what only a.png has as a deletion and the square as unchanged, and its
 * paint ends (the bean is idle again, no longer refreshing). The compare feature is allowed as a
 * licensed session allows it, by the feature table the server sends.
 */
class CompareDocumentsTest {

	private static final int ADDITION = Color.green.getRGB() & 0xFFFFFF;
	private static final int DELETION = Color.red.getRGB() & 0xFFFFFF;
	private static final int UNCHANGED = Color.lightGray.getRGB() & 0xFFFFFF;

	private FrameFixture fixture;
	private VueFrame second;

	@BeforeEach
	void licenceWithCompare() {
		byte[] marks = new byte[14];
		marks[5] = '_';
		FeatureTable.getInstance().load(new byte[][] { marks, new byte[8] });
	}

	@AfterEach
	void close() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		if (second != null) {
			FrameFixture.onEdt(() -> {
				second.dispose();
				return null;
			});
		}
		fixture.close();
	}

	@Test
	void fileCompareShowsTheDifferencesAndExitGivesBackTheDocument() throws Exception {
		open();
		String title = fixture.frame.getTitle();
		second = FrameFixture.onEdt(() -> new VueFrame(fixture.frame, new DocID("b.png")));
		FrameFixture.await(() -> second.getActiveVueBean().getFileInfo() != null);

		fixture.invokeLater("VueActionFileCompare", null);
		DocListDialog dialog = FrameFixture.shown(DocListDialog.class);
		FrameFixture.onEdt(() -> {
			FrameFixture.find(dialog, JList.class).get(0).setSelectedIndex(0);
			return null;
		});
		FrameFixture.click(dialog, 0);
		CompareFrame compare = assertDifferencesShown();
		assertEquals("Document Comparison - Viewer", fixture.frame.getTitle());

		FrameFixture.onEdt(() -> {
			compare.setAdditionsEnabled(false);
			return null;
		});
		VueBean bean = compare.getCompareBean();
		FrameFixture.await(() -> OpenDocumentTest.pixel(bean.getClientArea(), bean, 300, 200) == 0
				&& OpenDocumentTest.pixel(bean.getClientArea(), bean, 300, 55) == DELETION);

		fixture.invoke("VueActionExitCompareMode", null);
		assertInstanceOf(MarkupVueFrame.class, fixture.frame.getActiveView());
		assertEquals(title, fixture.frame.getTitle());
		assertEquals("a.png", fixture.bean().getFile());
		FrameFixture.await(() -> OpenDocumentTest.pixel(fixture.bean().getClientArea(), fixture.bean(), 150, 150) == 0);
	}

	@Test
	void theScriptsSetCompareFileShowsTheDifferences() throws Exception {
		open();
		fixture.frame.getScriptManager().setCompareFile("b.png");
		fixture.frame.getScriptManager().waitForLastMethod();
		assertDifferencesShown();
	}

	/** Laid out again on a resize, the open document's pane stays left of the compared one. */
	@Test
	void aResizeKeepsTheOpenDocumentOnTheLeft() throws Exception {
		open();
		fixture.frame.getScriptManager().setCompareFile("b.png");
		fixture.frame.getScriptManager().waitForLastMethod();
		FrameFixture.await(() -> fixture.frame.getActiveView() instanceof CompareFrame);
		CompareFrame compare = (CompareFrame) fixture.frame.getActiveView();
		FrameFixture.onEdt(() -> {
			fixture.frame.setSize(fixture.frame.getWidth() + 40, fixture.frame.getHeight() + 40);
			fixture.frame.validate();
			return null;
		});
		FrameFixture.await(() -> paneX(compare, "a.png") == 0 && paneX(compare, "b.png") == compare.getWidth() / 2);
	}

	/** The x, in the compare view, of the pane whose title reads the name; -1 while none does. */
	private static int paneX(CompareFrame compare, String name) {
		for (JLabel label : FrameFixture.find(compare, JLabel.class)) {
			if (name.equals(label.getText())) {
				Component pane = label;
				while (pane.getParent() != compare) {
					pane = pane.getParent();
				}
				return pane.getX();
			}
		}
		return -1;
	}

	/** Opens a.png in the window; b.png is served with the disc in place of the bar. */
	private void open() throws Exception {
		fixture = new FrameFixture();
		BufferedImage a = copy(fixture.server.page), b = copy(fixture.server.page);
		Graphics2D g = a.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(250, 20, 100, 70);
		g.dispose();
		g = b.createGraphics();
		g.setColor(Color.BLACK);
		g.fillOval(260, 160, 80, 80);
		g.dispose();
		fixture.server.pageOf.put("a.png", a);
		fixture.server.pageOf.put("b.png", b);
		fixture.open("a.png");
	}

	/**
	 * The compare view is up; at the points of the pages as the view places them, the disc is an
	 * addition, the bar a deletion, the square unchanged and the rest black.
	 */
	private CompareFrame assertDifferencesShown() throws Exception {
		FrameFixture.await(() -> fixture.frame.getActiveView() instanceof CompareFrame);
		CompareFrame compare = (CompareFrame) fixture.frame.getActiveView();
		VueBean bean = compare.getCompareBean();
		Component view = bean.getClientArea();
		FrameFixture.await(() -> view.getWidth() > 0 && OpenDocumentTest.pixel(view, bean, 300, 200) == ADDITION);
		assertEquals(DELETION, OpenDocumentTest.pixel(view, bean, 300, 55));
		assertEquals(UNCHANGED, OpenDocumentTest.pixel(view, bean, 150, 150));
		assertEquals(0, OpenDocumentTest.pixel(view, bean, 50, 50));
		// a finished paint takes the bean back from refreshing to idle
		List<Object> states = new CopyOnWriteArrayList<>();
		bean.getVueEventBroadcaster().addStateListener(e -> states.add(e.getParameter()));
		OpenDocumentTest.pixel(view, bean, 50, 50);
		assertEquals("CLIENT_IDLE", states.isEmpty() ? null : states.get(states.size() - 1));
		return compare;
	}

	private static BufferedImage copy(BufferedImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
		copy.setData(image.getData());
		return copy;
	}
}
