package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The bookmarks pane of the window's tree bar lists the bookmarks of the opened document by name. */
class ViewBookmarksTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theBookmarksTreeShowsTheBookmarkNames() throws Exception {
		fixture = new FrameFixture();
		// Three pages, so the bookmark to PAGE=3 has a page to go to.
		fixture.server.pages = 3;
		fixture.server.answers.put("fileGetBookmarks", a -> new PAN_BOOKMARK[] {
				new PAN_BOOKMARK(1, 0, 0, "Third page", "PAGE=3"), new PAN_BOOKMARK(2, 0, 0, "Fit", "FIT") });
		fixture.open("bookmarks.pdf");
		JTable table = FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame, JTable.class).get(0));
		// The rows arrive some time after the open, so the test waits for both.
		FrameFixture.await(() -> table.getRowCount() == 2);
		List<String> names = FrameFixture.onEdt(() -> {
			// the tree column is drawn by a tree whose renderer shows each row's icon and text
			JTree tree = (JTree) table.getCellRenderer(0, 0);
			List<String> shown = new ArrayList<>();
			// Every child of a row's renderer is cast to JLabel, so a child of another type fails
			// the test; empty labels are skipped, so only names are collected.
			for (int row = 0; row < tree.getRowCount(); row++)
				for (Component c : ((Container) tree.getCellRenderer().getTreeCellRendererComponent(tree,
						tree.getPathForRow(row).getLastPathComponent(), false, false, true, row, false)).getComponents())
					if (!((JLabel) c).getText().isEmpty())
						shown.add(((JLabel) c).getText());
			return shown;
		});
		assertEquals(List.of("Third page", "Fit"), names);
		// the pane's tab of the tree bar is titled
		String tab = FrameFixture.onEdt(() -> {
			JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, table);
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (SwingUtilities.isDescendingFrom(table, tabs.getComponentAt(i)))
					return tabs.getTitleAt(i);
			// null if the table lies in no tab, which fails the check below.
			return null;
		});
		assertEquals("Bookmarks", tab);
	}

	/** A click of the mouse on a bookmark's row in a window on the screen goes to its page. */
	@Test
	void aClickOnABookmarkGoesToItsPage() throws Exception {
		fixture = new FrameFixture();
		fixture.server.pages = 3;
		fixture.server.answers.put("fileGetBookmarks", a -> new PAN_BOOKMARK[] { new PAN_BOOKMARK(1, 0, 0, "Third page", "PAGE=3") });
		// Shown, because the Robot clicks a table on the real screen.
		fixture.show();
		fixture.open("bookmarks.pdf");
		JTable table = FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame, JTable.class).get(0));
		FrameFixture.await(() -> table.getRowCount() == 1);
		clickRow(table, 0);
		FrameFixture.await(() -> fixture.bean().getPage() == 3);
	}

	/**
	 * A picture, then a drawing, opened by File > Open in a window on the screen, the server giving
	 * each three pages with a bookmark on each, its bookmarks a moment after the page: the pane
	 * shows the drawing's three rows, and a click on the second turns to page 2. (The rows were
	 * there but the table stayed 0 px high.)
	 */
	@Test
	void theBookmarksOfADrawingOpenedAfterAPictureShowAndGoToTheirPages() throws Exception {
		fixture = new FrameFixture();
		// Off, so File > Open uses the file dialog that fileOpen names the document in.
		fixture.frame.getProfile().addBoolean("Options", "EnableUniversalFileChooser", false);
		fixture.show();
		fixture.server.pages = 3;
		// The bookmarks are answered through slowly(500, ...), so they come a moment after the
		// page.
		fixture.server.answers.put("fileGetBookmarks", a -> FrameFixture.slowly(500, new PAN_BOOKMARK[] { new PAN_BOOKMARK(1, 0, 0, "Sheet one", "PAGE=1"),
				new PAN_BOOKMARK(2, 0, 0, "Sheet two", "PAGE=2"), new PAN_BOOKMARK(3, 0, 0, "Sheet three", "PAGE=3") }));
		// The server's type is set before each open: 1 for the picture, 2 for the drawing.
		fixture.server.type = 1;
		fileOpen("picture.tif");
		fixture.server.type = 2;
		fileOpen("drawing.dwg");
		JTable table = FrameFixture.onEdt(() -> FrameFixture.find(fixture.frame, JTable.class).get(0));
		// Rows alone are not enough: the table must be showing and at least 3 row heights tall, or
		// the click lands on no row.
		FrameFixture.await(() -> table.getRowCount() == 3 && table.isShowing() && table.getVisibleRect().height >= 3 * table.getRowHeight());
		clickRow(table, 1);
		FrameFixture.await(() -> fixture.bean().getPage() == 2);
	}

	/** Opens the document by File > Open, naming it in the file dialog, and waits until its page is shown. */
	private void fileOpen(String name) throws Exception {
		fixture.fileOpen(name);
		// All three must hold; a file name and file info alone do not mean the page's view is set.
		FrameFixture.await(() -> name.equals(fixture.bean().getFile()) && fixture.bean().getFileInfo() != null
				&& fixture.bean().getViewExtents().width() != 1);
	}

	/** Clicks the middle of the table's row with the mouse. */
	private static void clickRow(JTable table, int index) throws Exception {
		Robot robot = new Robot();
		// Lets pending events settle before the row's place on the screen is read.
		robot.waitForIdle();
		Point row = FrameFixture.onEdt(() -> {
			// Read on the event thread. The middle is table origin + cell offset + half the cell:
			// origin (100, 200) and cell (0, 16, 300, 16) give (250, 224).
			Rectangle cell = table.getCellRect(index, 0, false);
			Point at = table.getLocationOnScreen();
			return new Point(at.x + cell.x + cell.width / 2, at.y + cell.y + cell.height / 2);
		});
		robot.mouseMove(row.x, row.y);
		// A press and release of button 1 make one left click.
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}
}
