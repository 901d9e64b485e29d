package com.melsanor.meta;

/**
 * Creates metafiles of one format.
 */
public interface MetafileFactory {

    /**
     * Returns a new, empty metafile of the format.
     */
    public Metafile createMetafile();
}
