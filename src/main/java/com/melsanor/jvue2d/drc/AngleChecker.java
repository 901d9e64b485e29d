/*
 * Checks a drawing's geometry for angles below a set threshold. It visits lines and polygons one
 * entity at a time: polygon corners are measured as they are visited, while line ends and polygon
 * end points go into per-layer maps from a point to the far ends of its edges. updateMinAngle then
 * measures every pair of edges meeting at each stored point. Callers set the threshold and sink
 * once, call setEntity before visiting each entity's geometry, call updateMinAngle after all
 * visits, and call reset before the next run.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DGeometryVisitor;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPath;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.core.Pan2DTextBBox;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.AcuteAngleViolation;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AngleChecker implements Pan2DGeometryVisitor
{
    private static final double TOLERANCE = 1.0E-05D;

    public AngleChecker() {
        // With this default, angle minus threshold is hugely positive, so isAngleTooSmall never
        // fires until setAngleThreshold is called.
        angleThreshold = -8.9884656743115795E+307D;
        minAngleFound = Double.MAX_VALUE;
        layerMaps = null;
        violationSink = null;
        entity = null;
        entityByPoint = null;
        layerMaps = new IntHashtable();
    }

    public void setViolationSink(DrcRunner properties)
    {
        violationSink = properties;
    }

    public void setAngleThreshold(double thresh)
    {
        angleThreshold = thresh;
    }

    private DrcRunner getViolationSink()
    {
        return violationSink;
    }

    public void setEntity(Vue2DEntity e)
    {
        entity = e;
    }

    /**
     * Clears all stored edges and the running minimum but keeps the threshold and the sink.
     */
    public void reset()
    {
        minAngleFound = Double.MAX_VALUE;
        layerMaps.clear();
        entity = null;
        entityByPoint = null;
    }

    /**
     * Records a directed edge from fn to tn in the layer's map, so fn gains a ray toward tn.
     */
    private void addEdge(PAN_CtlPoint fn, PAN_CtlPoint tn, int lIdx)
    {
        Hashtable pointMap = getLayerMap(lIdx);
        Vector edges = getOrCreateList(fn, pointMap);
        edges.addElement(tn); 
        
        if(entityByPoint == null) 
            entityByPoint = new Hashtable(); 
        
        // Each point maps to the entity that last added it, so a point shared by two entities
        // reports the later one.
        entityByPoint.put(fn, entity); 
        entityByPoint.put(tn, entity); 
    }

    private Hashtable getLayerMap(int keyType)
    {
        Hashtable m = (Hashtable)getLayerMaps().get(keyType);
        if(m == null) {
            m = new Hashtable();
            getLayerMaps().put(keyType, m);
        }
        return m;
    }

    private IntHashtable getLayerMaps()
    {
        return layerMaps;
    }

    private Vector getOrCreateList(PAN_CtlPoint fp, Hashtable version)
    {
        Vector re = (Vector)version.get(fp);
        if(re == null) {
            re = new Vector();
            version.put(fp, re);
        }
        return re;
    }

    public double getMinAngle()
    {
        return minAngleFound;
    }

    @Override
    public void visitPoint(Pan2DPoint p)
    {
    }

    @Override
    public void visitLine(Pan2DLine l)
    {
        PAN_CtlPoint fp = new PAN_CtlPoint(l.getP1());
        PAN_CtlPoint tp = new PAN_CtlPoint(l.getP2());
        int lIdx = l.getLayerIndex();
        addEdge(fp, tp, lIdx);
        // Both directions are added so each endpoint holds a ray toward the other, and the line's
        // angles can be measured at either end.
        addEdge(tp, fp, lIdx);
    }

    @Override
    public void visitPoly(Pan2DPoly poly)
    {
        // Requires at least two points, because indexes 0 and 1 are read before n is checked.
        int n = poly.getNumPoints();
        int i = 0;
        PAN_CtlPoint a = new PAN_CtlPoint(poly.getPoint(i++));
        PAN_CtlPoint b = new PAN_CtlPoint(poly.getPoint(i++));
        int lIdx = poly.getLayerIndex();
        addEdge(a, b, lIdx);
        for(; i < n; i++)
        {
            PAN_CtlPoint c = new PAN_CtlPoint(poly.getPoint(i));
            double raw = Util.compute2DAngle(a, b, c);
            // Folds the raw angle into 0..180, for example a raw 300 becomes 60, so the angle does
            // not depend on turn direction.
            double a2 = Math.min(raw, 360D - raw);
            minAngleFound = Math.min(minAngleFound, a2);
            if(isAngleTooSmall(a2))
                reportAngle(entity, entity, b, a2);
            // Slides the three-point window one vertex along the polygon.
            a = b;
            b = c;
        }

        // Only the first and last segments are stored as edges, so the polygon's open ends can
        // meet other geometry in updateMinAngle.
        addEdge(b, a, lIdx);
    }

    @Override
    public void visitPolyPolygon(Pan2DPolyPolygon p)
    {
        int n = p.getNumPoly();
        for(int i = 0; i < n; i++)
            visitPoly(p.getPoly(i));

    }

    @Override
    public void visitArc(Pan2DArc arc)
    {
    }

    @Override
    public void visitRectangle(Pan2DRectangle r)
    {
        visitPoly(r);
    }

    @Override
    public void visitTextBBox(Pan2DTextBBox tbox)
    {
    }

    @Override
    public void visitPath(Pan2DPath path)
    {
    }

    public void updateMinAngle()
    {
        // Measures the stored edges and merges them with the minimum already found at polygon
        // corners.
        minAngleFound = Math.min(minAngleFound, minAngleOverLayers(layerMaps));
    }

    private boolean isAngleTooSmall(double angle)
    {
        // The tolerance keeps near-equal values from being reported: with threshold 30, an angle
        // of 20 gives -10 and is reported, while 29.999995 gives -0.000005 and is not.
        return angle - angleThreshold < -TOLERANCE || (360D - angle) - angleThreshold < -TOLERANCE;
    }

    private void reportAngle(Vue2DEntity t1, Vue2DEntity t2, PAN_CtlPoint pointOfIntersection, double angle)
    {
        if(violationSink != null)
            violationSink.reportViolation(new AcuteAngleViolation(t1, t2, pointOfIntersection, angle, 20));
    }

    private double minAngleOverLayers(IntHashtable layerMaps)
    {
        double re = 1.7976931348623157E+308D;
        Enumeration layers = layerMaps.elements();
        // The loop body is empty and the third clause of the for does the work. It starts from
        // Double.MAX_VALUE, so no layers leaves the minimum unchanged.
        for(; layers.hasMoreElements(); re = Math.min(re, minAngleOverPoints((Hashtable)layers.nextElement())));
        return re;
    }

    private double minAngleOverPoints(Hashtable pointMap)
    {
        double re = 1.7976931348623157E+308D;
        for(Enumeration points = pointMap.keys(); points.hasMoreElements();)
        {
            PAN_CtlPoint p = (PAN_CtlPoint)points.nextElement();
            Vector rays = (Vector)pointMap.get(p);
            // A point with fewer than two rays has no angle to measure.
            if(rays.size() >= 2)
                re = Math.min(re, minAngleAtPoint(p, rays));
        }

        return re;
    }

    private double minAngleAtPoint(PAN_CtlPoint pointOfIntersection, Vector endPoints)
    {
        int n = endPoints.size();
        double re = 1.7976931348623157E+308D;
        for(int i = 0; i < n; i++)
        {
            PAN_CtlPoint from = (PAN_CtlPoint)endPoints.elementAt(i);
            // Compares each unordered pair once, so n rays give n(n-1)/2 angles, for example 3
            // rays give 3.
            for(int j = i + 1; j < n; j++)
            {
                PAN_CtlPoint to = (PAN_CtlPoint)endPoints.elementAt(j);
                double raw = Util.compute2DAngle(from, pointOfIntersection, to);
                double a = Math.min(raw, 360D - raw);
                re = Math.min(re, a);
                if(isAngleTooSmall(a))
                    reportAngle((Vue2DEntity)entityByPoint.get(from), (Vue2DEntity)entityByPoint.get(to), pointOfIntersection, a);
            }

        }

        return re;
    }

    private double angleThreshold;
    private double minAngleFound;
    private IntHashtable layerMaps;
    private DrcRunner violationSink;
    private Vue2DEntity entity;
    private Hashtable entityByPoint;
}
