package com.melsanor.ecadaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.ecadaction.dialogs.DesignRuleCheckDialog2;
import com.melsanor.vueframe.FrameFixture;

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
}
