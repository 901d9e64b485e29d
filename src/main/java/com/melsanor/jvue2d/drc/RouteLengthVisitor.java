/*
 * Accumulates the travelled length of route geometry as a visitor: lines add their own length,
 * polylines and rectangles add the sum of distances between consecutive points, and every other
 * shape adds nothing. The total stays at -1 until a positive length arrives, and reset() puts it
 * back so one instance can be reused for net after net.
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

// measures the distance traveled for a piece of geometry

class RouteLengthVisitor implements Pan2DGeometryVisitor {

   /**
    * -1 means nothing positive has been added yet; callers read it as "no measured route", not as
    * a length.
    */
   private double length = -1;

   public RouteLengthVisitor() {
   }

   @Override
   public void visitPoint(Pan2DPoint point) {
   }

   @Override
   public void visitLine(Pan2DLine line) {
      addLength(line.getLength());
   }

   @Override
   public void visitPoly(Pan2DPoly poly) {
      // One segment fewer than points, so a poly with 0 or 1 points runs no iterations and adds a
      // total of 0, which addLength then drops.
      int numPoints = poly.getNumPoints() - 1;
      PAN_CtlPoint[] points = poly.points;
      double totalLength = 0;

      // Sum p0-p1, p1-p2, p2-p3, etc.
      for (int i = 0; i < numPoints; i++) {
         double segLength = points[i].distanceFrom(points[i + 1]);
         totalLength += segLength;
      }
      addLength(totalLength);
   }

   @Override
   public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon) {

   }

   @Override
   public void visitArc(Pan2DArc arc) {
   }

   @Override
   public void visitRectangle(Pan2DRectangle rectangle) {
      visitPoly(rectangle);
   }

   @Override
   public void visitTextBBox(Pan2DTextBBox bbox) {
   }

   @Override
   public void visitPath(Pan2DPath path) {

   }

   public double getLength() {
      return length;
   }

   public void reset() {
      length = -1;
   }

   private void addLength(double newLength) {
      // Zero or negative lengths are ignored, so a net made only of points, arcs or degenerate
      // parts keeps length at -1.
      if (newLength > 0) {      
         if (length >= 0) {
            length += newLength;
         } else {
            length = newLength;
         }
      }

   }

}
