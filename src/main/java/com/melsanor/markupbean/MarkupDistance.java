/*
 * Draws, edits, hit-tests and serializes a two-endpoint distance measurement markup that has two
 * styles, chosen by threeDStyle: the basic style hands most work to the measure base class, and
 * the 3D style uses its own six-point layout. In 3D style the polygon holds endpoints 0 and 1,
 * leader start 2, jog points 3 and 4 derived by getSymbolList, and text insertion point 5. Most 3D
 * paths only run once npoints exceeds insertionIndex. Creation goes through addPoint, movePoint,
 * endMovePoint or endPoint, which fill the missing points with temporary values, and then through
 * completeCreation. Editing maps control-point indexes built by getEntityControlPoints back onto
 * polygon points, and read and write must agree on field order and header flag bits.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * After each getSymbolList call, points 3 and 4 are endpoints 1 and 0 shifted by the vector from
 * the midpoint of 0 and 1 to point 2, so point 2 is the midpoint of segment 3-4. Segments 0-4 and
 * 1-3 are the extension lines, 3-4 is the arrowed dimension line and 2-5 is the leader to the
 * text.
 */
class MarkupDistance extends MarkupMeasure implements PointListener
{
	/**
	 * ON and OFF are the values stored in pointTypes and in the profile's DistanceStyle entry; an
	 * endpoint typed ON is left out of the list returned by getEntityControlPoints.
	 */
	private static final int ON = 1;
	private static final int OFF = 0;

    /**
     * Used when the profile has no DistanceStyle entry, so new entities then take the 3D style.
     */
    private static final int DEFAULT_STYLE  = ON;

	/**
	 * Point type for each endpoint, recorded by addPoint for the first two points only, which the
	 * two-entry length requires; the types are written to streams only when at least one is ON.
	 */
	private short pointTypes[] = { OFF, OFF };
    /**
     * Index of the text insertion point; npoints greater than this value is the test for a
     * complete six-point 3D layout throughout the class.
     */
    private int insertionIndex = 5;
    /**
     * isEntityHit sets this to 1 on a text hit and 0 otherwise; applyControlPoint's default branch
     * uses 1 to move the text and re-snap instead of moving the leader.
     */
    private int lastHit = -1;
    /**
     * While snapped is true, drawing and the control points use this point as the leader start in
     * place of point 2; updateSnapPoint sets it.
     */
    private PAN_CtlPoint snapPoint = new PAN_CtlPoint();
    private boolean snapped = false;
    /**
     * Overwritten by initEntity from the profile, by setEntitySpec from a DistanceSpec and by read
     * from header bit 8.
     */
    private boolean threeDStyle = true;

	/**
	 * Default constructor.
	 */
    public MarkupDistance()
	{
        // Every constructor sets this base-class flag, the copy constructor included, so each
        // entity is treated as a distance measure.
        distanceMeasure = true;
	}

	/**
	 * Copy constructor.
	 */
	public MarkupDistance( MarkupDistance entity )
	{
		// The base copy constructor handles the shared measure state; the lines below copy the
		// distance-specific fields, and snapPoint keeps this entity's own point object, set from
		// the source's coordinates.
		super( entity );

        lastHit = entity.lastHit;
        distanceMeasure = true;
        snapped = entity.snapped;
        snapPoint.setPoint( entity.snapPoint );
        threeDStyle = entity.threeDStyle;
        pointTypes[0] = entity.pointTypes[0];
        pointTypes[1] = entity.pointTypes[1];
    }

    public MarkupDistance( MarkupEntitySpec entitySpec )
    {
        // This resolves to the override below, so a DistanceSpec also restores insertion index,
        // hit state, point types, snap state and style.
        setEntitySpec( entitySpec );
        distanceMeasure = true;

	}

    @Override
    public MarkupEntityImpl copyEntity()
    {
        // Built with the copy constructor, so the copy keeps lastHit, snap state, style and point
        // types.
        return new MarkupDistance( this );

    }

    @Override
    public void initEntity()
    {
        super.initEntity();
        // Any stored value other than ON, OFF included, selects the basic style; a missing entry
        // gives ON.
        threeDStyle = ( getMarkupBean3().getProfile().getInteger( "Markup Options", "DistanceStyle", DEFAULT_STYLE ) == ON );
    }

    /**
     * Set the entity spec.
     */
    @Override
    public void setEntitySpec( MarkupEntitySpec entitySpec )
    {
        super.setEntitySpec( entitySpec );

        // check for distance spec
        if ( entitySpec instanceof DistanceSpec )
        {
            DistanceSpec distSpec = (DistanceSpec)entitySpec;
            insertionIndex = distSpec.getInsertionIndex();
            lastHit = distSpec.getLastHit();
            pointTypes = distSpec.getPtsType();

            short[] ptStypes = distSpec.getPtsType();
            pointTypes[0] = ptStypes[0];
            pointTypes[1] = ptStypes[1];
            // snapPoint takes the spec's point object itself, where the copy constructor copies
            // coordinates into this entity's own point.
            snapPoint = distSpec.getSnapPoint();
            snapped = distSpec.getIsSnapped();
            threeDStyle = distSpec.is3DStyle();
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec()
    {
        // The cast requires the base class to return a MeasureSpec; each distance field is then
        // set on the wrapper, matching what setEntitySpec reads back.
        DistanceSpec spec = new DistanceSpec( (MeasureSpec)super.getFullEntitySpec() );
        spec.setInsertionIndex( insertionIndex );
        spec.setLastHit( lastHit );
        spec.setPtsType( pointTypes );
        spec.setSnapPoint( snapPoint );
        spec.setIsSnapped( snapped );
        spec.set3DStyle( threeDStyle );
        return spec;
    }

    /**
     * Scales the points from one range to another.
     */
    @Override
    protected void scalePoints( PAN_CtlRange fromRect, PAN_CtlRange toRect )
    {
        super.scalePoints( fromRect, toRect );

        // Jog points are rebuilt from the scaled endpoints and point 2; snapPoint is not scaled
        // here, so snapping is dropped and drawing falls back to point 2.
        if ( is3DStyle() )
        {
            // update the jog points
            getSymbolList();

            // turn off snapped attribute
            snapped = false;
        }

    }

    /**
     * The extent of the entity in device coordinates.
     */
    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        // The 3D style bounds its own six points and text; the basic style keeps the base
        // computation.
        if ( is3DStyle() )
        {
            return getEntityDeviceBoundingRect();
        }
        else
        {
            return super.getEntitiesDeviceBoundingRect();
        }
    }

    /**
     * The extent of the 3d distance markup entity in device coordinates.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect()
    {
        // Gives null when there are fewer than two points and no value text box; otherwise gives
        // the union of the point box and the text boxes in device coordinates.
        PAN_CtlRange ret = null;

        // compute bounding box from points
        if ( polygon.npoints > 1 )
        {
            // Starts as the first point alone and grows with each further point, giving the
            // points' box before the view transform maps it to device space.
            ret = new PAN_CtlRange( polygon.points[0], polygon.points[0] );

            for ( int i = 1; i < polygon.npoints; i++ )
            {
                ret.add( polygon.points[i] );
            }
        }

        // convert to device coordinates
        if ( ret != null )
        {
            getMarkupBean3().getVueTransform().transformForwardRangeInPlace( ret );
        }

        if ( valueText != null )
        {
            PAN_CtlRange txtRange = valueText.getEntityDeviceBoundingRect();
            if ( txtRange != null )
            {
                // include the unit text
                if ( hasUnitText() )
                {
                    // The unit text is merged into the text range first, so both boxes join the
                    // result together.
                    txtRange.add( unitText.getEntityDeviceBoundingRect() );
                }

                if ( ret == null )
                {
                    ret = txtRange;
                }
                else
                {
                    ret.add( txtRange );
                }
            }
        }

        return ret;
    }

    /**
     * The extent of the entity in world coordinates.
     */
    @Override
    public PAN_CtlRange getEntitiesBoundingRect()
    {
        // Delegates in both styles, so the multi-entity bounds equal this entity's own bounds.
        return getEntityBoundingRect();
    }

    /**
     * The extent of the entity in world coordinates.
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect()
    {
        if ( is3DStyle() )
        {
            PAN_CtlRange ret = getEntityDeviceBoundingRect();

            // convert back to world coordinates
            if ( ret != null )
            {
                getMarkupBean3().deviceToWorld( ret );
            }

            // Null is passed through when getEntityDeviceBoundingRect found nothing to bound.
            return ret;
        }
        else
        {
            return super.getEntityBoundingRect();
        }
    }

    /**
     * Returns the control points of the distance markup entity.
     */
    @Override
    public PAN_CtlPolygon getEntityControlPoints()
    {
        // The 3D list order is fixed: 0-3 text corners (min-min, max-min, max-max, min-max), 4 the
        // leader start, 5 the text point, then the OFF endpoints at 6 and 7; applyControlPoint
        // relies on this order.
        if ( is3DStyle() )
        {
            // make sure the text entity is positioned
            updateTextPosition();

            // compute the text box in device coordinates
            PAN_CtlPolygon ret = new PAN_CtlPolygon( 8 );

            if ( valueText != null )
            {
                PAN_Rectangle textRect = valueText.getDeviceRect();
                if ( hasUnitText() )
                {
                    textRect.add( unitText.getDeviceRect() );
                }

                ret.addPoint( textRect.getMinX(), textRect.getMinY() );
                ret.addPoint( textRect.getMaxX(), textRect.getMinY() );
                ret.addPoint( textRect.getMaxX(), textRect.getMaxY() );
                ret.addPoint( textRect.getMinX(), textRect.getMaxY() );
            }

            // Only the text corners come from device rectangles, so only they pass through the
            // inverse view transform; the points added next are already polygon coordinates.
            getMarkupBean3().getVueTransform().transformInversePolygonInPlace( ret );

            // get rest of points
            if ( snapped )
            {
                ret.addPoint( snapPoint );
            }
            else
            {
                ret.addPoint( polygon.points[2] );
            }
            ret.addPoint( polygon.points[5] );

            // get endpoints
            if ( pointTypes[0] == OFF )
            {
                // With endpoint 0 typed ON, endpoint 1 is listed at index 6, which is why
                // applyControlPoint's case 6 tests pointTypes[0].
                ret.addPoint( polygon.points[0] );
            }
            if ( pointTypes[1] == OFF )
            {
                ret.addPoint( polygon.points[1] );
            }
            return ret;
        }
        else
        {
            // The basic style lists only OFF endpoints, so the result holds zero, one or two
            // points.
            PAN_CtlPolygon ret = new PAN_CtlPolygon( 2 );

            // get endpoints
            if ( pointTypes[0] == OFF )
            {
                ret.addPoint( polygon.points[0] );
            }
            if ( pointTypes[1] == OFF )
            {
                ret.addPoint( polygon.points[1] );
            }
            return ret;
        }
    }

	/**
	 * Moves a control point.
	 */
	@Override
	public void setEntityControlPoints( PAN_CtlPolygon pts, int index )
	{
        // index refers to the list from getEntityControlPoints for the current style, so each
        // style has its own mapping.
        if ( is3DStyle() )
        {
            applyControlPoint( pts, index );
        }
        else
        {
            applyBasicControlPoint( pts, index );
        }
	}

    /**
     * Corners 0-3 resize the text box, 6 and 7 move endpoints, and other indexes move the leader
     * or the text; the jog points are recomputed after every branch.
     */
    private void applyControlPoint( PAN_CtlPolygon pts, int index )
    {
        switch ( index )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                {
                    PAN_CtlPolygon unitLine = new PAN_CtlPolygon();
                    // The opposite corner lies two places further round the four-corner ring: 0
                    // pairs with 2, 1 with 3, 2 with 0, and 3 with 1 (3 + 2 = 5, minus 4).
                    int indexNext2Previous = index + 2;
                    if ( indexNext2Previous > 3 )
                    {
                        indexNext2Previous -= 4;
                    }

                    unitLine.addPoint( pts.points[index] );
                    unitLine.addPoint( pts.points[indexNext2Previous] );

                    // The diagonal goes from polygon coordinates to device space through the view
                    // transform and then through the bean's deviceToWorld, the same path
                    // getTextPosition uses.
                    getMarkupBean3().getVueTransform().transformForwardPolygonInPlace( unitLine );
                    getMarkupBean3().deviceToWorld( unitLine );

                    if ( hasUnitText() )
                    {
                        // create a temporary rectangle from the existing text
                        // rect and update its width in proportion to the new
                        // control polygon width
                        PAN_Rectangle rText = new PAN_Rectangle( valueText.getBoundingRect() );
                        PAN_Rectangle rUnit = new PAN_Rectangle( unitText.getBoundingRect() );
                        // The value text keeps its share of the combined width: value 30 wide and
                        // unit 10 wide give 0.75, so a new box 80 wide leaves the value text 60
                        // wide at the box origin with full height.
                        double widthAdjustment = rText.getWidth() / ( rText.getWidth() + rUnit.getWidth() );
                        PAN_Rectangle newUnit = unitLine.getBounds();
                        valueText.setBoundingRect( new PAN_CtlRange( new PAN_Rectangle( newUnit.getX(), newUnit.getY(), newUnit.getWidth() * widthAdjustment, newUnit.getHeight() ) ) );
                    }
                    else
                    {
                        // no unit text, just update the main text
                        valueText.setBoundingRect( unitLine.getBounds() );
                    }

                    // reapply the text entity's font
                    setFont( valueText.getFont() );
                }
                break;

            case 6:
                // Index 6 is the first listed endpoint: endpoint 0 when it is OFF, otherwise
                // endpoint 1 because endpoint 0 was not listed.
                if ( pointTypes[0] == OFF )
                {
                    polygon.points[0].setPoint( pts.points[6] );
                }
                else
                {
                    polygon.points[1].setPoint( pts.points[6] );
                }

                // The measured value comes from endpoints 0 and 1, so the text is refreshed after
                // either moves.
                refreshText( true );
                break;

            case 7:
                // Index 7 is only listed when both endpoints are OFF, so it is always endpoint 1.
                polygon.points[1].setPoint( pts.points[7] );
                refreshText( true );
                break;

            default:
                {
                    // Indexes 4 and 5 land here; the current control points are compared with the
                    // passed ones at index 0, giving the drag displacement used by the snapped
                    // branch below.
                    PAN_CtlPolygon pts2 = getControlPoints();
                    pts2.points[0].offset( pts.points[0] );

                    // lastHit 1 means the previous isEntityHit call hit the text.
                    if ( ( lastHit == 1 ) )
                    {
                        // get the new insertion point
                        polygon.points[insertionIndex].setPoint( pts.points[5] );

                        // compute a point along the distance vector in the plane
                        // normal to the view, at the current insertion point plane
                        PAN_CtlPoint p0 = new PAN_CtlPoint( polygon.points[2] );
                        // Point 5 keeps the device depth of point 2, so only its screen x and y
                        // follow the drag and it stays in the view plane of the leader start.
                        p0 = toDeviceCoords( p0, p0 );
                        double zval = p0.z;
                        p0.setPoint( polygon.points[insertionIndex] );
                        p0 = toDeviceCoords( p0, p0 );
                        p0.z = zval;

                        // offset the distance control point
                        polygon.points[insertionIndex].setPoint( toWorldCoords( p0, p0 ) );
                        // Snaps the leader to a jog point again if it now lies almost along the
                        // dimension line.
                        updateSnapPoint();
                    }
                    else if ( snapped )
                    {
                        // When snapped, snapPoint, point 2 and point 5 all move by the same
                        // displacement, so the snapped geometry is kept.
                        snapPoint.offset( pts2.points[0] );
                        polygon.points[2].offset( pts2.points[0] );
                        polygon.points[5].offset( pts2.points[0] );
                    }
                    else
                    {
                        // move distance line only
                        polygon.points[2].setPoint( pts.points[4] );
                        // Unsnapped, point 2 follows control point 4 and the text point follows
                        // control point 5 directly.
                        polygon.points[insertionIndex].setPoint( pts.points[5] );
                    }
                }
                break;
        }

        // Runs after every branch so jog points 3 and 4 match any moved endpoint or leader start.
        getSymbolList();
    }

    private void applyBasicControlPoint( PAN_CtlPolygon pts, int index )
    {
        switch ( index )
        {
            // Because OFF endpoints alone are listed, index 0 is endpoint 0 when it is OFF and
            // endpoint 1 otherwise.
            case 0:
                if ( pointTypes[0] == OFF )
                {
                    polygon.points[0].setPoint( pts.points[0] );
                }
                else
                {
                    polygon.points[1].setPoint( pts.points[0] );
                }
                break;

            case 1:
                polygon.points[1].setPoint( pts.points[1] );
                break;

            default:
                // Other indexes take the whole passed list in order, assigned to the OFF endpoints
                // only and stopping when pts runs out; for example, with endpoint 0 ON and one
                // point passed, endpoint 1 gets pts.points[0].
                int i = 0;
                if ( i < pts.npoints && pointTypes[0] == OFF )
                {
                    polygon.points[0].setPoint( pts.points[i++] );
                }

                if ( i < pts.npoints && pointTypes[1] == OFF )
                {
                    polygon.points[1].setPoint( pts.points[i] );
                }
                break;
        }

        // The text is refreshed after every basic edit, since the value depends on the endpoints.
        refreshText( true );
    }

    public void addPoint( PAN_CtlPoint pt )
    {
        // Defaults to point type 0 (OFF) with no init flags.
        addPoint( pt, 0, 0 );
    }

    /**
     * Starts or continues creating a point.
     */
    @Override
    public void addPoint( PAN_CtlPoint pt, int pointType, int initFlags )
    {
        // In basic style a click after two points first completes the entity and then still adds
        // the point.
        if ( !is3DStyle() && polygon.npoints > 1 )
        {
            completeCreation();
        }

        CGraphics2D g2d = getCreationGraphics();
        try
        {
            // The shape is drawn on the creation graphics once before and once after the point is
            // added, and the graphics are disposed in finally even if drawing throws.
            drawShape( g2d );

            if ( polygon.npoints < 2 )
            {
                // Only the first two points get a type, which keeps the index inside the two-entry
                // pointTypes array.
                pointTypes[polygon.npoints] = (short)pointType;
            }

            polygon.addPoint( pt );
            drawShape( g2d );
        }
        finally
        {
            g2d.dispose();
        }
    }

    /**
     * Interaction method moves a point while creating.
     */
    @Override
    public boolean movePoint( PAN_CtlPoint pt, int keyflags )
    {
        // With six points, the leader start and the text point both jump to the cursor, giving a
        // zero-length leader, and the jog points are rebuilt; earlier the base class handles the
        // move.
        if( polygon.npoints > insertionIndex )
        {
            CGraphics2D g2d = getCreationGraphics();
            try
            {
                drawShape( g2d );
                polygon.points[2].setPoint( pt );
                polygon.points[insertionIndex].setPoint( pt );
                getSymbolList();
                drawShape( g2d );
            }
            finally
            {
                g2d.dispose();
            }
        }
        else
        {
            super.movePoint( pt, keyflags );
        }

        // Returns true from both branches.
        return true;
    }

    /**
     * @return true if we are still creating.
     */
    @Override
    public boolean endMovePoint( PAN_CtlPoint pt, int keyflags )
    {
        if ( is3DStyle() )
        {
            // A complete layout finishes creation; two to five points are expanded to the
            // temporary layout below.
            if ( polygon.npoints > insertionIndex )
            {
                getSymbolList();
                completeCreation();
            }
            else if ( polygon.npoints > 1 )
            {
                CGraphics2D g2d = getCreationGraphics();
                try
                {
                    drawShape( g2d );

                    // compute temporary distance points
                    PAN_CtlPoint p0 = polygon.points[0];
                    // p1 is the midpoint of pt and p0: pt plus p0, halved; for example p0 (0,0)
                    // and pt (10,0) give (5,0).
                    PAN_CtlPoint p1 = new PAN_CtlPoint( pt ).translate( p0 ).scale( 0.5 );

                    // fill up the points array with temporary values
                    polygon.npoints--;
                    polygon.addPoint( pt );
                    polygon.addPoint( p1 );
                    polygon.addPoint( pt );
                    polygon.addPoint( p0 );
                    polygon.addPoint( p1 );

                    drawShape( g2d );
                }
                finally
                {
                    g2d.dispose();
                }
            }
        }
        else
        {
            super.endMovePoint( pt, 0 );
        }

        // Returns true in both styles, and the base result is not used.
        return true;
    }

    /**
     * Interaction method cancels creation of this entity.
     */
    @Override
    public boolean cancelPoint( PAN_CtlPoint pt, int keyflags)
    {
        if ( is3DStyle() )
        {
            // 3D creation is aborted outright and false is returned to the caller.
            abortCreation();
            return false;
        }
        else
        {
            return super.cancelPoint( pt, keyflags );
        }
    }

    /**
     * Finishes the creation of the entity.
     */
    @Override
    public void endPoint( PAN_CtlPoint pt )
    {
        if ( is3DStyle() )
        {
            // Exactly two points expand to six with the midpoint of p0 and pt as leader start and
            // text point, pt as jog point 3 and p0 as jog point 4.
            if ( polygon.npoints == 2 )
            {
                // compute temporary distance points
                PAN_CtlPoint p0 = polygon.points[0];
                PAN_CtlPoint p1 = new PAN_CtlPoint( pt ).translate( p0 ).scale( 0.5 );

                // fill up the points array with temporary values
                polygon.addPoint( p1 );
                polygon.addPoint( pt );
                polygon.addPoint( p0 );
                polygon.addPoint( p1 );
            }

            // Creation completes only once six points exist; otherwise the bean is put in action
            // mode 'A'.
            if ( polygon.npoints > insertionIndex )
            {
                getSymbolList();
                completeCreation();
            }
            else
            {
                getMarkupBean3().setActionMode( 'A' );
            }
        }
        else
        {
            super.endPoint( pt );
        }
    }

    /**
     * Draw method called to draw this entity.
     */
    @Override
    public void drawShape( CGraphics2D g2d )
    {
        // The full drawing needs all six points; with fewer, the base class draws the partial
        // shape.
        if ( polygon.npoints > insertionIndex )
        {
            // get a clip rect
            PAN_Rectangle rClip = null;

            PAN_CtlPoint scale = new PAN_CtlPoint( polygon.points[0] );
            scale.setPoint( polygon.points[1] );
            PAN_CtlPoint[] worldpts = polygon.points;
            PAN_CtlPolygon pts = new PAN_CtlPolygon( 2 );
            pts.npoints = 0;

            // Without value text, rClip stays null and neither the leader nor the text is drawn.
            if ( valueText != null )
            {
                setFont( getFont() );
                updateTextPosition();
                // rClip is the value text bounds merged with the unit text bounds, and it is
                // passed to every drawPolyline call below.
                rClip = valueText.computeBounds();

                if ( hasUnitText() )
                {
                    unitText.setFont( getFont() );
                    rClip.add( unitText.computeBounds() );
                }

                pts.npoints = 0;

                // The leader runs from snapPoint when snapped, otherwise from point 2, to text
                // point 5.
                if ( snapped )
                {
                    pts.addPoint( snapPoint );
                }
                else
                {
                    pts.addPoint( worldpts[2] );
                }
                pts.addPoint( worldpts[5] );

                g2d.drawPolyline( pts, rClip, false, false );

                // The transform is saved before the text is drawn and restored afterwards.
                Transform2D oldClip = g2d.getTransform();

                // fill the text box
                drawTextBackground( g2d, rClip );

                valueText.drawShape( g2d );
                if ( hasUnitText() )
                {
                    unitText.drawShape( g2d );
                }
                g2d.setTransform( oldClip );
            }

            // draw points
            pts.npoints = 0;
            // Extension line from endpoint 0 to jog point 4; updateArrowHead shifts the second
            // point before drawing.
            pts.addPoint( worldpts[0] );
            pts.addPoint( worldpts[4] );

			// update the head point
			updateArrowHead( pts );

			g2d.drawPolyline( pts, rClip, false, false );

			// 2nd path
			pts.npoints = 0;
			// Second extension line, from endpoint 1 to jog point 3, adjusted the same way.
			pts.addPoint( worldpts[1] );
			pts.addPoint( worldpts[3] );

			// update the head point
			updateArrowHead( pts );

			g2d.drawPolyline( pts, rClip, false, false );

			// arrow
			pts.npoints = 0;
			// Dimension line between the jog points, drawn with both arrow flags set and arrows
			// sized by getArrowSize.
			pts.addPoint( worldpts[3] );
			pts.addPoint( worldpts[4] );

			// draw points
			g2d.drawPolyline( pts, rClip, true, true, getArrowSize( g2d, getEntitySpec(), getDefaultLineWidth() ) );
		}
		else
		{
			// draw basic parts of the distance markup
			super.drawShape( g2d );
		}
    }

    /**
     * Called when creating is complete.
     */
    @Override
    protected void completeCreation()
    {
        if ( is3DStyle() )
        {
            // is there a current symbol to set?
            MarkupModeProvider provider = getMarkupBean3().getDimensionSettings();
            // When the bean has dimension settings, their index becomes this entity's unit.
            if ( provider != null )
            {
                setUnit( provider.getIndex() );
            }

            // update text
            if ( valueText != null && polygon.npoints > 1 )
            {
                updateText();
                updateTextPosition();
            }

            // apply selection symbol
            setSymbol( getMarkupBean3().getProfile().getString( "Markup Options", "DistanceSelectedSymbol", null ) );

            // The bean is told of success only after the unit, text and symbol have been applied.
            getMarkupBean3().entityCreationSucceeded();
        }
        else
        {
            super.completeCreation();
        }
    }

    /**
     * Returns the handle rectangle centered at the point.
     */
    @Override
    protected final PAN_Rectangle getHandleRect( PAN_CtlPoint pt )
    {
        if ( is3DStyle() )
        {
            // Half side of the handle square: half the line width plus one, at least 2; width 4
            // gives 3 (a 6 by 6 square), and width 1 gives 1.5, raised to 2.
            double lineWidth = getDefaultLineWidth() * 0.5 + 1;

            lineWidth = Math.max( 2, lineWidth);

            PAN_Rectangle rHandle = new PAN_Rectangle( -lineWidth, -lineWidth, lineWidth * 2, lineWidth * 2 );
            // Moves the square so its centre lands on pt.
            rHandle.translate( pt.x - rHandle.getCenterX(), pt.y - rHandle.getCenterY() );

            return rHandle;
        }
        else
        {
            return super.getHandleRect( pt );
        }
    }

    /**
    * Returns true if the entity is hit.
    */
    @Override
    public boolean isEntityHit( PAN_CtlPoint pt )
    {
        if ( is3DStyle() )
        {
            PAN_CtlPoint p0 = new PAN_CtlPoint( pt );
            // The hit point goes to device space through the view transform, because the text and
            // line tests use device rectangles.
            PAN_Rectangle rHandle = getHandleRect( toDeviceCoords( p0, p0 ) );

            // Reset before each test, so a line hit or a miss leaves lastHit at 0.
            lastHit = 0;

            // text hit
            updateTextPosition();

            // A hit on either text box counts as a text hit and sets lastHit to 1.
            if ( ( valueText != null && valueText.getDeviceRect().intersects( rHandle ) ) ||
                 ( unitText != null && unitText.getDeviceRect().intersects( rHandle ) ) )
            {
                lastHit = 1;
                return true;
            }

            // line hit
            return intersectsDistanceLine( rHandle );
        }
        else
        {
            return super.isEntityHit( pt );
        }

    }

    /**
     * True if the points are in the selection rectangle.
     */
    @Override
    public boolean isEntityReached( PAN_CtlRange rRange )
    {
        // Works on a copy so the forward transform leaves the caller's range unchanged; the basic
        // style also gets the copy.
        PAN_CtlRange r = new PAN_CtlRange( rRange );
        if ( is3DStyle() )
        {
            getMarkupBean3().getVueTransform().transformForwardRangeInPlace( r );

            // get the selection rectangle
            PAN_Rectangle rHandle = getRangeHandleRect( r );

            // has a text entity
            if ( ( valueText != null && valueText.getDeviceRect().intersects( rHandle ) ) ||
                 ( hasUnitText() && unitText.getDeviceRect().intersects( rHandle ) ) )
            {
                return true;
            }

            // intersect with line
            return intersectsDistanceLine( rHandle );
        }
        else
        {
            return super.isEntityReached( r );
        }
    }

    /**
     * Returns the measured value.
     */
    @Override
    protected double getMeasuredValue()
    {
        double v = 0;

        if ( polygon != null &&
             polygon.npoints >= 2 )
        {
            // Each axis difference is divided by that axis of getSafeScale and z is ignored: dx
            // 30, dy 40 and scale (2,2) give 15 and 20, so 25. The result stays 0 with a null
            // polygon or fewer than two points.
            PAN_CtlPoint scale = getSafeScale();

            // Create Points To Compute Distance
            double dx = polygon.points[1].x - polygon.points[0].x;
            double dy = polygon.points[1].y - polygon.points[0].y;

            // apply the scale
            dx /= scale.x;
            dy /= scale.y;

            v = Math.sqrt( dx * dx + dy * dy );
        }

        return v;
    }

    @Override
    protected PAN_CtlPoint getTextPosition()
    {
        if ( is3DStyle() )
        {
            PAN_CtlPoint ret = new PAN_CtlPoint();

            // Until point 5 exists, a newly constructed point is returned.
            if ( polygon != null &&
                 polygon.npoints > insertionIndex )
            {
                int index = insertionIndex;
                // Point 5 goes through the forward view transform and then deviceToWorld, the same
                // path updateTextPosition uses.
                ret.setPoint( polygon.points[index] );
                ret = toDeviceCoords( ret, ret );
                getMarkupBean3().deviceToWorld( ret );
            }

            return ret;
        }
        else
        {
            PAN_CtlPoint p = null;

            if ( polygon != null &&
                 polygon.npoints > 1 )
            {
                // Basic style picks the middle point, averaging the two middle ones for an even
                // count: two points give mid 0 and the midpoint of 0 and 1, three points give
                // point 1. Returns null below two points.
                int mid = ( polygon.npoints - 1 ) >> 1;


                p = new PAN_CtlPoint( polygon.points[mid] );

                if ( ( polygon.npoints % 2 ) == 0 )
                {
                    p.translate( polygon.points[mid + 1] );
                    p.scale( 0.5 );
                }
            }

            return p;
        }
    }

	/**
	 * Returns DLL name.
	 */
    @Override
    public String getUDEName()
    {
        return "ude_dist.dll";
    }

	/**
	 * Reads markup distance from input stream.
	 */
    @Override
    public void read( ConvertedInputStream stream ) throws IOException
    {
        // read the header flags
        int markupoptval = readHeader( stream );

        // Must be set before readMeasure, which branches on the style.
        threeDStyle = ( markupoptval & 8 ) != 0;

        readMeasure( stream );

        readMeasureUnit( stream, markupoptval );

        // The header stores the text without its unit, so with the display-unit flag the unit name
        // is appended after a space.
        if ( getDisplayUnit() )
        {
            String s = valueText.getText();
            s = s + " " + getUnitName();

            valueText.setText( s );
        }

        // check if there is endpoint type info
        if ( ( markupoptval & 4 ) != 0 )
        {
            pointTypes[0] = (short)stream.readByte();
            pointTypes[1] = (short)stream.readByte();
        }
        readMeasureSymbol( stream, markupoptval );
    }

	/**
	 * Writes markup distance to output stream.
	 */
    @Override
    public void write( ConvertedOutputStream stream ) throws IOException
    {
        // The order here (header, measure, unit, optional type bytes, symbol) is the order read
        // consumes them in.
        writeMeasureHeader( stream );
        writeMeasure( stream );
        stream.writeShort( unit );
        if ( ( pointTypes[0] == ON ) ||
             ( pointTypes[1] == ON ) )
        {
            stream.writeByte( (byte)pointTypes[0] );
            stream.writeByte( (byte)pointTypes[1] );
        }
        writeMeasureSymbol( stream );
    }

	/**
	 * Reads measure part of markup.
	 */
    @Override
    public void readMeasure( ConvertedInputStream stream ) throws IOException
    {
        if ( is3DStyle() )
        {
            // 3D style reads the stored points and then rebuilds point 5 from the value text's
            // insertion point, which writeMeasureHeader stored and readHeader has already read.
            short count = stream.readShort();
            for ( int i = 0; i < count; i++ )
            {
                polygon.addPoint( stream.readPoint() );
            }
            polygon.addPoint( valueText.getInsertionPoint2() );
        }
        else
        {
            // Basic style always reads two endpoints; an odd count signals two more points, which
            // are read and discarded. writeMeasure writes a count of 0, so its output has none.
            short count = stream.readShort();
            PAN_CtlPoint p = stream.readPoint();
            polygon.addPoint( p );
            p = stream.readPoint();
            polygon.addPoint( p );

            // skip the unused points
            if ( ( count & 1 ) != 0 )
            {
                stream.readPoint();
                stream.readPoint();
            }
        }
    }

	/**
	 * Writes measure part of markup.
	 */
    @Override
    public void writeMeasure( ConvertedOutputStream stream ) throws IOException
    {
        if ( is3DStyle() )
        {
            PAN_CtlPolygon pts = polygon;

            // The text point is left out because the header carries the text insertion point; six
            // points write a count of 5.
            int n = pts.npoints - 1;
            stream.writeShort( n );
            for ( int i = 0; i < n; i++ )
            {
                stream.writePoint( pts.points[i] );
            }
        }
        else
        {
            short count = 0;
            PAN_CtlPoint pt;

            stream.writeShort( count );

            // validate length
            if ( polygon.npoints < 2 )
            {
                // With fewer than two points, two new points are written so the record always
                // holds two endpoints.
                pt = new PAN_CtlPoint();
                stream.writePoint( pt );
                stream.writePoint( pt );
            }
            else
            {
                stream.writePoint( polygon.points[0] );
                stream.writePoint( polygon.points[1] );
            }
        }
    }

	/**
	 * Writes the measure header to the output stream.
	 * @param	stream	The converted output stream.
	 */
    @Override
    public void writeMeasureHeader( ConvertedOutputStream stream ) throws IOException
    {
        // Bit 1 is always set; 2 marks the displayed unit, 0x20 unit text, 8 the 3D style and 4
        // the endpoint types. For example, 3D with the unit displayed, no unit text and both
        // endpoints OFF gives 1 | 2 | 8 = 11.
        int markupoptval = 1;

        if ( getDisplayUnit() )
        {
            markupoptval |= 2;
        }

        if ( hasUnitText() )
        {
            markupoptval |= 0x20;
        }

        // 3d style
        if ( is3DStyle() )
        {
            markupoptval |= 8;
        }

        if ( ( pointTypes[0] == ON ) ||
             ( pointTypes[1] == ON ) )
        {
            markupoptval |= 4;
        }

        // write header
        stream.writeInt( markupoptval );

        // write the font, as readHeader reads it
        writeFont( stream );

        // write the value text without the unit name
        writeString( stream, getTextWithoutUnit() );

        // write the text position
        stream.writePoint( valueText.getInsertionPoint2() );
    }

	/**
	 * Recomputes the jog points 3 and 4 from the end points and the distance point.
	 */
	private boolean getSymbolList()
	{
        // Needs at least five points because it writes indexes 3 and 4, and returns true when it
        // recomputes. For example, p0 (0,0), p1 (10,0) and p2 (5,4) give midpoint (5,0) and shift
        // (0,4), so point 3 is (10,4) and point 4 is (0,4).
        boolean ret = false;

        if ( polygon != null &&
             polygon.npoints >= insertionIndex )
        {
            PAN_CtlPoint p0 = polygon.points[0];
            PAN_CtlPoint p1 = polygon.points[1];
            PAN_CtlPoint p2 = polygon.points[2];
            PAN_CtlPoint p3 = new PAN_CtlPoint( p1 ).translate( p0 ).scale( 0.5 );

            polygon.points[3].setPoint( p1.x + ( p2.x - p3.x ),
                                   p1.y + ( p2.y - p3.y ),
                                   p1.z + ( p2.z - p3.z ) );
            polygon.points[4].setPoint( p0.x + ( p2.x - p3.x ),
                                   p0.y + ( p2.y - p3.y ),
                                   p0.z + ( p2.z - p3.z ) );

            ret = true;
        }

        return ret;
    }

	/**
	 * Updates the arrow head.
	 */
    private void updateArrowHead( PAN_CtlPolygon pts )
    {
        // p0 is a copy while p1 is pts.points[1] itself, so the device conversion, shift and
        // conversion back are applied to that point.
        PAN_CtlPoint p0 = new PAN_CtlPoint( pts.points[0] );
        PAN_CtlPoint p1 = pts.points[1];

        p0 = toDeviceCoords( p0, p0 );
        p1 = toDeviceCoords( p1, p1 );

        // The scaled vector is five device units long along the line from p0 toward p1, so p1 is
        // pushed five units beyond its position before returning to world coordinates.
        p0.offset( p1 ).normalize().scale( -5.0 );

        p1.translate( p0 );
        toWorldCoords( p1, p1 );
    }

	/**
	 * Updates the text position.
	 */
    private void updateTextPosition()
    {
        if ( valueText != null )
        {
            // Point 5 maps through the view transform and deviceToWorld into the value text's
            // local position, and the unit text is then placed beside it.
            PAN_CtlPoint p = new PAN_CtlPoint( polygon.points[5] );
            p = toDeviceCoords( p, p );
            getMarkupBean3().deviceToWorld( p );
            valueText.toLocal( p );

            positionUnitText();
        }
    }

	/**
	 * Returns true if this distance markup intersects the passed in rectangle.
	 */
    private boolean intersectsDistanceLine( PAN_Rectangle rHandle )
    {
        PAN_Line l = new PAN_Line();
        PAN_CtlPolygon pts = new PAN_CtlPolygon( polygon );
        getMarkupBean3().getVueTransform().transformForwardPolygonInPlace( pts );

        // check distance from start point to end point
        l.setLine( pts.points[0], pts.points[4] );
        if ( rHandle.intersectsLine( l ) )
        {
            return true;
        }

        // check from intermediate jog point 1
        l.setLine( pts.points[1], pts.points[3] );
        if ( rHandle.intersectsLine( l ) )
        {
            return true;
        }

        // check from intermediate jog point 1,2
        l.setLine( pts.points[3], pts.points[4] );
        if ( rHandle.intersectsLine( l ) )
        {
            return true;
        }

        // check from start point to text
        l.setLine( pts.points[2], pts.points[5] );
        if ( rHandle.intersectsLine( l ) )
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean usesCalibration()
    {
        return true;
    }

    /**
     * These helpers use the view transform alone; deviceToWorld, used in other methods, is a
     * separate mapping on the bean.
     */
    private PAN_CtlPoint toDeviceCoords( PAN_CtlPoint pin, PAN_CtlPoint pout )
    {
        return getMarkupBean3().getVueTransform().transformForward( pin, pout );
    }

    private PAN_CtlPoint toWorldCoords( PAN_CtlPoint pin, PAN_CtlPoint pout )
    {
        return getMarkupBean3().getVueTransform().transformInverse( pin, pout );
    }

    private void updateSnapPoint()
    {
        // The directions from point 2 to text point 5 and to jog point 3 are compared in the
        // screen plane with z cleared.
        PAN_CtlPoint dirVec = toDeviceCoords( polygon.points[5], null );
        PAN_CtlPoint vec1 = toDeviceCoords( polygon.points[2], null );
        PAN_CtlPoint vec2 = toDeviceCoords( polygon.points[3], null );
        dirVec.z = 0;
        vec1.z = 0;
        vec2.z = 0;
        dirVec.offset( vec1 ).normalize();
        vec2.offset( vec1 ).normalize();

        double angle = dirVec.dot( vec2 );

        // The dot product is clamped to [-1, 1] before acos, so rounding just past either bound
        // cannot give NaN.
        angle = Math.acos( ( angle > 1 ) ? 1 : ( ( angle < -1 ) ? -1 : angle ) );
        boolean isSnapped = false;

        // check to see if it is on line with point 2
        if ( angle > 0 && angle < 0.05 )
        {
            snapPoint = new PAN_CtlPoint( polygon.points[3] );
            isSnapped = true;
        }
        else if ( angle > ( Math.PI - 0.05 ) && angle < Math.PI )
        {
            snapPoint = new PAN_CtlPoint( polygon.points[4] );
            isSnapped = true;
        }

        if ( isSnapped )
        {
            // get the current line length
            PAN_CtlPoint p0 = new PAN_CtlPoint( polygon.points[5] );
            p0.offset( polygon.points[2] );
            double oldLength = p0.norm();
            p0.setPoint( polygon.points[3] );
            p0.offset( polygon.points[2] );
            double otherLineLength = p0.norm();

            polygon.points[insertionIndex].setPoint( snapPoint );
            polygon.points[insertionIndex].offset( polygon.points[2] );
            polygon.points[insertionIndex].normalize().scale( oldLength );
            polygon.points[insertionIndex].translate( polygon.points[2] );

            if ( oldLength < otherLineLength )
            {
                snapPoint.setPoint( polygon.points[insertionIndex] );
            }
        }

        // A leader outside both angle windows clears the snapped state, so drawing uses point 2
        // again.
        snapped = isSnapped;
    }

    private boolean is3DStyle()
    {
        return threeDStyle;
    }
}
