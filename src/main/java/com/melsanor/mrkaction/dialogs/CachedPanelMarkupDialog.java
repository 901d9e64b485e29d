/*
 * Adapts the arc measure mode to sketch into a markup session using a MarkupPointTool. It keeps
 * one lazily built, empty bordered panel and returns that same panel on every call. When measuring
 * starts, it resets the tool, sets markup action mode 'S' with a calibration check, and enables
 * curve mode. dispose clears the dimension settings first.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.vueaction.dialogs.MeasureArcMode;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;

import java.awt.BorderLayout;
import java.awt.Insets;

/**
 * Measure dialog.
 */
public class CachedPanelMarkupDialog extends MeasureArcMode  implements MarkupModeProvider {
	
  /**
   * Null until the first getExtraPanel call, then reused for the life of the dialog.
   */
  private CPanel panel = null;
  
  public CachedPanelMarkupDialog(VueBasicDialog dialog) {
    super(dialog);
  }

  /**
   * Left empty because the superclass constructor already builds the panels.
   */
  protected void buildPanels() {
    // Built by the superclass constructor
  }

  /**
   * Built only on the first call, so repeated calls return the same instance rather than a fresh
   * panel.
   */
  protected CPanel getExtraPanel() {
    if (panel == null) {
      panel = GUIFactory.createPanel(new BorderLayout());
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
    }
    return panel;
  }

  /**
   * Returns the active markup's read-only flag, or false when there is no markup bean.
   */
  private boolean getSelectPrompt() {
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
    // The order is reset the tool, set action mode 'S' and confirm calibration if a markup bean
    // exists, then enable curve mode, then let the superclass start measuring.
    if (measuring) {
      boolean hidden = getSelectPrompt();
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
