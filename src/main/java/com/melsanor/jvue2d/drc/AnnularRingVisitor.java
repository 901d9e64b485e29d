package com.melsanor.jvue2d.drc;

import com.melsanor.core.DocumentInsertionInfo;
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

// measures something in the pad that will be used to determine the annular ring

class AnnularRingVisitor implements Pan2DGeometryVisitor {

   private static final double tolerance = 0.00001;

   private boolean measureMaxSpan = false;
   private boolean measureMinRing = false;
   private double padDiameter = -1;
   private PAN_CtlPoint drillCenter = null;       
   private double maxSpan = -1;
   private double minRing = -1;

   private DocumentInsertionInfo insertionInfo = null;
   private double maxDrillSize = -1;
   private double minRingLimit = -1;

   public AnnularRingVisitor() {
   }
   
   public void setInsertionInfo(DocumentInsertionInfo insertionInfo) {
      this.insertionInfo = insertionInfo;
   }

   public void setMaxDrillSize(double maxDrillSize) {
      this.maxDrillSize = maxDrillSize;
   }

   public void setMinRingLimit(double minRingLimit) {
      this.minRingLimit = minRingLimit;
   }

   /**
    * padDiameter is used as the drill size that ring widths are measured beyond; the name does not
    * match what is passed in.
    */
   public void configure(boolean measureMaxSpan, boolean measureMinRing, 
                         double padDiameter, PAN_CtlPoint drillCenter) {
      this.measureMaxSpan = measureMaxSpan;
      this.measureMinRing = measureMinRing;
      this.padDiameter = padDiameter;
      this.drillCenter = drillCenter;

      // -1 marks "not yet measured" for both results.
      maxSpan = -1;
      minRing = -1;
   }

   public void setMeasureMaxSpan(boolean measure) {
      measureMaxSpan = measure;
   }

   public boolean isMeasureMaxSpan() {
      return measureMaxSpan;
   }

   public void setMeasureMinRing(boolean measure) {
      measureMinRing = measure;
   }

   public boolean isMeasureMinRing() {
      return measureMinRing;
   }

   public double getMaxSpan() {
      return maxSpan;
   }

   public double getMinRing() {
      return minRing;
   }

   @Override
   public void visitPoint(Pan2DPoint point) {
   }

   @Override
   public void visitLine(Pan2DLine line) {

   }

   @Override
   public void visitPoly(Pan2DPoly poly) {
      int numPoints = poly.getNumPoints();

      for (int i = 0; i < numPoints; i++) {
         PAN_CtlPoint point = poly.getPoint(i);      
         measurePoint(point);
      }
   }

   @Override
   public void visitPolyPolygon(Pan2DPolyPolygon polyPolygon) {
      
   }

   @Override
   public void visitArc(Pan2DArc arc) {
      // for full circles, just use the radius
      if (arc.isClosed()) {
         double radius = arc.getRadius();
         
         // undo the insertion scale
         if (insertionInfo != null &&
             insertionInfo.scale.x != 0) {
            radius /= insertionInfo.scale.x;
         }
         
         measureRing(radius);
      }
      // for partial circles, use start and end points
      else {
         PAN_CtlPoint point = arc.getStartPoint();
         measurePoint(point);

         point = arc.getEndPoint();
         measurePoint(point);
      }
   }

   @Override
   public void visitRectangle(Pan2DRectangle rectangle) {
      visitPoly(rectangle);
   }

   @Override
   public void visitTextBBox(Pan2DTextBBox box) {
   }

   @Override
   public void visitPath(Pan2DPath path) {

   }

   /**
    * measure the maxSpan and minRing, given this point of the geometry
    */
   private void measurePoint(PAN_CtlPoint point) {
      // Once both results are set, later points are ignored.
      if (maxSpan >= 0 && minRing >= 0) {
         return;
      }

      // transform point back by the insertion offset and scale
      point.x -= insertionInfo.offset.x;
      if (insertionInfo.scale.x != 0) {
         point.x /= insertionInfo.scale.x;
      }
      point.y -= insertionInfo.offset.y;
      if (insertionInfo.scale.y != 0) {
         point.y /= insertionInfo.scale.y;
      }

      // calculate distance between pad geometry point and drill center
      double radius = Math.sqrt((point.y - drillCenter.y) * (point.y - drillCenter.y) +
                                (point.x - drillCenter.x) * (point.x - drillCenter.x));
      measureRing(radius);
   }

   /**
    * measure the maxSpan and minRing, given this radius from the
    * drill center to the pad geometry
    */
   private void measureRing(double radius) {
      // adjust the max span to pad diameter
      if (isMeasureMaxSpan() && maxSpan < 0) {
         maxSpan = 2 * radius;

         // spans that reach the limit are not kept
         if (maxSpan - maxDrillSize > - tolerance) {
            maxSpan = -1;
         }
      }

      // adjust the min ring to width above annular ring
      if (isMeasureMinRing()) {
         double ring = -1;
         // The drill radius is subtracted, so radius 0.5 with drill 0.6 gives a ring of 0.2.
         if (padDiameter > 0) {
            radius -= padDiameter / 2;
         }

         // ignore rings that are not positive
         if (radius >= tolerance && 
             radius - minRingLimit <= - tolerance) {
            minRing = radius;
         }
      }
   }
}
