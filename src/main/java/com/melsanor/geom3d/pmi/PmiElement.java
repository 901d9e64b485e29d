/*
 * Wraps a single PMI item read from a stream and exposes it through the markup-geometry and curve
 * interfaces. readFrom reads a short type code, picks a PmiPrimitive or a PmiMarkupBase reader by
 * its numeric range, and keeps the result as the shape field. Hidden state, range and level
 * delegate to that shape when there is one. Most curve and enumeration queries return fixed
 * values: zero, null, the caller's own point, or a shared empty enumeration. Visibility and
 * selectability depend on readFrom having run first.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.PmiFilter;
import com.melsanor.geom3d.PmiMarkupGeometry;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class PmiElement implements PmiMarkupGeometry, GeomCurve {

    /**
     * Set once by the constructor and reported unchanged as the type code.
     */
    private int            index        = 0;
    /**
     * Set to true by readFrom even when reading fails; isVisible, and through it isSelectable and
     * intersects, depend on this flag.
     */
    private boolean        loaded       = false;
    private Color          color        = null;
    /**
     * Stays null until readFrom succeeds, and stays null for type codes outside the handled
     * ranges; every method that delegates to the shape checks for null first.
     */
    private MarkupNode     shape        = null;
    private long           timestamp;

    /**
     * A single stateless instance shared by all elements: it reports no elements, and nextElement
     * always throws.
     */
    private static Enumeration emptyEnumeration = new Enumeration( ) {
        @Override
        public boolean hasMoreElements( ) {
            return false;
        }

        @Override
        public Object nextElement( ) throws NoSuchElementException {
            throw new NoSuchElementException( "Out of enumeration scoop" );
        }
    };

    /**
     * The creation time in milliseconds becomes the value returned by getId.
     */
    public PmiElement( int index, IntHashtable countByType ) {
        this.index = index;
        initTimestamp( );
    }

    @Override
    public int getTypeCode( ) {
        return index;
    }

    @Override
    public int getSubTypeCount( ) {
        return 2;
    }

    @Override
    public void reset( ) {
    }

    @Override
    public GeomCurve getStyle( ) {
        return this;
    }

    @Override
    public MarkupNode getMarkup2( ) {
        return shape;
    }

    @Override
    public Evaluator getMarkup( ) {
        return null;
    }

    @Override
    public Object getAttribute( int which ) {
        return null;
    }

    @Override
    public int getIndexOf( Object obj, int arg ) {
        return 0;
    }

    @Override
    public Object getValueOf( Object obj, int arg ) {
        return null;
    }

    @Override
    public int getFlags( ) {
        return 0;
    }

    /**
     * The element counts as hidden when there is no shape or when the shape reports that it is
     * incomplete.
     */
    @Override
    public boolean isHidden( ) {
        return (shape != null) ? !shape.isComplete( ) : true;
    }

    /**
     * Returns null rather than an empty range when nothing was read; otherwise the caller's range
     * is passed on to the shape's getRange.
     */
    @Override
    public PAN_CtlRange getRange( PAN_CtlRange range ) {
        if ( shape != null )
            return shape.getRange( range );
        else
            return null;
    }

    public int countItems( ) {
        return 0;
    }

    /**
     * For point-based kinds the level is the number of xyz triples, so a primitive with 9 doubles
     * gives 3. A mesh defers to its geometry, and any other kind, or no shape, gives 0. Each cast
     * relies on getKind matching the concrete class.
     */
    @Override
    public int getLevel( ) {
        if ( shape != null )
            switch ( shape.getKind( ) ) {
            case Markup: {
                    double[ ] pntData = ((PmiPrimitive) shape).getPoints( );
                    return (pntData != null) ? (pntData.length / 3) : 0;
                }
            case Wire: {
                    double[ ] pntData = ((WireMarkup) shape).getPoints( );
                    return (pntData != null) ? (pntData.length / 3) : 0;
                }
            case Mesh: {
                    return ((MeshMarkup) shape).getGeometry( ).getLevel( );
                }
            }
        return 0;
    }

    private int countChildren( ) {
        return 0;
    }

    /**
     * countChildren is fixed at 0, so the succession starts and ends at 0.
     */
    @Override
    public IntIterator getBounds( ) {
        return Util.succession( 0, countChildren( ) );
    }

    @Override
    public final boolean isPickable( ) {
        return true;
    }

    /**
     * Allocates a point only when the caller passes none, so a non-null argument is returned as
     * the same object.
     */
    private PAN_CtlPoint orNewPoint( PAN_CtlPoint p ) {
        if ( p == null )
            p = new PAN_CtlPoint( );
        return p;
    }

    private PAN_CtlPoint orNewPointB( PAN_CtlPoint p ) {
        if ( p == null )
            p = new PAN_CtlPoint( );
        return p;
    }

    private PAN_CtlPoint orNewPointC( PAN_CtlPoint p ) {
        if ( p == null )
            p = new PAN_CtlPoint( );
        return p;
    }

    @Override
    public IntIterator getBoundsFor( int index ) {
        return Util.succession( 0, 0 );
    }

    /**
     * The corner is ignored: the result is a new point, or the caller's point unchanged.
     */
    @Override
    public PAN_CtlPoint getPoint( int corner, PAN_CtlPoint result ) {
        result = orNewPoint( result );
        return result;
    }

    /**
     * A type code from 501 to 699, or from 10101 to 10999, is read as a primitive, which is kept
     * only if its read returns true. Codes from 231 to 299, except 239, skip one further short and
     * then use the markup-base reader. For example, 600 gives a primitive, while 239 or 300 leave
     * the shape untouched.
     */
    @Override
    public boolean readFrom( ConvertedInputStream cis ) {

        try {
            short type = cis.readShort( );
            if ( (500 < type && type < 700) || (10100 < type && type < 11000) ) {
                PmiPrimitive prim = new PmiPrimitive( );
                if ( prim.read( cis ) ) { 
                    shape = prim;
                }
            }
            else if ( (230 < type && type < 300) && type != 239 ) {
                cis.readShort( );
                shape = PmiMarkupBase.read( cis );
            }
        }
        catch ( Exception e ) {
            // Any exception, including an I/O failure partway through, is logged here and not
            // rethrown, so the caller sees no failure.
            Messages.error( "Failed to read PMI", e );
        }

        // Set after the try block, so the method returns true whether or not a shape was read.
        loaded = true;

        return (loaded);
    }

    @Override
    public boolean isVisible( ) {
        return loaded;
    }

    /**
     * True only when getLevel is 0: no shape, an empty or null point array, or a kind that
     * getLevel does not handle.
     */
    @Override
    public boolean isValid( ) {
        return getLevel( ) == 0;
    }

    @Override
    public boolean isSelectable( ) {
        return isVisible( ) && isValid( );
    }

    /**
     * Only visibility is checked: a loaded element reports a hit without testing the points or
     * aperture, and the result list is left unchanged.
     */
    @Override
    public synchronized boolean intersects( PAN_CtlPoint firstPoint,
                                            PAN_CtlPoint secondPoint,
                                            double aperture, List result, GeometryContext context ) {

        if ( !isVisible( ) )
            return false;
        return true;
    }

    @Override
    public int getCurveParamCount( int which ) {
        return 0;
    }

    @Override
    public VueArcInfo getArcInfo( int which ) {
        return null;
    }

    @Override
    public PAN_CtlPoint getCurvePointD( int which, PAN_CtlPoint result ) {
        return result;
    }

    @Override
    public PAN_CtlPoint getCurvePointE( int which, PAN_CtlPoint result ) {
        return result;
    }

    @Override
    public PAN_CtlPoint getCurvePointF( int which, PAN_CtlPoint result ) {
        return result;
    }

    @Override
    public PAN_CtlPoint getCurvePointG( int which, PAN_CtlPoint result ) {
        return result;
    }

    @Override
    public int getOrderCount( int which ) {
        return 0;
    }

    @Override
    public IntIterator getCurveIterator( int which ) {
        return null;
    }

    @Override
    public int getCurveIndex( int cIndex, int param ) {
        return 0;
    }

    @Override
    public IntIterator getCurveSegments( int which, int param ) {
        return null;
    }

    @Override
    public int getCurveStart( int which, int param ) {
        return 0;
    }

    @Override
    public boolean isCurveClosed( int which ) {
        return false;
    }

    @Override
    public boolean isCurveOpen( int which ) {
        return false;
    }

    @Override
    public int getCurveKind( int which ) {
        return -1;
    }

    @Override
    public PAN_CtlPoint getCurvePointH( int which, PAN_CtlPoint result ) {
        return null;
    }

    @Override
    public PAN_CtlPoint getCurvePointI( int which, PAN_CtlPoint result ) {
        return null;
    }

    @Override
    public int getCurveOrder( int which ) {
        return -1;
    }

    @Override
    public Object getValueAt( Object which, int param ) {
        return null;
    }
    
    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public long getId( ) {
        return timestamp;
    }

    private void initTimestamp( ) {
        timestamp = System.currentTimeMillis( );
    }

    @Override
    public synchronized double getCurveLength( int which ) {
        return 0;
    }

    /**
     * Passes the second argument through unchanged, whatever curve is asked for.
     */
    @Override
    public int getCurveFlag( int which, int arg ) {
        return arg;
    }

    /**
     * Works out an index as 1 + arg + 3 × (which − 1); for example, which 2 and arg 0 give 4, and
     * which 1 gives 1 + arg.
     */
    @Override
    public int getCurveEnd( int which, int arg ) {
        return ( ( 1 + arg ) + ( 3 * ( which - 1 ) ) );
    }

    @Override
    public void setVisible( boolean val ) {

    }

    /**
     * countItems returns 0, so the succession again runs from 0 to 0.
     */
    @Override
    public IntIterator getVertexIterator( ) {
        return Util.succession( 0, countItems( ) );
    }// getVertexIterator

    @Override
    public PAN_CtlPoint getFirstPoint( ) {
        return null;
    }

    @Override
    public PAN_CtlPoint getSecondPoint( ) {
        return null;
    }

    @Override
    public PAN_CtlPoint getThirdPoint( ) {
        return null;
    }

    @Override
    public int getIndexCount( int which ) {
        return 0;
    }

    @Override
    public void tesselate( Tesselator tess ) {
    }

    @Override
    public double getWeight( int which ) {
        return 1.0;
    }

    @Override
    public PAN_CtlPoint getPointAt( int which, PAN_CtlPoint result ) {
        return null;
    }

    @Override
    public PAN_CtlPoint getPointCopyAt( int which, PAN_CtlPoint result ) {
        return result;
    }

    /**
     * Like the other enumeration getters below, this ignores its arguments and returns the shared
     * empty enumeration.
     */
    @Override
    public Enumeration getEnumerationFor( PrimitiveFactory factory, PmiFilter filter ) {
        return emptyEnumeration;
    }

    /**
     * The context and force flag are ignored, so this gives the same result as getRange, including
     * null when there is no shape.
     */
    @Override
    public PAN_CtlRange getRangeFor( PAN_CtlRange range, GeometryContext context, boolean force ) {
        return getRange( range );
    }

    @Override
    public boolean isAttached( GeometryContext context ) {
        return false;
    }

    @Override
    public boolean isBounded( GeometryContext context ) {
        return false;
    }

    @Override
    public boolean isClosed( GeometryContext context ) {
        return false;
    }

    @Override
    public Enumeration getAllEnumeration( ) {
        return emptyEnumeration;
    }

    @Override
    public Enumeration getEnumerationForIndex( int idx ) {
        return emptyEnumeration;
    }

    @Override
    public Enumeration getEnumerationForIndices( int[ ] idxes ) {
        return emptyEnumeration;
    }

    @Override
    public Enumeration getEnumerationForRange( int off, int[ ] limits ) {
         return emptyEnumeration;
    }

    @Override
    public Enumeration getEnumerationAll( ) {
        return emptyEnumeration;
    }
}
