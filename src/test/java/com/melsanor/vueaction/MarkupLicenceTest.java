package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueframe.FrameFixture;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J7 behind the licence: markups are a feature of the licence, whose feature table is empty
 * without a session; New markup then tells the user so and opens no markup.
 */
class MarkupLicenceTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void withoutTheMarkupFeatureNoMarkupOpens() throws Exception {
		fixture = new FrameFixture();
		fixture.open("page.png");

		fixture.invoke("VueActionFileMarkup", "New");
		JDialog message = FrameFixture.shown(JDialog.class);
		JOptionPane pane = find(message, JOptionPane.class);
		assertEquals(fixture.action("VueActionFileMarkup").loadResourceString("ERROR_MRKP_ONLYPRO"), pane.getMessage());
		FrameFixture.onEdt(() -> {
			message.dispose();
			return null;
		});
		assertFalse(fixture.bean().isMarkupModeEnabled());
		assertFalse(fixture.server.calls.stream().anyMatch(c -> c.startsWith("fileMarkupOpen")), fixture.server.calls.toString());
	}

	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
