/*
 * Fills a read-only three-by-three grid of unit-aware text fields with the minimum corner, maximum
 * corner and size of a bounding box. The constructor builds the unit combo and the fields, and
 * registers every field with the same unit broadcaster that the combo drives, so a unit change
 * reaches all nine. getPage lays them out and buildDialog puts that layout in the dialog. update
 * rereads the configuration, collects the selection (or the root entity when the selector returns
 * null), narrows it with the entity filter if one is set, and either writes the box or clears the
 * grid.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.util.Units;

import java.awt.Component;
import java.util.Vector;

/**
 * Extents page of the entity properties dialog: the minimum and maximum corners and the size of
 * the bounding box of the selected entities (or of the whole model), in the chosen length unit.
 */
public class ExtentsPage extends SMVueUnitDialog {
  private static final int COLUMNS = 13;

  private EntityFilter entityFilter = null;

  private CComboBox unitCombo;

  // rows min, max, size; columns x, y, z
  private final TextFieldUnit[][] fields = new TextFieldUnit[3][3];

  private CPanel pagePanel;

  public ExtentsPage(SMVueEntityPropsDialog entityPropsDialog) {
    super(entityPropsDialog, "EXTENTS", null, null, true, UnitConstants.UNIT_TABLE);
    buildComponents();
  }

  private void buildComponents() {
    unitCombo = GUIFactory.createComboBox();
    new ComboBoxUnit(unitCombo, 1, Units.getList(getSupportedUnits(), 1), getUnitBroadCaster());

    // Components are added row by row: a blank corner and the X, Y and Z headers, then for each of
    // MIN, MAX and SIZE its label and three fields. The fields therefore sit at fields[i][j], with
    // i the row and j the axis.
    pagePanel = GUIFactory.createPanel(new StackLayout(4, 5, 5, 5));
    pagePanel.setBorder(null);
    String[] rows = { "MIN", "MAX", "SIZE" };
    pagePanel.add((Component) buildLabel(""));
    pagePanel.add((Component) buildLabel("XX"));
    pagePanel.add((Component) buildLabel("YY"));
    pagePanel.add((Component) buildLabel("ZZ"));
    for (int i = 0; i < 3; i++) {
      CLabel label = buildLabel(rows[i]);
      pagePanel.add((Component) label);
      for (int j = 0; j < 3; j++) {
        CTextField text = GUIFactory.createTextField();
        text.setColumns(COLUMNS);
        text.setEditable(false);
        // The 1 here matches the 1 given to getCalibrationFactor in applyScale, just as the area
        // page uses 3 in both places.
        fields[i][j] = new TextFieldUnit(text, 1, getNumIntegralDigits(), getNumFractionalDigits(),
            getModelUnit());
        getUnitBroadCaster().addListener(fields[i][j]);
        fields[i][j].setSupportedUnits(getSupportedUnits());
        pagePanel.add((Component) text);
      }
    }
  }

  public CPanel getPage() {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 2, 10, 10));
    panel.setBorder(null);
    CPanel unitPanel = buildComboPanel("UNITS", unitCombo);
    panel.add((Component) unitPanel);
    panel.add((Component) pagePanel);
    return panel;
  }

  @Override
  protected void buildDialog() {
    super.buildDialog();
    addToCenter(getPage());
  }

  public void setEntityFilter(EntityFilter filter) {
    entityFilter = filter;
  }

  /**
   * Rereads the units from the profile and shows the extents of the current selection.
   */
  public void update() {
    readConfiguration();
    VueEntity[] entities = getSelectedEntities();
    // An empty array skips getBoundingBox. A null box, whether from that case or from
    // getBoundingBox, blanks all nine fields instead of showing stale numbers.
    PAN_CtlRange range = entities.length == 0 ? null : Vue3DUtil.getBoundingBox(entities);
    if (range == null) {
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
          fields[i][j].clear();
      return;
    }
    int unit = getModelUnit();
    int precision = getNumFractionalDigits();
    // The size row is max minus min per axis. For example, min (1, 2, 3) and max (4, 6, 3) give a
    // size of (3, 4, 0).
    double[][] values = {
        { range.min.x, range.min.y, range.min.z },
        { range.max.x, range.max.y, range.max.z },
        { range.max.x - range.min.x, range.max.y - range.min.y, range.max.z - range.min.z } };
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        fields[i][j].setValueInUnitWithWidth(values[i][j], unit, precision);
  }

  @Override
  public void updateUnitFromProfile() {
    update();
  }

  /**
   * The selection, or the whole model without one, reduced to the parts the filter accepts.
   */
  private VueEntity[] getSelectedEntities() {
    // A null selection stands for the whole model, but a non-null empty array stays empty and
    // leads to cleared fields.
    VueEntity[] selection = getPerformer().getController().get3DController().getSelector().get();
    if (selection == null) {
      selection = new VueEntity[] { getPerformer().getController().get3DController().getVueEntity() };
    }
    if (entityFilter != null) {
      Vector filtered = new Vector();
      collectEntities(selection, filtered);
      selection = new VueEntity[filtered.size()];
      filtered.copyInto(selection);
    }
    return selection;
  }

  /**
   * Entities of type 4 that the filter accepts are collected, and their children are not searched.
   * Any other entity, including a type-4 entity the filter rejects, is searched through its
   * children. A null children array ends the recursion through the loop condition.
   */
  private void collectEntities(VueEntity[] entities, Vector result) {
    for (int i = 0; entities != null && i < entities.length; i++) {
      VueEntity entity = entities[i];
      if (entity.getType() == 4 && entityFilter.ok(entity)) {
        result.addElement(entity);
      } else {
        collectEntities(entity.getChildren(), result);
      }
    }
  }

  /**
   * The extents come from the model geometry, so a calibration factor scales the shown lengths.
   */
  @Override
  protected void applyScale(double factor) {
    // The same length calibration factor goes to all nine fields, since sizes and corners are all
    // lengths.
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        fields[i][j].setScale(Units.getCalibrationFactor(1, factor));
  }
}
