package com.melsanor.smaction.dialogs;

import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.profiles.MeasuresProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.text.ParseException;

/**
 * Modal options of the mass properties page: the mass and length units, the default density and
 * whether it is used, and where the inertia tensor is taken. The options are kept in the
 * SMMeasures section of the profile.
 */
public class SMVueMassOptionsDialog extends SMVueUnitDialog {
   /** Result bit: the mass or length unit was changed. */
   public static final byte UNITS_CHANGED = 1;

   /** Result bit: the density or inertia tensor options were changed. */
   public static final byte OPTIONS_CHANGED = 2;

   private static final int TEXT_COLUMNS = 10;

   private final boolean readOnly;

   private CComboBox massCombo, lengthCombo;
   private CTextField densityText;
   private CCheckBox densityUseCheck, tensorPositionCheck;

   private byte result = 0;
   private int shownMassUnit, shownLengthUnit;
   private MeasuresProfile shownOptions;

   public SMVueMassOptionsDialog(MassPropertiesPage parent, boolean readOnly) {
      super(parent, "MASS_OPTIONS", true, UnitConstants.UNIT_TABLE);
      this.readOnly = readOnly;
      initComponents();
      readConfiguration();
   }

   private void initComponents() {
      // Both combos are bound to the unit broadcaster, so setCurrentUnit selects their items
      // and a selection changes the current unit.
      massCombo = GUIFactory.createComboBox();
      // Unit kind 2 is the mass and 1 the length, the same indices getCurrentUnit is asked for
      // below.
      new ComboBoxUnit(massCombo, 2, Units.getList(getSupportedUnits(), 2), getUnitBroadCaster());
      lengthCombo = GUIFactory.createComboBox();
      new ComboBoxUnit(lengthCombo, 1, Units.getList(getSupportedUnits(), 1), getUnitBroadCaster());
      densityText = GUIFactory.createTextField();
      densityText.setColumns(TEXT_COLUMNS);
      densityUseCheck = buildCheckBox("DENSITY_USE");
      tensorPositionCheck = buildCheckBox("INERTIA_TENSOR_POSITION");

      // In read-only mode nothing can be edited, so OK can only report and never saves.
      massCombo.setEnabled(!readOnly);
      lengthCombo.setEnabled(!readOnly);
      densityText.setEnabled(!readOnly);
      densityUseCheck.setEnabled(!readOnly);
      tensorPositionCheck.setEnabled(!readOnly);
   }

   @Override
   protected void buildDialog() {
      super.buildDialog();
      CPanel panel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
      panel.add(buildLabel(getResource("MASS_UNIT")));
      panel.add(massCombo);
      panel.add(buildLabel(getResource("LENGTH_UNIT")));
      panel.add(lengthCombo);
      panel.add(buildLabel(getResource("DENSITY")));
      panel.add(densityText);
      panel.add(densityUseCheck);
      panel.add(tensorPositionCheck);
      addToCenter(panel);
      buttonPanelAutoLayout();
   }

   /**
    * Remembers the units and options shown, so that OK can tell what was changed.
    */
   @Override
   public void show() {
      // Cleared so bits from an earlier OK do not carry into this showing.
      result = 0;
      shownMassUnit = getCurrentUnit(2);
      shownLengthUnit = getCurrentUnit(1);
      // Built the same way as at OK, so equals compares options taken from the same widgets.
      shownOptions = (MeasuresProfile) buildProfile();
      super.show();
   }

   /**
    * Bit 1 (UNITS_CHANGED) tells the units were changed, bit 2 (OPTIONS_CHANGED) the other
    * options; 0 after cancel.
    */
   public byte getResult_byte() {
      return result;
   }

   @Override
   protected void buttonAction(int button) {
      if (button == OK_BUTTON_INDEX) {
         MeasuresProfile options;
         try {
            // A density that cannot be taken raises NumberFormatException; the return skips
            // super.buttonAction, so the OK is not passed on and result keeps its value.
            options = (MeasuresProfile) buildProfile();
         } catch (NumberFormatException e) {
            showWarning("ENTERNUM");
            return;
         }
         result = 0;
         // Units are compared with those shown at show(), so changing and changing back reports
         // nothing.
         if (getCurrentUnit(2) != shownMassUnit || getCurrentUnit(1) != shownLengthUnit)
            result |= UNITS_CHANGED;
         if (!options.equals((SMProfile) shownOptions))
            result |= OPTIONS_CHANGED;
         if (!readOnly)
            saveConfiguration();
      } else {
         // Any button but OK reports no change.
         result = 0;
      }
      super.buttonAction(button);
   }

   @Override
   protected SMProfile createProfile() {
      return new MeasuresProfile();
   }

   /**
    * Copies the density and inertia tensor options between the dialog and the profile; a density
    * that is not a positive number is refused with a NumberFormatException.
    */
   @Override
   protected boolean applyProfile(SMProfile profile, boolean write) {
      if (!(profile instanceof MeasuresProfile))
         return false;
      MeasuresProfile measures = (MeasuresProfile) profile;
      if (write) {
         double density;
         try {
            density = Util.parseDouble(densityText.getText());
         } catch (ParseException e) {
            // The parse failure is turned into NumberFormatException, the one exception
            // buttonAction catches.
            throw new NumberFormatException(densityText.getText());
         }
         // A density that setDensity refuses takes the same path as unreadable text.
         if (!measures.setDensity(density, densityUseCheck.isSelected()))
            throw new NumberFormatException(densityText.getText());
         measures.setInertiaTensorPosition(tensorPositionCheck.isSelected());
      } else {
         // The stored density carries the use flag in its sign. For example, -2.7 shows "2.7"
         // unchecked. 0 shows "0" unchecked.
         densityText.setText(formatDouble(Math.abs(measures.getDensity())));
         densityUseCheck.setSelected(measures.getDensity() > 0);
         tensorPositionCheck.setSelected(measures.isInertiaTensorPosition());
      }
      return true;
   }

   /**
    * The options hold no measured values, so a calibration factor does not apply to them.
    */
   @Override
   protected void applyScale(double factor) {
   }
}
