package com.melsanor.io;

/**
 * The {@link StorageCache} of the bands of page images.
 */
public class ImageConverter extends StorageCache {

	public ImageConverter(String prefix) {
		super(prefix);
	}

	/**
	 * Brings a band that was dropped from memory back.
	 */
	public void restore(CacheEntry band) {
		load(band);
	}
}
