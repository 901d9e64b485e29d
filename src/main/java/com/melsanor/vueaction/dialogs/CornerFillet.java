package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Derives two offset vectors and the corner angle for rounding a corner defined by three points.
 */
public class CornerFillet {
    private double angle = 0;
    private PAN_CtlPoint firstOffset = null;
    private PAN_CtlPoint secondOffset = null;
    
    public CornerFillet(PAN_CtlPoint leg[]) {
        // For any count other than three points, both offsets stay null and the angle stays 0.
        if (leg.length != 3) return;
        
        PAN_CtlPoint[] vec = new PAN_CtlPoint[2];
        vec[0] = new PAN_CtlPoint(leg[0]);
        vec[1] = new PAN_CtlPoint(leg[2]);
        
        // half the length of the shorter of the two legs meeting
        // at the corner
        double r = Math.min(vec[0].offset(leg[1]).norm(),
                            vec[1].offset(leg[1]).norm()) / 2.0;
                            
        // first offset runs along the first leg; the second one is
        // perpendicular to the first leg within the plane of both legs
        firstOffset = (new PAN_CtlPoint(vec[0])).normalize().scale(r);
        // Crossing the leg normal with the first leg yields a vector in the plane of both legs
        // perpendicular to the first; parallel legs give a zero normal.
        secondOffset = (vec[0].cross(vec[1])).cross(vec[0]).normalize().scale(r);
        
        // angle between the two legs
        vec[0].normalize();
        vec[1].normalize(); 
        // The dot product of unit vectors is the cosine of the angle, e.g. perpendicular legs give
        // acos(0), about 1.571 radians.
        angle = Math.acos(vec[0].dot(vec[1]));
    }
    
    public PAN_CtlPoint getFirstOffset() { return firstOffset; }
    
    public PAN_CtlPoint getSecondOffset() { return secondOffset; }
    
    public double getAngle() { return angle; }
}
