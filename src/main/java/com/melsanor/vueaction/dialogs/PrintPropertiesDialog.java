/*
 * Tabbed dialog for editing print settings and starting a print. buildDialog creates five property
 * pages and records each in panelHandlers under its Swing panel. The methods that walk the tabs
 * use this to map each tab component back to its page and act on it by type. Leaving a tab first
 * validates the active page. OK validates it, writes every page back into the shared
 * PrintProperties, saves the resulting profile entries and queues the print on the performer's
 * root job group. The printing flag and the dialog result decide whether printers are freed when
 * the window closes.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VuePrinter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Hashtable;

import javax.print.attribute.standard.MediaSizeName;

public class PrintPropertiesDialog extends VueBasicDialog implements CChangeListener, ActionListener, WindowListener, PrintAreaSelector.AreaListener {

	/**
	 * Button indexes 0 and 2 are handled in buttonAction; CANCEL at 1 goes to the inherited
	 * handler.
	 */
	private static final String[] buttonNames = { "OK", "CANCEL", "HELP" };

	/**
	 * Maps each page's panel component to its page object; the keys are the components placed in
	 * tabbedPane.
	 */
	private Hashtable panelHandlers;
	private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
	private PrintProperties printProperties = null;
	private CButton previewButton = null;
	/**
	 * Set when a print is queued and cleared by the print job; windowClosed skips freeing printers
	 * while it is set.
	 */
	private boolean printing = false;
	private boolean previewMode = false;
	/**
	 * When set, OK commits the settings and closes without printing.
	 */
	private boolean suppressPrint = false;
	private VueBean vueBean;
	private MediaSizeName mediaSize;
	private PropertyPageBase activePanel = null;
	/**
	 * Cleared while stateChanged puts the old tab back, so that programmatic selection is not
	 * validated again.
	 */
	private boolean tabChangeEnabled = true;
	/**
	 * Non-null means batch mode. The footer then shows the file count, the options page is locked
	 * and OK runs a batch print.
	 */
	private DocID[] batchDocIDs = null;

	public PrintPropertiesDialog(Window parent, VueBean vueBean) {
		super(parent, "PRINTPROPS", PrintPropertiesDialog.buttonNames, null, true);
		this.vueBean = vueBean;
		setButtonsRightAligned(true);
	}

	@Override
	protected void buildDialog() {

		super.buildDialog();

		// Filled before any page is created, so getInsertCodes already returns the codes while the
		// pages are constructed.
		insertCodes = buildInsertCodes();

		panelHandlers = new Hashtable();

		addToCenter(tabbedPane, BorderLayout.CENTER);

		PrintOptionsPanel printOptionsPanel = new PrintOptionsPanel(this);
		addPanel(printOptionsPanel);

		HeaderFooterPanel headersPanel = new HeaderFooterPanel(this);
		// The DisableHeaders profile flag greys out the whole header and footer page, including
		// nested components.
		if (getPrintProfile().getBoolean("PrintOptions", "DisableHeaders", false)) {
			headersPanel.setEnabled(false);
			setContainerEnabled((Container) headersPanel.getPanel(), false);
		}
		addPanel(headersPanel);

		printOptionsPanel.addObserver(headersPanel);

		WatermarkPanel watermarkPanel = new WatermarkPanel(this);
		if (getPrintProfile().getBoolean("PrintOptions", "DisableWatermark", false)) {
			setContainerEnabled((Container) watermarkPanel.getPanel(), false);
		}
		addPanel(watermarkPanel);

		PrintMarginsDialog printMarginsPanel = new PrintMarginsDialog(this);
		addPanel(printMarginsPanel);

		printOptionsPanel.addObserver(printMarginsPanel);

		BCPenSettings penSettingsPanel = new BCPenSettings(this, 2);
		addPanel(penSettingsPanel);

		CPanel footer = buildFooterPanel();
		addToSouth(footer, BorderLayout.BEFORE_LINE_BEGINS);

		// activePanel is set before the change listener is attached, because stateChanged calls
		// validateProperties on it.
		selectPanel(tabbedPane.getComponentAt(0));
		tabbedPane.addChangeListener(this);
		tabbedPane.setSelectedIndex(0);

		center();

		addWindowListener(this);
	}

	public void setMediaSize(MediaSizeName mediaSize) {
		this.mediaSize = mediaSize;
	}

	private CPanel buildFooterPanel() {
		String text;
		CPanel footer = GUIFactory.createPanel(new BorderLayout());
		if (isBatchPrint()) {
			// Example with three batch files: a space, the BATCH_MODE text, ": 3", then the
			// FILES_SELECTED text. Exactly one file uses FILE_SELECTED instead.
			text = " " + getResource("BATCH_MODE") + ": " + batchDocIDs.length;
			if (batchDocIDs.length == 1) {
				text += " " + getResource("FILE_SELECTED");
			} else {
				text += " " + getResource("FILES_SELECTED");
			}
			CLabel label = GUIFactory.createLabel(text);
			footer.add((Component) label);
		} else {
			// Only non-batch dialogs get the preview button, so previewButton stays null in batch
			// mode.
			previewButton = buildButton("PARTIALPREVIEW");
			addButton(footer, previewButton);
		}
		return footer;
	}

	/**
	 * Enables or disables a component tree recursively. Nested containers go through the recursive
	 * call, and leaf text components also get their editability set to match.
	 */
	private void setContainerEnabled(Container container, boolean enabled) {
		container.setEnabled(enabled);

		Component[] children = container.getComponents();

		for (int ii = 0; ii < children.length; ii++) {
			if (children[ii] instanceof Container) {
				setContainerEnabled((Container) children[ii], enabled);
				continue;
			}

			children[ii].setEnabled(enabled);
			if (children[ii] instanceof CTextComponent) {
				((CTextComponent) children[ii]).setEditable(enabled);
			}
		}
	}

	private void addPanel(PropertyPageBase panel) {
		panelHandlers.put(panel.getPanel(), panel);
		tabbedPane.add((Component) panel.getPanel());
		// The page just added is the last tab, so its title goes at the tab count minus one.
		int tabCount = tabbedPane.getTabCount() - 1;
		if (tabCount >= 0) {
			tabbedPane.setTitleAt(tabCount, panel.getTitle());
		}
	}

	public void applyFileInfo(PAN_CtlFileInfo fileInfo) {
		// Tabs exist only once buildDialog has run, so construct() comes before the walk, as in
		// the other tab-walking methods.
		construct();

		int index = 0;
		int count = tabbedPane.getTabCount();
		Object panel;

		while (index < count) {
			panel = panelHandlers.get(tabbedPane.getComponentAt(index));

			if (panel instanceof PrintOptionsPanel) {
				// Preview mode on the options page follows whether the active view is a
				// CompareFrame, and batch mode locks the page.
				boolean previewMode = getFrame().getActiveView() instanceof CompareFrame;
				((PrintOptionsPanel) panel).setPreviewMode(previewMode);
				((PrintOptionsPanel) panel).setFileInfo(fileInfo);
				((PrintOptionsPanel) panel).setLocked(batchDocIDs != null);
			}
			index++;
		}
	}

	public void setHeadersEnabled(boolean enabled) {
		construct();

		int index = 0;
		int count = tabbedPane.getTabCount();
		Object panel;
		Component component;

		while (index < count) {
			component = tabbedPane.getComponentAt(index);
			panel = panelHandlers.get(component);

			if (panel instanceof HeaderFooterPanel) {
				setContainerEnabled((Container) component, enabled);
				break;
			}
			index++;
		}
	}

	public void setWatermarkEnabled(boolean enabled) {
		construct();

		int index = 0;
		int count = tabbedPane.getTabCount();
		Object panel;
		Component component;

		while (index < count) {
			component = tabbedPane.getComponentAt(index);
			panel = panelHandlers.get(component);

			if (panel instanceof WatermarkPanel) {
				setContainerEnabled((Container) component, enabled);
				break;
			}
			index++;
		}
	}

	public PrintProperties getPrintProperties() {
		return printProperties;
	}

	public void setPrintProperties(PrintProperties printProperties) {
		// The properties are stored, then every page loads them and the first tab is reselected.
		this.printProperties = printProperties;
		int index = 0;
		int count;
		Object panel;

		construct();

		count = tabbedPane.getTabCount();

		while (index < count) {
			panel = panelHandlers.get(tabbedPane.getComponentAt(index));
			if (panel instanceof PropertyPageBase) {
				((PropertyPageBase) panel).setProperties(printProperties);
			}
			index++;
		}
		tabbedPane.setSelectedIndex(0);
	}

	public void setSuppressPrint(boolean suppressPrint) {
		this.suppressPrint = suppressPrint;
	}

	@Override
	public void show() {
		// Reset on every show, so that closing without printing frees the printers.
		printing = false;
		super.show();
	}

	@Override
	protected void buttonAction(int index) {
		switch (index) {
		case 0: // OK

			// A failed validation leaves the dialog open. Otherwise the settings are printed
			// unless suppressed, and the dialog closes with a positive result.
			if (!commitProperties()) {
				// validation failed; keep the dialog open
			} else {
				if (!suppressPrint) {
					printDocuments(printProperties, batchDocIDs);
				}
				setResult(true);
				close();
			}
			break;

		case 2: // HELP
			getFrame().help();
			break;

		case 3:
			// The partial preview opens whatever the commit returns, using the current
			// printProperties.
			commitProperties();
			new PartialPreviewDialog(this, printProperties).show();
			break;

		default:
			super.buttonAction(index);
			break;
		}
	}

	public void releasePrinters() {
		getFrame().getVueController().freePrinters();
	}

	private void selectPanel(Object object) {
		activePanel = (PropertyPageBase) panelHandlers.get(object);

		if (activePanel != null) {
			activePanel.selectNotify();
		}
	}

	private PropertyPageBase getActivePanel() {
		return activePanel;
	}

	@Override
	public void stateChanged(EventObject event) {
		construct();

		if (tabChangeEnabled) {
			// An invalid active page vetoes the tab change by putting its tab back.
			// tabChangeEnabled is cleared meanwhile, so the resulting change event is ignored.
			if (activePanel.validateProperties()) {
				selectPanel(tabbedPane.getSelectedComponent());
			} else {
				tabChangeEnabled = false;
				tabbedPane.setSelectedComponent((Component) activePanel.getPanel());
				tabChangeEnabled = true;
			}
		}
	}

	private String[] insertCodes = null;

	/**
	 * Returns the eighteen fixed insert-code labels, followed by one "%X<name>" code per child of
	 * the performer's CSI_ListAllProperties property; a child named Author adds "%X<Author>".
	 * Without a performer, that property or its children, only the fixed labels are returned.
	 */
	private String[] buildInsertCodes() {
		String[] extras = { getResource("INSERTCODE"), getResource("DOCPATH"), getResource("DOCDRIVE"),
				getResource("DOCDIR"), getResource("DOCNAME"), getResource("DOCEXT"), getResource("PGCOUNT"),
				getResource("CURPGNUM"), getResource("TILEDPGCOUNT"), getResource("TILENUM"), getResource("DATEY"),
				getResource("DATEMO"), getResource("DATED"), getResource("DATEW"), getResource("DATEH"),
				getResource("DATEMN"), getResource("DATES"), getResource("NEWLINE") };
		if (getPerformer() == null) {
			return extras;
		}

		Property props = getPerformer().getProperty("CSI_ListAllProperties");
		if (props != null && props.getName().equals("CSI_ListAllProperties") == true) {
			Property[] propArray = props.getChildren();

			if (propArray == null || propArray.length == 0) {
				return extras;
			}

			String rootString = "%X<";
			int ii;
			int extraCount = extras.length;

			String[] codes = new String[extras.length + propArray.length];

			System.arraycopy(extras, 0, codes, 0, extras.length);

			for (ii = 0; ii < propArray.length; ii++) {
				codes[extraCount + ii] = rootString + propArray[ii].getName() + ">";
			}
			return codes;
		} else {
			return extras;
		}
	}

	String[] getInsertCodes() {
		return insertCodes;
	}

	private boolean commitProperties() {
		return applyProperties(true);
	}

	/**
	 * Only the active page is validated. If it passes, every page is written back: the options
	 * page through commitOptions and the rest through updateProperties. Returns false, with
	 * nothing written, when there is no active page or it fails.
	 */
	private boolean applyProperties(boolean showMessage) {
		int index = 0;
		int count;
		Object panel;

		boolean validated = false;

		if (getActivePanel() != null && getActivePanel().validateProperties()) {
			validated = true;
			count = tabbedPane.getTabCount();

			while (index < count) {
				panel = panelHandlers.get(tabbedPane.getComponentAt(index));
				if (panel instanceof PrintOptionsPanel) {
					((PrintOptionsPanel) panel).commitOptions(showMessage);
				} else if (panel instanceof PropertyPageBase) {
					((PropertyPageBase) panel).updateProperties();
				}
				index++;
			}
		}

		return validated;
	}

	protected void showPrinterProperties() {
		// Runs on the performer's job group. The pages are written back without messages, the
		// printer's own dialog is shown, and a non-null result is loaded into every page.
		Job configureAdapterJob = new Job("ShowPrintDialog") {
			@Override
			public void doWork() {
				applyProperties(false);

				try {
					PrintProperties result = getVuePrinter(printProperties).showDialog();
					if (result != null) {
						setPrintProperties(result);
					}
				} catch (InstantiationException e) {

				} finally {

				}
			}
		};
		getPerformer().getRootJobGroup().add(configureAdapterJob);
	}

	protected void openPrintEditor() {
		// The dialog stays hidden while the area selector is open; applyRange later stores a range
		// on the options page and shows the dialog again.
		setVisible(false);
		new PrintAreaSelector(getFrame(), this);
	}

	public void applyRange(PAN_CtlRange range) {
		Component component;
		Object panel;

		for (int ii = 0; ii < tabbedPane.getTabCount(); ii++) {
			component = tabbedPane.getComponentAt(ii);
			panel = panelHandlers.get(component);
			if (panel instanceof PrintOptionsPanel) {
				((PrintOptionsPanel) panel).setSelectedArea(range);
				break;
			}
		}

		this.setVisible(true);
	}

	private void printDocuments(PrintProperties printProperties, DocID[] docIds) {
		printing = true;
		// save the chosen print settings to the profile
		if (printProperties != null) {
			// The chosen settings are added to the print profile before the job is queued.
			WIN_INIENTRY[] profile = printProperties.getProfile();
			getPrintProfile().add(profile);
		}
		final PrintProperties props = printProperties;
		final DocID[] docIDs = docIds;
		if (getPerformer().getMarkupBean() != null) {
			getPerformer().getMarkupBean().selectionClear();
		}
		Job printJob = new Job("FilePrint") {
			@Override
			public void doWork() {
				// Batch mode is checked first, so a batch print ignores previewMode. The preview
				// path returns before printing is cleared.
				if (isBatchPrint()) {
					getFrame().getVueController().batchPrint(docIDs, props);
				} else if (isPreviewMode()) {
					getFrame().getVueController().printPreview(props);
					return;
				} else {
					getFrame().getVueController().printFile(props);
				}
				printing = false;
			}
		};
		getPerformer().getRootJobGroup().add(printJob);
	}

	public void setBatchDocIDs(DocID[] batchDocIDs) {
		this.batchDocIDs = batchDocIDs;
	}

	public boolean isBatchPrint() {
		return (batchDocIDs != null);
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public boolean isPreviewMode() {
		return previewMode;
	}

	private Profile getPrintProfile() {
		ServerControl serverControl = getFrame().getServerControl();
		// The server profile is used when a server connection exists; otherwise the frame's
		// profile is used.
		return (serverControl != null ? serverControl.getProfile() : getFrame().getProfile());
	}

	protected void setPreviewEnabled(boolean enabled) {
		if (previewButton != null) {
			previewButton.setEnabled(enabled);
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
		// Printers are freed only when the dialog closed without a positive result and no print is
		// in progress.
		if (!printing && !getResult()) {
			this.releasePrinters();
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {

	}

	@Override
	public void windowOpened(WindowEvent e) {
		tabbedPane.requestFocus();
	}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	public boolean checkScaling(PrintOptions option) {
		// A scaling of zero skips the check. Otherwise the tile count is compared with the
		// absolute tile limit: a positive limit refuses outright, and a negative one asks the
		// user. With 4 x 3 tiles, a limit of 10 gives a warning, and a limit of -10 opens the
		// override dialog for 10 tiles.
		if (option.getScaling() == 0) {
			return true;
		}

		// The printer is asked for tiles using a new PrintProperties built from the current one
		// with the candidate options.
		PrintProperties p = new PrintProperties(printProperties);
		p.setOptions(new PrintOptions(option));

		VuePrinter printer = getVuePrinter(p);

		Dimension tileDim = printer.getTileDimensions();
		int tileLimit = getTileLimit();

		if ((tileDim.width * tileDim.height) > Math.abs(tileLimit)) {
			if (tileLimit > 0) {
				showWarning("SCALING_ERROR", new String[] { tileLimit + "" });
				return false;
			} else {
				return showOverrideDialog(-tileLimit);
			}
		}
		return true;
	}

	private VuePrinter getVuePrinter(PrintProperties properties) {
		return getFrame().getVueController().getPrinter(vueBean, properties);
	}

	public Point2D.Double getPaperSize() {
		PAN_CtlDimensions paperDimensions = printProperties.getOptions().getPaperDimensions();
		// Each paper dimension is divided by 72; a 612 x 792 page gives 8.5 x 11.
		return new Point2D.Double(paperDimensions.getWidth() / 72.0, paperDimensions.getHeight() / 72.0);
	}

	public Rectangle2D getPrinterPrintableArea() {
		return getVuePrinter(printProperties).getPrintableArea(mediaSize);
	}

	private int getTileLimit() {
		// Falls back to DEFAULT_TILE_LIMIT when the profile has no TILELIMIT entry.
		return getPrintProfile().getInteger("PrintOptions", "TILELIMIT", PrintOptions.DEFAULT_TILE_LIMIT);
	}

	private boolean showOverrideDialog(int maxTiles) {
		PrintOverrideDialog dialog = new PrintOverrideDialog(this.getFrame());
		dialog.setMaxTiles(maxTiles);
		dialog.show();
		return dialog.getResult();
	}

	final class PrintOverrideDialog extends VueBasicDialog {

		private int maxTiles;
		private CCheckBox showMessageCheckBox;

		public PrintOverrideDialog(VueFrame frame) {
			super(frame, "Override", new String[] { "YES", "NO" }, null, true);
			initCheckBox();
		}

		protected void initCheckBox() {
			showMessageCheckBox = GUIFactory.createCheckBox();
			showMessageCheckBox.setText(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
			showMessageCheckBox.setActionCommand(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
			showMessageCheckBox.addActionListener(this);
			showMessageCheckBox.setSelected(false);
		}

		@Override
		protected void buildDialog() {
			super.buildDialog();
			CPanel panel = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));

			String msg = getResource("PRINT_OVERRIDE_MAX_TILES");
			MessageFormat mf = new MessageFormat(msg);
			// The message resource receives the tile count as its first argument.
			String txt = mf.format(new String[] { maxTiles + "" });
			CLabel label = GUIFactory.createLabel(txt);
			CPanel p = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
			p.add((Component) label);
			panel.add((Component) p);
			// The checkbox goes into the south panel; when it is ticked, buttonAction stores a new
			// tile limit.
			getSouthPanel().add((Component) showMessageCheckBox, "Last");
			addToCenter(panel);
		}

		@Override
		protected void buttonAction(int index) {
			boolean result = (index == 0);
			setResult(result);
			// With the box ticked, YES stores Integer.MIN_VALUE + 1, whose absolute value is
			// Integer.MAX_VALUE, so no int tile count exceeds it and checkScaling passes without
			// asking. The plus one matters because Math.abs(Integer.MIN_VALUE) stays negative. NO
			// stores the positive count, so later overruns are refused with a warning.
			if (showMessageCheckBox.isSelected()) {
				int maxTiles = PrintOverrideDialog.this.maxTiles;
				if (result) {
					maxTiles = Integer.MIN_VALUE + 1;
				}
				getPrintProfile().addInteger("PrintOptions", "TILELIMIT", maxTiles);
			}
			close();
		}

		private void setMaxTiles(int maxTiles) {
			this.maxTiles = maxTiles;
		}
	}
}
