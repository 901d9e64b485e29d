/*
 * An abstract base for profile dialogs that track current units. The units are held in a
 * UnitChangeDispatcher that every constructor chain creates. getCurrentUnit reads from it, and
 * setCurrentUnit sends it a UnitChangeEvent with this dialog as the source. applyProfile copies
 * units between the dispatcher and an SMProfileUnits in either direction. When loading, it also
 * reads a calibration factor and hands it to the subclass's applyScale.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.smaction.dialogs.units.event.UnitChangeDispatcher;
import com.melsanor.smaction.dialogs.units.event.UnitChangeEvent;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.smaction.profiles.SMProfileUnits;

import java.awt.Window;

public abstract class SMVueUnitDialog extends SMVueProfileDialog {

	private int[][] supportedUnits = null;

	private UnitChangeDispatcher unitBroadcaster = null;

	public SMVueUnitDialog(Window parent, String helpAnchor) {
		this(parent, helpAnchor, null, true);
	}
	
	public SMVueUnitDialog(Window parent, String helpAnchor, boolean modal) {
		this(parent, helpAnchor, null, modal);
	}

	public SMVueUnitDialog(Window parent, String helpAnchor, String[] tabNames,
			boolean modal) {
		super(parent, helpAnchor, tabNames, modal);
		setUnitBroadCaster(new UnitChangeDispatcher());
	}

	public SMVueUnitDialog(Window parent, String helpAnchor, String[] tabNames,
			String[] tabHelpIds, boolean modal) {
		super(parent, helpAnchor, tabNames, tabHelpIds, modal);
		setUnitBroadCaster(new UnitChangeDispatcher());
	}

	public SMVueUnitDialog(Window parent, String helpAnchor, String[] tabNames,
			String[] tabHelpIds, boolean modal, int[][] supportedUnits) {
		// Delegates to the constructor that creates the dispatcher, then records the supported
		// units.
		this(parent, helpAnchor, tabNames, tabHelpIds, modal);
		setSupportedUnits(supportedUnits);
	}

	public SMVueUnitDialog(Window parent, String helpAnchor, boolean modal,
			int[][] supportedUnits) {
		super(parent, helpAnchor, modal);
		setUnitBroadCaster(new UnitChangeDispatcher());
		setSupportedUnits(supportedUnits);
	}

	public SMVueUnitDialog(Window parent, String helpAnchor, int[][] units) {
		this(parent, helpAnchor);
		setSupportedUnits(units);
	}
	
	@Override
	protected SMProfile createProfile() {
		// The profile built here reports from needUpdates that it never needs updates.
		return new SMProfileUnits() {
			@Override
			public boolean needUpdates(SMProfile oldProfile) {
				return false;
			}
		};
	}
	
	@Override
	protected boolean applyProfile(SMProfile profile, boolean save) {
		boolean applied = false;
		if (profile instanceof SMProfileUnits) {
			SMProfileUnits units_profile = (SMProfileUnits) profile;
			// Dialog unit types map to profile slots one higher: 0 to 1, 1 to 2, 2 to 3. Saving
			// writes the slots from the dispatcher, and loading reads them back with the same
			// mapping.
			if (save) {
				units_profile.setUnit(3, 
									  getCurrentUnit(2));
				units_profile.setUnit(1, 
									  getCurrentUnit(0));
				units_profile.setUnit(2, 
									  getCurrentUnit(1));			
			} else {
				setCurrentUnit(2, 
							units_profile.getUnit(3));
				setCurrentUnit(0, 
							units_profile.getUnit(1));
				setCurrentUnit(1, 
							units_profile.getUnit(2));	
				// The calibration factor is looked up in the frame profile by the performer's file
				// description, and the subclass applies it as a scale.
				double calibration = CalibrationProfile.readFactor(getFrame().getProfile(), getPerformer().getFileInfo().getDescription());
				applyScale(calibration);				
			}
			applied = true;
		}
		// Profiles that are not SMProfileUnits leave everything unchanged and return false.
		return applied;	
	}

	abstract protected void applyScale(double factor);
	
	/**
	 * Empty here; subclasses may override it.
	 */
	public void updateUnitFromProfile() {
	}
	
	public int[][] getSupportedUnits() {
		return supportedUnits;
	}

	public void setSupportedUnits(int[][] supportedUnits) {
		this.supportedUnits = supportedUnits;
	}

	public int getCurrentUnit(int unitType) {
		return getUnitBroadCaster().getUnitValue(unitType);
	}

	public void setCurrentUnit(int unitType, int newValue) {
		UnitChangeEvent event = new UnitChangeEvent(this, unitType, newValue);
		getUnitBroadCaster().dispatchUnitChange(event);
	}

	public int getModelUnit() {
		int unit = getPerformer().getFileInfo().getInsertion().units;
		// When the insertion units equal 0xFFFF, the default from the performer's profile is used
		// instead.
		if (unit == 0xFFFF)
			unit = getDefaultFileUnit();
		return unit;
	}

	public int getDefaultFileUnit() {
		// Returns 1 when the Options section has no DEFAULTFILEUNITS entry.
		return getPerformer().getProfile().getInteger("Options",
				"DEFAULTFILEUNITS", 1);
	}
	
	public UnitChangeDispatcher getUnitBroadCaster() {
		return unitBroadcaster;
	}

	public void setUnitBroadCaster(UnitChangeDispatcher unitBroadcaster) {
		this.unitBroadcaster = unitBroadcaster;
	}
}
