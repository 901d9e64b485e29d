/*
 * Extends the arc measure dialog with a radius or diameter choice for the added dimension.
 * getExtraPanel builds two grouped radio buttons, restores the choice from the profile key
 * ARC_ADD_DIMENSION, and disables both when the active markup is read-only. actionPerformed keeps
 * dimensionIndex in step with clicks, and MarkupPointTool reads it in area mode to set the point
 * listener's display type. dispose writes the choice back. The profile stores 1 or 2, while
 * dimensionIndex uses 0 or 1.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.vueaction.dialogs.ArcMeasureDialog;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

/**
 * Measure Arc dialog.
 * has a panel that allows user to select the dimension type
 */
public class ArcDimensionDialog extends ArcMeasureDialog implements MarkupModeProvider {

  // The UI controls.
  private CRadioButton radiusButton;
  private CRadioButton diameterButton;
  /**
   * Uses 0 for radius and 1 for diameter, one less than the value kept in the profile.
   */
  private int dimensionIndex = 0;


// ==============================================================================================
// ArcDimensionDialog @ During Initialization
// ==============================================================================================

  public ArcDimensionDialog(VueBasicDialog dialog) {
    super(dialog);
  }

  /**
   * Left empty because the superclass constructor already builds the panels.
   */
  protected void buildPanels() {
    // Built by the superclass constructor
  }

  protected CPanel getExtraPanel() {
    CPanel extraPanel = GUIFactory.createPanel(new BorderLayout());
    extraPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
    CButtonGroup group = GUIFactory.createButtonGroup();
    radiusButton = createRadioButton("ECAD_ADDRADIUS", group, this);
    diameterButton = createRadioButton("ECAD_ADDDIAMETER", group, this);
    // The default of 1 means radius when nothing is stored. For example, a stored 2 selects
    // diameter and sets the index to 1, while a stored 0 or 7 falls through to radius with index
    // 0.
    int index = getProfile3().getInteger(getProfileSection(), "ARC_ADD_DIMENSION", 1);
    if (index == 1) {
      radiusButton.setSelected(true);
      dimensionIndex = 0;
    } else if (index == 2) {
      diameterButton.setSelected(true);
      dimensionIndex = 1;
    } else {
      radiusButton.setSelected(true);
      dimensionIndex = 0;
    }
    // The saved selection is still restored when the markup is read-only; the buttons are only
    // disabled.
    boolean hidden = isEcadHidden();
    diameterButton.setEnabled(!hidden);
    radiusButton.setEnabled(!hidden);
    extraPanel.add((Component) diameterButton);
    // Radius goes at the line start and diameter takes the centre of the BorderLayout.
    extraPanel.add((Component) radiusButton, BorderLayout.BEFORE_LINE_BEGINS);
    return extraPanel;
  }

  private boolean isEcadHidden() {
    boolean hidden = getVueBean().getMarkupBean().getActiveMarkup().isReadOnly();
    return hidden;
  }

  protected PolygonSketchTool createTool() {
    return new MarkupPointTool(getFrame2(), getVueBean());
  }

  /**
   * The index is updated before the superclass handles the event, so the superclass sees the new
   * choice.
   */
  public void actionPerformed(ActionEvent event) {
    Object src = event.getSource();
    if (src == radiusButton) {
      dimensionIndex = 0;
    } else if (src == diameterButton) {
      dimensionIndex = 1;
    }
    super.actionPerformed(event);
  }

  /**
   * Dispose of dialog, saving the selected dimension type.
   */
  public void dispose() {
    setDimensionSettings(null);
    boolean toggle = radiusButton.isSelected();
    // Stays 0 if neither button is selected. A saved 0 reopens as radius through the fallback
    // branch.
    int index = 0;
    if (toggle) {
      index = 1;
    } else if (diameterButton.isSelected()) {
      index = 2;
    }
    // Saved before super.dispose runs, while both buttons still exist.
    getProfile3().addInteger(getProfileSection(), "ARC_ADD_DIMENSION", index);
    super.dispose();
  }

// ==============================================================================================
// MeasureOptionsPanel Implementation @ After Initialization
// ==============================================================================================

  /**
   * return the dimension index either diameter or radius.
   */
  public int getDimensionIndex() {
    // Read by MarkupPointTool.applyMarkupType as the display type when the tool is in area mode.
    return dimensionIndex;
  }

  /**
   * Call this to enable the measure tool.
   * @param measuring whether measuring is turned on
   */
  public void setMeasuring(boolean measuring) {
    // The tool is reset first. Action mode 'S' and the calibration check run only when a markup
    // bean exists. Curve mode is switched on last, before the superclass starts measuring.
    if (measuring) {
      ((PolygonSketchTool) getSettings()).onTipReset();
      MarkupBean markupBean = getVueBean().getMarkupBean();
      if (markupBean != null) {
        markupBean.setActionMode('S');
        confirmCalibrationUpdate(getFrame2());
      }
      ((PolygonSketchTool) getSettings()).setCurveMode(true);
    }
    super.setMeasuring(measuring);
  }

}
