/*
 * Carries one request for model data: a bit mask of requested data kinds, a group ID with its
 * native group ID, a polygon count and a start and end resolution level. The constructors chain
 * down to the five-argument one, so the levels stay at -1 unless given there or set later.
 * Instances are Serializable, and toString names each set mask bit.
 */
package com.melsanor.core;

import java.io.Serializable;

public class ModelDataRequest implements Serializable
{
	//
	// serialization version id
	//
	static final long serialVersionUID = 1847362895039472947L;
	
    // Request Type flags
    public static final byte MESH_DATA = 0x01;
    /**
     * Each flag is a distinct bit, so one request can ask for several kinds at once through
     * addRequestType; e.g. MESH_DATA | PMI_DATA gives 0x09.
     */
    public static final byte MESH_TOPOLOGY = 0x02;
    public static final byte MESH_MEASUREMENT = 0x04;
    public static final byte PMI_DATA = 0x08;

    // No start or end level
    static final int NO_START_LEVEL = -1;
    static final int NO_END_LEVEL = -1;

    /**
     * Both levels stay at -1 (NO_START_LEVEL, NO_END_LEVEL) unless passed to the five-argument
     * constructor or set through a setter.
     */
    private int m_startResLevel;
    private int m_endResLevel;
    /**
     * Left at 0 by the three- and five-argument constructors; only the four-argument constructor
     * or setNumPolygons sets it.
     */
    private int m_numPolygons;	
    private int m_groupID;
    private int m_nativeID;

    private byte m_requestType;
    
    private boolean m_isCompound = false;

    /**
     * Starts at 0 and changes only through setResolutionDelta; toString does not report it.
     */
    private int m_resolutionDelta = 0;

    public ModelDataRequest (byte requestType, int groupID, int nativeGroupID, int numPolygons)
    {
		// Chaining through the three-argument form sets the levels to -1 before the polygon count
		// is stored.
		this(requestType, groupID, nativeGroupID);
		m_numPolygons = numPolygons;
    }
    public ModelDataRequest (byte requestType, int groupID, int nativeGroupID)
    {
		this(requestType, groupID, nativeGroupID, NO_START_LEVEL, NO_END_LEVEL);
	}
    public ModelDataRequest (byte requestType, int groupID, int nativeGroupID, int startResLevel, int endResLevel)
    {
		m_requestType = requestType;
		m_groupID = groupID;		
		m_nativeID = nativeGroupID;	
		m_startResLevel = startResLevel;
		m_endResLevel = endResLevel;
    }
    public byte getType ()
    {
		return m_requestType;
    }
    public void setCompound (boolean isCompound)
    {
    	m_isCompound = isCompound;
    }
    public boolean isCompound ()
    {
    	return (m_isCompound);
    }
    public void setType (byte requestType)
    {
		m_requestType = requestType;
    }
    public void addRequestType (byte requestType)
    {
		// ORs in the given bits and keeps any already set, whereas setType replaces the whole
		// mask.
		m_requestType |= requestType;
    }
    public int getGroupID ()
    {
		return m_groupID;
    }
    public int getNativeGroupID ()
    {
		return m_nativeID;
    }
    public int getGroupIDOffset ()
    {
		// Difference between the group ID and the native group ID; e.g. group ID 105 with native
		// ID 100 gives 5, and the result can be negative.
		return m_groupID - m_nativeID;
    }
    public int getNumPolygons ()
    {
		return m_numPolygons;
    }
    public void setNumPolygons (int numPolygons)
    {
		m_numPolygons = numPolygons;
    }
    public int getStartResolutionLevel ()
    {
		return m_startResLevel;
    }
    public void setStartResolutionLevel (int startResLevel)
    {
		m_startResLevel = startResLevel;
    }
    public int getEndResolutionLevel ()
    {
		return m_endResLevel;
    }
    public void setEndResolutionLevel (int endResLevel)
    {
		m_endResLevel = endResLevel;
    }
    public int getResolutionDelta ()
    {
		return m_resolutionDelta;
    }
    public void setResolutionDelta (int resolutionDelta)
    {
		m_resolutionDelta = resolutionDelta;
    }
    private String describeType ()
    {
    	String typeDescription = new String ();
    	// Each of the four known bits is tested on its own, so several names can appear together,
    	// separated by spaces.
    	if ((m_requestType & MESH_DATA) !=0)
			typeDescription += "MESH_DATA ";
    	if ((m_requestType & MESH_TOPOLOGY) !=0)
			typeDescription += "MESH_TOPOLOGY ";
    	if ((m_requestType & MESH_MEASUREMENT) !=0)
			typeDescription += "MESH_MEASUREMENT ";
    	if ((m_requestType & PMI_DATA) !=0)
			typeDescription += "PMI_DATA";
		// Reached when none of the four known bits is set, e.g. for a type of 0 or 0x10.
		if (typeDescription.length() == 0)
			typeDescription = "UNKNOWN";
    	return (typeDescription);
    }
    public String toString ()
    {
    	// The compound flag and the resolution delta are not part of this text.
    	return ("ModelDataRequest " + describeType() + " groupID=" + m_groupID + " nativeID " + m_nativeID + " nb=" + m_numPolygons + " start=" + m_startResLevel + " end=" + m_endResLevel);
    }
}
