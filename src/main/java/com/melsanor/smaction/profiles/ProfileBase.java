/*
 * Gives profile classes shared copying and bulk read and write, built on their per-entry
 * readProfile and getProfile and looping indexes 0 to entryCount()-1.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Title: ProfileBase
 * Description: Common class structure for user settings, default settings, profile
 * settings.
 */
public abstract class ProfileBase implements SMProfile {
	public SMProfile duplicate() {
		Object copy = null;
		try {
			// Needs a public constructor that takes the object's own runtime class, as the copy
			// constructors of CalibrationProfile and MeasuresProfile do; any failure yields null.
			copy = getClass().getConstructor(new Class[] {getClass()}).newInstance(new Object[] {this});
		} catch (Throwable t) {
			copy = null;
		} //end try
		return (copy instanceof SMProfile) ? (SMProfile)copy : null;
	}
	protected abstract int entryCount(); //# of entries
	public boolean readProfile(Profile global) {
		boolean result = true;
		for (int i=0; i<entryCount(); i++) {
			// The call comes first so every entry is still read after one fails; the result is
			// true only if all entries succeed.
			result = readProfile(global, i) && result;
		}
		return result;
	}
	public boolean writeProfile(Profile global) {
		global.add(getProfile());
		return true;
	}
	public WIN_INIENTRY[] getProfile() {
		WIN_INIENTRY[] entries = new WIN_INIENTRY[entryCount()];
		for (int i=0; i<entryCount(); i++) {
			entries[i] = getProfile(i);
		}
		return entries;
	}
	public boolean writeProfile(Profile global, int entry) {
		WIN_INIENTRY current = getProfile(entry);
		global.add(current);
		return current != null;
	}
}
