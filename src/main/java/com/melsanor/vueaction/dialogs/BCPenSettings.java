/*
 * Builds and runs a pen-settings property page in which each named pen maps colour indices 0 to
 * 255 to line thicknesses. setProperties feeds loadSettings, which fills the pen combo and turns
 * the chosen pen's "index=width," string into 256 list labels; loadPenWidths and
 * serializePenWidths convert between that string and the labels. The units combo, the thickness
 * buttons and double-clicks rewrite the labels. Save, Save As and Delete edit the shared
 * PrintPenSettings, and updateProperties writes everything back through applyPenSettings. Widths
 * are stored in inches and shown in millimetres only when the second units entry is chosen.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.PrintProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.dialogs.VuePlainDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.StringTokenizer;
import javax.swing.ListSelectionModel;

public class BCPenSettings extends PropertyPageBase implements CListSelectionListener, ActionListener, ItemListener,
        MouseListener {

    private PrintPenSettings penSettings = null;

    /**
     * Mode 1 shows a single pixels entry in the units combo; any other mode offers inches at index
     * 0 and millimetres at index 1.
     */
    private int displayMode = 1;

    private String defaultPenName = null;

    private CComboBox penCombo;

    private CButton saveButton;

    private CButton saveAsButton;

    private CButton deleteButton;

    private CScrollPane listScrollPane = GUIFactory.createScrollPane();

    private CList penList = GUIFactory.createList();

    private CButton modifyButton;

    private CButton resetButton;

    private CComboBox unitsCombo;

    private CLabel colorIndexLabel;

    private CLabel thicknessLabel;

    private CLabel convertUnitsLabel;

    private CPanel currentPenPanel;

    private CPanel fromToPanel;

    private CPanel thicknessPanel;

    private final String padding = "                                ";

    /**
     * Holds the same 256 labels as penList, so applyThickness can edit single rows and set the
     * whole array back.
     */
    private String[] penWidths = null;

    /**
     * 1 while inches (or pixels) are shown and 2 while millimetres are shown; onUnitsChanged
     * compares it with the combo so a conversion runs once per actual change.
     */
    private int lastUnitsIndex = 1;

    /**
     * Where the last double-click that opened the thickness prompt happened; mouseClicked uses it
     * to skip a repeated click at that exact point.
     */
    private Point lastClickPoint = null;

    public BCPenSettings(VueBasicDialog dialog, int mode) {
        super(dialog);
        this.displayMode = mode;
        // The default pen is looked up by this localized name in itemStateChanged and onSaveAs,
        // and loadSettings adds it to the combo if the settings lack it.
        this.defaultPenName = dialog.getResource("DEFAULT_PEN");

        currentPenPanel = GUIFactory.createPanel(new BorderLayout(5, 5));
        fromToPanel = GUIFactory.createPanel(new BorderLayout());
        thicknessPanel = GUIFactory.createPanel(new StackLayout(2, 8, 25, 10));

        getPanel().setLayout(new StackLayout(1, 5, 10, 10));
        CPanel buttonsPanel = GUIFactory.createPanel(new StackLayout(3, 5, 5, 5));
        buttonsPanel.setBorder(null);
        CPanel modifyPanel = GUIFactory.createPanel(new StackLayout(2, 16, 5, 5));
        modifyPanel.setBorder(null);
        CPanel labelsPanel = GUIFactory.createPanel(new StackLayout(2, 16, 25, 5));
        labelsPanel.setBorder(null);
        CPanel unitsRowPanel = GUIFactory.createPanel(new StackLayout(2, 16, 5, 5));
        unitsRowPanel.setBorder(null);
        CTitledBorder currentBorder = GUIFactory.createTitledBorder(" " + getResource("CURRENT_PEN_SETTING") + " ");
        CTitledBorder fromToBorder = GUIFactory.createTitledBorder(" " + getResource("FROM_TO") + " ");
        CTitledBorder thicknessBorder = GUIFactory.createTitledBorder(" " + getResource("PEN_THICKNESS") + " ");
        currentPenPanel.setBorder(currentBorder);
        fromToPanel.setBorder(fromToBorder);
        thicknessPanel.setBorder(thicknessBorder);

        penCombo = GUIFactory.createComboBox();
        penCombo.setEditable(false);
        saveButton = getDialog().buildButton("SAVE");
        saveButton.addActionListener(this);
        saveAsButton = getDialog().buildButton("SAVE_AS");
        saveAsButton.addActionListener(this);
        deleteButton = getDialog().buildButton("DELETE");
        deleteButton.addActionListener(this);
        modifyButton = getDialog().buildButton("MODIFY");
        modifyButton.addActionListener(this);
        resetButton = getDialog().buildButton("RESET");
        resetButton.addActionListener(this);

        unitsCombo = GUIFactory.createComboBox();
        unitsCombo.addActionListener(this);
        unitsCombo.setEditable(false);

        colorIndexLabel = getDialog().buildLabel("COLOR_INDEX");
        thicknessLabel = getDialog().buildLabel("THICKNESS");
        convertUnitsLabel = getDialog().buildLabel("CONVERT_UNITS");

        buttonsPanel.add(saveButton);
        buttonsPanel.add(saveAsButton);
        buttonsPanel.add(deleteButton);

        currentPenPanel.add(penCombo, BorderLayout.PAGE_START);
        currentPenPanel.add(buttonsPanel, BorderLayout.CENTER);

        labelsPanel.add(colorIndexLabel);
        labelsPanel.add(thicknessLabel);

        fromToPanel.add(labelsPanel, BorderLayout.CENTER);
        fromToPanel.add(listScrollPane, BorderLayout.PAGE_END);

        unitsRowPanel.add(convertUnitsLabel);
        unitsRowPanel.add(unitsCombo);
        modifyPanel.add(modifyButton);
        modifyPanel.add(resetButton);

        thicknessPanel.add(modifyPanel);
        thicknessPanel.add(unitsRowPanel);

        // add panels to main panel
        getPanel().add(currentPenPanel);
        getPanel().add(fromToPanel);
        getPanel().add(thicknessPanel);

        // units list
        if (this.displayMode == 1) {
            unitsCombo.addItem(getResource("PIXELS"));
        } else {
            unitsCombo.addItem(getResource("INCHES"));
            unitsCombo.addItem(getResource("MMS"));
        }

        listScrollPane.setPreferredSize(new Dimension(180, 120));
        listScrollPane.setViewportView(penList);
        // Several rows can be selected so one thickness entry or reset changes all of them at
        // once.
        penList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        penList.addListSelectionListener(this);
        penList.addMouseListener(this);

        penCombo.addItemListener(this);

    }

    public String getTitle() {
        return getResource("PEN_SETTINGS");
    }

    // *****************************************
    // Preparing Pen width array
    public static void PreparePenWidth(PrintPenSettings penSettings) {

        CList penListView = GUIFactory.createList();
        String penName = penSettings.getSelectedPen();
        String penDefinition = null;
        if (penName != null && !penName.equals("")) {
            penDefinition = penSettings.getPenByName(penName);
        }

        String[] widthLabels = new String[256];
        StringTokenizer tokenizer = new StringTokenizer(penDefinition == null ? "" : penDefinition, ",");
        String defaultValue = VuePlainDialog.getResource("DEFAULT", "VueDialog");

        // One label per colour index; tokens are read in order, so index 0 takes the first token
        // and rows past the last token keep the default text.
        for (int idx = 0; idx < 256; idx++) {
            String width = defaultValue;
            if (tokenizer.hasMoreTokens()) {
                // parse out and remove redundant white space.
                String token = tokenizer.nextToken();
                int eq = token.indexOf('=');
                if (eq != -1) {
                    width = token.substring(eq + 1).trim();
                    int units = penSettings.getUnits();
                    // Units other than 1 are taken to mean the stored value is converted from unit
                    // 1 to unit 2.
                    if (units != 1) {
                        width = ParsePenWidth(penDefinition, 1, 2);
                    }
                }
            }
            // The padding shrinks by two blanks per digit, e.g. index 7 gets 30 blanks, 42 gets 28
            // and 255 gets 26.
            widthLabels[idx] = idx + "                                "
                    .substring(new Integer(idx).toString().length() * 2) + penDefinition;
        }

        penListView.setListData(widthLabels);

        penSettings.setPen(SetPenWidthPub(1));
    }

    // *****************************************
    // Presentation
    public void setProperties(Object properties) {
        if (properties instanceof PrintProperties) {
            PrintProperties printProperties = (PrintProperties) properties;
            loadSettings(printProperties.getPenSettings());
        } else if (properties instanceof PrintPenSettings) {
            loadSettings((PrintPenSettings) properties);
        } else {
            return;
        }
    }

    public boolean validateProperties() {
        return true;
    }

    public void updateProperties() {
        applyPenSettings();
    }

    public void selectNotify() {

    }

    /**
     * Keeps a reference to the given settings, so later Save, Save As, Delete and updateProperties
     * change that same object.
     */
    private void loadSettings(PrintPenSettings settings) {
        this.penSettings = settings;

        // add pen settings to combo
        penCombo.removeAllItems();
        boolean defaultPenFound = false;
        for (Enumeration enume = penSettings.getPenNames(); enume.hasMoreElements();) {
            String name = (String) enume.nextElement();
            penCombo.addItem(name);
            defaultPenFound = defaultPenFound || name.equals(defaultPenName);
        }
        // Makes sure the default pen can always be picked, even when the settings have no entry
        // under that name.
        if (defaultPenFound == false)
            penCombo.addItem(defaultPenName);

        String selectedPen = penSettings.getSelectedPen();
        String penDefinition = null;
        if (selectedPen != null && !selectedPen.equals("")) {
            penDefinition = penSettings.getPenByName(selectedPen);
        }

        // With no selected pen, or one without a definition, the list shows DEFAULT in all 256
        // rows.
        if (penDefinition != null) {
            penCombo.setSelectedItem(selectedPen);
            loadPenWidths(penDefinition);
        } else {
            loadPenWidths("");
        }

        // Mode 1 always selects the pixels entry; otherwise the stored units value picks the combo
        // row, and onUnitsChanged then converts the list if the unit differs from lastUnitsIndex.
        unitsCombo.setSelectedIndex(displayMode == 1 ? 0 : settings.getUnits());
        onUnitsChanged();
        // No row is selected right after loading, so the thickness buttons start disabled until
        // valueChanged sees a selection.
        modifyButton.setEnabled(false);
        resetButton.setEnabled(false);
    }

    /**
     * Turns an "index=width," string into 256 labels; each token fills the next row in order,
     * whatever index it names, and tokens without "=" leave that row DEFAULT.
     */
    private void loadPenWidths(String definition) {
        String[] widthLabels = new String[256];
        StringTokenizer tokenizer = new StringTokenizer(definition, ",");
        String defaultValue = getResource("DEFAULT");
        for (int idx = 0; idx < 256; idx++) {
            String width = defaultValue;
            if (tokenizer.hasMoreTokens()) {
                // parse out and remove redundant white space.
                String token = tokenizer.nextToken();
                int eq = token.indexOf('=');
                if (eq != -1) {
                    width = token.substring(eq + 1).trim();
                    // the width is in inches, convert if units are in mm
                    if (displayMode != 1 && unitsCombo.getSelectedIndex() != 0) {
                        width = convertUnits(width, 1, 2);
                    }
                }
            }
            widthLabels[idx] = idx + "                                "
                    .substring(new Integer(idx).toString().length() * 2) + width;
        }
        penList.setListData(widthLabels);
        penWidths = widthLabels;
    }

    /**
     * Writes the page back: first the numeric array from SetPenWidth, then the selected pen name,
     * then that pen's serialized widths and the units (2 in mode 1, otherwise the combo index).
     */
    private void applyPenSettings() {
        this.penSettings.setPen(SetPenWidth());
        String name = (String) penCombo.getCSelectedItem();
        this.penSettings.setSelectedPen(name);
        int index = unitsCombo.getSelectedIndex();
        if (name != null)
            penSettings.putPen(name, serializePenWidths(index == 1));
        penSettings.setUnits(displayMode == 1 ? 2 : index);
    }

    // *****************************************
    // User Actions 
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == saveButton) {
            onSave();
        } else if (source == saveAsButton) {
            onSaveAs();
        } else if (source == deleteButton) {
            onDelete();
        } else if (source == unitsCombo) {
            onUnitsChanged();
        } else if (source == modifyButton) {
            onModifyThickness();
        } else if (source == resetButton) {
            // Reset writes the localized DEFAULT text into the selected rows, and
            // serializePenWidths then leaves those rows out.
            applyThickness(getResource("DEFAULT"));
        } else {
            return;
        }
    }

    /**
     * Reacts only to the pen combo; it reloads the list from the picked pen's definition, or all
     * DEFAULT if it has none.
     */
    public void itemStateChanged(ItemEvent event) {
        if (event.getSource() != penCombo)
            return;

        Object item = penCombo.getCSelectedItem();
        if (item == null)
            return;

        String penDefinition = penSettings.getPenByName((String) item);
        if (penDefinition != null) {
            loadPenWidths(penDefinition);
        } else {
            loadPenWidths("");
        }

        // The default pen cannot be saved over or deleted, so both buttons are disabled while it
        // is selected.
        if (item.equals(defaultPenName)) {
            saveButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Round-trips the list through text to convert it: going to inches serializes with mm-to-inch
     * conversion and reloads as is; going to millimetres serializes unconverted and loadPenWidths
     * converts each width to mm.
     */
    private void onUnitsChanged() {
        int index = unitsCombo.getSelectedIndex();
        index = (index == 0) ? 1 : 2;
        if (lastUnitsIndex != index) {
            lastUnitsIndex = index;
            loadPenWidths(serializePenWidths((index == 1)));
        }
        // Closes the combo popup after the selection has been handled.
        unitsCombo.hidePopup();
    }

    private void onModifyThickness() {
        COptionPane optionPane = GUIFactory.createOptionPane();
        String thickness = optionPane.showInputDialog(getDialog().getPerformersGraphicsSource(),
                getResource("ENTER_THICKNESS"), getResource("MODIFY_THICKNESS"), 3);
        // Cancel or a blank entry leaves the rows unchanged.
        if (thickness == null || thickness.trim().equals("")) {
            return;
        }
        try {
            // Parsing and then formatting again gives the label a normalized number, e.g. "0.50"
            // comes out in Profile.formatDouble's form; text that will not parse brings up a
            // numeric-input warning and nothing changes.
            double resultValue = Util.parseDouble(thickness);
            String resultString = Profile.formatDouble(resultValue);
            thickness = resultString;
        } catch (Exception e) {
            Messages.debugMsg(" wrong type of thickness. expected int or double");
            optionPane.showMessageDialog(getDialog().getPerformersGraphicsSource(), getResource("ASKNUMERIC"),
                    Resources.loadFrameString("JVUE_SHORTNAME"), 2);
            return;
        }

        applyThickness(thickness);
    }

    /**
     * Rewrites only the selected rows, using the same padding rule as loadPenWidths, then sets the
     * whole array back and selects the same rows again.
     */
    private void applyThickness(String thickness) {
        int[] indices = penList.getSelectedIndices();
        if (indices != null) {
            for (int idx = 0; idx < indices.length; idx++) {
                this.penWidths[indices[idx]] = indices[idx]
                        + "                                ".substring(new Integer(indices[idx]).toString().length() * 2)
                        + thickness;
            }
        }
        penList.setListData(penWidths);
        penList.setSelectedIndices(indices);
    }

    /**
     * Converts through Util.translateUnits with a fixed factor of 600; if the text does not parse,
     * it is returned unchanged.
     */
    public String convertUnits(String inString, int oldUnits, int newUnits) {
        int TwipsPerUnit = 600;
        try {
            double oldWidth = Profile.parseDouble(inString);
            double newWidth = Util.translateUnits(oldWidth, TwipsPerUnit, oldUnits, newUnits);
            String resultString = Profile.formatDouble(newWidth);
            inString = resultString;
        } catch (Exception e) {
            Messages.debugMsg(" unsuccessful Double creation on new pen units setting");
        }
        return inString;
    }

    /**
     * Static twin of convertUnits with the same conversion and the same fallback, for callers that
     * have no page instance.
     */
    public static String ParsePenWidth(String inString, int oldUnits, int newUnits) {
        int TwipsPerUnit = 600;
        try {
            double oldWidth = Profile.parseDouble(inString);
            double newWidth = Util.translateUnits(oldWidth, TwipsPerUnit, oldUnits, newUnits);
            String resultString = Profile.formatDouble(newWidth);
            inString = resultString;
        } catch (Exception e) {
            Messages.debugMsg(" unsuccessful Double creation on new pen units setting");
        }
        return inString;
    }

    private String getPenWidthsAsString() {
        return serializePenWidths(true);
    }

    /**
     * Builds the "index=width," string from the list's current labels; if the list does not hold
     * exactly 256 values the result is empty.
     */
    private String serializePenWidths(boolean toInches) {
        StringBuffer buffer = new StringBuffer();
        Object[] widths = penList.getValues();
        if (widths != null && widths.length == 256) {
            String defaultValue = getResource("DEFAULT");
            for (int idx = 0; idx < 256; idx++) {
                String width = widths[idx].toString().trim();
                // Cuts off the index and padding by taking the text after the start of the last
                // six-blank run.
                int lastBlank = width.lastIndexOf("      ");
                width = width.substring(lastBlank + 1);
                // DEFAULT rows are skipped, so a list with every row at DEFAULT serializes to an
                // empty string.
                if (!width.equals(defaultValue)) {
                    if (toInches) {
                        // Conversion here always goes from unit 2 to unit 1 (mm to inches);
                        // callers ask for it only while millimetres are shown.
                        width = convertUnits(width, 2, 1);
                    }
                    buffer.append(idx + "=" + width + ",");
                }
            }
        }

        return buffer.toString();
    }

    private void onSave() {
        // Overwrites the stored definition of the selected pen, converting from mm when
        // lastUnitsIndex says millimetres are shown so that inches are stored.
        this.penSettings.putPen((String) penCombo.getCSelectedItem(),
                serializePenWidths(lastUnitsIndex == 2));
    }

    private void onSaveAs() {
        COptionPane optionPane = GUIFactory.createOptionPane();
        String name = optionPane.showInputDialog(getDialog().getPerformersGraphicsSource(), getResource("NAME"),
                getResource("SAVE_AS"), 3);
        if (name == null || name.trim().equals("")) {
            return;
        }
        // if the name is the "Default Pen" names
        if (name.equalsIgnoreCase(defaultPenName)) {
            showWarningAndFocus(getResource("DIFFERENT_NAME"), null);
            return;
        }
        // Check to see if the name exists
        boolean exists = false;
        for (Enumeration enume = penSettings.getPenNames(); enume.hasMoreElements();) {
            String item = (String) enume.nextElement();
            if (name.equalsIgnoreCase(item)) {
                exists = true;
                break;
            }
        }

        // pen name is unique
        if (!exists) {
            this.penSettings.putPen(name, serializePenWidths(lastUnitsIndex == 2));
            penCombo.addItem(name);
            penCombo.setSelectedItem(name);
        } else {
            showWarningAndFocus(getResource("DIFFERENT_NAME"), null);
            return;
        }

    }

    private void onDelete() {
        String item = (String) penCombo.getCSelectedItem();
        int index = penCombo.getSelectedIndex();
        // The first combo entry is never deleted, and after a delete the entry before it becomes
        // selected, so the new index is never below 0.
        if (item == null || index == 0) {
            return;
        }
        // Clears the selected pen when it is the one removed, so the settings never name a pen
        // that no longer exists.
        if (item.equals(penSettings.getSelectedPen())) {
            penSettings.setSelectedPen(null);
        }
        penSettings.removePen(item);
        penCombo.removeItem(item);
        penCombo.setSelectedIndex(index - 1);
    }

    /**
     * Returns 256 widths parsed from the serialized list: indices not present (the DEFAULT rows)
     * stay 0.0, and a DEFAULT value or a width that fails to parse becomes -1.0.
     */
    public double[] SetPenWidth() {
        double[] penWidth = new double[256];

        String pens = serializePenWidths((lastUnitsIndex == 2));

        String defaultValue = getResource("DEFAULT");
        for (StringTokenizer tokenizer = new StringTokenizer(pens, ","); tokenizer.hasMoreTokens();) {
            String option = tokenizer.nextToken();
            int eq = option.indexOf('=');
            if (eq != -1) {
                // The index is read before the try, so only the width parse falls back to -1.0.
                int token = new Integer(option.substring(0, eq).trim());
                try {
                    String penWidthString = option.substring(eq + 1).trim();
                    penWidth[token] = defaultValue.equals(penWidthString) ? -1.0D : Util.parseDouble(penWidthString,
                            false);
                } catch (Exception exception) {
                    penWidth[token] = -1.0D;
                }
            }
        }
        return penWidth;
    }

    // *****************************************
    // Preparing Pen widths
    public static double[] SetPenWidthPub(int mmsOrInches) {
        return new double[256];
    }

    // *****************************************
    // Event Handlers
    public void valueChanged(EventObject event) {
        int[] selection = penList.getSelectedIndices();
        boolean validSelection = (selection != null && selection.length != 0);
        modifyButton.setEnabled(validSelection);
        resetButton.setEnabled(validSelection);
    }

    public void mouseClicked(MouseEvent mouseevent) {
        // A further double-click at the exact same point as the last one that opened the prompt is
        // ignored.
        if (this.lastClickPoint != null && this.lastClickPoint.x == mouseevent.getX()
                && this.lastClickPoint.y == mouseevent.getY())
            return;
        // Only double-clicks open the prompt, and only when at least one row is selected.
        if ((mouseevent.getClickCount()) != 2)
            return;
        this.lastClickPoint = new Point(mouseevent.getX(), mouseevent.getY());
        int[] selection = penList.getSelectedIndices();
        boolean validSelection = (selection != null && selection.length != 0);
        if (validSelection == false)
            return;

        onModifyThickness();
    }

    public void mousePressed(MouseEvent mouseevent) {
    }

    public void mouseReleased(MouseEvent mouseevent) {
    }

    public void mouseEntered(MouseEvent mouseevent) {
    }

    public void mouseExited(MouseEvent mouseevent) {
    }

}
