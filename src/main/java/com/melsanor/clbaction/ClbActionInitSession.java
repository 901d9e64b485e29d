package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.InitiateSessionDialog;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.mrkaction.MrkActionColors;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;

/**
 * Starts a collaboration session on the current document: the initiate session dialog asks for
 * the subject, the invited users, the access and the session markup, then the session starts with
 * the markup layer colours of the profile.
 */
public class ClbActionInitSession extends CollaborationAction
{
	private static final String INIT_SESSION_KEY = "CLBVIEW_INIT_SESSION";

	public ClbActionInitSession()
	{
		super(INIT_SESSION_KEY);
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Opens the initiate session dialog and starts the session it describes.
	 */
	public void choiceAction(int selection)
	{
		CollaborationBean bean = getCollaborationBean2();
		// Nothing happens without a bean or while a session is already running.
		if (bean == null || bean.isInSession())
			return;

		InitiateSessionDialog dialog = new InitiateSessionDialog(getFrame());
		dialog.setVueBean(getPerformer());
		dialog.setColors(getProfileLayerColor());
		dialog.initUsers(bean.getActiveUsers());
		dialog.show();
		// A cancelled dialog starts nothing.
		if (!dialog.getResult())
			return;

		// The colours are read from the profile again once the dialog has closed.
		Color[] layers = getProfileLayerColor();
		int[] layerColors = new int[layers.length];
		for (int i = 0; i < layers.length; i++)
			layerColors[i] = Util.jToWinRGB(layers[i]);

		getFrame().getVueController().initCollaborationSession(null, dialog.getSubject(), dialog.getUsers(),
				dialog.isPrivate(), dialog.getPassword(), layerColors,
				dialog.isSessionMarkupSelected() ? dialog.getSelectedMarkup() : null, false, null);
	}

	/**
	 * @return the markup layer colours of the session users: the "LayerColor&lt;n&gt;" entries of
	 * the profile's Collaboration section (RGB values), the default colours where none is set
	 */
	public Color[] getProfileLayerColor()
	{
		Color[] defaults = MrkActionColors.getDefaultColors();
		Color[] colors = new Color[defaults.length];
		Profile profile = getProfile();
		for (int i = 0; i < defaults.length; i++)
			colors[i] = new Color(profile.getInteger("Collaboration", "LayerColor" + i, defaults[i].getRGB()));
		return colors;
	}

	/**
	 * A session can be started only outside a session.
	 */
	public void onCollaborationEvent(CollaborationEvent event)
	{
		switch (event.getEvent())
		{
			case 5:
			case 6:
			case 7:
				// Events 5, 6 and 7 update the state. Other events leave it as it was.
				setEnabled(!isInClbSession());
				break;
			default:
				break;
		}
	}
}
