/*
 * Base for point-valued records; boundsInto is final and always returns null, leaving the caller's
 * rectangle untouched.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

public abstract class PointRecord extends EmfRecord {

    @Override
    public final PAN_Rectangle boundsInto(PAN_Rectangle into) {
        return null;
    }
}
