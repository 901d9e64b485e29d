package com.melsanor.core;

import java.io.Serializable;

/**
 * Attributes associated with a displayed entity.
 */
public class PAN_CtlEntityHeader implements Serializable {
	static final long serialVersionUID = 7431945474214853142L;
	
	/**
	 * Type constant for an unknown entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_UNKNOWN    = 0;
	/**
	 * Type constant for a page-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_PAGE       = 1;
	/**
	 * Type constant for an assembly-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_ASSEMBLY   = 2;
	/**
	 * Type constant for a part-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_PART       = 3;
	/**
	 * Type constant for a body-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_BODY       = 4;
	/**
	 * Type constant for a PMI-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_PMI        = 5;
	/**
	 * Type constant for a wire-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_WIRE       = 6;
	/**
	 * Type constant for a face-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_FACE       = 7;
	/**
	 * Type constant for an edge-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_EDGE       = 8;
	/**
	 * Type constant for a vertex-type entity.
	 * 
	 * @see #setType(int)
	 */
	public final static int PAN_CTLENTITYTYPE_VERTEX     = 9;
	
	/**
	 * The entity identifier.
	 */
	private int m_id;
	/**
	 * The sub entity identifier.
	 */
	private int m_subID;
	/**
	 * The component instance ID.
	 */
	private int m_compID = 0;
	
	/**
	 * The type of entity.
	 * 
	 * @see #setType(int)
	 */
	private int m_type;
	
	/**
	 * The geometry identifier.
	 */
	private int m_geomID = 0;
	/**
	 * The number of individual polygon faces in the entity.
	 *  
	 * @see #setNumPolygons(int)
	 */
	private int m_numPoly = 0;
	
	/**
	 * The number of points in each polygon of the entity.
	 * 
	 * @see #setNumPoints(int[])
	 */
	private int[] m_numPoints = null;
	/**
	 * The list of points that make up the vertex positions of a polygon
	 * of the entity.
	 * 
	 * @see #setPoints(PAN_CtlPoint[])
	 */
	private PAN_CtlPoint[] m_points = null;
	
	/**
	 * Default constructor.  Sets parameters to default values.
	 */
	public PAN_CtlEntityHeader () {
		// Defaults are id 0, sub id -1 and type 1, which equals PAN_CTLENTITYTYPE_PAGE, not
		// UNKNOWN.
		this(0, -1, 1);
	}

	/**
	 * Constructor.
	 * 
	 * @param	id		The entity identifier.
	 * @param	subID	The sub entity identifier.
	 * @param	type	The entity type.
	 */
	public PAN_CtlEntityHeader (int id, int subID, int type) {
		// The component and geometry ids stay 0 and the polygon data stays empty until set.
		super();
		m_id = id;
		m_subID = subID;
		m_type = type;
	}

	/**
	 * Sets the unique entity identifier.
	 * 
	 * @param	id		The new entity identifier.
	 */
	public void setID(int id) {
		m_id = id;
	}

	/**
	 * Returns the unique entity identifier associated with this entity.
	 * 
	 * @return	The entity identifier.
	 */
	public int getID() {
		return m_id;
	}

	/**
	 * Sets the sub entity identifier to signify which part of an entity is
	 * this entity.
	 * 
	 * @param	subID	The sub entity identifier.
	 */
	public void setSubEntityID(int subID) {
		m_subID = subID;
	}

	/**
	 * Returns the sub entity identifier that is associated with this
	 * entity.
	 * 
	 * @return	The sub entity identifier.
	 */
	public int getSubEntityID() {
		return m_subID;
	}

	/**
	 * Sets the component instance identifier associated with this entity. 
	 * 
	 * @param	compID	The new component instance identifier.
	 */
	public void setComponentID(int compID) {
		m_compID = compID;
	}

	/**
	 * Returns the instance identifier of this component instance.
	 * 
	 * @return	The component instance identifier.
	 */
	public int getComponentID() {
		return m_compID;
	}

	/**
	 * Sets the type of entity.
	 * 
	 * @param	type	The type of entity.
	 * @see #getType()
	 * @see #PAN_CTLENTITYTYPE_UNKNOWN
	 * @see #PAN_CTLENTITYTYPE_PAGE
	 * @see #PAN_CTLENTITYTYPE_ASSEMBLY
	 * @see #PAN_CTLENTITYTYPE_PART
	 * @see #PAN_CTLENTITYTYPE_BODY
	 * @see #PAN_CTLENTITYTYPE_PMI
	 * @see #PAN_CTLENTITYTYPE_WIRE
	 * @see #PAN_CTLENTITYTYPE_FACE
	 * @see #PAN_CTLENTITYTYPE_EDGE
	 * @see #PAN_CTLENTITYTYPE_VERTEX
	 */
	public void setType(int type) {
		m_type = type;
	}

	/**
	 * Returns the type of entity.
	 * 
	 * @return	The entity type. 
	 * @see #setType(int)
	 * @see #PAN_CTLENTITYTYPE_UNKNOWN
	 * @see #PAN_CTLENTITYTYPE_PAGE
	 * @see #PAN_CTLENTITYTYPE_ASSEMBLY
	 * @see #PAN_CTLENTITYTYPE_PART
	 * @see #PAN_CTLENTITYTYPE_BODY
	 * @see #PAN_CTLENTITYTYPE_PMI
	 * @see #PAN_CTLENTITYTYPE_WIRE
	 * @see #PAN_CTLENTITYTYPE_FACE
	 * @see #PAN_CTLENTITYTYPE_EDGE
	 * @see #PAN_CTLENTITYTYPE_VERTEX
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Sets the geometry identifier associated with this entity.
	 * 
	 * @param	geomID		The geometry identifier.
	 */
	public void setGeometryID(int geomID) {
		this.m_geomID = geomID;
	}

	/**
	 * Returns the geometry identifier associated with this entity.
	 * 
	 * @return	The geometry identifier.
	 */
	public int getGeometryID() {
		return m_geomID;
	}

	/**
	 * Sets the number of polygon faces that make up this entity.
	 * 
	 * @param	numPoly		The number of polygon faces.
	 */
	public void setNumPolygons(int numPoly) {
		m_numPoly = numPoly;
	}

	/**
	 * Returns the number of polygon faces that make up this entity.
	 * 
	 * @return	The number of polygon faces within this entity.
	 */
	public int getNumPolygons() {
		return m_numPoly;
	}

	/**
	 * Sets the number of points that make up each polygon.
	 * 
	 * @param	numPoints	The number of points per polygon.
	 */
	public void setNumPoints(int[] numPoints) {
		// The array is stored by reference; it is not checked against the polygon count or the
		// length of the points array.
		m_numPoints = numPoints;
	}

	/**
	 * Returns the list of number of points that make up each polygon.
	 * 
	 * @return	The number of points that form a polygon.
	 */
	public int[] getNumPoints() {
		return m_numPoints;
	}

	/**
	 * Sets the actual points that make up the polygons in the entity.
	 * 
	 * @param	points		The points that make up the polygons.
	 */
	public void setPoints(PAN_CtlPoint[] points) {
		// Points are kept by reference and are expected to be laid out polygon by polygon, as
		// counted in getNumPoints.
		m_points = points;
	}

	/**
	 * Returns the list of points that make up the polygons in the entity.
	 * 
	 * @return	The points that make up the polygons in the entity.
	 */
	public PAN_CtlPoint[] getPoints() {
		return m_points;
	}

	@Override
	public String toString() {
		// Only id, sub id and type appear; geometry and polygon data are left out.
		return "ID: " + m_id + ", SubID: " + m_subID + ", Type: " + m_type;
	}
}
