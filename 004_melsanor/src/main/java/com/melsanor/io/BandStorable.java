package com.melsanor.io;

/**
 * A band of a page image that an {@link ImageConverter} may write to its cache file, drop from
 * memory and restore.
 */
public interface BandStorable extends CacheEntry {
}
