package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * Measure configuration and persistance, for calibration values and units.
 */
public class MeasureProfile implements Serializable {

    /**
     * The calibration defaults to 1.0, and both unit fields default to 65535 in the no-argument
     * constructor and in setProfile when an entry is missing.
     */
    private double m_calib = 1.0;
    private int m_distanceUnits, m_areaUnits;

    public static final String SECTION_MEASURE = "Measure";
    public static final String ENTRY_CALIBRATION = "Calibration";
    public static final String ENTRY_DISTANCE_UNITS = "Distance Units";
    public static final String ENTRY_AREA_UNITS = "Area Units";

    /**
     * Constructor.
     */
    public MeasureProfile() {
        m_calib = 1.0;
        m_distanceUnits = 65535;
        m_areaUnits =  65535;
    }

    /**
     * Constructor.
     * @param calibration The system calibration.
     * @param distance Units for distance measurements.
     * @param area Units for area measurements.
     */
    public MeasureProfile(double calibration, int distance, int area) {
        m_calib = calibration;
        m_distanceUnits = distance;
        m_areaUnits = area;
    }

    public MeasureProfile(MeasureProfile profile) {
        m_calib = profile.getCalibration();
        m_distanceUnits = profile.getDistanceUnits();
        m_areaUnits = profile.getAreaUnits();
    }

    /**
     * Sets the calibration.
     * @param calibration The calibration.
     */
    public void setCalibration (double calibration) {
        m_calib = calibration;
    }

    /**
     * Gets calibration.
     * @return double
     */
    public double getCalibration () { return m_calib; }

    /**
     * Gets distance units.
     * @return int
     */
    public int getDistanceUnits() { return m_distanceUnits; }

    /**
     * Sets distance units.
     * @param distanceUnits The distance units.
     */
    public void setDistanceUnits(int distanceUnits) {   m_distanceUnits = distanceUnits;    }

    /**
     * Gets area units.
     * @return int
     */
    public int getAreaUnits() { return m_areaUnits; }

    /**
     * Sets area units.
     * @param areaUnits The area units.
     */
    public void setAreaUnits(int areaUnits) { m_areaUnits = areaUnits;  }

    public void setProfile (Profile prof) {
        // Missing entries fall back to the same defaults as the no-argument constructor, so a
        // profile loaded with no entries equals a fresh instance.
        m_calib = prof.getDouble(SECTION_MEASURE,ENTRY_CALIBRATION,1.0);
        m_distanceUnits = prof.getInteger(SECTION_MEASURE,ENTRY_DISTANCE_UNITS,65535);
        m_areaUnits = prof.getInteger(SECTION_MEASURE,ENTRY_AREA_UNITS,65535);
    }

    public WIN_INIENTRY[] getProfile () {
        WIN_INIENTRY [] profile = new WIN_INIENTRY [3];

        // Writes the same three keys that setProfile reads, so a written profile loads back to
        // equal values.
        profile[0] = new WIN_INIENTRY(SECTION_MEASURE,ENTRY_CALIBRATION,(new Double(m_calib)).toString());
        profile[1] = new WIN_INIENTRY(SECTION_MEASURE,ENTRY_DISTANCE_UNITS,(new Integer(m_distanceUnits)).toString());
        profile[2] = new WIN_INIENTRY(SECTION_MEASURE,ENTRY_AREA_UNITS,(new Integer(m_areaUnits)).toString());

        return profile;
    }

    /**
     * Writes the same keys as getProfile, but through the Profile API instead of returning
     * entries.
     */
    public void writeProfile(Profile prof) {
        prof.addDouble(SECTION_MEASURE,ENTRY_CALIBRATION,m_calib);
        prof.addInteger(SECTION_MEASURE,ENTRY_DISTANCE_UNITS, m_distanceUnits);
        prof.addInteger(SECTION_MEASURE,ENTRY_AREA_UNITS, m_areaUnits);
    }
}
