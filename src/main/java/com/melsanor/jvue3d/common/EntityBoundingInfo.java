package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.util.Messages;

/**
 * This class contains the Bounding Info (InitialBoundinBox + computed bounds) of a Vue entity.
 */
class EntityBoundingInfo implements VueEntityInfo
	{

	/**
	 * Pointer to the entity thar owns the bundle
	 */
	private VueEntityNode owner = null;

	/**
	 * Bounding box initially computed
	 */
	private PAN_CtlRange boundingBox = null;

	/**
	 * Bounding box used when the visibility is not considered
	 */
	private PAN_CtlRange hiddenBox = null;

	/**
	 * Bounding box used when the visibility is considered
	 */
	private PAN_CtlRange visibleBox = null;


	/**
	 * Creates a new <CODE>EntityBoundingInfo</CODE> object.
	 * 
	 * @param	owner	the provided entity
	 */
	EntityBoundingInfo(VueEntityNode owner)
		{
		// A null owner is rejected at construction, so the rest of the class can use owner without
		// null checks.
		if (owner == null)
			{
			Messages.error("Can't create entity info object...");
			throw new IllegalArgumentException("Invalid owner entity!!!");
			}

		this.owner = owner;
		}


	/**
	 * Creates a new <CODE>EntityBoundingInfo</CODE> object.
	 * 
	 * @param	owner	the provided entity
	 * @param	boundingBox initially computed bounds
	 */
	EntityBoundingInfo(VueEntityNode owner, PAN_CtlRange boundingBox)
		{
		// The initial box is copied, not shared, so later changes to the caller's range do not
		// affect this object.
		this(owner);
		setInitialBoundingBox(boundingBox);
		}


	/**
	 * Return the Bounding of the entity
	 * 
	 * @param entityRange entity bounding box		
	 */
	@Override
	public PAN_CtlRange getBoundingBox(PAN_CtlRange entityRange)
		{
		// Configuration entities have no bounds, so callers get null here.
		if (Vue3DUtil.isConfiguration(owner))
			return null;
			
		return computeBounds(entityRange, true, false, null);
		}
	
	
	/**
	 * Compute the Bounding of the entity
	 * 
	 * @param entityRange entity bounding box
	 * @param	context the geometry context
	 */
	public PAN_CtlRange computeBoundingBox(PAN_CtlRange entityRange, GeometryContext context)
		{
		if (Vue3DUtil.isConfiguration(owner))
			return null;
			
		// The visibility-aware bounds are tried first. The bounds that ignore visibility are used
		// only when those come back null.
		PAN_CtlRange visibleRange = computeBounds(entityRange, true, true, context);
		if (visibleRange != null)
			return visibleRange;
		
		return computeBounds(entityRange, true, false, context);
		}
	

	/**
	 * Compute and return the Bounding of the entity
	 * 
	 * @param	entityRange entity bounding box
	 *	@param update update model/parent bounds
	 * @param	useVisibility flag to consider or not the visibility of the entity
	 * @param	context the geometry context
	 * @return the Bounding Box of the entity
	 */
	PAN_CtlRange computeBounds(PAN_CtlRange entityRange, boolean update, boolean useVisibility, GeometryContext context)
		{
		// Every public bounds entry point passes through this check, so configurations never reach
		// updateBounds below.
		if (Vue3DUtil.isConfiguration(owner))
			return null;

		VueModelBase model = owner.getScene();

		GeometryEntity geom = null;
		boolean isGeomShape = false;

		PAN_CtlRange range = null;
		PAN_CtlRange auxRange = null;
		
		// Callers may pass no context. A simple one is built from the scene's PMI text style so
		// geometry ranges can still be measured.
		if (context == null)
			context = GeometryContext.createSimple(model.getSettings().getPmiTextRenderingStyle());

		// calculate bounds, waiting for one another thread has begun
		synchronized (this)
			{
			if (!owner.isBoundsUpdating())
				owner.updateBounds(model, update, context);
			}
		
		// shapes with selectable geometry have no bounds
		geom = owner.getGeometry();
		// For type 5 the geometry is used as a GeomShape further down. A selectable one returns
		// null before any range is read.
		isGeomShape = (owner.getType() == 5);
		if (isGeomShape)
			{
			if ((geom != null) && geom.isSelectable())
				return null;
			}

		// The default result is the stored initial box. It is replaced only when the geometry is
		// invalid and the entity is visible.
		range = boundingBox;			
		// Which cached box is used depends on useVisibility: visibleBox when true, hiddenBox
		// otherwise.
		auxRange = useVisibility ? visibleBox : hiddenBox;

		if (geom != null && !geom.isValid() && model.isEntityVisible(owner))
			{
			if (isGeomShape)
				{
				GeomShape geomShape = (GeomShape) geom;
				
				if (!geomShape.isSelectable())
					{
					// The shape is locked while its range is computed, so two threads never
					// measure the same GeomShape at once.
					synchronized (geomShape)
						{
						range = geomShape.getRangeFor(entityRange, context, useVisibility);
						}
					}
				}
			else if (owner.getType() != 6)
				range = geom.getRange(entityRange);

			// use initial bounding box if geometry does not have an proper bounding...
			if(range == null) range = boundingBox;

			// From here the method always returns a non-null range. It copies into entityRange, or
			// creates one when the caller passed none.
			if (range != null)
				{
				// The cached descendant box is merged in only when some descendant is visible.
				if (model.hasVisibleDescendant(owner) && (auxRange != null))
					{
					if (range == boundingBox)
						range = new PAN_CtlRange(range);
					range.add(auxRange);
					}

				if (entityRange == null)
					entityRange = new PAN_CtlRange(range);
				else
					entityRange.setRange(range);

				return entityRange;
				}

			}

		// With no cached box, the initial bounding box becomes the result.
		if (auxRange == null)
			auxRange = range;

		if ((auxRange == null) || auxRange.isEmpty(true))
			{
			// Only the scene root gets a default extent when it is empty. Other empty entities
			// keep their empty or null range.
			if (model == owner)
				{
				if (auxRange == null)
					auxRange = new PAN_CtlRange();

				// The empty root is grown by the width of HUNDRED so the scene still has a usable
				// extent.
				auxRange.expandAdd(PAN_CtlRange.HUNDRED.width());
				}
			}

		// A null result means no bounds are known. In that case a caller's entityRange is not
		// modified.
		if (auxRange == null)
			entityRange = null;
		else if (entityRange == null)
			entityRange = new PAN_CtlRange(auxRange);
		else
			entityRange.setRange(auxRange);

		return entityRange;
		}


	/**
	 * Set the InitialBoundingBox of the entity
	 * 
	 * @param	b the BoundingBox initially computed
	 */
	void setInitialBoundingBox(PAN_CtlRange b)
		{
		// Passing null clears the initial box. Otherwise the existing instance is reused and
		// overwritten.
		if (b == null)
			boundingBox = null;
		else
			{
			if (boundingBox == null)
				boundingBox = new PAN_CtlRange(b);
			else
				boundingBox.setRange(b);
			}
		}


	/**
	 * Return the InitialBoundingBox of the entity.
	 * 
	 * @param	b the Dest BoundingBox
	 * @return null if there is no InitialBoundingBox, otherwise a copy of it if <CODE>b</CODE> is null, or <CODE>b</CODE> set to it
	 */
	@Override
	public PAN_CtlRange getInitialBoundingBox(PAN_CtlRange b)
		{
		// Same out-parameter convention as the other getters: b is filled and returned when given,
		// a new copy is made when b is null, and null is returned when no box exists.
		if (boundingBox == null)
			b = null;
		else
			{
			if (b == null)
				b = new PAN_CtlRange(boundingBox);
			else
				b.setRange(boundingBox);
			}

		return b;
		}


	/**
	 * Set the hidden bounding box of the entity.
	 * 
	 *	@param	b the provided bounding box
	 */
	void setHiddenBox(PAN_CtlRange b)
		{
		// The box is stored as a copy, so the caller keeps ownership of b.
		if (b != null)
			hiddenBox = new PAN_CtlRange(b);
		else
			hiddenBox = null;
		}


	/**
	 * Set the visible bounding box of the entity.
	 * 
	 *	@param	b the provided bounding box
	 */
	void setVisibleBox(PAN_CtlRange b)
		{
		if (b != null)
			visibleBox = new PAN_CtlRange(b);
		else
			visibleBox = null;
		}

	/**
	 * Returns the owner of this info object
	 * 
	 *	@return the owner (a <CODE>VueEntityNode</CODE> object)
	 */
	VueEntityNode getOwner()
		{ return owner; }


	}
