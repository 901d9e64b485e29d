/*
 * Runs trace and ratsnest rules for a DrcRunner: the request limits are loaded, each net is
 * optionally flagged for having one pin, and the overlapping geometry of every entity connected to
 * it is checked for trace width per part, summed route length per net and acute angles. Afterwards
 * every bounded ratsnest is reported when unrouted traces are requested. A limit below zero means
 * "not set", so each check runs only when its limit is non-negative. The runner's canReportMore()
 * is polled in every loop, so checking stops once no more violations can be reported.
 */
package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.EntityViolation;

import java.util.Enumeration;
import java.util.Vector;

/**
 * DRC traces and ratsnests
 */
public class RouteRuleCheck {

   private DrcRunner context;

   private static final double tolerance = 0.00001; 

   // everything less than zero is invalid
   private double acuteAngle = -1;
   private double minRouteWidth = -1;
   private double maxRouteWidth = -1;
   private double minRouteLength = -1;
   private double maxRouteLength = -1;
   private boolean unRoutedTracesSet = false;
   private boolean singleConnectionSet = false;

   private RouteLengthVisitor lengthVisitor = null;
   private AngleChecker angleVisitor = null;

   public RouteRuleCheck(DrcRunner context) {
      this.context = context;
   }

   private DrcRunner getContext() {
      return context;
   }

   private DrcDataSource getDatabase() {
      return getContext().getSource();
   }

   private void loadRequest() {
      DRCRequest request = getContext().getRequest();
      acuteAngle = request.getAcuteAngle();
      minRouteWidth = request.getMinRouteWidth();
      maxRouteWidth = request.getMaxRouteWidth();
      minRouteLength = request.getMinRouteLength();
      maxRouteLength = request.getMaxRouteLength();
      unRoutedTracesSet = request.isUnRoutedTracesSet();
      singleConnectionSet = request.isSingleConnectionSet();
   }

   private boolean hasRouteLimits() {
      return acuteAngle >= 0 || minRouteWidth >= 0 || maxRouteWidth >= 0 || 
         minRouteLength >= 0 || maxRouteLength >= 0;
   }

   private boolean isSingleConnectionSet() {
      return singleConnectionSet; 
   }

   private boolean hasWidthLimits() {
      return minRouteWidth >= 0 || maxRouteWidth >= 0;
   }

   private boolean hasLengthLimits() {
      return minRouteLength >= 0 || maxRouteLength >= 0;
   }

   private boolean hasAcuteLimit() {
      return acuteAngle >= 0;
   }

   /**
    * check the route and ratsnest requirements
    */
   public void checkRoutes() {
      checkNetRoutes();
      // checkRatsnest reads unRoutedTracesSet, which only loadRequest inside checkNetRoutes sets,
      // so this order matters; if checkNetRoutes returns before loading, the flag keeps its false
      // default and no ratsnests are reported.
      checkRatsnest();
   }

   private void checkNetRoutes() {
      DrcRunner runner = getContext();
      if (! runner.canReportMore()) {
         return;
      }

      loadRequest();

      boolean hasRouteLimits = hasRouteLimits();
      boolean hasSingleConnection = isSingleConnectionSet();
      // Returning here skips only the net checks; checkRatsnest still runs afterwards.
      if (! hasRouteLimits && ! hasSingleConnection) {
         return;
      }

      markNets();

      // check every net
      Enumeration nets = getDatabase().entitiesByType("Net");
      if (nets == null) {
         return;
      }

      while (nets.hasMoreElements() && runner.canReportMore()) {
         Vue2DEntity net = (Vue2DEntity)nets.nextElement();

         // check net geometry
         checkNetTraces(net);
      } 
   }

   /**
    * reset the net selection when single connections are checked
    */
   private void markNets() {
      DrcDataSource database = getDatabase();
      if (isSingleConnectionSet()) {
         // Done once, before any net is visited, and only when single-connection checking is on.
         database.resetSelection("Net");   
      }

   }

   private RouteLengthVisitor getLengthVisitor() {
      if (lengthVisitor == null) {
         lengthVisitor = new RouteLengthVisitor();
      }
      return lengthVisitor;
   }

   /**
    * The angle threshold is set only when the checker is first built, from the acuteAngle loaded
    * at that moment.
    */
   private AngleChecker getAngleVisitor() {
      if (angleVisitor == null) {
         angleVisitor = new AngleChecker();
         angleVisitor.setViolationSink(getContext());
         angleVisitor.setAngleThreshold(acuteAngle);
      }
      return angleVisitor;
   }

   /**
    * check the requirements for the direct connection traces for this net.
    */
   private void checkNetTraces(Vue2DEntity net) {
      if (isSingleConnectionSet()) {
         // report this net if it has a single connection
         checkSingleConnection(net);
      }

      boolean hasWidthLimits = hasWidthLimits();
      boolean hasLengthLimits = hasLengthLimits();
      boolean hasAcuteLimit = hasAcuteLimit();
      // The single-connection check above still runs for this net even when no width, length or
      // angle limit is set.
      if (! hasWidthLimits && ! hasLengthLimits && ! hasAcuteLimit) {
         return;
      }

      DrcRunner runner = getContext();
      DrcDataSource database = getDatabase();

      // get the geometry for the net
      Vector netGeometry = database.connectedEntities(net);

      // check each trace in route for acute angle, trace width, and route length
      RouteLengthVisitor lengthVisitor = null;
      double routeLength = 0;
      if (hasLengthLimits) {
         lengthVisitor = getLengthVisitor();
         // Reset per net, so the length summed below covers only this net's geometry.
         lengthVisitor.reset();
      }

      AngleChecker angleVisitor = null;
      if (hasAcuteLimit) {
         angleVisitor = getAngleVisitor();
         angleVisitor.reset();
      }

      for (int i = 0; i < netGeometry.size() && runner.canReportMore(); i++) {
         Vue2DEntity geometry = (Vue2DEntity)netGeometry.elementAt(i);
         // Each connected entity is expanded into its drawn parts; an entity with no overlapping
         // geometry is skipped.
         Enumeration drawing = database.getOverlapping(geometry, runner.getState());
         if (drawing == null) {
            continue;
         }

         if (hasAcuteLimit) {
            AngleChecker angleChecker = angleVisitor;
            // Set before the entity's parts are visited, so the checker knows which entity the
            // following parts belong to.
            angleChecker.setEntity(geometry);
         }

         // check trace width for each part of net
         while (drawing.hasMoreElements() && runner.canReportMore()) {
            Pan2DGeometry part = (Pan2DGeometry)drawing.nextElement();

            if (hasWidthLimits) {
               double width = part.getThickness();
               // A negative thickness means the part has no width to check.
               if (width >= 0) {
                  checkTraceWidth(geometry, width);
               }
            }

            if (hasLengthLimits) {
               part.accept(lengthVisitor);
            }

            if (hasAcuteLimit) {
               part.accept(angleVisitor);
            }
         }
      }

      // check the route length for the entire net
      if (hasLengthLimits) {
         routeLength = lengthVisitor.getLength();
         // A net with nothing measured counts as length 0, so it is still tested against the
         // minimum: with minRouteLength 5, 5 - 0 exceeds the tolerance and violation 16 is
         // reported.
         if (routeLength == -1) {
            routeLength = 0;
         }
         if (routeLength >= 0) {
            checkTraceLength(net, routeLength);
         }
      }

      // check the minimum angle for the entire net
      if (hasAcuteLimit) {
         AngleChecker angleChecker = angleVisitor;
         // Called once per net, after every part of every connected entity has been visited.
         angleChecker.updateMinAngle();         
      }
   }

   private void checkTraceLength(Vue2DEntity net, double routeLength) {
      // The tolerance keeps near-equal values from being reported: with a minimum of 10, a length
      // of 9.999995 falls short by only 0.000005 and passes, while 9.9 falls short by 0.1 and is
      // reported.
      if (minRouteLength >= 0 &&
          minRouteLength - routeLength > tolerance) {
         getContext().reportViolation(new EntityViolation(net, 16, routeLength));
      }
      if (maxRouteLength >= 0 && 
          routeLength - maxRouteLength > tolerance) {

         getContext().reportViolation(new EntityViolation(net, 17, routeLength));
      }

   }

   private void checkTraceWidth(Vue2DEntity geometry, double width) {
      // check for too much or too little copper
      if (minRouteWidth >= 0 &&  // min trace width equals zero is allowed
          width - minRouteWidth < - tolerance) {
         // Width 0 passes a minimum of 0, since 0 - 0 is not below -tolerance.
         getContext().reportViolation(new EntityViolation(geometry, 18, width));
      }
      if (maxRouteWidth >= 0 && 
          width - maxRouteWidth > tolerance) {
         getContext().reportViolation(new EntityViolation(geometry, 19, width));
      }
   } 

   private void checkSingleConnection(Vue2DEntity net) {
      // report a net that connects only one pin
      // skip unbounded nets
      if (isUnbounded(net.getExtents())) {
         return;
      }

      String pinEntityType = "Pin";
      DrcDataSource database = getDatabase();
      // get the pins of this net
      Vector typeVector = new Vector();
      typeVector.addElement(pinEntityType);
      Vector geometry = database.filterEntities(net, typeVector);
      // Only a net whose filtered Pin list holds exactly one entry is reported, so the value
      // passed is always 1.
      if (geometry != null && geometry.size() == 1) {
         int size = geometry.size();
         getContext().reportViolation(new EntityViolation(net, 23, size));
      }
   }

   private boolean isUnbounded(PAN_CtlRange bounds) {
      // Null or empty extents, or an X range running from MAX_VALUE down to -MAX_VALUE, count as
      // unbounded.
      return bounds == null || bounds.isEmpty() || 
         bounds.getMaxX() == Double.MAX_VALUE && 
         bounds.getMinX() == -Double.MAX_VALUE;
   }

   private void checkRatsnest() {
      if (! unRoutedTracesSet) {
         return;
      }

      // This scan is independent of the net limits; only unRoutedTracesSet gates it.
      Enumeration ratsnests = getDatabase().entitiesByType("Ratsnest");
      if (ratsnests == null) {
         return;
      }

      DrcRunner runner = getContext();
      while (ratsnests.hasMoreElements() && runner.canReportMore()) {
         Vue2DEntity entity = (Vue2DEntity)ratsnests.nextElement();

         // don't report unbounded ratsnests
         if (isUnbounded(entity.getExtents())) {
            continue;
         }   
         
         // A ratsnest carries no measurement, so -1 is passed as the value.
         getContext().reportViolation
            (new EntityViolation(entity, 24, -1));
      }
   }

   
}
