/*
 * Holds the outcome of one snap test as plain mutable fields with no checks: a distance, a
 * threshold, and hit, snapped and exact flags, which stay false until set.
 */
package com.melsanor.cmf;

/**
 * Snap result values.
 * 
 *
 */
public class SnapResult
{
    /**
     * Starts at Double.MAX_VALUE, as does threshold, so any finite distance set later compares
     * smaller than the initial value.
     */
    private double distance = Double.MAX_VALUE;
    private double threshold = Double.MAX_VALUE;
    private boolean hit = false;
    private boolean snapped = false;
    private boolean exact = false;
    
    public void setDistance(double distance)
    {
        this.distance = distance; 
    }

    public double getDistance()
    {
        return this.distance; 
    }

    public void setThreshold(double threshold)
    {
        this.threshold = threshold; 
    }

    public boolean isHit()
    {
        return this.hit;
    }

    public void setHit(boolean hit)
    {
        this.hit = hit; 
    }

    public double getThreshold()
    {
        return this.threshold; 
    }

    public boolean isSnapped()
    {
        return this.snapped;
    }

    public void setSnapped(boolean snapped)
    {
        this.snapped = snapped; 
    }
    
    public boolean isExact()
    {
        return this.exact;
    }
    
    public void setExact(boolean value)
    {
        this.exact = value;
    }
}
