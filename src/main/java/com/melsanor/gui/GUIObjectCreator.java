/*
 * Declares what one GUI tool kit must supply: setup of look and feel, default font and popup
 * weight, a few colors, a default text field width, and a create method for each GUI object, from
 * buttons and menus to tables, trees, text components, tool bars, timers and borders. GUIFactory
 * loads one implementation by class name and passes each create call through, so a GUI object type
 * added there needs a matching method here and in every implementation.
 */
package com.melsanor.gui;

import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.filechooser.CFileSystemView;
import com.melsanor.gui.tree.CMutableTreeNode;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;

import javax.swing.Icon;

/**
 * Creates the GUI objects of one tool kit. {@link GUIFactory} loads the creator by class name and
 * delegates each of its create methods to the method of the same name here.
 */
public interface GUIObjectCreator {

    /**
     * Sets the look and feel, falling back to the system look and feel.
     * @param lookAndFeel The class name of the look and feel, or null
     */
    void setLookAndFeel(String lookAndFeel);

    /**
     * Sets the default font for the locale.
     * @param locale The locale
     */
    void initDefaultFont(Locale locale);

    /**
     * Makes popups heavy or light weight.
     * @param heavyWeight <code>true</code> for heavy weight popups
     */
    void setHeavyWeightPopups(boolean heavyWeight);

    Color getActiveCaptionColor();

    Color getButtonHighlightColor();

    Color getButtonDarkShadowColor();

    /**
     * @return The default width of text fields, in columns
     */
    int getDefaultTextFieldWidth();

    CButton createButton();

    CButton createButton(String text);

    CButtonMenu createButtonMenu(boolean inBar, int style, boolean useFonts);

    CButtonGroup createButtonGroup();

    CCheckBox createCheckBox();

    CCheckBoxMenuItem createCheckBoxMenuItem();

    CColorChooser createColorChooser();

    CComboBox createComboBox();

    CComboBox createComboBox(Object[] items);

    CDateChooser createDateChooser(Component parent);

    CFileChooser createFileChooser();

    CFileChooser createFileChooser(File file);

    CFileChooser createFileChooser(File dir, CFileSystemView view);

    CFileChooser createFileChooser(File file, CFileSystemView[] views);

    /**
     * Wraps a Swing Icon so it can go wherever the GUI objects take a CIcon, such as the column
     * header icons of a CTableTree.
     */
    CIcon createIcon(Icon icon);

    /**
     * IconCache calls this on the first load of a name and treats a null result, or an icon whose
     * width is zero or less, as an image that could not be read, so an implementation may report
     * failure either way.
     */
    CImageIcon createImageIcon(URL location);

    CImageIcon createImageIcon(byte[] imageData);

    CImageIcon createImageIcon(Image image);

    CKeyStroke createKeyStroke();

    CLabel createLabel();

    CLabel createLabel(String text);

    CLabel createLabel(String text, int horizontalAlignment);

    CList createList();

    CList createList(boolean multiSelection);

    CMenu createMenu();

    CMenuBar createMenuBar();

    CMenuItem createMenuItem();

    CMutableTreeNode createMutableTreeNode();

    /**
     * In a CTableTree the user object of each node is the CTableTreeObject that gives the row
     * values.
     */
    CMutableTreeNode createMutableTreeNode(Object userObject);

    COptionPane createOptionPane();

    CPanel createPanel();

    CPanel createPanel(LayoutManager layout);

    CPasswordField createPasswordField(String text);

    CPopup createPopup(Component owner, Component contents, int x, int y);

    CPopupMenu createPopupMenu();

    CPopupMenuSeparator createPopupMenuSeparator();

    CProgressBar createProgressBar();

    CRadioButton createRadioButton();

    CResizer createResizer();

    CResizer createResizer(int orientation);

    /**
     * SFrame calls this through GUIFactory from inside the JFrame constructor and casts the result
     * to JRootPane, so the result must be a JRootPane subclass and a creator must be installed
     * before any SFrame is built.
     */
    CRootPane createRootPane();

    CRTFEditorPane createRTFEditorPane();

    Adjustable createScrollBar(int orientation);

    CScrollPane createScrollPane();

    CScrollPane createScrollPane(CComponent view);

    CSeparator createSeparator();

    CSlider createSlider();

    CSplitPane createSplitPane(int orientation, CComponent leftComponent, CComponent rightComponent);

    CStatusBar createStatusBar();

    CTabbedPane createTabbedPane();

    CTable createTable();

    /**
     * The nodes below the root fill the rows, with the tree in the first column; after the nodes
     * change, call CTableTree.update or refresh.
     */
    CTableTree createTableTree(CMutableTreeNode root);

    CTextArea createTextArea();

    CTextField createTextField();

    CTextField createTextField(String text);

    CTextPane createTextPane();

    CTextScrollPane createTextScrollPane();

    CTimer createTimer(int delay, ActionListener listener);

    CTitledPanel createTitledPanel(String title);

    CToggleButton createToggleButton();

    CToggleButton createToggleButton(String text);

    CToolBar createToolBar(Frame frame);

    CToolBar createTabbedPaneToolBar(Frame frame, boolean useActiveBorder);

    CToolBarSeparator createToolBarSeparator();

    Component createToolBarSpring(int orientation);

    Component createToolBarStrut(int orientation, int size);

    CTree createTree(CMutableTreeNode root);

    CTriStateCheckBox createTriStateCheckBox();

    /**
     * Gives the CUtilities that run tasks on the event dispatch thread, as handed out by
     * GUIFactory.getUtilities.
     */
    CUtilities createUtilities();

    CBorder createEmptyBorder(Insets insets);

    CEtchedBorder createEtchedBorder();

    CBevelBorder createBevelBorder(int type);

    CBevelBorder createBevelBorder(int type, Color highlight, Color shadow);

    /**
     * The two-color form takes one highlight and one shadow color, and this form sets the outer
     * and inner shade of each.
     */
    CBevelBorder createBevelBorder(int type, Color highlightOuter, Color highlightInner, Color shadowOuter,
            Color shadowInner);

    CTitledBorder createTitledBorder(String title);
}
