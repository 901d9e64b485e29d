package com.melsanor.io;

import java.io.IOException;

/**
 * An object that a {@link MeshCache2} stores in its cache file and reads back.
 */
public interface CacheableObject {

	/**
	 * Reads back what writeTo wrote, in the same order.
	 */
	void readFrom(CacheFile file) throws IOException;

	void writeTo(CacheFile file) throws IOException;
}
