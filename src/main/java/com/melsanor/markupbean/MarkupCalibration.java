/*
 * Turns a drawn distance into a drawing calibration. After the user draws the line,
 * completeCreation shows the dialog and parses valueText, which applyDialogResult fills from the
 * dialog along with the chosen unit. It then divides the entered value by the measured distance in
 * that unit and sets the result on the markup. It also writes the result into the measure profile.
 * If the dialog is cancelled, the old calibration is restored. The entity is aborted in every
 * case, so a calibration line never stays as a markup.
 */
package com.melsanor.markupbean;

import com.melsanor.common.MeasureProfile;
import com.melsanor.markupbean.dialogs.MeasureDialog2;
import com.melsanor.util.Util;

import java.text.ParseException;

/**
 * A class to display a Distance Calibration in Markup Info Label
 */
class MarkupCalibration
    extends MarkupDistance
{
    /**
     * applies the calibration entered for the measured distance
     * and ends the creation
     */
    @Override
    protected void completeCreation( )
    {
        spec.getMarkupBean().removeCapturedListeners( );
        Object data = null;
        double calibration = 1.0;

        try
        {
            MarkupEntitySpec ents = getEntitySpec( );
            MarkupImpl markup = (MarkupImpl )ents.getMarkup( );
            // Kept so that a cancelled dialog puts the markup back to its prior calibration.
            double oldCalibration = markup.getBaseFileInformation( ).calibration;

            if( valueText != null )
            {
                if( polygon.npoints > 1)
                {
                    updateText( );

                    double dis = getMeasuredValue( );

                    if( showDialog(true) )
                    {
                        double value = 0;

                        try
                        {
                            // If parsing fails, value stays 0, which the check below turns into a
                            // calibration of 1.0.
                            value = Util.parseDouble(valueText.getText( ));
                        }
                        catch (ParseException ex)
                        {
                            //do nothing
                        }

                        // A near-zero entered value or measured distance would give a zero or huge
                        // ratio, so both fall back to 1.0.
                        if( value < 0.001 )
                        {
                            calibration = 1.0;
                        }
                        else if( dis < 0.001 )
                        {
                            calibration = 1.0;
                        }                            
                        else
                        {
                            // The conversion below runs with the markup calibration set to 1.0.
                            markup.setCalibration( 1.0 );

                            double d = 
                                convertWorldToMeasure( 
                                    dis, getUnit( ), isArea( ) );

                            // For example, an entered 50 against a converted distance of 25 gives
                            // a calibration of 2.0.
                            calibration = value / d;
                        }

                        // Values within 0.001 of 1 snap to exactly 1.0; for example, 1.0004
                        // becomes 1.0.
                        if( Math.abs( calibration - 1.0 ) < 0.001 )
                        {
                            calibration = 1.0;
                        }
                        markup.setCalibration( calibration );
                        saveCalibration( calibration );
                    }
                    else
                    {
                        markup.setCalibration( oldCalibration );                            
                    }
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace( );
        }
        // Runs even after a printed exception, so creation always ends here.
        abortCreation(); 
    }

    /**
     * creates the calibration dialog
     *
     * @return the dialog
     */
    @Override
    protected MeasureDialog2 findFireableChild( )
    {
        MeasureDialog2 dlg = new MeasureDialog2( findFrame(),
            "CALIB" );

        dlg.setPrecision( getDigitsNumber( ) );
        dlg.setFieldWidth( getIntegralDigitsNumber( ) );
        dlg.selectUnit( getUnit( ) );
        // The dialog converts units using the horizontal resolution of the base file.
        dlg.setConversionFactor( getMarkupBean3().getBaseFileInfo().dpi.x );

        dlg.center(getMarkupBean3().getGraphicsSource( ));

        return dlg;
    }

    /**
     * applies the unit and value of the dialog
     *
     * @param dlg the dialog to read from
     */
    @Override
    protected void applyDialogResult(MeasureDialog2 dlg)
    {
        setUnit( dlg.getCurrentUnit( ) );
        setDefaultUnit(dlg.getCurrentUnit( ));

        valueText.setText(dlg.getValue());
    }

    /**
     * stores the calibration in the measure profile
     *
     * @param calibration the calibration to store
     */
    private void saveCalibration( double calibration )
    {
        MeasureProfile profile = new MeasureProfile( );
        profile.getProfile( );
        // The profile is loaded from the bean's profile before the calibration is set, so it
        // writes back its other loaded values unchanged.
        profile.setProfile( getMarkupBean3().getProfile() );
        profile.setCalibration( calibration );
        profile.writeProfile( getMarkupBean3().getProfile() );
    }


}
