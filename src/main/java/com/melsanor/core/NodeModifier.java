package com.melsanor.core;

import java.io.Serializable;

/**
 * An object that holds information about a Part Node Modifier.
 */

public class NodeModifier implements Serializable
{
	//
	// serialization version id
	//
	static final long serialVersionUID = -3757025126144397833L;
	
    // constants for identification of various modifiers
	public static final int MODIFIER_NONE = 0x00000000;           // place holder
    /**
     * Each modifier is a separate bit so a node modifier can carry several in its type mask at
     * once.
     */
    public static final int MODIFIER_VISIBILITY = 0x00000001;     // visibility modifier. value is boolean
    public static final int MODIFIER_COLOR = 0x00000002;          // color modifier. value is an int
    public static final int MODIFIER_TRANSLUCENCY = 0x00000004;   // translucency modifier. value is a double
    public static final int MODIFIER_RENDERMODE = 0x00000008;     // render mode modifier. value is an int
    public static final int MODIFIER_GEOMETRYID = 0x00000010;     // geometry id modifier. value is a geometry id
    public static final int MODIFIER_SECTIONPLANE = 0x00000020;   // section plane modifier
    public static final int MODIFIER_HIGHLIGHT = 0x00000040;      // highlight modifier. value is boolean
    public static final int MODIFIER_USERTRANSFORM = 0x00000080;  // This indicates that the transform is being modified by user interaction.
    /**
     * MODIFIER_ALL covers only the low eight bits, so it does not include this bit.
     */
    public static final int MODIFIER_IMPORTMODELS = 0x00008000;    // set the models to be imported into the FOV
    public static final int MODIFIER_ALL = 0x000000FF;            // apply all modifiers

    private int m_id; // Unique ID of modifier node
    private int m_persistentId; // Unique persistent model id

    // Persistent ID string set by applications. The default values are persistent id = -1 and string = null.
    private String m_persistentIdString;

    private int m_geomID; // this modifies the encoded geometry id
    private int m_type;
    private HMatrix m_transform; // transformation matrix
    private double m_translucency;
    private int m_color;
    private boolean m_visibility;
    private int m_renderMode;
    private boolean m_highlighted; // highlight property of the Part
    private boolean m_isEnabled; // flag to specify if the section plane is enabled
    private boolean m_createSection; // flag to specify if a section object will be created
    
	// models to be imported into the FOV
    private PAN_CtlImportFile[] m_importedModels;
    
    private PAN_CtlPoint m_sectionPoint;
    private PAN_CtlPoint m_sectionNormal;
    private boolean m_showFront;
    private boolean m_showBack;
    private boolean m_showEdges;
    private boolean m_shadedSection;
    
    private boolean m_reIndexed;
	
    /**
     * create a node modifier with default values
     */
    public NodeModifier()
    {
    	// -1 and null mark unset values here; the getters hand them back as they stand, so callers
    	// must check for them.
    	m_id = -1;
    	m_persistentId = -1;
    	m_persistentIdString = null;
        m_geomID = -1;
		m_type = MODIFIER_NONE;
		m_transform = null;
		m_translucency = -1.0;
		m_color = -1;
		m_visibility = true;
		m_renderMode = -1;
		m_highlighted = false;
		m_sectionPoint = null;
		m_sectionNormal = null;
		m_showFront = true;
		m_showBack = true;
		m_showEdges = false;
		m_createSection = true;
		m_shadedSection = false;
		m_isEnabled = false;
    }

    /**
     * create a part modifier with no modifier type
     * @param id
     */
    public  NodeModifier(int id)
    {
		this(id, MODIFIER_NONE);
    }

    /**
     * create a part modifier with the given modifier type
     * @param id
     * @param type
     */
    public NodeModifier(int id, int type)
    {
		this();
		m_id = id;
		m_type = type;
    }

    /**
     * copy constructor
     */
    public NodeModifier(NodeModifier other)
    {
        // Fields are copied through the getters, so the transform and section point and normal
        // arrive as fresh copies, while the imported models array is shared with the other
        // modifier. The highlight flag is not copied and stays false.
        setID(other.getID());
		setPersistentID(other.getPersistentID());
		setPersistentIDString(other.getPersistentIDString());
		setGeometryID(other.getGeometryID());
		setType(other.getType());
		setTransform(other.getTransform());
		setTranslucency(other.getTranslucency());
		setColor(other.getColor());
		setVisibility(other.getVisibility());
		setRenderMode(other.getRenderMode());
		setSectionPoint(other.getSectionPoint());
		setSectionNormal(other.getSectionNormal());
		setOptionShowFront(other.getOptionShowFront());
		setOptionShowBack(other.getOptionShowBack());
		setOptionShowEdges(other.getOptionShowEdges());
		setOptionCreateSection(other.getOptionCreateSection());
		setSectionShaded(other.isSectionShaded());
		enable(other.isEnabled());
		setReIndexed(other.isReIndexed());
		setImportedModels(other.getImportedModels());
    }

    /**
     * get ID
     */
    public int getID()
    {
		return (m_id);
    }

    /**
     * set ID
     */
    public void setID(int val)
    {
		m_id = val;
    }

	/**
	 * Get the persistent Part ID
	 */
	public int getPersistentID ()
	{
		return (m_persistentId);
	}

	/**
	 * Set the persistent Part ID
	 */
	public void setPersistentID (int partID)
	{
		m_persistentId = partID;
	}

	/**
	 * Get the string Part Class ID set by certain applications
	 */
	public String getPersistentIDString ()
	{
		return (m_persistentIdString);
	}

	/**
	 * Set the string Part Class ID set by Part Provider Applications
	 */
	public void setPersistentIDString (String partIDString)
	{
		m_persistentIdString = partIDString;
	}

    /**
     *  Get the geometry ID.
     */
    public int getGeometryID()
    {
        return m_geomID;
    }

    /**
     * Set the geometry ID.
     * @param id geomID
     */
    public void setGeometryID(int id)
    {
        m_geomID = id;
    }

    /**
     * Set the modifier type mask.
     * @param val type
     */
    public void setType(int val)
    {
		m_type = val;
    }

    /**
     * add to the modifier type mask.
     * @param val type
     */
    public void addType(int val)
    {
		m_type |= val;
    }

    /**
     * remove the modifier type from the type mask.
     * @param val type
     */
    public void removeType(int val)
    {
		m_type &= ~val;
    }

    /**
     * get the modifier type
     */
    public int getType()
    {
		return (m_type);
    }

    /**
     * set the transformation matrix. A null clears it.
     */
    public void setTransform(HMatrix matrix)
    {
		// An existing matrix is overwritten in place rather than replaced, and the caller's matrix
		// is never kept, so later changes to it do not reach this modifier.
		if (matrix != null)
		{
			if (m_transform != null)
				m_transform.setMatrix(matrix);
			else
				m_transform = new HMatrix(matrix);
		}
		else
		{
			m_transform = null;
		}
    }

    /**
     * get the transformation matrix. If there is no matrix, a null is returned.
     */
    public HMatrix getTransform()
    {
		// Returns a copy each time, so changing the result does not change the modifier; comparing
		// two results with == is never true.
		if (m_transform != null)
	    	return (new HMatrix(m_transform));
		else
	    	return (null);
    }
    public void setTranslucency(double val)
    {
		m_translucency = val;
    }

    public double getTranslucency()
    {
		return (m_translucency);
    }
    public void setColor(int val)
    {
		m_color = val;
    }

    public int getColor()
    {
		return (m_color);
    }
    public void setVisibility(boolean val)
    {
		m_visibility = val;
    }

    public boolean getVisibility()
    {
		return (m_visibility);
    }
    public void setRenderMode(int val)
    {
		m_renderMode = val;
    }

    public int getRenderMode()
    {
		return (m_renderMode);
    }

    public void setHighlighted(boolean val)
    {
		m_highlighted = val;
    }

    public boolean isHighlighted()
    {
		return (m_highlighted);
    }

    /**
     * Like setTransform, keeps its own copy of the point and reuses the existing object when there
     * is one.
     */
    public void setSectionPoint(PAN_CtlPoint val)
	{
		if (val != null)
		{
			if (m_sectionPoint == null)
				m_sectionPoint = new PAN_CtlPoint(val);
			else
				m_sectionPoint.setPoint(val);
		}
		else
		{
			m_sectionPoint = null;
		}
	}
    public PAN_CtlPoint getSectionPoint()
	{
		if (m_sectionPoint != null)
			return (new PAN_CtlPoint(m_sectionPoint));
		else
	    	return (null);
	}
    public void setSectionNormal(PAN_CtlPoint val)
	{
		if (val != null)
		{
			if (m_sectionNormal == null)
				m_sectionNormal = new PAN_CtlPoint(val);
			else
				m_sectionNormal.setPoint(val);
		}
		else
		{
			m_sectionNormal = null;
		}
	}
    public PAN_CtlPoint getSectionNormal()
	{
		if (m_sectionNormal != null)
			return (new PAN_CtlPoint(m_sectionNormal));
		else
	    	return (null);
	}
    public boolean getOptionShowFront()
	{
		return (m_showFront);
	}
    public void setOptionShowFront(boolean val)
	{
		m_showFront = val;
	}
    public boolean getOptionShowBack()
	{
		return (m_showBack);
	}
    public void setOptionShowBack(boolean val)
	{
		m_showBack = val;
	}
    public boolean getOptionShowEdges()
	{
		return (m_showEdges);
	}
    public void setOptionShowEdges(boolean val)
	{
		m_showEdges = val;
	}
    public void enable(boolean val)
	{
		m_isEnabled = val;
	}
    public boolean isEnabled()
	{
    	return (m_isEnabled);
	}

    public void setOptionCreateSection(boolean val)
	{
		m_createSection = val;
	}
    public boolean getOptionCreateSection()
	{
		return (m_createSection);
	}
    
	/**
	 * Set whether the section is shaded.
	 */
    public void setSectionShaded(boolean val)
	{
		m_shadedSection = val;
	}
    
	/**
	 * Returns whether the section is shaded.
	 */
    public boolean isSectionShaded()
	{
		return (m_shadedSection);
	}
    
	/**
     * Set the models to be imported into the FOV.
     */
	public void setImportedModels(PAN_CtlImportFile[] models)
	{
		// The array is stored as given, not copied, so later changes to its elements by the caller
		// show up here.
		m_importedModels = models;
	}
    
	/**
     * Get the models to be imported into the FOV.
     */
	public PAN_CtlImportFile[] getImportedModels()
	{
		return m_importedModels;
	}

    /**
     * merge the current modifier with another. If both modifier objects set the same
     * modifier type, the overwrite parameter decides whether the other one's value is taken.
     */
    public void merge (NodeModifier other, boolean overwrite)
    {
		// A null other is ignored. For each bit set in other, its value is taken only when this
		// modifier lacks that bit or overwrite is true, and the bit is then added to this mask.
		if (other != null)
		{
		    if (((other.getType() & MODIFIER_USERTRANSFORM) != 0) &&
				 (((getType()&MODIFIER_USERTRANSFORM) == 0) || overwrite))
		    {
                setTransform(other.getTransform());
                addType(NodeModifier.MODIFIER_USERTRANSFORM);
		    }

		    if (((other.getType() & MODIFIER_COLOR) != 0) &&
				 (((getType()&MODIFIER_COLOR) == 0) || overwrite))
		    {
                setColor(other.getColor());
                addType(NodeModifier.MODIFIER_COLOR);
		    }

		    if (((other.getType() & MODIFIER_HIGHLIGHT) != 0) &&
				 (((getType()&MODIFIER_HIGHLIGHT) == 0) || overwrite))
		    {
                setHighlighted(other.isHighlighted());
                addType(NodeModifier.MODIFIER_HIGHLIGHT);
		    }

		    if (((other.getType() & MODIFIER_TRANSLUCENCY) != 0) &&
				 (((getType()&MODIFIER_TRANSLUCENCY) == 0) || overwrite))
		    {
                setTranslucency(other.getTranslucency());
                addType(NodeModifier.MODIFIER_TRANSLUCENCY);
		    }

		    if (((other.getType() & MODIFIER_VISIBILITY) != 0) &&
				 (((getType()&MODIFIER_VISIBILITY) == 0) || overwrite))
		    {
                setVisibility(other.getVisibility());
                addType(NodeModifier.MODIFIER_VISIBILITY);
		    }

		    if (((other.getType() & MODIFIER_RENDERMODE) != 0) &&
				 (((getType()&MODIFIER_RENDERMODE) == 0) || overwrite))
		    {
                setRenderMode(other.getRenderMode());
                addType(NodeModifier.MODIFIER_RENDERMODE);
		    }

		    // The create-section and shaded flags are not carried over with the section plane.
		    if (((other.getType() & MODIFIER_SECTIONPLANE) != 0) &&
			 (((getType()&MODIFIER_SECTIONPLANE) == 0) || overwrite))
		{
                setOptionShowFront(other.getOptionShowFront());
                setOptionShowBack(other.getOptionShowBack());
                setOptionShowEdges(other.getOptionShowEdges());
                setSectionPoint(other.getSectionPoint());
                setSectionNormal(other.getSectionNormal());
                enable(other.isEnabled());
                addType(NodeModifier.MODIFIER_SECTIONPLANE);
		    }

		    if (((other.getType() & MODIFIER_IMPORTMODELS) != 0) &&
				 (((getType()&MODIFIER_IMPORTMODELS) == 0) || overwrite))
		    {
                setImportedModels(other.getImportedModels());
                addType(NodeModifier.MODIFIER_IMPORTMODELS);
		    }
		    
		    if (((other.getType() & MODIFIER_GEOMETRYID) != 0) &&
				 (((getType()&MODIFIER_GEOMETRYID) == 0) || overwrite))
		    {
                setGeometryID(other.getGeometryID());
                addType(NodeModifier.MODIFIER_GEOMETRYID);
		    }

		}
    }

    /**
     *   for debugging
     */
    public String toString()
    {
		return ("Node Modifier : ID(" + m_id + "), Type(" + m_type + ")." + 
			"\n" + m_transform + 
			"  " + m_translucency + 
			"  " + m_color + 
			"  " + m_visibility + 
			"  " + m_renderMode + 
			"  " + m_sectionPoint +
			"  " + m_sectionNormal +
			"  " + m_showFront + 
			"  " + m_showBack + 
			"  " + m_showEdges + 
			"  " + m_createSection + 
			"  " + m_isEnabled + " " + m_persistentId);
    }

    /**
     * @see java.lang.Object.hashCode()
     */
    public int hashCode()
    {
		int result = getID();
		result = 31 * result + getType();
		result = 31 * result + getColor();
		result = 31 * result + getRenderMode();
		return (result);
    }

    /**
     * @see java.lang.Object.equals(Object)
     */
    public boolean equals(Object other)
    {
		// Persistent IDs, geometry ID, highlight, shaded section and re-indexed flag take no part
		// in equality. hashCode uses a subset of the fields compared here.
		if (!(other instanceof NodeModifier))
			return (false);
		NodeModifier modifier = (NodeModifier)other;
			
		if (getID() != modifier.getID() ||
			getType() != modifier.getType() ||
			getTranslucency() != modifier.getTranslucency() ||
			getColor() != modifier.getColor() ||
			getVisibility() != modifier.getVisibility() ||
			getRenderMode() != modifier.getRenderMode() ||
			getOptionShowFront() != modifier.getOptionShowFront() ||
			getOptionShowBack() != modifier.getOptionShowBack() ||
			getOptionShowEdges() != modifier.getOptionShowEdges() ||
			getOptionCreateSection() != modifier.getOptionCreateSection() ||
			isEnabled() != modifier.isEnabled())
			return (false);

		// A null value only equals another null; two non-null values are compared with their own
		// equals.
		if ((getTransform() == null && modifier.getTransform() != null) ||
			(getTransform() != null && modifier.getTransform() == null) ||
			(getTransform() != null && modifier.getTransform() != null && !getTransform().equals(modifier.getTransform())))
			return (false);
		if ((getSectionPoint() == null && modifier.getSectionPoint() != null) ||
			(getSectionPoint() != null && modifier.getSectionPoint() == null) ||
			(getSectionPoint() != null && modifier.getSectionPoint() != null && !getSectionPoint().equals(modifier.getSectionPoint())))
			return (false);
		if ((getSectionNormal() == null && modifier.getSectionNormal() != null) ||
			(getSectionNormal() != null && modifier.getSectionNormal() == null) ||
			(getSectionNormal() != null && modifier.getSectionNormal() != null && !getSectionNormal().equals(modifier.getSectionNormal())))
			return (false);
		
		if (!importedModelsMatch(modifier))
			return (false);
		
		return (true);
    }
    
	/**
	 * Order does not matter, but each element is only checked for some equal element on the other
	 * side, so duplicates are not counted: {a, a} matches {a, b} whenever b equals a. Null arrays
	 * match only each other.
	 */
	private boolean importedModelsMatch (NodeModifier modifier)
	{
		PAN_CtlImportFile[] modelsThis = getImportedModels();
		PAN_CtlImportFile[] modelsOther = modifier.getImportedModels();

		if ((modelsThis == null) && (modelsOther == null))
			return (true);

		if ((modelsThis == null) || (modelsOther == null))
			return (false);

		if (modelsThis.length != modelsOther.length)
			return (false);

		boolean isEqual = true;
		boolean matchFound;
		for (int indexThis=0; indexThis<modelsThis.length; indexThis++)
		{
			matchFound = false;
			for (int indexOther=0; indexOther<modelsOther.length; indexOther++)
			{
				if (modelsThis[indexThis].equals(modelsOther[indexOther]))
				{
					matchFound = true;
					break;
				}
			}
			if (!matchFound)
				return (false);
		}
		return (isEqual);
	}
	
	/**
	 * This method sets whether or not the Node Modifier has been Re-Indexed
	 */
	public void setReIndexed (boolean reIndexed)
	{
		m_reIndexed = reIndexed;
	}

	/**
	 * This method returns whether or not the Node Modifier has been Re-Indexed
	 */
	public boolean isReIndexed ()
	{
		return (m_reIndexed);
	}
}
