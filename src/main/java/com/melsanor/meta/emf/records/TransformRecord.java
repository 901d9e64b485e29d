package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.IOException;

public abstract class TransformRecord extends EmfRecord {
    // set/modify transform record

    private Transform2D xForm = new Transform2D();

    /**
     * Returns the live matrix, which the next read overwrites in place.
     */
    public final Transform2D getXForm() {
        return xForm;
    }

    public TransformRecord() {
    }

    @Override
    public void read(DataInput dataInput, RecordState recordState) throws IOException {
        // Six floats in order m11, m12, m21, m22, dx, dy; reading all six keeps the stream aligned
        // even if a value goes unused.
        float m11 = dataInput.readFloat();
        float m12 = dataInput.readFloat();
        float m21 = dataInput.readFloat();
        float m22 = dataInput.readFloat();
        float dx = dataInput.readFloat();
        float dy = dataInput.readFloat();
        // XFORM maps row vectors (x' = x*m11 + y*m21 + dx); Transform2D maps column vectors, so
        // m12 and m21 change places.
        xForm.setMatrix(m11, m21, m12, m22);
        xForm.setOffset(dx, dy);
    }

    @Override
    public final PAN_Rectangle boundsInto(PAN_Rectangle into) {
        // Transform records change state only, so they have no bounds; final keeps subclasses from
        // adding any.
        return null;
    }
}
