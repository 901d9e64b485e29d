package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Vector;

/*
 * MarkupLayerImpl: group of markup entities
 */

public class MarkupLayerImpl extends MarkupGraphicSpec implements
		MarkupLayer, ExtendedEntity {
	private MarkupImpl markupBean = null;

	private Vector entities;

	/**
	 * The list of undo items.
	 */
	private Vector undoHistory = new Vector();

	/**
	 * The number of items in undoHistory that can be undone/redone.
	 */
	private int undoIndex = 0;

	private boolean readOnly = false;

	private MarkupPointer pointer = null;

	private PAN_LAYER layerInformation;

	private static final int defaultLayerColor = Util.jToWinRGB(Color.red
			.getRGB());

	private Object undoSnapshot = null;

	private Vector savedHistory = null;

	private int savedIndex = 0;

	private Object savedItem = null;

	//*************************************************************************
	// Constructor and copy methods
	
	public MarkupLayerImpl(MarkupImpl markupBean) {
		this(markupBean, (PAN_LAYER) null);
	}

	public MarkupLayerImpl(MarkupImpl markupBean,
			PAN_LAYER layerInformation) {
		this.entities = new Vector();
		this.markupBean = markupBean;
		if (layerInformation == null)
			layerInformation = new PAN_LAYER(0, null,
					readDefaultLayerColor(), (byte) 1, false);
		this.layerInformation = layerInformation;
		// Color is taken from the layer record, converted to an AutoCAD index before being stored.
		super.setColor(AutoCadColor.fromAutoCadIndex(
				layerInformation.getColor()));
	}

	public MarkupLayerImpl(MarkupLayerImpl layerEntity) {
		this(layerEntity.markupBean, layerEntity);
	}

	/**
	 * Copies graphic attributes and a copy of the source layer information; when the source has
	 * none, layerInformation stays null. Copied entities are rebound to this layer and the target
	 * markup, deselected and unhidden.
	 */
	public MarkupLayerImpl(MarkupImpl markupBean,
			MarkupLayerImpl layerEntity) {
		// Copy attributes from the source layer
		super(layerEntity);
		// Copy my layer information over
		PAN_LAYER existingLayerInformation = layerEntity
				.getInformation();
		if (existingLayerInformation != null)
			this.layerInformation = new PAN_LAYER(
					existingLayerInformation);

		this.markupBean = markupBean;
		// Copy all the markup entities in this layer
		this.entities = new Vector();
		for (int i = 0; i < layerEntity.entities.size(); i++) {
			MarkupEntityImpl e = ((MarkupEntityImpl) layerEntity.entities
					.elementAt(i)).copyEntity();
			MarkupEntitySpec entity = e.getEntitySpec();
			if (entity == null) {
				Messages
						.msg("Found an entity with a empty spec!!!");
				entity = new MarkupEntitySpec(this.getMarkupBean(),
						markupBean, this);
			} else {
				entity.setMarkup(markupBean);
				entity.setMarkupLayer(this);
				entity.setMarkupBean(markupBean.getMarkupBean());
			}
			e.setEntitySpec(entity);
			e.setSelected(false);
			e.setHidden(false);
			entities.addElement(e);
		}
	}

	MarkupBean getMarkupBean() {
		return markupBean.getMarkupBean();
	}

	//*************************************************************************
	// Miscellaneous Layer access methods

	public Markup getMarkup() {
		return markupBean;
	}

	/**
	 * Returns the layer information of this markup layer.
	 * 
	 * @return The PAN_LAYER associated with this markup layer.
	 */
	public PAN_LAYER getInformation() {
		return layerInformation;
	}

	public String getName() {
		if (layerInformation != null) {
			return layerInformation.getName();
		}
		return null;
	}

	public void setInformation(PAN_LAYER layerInfo) {
		PAN_LAYER old = layerInformation;
		if (applyLayer(layerInfo)) {
			try {
				pushUndo(new LayerChangeUndo(old, layerInformation));
			} catch (Exception ex) {
				Messages.msg("Unable to create an undo object");
			}
		}
	}

	boolean applyLayer(PAN_LAYER pl) {
		if (pl == null)
			return false;
		layerInformation = pl;
		// Unlike setColor, this neither writes the color back nor records undo, so undo and redo
		// can use it without adding history.
		super.setColor(new Color(Util.winToJRGB(pl.getColor())));
		return true;
	}

	private Color colorFromLayer() {
		setColor(new Color(Util.winToJRGB(layerInformation
				.getColor())));
		return super.getColor();
	}

	private boolean storeColorToLayer() {
		if (super.getColor() == null || layerInformation == null)
			return false;
		layerInformation.setColor(Util.jToWinRGB(super.getColor()));
		return true;
	}

	//*************************************************************************
	// Layer graphics access methods (getColor(), setColor(),
	// setLineWidth(), setLineType())
    /**
     * gets the current color for this graphic entity.
     * @return the current color for this graphic entity.
     */
    public Color getColor() 
		{
        // A missing color is filled from the layer information, which must then be non-null.
        if (super.getColor() == null) 
           return colorFromLayer();
		return super.getColor();
	    }

    /**
     * sets a new color for this graphic entity.
     * @param newColor to be set for this graphic entity.
     */
    public void setColor(Color newColor)	
		{
        if ( newColor == null)
			{
			throw new NullPointerException("Null color not allowed");
			}
		// Snapshot of the attributes before the change; it and the post-change spec form the undo
		// item.
		MarkupGraphicSpec spec = new MarkupGraphicSpec(this);
		super.setColor(newColor);
		storeColorToLayer();
		recordGraphicChange(spec);
	    }
	
	private int readDefaultLayerColor() {
		Profile profile = getMarkupBean().getProfile();
		String name = "Markup Options";
		String var = "DEF_LAYERCOLOR";
		return profile.getInteger(name, var, defaultLayerColor);
	}

	/**
	 * Sets the line width to be used in this layer.
	 * 
	 * @param lineWeight
	 *            The line width.
	 */
    public void setLineWidth(double  lineWeight)
		{
		MarkupGraphicSpec spec = new MarkupGraphicSpec(this);
		super.setLineWidth(lineWeight);
		recordGraphicChange(spec);
	    }

	/**
	 * Sets the line type to use in this layer.
	 * 
	 * @param lineType
	 *            An <code>int</code> specifying the line type.
	 */
    public void setLineType(int lineType)
		{
		MarkupGraphicSpec spec = new MarkupGraphicSpec(this);
		super.setLineType(lineType);
		recordGraphicChange(spec);
	    }

    /**
     * Returns this layer as its graphic spec.
     * @return this layer
     */
	MarkupGraphicSpec asGraphicSpec() {
		return this;
	}

	boolean applyGraphicSpec(MarkupGraphicSpec spec) {
		return super.copyFrom(spec);
	}

    /**
     * Sets the current graphic attributes to the given Graphics2D object. This method sets the 
     * following attributes: <br>color<br>stroke
     * @param g the Java Graphics object to get the attributes set.
     */
    public void setGraphicAttributes(CGraphics2D g)
		{
        g.setColor(getColor());
        g.setStroke (LineType.createStroke(getLineWidth(), getLineType()));
	    }

	
	/**
	 * Marks the layer visible or invisible.
	 * 
	 * @param v
	 *            If <code>v</code> is <code>true</code>, the layer is marked
	 *            visible; if <code>v</code> is <code>false</code>, the
	 *            layer is marked invisible.
	 */
	public void setVisible(boolean v) {
		if (layerInformation != null)
			layerInformation.setState(v ? (byte) 1
					: (byte) 0);
	}

	/**
	 * Returns whether the layer is visible.
	 * 
	 * @return <code>true</code> if the layer is visible.
	 */
	public boolean isVisible() {
		if (layerInformation != null)
			return (layerInformation.getState() != 0 ? true
					: false);
		return true;
	}

	
   //*************************************************************
   //* Method getBoundingRect
   public PAN_CtlRange getBoundingRect() 
      {
      PAN_CtlRange bounds = null;
      PAN_CtlPoint fmin = null;
      PAN_CtlPoint fmax = null;

      for (int i = 0; i < entities.size(); i++)
         {
         MarkupEntityImpl entity = (MarkupEntityImpl) entities.elementAt( i );

         // Hidden and non-displayable entities add nothing; null is returned when no entity has
         // bounds. The first range found is extended in place by later ones.
         if (!entity.isVisible()) 
			 {
			 continue;
		 	 }

         if (!entity.isDisplayable()) 
		    {
			 continue;
		 	}

         PAN_CtlRange r = entity.getEntitiesBoundingRect();
         if (r != null) {
            if (bounds == null) 
			   {
			   bounds = r;
			   } 
		 	else 
		   	{
            bounds.add(r);
            }
         }
        }
      return bounds;
       }

   //*************************************************************
   //* Method getPageBoundingRect
   public PAN_CtlRange getPageBoundingRect(int pageNum) 
      {
      PAN_CtlRange bounds = null;
      PAN_CtlPoint fmin = null;
      PAN_CtlPoint fmax = null;

      for (int i = 0; i < entities.size(); i++)
         {
         MarkupEntityImpl entity = (MarkupEntityImpl) entities.elementAt( i );

         if (entity.getPage() != pageNum) 
			{
			continue;
		 	}

         if (!entity.isVisible()) 
			{
			continue;
		 	}

         if (!entity.isDisplayable()) 
			{
			continue;
		 	}

         PAN_CtlRange r = entity.getEntitiesBoundingRect();
         if (r != null) {
            if (bounds == null) 
			   {
			   bounds = r;
			   } 
		 	else 
			   {
               bounds.add(r);
            }
         }
        }
      return bounds;
       }

	public void transformEntities(PAN_CtlPoint scale, PAN_CtlPoint offset) {
		MarkupEntityImpl entity;

		for (int i = 0; i < entities.size(); i++) {
			entity =
				(MarkupEntityImpl) entities.elementAt(i);
			transformEntity(entity, scale, offset);
		}
	}

	private void transformEntity(
		MarkupEntityImpl entity,
		PAN_CtlPoint scale,
		PAN_CtlPoint offset) {
		// Children are transformed before the parent, depth first.
		if (entity.getChildCount() != 0) {
			for (int i = 0; i < entity.getChildCount(); i++) {
				MarkupEntityImpl child =
					(MarkupEntityImpl) entity.getChild(i);
				transformEntity(child, scale, offset);
			}
		}

		if ((entity instanceof MarkupPointObject)
			&& !(entity instanceof MarkupTextBox)) {
			MarkupPointObject pointObject =
				(MarkupPointObject) entity;
			PAN_CtlPoint insPoint2 = pointObject.getInsertionPoint2();
			insPoint2.scale(scale);
			insPoint2.offset(offset);
			pointObject.toLocal(insPoint2);
		} else
			// Perspective objects are only scaled uniformly by the x factor
			// of the scale; they are not offset.
			if (entity instanceof Markup3DDistance
				|| entity instanceof Markup3DAngle
				|| entity instanceof Markup3DArc
				|| entity instanceof Markup3DVertex
				|| entity instanceof Markup3DNote
				|| entity instanceof Markup3DLeader
				|| entity instanceof Markup3DText) {

			MarkupPolyline mp = (MarkupPolyline) entity;
			double limit3d = scale.x;

			for (int j = 0; j < mp.polygon.npoints; j++) {
				mp.polygon.points[j].scale(limit3d);
			}

			if (entity instanceof Markup3DText) {
				Markup3DText text = (Markup3DText) entity;
				PAN_CtlRange r =
					text.textBox.getEntityBoundingRect();

				if (r != null) {
					r.scale(limit3d);
					text.textBox.setEntityBoundingRect(r);
				}
			}
		}
		else if (!(entity instanceof MarkupGroup)) {
			PAN_CtlRange r = entity.getEntityBoundingRect();

			if (r != null) {
				r.scale(scale);
				r.offset(offset);
				entity.setEntityBoundingRect(r);
			}
		}
	}

	/**
	 * Copies this markup layer into a new markup.
	 * 
	 * @param m
	 *            the <code>Markup</code> that the layer will be copied too
	 * @return A copy of the layer so long as the destination markup is a
	 *         MarkupImpl object.
	 */
	public MarkupLayerImpl copy(Markup m) {
		MarkupLayerImpl ml = null;
		if (m instanceof MarkupImpl)
			ml = new MarkupLayerImpl((MarkupImpl) m, this);
		return ml;
	}

	/**
	 * Draws all the entities in this layer. This method does nothing if the
	 * markup layer is invisible.
	 * 
	 * @param g
	 *            The graphics context.
	 * @param page
	 *            The page to be drawn.
	 */
	public void drawPage(CGraphics2D g, int page) {
		if (!isVisible()) {
			return;
		}
		PAN_Rectangle clipR =
			g.getClipBounds();
		// Clipped drawing is used only without page rotation; otherwise every entity is drawn.
		if (clipR != null
			&& !getMarkupBean().isPageRotated()) {
			drawClipped(g, new PAN_CtlRange(clipR), page);
		} else {
			drawAll(g, page);
		}

	}

	private void drawAll(CGraphics2D g, int page) {
		Transform2D worldTran = g.getTransform();

		if (entities != null) {
			for (int i = 0; i < entities.size(); i++) {
				// Each entity starts from the layer's world transform and paint mode, so changes
				// an entity leaves behind do not reach the next.
				g.setTransform(worldTran);
				MarkupEntityImpl entity =
					(MarkupEntityImpl) entities.elementAt(i);
				try {
					g.setPaintMode();
					entity.draw(g, page);
				} catch (Exception ex) {
					Messages.msg("Error while drawing " + entity, ex);
				}
			}
		}
	}

	private void drawClipped(CGraphics2D g, PAN_CtlRange r, int page) {
		Transform2D worldTran = g.getTransform();

		if (entities != null) {
			for (int i = 0; i < entities.size(); i++) {
				g.setTransform(worldTran);
				MarkupEntityImpl entity =
					(MarkupEntityImpl) entities.elementAt(i);
				try {
					g.setPaintMode();
					// Page -1 means the entity is drawn on every page; if the reach test fails the
					// entity is still drawn.
					if (entity.getPage() != page
						&& entity.getPage() != -1) 
						{
						continue;
						}
					boolean is_hit = true;
					try {
						is_hit = entity.isReached(r);
					} catch (Exception ex) {
						Messages.msg("Error while computing intersection " + entity, ex);
					}

					if (is_hit)
						entity.draw(g, page);
				} catch (Exception ex) {
					Messages.msg("Error while drawing " + entity + " with graphics " + g, ex);
				}
			}
		}
	}

	//*************************************************************************
	// Range queries on the entities of the layer

	public boolean intersects(PAN_CtlRange r) {
		MarkupEntityImpl entity;

		if (isVisible() == false) {
			return false;
		}

		for (int i = 0; i < entities.size(); i++) {
			entity =
				(MarkupEntityImpl) entities.elementAt(i);
			if (entity.isVisible()
				&& entity.isDisplayable()
				&& entity.isReached(r)) {
				return true;
			}
		}
		return false;
	}

	public Vector getEntitiesInRange(PAN_CtlRange r, int page) {
		return collectEntitiesInRange(r, page, null);
	}

	public Vector collectEntitiesInRange(PAN_CtlRange range, int page, Vector v) {
		MarkupEntityImpl entity;

		if (isVisible() == false) {
			return v;
		}
		if (v == null)
			v = new Vector();

		for (int i = 0; i < entities.size(); i++) {
			entity =
				(MarkupEntityImpl) entities.elementAt(i);
			if (entity.getPage() == page
				&& entity.isReached(range)) {
				v.addElement(entity);
			}
		}

		return v;
	}

	//*************************************************************************
	// Hit testing at a certain point.

	// Entities are listed beginning with the entity drawn last (nearest the
	// top).

	// We can only return visible children.
	public MarkupEntity hitEntityAt(PAN_CtlPoint p, int page) {
		MarkupEntityImpl entity;

		if (isVisible() == false) {
			return null;
		}

		// Searches from the end so the entity drawn last, on top, wins.
		for (int i = entities.size() - 1; i >= 0; i--) {
			entity =
				(MarkupEntityImpl) entities.elementAt(i);
			if (entity.isVisible() && entity.getPage() == page) {
				if (entity.isHit(p)) {
					return entity.getHitEntity(p);
				}
			}
		}
		return null;
	}

	public boolean isHitAt(PAN_CtlPoint p) {
		MarkupEntityImpl entity;

		if (isVisible() == false) {
			return false;
		}

		for (int i = 0; i < entities.size(); i++) {
			entity =
				(MarkupEntityImpl) entities.elementAt(i);
			if (entity.isVisible()
				&& entity.isDisplayable()) {
				if (entity.isHit(p)) {
					return true;
				}
			}
		}
		return false;
	}

	//*************************************************************************
	// Methods for adding, removing, and finding entities in the layer

	/**
	 * Adds a markup entity to the markup layer.
	 * 
	 * @param e
	 *            The markup entity to be added to the layer.
	 * @return <code>true</code> if the entity was added.
	 */
	public boolean addEntity(MarkupEntity e) {
		return addEntityAt(e, -1);
	}

	/**
	 * Adds an entity into a specific position. The position index models an
	 * incredibly thick stack of map overlay paper through which we are peeking
	 * from above while it is raining - our view is collecting all those staid
	 * and flat akimbo entity shapes which rain onto our view, oriented each in
	 * their correct manner, through this ever-growing stack of paper. An entity
	 * that is added with the index 0 is like a piece of paper which rains right
	 * down onto the tabletop or floor, handed up flat right from the very
	 * table- top or floor. The index specifies how many entities that rained
	 * down previously are in the way before this piece lands. Thus an entity
	 * which lands gently atop the previously-rained-down first piece would be
	 * placed with index 1. Note that if the stack of paper is thicker than the
	 * number which is specified, the piece is placed atop the entire stack.
	 * 
	 * @param ms
	 *            The markup entity to be added to the layer.
	 * @param index
	 *            The position in the layer index.
	 * @return <code>true</code> if the entity was added properly,
	 *         <code>false</code> otherwise.
	 */
	public boolean addEntityAt(MarkupEntity ms, int index) {
		// Hidden entity operations, flagged by the bean property, neither drop sign-offs nor
		// record undo.
		boolean hidden = isHiddenEntityOperation();
		return addEntityWithUndo(
			ms,
			index,
			!hidden,
			!hidden);
	}

	/**
	 * Adds an entity to the layer with undo
	 * 
	 * @param ms
	 *            The markup entity to be added to the layer.
	 * @param index
	 *            The position in the layer index.
	 * @param drop
	 *            <code>true</code> to drop signoffs
	 * @param undo
	 *            <code>true</code> to add undo for this operation
	 */
	boolean addEntityWithUndo(
		MarkupEntity ms,
		int index,
		boolean drop,
		boolean undo) {
		// Only MarkupEntityImpl instances can be stored; other MarkupEntity implementations are
		// rejected without an undo record.
		if (ms == null || (ms instanceof MarkupEntityImpl) == false)
			return false;
		MarkupEntityImpl er = (MarkupEntityImpl) ms;
		// A negative or too large index appends, and the returned index is the real position,
		// though the undo item keeps the index passed in, e.g. -1.
		if (insertEntity(er, index) >= 0) {
			boolean began = false;
			// Drop the sign offs if necessary
			if (drop) {
				began = dropSignOffsFor(ms);
			}
			try {
				if (undo) {
					// The pointer is never put on the undo history, whether added, swapped or
					// removed.
					if (ms instanceof MarkupPointer == false)
						pushUndo(new EntityAddUndo(er, index));
				}
			} catch (Exception ex) {
				Messages.msg("Unable to create an undo object");
			}
			// Ends only the group that dropSignOffs began, after the add's own undo item, so both
			// undo as one step.
			if (began)
				getMarkupBean().endUndoGroup();
			return true;
		} else
			return false;
	}

	private boolean isHiddenEntityOperation() {
		Boolean v =
			(Boolean) getMarkupBean().getProperty(
				"HIDDEN_ENTITY_OPERATION");
		return v != null && v.booleanValue() ? true : false;
	}

	boolean swapEntities(MarkupEntity er1, MarkupEntity er2) {
		return swapEntitiesWithUndo(er1, er2, true);
	}

	/**
	 * Swap one entity with another
	 * 
	 * @param er1
	 *            Source entity
	 * @param er2
	 *            Target entity
	 * @param undo
	 *            <code>true</code> if undo needs to be created
	 */
	boolean swapEntitiesWithUndo(MarkupEntity er1, MarkupEntity er2, boolean undo) {
		if (er1 instanceof MarkupEntityImpl == false
			|| er2 == null
			|| er2 instanceof MarkupEntityImpl == false) {
			return false;
		}
		MarkupEntityImpl oldSs = (MarkupEntityImpl) er1;
		MarkupEntityImpl newSs = (MarkupEntityImpl) er2;
		// Swap them
		if (replaceEntity(oldSs, newSs)) {
			// began to drop sign offs
			boolean began = dropSignOffsFor(er1);
			try {
				if (er1 instanceof MarkupPointer == false && undo) {
					pushUndo(new EntitySwapUndo(oldSs, newSs));
				}
			} catch (Exception ex) {
				Messages.msg("Unable to create an undo object");
			}

			// end the sign off operation
			if (began)
				getMarkupBean().endUndoGroup();

			return true;
		}
		Messages.msg("Unable to swap entities");
		return false;
	}

	boolean replaceEntity(MarkupEntityImpl e1, MarkupEntityImpl e2) {
		// Find e1 and replace it with e2
		int index = indexOfEntity(e1);
		if (index < 0) {
			return false;
		}
		try {
			entities.setElementAt(e2, index);
			// The pointer field follows a swap only when both the old and new entity are pointers;
			// replacing a pointer with a non-pointer leaves the field on the old object.
			if (e1 instanceof MarkupPointer
				&& e2 instanceof MarkupPointer)
				pointer = (MarkupPointer) e2;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Direction -1 and 1 step one place, -2 moves to index 0, 2 to the last index; other values
	 * give -1 and fail. Stepping past the end appends in insertEntity, so index size-1 with
	 * direction 1 ends at the same place.
	 */
	boolean moveEntity(MarkupEntityImpl e1, int direction) {
		int index = indexOfEntity(e1);
		if (index < 0) {
			return false;
		}
		int newIndex = -1;
		switch (direction) {
			case -1 :
				newIndex = index - 1;
				break;
			case 1 :
				newIndex = index + 1;
				break;
			case -2 :
				newIndex = 0;
				break;
			case 2 :
				newIndex = entities.size() - 1;
				break;
		}
		// unknown direction, or already at the start
		if (newIndex < 0)
			return false;
		if (index == newIndex)
			return true;
		else if (relocateEntity(index, newIndex)) {
			// began to drop sign offs
			boolean began = dropSignOffsFor(e1);
			try {
				pushUndo(new EntityMoveUndo(index, newIndex));
			} catch (Exception ex) {
				Messages.msg("Unable to create an undo object");
			}

			// end the sign off operation
			if (began)
				getMarkupBean().endUndoGroup();

			return true;
		}

		Messages.msg("Unable to swap entities");
		return false;
	}

	/**
	 * Move an entity to a new index location within the layer.
	 * 
	 * @param oldIndex
	 *            Old index
	 * @param newIndex
	 *            New index
	 */
	boolean relocateEntity(int oldIndex, int newIndex) {
		// First remove the entity from list
		try {
			MarkupEntityImpl e = (MarkupEntityImpl) entities
					.elementAt(oldIndex);
			// The entity is removed before reinsertion, so newIndex counts positions in the
			// shortened list; an out-of-range newIndex appends.
			entities.removeElementAt(oldIndex);
			// Add back to the desired index
			insertEntity(e, newIndex);
		} catch (Exception ex) {
			Messages.msg("Unable to move entity from " + oldIndex
					+ " to " + newIndex);
			return false;
		}
		return true;
	}

	int insertEntity(MarkupEntityImpl ms, int index) {
		// The pointer field tracks the last pointer inserted; several pointers in one layer leave
		// it on the latest.
		if (ms instanceof MarkupPointer)
			pointer = (MarkupPointer) ms;
		if (index >= 0 && index < entities.size())
			entities.insertElementAt(ms, index);
		else {
			index = entities.size();
			entities.addElement(ms);
		}
		return index;
	}

	int indexOfEntity(MarkupEntity ms) {
		if (entities != null) {
			return entities.indexOf(ms);
		}
		return -1;
	}

	int[] indexAndCount(MarkupEntity ms) {
		return new int[] { indexOfEntity(ms), entities.size()};
	}

	/**
	 * The entity is already removed from the list by findRemovableIndex before sign-offs are
	 * dropped and undo is recorded.
	 */
	public boolean removeEntity(MarkupEntity ms) {
		int index = findRemovableIndex(ms);

		if (index < 0) {
			return false;
		}

		boolean began = false;

		// Drop the sign offs only if this is not a hidden operation
		boolean hidden = isHiddenEntityOperation();
		if (!hidden) {
			began = dropSignOffsFor(ms);
		}
		try {
			if (!hidden) { 
				if (ms instanceof MarkupPointer == false)
					pushUndo(new EntityRemoveUndo((MarkupEntityImpl)ms, index));
			}
		} catch (Exception ex) {
			Messages.msg("Unable to create an undo object");
		}
		// end the sign off operation
		if (began)
			getMarkupBean().endUndoGroup();

		return true;
	}

	int findRemovableIndex(MarkupEntity ms) {
		int index = indexOfEntity(ms);

		if (index < 0) {
			return -1;
		}

		if (!removeEntityAt(index)) {
			return -1;
		}

		return index;
	}

	boolean removeEntityAt(int index) {
		try {
			// Save the entity for removing the pointer
			MarkupEntity pointerEntity =
				(MarkupEntity) entities.elementAt(index);
			entities.removeElementAt(index);
			if (pointerEntity instanceof MarkupPointer) {
				pointer = null;
			}
			return true;

		} catch (Exception ex) {
		}
		return false;
	}

	boolean removeAllEntities() {
		int size;
		MarkupEntity ms;

		size = entities.size();
		int removed = 0;

		// Walks from the end so removals do not shift indexes still to be visited; pointer,
		// sign-offs and fire-handling IntelliStamps are kept but counted as removed, so true means
		// all other entities went.
		for (int i = size - 1; i >= 0; i--) {
			ms = (MarkupEntity) entities.elementAt(i);
			// If we hit the pointer skip it
			if (ms instanceof MarkupPointer
				|| ms instanceof MarkupSignOff
				|| (ms instanceof MarkupIntelliStamp
					&& ((MarkupIntelliStamp) ms).getFireHandler())) {
				removed++;
				continue;
			}
			if (removeEntity(ms)) {
				removed++;
			}
		}
		return removed == size;
	}

	public void debugDumpEntities() {
		if (entities == null) {
			return;
		}

		for (int i = 0; i < entities.size(); i++) {
			Messages.debugMsg("" + entities.elementAt(i));
		}
	}

	public int entityCount() {
		if (entities == null) {
			return 0;
		} else {
			return entities.size();
		}
	}

	public MarkupEntity[] getEntities() {
		MarkupEntity[] mss =
			new MarkupEntity[entityCount()];

		if (entities != null)
			entities.copyInto(mss);

		return mss;
	}

	public MarkupPointer getPointer() {
		return pointer;
	}

	public void applySelectionIndexes(int[] indexes) {
	}

	/**
	 * Stores the current top undo item so hasUndoChanged can compare by identity rather than by
	 * count, catching a push that keeps the same index after a truncation.
	 */
	void captureUndoTop() {
		undoSnapshot = null;
		int i = undoIndex - 1;
		if (i >= 0)
			undoSnapshot = undoHistory.elementAt(i);
	}

	boolean hasUndoChanged() {
		Object snapshot = null;
		int i = undoIndex - 1;
		if (i >= 0)
			snapshot = undoHistory.elementAt(i);
		return this.undoSnapshot != snapshot;
	}

	boolean isEmptyOrPointerOnly() {
		if (entities.size() > 1)
			return false;
		else if (entities.size() == 1) {
			if (entities.elementAt(0) instanceof MarkupPointer)
				return true;
			return false;
		} else
			return true;
	}

	//*************************************************************************
	// Undo Methods
	/**
	 * Records change for graphic attributes.
	 * 
	 * @param spec
	 *            MarkupGraphicSpec before the change
	 */
	private void recordGraphicChange(MarkupGraphicSpec spec) {
		try {
			pushUndo(new GraphicSpecUndo(spec,
					new MarkupGraphicSpec(this)));
		} catch (Exception ex) {
			Messages.msg("Unable to create an undo object");
		}
	}

	/**
	 * Clears the undo history for this layer.
	 */
	void clearUndoHistory() {
		undoHistory.removeAllElements();
		undoIndex = 0;
	}

	/**
	 * Determines whether an undo can be performed.
	 * 
	 * @return always <code>false</code>.
	 */
	public boolean canUndo() {
		return false;
	}

	/**
	 * Add an undo action to the layer's history.
	 * 
	 * @param u
	 *            UndoAction
	 */
	void pushUndo(UndoAction u) {
		// Clear out everything beyond this new undo item
		for (int i = undoHistory.size() - 1; i >= 0
				&& i >= undoIndex; i--) {
			undoHistory.removeElementAt(i);
		}
		undoHistory.addElement(u);
		undoIndex = undoHistory.size();
		// Registration with the owning bean happens on every push unless the layer or its markup
		// is read-only, so a read-only layer records undo items without being registered.
		if (isReadOnly() == false) {
			// Register the layer with the owner
			getMarkupBean().recordUndo(this);
		}
	}

	/**
	 * Undoes the last action.
	 */
	public UndoAction2[] undo() {
		// undoIndex counts the items that can be undone; the item at undoIndex - 1 is the most
		// recent applied one, and undoIndex 0 means nothing to undo, giving null.
		int i = undoIndex - 1;
		if (i < 0 || i >= undoHistory.size()) {
			return null; // Cannot undo...
		}

		UndoAction u = (UndoAction) undoHistory.elementAt(i);
		u.undo(this);
		undoIndex--;

		return new UndoAction2[] { u.getUndoInfo()};
	}

	/**
	 * Redoes the last action that was undone.
	 */
	public UndoAction2[] redo() {
		// The item at undoIndex is the next one to redo; undoIndex equal to the history size means
		// nothing to redo, giving null.
		int i = undoIndex;
		if (i < 0 || i >= undoHistory.size()) {
			return null; // Cannot redo;
		}

		UndoAction u = (UndoAction) undoHistory.elementAt(i);
		// The index advances even when redo reports failure, so a failed item is not retried on
		// the next redo.
		if (u.redo(this) == false) {
			Messages.msg("Unable to redo " + u);
		}
		undoIndex++;
		return new UndoAction2[] { u.getRedoInfo()};
	}

	//*************************************************************************
	// Methods for making a layer read-only and read-write

	public void setReadOnly(boolean which) {
		readOnly = which;
	}

	public boolean isReadOnly() {
		return getMarkup().isReadOnly() || readOnly;
	}

	/**
	 * Takes a snapshot of the current undo history
	 */
	void saveUndoSnapshot() {
		// The clone is a shallow copy of the vector, so undo items themselves are shared between
		// the live and saved history.
		savedHistory = (Vector) undoHistory.clone();
		savedIndex = undoIndex;
		// saved topmost item
		if (undoIndex > 0 && undoHistory.size() > 0)
			savedItem = undoHistory.elementAt(undoIndex - 1);
	}

	void restoreUndoSnapshot() {
		if (savedHistory != null) {
			// Only the history vector is swapped back; undoIndex is left as it is and must still
			// fit the restored history for undo and redo to stay in range.
			undoHistory = savedHistory;
			savedHistory = null;
			savedIndex = 0;
			savedItem = null;
		}
	}

	void discardUndoSnapshot() {
		savedHistory = null;
	}

	boolean hasUndoSnapshot() {
		return savedHistory != null;
	}

	/**
	 * Dirty means the undo position or its top item differs from the saved snapshot; an empty
	 * history is never dirty, and savedIndex 0 with equal undoIndex is clean.
	 */
	boolean isUndoDirty() {
		if (undoHistory.size() <= 0)
			return false;
		if (savedIndex != undoIndex)
			return true;
		// last item
		if (savedIndex <= 0)
			return false;
		Object lastItem = undoHistory.elementAt(undoIndex - 1);
		if (savedItem != lastItem)
			return true;
		return false;
	}

	//-------------------------------------------------------------------------
	// Sign off related methods - drop the sign off if necessary

	private boolean dropSignOffs(Markup m) {
		// Only sign-offs of the given markup that are not already in state 2 are changed; an undo
		// group is begun only if none is open, and the caller must end it when true is returned.
		boolean change_marker = false;
		Vector v =
			getMarkupBean().selectAllMarkupsEntities(
				MarkupSignOff.class.getName());
		for (int i = 0; v != null && i < v.size(); i++) {
			MarkupSignOff so = (MarkupSignOff) v.elementAt(i);
			// state 2 marks a dropped sign off
			if (!so.getMarkup().equals(m)
				|| so.getState() == 2)
				continue;
			try {
				if (!getMarkupBean().isUndoGrouping()) {
					getMarkupBean().beginUndoGroup();
					change_marker = true;
				}
				MarkupSignOff old = new MarkupSignOff(so);
				// apply change
				so.setState(2);
				// The copy taken before setState is the pre-change state, so undo swaps it back in
				// place of the dropped sign-off.
				pushUndo(new EntitySwapUndo(old, so));

			} catch (Exception ex) {
				Messages.msg("Unable to create an undo object");
			}
		}
		getMarkupBean().repaint();
		return change_marker;
	}

	/**
	 * Sign-offs and the pointer never trigger dropping; any exception, such as an entity with no
	 * layer, is logged and counts as no group begun.
	 */
	private boolean dropSignOffsFor(MarkupEntity ms) {
		try {
			if (ms instanceof MarkupSignOff
				|| ms instanceof MarkupPointer)
				return false;
			MarkupLayer ml = ms.getMarkupLayer();
			return dropSignOffs(ml.getMarkup());
		} catch (Exception ex) {
			Messages.msg("Unable to drop signoffs entities");
		}
		return false;
	}

	/**
	 * Re-index the set of the markup bean entities to prevent clash with foreign ones. 
	 *
	 * @param s the suffix used for the re-indexing.
	 * 
	 */               
	@Override
	public void reIndexEntities(String s){
 	
 		MarkupEntity[] markupEntities = getEntities();
		for(int i=0; i< markupEntities.length; i++) {
			// Entity type 9 is treated as a MarkupNote; other types are left untouched.
			MarkupEntityImpl re = (MarkupEntityImpl)markupEntities[i];
			// entity type 9 is a markup note
			if(re.getEntityType() ==
			  9) {
				appendNameSuffix(re, s);
				((MarkupNote)re).resetIndex();
				
			} else if(re instanceof Markup3DNote){
				appendNameSuffix(re, s);
				((Markup3DNote)re).resetIndex();
			}
		}
	}
 
	private static void appendNameSuffix
		(MarkupEntityImpl re, String s) {
		// A null name becomes just the suffix, e.g. suffix "A" turns "N1" into "N1_A" and null
		// into "_A".
		String suffix = "_"+s;
		String old = re.getEntityName();
		re.setEntityName(old==null ? suffix : old+suffix);
	}
}
