/*
 * Hands out this package's mesh implementations behind the geom3d types, each call building a new
 * object: the surface is a TriangleMesh with a fixed second argument of 1, the point set a
 * CompositeMesh, the solid a WireMesh and the store a MeshCache2.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.CompositeGeometry;
import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.io.StorageCache;

public class MeshFactory {
   public com.melsanor.geom3d.MeshGeometry createMesh(int capacity, StorageCache storage) {
      return new MeshGeometry(capacity, storage);
   }

   public GeomSurface createTriMesh(int capacity) {
      return new TriangleMesh(capacity, 1);
   }

   public CompositeGeometry createPointSet(int capacity) {
      return new CompositeMesh(capacity);
   }

   public GeomSolid createTopology(int capacity) {
      return new WireMesh(capacity);
   }

   public ElementStore createCache(String cacheDir) {
      return new MeshCache2(cacheDir);
   }
}
