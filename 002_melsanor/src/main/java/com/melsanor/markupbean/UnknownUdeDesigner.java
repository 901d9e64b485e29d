package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * Stands in for a UDE whose plug-in is not registered: it keeps the data, the metafile and the
 * bounding box of the entity as read, so that they are written back unchanged, and draws
 * nothing. The entity can be selected by its bounding box, moved and deleted.
 */
class UnknownUdeDesigner implements UDEDesigner, UDEExtraAttributes {
    private final String name;
    private byte[] data;
    private byte[] metafileData = null;
    private PAN_CtlRange bbox = null;
    private MarkupEntitySpec spec = null;

    /**
     * @param name the UDE name stored in the file
     * @param dataSize the number of bytes of UDE data that read takes
     */
    UnknownUdeDesigner(String name, int dataSize) {
        this.name = name;
        this.data = new byte[Math.max(dataSize, 0)];
    }

    private UnknownUdeDesigner(UnknownUdeDesigner source) {
        name = source.name;
        data = source.data;
        metafileData = source.metafileData;
        bbox = (source.bbox != null) ? new PAN_CtlRange(source.bbox) : null;
        spec = source.spec;
    }

    public String getName() {
        return name;
    }

    public UDEDesigner copyEntity() {
        return new UnknownUdeDesigner(this);
    }

    public boolean isXorable() {
        return true;
    }

    public void initEntity(MarkupEntitySpec spec) {
        this.spec = spec;
    }

    public MarkupEntitySpec getUDESpec() {
        return spec;
    }

    public void setEntitySpec(MarkupEntitySpec spec) {
        this.spec = spec;
    }

    public void read(ConvertedInputStream input) throws IOException {
        input.readFully(data);
    }

    public void write(ConvertedOutputStream output) throws IOException {
        output.write(data);
    }

    public boolean fire() {
        return false;
    }

    public boolean edit() {
        return false;
    }

    /**
     * @return the corners of the bounding box, or null without one
     */
    public PAN_CtlPolygon getControlPoints() {
        if (bbox == null) {
            return null;
        }
        return new PAN_CtlPolygon(new PAN_CtlPoint[] { bbox.min, bbox.max }, 2);
    }

    /**
     * Moves the bounding box onto the given corners.
     */
    public void setControlPoints(PAN_CtlPolygon points) {
        if (points != null && points.npoints >= 2) {
            bbox = new PAN_CtlRange(points.points[0], points.points[1]);
        }
    }

    public PAN_CtlRange getBoundingRect() {
        return bbox;
    }

    public void setBoundingRect(PAN_CtlRange rect) {
        bbox = rect;
    }

    public void draw(MarkupBean bean, CGraphics2D g2) {
        // the drawing of an unknown element is not known
    }

    public boolean isHit(PAN_CtlPoint point) {
        return bbox != null && bbox.contains(point);
    }

    public boolean isReached(PAN_CtlRange range) {
        return bbox != null && bbox.intersects(range);
    }

    public byte[] getUdeMetafileData() {
        return metafileData;
    }

    public void setUdeMetafileData(byte[] data) {
        metafileData = data;
    }

    public void setUdeBBox(PAN_CtlRange bbox) {
        this.bbox = bbox;
    }
}
