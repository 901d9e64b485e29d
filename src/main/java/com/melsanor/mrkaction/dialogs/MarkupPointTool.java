package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PointListener;
import com.melsanor.markupbean.PointListenerTool;
import com.melsanor.vueaction.dialogs.MeasureOptionsPanel;
import com.melsanor.vueaction.dialogs.PolygonSketchTool;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * PointTool implementation for polygon sketch.
 * 
 */
public class MarkupPointTool extends PolygonSketchTool implements PointListenerTool {
	
  private MarkupBean markupBean = null;
  private PointListener pointListener = null;
  
  // True while the last placed point follows pointer movement.
  private boolean pointPending = false;


// ==============================================================================================
// MarkupPointTool @ Section
// ==============================================================================================

  /**
   * Constructor.
   * @param vueBean vue bean to sketch in
   */
  public MarkupPointTool(VueFrame frame, VueBean vueBean) {
    super(frame, vueBean);
    markupBean = vueBean.getMarkupBean();
  }

  private MarkupBean getMarkupBean() {
    return markupBean;
  }

  /**
   * Returns the input object itself when the bean and the markup share rotation and flip.
   * Otherwise it works on a copy, so the caller's point is left unchanged.
   */
  private PAN_CtlPoint transformPoint(PAN_CtlPoint point, boolean relativePt) {
    if (point == null) {
      return null;
    }
    boolean orMrkRotated = getBean().getRotate() != getMarkupBean().getRotate();
    boolean orMrkFliped = getBean().getFlip() != getMarkupBean().getFlip();
    if (orMrkRotated || orMrkFliped) {
      point = new PAN_CtlPoint(point);

      // Maps the point to the device using the view's rotation and flip, then maps it back using
      // the markup's, so it ends up in markup coordinates.
      ViewTransform tfMrk = (ViewTransform) getMarkupBean().getVueTransform();
      ViewTransform tf = new ViewTransform(tfMrk);
      tf.setRotationAngle((double) getBean().getRotate());
      tf.setFlip(getBean().getFlip());
      if (relativePt) {
        tf.getDestinationTransform().transformRelative(point, point);
      } else {
        tf.getDestinationTransform().transform(point, point);
      }
      tf.setRotationAngle((double) getMarkupBean().getRotate());
      tf.setFlip(getMarkupBean().getFlip());
      if (relativePt) {
        tf.getInverseTransform().transformRelative(point, point);
      } else {
        tf.getInverseTransform().transform(point, point);
      }
    }
    return point;
  }

  /**
   * Override addPoint to pass on the point to the point listener.
   */
  protected boolean addPoint(PAN_CtlPoint ptIn, int ptWindow, int modifiers) {
    // addPoint also goes through super.insertPoint, so both paths change the polygon the same way.
    // They differ only in allowFreeform.
    if (!super.insertPoint(ptIn, ptWindow, modifiers)) {
      return false;
    }
    return handlePoint(ptIn, ptWindow, modifiers, true);
  }

  /**
   * Override insertPoint to pass on the point to the point listener.
   */
  protected boolean insertPoint(PAN_CtlPoint ptIn, int ptWindow, int modifiers) {
    if (!super.insertPoint(ptIn, ptWindow, modifiers)) {
      return false;
    }
    return handlePoint(ptIn, ptWindow, modifiers, false);
  }

  private boolean handlePoint(PAN_CtlPoint ptIn, int ptWindow, int modifiers, boolean allowFreeform) {
    // The entity class and display type are fixed when the first point is placed, before any point
    // is sent to the listener.
    if (isCurveMode() && polygon.npoints == 1) {
      applyMarkupType();
    }

    PAN_CtlPoint tfPt = transformPoint(ptIn, allowFreeform);
    if (pointListener != null) {
      // While a point is pending, this click fixes the point that has been following the pointer.
      if (isFreeformAllowed()) {
        pointListener.endMovePoint(tfPt, ptWindow);

        if (isGeometryMode() || isAreaMode() || isPolyMode() || (isIdleMode() && polygon.npoints == 3)) {
          // Drops the trailing follow point before finishing, so the shape does not keep that
          // extra point.
          polygon.npoints--;
          finish();
          setPointPending(false);
          return true;
        }
      } else {
        pointListener.addPoint(tfPt, ptWindow, modifiers);
        if (!isGeometryMode() && (isLineMode() || isPathMode())) {
          // Line and path modes add the point twice. The second copy becomes the one that follows
          // the pointer.
          pointListener.addPoint(tfPt, ptWindow, modifiers);
        }
      }
      // This cascade decides whether the next pointer movement moves a pending point or is
      // ignored.
      // Once the shape points are all placed, snapping stops so the last click places the text
      // freely; onTipReset turns it on again.
      if (polygon.npoints < 3 && isIdleMode()) {
        if (polygon.npoints == 1) {
          pointListener.addPoint(tfPt, ptWindow, modifiers);
        }
        setPointPending(true);
        if (polygon.npoints == 2) {
          setActive(false);
        }
      } else if (!isGeometryMode() && (isLineMode() || isPathMode())) {
        setPointPending(true);
      } else if (isPolyMode() && polygon.npoints == 3) {
        setPointPending(true);
        setActive(false);
      } else if (!isGeometryMode() && isAreaMode() && polygon.npoints == 3) {
        setPointPending(true);
        setActive(false);
      } else if (isArcGeometry() && polygon.npoints == 6) {
        setPointPending(true);
      } else {
        setPointPending(false);
      }
    }
    return true;
  }

  protected boolean isFreeformAllowed() {
    return pointPending;
  }

  protected void setPointPending(boolean on) {
    pointPending = on;
  }

  /**
   * @see PolygonSketchTool#onPointAdded
   */
  protected void onPointAdded(PAN_CtlPoint pt) {
    if (pointListener != null && isFreeformAllowed()) {
      PAN_CtlPoint transformPt = transformPoint(pt, false);
      pointListener.movePoint(transformPt, 0);
    }
  }

  /**
   * On setting mode, call super.setMode(), then update the markup.
   */
  public void setMode(int mode) {
    
    super.setMode(mode);

    MarkupBean markup = getMarkupBean();
    if (markup != null) {
      String suffix = getMarkupEntityName();
      markup.setMarkupEntityClass("com.melsanor.markupbean." + suffix);
    }
  }

  /**
   * Line, poly and area modes are checked in this order, and the first match decides the class
   * name. Anything else falls back to MarkupDistance.
   */
  private String getMarkupEntityName() {
    String suffix = null;
    if (isPathMode()) {
      if (isArcGeometry()) {
        suffix = "Markup3DArc";
      } else {
        suffix = "MarkupArea";
      }
    } else if (isLineMode()) {
      suffix = "MarkupCDistance";
    } else if (isPolyMode()) {
      suffix = "Markup3DAngle";
    } else if (isAreaMode()) {
      suffix = "Markup3DArc";
    } else {
      suffix = "MarkupDistance";
    }
    return suffix;
  }

  /**
   * Make sure the markup mode is correct for drawing this object.
   */
  private void applyMarkupType() {
    String suffix = getMarkupEntityName();
    MarkupBean markup = getMarkupBean();
    if (markup != null) {
      markup.setMarkupEntityClass("com.melsanor.markupbean." + suffix);
      markup.setActionMode('A');
    }
    if (pointListener != null) {
      if (isPathMode() && isArcGeometry()) {
        // The display type for area mode comes from the radius/diameter index when the options
        // panel is an ArcDimensionDialog. For example, 1 means diameter.
        pointListener.setDisplayType(2);
      } else if (isAreaMode()) {
        MeasureOptionsPanel panel = getView().getSelectedTab();
        if (panel instanceof ArcDimensionDialog) {
          int index = ((ArcDimensionDialog) panel).getDimensionIndex();
          pointListener.setDisplayType(index);
        }
      }
    }
  }

  /**
   * Finish the pending object.
   */
  protected void finish() {
  
    if (!isCurveMode()) {
      super.finish();
      return;
    }
  
    if (pointListener == null) {
      return;
    }
  
    // inform the view objects
    getView().setGeometry(getGeometry());
    getView().setItems(copyPoints());
    // Sends the last point as the end point, so the polygon must hold at least one point here.
    pointListener.endPoint(polygon.points[polygon.npoints - 1]);
  
    // call our reset method
    onTipReset();
  }



// ==============================================================================================
// PointListenerTool @ Section
// ==============================================================================================

  /**
   * Tool is being activated.
   */
  public void activate() {
  }

  /**
   * Set the PointListener that this tool sends commands to.
   */
  public void setPointListener(PointListener pl) {
    pointListener = pl;
  }

  /**
   * Return the PointListener that this tool sends commands to.
   */
  public PointListener getPointListener() {
    return pointListener;
  }

  /**
   * Tool is being deactivated.
   */
  public void deactivate() {
    pointListener = null;
  }

  /**
   * Empty mark to tell anyone that listens that this is a tool.
   */
  public boolean isActive2() {
    return true;
  }

  /**
   * Set whether in curve mode.
   * This is the mode where a curved line is created, and should replace the normal line.
   */
  public void setCurveMode(boolean onOff) {
    super.setCurveMode(onOff);
    // Leaving curve mode drops the listener, so no more points are forwarded until a new one is
    // set.
    if (!onOff) {
      setPointListener((PointListener) null);
    }
  }

  private boolean isArcGeometry() {
    return (isGeometryMode() && getGeometry() != null && getGeometry().getGeometryType() == 4);
  }
  
  /**
   * Reset UI state for next sketch.
   */
  public void onTipReset() {
    MarkupBean markupBean = getMarkupBean();
    // Clears the pending point before super resets, so a reset during a move does not leave a
    // point following the pointer. The 'N' action mode is kept as it is.
    setPointPending(false);
    if (markupBean != null && markupBean.getActionMode() != 'N') {
      markupBean.setActionMode('S');
    }
    super.onTipReset();
    setActive(true);
  }
}
