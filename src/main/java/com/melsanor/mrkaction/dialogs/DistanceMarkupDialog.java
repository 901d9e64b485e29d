/*
 * Extends the minimum-distance page so that a found distance can be added as a MarkupDistance
 * shape. createZoomPanel adds a checkbox that starts checked when the active markup is editable.
 * When it is checked, showDistance computes deltas and feeds both points to the markup point
 * listener; otherwise the superclass displays the result.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupModeProvider;
import com.melsanor.markupbean.PointListener;
import com.melsanor.vueaction.dialogs.MinimumDistancePage;

import java.awt.BorderLayout;
import java.awt.Component;

/**
 * Measure distance dialog.
 */
public class DistanceMarkupDialog extends MinimumDistancePage implements MarkupModeProvider {
	
  /**
   * Stays null until createZoomPanel runs; showDistance depends on it being set.
   */
  private CCheckBox distanceCheckBox = null;

  public DistanceMarkupDialog(VueBasicDialog dialog) {
    super(dialog);
  }

  /**
   * Left empty because the superclass constructor already builds the panels.
   */
  protected void buildPanels() {
    // Built by the superclass constructor
  }


  protected CPanel createZoomPanel() {

    CPanel panel = super.createZoomPanel();

    distanceCheckBox = createCheckBox("ECAD_ADDDISTANCE");
    distanceCheckBox.addActionListener(this);
    // The checkbox starts checked only when the active markup is not read-only.
    boolean isHidden = refreshSnapState();
    distanceCheckBox.setSelected(!isHidden);
    distanceCheckBox.setSelected(!isHidden);

    // The checkbox is placed at the line start of the superclass's zoom panel.
    panel.add((Component) distanceCheckBox, BorderLayout.BEFORE_LINE_BEGINS);

    return panel;
  }

  private boolean refreshSnapState() {
    boolean isHidden = getVueBean().getMarkupBean().getActiveMarkup().isReadOnly();
    return isHidden;
  }

  public int getIndex() {
    return super.getIndex();
  }

  /**
   * Sets the entity class and action mode 'A' before reading the point listener from the mouse
   * filter. It then adds both points, ends on the second, and sets mode 'S' again.
   */
  private void addDistanceMarkup(PAN_CtlPoint pt1, PAN_CtlPoint pt2) {
    // We need to add a Markup Distance shape to this session.
    MarkupBean markup = getVueBean().getMarkupBean();
    if (markup != null) {
      markup.setMarkupEntityClass("com.melsanor.markupbean.MarkupDistance");
      markup.setMousePointFilter(null);
      markup.setActionMode('A');
      confirmCalibrationUpdate(getFrame2());
      PointListener probe = markup.getMousePointFilter().getPointListener();
      if (probe != null) {
        probe.addPoint(pt1, 1, 0);
        probe.addPoint(pt2, 1, 0);
        probe.endPoint(pt2);
      }
      markup.setActionMode('S');
    }
  }

  protected void showDistance(Vec2DMinimumDistance minDist2) {
    // When unchecked, the superclass display runs and no markup is added.
    if (distanceCheckBox.isSelected()) {
      PAN_CtlPoint minDistPt1 = minDist2.getFirstPoint();
      PAN_CtlPoint minDistPt2 = minDist2.getSecondPoint();
      computeDeltas(minDistPt1, minDistPt2);
      // Now we draw to the markup session.
      addDistanceMarkup(minDistPt1, minDistPt2);

    } else {
      super.showDistance(minDist2);
    }
  }

}
