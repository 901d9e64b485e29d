/*
 * Shows the mass, volume, area, center of gravity, principal axes and moments, and inertia tensor
 * of the selected 3D entities. It works either as its own non-modal dialog through buildDialog or
 * as a panel that getPage returns to a host properties dialog. Each numeric result sits in a
 * read-only text field wrapped by a TextFieldUnit on the unit broadcaster, while onUnitChange
 * rewrites captions. Both computeMassProperties entry points, one reading the profile and one
 * reading an options Hashtable shaped like getOptions, configure a VueMassProperties for the
 * filtered selection. They then hand it to the six-argument overload, which fills the fields and
 * ends in applyErrors.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.smaction.profiles.MeasuresProfile;
import com.melsanor.smaction.profiles.SMProfileUnits;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.WindowConstants;

/**
 * As a UnitChangeListener the page only rewrites captions; hasType limits the notifications it
 * accepts to unit types 1 and 2.
 */
public class MassPropertiesPage extends SMVueUnitDialog implements UnitChangeListener {
  // Hashtable Keys
  public static final Integer KEY_FRACTION_DIGITS = new Integer(1),
      KEY_MODEL_UNIT = new Integer(2),
      KEY_MASS_UNIT = new Integer(3),
      KEY_LENGTH_UNIT = new Integer(4),
      KEY_INERTIA_TENSOR_POSITION = new Integer(5),
      KEY_DENSITY = new Integer(6),
      KEY_PROFILE_MASS_UNIT = new Integer(7),
      KEY_PROFILE_VOLUME_UNIT = new Integer(8),
      KEY_DENSITY_USE = new Integer(9); // use global or instance density
  /**
   * Used only as a text column count, not as a number of decimals: most result fields get 10
   * columns, center coordinates 13 and principal axis points 25.
   */
  private static final int DEFAULT_PRECISION = 10;
  // -------------------------------
  // Private data members
  // -------------------------------
  private boolean readOnly = false;
  /**
   * Host dialog; showMassOptions calls notifyPageChanged on it after units or other mass options
   * change.
   */
  private SMVueEntityPropsDialog entityPropsDialog;
  /**
   * Non-null only while showMassOptions runs, so close can dismiss an open options dialog; reset
   * to null once the results are read.
   */
  private SMVueMassOptionsDialog massOptionsDialog = null;
  /**
   * When null, getSelectedEntities returns the raw selection; otherwise the selection is flattened
   * to type 4 entities the filter accepts.
   */
  private EntityFilter entityFilter = null;
  /**
   * Normal text color, taken from areaText at the end of buildComponents, with black kept if that
   * returns null; setFieldValid restores it on fields without an error.
   */
  private Color foregroundColor = Color.black;
  /**
   * Error bits of the last computation (1 mass, 2 volume, 4 area, 8 center of gravity, 0x10
   * tensor, 0x20 axis moments), written by applyErrors, zeroed by clear and read by
   * showErrorDialog.
   */
  private int errorFlags = 0;
  // - Panels
  private CPanel centerGravityPanel, momentsPanel, tensorPanel, massFieldsPanel,
      buttonPanel, pagePanel;
  // - Labels
  private CLabel massLabel, volumeLabel, areaLabel;
  // - Fields

  private ComboBoxUnit unitHolder;
  private TextFieldUnit massField, volumeField, areaField,
      centerXField, centerYField, centerZField,
      axisMoment1Field, axisMoment2Field, axisMoment3Field,
      tensorXXField, tensorYYField, tensorZZField, tensorXYField,
      tensorXZField, tensorYZField,
      spareField1, spareField2, spareField3;
  // - Buttons
  private CButton recalculateButton, optionsButton, saveButton,
      errorReportButton, spareButton, helpButton;
  // - Text Field
  private CTextField massText, volumeText, areaText, centerXText,
      centerYText, centerZText, principalP1Text, principalP2Text,
      principalP3Text, principalI1Text, principalI2Text, principalI3Text,
      tensorIxxText, tensorIyyText, tensorIzzText, tensorIxyText, tensorIxzText,
      tensorIyzText;
  // - Label
  private CLabel centerXLabel, centerYLabel, centerZLabel, principalP1Label,
      principalP2Label, principalP3Label, principalI1Label, principalI2Label,
      principalI3Label, tensorIxxLabel, tensorIxyLabel, tensorIxzLabel,
      tensorIyyLabel, tensorIzzLabel, tensorIyzLabel;
  /**
   * True once a computation has filled the page, whether it succeeded or hit the failure path;
   * clear sets it back to false.
   */
  private boolean displaying = false;

  // -------------------------------
  // Constructor
  // -------------------------------

  /**
   * Public constructor
   * @param entityPropsDialog container for mass properties page
   */
  public MassPropertiesPage(SMVueEntityPropsDialog entityPropsDialog) {
    // SMVueUnitDialog receives the title resource key and unit table; the unit broadcaster used by
    // buildComponents comes from the base class, so it must exist before that call.
    super(entityPropsDialog, "MEASURE_MASSPROPS", null, null, true,
        UnitConstants.UNIT_TABLE);
    // Closing disposes the window instead of hiding it.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.entityPropsDialog = entityPropsDialog;
    // Fields are built and registered on the broadcaster first; the page itself registers
    // afterwards, so its caption update follows theirs on each unit change.
    buildComponents();
    // Register ourselves for unit change notifications
    getUnitBroadCaster().addListener(this);
    // Non-modal, so other windows keep receiving input while the page is open.
    setModal(false);
  }

  /**
   * Override center to make sure no action is done in this method
   */
  public void center() {
  }

  // -------------------------------
  // Public Instance Methods
  // -------------------------------

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    // Only switching to read-only touches the save button; passing false leaves its enabled state
    // as it was. The flag is also handed to the options dialog and stops showMassOptions from
    // recomputing.
    if (this.readOnly) {
      saveButton.setEnabled(false);
    }
  }

  /**
   * Builds the interface components for this page
   */
  protected void buildComponents() {
    // - Create and get components references
    massLabel = buildLabel("MASS");
    volumeLabel = buildLabel("VOLUME");
    areaLabel = buildLabel("AREA");

    massText = GUIFactory.createTextField();
    // The integer given to each TextFieldUnit is the same unit type onUnitChange uses for that
    // value's caption: 2 mass, 4 volume, 3 area, 1 center coordinates, 6 moments and tensor. Mass
    // is the only field built without the model unit argument.
    massField = new TextFieldUnit(massText,
        2,
        getNumIntegralDigits(),
        getNumFractionalDigits());
    // Every TextFieldUnit is both added to the broadcaster and given the supported units, and the
    // same two steps repeat for each field below.
    getUnitBroadCaster().addListener(massField);
    massField.setSupportedUnits(getSupportedUnits());

    volumeText = GUIFactory.createTextField();
    volumeField = new TextFieldUnit(volumeText, 4,
        getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(volumeField);
    volumeField.setSupportedUnits(getSupportedUnits());

    areaText = GUIFactory.createTextField();
    areaField = new TextFieldUnit(areaText, 3,
        getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(areaField);
    areaField.setSupportedUnits(getSupportedUnits());

    centerXLabel = buildLabel("XX");
    centerXText = GUIFactory.createTextField();
    centerXField = new TextFieldUnit(centerXText, 1,
        getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(centerXField);
    centerXField.setSupportedUnits(getSupportedUnits());

    centerYLabel = buildLabel("YY");
    centerYText = GUIFactory.createTextField();
    centerYField = new TextFieldUnit(centerYText, 1,
        getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(centerYField);
    centerYField.setSupportedUnits(getSupportedUnits());

    centerZLabel = buildLabel("ZZ");
    centerZText = GUIFactory.createTextField();
    centerZField = new TextFieldUnit(centerZText, 1,
        getNumIntegralDigits(), getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(centerZField);
    centerZField.setSupportedUnits(getSupportedUnits());

    // P1 to P3 show principal axis points as plain text through formatPoint, so they have no
    // TextFieldUnit and do not follow unit changes or scaling.
    principalP1Label = buildLabel("P1");
    principalP1Text = GUIFactory.createTextField();
    principalP2Label = buildLabel("P2");
    principalP2Text = GUIFactory.createTextField();
    principalP3Label = buildLabel("P3");
    principalP3Text = GUIFactory.createTextField();

    principalI1Label = buildLabel("I1");
    principalI1Text = GUIFactory.createTextField();
    axisMoment1Field = new TextFieldUnit(principalI1Text,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(axisMoment1Field);
    axisMoment1Field.setSupportedUnits(getSupportedUnits());
    principalI2Label = buildLabel("I2");
    principalI2Text = GUIFactory.createTextField();
    axisMoment2Field = new TextFieldUnit(principalI2Text,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(axisMoment2Field);
    axisMoment2Field.setSupportedUnits(getSupportedUnits());
    principalI3Label = buildLabel("I3");
    principalI3Text = GUIFactory.createTextField();
    axisMoment3Field = new TextFieldUnit(principalI3Text,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(axisMoment3Field);
    axisMoment3Field.setSupportedUnits(getSupportedUnits());

    tensorIxxLabel = buildLabel("IXX");
    tensorIxxText = GUIFactory.createTextField();
    tensorXXField = new TextFieldUnit(tensorIxxText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorXXField);
    tensorXXField.setSupportedUnits(getSupportedUnits());
    tensorIyyLabel = buildLabel("IYY");
    tensorIyyText = GUIFactory.createTextField();
    tensorYYField = new TextFieldUnit(tensorIyyText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorYYField);
    tensorYYField.setSupportedUnits(getSupportedUnits());
    tensorIzzLabel = buildLabel("IZZ");
    tensorIzzText = GUIFactory.createTextField();
    tensorZZField = new TextFieldUnit(tensorIzzText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorZZField);
    tensorZZField.setSupportedUnits(getSupportedUnits());
    tensorIxyLabel = buildLabel("IXY");
    tensorIxyText = GUIFactory.createTextField();
    tensorXYField = new TextFieldUnit(tensorIxyText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorXYField);
    tensorXYField.setSupportedUnits(getSupportedUnits());
    tensorIxzLabel = buildLabel("IXZ");
    tensorIxzText = GUIFactory.createTextField();
    tensorXZField = new TextFieldUnit(tensorIxzText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorXZField);
    tensorXZField.setSupportedUnits(getSupportedUnits());
    tensorIyzLabel = buildLabel("IYZ");
    tensorIyzText = GUIFactory.createTextField();
    tensorYZField = new TextFieldUnit(tensorIyzText,
        6, getNumIntegralDigits(),
        getNumFractionalDigits(), getModelUnit());
    getUnitBroadCaster().addListener(tensorYZField);
    tensorYZField.setSupportedUnits(getSupportedUnits());

    // Listeners are attached later in layoutPanels; the error report button stays disabled until
    // applyErrors sees a nonzero error word.
    recalculateButton = buildButton("RECALCULATE");
    optionsButton = buildButton("MASSPROPS_OPTIONS");
    saveButton = buildButton("SAVE_AS");
    errorReportButton = buildButton("ERROR_REPORT_");
    errorReportButton.setEnabled(false);
    helpButton = buildButton("HELP");
    // - Panels
    massFieldsPanel = GUIFactory.createPanel(
        new StackLayout(1, 5, 0, 0));
    centerGravityPanel =
        GUIFactory.createPanel(new StackLayout(2,
            12,
            10, 10));
    buttonPanel = GUIFactory.createPanel(
        new StackLayout(1, 5, 5, 5));
    momentsPanel =
        GUIFactory.createPanel(new StackLayout(4,
            3, 5, 5));
    tensorPanel =
        GUIFactory.createPanel(new StackLayout(6,
            3, 5, 5));

    centerGravityPanel.setBorder(GUIFactory.createTitledBorder(
        getResource("CENTER_GRAVITY")));
    momentsPanel.setBorder(GUIFactory.createTitledBorder(
        getResource("AXIS_MOMENTS_INERTIA")));
    tensorPanel.setBorder(GUIFactory.createTitledBorder(
        getResource("INERTIA_TENSOR")));
    pagePanel = GUIFactory.createPanel(
        new StackLayout(3, 3, 5, 5));
    // The color is read only after the fields exist.
    Color c = areaText.getForeground();
    if (c != null) {
      foregroundColor = c;
    }
  }

  /**
   * Overriden to position layout managers for dialog
   */
  protected void buildDialog() {
    // The base dialog is set up first; layoutPanels then fills the panels that are stacked into
    // the dialog's center.
    super.buildDialog();
    layoutPanels();

    CPanel cPanel = GUIFactory.createPanel(new StackLayout(1));
    cPanel.add((Component) pagePanel);
    cPanel.add((Component) momentsPanel);
    cPanel.add((Component) tensorPanel);
    addToCenter(cPanel);
  }

  /**
   * Embedding alternative to buildDialog: the same three stacked panels without borders, anchored
   * top-left in a GridBagLayout with 10 pixel insets and weights of 1.0, so extra space goes to
   * the right and below.
   */
  public CPanel getPage() {
    layoutPanels();
    CPanel cPanel = GUIFactory.createPanel(new StackLayout(1));
    cPanel.setBorder(null);
    cPanel.add((Component) pagePanel);
    cPanel.add((Component) momentsPanel);
    cPanel.add((Component) tensorPanel);
    CPanel panel = GUIFactory.createPanel();
    panel.setBorder(null);
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    panel.add((Component) cPanel, gridBagConstraints);
    return panel;
  }

  /**
   * layout panels
   */
  private void layoutPanels() {
    // Layout mass fields panel
    populateMassPanel(massFieldsPanel);
    // Layout center of gravity panel
    populateCenterPanel(centerGravityPanel);
    // Attach listeners to the buttons
    recalculateButton.addActionListener(this);
    // Run once per instance: every call attaches all five listeners again and re-adds the
    // components, and both buildDialog and getPage call it.
    optionsButton.addActionListener(this);
    saveButton.addActionListener(this);
    errorReportButton.addActionListener(this);
    helpButton.addActionListener(this);
    // Button panel
    buttonPanel.add((Component) optionsButton);
    buttonPanel.add((Component) saveButton);
    buttonPanel.add((Component) errorReportButton);

    // pagePanel holds mass fields, center of gravity and buttons; moments and tensor panels are
    // stacked under it by buildDialog or getPage.
    buttonPanel.setBorder(null);
    pagePanel.setBorder(null);

    // - Add panels
    pagePanel.add((Component) massFieldsPanel);
    pagePanel.add((Component) centerGravityPanel);
    pagePanel.add((Component) buttonPanel);
    populateMomentPanel(momentsPanel);
    populateTensorPanel(tensorPanel);
  }

  /**
   * Layout mass panel components
   * @param panel panel to populate
   */
  protected void populateMassPanel(CPanel panel) {
    // All result fields are non-editable; values arrive only through computeMassProperties.
    panel.setBorder(null);
    massText.setColumns(DEFAULT_PRECISION);
    volumeText.setColumns(DEFAULT_PRECISION);
    areaText.setColumns(DEFAULT_PRECISION);
    massText.setEditable(false);
    volumeText.setEditable(false);
    areaText.setEditable(false);
    panel.add((Component) massLabel);
    panel.add((Component) massText);
    panel.add((Component) volumeLabel);
    panel.add((Component) volumeText);
    panel.add((Component) areaLabel);
    panel.add((Component) areaText);
  }

  /**
   * Layout components for the center gravity. Constraints must be set for
   * layout manager
   *
   * @param panel panel to populate
   */
  protected void populateCenterPanel(CPanel panel) {
    // Center coordinates get 3 extra columns, 13 in all.
    centerXText.setColumns(DEFAULT_PRECISION + 3);
    centerYText.setColumns(DEFAULT_PRECISION + 3);
    centerZText.setColumns(DEFAULT_PRECISION + 3);
    centerXText.setEditable(false);
    centerYText.setEditable(false);
    centerZText.setEditable(false);
    panel.add((Component) centerXLabel);
    panel.add((Component) centerXText);
    panel.add((Component) centerYLabel);
    panel.add((Component) centerYText);
    panel.add((Component) centerZLabel);
    panel.add((Component) centerZText);
  }

  /**
   * layout components for the moment panel. Constraints must be set for layout
   * manager
   *
   * @param panel panel to layout
   */
  protected void populateMomentPanel(CPanel panel) {
    // Axis points hold three formatted coordinates, so they get 25 columns versus 10 for the
    // moment values.
    principalP1Text.setColumns(DEFAULT_PRECISION + 15);
    principalP2Text.setColumns(DEFAULT_PRECISION + 15);
    principalP3Text.setColumns(DEFAULT_PRECISION + 15);
    principalI1Text.setColumns(DEFAULT_PRECISION);
    principalI2Text.setColumns(DEFAULT_PRECISION);
    principalI3Text.setColumns(DEFAULT_PRECISION);

    // Each row pairs one principal axis point with its moment, for axes 1, 2 and 3.
    panel.add((Component) principalP1Label);
    panel.add((Component) principalP1Text);
    panel.add((Component) principalI1Label);
    panel.add((Component) principalI1Text);

    panel.add((Component) principalP2Label);
    panel.add((Component) principalP2Text);
    panel.add((Component) principalI2Label);
    panel.add((Component) principalI2Text);

    panel.add((Component) principalP3Label);
    panel.add((Component) principalP3Text);
    panel.add((Component) principalI3Label);
    panel.add((Component) principalI3Text);

    principalP1Text.setEditable(false);
    principalP2Text.setEditable(false);
    principalP3Text.setEditable(false);
    principalI1Text.setEditable(false);
    principalI2Text.setEditable(false);
    principalI3Text.setEditable(false);
  }

  /**
   * populate tensor panel
   *
   * @param panel panel to populate
   */
  protected void populateTensorPanel(CPanel panel) {
    tensorIxxText.setColumns(DEFAULT_PRECISION);
    tensorIyyText.setColumns(DEFAULT_PRECISION);
    tensorIzzText.setColumns(DEFAULT_PRECISION);
    tensorIxyText.setColumns(DEFAULT_PRECISION);
    tensorIxzText.setColumns(DEFAULT_PRECISION);
    tensorIyzText.setColumns(DEFAULT_PRECISION);

    // Diagonal terms come first, then the products of inertia XY, XZ and YZ.
    panel.add((Component) tensorIxxLabel);
    panel.add((Component) tensorIxxText);
    panel.add((Component) tensorIyyLabel);
    panel.add((Component) tensorIyyText);
    panel.add((Component) tensorIzzLabel);
    panel.add((Component) tensorIzzText);

    panel.add((Component) tensorIxyLabel);
    panel.add((Component) tensorIxyText);
    panel.add((Component) tensorIxzLabel);
    panel.add((Component) tensorIxzText);
    panel.add((Component) tensorIyzLabel);
    panel.add((Component) tensorIyzText);

    tensorIxxText.setEditable(false);
    tensorIyyText.setEditable(false);
    tensorIzzText.setEditable(false);
    tensorIxyText.setEditable(false);
    tensorIxzText.setEditable(false);
    tensorIyzText.setEditable(false);
  }

  /**
   * All button actions are processed in super class
   *
   * @param actionId id of action to handle
   */
  protected void buttonAction(int actionId) {
    // Every action id goes to the base class; clicks on the page's own buttons are routed in
    // dialogAction.
    switch (actionId) {
    default:
      super.buttonAction(actionId);
      break;
    }
  }

  /**
   * Handles the page's button actions.
   *
   * @param ev event that generated call to this method
   */
  protected void dialogAction(ActionEvent ev) {
    // Routing is by event source; helpButton is registered as a listener but has no branch here.
    Object o = ev.getSource();
    if (o == recalculateButton) {
      computeMassProperties();
    } else if (o == optionsButton) {
      showMassOptions();
    } else if (o == saveButton) {
      saveToFile();
    } else if (o == errorReportButton) {
      showErrorDialog();
    }
  }

  /**
   * close this dialog and other dialogs shown from here
   */
  public void close() {
    // The options dialog is closed before the page so it does not stay open on its own.
    if (massOptionsDialog != null) {
      if (massOptionsDialog.isShowing()) {
        // Close options dialog if we have it up and kicking
        massOptionsDialog.close();
      }
    }
    super.close();
  }

  // ----------------------------------------------------------------------------
  // Event handlers
  // ----------------------------------------------------------------------------

  /**
   * Sets labels for input fields
   */
  public void onUnitChange(UnitChangeEvent e) {
    // Update input field labels (1 = length, 2 = mass, 3 = area, 4 = volume,
    // 6 = axis moment)
    massLabel.setText(getResource("MASS") + getUnitString(2));
    volumeLabel.setText(getResource("VOLUME") + getUnitString(4));
    areaLabel.setText(getResource("AREA") + getUnitString(3));

    // A fresh titled border is created for each panel with the unit suffix appended, e.g. a unit
    // name "mm" gives the center of gravity title plus " (mm)". Moments and tensor both use type
    // 6.
    String title = getResource("CENTER_GRAVITY") +
        getUnitString(1);
    CTitledBorder border = GUIFactory.createTitledBorder(title);
    centerGravityPanel.setBorder(border);

    String title2 = getResource("AXIS_MOMENTS_INERTIA") +
        getUnitString(6);
    border = GUIFactory.createTitledBorder(title2);
    momentsPanel.setBorder(border);

    String title3 = getResource("INERTIA_TENSOR") +
        getUnitString(6);
    border = GUIFactory.createTitledBorder(title3);
    tensorPanel.setBorder(border);

    // Repaint with new title
    repaint();
  }

  /**
   * @param type unit type to check
   * @return True if this dialog can handle given unit type change,
   * else false
   */
  public boolean hasType(int type) {
    // We're only interested in length/mass unit changes
    return (type == 1 || type == 2);
  }

  /**
   * Hands the current mass (2) and length (1) units to a new options dialog, shows it and inspects
   * getResult_byte after show returns. Bit 1 copies the units back and notifies the host; any
   * nonzero result recomputes unless the page is read-only.
   */
  private void showMassOptions() {
    massOptionsDialog = new SMVueMassOptionsDialog(this, readOnly);
    massOptionsDialog.setCurrentUnit(2, getCurrentUnit(2));
    massOptionsDialog.setCurrentUnit(1,
        getCurrentUnit(1));
    // Show the options
    massOptionsDialog.show();
    // Bit 1 of the result marks a unit change made in the options dialog.
    if ((massOptionsDialog.getResult_byte() & 1)
        != 0) {
      // If user modified the units, set current units.
      setCurrentUnit(2, massOptionsDialog.getCurrentUnit(2));
      setCurrentUnit(1,
          massOptionsDialog.getCurrentUnit(1));
      setCurrentUnit(2, massOptionsDialog.getCurrentUnit(2));
      setCurrentUnit(1,
          massOptionsDialog.getCurrentUnit(1));
      entityPropsDialog.notifyPageChanged();
    }
    // Other mass options have changed
    if (massOptionsDialog.getResult_byte() != 0 && !readOnly) {
      // update rereads configuration and recomputes with profile values; it is skipped in
      // read-only mode, so the host is not notified of a change then.
      update();
      entityPropsDialog.notifyPageChanged();
    }
    // Release the mass props dialog
    massOptionsDialog = null;
  }

  /**
   * Snapshot keyed by the KEY_ constants, in the shape computeMassProperties(Hashtable) expects.
   * It holds the current mass and length units, fraction digits, model unit, profile units 5 and 4
   * under the profile mass and volume keys, and the SMMeasures values. Those default to density
   * 1.0, DensityUse true and InertiaTensorPosition false. Values are boxed Integer, Double or
   * Boolean to match the casts on the reading side.
   */
  public Hashtable getOptions() {
    Hashtable options = new Hashtable();
    options.put(KEY_MASS_UNIT, new Integer(getCurrentUnit(2)));
    options.put(KEY_LENGTH_UNIT, new Integer(getCurrentUnit(1)));
    int fractionDigits = getNumFractionalDigits();
    options.put(KEY_FRACTION_DIGITS, new Integer(fractionDigits));
    int modelUnit = getModelUnit();
    options.put(KEY_MODEL_UNIT, new Integer(modelUnit));
    int profileUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
        5);
    options.put(KEY_PROFILE_MASS_UNIT, new Integer(profileUnit));
    profileUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
        4);
    options.put(KEY_PROFILE_VOLUME_UNIT, new Integer(profileUnit));
    double density = getFrame().getProfile().getDouble("SMMeasures",
        "DefaultDensity", 1.0);
    options.put(KEY_DENSITY, new Double(density));
    boolean densityUse = getFrame().getProfile().getBoolean(
        "SMMeasures",
        "DensityUse", true);
    options.put(KEY_DENSITY_USE, new Boolean(densityUse));

    boolean inertiaTensorPosition = getFrame().getProfile().getBoolean(
        "SMMeasures",
        "InertiaTensorPosition",
        false);
    options.put(KEY_INERTIA_TENSOR_POSITION,
        new Boolean(inertiaTensorPosition));
    return options;
  }

  // -------------------------------
  // Public Instance Methods
  // -------------------------------

  /**
   * Method used to compute mass properties using given mass properties
   * object. This is called by computeMassProperties helpers
   *
   * @param vmp mass properties object
   * @param massUnit mass units
   * @param lengthUnit length units
   * @param inertiaUnit axis moment unit
   * @param precision precision
   * @param inertiaTensorPosition inertia tensor position flag
   */
  public void computeMassProperties(VueMassProperties vmp,
      int massUnit,
      int lengthUnit,
      int[] inertiaUnit,
      int precision,
      boolean inertiaTensorPosition) {
    // Mass

    double mass = vmp.getMass();
    // A non-positive mass, volume or area leaves that field cleared and disabled instead of
    // printing it; the center, tensor and moments do the same when their result is null.
    if (mass <= 0.0) {
      massField.setEnabled(false);
    } else {
      // Compute to current mass unit
      massField.setValueInUnitWithWidth(mass, massUnit, precision);
    }
    double volume = vmp.getVolume();
    if (volume <= 0.0) {
      volumeField.setEnabled(false);
    } else {
      // Volume and area are both given the length unit, not a separate volume or area unit.
      volumeField.setValueInUnitWithWidth(volume, lengthUnit, precision);
    }
    double area = vmp.getArea();
    if (area <= 0.0) {
      areaField.setEnabled(false);
    } else {
      areaField.setValueInUnitWithWidth(area, lengthUnit, precision);
    }
    // getCenterOfGravity is called with null and its returned point is used.
    PAN_CtlPoint centerGravity = vmp.getCenterOfGravity(null);
    if (centerGravity != null) {
      centerXField.setValueInUnitWithWidth(centerGravity.x, lengthUnit,
          precision);
      centerYField.setValueInUnitWithWidth(centerGravity.y, lengthUnit,
          precision);
      centerZField.setValueInUnitWithWidth(centerGravity.z, lengthUnit,
          precision);
    } else {
      centerXField.setEnabled(false);
      centerYField.setEnabled(false);
      centerZField.setEnabled(false);
    }
    // The inertiaTensorPosition flag is passed straight to getInertiaTensor; only the upper
    // triangle [0][1], [0][2], [1][2] is read for the products. Inertia units are the pair {mass
    // unit, length unit}.
    double[][] tensor = vmp.getInertiaTensor(inertiaTensorPosition);
    if (tensor != null) {
      tensorXXField.setValueInUnitsWithWidth(tensor[0][0], inertiaUnit,
          precision);
      tensorYYField.setValueInUnitsWithWidth(tensor[1][1], inertiaUnit,
          precision);
      tensorZZField.setValueInUnitsWithWidth(tensor[2][2], inertiaUnit,
          precision);
      tensorXYField.setValueInUnitsWithWidth(tensor[0][1], inertiaUnit,
          precision);
      tensorXZField.setValueInUnitsWithWidth(tensor[0][2], inertiaUnit,
          precision);
      tensorYZField.setValueInUnitsWithWidth(tensor[1][2], inertiaUnit,
          precision);
    } else {
      tensorXXField.setEnabled(false);
      tensorYYField.setEnabled(false);
      tensorZZField.setEnabled(false);
      tensorXYField.setEnabled(false);
      tensorXZField.setEnabled(false);
      tensorYZField.setEnabled(false);
    }

    // minBox is an output array for getMomentOfInertia, read as one axis point per moment; an
    // entry left null shows as an empty field because formatPoint returns null.
    PAN_CtlPoint[] minBox = new PAN_CtlPoint[3];
    double[] moments = vmp.getMomentOfInertia(minBox);
    if (moments != null) {
      axisMoment1Field.setValueInUnitsWithWidth(moments[0], inertiaUnit,
          precision);
      axisMoment2Field.setValueInUnitsWithWidth(moments[1], inertiaUnit,
          precision);
      axisMoment3Field.setValueInUnitsWithWidth(moments[2], inertiaUnit,
          precision);
      principalP1Text.setText(formatPoint(minBox[0], precision));
      principalP2Text.setText(formatPoint(minBox[1], precision));
      principalP3Text.setText(formatPoint(minBox[2], precision));
    } else {
      axisMoment1Field.setEnabled(false);
      axisMoment2Field.setEnabled(false);
      axisMoment3Field.setEnabled(false);
      // Falls back to "N/A" when the resource key yields null.
      String na = getResource("NOT_APPLICABLE");
      if (na == null) {
        na = "N/A";
      }
      principalP1Text.setText(na);
      principalP2Text.setText(na);
      principalP3Text.setText(na);
    }

    // Error Handling
    //
    int errors = vmp.getErrors();
    // Runs after all parts are filled or disabled, so text colors, the error button and errorFlags
    // always match this computation.
    applyErrors(errors);
  }

  /**
   * Compute parameters using profile parameters.
   */
  public void computeMassProperties() {
    // Clear results
    clear();

    // Get mass props object
    VueMassProperties vmp = getMassProperties2();
    // A NullPointerException in setup or computation, e.g. a null mass properties object, is
    // caught below: the page is cleared, still marked as displaying, and a MASS_PROP_FAIL warning
    // is shown.
    try {
      MeasuresProfile mp = new MeasuresProfile();
      mp.readProfile(getFrame().getProfile());
      // Set precision from profile
      int precision = getNumFractionalDigits();
      // Set units
      int lengthUnit = getModelUnit();
      // Mass comes from profile unit 5 and length from the model unit; inertia uses the pair
      // {mass, length}.
      int massUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
          5);
      int[] inertiaUnit = new int[] {
          massUnit, lengthUnit};
      vmp.setLengthUnit(lengthUnit);
      vmp.setMassUnit(massUnit);
      int volumeUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
          4);
      // A profile volume unit of 16 is replaced by the length unit, which makes the density factor
      // 1.
      if (volumeUnit == 16) {
        volumeUnit = lengthUnit;
      }
      double proportion1 = Units.getConversionFactor(4, volumeUnit);
      double proportion2 = Units.getConversionFactor(4, lengthUnit);
      // The stored density is scaled by the ratio of the volume unit's conversion factor to the
      // length unit's. Example: factors 1000 and 1 give 1000, so a stored 1.0 reaches vmp as
      // 1000.0.
      double factor = proportion1 / proportion2;
      // Set density
      double density = getFrame().getProfile().getDouble("SMMeasures",
          "DefaultDensity", 1.0);
      vmp.setDefaultDensity(density * factor);

      boolean densityUse = getFrame().getProfile().getBoolean(
          "SMMeasures",
          "DensityUse", true);
      // The boolean setting is passed as 1 when true and 2 when false.
      vmp.setDensityUse(densityUse
          ? 1
          : 2);
      boolean inertiaTensorPosition = getFrame().getProfile().getBoolean(
          "SMMeasures",
          "InertiaTensorPosition",
          false);

      // Compute mass properties
      computeMassProperties(vmp,
          massUnit,
          lengthUnit,
          inertiaUnit,
          precision,
          inertiaTensorPosition);
      // Set only after every field has been written.
      setDisplaying(true);
    } catch (NullPointerException ce) {
      clear();
      setDisplaying(true);
      showWarning(getResource("MASS_PROP_FAIL"));
    }
  }

  /**
   * Compute parameters using the hashtable parameter
   *
   * @param optionsHsh hashtable containing mass properties options
   */
  public void computeMassProperties(Hashtable optionsHsh) {
    // Clear old results
    clear();
    // Get mass props object
    VueMassProperties vmp = getMassProperties2();

    // Each option is read by key and cast. A missing key gives null and the resulting
    // NullPointerException is caught below; a value of another type throws ClassCastException,
    // which this catch does not handle.
    try {
      MeasuresProfile mp = new MeasuresProfile();
      mp.readProfile(getFrame().getProfile());
      // Set current units
      int massUnit = ((Integer)optionsHsh.get(KEY_MASS_UNIT)).intValue();
      // Chosen units become the page's current units and are copied into the MeasuresProfile,
      // which is written back only after the computation returns.
      setCurrentUnit(2, massUnit);
      mp.setUnit(3, massUnit);
      int lengthUnit = ((Integer)optionsHsh.get(KEY_LENGTH_UNIT)).intValue();

      setCurrentUnit(1, lengthUnit);
      mp.setUnit(2, lengthUnit);

      // Get precision
      int precision = ((Integer)optionsHsh.get(KEY_FRACTION_DIGITS)).intValue();
      // Unlike the profile-based overload, vmp's length unit is the model unit from the options
      // and its mass unit the profile mass unit from the options; the current units set above only
      // affect display captions and formatting.
      int modelUnit = ((Integer)optionsHsh.get(KEY_MODEL_UNIT)).intValue();
      mp.setUnit(0, modelUnit);
      int massUnits = ( (Integer)optionsHsh.get(KEY_PROFILE_MASS_UNIT)).
          intValue();
      mp.setUnit(5, massUnits);
      int[] inertiaUnits = new int[] {
          massUnits, modelUnit};
      // Set units for mass properties
      vmp.setLengthUnit(modelUnit);
      vmp.setMassUnit(massUnits);
      // The volume unit still comes from the profile, not from KEY_PROFILE_VOLUME_UNIT, and is
      // stored into mp before the 16 check replaces it.
      int volumeUnit = SMProfileUnits.getUnit(getFrame().getProfile(),
          4);
      mp.setUnit(4, volumeUnit);
      if (volumeUnit == 16) {
        volumeUnit = modelUnit;
      }
      double proportion1 = Units.getConversionFactor(4, volumeUnit);
      double proportion2 = Units.getConversionFactor(4, modelUnit);
      double factor = proportion1 / proportion2;
      // Set density
      double density = ( (Double)optionsHsh.get(KEY_DENSITY)).doubleValue();
      vmp.setDefaultDensity(density * factor);
      // Set using of density
      boolean densityUse = ( (Boolean)optionsHsh.get(KEY_DENSITY_USE)).
          booleanValue();
      // mp keeps the unscaled density, while vmp was given density times factor.
      mp.setDensity(density, densityUse);
      vmp.setDensityUse(densityUse
          ? 1
          : 2);
      // Set inertia tensor position
      boolean inertiaTensorPosition = ( (Boolean)optionsHsh.get(
          KEY_INERTIA_TENSOR_POSITION)).booleanValue();
      mp.setInertiaTensorPosition(inertiaTensorPosition);
      // Compute mass properties
      computeMassProperties(vmp, massUnits, modelUnit, inertiaUnits, precision,
          inertiaTensorPosition);
      // Store current unit to profile
      mp.writeProfile(getFrame().getProfile());
      // The profile write before this line is skipped whenever the computation throws, so a
      // failure leaves the stored profile untouched.
      setDisplaying(true);
    } catch (NullPointerException ce) {
      clear();
      setDisplaying(true);
      showWarning(getResource("MASS_PROP_FAIL"));
    }
  }

  // -------------------------------
  // Protected instance methods
  // -------------------------------

  @Override
  protected void applyScale(double scale) {
    // Calculate each scale
    double lengthScale = Units.getCalibrationFactor(1, scale),
        areaScale = Units.getCalibrationFactor(3, scale),
        volumeScale = Units.getCalibrationFactor(4, scale),
        massScale = Units.getCalibrationFactor(2, scale),
        inertiaScale = Units.getCalibrationFactor(6, scale);
    // Set scales
    centerXField.setScale(lengthScale);
    // Each field gets the calibration factor of its own unit type: length for the center, area,
    // volume, mass, and type 6 for all moments and tensor terms. The axis point texts are not
    // scaled.
    centerYField.setScale(lengthScale);
    centerZField.setScale(lengthScale);

    areaField.setScale(areaScale);
    volumeField.setScale(volumeScale);
    massField.setScale(massScale);

    axisMoment1Field.setScale(inertiaScale);
    axisMoment2Field.setScale(inertiaScale);
    axisMoment3Field.setScale(inertiaScale);

    tensorXXField.setScale(inertiaScale);
    tensorYYField.setScale(inertiaScale);
    tensorZZField.setScale(inertiaScale);
    tensorXYField.setScale(inertiaScale);
    tensorXZField.setScale(inertiaScale);
    tensorYZField.setScale(inertiaScale);
  }

  /**
   * Empties every result field and the axis point texts, then drops displaying and errorFlags;
   * text colors and the error button keep their state until the next applyErrors.
   */
  public void clear() {
    massField.clear();
    volumeField.clear();
    areaField.clear();
    centerXField.clear();
    centerYField.clear();
    centerZField.clear();
    axisMoment1Field.clear();
    axisMoment2Field.clear();
    axisMoment3Field.clear();
    tensorXXField.clear();
    tensorYYField.clear();
    tensorZZField.clear();
    tensorXYField.clear();
    tensorXZField.clear();
    tensorYZField.clear();
    principalP1Text.setText(null);
    principalP2Text.setText(null);
    principalP3Text.setText(null);

    setDisplaying(false);
    errorFlags = 0;
  }

  private void setDisplaying(boolean displayed) {
    displaying = displayed;
  }

  public boolean isDisplaying() {
    return displaying;
  }

  /**
   * Writes what the fields currently show, with bare unit names from formatUnit, to a chosen file,
   * proposing massprops.txt. The density line prints the raw profile value, not the scaled one
   * given to vmp. The tensor is printed as a full symmetric 3×3 matrix, so each product of inertia
   * appears twice. Nothing is written when no file is chosen.
   */
  private void saveToFile() {
    CFileChooser fc = GUIFactory.createFileChooser();
    // Define target file
    fc.setFile("massprops.txt");
    fc.showSaveDialog(this, Resources.loadDialogString("ECAD_SAVE_AS"));

    if (fc.getSelectedFile() != null) {
      // Write data into file
      String fileName = fc.getSelectedFile().getPath();
      try {
        // Open output streams for file
        FileOutputStream fos = new FileOutputStream(fileName);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bos = new BufferedWriter(osw);
        PrintWriter pw = new PrintWriter(bos);
        // Write data into file
        pw.println(
            "              " + getResource("MEASURE_MASSPROPS") +
            "               ");
        pw.println("********************************************");
        pw.println("");
        pw.println("");
        // Density
        double density = getFrame().getProfile().getDouble("SMMeasures",
            "DefaultDensity", 1.0);
        pw.println(getResource("DENSITY") + ": " +
            density + " " + formatUnit(5, false));

        pw.println();
        pw.println();

        pw.println(getResource("VOLUME") + ":\t\t" + volumeText.getText() + " " +
            formatUnit(4, false));

        pw.println(getResource("AREA") + ":\t\t" + areaText.getText() + " " +
            formatUnit(3, false));

        pw.println(getResource("MASS") + ":\t\t" + massText.getText() + " " +
            formatUnit(2, false));

        // center gravity point

        pw.println(""); pw.println("");
        pw.println(getResource("CENTER_GRAVITY") + ": " +
            formatUnit(1, false));
        pw.println(
            "-----------------------------------------------");

        pw.println("X: " + centerXText.getText());
        pw.println("Y: " + centerYText.getText());
        pw.println("Z: " + centerZText.getText());
        pw.println("");
        pw.println("");

        // moment of inertia axis and value..
        String axis = formatUnit(6, false);

        pw.println(
            "-----------------------------------------------");
        pw.println(getResource("AXIS_MOMENTS_INERTIA") + ": " + axis);

        // I1
        pw.println("I1: " + this.principalI1Text.getText() + "\t" + "P1: " +
            this.principalP1Text.getText());
        // I2
        pw.println("I2: " + this.principalI2Text.getText() + "\t" + "P2: " +
            this.principalP2Text.getText());
        // I3
        pw.println("I3: " + this.principalI3Text.getText() + "\t" + "P3: " +
            this.principalP3Text.getText());

        pw.println(""); pw.println("");
        pw.println(getResource("INSERTIA_TENSOR_CENTER_GRAVITY") + ": " +
            axis);
        pw.println(
            "-----------------------------------------------");
        // tensor
        pw.println("Ixx: " + this.tensorIxxText.getText() + "\t" + "Ixy: " +
            this.tensorIxyText.getText() + "\t" + "Ixz: " +
            this.tensorIxzText.getText());

        pw.println("Ixy: " + this.tensorIxyText.getText() + "\t" + "Iyy: " +
            this.tensorIyyText.getText() + "\t" + "Iyz: " +
            this.tensorIyzText.getText());

        pw.println("Ixz: " + this.tensorIxzText.getText() + "\t" + "Iyz: " +
            this.tensorIyzText.getText() + "\t" + "Izz: " +
            this.tensorIzzText.getText());

        pw.close();

      } catch (IOException e) {
        // PrintWriter methods do not throw IOException, so this mainly catches a file that cannot
        // be opened.
        Messages.error("Error while save mass properties to file", e);
      }
    }
  }

  /**
   * Caption form of a unit name, e.g. " (kg)" for a unit name "kg".
   */
  private String getUnitString(int type) {
    return formatUnit(type, true);
  }

  /**
   * Builds a unit name from the current unit of each subtype of the given type, using the
   * insertion units for any subtype whose current unit is 16. With fListFormat the name is wrapped
   * as " (" + name + ")" for captions; without it the bare name is returned for the file. A null
   * name gives "" either way.
   */
  private String formatUnit(int type, boolean fListFormat) {
    String result;
    String formatStr = fListFormat ? " (" : "";

    int[] subTypes = Units.getSubTypes(type);
    int[] currentUnits = new int[subTypes.length];

    for (int i = 0; i < currentUnits.length; i++) {
      // 16 marks an unset unit; fall back to the insertion units
      if (getCurrentUnit(subTypes[i]) == 16) {
        currentUnits[i] = getInsertionUnits();
      } else {
        currentUnits[i] = getCurrentUnit(subTypes[i]);
      }
    }
    String unitString = Units.getUnitString(type, currentUnits);
    if (unitString == null) {
      result = "";
    } else {
      result = formatStr + unitString;

      if (fListFormat) {
        result += ")";
      }
    }
    return result;
  }

  private CPanel createBorderedPanel(Container container, String key, int x,
      int y,
      int w, int h) {
    CTitledBorder border = GUIFactory.createTitledBorder(getResource(key));
    CPanel pal = GUIFactory.createPanel(null);
    pal.setBorder(border);
    pal.setBounds(x, y, w, h);
    container.add((Component) pal);
    return pal;
  }

  /**
   * Sets mass properties objects units defined as parameters. Also density value
   * is read and set
   *
   * @param vmp mass properties object
   * @param lengthUnit length units
   * @param massUnit mass units
   */
  private void applyProfileUnits(VueMassProperties vmp,
      int lengthUnit,
      int massUnit) {
    vmp.setLengthUnit(lengthUnit);
    vmp.setMassUnit(massUnit);
    int profileUnit = getPerformer().getProfile().getInteger("Options",
        "MEASUREMENTUNITS",
        1);
    if (profileUnit == 16) {
      profileUnit = getModelUnit();
    }
    double proportion1 = Units.getConversionFactor(4, profileUnit);
    double proportion2 = Units.getConversionFactor(4, lengthUnit);
    double factor = proportion1 / proportion2;
    double density = getFrame().getProfile().getDouble("SMMeasures",
        "DefaultDensity", 1.0);
    vmp.setDefaultDensity(density * factor);
    boolean densityUse = getFrame().getProfile().getBoolean("SMMeasures",
        "DensityUse",
        true);
    vmp.setDensityUse(densityUse
        ? 1
        : 2);
  }

  /**
   * Formats as "(x, y, z)" using the page's integral digit count and the given fraction digits; a
   * null point yields null, which clears the text field.
   */
  private String formatPoint(PAN_CtlPoint p, int precision) {
    if (p == null) {
      return null;
    }
    return "("
        + Util.formatDouble(p.x, getNumIntegralDigits(), precision) + ", "
        + Util.formatDouble(p.y, getNumIntegralDigits(), precision) + ", "
        + Util.formatDouble(p.z, getNumIntegralDigits(), precision) + ")";
  }

  private void fireModelEvent(Object argument) {
    VueModelEvent modelEvent = new VueModelEvent(11,
        this, null, argument);
    getPerformer().getVueEventBroadcaster().notifyListeners(modelEvent);

    // launch model event.
  }

  /**
   * Method to get the mass properties that need to be calculated.
   */

  private VueMassProperties getMassProperties2() {
    // A null result from the controller surfaces as a NullPointerException inside the callers' try
    // blocks.
    return getPerformer().getController().get3DController().getMassProperties(
        getSelectedEntities());

  }

  /**
   * @return List of entities to calculate mass properties for
   */
  private VueEntity[] getSelectedEntities() {
    VueEntity[] selection = getPerformer().getController().get3DController().
        getSelector().get();
    // With no selection, the controller's own VueEntity is used as a one-element selection.
    if (selection == null) {
      selection = new VueEntity[] {
          getPerformer().getController().get3DController().getVueEntity()};
    }
    // Filtering flattens the selection: the result holds only accepted type 4 entities found
    // anywhere below it.
    if (entityFilter != null) {
      // Filter selection
      Vector filtered = new Vector();
      collectEntities(selection, entityFilter, filtered);
      selection = new VueEntity[filtered.size()];
      filtered.copyInto(selection);
    }
    return selection;
  }

  private void collectEntities(VueEntity[] entities, EntityFilter filter,
      Vector result) {
    // An accepted type 4 entity is kept without visiting its children; any other entity, including
    // a rejected type 4, is searched through its children. A null children array ends the
    // recursion. Example: A (type 2) with children B (type 4, accepted) and C (type 4, rejected,
    // child D type 4 accepted) yields [B, D].
    for (int i = 0; entities != null && i < entities.length; i++) {
      VueEntity entity = entities[i];
      if (entity.getType() == 4 &&
          filter.ok(entity)) {
        result.addElement(entity);
      } else {
        collectEntities(entity.getChildren(), filter, result);
      }
    }
  }

  /**
   * Rereads configuration, then recomputes with profile units; showMassOptions and
   * updateUnitFromProfile both go through here.
   */
  public void update() {
    // Based on selection notification
    readConfiguration();
    computeMassProperties();
  }

  public void setEntityFilter(EntityFilter filter) {
    entityFilter = filter;
  }

  private void showErrorDialog() {
    // Opens only after a computation reported errors. The list order is mass, volume, area,
    // center, axis moments, tensor, so 0x20 is checked before 0x10.
    if (errorFlags != 0) {
      // Create a vector of error names
      Vector errs = new Vector();
      if ( (errorFlags & 1) != 0) {
        errs.addElement(getResource("MASS"));
      }
      if ( (errorFlags & 2) != 0) {
        errs.addElement(getResource("VOLUME"));
      }
      if ( (errorFlags & 4) != 0) {
        errs.addElement(getResource("AREA"));
      }
      if ( (errorFlags & 8) != 0) {
        errs.addElement(getResource("CENTER_GRAVITY"));
      }
      if ( (errorFlags & 0x20) != 0) {
        errs.addElement(getResource("AXIS_MOMENTS_INERTIA"));
      }
      if ( (errorFlags & 0x10) != 0) {
        errs.addElement(getResource("INERTIA_TENSOR"));
      }
      SMVueMassErrorDialog dialog = new SMVueMassErrorDialog(this,
          "MASS_PROP_FAIL_TITLE", errs);
      dialog.show();
    }
  }

  /**
   * Colors each result group red when its bit is set, enables the error report button for any
   * nonzero word and stores the word for showErrorDialog. Example: errors = 0x0A (8 + 2) turns
   * volume and the three center fields red and enables the button.
   */
  private void applyErrors(int errors) {
    // Mass
    setFieldValid(massText, (errors & 1) == 0);
    // Volume
    setFieldValid(volumeText, (errors & 2) == 0);
    // Area
    setFieldValid(areaText, (errors & 4) == 0);
    // Center gravity
    boolean fieldValid = (errors & 8) == 0;
    setFieldValid(centerXText, fieldValid);
    setFieldValid(centerYText, fieldValid);
    setFieldValid(centerZText, fieldValid);
    // Axis moments
    fieldValid = (errors & 0x20) == 0;
    setFieldValid(principalI1Text, fieldValid);
    setFieldValid(principalI2Text, fieldValid);
    setFieldValid(principalI3Text, fieldValid);
    setFieldValid(principalP1Text, fieldValid);
    setFieldValid(principalP2Text, fieldValid);
    setFieldValid(principalP3Text, fieldValid);
    // Inertia tensor
    fieldValid = (errors & 0x10) == 0;
    setFieldValid(tensorIxxText, fieldValid);
    setFieldValid(tensorIyyText, fieldValid);
    setFieldValid(tensorIzzText, fieldValid);
    setFieldValid(tensorIxyText, fieldValid);
    setFieldValid(tensorIxzText, fieldValid);
    setFieldValid(tensorIyzText, fieldValid);
    errorReportButton.setEnabled(errors != 0);
    errorFlags = errors;
  }

  /**
   * Failed fields are red; others get the color captured in buildComponents.
   */
  private void setFieldValid(CComponent comp, boolean fieldValid) {
    if (fieldValid) {
      comp.setForeground(foregroundColor);
    } else {
      comp.setForeground(Color.red);
    }
  }

  /**
   * Units from the file's insertion record, with 65535 replaced by the default file unit;
   * formatUnit uses this for subtypes whose current unit is 16.
   */
  private int getInsertionUnits() {
    int unit = getPerformer().getFileInfo().getInsertion().units;
    // 65535 means the file has no units of its own
    if (unit == 65535) {
      unit = getDefaultFileUnit();
    }
    return unit;
  }

  public void updateUnitFromProfile() {
    // Profile units are applied through a full update, the same path a selection change takes.
    update();
  }
}
