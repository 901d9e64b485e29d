package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;

import java.util.Vector;

/**
 * Finds the closest pair between two named entity sets and writes it into the request object.
 */
public class MinDistanceCheck {

   private DrcDataSource database = null;

   public MinDistanceCheck(DrcDataSource database) {
      this.database = database;
   }

   /**
    * measure the minimum distance between any object in one set and any object in the second
    * @param request contains info on what sets to measure
    */
   public Vec2DMinimumDistance measureMinimumDistance(Vec2DMinimumDistance request) {
      // build first dest set: combination of all entities in firstSet
      Vector dest1 = new Vector();
      int numInFirstSet = request.getFirstSetSize();
      for (int i = 0; i < numInFirstSet; i++) {
         String entityType = request.getEntityTypeFromFirstSet(i);
         String entityName = request.getEntityNameFromFirstSet(i);
         Vue2DEntity entity = database.findEntity(entityType, entityName);
         // A Net name adds all of that net's entities; the looked-up entity is passed on even when
         // null.
         if (entityType.equals("Net")) {
            // get all the entities of this net
            Vector netEntities = database.getNetEntities(entity);
            if (netEntities != null && netEntities.size() > 0) {
               for (int j = 0; j < netEntities.size(); j++) {
                  dest1.addElement(netEntities.elementAt(j));
               }
            }
         } else if (entity != null) {
            dest1.addElement(entity);
         }
      }

      // build second dest set: combination of all entities in secondSet
      Vector dest2 = new Vector();
      int numInSecondSet = request.getSecondSetSize();
      for (int i = 0; i < numInSecondSet; i++) {
         String entityType = request.getEntityTypeFromSecondSet(i);
         String entityName = request.getEntityNameFromSecondSet(i);
         Vue2DEntity entity = database.findEntity(entityType, entityName);
         if (entityType.equals("Net")) {
            // get all the entities of this net
            Vector netEntities = database.getNetEntities(entity);
            if (netEntities != null && netEntities.size() > 0) {
               for (int j = 0; j < netEntities.size(); j++) {
                  dest2.addElement(netEntities.elementAt(j));
               }
            }
         } else if (entity != null) {
            dest2.addElement(entity);
         }
      }

      // check for one object in set1 nearest object in set2
      MinDistanceRecorder recorder = new MinDistanceRecorder(request);
      DrcPairFinder pairFinder = new DrcPairFinder(database, database.createState());
      pairFinder.check(dest1, dest2, recorder);
      // The request is filled in by the recorder only if a pair is reported; otherwise it comes
      // back unchanged.
      return request;
   }

   class MinDistanceRecorder implements DrcListener {

      /**
       * Starts at MAX_VALUE so the first pair found always becomes the best.
       */
      private double minDistance = Double.MAX_VALUE;
      private Vec2DMinimumDistance result = null;

      public MinDistanceRecorder(Vec2DMinimumDistance request) {
         result = request;
      }

      @Override
      public double getThreshold() {
         return minDistance;
      }

      @Override
      public double getLimit() {
         // Once the best distance reaches 1.0e-7 or below, shouldContinue returns false and the
         // search stops.
         return 1.0e-7;    
      }

      @Override
      public void updateLimit(double newLimit) {
         minDistance = newLimit;
      }

      @Override
      public void reportPair(Vue2DEntity source1, Vue2DEntity source2, Vec2DMinimumDistance results) {
         // set result to whatever is closer                        
         result.setMinimumDistance(results.getMinimumDistance());
         result.setFirstEntityType(source1.getType());
         result.setFirstEntityName(source1.getName());
         result.setSecondEntityType(source2.getType());
         result.setSecondEntityName(source2.getName());
         result.setFirstPoint(results.getFirstPoint());
         result.setSecondPoint(results.getSecondPoint());

         // update min distance found so far
         minDistance = result.getMinimumDistance();
      }

      @Override
      public boolean shouldContinue() {
         return getThreshold() > getLimit();
      }

      @Override
      public boolean isFiltered() {
         return result.isLayerTestRequired();
      }

      @Override
      public boolean isEnabled() {
         return true;
      }

      @Override
      public boolean isCheckingAll() {
         return true;
      }
   }
}
