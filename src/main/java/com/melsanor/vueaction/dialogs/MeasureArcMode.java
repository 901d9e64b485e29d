package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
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
import com.melsanor.gui.border.CBorder;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

/*
 * This class represents the panel used to measure distances.
 */

public class MeasureArcMode
    extends MeasureOptionsPanel
{

    private static final String CUMULATIVE_KEY = "Cumulative";

    //  Distance display.

    private CTextField distanceField;

    //  Delta x display.

    private CTextField deltaXField;

    //  Delta y display.

    private CTextField deltaYField;

    //  Manhattan distance display.

    private CTextField manhattanField;

    //  Unit combobox

    private CComboBox unitCombo;

    // button for calibration

    private CButton calibrateButton;

    //  Select cumulative distance

    protected CCheckBox cumulativeBox;

    private double deltaXValue;

    private double deltaYValue;

    //  The current distance

    private double distance;


    //  the constructor for MeasureArcMode
    //  Parameter owner: the owning dialog

    public MeasureArcMode( VueBasicDialog owner )
    {
        //  Call the superclass constructor.

        super( owner );

        // Created before buildLayout, because buildContentPanel configures and adds this checkbox.
        cumulativeBox = GUIFactory.createCheckBox();

        //  The initial distance is 0.

        distance = 0;

        //  Build the layout and other GUI components within this
        //  mode

        buildLayout();

    } // constructor


    //  This method is used to build the content panel that is
    //  used by this measure mode.
    //  Returns:  the content panel

    @Override
    protected CPanel buildContentPanel()
    {
        CPanel p = GUIFactory.createPanel( new StackLayout( 1, 3, 0, 0 ) );
        p.setBorder( GUIFactory.createTitledBorder( getResource2( "ECAD_MEASURED_DISTANCE" ) ) );

        CBorder b = GUIFactory.createEmptyBorder( new Insets( 5, 5, 5, 5 ) );

        //  Create the label for displaying the distance.

        distanceField = GUIFactory.createTextField();
        distanceField.setColumns( 12 );
        distanceField.setEditable( false );

        //  Create the units combobox.

        unitCombo = createUnitCombo( 0 );

        CPanel p1 = GUIFactory.createPanel( new BorderLayout() );
        p1.setBorder( null );
        p1.add( createLabel( "UNITS_" ),  BorderLayout.BEFORE_LINE_BEGINS );
        p1.add( unitCombo, BorderLayout.AFTER_LINE_ENDS );

        CPanel p2 = GUIFactory.createPanel( new BorderLayout() );
        p2.setBorder( b );

        p2.add( distanceField, BorderLayout.BEFORE_LINE_BEGINS );
        p2.add( p1, BorderLayout.AFTER_LINE_ENDS );

        p.add( p2 );

        CPanel p3 = GUIFactory.createPanel( new BorderLayout() );
        p3.setBorder( b );

        cumulativeBox.addActionListener( this );
        cumulativeBox.setText( getResource2( "ECAD_CUMULATIVE" ) );

        // Restores the cumulative choice saved under this panel's profile section. Default is off.
        cumulativeBox.setSelected( getProfile3().getBoolean( getProfileSection(), CUMULATIVE_KEY, false ) );
        p3.add( cumulativeBox, BorderLayout.BEFORE_LINE_BEGINS );

        calibrateButton = createButton( "ECAD_CALIBRATE" );

        // Stays disabled until a non-zero distance has been measured (see applyPoints).
        calibrateButton.setEnabled( false );
        calibrateButton.addActionListener( this );

        calibrateButton.setEnabled( false );
        p3.add( calibrateButton, BorderLayout.AFTER_LINE_ENDS );

        p.add( p3 );

        CPanel p4 = GUIFactory.createPanel( new BorderLayout() );
        p4.setBorder( null );
        CLabel l3 = GUIFactory.createLabel( getResource2( "ECAD_DELTA_X" ) );
        deltaXField = GUIFactory.createTextField();
        deltaXField.setColumns( 12 );
        deltaXField.setEditable( false );
        p4.add( l3, BorderLayout.BEFORE_FIRST_LINE );
        p4.add( deltaXField, BorderLayout.AFTER_LAST_LINE );

        CPanel p5 = GUIFactory.createPanel( new BorderLayout() );
        p5.setBorder( null );
        l3 = GUIFactory.createLabel( getResource2( "ECAD_DELTA_Y" ) );
        deltaYField = GUIFactory.createTextField();
        deltaYField.setColumns( 12 );
        deltaYField.setEditable( false );
        p5.add( l3, BorderLayout.BEFORE_FIRST_LINE );
        p5.add( deltaYField, BorderLayout.AFTER_LAST_LINE );

        CPanel p6 = GUIFactory.createPanel( new BorderLayout() );
        p6.setBorder( b );
        p6.add( p4,  BorderLayout.BEFORE_LINE_BEGINS );
        p6.add( p5,  BorderLayout.AFTER_LINE_ENDS  );

        p.add( p6 );

        PAN_CtlFileInfo fi = getVueBean().getFileInfo();

        // The Manhattan field exists only for ECAD pages or files with this hint bit. Code that
        // uses manhattanField must therefore check it for null.
        if ( getVueBean().isEcadPage() ||
             ( ( fi != null ) && ( ( fi.getHints() & 0x1000000 ) != 0 ) ) )
        {
            CPanel p7 = GUIFactory.createPanel( new BorderLayout() );
            p7.setBorder( b );
            l3 = GUIFactory.createLabel( getResource2( "ECAD_MANHATTAN_DISTANCE" ) );
            manhattanField = GUIFactory.createTextField();
            manhattanField.setColumns( 12 );
            manhattanField.setEditable( false );
            p7.add( l3, BorderLayout.BEFORE_FIRST_LINE );
            p7.add( manhattanField, BorderLayout.CENTER );

            p.add( p7 );

        } // end of if

        return p;

    } // buildContentPanel()


    /**
     *
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();

        if ( source == cumulativeBox )
        {
            // the cumulative checkbox button had been toggled
            boolean value = cumulativeBox.isSelected();

            int index = ( value ? 1 : 0 );

            if ( getSettings() != null )
            {
                // Settings take mode 1 for cumulative and 0 for point-to-point, matching
                // getMeasureType.
                getSettings().setMeasureType( index );
                getSettings().reset();
            }

            // The displayed distance was measured in the other mode, so it is cleared before the
            // new choice is saved.
            resetMeasurement();
            getProfile3().addBoolean( getProfileSection(), CUMULATIVE_KEY, value );
        }
        else if ( source == calibrateButton )
        {
            UnitConversionDialog dlg = new UnitConversionDialog( getDialog(), "ECAD_DISTANCE_CALIBRATION" );

            dlg.setUnitScale( getCalibration() );
            dlg.setBaseDistance( getDistance() );
            dlg.setUnitIndex( getLengthCombo().getSelectedIndex() );
            dlg.show();

            if ( dlg.getResult() )
            {
                double calibrationScrollValue = dlg.getScaleFactor();

                // An unchanged factor skips saving and the markup prompt altogether.
                if ( calibrationScrollValue != getCalibration() )
                {
                    //  Now that the user has presed the OK button,
                    //  we need to process the calibration value.  We
                    //  need to save the new unit scale size and
                    //  rescale the display and update the markup if
                    //  necessary.

                    int choice      = 1;  // choice of buttons on confirm dialog
                    boolean canceled = false;  // user pressed cancel on dialog?

                    if ( getVueBean().getMarkupBean() != null )
                    {   // if one or more markups exist
                        choice  = confirmCalibrationUpdate( this.getFrame2() );    //  put up the three button choice dialog

                        // Only choices 0 and 1 proceed: 0 also updates existing measure markups
                        // and 1 does not. Any other choice cancels without saving.
                        if ( ( choice != 0 ) && ( choice != 1 ) )
                        {
                            canceled = true;
                        }

                    } // end of if

                    if ( !canceled ) // if the user did not cancel
                    {
                        saveCalibration( calibrationScrollValue );

                        if ( choice == 0 )
                        {
                            updateMeasureMarkups( getVueBean().getMarkupBean(),
                                                  getVueBean().getMarkupBean().getPage() );

                        } // end of if

                        // Redisplays the stored uncalibrated values with the new calibration.
                        refreshDisplay( true );

                    } // end of if

                } // end of if (calibrationScrollValue != unitScale)

            } // end of if (result)

        } // else if

        else
        {
            super.actionPerformed( e );
        }

    } // actionPerformed( ActionEvent )


    /**
     * Accessor method
     *
     * @return the distance
     */
    private double getDistance()
    {
        return distance;
    } // getDistance()


    /**
     * Mutator method
     *
     * @param distance the distance to set
     */
    private void setDistance( double distance )
    {
        this.distance = distance;
    } // setDistance()


    /**
     * Override of the base class method.
     *
     *  This method computes the new distance for the measurement.
     *
     * @param points the list of PAN_CtlPoints describing the distance
     */
    @Override
    public void applyPoints( Vector points )
    {
        int selUnits = getUnits(); // get the user's selected units

        double d = 0.0;

        if ( isCumulative() )
        {
            d = computeCumulativeDistance( points );
        } // end of if
        else
        {
            d = computeDistance( points );
        } // end of else

        //  Save the integer value of the x dots per inch.

        int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;

        // Converts from the internal unit to the selected index. The same factor is reused for dx
        // and dy so that all the readouts agree.
        double conversionScale = Util.getConversionFactor( getIndex(), dpi, selUnits ) /
                                 Util.getConversionFactor( selUnits, dpi );

        setDistance( d * conversionScale );

        //  Compute the dx and dy values.

        double dx = 0.0;
        double dy = 0.0;

        PAN_CtlPoint psc = getScale();

        // dx and dy are net signed displacements, so back-and-forth segments cancel before abs is
        // taken.
        for ( int i = 0; i < points.size() - 1; i++ )
        {
            PAN_CtlPoint pt1 = (PAN_CtlPoint) points.elementAt( i );
            PAN_CtlPoint pt2 = (PAN_CtlPoint) points.elementAt( i + 1 );
            dx += ( pt1.x - pt2.x ) / psc.x;
            dy += ( pt1.y - pt2.y ) / psc.y;
        } // end of for

        // the x distance

        deltaXValue = Math.abs( dx ) * conversionScale;

        // the y distance

        deltaYValue = Math.abs( dy ) * conversionScale;

        refreshValues();

        // Calibration needs a non-zero base distance to derive a factor.
        calibrateButton.setEnabled( ( d != 0.0 ) );

    } // end of applyPoints()


    /**
     * Returns the length combobox to be used by this OptionsPanel.
     *
     * @return the primary length units combobox
     */
    @Override
    protected CComboBox getLengthCombo()
    {
        return unitCombo;
    } // getLengthCombo()


    // Refresh the values shown in the readout.

    private void refreshValues()
    {
        //  Refresh the display.

        refreshDisplay( true );

    } // end of refreshValues()


    //  Refresh the display.
    //  Parameter all: not used

    private void refreshDisplay( boolean all )
    {
        //  Set the value of the distance display (using the calibration
        //  value).

        String distValue = formatValue( calibrateValue( getDistance() ) );
        distanceField.setText( distValue );
        distanceField.setCaretPosition( 0 );

        //  Set the deltaX and deltaY values using the existing
        //  calibation scale.

        distValue = formatValue( calibrateValue( deltaXValue ) );
        deltaXField.setText( distValue );
        deltaXField.setCaretPosition( 0 );
        distValue = formatValue( calibrateValue( deltaYValue ) );
        deltaYField.setText( distValue );
        deltaYField.setCaretPosition( 0 );

        // manhattanField is null unless buildContentPanel created it.
        if ( manhattanField != null )
        {
            distValue = formatValue( calibrateValue( deltaXValue + deltaYValue ) );
            manhattanField.setText( distValue );
            manhattanField.setCaretPosition( 0 );

        } // end of if


    } // end of refreshDisplay()


    /**
     * This method rescales the readout by the given scale.
     */
    @Override
    protected void rescaleLength( double scale )
    {
        //  Rescale the values.

        setDistance( getDistance() * scale );
        // The deltas are lengths, so they scale linearly like the distance.
        deltaXValue *= scale;
        deltaYValue *= scale;

        refreshValues();

    } // end of rescaleLength()


    /**
     * return the index representing the last measurement
     * type made in this measure mode: 1 when cumulative, else 0.
     *
     */
    @Override
    protected int getMeasureType()
    {
        return ( isCumulative() ? 1 : 0 );

    } // end of getMeasureType()


    /**
     * @param b whether cumulative measurements should be made.
     */
    private void setCumulativeSelected( boolean b )
    {
        // make sure the checkbox is initialized
        if ( cumulativeBox != null )
        {
            cumulativeBox.setSelected( b );
        }
    } // end of setCumulativeSelected()


    /**
     * @return whether we are currently measuring cumulative distance.
     */
    protected boolean isCumulative()
    {
        // The null check guards calls made before the constructor has created the checkbox.
        return ( cumulativeBox == null ) ? false : cumulativeBox.isSelected();

    } // end of isCumulative()


    /**
     * This method resets the measurement for a given measure mode
     */
    @Override
    protected void resetMeasurement()
    {

        //   Set the distance display to 0.

        distanceField.setText( "0" );

        //   Disable the calibration button.

        calibrateButton.setEnabled( false );

        //   Set all absolute distances to 0.

        deltaXField.setText( "0" );
        deltaYField.setText( "0" );

        if ( manhattanField != null )
        {
            manhattanField.setText( "0" );
        }   // end of if

        //   Set all locally stored distances to 0.

        deltaXValue = deltaYValue = distance = 0.0;

        super.resetMeasurement();

    } // end of resetMeasurement()


    /**
     * Calibrate the distance.
     *
     * @param distance that is to be caibrated.
     * @return the calibrated distance
     */
    protected double calibrateValue( double distance )
    {
        // false selects length calibration; the area panel passes true instead.
        return super.applyCalibration( false, distance );

    } // end of calibrateValue()


    /**
     *  This method returns the name of this measure panel, for use in
     *  the selection field of the dialog.
     */
    @Override
    public String getPanelName()
    {
        return getResource2( "DISTANCE" );
    }


    /**
     * Sets whether we are measuring or not
     */
    @Override
    public void setMeasuring( boolean b )
    {
        super.setMeasuring( b );

        // Units are reloaded only when measuring starts; turning measuring off leaves them as they
        // are.
        if ( b )     // load the measurement units when measuring
        {
            loadMeasurementUnits();
        } // end of if

    } // setMeasuring()

} // end
