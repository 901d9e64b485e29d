/*
 * Maps geometry entities to GeometryData buffers that all write into one CacheFile, created on
 * first need under the cache directory. loadGeometry with create set builds that file and a buffer
 * sized by the largest capacity storeGeometry has recorded. storeGeometry itself only records that
 * size or drops entries whose data is empty. clearAndRelease empties the map, closes and deletes
 * the file, then removes leftover files with the same prefix. The map is also the lock guarding
 * lookups and inserts.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.CacheFile;
import com.melsanor.io.GeometryData;
import com.melsanor.util.Messages;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

class MeshCache2 implements ElementStore {
   /**
    * Keyed by entity; it exists only when a cache directory was given, and it is also the monitor
    * every map access synchronizes on.
    */
   private HashMap entries;
   private CacheFile backingStore;
   private String cacheDir;
   private File cacheFile;
   /**
    * Largest capacity reported by storeGeometry; it only grows, and it sets the initial size of
    * each new buffer.
    */
   private int maxEntrySize;

   public MeshCache2(String cacheDir) {
      this.cacheDir = cacheDir;
      this.entries = this.cacheDir != null ? new HashMap() : null;
      this.cacheFile = null;
      this.backingStore = null;
      this.maxEntrySize = 0;
   }

   @Override
   public void release(GeometryEntity entity) {
      synchronized(this.entries) {
         this.entries.remove(entity);
      }
   }

   /**
    * Writes nothing itself: non-empty data only raises maxEntrySize, empty data releases the
    * entity's buffer, and null data is ignored.
    */
   @Override
   public void storeGeometry(GeometryEntity entity, GeometryData data) {
      if (data != null) {
         if (data.getLength() > 0) {
            this.maxEntrySize = Math.max(this.maxEntrySize, data.getCapacity());
         } else {
            this.release(entity);
         }
      }

   }

   /**
    * Returns the stored buffer, or with create set makes one on the shared file; if creating the
    * file or buffer throws, the error is logged and null is returned.
    */
   @Override
   public GeometryData loadGeometry(GeometryEntity entity, boolean create) {
      synchronized(this.entries) {
         GeometryData data = (GeometryData)this.entries.get(entity);
         if (data == null && create) {
            try {
               if (this.backingStore == null) {
                  int attempts = 5;
                  Random random = new Random();

                  // try a few random names until one is not taken yet
                  do {
                     // The directory string is used as a plain prefix, so it needs a trailing
                     // separator for the file to land inside it; after five retries the sixth name
                     // is kept even if that file exists.
                     String path = this.cacheDir + "jmc" + Integer.toHexString(random.nextInt());
                     this.cacheFile = new File(path);
                  } while(this.cacheFile.exists() && attempts-- > 0);

                  this.backingStore = new CacheFile(this.cacheFile);
               }

               // Every buffer shares the single backing store.
               data = new GeometryData(this.backingStore, this.maxEntrySize);
               this.entries.put(entity, data);
            } catch (Exception e) {
               Messages.error("Failed to create mesh cache file.", e);
            }
         }

         return data;
      }
   }

   @Override
   public void clear() {
      this.clearAndRelease(false);
   }

   /**
    * With dispose set the map is dropped as well, not just emptied.
    */
   public void clearAndRelease(boolean dispose) {
      if (this.entries != null) {
         synchronized(this.entries) {
            this.entries.clear();
            if (dispose) {
               this.entries = null;
            }
         }
      }

      // The store is closed before its file is deleted; delete failures are only logged.
      if (this.cacheFile != null) {
         try {
            this.backingStore.close();
            this.backingStore = null;
            if (!this.cacheFile.delete()) {
               Messages.error("Failed to delete mesh cache files.");
            }

            this.cacheFile = null;
         } catch (Exception e) {
            Messages.error("Failed to delete mesh cache files.", e);
         }
      }

      if (this.cacheDir != null) {
         this.deleteStaleFiles();
      }

   }

   /**
    * Deletes every regular file in the cache directory whose name starts with the cache prefix,
    * including files this instance never made; failures are logged, never thrown.
    */
   private void deleteStaleFiles() {
      try {
         File dir = new File(this.cacheDir);
         String[] names = dir.list();

         for(int index = 0; names != null && index < names.length; ++index) {
            if (names[index].startsWith("jmc")) {
               File file = new File(dir.getAbsolutePath() + File.separator + names[index]);
               if (file.isFile() && !file.delete()) {
                  Messages.debugMsg("Failed to delete mesh cache file: " + file.getPath());
               }
            }
         }
      } catch (Exception e) {
         Messages.msg("Exception while clearing dirty files.", e);
      }

   }

   /**
    * Only surfaces with counts qualify; the lookup runs without create, so no file is made, and
    * the counts are refreshed from the stored stream before answering true.
    */
   @Override
   public boolean hasGeometry(GeometryEntity entity) {
      if (entity instanceof GeomSurface) {
         GeomCounts counts = ((GeomSurface)entity).getCounts();
         if (counts != null) {
            GeometryData data = this.loadGeometry(entity, false);
            if (data != null) {
               counts.getCountFromStream(counts.getPointCount(), data, false);
               return true;
            }
         }
      }

      return false;
   }
}
