package com.melsanor.core;

import java.io.Serializable;

/**
 * The comparison state of an entity of a compared 3D model: the matching entities of the first
 * and second model and the state the comparison found.
 */
public class CompareState implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -6921692654056874783L;

	/**
	 * The two entity IDs are kept as given; nothing checks that either exists in its model.
	 */
	private final int m_firstEntityID;

	private final int m_secondEntityID;

	private final int m_state;

	/**
	 * Create a comparison state.
	 *
	 * @param firstEntityID - int the entity in the first model
	 * @param secondEntityID - int the entity in the second model
	 * @param state - int the comparison state
	 */
	public CompareState(int firstEntityID, int secondEntityID, int state)
	{
		m_firstEntityID = firstEntityID;
		m_secondEntityID = secondEntityID;
		m_state = state;
	}

	public int getFirstEntityID()
	{
		return m_firstEntityID;
	}

	public int getSecondEntityID()
	{
		return m_secondEntityID;
	}

	public int getState()
	{
		return m_state;
	}
}
