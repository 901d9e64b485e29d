/*
 * Builds and drives the general page of a print-options dialog, moving values between its controls
 * and a shared PrintOptions object. The constructor lays out nested panels for the printer,
 * scaling, offset, pages, area and option checkboxes. setFileInfo enables controls by file type,
 * and loadPrintOptions (reached through setProperties) fills the controls. Loading reads fileInfo
 * for scaling, page count and area, so the file info set beforehand decides what is loaded. User
 * actions go through actionPerformed into handleComponentAction, which keeps dependent controls
 * consistent. saveOptions writes the controls back into the same object, and commitOptions may
 * then hand it to the owning dialog for a scaling check and preview.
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
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

/**
 * A property page that listens to its own controls: every addActionListener call in the create
 * methods routes back to actionPerformed on this instance.
 */
public class BCGeneralPrintOptions extends PropertyPageBase
    implements ActionListener {

   /**
    * The options object being edited. loadPrintOptions sets it, and saveOptions, the action
    * handler and setSelectedArea change it in place without a null check, so they rely on a load
    * having happened first.
    */
   private PrintOptions printOptions = null;
   /**
    * Preset scale choices that setFileInfo puts into scaleCombo. Each ends in '%', which the scale
    * parsing strips before converting to a number.
    */
   private static String scalePercentages[] = {"25%", "33%", "35%", "50%",
      "71%", "75%", "100%", "141%", "150%", "200%", "250%", "283%", "300%",
      "400%", "500%"};
   /**
    * Resource keys for the offset combo. createOffsetPanel overwrites each entry with its
    * localized text, so after construction these hold display strings. The position in the array
    * is the stored offset type.
    */
   private String offsetNames[] = {"CUSTOM", "OFFSETTOPLEFT",
      "OFFSETTOPCENTER", "OFFSETTOPRIGHT", "OFFSETCENTERLEFT",
      "OFFSETCENTERED", "OFFSETCENTERRIGHT", "OFFSETBOTTOMLEFT",
      "OFFSETBOTTOMCENTER", "OFFSETBOTTOMRIGHT"};
   /**
    * Resource keys for the units combo, replaced in place by localized text in createPrinterPanel,
    * in the same way as offsetNames.
    */
   private String unitNames[] = {"PIXELS", "INCHES", "MMS"};
   private final static int gapSmall = 12;
   /**
    * Used for the copies panel's top inset, where gapLarge + 4 gives 10.
    */
   private final static int gapLarge = 6;
   /**
    * Card names for the CardLayout of paperSizePanel. updatePaperSize shows the read-only field
    * card in high-resolution mode and the combo card otherwise.
    */
   private static final String highResPaperCard = "HighRes_Paper";
   private static final String javaPaperListCard = "Java2_Paper_List";
   // The JDK's serviceui bundle is only looked up on Java versions below 9.
   private static ResourceBundle printResources = JavaVendor.getMajorVersion() < 9 ? ResourceBundle.
       getBundle("sun.print.resources.serviceui") : null;
   /**
    * Set from outside through setInitializing. While it is true, commitOptions skips the preview,
    * preview enabling is suppressed, and loadPrintOptions resets the page, area and scaling
    * controls to defaults.
    */
   private boolean initializing = false;
   /**
    * While it is true, loading forces the current page and locks the page controls, and
    * isWindowsJavaPrint reports false.
    */
   private boolean selectionMode = false;
   /**
    * Guards the one-time fill of the from and to page fields in loadPrintOptions.
    */
   private boolean pageRangeInitialized = false;
   /**
    * When it is not null, it receives the use-file-settings state as a Boolean from
    * updateNativeEnablement and holds observers added through addOptionsObserver.
    */
   private Observable optionsObservable = null;

   private CTextField printerField = GUIFactory.createTextField();
   private CTextField paperSizeField = GUIFactory.createTextField();
   private CComboBox paperSizeCombo = GUIFactory.createComboBox();
   private CPanel paperSizePanel = GUIFactory.createPanel();
   private CardLayout paperSizeLayout = new CardLayout();
   /**
    * loadPrintOptions hides and disables this button. When clicked, it asks a BCPrintOptionsDialog
    * owner to change the printer.
    */
   private CButton modifyButton = GUIFactory.createButton(getResource("MODIFY"));
   private CComboBox scaleCombo;
   private CComboBox offsetCombo;
   private CComboBox unitsCombo;
   private CRadioButton fitToPageRadio;
   private CRadioButton factorRadio;
   private CRadioButton scaleRadio;
   private CTextField factorXField;
   private CTextField factorYField;
   private CLabel drawingUnitsLabel;
   private CLabel inchLabel;
   private CLabel offsetUnitsLabelX;
   private CLabel offsetUnitsLabelY;
   private CLabel offsetXLabel;
   private CLabel offsetYLabel;
   private CRadioButton limitsRadio;
   private CRadioButton extentsRadio;
   private CRadioButton displayedRadio;
   private CRadioButton selectedAreaRadio;
   private CRadioButton allPagesRadio;
   private CRadioButton currentPageRadio;
   private CRadioButton pageRangeRadio;
   private CRadioButton portraitRadio;
   private CRadioButton landscapeRadio;
   private CRadioButton autoOrientationRadio;
   private CTextField fromPageField;
   private CTextField toPageField;
   private CButton selectAreaButton;
   private CLabel fromLabel;
   private CLabel toLabel;
   private CCheckBox useFileSettingsCheck;
   private CCheckBox forceToBlackCheck;
   private CCheckBox javaPrintingCheck;
   private CCheckBox sendPageAsImageCheck;
   private CCheckBox skipBlankPagesCheck;
   private CCheckBox printColumnHeaderCheck;
   private CCheckBox printNotesCheck;
   private CCheckBox printOneNotePerPageCheck;
   private CCheckBox printRowHeaderCheck;
   private CCheckBox limitOnePageCheck;
   private CTextField offsetXField;
   private CTextField offsetYField;
   private CButtonGroup scaleButtonGroup = GUIFactory.createButtonGroup();
   private CButtonGroup pagesButtonGroup = GUIFactory.createButtonGroup();
   private CButtonGroup areaButtonGroup = GUIFactory.createButtonGroup();
   private CButtonGroup orientationButtonGroup = GUIFactory.createButtonGroup();
   private PAN_CtlFileInfo fileInfo = null;
   /**
    * The factor and unit-index state that the units-combo handler converts. validateFactors
    * refreshes factorX and factorY, and the handler moves factorY from drawingUnits to the new
    * index before storing that index.
    */
   double factorX = 1;
   double factorY = 1;
   int drawingUnits = 1;
   
   /**
    * Decided in the constructor before createCopiesPanel runs, and read there to set whether the
    * force-to-black box is visible.
    */
   public boolean m_fShowForceToBlack = false;

   /**
    * Builds the whole layout at once. The create methods assign the control fields that every
    * other method uses, so the owner-dependent flag is settled first and the scale selection comes
    * last.
    */
   BCGeneralPrintOptions(VueBasicDialog dialog) {
      super(dialog);

      // the force-to-black option is only shown when the dialog has no owner
      if (dialog instanceof BCPrintOptionsDialog) {
         BCPrintOptionsDialog propertiesDialog = (BCPrintOptionsDialog) dialog;
         if (propertiesDialog.m_Owner == null) {
            m_fShowForceToBlack = true;
         }
      }

      CPanel panel = getPanel();
      panel.setLayout(new StackLayout(1, 5, 0, 0));
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));

      // The scaling grid is filled in reading order: scaling, then offset, then the pages and area
      // pair, then the copies checkboxes.
      CPanel scalingAndOffsetPanel = GUIFactory.createPanel(
          new StackLayout(2, 15, 5, 5)
      );
      scalingAndOffsetPanel.setBorder(null);
      scalingAndOffsetPanel.add((Component) createScalingPanel());
      scalingAndOffsetPanel.add((Component) createOffsetPanel());

      CPanel pagesAndAreaPanel = GUIFactory.createPanel(
          new StackLayout(2, 15, 5, 5, false));
      pagesAndAreaPanel.setBorder(null);
      pagesAndAreaPanel.add((Component) createPagesPanel());
      pagesAndAreaPanel.add((Component) createAreaPanel());
      scalingAndOffsetPanel.add((Component) pagesAndAreaPanel);
      scalingAndOffsetPanel.add((Component) createCopiesPanel());

      CPanel scalingOffsetPagesPanel = GUIFactory.createPanel(
          new StackLayout(1, 3, 10, 10));
      scalingOffsetPagesPanel.setBorder(null);
      scalingOffsetPagesPanel.add((Component) createPrinterPanel());
      scalingOffsetPagesPanel.add((Component) scalingAndOffsetPanel);
      panel.add((Component) scalingOffsetPagesPanel);
      // scaleCombo exists only after createScalingPanel has run, so this line must stay last.
      scaleCombo.setSelectedIndex(1);
   }

   /**
    * Builds the printer row. Only the printer name and the modify button are added visible. The
    * paper size, units combo and orientation radios are added hidden, yet they still hold state
    * that loading, saving and unit conversion read.
    */
   protected CPanel createPrinterPanel() {
      CPanel printerPanel = getDialog().buildBorderedPanel("PRINTER");
      printerPanel.setLayout(new StackLayout(1, 15, 0, 5));

      CPanel panel = GUIFactory.createPanel();
      panel.setLayout(new StackLayout(3, 15, 5, 5));
      CLabel label = GUIFactory.createLabel( (getResource("PRINTER") + ":"));
      panel.add((Component) label);
      printerField.setColumns(32);
      // The printer name is for display only; loadPrintOptions fills it from the options.
      printerField.setEditable(false);
      printerField.setBackground(Color.lightGray);
      panel.add((Component) printerField);
      panel.add((Component) modifyButton);
      modifyButton.addActionListener(this);
      printerPanel.add((Component) panel);

      // The same three-column panel is reused for the paper-size, units and orientation rows, so
      // these components follow the printer row in its layout.
      label = GUIFactory.createLabel( (getResource("PAPERSIZE") + ":"));
      panel.add((Component) label);
      label.setVisible(false);
      paperSizeField.setColumns(32);
      paperSizeField.setEditable(false);
      paperSizeField.setBackground(Color.lightGray);
      paperSizeCombo.addActionListener(this);
      // paperSizePanel swaps between the read-only field and the combo through the CardLayout,
      // keyed by the two card names.
      paperSizePanel.setLayout(paperSizeLayout);
      paperSizePanel.add((Component) paperSizeField, highResPaperCard);
      paperSizePanel.add((Component) paperSizeCombo, javaPaperListCard);
      paperSizeCombo.setVisible(false);
      panel.add((Component) paperSizePanel);
      paperSizePanel.setVisible(false);

      // Unit names are replaced by their localized text in place. The combo order 0 (pixels), 1
      // (inches), 2 (mm) must match the unit indexes used when saving and translating.
      for (int nameIndex = 0; nameIndex < unitNames.length; nameIndex++) {
         String name = getResource(unitNames[nameIndex]);
         if (name != null) {
            unitNames[nameIndex] = name;
         }
      }
      // The combo is hidden but still drives unit conversion. saveOptions stores its selected
      // index in the profile as VisibleUnits, and loading restores the index from there.
      unitsCombo = GUIFactory.createComboBox(unitNames);
      unitsCombo.addActionListener(this);
      unitsCombo.setEditable(false);
      panel.add((Component) unitsCombo);
      unitsCombo.setVisible(false);

      label = GUIFactory.createLabel( (getResource("ORIENTATION") + ":"));
      panel.add((Component) label);
      label.setVisible(false);
      // The three orientation radios share one button group, so at most one is selected.
      // saveOptions maps portrait to 0, landscape to 1 and anything else to 2.
      CPanel orientationPanel = GUIFactory.createPanel();
      orientationPanel.setLayout(new StackLayout(3, 16, 5, 0));
      portraitRadio = GUIFactory.createRadioButton();
      portraitRadio.setText(getResource("PORTRAIT"));
      orientationPanel.add((Component) portraitRadio);
      orientationButtonGroup.add(portraitRadio);
      portraitRadio.addActionListener(this);

      landscapeRadio = GUIFactory.createRadioButton();
      landscapeRadio.setText(getResource("LANDSCAPE"));
      orientationPanel.add((Component) landscapeRadio);
      orientationButtonGroup.add(landscapeRadio);
      landscapeRadio.addActionListener(this);

      autoOrientationRadio = GUIFactory.createRadioButton();
      autoOrientationRadio.setText(getResource("AUTO"));
      orientationPanel.add((Component) autoOrientationRadio);
      orientationButtonGroup.add(autoOrientationRadio);
      autoOrientationRadio.addActionListener(this);

      panel.add((Component) orientationPanel);
      printerPanel.add((Component) panel);
      orientationPanel.setVisible(false);
      return printerPanel;
   }

   /**
    * Creates the three scaling modes and their inputs in one button group. saveOptions maps
    * fit-to-page to scaling 0, factor to 1 and scale to 2, which are the cases loadPrintOptions
    * switches on.
    */
   protected CPanel createScalingPanel() {
      CPanel scalePanel = getDialog().buildBorderedPanel("SCALING");
      scalePanel.setLayout(new StackLayout(1, 16, 0, 0));

      scaleCombo = GUIFactory.createComboBox();
      scaleCombo.addActionListener(this);
      // The combo is editable so a value can be typed. The combo branch of handleComponentAction
      // normalizes any entry to a formatted number followed by '%'.
      scaleCombo.setEditable(true);
      scaleCombo.setPreferredSize(new Dimension(72, 24));

      fitToPageRadio = GUIFactory.createRadioButton();
      fitToPageRadio.setText(getResource("FITTOPAGE"));
      fitToPageRadio.setActionCommand(getResource("FITTOPAGE"));
      scaleButtonGroup.add(fitToPageRadio);
      fitToPageRadio.addActionListener(this);

      factorRadio = GUIFactory.createRadioButton();
      factorRadio.setText(getResource("FACTOR"));
      factorRadio.setActionCommand(getResource("FACTOR"));
      scaleButtonGroup.add(factorRadio);
      factorRadio.addActionListener(this);

      scaleRadio = GUIFactory.createRadioButton();
      scaleRadio.setText(getResource("SCALE"));
      scaleRadio.setActionCommand(getResource("SCALE"));
      scaleButtonGroup.add(scaleRadio);
      scaleRadio.addActionListener(this);

      // Both factor fields start with the ONE resource text. loadPrintOptions overwrites them with
      // the stored factors, and validateFactors checks them before saving.
      factorXField = GUIFactory.createTextField();
      factorXField.setText(getResource("ONE"));
      factorXField.addActionListener(this);
      factorXField.setColumns(4);

      factorYField = GUIFactory.createTextField();
      factorYField.setText(getResource("ONE"));
      factorYField.addActionListener(this);
      factorYField.setColumns(4);

      inchLabel = getDialog().buildLabel("INCH");
      drawingUnitsLabel = getDialog().buildLabel("DRAWINGUNITSPER");

      // A three-column grid. The blank label keeps factor Y directly under factor X, with the
      // drawing-units and inch labels beside them.
      CPanel panel = GUIFactory.createPanel(
          new StackLayout(3, 16, 10, 5));

      panel.setBorder(null);
      panel.add((Component) fitToPageRadio);

      panel.add((Component) scaleRadio);
      panel.add((Component) scaleCombo);

      panel.add((Component) factorRadio);
      panel.add((Component) factorXField);
      panel.add((Component) drawingUnitsLabel);

      panel.add((Component) GUIFactory.createLabel(""));
      panel.add((Component) factorYField);
      panel.add((Component) inchLabel);

      scalePanel.add((Component) panel);
      return scalePanel;
   }

   /**
    * Builds the alignment combo and the X and Y offset fields. The fields start at "0". The action
    * handlers enable them only when the combo is at index 0 and scaling is not fit-to-page.
    */
   protected CPanel createOffsetPanel() {
      CPanel offsetPanel = getDialog().buildBorderedPanel("ALIGNMENTOFFSET");
      offsetPanel.setLayout(new StackLayout(1, 16, 0, 0));

      CPanel offsetPanel2 = GUIFactory.createPanel(
          new StackLayout(1, 16, 5, 5)
      );
      offsetPanel2.setBorder(null);
      offsetPanel2.setBorder(
          GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));

      CPanel offsetXPanel = GUIFactory.createPanel(
          new StackLayout(3, 16, 2, 0));
      offsetXPanel.setBorder(null);
      offsetXField = GUIFactory.createTextField();
      offsetXField.setText("0");
      offsetXField.addActionListener(this);
      offsetXField.setColumns(4);
      offsetXLabel = GUIFactory.createLabel(getResource("X"));
      // The unit labels start with the INCHES text. updateUnitLabels replaces them whenever the
      // unit changes or options load.
      offsetUnitsLabelX = getDialog().buildLabel("INCHES");
      offsetXPanel.add((Component) offsetXLabel);
      offsetXPanel.add((Component) offsetXField);
      offsetXPanel.add((Component) offsetUnitsLabelX);

      CPanel offsetYPanel = GUIFactory.createPanel(
          new StackLayout(3, 16, 2, 0));
      offsetYPanel.setBorder(null);
      offsetYField = GUIFactory.createTextField();
      offsetYField.setText("0");
      offsetYField.addActionListener(this);
      offsetYField.setColumns(4);
      offsetYLabel = GUIFactory.createLabel(getResource("Y"));
      offsetUnitsLabelY = getDialog().buildLabel("INCHES");
      offsetYPanel.add((Component) offsetYLabel);
      offsetYPanel.add((Component) offsetYField);
      offsetYPanel.add((Component) offsetUnitsLabelY);

      // The combo index is stored as the offset type, so index 0 (CUSTOM) is the one that enables
      // the X and Y fields.
      for (int nameIndex = 0; nameIndex < offsetNames.length; nameIndex++) {
         String name = getResource(offsetNames[nameIndex]);
         if (name != null) {
            offsetNames[nameIndex] = name;
         }
      }
      offsetCombo = GUIFactory.createComboBox(offsetNames);
      offsetCombo.addActionListener(this);
      offsetCombo.setEditable(false);
      offsetPanel2.add((Component) offsetCombo);

      offsetPanel2.add((Component) offsetXPanel);
      offsetPanel2.add((Component) offsetYPanel);
      offsetPanel.add((Component) offsetPanel2);
      return offsetPanel;
   }

   /**
    * Builds the page-choice radios and the from and to fields. saveOptions maps all, current and
    * range to pages 0, 1 and 2, and it parses both fields as integers even when the range radio is
    * off.
    */
   protected CPanel createPagesPanel() {
      CPanel pagesPanel = getDialog().buildBorderedPanel("DOCPAGES");
      pagesPanel.setLayout(new StackLayout(1, 16, 0, 0));

      allPagesRadio = GUIFactory.createRadioButton();
      allPagesRadio.setText(getResource("ALL"));
      allPagesRadio.setActionCommand(getResource("ALL"));
      pagesButtonGroup.add(allPagesRadio);
      allPagesRadio.addActionListener(this);

      currentPageRadio = GUIFactory.createRadioButton();
      currentPageRadio.setText(getResource("CURRENT"));
      currentPageRadio.setActionCommand(getResource("CURRENT"));
      pagesButtonGroup.add(currentPageRadio);
      currentPageRadio.addActionListener(this);

      pageRangeRadio = GUIFactory.createRadioButton();
      pageRangeRadio.setText(getResource("RANGE"));
      pageRangeRadio.setActionCommand(getResource("RANGE"));
      pagesButtonGroup.add(pageRangeRadio);
      pageRangeRadio.addActionListener(this);

      // Both page fields start with the ONE resource text. The first load replaces them with 1 and
      // the file's page count.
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

      CPanel radioPanel = GUIFactory.createPanel(
          new StackLayout(1, 16, 5, 0));
      radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));
      radioPanel.add((Component) allPagesRadio);
      radioPanel.add((Component) currentPageRadio);
      radioPanel.add((Component) pageRangeRadio);
      CPanel rangePanel = GUIFactory.createPanel(
          new StackLayout(2, 16, 5, 5)
      );
      rangePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 20, 0, 0)));
      rangePanel.add((Component) fromLabel);
      rangePanel.add((Component) fromPageField);
      rangePanel.add((Component) toLabel);
      rangePanel.add((Component) toPageField);
      pagesPanel.add((Component) radioPanel);
      pagesPanel.add((Component) rangePanel);
      return pagesPanel;
   }

   /**
    * Builds the area radios. Limits starts disabled and is enabled only when the file print
    * settings contain a sourceExtents entry. The selected-area radio and the select-area button
    * start hidden and disabled.
    */
   protected CPanel createAreaPanel() {
      CPanel areaPanel = getDialog().buildBorderedPanel("PGAREA");
      areaPanel.setLayout(new StackLayout(1, 16, 5, 0));

      extentsRadio = GUIFactory.createRadioButton();
      extentsRadio.setText(getResource("EXTENTS"));
      extentsRadio.setActionCommand(getResource("EXTENTS"));
      areaButtonGroup.add(extentsRadio);
      extentsRadio.addActionListener(this);

      displayedRadio = GUIFactory.createRadioButton();
      displayedRadio.setText(getResource("DISPLAID"));
      displayedRadio.setActionCommand(getResource("DISPLAID"));
      areaButtonGroup.add(displayedRadio);
      displayedRadio.addActionListener(this);

      limitsRadio = GUIFactory.createRadioButton();
      limitsRadio.setText(getResource("LIMITS"));
      limitsRadio.setActionCommand(getResource("LIMITS"));
      areaButtonGroup.add(limitsRadio);
      limitsRadio.addActionListener(this);
      limitsRadio.setEnabled(false);

      selectedAreaRadio = GUIFactory.createRadioButton();
      selectedAreaRadio.setText(getResource("SELECTED"));
      selectedAreaRadio.setActionCommand(getResource("SELECTED"));
      // The radio stays hidden but remains in the group. setSelectedArea selects it when an area
      // arrives, which is how saveOptions ends up storing area 2.
      selectedAreaRadio.setVisible(false);
      areaButtonGroup.add(selectedAreaRadio);
      selectedAreaRadio.addActionListener(this);
      selectedAreaRadio.setEnabled(false);

      // Clicking this button calls selectArea on the owning BCPrintOptionsDialog.
      selectAreaButton = GUIFactory.createButton("<< " +
                                                 getResource("SELECTAREA"));
      selectAreaButton.addActionListener(this);
      selectAreaButton.setEnabled(false);
      selectAreaButton.setVisible(false);

      CPanel radioPanel = GUIFactory.createPanel(
          new StackLayout(1, 16, 5, 0));
      radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 10, 0, 0)));
      radioPanel.add((Component) extentsRadio);
      radioPanel.add((Component) displayedRadio);
      radioPanel.add((Component) limitsRadio);
      radioPanel.add((Component) selectedAreaRadio);
      radioPanel.add((Component) selectAreaButton);

      areaPanel.add((Component) radioPanel);
      return areaPanel;
   }

   /**
    * Builds the column of option checkboxes. setFileInfo and loadPrintOptions enable several of
    * them later, according to file type, high resolution and markup mode.
    */
   protected CPanel createCopiesPanel() {
      CPanel copiesPanel = getDialog().buildBorderedPanel("COPIES");
      copiesPanel.setLayout(new StackLayout(1, 15, 0, 0));
      copiesPanel.setBorder(
          GUIFactory.createEmptyBorder(new Insets(gapLarge + 4, 5, 5, 0)));

      // setFileInfo enables this box only for type 4. saveOptions honours it only while it is both
      // enabled and checked.
      useFileSettingsCheck = GUIFactory.createCheckBox();
      useFileSettingsCheck.setText(getResource("NATIVESETTINGS"));
      useFileSettingsCheck.setEnabled(false);
      useFileSettingsCheck.addActionListener(this);
      useFileSettingsCheck.setVisible(false);

      // This box has no listener, so its state matters only when options are loaded and saved.
      forceToBlackCheck = GUIFactory.createCheckBox();
      forceToBlackCheck.setText(getResource("FORCETOBLACK"));
      forceToBlackCheck.setActionCommand(getResource("FORCETOBLACK"));
      
      forceToBlackCheck.setVisible(m_fShowForceToBlack);

      // The Java printing box is created only on Windows outside selection mode, and only when the
      // profile enables it. Other code must allow for it being null.
      if (isPrintTypeSelectionEnabled()) {
         javaPrintingCheck = GUIFactory.createCheckBox();
         javaPrintingCheck.setText(getResource("JAVA_PRINTING"));
         javaPrintingCheck.setActionCommand(getResource("JAVA_PRINTING"));
         javaPrintingCheck.addActionListener(this);
      }

      sendPageAsImageCheck = GUIFactory.createCheckBox();
      sendPageAsImageCheck.setText(getResource("SEND_PAGE_AS_IMAGE"));
      sendPageAsImageCheck.setActionCommand(getResource("SEND_PAGE_AS_IMAGE"));
      sendPageAsImageCheck.addActionListener(this);

      // This box has no listener, so its state is read only at save time.
      skipBlankPagesCheck = GUIFactory.createCheckBox();
      skipBlankPagesCheck.setText(getResource("SKIP_BLANK_PAGES"));

      printNotesCheck = GUIFactory.createCheckBox();
      printNotesCheck.setText(getResource("PRINT_NOTES"));
      printNotesCheck.setActionCommand(getResource("PRINT_NOTES"));
      printNotesCheck.addActionListener(this);

      // Enabled only while print-notes is enabled and checked. The print-notes branch of the
      // action handler and setHighResolutionState keep it in step.
      printOneNotePerPageCheck = GUIFactory.createCheckBox();
      printOneNotePerPageCheck.setText(getResource("PRINT_ONE_NOTE_PER_PAGE"));
      printOneNotePerPageCheck.setActionCommand(getResource(
          "PRINT_ONE_NOTE_PER_PAGE"));

      // The row and column header boxes start disabled. setFileInfo enables them for types 3, 4
      // and 6, and the initializing block of loadPrintOptions does too.
      printRowHeaderCheck = GUIFactory.createCheckBox();
      printRowHeaderCheck.setText(getResource("PRINTROWHEADER"));
      printRowHeaderCheck.setActionCommand(getResource("PRINTROWHEADER"));
      printRowHeaderCheck.setEnabled(false);

      printColumnHeaderCheck = GUIFactory.createCheckBox();
      printColumnHeaderCheck.setText(getResource("PRINTCOLUMNHEADER"));
      printColumnHeaderCheck.setActionCommand(getResource("PRINTCOLUMNHEADER"));
      printColumnHeaderCheck.setEnabled(false);

      // Enabled only for scaling modes other than fit-to-page. The scaling radio handlers switch
      // it on and off.
      limitOnePageCheck = GUIFactory.createCheckBox();
      limitOnePageCheck.setText(getResource("LIMIT1PAGE"));
      limitOnePageCheck.setActionCommand(getResource("LIMIT1PAGE"));

      // The order of the add calls sets the visual order of the checkboxes.
      copiesPanel.add((Component) useFileSettingsCheck);
      copiesPanel.add((Component) forceToBlackCheck);
      if (javaPrintingCheck != null) {
         copiesPanel.add((Component) javaPrintingCheck);
      }
      copiesPanel.add((Component) limitOnePageCheck);
      copiesPanel.add((Component) skipBlankPagesCheck);
      copiesPanel.add((Component) printNotesCheck);
      copiesPanel.add((Component) printOneNotePerPageCheck);
      copiesPanel.add((Component) printRowHeaderCheck);
      copiesPanel.add((Component) printColumnHeaderCheck);
      return copiesPanel;
   }

   /**
    * Gets the title.
    */
   @Override
   public String getTitle() {
      return getResource("OPTIONS");
   }

   /**
    * Sets the properties.
    */
   @Override
   public void setProperties(Object properties) {
      // Anything other than PrintProperties is ignored without notice, and the controls keep their
      // previous values.
      if (!(properties instanceof PrintProperties)) {
         return;
      }
      PrintProperties pp = (PrintProperties) properties;
      PrintOptions options = pp.getOptions();
      // loadPrintOptions keeps the returned object itself as printOptions, so later saves and
      // action handlers modify that object.
      loadPrintOptions(options);
   }

   /**
    * Validates the properties.
    */
   @Override
   public boolean validateProperties() {
      // The page range is checked only when the range radio is on, and before the factors, so a
      // bad range is reported first. The factors are checked in every mode, including fit-to-page.
      if (pageRangeRadio.isSelected()) {
         if (!validatePageRange()) {
            return false;
         }
      }
      if (!validateFactors()) {
         return false;
      }
      return true;
   }

   /**
    * Updates the properties.
    */
   @Override
   public void updateProperties() {
      // Preview is requested here, so the owning dialog's scaling check can switch the page back
      // to fit-to-page right after saving.
      commitOptions(true);
   }

   /**
    * The options are always saved. The preview is refreshed only when preview is requested and the
    * panel is not initializing.
    */
   public void commitOptions(boolean preview) {
      saveOptions();
      if (isInitializing() || !preview) {
         return;
      }
      // applyPrintOptions receives the object saveOptions just wrote, so any fallback it applies
      // edits the saved options directly.
      applyPrintOptions(printOptions);
   }

   /**
    * Notification that this panel has been selected.
    */
   @Override
   public void selectNotify() {
   }

   /**
    * Records the file and enables or disables controls by its type. Cases fall through: type 1
    * enables extents and then continues into type 2, and type 4 disables its offset controls and
    * then continues into the handling for types 3 and 6. Example for type 1 on Windows outside
    * selection mode: extents is enabled, limits is enabled if sourceExtents is present, the
    * select-area button is hidden without the hint bit, and Java printing is enabled.
    */
   void setFileInfo(PAN_CtlFileInfo fileInfo) {
      this.fileInfo = fileInfo;
      // Missing file info is treated as type 0.
      int type = (fileInfo != null) ? fileInfo.getType() : 0;

      boolean bTemp = true;
      // Sending the page as an image is enabled here for every type. setHighResolutionState may
      // disable it again during loading.
      sendPageAsImageCheck.setEnabled(bTemp);

      // enable the options according to the file type
      switch (type) {
         // Types 0 and 5 lock scaling to fit-to-page and disable the offset and area choices.
         // loadPrintOptions also forces scaling 0 for these types.
         case 0:
         case 5:
            if (javaPrintingCheck != null) {
               javaPrintingCheck.setEnabled(isWindowsJavaPrint());
            }

            fitToPageRadio.setSelected(true);
            fitToPageRadio.setEnabled(false);
            factorRadio.setEnabled(false);
            setFactorsEnabled(false);
            scaleRadio.setEnabled(false);
            offsetCombo.setEnabled(false);
            extentsRadio.setEnabled(false);
            displayedRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            break;

         case 1:
            extentsRadio.setEnabled(true);
         case 2: {
            Hashtable ht = (fileInfo != null) ? fileInfo.getFilePrintSettings() :
                null;
            if ( (ht != null) && (ht.get("sourceExtents") != null)) {
               limitsRadio.setEnabled(true);
            }
            if (!canSelectArea()) {
               selectAreaButton.setEnabled(false);
               selectAreaButton.setVisible(false);
            }
            if (javaPrintingCheck != null) {
               javaPrintingCheck.setEnabled(isWindowsJavaPrint());
            }
         }
         break;
         case 4:
            useFileSettingsCheck.setEnabled(true);
            offsetCombo.setEnabled(false);
            offsetXLabel.setEnabled(false);
            offsetYLabel.setEnabled(false);
            offsetXField.setEnabled(false);
            offsetYField.setEnabled(false);
            offsetUnitsLabelX.setEnabled(false);
            offsetUnitsLabelY.setEnabled(false);
         case 3:
         case 6:
            printRowHeaderCheck.setEnabled(true);
            printColumnHeaderCheck.setEnabled(true);
            // High resolution off checks the Java printing box when it exists and allows sending
            // the page as an image.
            setHighResolutionState(false);
            if (javaPrintingCheck != null) {
               javaPrintingCheck.setEnabled(isWindowsJavaPrint());
            }
            extentsRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            displayedRadio.setEnabled(false);
            break;
         // Other types change no control states, but they still refill the scale list below.
         default:
            break;
      }
      // The scale list is rebuilt on each call, so repeated calls never duplicate the entries.
      scaleCombo.removeAllItems();
      for (int i = 0; i < scalePercentages.length; i++) {
         scaleCombo.addItem(scalePercentages[i]);
      }
   }

   /**
    * Syncs the controls that depend on high resolution. With b true, the Java printing box is
    * unchecked and sending the page as an image is disabled and cleared. Without a Java printing
    * box, only the clearing step applies.
    */
   private void setHighResolutionState(boolean b) {
      if (javaPrintingCheck != null) {
         // The Java printing box shows the opposite of high resolution: high resolution on means
         // the box is unchecked.
         javaPrintingCheck.setSelected(! (b));
         sendPageAsImageCheck.setEnabled(! (b));
         // Notes depend on the active view's markup mode as well as on high resolution being off.
         boolean notesEnabled = (getDialog().getFrame().getActiveVueBean().
                                 isMarkupModeEnabled()) && !b;
         printNotesCheck.setEnabled(notesEnabled);
         printOneNotePerPageCheck.setEnabled(printNotesCheck.isEnabled() &&
                                             printNotesCheck.isSelected());
      }
      // Sending the page as an image is cleared whenever high resolution is on.
      if (b) {
         sendPageAsImageCheck.setSelected(false);
      }
   }

   /**
    * With no file info, this returns false.
    */
   private boolean canSelectArea() {
      // Area selection needs hint bit 0x400 in the file info.
      return ( (fileInfo != null) &&
              ( (fileInfo.getHints() & 0x400) !=
               0));
  }

   /**
    * With no file info, the type counts as 0, so this returns false.
    */
   private boolean isPageLimited() {
      int type = fileInfo != null ? fileInfo.getType() : 0;
      // Type 5 and the raster types (3, 4 and 6) count as page-limited.
      return (type == 5 || isRasterType());
  }
   /**
    * Missing file info counts as type 0, which is not a raster type.
    */
   private boolean isRasterType() {
      int type = fileInfo != null ? fileInfo.getType() : 0;
      return type == 4 || type == 3
          || type == 6;
  }

   /**
    * Copies a PrintOptions object into every control. It also edits the object: scaling is forced
    * to 0 for type 0 and 5 files, a stored area 2 becomes 0, and the header flags are cleared for
    * non-raster files. Later steps override earlier ones, so the initializing block near the end
    * wins over the stored page and scaling state.
    */
   private void loadPrintOptions(PrintOptions options) {
      printOptions = options;
      // A null printer name leaves the previous text in the field.
      String printer = printOptions.getPrinter();
      if (printer != null) {
         printerField.setText(printer);
      }
      updatePaperSize();

      // These 1.0 defaults are overwritten at once by the formatted stored factors.
      factorXField.setText("1.0");
      factorYField.setText("1.0");
      factorXField.setText(getDialog().formatDouble(printOptions.getFactor1()));
      factorYField.setText(getDialog().formatDouble(printOptions.getFactor2()));
      // A stored scale of 150 is selected as the formatted 150 followed by '%', the same form the
      // scale handler produces.
      scaleCombo.setSelectedItem( (getDialog().formatDouble(printOptions.
          getScale()) + "%"));
      // Files with no info, or of type 0 or 5, are always loaded as fit-to-page, whatever scaling
      // was stored.
      if ( (fileInfo == null) ||
          (fileInfo.getType() == 5) ||
          (fileInfo.getType() == 0)) {
         printOptions.setScaling(0);
      }

      // A scaling value other than 0, 1 or 2 leaves the scaling radios and inputs as they were.
      switch (printOptions.getScaling()) {
         case 0:
            fitToPageRadio.setSelected(true);
            scaleCombo.setEnabled(false);
            setFactorsEnabled(false);
            break;

         case 1:
            factorRadio.setSelected(true);
            scaleCombo.setEnabled(false);
            setFactorsEnabled(true);
            break;

         case 2:
            scaleRadio.setSelected(true);
            scaleCombo.setEnabled(true);
            setFactorsEnabled(false);
            break;

         default:
            break;
      }

      // An orientation value outside 0 to 2 selects no radio.
      int orientation = options.getOrientation();
      if (orientation == 0) {
         portraitRadio.setSelected(true);
      }
      else if (orientation == 1) {
         landscapeRadio.setSelected(true);
      }
      else if (orientation == 2) {
         autoOrientationRadio.setSelected(true);
      }

      // The page range is filled in only on the first load, so later loads keep any range the user
      // typed. It defaults to 1 through the page count, and never goes below 1.
      if (!pageRangeInitialized) {
         // Example: a 12-page file fills in 1 and 12, and a file reporting 0 pages fills in 1 and
         // 1.
         int nPages = (fileInfo != null) ? fileInfo.getPagesNumber() : 1;
         fromPageField.setText(Integer.toString(1));
         toPageField.setText(Integer.toString(Math.max(1, nPages)));
         pageRangeInitialized = true;
      }

      // In selection mode the current page is forced, and all page-range controls are locked.
      if (isSelectionMode()) {
         currentPageRadio.setSelected(true);
         setComponentEnabled(allPagesRadio, false);
         setComponentEnabled(currentPageRadio, false);
         setComponentEnabled(pageRangeRadio, false);
         setComponentEnabled(fromPageField, false);
         setComponentEnabled(toPageField, false);
         // In selection mode, the selected-area radio is enabled only when an area is already
         // stored.
         selectedAreaRadio.setEnabled(printOptions.getSelectedArea() != null);
      }
      else {
         // Each page choice decides which area controls are usable. All pages and range disable
         // displayed and selected-area, while current page leaves displayed as it was.
         switch (printOptions.getPages()) {
            case 0:
               allPagesRadio.setSelected(true);
               setComponentEnabled(fromPageField, false);
               setComponentEnabled(toPageField, false);
               displayedRadio.setEnabled(false);
               selectedAreaRadio.setEnabled(false);
               selectAreaButton.setEnabled(false);
               break;

            case 1:
               currentPageRadio.setSelected(true);
               setComponentEnabled(fromPageField, false);
               setComponentEnabled(toPageField, false);
               selectedAreaRadio.setEnabled(printOptions.getSelectedArea() != null);
               // The select-area button is enabled only when the file can't select an area and
               // isn't page-limited. The empty branch covers the opposite case.
               if (canSelectArea() || isPageLimited()) {
               }
               else {
                  selectAreaButton.setEnabled(true);
               }
               break;

            case 2:
               pageRangeRadio.setSelected(true);
               setComponentEnabled(fromPageField, true);
               setComponentEnabled(toPageField, true);
               displayedRadio.setEnabled(false);
               selectedAreaRadio.setEnabled(false);
               selectAreaButton.setEnabled(false);
               break;

            default:
               break;
         }
      }
      // Extents is selected first as the fallback. Area 2 (a selected area) is reset to extents
      // here, and area 3 applies only when the file provides source extents.
      extentsRadio.setSelected(true);
      // Area 0 and unknown values keep the extents selection made just above.
      switch (printOptions.getArea()) {
         case 1:
            displayedRadio.setSelected(true);
            break;

         case 2:
            printOptions.setArea(0);
            break;

         case 3: {
            Hashtable ht = (fileInfo != null) ? fileInfo.getFilePrintSettings() :
                null;
            if ( (ht != null) && (ht.get("sourceExtents") != null)) {
               limitsRadio.setSelected(true);
            }

            break;
         }

         default:
            break;
      }

      // High resolution is honoured only where Windows Java printing applies. Elsewhere it is
      // forced off, which checks the Java printing box if the box exists.
      forceToBlackCheck.setSelected(printOptions.isForceToBlack());
      if (isWindowsJavaPrint()) {
         setHighResolutionState(printOptions.isHighResolution());
      }
      else {
         setHighResolutionState(false);
      }
      sendPageAsImageCheck.setSelected(printOptions.isSendPageAsImage());
      // The stored offset type is used directly as the combo index, so it must be 0 to 9 to match
      // the ten entries.
      offsetCombo.setSelectedIndex(printOptions.getOffsetType());
      // Stored custom offsets are shown only for offset type 0 with a scaling mode other than
      // fit-to-page, matching the condition used when saving.
      if ( (printOptions.getOffsetType() == 0) &&
          (printOptions.getScaling() != 0)) {
         PAN_CtlPoint point = printOptions.getCustomOffset();
         if (point != null) {
            offsetXField.setText(getDialog().formatDouble(point.x));
            offsetYField.setText(getDialog().formatDouble(point.y));
         }
      }
      // The one-page limit is meaningless with fit-to-page, so it is disabled and cleared in that
      // mode.
      limitOnePageCheck.setEnabled( (printOptions.getScaling() !=
                                     0));
      limitOnePageCheck.setSelected(printOptions.isLimitedToOneTile() &&
                                    (printOptions.getScaling() !=
                                     0));

      // Spreadsheet header flags are kept only for raster file types (3, 4 and 6).
      if (!isRasterType()) {
         printOptions.setPrintSSRowHeaders(false);
         printOptions.setPrintSSColHeaders(false);
      }
      printRowHeaderCheck.setSelected(printOptions.printSSRowHeaders());
      printColumnHeaderCheck.setSelected(printOptions.printSSColHeaders());

      // These copies are the values the units-combo handler converts from on the next unit change.
      factorX = printOptions.getFactor1();
      factorY = printOptions.getFactor2();
      drawingUnits = printOptions.getUnits();

      // bEnable is fixed at true, so the orientation radios are enabled and the portrait reset
      // below does not run.
      boolean bEnable = true;
      // Every load disables and hides the modify button. Only the Java printing and send-as-image
      // handlers enable it again.
      modifyButton.setEnabled(false);
      modifyButton.setVisible(false);
      // Preview is offered only for current-page printing, and never while initializing.
      setDialogPreviewEnabled( (! (isInitializing()) &&
                                printOptions.getPages() == 1));

      portraitRadio.setEnabled(bEnable);
      landscapeRadio.setEnabled(bEnable);
      autoOrientationRadio.setEnabled(bEnable);
      if (!bEnable) {
         portraitRadio.setSelected(true);
      }

      // While initializing, the current-page choice is disabled and the area and scale controls
      // are reset to their defaults. This overrides the state loaded above.
      if (isInitializing()) {
         currentPageRadio.setEnabled(false);
         allPagesRadio.setSelected(true);

         fitToPageRadio.setEnabled(true);
         factorRadio.setEnabled(true);
         scaleRadio.setEnabled(true);

         extentsRadio.setSelected(true);
         displayedRadio.setEnabled(false);
         selectedAreaRadio.setEnabled(false);
         selectAreaButton.setEnabled(false);
         limitsRadio.setEnabled(false);

         printRowHeaderCheck.setEnabled(true);
         printColumnHeaderCheck.setEnabled(true);
      }

      // The visible unit comes from the profile and falls back to the stored units. It must be a
      // valid index, 0 to 2, for unitsCombo.
      int oldUnits = getDialog().getFrame().getProfile().getInteger(
          "PrintOptions",
          "VisibleUnits",
          options.getUnits());

      // The labels are updated with the same index, so the unit text matches the combo selection.
      unitsCombo.setSelectedIndex(oldUnits);
      updateUnitLabels(oldUnits);

      skipBlankPagesCheck.setSelected(options.isSkipBlankPages());

      // The notes settings come from the profile, not from printOptions, so the options' own notes
      // flags are not read here.
      printNotesCheck.
          setSelected(getDialog().getFrame().getProfile().getBoolean(
          "PrintOptions", "PrintNotes", false));

      // One-note-per-page is recomputed here because setHighResolutionState ran before the notes
      // box received its stored value.
      printOneNotePerPageCheck.setEnabled(printNotesCheck.isEnabled() &&
                                          printNotesCheck.isSelected());
      printOneNotePerPageCheck.
          setSelected(getDialog().getFrame().getProfile().
                      getBoolean("PrintOptions", "PrintOneNotePerPage", false));

      useFileSettingsCheck.setSelected(printOptions.isUseFileSettings());
      // Runs last, so that file settings, when enabled and checked, disable the paper, scaling,
      // factor, orientation and header controls set up above.
      updateNativeEnablement();
   }

   /**
    * Chooses which paper-size card is visible. The high-resolution branch also needs the Java
    * printing box, so without the box the combo card is always shown.
    */
   private void updatePaperSize() {
      // With high resolution active, the paper name is shown read-only. Otherwise the combo card
      // is shown.
      if (printOptions.isHighResolution() && (javaPrintingCheck != null)) {
         String name = printOptions.getPaperSizeString();
         if (name == null) {
            // A missing paper name falls back to the UNIT_UNKNOWN resource text.
            name = getResource("UNIT_UNKNOWN");
         }
         paperSizeField.setText(name);
         paperSizeLayout.show((Container) paperSizePanel, highResPaperCard);
      }
      else {
         paperSizeCombo.removeAllItems();
         // The listener is removed while the combo is rebuilt, so changes made during the rebuild
         // raise no events.
         paperSizeCombo.removeActionListener(this);
         PAN_CtlDimensions dimensions = printOptions.getPaperDimensions();
         String paperSize = printOptions.getPaperSizeString();
         String list[] = new String[1];
         int nCurrent = -1;
         int nDefault = -1;
         int current = -1;

         if (nCurrent != -1) {
            paperSizeCombo.setSelectedIndex(nCurrent);
            current = nCurrent;
         }
         else if (nDefault != -1) {
            paperSizeCombo.setSelectedIndex(nDefault);
            current = nDefault;
         }
         paperSizeCombo.addActionListener(this);
         paperSizeLayout.show((Container) paperSizePanel, javaPaperListCard);
      }
   }

   /**
    * Writes every control back into printOptions, and the visible unit into the profile. Order
    * matters here. Scaling is taken from the radios first and may be overridden to 2 by the
    * file-settings box later. The custom-offset test then reads the scaling stored earlier in the
    * same call.
    */
   void saveOptions() {
      try {
         // factor converting the visible units to inches
         double dFactor = 1D;
         int nUnits = 1;

         // Inches (index 1) and any other index keep a factor of 1 and units 1.
         if (unitsCombo.getSelectedIndex() == 0) {
            // Pixel offsets are converted to inches at 600 per inch: 1/600 is about 0.0016667, so
            // 300 pixels becomes 0.5 inch.
            dFactor = 0.001666666666666667;
            nUnits = 0;
         }
         else if (unitsCombo.getSelectedIndex() == 2) {
            // Millimetres are converted to inches at 1/25.4, about 0.03937, so 25.4 mm becomes 1.0
            // inch.
            dFactor = 0.0393700787401575;
            nUnits = 2;
         }

         getDialog().getFrame().getProfile().addInteger("PrintOptions",
             "VisibleUnits",
             nUnits);
         // Stored units are always inches (1). The chosen visible unit goes to the profile so the
         // combo can be restored on the next load.
         printOptions.setUnits(1);

         // always use inches
         printOptions.setFactor1(Util.parseDouble(factorXField.getText()));
         // Only factor Y is multiplied by dFactor. Factor X is stored exactly as typed.
         printOptions.setFactor2(dFactor *
                                 Util.parseDouble(factorYField.getText()));

         // With no scaling radio selected, the stored scaling is left as it was loaded.
         if (fitToPageRadio.isSelected()) {
            printOptions.setScaling(0);
         }
         else if (scaleRadio.isSelected()) {
            printOptions.setScaling(2);
         }
         else if (factorRadio.isSelected()) {
            printOptions.setScaling(1);
         }

         // A failed parse of the scale text is swallowed, so an unparsable entry leaves the
         // previous scale in the options.
         String str = (String) scaleCombo.getCSelectedItem();
         try {
            double d = printOptions.getScale();
            // "150%" becomes "150" before parsing. A value typed without a percent sign is parsed
            // as it stands.
            if (str.endsWith("%")) {
               // The text is cut at the first '%', so "150%" gives "150" and "1%5" gives "1".
               str = str.substring(0, str.indexOf('%'));
            }
            d = Util.parseDouble(str);
            printOptions.setScale(d);
         }
         catch (Exception e) {
         }

         // Orientation 2 covers the auto radio and also the case where no orientation radio is
         // selected.
         if (portraitRadio.isSelected()) {
            printOptions.setOrientation(0);
         }
         else if (landscapeRadio.isSelected()) {
            printOptions.setOrientation(1);
         }
         else {
            printOptions.setOrientation(2);
         }

         // Page numbers that are not integers throw here and land in the outer catch. Everything
         // after this point in the method is then left unsaved.
         printOptions.setFromPage(new Integer(fromPageField.getText()));
         printOptions.setToPage(new Integer(toPageField.getText()));
         // Pages 2 is also the result when no page radio is selected.
         if (allPagesRadio.isSelected()) {
            printOptions.setPages(0);
         }
         else if (currentPageRadio.isSelected()) {
            printOptions.setPages(1);
         }
         else {
            printOptions.setPages(2);
         }

         // Limits is tested before extents and displayed. If no area radio is selected and no area
         // is stored, only an error is shown and the area value stays unchanged.
         if (limitsRadio.isSelected()) {
            printOptions.setArea(3);
         }
         else if (extentsRadio.isSelected()) {
            printOptions.setArea(0);
         }
         else if (displayedRadio.isSelected()) {
            printOptions.setArea(1);
         }
         else if (printOptions.getSelectedArea() != null) {
            printOptions.setArea(2);
         }
         else {
            Messages.error("ERROR! No Selected area defined");
         }

         // A checked but disabled box counts as off, so files that never enabled it cannot store
         // use-file-settings.
         boolean isUseFileSettings = useFileSettingsCheck.isEnabled() &&
             useFileSettingsCheck.isSelected();
         printOptions.setUseFileSettings(isUseFileSettings);
         // Using the file's own settings forces scaling mode 2, overriding the radio choice saved
         // above.
         if (isUseFileSettings) {
            printOptions.setScaling(2);
         }

         printOptions.setForceToBlack(forceToBlackCheck.isSelected());
         // Outside Windows Java printing, or without the Java printing box, high resolution is
         // always saved as off.
         if (isWindowsJavaPrint() && (javaPrintingCheck != null)) {
            printOptions.setHighResolution(! (javaPrintingCheck.isSelected()));
         }
         else {
            printOptions.setHighResolution(false);
         }
         // These checkbox states are saved exactly as shown, whether or not each box is enabled.
         printOptions.setSendPageAsImage(sendPageAsImageCheck.isSelected());
         printOptions.setLimitedToOneTile(limitOnePageCheck.isSelected());
         printOptions.setPrintSSRowHeaders(printRowHeaderCheck.isSelected());
         printOptions.setPrintSSColHeaders(printColumnHeaderCheck.isSelected());

         // The combo index goes straight into the offset type, the reverse of what loading does.
         printOptions.setOffsetType(offsetCombo.getSelectedIndex());
         PAN_CtlPoint point = new PAN_CtlPoint();
         // A custom offset is read only for offset type 0 with a scaling mode other than
         // fit-to-page. In every other case a default point is stored.
         if ( (printOptions.getOffsetType() == 0) &&
             (printOptions.getScaling() != 0)) {

            point.setPoint(Util.parseDouble(offsetXField.getText()),
                           Util.parseDouble(offsetYField.getText()));
            // The offset typed in visible units is converted to inches with the same factor as
            // factor Y.
            point.scale(dFactor);
         }
         printOptions.setCustomOffset(point);

         printOptions.setSkipBlankPages(skipBlankPagesCheck.isSelected());
         printOptions.setPrintNotes(printNotesCheck.isSelected());
         printOptions.setPrintOneNotePerPage(printOneNotePerPageCheck.
                                             isSelected());

      }
      catch (Exception e) {
         // Any failure is reported through Messages.error with the exception. Writes to
         // printOptions made before the failure stay in place.
         Messages.error("Wrong type of information in print options.", e);
      }
   }

   /**
    * Sets the factor label to the unit name and both offset labels to a space followed by the
    * matching UNIT_ resource text. An index outside 0 to 2 blanks all three labels.
    */
   private void updateUnitLabels(int units) {
      String labelText = "";
      String unitText = "";

      switch (units) {
         case 0:
            labelText = getResource("PIXEL");
            unitText = " " + getResource("UNIT_PIXEL");
            break;

         case 1:
            labelText = getResource("INCH");
            unitText = " " + getResource("UNIT_INCH");
            break;

         case 2:
            labelText = getResource("MM");
            unitText = " " + getResource("UNIT_MM");
            break;

         default:
            labelText = "";
            unitText = "";
      }

      drawingUnitsLabel.setText(labelText);
      offsetUnitsLabelX.setText(unitText);
      offsetUnitsLabelY.setText(unitText);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      Object source = event.getSource();

      // All registered controls share this listener, and the event source alone decides the
      // branch.
      handleComponentAction(source);
   }

   /**
    * Keeps dependent controls in step with the control that fired. applyPrintOptions also calls it
    * directly to replay fit-to-page and file-settings changes. Most branches change only
    * enablement and selection. The Java printing and send-as-image branches also write into
    * printOptions at once, which relies on loadPrintOptions having run.
    */
   void handleComponentAction(Object source) {
      // Missing file info counts as type 0.
      int type = fileInfo != null ? fileInfo.getType() : 0;
      // Fit-to-page also resets the offset text to "0", so a custom offset typed earlier is
      // discarded.
      if (source == fitToPageRadio) {
         setFactorsEnabled(false);
         scaleCombo.setEnabled(false);
         limitOnePageCheck.setEnabled(false);
         limitOnePageCheck.setSelected(false);
         offsetXField.setEnabled(false);
         offsetYField.setEnabled(false);
         offsetXField.setText("0");
         offsetYField.setText("0");
      }
      else if (source == factorRadio) {
         setFactorsEnabled(true);
         scaleCombo.setEnabled(false);
         limitOnePageCheck.setEnabled(true);
         // Type 4 files and non-custom offsets keep the offset fields disabled.
         if ( (type == 4) ||
             (offsetCombo.getSelectedIndex() != 0)) {
            return;
         }
         offsetXField.setEnabled(true);
         offsetYField.setEnabled(true);
      }
      else if (source == scaleRadio) {
         setFactorsEnabled(false);
         scaleCombo.setEnabled(true);
         limitOnePageCheck.setEnabled(true);
         if ( (type == 4) ||
             (offsetCombo.getSelectedIndex() != 0)) {
            return;
         }
         offsetXField.setEnabled(true);
         offsetYField.setEnabled(true);
      }
      else if (source == scaleCombo) {
         // Normalizes a typed or picked scale: "150%" and "150" both become the formatted 150
         // followed by '%'. On a parse failure, d stays 100, so the combo shows 100%.
         String str = (String) scaleCombo.getCSelectedItem();
         double d = 100d;
         if (str.endsWith("%")) {
            str = str.substring(0, str.indexOf('%'));
         }
         try {
            d = Util.parseDouble(str);
         }
         catch (ParseException e) {
            Messages.error("Error parsing scale " + d);
         }
         scaleCombo.setSelectedItem( (getDialog().formatDouble(d) + "%"));
         // Closes the list once the normalized value is set.
         scaleCombo.hidePopup();
      }
      else if (source == unitsCombo) {
         // The newly picked index; the conversion below goes from drawingUnits to this index.
         int index = unitsCombo.getSelectedIndex();
         // Invalid factors abort the switch before drawingUnits changes. The combo then shows the
         // new unit while the labels keep the old one.
         if (!validateFactors()) {
            return;
         }
         // Factor Y is rescaled from the old units to the newly picked ones at 600 pixels per
         // inch. drawingUnits is updated only afterwards, so it still holds the old unit for this
         // call.
         factorY = Util.translateUnits(factorY, 600, drawingUnits,
                                       index);
         factorYField.setText(getDialog().formatDouble(factorY));
         // The x and y offsets are converted the same way and written back to the offset fields.
         double x = 0, y = 0;
         try {
            x = Util.translateUnits(Util.parseDouble(offsetXField.getText()),
                                    600,
                                    drawingUnits, index);
            y = Util.translateUnits(Util.parseDouble(offsetYField.getText()),
                                    600,
                                    drawingUnits, index);
            offsetXField.setText(getDialog().formatDouble(x));
            offsetYField.setText(getDialog().formatDouble(y));
         }
         catch (ParseException e) {
            Messages.error("Error parsing x = " + offsetXField.getText() +
                           " y = " + offsetYField.getText());
         }

         // Storing the index last means the next unit change converts from this unit.
         drawingUnits = index;
         updateUnitLabels(index);
         ((Component) offsetUnitsLabelX).getParent().validate();
         ((Component) offsetUnitsLabelY).getParent().validate();

      }
      else if (source == allPagesRadio) {
         // All pages and range both disable the per-page area choices and move any such selection
         // back to extents. Preview is turned off, because it is offered only for the current
         // page.
         setComponentEnabled(fromPageField, false);
         setComponentEnabled(toPageField, false);
         displayedRadio.setEnabled(false);
         selectedAreaRadio.setEnabled(false);
         limitsRadio.setEnabled(false);
         selectAreaButton.setEnabled(false);
         if (limitsRadio.isSelected() || selectedAreaRadio.isSelected() ||
             displayedRadio.isSelected()) {
            extentsRadio.setSelected(true);
         }
         setDialogPreviewEnabled(false);
      }
      else if (source == currentPageRadio) {
         // Current page re-enables the area choices that suit the file: displayed unless the file
         // is page-limited, selected-area if an area is stored, and limits if the file has
         // sourceExtents.
         setComponentEnabled(fromPageField, false);
         setComponentEnabled(toPageField, false);
         displayedRadio.setEnabled(! (isPageLimited()));
         selectedAreaRadio.setEnabled(printOptions.getSelectedArea() != null);
         if (canSelectArea() || isPageLimited()) {
         }
         else {
            selectAreaButton.setEnabled(true);
         }
         Hashtable ht = (fileInfo != null) ? fileInfo.getFilePrintSettings() :
             null;
         if ( (ht != null) && (ht.get("sourceExtents") != null)) {
            limitsRadio.setEnabled(true);
         }
         setDialogPreviewEnabled( ( (! (isInitializing())) && currentPageRadio.isSelected()));
      }
      else if (source == pageRangeRadio) {
         setComponentEnabled(fromPageField, true);
         setComponentEnabled(toPageField, true);
         displayedRadio.setEnabled(false);
         selectedAreaRadio.setEnabled(false);
         limitsRadio.setEnabled(false);
         selectAreaButton.setEnabled(false);
         if (limitsRadio.isSelected() || selectedAreaRadio.isSelected() ||
             displayedRadio.isSelected()) {
            extentsRadio.setSelected(true);
         }
         setDialogPreviewEnabled(false);
      }
      else if (source == modifyButton) {
         // The modify button does nothing when the owner is not a BCPrintOptionsDialog.
         Object dialog = getDialog();
         if (! (dialog instanceof BCPrintOptionsDialog)) {
            return;
         }
         ( (BCPrintOptionsDialog)getDialog()).modifyPrinter();
      }
      else if (source == selectAreaButton) {
         ( (BCPrintOptionsDialog)getDialog()).selectArea();
      }
      else if (source == offsetCombo) {
         // Type 4 files ignore offset changes, because their offset controls stay disabled.
         if (type == 4) {
            return;
         }
         // Index 0 is the custom offset, and its fields are usable only when scaling is not
         // fit-to-page.
         if ( (offsetCombo.getSelectedIndex() == 0) &&
             (!fitToPageRadio.isSelected())) {
            offsetXField.setEnabled(true);
            offsetYField.setEnabled(true);
         }
         else {
            offsetXField.setEnabled(false);
            offsetYField.setEnabled(false);
         }
      }
      else if ( (source == javaPrintingCheck) || (source == sendPageAsImageCheck)) {
         // bEnable is fixed at true, so the modify button and orientation radios are enabled and
         // portrait is never forced here.
         boolean bEnable = true;
         modifyButton.setEnabled( (bEnable));
         setDialogPreviewEnabled(! (isInitializing()) && currentPageRadio.isSelected());

         portraitRadio.setEnabled(bEnable);
         landscapeRadio.setEnabled(bEnable);
         autoOrientationRadio.setEnabled(bEnable);
         if (!bEnable) {
            portraitRadio.setSelected(true);
         }
         if (source == javaPrintingCheck) {
            // High resolution is written into printOptions at once, not only at save time, because
            // updatePaperSize reads it from there.
            printOptions.setHighResolution(! (javaPrintingCheck.isSelected()));
            setHighResolutionState( (! (javaPrintingCheck.isSelected())));
            // Switching the print path resets the paper to unknown dimensions (-1 by -1), so the
            // paper display is refreshed.
            printOptions.setPaper(1,
                                  new PAN_CtlDimensions( -1.0, -1.0), "");
            updatePaperSize();
         }
         else {
            printOptions.setSendPageAsImage(sendPageAsImageCheck.isSelected());
         }
      }
      else if (source == paperSizeCombo) {
         // a paper size change needs no handling here
      }
      else if (source == printNotesCheck) {
         // Keeps the one-note-per-page box usable only while notes printing is on.
         printOneNotePerPageCheck.setEnabled(printNotesCheck.isEnabled() &&
                                             printNotesCheck.isSelected());
      }
      else if (source == useFileSettingsCheck) {
         updateNativeEnablement();
      }
   }

   /**
    * While the file-settings box is enabled, checking it disables the paper, scaling, factor,
    * orientation and header controls. Unchecking re-enables all of them, whatever the scaling
    * mode. A disabled box leaves every control as it is.
    */
   private void updateNativeEnablement() {
      // the file settings option is only enabled for some file types
      if (! (useFileSettingsCheck.isEnabled())) {
         return;
      }

      boolean bUseNative = useFileSettingsCheck.isSelected();
      paperSizeCombo.setEnabled( (! (bUseNative)));
      paperSizeField.setEditable( (! (bUseNative)));
      fitToPageRadio.setEnabled( (! (bUseNative)));
      scaleRadio.setEnabled( (! (bUseNative)));
      scaleCombo.setEnabled( (! (bUseNative)));

      factorRadio.setEnabled( (! (bUseNative)));
      factorXField.setEnabled( (! (bUseNative)));
      factorYField.setEnabled( (! (bUseNative)));

      portraitRadio.setEnabled( (! (bUseNative)));
      landscapeRadio.setEnabled( (! (bUseNative)));
      autoOrientationRadio.setEnabled( (! (bUseNative)));
      printRowHeaderCheck.setEnabled( (! (bUseNative)));
      printColumnHeaderCheck.setEnabled( (! (bUseNative)));
      // optionsObservable is never assigned here, so observers are only reached if it is set
      // elsewhere.
      if (optionsObservable == null) {
         return;
      }
      optionsObservable.notifyObservers(new Boolean(bUseNative));
   }

   /**
    * Registration is silently dropped when no observable exists.
    */
   public void addOptionsObserver(Observer observer) {
      if (optionsObservable == null) {
         return;
      }
      optionsObservable.addObserver(observer);
   }

   /**
    * Parses both factor fields and reports the first problem with a focused warning. Each value
    * goes into factorX or factorY as soon as it parses, even if the range check then fails.
    * Example: X = 0 with Y = 2 fails on X, and X = 2 with Y = 100001 fails on Y.
    */
   private boolean validateFactors() {
      String msg = getResource("ENTERNUM");
      String msgRange = getResource("ENTERRANGE");
      double d1;
      double d2;
      try {
         d1 = Util.parseDouble(factorXField.getText());
      }
      catch (Exception e) {
         showWarningAndFocus(msg,
            factorXField);
         return false;
      }
      factorX = d1;
      try {
         d2 = Util.parseDouble(factorYField.getText());
      }
      catch (Exception e) {
         showWarningAndFocus(msg,
            factorYField);
         return false;
      }
      factorY = d2;
      // Both factors must lie strictly between 0 and 100001. When both are out of range the error
      // points at the X field.
      if ( (d1 <= 0) || (d1 >= 100001) || (d2 <= 0) || (d2 >= 100001)) {
         if ( (d1 <= 0) || (d1 >= 100001)) {
            showWarningAndFocus(msgRange,
                    factorXField);
         }
         else {
            showWarningAndFocus(msgRange,
                    factorYField);
         }
         return false;
      }
      return true;
   }

   /**
    * Without file info any range is accepted, even non-numeric text.
    */
   private boolean validatePageRange() {
      if (fileInfo == null) {
         return true;
      }

      // A file reporting zero or fewer pages is treated as having up to 8191 pages.
      int lastPage = (fileInfo.getPagesNumber() > 0) ? fileInfo.getPagesNumber() :
          8191;
      String msg = getResource("ENTERPOSINT");
      String msgRange = getResource("ENTERRANGEINT");
      int fromPage, toPage;
      try {
         fromPage = new Integer(fromPageField.getText()).intValue();
         toPage = new Integer(toPageField.getText()).intValue();
      }
      catch (Exception e) {
         // Non-integer text shows the ENTERPOSINT message with no field to focus.
         showWarningAndFocus(msg, null);
         return false;
      }
      // The rule is 1 <= from <= to <= lastPage.
      if ( (fromPage < 1) || (fromPage > lastPage) || (fromPage > toPage) ||
          (toPage < 1) || (toPage > lastPage)) {
         if ( (fromPage < 1) || (fromPage > lastPage) || (fromPage > toPage)) {
            // The reported upper limit is the smaller of lastPage and toPage. When "to" is below
            // "from", lastPage is used instead.
            int maxPages = Math.min(lastPage, toPage);
            // Examples with 10 pages: from 5 to 3 reports 1 to 10 and focuses "to"; from 0 to 3
            // reports 1 to 3 and focuses "from"; from 12 to 20 reports 1 to 10 and focuses "from".
            if (toPage < fromPage) {
               maxPages = lastPage;
            }
            CTextField field = fromPageField;

            // try to determine if the wrong field is "from" or "to"
            // by examining the ranges for validity
            if ( (fromPage > 0) && (fromPage <= lastPage) && (toPage < fromPage)) {
               field = toPageField;
            }
            Object args[] = {"1", Integer.toString(maxPages)};
            MessageFormat fmt = new MessageFormat(msgRange);
            showWarningAndFocus(fmt.format(args),
                    field);
         }
         else if ( (toPage < 1) || (toPage > lastPage)) {
            // Here "from" is valid, so the allowed range for "to" starts at fromPage.
            Object args[] = {Integer.toString(fromPage), Integer.toString(lastPage)};
            // Example with 10 pages: from 3 to 15 reports a range of 3 to 10 on the "to" field.
            MessageFormat fmt = new MessageFormat(msgRange);
            showWarningAndFocus(fmt.format(args),
                    toPageField);
         }
         return false;
      }
      return true;
   }

   /**
    * Windows Java printing is unavailable in selection mode.
    */
   private boolean isWindowsJavaPrint() {
      return (JavaVendor.isWindows() && !isSelectionMode());
   }

   /**
    * Needs Windows Java printing and the profile flag UIEnablePrintTypeSelection, which defaults
    * to false. createCopiesPanel calls it during construction, while selectionMode is still false.
    */
   private boolean isPrintTypeSelectionEnabled() {
      if (!isWindowsJavaPrint()) {
         return false;
      }
      boolean rc = getDialog().getFrame().getProfile().getBoolean("PrintOptions",
          "UIEnablePrintTypeSelection",
          false);
      return (rc);
   }

   /**
    * Takes an area chosen through the dialog. A non-null area becomes area 2 and selects the
    * hidden selected-area radio, so a later save keeps area 2.
    */
   protected void setSelectedArea(PAN_CtlRange area) {
      printOptions.setSelectedArea(area);
      if (area != null) {
         printOptions.setArea(2);
         selectedAreaRadio.setEnabled(true);
         selectedAreaRadio.setSelected(true);
      }
      else {
         // Clearing the area changes nothing unless the selected-area radio was the active one.
         if (!selectedAreaRadio.isSelected()) {
            return;
         }
         printOptions.setArea(0);
         extentsRadio.setSelected(true);
         selectedAreaRadio.setEnabled(false);
      }
   }

   /**
    * Toggles both factor fields together with their two labels.
    */
   private void setFactorsEnabled(boolean b) {
      setComponentEnabled(factorXField, b);
      setComponentEnabled(factorYField, b);
      drawingUnitsLabel.setEnabled(b);
      inchLabel.setEnabled(b);
   }

   /**
    * While true, loadPrintOptions applies its defaults block, commitOptions skips
    * applyPrintOptions, and preview enabling is suppressed.
    */
   public void setInitializing(boolean b) {
      initializing = b;
   }

   public boolean isInitializing() {
      return (initializing);
   }

   /**
    * Only a BCPrintOptionsDialog owner has a preview to toggle; other owners ignore the call.
    */
   public void setDialogPreviewEnabled(boolean b) {
      if (! (getDialog() instanceof BCPrintOptionsDialog)) {
         return;
      }
      ( (BCPrintOptionsDialog)getDialog()).setPreviewEnabled(b);

   }

   /**
    * The parameter shadows the field; commitOptions passes the field itself. When the owning
    * dialog's scaling check fails, the fallback edits that object and the controls.
    */
   public void applyPrintOptions(PrintOptions printOptions) {
      if (! (getDialog() instanceof BCPrintOptionsDialog)) {
         return;
      }
      boolean isOK = ( (BCPrintOptionsDialog)getDialog()).validateScaling(printOptions);

      // If the preview rejects the options, the panel falls back to fit-to-page and clears file
      // settings. It replays both actions so the dependent controls update as though the user had
      // clicked them.
      if (!isOK) {
         printOptions.setScaling(0);
         fitToPageRadio.setSelected(true);
         handleComponentAction(fitToPageRadio);
         printOptions.setUseFileSettings(false);
         useFileSettingsCheck.setSelected(false);
         handleComponentAction(useFileSettingsCheck);
      }
   }

   /**
    * Takes effect on the next load and on later isWindowsJavaPrint checks. Whether the Java
    * printing box exists was already settled during construction.
    */
   public void setSelectionMode(boolean b) {
      selectionMode = b;
   }

   public boolean isSelectionMode() {
      return (selectionMode);
   }

   //--- Get localized resource string

   private static String lookupResource(String key) {
      if (printResources != null) {
         try {
            // Keys are mapped to the bundle's naming by turning spaces into '-' and '#' into 'n'.
            // A missing key returns the key itself.
            String name = key.replace(' ', '-');
            name = name.replace('#', 'n');
            return (printResources.getString(name));
         }
         catch (Exception e) {
            return key;
         }
      }
      return key;
   }

}
