/*
 * Adapts the angle measure dialog to draw into a markup session through a MarkupPointTool. Its
 * extra panel is an empty bordered container. setMeasuring resets the tool, sets markup action
 * mode 'S', confirms calibration and turns on curve mode before the superclass runs. dispose
 * clears the dimension settings first.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.vueaction.dialogs.AngleMeasureDialog;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;

import java.awt.BorderLayout;
import java.awt.Insets;

/**
 * Measure dialog.
 */
public class BasicMarkupDialog extends AngleMeasureDialog  implements MarkupModeProvider {

  public BasicMarkupDialog(VueBasicDialog dialog) {
    super(dialog);
  }

  /**
   * Left empty because the superclass constructor already builds the panels.
   */
  protected void buildPanels() {
    // Built by the superclass constructor
  }

  /**
   * The panel has no controls; it only adds a 5-pixel inset on the top and sides.
   */
  protected CPanel getExtraPanel() {
    CPanel extraPanel = GUIFactory.createPanel(new BorderLayout());
    extraPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
    return extraPanel;
  }

  /**
   * Returns false when there is no markup bean; otherwise returns the read-only flag of the active
   * markup.
   */
  private boolean isEcadHidden() {
    MarkupBean markup = getVueBean().getMarkupBean();
    if (markup == null) {
      return false;
    }
    boolean isHidden = markup.getActiveMarkup().isReadOnly();
    return isHidden;
  }

  /**
   * Supplies the markup-aware tool in place of the default sketch tool.
   */
  protected PolygonSketchTool createTool() {
    return new MarkupPointTool(getFrame2(), getVueBean());
  }

  /**
   * Dispose of dialog.
   */
  public void dispose() {
    // Dimension settings are cleared before the superclass disposes the dialog.
    setDimensionSettings(null);
    super.dispose();
  }

// ==============================================================================================
// MeasureOptionsPanel Implementation @ After Initialization
// ==============================================================================================

  /**
   * Call this to enable the measure tool.
   * @param measuring whether measuring is turned on
   */
  public void setMeasuring(boolean measuring) {
    // The tool is reset before the action mode changes. Curve mode is enabled even when no markup
    // bean exists, because that step sits outside the null check.
    if (measuring) {
      boolean hide = isEcadHidden();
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
