/*
 * Adapts the angle measure mode for markup sessions with an empty bordered extra panel. When
 * measuring starts, it resets the tool, sets markup action mode 'S' and confirms calibration when
 * a markup bean exists, then enables curve mode. dispose clears the dimension settings first.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;
import com.melsanor.vueaction.dialogs.MeasureAngleMode;

import java.awt.BorderLayout;
import java.awt.Insets;

/**
 * Measure dialog.
 */
public class EmptyMarkupDialog extends MeasureAngleMode  implements MarkupModeProvider {
	
  public EmptyMarkupDialog(VueBasicDialog dialog) {
    super(dialog);
  }

  /**
   * Left empty because the superclass constructor already builds the panels.
   */
  protected void buildPanels() {
    // Built by the superclass constructor
  }

  /**
   * A new empty panel with a 5-pixel top and side inset is built on each call.
   */
  protected CPanel getExtraPanel() {
    CPanel extraPanel = GUIFactory.createPanel(new BorderLayout());
    extraPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
    return extraPanel;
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
    // The tool is reset before the mode change. Curve mode is set outside the null check, so it is
    // enabled even without a markup bean.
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
