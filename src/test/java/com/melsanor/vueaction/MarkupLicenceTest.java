package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueframe.FrameFixture;


import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence: markups are a feature of the licence, whose feature table is empty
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

		// No feature table is loaded here, so the markup feature is absent.
		fixture.invoke("VueActionFileMarkup", "New");
		JDialog message = FrameFixture.shown(JDialog.class);
		JOptionPane pane = FrameFixture.find(message, JOptionPane.class).get(0);
		assertEquals(fixture.action("VueActionFileMarkup").loadResourceString("ERROR_MRKP_ONLYPRO"), pane.getMessage());
		// Swing components are disposed on the event thread.
		FrameFixture.onEdt(() -> {
			message.dispose();
			return null;
		});
		assertFalse(fixture.bean().isMarkupModeEnabled());
		// The server's call log is the failure message, showing what was asked instead.
		assertFalse(fixture.server.calls.stream().anyMatch(c -> c.startsWith("fileMarkupOpen")), fixture.server.calls.toString());
	}
}
