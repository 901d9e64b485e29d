package com.melsanor.meta.wmf;

import com.melsanor.meta.Metafile;
import com.melsanor.meta.MetafileFactory;

/**
 * This class implements the MetafileFactory interface for the Aldus WMF format.
 */
public class WmfFormat implements MetafileFactory {
    /**
     * Instantiate an WmfMetafile object
     * 
     * @return a new Metafile object
     */
    @Override
    public Metafile createMetafile() {
        // Every call returns a new metafile, so no parse state is shared between metafiles.
        return (new WmfMetafile());
    }
}
