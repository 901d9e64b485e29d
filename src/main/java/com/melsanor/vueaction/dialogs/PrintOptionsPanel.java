/*
 * Builds and runs the options page of a print properties dialog, a form for printer, paper,
 * display units, orientation, scaling, alignment offset, page range, print area and extra flags.
 * It copies these to and from a PrintOptions object: setProperties loads them into the controls,
 * and updateProperties writes them back through saveOptions and can then fall back to fit-to-page.
 * loadOptions reads the stored file info and the preview and locked flags, so setFileInfo,
 * setPreviewMode and setLocked must come before the load they are meant to affect. Every control
 * event goes through handleAction, which enables or disables dependent controls to match the
 * chosen radio buttons and converts values when the unit changes. Paper entries come from the Java
 * print service whose PrinterName matches the printer. Their names are localized through a runtime
 * resource bundle when one is loaded, and otherwise through a built-in table.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

/**
 * Print options panel
 * 
 */
public class PrintOptionsPanel extends PropertyPageBase implements ActionListener {

    private static final int MAX_LABEL_CHARS = 12;
    private PrintOptions printOptions = null;

    /**
     * Percent entries loaded into scaleCombo by setFileInfo; saveOptions and handleAction strip
     * the trailing % before parsing, so "75%" is stored as 75.0.
     */
    private static String[] SCALE_OPTIONS = new String[] {
        "25%", "33%", "35%", "50%", "71%", "75%", "100%", "141%", "150%",
        "200%", "250%", "283%", "300%", "400%", "500%"
    };
    /**
     * Combo entries whose positions are the offset type stored in PrintOptions, so index 0
     * (CUSTOM) is the case that enables the X and Y offset fields. Each entry is replaced in place
     * by its translation, so the order must not change.
     */
    private String[] OFFSET_OPTIONS = new String[] {
        "CUSTOM", "OFFSETTOPLEFT", "OFFSETTOPCENTER", "OFFSETTOPRIGHT",
        "OFFSETCENTERLEFT", "OFFSETCENTERED", "OFFSETCENTERRIGHT",
        "OFFSETBOTTOMLEFT", "OFFSETBOTTOMCENTER", "OFFSETBOTTOMRIGHT"
    };

    /**
     * Positions are the unit index used throughout: 0 pixels, 1 inches, 2 millimetres, matching
     * saveOptions, updateUnitLabels and the profile key VisibleUnits. Entries are translated in
     * place, so the order must stay fixed.
     */
    private String[] UNIT_OPTIONS = new String[] {
        "PIXELS", "INCHES", "MMS"
    };

    private static final int SCALE_FIELD_COLUMNS = 6;

    /**
     * Card names for paperCards: one card shows the read-only paper text field, the other the
     * paper combo; loadPaperList always shows the list card.
     */
    private static final String PAPER_CARD_HIGHRES = "HighRes_Paper";
    private static final String PAPER_CARD_LIST = "Java2_Paper_List";

    /**
     * Set only when the runtime's major version is below 9; otherwise it stays null and
     * localizePaperName uses only the built-in PAPER_NAMES table.
     */
    private static ResourceBundle resourceBundle = null;
    static {
        if (JavaVendor.getMajorVersion() < 9) {
            resourceBundle =
                    ResourceBundle.getBundle("sun.print.resources.serviceui");
        }
    }

    // Map for caching localized names of paper
    private static final Map PAPER_NAMES = buildPaperNames();

    /**
     * Set through setLocked; while true, loadOptions forces all pages, extents and header checks,
     * and commitOptions skips the scaling fall-back.
     */
    private boolean locked = false;
    /**
     * Read only by loadOptions, where it forces the current-page choice and disables every page
     * control.
     */
    private boolean previewMode = false;
    /**
     * Becomes true after the first loadOptions call, so the page range fields are filled from the
     * options once and later reloads keep what the user typed.
     */
    private boolean pagesDefaulted = false;
    /**
     * Created lazily by addObserver; stays null until then, and updateCopyState skips notification
     * while it is null.
     */
    private Observable observable = null;

    // Printer objects
    private CTextField printerField = GUIFactory.createTextField();
    /**
     * Read-only paper text shown on the PAPER_CARD_HIGHRES card; updateCopyState toggles its
     * editability.
     */
    private CTextField paperSizeField = GUIFactory.createTextField();
    /**
     * Holds Paper objects from listPapers; selecting one calls setPaper on the options and sets
     * the dialog's media size in handleAction.
     */
    private CComboBox paperCombo = GUIFactory.createComboBox();
    private CPanel paperCards = GUIFactory.createPanel();
    private CardLayout paperCardLayout = new CardLayout();
    /**
     * Opens the dialog's printer properties through handleAction; loadOptions always re-enables
     * it.
     */
    private CButton modifyButton = GUIFactory.createButton(getResource("MODIFY"));

    // Scaling Objects
    private CComboBox scaleCombo;
    private CComboBox offsetCombo;
    private CComboBox unitsCombo;
    private CRadioButton fitToPageRadio;
    private CRadioButton factorRadio;
    private CRadioButton scaleRadio;
    private CTextField factor1Field;
    private CTextField factor2Field;
    private CLabel drawingUnitsLabel;
    private CLabel unitLabel;
    private CLabel xUnitLabel;
    private CLabel yUnitLabel;
    private CLabel xLabel;
    private CLabel yLabel;
    private CRadioButton limitsRadio;
    private CRadioButton extentsRadio;
    private CRadioButton displayedRadio;
    private CRadioButton selectedRadio;
    private CRadioButton allPagesRadio;
    private CRadioButton currentPageRadio;
    private CRadioButton rangeRadio;
    private CRadioButton portraitRadio;
    private CRadioButton landscapeRadio;
    private CRadioButton autoOrientationRadio;
    private CTextField fromPageField;
    private CTextField toPageField;
    private CButton selectAreaButton;
    private CLabel fromLabel;
    private CLabel toLabel;
    private CCheckBox nativeSettingsCheck;
    private CCheckBox forceBlackCheck;
    private CCheckBox skipBlankPagesCheck;
    private CCheckBox columnHeaderCheck;
    private CCheckBox printNotesCheck;
    private CCheckBox onePerPageNotesCheck;
    private CCheckBox rowHeaderCheck;
    private CCheckBox limitOneTileCheck;
    private CTextField offsetXField;
    private CTextField offsetYField;
    /**
     * Each group makes its radio buttons mutually exclusive; the panel reads the choice by testing
     * isSelected on each button, not through the group.
     */
    private CButtonGroup scalingGroup = GUIFactory.createButtonGroup();
    private CButtonGroup pagesGroup = GUIFactory.createButtonGroup();
    private CButtonGroup areaGroup = GUIFactory.createButtonGroup();
    private CButtonGroup orientationGroup = GUIFactory.createButtonGroup();

    /**
     * File being printed; null means no file, and every type check then treats the type as 0.
     */
    private PAN_CtlFileInfo fileInfo = null;

    // fields used to store values used for validation
    double factor1Value = 1.0;
    /**
     * Last parsed scale factors and the unit index that factor2Field and the offset fields are
     * currently written in; handleAction converts from units to the newly chosen index and then
     * stores the new index here.
     */
    double factor2Value = 1.0;
    int units = 1;

    /**
     * Constructor
     */
    PrintOptionsPanel(VueBasicDialog dialog) {
        // The dialog passed here is later cast to PrintPropertiesDialog for paper, preview, editor
        // and scaling checks.
        super(dialog);

        // Main panel setup
        getPanel().setLayout(new StackLayout(1, 5, 0, 0));
        getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(5,5,5,5)));

        // Two column panel for scaling, pages, area & copies
        CPanel rightSide = GUIFactory.createPanel(
            new StackLayout(2, 15, 5, 5));
        // The right side holds scaling and offset in its first row, a nested pages-and-area panel
        // and the copies panel in the next, as a two-column stack.
        rightSide.setBorder(null);
        rightSide.add((Component) buildScalingPanel());
        rightSide.add((Component) buildOffsetPanel());
        CPanel temp = GUIFactory.createPanel(
            new StackLayout(2, 15, 5, 5, false));
        temp.setBorder(null);
        temp.add((Component) buildPagesPanel());
        temp.add((Component) buildAreaPanel());
        rightSide.add((Component) temp);
        rightSide.add((Component) buildCopiesPanel());
        // Top level panel controlling major sections
        CPanel controlPanel = GUIFactory.createPanel(
            new StackLayout(1, 3, 10, 10));
        controlPanel.setBorder(null);
        controlPanel.add((Component) buildPrinterPanel());
        controlPanel.add((Component) rightSide);
        // Add sections to parent panel
        getPanel().add((Component) controlPanel);

        scaleCombo.setSelectedIndex(1);
    }

    /**
     * Builds the printer part of the panel
     * 
     */
    protected CPanel buildPrinterPanel() {
        // Printer Info
        CPanel printerPanel = getDialog().buildBorderedPanel("PRINTER");
        printerPanel.setLayout(new StackLayout(1, 15, 0, 5));
        CPanel namePanel = GUIFactory.createPanel();
        namePanel.setLayout(new StackLayout(3, 15, 5, 5));
        // The name panel is laid out three per row: label, field or control, and a third cell
        // (modify button, units combo, or nothing for orientation).
        namePanel.add((Component) GUIFactory.createLabel(getResource("PRINTER") + ":"));
        printerField.setColumns(32);
        printerField.setEditable(false);
        printerField.setBackground(Color.lightGray);
        namePanel.add((Component) printerField);
        namePanel.add((Component) modifyButton);
        modifyButton.addActionListener(this);
        printerPanel.add((Component) namePanel);

        namePanel.add((Component) GUIFactory.createLabel(getResource("PAPERSIZE") + ":"));
        paperSizeField.setColumns(32);
        paperSizeField.setEditable(false);
        paperSizeField.setBackground(Color.lightGray);
        // The paper combo sends its events to handleAction; loadPaperList removes this listener
        // while it refills the list.
        paperCombo.addActionListener(this);
        paperCards.setLayout(paperCardLayout);
        paperCards.add((Component) paperSizeField, PAPER_CARD_HIGHRES);
        paperCards.add((Component) paperCombo, PAPER_CARD_LIST);
        namePanel.add((Component) paperCards);

        // language-translated list for unit options...
        for (int i = 0; i < UNIT_OPTIONS.length; i++) {
            // getResource may return null for a missing key; the English key is then kept as the
            // entry text.
            String transStr = getResource(UNIT_OPTIONS[i]);
            if (transStr != null) {
                UNIT_OPTIONS[i] = transStr;
            }
        }

        // Created after the translation loop, so the combo shows the translated names in index
        // order 0 pixels, 1 inches, 2 mm.
        unitsCombo = GUIFactory.createComboBox(UNIT_OPTIONS);
        unitsCombo.addActionListener(this);
        unitsCombo.setEditable(false);
        namePanel.add((Component) unitsCombo);

        namePanel.add((Component) GUIFactory.createLabel(getResource("ORIENTATION") + ":"));
        CPanel orientationPanel = GUIFactory.createPanel();
        orientationPanel.setLayout(new StackLayout(3, 16, 5, 0));
        // Portrait, landscape and auto map to orientation values 0, 1 and 2 in loadOptions and
        // saveOptions.
        portraitRadio = GUIFactory.createRadioButton();
        portraitRadio.setText(getResource("PORTRAIT"));
        orientationPanel.add((Component) portraitRadio);
        orientationGroup.add(portraitRadio);
        portraitRadio.addActionListener(this);
        landscapeRadio = GUIFactory.createRadioButton();
        landscapeRadio.setText(getResource("LANDSCAPE"));
        orientationPanel.add((Component) landscapeRadio);
        orientationGroup.add(landscapeRadio);
        landscapeRadio.addActionListener(this);
        autoOrientationRadio = GUIFactory.createRadioButton();
        autoOrientationRadio.setText(getResource("AUTO"));
        orientationPanel.add((Component) autoOrientationRadio);
        orientationGroup.add(autoOrientationRadio);
        autoOrientationRadio.addActionListener(this);
        namePanel.add((Component) orientationPanel);

        printerPanel.add((Component) namePanel);
        return printerPanel;
    }

    /**
     * Builds the scaling part of the panel
     * 
     */
    protected CPanel buildScalingPanel() {
        CPanel scalingPanel = getDialog().buildBorderedPanel("SCALING");
        scalingPanel.setLayout(new StackLayout(1, 16, 0, 0));

        // Editable so a user can type a percentage not in SCALE_OPTIONS; handleAction reformats
        // the typed text into a percentage.
        scaleCombo = GUIFactory.createComboBox();
        scaleCombo.addActionListener(this);
        scaleCombo.setEditable(true);
        scaleCombo.setPreferredSize(new Dimension(72, 24));

        // Fit to page, factor and scale map to scaling values 0, 1 and 2 in loadOptions and
        // saveOptions.
        fitToPageRadio = GUIFactory.createRadioButton();
        fitToPageRadio.setText(getResource("FITTOPAGE"));
        fitToPageRadio.setActionCommand(getResource("FITTOPAGE"));
        scalingGroup.add(fitToPageRadio);
        fitToPageRadio.addActionListener(this);

        factorRadio = GUIFactory.createRadioButton();
        factorRadio.setText(getResource("FACTOR"));
        factorRadio.setActionCommand(getResource("FACTOR"));
        scalingGroup.add(factorRadio);
        factorRadio.addActionListener(this);

        scaleRadio = GUIFactory.createRadioButton();
        scaleRadio.setText(getResource("SCALE"));
        scaleRadio.setActionCommand(getResource("SCALE"));
        scalingGroup.add(scaleRadio);
        scaleRadio.addActionListener(this);

        // Factor 1 drawing units per factor 2 of the selected physical unit; both start at the ONE
        // resource text until loadOptions sets them.
        factor1Field = GUIFactory.createTextField();
        factor1Field.setText(getResource("ONE"));
        factor1Field.addActionListener(this);
        factor1Field.setColumns(4);
        factor2Field = GUIFactory.createTextField();
        factor2Field.setText(getResource("ONE"));
        factor2Field.addActionListener(this);
        factor2Field.setColumns(4);

        // unitLabel names the unit of factor2 and is rewritten by updateUnitLabels when the units
        // combo changes.
        unitLabel = getDialog().buildLabel("INCH");
        drawingUnitsLabel = getDialog().buildLabel("DRAWINGUNITSPER");

        // Add controls to Top Level panel
        CPanel temp2 = GUIFactory.createPanel(
            new StackLayout(3, 16, 10, 5));
        temp2.setBorder(null);
        temp2.add((Component) fitToPageRadio);
        temp2.add((Component) scaleRadio);
        temp2.add((Component) scaleCombo);
        temp2.add((Component) factorRadio);
        temp2.add((Component) factor1Field);
        temp2.add((Component) drawingUnitsLabel);
        // Empty label fills the first cell of the third row, so factor2Field and unitLabel sit
        // under factor1Field and drawingUnitsLabel in the three-column grid.
        temp2.add((Component) GUIFactory.createLabel(""));
        temp2.add((Component) factor2Field);
        temp2.add((Component) unitLabel);
        scalingPanel.add((Component) temp2);

        return scalingPanel;
    }

    /**
     * Builds the offset part of the panel
     * 
     */
    protected CPanel buildOffsetPanel() {
        CPanel offsetPanel = getDialog().buildBorderedPanel("ALIGNMENTOFFSET");
        offsetPanel.setLayout(
            new StackLayout(1, 16, 0, 0));
        // Offset Info
        CPanel temp = GUIFactory.createPanel(
            new StackLayout(1, 16, 5, 5));
        temp.setBorder(null);
        // The first null border is replaced at once by a 10-pixel left inset.
        temp.setBorder(
            GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));
        CPanel temp2 = GUIFactory.createPanel(
            new StackLayout(3, 16, 2, 0));
        temp2.setBorder(null);
        offsetXField = GUIFactory.createTextField();
        // Offsets start at 0; saveOptions reads them only for a custom offset with scaling other
        // than fit to page.
        offsetXField.setText("0");
        offsetXField.addActionListener(this);
        offsetXField.setColumns(4);
        xLabel = GUIFactory.createLabel(getResource("X"));
        // Unit labels start as inches and are replaced by updateUnitLabels when options are loaded
        // or the unit changes.
        xUnitLabel = getDialog().buildLabel("INCHES");

        temp2.add((Component) xLabel);
        temp2.add((Component) offsetXField);
        temp2.add((Component) xUnitLabel);
        CPanel temp3 = GUIFactory.createPanel(
            new StackLayout(3, 16, 2, 0));
        temp3.setBorder(null);
        offsetYField = GUIFactory.createTextField();
        offsetYField.setText("0");
        offsetYField.addActionListener(this);
        offsetYField.setColumns(4);
        yLabel = GUIFactory.createLabel(getResource("Y"));
        yUnitLabel = getDialog().buildLabel("INCHES");
        temp3.add((Component) yLabel);
        temp3.add((Component) offsetYField);
        temp3.add((Component) yUnitLabel);

        // language-translated list for offset options...
        for (int i = 0; i < OFFSET_OPTIONS.length; i++) {
            // Translated in place so offsetCombo indexes still line up with the offset type
            // numbers stored in PrintOptions.
            String transStr = getResource(OFFSET_OPTIONS[i]);
            if (transStr != null) {
                OFFSET_OPTIONS[i] = transStr;
            }
        }

        offsetCombo = GUIFactory.createComboBox(OFFSET_OPTIONS);
        offsetCombo.addActionListener(this);
        offsetCombo.setEditable(false);
        temp.add((Component) offsetCombo);
        temp.add((Component) temp2);
        temp.add((Component) temp3);
        offsetPanel.add((Component) temp);
        return offsetPanel;
    }

    /**
     * Builds the doc pages part of the panel
     * 
     */
    protected CPanel buildPagesPanel() {
        CPanel pagesPanel = getDialog().buildBorderedPanel("DOCPAGES");
        pagesPanel.setLayout(
            new StackLayout(1, 16, 0, 0));
        // All, current and range map to pages values 0, 1 and 2 in loadOptions and saveOptions.
        allPagesRadio = GUIFactory.createRadioButton();
        allPagesRadio.setText(getResource("ALL"));
        allPagesRadio.setActionCommand(getResource("ALL"));
        pagesGroup.add(allPagesRadio);
        allPagesRadio.addActionListener(this);
        currentPageRadio = GUIFactory.createRadioButton();
        currentPageRadio.setText(getResource("CURRENT"));
        currentPageRadio.setActionCommand(getResource("CURRENT"));
        pagesGroup.add(currentPageRadio);
        currentPageRadio.addActionListener(this);

        rangeRadio = GUIFactory.createRadioButton();
        rangeRadio.setText(getResource("RANGE"));
        rangeRadio.setActionCommand(getResource("RANGE"));
        pagesGroup.add(rangeRadio);
        rangeRadio.addActionListener(this);
        // The from and to fields hold page numbers; validatePages checks them only while the range
        // radio is selected.
        fromPageField = GUIFactory.createTextField();
        fromPageField.setText(getResource("ONE"));
        fromPageField.addActionListener(this);
        fromPageField.setColumns(2);
        toPageField = GUIFactory.createTextField();
        toPageField.setText(getResource("ONE"));
        toPageField.addActionListener(this);
        toPageField.setColumns(2);
        fromLabel = getDialog().buildLabel("FROM");
        toLabel = getDialog().buildLabel("TO");

        // Add controls to DocPage panel
        CPanel temp = GUIFactory.createPanel(
            new StackLayout(1, 16, 5, 0));
        temp.setBorder(
            GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));
        temp.add((Component) allPagesRadio);
        temp.add((Component) currentPageRadio);
        temp.add((Component) rangeRadio);
        CPanel temp2 = GUIFactory.createPanel(
            new StackLayout(2, 16, 5, 5));
        temp2.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 20, 0, 0)));
        temp2.add((Component) fromLabel);
        temp2.add((Component) fromPageField);
        temp2.add((Component) toLabel);
        temp2.add((Component) toPageField);
        pagesPanel.add((Component) temp);
        pagesPanel.add((Component) temp2);
        return pagesPanel;
    }

    /**
     * Builds the area part of the panel
     * 
     */
    protected CPanel buildAreaPanel() {
        CPanel areaPanel = getDialog().buildBorderedPanel("PGAREA");
        areaPanel.setLayout(
            new StackLayout(1, 16, 5, 0));
                                            
        // Extents, displayed, limits and selected map to area values 0, 1, 3 and 2 in loadOptions
        // and saveOptions.
        extentsRadio = GUIFactory.createRadioButton();
        extentsRadio.setText(getResource("EXTENTS"));
        extentsRadio.setActionCommand(getResource("EXTENTS"));
        areaGroup.add(extentsRadio);
        extentsRadio.addActionListener(this);
        displayedRadio = GUIFactory.createRadioButton();
        displayedRadio.setText(getResource("DISPLAID"));
        displayedRadio.setActionCommand(getResource("DISPLAID"));
        areaGroup.add(displayedRadio);
        displayedRadio.addActionListener(this);
        limitsRadio = GUIFactory.createRadioButton();
        limitsRadio.setText(getResource("LIMITS"));
        limitsRadio.setActionCommand(getResource("LIMITS"));
        areaGroup.add(limitsRadio);
        limitsRadio.addActionListener(this);
        // Limits starts disabled; setFileInfo and the current-page action enable it only when the
        // file's print settings contain a sourceExtents entry.
        limitsRadio.setEnabled(false);

        selectedRadio = GUIFactory.createRadioButton();
        selectedRadio.setText(getResource("SELECTED"));
        selectedRadio.setActionCommand(getResource("SELECTED"));
        areaGroup.add(selectedRadio);
        selectedRadio.addActionListener(this);
        // Selected stays disabled until an area exists; setSelectedArea enables and selects it
        // once a range is given.
        selectedRadio.setEnabled(false);
        selectAreaButton = GUIFactory.createButton("<< " + getResource("SELECTAREA"));
        selectAreaButton.addActionListener(this);
        // The select-area button opens the dialog's print editor; setFileInfo, loadOptions and the
        // current-page action decide when it is enabled.
        selectAreaButton.setEnabled(false);

        // Build Area Radio group for printing
        CPanel temp = GUIFactory.createPanel(
            new StackLayout(1, 16, 5, 0));
        temp.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));
        temp.add((Component) extentsRadio);
        temp.add((Component) displayedRadio);
        temp.add((Component) limitsRadio);
        temp.add((Component) selectedRadio);
        temp.add((Component) selectAreaButton);
        areaPanel.add((Component) temp);
        return areaPanel;
    }

    /**
     * Builds the copies part of the panel
     * 
     */
    protected CPanel buildCopiesPanel() {
        CPanel copyPanel = getDialog().buildBorderedPanel("COPIES");
        copyPanel.setLayout(
            new StackLayout(1, 15, 0, 0));
        copyPanel.setBorder(
            GUIFactory.createEmptyBorder(new Insets(10, 5, 5, 0)));
        nativeSettingsCheck =
            GUIFactory.createCheckBox();
        nativeSettingsCheck.setText(getResource("NATIVESETTINGS"));
        // Disabled here and enabled only for file type 4 in setFileInfo; while disabled,
        // updateCopyState does nothing and saveOptions treats it as unchecked.
        nativeSettingsCheck.setEnabled(false);
        nativeSettingsCheck.addActionListener(this);
        forceBlackCheck =
            GUIFactory.createCheckBox();
        // Force-to-black, skip-blank-pages, one-note-per-page, header and one-tile checks have no
        // listener; saveOptions reads their state directly.
        forceBlackCheck.setText(getResource("FORCETOBLACK"));
        forceBlackCheck.setActionCommand(getResource("FORCETOBLACK"));
        skipBlankPagesCheck =
            GUIFactory.createCheckBox();
        skipBlankPagesCheck.setText(getResource("SKIP_BLANK_PAGES"));

        printNotesCheck =
            GUIFactory.createCheckBox();
        printNotesCheck.setText(getResource("PRINT_NOTES"));
        printNotesCheck.setActionCommand(getResource("PRINT_NOTES"));
        // Print notes has a listener so the one-note-per-page check is enabled only while notes
        // are checked.
        printNotesCheck.addActionListener(this);

        onePerPageNotesCheck =
            GUIFactory.createCheckBox();
        onePerPageNotesCheck.setText(getResource("PRINT_ONE_NOTE_PER_PAGE"));
        onePerPageNotesCheck.setActionCommand(getResource("PRINT_ONE_NOTE_PER_PAGE"));

        rowHeaderCheck =
            GUIFactory.createCheckBox();
        rowHeaderCheck.setText(getResource("PRINTROWHEADER"));
        rowHeaderCheck.setActionCommand(getResource("PRINTROWHEADER"));
        // Row and column header checks start disabled; setFileInfo enables them for types 3, 4 and
        // 6, and only those types copy them to the options.
        rowHeaderCheck.setEnabled(false);
        columnHeaderCheck =
            GUIFactory.createCheckBox();
        columnHeaderCheck.setText(getResource("PRINTCOLUMNHEADER"));
        columnHeaderCheck.setActionCommand(getResource("PRINTCOLUMNHEADER"));
        columnHeaderCheck.setEnabled(false);
        limitOneTileCheck = GUIFactory.createCheckBox();
        limitOneTileCheck.setText(getResource("LIMIT1PAGE"));
        limitOneTileCheck.setActionCommand(getResource("LIMIT1PAGE"));
        copyPanel.add((Component) nativeSettingsCheck);
        copyPanel.add((Component) forceBlackCheck);
        copyPanel.add((Component) limitOneTileCheck);
        copyPanel.add((Component) skipBlankPagesCheck);
        copyPanel.add((Component) printNotesCheck);
        copyPanel.add((Component) onePerPageNotesCheck);
        copyPanel.add((Component) rowHeaderCheck);
        copyPanel.add((Component) columnHeaderCheck);
        return copyPanel;
    }

    /**
     * Returns the title of this page
     */
    @Override
    public String getTitle() {
        return getResource("OPTIONS");
    }

    /**
     * Sets properties in object ui
     * 
     * @param object Object
     */
    @Override
    public void setProperties(Object object) {
        // Any other object is ignored and the controls keep their current values.
        if (object instanceof PrintProperties) {
            loadOptions(((PrintProperties) object).getOptions());
        }
    }

    /**
     * Perform validation of this panel's properties
     * 
     * @return a <code>true</code> value if the properties are valid,
     *   <code>false</code> otherwise.
     */
    @Override
    public boolean validateProperties() {
        // validate pages & scaling
        if ((rangeRadio.isSelected() && !validatePages()) || !validateScale()) {
            // Pages are checked only for a range selection; if that fails the scale check is
            // skipped, but otherwise the scale is always checked.
            return false;
        }
        return true;
    }

    /**
     * Updates properties in object ui
     * 
     */
    @Override
    public void updateProperties() {
        commitOptions(true);
    }

    /**
     * Save options in interface and apply appropriate constraint fall-backs.
     * 
     * @param applyFallBack Whether constraint fall-backs should be applied
     */
    public void commitOptions(boolean applyFallBack) {
        // saveOptions writes every control first, so the fall-back check sees the user's scaling;
        // a locked panel or a false argument skips the check.
        saveOptions();
        if (!isLocked() && applyFallBack) {
            fallBackToUnscaled(printOptions);
        }
    }

    @Override
    public void selectNotify()
    {
    }

    void setFileInfo(PAN_CtlFileInfo fileInfo) {
        this.fileInfo = fileInfo;
        // A null file info is handled as type 0. Several cases fall through on purpose: type 1
        // enables extents and then runs the type 2 code, and type 4 disables the offset controls
        // and then runs the code for types 3 and 6. Types not listed leave the controls unchanged.
        switch (fileInfo != null ? fileInfo.getType() : 0) {

            case 0:
            case 5:
                // Types 0 and 5 force fit to page and lock every scaling, offset and area control.
                fitToPageRadio.setSelected(true);
                fitToPageRadio.setEnabled(false);
                factorRadio.setEnabled(false);
                setScaleFieldsEnabled(false);
                scaleRadio.setEnabled(false);
                offsetCombo.setEnabled(false);
                extentsRadio.setEnabled(false);
                displayedRadio.setEnabled(false);
                selectAreaButton.setEnabled(false);
                break;

            case 1:
                extentsRadio.setEnabled(true);

            case 2:

                // display Limits
                Hashtable filePrintSettings =
                    fileInfo != null ?
                    fileInfo.getFilePrintSettings() :
                    null;
                // Limits is offered only when the file's print settings contain a sourceExtents
                // entry.
                if (filePrintSettings != null) {
                    if (filePrintSettings.get("sourceExtents") != null) {
                        limitsRadio.setEnabled(true);
                    }
                }
                // The area editor is offered unless the hint bit tested by hasUnsupportedHints is
                // set.
                if (!hasUnsupportedHints()) {
                    selectAreaButton.setEnabled(true);
                }
                break;

            case 4:
                // Only this type enables the native settings check, which lets updateCopyState
                // lock the copy and scaling controls.
                nativeSettingsCheck.setEnabled(true);
                offsetCombo.setEnabled(false);
                xLabel.setEnabled(false);
                yLabel.setEnabled(false);
                offsetXField.setEnabled(false);
                offsetYField.setEnabled(false);
                xUnitLabel.setEnabled(false);
                yUnitLabel.setEnabled(false);
                // NO BREAK right here.

            case 3:
            case 6:
                // Types 3, 4 and 6 allow row and column headers but not extents, displayed area or
                // area selection.
                rowHeaderCheck.setEnabled(true);
                columnHeaderCheck.setEnabled(true);

                extentsRadio.setEnabled(false);
                selectAreaButton.setEnabled(false);
                displayedRadio.setEnabled(false);
                break;
        }

        // set the standard scale options
        scaleCombo.removeAllItems();
        for (int i = 0; i < SCALE_OPTIONS.length; i++) {
            scaleCombo.addItem(SCALE_OPTIONS[i]);
        }
    }

    private boolean hasUnsupportedHints() {
        // True only when a file is set and bit 0x400 of its hints is set; it blocks the
        // select-area button.
        return fileInfo != null && (fileInfo.getHints() & 0x400) != 0;
    }

    private boolean isScaleLocked() {
        // True for type 5 and for the types isSheetType accepts (3, 4, 6); a null file info counts
        // as type 0 and is not locked here.
        return (fileInfo != null ? fileInfo.getType() : 0) == 5 ||
               isSheetType();
    }

    private boolean isSheetType() {
        int fileType = fileInfo != null ? fileInfo.getType() : 0;
        return fileType == 4 ||
               fileType == 3 ||
               fileType == 6;
    }

    /**
     * Sets values in interface with values from options
     * 
     * @param opts PrintOptions
     */
    private void loadOptions(PrintOptions opts) {
        // Stored before anything else, since loadPaperList and the rest of this method read and
        // update this options object.
        printOptions = opts;
        // Add printer data
        String printer = printOptions.getPrinter();
        // A null printer name leaves the field's previous text in place.
        if (printer != null) {
            printerField.setText(printer);
        }
        // Add the list of paper to the combo box and set the current selection.
        loadPaperList();

        factor1Field.setText("1.0");
        factor2Field.setText("1.0");
        factor1Field.setText(getDialog().formatDouble(printOptions.getFactor1()));
        factor2Field.setText(getDialog().formatDouble(printOptions.getFactor2()));
        // The options scale is shown as its formatted number followed by %, for example 50 becomes
        // the entry 50%.
        scaleCombo.setSelectedItem(getDialog().formatDouble(printOptions.getScale()) +
                                   "%");
        // set fixed scaling options allowing some for drawings only
        int scaling = printOptions.getScaling();
        // Without a file, or for types 0 and 5, the controls show fit to page whatever the options
        // hold. Only this local copy changes, and the later offset and tile checks read
        // printOptions.getScaling().
        if (fileInfo == null ||
            fileInfo.getType() == 5 ||
            fileInfo.getType() == 0) {
            // always fit imagery to page by default
            scaling = 0;
        }
        // A scaling value outside 0 to 2 leaves the radio buttons and enabled states as they were.
        switch (scaling) {
            case 0:
                fitToPageRadio.setSelected(true);
                scaleCombo.setEnabled(false);
                setScaleFieldsEnabled(false);
                break;

            case 1:
                factorRadio.setSelected(true);
                scaleCombo.setEnabled(false);
                setScaleFieldsEnabled(true);
                break;

            case 2:
                scaleRadio.setSelected(true);
                scaleCombo.setEnabled(true);
                setScaleFieldsEnabled(false);
                break;
        }
        int orientation =
            opts.getOrientation();
        // An orientation outside 0 to 2 leaves the current radio selection unchanged.
        if (orientation == 0) {
            portraitRadio.setSelected(true);
        } else if (orientation == 1) {
            landscapeRadio.setSelected(true);
        } else if (orientation == 2) {
            autoOrientationRadio.setSelected(true);
        }

        if (!pagesDefaulted) {
            // maxPages is at least 1 even when the file reports no pages. Example: with 10 pages,
            // a from page of 0 becomes 1 and a to page of 15 becomes 10.
            int maxPages = Math.max(1, fileInfo != null ? fileInfo.getPagesNumber() : 1);
            // clamp page numbers to some sane range
            int fromPage = Math.min(Math.max(1, opts.getFromPage()), maxPages);
            int toPage = Math.min(Math.max(1, opts.getToPage()), maxPages);
            fromPageField.setText(Integer.toString(fromPage));
            toPageField.setText(Integer.toString(toPage));
            pagesDefaulted = true;
        }

        // Preview mode always prints the current page, so the page choice and range fields are
        // disabled and only an existing selected area can be chosen.
        if (isPreviewMode()) {
            currentPageRadio.setSelected(true);
            setComponentEnabled(allPagesRadio, false);
            setComponentEnabled(currentPageRadio, false);
            setComponentEnabled(rangeRadio, false);
            setComponentEnabled(fromPageField, false);
            setComponentEnabled(toPageField, false);
            // If an area is selected, enable the selection option
            selectedRadio.setEnabled(printOptions.getSelectedArea() != null);
        } else {
            switch (printOptions.getPages()) {
                case 0:
                    allPagesRadio.setSelected(true);
                    setComponentEnabled(fromPageField, false);
                    setComponentEnabled(toPageField, false);
                    displayedRadio.setEnabled(false);
                    selectedRadio.setEnabled(false);
                    selectAreaButton.setEnabled(false);
                    break;
                case 1:
                    currentPageRadio.setSelected(true);
                    setComponentEnabled(fromPageField, false);
                    setComponentEnabled(toPageField, false);
                    selectedRadio.setEnabled(printOptions.getSelectedArea() != null);
                    if (!hasUnsupportedHints() && !isScaleLocked()) {
                        selectAreaButton.setEnabled(true);
                    }
                    break;
                case 2:
                    rangeRadio.setSelected(true);
                    setComponentEnabled(fromPageField, true);
                    setComponentEnabled(toPageField, true);
                    displayedRadio.setEnabled(false);
                    selectedRadio.setEnabled(false);
                    selectAreaButton.setEnabled(false);
                    break;
            }
        }
        // Extents is selected first as the default and the area switch below may override it. A
        // stored selected area (2) is reset to extents, and limits (3) is restored only when the
        // file still reports sourceExtents.
        extentsRadio.setSelected(true);
        switch (printOptions.getArea()) {
            case 1:
                displayedRadio.setSelected(true);
                break;

            case 2:
                printOptions.setArea(0);
                break;

            case 3:
                Hashtable filePrintSettings =
                    fileInfo != null ?
                    fileInfo.getFilePrintSettings() :
                    null;
                if (filePrintSettings != null) {
                    if (filePrintSettings.get("sourceExtents") != null) {
                        limitsRadio.setSelected(true);
                    }
                }
                break;
            default:
                break;
        }
        forceBlackCheck.setSelected(printOptions.isForceToBlack());
        // The offset type is used directly as the combo index, following the OFFSET_OPTIONS order.
        offsetCombo.setSelectedIndex(printOptions.getOffsetType());

        // Show the custom offset unless the scaling is fit to page.
        if ((printOptions.getOffsetType() == 0) &&
            (printOptions.getScaling() != 0)) {
            PAN_CtlPoint coord = printOptions.getCustomOffset();
            if (coord != null) {
                offsetXField.setText(getDialog().formatDouble(coord.x));
                offsetYField.setText(getDialog().formatDouble(coord.y));
            }
        }
        // Limiting to one tile is available and checked only when the stored scaling is not fit to
        // page.
        limitOneTileCheck.setEnabled(printOptions.getScaling() != 0);
        limitOneTileCheck.setSelected(printOptions.isLimitedToOneTile() && printOptions.getScaling() != 0);
        if (isSheetType()) {
            rowHeaderCheck.setSelected(printOptions.printSSRowHeaders());
            columnHeaderCheck.setSelected(printOptions.printSSColHeaders());
        } else {
            rowHeaderCheck.setSelected(false);
            columnHeaderCheck.setSelected(false);
        }
        // Refresh the values used by validation and unit conversion from the options, so a unit
        // change converts from the stored state.
        factor1Value = printOptions.getFactor1();
        factor2Value = printOptions.getFactor2();
        units = printOptions.getUnits();
        // The modify button and the orientation choice are always enabled.
        boolean enableModifyButton = true;
        modifyButton.setEnabled(enableModifyButton);
        // Area selection in the dialog is allowed only when the panel is not locked and the
        // options ask for the current page.
        setSelectionEnabled(!isLocked() && printOptions.getPages() == 1);
        portraitRadio.setEnabled(enableModifyButton);
        landscapeRadio.setEnabled(enableModifyButton);
        autoOrientationRadio.setEnabled(enableModifyButton);
        if (!enableModifyButton) {
            portraitRadio.setSelected(true);
        }
        // A locked panel overrides the choices above: all pages with extents, every area option
        // except extents disabled, scaling radios and header checks enabled.
        if (isLocked()) {
            currentPageRadio.setEnabled(false);
            allPagesRadio.setSelected(true);
            fitToPageRadio.setEnabled(true);
            factorRadio.setEnabled(true);
            scaleRadio.setEnabled(true);
            extentsRadio.setSelected(true);
            displayedRadio.setEnabled(false);
            selectedRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            limitsRadio.setEnabled(false);
            // re-enable row/column headers
            rowHeaderCheck.setEnabled(true);
            columnHeaderCheck.setEnabled(true);
        }
        // Drawing units
        int visibleUnits = getDialog().getFrame().getProfile().getInteger(
            "PrintOptions", "VisibleUnits", printOptions.getUnits());
        unitsCombo.setSelectedIndex(visibleUnits);
        updateUnitLabels(visibleUnits);
        skipBlankPagesCheck.setSelected(printOptions.isSkipBlankPages());
        // Print notes and one note per page come from the profile, not from the options, and
        // default to unchecked.
        printNotesCheck.setSelected(getDialog().getFrame().getProfile().getBoolean(
            "PrintOptions", "PrintNotes", false));
        onePerPageNotesCheck.setEnabled(printNotesCheck.isEnabled() && printNotesCheck.isSelected());
        onePerPageNotesCheck.setSelected(getDialog().getFrame().getProfile().getBoolean(
            "PrintOptions", "PrintOneNotePerPage", false));
        nativeSettingsCheck.setSelected(printOptions.isUseFileSettings());
        // Called last so a checked native settings box locks the controls enabled above.
        updateCopyState();
    }

    /**
     * Loads the list of paper for the current printer into the combo box and set the current
     * selection according to the print options.
     */
    private void loadPaperList() {
        // The listener is removed while the list is rebuilt, so the items added and selected here
        // do not run the paperCombo branch of handleAction.
        paperCombo.removeAllItems();
        paperCombo.removeActionListener(this);
        PAN_CtlDimensions paperDims = printOptions.getPaperDimensions();
        String selectedPaper = printOptions.getPaperSizeString();
        Paper papers[] = listPapers(printOptions.getPrinter());
        int displayNameIdx = -1;
        int dimensionIdx = -1;
        // Every match overwrites the index, so when several papers match, the last one in the list
        // wins.
        for (int i = 0; i < papers.length; i++) {
            paperCombo.addItem(papers[i]);
            // Determine which one should be selected.
            // Try by name first.
            if (selectedPaper != null && selectedPaper.equals(papers[i].displayName))
                displayNameIdx = i;
            // Try by dimensions as well.
            if (paperDims != null && PrintOptions.samePaperSize(paperDims, papers[i].dimensions))
                dimensionIdx = i;
        }
        // Defaults to the first paper, or -1 when the printer offers none. A name match takes
        // priority over a size match; with neither, index 0 is used.
        int indexSelected = papers.length > 0 ? 0 : -1;
        // Select the proper paper by name
        if (displayNameIdx != -1) {
            paperCombo.setSelectedIndex(displayNameIdx);
            indexSelected = displayNameIdx;
        }// If no paper name found try by dimensions.
        else if (dimensionIdx != -1) {
            paperCombo.setSelectedIndex(dimensionIdx);
            indexSelected = dimensionIdx;
        }

        // Init the printOptions and print dialog with the selected paper.
        if (indexSelected >= 0) {
            printOptions.setPaper( -1, papers[indexSelected].dimensions,
                                  papers[indexSelected].displayName);
            ((PrintPropertiesDialog) getDialog()).setMediaSize(papers[indexSelected].mediaName);
        }
        paperCombo.addActionListener(this);
        // The list card is always shown after loading, even when the list is empty.
        paperCardLayout.show((Container) paperCards, PAPER_CARD_LIST);
    }

    /**
     * Saves values in interface to options passed in
     * 
     */
    void saveOptions() {
        // Any exception, such as a non-integer page field, ends the method at that step: settings
        // already written stay, later ones are skipped, and one error message is shown.
        try {
            double scale = 1.0;
            int fallbackUnits = 1;
            // Index 0 is pixels, converted at 1/600 per inch; index 2 is millimetres, divided by
            // 25.4; anything else is inches with factor 1. Example: 25.4 mm gives 1.0, and 1200
            // pixels give 2.0.
            if (unitsCombo.getSelectedIndex() == 0) {
                scale = 1.0 / 600;
                fallbackUnits = 0;
            } else if (unitsCombo.getSelectedIndex() == 2) {
                scale = 1.0 / 25.4;
                fallbackUnits = 2;
            }
            // The chosen display unit index goes to the profile, which loadOptions reads back to
            // restore the combo.
            getDialog().getFrame().getProfile().addInteger(
                "PrintOptions", "VisibleUnits", fallbackUnits);
            // The options always store inches; only factor2 and the custom offset are scaled,
            // while factor1 is stored unconverted.
            printOptions.setUnits(1);
            printOptions.setFactor1(Util.parseDouble(factor1Field.getText()));
            printOptions.setFactor2(scale * Util.parseDouble(factor2Field.getText()));
            // Scaling is written only for a file of a type other than 0 and 5; otherwise the
            // options keep their previous scaling.
            if (fileInfo != null && fileInfo.getType() != 5 &&
                fileInfo.getType() != 0) {
                if (fitToPageRadio.isSelected()) {
                    printOptions.setScaling(0);
                } else if (scaleRadio.isSelected()) {
                    printOptions.setScaling(2);
                } else if (factorRadio.isSelected()) {
                    printOptions.setScaling(1);
                }

            }
            String scaleStr = (String) scaleCombo.getCSelectedItem();
            // The scale text is cut at its first %, so "75%" is stored as 75.0. A parse failure is
            // ignored and the previous scale is kept.
            try {
                printOptions.getScale();
                // Set scale as a %
                if (scaleStr.endsWith("%")) {
                    scaleStr = scaleStr.substring(0, scaleStr.indexOf('%'));
                }
                double newScale = Util.parseDouble(scaleStr);
                printOptions.setScale(newScale);
            } catch (Exception e) {
            }
            if (portraitRadio.isSelected()) {
                printOptions.setOrientation(0);
            } else if (landscapeRadio.isSelected()) {
                printOptions.setOrientation(1);
            } else {
                printOptions.setOrientation(2);
            }
            // new Integer throws for non-numeric text, which the outer catch reports, skipping
            // every setting after this one.
            printOptions.setFromPage(new Integer(fromPageField.getText()));
            printOptions.setToPage(new Integer(toPageField.getText()));
            // Neither all nor current means range.
            if (allPagesRadio.isSelected()) {
                printOptions.setPages(0);
            } else if (currentPageRadio.isSelected()) {
                printOptions.setPages(1);
            } else {
                printOptions.setPages(2);
            }
            // Checked in order limits, extents, displayed, then a stored selected area. If none
            // applies, an error is shown and the area value is left unchanged.
            if (limitsRadio.isSelected()) {
                printOptions.setArea(3);
            } else if (extentsRadio.isSelected()) {
                printOptions.setArea(0);
            } else if (displayedRadio.isSelected()) {
                printOptions.setArea(1);
            } else if (printOptions.getSelectedArea() != null) {
                printOptions.setArea(2);
            } else {
                Messages.error("ERROR! No Selected area defined");
            }
            // Native settings count only when the check is enabled; when they apply, scaling is
            // forced to 2, overriding the radio choice written above.
            boolean useNativeSettings = nativeSettingsCheck.isEnabled() && nativeSettingsCheck.isSelected();
            printOptions.setUseFileSettings(useNativeSettings);
            if (useNativeSettings) {
                printOptions.setScaling(2);
            }
            printOptions.setForceToBlack(forceBlackCheck.isSelected());
            printOptions.setLimitedToOneTile(limitOneTileCheck.isSelected());
            // Header choices are written only for file types 3, 4 and 6; other types keep what the
            // options held.
            if (isSheetType()) {
                printOptions.setPrintSSRowHeaders(rowHeaderCheck.isSelected());
                printOptions.setPrintSSColHeaders(columnHeaderCheck.isSelected());
            }
            printOptions.setOffsetType(offsetCombo.getSelectedIndex());
            // A fresh point is stored on every save; it is set from the fields only for a custom
            // offset with scaling other than fit to page. Example: 12.7 mm is scaled to 0.5 inch.
            PAN_CtlPoint offset = new PAN_CtlPoint();
            // Set the custom offset values only if the scaling
            // is not set to fit to page.
            if ((printOptions.getOffsetType() == 0) &&
                (printOptions.getScaling() != 0)) {
                offset.setPoint(Util.parseDouble(offsetXField.getText()),
                                Util.parseDouble(offsetYField.getText()));
                offset.scale(scale);
            }
            printOptions.setCustomOffset(offset);
            printOptions.setSkipBlankPages(skipBlankPagesCheck.isSelected());
            printOptions.setPrintNotes(printNotesCheck.isSelected());
            printOptions.setPrintOneNotePerPage(onePerPageNotesCheck.isSelected());
        } catch (Exception e) {
            Messages.error("Wrong type of information in print options.", e);
        }
    }

    /**
     * Maps a unit index to the label after factor2 and to a space-prefixed axis label; an unknown
     * index leaves all three labels empty.
     */
    private void updateUnitLabels(int units) {
        String unitStr = "";
        String displayUnitStr = "";
        switch (units) {
            case 0:
                unitStr = getResource("PIXEL");
                displayUnitStr = " " + getResource("UNIT_PIXEL");
                break;

            case 1:
                unitStr = getResource("INCH");
                displayUnitStr = " " + getResource("UNIT_INCH");
                break;

            case 2:
                unitStr = getResource("MM");
                displayUnitStr = " " + getResource("UNIT_MM");
                break;

            default:
                break;
        }
        unitLabel.setText(unitStr);
        xUnitLabel.setText(displayUnitStr);
        yUnitLabel.setText(displayUnitStr);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        handleAction(e.getSource());
    }

    private void handleAction(Object source) {
        // A null file info counts as type 0; type 4 leaves the offset fields alone in every branch
        // below.
        int fileType = fileInfo != null ? fileInfo.getType() : 0;
        // Fit to page turns off the factor fields, scale list and one-tile limit, and zeroes and
        // disables the offset fields.
        if (source == fitToPageRadio) {
            setScaleFieldsEnabled(false);
            scaleCombo.setEnabled(false);
            limitOneTileCheck.setEnabled(false);
            limitOneTileCheck.setSelected(false);
            offsetXField.setEnabled(false);
            offsetYField.setEnabled(false);
            offsetXField.setText("0");
            offsetYField.setText("0");
        } else if (source == factorRadio) {
            setScaleFieldsEnabled(true);
            scaleCombo.setEnabled(false);
            limitOneTileCheck.setEnabled(true);
            // Offset fields open only for the custom offset (index 0) and never for type 4.
            if (fileType != 4 && offsetCombo.getSelectedIndex() == 0) {
                offsetXField.setEnabled(true);
                offsetYField.setEnabled(true);
            }
        } else if (source == scaleRadio) {
            setScaleFieldsEnabled(false);
            scaleCombo.setEnabled(true);
            limitOneTileCheck.setEnabled(true);
            if (fileType != 4 && offsetCombo.getSelectedIndex() == 0) {
                offsetXField.setEnabled(true);
                offsetYField.setEnabled(true);
            }
        } else if (source == scaleCombo) {
            // Normalizes the typed or chosen entry: "80" or "80%" becomes 80 shown with a % sign.
            // If the text does not parse, an error is shown and the default 100 is used.
            String scale = (String) scaleCombo.getCSelectedItem();
            double factor = 100.0;
            if (scale.endsWith("%")) {
                scale = scale.substring(0, scale.indexOf('%'));
            }
            try {
                factor = Util.parseDouble(scale);
            } catch (ParseException pe) {
                Messages.error("Error parsing scale " + factor);
            }
            scaleCombo.setSelectedItem(getDialog().formatDouble(factor) + "%");
            scaleCombo.hidePopup();
        } else if (source == unitsCombo) {
            int newUnits = unitsCombo.getSelectedIndex();
            // validateScale also re-reads factor1Value and factor2Value from the fields, so the
            // conversion starts from what is typed. If validation fails, nothing is converted and
            // units keeps its old index.
            if (validateScale()) {
                // Util.translateUnits converts from the old index to the new one, with 600 as its
                // second argument, the same figure saveOptions uses for pixels.
                factor2Value = Util.translateUnits(factor2Value, 600, units, newUnits);
                factor2Field.setText(getDialog().formatDouble(factor2Value));
                // convert offset values as well
                double offsetXVal = 0.0;
                double offsetYVal = 0.0;
                try {
                    offsetXVal = Util.parseDouble(offsetXField.getText());
                    offsetXVal = Util.translateUnits(offsetXVal, 600, units,
                                                     newUnits);
                    offsetYVal = Util.parseDouble(offsetYField.getText());
                    offsetYVal = Util.translateUnits(offsetYVal, 600, units,
                                                     newUnits);
                    offsetXField.setText(getDialog().formatDouble(offsetXVal));
                    offsetYField.setText(getDialog().formatDouble(offsetYVal));
                } catch (ParseException pe) {
                    Messages.error("Error parsing x = " + offsetXField.getText() +
                                   " y = " + offsetYField.getText());
                }
                // units is updated only after the conversion, so the next change converts from
                // this new index.
                units = newUnits;
                updateUnitLabels(newUnits);
                ((Component) xUnitLabel).getParent().validate();
                ((Component) yUnitLabel).getParent().validate();
            }
        } else if (source == allPagesRadio) {
            // All pages allows only extents: the range fields and other area choices are disabled
            // and any of them that is selected is replaced by extents.
            setComponentEnabled(fromPageField, false);
            setComponentEnabled(toPageField, false);
            displayedRadio.setEnabled(false);
            selectedRadio.setEnabled(false);
            limitsRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            // Reset to extents
            if (limitsRadio.isSelected() || selectedRadio.isSelected() ||
                displayedRadio.isSelected()) {
                extentsRadio.setSelected(true);
            }
            setSelectionEnabled(false);
        } else if (source == currentPageRadio) {
            setComponentEnabled(fromPageField, false);
            setComponentEnabled(toPageField, false);
            // Do not support displayed area for images and spreadsheets.
            displayedRadio.setEnabled(!isScaleLocked());
            // Selected can be chosen only when an area already exists in the options.
            selectedRadio.setEnabled(printOptions.getSelectedArea() != null);
            if (!hasUnsupportedHints() && !isScaleLocked()) {
                selectAreaButton.setEnabled(true);
            }
            Hashtable filePrintSettings =
                fileInfo != null ?
                fileInfo.getFilePrintSettings() :
                null;
            if (filePrintSettings != null) {
                if (filePrintSettings.get("sourceExtents") != null) {
                    limitsRadio.setEnabled(true);
                }
            }
            // disable the choice of a selection if the current page is intentionally locked
            setSelectionEnabled(!isLocked() && currentPageRadio.isSelected());
        }
        else if (source == rangeRadio) {
            // A page range allows only extents, as for all pages, but leaves the from and to
            // fields editable.
            setComponentEnabled(fromPageField, true);
            setComponentEnabled(toPageField, true);
            displayedRadio.setEnabled(false);
            selectedRadio.setEnabled(false);
            limitsRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            // Reset to extents
            if (limitsRadio.isSelected() || selectedRadio.isSelected() ||
                displayedRadio.isSelected()) {
                extentsRadio.setSelected(true);
            }
            setSelectionEnabled(false);
        }
        // Pop up the printer dialog.
        else if (source == modifyButton) {
            // The printer dialog is shown only when the owning dialog is a PrintPropertiesDialog.
            if (getDialog() instanceof PrintPropertiesDialog) {
                ((PrintPropertiesDialog) getDialog()).showPrinterProperties();
            }
        } else if (source == selectAreaButton) {
            ((PrintPropertiesDialog) getDialog()).openPrintEditor();
        } else if (source == offsetCombo) {
            // The offset fields are only editable for a custom offset
            // when the scaling is not fit to page.
            if (fileType != 4) {
                // Custom offset (index 0) with any scaling except fit to page makes the fields
                // editable; any other combination disables them.
                if ((offsetCombo.getSelectedIndex() == 0) &&
                    ! fitToPageRadio.isSelected()) {
                    offsetXField.setEnabled(true);
                    offsetYField.setEnabled(true);
                } else {
                    offsetXField.setEnabled(false);
                    offsetYField.setEnabled(false);
                }
            }
        } else if (source == paperCombo) {
            // A null selection is ignored; otherwise the chosen paper updates both the options and
            // the dialog's media size.
            Paper selectedPaper = (Paper) paperCombo.getCSelectedItem();
            if (selectedPaper != null) {
                printOptions.setPaper( -1, selectedPaper.dimensions,
                                      selectedPaper.displayName);
                ((PrintPropertiesDialog) getDialog()).setMediaSize(selectedPaper.mediaName);
            }
        } else if (source == printNotesCheck) {
            // One note per page follows the print notes check, being enabled only when that check
            // is enabled and selected.
            onePerPageNotesCheck.setEnabled(printNotesCheck.isEnabled() && printNotesCheck.isSelected());
        } else if (source == nativeSettingsCheck) {
            updateCopyState();
        }
    }

    private void updateCopyState() {
        // Does nothing unless the native settings check is enabled, so only type 4 files can lock
        // these controls.
        if (!nativeSettingsCheck.isEnabled()) {
            return;
        }
        // This local shadows the locked field and does not change it; a checked native settings
        // box disables paper, scaling, orientation and header controls.
        boolean locked = nativeSettingsCheck.isSelected();
        boolean unlocked = !locked;
        paperCombo.setEnabled(unlocked);
        paperSizeField.setEditable(unlocked);
        fitToPageRadio.setEnabled(unlocked);
        scaleRadio.setEnabled(unlocked);
        scaleCombo.setEnabled(unlocked);
        factorRadio.setEnabled(unlocked);
        factor1Field.setEnabled(unlocked);
        factor2Field.setEnabled(unlocked);
        portraitRadio.setEnabled(unlocked);
        landscapeRadio.setEnabled(unlocked);
        autoOrientationRadio.setEnabled(unlocked);
        rowHeaderCheck.setEnabled(unlocked);
        columnHeaderCheck.setEnabled(unlocked);
        // Observers receive the new locked state as a Boolean.
        if (observable != null) {
            observable.notifyObservers(new Boolean(locked));
        }
    }

    /**
     * Registers an observer notified when the native settings choice changes.
     */
    public void addObserver(Observer observer) {
        if (observable == null) {
            // Observable only notifies after setChanged, which is protected, so this subclass sets
            // the changed flag itself on every call and each notification reaches the observers.
            observable = new Observable() {
                @Override
                public void notifyObservers(Object arg) {
                    clearChanged();
                    setChanged();
                    super.notifyObservers(arg);
                }
            };
        }
        observable.addObserver(observer);
    }

    private boolean validateScale() {
        String error = getResource("ENTERNUM");
        String error2 = getResource("ENTERRANGE");
        try {
            // Parses factor1 and then factor2; the first field that does not parse gets the number
            // warning and focus, and a failure on factor1 leaves factor2Value untouched.
            factor1Value = Util.parseDouble(factor1Field.getText());
        } catch (Exception e) {
            showWarningAndFocus(error, factor1Field);
            return false;
        }

        try {
            factor2Value = Util.parseDouble(factor2Field.getText());

        } catch (Exception e) {
            showWarningAndFocus(error, factor2Field);
            return false;
        }
        // Both factors must lie strictly between 0 and 100001. Example: factor1 5 with factor2
        // 200000 focuses factor2; factor1 0 focuses factor1 whatever factor2 holds.
        if (factor1Value > 0 && factor1Value < 100001 && factor2Value > 0 &&
            factor2Value < 100001) {
            return true;
        }
        if (factor1Value > 0 && factor1Value < 100001) {
            showWarningAndFocus(error2, factor2Field);
        } else {
            showWarningAndFocus(error2, factor1Field);
        }
        return false;
    }

    /**
     * Page validation.
     * 
     */
    private boolean validatePages() {
        // if no file assume no need to validate
        if (fileInfo == null) {
            // Without a file, any page range passes.
            return true;
        }
        // if fileInfo.hasPages return actual count otherwise we use 8191
        int max = (fileInfo.getPagesNumber() > 0) ? fileInfo.getPagesNumber() :
                  8191;
        String error = getResource("ENTERPOSINT");
        String error2 = getResource("ENTERRANGEINT");

        // Update from and to values
        int from = 0;
        int to = 0;
        // Validate the fields are integers.
        try {
            from = new Integer(fromPageField.getText()).intValue();
            to = new Integer(toPageField.getText()).intValue();
        } catch (Exception e) {
            // Non-integer text in either field gives the positive-integer warning with no field to
            // focus.
            showWarningAndFocus(error, null);
            return false;
        }
        // Check the fields are within limits.
        if (from < 1 || from > max || from > to || to < 1 || to > max) {
            // Example with 10 pages: from 0 and to 5 shows bounds 1 and 5 and focuses from; from 3
            // and to 2 shows 1 and 10 and focuses to, since from alone is in range.
            if (from < 1 || from > max || from > to) {
                // Upper limit for the range shown to the user.
                int minVal = Math.min(max, to);
                if (to < from) {
                    minVal = max;
                }
                CTextField focusField = fromPageField;
                // special case. If from is in range but to is smaller we
                // want to ask to correct that field...
                if (from > 0 && from <= max &&
                    to < from) { // special case
                    focusField = toPageField;
                }
                String[] values = new String[] {
                    "1", Integer.toString(minVal)
                };
                String errorMsg = new MessageFormat(error2).format(values);
                showWarningAndFocus(errorMsg, focusField);
            } else if (to < 1 || to > max) {
                // Range values from "from" to max.
                // Ask to fix to.
                String[] values = new String[] {
                    Integer.toString(from), Integer.toString(max)
                };
                String errorMsg = new MessageFormat(error2).format(values);
                showWarningAndFocus(errorMsg, toPageField);
            }
            return false;
        }
        return true;
    }

    /**
     * When an area is selected enable it
     */
    protected void setSelectedArea(PAN_CtlRange selectedRange) {
        // A non-null range selects and stores area 2. A null range reverts to extents only if the
        // selected radio was chosen; otherwise it is just stored.
        printOptions.setSelectedArea(selectedRange);
        if (selectedRange != null) {
            printOptions.setArea(2);
            selectedRadio.setEnabled(true);
            selectedRadio.setSelected(true);
        } else if (selectedRadio.isSelected()) {
            printOptions.setArea(0);
            extentsRadio.setSelected(true);
            selectedRadio.setEnabled(false);
        }
    }

    /**
     * The factor fields and their two labels are always enabled or disabled together.
     */
    private void setScaleFieldsEnabled(boolean enable) {
        setComponentEnabled(factor1Field, enable);
        setComponentEnabled(factor2Field, enable);
        drawingUnitsLabel.setEnabled(enable);
        unitLabel.setEnabled(enable);
    }

    /**
     * Sets whether the options are locked
     * 
     */
    public void setLocked(boolean value) {
        // Only stores the flag; it takes effect at the next loadOptions, commitOptions or
        // current-page action.
        locked = value;
    }

    /**
     * Returns locked
     * 
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets selection enabled preference
     * 
     */
    public void setSelectionEnabled(boolean value) {
        // Forwards to the dialog's setPreviewEnabled and does nothing for any other dialog type.
        if (getDialog() instanceof PrintPropertiesDialog) {
            ((PrintPropertiesDialog) getDialog()).setPreviewEnabled(value);
        }
    }

    /**
     * Falls back to fit to page without native settings when the dialog
     * does not accept the scaling.
     *
     * @param po Print Options
     */
    public void fallBackToUnscaled(PrintOptions po) {
        // Runs only when the dialog is a PrintPropertiesDialog and its checkScaling rejects the
        // options. Scaling becomes fit to page and native settings are cleared, with handleAction
        // called directly so the dependent controls update as after a click.
        if (getDialog() instanceof PrintPropertiesDialog &&
             !((PrintPropertiesDialog)getDialog()).checkScaling(po)) {
             po.setScaling(0);
             fitToPageRadio.setSelected(true);
             handleAction(fitToPageRadio);
             po.setUseFileSettings(false);
             nativeSettingsCheck.setSelected(false);
             // Runs updateCopyState, which re-enables the locked controls and notifies observers
             // with false when the native settings check is enabled.
             handleAction(nativeSettingsCheck);
        }
    }

    public void setPreviewMode(boolean value) {
        previewMode = value;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    /**
     * Static utility to list of all available Java2 paper sizes for a given printer.
     * 
     */
    public static Paper[] listPapers(String printer) {
        // Get the array of print services.
        // For each media supported check if it is
        // valid media and then create an entry
        PrinterJob.getPrinterJob();
        // The service is matched by exact PrinterName; a null or unknown printer matches none and
        // gives an empty array.
        PrintService[] services = PrinterJob.lookupPrintServices();
        PrintService service = null;
        for (int i = 0; i < services.length; i++) {
            PrinterName nameAttr = services[i].getAttribute(PrinterName.class);
            String name = (nameAttr != null) ? nameAttr.getValue() : null;
            if (name != null && name.equals(printer)) {
                service = services[i];
                break;
            }
        }
        // Check if the service has paper capabilities
        Vector papers = new Vector();
        // Only MediaSizeName values with a known MediaSize become papers; other media such as
        // trays are skipped.
        if (service != null && service.isAttributeCategorySupported(Media.class)) {
            Object supportedMedia =
                service.getSupportedAttributeValues(Media.class, null, null);
            if (supportedMedia instanceof Media[]) {
                Media[] medias = (Media[]) supportedMedia;
                for (int i = 0; i < medias.length; i++) {
                    // Only add paper size names.
                    if (medias[i] instanceof MediaSizeName) {
                        MediaSize size = MediaSize.getMediaSizeForName((MediaSizeName) medias[i]);
                        if (size != null) {
                            // Size in points (1 point = 1/72 of an inch).
                            float width = size.getX(MediaSize.INCH) * 72.0F;
                            float height = size.getY(MediaSize.INCH) * 72.0F;
                            papers.addElement(new Paper( (MediaSizeName) medias[i],
                                                        localizePaperName(medias[i].toString()), new PAN_CtlDimensions(width, height)));
                        }
                    }
                }
            }
        }
        Paper[] paperArray = new Paper[papers.size()];
        papers.copyInto(paperArray);
        return paperArray;
    }

    /**
     * Localize the name of a MediaSizeName value if possible
     * 
     * @param name media name
     */
    private static String localizePaperName(String name) {
        if (resourceBundle != null) {
            try {
                // The bundle key replaces spaces with '-' and '#' with 'n', so "Japanese Double
                // Postcard" is looked up as "Japanese-Double-Postcard". A missing key is ignored
                // and the lookup moves on to the built-in table.
                String key = name.replace(' ', '-').replace('#', 'n');
                return resourceBundle.getString(key);
            } catch (Exception e) {
            }
        }
        // Resorting to default localization.
        if (PAPER_NAMES.containsKey(name)) {
            // The built-in table is keyed by the raw name; a name found in neither place is
            // returned unchanged.
            return (String) PAPER_NAMES.get(name);
        }
        return name;
    }

    /**
     * Create map with display names for MediaSizeName.
     * The default name is used to lookup the display names.
     */
    private static Map buildPaperNames() {
        // Keys are the names MediaSizeName.toString returns, as passed through localizePaperName
        // by listPapers.
        Map<String, String> names = new HashMap<String, String>();
        // Paper Names
        names.put("na-letter", "Letter");
        names.put("na-legal", "Legal");
        names.put("tabloid", "Tabloid");
        names.put("ledger", "Ledger");
        names.put("executive", "Executive");
        names.put("iso-a0", "A0 (ISO/DIN & JIS)");
        names.put("iso-a1", "A1 (ISO/DIN & JIS)");
        names.put("iso-a2", "A2 (ISO/DIN & JIS)");
        names.put("iso-a3", "A3 (ISO/DIN & JIS)");
        names.put("iso-a4", "A4 (ISO/DIN & JIS)");
        names.put("iso-a5", "A5 (ISO/DIN & JIS)");
        names.put("iso-a6", "A6 (ISO/DIN & JIS)");
        names.put("iso-a7", "A7 (ISO/DIN & JIS)");
        names.put("iso-a8", "A8 (ISO/DIN & JIS)");
        names.put("iso-a9", "A9 (ISO/DIN & JIS)");
        names.put("iso-a10", "A10 (ISO/DIN & JIS)");
        names.put("iso-b0", "B0 (ISO/DIN)");
        names.put("iso-b1", "B1 (ISO/DIN)");
        names.put("iso-b2", "B2 (ISO/DIN)");
        names.put("iso-b3", "B3 (ISO/DIN)");
        names.put("iso-b4", "B4 (ISO/DIN)");
        names.put("iso-b5", "B5 (ISO/DIN)");
        names.put("iso-b6", "B6 (ISO/DIN)");
        names.put("iso-b7", "B7 (ISO/DIN)");
        names.put("iso-b8", "B8 (ISO/DIN)");
        names.put("iso-b9", "B9 (ISO/DIN)");
        names.put("iso-b10", "B10 (ISO/DIN)");
        names.put("iso-c0", "C0 (ISO/DIN)");
        names.put("iso-c1", "C1 (ISO/DIN)");
        names.put("iso-c2", "C2 (ISO/DIN)");
        names.put("iso-c3", "C3 (ISO/DIN)");
        names.put("iso-c4", "C4 (ISO/DIN)");
        names.put("iso-c5", "C5 (ISO/DIN)");
        names.put("iso-c6", "C6 (ISO/DIN)");
        names.put("jis-b0", "B0 (JIS)");
        names.put("jis-b1", "B1 (JIS)");
        names.put("jis-b2", "B2 (JIS)");
        names.put("jis-b3", "B3 (JIS)");
        names.put("jis-b4", "B4 (JIS)");
        names.put("jis-b5", "B5 (JIS)");
        names.put("jis-b6", "B6 (JIS)");
        names.put("jis-b7", "B7 (JIS)");
        names.put("jis-b8", "B8 (JIS)");
        names.put("jis-b9", "B9 (JIS)");
        names.put("jis-b10", "B10 (JIS)");
        names.put("na-5x7", "5\" x 7\" Paper");
        names.put("na-8x10", "8\" x 10\" Paper");
        names.put("na-6x9-envelope", "6x9 Envelope");
        names.put("na-7x9-envelope", "7x9 Envelope");
        names.put("na-9x12-envelope", "9x12 Envelope");
        names.put("na-9x11-envelope", "9x11 Envelope");
        names.put("na-10x13-envelope", "10x13 Envelope");
        names.put("na-10x14-envelope", "10x14 Envelope");
        names.put("na-10x15-envelope", "10x15 Envelope");
        names.put("na-number-9-envelope", "No. 9 Envelope");
        names.put("na-number-10-envelope", "No. 10 Envelope");
        names.put("na-number-11-envelope", "No. 11 Envelope");
        names.put("na-number-12-envelope", "No. 12 Envelope");
        names.put("na-number-14-envelope", "No. 14 Envelope");
        names.put("folio", "Folio");
        names.put("invoice", "Invoice");
        names.put("quarto", "Quarto");
        names.put("iso-designated-long", "ISO Designated Long");
        names.put("monarch-envelope", "Monarch Envelope");
        // Engineering and architectural sizes
        names.put("a", "Engineering A");
        names.put("b", "Engineering B");
        names.put("c", "Engineering C");
        names.put("d", "Engineering D");
        names.put("e", "Engineering E");
        names.put("arch-a", "Architectural A");
        names.put("arch-b", "Architectural B");
        names.put("arch-c", "Architectural C");
        names.put("arch-d", "Architectural D");
        names.put("arch-e", "Architectural E");
        // Japan Sizes
        names.put("japanese-postcard", "Postcard (JIS)");
        names.put("oufuko-postcard", "Oufoko Postcard (JIS)");
        names.put("Japanese Double Postcard", "Double Postcard (JIS)");
        names.put("italian-envelope", "Italian Envelope");
        names.put("personal-envelope", "Personal Envelope");
        return names;
    }

    /**
     * A paper size supported by a printer.
     * 
     */
    public static class Paper {

        /**
         * The media name is passed to the dialog's setMediaSize; dimensions are in points, and the
         * display name is what the combo shows through toString.
         */
        public MediaSizeName mediaName;
        public String displayName = "";
        public PAN_CtlDimensions dimensions = null;

        public Paper(MediaSizeName medianame, String name, PAN_CtlDimensions dim) {
            mediaName = medianame;
            displayName = name;
            dimensions = dim;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }
}
