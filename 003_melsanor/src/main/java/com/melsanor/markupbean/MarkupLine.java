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
        linePoints.addPoint(start);
        linePoints.addPoint(end);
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
     * A line is stored as exactly two points. The points are appended, so reading into a line that
     * already has points adds to them.
     */
    public void read(ConvertedInputStream stream) throws IOException
    {
        PAN_CtlPoint p1 = stream.readPoint();
        PAN_CtlPoint p2 = stream.readPoint();

        linePoints.addPoint( p1);
        linePoints.addPoint( p2);
	}
    
    /**
     * Always writes two points, filling any that are missing with the origin, so read stays in
     * step with the stream.
     */
    public void write(ConvertedOutputStream stream) throws IOException
    {
        if ( linePoints.npoints > 0)
            stream.writePoint( linePoints.points[ 0]);
        else
            stream.writePoint( new PAN_CtlPoint(0.0, 0.0));
        
        if ( linePoints.npoints > 1)
            stream.writePoint( linePoints.points[ 1]);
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
        return new LineSpec( getEntitySpec(), linePoints.getPoint(0), linePoints.getPoint(1) );
    }

    
    
}
