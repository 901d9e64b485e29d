/*
 * Updates the tessellation level of geometry entities, and reports whether the level changed or
 * dropped. It can use an ElementStore cache kept in the model properties under MESH_CACHE. A
 * request above the entity's maximum goes down the distance path, which may ask the owner to apply
 * a geometry transform; other requests go down the flag path. Work on a geometry holds that
 * geometry's monitor, and cache access also holds the cache's monitor. The cache is looked up or
 * created once, on first use.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryFactory;
import com.melsanor.io.GeometryData;
import com.melsanor.util.Messages;
import com.melsanor.util.TempFileUtil;

class MeshLevelUpdater {
	
	private VueModelBase entityOwner;
	private ElementStore meshCache;
	
	/**
	 * Set once the cache lookup has been tried, so a failed creation is not retried and
	 * getMeshCache keeps returning null.
	 */
	private boolean meshCacheLoaded = false;
	/**
	 * True when the cache came from the constructor; release then leaves it intact and registered
	 * in the model properties.
	 */
	private boolean sharedCache = false;
	
	public MeshLevelUpdater(VueModelBase owner) {
		this.entityOwner = owner;
	}
	
	public MeshLevelUpdater(VueModelBase owner, ElementStore cache) {
		this.entityOwner = owner;
		this.sharedCache = true;
		this.meshCache = cache;
		this.meshCacheLoaded = true;
	}
	
	/**
	 * Dispatches on the entity's maximum: the point count for a surface, the level for any other
	 * entity. Example: a surface with 4 points asked for level 6 takes the distance path, and
	 * forceReTransform is not passed on.
	 */
	public boolean refreshLevelWithDistance(GeometryEntity geom, 
			int desiredLevel, double distance, boolean forceReTransform) {
		
		if(desiredLevel > getMaxLevel(geom)) {
			return refreshLevelWithDistance(geom, desiredLevel, distance);
		}
		
		return refreshLevelWithFlag(geom, desiredLevel, forceReTransform);
	}


	/**
	 * The level is recomputed from the cache's geometry only when the owner's 3D policy setting is
	 * on and the entity is a surface. Returns true if that changes the current level. The owner
	 * applies a transform at the desired level whenever the reached level falls short, and also
	 * when the policy is off or the entity is not a surface.
	 */
	public boolean refreshLevelWithDistance(GeometryEntity geom, 
			int desiredLevel, double distance) {

		boolean levelChanged = false;
		boolean curveRefresh = true; 
		
		if(entityOwner.getStrategies().getSettings2().get3DPolicyManager() == true) {

			GeomCounts counts = getMeshState(geom);
			if (counts != null) {
				synchronized (geom) {
					int oldLevel = counts.getCountA();
					
					int actualLevel;
					ElementStore cache = getMeshCache();
					if (cache != null) {
						synchronized (cache) {
							GeometryData gd = cache.loadGeometry(geom, false);
							actualLevel = counts.getCountFromStream(desiredLevel, gd, false);
						}
					} else {
						actualLevel = counts.getCountFromStream(desiredLevel, null, false);
					}

					levelChanged = (oldLevel != actualLevel);
					// Example: desired 5 but the stream only reaches 3, so the owner is asked to
					// transform at level 5.
					curveRefresh = (desiredLevel > actualLevel); 

				}
			}
		}

		if(curveRefresh) {
			entityOwner.applyGeometryTransform(geom, desiredLevel, distance);
		}
		return levelChanged;
	}

	/**
	 * Non-surfaces return false. With forceReTransform and a cache, the geometry is loaded for
	 * update, recomputed and stored back; otherwise it is recomputed without cached data. Returns
	 * true when the level went down, e.g. from 4 to 2, or when the desired level is below the
	 * surface's minimum polygon count.
	 */
	public boolean refreshLevelWithFlag(GeometryEntity geom, 
			int desiredLevel, boolean forceReTransform) {
		GeomCounts counts = getMeshState(geom);
		if (counts == null) {
			return false;
		}

		synchronized (geom) {
			int oldLevel = counts.getCountA();
			int actualLevel = 0;

			ElementStore cache = getMeshCache();
			if (forceReTransform && cache != null)
				synchronized (cache) {

					GeometryData gb = cache.loadGeometry(geom, true);
					actualLevel = counts.getCountFromStream(desiredLevel, gb,
							forceReTransform);
					cache.storeGeometry(geom, gb);
				}
			else
				actualLevel = counts.getCountFromStream(desiredLevel, null,
						forceReTransform);

			boolean resetToLowerLevel = (actualLevel < oldLevel || desiredLevel < counts.getMinPolygonCount());
			return resetToLowerLevel;
		}
	}
	
	/**
	 * Clears the cache and removes it from the model properties only when it did not come from the
	 * constructor. Either way the reference is dropped, and since meshCacheLoaded stays true,
	 * getMeshCache then returns null.
	 */
	public void release() {
		if (meshCache != null) {
			if (!sharedCache) {
				meshCache.clear();
				entityOwner.getModelProperties().remove("MESH_CACHE");
			}
			meshCache = null;
		}
	}
	
	private GeomCounts getMeshState(GeometryEntity anEntity) {
		if (anEntity instanceof GeomSurface)
			return ((GeomSurface) anEntity).getCounts();
		return null;
	}
	
	/**
	 * A null entity has maximum 0.
	 */
	private int getMaxLevel(GeometryEntity anEntity) {
		if (anEntity == null) {
			return 0;
		}
		if (anEntity instanceof GeomSurface) {
			GeomSurface sur = (GeomSurface) anEntity;
			return sur.getPointCount();
		} else {
			return anEntity.getLevel();
		}
	}
	
	public ElementStore getMeshCache() {
		if (!meshCacheLoaded) {
			initMeshCache();
			meshCacheLoaded = true;
		}
		return meshCache;
	}
	
	/**
	 * Reuses a cache already stored in the model properties. Otherwise it builds one from a
	 * non-empty temp directory and stores it there, so later lookups on the same model find it. A
	 * failure is logged and leaves the cache null.
	 */
	private void initMeshCache() {
		this.meshCache = (ElementStore) entityOwner.getModelProperties().get("MESH_CACHE");
		if (meshCache == null) {
			try {
				String tmpDir = TempFileUtil.getTempDir();
				if (tmpDir != null && !tmpDir.equals("")) {
					meshCache = GeometryFactory.getByName(tmpDir);
				}
			} catch (Exception e) {
				Messages.error("Failed to initialize mesh cache!", e);
			}

			if (meshCache != null) {
				entityOwner.getModelProperties().put("MESH_CACHE", meshCache);
			}
		}
	}
}
