package com.melsanor.core;

import java.io.Serializable;

/**
 * The PAN_CtlMinimumDistance class
 */
public class PAN_CtlMinimumDistance implements Serializable 
{
	// uid to support class serialization
	static final long serialVersionUID = 5238271256399418655L;
	
	/**
	 * @uml.property name="m_entityHeader1"
	 */
	private PAN_CtlEntityHeader m_entityHeader1;
	
	/**
	 * @uml.property name="m_pos1"
	 */
	private PAN_CtlPoint m_pos1;

	/**
	 * @uml.property name="m_entityHeader2"
	 */
	private PAN_CtlEntityHeader m_entityHeader2;

	/**
	 * @uml.property name="m_pos2"
	 */
	private PAN_CtlPoint m_pos2;

	/**
	 * PAN_CtlMinimumDistance constructor.
	 */
	public PAN_CtlMinimumDistance() 
	{
		this(null, null, null, null);
	}	

	/**
	 * PAN_CtlMinimumDistance constructor.
	 */
	public PAN_CtlMinimumDistance(PAN_CtlEntityHeader entityHeader1, PAN_CtlPoint pos1,
									 PAN_CtlEntityHeader entityHeader2, PAN_CtlPoint pos2)
	{
		m_entityHeader1 = entityHeader1;
		m_pos1 = pos1;
		m_entityHeader2 = entityHeader2;
		m_pos2 = pos2;
	}	
	
	/**
	 * Returns the first entity header
	 * 
	 * @return the first entity header.
	 * @uml.property name="m_entityHeader1"
	 */
	public PAN_CtlEntityHeader getFirstEntityHeader() 
	{
		return m_entityHeader1;
	}
	
	/**
	 * Sets the first entity header
	 * 
	 * @param entityHeader the PAN_CtlEntityHeader to set.
	 * @uml.property name="m_entityHeader1"
	 */
	public void setFirstEntityHeader(PAN_CtlEntityHeader entityHeader) 
	{
		m_entityHeader1 = entityHeader;
	}
	
	/**
	 * Returns the first point
	 * 
	 * @return the first point.
	 * @uml.property name="m_pos1"
	 */
	public PAN_CtlPoint getFirstPosition() 
	{
		return m_pos1;
	}

	/**
	 * Sets the first point 
	 * 
	 * @param pos the PAN_CtlPoint to set.
	 * @uml.property name="m_pos1"
	 */
	public void setFirstPosition(PAN_CtlPoint pos) 
	{
		m_pos1 = pos;
	}
	
	/**
	 * Sets the second entity header
	 * 
	 * @param entityHeader the PAN_CtlEntityHeader to set.
	 * @uml.property name="m_entityHeader2"
	 */
	public void setSecondEntityHeader(PAN_CtlEntityHeader entityHeader) 
	{
		m_entityHeader2 = entityHeader;
	}
	
	/**
	 * Returns the second entity header
	 * 
	 * @return the second entity header.
	 * @uml.property name="m_entityHeader2"
	 */
	public PAN_CtlEntityHeader getSecondEntityHeader() 
	{
		return m_entityHeader2;
	}
	
	/**
	 * Returns the second point
	 * 
	 * @return the second point.
	 * @uml.property name="m_pos2"
	 */
	public PAN_CtlPoint getSecondPosition() 
	{
		return m_pos2;
	}
	
	/**
	 * Sets the second point 
	 * 
	 * @param pos the PAN_CtlPoint to set.
	 * @uml.property name="m_pos2"
	 */
	public void setSecondPosition(PAN_CtlPoint pos) 
	{
		m_pos2 = pos;
	}

	/**
	 * Returns the distance
	 * 
	 * @return the distance.
	 */
	public double getDistance() 
	{
		// A missing point makes the distance 0 rather than throwing.
		if(m_pos1 == null || m_pos2 == null)
			return 0;

		// Works on a copy of the first point so m_pos1 is left unchanged.
		return new PAN_CtlPoint(m_pos1).offset(m_pos2).norm();
	}
	
	/** 
	 * Return a string representation of this Object.
	 */
	@Override
	public String toString() 
	{
		return "EntHeader1: " + m_entityHeader1 + ", pos1: " + m_pos1 + "\n" +
				"EntHeader2: " + m_entityHeader2 + ", pos2: " + m_pos2;
	}
}
