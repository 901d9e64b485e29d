/*
 * Markup entity that pairs a leader polyline with an embedded MarkupNote, and the note's insertion
 * point follows the polyline's last point. Creation runs through addPoint, movePoint and
 * endMovePoint. When attachedTo is 1 they collect one point; for other values they collect two,
 * redrawing with paired drawShape calls, and then call completeCreation. That call opens the
 * note's dialog and either finishes or aborts the entity. Before drawing, hit-testing or bounding,
 * syncNotePoint re-anchors the note at the last polygon point. Mode, name, modified state and
 * editability are delegated to the note, and read and write exchange the note's strings, RTF
 * bytes, icon size, both points and attachedTo in one fixed order.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;
import com.melsanor.util.PlaneClipper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
* The markup class combining a polyline as the leader, and a Note at its end.
*
*/

class Markup3DNote
    extends MarkupPolyline
    implements PointListener, LeaderReader
{
    /**
     * Embedded note holding the text, dialog and device rectangle. It is null only after the
     * no-argument constructor, until setEntitySpec or readLeader creates it. getEntityMode,
     * setMode, the naming methods and write call it without a null check, so they need it set.
     */
    protected MarkupNote note = null;
    /**
     * -1 means unset. write replaces it with 30 and keeps that value in the field.
     */
    private short iconSize = -1;
    /**
     * The value 1 keeps the note at a single model point. Any other value gives a two-point leader
     * whose end is sent through the page transform and deviceToWorld before the note is placed.
     * addPoint turns negative values into 1.
     */
    private int attachedTo = 1;

    /**
     * Constructs a <code>Markup3DNote</code> without any spec.
     */
    public Markup3DNote()
    {
        // With no spec there is no note yet, so the null guards in the methods below take their
        // fallback branches.
        note = null;
        autoFinish = false;
    }

    /**
     * Creates a <code>Markup3DNote</code> with the specified <code>MarkupEntitySpec</code>.
     * @param spec The markup entity spec containing the properties and defaults.
     */
    public Markup3DNote(MarkupEntitySpec spec)
    {   
        super.setEntitySpec(spec);
        // The note is built from the spec the superclass stored, not directly from the parameter.
        note = new MarkupNote(super.spec); 
        autoFinish = false;
    }

    /**
     * Creates a new <code>Markup3DNote</code> object copied from the specified one.
     * @param markupNote The markup note to be duplicated.
     */
    public Markup3DNote(Markup3DNote markupNote)
    {
        super(markupNote);
        // The copy always ends up with a note: it is built from the source's note, or from the
        // spec when the source had none.
        if(markupNote.note != null) note = new MarkupNote(markupNote.note);
        else note = new MarkupNote(spec);
        autoFinish = false;
        attachedTo = markupNote.attachedTo;        
        iconSize = markupNote.iconSize;	
	}

    @Override
    public void setEntitySpec(MarkupEntitySpec spec)
    {
        // The superclass stores the spec first, so getAuthorName and the spec fallback below
        // already see it.
        super.setEntitySpec(spec);
        MarkupEntitySpec entitySpec = spec;
        // A Note3DSpec supplies attachedTo, iconSize and a separate inner spec for the note. Any
        // other spec is handed to the note unchanged.
        if (spec instanceof Note3DSpec) 
        {
            Note3DSpec note3DSpec = (Note3DSpec)spec;
            attachedTo = note3DSpec.getAttachedTo();
            iconSize = note3DSpec.getIconSize();
            entitySpec = note3DSpec.getNoteSpec();
        }
        if (note == null) note = new MarkupNote(entitySpec);
        else note.setEntitySpec(entitySpec);
        // The note only inherits the entity's author when it has none of its own.
        if (note.getAuthorName() == null) note.setAuthorName(getAuthorName());
        // The note is re-anchored at the last leader point, mapped to world space when not in mode
        // 1. With an empty polygon, getLastPoint falls back to the note's own insertion point.
        note.toLocal(getLastPoint(attachedTo != 1));
	}
    

    @Override
    protected void updateSpec(MarkupEntitySpec spec, int type)
    {
        super.updateSpec(spec, type);

        if(note != null)
        {
            // Each spec update is forwarded to the note, so both parts keep the same field values.
            note.updateSpecFields(spec, type);
        }
    }

    @Override
    public MarkupEntityImpl copyEntity()
    {
    	return new Markup3DNote(this);
    }
    
    @Override
    public MarkupEntitySpec getFullEntitySpec()
    { 
        // The result combines the polyline part from the superclass with the note's spec, plus
        // attachedTo and iconSize.
        Note3DSpec spec = null;
        NoteSpec noteSpec = null;
        if (note != null) noteSpec = (NoteSpec)note.getFullEntitySpec();
        // When no note spec is available, one is built from the entity spec anchored at
        // polygon.points[0], so this path needs at least one point.
        if (noteSpec == null) noteSpec = new NoteSpec(getEntitySpec(), polygon.points[0], null, null);
        spec = new Note3DSpec( (PolyLineSpec)super.getFullEntitySpec(), noteSpec);            
        spec.setAttachedTo(attachedTo);
        spec.setIconSize(iconSize);
        return spec; 
        
    }

    /**
     * Returns the devices bounding rectangle of this entity.
     * @return The devices bounding rectangle.
     * @see #getEntitiesDeviceBoundingRect()
     */
    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        return getEntityDeviceBoundingRect();
    }

   /**
     * Returns the devices bounding rectangle of this entity.
     * @return The devices bounding rectangle.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect()
    {
        // Only the first two leader points count, mapped forward through the page transform. The
        // note's device rectangle is then merged in. The result is null when the polygon has fewer
        // than two points and the note gives no range.
        PAN_CtlRange result = null;
        
        if( polygon.npoints > 1 )
        {
            result = new PAN_CtlRange( polygon.points[0], polygon.points[0] );
            result.add( polygon.points[1] );
            
    		getMarkupBean3().getPageTransform().transformForwardRangeInPlace(result);
        }

        if(note != null)
        {
            // The note is re-anchored first so its rectangle reflects the current last point.
            syncNotePoint();
            PAN_CtlRange noteRange = note.getEntityDeviceBoundingRect();
            if(noteRange != null)
                if(result == null) result = noteRange;
                else result.add(noteRange);
        }
        return result;
    }
        
    @Override
    public void setEntityBoundingRect( PAN_CtlRange newRect )
    {
    	if (newRect == null)
    		return;
    		
		PAN_CtlRange oldRange = getEntityBoundingRect();
		
		// A null or empty old range gives no ratio to scale by, so the entity is left as it is.
		if( oldRange==null || oldRange.isEmpty() || polygon==null )
			return;
			
		scalePoints( newRect, oldRange );
    }

    @Override
    protected void scalePoints( PAN_CtlRange newRect, PAN_CtlRange oldRect )
    {
        // Only the leader's length changes: the start point stays fixed and the direction is kept.
        // The note's own rectangle is not resized here.
        PAN_CtlPoint scaleXYZ = new PAN_CtlPoint();

        scaleXYZ.x = newRect.getWidth() / oldRect.getWidth();
        scaleXYZ.y = newRect.getHeight() / oldRect.getHeight();
        
        // A zero-width old range divided into a zero-width new one gives 0/0, which is NaN, so
        // nothing changes.
        if( Double.isNaN( scaleXYZ.x ) || Double.isNaN( scaleXYZ.y ) )
        	return;
        
        // Near-zero ratios are clamped to 0.0001 so the leader never collapses to zero length.
        if( Math.abs( scaleXYZ.x ) < 0.0001 )
        	scaleXYZ.x = 0.0001;
        if( Math.abs( scaleXYZ.y ) < 0.0001 )
        	scaleXYZ.y = 0.0001;
        
        // One uniform factor is used. For example, an old 100x50 range and a new 200x50 range give
        // x=2 and y=1, so z=2 and the leader doubles in length.
        scaleXYZ.z = Math.max( scaleXYZ.x, scaleXYZ.y );
        
		// The end is taken relative to the start, rescaled along its own direction to length*z,
		// then moved back onto the start.
		polygon.points[1].offset(polygon.points[0]);
		double length = polygon.points[1].norm();		
		polygon.points[1].normalize().scale(length * scaleXYZ.z);
        polygon.points[1].translate(polygon.points[0]);

        // Clearing the cached bounds makes them be recomputed from the moved point.
        polygon.bounds = null;
    }

    /**
     * Returns the world bounding rectangle of this entity.
     * @return The world bounding rectangle. 
     * @see #getEntitiesBoundingRect()
     */
    @Override
    public PAN_CtlRange getEntitiesBoundingRect()
    {
    	return getEntityBoundingRect();
    }

   /**
     * Returns the world bounding rectangle of this entity.
     * @return The world bounding rectangle.
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        // World bounds are the device bounds converted by deviceToWorld. A null device range stays
        // null.
        PAN_CtlRange result = getEntityDeviceBoundingRect();
        if(result != null)
        	getMarkupBean3().deviceToWorld(result);
        return result;
    }

    /** 
    * Gets the handles for grip editing a MarkupEntity .
    * The handle at index I is associated with the control point I.
    * @return  The list of control points.
    */
    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        // Handles 0 to 3 are the note rectangle's corners in the order minX/minY, maxX/minY,
        // maxX/maxY, minX/maxY, mapped back through the inverse page transform. Handle 4 is the
        // leader's last point, added after that mapping. The result is null without a point or a
        // note.
        PAN_CtlPolygon result = null;
        if(polygon.npoints >= 1 && note != null)
        {
            result = new PAN_CtlPolygon(4);
            PAN_Rectangle res = note.getDeviceRectangleFromInsertionPoint();
            result.addPoint(res.getMinX(), res.getMinY());
            result.addPoint(res.getMaxX(), res.getMinY());
            result.addPoint(res.getMaxX(), res.getMaxY());
            result.addPoint(res.getMinX(), res.getMaxY());
    		getMarkupBean3().getPageTransform().transformInversePolygonInPlace(result);

            result.addPoint(polygon.points[polygon.npoints - 1]);            
        }
        return result;
    }

    
        /**
        * Sets the controlPoints list for grip editing this entity.The handle
        * index is associated with the control point index.
        *
        * @param controlPoints Contains the positions of the handles.
        * @param handleIndex The index of the handle being edited.
        */
    @Override
    public void setEntityControlPoints(PAN_CtlPolygon controlPoints, int handleIndex)
    {
        switch(handleIndex)
        {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
                PAN_CtlPolygon modelPolygon = new PAN_CtlPolygon();
                // A corner is paired with the corner diagonally opposite it, index+2 wrapped mod
                // 4. For example, handle 3 gives 5, which becomes 1, so dragging corner 3 keeps
                // corner 1 fixed.
                int oppositeCorner = handleIndex + 2;
                if(oppositeCorner > 3) oppositeCorner = oppositeCorner - 4;
                modelPolygon.addPoint(controlPoints.points[handleIndex]);
                modelPolygon.addPoint(controlPoints.points[oppositeCorner]);
        		// Both corners go forward through the page transform and then to world space
        		// before the note receives its new bounding rectangle.
        		getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(modelPolygon);
                getMarkupBean3().deviceToWorld(modelPolygon);
                note.setBoundingRect(modelPolygon.getBounds());
                break;

            case 4:
            default:
                // Every other index moves the leader's last point to handle 4's position.
                polygon.points[polygon.npoints - 1].setPoint(controlPoints.points[4]);
                break;
            
        }

    }

    @Override
    public void addPoint(com.melsanor.core.PAN_CtlPoint p0, int attachTo, int pickedModel)
    {
        if(attachTo < 0) attachTo = 1;

        // Once the entity already has the points its mode needs, a further click finishes
        // creation.
        if((attachedTo == 1 && polygon.npoints > 0)
            || polygon.npoints > 1)
        {
            completeCreation();
        }
        else
        {
            // The first click fixes the mode. In mode 1 the single point is enough, so creation
            // finishes at once.
            attachedTo = attachTo;
            if(attachTo == 1)
            {
                polygon.addPoint(p0);
                completeCreation();
            }
            else
            {
                CGraphics2D graphics = getCreationGraphics();
                try
                {
                    drawShape(graphics);
                    // The point is added twice. The second copy is the moving end that movePoint
                    // drags until creation ends.
                    polygon.addPoint(p0);
                    polygon.addPoint(p0);
                    drawShape(graphics);
                }
                finally
                {
                    // The creation graphics are disposed even when drawing throws.
                    graphics.dispose();
                }
            }        
        }                
    }

    /**
     * Ending a point needs no work here, because creation is completed from addPoint, movePoint
     * and endMovePoint.
     */
    @Override
    public void endPoint(PAN_CtlPoint p0){}  

    @Override
    public boolean movePoint(PAN_CtlPoint p0, int pickedModel)
    {
        int npoints = polygon.npoints;
        // The method returns true whenever at least one point exists, and false before the first
        // click.
        if(npoints > 0)
        {
            // follow along the create mode
            if(attachedTo == 1)
            {
                // In mode 1 there is nothing to drag, so any move finishes creation.
                completeCreation();
            } else if(npoints > 1) {
                CGraphics2D graphics = getCreationGraphics();
                try
                {
                    drawShape(graphics);
                    // Drawing before and after moving the last point redraws the rubber-band
                    // leader on the creation graphics.
                    polygon.points[npoints - 1].setPoint(p0);
                    drawShape(graphics);
                }
                finally
                {
                    graphics.dispose();
                }
                
            }  

            return true;
        }

        return false;
    }

    @Override
    public boolean endMovePoint(PAN_CtlPoint p0, int pickedModel)
    {
        int npoints = polygon.npoints;
        // Creation finishes on release only once the mode's points are present, either two points
        // or one point in mode 1. The method always returns true.
        if(npoints > 1 || (attachedTo == 1 && npoints == 1))
        {
            completeCreation();
        }

        return true;
    }   

    @Override
    public boolean cancelPoint(PAN_CtlPoint p0, int pickedModel)
    {
        // pickedModel 2 switches the action mode to 'S'. Any other value aborts creation. The
        // method always returns false.
        if(pickedModel == 2)
        {
            getMarkupBean3().setActionMode('S');//escape
        } else {
            abortCreation();
        }
        return false;        

        
    }

    @Override
    public void drawShape(CGraphics2D  graphics)
    {
        // Nothing is drawn before the first point exists or while there is no note.
        if((polygon == null) || (polygon.npoints == 0) || note == null)
        {
            return;
        }          

        // In mode 1, or while only one point exists, the note alone is drawn at the synced point.
        if(attachedTo == 1 || polygon.npoints < 2)
        {
            // draw only the note
            syncNotePoint();
            note.drawShape(graphics);
        } else 
        {
            PlaneClipper clipPlane = getMarkupBean3().getVueClipper();

            //
            // We need to draw the 2D portion of the note and the leader

            // First, the entity position
            PAN_CtlPoint startPoint = new PAN_CtlPoint(polygon.points[0]);
            PAN_CtlPoint endPoint = new PAN_CtlPoint(polygon.points[1]);

            // A filled marker square is drawn at the start point when there is no clipper, or when
            // the start point lies on the clip plane.
            if(clipPlane == null || clipPlane.isOnPlane(startPoint))
            {
                // the startPoint is in model space. we need 2D device for the arrow
                PAN_CtlPoint thePoint = new PAN_CtlPoint(startPoint);
    	        getMarkupBean3().projectTo2D(thePoint);
                PAN_Rectangle modelRect = getMarkerRect(thePoint);
                graphics.fillRect((int) modelRect.getMinX(), (int) modelRect.getMinY(), 
                    (int) modelRect.getWidth(), (int) modelRect.getHeight());            
              
            }
            
            // The clipping plane cuts off the line and leaves the point within 2d view space
            if(clipPlane != null)
            {
                PAN_CtlPlane plane = clipPlane.getPlane();
                if(plane != null )
                {
                    // When the clip plane removes the whole segment, neither the leader nor the
                    // note is drawn.
                    if(!plane.clipSegment(startPoint, endPoint))
                    {
                        return;
                    }
                }
            }
            
            // The note is placed at the possibly clipped end point, not at the stored one. The
            // point goes forward through the page transform and then to world space.
            PAN_CtlPoint thePoint = transformPoint(endPoint, null);
    	        
            getMarkupBean3().deviceToWorld(thePoint);
            note.toLocal(thePoint);
            
            PAN_Rectangle res = note.getDeviceRectangleFromInsertionPoint();    	        
    		// The note's rectangle, mapped back through the inverse page transform, is passed to
    		// drawPolyline together with the projected leader.
    		getMarkupBean3().getPageTransform().transformInverseRectInPlace(res);

            PAN_CtlPolygon linePolygon = new PAN_CtlPolygon(2);
            linePolygon.addPoint(startPoint);
            linePolygon.addPoint(endPoint);
    		getMarkupBean3().projectTo2D(linePolygon);
            
            graphics.drawPolyline(linePolygon, res, true, false, getArrowSize(graphics, getEntitySpec(), getDefaultLineWidth()));
            
            note.drawShape(graphics);                           
        }
    }
    
    /** Returns the marker rectangle drawn at the leader's start point. */
    protected final PAN_Rectangle getMarkerRect(PAN_CtlPoint thePoint)
    {
        // The marker is a 6x6 device-unit square (±3) converted to world units and then centred on
        // the projected point.
        double adj = 3.0d;
        PAN_Rectangle res = new PAN_Rectangle(-adj, -adj, adj * 2.0d, adj * 2.0d);
        getMarkupBean3().deviceToWorld(res);            
        res.translate(thePoint.x - res.getCenterX(), thePoint.y - res.getCenterY());
        return res;
    }

    @Override
    protected void completeCreation()
    {
        boolean show = false;
        int npoints = polygon.npoints;
        // The dialog opens only when the mode's points exist. Without a note, or with too few
        // points, creation is aborted.
        if(note != null && ((attachedTo == 1 && npoints == 1) || polygon.npoints > 1))
        {
            getMarkupBean3().entityCreationDetach();
            // Detaching from entity creation before the modal dialog runs. When the dialog returns
            // false, the entity is aborted.
            show = note.showDialog2(0, 0, 0);
        }
             
        if(show)
        {
            // The note is anchored before the superclass completes. The author name is set after
            // that.
            syncNotePoint();
            super.completeCreation();
            note.setAuthorName(getAuthorName());
        }
        else  abortCreation();
    }

    private void syncNotePoint()
    {
        // This does nothing without a note or a point. It matches getLastPoint(true), except that
        // an empty polygon is not handled here.
        int npoints = polygon.npoints;
        if(note != null && npoints > 0)
        {
            PAN_CtlPoint modelPoint = new PAN_CtlPoint(polygon.points[npoints - 1]);                
            if(attachedTo != 1)
            {
                modelPoint = transformPoint(modelPoint, modelPoint);
                getMarkupBean3().deviceToWorld(modelPoint);
            }
            note.toLocal(modelPoint);
        }        
    }

    @Override
    protected final PAN_Rectangle getHandleRect(PAN_CtlPoint p0) 
    {
    	// The half-size is max(2, lineWidth/2 + 1). For example, width 6 gives 4, an 8x8 square,
    	// and width 1 gives 1.5, so the floor of 2 applies.
    	double adj = Math.max(2.0, getDefaultLineWidth() * 0.5d + 1.0d);
    	PAN_Rectangle r = new PAN_Rectangle(-adj, -adj, adj * 2.0d, adj * 2.0d);
    	r.translate(p0.x - r.getCenterX(), p0.y - r.getCenterY());
    	return r;
    }

    /** Returns true if p hits the note or the leader of this entity.
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint p0)
    {
        // The hit point is mapped forward, then tested against the note's rectangle. Only after
        // that is the forward-mapped leader's border tested.
        if(note == null) return false;

        PAN_CtlPoint modelPoint = new PAN_CtlPoint(p0);
        modelPoint = transformPoint(modelPoint, modelPoint);

        PAN_Rectangle modelHandle = getHandleRect(modelPoint);        
        
        // sync the note point in the device space. The note is always in the device space.
        syncNotePoint();
        if(note.getDeviceRectangleFromInsertionPoint().intersects(modelHandle))
        {
            return true;
        }

        // With a single point there is no leader segment to test.
        if(polygon.npoints < 2) return false; // only check the note

        PAN_CtlPolygon tmpPoly = new PAN_CtlPolygon(polygon);
        
		getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(tmpPoly);
        return tmpPoly.intersectsBorder(modelHandle, false);
        
    }

    @Override
    public boolean isEntityReached( PAN_CtlRange selectRange )
    {
        // A selection reaches the entity when its handle rectangle meets either the note rectangle
        // or the leader, tested the same way as isEntityHit.
        if(note == null) return false;
        
        // A copy is transformed, so the caller's range is left for the next entity.
        PAN_CtlRange pageRange = new PAN_CtlRange(selectRange);
        getMarkupBean3().getPageTransform().transformForwardRangeInPlace(pageRange);

        PAN_Rectangle modelHandle = getRangeHandleRect(pageRange);
        // sync the note point in the device space. The note is always in the device space.
        syncNotePoint();
        if(note.getDeviceRectangleFromInsertionPoint().intersects(modelHandle))
        {
            return true;
        }

        // With a single point there is no leader segment to test.
        if(polygon.npoints < 2) return false; // only check the note

        PAN_CtlPolygon tmpPoly = new PAN_CtlPolygon(polygon);
        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(tmpPoly);
        return tmpPoly.intersectsBorder(modelHandle, false);
    }

    private PAN_CtlPoint inverseTransformPoint(PAN_CtlPoint pt, PAN_CtlPoint transformed)
	{
		// Inverse page-transform mapping, the counterpart of transformPoint.
		return getMarkupBean3().getPageTransform().transformInverse(pt, transformed);
	}
    
    private PAN_CtlPoint transformPoint(PAN_CtlPoint pt, PAN_CtlPoint transformed)
	{
		// Forward page-transform mapping. Callers use the returned point.
		return getMarkupBean3().getPageTransform().transformForward(pt, transformed);
	}
    

    /**
     * An empty polygon falls back to the note's insertion point, which is null when there is no
     * note. Otherwise the result is a copy of the last point, moved into world space through the
     * page transform when deviceSpace is set.
     */
    private PAN_CtlPoint getLastPoint(boolean deviceSpace)
    {
        PAN_CtlPoint modelPoint = null;
        if(polygon == null || polygon.npoints <= 0)
        {
            if(note != null) modelPoint = note.getInsertionPoint2();
        } else {
            modelPoint = new PAN_CtlPoint(polygon.points[polygon.npoints - 1]);
            if(deviceSpace)
            {
                modelPoint = transformPoint(modelPoint, modelPoint);
                getMarkupBean3().deviceToWorld(modelPoint);
            }
        }   
        return modelPoint;     
    }

    @Override
    public boolean isEntityEditable()
    {
        // Without a note the entity is not editable.
        return note != null ? note.isEntityEditable() : false;
    }

    @Override
    public boolean isFireable()
    {
        // Without a note the entity is not fireable.
        return note != null ? note.isFireable() : false;
    }

    @Override
    protected boolean fireDesigner()
    {
        // fireDesigner passes mode 2 and editDesigner passes mode 1 to the same note dialog.
        return showDialog(0, 0, 2);
    }
    
    @Override
    protected boolean editDesigner()
    {
        return showDialog(0, 0, 1);
    }
    
    public boolean showDialog(int type, int pickedModel, int mode)
    {
        // Without a note no dialog opens, and false is returned.
        if(note != null) return note.showDialog2(type, pickedModel, mode);
        return false;
    }

    @Override
    public boolean isEntityXorable()
    {
        // Without a note the entity still reports itself xorable.
        return note != null ? note.isXorable() : true;
    }
 
    /**
     * Checks if this <code>MarkupEntity</code> is modified.
     * @return Returns true if modified.
     */
    @Override
    public boolean isEntityModified()
    {
        // The entity's modified state is the note's state. Without a note it is never modified.
        return note == null ? false : note.isEntityModified();
    }
    
    /**
     * Resets this <code>MarkupEntity</code> to not modified.
     */
    @Override
    public void resetEntityModified()
    {
        if(note != null) note.resetEntityModified();
    }

    /**returns the class ID */
    @Override
    public int getEntityType()
    {
        return 25;    
    }
    
    @Override
    public String getUDEName()
    {
        return "ude_3dlder.dll";
    }
    
    @Override
    public void read(ConvertedInputStream in) throws IOException
    {
        // Order: reference count, font, a short leader flag, and the leader body only when that
        // flag is 1.
        int refCnt = in.readInt();
        readFont(in);            
        int hasLeader = in.readShort();
        if(hasLeader == 1)
        {
            readLeader(in, refCnt); 
        }
    }
    
    @Override
    public void readLeader(ConvertedInputStream in, int refCnt) throws IOException  
    {
        // The isLegacyFormat result is passed as the string-encoding flag for all four strings.
        boolean isUtf = isLegacyFormat();
        // Any existing note is replaced by a fresh one built from the current spec.
        note = new MarkupNote(spec); 
        // The four strings are read in the same slots write fills with the fire handler,
        // description, extra and fireable child.
        note.setNoteName(MarkupEntityReader.readString(in, isUtf, false));
        note.setDescription(MarkupEntityReader.readString(in, isUtf, false));
        note.setExtra(MarkupEntityReader.readString(in, isUtf, false));
        note.setIconName(MarkupEntityReader.readString(in, isUtf, false));  
        
        int rtberLen = in.readInt();
        byte []rtfBytes = null;
        // A zero or negative length leaves rtfBytes null, which is handed to setRtfOrEmpty.
        if(rtberLen > 0)
        {
            rtfBytes = readBytes(in, rtberLen);
            int bytesRead = rtfBytes.length;
            // A short read is reported, but the shorter array is still used.
            if (bytesRead != rtberLen)
                    Messages.error(
                        "Incorrect numbers of bytes.  requested :" + rtberLen
                            + ", read : "
                            + bytesRead);
        }
        note.setRtfOrEmpty(rtfBytes);
        iconSize = in.readShort();
        // The style index is read only to keep the stream aligned, and its value is dropped.
        in.readShort(); // styleIndex;
        
        // Both points are appended with addPoint to whatever the polygon already holds.
        polygon.addPoint(in.readPoint());    // point on model
        polygon.addPoint(in.readPoint());    // note position                
        attachedTo = in.readInt();
    }

    private static byte[] readBytes(ConvertedInputStream in, int length) throws IOException
    {
        // Reading happens in chunks of at most 8192 bytes. The last chunk shrinks so that no byte
        // past length is consumed. For example, 20000 is read as 8192, 8192 and 3616. A read
        // returning zero or less stops the loop, so the array can be shorter than length.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0)
        {
            if (remaining < chunk.length) chunk = new byte[remaining];
            int n = in.read(chunk);
            if (n <= 0) break;
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }
    
    @Override
    public void write(ConvertedOutputStream out) throws IOException
    {
        // Zero fills the reference-count slot that read consumes.
        out.writeInt(0);  //refCount not used
        writeFont(out);            
        // The flag is always 1, so read always continues into readLeader.
        out.writeShort(1);  // isLeader;
        boolean isUtf = isWriteUtf();
        MarkupEntityReader.writeString(out, note.getFireHandler(), isUtf, false);
        MarkupEntityReader.writeString(out, note.getDescription(), isUtf, false);
        MarkupEntityReader.writeString(out, note.getExtra(), isUtf, false);
        MarkupEntityReader.writeString(out, note.findFireableChild(), isUtf, false);
               
        byte[] rtfBytes = note.getRtfBytes();
        // A length prefix then the raw RTF bytes, matching what readLeader expects.
        out.writeInt(rtfBytes.length);
        out.write(rtfBytes);
        if(iconSize == -1) iconSize = 30;
        out.writeShort(iconSize);
        out.writeShort(2);  // styleIndex;           
        // Both points are written, so the polygon must hold at least two.
        out.writePoint(polygon.points[0]);    // point on model
        out.writePoint(polygon.points[1]);    // note position                        
        out.writeInt(attachedTo);
    }

    @Override
    public String getTooltipText(int maxLength)
    {
        // The tooltip is plain text extracted from the note's RTF, limited to maxLength characters
        // and trimmed.
        CRTFEditorPane rtfPane = GUIFactory.createRTFEditorPane();

        rtfPane.setRTF(note.getRTF());
        
        String retValue = rtfPane.getText(0, maxLength);
        
        retValue = retValue.trim();
        
        // replace control characters with spaces
        for(int i = 0; i < retValue.length(); ++i)
        {
            char c = retValue.charAt(i);
            if(c < ' ')
            {
                // String.replace swaps every occurrence of c at once, so later copies of the same
                // character are already spaces.
                retValue = retValue.replace(c, ' ');
            }
        }
        
        return retValue;        
    }

   /**
    * Gets the display name of this markup entity, taken from the first
    * 100 characters of the note text.
    *
    * @return  The display name.
    */    
    @Override
    public String getDisplayName()
    {
         // The display name is the tooltip text limited to 100 characters.
         return getTooltipText(100);     
    }

    /**
     * INTERNAL ONLY Gets the mode of the embedded markup entity.
     * @return The interaction mode for the entity.
     */
    @Override
    int getEntityMode()
    {
        // Interaction mode lives in the note, so reading and setting it both delegate to it.
        return note.getEntityMode();
    }
    
    /**
     * INTERNAL ONLY Sets the mode of the embedded markup entity.
     * @param mode The interaction mode for the entity.
     */
    @Override
    void setMode( int mode )
    {
        note.setMode(mode);
    }

   
    boolean getChildImpl(int childPtr)
    {
        // The child test is answered by the note's isOnPage.
        return note.isOnPage(childPtr);
    }
    
    void resetIndex()
    {
        note.resetIndex();
    }
    
    void appendIndexToName()
    {
       note.appendIndexToName();
    }
    
    @Override
    public void setEntityName(String entityName)
    {
        // The entity's name is stored in and read from the note.
        note.setEntityName(entityName);        
    }
    
    @Override
    public String getEntityName()
    {
        return note.getEntityName();
    }
    
}
