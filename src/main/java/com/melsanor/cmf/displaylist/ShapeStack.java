/*
 * Holds a pattern grid of points and, when hasNested is set, a nested stack whose points are added
 * to each of its own, giving outline size times nested depth combined points. It is written and
 * read as the grid's fields, a flag byte, then the nested stack recursively. The nested object is
 * kept when cleared and reused later, so hasNested rather than a null check decides whether it
 * counts.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A pattern grid with an optional nested stack whose points are combined with its own.
 */
class ShapeStack implements com.melsanor.io.Persistable
{
    private com.melsanor.cmf.model.PatternGrid outline;
    private ShapeStack nested;
    private boolean hasNested;

    ShapeStack()
    {
        outline = new com.melsanor.cmf.model.PatternGrid();
        nested = null;
        hasNested = false;
    }

    ShapeStack(com.melsanor.cmf.model.PatternGrid outline)
    {
        this();
        setOutline(outline);
    }

    final void copyFrom(ShapeStack other)
    {
        outline.copyFrom(other.outline);
        // setNested copies the other's nested stack instead of sharing it; the flag is then copied
        // as well.
        setNested(other.nested);
        hasNested = other.hasNested;
    }

    final void setOutline(com.melsanor.cmf.model.PatternGrid outline)
    {
        this.outline.copyFrom(outline);
        // Setting a new outline drops any nested stack.
        hasNested = false;
    }

    final com.melsanor.cmf.model.PatternGrid getOutline()
    {
        return outline;
    }

    final ShapeStack getNested()
    {
        return hasNested ? nested : null;
    }

    @Override
    public void writeTo(DataOutput dos) throws IOException
    {
        outline.writeFields(dos);
        // The flag is written as 1 or 0; readFrom treats any byte other than 1 as no nested stack.
        dos.writeByte(hasNested ? 1 : 0);
        if(hasNested)
        {
            nested.writeTo(dos);
        }
    }

    @Override
    public void readFrom(DataInput dis) throws IOException
    {
        outline.readFrom(dis);
        hasNested = (dis.readByte() == 1);
        if(hasNested)
        {
            // Reuses an existing nested object and only allocates one on first need.
            if(nested == null)
            {
                nested = new ShapeStack();
            }
            nested.readFrom(dis);
        }
    }

    static final int sentinel()
    {
        return -1;
    }

    final void transform(Transform2D matrix)
    {
        outline.transform(matrix);
        if(hasNested)
        {
            nested.transform(matrix);
        }
    }

    final void setNested(ShapeStack nested)
    {
        // Clearing only resets the flag and keeps the old nested object for reuse; a non-null
        // argument is copied, not aliased.
        if(nested == null)
        {
            hasNested = false;
        }
        else
        {
            if(this.nested == null)
            {
                this.nested = new ShapeStack();
            }
            this.nested.copyFrom(nested);
            hasNested = true;
        }
    }

    final int getDepth()
    {
        int depth = outline.getSize();
        if(hasNested)
        {
            // Depth multiplies through each level; e.g. 3 outline points over a nested depth of 4
            // give 12.
            depth *= nested.getDepth();
        }
        return depth;
    }

    /**
     * Return a point. 
     * @param idx index of the point
     */
    final PAN_CtlPoint getPoint(int idx)
    {
        if(hasNested)
        {
            // The index splits into an outline index and a nested index: with a nested depth of 4,
            // idx 9 gives outline point 2 translated by nested point 1.
            int nd = nested.getDepth();
            int ix = idx / nd;
            int n = idx - ix * nd;
            PAN_CtlPoint ctlPoint = outline.getPoint(ix);
            ctlPoint.translate(nested.getPoint(n));
            return ctlPoint;
        }
        else
        {
            return outline.getPoint(idx);
        }
    }

    final PAN_CtlRange clipRange(PAN_CtlRange pr)
    {
        // The nested stack's range is computed first and the outline then expands that range.
        PAN_CtlRange r = hasNested ? outline.expandBounds(nested.clipRange(pr)) : outline.expandBounds(pr);
        return r;
    }
}
