/*
 * A straight line markup built on the polyline entity. Every constructor sets the line flag, and
 * the endpoint constructor appends start then end to the inherited polygon. Read and write
 * exchange exactly those two points, in that order.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

class MarkupLine
  extends MarkupPolyline
{



    public MarkupLine()
    {
        super();
        isLine = true;
    }


    public MarkupLine( MarkupLine aLine )
    {
        super( aLine );
        isLine = true;
    }
    
    
    public MarkupLine(MarkupEntitySpec spec, PAN_CtlPoint start, PAN_CtlPoint end)
    {
        super( spec);
        polygon.addPoint(start);
        polygon.addPoint(end);
        isLine = true;
    }

    
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupLine(this);
    }
    
    public int getEntityType()
    {
        return 2;
    }

    /**
     * Both points are appended in stored order to whatever the polygon already holds, so read
     * expects to fill an empty polygon.
     */
    public void read(ConvertedInputStream stream) throws IOException
    {
        PAN_CtlPoint p1 = stream.readPoint();
        PAN_CtlPoint p2 = stream.readPoint();

        polygon.addPoint( p1);
        polygon.addPoint( p2);
	}
    
    /**
     * Exactly two points are always written: any missing point becomes the origin. For example, a
     * line holding only (3,4) writes (3,4) then (0,0), so read always gets its two points.
     */
    public void write(ConvertedOutputStream stream) throws IOException
    {
        if ( polygon.npoints > 0)
            stream.writePoint( polygon.points[ 0]);
        else
            stream.writePoint( new PAN_CtlPoint(0.0, 0.0));
        
        if ( polygon.npoints > 1)
            stream.writePoint( polygon.points[ 1]);
    	else
            stream.writePoint( new PAN_CtlPoint(0.0, 0.0));
	}
	
	
	
    /**
     * Return the entity spec for this entity based on its current properties.
     *
     * @see com.melsanor.markupbean.MarkupEntityImpl#getEntitySpec()
     */
    public MarkupEntitySpec getFullEntitySpec()
    {
        // Return a full spec instance for this entity.
        return new LineSpec( getEntitySpec(), polygon.getPoint(0), polygon.getPoint(1) );
    }

    
    
}
