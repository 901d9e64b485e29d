package com.melsanor.meta;

import com.melsanor.meta.dib.DibMetafileFactory;
import com.melsanor.meta.emf.EmfMetafileFactory;
import com.melsanor.meta.wmf.WmfFormat;

/**
 * Creates metafiles by format number: 0 WMF, 1 EMF, 2 DIB (BMP).
 */
public final class MetaFactory {

    /**
     * The index is the format number, so the order must stay WMF, EMF, DIB: callers pass these
     * numbers.
     */
    private static final MetafileFactory[] FACTORIES = {
        new WmfFormat(), new EmfMetafileFactory(), new DibMetafileFactory()
    };

    private MetaFactory() {
    }

    /**
     * Returns a new metafile of the given format.
     *
     * @param type 0 WMF, 1 EMF, 2 DIB
     * @throws IllegalArgumentException for any other number
     */
    public static Metafile createMetafile(int type) {
        if (type < 0 || type >= FACTORIES.length) {
            throw new IllegalArgumentException("Unknown metafile type " + type);
        }
        // Each call returns a new metafile, so content set on one is not seen by another.
        return FACTORIES[type].createMetafile();
    }
}
