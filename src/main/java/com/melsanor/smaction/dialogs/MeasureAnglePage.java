package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.util.Enumeration;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This class implements a panel that is used for displaying and
 * configuring the angle between model elements.
 */
public class MeasureAnglePage extends MeasurePage
  implements ItemListener {
  
  static private final PAN_CtlPoint[] planeNormals = new PAN_CtlPoint[] { 
      new PAN_CtlPoint(0.0, 0.0, 1.0), 
      new PAN_CtlPoint(0.0, 1.0, 0.0), 
      new PAN_CtlPoint(1.0, 0.0, 0.0) };

  static private final Color[] angleColors = new Color[] {Color.yellow, Color.green};

  private PAN_CtlPoint[] hitVectors = new PAN_CtlPoint[2];
  
  static private final int DEFAULT_FIELD_COLUMNS = 10;

  private CButton vertexSnapBox; 
  private CButton edgeSnapBox; 
  private CButton faceSnapBox; 
  private CCheckBox planeCheckBox; 
  private CComboBox planeCombo; 

  private ComboBoxUnit unitHandler; 
  private TextFieldUnit valueHandler; 
  private CTextField valueField; 
  private CLabel unitsLabel; 
  private CComboBox unitCombo; 

  /**
   * Constructs the page for the Measure Angle tool.
   *
   * @param dialog owning dialog
   */
  public MeasureAnglePage(VueBasicDialog dialog) {
    super(dialog);
    loadIdMaps();
    buildPanel();
  }

  /**
   * Creates the controls and restores the saved snap and unit settings.
   */
  protected void loadIdMaps() {
    
    vertexSnapBox = createToolButton("SM_SNAP_VERTEX");
    edgeSnapBox = createToolButton("SM_SNAP_EDGE");
    faceSnapBox = createToolButton("SM_SNAP_FACE");

    // Bit 1 is vertex, bit 2 edge and bit 4 face; the default 7 turns all three on.
    // saveSnapSettings writes the same mask back.
    int geomSnap = getProfile().getInteger("Options","ANGLE_GEOM_SNAP", 7);
    setButtonSelected(vertexSnapBox, (geomSnap & 1) != 0);
    setButtonSelected(edgeSnapBox, (geomSnap & 2) != 0);
    setButtonSelected(faceSnapBox, (geomSnap & 4) != 0);

    planeCheckBox = buildCheckBox("WITH_PLANE");
    planeCheckBox.addActionListener(this);
    planeCheckBox.setSelected(false);

    planeCombo = GUIFactory.createComboBox();
    planeCombo.setMaximumRowCount(3);
    planeCombo.addItem(getResource("XYPLANE"));
    planeCombo.addItem(getResource("XZPLANE"));
    planeCombo.addItem(getResource("YZPLANE"));
    planeCombo.addItemListener(this);
    planeCombo.setEnabled(planeCheckBox.isSelected());

    valueField = GUIFactory.createTextField();
    valueField.setEditable(false);
    valueField.setColumns(DEFAULT_FIELD_COLUMNS);

    valueHandler = new TextFieldUnit(valueField, 
      0, getIntegralDigits(), getFractionalDigits());
    getUnitsListener().addListener(valueHandler); 
    valueHandler.setSupportedUnits(getSupportedUnits());

    unitsLabel = buildLabel("UNITS_");
    int[] unitArray = Units.getList(UnitConstants.UNIT_TABLE, 0);
    unitCombo = GUIFactory.createComboBox();
    unitHandler = new ComboBoxUnit(unitCombo, 
      0, unitArray, getUnitsListener());
    unitHandler.setFirstValue(getProfile().getInteger("SMView", 
      "ANGLE_UNIT", 1));
  }

  ////////////////////////////////////////////////////////////////////////////
  // Panel
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Creates the panel with the snapping mode buttons.
   *
   * @return subpanel with components
   */
  protected CPanel createSnapPanel() {

    CPanel clipPlanePanel = GUIFactory.createPanel(new FlowLayout());
    clipPlanePanel.setBorder(GUIFactory.createTitledBorder(getResource("SM_SNAPPING_MODE")));

    clipPlanePanel.add(vertexSnapBox);
    clipPlanePanel.add(edgeSnapBox);
    clipPlanePanel.add(faceSnapBox);

    return clipPlanePanel;
  }

  /**
   * Lays out the controls of the angle measurement page.
   */
  public void buildPanel() {

    CPanel plane1 = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
    plane1.setBorder(GUIFactory.createTitledBorder(getResource("PLANE")));
    plane1.add(planeCheckBox);
    plane1.add(planeCombo);

    CPanel clipPlaneCombo = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
    clipPlaneCombo.setBorder(null);
    clipPlaneCombo.add(createSnapPanel());
    clipPlaneCombo.add(plane1);

    CPanel Angle1 = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
    Angle1.setBorder(GUIFactory.createTitledBorder(getResource("MEASURED_ANGLE")));
    Angle1.add(valueField);
    Angle1.add(unitsLabel);
    Angle1.add(unitCombo);

    CPanel panel = getPanel();
    panel.setLayout(new StackLayout(1, 3, 5, 5));
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    panel.setBorder(null);
    panel.setName(getTitle());
    panel.add(clipPlaneCombo);
    panel.add(Angle1);
  }

  ////////////////////////////////////////////////////////////////////////////
  // ActionListener and ItemListener Overrides
  ////////////////////////////////////////////////////////////////////////////

  /**
   *  Responds to toggling the snap buttons and the plane checkbox.
   *  @param ae the ActionEvent fired from the the source
   */
  public void actionPerformed(ActionEvent ae) {
    
    Object source = ae.getSource();
    if (source == vertexSnapBox) {
      setButtonSelected(vertexSnapBox, !vertexSnapBox.isSelected());
    } else if (source == edgeSnapBox) {
      setButtonSelected(edgeSnapBox, !edgeSnapBox.isSelected());
    } else if (source == faceSnapBox) {
      setButtonSelected(faceSnapBox, !faceSnapBox.isSelected());
    } else if (source == planeCheckBox) {
      planeCombo.setEnabled(planeCheckBox.isSelected());
      // A plane stands in for the second vector only when none has been measured yet; otherwise
      // the old result is cleared.
      if(planeCheckBox.isSelected() && 
          hitVectors[1] == null) {
        hitVectors[1] = getPlaneNormal();
        refreshAngle();
      } else {
        clear(false);
      }
    } 
    updateSnapOptions();
  }

  /**
   * Builds the geometry snap mask from the given snap types and applies
   * the snap options.
   *
   * @param snapTypes snapping types
   * @return result of applying the snap options
   */
  public boolean setSnapOptions(short[] snapTypes) {
    byte geomSnap = 0;
    for (int i = 0; snapTypes != null && i < snapTypes.length; i++) {
      // Snap type 4 sets the vertex bit and type 1 sets the edge bit; other types add nothing to
      // the mask.
      if (snapTypes[i] == 4) {
        geomSnap |= 1;
      } else if (snapTypes[i] == 1) {
        geomSnap |= 2;
      }
    }
    return setSnapOptions(snapTypes, false, geomSnap, 1);
  }

  /**
   * Handle combo selection events. 
   *
   * @param ie the ItemEvent object
   */
  public void itemStateChanged(ItemEvent ie) {
    Object source = ie.getSource();
    if (source == planeCombo) {
      hitVectors[1] = getPlaneNormal();
      refreshAngle();
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // Measure Methods
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Tests whether the hit differs from the last measured entity and warns
   * the user if it does not.
   *
   * @return true if the hit is distinct
   */
  private boolean isDistinctHit(EntityPointSet hit) {
    // test that we are not selected the same vertex twice!
    int entityCount = getEntityCount();
    if(entityCount > 0) {
      PAN_CtlPoint hitPoint = hit.getPointOne();
      // A null point is also rejected, so a hit without a position cannot start or extend a
      // measurement.
      if (hitPoint == null 
          || hitPoint.equals(getEntity(entityCount - 1).getPointOne())) {
        String msg = hit.getEntity().getType() == 
          8 ? getResource("DIFFERENT_EDGE") : 
            getResource("DIFFERENT_VERTEX");
        getDialog().showWarning(msg);
        return false;
      }
    }
    return true;
  }

  /**
   * Adds the measurement to the internal record and calculates the angle.
   *
   * @param hit measurement information 
   * @param draw true if the measurement should be drawn
   * @return number of measured entities
   */
  public int addEntity(EntityPointSet hit, boolean draw) {

    int entityCount = getEntityCount();
    if ((hit == null) || (hit.getEntity() == null)) {
      return entityCount;
    }
    
    // A completed pair starts a new measurement, so the third pick begins again from zero
    // entities.
    if(hitVectors[0] != null && hitVectors[1] != null) {
      clear(false); /* get rid of any old result */
      entityCount = 0;
    } 

    if (!isDistinctHit(hit)) {
      return entityCount;
    }
    
    // Exceptions from setHitVectors are logged and the hit is dropped. A false return does not
    // stop the entity from being added.
    try {
      setHitVectors(hit);
    } catch (Exception e) {
      Messages.debugMsg("Failed to set hit vector!!!", e);
      return entityCount;
    }
 
    int retval = super.addEntity(hit, draw);
    refreshAngle();

    return retval;
  }


  /**
   * Computes the angle in radians between the measurements.
   * @return 0.0 if there is an insufficient number of arguments
   */
  public double getAngle() {
    
    double angle = 0.0;
    if (hitVectors[0] == null || hitVectors[1] == null) {
      return angle;
    }
    // The dot product is clamped to [-1, 1] so that rounding just past 1 cannot make acos return
    // NaN; a result under 1e-9 rad is reported as exactly 0.
    double cd = hitVectors[0].dot(hitVectors[1]);
    if(cd > 1.0) {
      cd = 1.0;
    }
    if(cd < -1.0) {
      cd = -1.0;
    }
    angle = Math.acos(cd);
    if(angle < 1.0e-9) {
      return 0.0;
    }
    
    return angle;
  }

  /**
   * Refresh the angle measurement in model and GUI field.
   */
  private void refreshAngle() {

    if(hitVectors[0] == null || hitVectors[1] == null) {
      setMeasurementPerformed(false);
      valueHandler.clear();
    } else {
      valueHandler.setValueInUnitWithWidth(getAngle(), 0, 
        getFractionalDigits());
      setMeasurementPerformed(true); 
    }
    getActiveBean().getClientArea().repaint();
  }

  ////////////////////////////////////////////////////////////////////////////
  // Drawing
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Overrides super to draw two angle lines.
   *
   * @param g the graphics context for drawing
   */
  public void draw(Graphics g) {
    super.draw(g);
    int entityCount = getEntityCount();
    if(entityCount == 0) return;

    int edgeCount = 0;
    PAN_CtlPoint[] anglePoints = new PAN_CtlPoint[entityCount];
    for(int i = 0; i < entityCount; i++) {
      anglePoints[i] = getEntity(i).getPointOne();
      if(getEntity(i).getEntity().getType() == 9) {
        ++edgeCount;
        drawPoint(g, anglePoints[i], 0);
      }
    }
    
    if(hitVectors[0] == null ) return; // do not draw partial results

    int baseIndex = 0;
    // When two vertex hits exist, or the first hit is a vertex, the apex is the second point,
    // because the vectors run from that vertex.
    if(edgeCount >= 2 || (edgeCount == 1 && getEntity(0).getEntity().getType() == 9)) {
      baseIndex = 1;
    }
    if(baseIndex < entityCount) {
      drawPoint(g, anglePoints[baseIndex], 0);
      drawVector(g, anglePoints[baseIndex], hitVectors[0], angleColors[0]);
      if(hitVectors[1] != null) {
        drawVector(g, anglePoints[baseIndex], hitVectors[1], angleColors[1]);
      }
    }
  }

  /**
   * Sets the size to calculate text scale.
   *
   * @param size diagonal bounding box size
   */
  public void setCalibration(double size) {
    // do nothing
  }

  /**
   * Clears the old measurement data, including the measure object and entities.
   *
   * @param rendering true if device rendering is currently active   
   */
  public void clear(boolean rendering) {

    setMeasurementPerformed(false);
    valueHandler.clear();
    hitVectors[0] = null;
    // With a plane chosen, its normal stays ready as the second vector after a clear; otherwise
    // this sets it to null.
    hitVectors[1] = getPlaneNormal();
    super.clear(rendering);
    saveSnapSettings();
  }

  /**
   * Saves the user's GUI selections.
   */
  private void saveSnapSettings() {

    getProfile().addInteger("SMView", "ANGLE_UNIT", unitHandler.getFirstValue()); 
    int geomSnap = 0;
    if (vertexSnapBox.isSelected()) {
      geomSnap |= 1;
    }
    if (edgeSnapBox.isSelected()) {
      geomSnap |= 2;
    }
    if (faceSnapBox.isSelected()) {
      geomSnap |= 4;
    }
    getProfile().addInteger("Options", "ANGLE_GEOM_SNAP", geomSnap);
  }
  
  /**
   * Draws the angle marker. To create the marker, we draw some polylines in
   * for two vectors around the middle point.  Then we draw the arc.
   */
  private void drawAngleMarkers(Graphics g, PAN_CtlPoint[] points) {

    drawLine(g, points[0], points[1]);
    drawLine(g, points[1], points[2]);
    
    // These calls overwrite the stored hit vectors with the marker points, and normalize changes
    // them in place.
    hitVectors[0].setPoint(points[0]);
    hitVectors[1].setPoint(points[2]);

    double radius = 
        Math.min(hitVectors[0].offset(points[1]).norm(), 
                 hitVectors[1].offset(points[1]).norm()) / 2.0;
    PAN_CtlPoint com = new PAN_CtlPoint(hitVectors[0]).normalize().scale(radius);
    PAN_CtlPoint sum = hitVectors[0].cross(hitVectors[1]);
    PAN_CtlPoint crossproduct = sum.cross(hitVectors[0]).normalize().scale(radius);

    double fromAngle = 0.0;
    hitVectors[0].normalize();
    hitVectors[1].normalize();
    double deltaAngle = Math.acos(hitVectors[0].dot(hitVectors[1]));
    // arc step of 10 degrees, in radians
    Enumeration arcPoints = 
        GeometryMath.tessellateEllipse(
            points[1], com, crossproduct, fromAngle, 
            deltaAngle, 0.17453292519943295);
    drawPolyline(g, arcPoints);
  }

  ////////////////////////////////////////////////////////////////////////////
  // Accessors
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the two hit vectors for calculating the the angle.
   *
   * @param hit data for the measurement
   * @return false if no hit vector could be determined
   */
  private boolean setHitVectors(EntityPointSet hit) {

    int entityCount = getEntityCount();
    // The slot to fill is 0 on the first vector and 1 once the first exists.
    int hitCount = hitVectors[0] == null ? 0 : 1;
    switch (hit.getEntity().getType()) {
      case 7:
        // After a single vertex pick, the first vector runs from that vertex toward this hit, and
        // this hit's vector goes in slot 1.
        if(entityCount == 1 && 
            getEntity(0).getEntity().getType() == 9) {
          PAN_CtlPoint tmpHit = new PAN_CtlPoint(hit.getPointTwo());
          tmpHit.offset(getEntity(0).getPointOne());
          hitVectors[0] = tmpHit.scale(-1.0).normalize();
          hitCount = 1;
        }
        hitVectors[hitCount] = hit.getPointFour();
        PAN_CtlPoint normal = null;
        VueEntity entity = hit.getEntity();
        VueFaceInfo faceInfo = (VueFaceInfo) entity.getEntityInfo();
        /* For faces of shape 8, transform the face direction by the
         * entity transform (without translation) to get the vector.
         */
        if(faceInfo.getShape() == 8) {
          PAN_CtlPoint direction = faceInfo.getDirection(null);
          if(direction != null) {
            normal = entity.getEntityTransform().getCompleteTransform(null)
            .removeTranslation().transform(direction, direction).normalize();
          }
        }
        if(normal == null) {
          normal = hit.getPointThree();
        }
        hitVectors[hitCount] = normal;
        if (hitVectors[hitCount] == null) {
          Messages.debugMsg("Failed to set hit vector: Face normal is not available");
          return false;
        }
        break;
      case 8:
        if (entityCount == 1 && 
            getEntity(0).getEntity().getType() == 9) {
          PAN_CtlPoint tmpHit = new PAN_CtlPoint(hit.getPointTwo());
          tmpHit.offset(getEntity(0).getPointOne());
          hitVectors[0] = tmpHit.scale(-1.0).normalize();
          hitCount = 1;
        }
        hitVectors[hitCount] = hit.getPointFour();
        if (hitVectors[hitCount] == null) {
          entity = hit.getEntity();
          addDefaultHighlight(entity);
          VueEdgeInfo edgeInfo = (VueEdgeInfo) entity.getEntityInfo();
          HMatrix matrix = entity.getEntityTransform().getCompleteTransform(null);
          // Only edges of shape 2 fall back to the chord from start to end point; other shapes
          // without getPointFour fail.
          if (edgeInfo.getShape() == 2) {
            PAN_CtlPoint beg = edgeInfo.getStartPoint(null);
            PAN_CtlPoint end = edgeInfo.getEndPoint(null);
            hitVectors[hitCount] = 
                matrix.transform(end, end).offset(matrix.transform(beg, beg)).normalize();
          } else {
            Messages.debugMsg("Failed to set hit vector: Edge tangent is not available");
            return false;
          }
        }
        break;
      case 9: /* slanted vectors to vertex */
        if(entityCount > 0) {
          PAN_CtlPoint sumPt = new PAN_CtlPoint(hit.getPointOne());
          sumPt.offset(getEntity(entityCount - 1).getPointOne());
          // For two vertices, the direction is reversed so both vectors point away from the first
          // vertex.
          if(entityCount == 1 && 
              getEntity(0).getEntity().getType() == 9) {
            sumPt.scale(-1.0);
          }
          hitVectors[hitCount] = sumPt.normalize();
        } else {
          return false;
        }
        break;
      default:
        Messages.debugMsg("Failed to set hit vector: Hit type ot supported");
        return false;
    }
    return true;
  }

  /**
   * Returns true if the plane checkbox is checked.
   */
  public boolean isPlaneSelected() {
    return planeCheckBox.isSelected();
  }

  /**
   * Returns the normal of the plane selected in the drop-down, or null if
   * no plane is used. Selection index 0: x-y; 1: x-z; 2: y-z.
   * @return normal of secondary plane
   */
  public PAN_CtlPoint getPlaneNormal() {
    PAN_CtlPoint result = null;
    if (isPlaneSelected()) {
      int planeIndex = planeCombo.getSelectedIndex();
      // The combo order XY, XZ, YZ matches planeNormals, which holds the Z, Y and X axes.
      result = planeNormals[planeIndex];
    }
    return result;
  }

  /**
   * Returns the currently selected snap types.
   *
   * @return array of snap types, or null if none is selected.
   */
  public short[] getCurrentTypes() {
    
    // Five slots hold the most that can be set: three edge types, one vertex type and one face
    // type.
    short[] currentTypes = new short[5];
    int count = 0;
    if (edgeSnapBox.isSelected()) {
      currentTypes[count++] = 1;
      currentTypes[count++] = 2;
      currentTypes[count++] = 3;
    }
    if (vertexSnapBox.isSelected()) {
      currentTypes[count++] = 0;
    }
    if (faceSnapBox.isSelected()) {
      currentTypes[count++] = 4;
    }
    short[] types = null;
    if (count > 0) {
      types = new short[count];
      for (int i = 0; i < count; i++) {
        types[i] = currentTypes[i];
      }
    }
    return types;
  }

  /**
   * Gets the title for the measurement type.
   *
   * @return the measurement type string
   */
  public String getTitle() {
    return getResource("ANGLE");
  }

  /**
   * Returns an array of three points with which to draw the angle. The points
   * for two vectors around the middle point.
   *
   * @return anglePoints array
   */
  public PAN_CtlPoint[] getAnglePoints() {

    PAN_CtlPoint[] anglePoints;
    int entityCount = getEntityCount();
    if(entityCount == 0 || hitVectors[0] == null || hitVectors[1] == null) 
      return null;

    double objectRadius = get3DController().getModelExtents().
        getMaxExtents().getRadius();

    int edgeCount = 0;
    PAN_CtlPoint[] vertexes = new PAN_CtlPoint[entityCount];
    for(int i = 0; i < entityCount; i++) {
      vertexes[i] = getEntity(i).getPointOne();
      if(getEntity(i).getEntity().getType() == 9) ++edgeCount;
    }
    
    int angleIndex = 0;
    if(edgeCount >= 2 || (edgeCount == 1 && 
        getEntity(0).getEntity().getType() == 9)) {
      angleIndex = 1;
    }

    // Each ray is drawn at one sixth of the model's bounding radius, so the marker scales with the
    // model.
    PAN_CtlPoint ray1 = new PAN_CtlPoint(vertexes[angleIndex]).
        add(hitVectors[0], objectRadius / 6.0);
    PAN_CtlPoint ray2 = new PAN_CtlPoint(vertexes[angleIndex]);
    PAN_CtlPoint ray3 = new PAN_CtlPoint(vertexes[angleIndex]).
        add(hitVectors[1], objectRadius / 6.0);
    anglePoints = new PAN_CtlPoint[] {ray1, ray2, ray3};
    return anglePoints;
  }
}
