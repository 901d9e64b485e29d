/*
 * Holds one arc entry from an EMF stream. The constructor takes its bounding rectangle from the
 * supplied state, and read() fills that rectangle and then the two radial end points. accept()
 * sends the record to the visitor's arc overload.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 *
 * Represents the EMR_ARC record.
 */
public class ArcRecord extends ShapeRecord {

    /**
     * The rectangle object returned by the state at construction; read() writes into it in place
     * rather than replacing it.
     */
    private PAN_Rectangle bounds;
    private PAN_CtlPoint startPoint = new PAN_CtlPoint();
    private PAN_CtlPoint endPoint = new PAN_CtlPoint();

    /**
     * Create a new Arc to be loaded.
     */
    public ArcRecord( RecordState2 dc ) {
        super();
        this.bounds = dc.getBounds();
    }


    public PAN_Rectangle getBounds() {
        return bounds;
    }

    public PAN_CtlPoint getStartPoint() {
        return startPoint;
    }

    public PAN_CtlPoint getEndPoint() {
        return endPoint;
    }


    @Override
    public void read(DataInput dis, RecordState dc) throws IOException {
        int l = dis.readInt();
        int t = dis.readInt();
        int r = dis.readInt();
        int b = dis.readInt();

        // Edges are inclusive, so l=10 and r=19 give a width of 10.
        bounds.setRectangle(l, t, r - l + 1, b - t + 1);

        // The start point is read before the end point because that is their order in the stream.
        readPoint(dis, startPoint);
        readPoint(dis, endPoint);
    }

    @Override
    public void accept(RecordVisitor vis) throws InterruptedException
    {
        vis.visit(this);
    }

    @Override
    public PAN_Rectangle boundsInto(PAN_Rectangle r) {
        
        r.setRectangle(getBounds());
        return r;
    }

    protected String describe() {
        return "\n bbox: " + getBounds() +
            "\n start radial end pt: " + getStartPoint() +
            "\n end radial end pt:   " + getEndPoint();
    }

    @Override
    public String toString() {
        return "EMF Arc: " + describe();
    }

}
