/*
 * Stores six integer unit settings indexed 0 to 5, with UNIT_KEYS and DEFAULT_UNITS giving each
 * index its entry name and default. The value 65535 marks an invalid unit: getUnit returns it for
 * a bad index, and setUnit reports false when it ends up stored. The display length unit (index 2)
 * is read from and written to the MEASUREMENTUNITS entry of the Options section instead of the
 * units section. The static getUnit makes the same choice when reading straight from a Profile.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Title: SMProfileUnits
 * Description: Implementation of SMProfile used to store unit display settings.
 */
public abstract class SMProfileUnits extends ProfileBase {
	public static final int DEFAULT_UNIT_INDEX = 0;
	public static final int ANGLE_UNIT_INDEX = 1;
	public static final int LENGTH_UNIT_INDEX = 2;
	public static final int MASS_UNIT_INDEX = 3;
	public static final int DENSITY_LENGTH_UNIT_INDEX = 4;
	public static final int DENSITY_MASS_UNIT_INDEX = 5;
	/**
	 * The order must match the *_INDEX constants, since the same index selects the key, the
	 * default and the stored value.
	 */
	public static final String[] UNIT_KEYS = new String[]{
		"DEFAULTFILEUNITS",
		SMProfile.DISPLAY_ANGLE_UNIT_KEY, SMProfile.DISPLAY_LENGTH_UNIT_KEY, SMProfile.DISPLAY_MASS_UNIT_KEY,
		SMProfile.DENSITY_LENGTH_UNIT_KEY, SMProfile.DENSITY_MASS_UNIT_KEY};
	public static final int[] DEFAULT_UNITS = new int[]{1,
		1, 1, 0,
		1, 0};
		private int[] units = new int[DEFAULT_UNITS.length];
	public SMProfileUnits() {
		//set default values
		for (int i=0; i<DEFAULT_UNITS.length; i++) {
			setUnit(i, DEFAULT_UNITS[i]);
		}
	}
	public SMProfileUnits(SMProfileUnits source) {
		this(); //initialize
		copy(source); //copy values from source
	}
	@Override
	protected int entryCount() {return DEFAULT_UNITS.length;} //# of entries
	public int[] getUnits() {return units;}
	/**
	 * A bad index gives the 65535 marker instead of an exception.
	 */
	public int getUnit(int unitIndex) {try {return getUnits()[unitIndex];} catch (ArrayIndexOutOfBoundsException aioobe) {return 65535;}} //get a value
	public boolean setUnit(int unitIndex, int unitValue) {
		// Storing a real value of 65535 also makes this return false, since that value doubles as
		// the marker.
		getUnits()[unitIndex] = (unitIndex >= 0 && unitIndex < DEFAULT_UNITS.length) ? unitValue : 65535;
		return getUnit(unitIndex) != 65535;
	}
	public boolean setUnits(int[] unitValues) {
		// A null or wrongly sized array is rejected before anything changes; otherwise every value
		// is set, even after one fails.
		if (unitValues == null || unitValues.length != DEFAULT_UNITS.length) return false;
		boolean result = true;
		for (int i=0; i<unitValues.length; i++) {
			result = setUnit(i, unitValues[i]) && result;
		}
		return result;
	}
	public boolean equals(SMProfile profile) {
		if (!(profile instanceof SMProfileUnits)) return false;
		int i = 0;
		// Stops at the first differing index, so i reaches 6 only when all units match.
		while (i < DEFAULT_UNITS.length && getUnit(i) == ((SMProfileUnits)profile).getUnit(i)) {i++;} //compare units value by value and quit first different one
		return i == DEFAULT_UNITS.length; //all items processed, that is all units are equal
	}
	public boolean copy(SMProfile profile) {
		if (profile == this) return true; //memory address
		if (!(profile instanceof SMProfileUnits)) return false; //not SMProfileUnits
		for (int i=0; i<DEFAULT_UNITS.length; i++) {
			setUnit(i, ((SMProfileUnits)profile).getUnit(i));	//sets units one by one
		}
		return true; //success!!!
	}
	public boolean readProfile(Profile profile, int entry) {
		// The identity test works because UNIT_KEYS holds this same constant, so only index 2
		// takes this branch, with a default of 1.
		if (UNIT_KEYS[entry] == SMProfile.DISPLAY_LENGTH_UNIT_KEY) {
			return setUnit(entry, profile.getInteger("Options", "MEASUREMENTUNITS", 1));
		} else {
			return (entry >= 0 && entry < DEFAULT_UNITS.length) ?
			                                                      setUnit(entry, profile.getInteger(SMProfile.UNITS_KEY, UNIT_KEYS[entry], DEFAULT_UNITS[entry])) : false;
		}
	}
	public WIN_INIENTRY getProfile(int entry) {
		if (UNIT_KEYS[entry] == SMProfile.DISPLAY_LENGTH_UNIT_KEY) {
			return new WIN_INIENTRY("Options", "MEASUREMENTUNITS", Integer.toString(getUnit(entry)));
		} else {
			return (entry >= 0 && entry < DEFAULT_UNITS.length) ?
			                                                      new WIN_INIENTRY(SMProfile.UNITS_KEY, UNIT_KEYS[entry], Integer.toString(getUnit(entry))) : null;
		}
	}
	public static int getUnit(Profile profile, int index) {
		if (UNIT_KEYS[index] == SMProfile.DISPLAY_LENGTH_UNIT_KEY) {
			return profile.getInteger("Options", "MEASUREMENTUNITS", 1);
		} else {
			return profile.getInteger(SMProfile.UNITS_KEY, UNIT_KEYS[index], DEFAULT_UNITS[index]);
		}
	}
}
