/*
 * Declares a store of GeometryData per GeometryEntity: load with a toClear flag, test for
 * presence, store, release one entity or clear everything.
 */
package com.melsanor.geom3d;

import com.melsanor.io.GeometryData;

public interface ElementStore {

    public GeometryData loadGeometry(GeometryEntity element, boolean toClear);

    public boolean hasGeometry(GeometryEntity element);

    public void release(GeometryEntity element);

    public void storeGeometry(GeometryEntity element, GeometryData data);

    public void clear();

}
