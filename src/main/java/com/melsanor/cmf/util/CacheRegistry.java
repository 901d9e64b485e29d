/*
 * Adds pinning to a hashtable cache: isReleasable holds only for a block that is not in the pinned
 * list and has a non-null value in the inherited entries map.
 */
package com.melsanor.cmf.util;

import com.melsanor.io.HashtableCache;

import java.util.ArrayList;
import java.util.List;

public class CacheRegistry extends HashtableCache {

  private List pinned = new ArrayList();

  public CacheRegistry(String key, String name) {
    super(key, name);
  }

  public synchronized boolean isReleasable(DataBlock data) {

    return !pinned.contains(data) && entries.get(data) != null;
  }

  public synchronized void pin(DataBlock data) {
    pinned.add(data);
  }
}
