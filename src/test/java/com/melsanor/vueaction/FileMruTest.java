package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueframe.FrameFixture;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The recent files of the File menu. Each document opened goes to the top of the list, and
 * choosing an entry opens that document again.
 */
class FileMruTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void aRecentFileOpensAgain() throws Exception {
		fixture = new FrameFixture();
		fixture.open("a.png");
		fixture.open("b.png");

		// Opening b.png after a.png puts b.png first.
		List<JMenuItem> recent = FrameFixture.onEdt(this::recentFiles);
		assertEquals(2, recent.size(), recent.toString());
		assertTrue(recent.get(0).getName().contains("b.png"), recent.get(0).getName());
		assertTrue(recent.get(1).getName().contains("a.png"), recent.get(1).getName());

		FrameFixture.onEdt(() -> {
			recent.get(1).doClick();
			return null;
		});
		// Choosing the entry opens a.png again, and it moves back to the top.
		FrameFixture.await(() -> "a.png".equals(fixture.bean().getFile()));
		assertTrue(FrameFixture.onEdt(this::recentFiles).get(0).getName().contains("a.png"));
	}

	/** The items of the File menu that name a document, top down. */
	private List<JMenuItem> recentFiles() {
		// The File menu is the first menu of the bar.
		JMenu file = fixture.frame.getJMenuBar().getMenu(0);
		List<JMenuItem> items = new ArrayList<>();
		for (Component c : file.getMenuComponents()) {
			// Only items named for a .png count, since every document these tests open is one.
			if (c instanceof JMenuItem && c.getName() != null && c.getName().endsWith(".png")) {
				items.add((JMenuItem) c);
			}
		}
		return items;
	}
}
