package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.PrintPreviewPanel;
import com.melsanor.vueframe.PreviewPanelBase;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Print preview from the File menu of a 3-page drawing, in the shown window: Exit Print
 * Preview gives back the normal view of the document, which shows its drawing, and the print
 * dialog opened from within the preview is the document's.
 */
class PrintPreviewTest {

	private FrameFixture fixture;
	private VueBean document;

	@BeforeEach
	void open() throws Exception {
		fixture = new FrameFixture();
		// Three pages, so the range 2 to 3 exists.
		fixture.server.pages = 3;
		document = fixture.open("plan.dwg");
		fixture.show();
		preview(fixture);
	}

	/** File > Print Preview, OK: the preview shows. */
	static void preview(FrameFixture fixture) throws Exception {
		// The current view is kept: from within a preview, one preview panel replaces another, so
		// instanceof alone would pass at once.
		PreviewPanelBase shown = fixture.frame.getActiveView();
		fixture.invokeLater("VueActionFilePrint", "PrintPreview");
		FrameFixture.click(FrameFixture.shown(PrintPropertiesDialog.class), 0);
		FrameFixture.await(() -> fixture.frame.getActiveView() != shown
				&& fixture.frame.getActiveView() instanceof PrintPreviewPanel);
	}

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void exitPrintPreviewGivesTheDocumentBack() throws Exception {
		exit();
	}

	/** A preview asked again from within the preview is left with one Exit Print Preview. */
	@Test
	void exitAfterAPreviewFromThePreviewGivesTheDocumentBack() throws Exception {
		preview(fixture);
		exit();
	}

	private void exit() throws Exception {
		FrameFixture.onEdt(() -> {
			((ActionListener) fixture.action("BCActionExitPrintPreview")).actionPerformed(null);
			return null;
		});
		assertFalse(fixture.frame.getActiveView() instanceof PrintPreviewPanel);
		// The very bean of the document comes back, not another one.
		assertSame(document, fixture.bean());
		assertTrue(fixture.frame.getTitle().startsWith("plan.dwg"), fixture.frame.getTitle());
		awaitDrawing(document);
		// The preview is opened again, showing the restored document can be previewed once more.
		preview(fixture);
	}

	/** Waits until the screen shows the page in the bean's view: its square black, white beside it. */
	static void awaitDrawing(VueBean bean) throws Exception {
		Robot robot = new Robot();
		// Page point (50, 50) lies beside the square, (150, 150) inside it.
		Point square = EditCopyTest.screen(bean, 150, 150), beside = EditCopyTest.screen(bean, 50, 50);
		// The alpha byte is masked off before comparing colours.
		FrameFixture.await(() -> (robot.getPixelColor(square.x, square.y).getRGB() & 0xFFFFFF) == 0x000000
				&& (robot.getPixelColor(beside.x, beside.y).getRGB() & 0xFFFFFF) == 0xFFFFFF);
	}

	/**
	 * A preview of pages 2 to 3, asked while only page 1 was shown, shows page 2, whose square is
	 * red where page 1's is black.
	 */
	@Test
	void aPreviewOfPagesNotShownYetShowsTheFirstOfThem() throws Exception {
		// Page 2 draws its square red, so its showing can be told from page 1.
		fixture.server.pageNumbered.put(2, FilePrintTest.square(0xFF0000));
		PreviewPanelBase shown = fixture.frame.getActiveView();
		fixture.invokeLater("VueActionFilePrint", "PrintPreview");
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		pages(dialog, "Range", "2", "3");
		FrameFixture.click(dialog, 0);
		FrameFixture.await(() -> fixture.frame.getActiveView() != shown && fixture.frame.getActiveView() instanceof PrintPreviewPanel);
		PrintPreviewPanel preview = (PrintPreviewPanel) fixture.frame.getActiveView();
		Robot robot = new Robot();
		FrameFixture.await(() -> {
			try {
				Rectangle canvas = FrameFixture.onEdt(() -> new Rectangle(preview.getCanvas().getLocationOnScreen(), preview.getCanvas().getSize()));
				// More than 100 red pixels, so a few stray ones cannot pass.
				return FilePrintTest.count(robot.createScreenCapture(canvas), 0xFF0000) > 100;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Chooses the pages in the print dialog: All, or Range with the page numbers typed in From and To. */
	static void pages(PrintPropertiesDialog dialog, String choice, String... fromTo) throws Exception {
		FrameFixture.onEdt(() -> {
			FrameFixture.find(dialog, JRadioButton.class).stream().filter(r -> r.getText().equals(choice)).findFirst().get().doClick();
			for (JLabel label : FrameFixture.find(dialog, JLabel.class))
				if (label.getText().equals("From") && fromTo.length == 2) {
					Component[] row = label.getParent().getComponents();
					((JTextField) row[1]).setText(fromTo[0]);
					((JTextField) row[3]).setText(fromTo[1]);
				}
			return null;
		});
	}

	/**
	 * The dialog is the document's, not that of the preview's copy, which has no document: a
	 * drawing's scaling is offered, and OK prints the document's page.
	 */
	@Test
	void thePrintDialogOfThePreviewIsTheDocuments() throws Exception {
		fixture.invokeLater("VueActionFilePrint", "Print");
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		// An enabled Scale choice shows the dialog knows the drawing.
		assertTrue(FrameFixture.find(dialog, JRadioButton.class).stream().anyMatch(r -> r.getText().equals("Scale") && r.isEnabled()));
		FilePrintTest.printTo(fixture);
		FrameFixture.click(dialog, 0);
		// Waits until a page was printed and printing ended.
		FrameFixture.await(() -> !FilePrintTest.printed.isEmpty() && !fixture.frame.getVueController().isPrinting());
		FilePrintTest.bounds(FilePrintTest.printed.get(0)); // the square is printed
	}
}
