/*
 * Measures a circular or elliptical arc in one of two modes and shows its center, radius, axis
 * ratio, length and start, end and sweep angles in read-only fields. With the arc-geometry radio
 * button selected, each pick of an arc entity replaces the last one. Otherwise three points are
 * picked and a circle is fitted through them. Picks pass through onSelection and addEntity, and a
 * full set of picks triggers updateResults. That method stores the center and, in three-point
 * mode, an ArcInfo, and draw later reads both. Mode or snap changes clear the measurement and save
 * the choices to the profile, and loadIdMaps reads them back.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueMassProperties;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * This class implements the Arc tab of Measure dialog.
 */
public class MeasureArcPage extends MeasurePage implements ItemListener
{
    /**
     * Passed as the step when the three-point arc is tessellated, so a full 2π sweep spans 72
     * steps.
     */
    public static final double FIVE_DEGREES_IN_RADIANS =
	0.08726646259971647; // pi / 36

    /**
     * Geometry of an arc through three picked points.
     */
    private class ArcInfo
    {
	/**
	 * Distance from the center to the first point.
	 */
	private double radius = 0;
	/**
	 * First point relative to the center, so its length equals the radius.
	 */
	private PAN_CtlPoint startVector = null;
	/**
	 * Lies in the plane of the three points and is perpendicular to the start vector, with the
	 * same length; with the start vector it spans the arc's plane.
	 */
	private PAN_CtlPoint normal = null;
	/**
	 * Between 0 and 2π, measured from the first point to the third in the direction that passes
	 * the second.
	 */
	private double sweepAngle = 0;

	/**
	 * Needs getCenterPoint() set first. The points are shifted in place and shifted back at the
	 * end, and any failure, such as a null center, becomes IllegalArgumentException.
	 */
	ArcInfo(PAN_CtlPoint c[]) throws IllegalArgumentException
	{
	    try
	    {
		// Make the three points relative to the center
		int i;
		for (i = 0; i < 3; i++)
		    c[i].offset(getCenterPoint());

		// Offset subtracts and translate adds, so each point is now relative to the center.
		radius = c[0].norm();
		c[1].offset(c[0]);
		c[2].offset(c[0]);
		startVector = new PAN_CtlPoint(c[0]);
		// The cross product of the two chords from the first point is the plane normal for the
		// order first, second, third. Crossing it with the start vector turns that vector a
		// quarter turn toward the second point. Example: center at origin, points (1,0,0),
		// (0,1,0), (0,-1,0) give (0,0,2), then normal (0,1,0).
		normal =
		    c[1].cross(c[2]).cross(c[0]).normalize().scale(radius);
		c[1].translate(c[0]);
		c[2].translate(c[0]);

		// Cosine of the angle between the start vector and the third point, clamped below because
		// rounding can push it slightly past ±1 and acos would then return NaN.
		double dot = c[2].dot(startVector) / radius / radius;
		sweepAngle =
		    Math.acos(
			dot < -1.0 ? -1.0 : (dot > 1.0 ? 1.0 : dot) // [-1, 1]
		    ); // range: [0, pi]

		// A third point behind the normal means the arc passes the far side. In the example above
		// the cosine is 0, giving π/2, and the dot with the normal is -1, so the sweep becomes
		// 3π/2.
		if (c[2].dot(normal) < 0)
		{
		    sweepAngle = 2 * Math.PI - sweepAngle;
		}

		// Translate three points back
		for (i = 0; i < 3; i++)
		    c[i].translate(getCenterPoint());
	    }
	    catch (Throwable t)
	    {
		throw new IllegalArgumentException();
	    }
	}

        double getRadius()
	{
	    return radius;
        }

        PAN_CtlPoint getStartVector()
	{
	    return startVector;
        }

        PAN_CtlPoint getNormal()
	{
	    return normal;
        }

        double getSweepAngle()
	{
	    return sweepAngle;
        }

	/**
	 * The start and normal vectors serve as two equal-length ellipse axes, so the tessellation
	 * from angle 0 to the sweep is a circular arc. The result is whatever drawPolyline returns.
	 */
	boolean drawArc(Graphics g)
	{
	    return drawPolyline(g,
		GeometryMath.tessellateEllipse(getCenterPoint(),
		    getStartVector(), getNormal(), 0.0, getSweepAngle(),
		    FIVE_DEGREES_IN_RADIANS));
	}
    }

    /**
     * Shared column width for the six result text fields.
     */
    private static final int TEXT_FIELD_COLUMNS = 10;

    private CRadioButton arcGeometryButton; // select Arc entity or 3-point
    private CRadioButton angleVertexButton; // vertex mode if true

    private CButton vertexSnapButton;
    private CButton edgeSnapButton;
    private CButton faceSnapButton;

    private CButton calibrateButton;

    private ComboBoxUnit lengthUnitSelector;
    private ComboBoxUnit angleUnitSelector;

    private TextFieldUnit radiusField;
    private TextFieldUnit lengthField;
    private TextFieldUnit startAngleField;
    private TextFieldUnit endAngleField;
    private TextFieldUnit sweepAngleField;

    private CoordFields centerCoordFields;

    private CTextField startAngleText;
    private CTextField endAngleText;
    private CTextField sweepAngleText;
    private CTextField radiusText;
    private CTextField ratioText;
    private CTextField lengthText;

    private CComboBox lengthUnitCombo;
    private CComboBox angleUnitCombo;

    private PAN_CtlPoint centerPoint = null; // Center point
    /**
     * Only set in three-point mode, by updateResults, and reset by each addEntity;
     * drawThreePointArc reads it.
     */
    private ArcInfo arcInfo = null;

    /**
     * loadIdMaps must run before buildPanel, which lays out the controls it creates.
     */
    public MeasureArcPage(VueBasicDialog dlg)
    {
	super(dlg);
	loadIdMaps();
	buildPanel();
	EntityTypeFilter entityFilter =
	    new EntityTypeFilter(new int[] { 4,6});
	setEntityFilter(entityFilter);
    }

    /**
     * Null options, picks with no entity and entities inside an assembly are ignored; anything
     * else goes to the base class.
     */
    public void onSelection(RayTraceOptions options, boolean leftClick)
    {
	if (options == null)
	    return;

	VueEntity entity = getFirstEntity(options);
	if (entity == null)
	    return;

	if (isInAssembly(entity))
	    return;
	else
	{
	    super.onSelection(options, leftClick);
	}
    }

    private PAN_CtlPoint getCenterPoint()
    {
	return centerPoint;
    }

    private void setCenterPoint(PAN_CtlPoint pt)
    {
	centerPoint = pt;
    }

    private ArcInfo getArcInfo2()
    {
	return arcInfo;
    }

    private void setArcInfo(ArcInfo pArcInfo)
    {
	arcInfo = pArcInfo;
    }

    public void actionPerformed(ActionEvent event)
    {
	Object source = event.getSource();
	if (source == calibrateButton)
	{
	    performCalibration();
	}
	else if (source == arcGeometryButton)
	{
	    // Switching mode discards current picks. Snap buttons only matter for point picking, so
	    // the arc mode disables them.
	    clear(false);

	    vertexSnapButton.setEnabled(false);
	    edgeSnapButton.setEnabled(false);
	    faceSnapButton.setEnabled(false);
	}
	else if (source == angleVertexButton)
	{
	    clear(false);

	    vertexSnapButton.setEnabled(true);
	    edgeSnapButton.setEnabled(true);
	    faceSnapButton.setEnabled(true);
	}
	else if (source == vertexSnapButton)
	    setButtonSelected(vertexSnapButton, !vertexSnapButton.isSelected());
	else if (source == edgeSnapButton)
	    setButtonSelected(edgeSnapButton, !edgeSnapButton.isSelected());
	else if (source == faceSnapButton)
	    setButtonSelected(faceSnapButton, !faceSnapButton.isSelected());
	else
	    super.actionPerformed(event);

	// Runs after every event, including those passed to the base class, so snapping always matches
	// the current mode and buttons.
	updateSnapOptions();
    }

    public void itemStateChanged(ItemEvent event)
    {
	// Only the length-unit combo is handled here; the angle combo reports through the units
	// listener.
	if (lengthUnitSelector != null && (event.getSource() == lengthUnitCombo))
	    setMeasurementUnits(lengthUnitSelector.getFirstValue());
    }

    public boolean setSnapOptions(short[] types)
    {
	// Arc mode uses filter 0, and vertex mode uses 24 with the boolean argument true. Mass
	// properties are enabled only in arc mode.
	int filter = arcGeometryButton.isSelected() ? 0 : 24;

	setMassPropertiesEnabled(arcGeometryButton.isSelected());

	return setSnapOptions(types, filter != 0, (byte) 0, filter);
    }

    /**
     * @return the entity type picked in the current mode
     */
    public short getCurrentEntityType()
    {
	if (arcGeometryButton.isSelected())
	    return 8;
	return 9;
    }

    /**
     * Stale center and arc data are dropped first, so draw cannot use results from earlier picks.
     */
    public int addEntity(EntityPointSet ee, boolean addToTail)
    {
	setCenterPoint(null);
	setArcInfo(null);

	int cnt = getEntityCount();
	short type = getCurrentEntityType();
	// In arc mode each pick replaces the previous one. In point mode a fourth pick starts a new
	// set.
	if (cnt > 2 || type == 8)
	    clear(false);

	// A point that repeats the first pick, or is collinear with the first two, is rejected with a
	// warning and not added.
	if (type == 9
	    && !isNonCollinear(ee.getPointOne()))
	{
	    String text = getResource("DIFFERENT_VERTEX");
	    getDialog().showWarning(text);
	}
	else
	{
	    cnt = super.addEntity(ee, addToTail);
	    // Results are computed at once in arc mode, and in point mode once three points are held.
	    if (cnt > 2 || type == 8)
		updateResults();
	}

	return cnt;
    }

    public void draw(Graphics g)
    {
	super.draw(g);

	int i;
	int cnt = getEntityCount();
	// Arc mode draws the first picked entity. Point mode marks each picked point and, once there
	// are three, the center, radii and arc.
	if (getCurrentEntityType() == 8)
	{
	    if (cnt > 0)
	    {
		drawArcEntity(g, getEntity(0).getEntity());
	    }
	}
	else
	{
	    PAN_CtlPoint pt[] = new PAN_CtlPoint[cnt];
	    for (i = 0; i < cnt; i++)
	    {
		pt[i] = getEntity(i).getPointOne();
		drawPoint(g, pt[i], 0);
	    }
	    if (cnt > 2)
		drawThreePointArc(g, pt);
	}
    }

    public void onCoordinateSystemChanged()
    {
	updateResults();
    }

    /**
     * The dialog is seeded with the current radius and length unit. A cancelled dialog changes
     * nothing.
     */
    public void performCalibration()
    {
	SMVueCalibratDialog dlg =
	    new SMVueCalibratDialog(getDialog());

	dlg.setRes("RAD_CALIBR", "MEASURED_RAD");
	dlg.set(radiusField.getValue(), getCurrentUnit(1));
	dlg.show();

	if (!dlg.getResult())
	    return;

	boolean abort = false;
	boolean recalToLaterRev = true;

	// With a markup bean, result 0 applies the calibration and relabels the existing measurement
	// entities. Result 1 applies it without relabeling, and any other result aborts. Without a
	// bean the calibration is applied and nothing is relabeled.
	MarkupBean markupObj = getActiveBean().getMarkupBean();
	if (markupObj != null)
	{
	    int result = getRecalibrateMeasurementEntities(getFrame());

	    abort = (result != 0 && result != 1);
	    recalToLaterRev = (result != 0);
	}

	if (!abort)
	{
	    setCalibration(dlg.getCalibration());

	    if (!recalToLaterRev)
		updateMeasurementEntityLabels(markupObj, markupObj.getPage());
	}
    }

    /**
     * Only length outputs (center, radius, length) take the scale; the angle fields are left
     * unscaled.
     */
    protected void setCalibration(double scale)
    {
	scale = Units.getCalibrationFactor(1, scale);

	centerCoordFields.setCalibration(scale);

	radiusField.setScale(scale);
	lengthField.setScale(scale);

	applyCalibration(scale);
    }

    public void clear(boolean all)
    {
	// Calibration stays disabled until updateResults produces a new result.
	setMeasurementPerformed(false);

	calibrateButton.setEnabled(false);

	centerCoordFields.clear();

	radiusField.clear();
	lengthField.clear();

	startAngleField.clear();
	endAngleField.clear();
	sweepAngleField.clear();
	ratioText.setText("");

	super.clear(all);

	// Saving on every clear persists mode and snap choices, since mode switches also go through
	// clear.
	saveOptions();
    }

    private void saveOptions()
    {
	getProfile().addBoolean("Options", "ARC_ENTITY_SNAP", arcGeometryButton.isSelected());
	getProfile().addInteger("SMView", "ARC_ANGLE_UNIT", angleUnitSelector.getFirstValue());

	// Bits are 1 for vertex, 2 for edge and 4 for face, matching loadIdMaps. Vertex and face alone
	// store 5.
	int options = 0;
	if (vertexSnapButton.isSelected())
	    options |= 1;
	if (edgeSnapButton.isSelected())
	    options |= 2;
	if (faceSnapButton.isSelected())
	    options |= 4;
	getProfile().addInteger("Options", "ARC_GEOM_SNAP", options);
    }

    private void drawArcEntity(Graphics g, VueEntity entity)
    {
	// The center was stored in the entity's own coordinates by updateResults, so it and the arc
	// end points are mapped through the entity's complete transform before drawing.
	HMatrix m = entity.getEntityTransform().getCompleteTransform(null);

	// Draw center point
	PAN_CtlPoint center = m.transform(getCenterPoint(), null);
	drawPoint(g, center, 1);

	// Draw two lines
	PAN_CtlPoint pt = new PAN_CtlPoint();
	VueEdgeInfo arcEdgeInfo = (VueEdgeInfo)entity.getEntityInfo();
	drawLine(g, center,
	    m.transform(arcEdgeInfo.getStartPoint(pt), pt));
	drawLine(g, center,
	    m.transform(arcEdgeInfo.getEndPoint(pt), pt));

	outputTransientHighlight(entity);
    }

    private void drawThreePointArc(Graphics g, PAN_CtlPoint p[])
    {
	// Three-point data is already in model coordinates, so no transform is applied. This needs the
	// ArcInfo built when the third point was added.
	drawPoint(g, getCenterPoint(), 1);
	drawLine(g, getCenterPoint(), p[0]);
	drawLine(g, getCenterPoint(), p[2]);
	getArcInfo2().drawArc(g);
    }

    private void updateResults()
    {
	double radiusInMUnit = 0.0;
	double sweepInRad = 0.0;

	PAN_CtlPoint centerPt = null;

	double ratio = 1.0;
	double length = 0.0;
	double startInRad = 0.0;
	double endInRad = 0.0;

	// In arc mode the radius is the major-axis length times the transform scale. The ratio is
	// minor over major, or 1 when there is no minor axis or the radius is zero.
	if (getCurrentEntityType() == 8)
	{
	    VueEntity entity = getEntity(0).getEntity();

	    HMatrix m = entity.getEntityTransform().getCompleteTransform(null);
	    VueEdgeInfo arcEdgeInfo = (VueEdgeInfo)entity.getEntityInfo();
	    VueArcInfo arcInfo = arcEdgeInfo.getArcInfo();

	    PAN_CtlPoint majorAxis = arcInfo.getMajorAxis(null);
	    PAN_CtlPoint minorAxis = arcInfo.getMinorAxis(null);

	    radiusInMUnit =
		majorAxis == null ? 0 : majorAxis.norm() * m.getScale();
	    ratio = minorAxis != null && radiusInMUnit != 0 ?
		minorAxis.norm() / majorAxis.norm() : 1.0;
	    centerPt = arcInfo.getCenter(getCenterPoint());
	    // Kept untransformed for drawArcEntity, which applies the transform itself.
	    centerPoint = centerPt;

	    startInRad = arcInfo.getStartAngle();
	    endInRad = arcInfo.getEndAngle();
	    centerPt = m.transform(centerPt, null);
	    // A ratio within 1e-12 of 1 is treated as a circle, so length is radius times sweep. An
	    // ellipse takes its length from mass properties, and an IllegalStateException there leaves
	    // the fields unfilled.
	    if (Math.abs(ratio - 1.0) < 1.E-12)
	    {
		sweepInRad = endInRad - startInRad;
		length = radiusInMUnit * sweepInRad;
	    }
	    else
	    {
		try
		{
		    VueMassProperties props = get3DController().getMassProperties(
			new VueEntity[] {entity});
		    length = props == null ? 0 : props.getLength();
		}
		catch (IllegalStateException ise)
		{
		    return;
		}
	    }
	}
	else
	{
	    PAN_CtlPoint[] pt = new PAN_CtlPoint[3];
	    int i;
	    for (i = 0; i < 3; i++)
		pt[i] = getEntity(i).getPointOne();

	    centerPt = GeometryMath.circleCenter(pt, getCenterPoint());
	    // The center must be stored before ArcInfo is built, because its constructor reads
	    // getCenterPoint().
	    centerPoint = centerPt;
	    setArcInfo(new ArcInfo(pt));
	    radiusInMUnit = getArcInfo2().getRadius();
	    sweepInRad = getArcInfo2().getSweepAngle();
	    length = radiusInMUnit * sweepInRad;
	    // The start angle uses only x and y. It is first moved into [0, 2π) and then lowered so
	    // the end does not pass 2π. Example: atan2 gives -π/2, normalized 3π/2; with sweep π the
	    // end would be 5π/2, so the start becomes -π/2 and the end π/2.
	    startInRad =
		Math.atan2(
		    pt[0].y - getCenterPoint().y,
		    pt[0].x - getCenterPoint().x); // [-pi, pi]
	    while (startInRad < 0)
		startInRad += 2 * Math.PI;
	    while (startInRad + sweepInRad > 2 * Math.PI)
		startInRad -= 2 * Math.PI;
	    endInRad = startInRad + sweepInRad;
	}

	int fracPart = getFractionalDigits();

	int anglePrec = fracPart;
	// When the angle unit value is 1, angles get one fewer fractional digit once there are more
	// than 4. Six digits become five, for example.
	if (angleUnitSelector.getFirstValue() == 1
	    && anglePrec > 4)
	    anglePrec--;

	centerCoordFields.setPoint(centerPt);
	radiusField.setValueInUnitWithWidth(radiusInMUnit,
	    getModelUnit(), fracPart);
	ratioText.setText(formatValue(ratio));
	lengthField.setValueInUnitWithWidth(length,
	    getModelUnit(), fracPart);

	startAngleField.setValueInUnitWithWidth(startInRad,
	    0, anglePrec);  // in rad
	endAngleField.setValueInUnitWithWidth(endInRad,
	    0, anglePrec);  // in rad
	// The sweep is shown as end minus start in both modes, so it shows even for an ellipse.
	sweepAngleField.setValueInUnitWithWidth(endInRad - startInRad,
	    0, anglePrec);  // in rad

	calibrateButton.setEnabled(true);

	setMeasurementPerformed(true);
    }

    /**
     * A null point is rejected. With no picks the test vector stays (1,1,1) of norm √3, so any
     * point passes. With one pick it is the offset from that pick, failing when the points
     * coincide. With two it is the cross product of the offsets from both, zero when collinear.
     * With three or more it is zeroed.
     */
    private boolean isNonCollinear(PAN_CtlPoint pt)
    {
	if (pt == null)
	    return false;

	PAN_CtlPoint p1 = new PAN_CtlPoint(1, 1, 1);
	int cnt = getEntityCount();
	if (cnt > 0)
	{
	    p1.setPoint(pt);
	    p1.offset(getEntity(0).getPointOne());
	}
	if (cnt > 1)
	    p1 = new PAN_CtlPoint(pt).offset(getEntity(1).getPointOne()).cross(p1);
	if (cnt > 2)
	    p1.setPoint(0, 0, 0);

	return p1.norm() > 1.0E-12;
    }

    public short[] getCurrentTypes()
    {
	// Point mode returns null when no snap button is selected.
	return arcGeometryButton.isSelected() ? new short[] {8}
	    : getGeometrySnapTypes();
    }

    private short[] getGeometrySnapTypes()
    {
	// Sized for the most entries possible: three for edge, one for vertex, one for face. Edge plus
	// face alone yields {1,2,3,4}.
	short types[] = new short[5];
	int cnt = 0;

	if (edgeSnapButton.isSelected())
	{
	    types[cnt++] = 1;
	    types[cnt++] = 2;
	    types[cnt++] = 3;
	}
	if (vertexSnapButton.isSelected())
	    types[cnt++] = 0;
	if (faceSnapButton.isSelected())
	    types[cnt++] = 4;

	short[] newTypes = null;

	if (cnt > 0)
	{
	    newTypes = new short[cnt];
	    for (int i = 0; i < cnt; i++)
		newTypes[i] = types[i];
	}

	return newTypes;
    }

    protected void loadIdMaps()
    {
	vertexSnapButton = createToolButton("SM_SNAP_VERTEX");
	edgeSnapButton = createToolButton("SM_SNAP_EDGE");
	faceSnapButton = createToolButton("SM_SNAP_FACE");

	// Default 7 sets all three bits, so every snap type starts selected.
	int snapTypes = getProfile().getInteger("Options", "ARC_GEOM_SNAP", 7);
	setButtonSelected(vertexSnapButton, (snapTypes & 1) != 0);
	setButtonSelected(edgeSnapButton, (snapTypes & 2) != 0);
	setButtonSelected(faceSnapButton, (snapTypes & 4) != 0);

	centerCoordFields = new CoordFields();

	startAngleText = GUIFactory.createTextField();
	centerCoordFields.getCoordTextField_GUI().setColumns(20);
	// Angle fields use unit type 0, and radius and length use type 1 with the model unit. All
	// register with the units listener so they redisplay when units change.
	startAngleField = new TextFieldUnit(startAngleText,
	    0, getIntegralDigits(), getFractionalDigits());
	getUnitsListener().addListener(startAngleField);
	startAngleField.setSupportedUnits(getSupportedUnits());

	endAngleText = GUIFactory.createTextField();
	endAngleField = new TextFieldUnit(endAngleText,
	    0, getIntegralDigits(), getFractionalDigits());
	getUnitsListener().addListener(endAngleField);
	endAngleField.setSupportedUnits(getSupportedUnits());

	sweepAngleText = GUIFactory.createTextField();
	sweepAngleField = new TextFieldUnit(sweepAngleText,
	    0, getIntegralDigits(), getFractionalDigits());
	getUnitsListener().addListener(sweepAngleField);
	sweepAngleField.setSupportedUnits(getSupportedUnits());

	radiusText = GUIFactory.createTextField();
	radiusField = new TextFieldUnit(radiusText,
	    1, getIntegralDigits(),
	    getFractionalDigits(), getModelUnit());
	getUnitsListener().addListener(radiusField);
	radiusField.setSupportedUnits(getSupportedUnits());

	ratioText = GUIFactory.createTextField();

	lengthText = GUIFactory.createTextField();
	lengthField = new TextFieldUnit(lengthText,
	    1, getIntegralDigits(),
	    getFractionalDigits(), getModelUnit());
	getUnitsListener().addListener(lengthField);
	lengthField.setSupportedUnits(getSupportedUnits());

	// ====== Angle units combo box ======
	int[] supportedUnits =
	    Units.getList(UnitConstants.UNIT_TABLE, 0);

	angleUnitCombo = GUIFactory.createComboBox();
	angleUnitSelector =
	    new ComboBoxUnit(angleUnitCombo, 0,
		supportedUnits, getUnitsListener());
	angleUnitSelector.setFirstValue(
	    getProfile().getInteger("SMView", "ARC_ANGLE_UNIT", 1));

	// ====== Length units combo box ======
	int[] supportedLengthUnits = Constants.LENGTHUNITS_LIST;

	lengthUnitCombo = GUIFactory.createComboBox();
	lengthUnitSelector = new ComboBoxUnit(
	    lengthUnitCombo, 1,
	    supportedLengthUnits,
	    getUnitsListener(), getModelUnit());

	// A length-unit change refreshes the center coordinates here, and itemStateChanged applies the
	// new measurement unit.
	lengthUnitCombo.addActionListener(new ActionListener()
	{
	    public void actionPerformed(ActionEvent ae)
	    {
		// refresh the center coordinates, which show a length unit
		centerCoordFields.textValueChanged( null );
	    }
	});

	lengthUnitSelector.setFirstValue(
	    getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));

	// Added after the stored unit is set, so loading the profile value does not trigger
	// itemStateChanged.
	lengthUnitCombo.addItemListener(this);

	calibrateButton = buildButton("CALIBRATE");
	calibrateButton.setEnabled(false);
	calibrateButton.addActionListener(this);

	CButtonGroup bGroup = GUIFactory.createButtonGroup();
	angleVertexButton = buildRadioButton("ANGLE_VERTEX", bGroup, this);
	arcGeometryButton = buildRadioButton("ARC_GEOMETRY", bGroup, this);

	boolean arcEntityButton =
	    getProfile().getBoolean("Options", "ARC_ENTITY_SNAP", false);
	if (arcEntityButton)
	    arcGeometryButton.setSelected(true);
	else
	    angleVertexButton.setSelected(true);

	// Snap buttons start disabled in arc mode, matching what actionPerformed does on a mode
	// switch.
	vertexSnapButton.setEnabled(!arcEntityButton);
	edgeSnapButton.setEnabled(!arcEntityButton);
	faceSnapButton.setEnabled(!arcEntityButton);

	startAngleText.setEditable(false);
	endAngleText.setEditable(false);
	sweepAngleText.setEditable(false);
	radiusText.setEditable(false);
	ratioText.setEditable(false);
	lengthText.setEditable(false);

	startAngleText.setColumns(TEXT_FIELD_COLUMNS);
	endAngleText.setColumns(TEXT_FIELD_COLUMNS);
	sweepAngleText.setColumns(TEXT_FIELD_COLUMNS);
	radiusText.setColumns(TEXT_FIELD_COLUMNS);
	ratioText.setColumns(TEXT_FIELD_COLUMNS);
	lengthText.setColumns(TEXT_FIELD_COLUMNS);
    }

    public void buildPanel()
    {
	CPanel topPanel = getPanel();
	topPanel.setLayout(new StackLayout(1, 3, 5, 5));
	topPanel.setBorder(null);
	topPanel.setName(getTitle());

	// The mode and snap row sits above the results.
	topPanel.add((Component) getClipPlane2());
	topPanel.add((Component) buildArcInfoPanel());
    }

    /**
     * The mode radio buttons are stacked on the left and the three snap toggles sit in a titled
     * box beside them.
     */
    protected CPanel getClipPlane2()
    {
	CPanel topPanel =
	    GUIFactory.createPanel(
		new StackLayout(2, 3, 5, 5));
	topPanel.setBorder(null);

	CPanel p =
	    GUIFactory.createPanel(
		new StackLayout(1, 12, 5, 5));
	p.setBorder(null);
	p.add((Component) angleVertexButton, "Center");
	p.add((Component) arcGeometryButton, "Center");
	topPanel.add((Component) p);

	p = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
	p.setBorder(GUIFactory.createTitledBorder(getResource("SM_SNAPPING_MODE")));
	p.add((Component) vertexSnapButton);
	p.add((Component) edgeSnapButton);
	p.add((Component) faceSnapButton);
	topPanel.add((Component) p);
	return topPanel;
    }

    /**
     * Rows hold a label and a value. The length-unit combo sits beside the ratio field and the
     * calibrate button beside the length. The angle group follows, and both go into a titled box.
     */
    protected CPanel buildArcInfoPanel() {
	CPanel p = GUIFactory.createPanel(new StackLayout(
	    2, 3, 5, 5));
	p.setBorder(null);

	p.add((Component) buildLabel("CENTER_"));
	p.add((Component) centerCoordFields.getCoordTextField_GUI());

	p.add((Component) buildLabel("RADIUS"));
	CPanel lengthPanel = GUIFactory.createPanel(new BorderLayout());
	lengthPanel.setBorder(null);
	lengthPanel.add((Component) radiusText, BorderLayout.BEFORE_LINE_BEGINS);
	lengthPanel.add((Component) buildLabel("DIST_UNITS"), BorderLayout.AFTER_LINE_ENDS);
	p.add((Component) lengthPanel);

	p.add((Component) buildLabel("RATIO_"));
	lengthPanel = GUIFactory.createPanel(new BorderLayout());
	lengthPanel.setBorder(null);
	lengthPanel.add((Component) ratioText, BorderLayout.BEFORE_LINE_BEGINS);
	lengthPanel.add((Component) lengthUnitCombo, BorderLayout.AFTER_LINE_ENDS);
	p.add((Component) lengthPanel);

	p.add((Component) buildLabel("LENGTH_"));
	lengthPanel = GUIFactory.createPanel(new BorderLayout());
	lengthPanel.setBorder(null);
	lengthPanel.add((Component) lengthText, BorderLayout.BEFORE_LINE_BEGINS);
	lengthPanel.add((Component) calibrateButton, BorderLayout.AFTER_LINE_ENDS);
	p.add((Component) lengthPanel);

	// Set Angle section
	CPanel c = GUIFactory.createPanel(new StackLayout(
	    4, 3, 5, 5));
	c.setBorder(GUIFactory.createTitledBorder(getResource("ANGLES")));

	c.add((Component) buildLabel("START"));
	c.add((Component) startAngleText);

	c.add((Component) buildLabel("END"));
	c.add((Component) endAngleText);

	c.add((Component) buildLabel("SWEEP"));
	c.add((Component) sweepAngleText);

	c.add((Component) buildLabel("UNITS_"));
	c.add((Component) angleUnitCombo);

	// Arc Info Section
	CPanel q =
	    GUIFactory.createPanel(
		new StackLayout(1, 3, 5, 5));
	q.setBorder(GUIFactory.createTitledBorder(getResource("ARC_INFO")));
	q.add((Component) p);
	q.add((Component) c);

	return q;
    }

    public String getTitle()
    {
	return getResource("ARC");
    }

    /**
     * Resyncs the length-unit combo with the current measurement units.
     */
    public void updateLengthUnitFromProfile()
    {
	lengthUnitSelector.setFirstValue(
	    getMeasurementUnits());
    }
}
