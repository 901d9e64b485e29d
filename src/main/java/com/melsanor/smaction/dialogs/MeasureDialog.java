package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;

import java.awt.Graphics;
import java.awt.Window;
import java.util.EventObject;
import java.util.Vector;

/**
 * The non-modal 3D measure dialog: one tab per kind of measurement. Only the selected page
 * snaps and picks in the view.
 */
public class MeasureDialog extends VueBasicDialog implements CChangeListener {
	private static final String[] BUTTON_NAMES = { "RESET", "CLOSE" };

	private final MeasurePage[] pages;

	private CTabbedPane tabbedPane = null;

	/** listeners of the page changes, kept until the tabs exist */
	private final Vector changeListeners = new Vector();

	/** the page selected, -1 before the dialog is shown */
	private int currentIndex = -1;

	/** the page to select when the dialog is shown */
	private int initialIndex = 0;

	/**
	 * @param parent the parent window
	 */
	public MeasureDialog(Window parent) {
		this(parent, "MEASURE");
	}

	/**
	 * @param parent the parent window
	 * @param title resource key of the title
	 */
	public MeasureDialog(Window parent, String title) {
		super(parent, title, BUTTON_NAMES, null, true);
		// Non-modal, so the view stays usable for picking while the dialog shows.
		setModal(false);
		// createPages runs inside this constructor; a subclass override runs before that
		// subclass's own fields are assigned.
		pages = createPages();
	}

	/**
	 * @return the pages of the dialog, in tab order
	 */
	protected MeasurePage[] createPages() {
		return new MeasurePage[] { new MeasureDistancePage(this), new MeasureAnglePage(this),
			new MeasureArcPage(this), new MinDistancePage(this), new VertexCoordinatesPage(this),
			new MeasureLengthPage(this), new MeasureSurfacePage(this) };
	}

	@Override
	protected void buildDialog() {
		super.buildDialog();
		tabbedPane = GUIFactory.createTabbedPane();
		for (int i = 0; i < pages.length; i++) {
			tabbedPane.add(pages[i].getPanel());
			tabbedPane.setTitleAt(i, pages[i].getTitle());
		}
		// Applies a page chosen through setSelectedIndex before the tabs existed.
		tabbedPane.setSelectedIndex(initialIndex);
		// The dialog's own listener comes first, then the listeners queued by addChangeListener.
		tabbedPane.addChangeListener(this);
		for (int i = 0; i < changeListeners.size(); i++) {
			tabbedPane.addChangeListener((CChangeListener) changeListeners.elementAt(i));
		}
		addToCenter(tabbedPane);
	}

	/**
	 * Shows the dialog with a page selected.
	 *
	 * @param keepSelection true to keep what the page measures, false to start anew
	 * @param pageIndex the page to select
	 */
	public void open(boolean keepSelection, int pageIndex) {
		// Checked against the page count; an index out of range keeps the page selected before.
		setSelectedIndex(pageIndex);
		show();
		// Called after show, because stateChanged does nothing while the dialog is hidden; reset
		// comes last so it works on the page that now has the snapping.
		stateChanged(null);
		if (!keepSelection) {
			reset();
		}
	}

	/**
	 * Adds a listener told when another page is selected.
	 */
	public void addChangeListener(CChangeListener listener) {
		changeListeners.addElement(listener);
		// Before buildDialog the listener is only queued; buildDialog adds it to the tabs.
		if (tabbedPane != null) {
			tabbedPane.addChangeListener(listener);
		}
	}

	public int getSelectedIndex() {
		return (tabbedPane != null) ? tabbedPane.getSelectedIndex() : initialIndex;
	}

	public void setSelectedIndex(int index) {
		if (index < 0 || index >= pages.length) {
			return;
		}
		initialIndex = index;
		if (tabbedPane != null) {
			tabbedPane.setSelectedIndex(index);
		}
	}

	public MeasurePage getSelectedPage() {
		// Before the tabs exist, this is the page chosen for the next show.
		return pages[getSelectedIndex()];
	}

	/**
	 * Gives the snapping to the page selected, once per page change.
	 */
	@Override
	public void stateChanged(EventObject event) {
		int index = getSelectedIndex();
		// The same page again, or a hidden dialog, changes nothing, so snapping moves once per
		// page change.
		if (index == currentIndex || !isShowing()) {
			return;
		}
		// -1 means no page has the snapping yet.
		if (currentIndex >= 0) {
			pages[currentIndex].enableSnapping(false);
		}
		currentIndex = index;
		pages[index].updateSnapOptions();
	}

	/**
	 * Starts the measurement of the page selected anew.
	 */
	public void reset() {
		getSelectedPage().reset();
	}

	/**
	 * Draws the measurement of the page selected on the view.
	 */
	public void draw(Graphics g) {
		getSelectedPage().draw(g);
	}

	public void onEntityChanged() {
		getSelectedPage().onEntityChanged();
	}

	public void onCoordinateSystemChanged() {
		getSelectedPage().onCoordinateSystemChanged();
	}

	public void onSelectionChanged() {
		getSelectedPage().onSelectionChanged();
	}

	protected MarkupBean getMarkupBean4() {
		return getPerformer().getMarkupBean();
	}

	@Override
	protected void buttonAction(int button) {
		switch (button) {
		case 0:
			reset();
			break;
		case 1:
			close();
			break;
		default:
			super.buttonAction(button);
		}
	}

	/**
	 * Takes the snapping back from the pages and clears their measurements.
	 */
	@Override
	public void close() {
		for (int i = 0; i < pages.length; i++) {
			pages[i].enableSnapping(false);
			pages[i].clear(true);
		}
		// Back to -1 so the next open gives snapping to the selected page, even if it is the same
		// page.
		currentIndex = -1;
		super.close();
	}
}
