/*
 * Base for records without bounds; boundsInto always returns null.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

public abstract class NullBoundsRecord extends EmfRecord {

    @Override
    public final PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
        return null;
    }
}
