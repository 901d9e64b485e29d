package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.DataReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * CharOutline holds the points and contour ends of a single character
 * outline, either read directly or flattened from segment data.
 */
public class CharOutline {

    /**
     * Segment type codes as stored in segmentTypes. The same values also serve as format codes:
     * SEG_MOVE (0) is the empty format, SEG_QUAD_CLOSE the quadratic one and SEG_CUBIC the cubic
     * one.
     */
    public  final static int SEG_MOVE         = 0;
    public  final static int SEG_LINE         = 1;
    public  final static int SEG_QUAD         = 2;
    public  final static int SEG_QUAD_CLOSE   = 3;
    public  final static int SEG_CUBIC        = 4;
    public  final static int SEG_CUBIC_CLOSE  = 5;
    public  final static int SEG_CLOSE        = 6;

    private final static int TAG_ZERO         = 0;
    private final static int TAG_ONE          = 1;
    private final static int TAG_TWO          = 2;
    private final static int TAG_ONE_ALT      = 1;
    private final static int TAG_TWO_ALT      = 2;
    private final static int TAG_THREE        = 3;
    private final static int TAG_FOUR         = 4;

    // Flags selecting how the outline is read
    final static int FLAG_BINARY              = 0x001;
    final static int FLAG_EXTRA               = 0x002;
    final static int FLAG_POINTS              = 0x004;

    private char     character                 = 0;
    private int      variant                   = 0;
    private PAN_CtlPoint[ ] points               = null;
    private int      contourEnds[ ]            = null;
    private PAN_CtlPoint advance                 = null;
    private int      format                    = 0;
    private byte     segmentTypes[ ]           = null;
    private double   coordinates[ ]            = null;
    private boolean  flagged;
    private double   width, height;
    private double   horizontalAscent;
    private double   horizontalDescent;
    private double   horizontalAdvance;
    private double   horizontalPreSpacing;
    private double   horizontalPostSpacing;
    private double   verticalAscent;
    private double   verticalDescent;
    private double   verticalPreSpacing;
    private double   verticalPostSpacing;
    private double   verticalAdvance;

    private int      holes[ ]                  = null;
    private boolean  highlighted               = false;
    private final PAN_CtlRange bounds                    = new PAN_CtlRange();
    /**
     * False whenever the points change, so getBounds recomputes from the points. After a binary
     * read it is true and bounds holds the values read from the stream.
     */
    private boolean   boundsValid             = false;
    /**
     * Derived once from character and variant in the constructor; see makeKey.
     */
    private final int key;

    /**
     * Curve parameter step. With the loop bound of 5 in the flatten methods, each curve is sampled
     * inside at 0.2, 0.4, 0.6 and 0.8.
     */
    private static final double STEP         = 0.2;

    public CharOutline( char character, int variant ) {
        this.character = character;
        this.variant   = variant;
        key            = makeKey( this.character, this.variant );
    }

    public char getCharacter( ) {
        return character;
    }

    public int[ ] getContourEnds( ) {
        return contourEnds;
    }

    public void setContourEnds( int contourEnds[ ] ) {
        this.contourEnds = contourEnds;
    }

    public PAN_CtlPoint[ ] getPoints( ) {
        return points;
    }

    public void setPoints( PAN_CtlPoint points[ ] ) {
        this.points = points;
        // Bounds depend only on the points, so replacing them invalidates the cache. Contour ends
        // and holes do not affect it.
        boundsValid = false;
    }

    public PAN_CtlPoint getAdvance( ) {
        return advance;
    }

    public void setHighlighted( boolean highlighted ) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted( ) {
        return highlighted;
    }

    public int[ ] getHoles( ) {
        return holes;
    }

    public void setHoles( int holes[ ] ) {
        this.holes = holes;
    }

    public boolean isQuadraticFormat( ) {
        return format == SEG_QUAD_CLOSE;
    }

    public boolean isCubicFormat( ) {
        return format == SEG_CUBIC;
    }

    public boolean isEmptyFormat( ) {
        return format == SEG_MOVE;
    }

    /**
     * Read the outline in the format selected by the flags.
     * 
     * @param    cis      the input stream
     * @param    flags    FLAG_POINTS or FLAG_BINARY
     * @return   true when successful
     * @exception    IOException    I/O error will be thrown
     */
    public boolean readOutline( ConvertedInputStream cis, int flags ) throws IOException {
        boolean rv = false;
        // FLAG_POINTS is tested first, so it wins when both flags are set. With neither flag the
        // call logs an error and returns false.
        if ( ( flags & FLAG_POINTS ) != 0 )
            rv = readPointsOutline( cis );
        else if( ( flags & FLAG_BINARY ) != 0 )
            rv = readBinaryOutline( cis );
        else
            Messages.error( "Unexpectedly received something else than an supported Outline from VCET!" );
        return rv;
    }

    /**
     * Read the outline as a point count, the points, the contour ends,
     * the format and the advance.
     * 
     * @param    cis      the input stream
     * @return   true when successful, false for a negative point count
     * @exception    IOException    I/O error will be thrown
     */
    private boolean readPointsOutline( ConvertedInputStream cis ) throws IOException {
        // Reset first so that a failed or partial read leaves no stale cached bounds.
        boundsValid = false;

        int nPoints            = cis.readInt( );
        if ( nPoints < 0 ) {
            return false;
        }
        else {
            // The points array is replaced before the contour count is checked, so a negative
            // contour count returns false with the new points kept.
            points = new PAN_CtlPoint[ nPoints ];
            for ( int i = 0; i < nPoints; i++ ) {
                points[ i ] = cis.readPoint( points[ i ] );
            }

            int nContourEnds       = cis.readInt( );
            if ( nContourEnds < 0 ) {
                return false;
            }
            contourEnds            = new int[ nContourEnds ];
            for ( int i = 0; i < nContourEnds; i++ ) {
                contourEnds[ i ] = cis.readInt( );
            }

            // Tag 1 selects the quadratic format and tag 2 the cubic one. Any other tag leaves the
            // current format unchanged.
            int format             = cis.readInt( );
            if ( format == TAG_ONE_ALT ) {
                this.format = SEG_QUAD_CLOSE;
            }
            else if ( format == TAG_TWO_ALT ) {
                this.format = SEG_CUBIC;
            }

            advance                = cis.readPoint( advance );
        }

        return true;
    }

    /**
     * Read the outline as segment types and coordinates followed by the
     * character metrics and bounds, and flatten it into points.
     * 
     * @param    cis      the input stream
     * @return   true when successful
     * @exception    IOException    I/O error will be thrown
     */
    private boolean readBinaryOutline( ConvertedInputStream cis ) throws IOException {
        boundsValid = false;

        // The format byte comes first in the stream, ahead of the segment count.
        format = cis.readByte( );

        int nSegments = cis.readInt( );
        if ( nSegments < 0 ) {
            return false;
        }
        segmentTypes = new byte[ nSegments ];
        cis.readFully( segmentTypes, 0, segmentTypes.length );

        int nCoordinates = cis.readInt( );
        // nCoordinates counts points, each stored as two doubles; for example 3 points give 6
        // doubles. The upper limit keeps nCoordinates * 2 from overflowing int.
        if ( nCoordinates < 0 || nCoordinates > Integer.MAX_VALUE / 2 ) {
            return false;
        }
        coordinates = new double[ nCoordinates * 2 ];
        DataReader.readDoubles( cis, coordinates );
        // now we get the left over globals as in the following ordered stream:
        // flagged:byte,height:double,width:double,horizontalAscent:double,
        // horizontalDescent:double,horizontalPreSpacing:double,horizontalPostSpacing:double,
        // horizontalAdvance:double,verticalAscent:double,verticalDescent:double,
        // verticalPreSpacing:double,verticalPostSpacing:double,verticalAdvance:double,
        // min:point,max:point

        flagged  = ( cis.readByte( ) == TAG_ONE );
        height  = cis.readDouble( );
        width  = cis.readDouble( );
        horizontalAscent = cis.readDouble( );
        horizontalDescent = cis.readDouble( );
        horizontalPreSpacing = cis.readDouble( );
        horizontalPostSpacing = cis.readDouble( );
        horizontalAdvance = cis.readDouble( );
        verticalAscent = cis.readDouble( );
        verticalDescent = cis.readDouble( );
        verticalPreSpacing = cis.readDouble( );
        verticalPostSpacing = cis.readDouble( );
        verticalAdvance = cis.readDouble( );
        // These bounds come from the stream, not from the flattened points. Marking them valid
        // means getBounds returns them without recomputing.
        cis.readPoint( bounds.min );
        cis.readPoint( bounds.max );
        boundsValid = true;
        // Only the horizontal advance is used; y and z are zero.
        advance = new PAN_CtlPoint( horizontalAdvance, 0.0, 0.0 );

        // Generate Points & Flattend Line from the segment data
        ArrayList< PAN_CtlPoint> pAL = new ArrayList<PAN_CtlPoint>( );
        ArrayList< Integer> contourEndsAL = new ArrayList<Integer>( );
        // buildOutline uses segmentTypes, coordinates and format, all set above, so it must run
        // after them.
        buildOutline( pAL, contourEndsAL );

        points = pAL.toArray( new PAN_CtlPoint[ pAL.size( ) ] );
        contourEnds = new int[ contourEndsAL.size( ) ];
        for ( int i = 0; i < contourEnds.length; i++ )
            contourEnds[ i ] = contourEndsAL.get( i ).intValue( );

        return true;
    }

    /**
     * Return key value unique for char and variant
     *
     */
    public int getKey( ) {
        return key;
    }

    /**
     * Return unique key for combination char and variant index
     *
     */
    public static int makeKey( char character, int variant ) {
        // The character fills the low 16 bits and the variant sits above them. For example variant
        // 1 and 'A' (65) give 65536 + 65 = 65601.
        return ( variant << 16 ) + character;
    }

    /**
     * Return bounds for outline points
     */
    public PAN_CtlRange getBounds( PAN_CtlRange range ) {
        // A null range gets a new one; otherwise the caller's range is filled and returned.
        PAN_CtlRange result = ( range == null ) ? new PAN_CtlRange( ) : range;

        if ( !boundsValid ) {
            PAN_CtlPoint[ ] pts = getPoints( );

            boolean init  = true;
            for ( int p = 0; p < pts.length; p++ ) {
                PAN_CtlPoint pt = pts[ p ];
                // Null entries are skipped. The first non-null point seeds the range and the rest
                // extend it.
                if ( pt != null ) {
                    if ( init ) {
                        init = false;
                        bounds.setRange( pt, pt );
                    }
                    else {
                        bounds.add( pt );
                    }
                }
            }
            boundsValid = true;
        }

        result.setRange( bounds );
        return result;
    }

    public byte[ ] getSegmentTypes( ) {
        return segmentTypes;
    }

    public double[ ] getCoordinates( ) {
        return coordinates;
    }

    /**
     * Return the x of the lower left corner of the outline bounds.
     *
     */
    public double getLowerX( ) {
        // Each corner getter calls getBounds with null and so allocates a new range on every call.
        return getBounds( null ).getMinX( );
    }

    /**
     * Return the y of the lower left corner of the outline bounds.
     *
     */
    public double getLowerY( ) {
        return getBounds( null ).getMinY( );
    }

    /**
     * Return the x of the upper right corner of the outline bounds.
     *
     */
    public double getUpperX( ) {
        return getBounds( null ).getMaxX( );
    }

    /**
     * Return the y of the upper right corner of the outline bounds.
     *
     */
    public double getUpperY( ) {
        return getBounds( null ).getMaxY( );
    }

    /**
     * Return character width.
     *
     */
    public double getWidth( ) {
        return width;
    }

    /**
     * Return character height.
     *
     */
    public double getHeight( ) {
        return height;
    }

    /**
     * Return horizontal advance.
     *
     */
    public double getHorizontalAdvance( ) {
        return horizontalAdvance;
    }

    /**
     * Return descent of character relative to baseline.
     *
     */
    public double getHorizontalDescent( ) {
        return horizontalDescent;
    }

    /**
     * Return gap between previous character and this.
     *
     */
    public double getHorizontalPreSpacing( ) {
        return horizontalPreSpacing;
    }

    /**
     * Flattens the segment data into points. closeIdx is the index of the last point added,
     * starting at -1 with none. index is the position in coordinates of the next unread value.
     */
    private void buildOutline( List< PAN_CtlPoint> pAL, List<Integer> contourEndsAL ) {
        int closeIdx  = -1;
        int index     = 0;
        double quad[ ][ ]   = new double[ 3 ][ 2 ];
        for ( int i = 0; i < segmentTypes.length; i++ ) {
            // Stops at the first segment whose coordinates would run past the array, so truncated
            // data gives a partial outline rather than an exception.
            if ( !hasCoordinates( segmentTypes[ i ], index ) ) {
                break;
            }
            switch ( segmentTypes[ i ] ) {
            case SEG_MOVE:
                // In the empty format a move ends the contour before it, once more than one point
                // has been added. The case then falls through, so the move point is added like a
                // line point.
                if ( isEmptyFormat( ) && (closeIdx > 0) ) {
                    contourEndsAL.add( new Integer( closeIdx ) );
                }
            case SEG_LINE:
                pAL.add( new PAN_CtlPoint( coordinates[ index++ ], coordinates[ index++ ] ) );
                closeIdx++;
                break;
            case SEG_QUAD:
                // Curves start at the previous segment's end point (index - 2) and consume only
                // the rest: 4 doubles for a quad, 6 for a cubic.
                closeIdx += flattenQuad( coordinates, index - 2, false, quad, pAL );
                index += 4;
                break;
            case SEG_QUAD_CLOSE:
                // The close variants leave out the end point.
                closeIdx += flattenQuad( coordinates, index - 2, true, quad, pAL );
                index += 4;
                break;
            case SEG_CUBIC:
                closeIdx += flattenCubic( coordinates, index - 2, false, quad, pAL );
                index += 6;
                break;
            case SEG_CUBIC_CLOSE:
                closeIdx += flattenCubic( coordinates, index - 2, true, quad, pAL );
                index += 6;
                break;
            case SEG_CLOSE:
                // Records the last point added as the end of the current contour and consumes no
                // coordinates. Unknown segment types fall out of the switch unchanged.
                contourEndsAL.add( new Integer( closeIdx ) );
            }
        }

        // In the empty format contours carry no SEG_CLOSE, so the last one is recorded here.
        if ( isEmptyFormat( ) && pAL.size( ) > closeIdx ) {
            contourEndsAL.add( new Integer( closeIdx ) );
        }
    }

    /**
     * Reports whether all doubles for the segment at this position are in range. Curves also need
     * the preceding point at index - 2, so a curve as the first segment fails. Types without
     * coordinates always pass.
     */
    private boolean hasCoordinates( int segmentType, int index ) {
        int start;
        int end;
        switch ( segmentType ) {
        case SEG_MOVE:
        case SEG_LINE:
            start = index;
            end   = index + 2;
            break;
        case SEG_QUAD:
        case SEG_QUAD_CLOSE:
            start = index - 2;
            end   = index + 4;
            break;
        case SEG_CUBIC:
        case SEG_CUBIC_CLOSE:
            start = index - 2;
            end   = index + 6;
            break;
        default:
            return true;
        }
        return start >= 0 && end <= coordinates.length;
    }

    /**
     * Generate Flattend Line from QUAD Info
     * 
     * @param p coordinates
     * @param o offset of the start point in the coordinates
     * @param skipLast whether to leave out the end point
     * @param q scratch array of size [3][2]
     * @param ptsB2 receives the generated points
     * @return number of points added
     */
    private int flattenQuad( double p[ ], int o, boolean skipLast, double q[ ][ ], List ptsB2 ) {
        // Reads three points (start, control, end), 6 doubles from offset o.
        double x0 = p[ o++ ], y0 = p[ o++ ],
               x1 = p[ o++ ], y1 = p[ o++ ],
               x2 = p[ o++ ], y2 = p[ o++ ];

        int   closeIdx = 0;
        int   intv     = 5;
        // De Casteljau evaluation: two linear blends, then a blend of those. For x0=0, x1=10,
        // x2=20 and d=0.2 the blends are 2 and 12, then 0.8*2 + 0.2*12 = 4.
        for ( int s = 1; s < intv; s++ ) {
            double d = s * STEP;
            q[ 0 ][ 0 ] = ( 1 - d ) * x0 + d * x1;
            q[ 0 ][ 1 ] = ( 1 - d ) * y0 + d * y1;
            q[ 1 ][ 0 ] = ( 1 - d ) * x1 + d * x2;
            q[ 1 ][ 1 ] = ( 1 - d ) * y1 + d * y2;

            q[ 0 ][ 0 ] = ( 1 - d ) * q[ 0 ][ 0 ] + d * q[ 1 ][ 0 ];
            q[ 0 ][ 1 ] = ( 1 - d ) * q[ 0 ][ 1 ] + d * q[ 1 ][ 1 ];
            double px = q[ 0 ][ 0 ];
            double py = q[ 0 ][ 1 ];

            ptsB2.add( new PAN_CtlPoint( px, py ) );
            closeIdx++;
        }
        // Adds 4 points when skipLast is set, otherwise 5 including the end point.
        if ( !skipLast ) {
            ptsB2.add( new PAN_CtlPoint( x2, y2 ) );
            closeIdx++;
        }

        return closeIdx;
    }

    /**
     * Generate Flattend Line from CUBIC Info
     * 
     * @param p coordinates
     * @param o offset of the start point in the coordinates
     * @param skipLast whether to leave out the end point
     * @param q scratch array of size [3][2]
     * @param ptsB2 receives the generated points
     * @return number of points added
     */
    private int flattenCubic( double p[ ], int o, boolean skipLast, double q[ ][ ], List ptsB2 ) {
        // Reads four points (start, two controls, end), 8 doubles from offset o.
        double x0 = p[ o++ ], y0 = p[ o++ ],
               x1 = p[ o++ ], y1 = p[ o++ ],
               x2 = p[ o++ ], y2 = p[ o++ ],
               x3 = p[ o++ ], y3 = p[ o++ ];

        int   closeIdx = 0;
        int   intv     = 5;
        // Same sampling as flattenQuad with one more blending level; q needs its third row for the
        // first level.
        for ( int s = 1; s < intv; s++ ) {
            double d = s * STEP;
            q[ 0 ][ 0 ] = ( 1 - d ) * x0 + d * x1;
            q[ 0 ][ 1 ] = ( 1 - d ) * y0 + d * y1;
            q[ 1 ][ 0 ] = ( 1 - d ) * x1 + d * x2;
            q[ 1 ][ 1 ] = ( 1 - d ) * y1 + d * y2;
            q[ 2 ][ 0 ] = ( 1 - d ) * x2 + d * x3;
            q[ 2 ][ 1 ] = ( 1 - d ) * y2 + d * y3;

            q[ 0 ][ 0 ] = ( 1 - d ) * q[ 0 ][ 0 ] + d * q[ 1 ][ 0 ];
            q[ 0 ][ 1 ] = ( 1 - d ) * q[ 0 ][ 1 ] + d * q[ 1 ][ 1 ];
            q[ 1 ][ 0 ] = ( 1 - d ) * q[ 1 ][ 0 ] + d * q[ 2 ][ 0 ];
            q[ 1 ][ 1 ] = ( 1 - d ) * q[ 1 ][ 1 ] + d * q[ 2 ][ 1 ];

            q[ 0 ][ 0 ] = ( 1 - d ) * q[ 0 ][ 0 ] + d * q[ 1 ][ 0 ];
            q[ 0 ][ 1 ] = ( 1 - d ) * q[ 0 ][ 1 ] + d * q[ 1 ][ 1 ];
            double px = q[ 0 ][ 0 ];
            double py = q[ 0 ][ 1 ];

            ptsB2.add( new PAN_CtlPoint( px, py ) );
            closeIdx++;
        }

        if ( !skipLast ) {
            ptsB2.add( new PAN_CtlPoint( x3, y3 ) );
            closeIdx++;
        }

        return closeIdx;
    }

    @Override
    public String toString( ) {
        StringBuffer sb = new StringBuffer( );
        sb.append( "[CharOutline, " ).append( character ).append( ", " ).append( variant ).append( "\n" );
        sb.append( "               height : " ).append( height ).append( "\n" );
        sb.append( "               width  : " ).append( width ).append( "\n" );

        sb.append( "      horizontalAscent: " ).append( horizontalAscent ).append( "\n" );
        sb.append( "     horizontalDescent: " ).append( horizontalDescent ).append( "\n" );
        sb.append( "  horizontalPreSpacing: " ).append( horizontalPreSpacing ).append( "\n" );
        sb.append( " horizontalPostSpacing: " ).append( horizontalPostSpacing ).append( "\n" );
        sb.append( "     horizontalAdvance: " ).append( horizontalAdvance ).append( "\n" );

        sb.append( "        verticalAscent: " ).append( verticalAscent ).append( "\n" );
        sb.append( "       verticalDescent: " ).append( verticalDescent ).append( "\n" );
        sb.append( "    verticalPreSpacing: " ).append( verticalPreSpacing ).append( "\n" );
        sb.append( "   verticalPostSpacing: " ).append( verticalPostSpacing ).append( "\n" );
        sb.append( "       verticalAdvance: " ).append( verticalAdvance ).append( "]" );

        return sb.toString( );
    }
}
