package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DPath;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/*
 * This class represents the panel used to measure areas and perimeters.
 */

public class MeasureAngleMode
    extends MeasureOptionsPanel
    implements ItemListener
{

    //  Area label

    private CLabel areaLabel;

    //  Perimeter label

    private CLabel perimeterLabel;

    //  Display area

    private CTextField areaField;

    //  Display perimeter

    private CTextField perimeterField;

    //  Area unit combobox

    private CComboBox areaUnitCombo;

    //  Perimeter unit combobox

    private CComboBox perimeterUnitCombo;

    //  Area measurement

    private double area;

    //  Perimeter measurement

    private double perimeter;

    //  Net result display.

    private CTextField netResultField;

    //  Net result label.

    private CLabel netResultLabel;

    //  Add to current measurement.

    private CRadioButton addRadio;

    private CLabel addLabel;

    //  Subtract from current measurement.

    private CRadioButton subtractRadio;

    private CLabel subtractLabel;

    //  Neither add nor subtract.

    private CRadioButton noneRadio;

    //  Button to reset the accumulated net result.

    private CButton clearButton;

    //  The running total for area.

    private double accumulatedArea = 0;

    //  The sign applied when adding the current area to the running total.

    private double netSign = 0;

    //  The last index of the selected unit. Used to keep track of change in index for measurement units.

    private int lastUnitIndex = 0xFFFF;

    //  Angle tolerance of five degrees, in radians.

    protected final static double ANGLE_TOLERANCE = 0.08726646259971647;


    //  the constructor for MeasureAngleMode

    public MeasureAngleMode(VueBasicDialog owner)
    {

        //  Call the superclass constructor.

        super(owner);

        //  Build the layout and other GUI components within this
        //  mode

        buildLayout();

    }


    //  This method is used to build the content panel that is
    //  used by this measure mode.
    //  Returns:  the content panel

    @Override
    protected CPanel buildContentPanel()
    {

        //  Create the labels for displaying the measurements.

        areaLabel                           = createLabel( "AREA_LABEL" );  //  This is the area label.

        // Read-only output field; the value is always written by setSelectedPoints, rescaleLength
        // or resetMeasurement, never typed by the user.
        areaField                           = GUIFactory.createTextField();
        areaField.setColumns( 12 );
        areaField.setEditable( false );

        perimeterLabel                      = createLabel( "PERIMETER_LABEL" );

        perimeterField                      = GUIFactory.createTextField();
        perimeterField.setColumns( 12 );
        perimeterField.setEditable( false );

        //  Create the combobox for the area units.

        areaUnitCombo = createUnitCombo( 2 );
        // This panel listens for unit changes, so a new area unit reaches the base class's rescale
        // path rather than a full recompute.
        areaUnitCombo.addItemListener( this );

        CLabel l = createLabel( "UNITS_" );  // This is the "UNITS" label (for area units).

        //  Create the perimeter "units" combobox.

        perimeterUnitCombo = createUnitCombo( 0 );
        // Perimeter unit changes reach rescaleSecondary, which scales linearly, unlike the squared
        // rescale for the area.
        perimeterUnitCombo.addItemListener( this );

        CLabel l1 = createLabel( "UNITS_" ); // This is the "UNITS" label (for perimeter units).

        CPanel areaPanel = GUIFactory.createPanel( new StackLayout( 4, 5, 5, 5 ) );
        areaPanel.setBorder( null );

        areaPanel.add( areaLabel );
        areaPanel.add( areaField );
        areaPanel.add( l );
        areaPanel.add( areaUnitCombo );

        areaPanel.add( perimeterLabel );
        areaPanel.add( perimeterField );
        areaPanel.add( l1 );
        areaPanel.add( perimeterUnitCombo );

        CPanel netValuePanel = buildNetResultPanel();

        CPanel outerPanel = GUIFactory.createPanel( new StackLayout( 1, 5, 5, 5 ) );
        outerPanel.setBorder( null );

        // This titled border replaces the null border set just above, so the earlier call has no
        // lasting effect.
        outerPanel.setBorder( GUIFactory.createTitledBorder( getResource2( "ECAD_MEASURED_AREA" ) ) );
        outerPanel.add( areaPanel );
        outerPanel.add( netValuePanel );

        return outerPanel;

    }


    /**
     *  Creates and returns the panel displaying the net result value.
     *
     *  @return  The new net result panel.
     */
    private CPanel buildNetResultPanel()
    {

        //  Net result value display.

        netResultField  = GUIFactory.createTextField();
        netResultField.setColumns( 9 );
        netResultField.setEditable( false );
        // Starts at "0" to match accumulatedArea, which starts at zero.
        netResultField.setText( "0" ); // intitial value

        CButtonGroup group = GUIFactory.createButtonGroup();

        addRadio = createRadioButton( "NET_RESULT_ADD",      group, this ); // set this button's ActionListener

        subtractRadio = createRadioButton( "NET_RESULT_SUBTRACT", group, this ); // set this button's ActionListener

        noneRadio = createRadioButton( "NONE", group, this ); // set this button's ActionListener

        // "None" starts selected to match netSign starting at 0, so no area is added to the total
        // until the user picks add or subtract.
        noneRadio.setSelected( true );

        clearButton = createButton( "CLEAR" );
        // The Clear button's events are handled in actionPerformed, which zeroes accumulatedArea
        // and the net field.
        clearButton.addActionListener( this );

        CPanel cPanel = GUIFactory.createPanel( new BorderLayout() );
        cPanel.add( clearButton, BorderLayout.BEFORE_LINE_BEGINS );

        CPanel outerPanel = GUIFactory.createPanel( new StackLayout( 2, 3, 5, 5 ) );
        outerPanel.setBorder( GUIFactory.createTitledBorder( getResource2( "NET_RESULT" ) ) );

        CPanel valuePanel = GUIFactory.createPanel( new StackLayout( 1, 3, 5, 5 ) );
        valuePanel.setBorder( GUIFactory.createEmptyBorder( new Insets( 0, 0, 0, 0 ) ) );
        valuePanel.add( netResultField );
        valuePanel.add( cPanel );
        outerPanel.add( valuePanel );

        CPanel radioPanel = GUIFactory.createPanel( new StackLayout( 1, 1, 0, 0 ) );
        radioPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( 0, 0, 0, 0 ) ) );
        radioPanel.add( addRadio );
        radioPanel.add( subtractRadio );
        radioPanel.add( noneRadio );

        outerPanel.add( radioPanel );

        return outerPanel;

    }


    // Sets the area.

    private void setArea( double area )
    {
        //  Set the area.

        this.area = area;

    }   // end of setArea()


    // Returns the area.  The returned value is NOT calibrated.

    private double getArea()
    {
        //  Return the area (without any calibration applied).

        return area;

    }   // end of getArea()


    //  Sets the perimeter.  The argument *MUST*
    //  not have any calibration applied.

    private void setPerimeter( double length )
    {
        //  Set the perimeter.

        this.perimeter = length;

    }   // end of setPerimeter()


    //  Returns the perimeter.  The returned value is NOT calibrated!
    //  Returns: Not calibrated

    private double getPerimeter()
    {
        //  Returns the perimeter.  The returned value is NOT calibrated!

        return perimeter;

    }   // end of getPerimeter()


    //  Computes the area and perimeter for the given points and adds
    //  the area to the net result.

    @Override
    public void applyPoints( Vector points )
    {
        // Passing true makes this call update the net total; other callers can pass false to
        // refresh the display without changing the total.
        setSelectedPoints( points, true );

    }   // end of applyPoints()


    //  Used when the selected points are changed.  The running net
    //  result is only updated when the update parameter is true.
    //  Parameter points: the selected PAN_CtlPoints
    //  Parameter update: whether to update the net result

    @Override
    public void setSelectedPoints( Vector points, boolean update )
    {

        // Read once up front; the same unit value feeds both the area and the perimeter
        // conversions below.
        int selUnits = getUnits(); // get the user's selected units

        double perim = 0.0;

        double area  = 0.0;

        //  Determine what type of geometry the points are from.  If
        //  the point type is an arc, or a path, then we must
        //  compute the area a different way.

        if ( ( getGeometry() != null ) &&
             ( getGeometry().getGeometryType() == 4 ) )
        {
            // Geometry type 4 is handled as an elliptic arc. Its area is the sector of the
            // ellipse, and its perimeter is the arc length plus the closing chord.
            Pan2DArc arc = (Pan2DArc) getGeometry();
            PAN_CtlPoint xAxisPoint = new PAN_CtlPoint( arc.getMajorAxis() );
            PAN_CtlPoint yAxisPoint = new PAN_CtlPoint( arc.getMinorAxis() );

            //  Calculate the start angle and end angle of the arc.

            xAxisPoint.scale( arc.getRadius() );
            // The minor semi-axis length is the radius times the ratio. For example, radius 10
            // with ratio 0.5 gives 5.
            yAxisPoint.scale( arc.getRadius() * arc.getRatio() );

            PAN_CtlPoint spt = new PAN_CtlPoint( arc.getStartPoint() );
            spt.offset( arc.getCenter() );
            // Only the direction from the centre is kept, so that angleBetween measures a pure
            // angle against the major axis.
            spt.normalize();

            PAN_CtlPoint ept = new PAN_CtlPoint( arc.getEndPoint() );
            ept.offset( arc.getCenter() );
            ept.normalize();

            double startAngle, endAngle;
            startAngle = GeometryMath.angleBetween( spt, arc.getMajorAxis() );
            double alpha = spt.dot( arc.getMinorAxis() );

            if ( alpha < 0.0 )
            {
                // angleBetween gives 0..pi. A point on the negative side of the minor axis is
                // reflected into pi..2pi so that the angle covers the full turn.
                startAngle = (Math.PI * 2.0) - startAngle;
            }

            endAngle = GeometryMath.angleBetween( ept, arc.getMajorAxis() );
            alpha    = ept.dot( arc.getMinorAxis() );

            if ( alpha < 0.0 )
            {
                endAngle = (Math.PI * 2.0) - endAngle;
            }

            if ( Math.abs( endAngle - startAngle ) < 1.0e-12 )
            {
                // If the start and end angles coincide, the arc is taken as a full ellipse, so the
                // sweep becomes 2pi rather than 0.
                endAngle += 2 * Math.PI;
            }

            double sAngle = startAngle;

            if ( startAngle > endAngle )
            {
                // When the arc wraps past angle 0, the start is moved down one turn so that sAngle
                // < endAngle. For example, start 350 degrees and end 10 degrees becomes start -10
                // degrees.
                sAngle -= Math.PI * 2.0;
            }

            // The reciprocal scale removes the view scale, so both lengths and areas are measured
            // in unscaled units.
            PAN_CtlPoint pt = new PAN_CtlPoint( 1.0/getScale().x, 1.0/getScale().y );
            PAN_CtlPoint srPt = new PAN_CtlPoint( xAxisPoint );
            srPt.scale( pt );

            //  Now compute the perimeter.

            PAN_CtlPoint p = new PAN_CtlPoint( arc.getStartPoint() );
            p.scale( pt );

            PAN_CtlPoint ep = new PAN_CtlPoint( arc.getEndPoint() );
            ep.scale( pt );

            //  The perimeter is the arc length plus the chord
            //  between the start and end points.

            perim = GeometryMath.ellipseArcLength( srPt.norm(),
                                                    arc.getRatio(),
                                                    sAngle,
                                                    endAngle,
                                                    false ) +
                    p.distanceFrom( ep );

            //  Now that we have the start angle and end angle, can
            //  compute the area.

            area = GeometryMath.ellipseSectorArea( srPt.norm(),
                                                   arc.getRatio(),
                                                   true,
                                                   GeometryMath.polarToParametricAngle( sAngle, arc.getRatio() ),
                                                   GeometryMath.polarToParametricAngle( endAngle, arc.getRatio() ),
                                                   true );
        } // end of if
        else if ( ( getGeometry() != null ) &&
                  ( getGeometry().getGeometryType() == 128 ) )
        {
            Pan2DPath ppath = (Pan2DPath) getGeometry();
            // The cast assumes a type-128 geometry always wraps a CGeneralPath.
            CGeneralPath path = (CGeneralPath) ppath.GetInternalShape();


            //  Scale the path before measuring it.

            PAN_CtlPoint sc = getScale();

            //  Apply a transform to the general path.

            Transform2D t2 = new Transform2D();
            t2.scale( new PAN_CtlPoint( 1.0/sc.x, 1.0/sc.y ) );

            // transform changes the geometry's own path in place, so the stored shape is
            // scaled back to its original size after it has been measured.
            if ( !t2.isIdentity() )
            {
                path.transform( t2 );
            }

            // The sign of the path area can depend on winding. Math.abs below makes the displayed
            // value independent of direction.
            area  = path.getArea();
            perim = path.getPerimeter();

            if ( !t2.isIdentity() )
            {
                Transform2D back = new Transform2D();
                back.scale( sc );
                path.transform( back );
            }

        } // end of else if
        else
        {
            area = computeArea( points );
            perim = computeCumulativeDistance( points );
        } // end of else

        //  Save the integer value of the x dots per inch.

        int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;

        //  Compute the "absolute area" first (i.e., the true number
        //  of square CL units used to represent the area).  This
        //  "absolute area" is used in calculations of the net result
        //  since no calibration is applied to it.

        double actualArea = Math.abs( area );

        // Lengths convert by this ratio, so areas need it squared. For example, a factor of 2 on
        // length gives a factor of 4 on area.
        double conversionScale = Util.getConversionFactor( getIndex(), dpi, selUnits ) /
                                 Util.getConversionFactor( selUnits, dpi );

        setArea( actualArea * conversionScale * conversionScale );

        //  Get the area.

        area = getArea();

        //  Calibrate the area so it can be displayed

        String areaValue = formatValue( calibrateValue( area ) );

        areaField.setText( areaValue );

        //  Do this so the left hand side of long values is first in view

        areaField.setCaretPosition( 0 );

        //  Now set the perimeter.


        actualArea = Math.abs( perim );

        // The perimeter uses the secondary unit index and is scaled only once, because it is a
        // length.
        conversionScale = Util.getConversionFactor( secondaryUnit, dpi, selUnits ) /
                                 Util.getConversionFactor( selUnits, dpi );

        setPerimeter( actualArea * conversionScale );

        //  Get the perimeter.

        perim = getPerimeter();

        // false selects length calibration. The area instead goes through calibrateValue, which
        // passes true.
        areaValue = formatValue( applyCalibration( false, perim ) ); // false - not a distance

        perimeterField.setText( areaValue );

        //  Do this so the left hand side of long values is first in view

        perimeterField.setCaretPosition( 0 );

        //  Now that the display is good for the user, now actually compute
        //  a running total of the net result.  The current status is passed
        //  as an argument.

        int index = getIndex();

        // 0xFFFF means no total has been recorded yet, so there is nothing to convert. Otherwise,
        // a total kept in the old unit is rescaled by the squared length ratio before the new area
        // is added.
        if ( ( lastUnitIndex != 0xFFFF ) &&
             ( index != lastUnitIndex ) )
        {

            double convScale = Util.getConversionFactor( index, dpi, getUnits() ) /
                               Util.getConversionFactor( lastUnitIndex, dpi, getUnits() );

            //  Convert the accumulated value to the "new" units.

            accumulatedArea = accumulatedArea * convScale * convScale;
            lastUnitIndex = index;

        } // end of if

        if ( update )
        {
            // A netSign of 0 (None) leaves the total unchanged, but the field is still refreshed
            // and lastUnitIndex is still recorded.
            if ( netSign > 0.0 )
            {
                accumulatedArea += getArea();
            } // end of if
            else if ( netSign < 0.0 )
            {
                accumulatedArea -= getArea();
            } // end of else

            netResultField.setText( formatValue( calibrateValue( accumulatedArea ) ) );
            // Recorded on update, so the total is marked as kept in the current unit.
            lastUnitIndex = index;

        } // end of if

    }   // end of setSelectedPoints()


    /**
     * @return the primary length units combobox
     */
    @Override
    protected CComboBox getLengthCombo()
    {
        // The area combo serves as the primary length combo for the base class, so changes to it
        // arrive through rescaleLength.
        return areaUnitCombo;
    }



    /**
     * @return the secondary length units combobox.
     */
    @Override
    protected CComboBox getSecondaryCombo()
    {
        return perimeterUnitCombo;
    }


    /**
     * Rescales the area by the square of the given length scale and
     * displays it again.
     */
    @Override
    protected void rescaleLength( double scale )
    {
        //  Rescale the area by the argument.

        setArea( getArea() * scale * scale );

        //  Display the area.

        String areaValue = formatValue( calibrateValue( getArea() ) );
        areaField.setText( areaValue );
        areaField.setCaretPosition( 0 );

    }   // end of rescaleLength()


    //  Rescales the perimeter by the given scale and displays it again.

    @Override
    protected void rescaleSecondary( double scale )
    {
        //  Rescale the perimeter by the argument.

        setPerimeter( getPerimeter() * scale );

        //  Display the perimeter.

        String areaValue = formatValue( applyCalibration( false, getPerimeter() ) );
        perimeterField.setText( areaValue );
        perimeterField.setCaretPosition( 0 );

    }   // end of rescaleSecondary()


    //  return the index representing the last measurement
    //  type made in this measure mode.
    //  Returns: 2 (area)

    @Override
    protected int getMeasureType()
    {

        //  Always return "area" as the measure type.


        return 2;

    }       // end of getMeasureType()


    //  This method resets the measurement for a given measure mode

    @Override
    protected void resetMeasurement()
    {

        //   Set the area to 0.

        areaField.setText( "0" );

        //   The current measurment is 0.

        area = 0.0;

        //   Set the perimeter to 0.

        perimeterField.setText( "0" );

        //   The current perimeter is 0.

        perimeter = 0.0;

        // Local fields are cleared before the base reset runs. The accumulated net total is not
        // cleared here; only Clear does that.
        super.resetMeasurement();

    }   // end of resetMeasurement()


    //  Calibrate the area.
    //  Parameter value: the value to calibrate
    //  Returns: the calibrated value

    protected double calibrateValue( double value )
    {
        // true selects area calibration, as opposed to the length calibration used for the
        // perimeter.
        return super.applyCalibration( true, value );

    }   // end of calibrateValue()


    //  This is the implementation of actionPerformed required by the
    //  ActionListener interface.  This code selects the items needed
    //  in order to get the correct action for the specific selection.

    @Override
    public void actionPerformed( ActionEvent ev )
    {

        //  Determine the"add to" or "subtract from" cumulative total
        //  currently in use.

        Object source = ev.getSource(); // get the selected object from the event

        // The radio buttons only set the sign for the next update; the current total is not
        // recalculated here.
        if ( source == addRadio ) // if the add radio button is selected
        {
            netSign = 1.0;

        } // end of else if
        else if ( source == subtractRadio ) // if the subtract radio button is selected
        {
            netSign = -1.0;

        } // end of else if
        else if ( source == noneRadio ) // if the none radio button is selected
        {
            netSign = 0.0;

        } // end of else if
        else if ( source == clearButton ) // is the Clear button is selected
        {
            accumulatedArea = 0.0;
            netResultField.setText( "0" );

        } // end of else if

        // Every event, including the ones handled above, is also passed on to the base class.
        super.actionPerformed( ev );

    } // actionPerformed()


    /**
     *  Computes the area enclosed by a sequence of points.  The polygon
     *  is closed by appending the first point to the sequence.  The area
     *  is computed with two different sums that are checked against each
     *  other, then divided by the current scale.
     *
     *  @param points  A sequence of PAN_CtlPoint objects defining the shape.
     *  @return        The area, divided by the current scale.
     */
    protected double computeArea( Vector points )
    {

        double r = 0;

        // Fewer than three points enclose no area, so 0 is returned without dividing by the scale.
        if ( ( points != null ) &&
             ( points.size() >= 3 ) )
        {
            try
            {
                //  Close the polygon.

                points.addElement( points.elementAt( 0 ) );

                //  First sum, over consecutive pairs of points.

                Enumeration en = points.elements();
                PAN_CtlPoint prev = en.hasMoreElements() ? (PAN_CtlPoint) en.nextElement() : null;

                while ( en.hasMoreElements() )
                {
                    PAN_CtlPoint next = (PAN_CtlPoint) en.nextElement();
                    // This expands to 0.5*(prev.x*next.y... shoelace form); it equals
                    // 0.5*(prev.y*next.x - prev.x*next.y). The sign depends on the winding
                    // direction.
                    r += 0.5 * ( prev.x * ( prev.y - next.y ) + prev.y * ( next.x - prev.x ) );
                    prev = next;
                }

                double firstArea = r;

                //  Second sum, using trapezoids.

                r = 0.0;
                PAN_CtlPoint pt1 = (PAN_CtlPoint) points.elementAt( 0 );

                for ( int i = 1; i < points.size(); i++ )
                {
                    PAN_CtlPoint pt2 = (PAN_CtlPoint) points.elementAt( i );
                    // Trapezoid rule. For the square (0,0),(1,0),(1,1),(0,1), this gives -1 for
                    // counter-clockwise order and matches the first sum.
                    r += 0.5 * ( ( pt1.y + pt2.y ) * ( pt2.x - pt1.x ) );
                    pt1 = pt2;
                }

                // If the two sums differ by more than 0.005, the method reports an error but still
                // returns the trapezoid result r.
                if ( Math.abs( firstArea - r ) > 0.005 )
                {
                    throw new IllegalStateException( "ERROR IN COMPUTING AREA" );
                }
            }
            catch ( Exception ex )
            {
                Messages.error( "Exception while computing area", ex );
            }

            PAN_CtlPoint sc = getScale();
            // An area scales by both axes, so it is divided by sc.x*sc.y. For example, a scale of
            // 2×3 divides the area by 6.
            return r / ( sc.x * sc.y );

        }   // end of if


        return r;

    }   // end of computeArea()


    @Override
    public String getPanelName()
    {
        return getResource2( "AREA" );
    }


    @Override
    public void setMeasuring( boolean measuring )
    {
        super.setMeasuring( measuring );
        loadMeasurementUnits(); // load the measurement units
        // The stored profile unit, default 1, becomes the perimeter unit each time measuring is
        // toggled.
        selectSecondaryUnit( getProfile3().getInteger( "Options", "MEASUREMENTUNITS", 1 ) );
    }

}
