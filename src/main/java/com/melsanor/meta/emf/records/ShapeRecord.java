package com.melsanor.meta.emf.records;

/**
 * Common supertype for shape records; it adds no state or behaviour.
 */
public abstract class ShapeRecord extends EmfRecord {
    /*
     * Sole function is to provide a family name.
     */

    public ShapeRecord() {
    }
}
