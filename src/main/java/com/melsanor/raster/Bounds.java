/*
 * Axis-aligned integer rectangle held as minimum and maximum x and y; RasterImage builds these for
 * the destination, source, clip and output areas of a render.
 */
package com.melsanor.raster;

public class Bounds
{
    int  minX;
    int  maxX;
    int  minY;
    int  maxY;

    public Bounds()
    {
    }
    public Bounds(int left, int right, int bottom, int top)
    {
        this.minX = left;
        this.maxX = right;
        this.minY = bottom;
        this.maxY = top;
    }
    public Bounds(Bounds rc)
    {
        minX = rc.minX;
        minY = rc.minY;
        maxX = rc.maxX;
        maxY = rc.maxY;
    }
    public String toString()
    {
        return    "((" + minX + "," + maxX + "), "
                + "(" + minY + "," + maxY + "))";
    }
}
