/*
 * Holds two calibration settings, a mode flag and a numeric factor, and moves them to and from the
 * calibration section of a Profile. ProfileBase loops entry indexes 0 and 1 through readProfile
 * and getProfile to do the reads and writes. The key given at construction names the factor's
 * entry, so several instances can keep separate factors in one section while sharing the single
 * mode entry.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Title: CalibrationProfile
 * Description: Implementation of SMProfile used for calibration settings.
 */
public final class CalibrationProfile extends ProfileBase {
	/**
	 * Entry indexes run consecutively from 0 so ProfileBase can loop over them; INDEX_COUNT (2) is
	 * the loop bound.
	 */
	public static final int INDEX_CALIBRATION_MODE = 0;
	public static final int INDEX_FACTOR = INDEX_CALIBRATION_MODE+1;
	public static final int INDEX_COUNT = INDEX_FACTOR+1;
	public static final boolean DEFAULT_CALIBRATION_MODE = true;
	public static final double DEFAULT_FACTOR = 1;
	private boolean calibrationMode;
	private double factor;
	/**
	 * Entry name for the factor inside the calibration section; copy and equals ignore it, so
	 * profiles with different keys can still compare equal.
	 */
	private String key = null;
	public CalibrationProfile(String key) {
		setKey(key);
		setCalibrationMode(DEFAULT_CALIBRATION_MODE);
		setFactor(DEFAULT_FACTOR);
	}
	public CalibrationProfile(CalibrationProfile source) {
		// The key has to come from the source here because copy transfers only the mode and the
		// factor.
		this(source.getKey()); //initialize
		copy(source); //copy values from source
	}
	@Override
	protected int entryCount() {return INDEX_COUNT;} //# of entries
	public boolean isCalibrationMode() {return calibrationMode;}
	public double getFactor() {return factor;}
	public void setCalibrationMode(boolean value) {calibrationMode = value;}
	public void setFactor(double value) {factor = value;}
	private String getKey() {return key;}
	private void setKey(String value) {key = value;}
	/**
	 * The factor is compared with a 1e-12 tolerance, so values that differ only by rounding count
	 * as equal.
	 */
	public boolean equals(SMProfile profile) {
		return (profile instanceof CalibrationProfile) && //check class
		(isCalibrationMode() == ((CalibrationProfile)profile).isCalibrationMode()) && //compare calibration mode
		(Math.abs(getFactor()-((CalibrationProfile)profile).getFactor()) < 1e-12); //compare stored calibration factor
	}
	public boolean copy(SMProfile profile) {
		if (profile == this) return true; //memory address
		if (!(profile instanceof CalibrationProfile)) return false; //not CalibrationProfile
		try {
			setCalibrationMode(((CalibrationProfile)profile).isCalibrationMode());
			setFactor(((CalibrationProfile)profile).getFactor());
			return true; //all right!!!
		} catch (ClassCastException cce) {
			return false;
		} //end try
	}
	@Override
        public boolean needUpdates(SMProfile profile) {
		return false;
	}
	public boolean readProfile(Profile global, int entry) {
		switch (entry) {
		case INDEX_CALIBRATION_MODE:
			setCalibrationMode(global.getBoolean(SMProfile.CALIBRATION_KEY, SMProfile.CALIBRATION_MODE_KEY, DEFAULT_CALIBRATION_MODE));
			break;
		case INDEX_FACTOR:
			// Unlike the mode, the factor's entry name is this instance's key, and the factor
			// falls back to 1 when that entry is absent.
			setFactor(global.getDouble(SMProfile.CALIBRATION_KEY, getKey(), DEFAULT_FACTOR));
			break;
		default:
			return false;
		} //end switch
		return true;
	}
	public WIN_INIENTRY getProfile(int entry) {
		// Any index other than 0 or 1 gives null, which writeProfile then reports as false.
		return (entry == INDEX_CALIBRATION_MODE) ?
		       new WIN_INIENTRY(SMProfile.CALIBRATION_KEY, SMProfile.CALIBRATION_MODE_KEY, isCalibrationMode() ? "1" : "0") :
		       ((entry == INDEX_FACTOR) ? new WIN_INIENTRY(SMProfile.CALIBRATION_KEY, getKey(), Profile.formatDouble(getFactor())) : null);
	}
	/**
	 * Reads the factor stored under any key without building a profile, using the same default as
	 * readProfile.
	 */
	public static double readFactor(Profile global, String key) {
		return global.getDouble(SMProfile.CALIBRATION_KEY, key, DEFAULT_FACTOR);
	}
}
