package com.melsanor.meta.wmf;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

/**
 * Provides a WMF Metafile instance.
 */
public class WmfMetafileFactory implements MetafileFactory {

	/**
	 * Constructor.
	 */
	public WmfMetafileFactory() {
		// empty
	}

	/**
	 * Instantiates a WMF metafile.
	 *
	 * @return the new metafile
	 */
	@Override
	public Metafile createMetafile() {
		// Each call returns a new independent metafile.
		return new WmfMetafile();
	}
}
