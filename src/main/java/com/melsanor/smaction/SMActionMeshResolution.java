/*
 * Exclusive mesh resolution menu with High, Medium and Low items where picking any item only shows
 * a not-supported message. File event code 8 resets it: the default branch of choiceAction selects
 * Medium.
 */
package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;

public final class SMActionMeshResolution extends VueActionMultiMenu
{
	// resolution choices
	public static final int HIGH = 0;
	public static final int MEDIUM = 1;
	public static final int LOW = 2;
	/**
	 * NONE matches no item, so choiceAction sends it to the default branch.
	 */
	public static final int NONE = -1;

	private static final String meshResolutionName = "SMVIEW_MESH_RES";

	/**
	 * Labels pair by index with itemKeys and with the HIGH, MEDIUM and LOW values 0 to 2.
	 */
	private static final String[] itemLabels = {"High", "Medium", "Low",};

	private static final String[] itemKeys = {"SMVIEW_HIGH", "SMVIEW_MEDIUM", "SMVIEW_LOW",};

	private static final int[] resolutionChoices = {HIGH, MEDIUM, LOW};

	/**
	 * The SMActionMeshResolution constructor
	 */
	public SMActionMeshResolution()
	{
		super(meshResolutionName, null, meshResolutionName, itemKeys, itemLabels);

		setItemView((byte) 0, 1);

		// allow only 1 choice
		setExclusion(true);
	}

	public void choiceAction(int choice)
	{
		switch (choice)
		{
			case HIGH:
			case MEDIUM:
			case LOW:
				// resolution settings are not supported
				showNotSupported(choice);
			break;
			default:
				setChoice(MEDIUM, true);
		}
	}

	private void showNotSupported(int choice)
	{
		String msg = "Sorry! Mesh resolution settings not supported yet...";
		showPlainMessage(msg);
	}
	
	public void onFileEvent(VueEvent vueevent)
	{
		switch (vueevent.getEvent())
		{
			case 8: // reset the choice
				// NONE reaches the default branch of choiceAction, which sets Medium as the
				// choice.
				choiceAction(NONE);
			break;
			default:
				super.onFileEvent(vueevent);
		}
	}
}
