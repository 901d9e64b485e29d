/*
 * Implements the toolkit's object-creation contract with Swing: each create method builds one
 * concrete Swing-backed component, border, icon or helper and returns it under its toolkit
 * interface. Most component factories pass the new object through applyLocaleOrientation, so it
 * starts with the orientation GUIFactory reports for the current locale. Lists, tables, table
 * trees, resizers, file choosers and several others skip that step. setLookAndFeel registers
 * custom UI delegate class names in the UIManager defaults, probes for Vista painting through
 * reflection, and then picks a look and feel; Swing applies such delegates only to components
 * whose UI is installed afterwards. initDefaultFont and setHeavyWeightPopups change global Swing
 * settings instead of building objects.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CImageIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSeparator;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.CTitledPanel;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.CToolBarSeparator;
import com.melsanor.gui.CTree;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.CUtilities;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.GUIObjectCreator;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.gui.swing.border.BevelBorderAdapter;
import com.melsanor.gui.swing.border.BorderAdapter;
import com.melsanor.gui.swing.border.EtchedBorderAdapter;
import com.melsanor.gui.swing.border.TitledBorderAdapter;
import com.melsanor.gui.swing.filechooser.FileChooserModel;
import com.melsanor.gui.swing.tree.SwingMutableTreeNode;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class SwingObjectCreator implements GUIObjectCreator {
	/**
	 * getDefaultTextFieldWidth returns this value unchanged.
	 */
	private static final int defaultTextFieldWidth = 10;
	/**
	 * UIManager keys that initDefaultFont overwrites with one shared font, one key per
	 * text-bearing component type.
	 */
	private String[] fontKeys = {
		"Button.font", //$NON-NLS-1$
		"CheckBox.font", //$NON-NLS-1$
		"CheckBoxMenuItem.font", //$NON-NLS-1$
		"ColorChooser.font", //$NON-NLS-1$
		"ComboBox.font", //$NON-NLS-1$
		"EditorPane.font", //$NON-NLS-1$
		"Label.font", //$NON-NLS-1$
		"List.font", //$NON-NLS-1$
		"Menu.font", //$NON-NLS-1$
		"MenuBar.font", //$NON-NLS-1$
		"MenuItem.font", //$NON-NLS-1$
		"OptionPane.font", //$NON-NLS-1$
		"Panel.font", //$NON-NLS-1$
		"PasswordField.font", //$NON-NLS-1$
		"PopupMenu.font", //$NON-NLS-1$
		"ProgressBar.font", //$NON-NLS-1$
		"RadioButton.font", //$NON-NLS-1$
		"ScrollPane.font", //$NON-NLS-1$
		"TabbedPane.font", //$NON-NLS-1$
		"Table.font", //$NON-NLS-1$
		"TableHeader.font", //$NON-NLS-1$
		"Text.font", //$NON-NLS-1$
		"TextArea.font", //$NON-NLS-1$
		"TextField.font", //$NON-NLS-1$
		"TextPane.font", //$NON-NLS-1$
		"TitledBorder.font", //$NON-NLS-1$
		"ToggleButton.font", //$NON-NLS-1$
		"ToolBar.font", //$NON-NLS-1$
		"ToolTip.font", //$NON-NLS-1$
		"Tree.font" //$NON-NLS-1$
	};
	/**
	 * Reflective handle to the Windows UI's Vista check, cached by detectVistaPainting. It stays
	 * null when detection was skipped or failed, and isVistaPaintingEnabled then reports false.
	 */
	private static Method vistaPaintingMethod = null;
	
	private static final boolean debugEnabled = false;
	
	public SwingObjectCreator() {
		super();
	}

	/** Sets the look and feel based on parameter values
	 * The order of tests is
	 * 1. User Look and Feel (from parameter)
	 * 2. Default Look and Feel (from user defined java vm property)
	 * 3. System Look and Feel
	 * 
	 * @param userLaf the look and feel from the command line
	 */	
	public void setLookAndFeel(String userLaf) {
		System.getProperty("os.name"); //$NON-NLS-1$
		
		// These registrations and the Vista probe run on every call and before any look and feel
		// is chosen, whichever branch later returns.
		registerEmptyToolBarUI();
		detectVistaPainting();

		// custom Windows ui delegates are only registered on Windows before Java 9
		if (JavaVendor.isWindows() && JavaVendor.getMajorVersion() < 9) {
			registerWindowsUIs();
		}
		
		// A user choice counts only if the installed look and feel's class name then equals it
		// exactly. On a mismatch, or when setLookAndFeel throws, control falls through to the
		// property check.
		try {
			if (userLaf != null && userLaf.length() > 0) {
				UIManager.setLookAndFeel(userLaf);
				String laf = UIManager.getLookAndFeel().getClass().getName();
				if (userLaf.equals(laf)) {
					Messages.debugMsg(50, "Using user param defined Look & Feel : " + userLaf); //$NON-NLS-1$
					return;
				}
			}
		} 
		catch (Exception e) {
			Messages.debugMsg(50, "Couldn't set user param Look & Feel " + userLaf); //$NON-NLS-1$
		}
		try {
			// When swing.defaultlaf is set, the method returns without installing anything,
			// leaving the look and feel that is already installed.
			String laf = System.getProperty("swing.defaultlaf"); //$NON-NLS-1$
			if (laf != null) {
				Messages.debugMsg(50, "Using user property defined Look & Feel : " + laf); //$NON-NLS-1$
				return;
			}
		}
		catch(SecurityException e) {
			Messages.debugMsg(50, "Couldn't read user defined Look & Feel", e); //$NON-NLS-1$
		}

		// try the system look and feel
		try {
			Messages.debugMsg(50, "Using System Default Look & Feel : " + UIManager.getSystemLookAndFeelClassName()); //$NON-NLS-1$
		    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			return;
		} 
	    catch (Exception e) {
			Messages.debugMsg(50, "Failed to set System Default Look & Feel.", e); //$NON-NLS-1$
		}
	}

	/**
	 * A ui delegate for a tool bar button menu that does nothing is installed
	 * in the ui defaults table.
	 */
	private void registerEmptyToolBarUI() {
		// Maps the class id that SButtonMenu reports for its empty tool bar UI to a nested
		// delegate class name. UIManager resolves that name when such a component installs its UI.
		UIManager.getDefaults().put(SButtonMenu.getEmptyToolBarUiClassId(), "com.melsanor.gui.swing.SButtonMenu$SEmptyToolBarUI");
	}

	/**
	 * Installs the custom Windows ui delegates in the ui defaults table.
	 */
	private void registerWindowsUIs() {
		// Each entry maps a component's Windows class id to a custom delegate. An entry takes
		// effect only for components that request that id.
		UIManager.getDefaults().put(SwingCheckBoxMenuItem.getWindowsUiClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsCheckBoxMenuItemUI");
		UIManager.getDefaults().put(SwingMenu.getWindowsUiClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsMenuUI");
		UIManager.getDefaults().put(SwingMenuItem.getWindowsUiClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsMenuItemUI");
		UIManager.getDefaults().put(WindowsPopupMenuSeparator.getUiClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsPopupMenuSeparatorUI");
		UIManager.getDefaults().put(SwingToolBar.getWindowsUiClassId(), "com.melsanor.gui.swing.plaf.windows.SWindowsToolBarUI");
	}
	
	/**
	 * This test is used by other classes to add workarounds that are required for the Windows
	 * look and feel.
	 * 
	 * @return true if the Windows look and feel is used and false for all other cases including
	 *         cases where the look and feel is Windows but Vista painting is enabled
	 */
	static boolean usesWindowsCustomUI() {
		boolean result = false;
		String lafID = UIManager.getLookAndFeel().getID();
		
		// test for Windows Look and Feel or derivatives of it
		if (lafID != null && lafID.indexOf("Windows") >= 0) {
			// only return true if vista painting isn't enabled
			result = !(isVistaPaintingEnabled());
		}
		
		return result;
	}

	/**
	 * This method is used to detect if Vista Aero painting is enabled.
	 *
	 * @return false if no Vista painting detector is available or the detection fails
	 */
	private static boolean isVistaPaintingEnabled() {
		boolean result = false;
		
		// The cached method is invoked with a null target and no arguments. Any exception,
		// including a failed unboxing cast on a null or non-Boolean result, is logged and leaves
		// the result false.
		try {
			if (vistaPaintingMethod == null) {
				result = false;
			}
			else {
				result = (Boolean)vistaPaintingMethod.invoke(null, (Object[])null);
			}
		}
		catch (Exception ex) {
			Messages.debugMsg("Failed to detect Vista painting", ex);
		}
		
		return result;
	}

	/**
	 * A method is saved in a static variable for detecting whether Vista painting is
	 * enabled under the Windows look and feel.  Since this is a non-public member of
	 * an internal Windows ui class, initialization is only attempted before Java 9.
	 */
	private static void detectVistaPainting() {
		// Loads the class by name and opens its non-public method with setAccessible. The method
		// is cached only if a trial call returns a Boolean.
		if (JavaVendor.getMajorVersion() < 9) {
			try {
				@SuppressWarnings("unchecked")
			 	Class windowsUIClass = Class.forName("com.sun.java.swing.plaf.windows.WindowsMenuItemUI");
				Method method = windowsUIClass.getDeclaredMethod("isVistaPainting", (Class[])null);
				method.setAccessible(true);
				// For a static method reflection ignores the target; an instance method would
				// throw here, be caught, and leave the cache null.
				Object result = method.invoke(windowsUIClass, (Object[])null);
				if (result instanceof Boolean) {
					vistaPaintingMethod = method;
				}
			}
			catch (Exception ex) {
				Messages.debugMsg("Vista Aero laf detector not initialized");
			}
		}
	}

	/**
	 * Each color getter reads one UIManager entry, so the result follows the installed look and
	 * feel and is null when the key holds no color.
	 */
	public Color getActiveCaptionColor() {
		return UIManager.getColor("activeCaption");
	}

	public Color getButtonHighlightColor() {
		return UIManager.getColor("Button.highlight");
	}

	public Color getButtonDarkShadowColor() {
		return UIManager.getColor("Button.darkShadow");
	}
	
	/**
	 * Sets the new components orientation to the current
	 * locale's default orientation.
	 */
 	private static Component applyLocaleOrientation(Component newComponent) {
 		// Returns its argument, so callers can wrap construction and the cast in one expression. A
 		// null orientation from GUIFactory leaves the component's own default in place.
 		ComponentOrientation orient = GUIFactory.getLocaleComponentOrientation();
 		if (orient != null) {
 			newComponent.setComponentOrientation(orient);
 		}
	
 		return newComponent;
 	}
 
	public CButton createButton() {
		// These casts hold only if each concrete class implements the requested toolkit interface;
		// otherwise they fail with ClassCastException at runtime, not at compile time.
		return (CButton)applyLocaleOrientation(new VerticalTextButton());
	}

	public CButton createButton(String text) {
		return (CButton)applyLocaleOrientation(new VerticalTextButton(text));
	}

	public CButtonMenu createButtonMenu(boolean inBar, int style, boolean useFonts) {
		return (CButtonMenu) applyLocaleOrientation(
	    new SButtonMenu(inBar, style, useFonts));
	}

	public CCheckBoxMenuItem createCheckBoxMenuItem() {
		return (CCheckBoxMenuItem)applyLocaleOrientation(new SwingCheckBoxMenuItem());
	}

	public CComboBox createComboBox() {
		return (CComboBox)applyLocaleOrientation(new SwingComboBox());
	}

	public CComboBox createComboBox(Object[] values) {
		return (CComboBox)applyLocaleOrientation(new SwingComboBox(values));
	}

	public CLabel createLabel() {
		return (CLabel)applyLocaleOrientation(new SwingLabel());
	}

	public CLabel createLabel(String title) {
		return (CLabel)applyLocaleOrientation(new SwingLabel(title));
	}

	public CLabel createLabel(String title, int horizontalAlignment) {
		return (CLabel)applyLocaleOrientation(new SwingLabel(title, horizontalAlignment));
	}

	/**
	 * Lists are returned without the locale orientation step.
	 */
	public CList createList() {
		return new SwingList();
	}

	public CList createList(boolean multiSelectionSupported) {
		// true selects the multi-selection list class; false gives the same list that createList()
		// builds.
		if (multiSelectionSupported)
			return new SwingMultiSelectList();
		else
			return new SwingList();
	}

	public CMenu createMenu() {
		return (CMenu)applyLocaleOrientation(new SwingMenu());
	}

	public CPopupMenu createPopupMenu() {
		return (CPopupMenu)applyLocaleOrientation(new PopupMenuWrapper());
	}

	public CPopupMenuSeparator createPopupMenuSeparator() {
		// The Windows-named separator is returned on every platform. Its UI id maps to a custom
		// delegate only if registerWindowsUIs has run.
		return new WindowsPopupMenuSeparator();
	}

	public CPopup createPopup(Component owner, Component contents, int x, int y) {
		return new SwingPopup(owner, contents, x, y);
	}

	public CMenuBar createMenuBar() {
		return (CMenuBar)applyLocaleOrientation(new SwingMenuBar());
	}

	public CMenuItem createMenuItem() {
		return (CMenuItem)applyLocaleOrientation(new SwingMenuItem());
	}

	public CCheckBox createCheckBox() {
		return (CCheckBox)applyLocaleOrientation(new SwingCheckBox());
	}

	public CTriStateCheckBox createTriStateCheckBox() {
		return (CTriStateCheckBox)applyLocaleOrientation(new TriStateCheckBox());
	}

	public CColorChooser createColorChooser() {
		return (CColorChooser)applyLocaleOrientation(new SwingColorChooser());
	}

	public CPanel createPanel() {
		return (CPanel)applyLocaleOrientation(new SwingPanel());
	}

	public CPanel createPanel(LayoutManager layout) {
		return (CPanel)applyLocaleOrientation(new SwingPanel(layout));
	}

	public CTitledPanel createTitledPanel(String title) {
		return new TitledPanel(title);
	}

	public CTimer createTimer(int delay, ActionListener listener) {
		return new SwingTimer(delay, listener);
	}

	public CTextField createTextField() {
		return (CTextField)applyLocaleOrientation(new SwingTextField());
	}

	public CTextField createTextField(String text) {
		return (CTextField)applyLocaleOrientation(new SwingTextField(text));
	}

	public CToggleButton createToggleButton() {
		return (CToggleButton)applyLocaleOrientation(new SwingToggleButton());
	}

	public CToggleButton createToggleButton(String text) {
		return (CToggleButton)applyLocaleOrientation(new SwingToggleButton(text));
	}

	public CButtonGroup createButtonGroup() {
		return new ButtonGroupAdapter();
	}

	public CScrollPane createScrollPane() {
		return (CScrollPane)applyLocaleOrientation(new SwingScrollPane());
	}

	public CScrollPane createScrollPane(CComponent component) {
		return (CScrollPane)applyLocaleOrientation(new SwingScrollPane(component));
	}

	public CTextArea createTextArea() {
		return (CTextArea)applyLocaleOrientation(new SwingTextArea());
	}

	/**
	 * Borders are adapters, not components, so no orientation is applied.
	 */
	public CTitledBorder createTitledBorder(String title) {
		return new TitledBorderAdapter(title);
	}

	public CRadioButton createRadioButton() {
		return (CRadioButton)applyLocaleOrientation(new SwingRadioButton());
	}

	public CTabbedPane createTabbedPane() {
		return (CTabbedPane)applyLocaleOrientation(new TabbedPane());
	}

	public CTable createTable() {
		// Tables, like split panes and table trees below, skip the locale orientation step.
		return new SortableTable();
	}

	public CTextPane createTextPane() {
		return (CTextPane)applyLocaleOrientation(new ScaledTextPane());
	}

	public CSplitPane createSplitPane(int newOrientation, CComponent newLeftComponent, CComponent newRightComponent) {
		// The split pane gets the given orientation and both children directly.
		return new EtchedDividerSplitPane(newOrientation, newLeftComponent, newRightComponent);
	}

	public CTextScrollPane createTextScrollPane() {
		return (CTextScrollPane)applyLocaleOrientation(new TextAreaScrollPane());
	}

	public CProgressBar createProgressBar() {
		return (CProgressBar)applyLocaleOrientation(new SwingProgressBar());
	}

	public CPasswordField createPasswordField(String text) {
		return (CPasswordField)applyLocaleOrientation(new SwingPasswordField(text));
	}

	public COptionPane createOptionPane() {
		return new SwingOptionPane();
	}

	public CMutableTreeNode createMutableTreeNode() {
		return new SwingMutableTreeNode();
	}

	public CEtchedBorder createEtchedBorder() {
		return new EtchedBorderAdapter();
	}

	public CBorder createEmptyBorder(Insets insets) {
		return new BorderAdapter(insets);
	}

	public CBevelBorder createBevelBorder(int bevelType) {
		return new BevelBorderAdapter(bevelType);
	}

	public CBevelBorder createBevelBorder(int bevelType, Color highlight, Color shadow) {
		return new BevelBorderAdapter(bevelType, highlight, shadow);
	}

	public CBevelBorder createBevelBorder(int bevelType, Color outerHighlight, Color innerHighlight, Color outerShadow, Color innerShadow) {
		return new BevelBorderAdapter(bevelType, outerHighlight, innerHighlight, outerShadow, innerShadow);
	}

	public CToolBar createToolBar(Frame parentFrame) {
		return (CToolBar)applyLocaleOrientation(new SwingToolBar(parentFrame));
	}

	public CToolBar createTabbedPaneToolBar(Frame frameParent, boolean hiddenTips) {
		return (CToolBar)applyLocaleOrientation(new ToolBarTabbedPanel(frameParent, hiddenTips));
	}
	
	public CToolBarSeparator createToolBarSeparator() {
		return new FixedToolBarSeparator();
	}

	public Component createToolBarSpring(int orientation) {
		Component comp = null;
		// Only HORIZONTAL yields horizontal glue; every other value, including an invalid one,
		// falls to vertical glue.
		switch(orientation) {
			case JToolBar.HORIZONTAL:
				comp = Box.createHorizontalGlue();
				break;
			default:
				comp = Box.createVerticalGlue();
				break;
		}
		return comp;
	}

	public Component createToolBarStrut(int orientation, int size) {
		Component comp = null;
		// size is the strut's length along the chosen axis. As with springs, any orientation other
		// than HORIZONTAL gives a vertical strut.
		switch(orientation) {
			case JToolBar.HORIZONTAL:
				comp = Box.createHorizontalStrut(size);
				break;
			default:
				comp = Box.createVerticalStrut(size);
				break;
		}
		return comp;
	}
	
	public CStatusBar createStatusBar() {
		return (CStatusBar)applyLocaleOrientation(new StatusBar());
	}

	public CTree createTree(CMutableTreeNode rootNode) {
		return (CTree)applyLocaleOrientation(new ActionTree(rootNode));
	}

	public CTableTree createTableTree(CMutableTreeNode rootNode) {
		return new TreeTable(rootNode);
	}

	public CMutableTreeNode createMutableTreeNode(Object userObject) {
		return new SwingMutableTreeNode(userObject);
	}

	public CRootPane createRootPane() {
		return (CRootPane)applyLocaleOrientation(new SwingRootPane());
	}

	/**
	 * The three image icon overloads differ only in the image source they hand to the adapter.
	 */
	public CImageIcon createImageIcon(URL location) {
		return new ImageIconAdapter(location);
	}

	public CImageIcon createImageIcon(byte[] imageData) {
		return new ImageIconAdapter(imageData);
	}

	public CImageIcon createImageIcon(Image image) {
		return new ImageIconAdapter(image);
	}

	public CKeyStroke createKeyStroke() {
		return new KeyStrokeAdapter();
	}

	public CUtilities createUtilities() {
		return new UtilitiesAdapter();
	}

	public CRTFEditorPane createRTFEditorPane() {
		return (CRTFEditorPane)applyLocaleOrientation(new RtfEditorPane());
	}
	
	public CSlider createSlider() {
		return (CSlider)applyLocaleOrientation(new ScalableSlider());
	}

	public CResizer createResizer() {
		// The no-argument resizer is vertical, through ResizeSeparator's default constructor.
		return new ResizeSeparator();
	}
	
	public CResizer createResizer(int orientation) {
		// ResizeSeparator passes any value other than HORIZONTAL to JSeparator as VERTICAL.
		return new ResizeSeparator(orientation);
	}

	public Adjustable createScrollBar(int orientation) {
		// A plain JScrollBar, returned under the AWT Adjustable interface with no locale
		// orientation.
		return new JScrollBar(orientation);
	}
	
	public int getDefaultTextFieldWidth() {
		return defaultTextFieldWidth;
	}
	
	public CFileChooser createFileChooser() {
		// The first three file chooser overloads build the same chooser class. Passing favorites
		// switches to a panel backed by a FileChooserModel built from the same file.
		return new BaseFileChooser();
	}
	
	public CFileChooser createFileChooser(File file) {
		return new BaseFileChooser(file);
	}
	
	public CFileChooser createFileChooser(File dir, CFileSystemView view) {
		return new BaseFileChooser(dir, view);
	}
	
	public CFileChooser createFileChooser(File file, CFileSystemView[] favorites) {
		return new FileChooserPanel(file, new FileChooserModel(file, favorites));
	}

	public CDateChooser createDateChooser(Component parent) {
		return new SwingDateChooser(parent);
	}

	public CSeparator createSeparator() {
		return new SwingSeparator();
	}

	public CIcon createIcon(Icon icon) {
		return new IconAdapter(icon);
	}
	
	/**
	 * This method initializes the application's default fonts.
	 */
	public void initDefaultFont(Locale locale) {

		// Acts only under Metal, matched by exact class name, so subclasses of Metal are skipped.
		// Every language other than Japanese returns before any key changes. For Japanese, every
		// key in fontKeys gets the same plain 12-point Dialog font, as a FontUIResource, which
		// marks it as a look-and-feel default that component UIs may replace when they reinstall.
		if (UIManager.getLookAndFeel().getClass().getName().equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
			// set the default font based on locale
			FontUIResource newFont;
			if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
				newFont = new FontUIResource("Dialog", Font.PLAIN, 12);
			} else {
				return;
			}
			
			for (int i = 0; i < fontKeys.length; i++) {
				UIManager.put(fontKeys[i], newFont);
			}
		}
	}
	
	public void setHeavyWeightPopups(boolean heavyWeightPopups) {
		// true turns off lightweight popups, both for popup menus created afterwards and for the
		// shared tooltip manager. false turns lightweight popups back on for both.
		JPopupMenu.setDefaultLightWeightPopupEnabled(!heavyWeightPopups);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(!heavyWeightPopups);
	}
}
