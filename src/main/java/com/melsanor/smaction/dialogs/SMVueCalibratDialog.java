/*
 * Lets the user calibrate a measured value, either by typing the value it should read
 * (calibrate-to mode) or by typing a scale factor directly. The caller passes the measured value
 * and its unit in through set, which fills a read-only result field and the calibrate-to field.
 * Both are unit-aware fields registered with the unit broadcaster, so picking a unit in the combo
 * reformats them. Switching radio buttons or confirming runs updateCalibration, which derives
 * whichever of factor and target value was not typed and stores the factor through applyScale.
 * applyAndClose then flags a change, saves configuration and closes. Profiles carry the mode and
 * the factor through applyProfile.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.ParseException;

import javax.swing.WindowConstants;

public final class SMVueCalibratDialog extends SMVueUnitDialog {
   /**
    * Column width shared by the result, calibrate-to and factor text fields.
    */
   private static final int TEXT_COLUMNS = 10;

   // GUI components
   private CLabel messageLabel;
   private CComboBox primaryUnitCombo;
   private CComboBox secondaryUnitCombo;
   private CButton okButton, cancelButton, helpButton;
   private CRadioButton calibrateRadio;
   private CRadioButton setFactorRadio;
   private ComboBoxUnit unitSelector;
   private CComboBox unitCombo;
   private TextFieldUnit resultUnitField;
   private TextFieldUnit calibrateToField;
   private CTextField factorField;
   private CTextField calibrateToText;
   private CTextField resultText;
   private CButtonGroup radioGroup;

   // working data
   private double calibration = 1d;
   /**
    * True while the calibrate-to field is editable and the factor field is greyed out; false for
    * the reverse.
    */
   private boolean calibrateMode = true;
   private Color enabledBackground = Color.white;
   /**
    * Painted on the factor field when scale-factor mode makes it editable; the inactive field
    * always gets light gray.
    */
   private Color disabledBackground = Color.white;

   public SMVueCalibratDialog(final Window parent) {
      // Uses the shared default unit table.
      this(parent, UnitConstants.UNIT_TABLE);
   }

   public SMVueCalibratDialog(final Window parent, final int[][] unitTable) {
      super(parent, "CALIB", false, unitTable);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      // initComponents must run first, because setCalibrateMode touches the radio and text fields
      // it creates.
      initComponents();
      readConfiguration();
      setCalibrateMode(true);
   }

   /**
    * Both arguments are resource keys resolved through getResource, not display text; the message
    * label exists only after construction.
    */
   public void setRes(final String titleKey, final String messageKey) {
      setTitle(getResource(titleKey));
      messageLabel.setText(getResource(messageKey));
   }

   protected void initComponents() {
      this.messageLabel = buildLabel("");
      this.radioGroup = GUIFactory.createButtonGroup();
      this.unitCombo = GUIFactory.createComboBox();
      this.unitCombo.setMaximumRowCount(4);

      final int[] unitList = Units.getList(getSupportedUnits(), 1);
      // Unit slot 1 is the same slot the two TextFieldUnit fields and setCurrentUnit in set use.
      this.unitSelector = new ComboBoxUnit(unitCombo, 1, unitList, getUnitBroadCaster());
      this.calibrateRadio = GUIFactory.createRadioButton();
      this.calibrateRadio.setText(Resources.getText(getResource("CALIBRATE_TO")));
      this.setFactorRadio = GUIFactory.createRadioButton();
      this.setFactorRadio.setText(Resources.getText(getResource("SET_FACTOR")));
      this.resultText = GUIFactory.createTextField();
      this.calibrateToText = GUIFactory.createTextField();
      this.factorField = GUIFactory.createTextField();

      this.calibrateToText.setColumns(TEXT_COLUMNS);
      // Enter in this field or the factor field reaches dialogAction, where any source other than
      // the radios triggers applyAndClose.
      this.calibrateToText.addActionListener(this);
      this.radioGroup.add(this.calibrateRadio);
      this.calibrateRadio.addActionListener(this);
      this.radioGroup.add(this.setFactorRadio);
      this.setFactorRadio.addActionListener(this);
      this.factorField.setColumns(TEXT_COLUMNS);
      this.factorField.addActionListener(this);

      this.resultUnitField = new TextFieldUnit(resultText, 1, getNumIntegralDigits(), getNumFractionalDigits());
      // Registering with the broadcaster lets a unit picked in the combo reformat this field.
      getUnitBroadCaster().addListener(resultUnitField);
      resultUnitField.setSupportedUnits(getSupportedUnits());
      this.calibrateToField = new TextFieldUnit(calibrateToText, 1, getNumIntegralDigits(), getNumFractionalDigits());
      getUnitBroadCaster().addListener(calibrateToField);
      this.calibrateToField.setSupportedUnits(getSupportedUnits());
   }

   @Override
   protected void buildDialog() {
      super.buildDialog();

      resultText.setColumns(TEXT_COLUMNS);
      // Shows the measured value handed to set; the user edits only the calibrate-to or factor
      // field.
      resultText.setEditable(false);

// top panel
      CPanel panel1 = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
      // The 10-pixel bottom gap separates the result row from the mode rows.
      panel1.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 10, 0)));
      panel1.add(resultText);
      panel1.add(unitCombo);
// bottom panel
      CPanel panel2 = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
      panel2.setBorder(null);
      panel2.add(calibrateRadio);
      panel2.add(calibrateToText);
      panel2.add(setFactorRadio);
      panel2.add(factorField);

//combine together

      CPanel centerPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
      centerPanel.add(messageLabel);
      centerPanel.add(panel1);
      centerPanel.add(panel2);
      addToCenter(centerPanel);

// Add help button now
      addButton(true, "HELP");
      // The help button added above gets index 2, which buttonAction routes to help.
      buttonPanelAutoLayout();
   }

   @Override
   protected SMProfile createProfile() {
      return new CalibrationProfile(getPerformer().getFileInfo().getDescription());
   }

   @Override
   protected boolean applyProfile(final SMProfile profile, final boolean loadSave) throws NumberFormatException {
      // With loadSave true, dialog state is copied into the profile; otherwise the profile's mode
      // and factor are pushed into the dialog.
      if (profile instanceof CalibrationProfile) {
         final CalibrationProfile calibrationProfile = (CalibrationProfile)profile;
         if (loadSave) {
            calibrationProfile.setCalibrationMode(calibrateRadio.isSelected());
            try {
               calibrationProfile.setFactor(Util.parseDouble(factorField.getText()));
            } catch (final ParseException pe) {
               // A factor that fails to parse is reported, and the profile keeps its previous
               // factor; the method still returns true.
               Messages.error("Bad double format " + factorField.getText(), pe);
            }
         } else {
            setCalibrateMode(calibrationProfile.isCalibrationMode());
            applyScale(calibrationProfile.getFactor());
         }
         return true;
      }
      return false;
   }

   /**
    * Handle a button press.
    *
    * @param button the button index.
    */
   @Override
   protected void buttonAction(final int button) {
      // Index 0 is OK and 2 is help; cancel and any other index go to the superclass.
      switch (button) {
      case 0:
         applyAndClose();
         break;
      case 2:
         getFrame().help();
         break;
      default:
         super.buttonAction(button);
      }
   }

   @Override
   protected void dialogAction(final ActionEvent event) {
      final Object source = event.getSource();
      if (source == calibrateRadio || source == setFactorRadio) {
         try {
            // The value typed in the old mode is converted before switching, so the newly enabled
            // field shows a consistent number. A bad entry warns, but the mode still switches.
            updateCalibration(); // calibration may have changed
         } catch (final IllegalArgumentException iae) {
            showEntryWarning();
         }
         setCalibrateMode(source == calibrateRadio);
      } else {
         applyAndClose();
      }
   }

   /**
    * Example: value 2.0 with calibration 1.5 shows 2.0 in the result field with scale 1.5, and 3.0
    * in the calibrate-to field with scale 1. The unit is set first so both fields format in that
    * unit.
    */
   public void set(final double value, final int unitType) {
      setCurrentUnit(1, unitType); // need current unit
      final int width = getNumFractionalDigits();
      resultUnitField.setValueWithWidth(value, width);
      resultUnitField.setScale(getCalibration());

      calibrateToField.setValueWithWidth(value * getCalibration(), width);
      calibrateToField.setScale(1d);
   }

   public double getCalibration() {
      return calibration;
   }

   @Override
   protected void applyScale(final double factor) {
      // The factor is stored before formatting, so it survives a formatting failure that only gets
      // logged.
      calibration = factor;
      try {
         factorField.setText(formatDouble(factor));
      } catch (final IllegalArgumentException iae) {
         Messages.debugMsg("Failed to format calibration factor", iae);
         Double.toString(factor);
      }
   }

   /**
    * Calibrate to mode true, scaling factor mode false.
    */
   private boolean isCalibrateTo() {
      return calibrateMode;
   }

   /**
    * Switch between calibrate-to mode (true) and scale factor mode (false).
    */
   private void setCalibrateMode(final boolean value) {
      calibrateMode = value;
      // Both radios sit in one group, so selecting one deselects the other.
      calibrateRadio.setSelected(value);
      calibrateToText.setEnabled(value);
      factorField.setEnabled(!value);

      if (calibrateMode) {
         calibrateToText.setBackground(enabledBackground);
         factorField.setBackground(Color.lightGray);
      } else {
         calibrateToText.setBackground(Color.lightGray);
         factorField.setBackground(disabledBackground);
      }
   }

   /**
    * Obtain the calibration factor and validate.
    */
   private void updateCalibration() {
      // The defaults are the current factor and the current calibrate-to value, so a parse failure
      // rewrites the fields with their previous consistent numbers.
      double factor = getCalibration();
      double value = calibrateToField.getValue();
      try {
         if (isCalibrateTo()) {
            value = Util.parseDouble(calibrateToField.getTextField().getText());
            // Calibrate-to example: target 5 over result 2 gives factor 2.5.
            factor = value / resultUnitField.getValue();
         } else {
            factor = Util.parseDouble(factorField.getText());
            // Factor example: factor 3 times result 2 gives calibrate-to value 6.
            value = factor * resultUnitField.getValue();
         }
      } catch (final Exception exc) {
         // Every failure is wrapped, so callers need to catch only IllegalArgumentException.
         throw new IllegalArgumentException(exc);
      } finally {
         // Runs on success and on failure, keeping the calibrate-to field and factor field in step
         // with the stored calibration.
         calibrateToField.setValue(value);
         applyScale(factor);
      }
   }

   /**
    * Apply changes.
    */
   private void applyAndClose() {
      try {
         updateCalibration();
         // The result is true only when the factor moved more than 1e-12 from the scale set on the
         // result field in set. For example, with scale 1.0, typing the same target gives factor
         // 1.0 and a result of false.
         setResult(Math.abs(getCalibration() - resultUnitField.getScale()) > 1e-12);
         saveConfiguration();
         close();
      } catch (final Exception e) {
         // On any failure the dialog stays open with a warning, and nothing is saved.
         showEntryWarning();
      }
   }

   private void showEntryWarning() {
      showWarning(getResource("ENTERNUM"));
   }
}
