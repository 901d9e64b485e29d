/*
 * Reads two ratio pairs that scale the viewport extent. Each ratio is stored as one floating-point
 * factor per axis in a reused point.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;

import java.io.DataInput;
import java.io.IOException;

public class ScaleViewportExtExRecord extends PointRecord {

    private PAN_CtlPoint scale = new PAN_CtlPoint();

    public final PAN_CtlPoint getScale() {
        return scale;
    }
    
    @Override
    public void read(DataInput dis, RecordState dc) throws IOException
    {
        // The stream order is x numerator, x denominator, y numerator, y denominator. The inputs
        // 3,2,1,4 give a scale of (1.5, 0.25).
        double x = dis.readInt();
        double xd = dis.readInt();
        double y = dis.readInt();
        double yd = dis.readInt();
        // The operands are doubles, so a zero denominator gives an infinite or NaN factor instead
        // of an exception.
        scale.setPoint(x / xd, y / yd);
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        return "EMF ScaleViewportExtEx: " + scale;
    }
}
