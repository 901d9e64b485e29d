package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;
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
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The buttons of the status bar that show while the document has markups and while a batch print
 * runs carry an icon and a tool tip, no "null" label. The markup and batch print features are
 * loaded as a session loads them. The progress bar of the status bar is emptied once no new
 * progress came for a second.
 */
class StatusBarTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		fixture.close();
	}

	@Test
	void theButtonOfADocumentsMarkupsHasNoNullLabel() throws Exception {
		FeatureTable.getInstance().load(new byte[][] { "---------_".getBytes("ISO-8859-1"), new byte[0] });
		fixture = new FrameFixture();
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
		FrameFixture.click(dialog, 0);
		assertShownWithoutNullLabel("VueActionFilePrint");
		// the batch's progress window closed once it has printed
		FrameFixture.await(() -> !FilePrintTest.printed.isEmpty() && !fixture.frame.getVueController().isPrinting());
		PrintStatusDialog progress = FrameFixture.shown(PrintStatusDialog.class);
		FrameFixture.onEdt(() -> {
			progress.dispose();
			return null;
		});
	}

	/**
	 * A document opens while the server answers slowly: the bar shows the opening as an
	 * indeterminate bar and is emptied a second later, while the server still answers.
	 */
	@Test
	void theBarOfAStalledOpeningIsEmptied() throws Exception {
		fixture = new FrameFixture();
		fixture.server.answers.put("fileGetBookmarks", a -> FrameFixture.slowly(1500, null));
		JProgressBar bar = FrameFixture.onEdt(() -> FrameFixture.find(
				FrameFixture.find(fixture.frame.getContentPane(), StatusBar.class).get(0), JProgressBar.class).get(0));
		SwingUtilities.invokeLater(() -> fixture.frame.getVueController().setFile(new DocID("page.png"), true, true, true));
		FrameFixture.await(bar::isIndeterminate);
		FrameFixture.await(() -> !bar.isIndeterminate() && bar.getValue() == 0, 2);
		// the opening ends before the window closes
		FrameFixture.await(() -> "page.png".equals(fixture.bean().getFile()) && fixture.bean().getFileInfo() != null
				&& fixture.bean().getViewExtents().width() != 1);
	}

	/**
	 * The status button of the action (its last button in the status bar, after its choices) shows
	 * with its tool tip, and no button showing in the status bar reads "null".
	 */
	private void assertShownWithoutNullLabel(String action) throws Exception {
		Object listener = fixture.action(action);
		List<AbstractButton> buttons = FrameFixture.onEdt(() -> FrameFixture.find(
				FrameFixture.find(fixture.frame.getContentPane(), StatusBar.class).get(0), AbstractButton.class));
		AbstractButton status = buttons.stream().filter(b -> Arrays.asList(b.getActionListeners()).contains(listener))
				.reduce((first, last) -> last).get();
		FrameFixture.await(status::isShowing);
		for (AbstractButton b : buttons)
			assertFalse(b.isShowing() && b.getText().trim().equals("null"), b.getText());
		assertNotNull(status.getToolTipText());
	}
}
