package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.ChatDialog;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.util.Resources;

import java.awt.Font;

/**
 * The chat of a collaboration session: opens the chat dialog, sends the messages typed there and
 * shows the messages the other users send.
 */
public class ClbActionChat extends CollaborationAction
{
	private static final String CHAT_KEY = "CLBVIEW_CHAT";

	private ChatDialog chatDialog = null;

	public ClbActionChat()
	{
		super(CHAT_KEY);
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Opens the chat dialog, or brings it to the front.
	 */
	public void choiceAction(int selection)
	{
		showChatDialog();
	}

	private void showChatDialog()
	{
		// The dialog is made once and reused until event 7 drops it.
		if (chatDialog == null)
		{
			// The title is the text part of the first menu child resource.
			String title = Resources.getText(getChildResource(MENU_CONTEXT, 0, TEXT_PART));
			chatDialog = new ChatDialog(getFrame(), title, this);
		}
		chatDialog.show();
		chatDialog.toFront();
	}

	/**
	 * Sends a message to the session and writes it into the chat.
	 *
	 * @param message the message
	 * @param users the receivers, or null for everyone
	 */
	public void sendMessage(String message, UserID[] users)
	{
		CollaborationBean bean = getCollaborationBean2();
		// Without a bean nothing is sent, and nothing is written into the chat.
		if (bean == null)
			return;
		bean.sendMessage(message, users);
		// The local user's own message is written in with the local user as sender.
		appendMessage(bean.getUser(), message);
	}

	private void appendMessage(User sender, String message)
	{
		// Nothing is recorded while the dialog is closed. Incoming messages open it first; sent
		// ones do not.
		if (chatDialog == null)
			return;
		// A sender not found in the session is shown with an empty name.
		String name = (sender == null) ? "" : sender.getDisplayName();
		chatDialog.appendStyledText(name + ": ", null, new Font("SansSerif", Font.BOLD, 12));
		chatDialog.appendPlainText(message + "\n");
	}

	/**
	 * Makes the inherited button set-up open to the chat dialog.
	 */
	public void setupAbstractButton(CAbstractButton b, String text, String icon, String toolTip)
	{
		super.setupAbstractButton(b, text, icon, toolTip);
	}

	/**
	 * Shows the messages of the other users, opening the chat when needed, and closes the chat
	 * when the session ends.
	 */
	public void onCollaborationEvent(CollaborationEvent event)
	{
		switch (event.getEvent())
		{
			case 4:
				// The dialog is opened before the text is appended, so a message that arrives
				// while the chat is closed still shows.
				if (event.getParameter() instanceof RemoteMessageEvent)
				{
					RemoteMessageEvent messageEvent = (RemoteMessageEvent) event.getParameter();
					CollaborationBean bean = getCollaborationBean2();
					User sender = (bean == null) ? null : bean.getUserInSession(messageEvent.getSourceID());
					showChatDialog();
					appendMessage(sender, messageEvent.getMessage());
				}
				break;
			case 7:
				// Event 7 (session end) drops the dialog, so the next session gets a new one.
				if (chatDialog != null)
				{
					chatDialog.close();
					chatDialog = null;
				}
				break;
			default:
				break;
		}
		// After event 7 the dialog is null, so the dialog never receives that closing event.
		if (chatDialog != null)
			chatDialog.onCollaborationEvent(event);
		// The enabled state is recomputed on every event, not only on session changes.
		setEnabled(isInClbSession());
	}
}
