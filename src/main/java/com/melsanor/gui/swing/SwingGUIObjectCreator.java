/*
 * Builds the Swing-backed implementations of the toolkit-neutral GUI interfaces, and sets up the
 * global Swing look and feel they are drawn with. setLookAndFeel first registers custom UI
 * delegate class names in UIManager and prepares a reflective detector for Windows Aero painting.
 * It then tries, in order, a caller-supplied look and feel, the swing.defaultlaf system property
 * and the platform's system look and feel, stopping at the first that applies. Most factory
 * methods pass the new component through applyLocaleOrientation, so it takes the orientation of
 * the configured locale before it is returned. Other methods read UIManager colours, set fonts for
 * Metal under a Japanese locale, or switch popups between lightweight and heavyweight.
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
import com.melsanor.gui.swing.border.BevelBorder;
import com.melsanor.gui.swing.border.EmptyBorder2;
import com.melsanor.gui.swing.border.EtchedBorder;
import com.melsanor.gui.swing.border.TitledBorder;
import com.melsanor.gui.swing.filechooser.FileChooserContext;
import com.melsanor.gui.swing.tree.MutableTreeNode2;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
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
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class SwingGUIObjectCreator implements GUIObjectCreator {
	private static final boolean DEBUG_ENABLED = false;
	private static final int DEFAULT_TEXT_FIELD_WIDTH = 10;
	
	/**
	 * Static and shared by every instance. It is set only by initVistaDetector after a successful
	 * probe call. While null, isVistaPainting reports false.
	 */
	private static Method vistaPaintingMethod = null;
	
	/**
	 * UIManager defaults keys whose fonts initDefaultFont overrides. There are thirty keys.
	 */
	private String[] FONT_KEYS  = { "Button.font",
        						"CheckBox.font",
        						"CheckBoxMenuItem.font",
        						"ColorChooser.font",
        						"ComboBox.font",
        						"EditorPane.font",
        						"Label.font",
        						"List.font",
        						"Menu.font",
        						"MenuBar.font",
        						"MenuItem.font",
        						"OptionPane.font",
        						"Panel.font",
        						"PasswordField.font",
        						"PopupMenu.font",
        						"ProgressBar.font",
        						"RadioButton.font",
        						"ScrollPane.font",
        						"TabbedPane.font",
        						"Table.font",
        						"TableHeader.font",
        						"Text.font",
        						"TextArea.font",
        						"TextField.font",
        						"TextPane.font",
        						"TitledBorder.font",
        						"ToggleButton.font",
        						"ToolBar.font",
        						"ToolTip.font",
        						"Tree.font" };

public void setLookAndFeel(String lookAndFeelName) {
		System.getProperty("os.name");
		//Registering modified LaFs 
		registerEmptyToolBarUI();
		// This must run before isClassicWindows is used, since that relies on the cached detector
		// method.
		initVistaDetector();
		// The Windows-specific menu, check-box menu item, popup separator and toolbar delegates
		// are registered only on Windows with a major Java version below 9.
		if (JavaVendor.isWindows() && JavaVendor.getMajorVersion() <9){
			//Register the windows LaFs separately
			registerWindowsUIs();
		}
		//Check for User defined Look and feel
		try {
			// A null or empty name skips straight to the system-property check.
			if (lookAndFeelName != null && lookAndFeelName.length() > 0){
				UIManager.setLookAndFeel(lookAndFeelName);
				// Returns only when the requested class is confirmed as the active look and feel.
				// Otherwise, or when setting it throws, control falls through to the next choice.
				if (lookAndFeelName.equals(
						UIManager.getLookAndFeel().getClass().getName())) {
					Messages.debugMsg(50, "Using user param defined Look & Feel : "
							+ lookAndFeelName);
					return ; 
				}
			}
		} catch (Exception e) {
			Messages.debugMsg(50, "Couldn't set user param Look & Feel "
					+ lookAndFeelName);
		}
		//Check for user defined look and feel
		try{
			String lafName = System.getProperty("swing.defaultlaf");
			// A non-null property means the existing look and feel is left as it is and the system
			// default is not applied.
			if (lafName != null) {
				Messages.debugMsg(50, "Using user property defined Look & Feel : "
						+ lafName);
				return; //user defined
			}
		}catch(SecurityException e){
			// When the property cannot be read, the code logs it and falls back to the system
			// default.
			Messages.debugMsg(50, "Couldn't read user defined Look & Feel", e);
		}		
		//fall back to System default	
		try {
			Messages.debugMsg(50, "Using System Default Look & Feel : "
					+ UIManager.getSystemLookAndFeelClassName());
			// Last resort. If this fails, the failure is only logged and whatever look and feel is
			// active stays in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			Messages.debugMsg(50, "Failed to set System Default Look & Feel.", e);
		}
	}
	
	private void registerEmptyToolBarUI(){
		// Points the UI class id of ButtonMenu at the nested SEmptyToolBarUI, so UIManager builds
		// that delegate for button menus.
		UIManager.getDefaults().put(
				ButtonMenu.getDefaultUIClassID(),
				"com.melsanor.gui.swing.SButtonMenu$SEmptyToolBarUI");		
	}
	
	private void registerWindowsUIs(){
		UIManager.getDefaults().put(SwingCheckBoxMenuItem.getWindowsUiClassId(),
			        	"com.melsanor.gui.swing.plaf.windows.SWindowsCheckBoxMenuItemUI");
		UIManager.getDefaults().put(WindowsStyleMenu.getDefaultUIClassID(), 
				"com.melsanor.gui.swing.plaf.windows.SWindowsMenuUI");
		UIManager.getDefaults().put(WindowsStyleMenuItem.getDefaultUIClassID(),
				"com.melsanor.gui.swing.plaf.windows.SWindowsMenuItemUI");
		UIManager.getDefaults().put(PopupMenuSeparator.getDefaultUIClassID(), 
				"com.melsanor.gui.swing.plaf.windows.SWindowsPopupMenuSeparatorUI");
		UIManager.getDefaults().put(ToolBar.getDefaultUIClassID(), 
				"com.melsanor.gui.swing.plaf.windows.SWindowsToolBarUI");
	}
	
	/**
   * Return true if the user's look and feel is classic windows.
   *
   * @return as above.
   */
  static boolean isClassicWindows() {
    boolean classicWindows = false;
    String id = UIManager.getLookAndFeel().getID();
    // Only a look and feel whose ID contains "Windows" can count as classic. Any other ID, or a
    // null ID, gives false.
    if (id != null && id.indexOf("Windows") >= 0) {
      // A Windows look and feel drawn with Aero painting is not treated as classic.
      classicWindows = !isVistaPainting();
    }
    return classicWindows;
  }
  
  /**
   * Return true if the vista aero themes are being used for the existing look and feel.
   *
   * @return as above.
   */
  private static boolean isVistaPainting() {
    boolean vistaPainting = false;
    try {
    	// When the detector was never initialised, for example on Java 9 or later, this reports
    	// false without a reflective call.
    	if (vistaPaintingMethod == null){
    		return vistaPainting;
    	}
      // Any failure of the reflective call is logged below, and false is returned.
      vistaPainting = (Boolean) vistaPaintingMethod.invoke(null, (Object[]) null);
    } catch (Exception e) {
      Messages.debugMsg("Failed to detect Vista painting", e);
    }
    return vistaPainting;
  }
  
  private static void initVistaDetector() {
	  // Reflection into the JDK's Windows UI class is attempted only below major version 9.
	  if (JavaVendor.getMajorVersion() < 9) {
		try {
			Class implC = Class.forName("com.sun.java.swing.plaf.windows.WindowsMenuItemUI");
			Method vistaMethod = implC.getDeclaredMethod("isVistaPainting", (Class[])null);
			// The method is looked up with getDeclaredMethod, so it is made accessible before
			// invoking.
			vistaMethod.setAccessible(true);
			// Probe call: the method is cached only if it actually returns a Boolean. A missing
			// class or method, or an access failure, leaves the field null.
			Object okay = vistaMethod.invoke(implC, (Object[]) null);
			if (okay instanceof Boolean) {
				vistaPaintingMethod = vistaMethod;
			}
		} catch (Exception e) {
			Messages.debugMsg("Vista Aero laf detector not initialized");
		}
	}
}

  public Color getActiveCaptionColor() {
	  // UIManager.getColor returns null when the key is absent or not a Color, so each of these
	  // three getters can return null.
	  return UIManager.getColor("activeCaption");
  }
  
  @Override
  public Color getButtonHighlightColor() {
	  return UIManager.getColor("Button.highlight");
  }
  
  @Override
  public Color getButtonDarkShadowColor() {
	  return UIManager.getColor("Button.darkShadow");
  }
  
  /**
   * Applies the locale's orientation in place and returns the same object, so callers can cast it
   * back to the interface type. A null orientation leaves the component's existing orientation.
   */
  private static Component applyLocaleOrientation(Component cp) {
		ComponentOrientation orientation = GUIFactory.getLocaleComponentOrientation();
		if (orientation != null) {
			cp.setComponentOrientation(orientation);
		}
		return cp;
	}
  
  public CButton createButton() {
	return (CButton)applyLocaleOrientation(new SButton());
  }

public CButton createButton(String str) {
	return (CButton)applyLocaleOrientation(new SButton(str));
}

public CButtonMenu createButtonMenu(boolean buttonsInGroup, 
										   int orientation,
										   boolean roundButton) {
	return (CButtonMenu)applyLocaleOrientation(new ButtonMenu(buttonsInGroup,
														  orientation,
														  roundButton));
}

public CCheckBoxMenuItem createCheckBoxMenuItem() {
	return (CCheckBoxMenuItem)applyLocaleOrientation(new SwingCheckBoxMenuItem());
}

public CComboBox createComboBox() {
	return (CComboBox)applyLocaleOrientation(new SComboBox());
}

public CComboBox createComboBox(Object[] items) {
	return (CComboBox)applyLocaleOrientation(new SComboBox(items));
}

public CLabel createLabel() {
	return (CLabel)applyLocaleOrientation(new SLabel());
}

public CLabel createLabel(String str) {
	return (CLabel)applyLocaleOrientation(new SLabel(str));
}

public CLabel createLabel(String str,
							int alignment) {
	return (CLabel)applyLocaleOrientation(new SLabel(str, alignment));
}

/**
 * Lists, like titled panels, timers, tables, split panes, table trees and file choosers, are
 * returned without locale orientation.
 */
public CList createList() {
	return new SList();
}

public CList createList(boolean isEditable) {
	// true gives the editable list implementation, false the plain one.
	if (isEditable) {
		return new SEditableList();
	} 	
		return new SList();
}

public CMenu createMenu() {
	return (CMenu)applyLocaleOrientation(new WindowsStyleMenu());
}

public CPopupMenu createPopupMenu() {
	return (CPopupMenu)applyLocaleOrientation(new PopupMenu2());
}

/**
 * Separators, borders, tree nodes and icons are also created without an orientation step.
 */
public CPopupMenuSeparator createPopupMenuSeparator() {
	return new PopupMenuSeparator();
}

public CPopup createPopup(Component owner,
								 Component contents,
								 int xPos,
								 int yPos) {
	return new SwingPopup(owner, contents, xPos, yPos);
}

public CMenuBar createMenuBar() {
	return (CMenuBar)applyLocaleOrientation(new WindowsStyleMenuBar());
}

public CMenuItem createMenuItem() {
	return (CMenuItem)applyLocaleOrientation(new WindowsStyleMenuItem());
}

public CCheckBox createCheckBox() {
	return (CCheckBox)applyLocaleOrientation(new SwingCheckBox());
}

public CTriStateCheckBox createTriStateCheckBox() {
	return (CTriStateCheckBox)applyLocaleOrientation(new SwingTriStateCheckBox());
}

public CColorChooser createColorChooser() {
	return (CColorChooser)applyLocaleOrientation(new SwingColorChooser());
}

public CPanel createPanel() {
	return (CPanel)applyLocaleOrientation(new SPanel());
}

public CPanel createPanel(LayoutManager layoutMgr) {
	return (CPanel)applyLocaleOrientation(new SPanel(layoutMgr));
}

public CTitledPanel createTitledPanel(String title) {
	return new STitledPanel(title);
}

public CTimer createTimer(int delay, 
							 ActionListener listener) {
	// The delay and listener are handed straight to SwingTimer.
	return new SwingTimer(delay, listener);
}

public CTextField createTextField() {
	return (CTextField)applyLocaleOrientation(new STextField());
}

public CTextField createTextField(String text) {
	return (CTextField)applyLocaleOrientation(new STextField(text));
}

public CToggleButton createToggleButton() {
	return (CToggleButton)applyLocaleOrientation(new SToggleButton());
}

public CToggleButton createToggleButton(String str) {
	return (CToggleButton)applyLocaleOrientation(new SToggleButton(str));
}

public CButtonGroup createButtonGroup() {
	// Each call returns a new, independent group.
	return new ButtonGroupImpl();
}

public CScrollPane createScrollPane() {
	return (CScrollPane)applyLocaleOrientation(new ScrollPane());
}

public CScrollPane createScrollPane(CComponent component) {
	return (CScrollPane)applyLocaleOrientation(new ScrollPane(component));
}

public CTextArea createTextArea() {
	return (CTextArea)applyLocaleOrientation(new STextArea());
}

public CTitledBorder createTitledBorder(String title) {
	return new TitledBorder(title);
}

public CRadioButton createRadioButton() {
	return (CRadioButton)applyLocaleOrientation(new SRadioButton());
}

public CTabbedPane createTabbedPane() {
	return (CTabbedPane)applyLocaleOrientation(new TabbedPane());
}

public CTable createTable() {
	return new TableSelectionPanel();
}

public CTextPane createTextPane() {
	return (CTextPane)applyLocaleOrientation(new ScaledTextPane());
}

public CSplitPane createSplitPane(int orientation, 
									 CComponent left, 
									 CComponent right) {
	return new SplitPane(orientation, left, right);
}

public CTextScrollPane createTextScrollPane() {
	return (CTextScrollPane)applyLocaleOrientation(new TextScrollPane());
}

public CProgressBar createProgressBar() {
	return (CProgressBar)applyLocaleOrientation(new ProgressBar());
}

public CPasswordField createPasswordField(String str) {
	return (CPasswordField)applyLocaleOrientation(new SwingPasswordField(str));
}

public COptionPane createOptionPane() {
	return new OptionPaneUtil();
}

public CMutableTreeNode createMutableTreeNode() {
	return new MutableTreeNode2();
}

public CEtchedBorder createEtchedBorder() {
	return new EtchedBorder();
}

public CBorder createEmptyBorder(Insets i) {
	return new EmptyBorder2(i);
}

public CBevelBorder createBevelBorder(int bevelType) {
	return new BevelBorder(bevelType);
}

public CBevelBorder createBevelBorder(int bevelType, 
										 Color highlightOuterColor, 
										 Color highlightInnerColor) {
	return new BevelBorder(bevelType,
						   highlightOuterColor,
						   highlightInnerColor);
}

public CBevelBorder createBevelBorder(int bevelType,
										 Color highlightOuterColor,
										 Color highlightInnerColor,
										 Color shadowOuterColor,
										 Color shadowInnerColor) {
	return new BevelBorder(bevelType,
						   highlightOuterColor,
						   highlightInnerColor,
						   shadowOuterColor,
						   shadowInnerColor);
}

public CToolBar createToolBar(Frame parentFrame) {
	return ((CToolBar)applyLocaleOrientation(new ToolBar(parentFrame)));
}

public CToolBar createTabbedPaneToolBar(Frame parentFrame, 
										   boolean floatable) {
	return ((CToolBar)applyLocaleOrientation(new TabbedPaneToolBar(parentFrame, 
																   floatable)));
}

public CToolBarSeparator createToolBarSeparator() {
	return new ToolBarSeparator();
}

public Component createToolBarSpring(int orientation) {
	// 0 selects horizontal glue. Every other value gives vertical glue.
	if (orientation == 0) {
		return Box.createHorizontalGlue();
	} 
		return Box.createVerticalGlue();
}

public Component createToolBarStrut(int orientation, 
									   int size) {
	// Same rule as the spring: 0 gives a horizontal strut of the given size, anything else a
	// vertical one.
	if (orientation == 0) {
		return Box.createHorizontalStrut(size);
	} 
		return Box.createVerticalStrut(size);
}

public CStatusBar createStatusBar() {
	return ((CStatusBar)applyLocaleOrientation(new SStatusBar()));
}

public CTree createTree(CMutableTreeNode root) {
	return ((CTree)applyLocaleOrientation(new ClickableTree(root)));
}

public CTableTree createTableTree(CMutableTreeNode root) {
	return new STreeTable(root);
}

public CMutableTreeNode createMutableTreeNode(Object nodeValue) {
	return new MutableTreeNode2(nodeValue);
}

public CRootPane createRootPane() {
	return (CRootPane)applyLocaleOrientation(new SRootPane());
}

public CImageIcon createImageIcon(URL location) {
	return new ImageIconImpl(location);
}

public CImageIcon createImageIcon(byte[] imageData) {
	return new ImageIconImpl(imageData);
}

public CImageIcon createImageIcon(Image image) {
	return new ImageIconImpl(image);
}

public CKeyStroke createKeyStroke() {
	return new CKeyStrokeImpl();
}

public CUtilities createUtilities() {
	return new Utilities();
}

public CRTFEditorPane createRTFEditorPane() {
	return (CRTFEditorPane)applyLocaleOrientation(new SwingRtfEditorPane());
}

public CSlider createSlider() {
	return (CSlider)applyLocaleOrientation(new Slider());
}

public CResizer createResizer() {
	return new Resizer();
}

public CResizer createResizer(int side) {
	return new Resizer(side);
}

public Adjustable createScrollBar(int orientation) {
	// A plain JScrollBar, returned only through the AWT Adjustable interface.
	return new JScrollBar(orientation);
}

public int getDefaultTextFieldWidth() {
	// Always 10.
	return DEFAULT_TEXT_FIELD_WIDTH;
}

public CFileChooser createFileChooser() {
	return new SwingFileChooser();
}

public CFileChooser createFileChooser(File currentDirectory) {
	return new SwingFileChooser(currentDirectory);
}

public CFileChooser createFileChooser(File currentDirectory,
										 CFileSystemView fileSystemView) {
	return new SwingFileChooser(currentDirectory, fileSystemView);
}

public CFileChooser createFileChooser(File currentDirectory,
										 CFileSystemView[] fileSystemViews) {
	// Several file system views go to FileChooserPanel with a shared context. The single-view
	// overloads use SwingFileChooser.
	return new FileChooserPanel(currentDirectory, 
								new FileChooserContext(currentDirectory, fileSystemViews));
}

public CDateChooser createDateChooser(Component parent) {
	return new CalendarPanel(parent);
}

public CSeparator createSeparator() {
	return new Separator();
}

public void initDefaultFont(Locale locale) {
	// Only the Metal look and feel with a Japanese locale gets a custom font.
	if (!((UIManager.getLookAndFeel().getClass().getName()
			  .equals("javax.swing.plaf.metal.MetalLookAndFeel")
				 && locale.getLanguage().equals(Locale.JAPANESE.getLanguage())))) {
		return;
	}

	// One plain 12-point Dialog font object is shared by all thirty keys. Components that already
	// exist are not refreshed here.
	FontUIResource fuir = new FontUIResource("Dialog", java.awt.Font.PLAIN, 12);
	for (int i = 0; i < FONT_KEYS.length; i++) {
    	UIManager.put(FONT_KEYS[i], fuir);
  	}
}

public void setHeavyWeightPopups(boolean enabled) {
	// The flag is inverted because both Swing settings ask whether lightweight popups are allowed.
	// true forces heavyweight popup menus and tooltips for the whole application.
	JPopupMenu.setDefaultLightWeightPopupEnabled(!enabled);
	ToolTipManager.sharedInstance().setLightWeightPopupEnabled(!enabled);
}

public CIcon createIcon(Icon icon) {
	// Wraps a Swing Icon so it can be used wherever the toolkit expects a CIcon.
	return new CIconAdapter(icon);
}
}
