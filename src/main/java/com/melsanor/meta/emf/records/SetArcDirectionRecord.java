/*
 * Holds the arc drawing direction. The two direction constants are exposed, and isClockwise()
 * tests for the clockwise value.
 */
package com.melsanor.meta.emf.records;

import java.io.DataInput;
import java.io.IOException;

public class SetArcDirectionRecord extends PointRecord
{
    public static final int AD_COUNTERCLOCKWISE = 1;
    public static final int AD_CLOCKWISE = 2;
    
    private int direction;

    public final int getDirection()
    {
        return direction;
    }

    public boolean isClockwise()
    {
        // Only the value 2 counts as clockwise. The value 1 and any unexpected value both report
        // false.
        return (getDirection() == AD_CLOCKWISE);
    }

    @Override
    public void read(DataInput dis, RecordState dc) throws IOException 
    {
        direction = dis.readInt();
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public String toString() 
    {
        // Any value other than 2 is labelled CCW, with the raw number shown in brackets.
        return "EMF SetArcDirection: " + (isClockwise()? "CW (" : "CCW (") + getDirection() + ")";
    }

}
