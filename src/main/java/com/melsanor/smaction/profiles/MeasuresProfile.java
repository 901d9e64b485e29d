/*
 * Keeps a density value with a use flag and an inertia-tensor position flag, on top of the six
 * unit entries inherited from SMProfileUnits. Entry indexes 0 to 2 belong to this class. Every
 * higher index is shifted down by three and handed to the units superclass, so the entry count is
 * 9 and ProfileBase's loops cover both layers. The use flag is folded into the sign by getDensity,
 * and copy, readProfile and getProfile unpack it again with abs and a sign test.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Title: MeasuresProfile
 * Description: Implementation of SMProfile used for measure settings.
 * It is extended to also get units settings.
 */
public final class MeasuresProfile extends SMProfileUnits {
	//entries
	public static final int INDEX_DENSITY = 0;
	public static final int INDEX_DENSITY_USE = INDEX_DENSITY + 1;
	public static final int INDEX_INERTIA_TENSOR_POSITION = INDEX_DENSITY_USE + 1;
	//self entry count
	public static final int OWN_ENTRY_COUNT = INDEX_INERTIA_TENSOR_POSITION+1;
	//defaults
	public static final double DEFAULT_DENSITY = 1;
	public static final boolean DEFAULT_DENSITY_USE = true;
	public static final boolean DEFAULT_INERTIA_TENSOR_POSITION = false;
	private double density;
	private boolean densityUse;
	private boolean inertiaTensorPosition;
	public MeasuresProfile() {
		//initialize
		setDensity(DEFAULT_DENSITY, DEFAULT_DENSITY_USE);
		setInertiaTensorPosition(DEFAULT_INERTIA_TENSOR_POSITION);
	}
	public MeasuresProfile(MeasuresProfile source) {
		this(); //initalize
		copy(source); //copy values
	}
	//get/set methods
	@Override
        protected int entryCount() {
		return super.entryCount() + getOwnEntryCount();
	}
	protected int getOwnEntryCount() {
		return OWN_ENTRY_COUNT;
	}
	public double getDensity() {
		// The sign carries the use flag: a density of 2.5 with use false returns -2.5, and with
		// use true returns 2.5.
		return density*(densityUse ? 1 : -1);
	}
	public boolean isInertiaTensorPosition() {return inertiaTensorPosition;}
	/**
	 * Zero or negative values are rejected and leave both fields unchanged, which is why callers
	 * pass the abs of getDensity.
	 */
	public boolean setDensity(double value, boolean use) {
		if (value > 0) {
			density = value;
			densityUse = use;
			return true;
		} else return false;
	}
	public void setInertiaTensorPosition(boolean value) {inertiaTensorPosition = value;}
	/**
	 * Density is compared with its sign, so profiles that differ only in the use flag are not
	 * equal.
	 */
	public boolean equals(SMProfile profile) {
		return (profile instanceof MeasuresProfile) && //check class
		super.equals(profile) && //compare units
		(Math.abs(getDensity()-((MeasuresProfile)profile).getDensity()) < 1e-12) && //compare stored density
		(isInertiaTensorPosition() == ((MeasuresProfile)profile).isInertiaTensorPosition());
	}
	public boolean copy(SMProfile profile) {
		if (profile == this) return true; //memory address
		if (!(profile instanceof MeasuresProfile)) return false; //not MeasuresProfile
		if (!super.copy(profile)) return false; //copy units
		setDensity(Math.abs(((MeasuresProfile)profile).getDensity()),
		           ((MeasuresProfile)profile).getDensity() > 0);
		setInertiaTensorPosition(((MeasuresProfile)profile).isInertiaTensorPosition());
		return true;
	}
	public boolean readProfile(Profile global, int entry) {
		switch (entry) {
		case INDEX_DENSITY:
			// Replaces the magnitude while keeping the current use flag, which is read back from
			// the sign.
			return setDensity(global.getDouble(SMProfile.MEASURES_KEY, SMProfile.DEFAULT_DENSITY_KEY, DEFAULT_DENSITY), getDensity() > 0);
		case INDEX_DENSITY_USE:
			return setDensity(Math.abs(getDensity()), global.getBoolean(SMProfile.MEASURES_KEY, SMProfile.DENSITY_USE_KEY, DEFAULT_DENSITY_USE));
		case INDEX_INERTIA_TENSOR_POSITION:
			setInertiaTensorPosition(global.getBoolean(SMProfile.MEASURES_KEY, SMProfile.INERTIA_TENSOR_POSITION_KEY, DEFAULT_INERTIA_TENSOR_POSITION));
			return true;
		default:
			// For example, entry 5 becomes unit index 2, the display length unit.
			return super.readProfile(global, entry-getOwnEntryCount()); //load units
		} //end switch
	}
	public WIN_INIENTRY getProfile(int entry) {
		// Density and its flag are written as two entries: the magnitude through abs, and the flag
		// as 1 or 0 taken from the sign.
		return (entry == INDEX_DENSITY) ?
		       new WIN_INIENTRY(SMProfile.MEASURES_KEY, SMProfile.DEFAULT_DENSITY_KEY, Profile.formatDouble(Math.abs(getDensity()))) :
		       ((entry == INDEX_DENSITY_USE) ? new WIN_INIENTRY(SMProfile.MEASURES_KEY, SMProfile.DENSITY_USE_KEY, getDensity() > 0 ? "1" : "0") :
		        ((entry == INDEX_INERTIA_TENSOR_POSITION) ? new WIN_INIENTRY(SMProfile.MEASURES_KEY, SMProfile.INERTIA_TENSOR_POSITION_KEY, isInertiaTensorPosition() ? "1" : "0") :
		         super.getProfile(entry-getOwnEntryCount()))); //get units
	}

	public boolean needUpdates(SMProfile profile) {
		return false;
	}
}
