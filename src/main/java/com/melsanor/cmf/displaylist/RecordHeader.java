package com.melsanor.cmf.displaylist;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 *
 * RecordHeader contains the index, body and offset matrix
 * of a single record in a document.
 *
 */
class RecordHeader implements Persistable {
    private int index = -1;
    private IntTriple body = new IntTriple();
    private Transform2D transform = new Transform2D();

    /**
     * Used for command-space drawings.
     **/
    final int getIndex() {
        return index;
    }

    /**
     * Used for command-space drawings.
     **/
    final void setIndex(int index) {
        this.index = index;
    }

    final IntTriple getBody() {
        return body;
    }

    /**
     * NOTE: body must be locally allocated object.
     **/
    final void setBody(IntTriple i) {
        body = i;
    }

    final Transform2D getTransform() {
        return transform;
    }

    final void setTransform(Transform2D t) {
        transform = t;
    }

    /**
     * @see com.melsanor.io.Persistable#writeTo(DataOutput)
     */
    @Override
    public final void writeTo(DataOutput out) throws IOException {
        // The write order here must match readFrom: index, body, the four matrix values, then the
        // two offsets.
        out.writeInt(index);
        body.writeTo(out);
        out.writeDouble(transform.getM11());
        out.writeDouble(transform.getM12());
        out.writeDouble(transform.getM21());
        out.writeDouble(transform.getM22());
        out.writeDouble(transform.getXOffset());
        out.writeDouble(transform.getYOffset());
    }

    /**
     * @see com.melsanor.io.Persistable#readFrom(DataInput)
     */
    @Override
    public final void readFrom(DataInput in) throws IOException {
        index = in.readInt();
        body.readFrom(in);
        // Arguments are read left to right, so the four matrix doubles come back in the order
        // writeTo wrote them.
        transform.setMatrix(in.readDouble(), in.readDouble(), in.readDouble(),
                            in.readDouble());
        transform.setOffset(in.readDouble(), in.readDouble());
    }

    /**
     * Get the size in bytes of the record header objects.  This is used to
     * build up the mapping from offset into the command space to the location
     * of the record header.
     *
     * @return Returns the size in bytes.
     */
    public final static int sizeInBytes() {
        // 4 for the index, the triple's bytes, then six 8-byte doubles, matching writeTo.
        return 4 + IntTriple.getByteSize() + 8 + 8 + 8 + 8 + 8 + 8;
    }
}
