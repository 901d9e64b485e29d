package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.gui.swing.StatusBar;
import com.melsanor.util.FeatureTable;
import com.melsanor.vueaction.dialogs.DocIDListDialog;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vueaction.dialogs.PrintStatusDialog;
import com.melsanor.vueframe.FrameFixture;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The buttons of the status bar that show while the document has markups and while a batch print
 * runs carry an icon and a tool tip, no "null" label. The markup and batch print features are
 * loaded as a session loads them.
 */
class StatusBarTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		// Empties the feature table before the fixture closes, so the next test starts without the
		// features this one loaded.
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		fixture.close();
	}

	@Test
	void theButtonOfADocumentsMarkupsHasNoNullLabel() throws Exception {
		// The feature table is loaded before the frame is built, so the frame starts with the
		// features a session's load would give it.
		FeatureTable.getInstance().load(new byte[][] { "---------_".getBytes("ISO-8859-1"), new byte[0] });
		fixture = new FrameFixture();
		// The server answers a markup for the page, so the opened document has markups and their
		// button shows.
		fixture.server.markups.put("page.png", Map.of("review", new byte[0]));
		fixture.open("page.png");
		assertShownWithoutNullLabel("VueActionFileMarkup");
	}

	@Test
	void theButtonOfABatchPrintHasNoNullLabel() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { "----_".getBytes("ISO-8859-1"), new byte[0] });
		fixture = new FrameFixture();
		fixture.open("page.png");
		fixture.invokeLater("VueActionFilePrint", "BatchPrint");
		FrameFixture.click(FrameFixture.shown(DocIDListDialog.class), 0); // the open document
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		FilePrintTest.printTo(fixture);
		// The dialog was taken before printTo, so its first button confirms the dialog that was
		// already up.
		FrameFixture.click(dialog, 0);
		assertShownWithoutNullLabel("VueActionFilePrint");
		// the batch's progress window closed once it has printed
		FrameFixture.await(() -> !FilePrintTest.printed.isEmpty() && !fixture.frame.getVueController().isPrinting());
		PrintStatusDialog progress = FrameFixture.shown(PrintStatusDialog.class);
		// Disposed on the event thread, as Swing windows must be, so the progress window does not
		// outlive the test.
		FrameFixture.onEdt(() -> {
			progress.dispose();
			return null;
		});
	}

	/**
	 * The status button of the action (its last button in the status bar, after its choices) shows
	 * with its tool tip, and no button showing in the status bar reads "null".
	 */
	private void assertShownWithoutNullLabel(String action) throws Exception {
		Object listener = fixture.action(action);
		List<AbstractButton> buttons = FrameFixture.onEdt(() -> FrameFixture.find(
				FrameFixture.find(fixture.frame.getContentPane(), StatusBar.class).get(0), AbstractButton.class));
		// reduce keeps the last matching button, the status button after the action's choices; get
		// fails the test if no button carries the listener.
		AbstractButton status = buttons.stream().filter(b -> Arrays.asList(b.getActionListeners()).contains(listener))
				.reduce((first, last) -> last).get();
		// The button can show some time after the action updates, so the test waits for it rather
		// than asserting at once.
		FrameFixture.await(status::isShowing);
		for (AbstractButton b : buttons)
			assertFalse(b.isShowing() && b.getText().trim().equals("null"), b.getText());
		assertNotNull(status.getToolTipText());
	}
}
