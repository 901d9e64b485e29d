package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.smaction.profiles.SMProfile;

import java.awt.Window;

import javax.swing.WindowConstants;

/**
 * Handles saving and reading of controls in a dialog.
 * 
 * @see SMProfile
 */
public abstract class SMVueProfileDialog extends VueBasicDialog {
	// The source profile for this dialog
	private SMProfile configuration = null;

	/**
	 * Modal dialog constructor.
	 * 
	 * @param parFrame Parent frame
	 * @param title Dialog title
	 */
	public SMVueProfileDialog(Window parFrame, String title) {
		this(parFrame, title, null, true);
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param parFrame Parent frame
	 * @param title Dialog title
	 * @param modal Is modal
	 */
	public SMVueProfileDialog(Window parFrame, String title, boolean modal) {
		this(parFrame, title, null, modal);
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param parFrame Parent frame
	 * @param title Dialog title
	 * @param extraButtonNames Extra button names
	 * @param modal Is it modal or not
	 */
	public SMVueProfileDialog(Window parFrame, String title,
			String[] extraButtonNames, boolean modal) {
		super(parFrame, title, extraButtonNames, modal);

		// set default close operation
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	/**
	 * Dialog constructor.
	 * 
	 * @param parFrame Parent frame
	 * @param title Dialog title
	 * @param extraButtons Array of custom buttons
	 * @param buttonNames Array of names of the buttons on the dialog
	 * @param modal Is it modal or not
	 */
	public SMVueProfileDialog(Window parFrame, String title,
			String[] extraButtons, String[] buttonNames, boolean modal) {
		super(parFrame, title, extraButtons, buttonNames, modal);

		// set default close operation
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}

	/**
	 * Gets the configuration modelled by this dialog.
	 * 
	 * @return SMProfile The active configuration
	 */
	public SMProfile getConfiguration() {
		return configuration;
	}

	/**
	 * Updates the configuration based on the input configuration.
	 * 
	 * @param config A configuration
	 * @return boolean Success or failure
	 */
	public boolean setConfiguration(SMProfile config) {
		// Only a profile of exactly the class made by createProfile is accepted; subclasses are
		// rejected as well, and nothing is changed. A null config throws here.
		if (createProfile().getClass() != config.getClass()) {
			return false;
		}
		boolean result;
		// The profile becomes active before it is applied, so it stays active even when
		// applyProfile returns false.
		configuration = config;
		result = applyProfile(config, false);
		return result;
	}

	/**
	 * Creates configuration and fills it out based on dialog values.
	 * 
	 * @return SMProfile The filled out configuration
	 */
	protected SMProfile buildProfile() {
		SMProfile config = createProfile();
		applyProfile(config, true);
		return config;
	}

	/**
	 * Copies the dialog values into the active configuration.
	 * 
	 * @return boolean Success or failure
	 */
	protected boolean applyConfiguration() {
		SMProfile config = getConfiguration();
		boolean result;
		result = applyProfile(config, true);
		return result;
	}

	/**
	 * Creates and overwrites Profile properties.
	 * 
	 * @return boolean
	 */
	public boolean saveConfiguration() {
		boolean result = false;
		try {
			// The result of copying the dialog values is ignored; only the write result is
			// returned.
			applyConfiguration();
			result = getConfiguration().writeProfile(getFrame().getProfile());
		} catch (NullPointerException npe) {
			result = false;
		}
		return result;
	}

	/**
	 * Reads in Profile properties and adds them to the dialog.
	 * 
	 * @return boolean
	 */
	public boolean readConfiguration() {
		SMProfile config = createProfile();
		// A fresh profile becomes active and is applied first, so the dialog shows its defaults
		// even when reading fails.
		setConfiguration(config); // sets the config, to be sure it's set
									// properly.
		boolean result = false;
		try {
			result = config.readProfile(getFrame().getProfile());
			// True only when both the read and the apply succeed; applyProfile always runs, even
			// after a failed read.
			result = applyProfile(config, false) && result;
		} catch (NullPointerException npe) {
			result = false;
		}
		return result;
	}

	/**
	 * Gets the specific configuration for this dialog.
	 * 
	 * @return SMProfile The configuration
	 */
	protected abstract SMProfile createProfile();

	/**
	 * Applies the configuration properties to the dialog, or the dialog to the
	 * config.
	 * 
	 * @param config Configuration
	 * @param write true to copy the dialog values into the configuration
	 * @return boolean Success or failure
	 */
	protected abstract boolean applyProfile(SMProfile config, boolean write);
}
