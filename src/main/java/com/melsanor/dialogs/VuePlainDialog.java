package com.melsanor.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * A Dialog shell that contains a panel of action buttons and extends VueDialog.
 * <p>
 * By default there are two buttons, whose resource keys are, respectively,
 * <code>OK</code> and <code>CANCEL</code>. Each key is looked up in the
 * dialog's resource bundle for both the display string and the associated
 * mnemonic.
 * </p><p>
 * A subclass may override the buttonAction() method, taking care to call
 * super.buttonAction(index) at the end of the new method.
 * </p><p>
 * The calling sequence is:<ol>
 *<li> light weight construction of the generic dialog. </li>
 *<li> construct(), called on the first show, which adds the buttons and calls
 *	buildDialog() to set up the specific content. construct() is final
 *	and cannot be overridden. </li>
 *</ol></p>
 */
public abstract class VuePlainDialog extends VueDialog
	implements ActionListener {
	/** The cancel button is thought to be the second of two. */
	final static protected int CANCEL_BUTTON_INDEX = 1;
	/** The OK button is thought to be the first of two. Used by
	 * buttonAction(). */
	final static protected int OK_BUTTON_INDEX = 0;
	/** Name of the properties bundle that is the source for resources for
	 * this dialog. A value of "VueDialog" is simply used as a placeholder until
	 * subclasses set the name, usually in their constructor, of the desired
	 * source of local resources. */
	public static final String DEFAULT_BUNDLE_NAME = "VueDialog";
	/** Raw border insets for dialogs. */
	public static final Insets DEFAULT_BORDER_INSETS = new Insets(0,0,0,0);
	/** Minimum width of buttons, to prevent ultra-short labels from generating
	 * tiny buttons. */
	private static final int MIN_BUTTON_WIDTH = 75;
	/** Attempt to retain location of Dialog the next time it is displayed, this
	 * hashtable stores last known location of such Dialogs (Key is classname) */
	private static final Hashtable savedLocations = new Hashtable();

    /**
	 * Signals whether user hit an OK button (true) or Cancel (false)
	 */
	private boolean result = false;
	/** The complete list of all the buttons in the dialog. This normally has only two
	 * buttons, but may have zero to N. This is used to find the index of a pressed
	 * button and to attach and remove action listeners. */
	private Vector actionButtons = new Vector();
	/** A place to hold the primary (usually all) buttons. */
	private CPanel primaryButtonPanel = null;
	/** A place to hold the secondary buttons. */
	private CPanel secondaryButtonPanel = null;
	/** Signals whether the buttons are right aligned. */
	private boolean buttonsRightAligned = false;
	/** The resource key of the title of the dialog. */
	private String title = null;
	/** The labels of the primary buttons contained in the dialog frame. Normally this is
	 * the OK and CANCEL buttons. This list is supplied by resource, to be converted to
	 * to strings defining each button.
	 * @see getButtonResource(). */
	private String[] primaryButtonLabels = null;
	/** The labels of the secondary buttons contained in the dialog frame. This list is
	 * supplied by resource, to be converted to strings defining each button.
	 * @see getButtonResource(). */
	private String[] secondaryButtonLabels = null;
	/** Signals whether the buttons will be oriented horizontally (true) or
	 * vertically (false). */
	private boolean primaryButtonPanelHorizontal = true;
	/** Signals whether the dialog frame has been constructed. This is necessary
	 * beause of automatic calls from the Java foundation. */
	private boolean constructed = false;
	/** Default list of primary buttons in the dialog. It is assumed that these definitions
	 * lead to labels to be supplied in alternate languages. */
	protected static final String [] DEFAULT_BUTTONS = { "OK", "CANCEL" };
	/**
	 * Name of the properties bundle that is the source for resources for
	 * this dialog. A value of "VueDialog" is simply used as a placeholder until
	 * subclasses set the name, usually in their constructor, of the desired
	 * source of local resources.
	 */
	private String bundleName = DEFAULT_BUNDLE_NAME;

	/** Whether to reshow dialog at location where last closed */
	private boolean rememberLocation = true;

	private boolean closeOnEsc = true;
	
	/** The index of the default button, -1 if there isn't one */
	private int defaultButtonIndex = -1;




	/**
	 * Create a dialog shell, using the default action buttons and orientation.
	 */
    public VuePlainDialog(Window parent, String title) {
		// Uses OK and CANCEL as the primary buttons with no secondary buttons, laid out
		// horizontally.
		this(parent, title, DEFAULT_BUTTONS, null, true);
    }

	/**
	 * Create a dialog shell, using the default action buttons and the given
	 * orientation. Here additional button labels (to find in the resources)
	 * must be supplied.
	 */
    public VuePlainDialog(Window parent, String title, String [] extras, boolean horizontal) {
		// The extras become the secondary button group. The primary buttons stay OK and CANCEL.
		this(parent, title, DEFAULT_BUTTONS, extras, horizontal);

    }

	/**
	 * Create a dialog shell, using the given action buttons and orientation.
	 */
    public VuePlainDialog(Window parent, String title, String [] primaries, String [] extras, boolean horizontal) {
        // The labels are only stored here. No buttons are created until construct() runs, so
        // subclasses can still change the bundle name or the label lists in their own
        // constructors.
        super(parent);
		this.title = title;
		this.primaryButtonLabels = primaries;
		this.secondaryButtonLabels = extras;
		this.primaryButtonPanelHorizontal = horizontal;
		// The profile setting defaults to right aligned when the option is absent. Nothing in this
		// class reads the flag during layout; it is only exposed through areButtonsRightAligned().
		buttonsRightAligned = getFrame().getProfile().getBoolean("Options", "DialogButtonsRightAligned", true);
    }

	/**
	 * Define the name of the bundle of resources used by this dialog.
	 * @see VuePlainDialog.getText(String)
	 */
	protected final void setBundleName(String name) {
		bundleName = name;
	}

	/**
	 * Return the name of the bundle of resources used by this dialog.
	 */
	protected final String getBundleName() {
		return bundleName;
	}


	/**
	 * Must override base class method to force first-time construction
	 * before the base class is invoked.  Until then, size calculations
	 * are not accurate, making centering impossible.
	 */
	@Override
	public void setVisible(boolean v) {
		// construct() has to run before the base call so that pack() and the size-based centering
		// see the real content. Hiding never triggers construction.
		if (v && !constructed)
			construct();  // MUST be done before base-call to setVisible() below
		if (v)
			attachActionListeners();

		super.setVisible(v);
	}

	protected void setRememberLocation(boolean remember) {
		rememberLocation = remember;
	}

	/** Whether pressing the Escape key closes the dialog. */
	protected void setCloseOnEsc(boolean closeOnEsc) {
		this.closeOnEsc = closeOnEsc;
	}

	/** Forces all dialog components to be constructed before the display
	 * is invoked. */
	@Override
	public void show() {
		// show() is guarded separately from setVisible(), so either path builds the dialog before
		// it first appears.
		if (!constructed) {
			construct();
		}
		attachActionListeners();
		super.show();
	}

  /**
   * Builds the dialog once: title, buttons, contents, Escape handling and location.
   */
	public final void construct() {
		// don't construct twice, say if buttonAction() requires the dialog to re-invoke itself.
		if (constructed) {
			return;
		}
		// The flag is set before any building happens. If buildDialog() or a button action shows
		// the dialog again, the nested construct() returns at once instead of adding the buttons a
		// second time.
		constructed = true;

		if (title != null) {
			// The title is treated as a resource key. If the bundle has no entry for it, the key
			// itself is shown.
			this.setTitle(getResource(title));
		}

		// generate the buttons based on given button specs
		if (primaryButtonLabels != null) {
			// Primary buttons are added before secondary ones, so the primary labels get indices
			// 0..n-1 in actionButtons. buttonAction() depends on this: OK_BUTTON_INDEX 0 is the
			// first primary label.
			addButtons(true, primaryButtonLabels);
		}

		if (secondaryButtonLabels != null) {
			addButtons(false, secondaryButtonLabels);
		}

		// Any failure in the subclass content is reported and then ignored. The dialog is still
		// packed and positioned, and may be shown with partial content.
		try {
			buildDialog();
		}
		catch (Exception e) {
			com.melsanor.util.Messages.msg("Unable to build dialog", e);
		}

		if (closeOnEsc) {
			// This runs after buildDialog() so the Escape listener reaches every component the
			// subclass added. Components added later do not get it.
			addKeyListenerRecursively(this, createEscKeyListener());
		}

        // pack() must come before center(), because centering uses the packed size.
        pack();
		if (rememberLocation) {
			String dName = this.getClass().getName();
			// Locations are keyed by concrete class name, so every instance of the same dialog
			// subclass shares one saved position. Before the first close() there is none, and the
			// dialog is centered.
			Point pt = (Point)savedLocations.get(dName);
			if (pt == null) {
				center();
			} else {
				setLocation(pt);
			}
		} else {
			center();
		}
	}

    protected abstract void buildDialog();


	/**
	 * Create a generic button using the given label.
	 * This is normally only called before subclasses display themselves.
	 * @param primary signals append to primary panel, else goes in secondary panel.
	 * @param button the label of the button, which is also the name of the button
	 * resource, which defines the true label and the mnemonic.
	 */
	protected final void addButton(boolean primary, String button) {
		// The button is built, and its resource looked up, before the target panel exists. The
		// panel is created lazily on the first button of its group.
		CButton b = buildButton(button);

		CPanel panel = null;
			// Each group's panel is created only here. getPrimaryButtonPanel() and
			// getSecondaryButtonPanel() return null until a button of that group has been added.
			if (primary) {
			if (primaryButtonPanel == null) {
				primaryButtonPanel = createButtonPanel();
			}
			panel = primaryButtonPanel;
		} else {
			if (secondaryButtonPanel == null) {
				secondaryButtonPanel = createButtonPanel();
			}
			panel = secondaryButtonPanel;
		}
		addButton(panel, b);
	}


	/**
	 * Add general button to a panel and attach a listener.
	 */
	protected final void addButton(CPanel panel, CButton b) {
		panel.add((Component) b);
		// The order of this vector defines the button indices passed to buttonAction(). Adding a
		// button to a panel directly, without going through this method, leaves it out of index
		// lookup and action dispatch.
		actionButtons.addElement(b);
		b.addActionListener(this);

		// the first button added becomes the default button
		if (actionButtons.size() == 1) {
			// Only the very first button across both groups becomes the default. Buttons added
			// later do not replace it; use setDefaultButton() for that.
			getCRootPane().setDefaultButton(b);
			defaultButtonIndex = actionButtons.indexOf(b);
		}
	}
	
	/** Set which button is to be the default button. */
	protected final void setDefaultButton(CButton b) {
		getCRootPane().setDefaultButton(b);
		// If b is not in actionButtons, the index becomes -1 while the root pane still uses b as
		// the default.
		defaultButtonIndex = actionButtons.indexOf(b);
	}

	/** Pass back index of the default button in the button list.
	 */
	protected final int getDefaultButtonIndex() {
		return defaultButtonIndex;
	}

	/**
	 * Create a set of buttons with the given labels. Each may have
	 * an mnemonic defined in the labels, as for addButton();
	 */
	protected final void addButtons(boolean primary, String [] buttons) {
		for (int i = 0; i < buttons.length; i++) {
			addButton(primary, buttons[i]);
		}
	}

	/**
	 * Return the panel that the buttons are in so additional components
	 * can be added to the buttons.
	 */
	protected final CPanel getPrimaryButtonPanel() {
		return primaryButtonPanel;
	}
	protected final CPanel getSecondaryButtonPanel() {
		return secondaryButtonPanel;
	}

	/**
	 * Sets whether the buttons are right aligned.
	 */
	protected final void setButtonsRightAligned(boolean right) {
		buttonsRightAligned = right;
	}

	/**
	 * Answers whether the buttons are right aligned.
	 */
	protected final boolean areButtonsRightAligned()	{
		return buttonsRightAligned;
	}

	/**
	 * Return the total number of buttons contained in this dialog.
	 * @see getActionButton(int).
	 */
	protected final int getActionButtonCount() {
		return actionButtons.size();
	}

	/**
	 * Return the indexed button from the action buttons list, or null if
	 * the index is out of range.
	 */
	protected final CButton getActionButton(int n) {
		// Out-of-range indices, including negative ones, return null instead of throwing.
		if ((n < 0) || (n >= actionButtons.size())) {
			return null;
		}
		return (CButton) actionButtons.elementAt(n);
	}

	/**
	 * Return the list of all action buttons, as an array of
	 * buttons, for interested subclasses.
	 */
	protected final CButton [] getActionButtons() {
		CButton [] list = new CButton[actionButtons.size()];
		// Returns a fresh array, so reordering it does not affect dispatch order.
		actionButtons.copyInto(list);
		return list;
	}

	/**
	 * Take any buttons in either of the button group and lay them out in the same
	 * manner as on construction of the panel.
	 */
	protected final void buttonPanelAutoLayout() {
		buttonPanelAutoLayout(primaryButtonPanelHorizontal);
	}

	/**
	 * Answer the layout rule of the primary button panel: whether the primary
	 * buttons are layed out horizontally or vertically.
	 */
	protected final boolean isPrimaryButtonPanelHorizontal()
	{
		return primaryButtonPanelHorizontal;
	}


	/**
	 * Take any buttons in either of the button group and lay them out in one
	 * of two manners: either horizontally or vertically, as turned out by the
	 * argument. The primary group is laid according to the given directive and
	 * the secondary buttons have the opposite orientation.
	 */
	protected final void buttonPanelAutoLayout(boolean horizontal)
	{
		// check both groups
		buttonPanelAutoLayout(primaryButtonPanel, horizontal);
		// Secondary buttons always take the orientation opposite to the primary group.
		buttonPanelAutoLayout(secondaryButtonPanel, !horizontal);
	}

	/**
	 * Take any buttons in the argument panel and lay them out in one
	 * of two manners: either horizontally or vertically, as turned out by the
	 * argument.
	 */
	protected final void buttonPanelAutoLayout(CPanel panel, boolean horizontal)
	{
		if (panel == null) {
			return;
		}

		// Only the layout is replaced; the components stay as they are. A horizontal stack gets
		// one column per button currently in the panel. With 3 buttons that is StackLayout(3, 5,
		// 6, 6, true), so this must be called again after adding buttons.
		Component [] buttons = panel.getComponents();
		if (buttons == null) {
			return;
		}

		// Now move the buttons in
		StackLayout layout = null;
		final int border = 6;
		if (horizontal) {
			layout = new StackLayout(buttons.length, 5, border, border, true);
		} else {
			layout = new StackLayout(1, 5, border, border);
		}

		panel.setLayout(layout);
	}
	
	/** Utility method to create FileDialog to handle generic "open" or "save"
	 * of files. */
	protected FileDialog buildFileDialog(String title, int type) {
		// The title is a resource key. Modality is forced so that the caller blocks until a file
		// is chosen.
		FileDialog d = new FileDialog(this, getResource(title), type);
		d.setModal(true);
		return d;
	}

	public final boolean getResult() {
		return result;
	}

	protected final void setResult(boolean v) {
		result = v;
	}

	/**
	 * Dispatches button presses to buttonAction() with the index of the
	 * pressed button; any other action goes to dialogAction().
	 */
	@Override
	public final void actionPerformed(ActionEvent e) {
		Object eObject = e.getSource();
		if ((eObject instanceof CButton)) {
			// Only buttons registered through addButton(CPanel, CButton) map to an index. Any
			// other CButton whose events reach this listener falls through to dialogAction().
			int buttonNo = actionButtons.indexOf(eObject);
			if (buttonNo >= 0) {
				buttonAction(buttonNo);
				return;
			}
		}

		// else it's a combo-box or something like that that we need to check...
		dialogAction(e);
	}

	// A NON-BUTTON action occurred in this dialog or one of it's subclasses...
    protected void dialogAction(ActionEvent e) {}

	/**
	 * Called when one of the buttons is pressed. The OK button (index 0)
	 * sets the result to true, any other button sets it to false; then
	 * the dialog is closed.
	 */
	protected void buttonAction (int n) {
		switch (n) {
			case OK_BUTTON_INDEX:
				setResult(true);
				break;
			default:
				setResult(false);
				break;
		}

		// Every button closes the dialog, and only index 0 yields true. Overrides are expected to
		// call this at their end so that the result is set and close() runs.
		close();
	}


	/**
	 * Set the label and mnemonic of the given button, using the given resource label.
	 */
	public final void setButtonResource(CAbstractButton button, String name) {
		String [] buttonLabel = getButtonResource(name);
		button.setText(buttonLabel[0]);
		// Takes the first character of the mnemonic string. If getMnemonic() produces an empty
		// value this throws.
		button.setMnemonic(buttonLabel[1].charAt(0));
	}

	/**
	 * Ascertain the resources pointed to the given button label that identifies the
	 * given text for the button label and a given mnemonic.
	 * @param buttonLabel the label defined in the resources bundle as the
	 * location of the button label and its mnemonic.
	 * @see getResource().
	 */
	protected final String [] getButtonResource(String buttonLabel) {
		// This is a two-step lookup. The button key resolves through this dialog's bundle to a
		// second key, which Resources then resolves to the display text and the mnemonic.
		String mnemonicString = getResource(buttonLabel);
		String [] buttonSpecs = new String [2];
		buttonSpecs[0] = com.melsanor.util.Resources.getText(mnemonicString);
		if (buttonSpecs[0] == null) {
			// If there is no text, the original button key is used as the label.
			buttonSpecs[0] = buttonLabel;
		}
		StringBuffer label = new StringBuffer(buttonSpecs[0]);
		// Keeps only the first part of the text as the label; any further parts are dropped.
		buttonSpecs[0] = com.melsanor.util.Resources.nextPart(label);
		buttonSpecs[1] = "" + com.melsanor.util.Resources.getMnemonic(mnemonicString);
		return buttonSpecs;
	}

	/** Wrap Resource functionality so that common techniques can be standardized here. */
	protected final String getText(String label) {
		return com.melsanor.util.Resources.getText(getResource(label));
	}

	/** Wrap Resource functionality so that common techniques can be standardized here. */
	protected final String [] getText(String [] labels) {
		String [] list = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			list[i] = getText(labels[i]);
		}
		return list;
	}

	/**
	 * Convert the given string using the given resource table. If the given string
	 * is not contained in the given resource table, the given string is returned.
	 */
	public final static String getResource(String name, String bundleName) {
		// Null or blank keys give an empty string without any bundle lookup.
		if (name == null || name.trim().length() == 0) {
			return "";
		}

		String s = com.melsanor.util.Resources.loadString(name,bundleName);
		if (s == null) {
			// Missing entries fall back to the key itself, so the caller never gets null here.
			s = name;
		}
		return s;
	}

	/**
	 * Array wrapper to load an array of resources. */
	public static final String [] getResources(String [] list, String name) {
		String [] resources = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			resources[i] = getResource(list[i], name);
		}
		return resources;
	}

	/** A simple wrapper for all subclasses to translate a resource string
	 * using this dialog's bundle. See getResource(String,String). */
	public final String getResource(String name) {
		return getResource(name, getBundleName());
	}

	/** A simple wrapper for all subclasses to translate an array of resource
	 * strings using this dialog's bundle. See getResource(String,String). */
	public final String [] getResources(String [] list) {
		return getResources(list, getBundleName());
	}


	/**
	 * Build a generic button using the given label.
	 * This is normally only called before subclasses display themselves.
	 * @param button the label of the button, which is also the name of the button
	 * resource, which defines the true label and the mnemonic.
	 */
	public final CButton buildButton (String button) {
		CButton b = GUIFactory.createButton();
		setButtonResource(b, button);
		Dimension dim = b.getPreferredSize();
		if (dim.width < MIN_BUTTON_WIDTH) {
			// Widens short buttons to 75 pixels. For example, a preferred width of 40 becomes 75,
			// while wider buttons keep their own size.
			dim.width = MIN_BUTTON_WIDTH;
			b.setPreferredSize(dim);
		}
		return b;
	}


	/**
	 * Create a generic checkbox using the given label.
	 */
	public final CCheckBox buildCheckBox (String button) {
		CCheckBox b = GUIFactory.createCheckBox();
		setButtonResource(b, button);
		return b;
	}


	/**
	 * Create a panel to hold some set of buttons.
	 */
	static final protected CPanel createButtonPanel () {
		CPanel p = GUIFactory.createPanel();
		p.setBorder(null);
		return p;
	}


	/**
	 * Create a separated section of the given dialog, with a titled border.
	 * @param name the label of the border, which is also the name of the border
	 * resource.
	 */
	public final CPanel buildBorderedPanel (String name) {
		CTitledBorder t = GUIFactory.createTitledBorder(getResource(name));
		CPanel p = GUIFactory.createPanel();
		p.setBorder(t);
		return p;
	}


	/**
	 * Build a scrolled version of the given component, in a given border.
	 */
	protected final CPanel buildBorderedScrollable(CComponent comp, String name) {
		CScrollPane sp = GUIFactory.createScrollPane();
		sp.setViewportView((Component) comp);

		CPanel panel = buildBorderedPanel(name);
		panel.setLayout(new BorderLayout());
		panel.add((Component) sp, BorderLayout.CENTER);
		return panel;
	}


	/**
	 * Create and return a new label with the given string
	 * display, looked up from the current resources.
	 */
    public final CLabel buildLabel(String labelText) {
		return buildLabel(labelText, "");
    }

    public final CLabel buildLabel(String labelText, String append) {
		CLabel label = GUIFactory.createLabel();
		// The looked-up text is fetched twice. If it is null, the label falls back to the plain
		// bundle value, which is never null.
		if (getText(labelText) != null) {
			label.setText(getText(labelText) + append);
		} else {
			label.setText(getResource(labelText) + append);
		}
		return label;
    }

	/**
	 * Build a panel holding a label and a component, either side by side
	 * (two columns) or stacked (one column).
	 */
	static protected CPanel buildComboPanel(CLabel label, CComponent comp, boolean colored) {
		CPanel panel = GUIFactory.createPanel();
        if (colored) {
            // The colored flag only picks the layout. When true, label and component sit side by
            // side in two columns; when false, they are stacked in one column.
            panel.setLayout(new StackLayout(2, 16, 10, 10, true));
        } else {
            panel.setLayout(new StackLayout(1, 16, 10, 10));
        }
		if (label != null)
		{
            panel.add((Component) label);
		}
		if (comp != null) panel.add((Component) comp);
        return panel;
	}

    /**
	 * Create a panel holding a label for the given resource text and the given component.
	 */
    protected final CPanel buildComboPanel(String text, CComponent comp, boolean colored) {
        return buildComboPanel(buildLabel(text), comp, colored);
    }

    protected final CPanel buildComboPanel(String text, CComponent comp) {
        return buildComboPanel(text, comp, false);
    }


	/**
	 * Remove this dialog as action listener from every button.
	 */
	protected void removeActionListeners() {
		for (Enumeration e = actionButtons.elements(); e.hasMoreElements();) {
			CButton b = (CButton) e.nextElement();
			// Called from close(), so a closed dialog stops reacting to its buttons. Reopening the
			// same instance re-attaches the listeners through attachActionListeners().
			b.removeActionListener(this);
		}
	}

	/**
	 * Attach this dialog as action listener to every button, exactly once each.
	 */
	private void attachActionListeners() {
		for (Enumeration e = actionButtons.elements(); e.hasMoreElements();) {
			CButton b = (CButton) e.nextElement();
			b.removeActionListener(this);
			b.addActionListener(this);
		}
	}


	/** Recursively add Key Listener to all components
	 */
	private void addKeyListenerRecursively(Container container, KeyListener l) {


		container.addKeyListener(l);
		
		Component [] children = container.getComponents();
		for (int i=0; children != null && i<children.length; i++) {
			Component c = children[i];

			if (c instanceof Container) {
				// Containers register the listener inside the recursive call, so it is not added
				// twice here.
				addKeyListenerRecursively((Container)c, l);
			} else {
				c.addKeyListener(l);
			}
		}
	
	}

	/** Create a KeyListener than will close the dialog if the escape key
	 * is pressed */
	private KeyListener createEscKeyListener() {
		return new KeyAdapter () {
			@Override
			public void keyReleased(KeyEvent e) {
				// Acts on key release, so the Escape press may already have been consumed by the
				// focused component before the dialog closes.
				int keyCode = e.getKeyCode();
				if (keyCode == KeyEvent.VK_ESCAPE) {
					close();
				}
			}
		};
	}


	@Override
	public void close() {
		// Listeners are removed before the base close(), so presses that are still queued are no
		// longer dispatched to buttonAction().
		removeActionListeners();

		if (rememberLocation) {
			String dName = this.getClass().getName();
			Point pt = getLocation();
			// This overwrites the shared location for all instances of this class. The next
			// construct() of a new instance opens there.
			savedLocations.put(dName, pt);
		}

		super.close();
	}

} // VuePlainDialog
