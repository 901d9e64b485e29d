/*
 * Shows a modal, fixed-size rich-text note editor along with the note's name, author and keywords.
 * Callers load content with setRTF, show the dialog, then read back getRTF and the metadata
 * getters. The Information item edits the metadata through MarkupNoteInfoDialog. The Print item
 * hands off to the inner NotePrinter, which puts a bold underlined title line before a copy of the
 * content and prints it in pages.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.IntPair;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.WindowConstants;

public class MarkupNoteDialog extends BaseDialog implements ActionListener {
	private CRTFEditorPane editor;
	private Frame frame;
	private CMenu[] menus;
	private String noteName;
	private String author;
	private String keywords;

	private String filePath = null;

	public MarkupNoteDialog(final Frame f, final String noteName, final String author, final String keywords) {
		super(f, getLocalizedString("NOTE"));
		this.frame = f;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		final int w = 400;
		final int h = 400;
		setSize(w, h);
		editor = GUIFactory.createRTFEditorPane();
		Component comp = (Component) editor;
		// The editor is wrapped in a scroll pane only when it reports that it does not already
		// scroll. Either way, comp ends up as the single component added to the content pane.
		if (editor.isScrolled() == false) {
			final CScrollPane scrollPane = GUIFactory.createScrollPane();
			scrollPane.setViewportView(comp);
			comp = (Component) scrollPane;
		}
		getContentPane().add(comp);
		initMenus();
		this.noteName = noteName;
		this.author = author;
		this.keywords = keywords;
		setResult(true);
	}

	/** Disables editing. */
	public void setReadOnly(final boolean b) {
		// Only true has an effect: every menu is disabled and the editor is made non-editable.
		// Passing false leaves both as they are.
		if (b == true) {
			for (int i = 0; i < menus.length; i++) {
				menus[i].setEnabled(false);
			}
			editor.setEditable(false);
		}
	}

	@Override
	public void setVisible(final boolean b) {
		super.setVisible(b);
		if (b == false) {
			// When the dialog is hidden, each menu is hidden too; the null check covers the case
			// where the menu array has not been created yet.
			if (menus != null) {
				for (int i = 0; i < menus.length; i++) {
					menus[i].setVisible(false);
				}
			}
		}
	}

	public final static String getLocalizedString(final String key) {
		// A missing resource falls back to the key itself, so the title shows NOTE rather than
		// null.
		String s = Resources.loadMrkDialogString(key);
		if (s == null) {
			s = key;
		}
		return s;
	}

	private CMenu createMenu(final String menuString, final String[] items) {
		final CMenu menu = GUIFactory.createMenu();
		menu.setText(getLocalizedString(menuString));
		for (int i = 0; i < items.length; i++) {
			// Each item is obtained from the editor for its key; this method only sets the item's
			// localized label.
			final CMenuItem item = editor.createMenuItem(items[i]);
			item.setText(getLocalizedString(items[i]));
			menu.add(item);
		}
		return menu;
	}

	private void initMenus() {
		final CMenuBar menuBar = GUIFactory.createMenuBar();
		menus = new CMenu[3];
		menus[0] = createMenu("FILE", new String[] { "INFORMATION_DOTS", "PRINT_DOTS", });
		// The components come back in the order of the keys above, so index 0 is the information
		// item and index 1 is the print item. Reordering the keys means changing these indices.
		final Component[] fileItems = menus[0].getMenuComponents();
		final CMenuItem infoItem = ((CMenuItem) (fileItems[0]));
		infoItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				final MarkupNoteInfoDialog infoDialog = new MarkupNoteInfoDialog(frame, noteName, author, keywords);
				infoDialog.show();
				// The metadata is copied back only when the info dialog reports success; Cancel
				// keeps the previous values.
				if (infoDialog.getResult() == true) {
					noteName = infoDialog.getName();
					author = infoDialog.getAuthor();
					keywords = infoDialog.getKeywords();
				}
			}
		});
		final CMenuItem printItem = ((CMenuItem) (fileItems[1]));
		printItem.addActionListener(new NotePrinter());
		menus[1] = createMenu("EDIT", new String[] { "CUT", "COPY", "PASTE", });
		// Find is not one of the editor's items, so it is built as a plain item and appended after
		// Cut, Copy and Paste.
		final CMenuItem editItem = GUIFactory.createMenuItem();
		editItem.setText(getLocalizedString("FIND_DOTS"));
		editItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				new FindDialog(frame, editor).show();
			}
		});
		menus[1].add(editItem);
		menus[2] = createMenu("FONT", new String[] { "BOLD", "UNDERLINE", "ITALIC", });
		for (int i = 0; i < menus.length; i++) {
			menuBar.add(menus[i]);
		}
		setCMenuBar(menuBar);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
	}

	public byte[] getRTF() {
		return editor.getRTF();
	}

	public void setRTF(byte[] rtf) {
		// A null argument becomes an empty array, so the editor always receives a non-null value.
		if (rtf == null) {
			rtf = new byte[0];
		}
		editor.setRTF(rtf);
	}

	public String getNoteName() {
		return noteName;
	}

	public String getAuthor() {
		return author;
	}

	public String getKeywords() {
		return keywords;
	}

	/**
	 *  Sets the filePath attribute of the MarkupNoteDialog object
	 *
	 * @param  filePath  The new filePath value
	 */
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
	}

	/**
	 *  Gets the filePath attribute of the MarkupNoteDialog object
	 *
	 * @return    The filePath value
	 */
	public String getFilePath() {
		return this.filePath;
	}

	/**
	 * Acts as both the Print menu listener and the page painter: actionPerformed fills printPane
	 * and starts the job, and the printing system then calls print once per page of that pane.
	 */
	private class NotePrinter implements ActionListener, Printable {
		private CRTFEditorPane printPane = null;

		@Override
		public int print(final Graphics g, final PageFormat pf, final int pageIndex) {
			if (printPane == null) {
				return Printable.NO_SUCH_PAGE;
			}
			final int borderSize = 16;
			final int startX = (int) pf.getImageableX() + borderSize;
			final int startY = (int) pf.getImageableY() + borderSize;
			final int width = (int) pf.getImageableWidth() - borderSize * 2;
			final int height = (int) pf.getImageableHeight() - borderSize * 2;
			final int lleft = 16;
			final int pageHeight = height;
			// Page metrics are recomputed on every call, with the text width reduced by lleft.
			// actionPerformed repeats the same reductions so that both agree on the page count.
			// For an imageable width of 468, width is 436 and the text is laid out in 420.
			final List pges = printPane.calculatePagesMetrics(width - lleft, pageHeight);
			if (pges == null || pges.size() <= pageIndex) {
				return Printable.NO_SUCH_PAGE;
			}
			final IntPair page = (IntPair) pges.get(pageIndex);

			final Graphics2D g2d = (Graphics2D) g;
			final Shape savedClip = g2d.getClip();
			final AffineTransform saved = g2d.getTransform();
			try {
				// The shift places the page's first y at the top margin. The clip, in pane
				// coordinates after the shift, spans first through second inclusive, hence the +1:
				// a page from 600 to 1199 gets a clip 600 high starting at 600.
				g2d.translate(startX, startY - page.getFirst());
				g2d.setClip(0, page.getFirst(), width, page.getSecond() - page.getFirst() + 1);

				printPane.print(g2d);
			}
			finally {
				g2d.setTransform(saved);
				g2d.setClip(savedClip);
			}

			return Printable.PAGE_EXISTS;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			try {
				// A fresh pane is built for each print, so the title and content are never
				// appended after an earlier print's text.
				printPane = GUIFactory.createRTFEditorPane();

				String jobName = noteName;
				String filepath = filePath;
				if (filepath != null && filepath.trim().length() > 0) {
					// Backslashes become slashes because in RTF a backslash starts a control word
					// and would break the title line.
					filepath = filepath.replace("\\", "/");
					jobName = jobName + " - " + filepath.trim();
					printPane.appendRTF(("{\\rtf1" + "\\tab\\b\\ul " + noteName + " - " + filepath + "\\ul0\\b0}").getBytes());
				}
				else {
					printPane.appendRTF(("{\\rtf1" + "\\tab\\b\\ul " + noteName + "\\ul0\\b0}").getBytes());
				}
				printPane.appendRTF(editor.getRTF());

				final PrinterJob printerJob = PrinterJob.getPrinterJob();
				if (jobName != null) {
					printerJob.setJobName(jobName);
				}
				final Book book = new Book();
				final PageFormat pageFormat = printerJob.defaultPage();
				final List pages = printPane.calculatePagesMetrics((int) pageFormat.getImageableWidth() - 16 * 2 - 16,
						(int) pageFormat.getImageableHeight() - 16 * 2);
				// The book always holds at least one page, even when the metrics are null or
				// empty.
				book.append(this, pageFormat, (pages == null || pages.isEmpty()) ? 1 : pages.size());
				printerJob.setPageable(book);
				if (printerJob.printDialog()) {
					// Printing happens only after the user confirms the dialog; page 0 is first
					// re-registered with the default page format.
					book.setPage(0, this, printerJob.defaultPage());
					printerJob.print();
				}
			}
			catch (final Exception ex) {
				Messages.error("Error while printing markup note.", ex);
			}
		}

	}

}
