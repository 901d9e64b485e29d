/*
 * Creates entity and curve objects by passing an integer and an IntHashtable unchanged to the
 * PmiEntity and PmiElement constructors.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.PmiMarkupGeometry;
import com.melsanor.util.IntHashtable;

public class EntityFactory
{

    public EntityFactory()
    {
    }

    public GeomShape createEntity(int i, IntHashtable inthashtable)
    {
        return new PmiEntity(i, inthashtable);
    }

    public PmiMarkupGeometry createCurve(int i, IntHashtable inthashtable)
    {
        return new PmiElement(i, inthashtable);
    }
}
