/*
 * Holds an entity's part transform and optional user transform, and caches the complete transform
 * derived from them and from the parent's complete transform. Changing the user or part transform
 * recomputes the complete transform of the entity and, recursively, of its descendants, then
 * invalidates the parent bounds. Only the entity where a user-transform change began fires events.
 * A null part or user transform means identity; the cached complete transform uses null to mean
 * "same as part transform" and the shared IDENTITY instance to mean identity.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.util.Messages;

class EntityTransformImpl implements VueEntityTransform
	{

	private VueEntityNode owner = null;
	
	/**
	 * The XtrPart transform for the entity.
	 * A transform of null implies an identity transform.
	 */
	private HMatrix partTransform = null;

	/**
	 * A transform of null implies an identity transform.
	 */
	private HMatrix userTransform = null;
	
	/**
	 * The cached concatenated transform of the entity.
	 */
	private HMatrix completeTransform = null;
	
	
	/**
	 * Identity matrix.
	 */
	private final static HMatrix IDENTITY = HMatrix.IDENTITY();
	

	/**
	 * Every public path goes through here, so a null owner is logged and rejected before any field
	 * is set.
	 */
	private EntityTransformImpl(VueEntityNode owner)
		{
		if (owner == null)
			{
			Messages.error("Can't create entity transformation object...");
			throw new IllegalArgumentException("Invalid owner entity: null !!!");
			}
		
		this.owner = owner;
		}
	
	
	/**
	 * Instantiate a new transformation object. The user transform is set to null,
	 * and the complete transform is set to the identity.
	 */
	EntityTransformImpl(VueEntityNode owner, HMatrix partTransform)
		{
		this(owner, partTransform, null);
		}
		

	EntityTransformImpl(VueEntityNode owner, HMatrix partTransform, HMatrix completeTransform)
		{
		this(owner);
		
		// An identity part transform is stored as null so later steps skip multiplying by it.
		if ((partTransform != null) && !partTransform.isIdentity())
			this.partTransform = partTransform;

		// A null or identity complete transform becomes the shared IDENTITY, so the getter reports
		// identity even with a non-null part transform until updateTransforms runs.
		setCompleteTransform(completeTransform, true);
		}

	
	@Override
	public void setUserTransform(HMatrix newTransform)
		{ applyUserTransform(newTransform, true, true); }
	
	
	/**
	 * Returns whether the stored user transform changed; recomputation, bounds invalidation and
	 * events happen only then, so passing an equal matrix does nothing.
	 */
	boolean applyUserTransform(HMatrix newTransform, boolean fireEvent, boolean updateChildren)
		{
		boolean changed = false;
		
		// performs the update of the userTransform
		if (newTransform == null)
			{
			if (userTransform != null)
				{
				userTransform = null;
				changed = true;
				}
			}
		else if (userTransform == null)
			{
			userTransform = new HMatrix(newTransform);
			changed = true;
			}
		else if (!userTransform.equals(newTransform))
			{
			userTransform.setMatrix(newTransform);
			changed = true;
			}

		// update entity transforms and notify
		if (changed)
			{
			// update entity and descendant's transforms...
			updateTransforms(fireEvent, updateChildren);
			// Bounds are invalidated after the transforms are recomputed, so the new transforms
			// are in place first.
			owner.invalidateParentBounds();

			// notify only affected entities
			if (fireEvent) owner.notifyEvent(5);
			}

		return changed;
		}
	

	@Override
	public HMatrix getUserTransform(HMatrix userTransform)
		{
		if (this.userTransform == null)
			{
			if (userTransform == null)
				userTransform = HMatrix.IDENTITY();
			else
				userTransform.loadIdentity();
			}
		else if (userTransform == null)
			userTransform = new HMatrix(this.userTransform);
		else
			userTransform.setMatrix(this.userTransform);

		return userTransform;
		}

	
	@Override
	public HMatrix getPartTransform(HMatrix partTransform)
		{
		if (this.partTransform == null)
			{
			if (partTransform == null)
				partTransform = HMatrix.IDENTITY();
			else
				partTransform.loadIdentity();
			}
		else if (partTransform == null)
			partTransform = new HMatrix(this.partTransform);
		else
			partTransform.setMatrix(this.partTransform);

		return partTransform;
		}

	
	@Override
	public HMatrix getCompleteTransform(HMatrix completeTransform)
		{
		// A null complete transform stands for the part transform; the reference test against
		// IDENTITY relies on setCompleteTransform storing that shared instance.
		HMatrix auxTransform = (this.completeTransform == null) ? this.partTransform : this.completeTransform;

		if ((auxTransform == null) || (auxTransform == IDENTITY))
			{
			if (completeTransform == null)
				completeTransform = HMatrix.IDENTITY();
			else
				completeTransform.loadIdentity();
			}
		else if (completeTransform == null)
			completeTransform = new HMatrix(auxTransform);
		else
			completeTransform.setMatrix(auxTransform);

		return completeTransform;
		}
	
	
	/**
	 * Example: with part P, a parent at identity and no user transform, the product parent*P
	 * equals P, so null is stored and the getter falls back to P.
	 */
	private void setCompleteTransform(HMatrix completeTransform, boolean notIdentity)
		{
		if (completeTransform == null)
			this.completeTransform = IDENTITY;
		else if (notIdentity && completeTransform.isIdentity())
			this.completeTransform = IDENTITY;
		else if (completeTransform.equals(this.partTransform))
			this.completeTransform = null;
		else
			this.completeTransform = completeTransform;
		}

	
	/**
	 * Result is parent*user*part, or parent*part without a user transform; a root uses only its
	 * own matrices.
	 */
	void updateTransforms(boolean fireEvent, boolean updateChildren)
		{
		if (this.userTransform == null)
			{
			if (owner.getParent() != null)
				{
				HMatrix parentTransform = new HMatrix();
				VueEntity parent = owner.getParent();
				// Reads the parent's cached result, so parents must be updated before children,
				// which the top-down recursion below ensures.
				parent.getEntityTransform().getCompleteTransform(parentTransform);

				if (this.partTransform != null)
					parentTransform = parentTransform.mult(this.partTransform);
				
				// Only with no part transform can an identity parent collapse to IDENTITY here.
				setCompleteTransform(parentTransform, (this.partTransform == null));
				}
			else
				{
				setCompleteTransform(this.partTransform, false);
				}
			}
		else
			{
			HMatrix parentTransform = new HMatrix();
			
			if (owner.getParent() != null)
				{
				HMatrix aux = new HMatrix();
				VueEntity parent = owner.getParent();
				parent.getEntityTransform().getCompleteTransform(parentTransform);

				// The two-argument mult writes into its second argument: aux gets parent*user,
				// then the parentTransform buffer is reused for aux*part.
				parentTransform.mult(this.userTransform, aux);

				if (this.partTransform != null)
					aux.mult(this.partTransform, parentTransform);
				else
					parentTransform = aux;
				}
			else if (this.partTransform != null)
				this.userTransform.mult(this.partTransform, parentTransform);
			else
				parentTransform.setMatrix(this.userTransform);
				
			setCompleteTransform(parentTransform, false);
			}

		if (updateChildren)
			{
			VueEntity child = null;
			VueEntity[] children = owner.getChildren();
			// Children are recursed with events off, so only the changed entity dispatches event
			// 4.
			for (int ix = 0; ix < owner.getChildCount(); ix++)
				{
				child = children[ix];
				((EntityTransformImpl) child.getEntityTransform()).updateTransforms(false, true);
				} //child
			}

		if (fireEvent)
			owner.dispatchEvent(4, null, true);
		}
	

	/**
	 * Unlike the constructor, an identity matrix is kept, recomputation runs even when the value
	 * is unchanged, and no event is fired.
	 */
	void setPartTransform(HMatrix partTransform)
		{
		if (partTransform == null)
			{
			if (this.partTransform != null)
				this.partTransform = null;
			}
		else
			{
			if (this.partTransform == null)
				this.partTransform = new HMatrix(partTransform);
			else
				this.partTransform.setMatrix(partTransform);
			}

		// update entity and descendant's transforms...
		updateTransforms(false, true);
		owner.invalidateParentBounds();
		}
	
	}
