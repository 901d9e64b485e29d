package com.melsanor.gui;

import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.gui.tree.CMutableTreeNode;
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
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;

/**
 * This class should be used to create GUI components.
 */
public class GUIFactory  {
    /** Factory hash table used to find creators given string identifier */
    private static final Hashtable factories = new Hashtable(2);
    /** Identifier used to find loaded factory */
    public static final String SWING = "SWING";

    /** Creator used by the creation methods */
    private static GUIObjectCreator currentFactory = null;
    /** {@link CUtilities} specific to the creation method used */
    private static CUtilities utilities = null;
    /** All popups are set to heavy or light weight at the factory level, by default the popups are set light-weight */
    private static boolean popupHeavyWeight = false;

    /** Used to determine if swing is available for use and should be attempted. */
    private static final int INIT_STATE = 0, CHECKING_STATE = 1, AVAILABLE_STATE = 2;
    /**
     * Moves INIT, then CHECKING, then AVAILABLE. If loading Swing throws, the state stays
     * CHECKING, so Swing is never probed again and is reported unavailable from then on.
     */
    private static int swingState = INIT_STATE;
    /**
     * Stays null until setLocaleComponentOrientation is called.
     */
    private static ComponentOrientation localeOrientation = null;
    
    /* Load Swing GUI creator */
    static {
        // Runs once when the class loads, so every static create method has a creator available as
        // long as the Swing factory loaded.
        initFactories();
    }
    
    /**
     * Set whether popups are heavy or light weight. By default all popups are light weight.
     * @param isHeavyWeight <code>true</code> if the popups should be heavy weight otherwise <code>false</code>
     */
    public static final void setHeavyWeightPopups(boolean isHeavyWeight) {
        popupHeavyWeight = isHeavyWeight;
        // Needs currentFactory to be set. The flag is kept here and also passed on to the active
        // creator.
        currentFactory.setHeavyWeightPopups(isHeavyWeight);
    }
    
    /**
     * @return <code>true</code> if popups are set to heavy weight popups otherwise <code>false</code> for light weight
     */
    public static final boolean isPopupHeavyWeight() {
        return popupHeavyWeight;
    }

        
    /**
     * Initialize GUI factories
     */
    private static final synchronized void initFactories() {
        try {
            // The creator is loaded by name through reflection. Any failure, including errors, is
            // logged at debug level and leaves the map without a SWING entry.
            factories.put(SWING, Class.forName("com.melsanor.gui.swing.SwingObjectCreator").newInstance());
        } catch (Throwable t) {
            Messages.debugMsg(50, "Error creating gui factory for " + SWING, t);
        }

        // Assigned directly rather than through setFactory, so utilities are not created here.
        // getUtilities builds them lazily on first request.
        currentFactory = getSwingFactory();
        
        //There needs to be a factory
        if (currentFactory == null) {
            // Only logged. Later create calls will fail with a NullPointerException, because each
            // one dereferences currentFactory.
            Messages.error("Unable to initialize UI.");
        }
    }
    
    /**
     * Sets the tool kit for this class to the passed <code>toolKit</code>.
     * @param toolKit The tool kit to set this class to 
     */
    public static synchronized void setToolKit(String toolKit) {
        //Verify
        if (toolKit == null) {
            // A null name is ignored, and the current factory stays in place.
            return;
        }

        // Upper-casing makes the lookup case-insensitive against keys such as SWING. It uses the
        // default locale's rules.
        toolKit = toolKit.toUpperCase();
        
        //Get factory
        GUIObjectCreator creator = (GUIObjectCreator)factories.get(toolKit);
        if (creator == null) {
            // An unknown toolkit name falls back to the Swing creator, which may itself be null.
            // setFactory then only logs.
            creator = getSwingFactory();
        }
        
        //Set factory
        setFactory(creator);
    }
    
    /**
     * Sets the look and feel for this class to the passed <code>lookAndFeel</code>.
     * @param lookAndFeel The look and feel to set this class to  
     */
    public static synchronized void setLookAndFeel(String lookAndFeel) {
        // The look and feel is applied only to the Swing creator, even when a different creator is
        // current.
        if (isSwingAvailable()) {
            //Get swing factory
            GUIObjectCreator creator = (GUIObjectCreator) factories.get(SWING);
            
            //Set look and feel of factory
            if (creator != null) {
                creator.setLookAndFeel(lookAndFeel);
            }
        }
    } 
    
    /**
     * Sets the default orientation (right to left, or left to right) based on the locale passed in.
     * @param locale The locale to determine orientation, null if you want default application orientation
     */
    public static synchronized void setLocaleComponentOrientation(final Locale locale) {
        if (locale != null) {
            GUIFactory.localeOrientation = ComponentOrientation.getOrientation(locale);
        } else {
            // A null locale uses the JVM default locale at the time of the call, not a value fixed
            // later.
            GUIFactory.localeOrientation = ComponentOrientation.getOrientation(Locale.getDefault());
        }
    }
    
    /**
     * Returns the component orientation for this locale
     * @return The component orientation or null if no locale was set 
     */
    public static ComponentOrientation getLocaleComponentOrientation() {
        return GUIFactory.localeOrientation;
    }

    /**
     * Initialize and set the default font used based on the locale passed in.
     * @param locale The locale to create font from
     */
    public static synchronized void initDefaultFont(Locale locale) {
        // Delegates to whichever creator is current when called. A later setToolKit does not carry
        // the font across.
        GUIFactory.currentFactory.initDefaultFont(locale);
    }
    
    

    /**
     * Sets the tool kit and look and feel for this class to the passed <code>factory</code>
     * @param factory The factory to set this class to
     */
    private static final synchronized void setFactory(GUIObjectCreator factory) {
        if (factory != null) {
            // The creator is swapped first, because createUtilities builds utilities from the
            // current factory.
            currentFactory = factory;
            
            try {
                utilities = createUtilities();
                
                if (utilities != null) {
                    // An init() method with no arguments is optional. When it is absent nothing
                    // happens, and any other failure is only logged.
                    try {         
                        //Check if utilities has an init method
                        Method init = utilities.getClass().getMethod("init", null);
                        
                        //Init utilities
                        init.invoke(utilities, null);
                    } catch (NoSuchMethodException e) {
                        //No init method, nothing to do
                    } catch (Exception e) {
                        Messages.msg("Failed to init utilities", e);
                    }
                }
            } catch (Exception e) {
                // Failure to create utilities is logged, and the new factory stays in place.
                Messages.msg("Invalid utilities object", e);
            }
        } else {
            Messages.msg("Tried to set NULL factory!!!");
        }
    }

    //#############################               SWING IMPLEMENTATION                 ###################################
        
    /**
     * Returns the SWING GUI factory
     * @return The SWING GUI factory
     */
    private static synchronized GUIObjectCreator getSwingFactory() {
        return (GUIObjectCreator) factories.get(SWING);
    }

    /**
     * @return <code>true</code> if Swing is available for use, <code>false</code> otherwise.
     */
    private static boolean isSwingAvailable() {
        // Not synchronized. Concurrent first calls may each load the class, which is harmless
        // because the outcome is the same.
        if (swingState == INIT_STATE) {
            try {
                swingState = CHECKING_STATE;
                Class.forName("javax.swing.JButton");
                swingState = AVAILABLE_STATE;
            } catch (Exception t) {
                //Swing not available
            }
        }
        
        // AVAILABLE is reached only after the JButton class loads without throwing.
        return (swingState == AVAILABLE_STATE);
    }

    /**
     * @return <code>true</code> if Swing is used, <code>false</code> otherwise.
     */
    public static boolean isSwing() {
        // An identity comparison: true only while the exact instance registered under SWING is the
        // current one.
        return (currentFactory == factories.get(SWING));
    }
    //#############################               SWING IMPLEMENTATION                  ###################################

    /**
     * @return The button highlight color
     */
    public static Color getButtonHighlightColor() {
        return currentFactory.getButtonHighlightColor();
    }
    
    /**
     * @return Top level dark shadow color
     */
    public static Color getButtonDarkShadowColor() {
        return currentFactory.getButtonDarkShadowColor();
    }

    /**
     * @return Active caption color
     */
    public static Color getActiveCaptionColor() {
        return currentFactory.getActiveCaptionColor();
    }    

    /**
     * Creates a new instance of {@link CButton}
     * @return The newly created button
     */
    public static CButton createButton() {
        return currentFactory.createButton();
    }

    /**
     * Creates a new instance of {@link CButton}
     * @param text The text for the button
     * @return The newly created button
     */
    public static CButton createButton(String text) {
        return currentFactory.createButton(text);
    }

    /**
     * Creates a new instance of {@link CButtonMenu}.
     * @param style The style of the button
     * @return The newly created button menu
     */
    public static CButtonMenu createButtonMenu(int style) {
        return createButtonMenu(false, style);
    }

    /**
     * Creates a new instance of {@link CButtonMenu}
     * @param hasFocus Focus flag passed to the creator
     * @param style The style of the button
     * @return The newly created button menu
     */
    public static CButtonMenu createButtonMenu(boolean hasFocus, int style) {
        return createButtonMenu(hasFocus, style, false);
    }

    /**
     * Creates a new instance of {@link CButtonMenu}
     * @param hasFocus Focus flag passed to the creator
     * @param style The style of the button
     * @param allowNestedWindows Nested windows flag passed to the creator
     * @return The newly created button menu
     */
    public static CButtonMenu createButtonMenu(boolean hasFocus, int style, boolean allowNestedWindows) {
        return currentFactory.createButtonMenu(hasFocus, style, allowNestedWindows);
    }

    /**
     * Creates a new instance of {@link CCheckBoxMenuItem}
     * @return The newly created check box menu item
     */
    public static CCheckBoxMenuItem createCheckBoxMenuItem() {
        return currentFactory.createCheckBoxMenuItem();
    }

    /**
     * Creates a new instance of {@link CComboBox}
     * @return The newly created combo box
     */
    public static CComboBox createComboBox() {
        return currentFactory.createComboBox();
    }

    /**
     * Creates a new instance of {@link CComboBox}
     * @param items The items that should appear in the combo box
     * @return The newly created combo box
     */
    public static CComboBox createComboBox(Object[] items) {
        return currentFactory.createComboBox(items);
    }

    /**
     * Creates a new instance of {@link CLabel}
     * @return The newly created label
     */
    public static CLabel createLabel() {
        return currentFactory.createLabel();
    }

    /**
     * Creates a new instance of {@link CLabel}
     * @param text Text for the label
     * @return The newly created label
     */
    public static CLabel createLabel(String text) {
        return currentFactory.createLabel(text);
    }

    /**
     * Creates a new instance of {@link CLabel}
     * @param text Text for the label
     * @param hAlignment Horizontal alignment of the label
     * @return The newly created label
     */
    public static CLabel createLabel(String text, int hAlignment) {
        return currentFactory.createLabel(text, hAlignment);
    }

    /**
     * Creates a new instance of {@link CList}
     * @return The newly created list
     */
    public static CList createList() {
        return currentFactory.createList();
    }    

    /**
     * Creates a new instance of {@link CList}
     * @param hasFocus Set to true if the list should have focus.  This may affect drawing
     * @return The newly created list
     */
    public static CList createList(boolean hasFocus) {
        return currentFactory.createList(hasFocus);
    }    

    /**
     * Creates a new instance of {@link CMenu}
     * @return The newly created menu
     */
    public static CMenu createMenu() {
        return currentFactory.createMenu();
    }

    /**
     * This menu returned is designed to be the popup menu
     * @return The newly created popup menu
     */
    public static CPopupMenu createPopupMenu() {
        return currentFactory.createPopupMenu();
    }
    
    /**
     * @return the popup menu separator
     */
    public static CPopupMenuSeparator createPopupMenuSeparator() {
        return currentFactory.createPopupMenuSeparator();
    }

    /**
     * Creates a new instance of {@link CPopup}
     * @param contents The contents of the popup
     * @param invoker The component invoking the popup
     * @param xCoord The x-coordinate for the pop-up
     * @param yCoord The y-coordinate for the pop-up
     * @return The pop-up menu that is created
     */
    public static CPopup createPopup(Component contents, Component invoker, int xCoord, int yCoord) {
        return currentFactory.createPopup(contents, invoker, xCoord, yCoord);
    }

    /**
     * Creates a new instance of {@link CMenuBar}
     * @return The newly created menu bar
     */
    public static CMenuBar createMenuBar() {
        return currentFactory.createMenuBar();
    }

    /**
     * Creates a new instance of {@link CMenuItem}
     * @return The newly created menu item
     */
    public static CMenuItem createMenuItem() {
        return currentFactory.createMenuItem();
    }

    /**
     * Creates a new instance of {@link CCheckBox}
     * @return The newly created check box
     */
    public static CCheckBox createCheckBox() {
        return currentFactory.createCheckBox();
    }

    /**
     * Creates a new instance of {@link CTriStateCheckBox}
     * @return The newly created tri-state check box
     */
    public static CTriStateCheckBox createTriStateCheckBox() {
        return currentFactory.createTriStateCheckBox();
    }
          
    /**
     * Creates a new instance of {@link CColorChooser}
     * @return The newly created color chooser
     */
    public static CColorChooser createColorChooser() {
        return currentFactory.createColorChooser();
    }

    /**
     * Creates a new instance of {@link CPanel}.
     * @return The newly created panel
     */
    public static CPanel createPanel() {
        return currentFactory.createPanel();        
    }
    
    /**
     * Creates a new instance of {@link CPanel}
     * @param layout Specifies the layout used to perform all un-specified layout of 
     * objects added to this panel.
     * @return The newly created panel
     */
    public static CPanel createPanel(LayoutManager layout) {
        return currentFactory.createPanel(layout);
    }

    /**
     * Creates a new instance of {@link CTitledPanel}.
     * @param title The title of the panel
     * @return A panel with a title and border
     */
    public static CTitledPanel createTitledPanel(String title) {
        return currentFactory.createTitledPanel(title);     
    }

    /**
     * Creates a new instance of {@link CTimer}
     * @param delay The delay in milliseconds
     * @param listener The {@link ActionListener} to be notified
     * @return The newly created timer
     */
    public static CTimer createTimer(int delay, ActionListener listener) {
        return currentFactory.createTimer(delay, listener);
    }

    /**
     * Creates a new instance of {@link CTextField}
     * @return The newly created text field
     */
    public static CTextField createTextField() {
        return currentFactory.createTextField();
    }

    /**
     * Creates a new instance of {@link CTextField}
     * @param initialText The initial text for the text field
     * @return The newly created text field
     */
    public static CTextField createTextField(String initialText) {
        return currentFactory.createTextField(initialText);
    }

    /**
     * Creates a new instance of {@link CToggleButton}
     * @return The newly created toggle button
     */
    public static CToggleButton createToggleButton() {
        return currentFactory.createToggleButton();
    }

    /**
     * Creates a new instance of {@link CToggleButton}
     * @param text The text for the component
     * @return The newly created toggle button
     */
    public static CToggleButton createToggleButton(String text) {
        return currentFactory.createToggleButton(text);
    }

    /**
     * Creates a new instance of a button group
     * @return The newly created button group
     */
    public static CButtonGroup createButtonGroup() {
        return currentFactory.createButtonGroup();
    }

    /**
     * Creates a new instance of {@link CScrollPane}
     * @return The newly created scroll pane
     */
    public static CScrollPane createScrollPane() {
        return currentFactory.createScrollPane();
    }

    /**
     * Creates a new instance of {@link CScrollPane}
     * @param component The GUI object that is being scrolled
     * @return The newly created scroll panel
     */
    public static CScrollPane createScrollPane(CComponent component) {
        return currentFactory.createScrollPane(component);
    }

    /**
     * Creates a new instance of {@link CTextArea}
     * @return The newly created text area
     */
    public static CTextArea createTextArea() {
        return currentFactory.createTextArea();
    }

    /**
     * Creates a new instance of {@link CTitledBorder}
     * @param title The title for border
     * @return The newly created titled border
     */
    public static CTitledBorder createTitledBorder(String title) {
        return currentFactory.createTitledBorder(title);
    }

    /**
     * Creates a new instance of {@link CRadioButton}
     * @return The newly created radio button
     */
    public static CRadioButton createRadioButton() {
        return currentFactory.createRadioButton();
    }

    /**
     * Creates a new instance of {@link CTabbedPane}
     * @return The newly created tabbed pane
     */
    public static CTabbedPane createTabbedPane() {
        return currentFactory.createTabbedPane();
    }

    /**
     * Creates a new instance of {@link CTable}
     * @return The newly created table
     */
    public static CTable createTable() {
        return currentFactory.createTable();
    }

    /**
     * Creates a new instance of {@link CTextPane}
     * @return The newly created text pane
     */
    public static CTextPane createTextPane() {
        return currentFactory.createTextPane();
    }

    /**
     * Creates a new instance of {@link CTextScrollPane}
     * @return The newly created text scroll panel
     */
    public static CTextScrollPane createTextScrollPane() {
        return currentFactory.createTextScrollPane();
    }

    /**
     * Creates a new instance of {@link CSplitPane}
     * @param orientation The orientation to display panes, Vertical or Horizontal
     * @param leftComponent The left | top component
     * @param rightComponent The right | bottom component
     * @return The newly created split pane
     */
    public static CSplitPane createSplitPane(int orientation, CComponent leftComponent, CComponent rightComponent) {
        return currentFactory.createSplitPane(orientation, leftComponent, rightComponent);
    }

    /**
     * Creates a new instance of {@link CProgressBar}
     * @return A newly created progress bar
     */
    public static CProgressBar createProgressBar() {
        return currentFactory.createProgressBar();
    }

    /**
     * Creates a new instances of {@link CPasswordField}
     * @param text The initial text of the password field
     * @return The newly created password field
     */
    public static CPasswordField createPasswordField(String text) {
        return currentFactory.createPasswordField(text);
    }

    /**
     * Creates a new instance of {@link COptionPane}
     * @return The newly created option pane
     */
    public static COptionPane createOptionPane() {
        return currentFactory.createOptionPane();
    }

    /**
     * Creates a new instance of {@link CMutableTreeNode}
     * @return The newly created mutable tree node
     */
    public static CMutableTreeNode createMutableTreeNode() {
        return currentFactory.createMutableTreeNode();
    }

    /**
     * Creates an empty border without adding a visible border around the component 
     * @param insets Insets to apply to the border
     * @return The newly created border
     */
    public static CBorder createEmptyBorder(Insets insets) {
        return currentFactory.createEmptyBorder(insets);
    }
    
    /**
     * Creates a new instance of {@link CEtchedBorder}
     * @return An etched border
     */
    public static CEtchedBorder createEtchedBorder() {
        return currentFactory.createEtchedBorder();
    }

    /**
     * Creates a new instance of {@link CBevelBorder} with the given <I>type</I>.
     * @param type The type of bevel border
     * @return A bevel border with the given type
     */
    public static CBevelBorder createBevelBorder(int type) {
        return currentFactory.createBevelBorder(type);
    }

    /**
     * Creates a new instance of {@link CBevelBorder} with the given <I>type</I>,
     * <I>highlightColor</I>, and <I>darkShadowColor</I>.
     * @param type The type of bevel border
     * @param highlightColor The highlight color of the bevel
     * @param shadowColor The dark shadow color of the bevel
     * @return A bevel border with the given type
     */
    public static CBevelBorder createBevelBorder(int type, Color highlightColor, Color shadowColor) {
        return currentFactory.createBevelBorder(type, highlightColor, shadowColor);
    }

    /**
     * Creates a new instance of {@link CBevelBorder} with the given <I>type</I>,
     * <I>highlightOuterColor</I>, <I>highlightInnerColor</I>,
     * <I>shadowOuterColor</I>, and <I>shadowInnerColor</I>.
     *
     * @param type The type of bevel border
     * @param highlightOuterColor The outer highlight color of the bevel
     * @param highlightInnerColor The inner highlight color of the bevel
     * @param shadowOuterColor The outer shadow color of the bevel
     * @param shadowInnerColor The inner shadow color of the bevel
     * @return A bevel border with the given type
     */
    public static CBevelBorder createBevelBorder(int type, Color highlightOuterColor, Color highlightInnerColor,
    		Color shadowOuterColor, Color shadowInnerColor) {
        return currentFactory.createBevelBorder(type, highlightOuterColor, highlightInnerColor, shadowOuterColor, shadowInnerColor);
    }

    /**
     * Creates a new instance of {@link CToolBar}
     * @param frame The {@link Frame} that will contain this toolbar
     * @return The newly created toolbar
     */
    public static CToolBar createToolBar(Frame frame) {
        return currentFactory.createToolBar(frame);
    }

    /**
     * Creates a new instance of {@link CToolBar} for a tabbed pane.
     * @param frame The {@link Frame} that will contain this toolbar
     * @return The newly created toolbar
     */
    public static CToolBar createTabbedPaneToolBar(Frame frame) {
        return createTabbedPaneToolBar(frame, true);
    }

    /**
     * Creates a new instance of {@link CToolBar} for a tabbed pane.
     * @param frame The {@link Frame} that will contain this toolbar
     * @param useActiveBorder Active border flag passed to the creator
     * @return The newly created toolbar
     */
    public static CToolBar createTabbedPaneToolBar(Frame frame, boolean useActiveBorder) {
        return currentFactory.createTabbedPaneToolBar(frame, useActiveBorder);
    }

    /**
     * Creates a new instance of {@link CToolBarSeparator}
     * @return The newly created toolbar separator
     */
    public static CToolBarSeparator createToolBarSeparator() {
        return currentFactory.createToolBarSeparator();
    }

    /**
     * Creating a new spring with size <code>Int size</code>
     * @param size The size of the spring
     * @return The newly created spring
     */
    public static Component createToolBarSpring(int size) {
        return currentFactory.createToolBarSpring(size);
    }

    /**
     * Creates a new toolbar strut
     * @param pixelWidth The width of the strut
     * @param pixelHeight The height of the strut
     * @return The newly created strut
     */
    public static Component createToolBarStrut(int pixelWidth, int pixelHeight) {
        return currentFactory.createToolBarStrut(pixelWidth, pixelHeight);
    }

    /**
     * Creates a new instance of {@link CStatusBar}
     * @return The newly created status bar
     */
    public static CStatusBar createStatusBar() {
        return currentFactory.createStatusBar();
    }

    /**
     * Creates a new instance of {@link CTree}
     * @param root The root node of the tree
     * @return The newly created tree
     */
    public static CTree createTree(CMutableTreeNode root) {
        return currentFactory.createTree(root);
    }

    /**
     * Creates a new instance of {@link CTableTree}
     * @param root The root node of the tree
     * @return The newly created table tree
     */
    public static CTableTree createTableTree(CMutableTreeNode root) {
        return currentFactory.createTableTree(root);
    }

    /**
     * Creates a new instance of {@link CMutableTreeNode}
     * @param userObject The user object to wrap in a mutable tree node
     * @return The newly created mutable tree node
     */
    public static CMutableTreeNode createMutableTreeNode(Object userObject) {
        return currentFactory.createMutableTreeNode(userObject);
    }

    /**
     * Creates a new instance of {@link CRootPane}.  This should be used when creating any type of frame/window/dialog
     * @return The newly created root pane
     */
    public static CRootPane createRootPane() {
        return currentFactory.createRootPane();
    }

    /**
     * Creates a new image icon
     * @param location The location of the icon
     * @return The newly created image icon
     */
    public static CImageIcon createImageIcon(URL location) {
        return currentFactory.createImageIcon(location);
    }

    /**
     * Creates a new image icon
     * @param image The image to be used
     * @return The newly created image icon
     */
    public static CImageIcon createImageIcon(byte[] image) {
        return currentFactory.createImageIcon(image);
    }
    
    /**
     * Creates an image icon from an already loaded AWT Image through the current creator.
     */
    public static CImageIcon createImageIcon(Image image) {
        return currentFactory.createImageIcon(image);
    }
    
    /**
     * Creates a new instance of {@link CKeyStroke}.
     * @return An instance of {@link CKeyStroke}
     */
    public static CKeyStroke createKeyStroke() {
        return currentFactory.createKeyStroke();
    }

    /**
     * Creates the utility functions of the current GUI system
     * @return The utilities for the current GUI system
     */
    public static CUtilities createUtilities() {
        return currentFactory.createUtilities();
    }
    
    /**
     * Returns the cached utilities, creating them if needed
     * @return The utilities for the current GUI system
     */
    public static CUtilities getUtilities() {
        // Caches the first result. Utilities made by setFactory replace the cache, but a toolkit
        // change otherwise keeps the old ones.
        if (utilities != null) {
            return utilities;
        } else {
            return utilities = createUtilities();
        }
    }
    
    /**
     * @return A new implementation of {@link CRTFEditorPane}
     */
    public static CRTFEditorPane createRTFEditorPane() {
        return currentFactory.createRTFEditorPane();
    }

    /**
     * @return A new instance of {@link CSlider}
     */
    public static CSlider createSlider() {
        return currentFactory.createSlider();
    }
    
    /**
     * @return A new instance of {@link CResizer}
     */
    public static CResizer createResizer() {
        return currentFactory.createResizer();
    }
    
    /**
     * @return A new instance of {@link CResizer}
     */
    public static CResizer createResizer(int direction) {
        return currentFactory.createResizer(direction);
    }
    
    /**
     * Creates a scroll bar as an {@link Adjustable}
     * @param orientation The orientation of the scroll bar
     * @return The newly created scroll bar
     */
    public static Adjustable createScrollBar(int orientation) {
        return currentFactory.createScrollBar(orientation);
    }
    
    /**
     * @return A new instance of {@link CFileChooser}
     */
    public static CFileChooser createFileChooser() {
        return currentFactory.createFileChooser();
    }
    
    /**
     * @return A new instance of {@link CFileChooser}
     */
    public static CFileChooser createFileChooser(File file) {
        return currentFactory.createFileChooser(file);
    }

    /**
     * @return A new instance of {@link CFileChooser}
     */
    public static CFileChooser createFileChooser(File file, CFileSystemView fileSystem) {
        return currentFactory.createFileChooser(file, fileSystem);
    }

    /**
     * @return A new instance of {@link CFileChooser}
     */
    public static CFileChooser createFileChooser(File file, CFileSystemView[] fileSystems) {
        return currentFactory.createFileChooser(file, fileSystems);
    }

    /**
     * @param listener The component passed to the date chooser
     * @return A new instance of {@link CDateChooser}
     */
    public static CDateChooser createDateChooser(Component listener) {
        return currentFactory.createDateChooser(listener);
    }
    
    /**
     * @return A new instance of {@link CSeparator}
     */
    public static CSeparator createSeparator() {
        return currentFactory.createSeparator();
    }
    
    /**
     * @return The text field width to create (in default font info)
     */
    public static int getDefaultTextFieldWidth() {
        return currentFactory.getDefaultTextFieldWidth();
    }
    
    /**
     * Wraps a Swing Icon through the current creator.
     */
    public static CIcon createIcon(Icon icon) {
		return currentFactory.createIcon(icon);
	}    
}
