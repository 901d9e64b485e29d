package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.DrillSizeViolation;
import com.melsanor.jvue2d.drc.violations.EntityViolation;
import com.melsanor.jvue2d.drc.violations.PadViolation;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Checks padstack, pin and via drill sizes, pad diameter and annular ring against the limits of
 * the current request, reporting each violation through the runner until it stops accepting more.
 */
public class DrillRuleCheck {

   /**
    * Comparisons allow this much slack, so a value within 0.00001 of a limit is not reported as
    * too small or too large.
    */
   private static final double tolerance = 0.00001;
   private DrcRunner context;

   // everything less than zero is invalid
   private double minAnnularRing = -1;
   private double minPadDia = -1;
   private double minDrillHoleSize = -1;
   private double maxDrillHoleSize = -1;

   private AnnularRingVisitor visitor = null;

   public DrillRuleCheck(DrcRunner context) {
      this.context = context;
   }

   private DrcRunner getContext() {
      return context;
   }

   /**
    * Limits are re-read on every check, so a negative value from the request turns that rule off
    * for this run.
    */
   private void loadRequest() {
      DRCRequest request = getContext().getRequest();
      minAnnularRing = request.getMinAnnularRing();
      minPadDia = request.getMinPadDia();
      minDrillHoleSize = request.getMinDrillHoleSize();
      maxDrillHoleSize = request.getMaxDrillHoleSize();
   }

   private boolean hasMinPadDia() {
      return minPadDia >= 0;
   }

   private boolean hasMinAnnularRing() {
      return minAnnularRing >= 0;
   }

   private boolean hasDrillLimits() {
      return minDrillHoleSize >= 0 || maxDrillHoleSize >= 0;
   }

   /**
    * check the rules for all drill holes
    */
   public void checkDrillHoles() {
      DrcRunner runner = getContext();
      if (! runner.canReportMore()) {
         return;
      }

      // Loading must come before the has* tests below, since they read the fields it sets.
      loadRequest();

      // With no limit set there is nothing to check, so the source is never queried.
      if (! hasMinPadDia() && ! hasMinAnnularRing() && ! hasDrillLimits()) {
         return;
      }
         
      DrcDataSource dataSource = getContext().getSource();
      Enumeration padstacks = dataSource.entitiesByType("Padstack");

      // if no padstacks, get pins and vias
      if (padstacks == null || !padstacks.hasMoreElements()) {
         // Without padstacks, each pin and via is its own drill and pad, and its drill size is
         // always checked here.
         checkPinsAndVias(dataSource.entitiesByType("Pin"));
         checkPinsAndVias(dataSource.entitiesByType("Via"));
         return;
      }

      // check annular ring and drill size
      while (padstacks.hasMoreElements() && runner.canReportMore()) {
         Vue2DEntity padstack = (Vue2DEntity)padstacks.nextElement();

         // check drill size
         Object diameterValue = padstack.getAttribute("Drill Hole Diameter");
         // An entity with no Double drill diameter is skipped outright, so none of its rules are
         // checked.
         if (diameterValue == null || ! (diameterValue instanceof Double)) {
            continue;
         }
         double drillSize = ((Double)diameterValue).doubleValue();

         // find a pin or via connected to this padstack
         Vue2DEntity connectedEntity = findConnectedPinOrVia(padstack);  
         // A padstack with no pin or via has no location to measure from and is skipped.
         if (connectedEntity == null) {
            continue;
         }

         // check annular ring
         PAN_CtlPoint location = getLocation(connectedEntity);
         if (location != null) {
            checkAnnularRing(padstack, connectedEntity, drillSize, location);
         }
      }
   }

   /**
    * Returns the first connected pin, or if there is none the first connected via, or null when
    * neither exists.
    */
   private Vue2DEntity findConnectedPinOrVia(Vue2DEntity padstack) {
      // check pin
      Vue2DEntity connectedEntity = null;
      Vector typeVector = new Vector();
      typeVector.addElement(new String("Pin"));
      DrcDataSource database = getContext().getSource();
      Vector pins = database.filterEntities(padstack, typeVector);     
      if (pins != null && pins.size() > 0) {
         connectedEntity = (Vue2DEntity)pins.elementAt(0);
      } else {
         // check via
         typeVector.removeAllElements();
         typeVector.addElement(new String("Via"));
         Vector vias = database.filterEntities(padstack, typeVector);    
         if (vias != null && vias.size() > 0) {
            // if more than one, just use the first one
            connectedEntity = (Vue2DEntity)vias.elementAt(0);
         }
      }
      return connectedEntity;
   }

   /**
    * Each entity acts as both drill and pad; a null enumeration is treated as empty.
    */
   private void checkPinsAndVias(Enumeration padstacks) {
      if (padstacks == null) {
         return;         
      }

      DrcRunner runner = getContext();
      while (padstacks.hasMoreElements() && runner.canReportMore()) {
         Vue2DEntity padstack = (Vue2DEntity)padstacks.nextElement();

         // check drill size
         Object diameterValue = padstack.getAttribute("Drill Hole Diameter");
         if (diameterValue == null || ! (diameterValue instanceof Double)) {
            continue;
         }
         double drillSize = ((Double)diameterValue).doubleValue();
         checkDrillSize(padstack, drillSize);

         // check annular ring
         PAN_CtlPoint location = getLocation(padstack);
         if (location != null) {
            // Drill size is checked only once, above; checkAnnularRing skips it when drill and pad
            // are the same entity.
            checkAnnularRing(padstack, padstack, drillSize, location);
         }
      }
   }

   private PAN_CtlPoint getLocation(Vue2DEntity entity) {
      Object location = entity.getAttribute("Location");
      if (location == null || ! (location instanceof PAN_CtlPoint)) {
         return null;
      }
      return (PAN_CtlPoint)location;
   }

   /**
    * Built once and cached; each check run makes a new DrillRuleCheck, so the insertion info and
    * limits are those of the current request. Later pads only reconfigure the per-pad state.
    */
   private AnnularRingVisitor getVisitor() {
      if (visitor == null) {
         visitor = new AnnularRingVisitor();

         DRCRequest request = getContext().getRequest();
         visitor.setInsertionInfo(request.getInsertionInfo());
         // The pad diameter limit is passed in as the visitor's span cutoff; spans at or above it
         // are discarded there.
         visitor.setMaxDrillSize(minPadDia);
         visitor.setMinRingLimit(minAnnularRing);
      }
      return visitor;
   }

   /**
    * Null or empty extents, or an X range spanning MAX_VALUE down to -MAX_VALUE, count as
    * unbounded.
    */
   private boolean isUnbounded(PAN_CtlRange bounds) {
      return bounds == null || bounds.isEmpty() || 
         bounds.getMaxX() == Double.MAX_VALUE && 
         bounds.getMinX() == -Double.MAX_VALUE;
   }

   /**
    * check the annular ring measurement requirements for pad connected to the drill.
    */
   private void checkAnnularRing(Vue2DEntity drill, Vue2DEntity pad, 
                                 double drillSize, PAN_CtlPoint location) {
      // don't check annular ring for unbounded pads
      if (isUnbounded(pad.getExtents())) {
         // For unbounded pads the drill size check below is skipped as well.
         return;
      }

      // check drill size
      if (hasDrillLimits() && drill != pad) {
         checkDrillSize(drill, drillSize);
      }

      if (! hasMinPadDia() && ! hasMinAnnularRing()) {
         return;
      }

      // get all overlapping geometry for this pad
      DrcRunner runner = getContext();
      DrcDataSource database = runner.getSource();
      // A null enumeration means no overlapping geometry, so no pad or ring check is made.
      Enumeration overlapping = database.getOverlapping(pad, runner.getState());
      if (overlapping == null) {
         return;
      }

      boolean checkPadDia = hasMinPadDia();
      boolean checkAnnularRing = hasMinAnnularRing();
      // A rule that is not checked counts as already reported, so only the enabled rules are
      // needed to end the loop early.
      boolean reportedPadDia = ! checkPadDia;
      boolean reportedAnnularRing = ! checkAnnularRing;
      AnnularRingVisitor visitor = getVisitor();
      // This resets the measured span and ring to -1 for this pad.
      visitor.configure(checkPadDia, checkAnnularRing, drillSize, location);
      while (overlapping.hasMoreElements() && runner.canReportMore()) {
         Pan2DGeometry geometry = (Pan2DGeometry)overlapping.nextElement();

         // measure 
         geometry.accept(visitor);
         if (visitor.isMeasureMaxSpan()) {
            double maxSpan = visitor.getMaxSpan();
            // A span of 0 or less means nothing was kept; a strictly smaller span, for example 0.9
            // against a limit of 1.0, is reported.
            if (maxSpan > 0 && maxSpan - minPadDia < - tolerance) {
               reportedPadDia = true;
               // Turning measuring off makes the pad diameter report at most once per pad.
               visitor.setMeasureMaxSpan(false);      
               reportViolation(drill, maxSpan, 21);
            }         
         }
         if (visitor.isMeasureMinRing()) {
            double minRing = visitor.getMinRing();
            // Rings below the tolerance are treated as no measurement rather than as a violation.
            if (minRing >= tolerance && 
                minRing - minAnnularRing <= - tolerance) {
               reportedAnnularRing = true;
               visitor.setMeasureMinRing(false);               
               reportViolation(drill, minRing, 15);
            }
            // The early exit is tested only while ring measuring is still on.
            if (reportedPadDia && reportedAnnularRing) {
               // each pad only gets one warning
               break;
            }
         }
      }
   }

   /**
    * check the drill size requirements for the pin or via
    */
   private void checkDrillSize(Vue2DEntity drill, double drillSize) {
      // warn if too small or too big
      boolean isPadstack = drill.getType().equals("Padstack"); 
      // Undersize is reported when drillSize is at least tolerance below the minimum; for example
      // 0.29999 against 0.3 is not reported.
      if (minDrillHoleSize >= 0 && drillSize - minDrillHoleSize <= - tolerance) {
         // Padstacks use code 3 for undersize and 2 for oversize; pins and vias use 1 and 0.
         int drillViolation = isPadstack 
            ? 3 
            : 1;
         DrillSizeViolation violation = new DrillSizeViolation(drill, drillViolation, drillSize);
         getContext().reportViolation(violation);
      }
      if (maxDrillHoleSize >= 0 && drillSize - maxDrillHoleSize >= tolerance) {
         int drillViolation = isPadstack 
            ? 2 
            : 0;
         getContext().reportViolation(new DrillSizeViolation(drill, drillViolation, drillSize));
      }
   }

   /**
    * report a drill-related violation.
    * change a selection from entity violation type to pad type, if the drill is a padstack
    */
   private void reportViolation(Vue2DEntity drill, double value, int type) {
      if (drill.getType().equals("Padstack")) {
         switch (type) {
         case 15:
            type = 14;
            break;
         case 21:
            type = 22;
            break;
         }
         PadViolation violation = new PadViolation(drill, type, value);
         getContext().reportViolation(violation);
      } else {
         EntityViolation violation = new EntityViolation(drill, type, value);
         getContext().reportViolation(violation);
      }
   }
}
