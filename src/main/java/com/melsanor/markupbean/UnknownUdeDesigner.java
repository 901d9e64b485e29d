package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Stands in for a UDE whose plug-in is not registered: it keeps the data, the metafile and the
 * bounding box of the entity as read, so that they are written back unchanged, and draws the
 * metafile in the box. The entity can be selected by its bounding box, moved and deleted.
 */
class UnknownUdeDesigner implements UDEDesigner, UDEExtraAttributes {
    /**
     * Formats tried in this order, by MetaFactory number: EMF first, then WMF, then DIB. The first
     * whose header fits is kept.
     */
    private static final int[] PROBE_ORDER = { 1, 0, 2 };
    private final String name;
    private byte[] data;
    private byte[] metafileData = null;
    private Metafile metafile = null;
    private PAN_CtlRange bbox = null;
    private MarkupEntitySpec spec = null;

    /**
     * @param name the UDE name stored in the file
     * @param dataSize the number of bytes of UDE data that read takes
     */
    UnknownUdeDesigner(String name, int dataSize) {
        this.name = name;
        // A negative size gives an empty buffer, so read consumes nothing instead of the
        // allocation throwing.
        this.data = new byte[Math.max(dataSize, 0)];
    }

    /**
     * The copy shares the data bytes, the metafile bytes, the parsed metafile and the spec. Only
     * the bounding box is copied, so moving the copy leaves the source where it was.
     */
    private UnknownUdeDesigner(UnknownUdeDesigner source) {
        name = source.name;
        data = source.data;
        metafileData = source.metafileData;
        metafile = source.metafile;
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
        // Reads exactly the constructor's size, so the stream ends up at the next record.
        input.readFully(data);
    }

    public void write(ConvertedOutputStream output) throws IOException {
        // Writes the bytes exactly as read, keeping the file loadable where the plug-in is
        // registered.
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
        // Fewer than two points, or null, leave the box unchanged. Points after the second are
        // ignored.
        if (points != null && points.npoints >= 2) {
            bbox = new PAN_CtlRange(points.points[0], points.points[1]);
        }
    }

    public PAN_CtlRange getBoundingRect() {
        return bbox;
    }

    public void setBoundingRect(PAN_CtlRange rect) {
        // Keeps the caller's range itself rather than a copy.
        bbox = rect;
    }

    /**
     * Plays the metafile into the bounding box as a symbol plays its own: in the first of the
     * formats 1, 0 and 2 whose header fits, mirrored about the box when its y axis runs against
     * the page's, all black when the bean forces black.
     */
    public void draw(MarkupBean bean, CGraphics2D g2) {
        // The metafile is parsed on the first draw only. If no format fits, it stays null and the
        // next draw probes again.
        for (int i = 0; metafile == null && metafileData != null && i < PROBE_ORDER.length; i++) {
            Metafile m = MetaFactory.createMetafile(PROBE_ORDER[i]);
            // Compression 0: the stored bytes are taken as plain.
            m.setFile(metafileData, 0);
            if (m.isFileHeaderValid()) {
                metafile = m;
            }
        }
        if (metafile == null || bbox == null) {
            return;
        }
        PlayOptions options = new PlayOptions();
        options.setKeepAspectRatio(true);
        // A missing or non-Boolean property counts as false.
        options.setForceToBlack(Boolean.TRUE.equals(bean.getProperty("ForceToBlack")));
        Transform2D old = g2.getTransform();
        try {
            // A negative product means the box's y axis and the page's point opposite ways.
            if (bean.getPageSize().height() * bbox.height() < 0.0) {
                Transform2D flip = new Transform2D();
                flip.scale(1.0, -1.0);
                Transform2D back = new Transform2D();
                // height + 2·min.y equals min.y + max.y. For a box from y 10 to 30 it is 40, and
                // mirroring about the box takes y to 40 − y, swapping 10 and 30.
                back.translate(0, bbox.height() + 2 * bbox.min.y);
                flip.applyTransform(back);
                // The page transform is applied after the mirror, so both take effect.
                flip.applyTransform(old);
                g2.setTransform(flip);
            }
            metafile.play(g2, bbox, options);
        } catch (Exception e) {
            Messages.error("Failed to render Metafile", e);
        } finally {
            // Restores the transform even after a failure, so later entities are not drawn
            // mirrored.
            g2.setTransform(old);
        }
    }

    public boolean isHit(PAN_CtlPoint point) {
        // Without a box the entity can never be selected.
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
        // New bytes invalidate the parsed metafile, so the next draw parses them again.
        metafile = null;
    }

    public void setUdeBBox(PAN_CtlRange bbox) {
        this.bbox = bbox;
    }
}
