package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlRange;

/**
 * Optional capability of a UDEDesigner: it keeps the metafile data and the bounding box stored
 * with its entity in the markup file.
 */
public interface UDEExtraAttributes {

    /**
     * Only designers that implement this interface keep the metafile data and bounding box of
     * their entity.
     */
    byte[] getUdeMetafileData();

    void setUdeMetafileData(byte[] data);

    void setUdeBBox(PAN_CtlRange bbox);
}
