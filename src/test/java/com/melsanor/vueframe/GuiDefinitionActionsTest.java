package com.melsanor.vueframe;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueaction.AbstractVueAction;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The shipped GUI definition file names only actions that the frame can create: each name of a
 * MENUITEM, BUTTON or status bar PANE entry resolves through GuiLayoutBuilder.resolveActionClass
 * and its no-argument constructor gives an AbstractVueAction.
 */
class GuiDefinitionActionsTest {

	@Test
	void everyActionOfTheGuiFileIsCreated() throws Exception {
		Set<String> names = new TreeSet<>();
		for (String line : Files.readAllLines(Paths.get(FrameFixture.GUI_FILE))) {
			StringTokenizer words = new StringTokenizer(line, ", \t");
			if (words.countTokens() >= 2 && Set.of("MENUITEM", "BUTTON", "PANE").contains(words.nextToken())) {
				names.add(words.nextToken());
			}
		}
		assertTrue(names.size() > 100, names.toString());

		List<String> failed = new ArrayList<>();
		for (String name : names) {
			try {
				Object action = GuiLayoutBuilder.resolveActionClass(name).getDeclaredConstructor().newInstance();
				if (!(action instanceof AbstractVueAction)) {
					failed.add(name + ": " + action.getClass().getName());
				}
			} catch (Throwable t) {
				failed.add(name + ": " + (t.getCause() != null ? t.getCause() : t));
			}
		}
		assertEquals(List.of(), failed);
	}
}
