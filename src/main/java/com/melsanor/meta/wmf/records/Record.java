package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * A WMF record.
 * This represents most types of WMF records, including different types of
 * polygonales and brush, pen, select object, etc. See subclasses for details on their use.
 * 
 */
public abstract class Record
{
    /** 
     * Reads the record data that follows the header.
     */
    public abstract void read(
         DataInput input,
         RecordHeader header)
        throws IOException;
       
    
    public abstract void accept(RecordVisitor visitor)
         throws IOException, InterruptedException;


    /**
     * Bounds are the physical dimensions of the drawn elements.
     * This is used to define the size of the picture.
     */
    public abstract PAN_Rectangle fillBounds(PAN_Rectangle r);

    
    /** Name of the record -- useful for debugging. */
    private String name;

    
    /** set the record name */
    protected void setName(String name)
    {
        this.name = name;
    }
    
    
    /** get the record name */
    public String getName()
    {
        return this.name;
    }

    
    /**
     * Reads in a <code>COLORREF</code> from the data.
     * 
     * @return	the instantiated color object.
     */
    public final Color readColor(DataInput input)
        throws IOException
    {
        int rgb = input.readInt();
        return Util.getRGBColor(rgb);
    }


	/**
	 * Reads a <code>COLORREF</code>, storing its RGB part as the color and its
	 * high byte as the alpha of the attribute.
	 * 
	 */
    public void readColorAttributes(
        DataInput input,
        ColorAttribute ca)
        throws IOException
    {
        // A COLORREF packs RGB in the low three bytes and a flag byte in the high byte.
        int rgb = input.readInt();
        ca.setColor(rgb & 0x00FFFFFF);
        // The unsigned shift with the mask keeps the alpha in 0..255 even when the sign bit is
        // set: 0xFF000000 gives 255, not -1.
        ca.setAlpha((rgb >>> 24) & 0x000000FF);
    }


    /**
     * Reads in a <code>PPOINT</code> -- a <code>POINT</code> with fields
     * reversed.
     * 
     * @return	the instantiated Point object (y and x are filled in
     * order of reading)
     */
    protected final Point readPoint(
        DataInput input,
        Point point)
        throws IOException
    {
        // PPOINT stores y before x, so y has to be read first.
        point.y = input.readShort();
        point.x = input.readShort();
        return point;
    }


    /**
     * Reads in a <code>PPOINT</code> into a <code>PAN_CtlPoint</code>.
     * 
     */
    protected final PAN_CtlPoint readCtlPoint(DataInput input, PAN_CtlPoint point)
    throws IOException
    {
        short x;
        short y;

        y = input.readShort();
        x = input.readShort();
        point.setPoint(x, y);
        return point;
    }


    /**
     * Reads in a <code>PRECT</code> -- a <code>RECT</code> with fields
     * reversed.
     * 
     * Also guarantees that x <= x1 and y <= y1.
     * 
     * @return	the instantiated rectangle object (in order of reading)
     */
    protected final Rectangle readRectangleCorners(DataInput input, Rectangle rect)
        throws IOException
    {
        short x, y, x1, y1;
        
        // The corners arrive as y, x, y1, x1; reading them in another order would swap the axes.
        y = input.readShort();
        x = input.readShort();
        y1 = input.readShort();
        x1 = input.readShort();
        // min and abs normalize corners given in either order: corners (10, 40) and (30, 5) give x
        // 10, y 5, width 20, height 35.
        rect.x = Math.min(x, x1);
        rect.y = Math.min(y, y1);
        // The difference is taken in int, so it cannot overflow the short range: -32768 to 32767
        // gives 65535.
        rect.width = Math.abs(x1 - x);
        rect.height = Math.abs(y1 - y);
        return rect;
    }


    /**
     * Reads in a Frame which is a PRECT stored into a <code>PAN_Rectangle</code>.
     * @return	the instantiated rectangle object (in order of reading)
     */
    protected final PAN_Rectangle readFrame(DataInput input, PAN_Rectangle rect)
        throws IOException
    {
        short x, y, x1, y1;
        
        y = input.readShort();
        x = input.readShort();
        y1 = input.readShort();
        x1 = input.readShort();
        // The same normalization as readRectangleCorners, written into a PAN_Rectangle.
        rect.setFrame(Math.min(x, x1), Math.min(y, y1), Math.abs(x1 - x), Math.abs(y1 - y));
        return rect;
    }


    /**
     * Reads in a <code>RECTL</code> -- a <code>RECT</code> with fields
     * reversed.
     * 
     * @return	the instantiated rectangle object
     */
    protected final Rectangle readBounds(DataInput input, Rectangle rect)
        throws IOException
    {
        short y, x, width, height;
        
        // Height and width come first, then y and x; no normalization is done, so negative sizes
        // are kept.
        height = input.readShort();
        width = input.readShort();
        y = input.readShort();
        x = input.readShort();
        rect.setBounds(x, y, width, height);
        return rect;
    }


    /**
     * Reads in a <code>RECTL</code> -- a <code>RECT</code> with fields
     * reversed, stored into a <code>PAN_Rectangle</code>.
     * 
     * @return	the instantiated rectangle object (in order of reading)
     */
    protected final PAN_Rectangle readBoundsFrame(DataInput input, PAN_Rectangle rect)
        throws IOException
    {
        short y, x, width, height;
        
        height = input.readShort();
        width = input.readShort();
        y = input.readShort();
        x = input.readShort();
        rect.setFrame(x, y, width, height);
        return rect;
    }

  
    /**
     * Reads in two corners in x, y order and stores the rectangle they span
     * into a <code>PAN_Rectangle</code>.
     * 
     * @return	the instantiated rectangle object (in order of reading)
     */
    protected final PAN_Rectangle readCornerFrame(DataInput input, PAN_Rectangle rect)
        throws IOException
    {
        short x, y, x1, y1;
        
        // Unlike readFrame, the corners here come in x, y order.
        x = input.readShort();
        y = input.readShort();
        x1 = input.readShort();
        y1 = input.readShort();
        rect.setFrame(Math.min(x, x1), Math.min(y, y1), Math.abs(x1 - x), Math.abs(y1 - y));
        return rect;
    }

  
    /**
     * Reads in a array of PointS.
     * 
     * @param	numPoints	the number of points to read.
     * 
     * @return	the instantiated Point array
     */
    protected final PAN_CtlPolygon readPolygon(
        DataInput input,
        int numPoints,
        PAN_CtlPolygon polygon)
        throws IOException
    {
        // The polygon is cleared first so that points from an earlier record never remain in this
        // reused instance.
        polygon.reset(numPoints);
        
        // A negative count reads nothing.
        for (int i = 0; i < numPoints; i++)
        {
            // Java evaluates arguments from left to right, so the first short read is x and the
            // second is y.
            polygon.addPoint(input.readShort(), input.readShort());
        }

        return polygon;
    }

    
    // super
    @Override
    public String toString()
    {
        return getName() + " ";
    }
    
}
