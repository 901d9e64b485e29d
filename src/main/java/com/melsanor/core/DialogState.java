package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The state of a dialog sent to the other users of a collaboration session: which dialog, what
 * happened to it (the command: 0 opened or changed, 1 closed) and its values.
 */
public class DialogState implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -1316303740157432456L;

	private final int m_dialogIndex;

	private final int m_command;

	/**
	 * Only the reference is final. The table is kept, not copied, so later changes by the caller
	 * reach this state. Its keys and values must be serializable for the state to be sent.
	 */
	private final Hashtable m_state;

	/**
	 * Create a dialog state. The table is kept, not copied.
	 *
	 * @param dialogIndex - int the dialog
	 * @param command - int what happened to the dialog
	 * @param state - Hashtable the dialog values, or null
	 */
	public DialogState(int dialogIndex, int command, Hashtable state)
	{
		m_dialogIndex = dialogIndex;
		m_command = command;
		m_state = state;
	}

	public int getDialogIndex()
	{
		return m_dialogIndex;
	}

	public int getCommand()
	{
		return m_command;
	}

	public Hashtable getState()
	{
		return m_state;
	}
}
