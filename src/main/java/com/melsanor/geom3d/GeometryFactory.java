/*
 * Static access point that forwards each call to one of two factories, both created once when the
 * class loads. Mesh, surface, composite, solid and cache requests go to a shared MeshFactory, and
 * PMI entity and markup requests go to a shared EntityFactory. The forwarded method names differ:
 * for example, createComposite calls createPointSet and getByName calls createCache.
 */
package com.melsanor.geom3d;

import com.melsanor.geom3d.mesh.MeshFactory;
import com.melsanor.geom3d.pmi.EntityFactory;
import com.melsanor.io.StorageCache;
import com.melsanor.util.IntHashtable;

// Utility methods to access other geom3d objects
public class GeometryFactory {

    private static MeshFactory meshFactory = new MeshFactory();
    private static EntityFactory pmiFactory = new EntityFactory();

    public static MeshGeometry createMesh(int type, StorageCache store) {
        return meshFactory.createMesh(type, store);
    }

    public static GeomSurface createGeometry(int type) {
        return meshFactory.createTriMesh(type);
    }

    public static CompositeGeometry createComposite(int type) {
        return meshFactory.createPointSet(type);
    }

    public static GeomSolid createShape(int type) {
        return meshFactory.createTopology(type);
    }

    public static GeomShape createPmi(int typeCode, IntHashtable links) {
        return pmiFactory.createEntity(typeCode, links);
    }

    public static PmiMarkupGeometry createPmiMarkup(int typeCode, IntHashtable links) {
        return pmiFactory.createCurve(typeCode, links);
    }

    public static ElementStore getByName(String id) {
        return meshFactory.createCache(id);
    }

}
