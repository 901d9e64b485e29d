package com.melsanor.common;

import com.melsanor.core.Constants;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * Represents the print margins.
 */                

public class PrintMargins implements Constants, Serializable
{
    /**
     * Field identifiers for the focus property only; the margin values are stored in separate
     * fields.
     */
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    
    private int focusedField;    
    
    /**
     * The min and max limits are not enforced here; the setters and setProfile accept any value.
     */
    public static final double LEFT_MARGIN_MIN = 0.25;
    public static final double LEFT_MARGIN_MAX = 8.25;
    
    public static final double TOP_MARGIN_MIN = 0.25;
    public static final double TOP_MARGIN_MAX = 10.78;

    public static final double RIGHT_MARGIN_MIN = 0.25;
    public static final double RIGHT_MARGIN_MAX = 8.25;
    
    /**
     * The bottom minimum (0.21) is lower than the other sides (0.25), and the default bottom
     * margin uses the same value.
     */
    public static final double BOTTOM_MARGIN_MIN = 0.21;
    public static final double BOTTOM_MARGIN_MAX = 10.75;
    
    private double top;
    private double left;
    private double bottom;
    private double right;
    
    private boolean overridePrinterMinMargins;
    
    /**
     * Only a tag; the margin values are not converted when units changes.
     */
    private int units;	// units measured in: UNITS_INCH or UNITS_MM
    
    public static final int UNITS_INCH = 1;
    public static final int UNITS_MM = 2;
    
    // The following public static finals represent the section in the
    // user's win.ini file that contains all print margin information.
    public static final String SECTION_PRINT_MARGINS    = "PrintMargins";
    public static final String ENTRY_PM_TOP             = "Top";
    public static final String ENTRY_PM_LEFT            = "Left";
    public static final String ENTRY_PM_BOTTOM          = "Bottom";
    public static final String ENTRY_PM_RIGHT           = "Right";    
    public static final String ENTRY_PM_UNITS           = "Units";
    public static final String ENTRY_OVERRIDE_PRINTER_MIN_MARGINS = "OverridePrinterMinMargins";
    
    /**
     * Creates a default <code>PrintMargins</code>
     */
    public PrintMargins() {
        // Defaults equal the per-side minimums, so a fresh instance sits on the lower bounds.
        top = 0.25;
        left = 0.25;
        bottom = 0.21;
        right = 0.25;
        units = UNITS_INCH;
        focusedField = LEFT;
        overridePrinterMinMargins = false;
    }
    
    /**
     * Copy constructor that creates <code>PrintMargins</code> based on the
     * specified print margins.
     */
    public PrintMargins(PrintMargins p_printMargins) {
        this.top = p_printMargins.getTop();
        this.left = p_printMargins.getLeft();
        this.bottom = p_printMargins.getBottom();
        this.right = p_printMargins.getRight();
        this.units = p_printMargins.getUnits();
        this.focusedField = p_printMargins.getFocusedField();
        this.overridePrinterMinMargins = p_printMargins.isOverridePrinterMinMargins();
    }
    
    /**
     * Returns the top margin.
     */
    public double getTop() {
        return top;
    }
    
    /**
     * Sets the top margin.
     */
    public void setTop( double p_top) {
        top = p_top;
    }
    
    /**
     * Returns the left margin.
     */
    public double getLeft() {
        return left;
    }
    
    /**
     * Sets the left margin.
     */
    public void setLeft( double p_left) {
        left = p_left;
    }
    
    /**
     * Returns the bottom margin.
     */
    public double getBottom() {
        return bottom;
    }
    
    /**
     * Sets the bottom margin.
     */
    public void setBottom( double p_bottom) {
        bottom = p_bottom;
    }
    
    /**
     * Returns the right margin.
     */
    public double getRight() {
        return right;
    }
    
    /**
     * Sets the right margin.
     */
    public void setRight( double p_right) {
        right = p_right;
    }
    
    /**
     * Returns units
     */
    public int getUnits() {
        return units;
    }
    
    /**
     * Sets units
     */
    public void setUnits( int p_units) {
        units = p_units;
    }
    
    /**
     * Sets which of the print margin fields currently has focus.
     */
    public void setFocusedField( int p_focusedField ) {
        focusedField = p_focusedField;
    }
    
    /**
     * Gets which of the print margin fields currently has focus.
     * @return the field that has focus
     */
    public int getFocusedField() {
        return focusedField;
    }
    
    /**
     * Sets whether or not the user chose to override the minimum printer margins.
     */
    public void setOverridePrinterMinMargins( boolean p_value ) {
        overridePrinterMinMargins = p_value;
    }
    
    /**
     * Gets whether or not the user chose to override the minimum printer margins.
     */
    public boolean isOverridePrinterMinMargins() {
        return overridePrinterMinMargins;
    }
    
    /**
     * Set print margin data from the given profile.
     * 
     * @param profile the profile file to read print margin data from
     */
    public void setProfile(Profile profile) {
        // Missing keys fall back to the constructor's defaults; stored values are taken as is,
        // without clamping to the min/max limits.
        top = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_TOP, 0.25);
        left = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_LEFT, 0.25);
        bottom = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_BOTTOM, 0.21);
        right = profile.getDouble(SECTION_PRINT_MARGINS, ENTRY_PM_RIGHT, 0.25);        
        // Units are read as a raw int; a value other than UNITS_INCH or UNITS_MM is kept
        // unchanged.
        units = profile.getInteger(SECTION_PRINT_MARGINS, ENTRY_PM_UNITS, UNITS_INCH);
        overridePrinterMinMargins = profile.getBoolean( PrintMargins.SECTION_PRINT_MARGINS, 
                                               PrintMargins.ENTRY_OVERRIDE_PRINTER_MIN_MARGINS, false );
    }

    
    /**
     * Returns an array of win.ini entries. Each entry has the section, entry, and value for the print margins.
     * @return an array of win.ini entries
     */
    public WIN_INIENTRY[] getProfile () {
        // The array size must match the number of entries below; focusedField is not saved, so it
        // is not restored by setProfile.
        WIN_INIENTRY[] inientrys = new WIN_INIENTRY[ 6 ];
        // Profile.formatDouble is used for the text form so setProfile's getDouble can read it
        // back.
        inientrys[0] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_TOP, Profile.formatDouble( top ) );
        inientrys[1] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_LEFT, Profile.formatDouble( left ) );
        inientrys[2] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_BOTTOM, Profile.formatDouble( bottom ) );
        inientrys[3] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_RIGHT, Profile.formatDouble( right ) );
        inientrys[4] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_PM_UNITS, Integer.toString( units ) );
        inientrys[5] = new WIN_INIENTRY( SECTION_PRINT_MARGINS, ENTRY_OVERRIDE_PRINTER_MIN_MARGINS, overridePrinterMinMargins?"1":"0" );
        return inientrys;
    }
}
