package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vueaction.dialogs.PrintStatusDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;
import com.melsanor.vueframe.VueController;
import com.melsanor.vueframe.VuePrintable;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Printing from the File menu: after OK in the print properties dialog, the print job asks the
 * viewer's printable for the pages and gets the document drawn on the paper. The JDK's job needs
 * a print service, which this machine lacks; the printer the action made is given a job that
 * draws each page into an image at 144 dpi. The document's view, in the shown window, still shows
 * its drawing afterwards, and a print preview opens.
 */
class FilePrintTest {

	/**
	 * Static so that the printer job, which has no link to the test, can add to it. Copy-on-write
	 * because pages are added on the printing thread while the test reads the list.
	 */
	static final List<BufferedImage> printed = new CopyOnWriteArrayList<>();

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void printingDrawsTheDocumentOnThePage() throws Exception {
		fixture = new FrameFixture();
		VueBean document = fixture.open("page.png");
		fixture.show();

		// Invoked later because the properties dialog is modal and would block the call until it
		// closes.
		fixture.invokeLater("VueActionFilePrint", "Print");
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		printTo(fixture);
		// Button 0 is OK.
		FrameFixture.click(dialog, 0);
		// Waits for a page and for the job to have ended.
		FrameFixture.await(() -> !printed.isEmpty() && !fixture.frame.getVueController().isPrinting());

		assertEquals(1, printed.size());
		// the page, 400 wide, fills the width within the quarter-inch margins; its square keeps its shape
		BufferedImage page = printed.get(0);
		Rectangle square = bounds(page);
		// At 144 dpi each quarter-inch margin is 36 pixels. The 400-dot page fills what is left,
		// and its 100-dot square takes a quarter of it. Paper 612 points wide gives (1224 - 72) /
		// 4 = 288.
		assertEquals((page.getWidth() - 2 * 36) / 4.0, square.width, 3, square.toString());
		assertEquals(square.width, square.height, 3, square.toString());

		PrintPreviewTest.awaitDrawing(document);
		PrintPreviewTest.preview(fixture);
	}

	/**
	 * On the Margins tab, with the units set to millimetres and 6.35 (a quarter inch) typed in each
	 * margin, OK prints the page within those margins, as in inches.
	 */
	@Test
	void printingWithTheMarginsInMillimetresDrawsTheDocumentOnThePage() throws Exception {
		fixture = new FrameFixture();
		fixture.open("page.png");
		fixture.show();

		fixture.invokeLater("VueActionFilePrint", "Print");
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		FrameFixture.onEdt(() -> {
			JTabbedPane tabs = FrameFixture.find(dialog, JTabbedPane.class).get(0);
			tabs.setSelectedIndex(tabs.indexOfTab("Margins"));
			Container margins = (Container) tabs.getSelectedComponent();
			// Mms selects millimetres.
			FrameFixture.find(margins, JComboBox.class).get(0).setSelectedItem("Mms");
			for (JTextField field : FrameFixture.find(margins, JTextField.class))
				field.setText("6.35");
			return null;
		});
		printTo(fixture);
		new Thread(() -> { // a margin warning in its place would hold the click
			try {
				FrameFixture.click(dialog, 0);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}).start();
		FrameFixture.await(() -> !printed.isEmpty() && !fixture.frame.getVueController().isPrinting());

		BufferedImage page = printed.get(0);
		assertEquals((page.getWidth() - 2 * 36) / 4.0, bounds(page).width, 3);
	}

	/**
	 * All pages of a 3-page drawing, with only page 1 shown so far, are printed, each its own: the
	 * square of page 1 black, of page 2 red, of page 3 blue; the print status window reads the job
	 * OK with its 3 pages.
	 */
	@Test
	void printingAllPagesPrintsEachPage() throws Exception {
		fixture = new FrameFixture();
		fixture.server.pages = 3;
		// Page 1 keeps the server's own image, which has a black square.
		fixture.server.pageNumbered.put(2, square(0xFF0000));
		fixture.server.pageNumbered.put(3, square(0x0000FF));
		fixture.open("plan.dwg");
		fixture.show();

		fixture.invokeLater("VueActionFilePrint", "Print");
		PrintPropertiesDialog dialog = FrameFixture.shown(PrintPropertiesDialog.class);
		PrintPreviewTest.pages(dialog, "All");
		printTo(fixture);
		FrameFixture.click(dialog, 0);
		JTable jobs = FrameFixture.find(FrameFixture.shown(PrintStatusDialog.class), JTable.class).get(0);
		FrameFixture.await(() -> "OK".equals(jobs.getValueAt(0, 3)), 30); // the double encodes each page at 144 dpi
		// Column 2 reads the pages printed out of all pages.
		assertEquals("3/3", jobs.getValueAt(0, 2));

		assertEquals(3, printed.size());
		// Fails unless page 1 has black on it.
		bounds(printed.get(0));
		// More than 1000 pixels of the colour shows the square itself, not a stray edge.
		assertTrue(count(printed.get(1), 0xFF0000) > 1000);
		assertTrue(count(printed.get(2), 0x0000FF) > 1000);
	}

	/** A page of the server's size, white with a square (100,100)-(200,200) of the colour. */
	static BufferedImage square(int rgb) {
		BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 400, 300);
		g.setColor(new java.awt.Color(rgb));
		g.fillRect(100, 100, 100, 100);
		g.dispose();
		return page;
	}

	/** The number of pixels in the image of about the colour (each part within 40). */
	static int count(BufferedImage image, int rgb) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++) {
				int p = image.getRGB(x, y);
				// Each of red, green and blue must be within 40 of the colour.
				if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 40 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 40
						&& Math.abs((p & 255) - (rgb & 255)) < 40)
					n++;
			}
		return n;
	}

	/** The printer the action made for its dialog prints through a job that draws into images. */
	static void printTo(FrameFixture fixture) throws ReflectiveOperationException {
		// Cleared here so each job's pages are counted from zero.
		printed.clear();
		// The private printer of the controller is reached through reflection. It must be the
		// Pageable the job prints, and the job replaces its own print job.
		Object printer = field(VueController.class, "printer").get(fixture.frame.getVueController());
		PrinterJob job = new ImagePrinterJob();
		job.setPageable((Pageable) printer);
		field(VuePrintable.class, "printJob").set(printer, job);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The bounds of the black pixels. */
	static Rectangle bounds(BufferedImage page) {
		Rectangle r = null;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				// The alpha is masked off. Only pure black counts, so grey edges do not widen the
				// bounds.
				if ((page.getRGB(x, y) & 0xFFFFFF) == 0) {
					r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
				}
			}
		}
		assertNotNull(r, "nothing black on the page");
		return r;
	}

	/** A printer that draws each page of the job into a white image of the paper's size at 144 dpi. */
	private static class ImagePrinterJob extends PrinterJob {

		private Pageable document;
		private String name = "";

		@Override
		public void setPageable(Pageable document) {
			this.document = document;
		}

		/**
		 * Only a Pageable is supported, since that is what printTo hands over.
		 */
		@Override
		public void setPrintable(Printable painter) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setPrintable(Printable painter, PageFormat format) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void print() throws PrinterException {
			// With an unknown page count, the loop runs until a page answers NO_SUCH_PAGE.
			for (int i = 0; document.getNumberOfPages() == Pageable.UNKNOWN_NUMBER_OF_PAGES
					|| i < document.getNumberOfPages(); i++) {
				PageFormat format = document.getPageFormat(i);
				// A page format is measured in points, 72 to the inch, so twice its size gives 144
				// dpi.
				BufferedImage page = new BufferedImage((int) (2 * format.getWidth()), (int) (2 * format.getHeight()),
						BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				// The scale lets the printable draw in points as on paper, and the clip keeps its
				// drawing inside the imageable area.
				g.scale(2, 2);
				g.clip(new Rectangle2D.Double(format.getImageableX(), format.getImageableY(),
						format.getImageableWidth(), format.getImageableHeight()));
				int result = document.getPrintable(i).print(g, format, i);
				g.dispose();
				// A page that does not exist ends the job and is not kept.
				if (result == Printable.NO_SUCH_PAGE) {
					return;
				}
				printed.add(page);
			}
		}

		@Override
		public boolean printDialog() {
			// Accepts without showing anything, so no dialog blocks the test.
			return true;
		}

		@Override
		public PageFormat pageDialog(PageFormat page) {
			return page;
		}

		@Override
		public PageFormat defaultPage(PageFormat page) {
			// The copy lets the caller change the page format without touching the one passed in.
			return (PageFormat) page.clone();
		}

		@Override
		public PageFormat validatePage(PageFormat page) {
			return page;
		}

		@Override
		public void setCopies(int copies) {
		}

		@Override
		public int getCopies() {
			return 1;
		}

		@Override
		public String getUserName() {
			return "tester";
		}

		@Override
		public void setJobName(String jobName) {
			name = jobName;
		}

		@Override
		public String getJobName() {
			return name;
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean isCancelled() {
			return false;
		}
	}
}
