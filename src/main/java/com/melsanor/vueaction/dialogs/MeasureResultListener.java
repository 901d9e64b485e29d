package com.melsanor.vueaction.dialogs;

/**
 * The measure tool that takes the settings of the measure option panels: what is measured, what
 * is snapped to, and whether the measurement in progress is dropped.
 */
public interface MeasureResultListener
{
   /** Sets what is measured: 0 distance, 1 cumulative distance, 2 area, 3 angle, 4 arc. */
   void setMeasureType(int measureType);

   /** Sets the snap points (bit flags) to snap to. */
   void setSnapToElements(int snapToElements);

   /** Sets the entity types to snap to. */
   void setSnapLayers(String[] layers);

   /** Sets whether points may be placed where nothing is snapped to. */
   void setFreePoint(boolean freePoint);

   /** Sets whether whole geometries are picked instead of points. */
   void setGeometryMeasure(boolean geometryMeasure);

   /** Sets the geometry types that can be picked. */
   void setDimensionSettings(int dimensionSettings);

   /** Drops the measurement in progress. */
   void reset();
}
