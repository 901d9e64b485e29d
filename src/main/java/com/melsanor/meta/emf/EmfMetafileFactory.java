package com.melsanor.meta.emf;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

/**
 * Metafile factory for EMF format.
 *
 */

public class EmfMetafileFactory
    implements MetafileFactory {

    /**
     * Creates and returns a metafile.
     *
     * @return metafile
     */
    @Override
    public Metafile createMetafile() {
        // Each call returns a new metafile that has not been read yet.
        return new EmfMetafile();
    }
}
