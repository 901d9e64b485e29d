package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

class MarkupLeader
  extends MarkupPolyline
{
    private static final int DEFAULT_FILL_TYPE = 1;
    private static final int DEFAULT_LINE_TYPE = 1;

    static final double TEXT_WIDTH_RATIO = 6.0;

    private MarkupTextBox textBox = null;
    
    private transient int version = 4;

    // Control point info:

    private PAN_CtlPoint[] controlPoints = new PAN_CtlPoint[2];
    private PAN_CtlRange boundingRange = new PAN_CtlRange();
    private int boundsIndex = 0;
    private boolean pointCaptured = false;
    private PAN_CtlPoint anchorPoint = null;
    
    public MarkupLeader()
    {
        super();
        textBox = null;
    }
    
    public MarkupLeader(MarkupEntitySpec spec)
    {
        this(spec, 4);
    }

    MarkupLeader(MarkupEntitySpec spec, int anAttachmentVersion)
    {
        super.setEntitySpec(spec);
        version = anAttachmentVersion;
        // Version 4 and above is the HD format; the version chosen here also selects readHDFormat
        // or readOldFormat and the clear-fill branch of setEntitySpec.
        textBox = new MarkupTextBox(spec, version);
    }

	/**
	 * Copy constructor. A new-format text box is copied as is. An old-format one is rebuilt and
	 * realigned with the leader while the worksheet flip and rotation are temporarily zero, so the
	 * alignment is computed in unrotated, unflipped coordinates.
	 */
	public MarkupLeader(MarkupLeader aMarkupLeader)
	{
        super(aMarkupLeader);
        version = aMarkupLeader.version;
        
        // New format leaders are cloned directly
        if(!aMarkupLeader.textBox.isOldFormat()){
            textBox = new MarkupTextBox(aMarkupLeader.textBox);
            return;
        }

        // Save the mirror and rotate params, and reset them
        int mirror = getMarkupBean3().getFlip();
        // Flip and rotation are reset only when set, and restored in reverse order (rotation, then
        // flip) once alignment is done.
        if(mirror != 0)
            getMarkupBean3().applyFlip(0);
        double rotation = getMarkupBean3().getRotationAngle();
        if(rotation != 0)
            getMarkupBean3().applyRotation(0.0);
        
        // Build a new textbox and realign it with the leader
        textBox = new MarkupTextBox(aMarkupLeader.textBox);
        double y = textBox.getInsertionPoint2().y;
        
        // On an inverted page (negative page height) the origin sits at the other vertical edge,
        // so the rectangle's y is moved down by the text height. For example, origin y 100 with
        // text height 20 gives y 80.
        if(isPageInverted())
            y -= aMarkupLeader.textBox.computeBounds().getHeight();
        
        PAN_Rectangle rect = new PAN_Rectangle( textBox.getInsertionPoint2().x, y, aMarkupLeader.textBox.computeBounds().getWidth(), aMarkupLeader.textBox.computeBounds().getHeight());
        PAN_CtlRange boundRect = new PAN_CtlRange(rect);
        PAN_CtlPolygon controls = getControlPointsFromBoundingBox(boundRect);
        alignTextBox(textBox.getInsertionPoint2(), controls);

        // Restore the mirror and rotate params
        if(rotation != 0)
            getMarkupBean3().applyRotation(rotation);
        if(mirror != 0)
            getMarkupBean3().applyFlip(mirror);
	}

    
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupLeader(this);
    }
    

    /**
     * Applies a spec to both the leader line and its text box. Special line types never reach the
     * base polyline. The caller's spec gets its requested line type back at the end, even though
     * it is changed temporarily here.
     */
    public void setEntitySpec(MarkupEntitySpec spec)
    {
        int polylineLineType = 0;
        
        // Remember the current polyline line type.
        if(this.spec != null)
            polylineLineType = this.spec.getLineType();

        // For older versions, clear the fill and hide the bounding box.
		if (version < 4) 
        {
            spec = new MarkupEntitySpec(spec);
            spec.setFillType(0);
            spec.setFillColor(AutoCadColor.BYLAYER);
            spec.setBoundingBoxVisible(false);
        }
       
        // Special line types are never set on the base class; otherwise, the polyline
        // draws with a special line type.

        int requestedLineType = spec.getLineType();
        // A special line type is swapped for the current polyline type before the base class sees
        // it. The original value is put back at the end of this method.
        if(spec.isSpecialLineType())
            spec.setLineType(polylineLineType);
        
		super.setEntitySpec(spec);

        if (textBox == null)
            textBox = new MarkupTextBox(spec);
        else
            textBox.setEntitySpec(spec);

        // A LeaderSpec carries its own TextSpec, which overrides the leader spec just applied to
        // the text box.
        if (spec instanceof LeaderSpec)
        {
            TextSpec textSpec = ((LeaderSpec)spec).getTextSpec();
            textBox.setEntitySpec(textSpec);
        }

        if(spec instanceof LineSpec)
            isLine = true;

        // If the line type is special for this attachment type, save it on the leaderline.
        if(spec.isSpecialLineType() && !supportsSpecialLineStyle())
            spec.setLineType(polylineLineType);
        spec.setLineType(requestedLineType);        // Restore the requested line type

	}

    
    /**
     * Same line-type guard as setEntitySpec, for partial updates selected by params. mkSpec is
     * changed temporarily and restored before returning.
     */
    protected void updateSpec(MarkupEntitySpec mkSpec, int params)
    {
        int polylineLineType = 0;
        
        // Remember the current polyline line type.
        if(spec != null)
            polylineLineType = spec.getLineType();

        int requestedSpecLineType = mkSpec.getLineType();
        if(mkSpec.isSpecialLineType())
            mkSpec.setLineType(polylineLineType);

        super.updateSpec(mkSpec, params);
        
		if (textBox != null)
			textBox.updateSpecFields(mkSpec, params);

        // If the line type is special for this attachment type, save it on the leaderline.
        if(spec.isSpecialLineType() && !supportsSpecialLineStyle())
            spec.setLineType(polylineLineType);
        mkSpec.setLineType(requestedSpecLineType);        // Restore the requested line type
    }

    
    
    /**
     * Builds a LeaderSpec from the text box spec plus the unmapped polyline points. The text box
     * must be non-null at this point, even though the block above checks for null.
     */
    public MarkupEntitySpec getFullEntitySpec()
    {
        PAN_CtlPolygon points = null;
        TextSpec textSpec = null;

        if (textBox != null)
        {
            spec.setTextWidth(textBox.spec.getTextWidth());
            spec.setTextHeight(textBox.spec.getTextHeight());
            String text = textBox.getText();
        }

        textSpec = (TextSpec)textBox.getFullEntitySpec();
        textSpec.setLineWidth(spec.getLineWidth());
        // The unmapped base-class points keep the alignment end point; the overridden
        // getEntityControlPoints would drop it and prepend the text box corners.
        points = super.getEntityControlPoints();    // Get unmapped points here to keep from trimming text portion

        return new LeaderSpec(textSpec, points);
    }


    /**
     * A hit on the line wins. Otherwise the point is mapped through the inverse of the text
     * transform into text-box space. If inversion fails, an origin point is tested instead.
     */
    public boolean isEntityHit(PAN_CtlPoint mru)
    {
        Transform2D xform;

        // If the leader line was hit, don't bother checking the text portion
        if (super.isEntityHit(mru) == true)
            return true;

        // Check the text portion
        if (textBox != null)
        {
            // Transform the MRU to the textBox's coordinate system
            PAN_CtlPoint mruTransformed = mru;
            xform = textBox.getEntityTransform();
            if(xform != null)
            {
                Transform2D xform_inverse = new Transform2D();
                mruTransformed = new PAN_CtlPoint();
                if(xform.inverse(xform_inverse) != null)
                    xform_inverse.transform(mru, mruTransformed);
                else
                    Messages.debugMsg("MarkupLeader.isEntityHit:  transform inversion failed!");
            }
            
            return textBox.isEntityHit(mruTransformed);
        }
        
        return false;
    }
    


    /**
     * Same approach as isEntityHit, for a range. Only the min and max corners are
     * inverse-transformed, so a rotated text box is tested against an axis-aligned range built
     * from those two corners.
     */
    public boolean isEntityReached(PAN_CtlRange aRect)
    {
        Transform2D xform;

        // If the leader line was hit, don't bother checking the text portion
        if (super.isEntityReached(aRect) == true)
            return true;

        // Check the text portion
        if (textBox != null)
        {
            // Transform the MRU to the textBox's coordinate system
            PAN_CtlRange mruTransformed =  aRect;
            xform = textBox.getEntityTransform();
            if(xform != null)
            {
                Transform2D xform_inverse = new Transform2D();
                mruTransformed = new PAN_CtlRange();
                if(xform.inverse(xform_inverse) != null)
                {
                    xform_inverse.transform(aRect.min, mruTransformed.min);
                    xform_inverse.transform(aRect.max, mruTransformed.max);
                }
                else
                    Messages.debugMsg("MarkupLeader.isEntityReached:  transform inversion failed!");
            }
            
            return textBox.isEntityReached(mruTransformed);
        }
        return false;
    }


    /**
     * Union of the polyline range and the text range. Either may be null. When both exist, the
     * polyline's range object itself is grown by add.
     */
    public PAN_CtlRange getEntityBoundingRect()
    {
        PAN_CtlRange textBoundingBox;
        PAN_CtlRange lineRange;
        PAN_CtlRange boundingBox;

        //
        // Compute the boundingBox for the polyline
        //

        boundingBox = null;
        lineRange = super.getEntityBoundingRect();


        //
        // Compute the bounding box for the text
        //

        if (textBox != null)
        {
            textBoundingBox = textBox.getEntitiesBoundingRect();

            if (textBoundingBox != null)
            {
                if (lineRange == null)
                    boundingBox = textBoundingBox;
                else
                {
                    boundingBox = lineRange;
                    boundingBox.add(textBoundingBox);
                }
            }
            else
                boundingBox = lineRange;
        }
        else
            boundingBox = lineRange;

        return boundingBox;
    }




    /**
     * Scales and moves the whole leader to fit boundingBox. The line points are mapped first. The
     * text box is rescaled only when a factor differs from 1 by more than 0.0001, so a pure move
     * leaves its size alone. The arrow end is then realigned with the text.
     */
    public void setEntityBoundingRect(PAN_CtlRange boundingBox)
    {
        PAN_CtlRange currentBoundingRect;
        PAN_CtlPoint fact = new PAN_CtlPoint();
        PAN_CtlPoint delta = new PAN_CtlPoint();

        if ( boundingBox == null)
            return;

        if (textBox == null)
        {
            super.setEntityBoundingRect( boundingBox);
            return;
        }

        
        Messages.debugMsg(100, "MarkupLeader.setEntityBoundingRect(" + boundingBox + ")");

        /*
         * Compute the scale factor and delta from the bounding rect.
         */

        if (computeScale(getEntityBoundingRect(), boundingBox, fact, delta))
        {
            Messages.debugMsg(100, "fact = " + fact + ", delta = " + delta);
            /*
             * copy the line
             */

            PAN_CtlRange lineRect = super.getEntityBoundingRect();
            if (lineRect != null)
            {
                PAN_CtlRange newLineRect = new PAN_CtlRange(lineRect);

                newLineRect.scaleAndTranslate( fact, delta);

                scalePoints(newLineRect, lineRect);
            }

            if (Math.abs( fact.x - 1.0) > 0.0001 || Math.abs( fact.y - 1.0) > 0.0001)
            {
                currentBoundingRect = textBox.getBoundingRect( );

                currentBoundingRect.scaleAndTranslate( fact, delta);
                textBox.setBoundingRect( currentBoundingRect);
            }

            
            /*
             * Compute the new arrow tip location, keeping in mind that the
             * noodle has already been scaled!
             */

            updateLeaderEnd( polygon.points[polygon.npoints - 1]);
        }
   }


    
    public void setEntityControlPoints(PAN_CtlPolygon points)
    {
        super.setEntityControlPoints(points);
        syncTextBoxEnd();
    }

    
    
    /**
     * Initialize the bounding box from the default text bounding box points.
     */
    void resetBoundingBox(int pointIndex)
    {
        initBoundingBoxPoints(pointIndex);
        pointCaptured = false;
    }
    
    
    /**
     * Initialize the bounding box from the default text bounding box points.
     */
    private void initBoundingBoxPoints(int pointIndex)
    {
        // set up bbox points and range from text
        PAN_Rectangle rect = textBox.computeBounds();
        // boundingRange shares these point objects, so translating controlPoints[boundsIndex]
        // moves the range directly.
        controlPoints[0] = rect.getMin();
        controlPoints[1] = rect.getMax();
        boundingRange.min = controlPoints[0];
        boundingRange.max = controlPoints[1];
        
        // For any point beyond 3, we will translate control point 0.           
        boundsIndex = 0;

        switch(pointIndex)
        {
        case 0:
            boundsIndex = 0;
            break;
        case 1:
            boundsIndex = 0;
            double temp = controlPoints[0].x;
            controlPoints[0].x = controlPoints[1].x;
            controlPoints[1].x = temp;
            break;
        case 2:
            boundsIndex = 1;
            break;
        case 3:
            boundsIndex = 1;
            temp = controlPoints[0].x;
            controlPoints[0].x = controlPoints[1].x;
            controlPoints[1].x = temp;
            break;
        case 4:
        case 7:
            boundsIndex = 0;
            break;
        case 5:
        case 6:
            boundsIndex = 1;
            break;
        // Any other index falls back to corner 0.
        default:
            Messages.debugMsg(20, "MarkupLeader.initBBoxPoints: bad bounding box cpoint index");
            boundsIndex = 0;
        }
    }

    /**
     * Set control points without notifying the screen bean.
     */
    protected void setEntityControlPoints(PAN_CtlPolygon points, int pointIndex)
    {
        // A negative point indicates that all points were edited by some means other
        // than handle translation.  
        if (pointIndex < 0)
        {
            trimLeaderPoints(points);
            updateBoundsFromPolygon(points);
            return;
        }
        
        // A positive point indicates the polygon is a duplicate of the original, 
        // except for the edited point.
        if (pointIndex < 8)
        {
            // Handle move of the leader alignment point
            if (pointIndex == getTextAlignmentIndex())
            {
                updateLeaderEnd(points.getPoint(pointIndex));
            }
            // Handle move of a point on the text bounding box
            else
            {       
            	// Capture the current bounding range point in an anchor pt
            	if (!pointCaptured)
            	{
            		pointCaptured = true;
            		anchorPoint = points.getPoint( pointIndex);
            	}
            	// Determine the difference from the anchor pt for the opposing ctl pt
            	else
            	{
            		PAN_CtlPoint movedPt = points.getPoint(pointIndex);
            		PAN_CtlPoint delta = new PAN_CtlPoint( movedPt.x - anchorPoint.x,
            				movedPt.y - anchorPoint.y, movedPt.z - anchorPoint.z);
            		translateBoundingPoint( delta, pointIndex);
            		anchorPoint = movedPt;
            	}
            }
            return;
        }

        // The leader end point is being edited directly.
        if (pointIndex == 8 + polygon.getNumPoints() - 1)
        {
            // Recompute the leader alignment point from the updated end polyline, and
            // move the text bounding box accordingly.
            updateLeaderEnd(points.getPoint(pointIndex));
            return;
        }
        
        // Any other leader point was moved.
        trimLeaderPoints(points);
    }



    /**
     * Move the leader end point and realign the text box with it.
     */
    private void updateLeaderEnd(PAN_CtlPoint movedEndPoint)
    {
        // Set the moved leader end point on our new point list
        polygon.points[polygon.getNumPoints() - 1] = movedEndPoint;
        
        // Recompute the leader alignment point from the updated end polyline, and
        // move the text bounding box accordingly.
        PAN_CtlPolygon bbox = textBox.getControlPointsFromBoundingBox();
        alignTextBox(movedEndPoint, bbox);
    }


    /**
     * Determine if the leader is center aligned.  Such leaders don't include an end point.
     */
    private boolean isCenterAligned()
    {
    	return getEntitySpec().getLeaderAlignment() == 4;
    }


	private boolean isPageInverted()
	{
	    return getMarkupBean3().getPageSize().height() < 0.0;
	}



    /**
     * Return the corresponding text alignment control point index. 
     */
    private int getTextAlignmentIndex()
    {
        int alignmentIndex = -1;
        boolean invertedPage = isPageInverted();
        
        switch(getEntitySpec().getLeaderAlignment())
        {
        case 0:     // top left
            alignmentIndex = invertedPage ? 3 : 0;
            break;
        case 1:     // top center
            alignmentIndex = invertedPage ? 6 : 4;
            break;
        case 2:     // top right
            alignmentIndex = invertedPage ? 2 : 1;
            break;
        case 3:     // center left
            alignmentIndex = 7;
            break;
        case 4:     // center center
            alignmentIndex = 8;
            break;
        case 5:     // center right
            alignmentIndex = 5;
            break;
        case 6:     // bottom left
            alignmentIndex = invertedPage ? 0 : 3;
            break;
        case 7:     // bottom center
            alignmentIndex = invertedPage ? 4 : 6;
            break;
        case 8:     // bottom right
            alignmentIndex = invertedPage ? 1 : 2;
            break;
        default:
            Messages.debugMsg("MarkupLeader.getTextAlignmentIndex:  unrecognized alignment!");
            break;
        }
        
        return alignmentIndex;
    }


    /**
     * Return the descriptive alignment name.
     */
    private String getAlignmentName(int alignmentIndex)
    {
        String alignmentName = "Unrecognized alignment";
        
        // Get the approriate alignment
        switch(alignmentIndex)
        {
        case 0:
            alignmentName = "MRK_ALIGN_TOPLEFT";
            break;
        case 1:
            alignmentName = "MRK_ALIGN_TOPCENTER";
            break;
        case 2:
            alignmentName = "MRK_ALIGN_TOPRIGHT";
            break;
        case 3:
            alignmentName = "MRK_ALIGN_CENTERLEFT";
            break;
        case 4:
            alignmentName = "MRK_ALIGN_CENTERCENTER";
            break;
        case 5:
            alignmentName = "MRK_ALIGN_CENTERRIGHT";
            break;
        case 6:
            alignmentName = "MRK_ALIGN_BOTTOMLEFT";
            break;
        case 7:
            alignmentName = "MRK_ALIGN_BOTTOMCENTER";
            break;
        case 8:
            alignmentName = "MRK_ALIGN_BOTTOMRIGHT";
            break;
        }
        
        return alignmentName;
    }


    /**
     * Remove the text points from the point polygon.
     */
    private void trimLeaderPoints(PAN_CtlPolygon points)
    {
        // Trim the text points from the polygon.
        PAN_CtlPolygon leaderPoints = new PAN_CtlPolygon();
        int pointCount = points.getNumPoints();
        for (int i = 8; i < pointCount; i++)
            leaderPoints.addPoint(points.getPoint(i));

        // Fix up the polyline leader end point, if it exists
        if(!isCenterAligned())
            leaderPoints.addPoint(getLeaderEndPoint());
        
        // Set the trimmed polygon as our polyline points
        super.setEntityControlPoints(leaderPoints);
    }


    /**
     * Updated the bounding box with the new control points.
     */
    private void updateBoundsFromPolygon(PAN_CtlPolygon points)
    {
        // Entries 0 to 7 are the text box handles. Their bounds become the new text rectangle.
        PAN_CtlPolygon textPoints = new PAN_CtlPolygon(points.points, 8);
        PAN_Rectangle r = textPoints.getBounds();
        
        PAN_CtlRange range = new PAN_CtlRange(r.getMin(), r.getMax());
        applyBoundingRange(range);
    }
    

    /**
     * Translate the corresponding text bounding box  point.
     */
    private void translateBoundingPoint(PAN_CtlPoint delta, int pointIndex)
    {
        // Constrain the delta to one axis when moving an edge midpoint
        switch(pointIndex)
        {
        case 4:
        case 6:
            delta.x = 0.0;
            break;
        case 5:
        case 7:
            delta.y = 0.0;
            break;
        }

        // Translate the control point and update the bounding range
        controlPoints[boundsIndex].translate(delta);
        applyBoundingRange(boundingRange);
    }

    
    /**
     * Apply the bounding range to the leader text box.
     */
    private void applyBoundingRange(PAN_CtlRange range)
    {
        // Sort the range to put the min point to the top/left
        PAN_CtlRange boundRange = new PAN_CtlRange(range);
        // Dragging can cross min past max, so the range is sorted before it is applied.
        boundRange.sortpoints();
        
        // Set the range on our text box.
        textBox.setBoundingRect(boundRange);
    }

    
    /**
     * Return the corresponding leader end point for the text bounding box. 
     */
    private PAN_CtlPoint getLeaderEndPoint()
    {
        PAN_CtlPolygon bboxPoints = textBox.getControlPointsFromBoundingBox();
        
        return getTextAlignmentPoint(bboxPoints);
    }


    /**
     * Return the corresponding text alignment point.
     */
    private PAN_CtlPoint getTextAlignmentPoint(PAN_CtlPolygon bboxCtls)
    {
        int alignmentIndex = getTextAlignmentIndex();
        
        // Get the appropriate alignment
        PAN_CtlPoint leaderPoint = new PAN_CtlPoint();
        // Handles 0 to 7 are used directly. Index 8 is the midpoint of corners 0 and 2. Anything
        // else falls back to corner 0. The result is then mapped through the text transform.
        if((alignmentIndex >= 0) && (alignmentIndex < 8))
            leaderPoint = bboxCtls.getPoint(alignmentIndex);
        else if(alignmentIndex == 8)        // center
        {
            PAN_CtlPoint topLeft = bboxCtls.getPoint(0);
            PAN_CtlPoint bottomRight = bboxCtls.getPoint(2);
            leaderPoint = new PAN_CtlPoint((topLeft.getX() + bottomRight.getX()) / 2.0, (topLeft.getY() + bottomRight.getY()) / 2.0);
        }
        else
        {
            Messages.debugMsg("MarkupLeader.getTextAlignmentPoint:  bad alignment index! (Default to top-left)");
            leaderPoint = bboxCtls.getPoint(0);
        }

        
        // Map the text alignment point through the bean transform (rotation, flip, and text offset)
        Transform2D xform = textBox.getEntityTransform();
        if(xform != null)
            xform.transform(leaderPoint, leaderPoint);

        return leaderPoint;        
    }

    
    /**
     * Return an array of polygons for the entity and the child MRUs of our textbox.
     */
    public PAN_CtlPolygon[] getEntityAndChildControlPoints()
    {
        // Entry 0 holds the leader's own unmapped controls, followed by one entry per child.
        PAN_CtlPolygon[] pointPolys = new PAN_CtlPolygon[getChildCount() + 1];
        
        // Get the entity controls (unmapped)
        pointPolys[0] = buildControlPoints(false);        

        // Add the mapped child MRU controls
        for(int i = 0;i < getChildCount(); i++)
            pointPolys[i + 1] = getChildControlPoints(i);
        
        return pointPolys;
    }

    
    /**
     * Return the bounding bases of the text, combined with the end of the leader.
     */
    public PAN_CtlPolygon getEntityControlPoints()
    {
        return buildControlPoints(true);
    }
    
    
    /**
     * Return the bounding bases of the text, combined with the end of the leader.
     */
    private PAN_CtlPolygon buildControlPoints(boolean mapControlPoints)
    {
        Transform2D xform = null;
        
        PAN_CtlPolygon controls;
        if (textBox != null)
        {
            controls = textBox.getControlPointsFromBoundingBox();
            
            xform = textBox.getEntityTransform();
            if(xform != null  && mapControlPoints)
            {
                 // Map the bounding box points through the bean transform (rotation, flip, and text offset)
                xform.transform(controls, controls);
            }
        }
        else
            controls = new PAN_CtlPolygon( );

        if (isCenterAligned())
            controls.addPolygon( super.getEntityControlPoints());                 // Add in polyline points as is (no need for transformation)
        else
        {
            PAN_CtlPolygon polyControls = super.getEntityControlPoints( );

            // trim the alignment point
            PAN_CtlPolygon polylinePoints = new PAN_CtlPolygon(polyControls.points, polyControls.npoints - 1);
            controls.addPolygon( polylinePoints);                 // Add in polyline points as is (no need for transformation)
        }

        return controls;
    }

    
     
    private final void syncTextBoxEnd ()
    {
        if (polygon.npoints > 0)
            if (textBox != null)
                textBox.toLocal(polygon.points [ polygon.npoints-1 ] );
     }
     
     
     
    protected void completeCreation()
    {
        // Remove listeners on the MarkupBean
        spec.getMarkupBean().removeCapturedListeners();

        // A text box needs at least two polyline points to be placed. Otherwise creation is left
        // as is.
        if (textBox != null && polygon.npoints > 1)
        {
            // Make a safe copy of the tail point of the tail of the noodle.
            PAN_CtlPoint textPosition = new PAN_CtlPoint( polygon.points[ polygon.npoints - 1]);
            
            // Set the textBox position to the end of the leader.
            textBox.toLocal(textPosition);
    
            try {
                textBox.initText(spec, "" );
                PAN_Rectangle bounds = new PAN_Rectangle( textBox.getEntityBoundingRect( ));
                // The initial text box is 6 times as wide as it is tall. For example, a height of
                // 12 gives a width of 72.
                bounds.setFrame(bounds.getX(), bounds.getY(), TEXT_WIDTH_RATIO * bounds.getHeight(), bounds.getHeight());
                
                PAN_CtlRange bBox = new PAN_CtlRange(bounds);
                textBox.setEntityBoundingRect(bBox);

                // Align the text box according to its creation point and known bounds.
                PAN_CtlPolygon ctlPts = textBox.getControlPointsFromBoundingBox();
                alignTextBox(textPosition, ctlPts);

                textBox.setTextFlip(getMarkupBean3().getFlip());
                spec.setFlip(textBox.getTextFlip());
                textBox.setWorldFontScale(getMarkupBean3().getPageScale());
                spec.setWorldFontScale(textBox.getWorldFontScale());
                
                // Complete the drawable now.
    			super.completeCreation( );
    			
    			// And finally, put the worksheet back in select mode post-create.
                getMarkupBean3().selectionEdit( );
            }
            catch (Exception e){

                e.printStackTrace();
                abortCreation();
        }
    }

    }

    
    
    
    /**
     * Translate the text box to align with the control points of a leader.
     */
    private void alignTextBox(PAN_CtlPoint leaderEndPt, PAN_CtlPolygon textCtls)
    {
        // Determine the vector movement of the text to align with the creation pt.
        PAN_CtlPoint alignmentPt = getTextAlignmentPoint(textCtls);
        PAN_CtlPoint textOffset = textBox.getInsertionPoint2().offset(alignmentPt);
        
        // Build the new point to keep the text aligned
        PAN_CtlPoint textOrigin = new PAN_CtlPoint(leaderEndPt).translate(textOffset);
        
        // Translate the text from its origin to the new alignment
        textBox.toLocal( textOrigin);
    }

    
    public boolean isEntityEditable()
    {
        return true;
    }
    
    
    protected boolean startTextEdit()
	{
        boolean success = false;
		if(textBox != null)
            success = textBox.edit();
		
		return success;
	}


	public boolean isEntityXorable()
	{
		if (textBox != null)
			return textBox.isXorable();
		else
			return true;
	}


	public void drawShape(CGraphics2D graphics)
{
        PAN_Rectangle bounds = null;
  
        if (textBox != null && textBox.isOldFormat()) {
        	drawOldFormat(graphics);
        	return;
        }

        // New-format text is drawn under its own transform. The previous transform is restored
        // only if one was replaced. The end point is then pulled to the current alignment point
        // before the polyline is drawn over the text.
        if (textBox != null && textBox.hasVisibleFont())
        {
            // Transform the graphics
            Transform2D textTransform = textBox.getEntityTransform();
            Transform2D xform_old = null;
            if(textTransform != null)
            {
                xform_old = graphics.getTransform();
                textTransform.applyTransform(xform_old);
                graphics.setTransform(textTransform);
            }
            // Draw the text
            applySpecAttributes(graphics, textBox.getEntitySpec(), textBox);
            textBox.drawShape(graphics);
            applyAttributes(graphics);
            
            // Reset the original graphics transform
            if(xform_old != null)
                graphics.setTransform(xform_old);
    
	        // Update the leader end point in case the noodle moved
	        if(polygon.npoints >= 2)
	            polygon.points[polygon.getNumPoints()-1].setPoint(getLeaderEndPoint());
            
            // Set the bounding rectangle to draw the polyline transparent if it overlaps with the text
            bounds = new PAN_Rectangle(textBox.getEntitiesBoundingRect());
        }
        
        // Draw the noodle last, so that it appears on top
        drawLeaderPolyline(graphics, polygon, bounds);
	}
    
    /**
     * Old-format drawing does the reverse: the line first, then the text on top.
     */
    private void drawOldFormat(CGraphics2D graphics)
     {
         PAN_Rectangle bounds = null;
         
          if (textBox != null)
              if((textBox.getText() != null) && (textBox.getText().trim().length() > 0))
           {
              // Set the bounding rectangle to draw the polyline transparent if it overlaps with the text
              bounds = new PAN_Rectangle(textBox.getEntitiesBoundingRect());              
           }
           
          // Draw the noodle first, then the text
           drawLeaderPolyline(graphics, polygon, bounds);
           
          if (textBox != null)
              textBox.drawShape(graphics);
      }    
    

    /**
     * Draw the polyline, transparent where it overlaps the given bounds.
     */
    protected void drawLeaderPolyline(CGraphics2D graphics, PAN_CtlPolygon aPolygon, PAN_Rectangle bounds)
    {
        graphics.drawPolyline(aPolygon, bounds, true, false, getArrowSize(graphics, getEntitySpec(), getDefaultLineWidth()));
    }
    
    


    public String getTooltipText(int attachmentType)
    {
        return textBox.getTooltipText( attachmentType );
    }


    public int getEntityType()
    {
        return 25;
    }

    /**
     * Return the full UDE dll name.
     *
     * @return The UDE object description.
     */
    public String getUDEName()
    {
        return "ude_lder.dll";
    }

    

    
    // Note: Text and border data are read *prior* to the connector data.
    
    public void read(ConvertedInputStream stream) throws IOException
    {
        if (version < 4)
            readOldFormat(stream);
        else
            readHDFormat(stream);
	}
        
    // Read version 4 data
    private void readHDFormat(ConvertedInputStream stream) throws IOException
    {
    	// Read 1st integer
    	int oneOffFlags = stream.readInt();
    	// Bit 1 marks an older one-off (XW) file, whose text box is built from the buffer at the
    	// arrow point using alignment 7.
    	boolean oneOffXWFile = (oneOffFlags & 1) == 1;
    	
    	// Read textbox data
    	byte[] buffer = MarkupTextBox.readRtfBytes(stream);
    	
    	// derive the font
    	CFont font = MarkupTextBox.getFontFromRtf(buffer);
    	if(!MarkupTextBox.canDisplay(font, MarkupTextBox.getTextFromRtf(buffer)))
    		font = font.getSubstitute(getMarkupBean3().getProfile());
    		
    	spec.setFont(font);

    	
    	// read the leader end point and the text box bounds
    	PAN_CtlPoint arrowPoint = stream.readPoint();   
        PAN_CtlPoint minPoint = stream.readPoint();   
        PAN_CtlPoint maxPoint = stream.readPoint();   
    	
        // The text data and bounds come before the polyline data in the stream; write keeps this
        // same order.
        super.read(stream);
        
        int alignment = 7;
        
        // Older (XW format) leaders had their text textbox set to not bounded
        if(oneOffXWFile){
            spec.setBoundingBoxVisible(false);
            textBox = new MarkupTextBox(spec, version);
            textBox.loadFromBytes(spec, arrowPoint, alignment, buffer);
        }
        
        // create an empty TextBox or initialize the text box with its bounds and text
        else{
            if(textBox == null)
                textBox = new MarkupTextBox(spec, version);
            
            double width = maxPoint.getX() - minPoint.getX();
            double height = Math.abs(maxPoint.getY() - minPoint.getY());
            textBox.setTextFromRtf(minPoint, buffer, width, height);
            
            // Set the text bounds from the stored points
            PAN_Rectangle boundingRect = new PAN_Rectangle(minPoint.x, Math.min(minPoint.getY(), maxPoint.getY()), maxPoint.getX() - minPoint.getX(), 
                                              Math.abs(minPoint.getY() - maxPoint.getY()));
            textBox.setBoxRectangle(boundingRect);
        }
    }
 
    
    private void readOldFormat(ConvertedInputStream stream) throws IOException
    {
        int oneOffFlags = stream.readInt();
        
        // read text box
		readFont(stream);
		String text = readString(stream);
		PAN_CtlPoint centerPoint = stream.readPoint();
		
		// Read connector data
		super.read(stream);
        short alignment = 0;
        
		// Read alignment for one-off leaders.
		if(oneOffFlags == 1)
		    alignment = stream.readShort();

		    spec.setLeaderAlignment(alignment);
            spec.setBoundingBoxVisible(false);
            textBox = new MarkupTextBox(spec, version);
            textBox.loadFromFont(spec, centerPoint, alignment, spec.getFont(), text);
    }
    
    /**
     * Writes flags, text buffer, arrow point, then two bound points and the polyline. Old-format
     * leaders repeat the arrow point as bounds so the layout stays fixed.
     */
    public void write(ConvertedOutputStream stream) throws IOException
    {
        int oneOffFlags=0;
        if(textBox.isOldFormat())
            oneOffFlags |= 1;
        
    	// Write 1st integer
        stream.writeInt(oneOffFlags);

        // Write textbox item
        textBox.writeText(stream);

        // Write the leader end point
        PAN_CtlPoint arrowPt = polygon.points[polygon.getNumPoints()-1];
        stream.writePoint(arrowPt);
        
        // Prep textBox bounds
        if(!textBox.isOldFormat()){
            PAN_CtlRange range = new PAN_CtlRange(textBox.computeBounds());
            // Inverted pages swap the y values so the stored layout matches what readHDFormat
            // expects.
            if(isPageInverted())
                range.swapY();
            stream.writePoint(range.min);
            stream.writePoint(range.max);
        }
        // Old textBox bounds is irrelevant
        else{
            stream.writePoint(arrowPt);
            stream.writePoint(arrowPt);
        }
        
        // Write the polyline
        super.write(stream);
    }
    



    /**
     * @see MarkupEntityImpl#isRotationEnabled()
     */
    public boolean isRotationEnabled()
    {
        if(textBox != null)
            return textBox.isRotationEnabled();
        
        return false;
    }
    
     /**
     * Return the rotation of the text draw.
     *
     * @return the current rotation angle (degree).
     */
    public double getRotationAngle( )
    {
        if(textBox != null)
            return textBox.getRotationAngle();
        
        return 0.0;
    }
    
    
    

    /**
     * Set the rotation of the leader's text.
     */
    public void setRotationAngle(double rotation_in)
    {
        if(textBox != null)
            textBox.setRotationAngle( rotation_in);
    }       
    
    
    /**
     * Return the bounding box visibility of the attachment.
     *
     * @param spec The spec containing the text bounding box visibilty
     * @return The boolean value of the box visibility
     */
    public Boolean getBoundingBoxVisibility( MarkupGraphicSpec spec)
    {
        return new Boolean( spec.isBoundingBoxVisible( ));
        
    }

    /**
     * Return the text leader alignment. 
     *
     * @param spec The spec containing the alignment value
     * @return The Integer value of the alignment
     */
    public Integer getLeaderAlignment(MarkupGraphicSpec spec)
    {
        return new Integer( spec.getLeaderAlignment( ));
        
    }

    
    /**
     * Return the text flip.
     *
     * @param spec The spec containing the text flip.
     *
     * @return The flip value of the text box, or null if there is none.
     */
    public Integer getEntityFlip( MarkupGraphicSpec spec)
    {
        if(textBox != null)
            return textBox.getEntityFlip( textBox.getEntitySpec());

        return null;
    }


    /**
     * Returns the text world font scale of the leader.
     *
     * @return Returns the text world font scale of the leader.
     */
    public double getWorldFontScale()
    {
        double worldFontScale = 0;
        if(textBox != null)
            worldFontScale = textBox.getWorldFontScale();
        
        return worldFontScale;
    }
    

    /**
     * Deselecting the leader also deselects its text. Selecting it leaves the text unchanged.
     */
    public void setSelected(boolean b)
    {
        super.setSelected(b);
        // assure text not selected
        if(!b)
        {
            // set the child text-box as well
            if(textBox != null)
                textBox.setSelected(false);
        }
    }




    /**
     * Only the text box's modified state is reported.
     */
    boolean isEntityModified()
    {
        boolean modified = false;
        if(textBox != null)
            modified = textBox.isEntityModified();

        return modified;
    }



    void resetEntityModified()
    {
        if(textBox != null)
            textBox.resetEntityModified();
    }


	/**
     * Returns true if the MarkupBean is capable of producing a dashed/dotted polyline.
     * 
     * @return false, as leaders do not support special line styles
     */
    public boolean supportsSpecialLineStyle()
    {
        return false;
    }

    
}
