/*
 * Parses a region-creation record: a fixed header of counts and a bounding box, then bandCount
 * bands. Each band holds a top, a bottom, an even list of x values and a trailing repeat of its
 * point count. Every band is checked and consumed, but its values go into a scratch Rectangle that
 * is overwritten band by band. After read, the record holds the header fields and bounds, and
 * regionAttributes stays as the constructor built it.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/**
 * Create a region that consists of a number of
 * ellipses, polygons or rectangles.
 */
public class CreateRegionRecord extends WmfRecord {

    private com.melsanor.meta.attributes.RegionAttributes regionAttributes;
    private short headerSize;
    private short size;
    /**
     * Read as a four-byte int, unlike the two-byte shorts around it.
     */
    private int type;
    private short rgSize;
    private short bandCount;
    private short maxPointsPerBand;
    /**
     * One rectangle per record, filled in place by readPairPanRectangle during read.
     */
    private PAN_Rectangle bounds;

    public CreateRegionRecord() {
        this.regionAttributes = new com.melsanor.meta.attributes.RegionAttributes();
        headerSize = 0;
        size = 0;
        type = 0;
        rgSize = 0;
        bandCount = 0;
        maxPointsPerBand = 0;
        bounds = new PAN_Rectangle();
        setName("CreateRegion");
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput, com.melsanor.meta.wmf.records.RecordHeader)
     */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        headerSize = stream.readShort();
        size = stream.readShort();
        type = stream.readInt();
        rgSize = stream.readShort();
        bandCount = stream.readShort();
        maxPointsPerBand = stream.readShort();
        // The bounding box follows 14 bytes of header: two shorts, an int, then three shorts.
        readPairPanRectangle(stream, bounds);

        // Loop test and get out if anything is invalid.
        Rectangle rect = new Rectangle();
        // A bandCount of zero or a negative one skips the loop, so no band data is consumed.
        for (int b = 0; b < bandCount; b++) {
            short pointCount = stream.readShort();
            // x values come in left/right pairs, so an odd count such as 3 would leave a left edge
            // without its right one.
            if ((pointCount & 1) != 0) {
                // This is a protocol error - point count MUST be even.
                throw new IOException("The number of points per band MUST be even. Got " + pointCount + " for band " + b);
            }
            // For example, with maxPointsPerBand 4, a pointCount of 6 throws before any x value of
            // that band is read.
            if (pointCount > maxPointsPerBand) {
                throw new IOException("The number of points for band " + b + " is " + pointCount +
                        " while maximum number of points is " + maxPointsPerBand);
            }
            // Read the bounds.
            short top = stream.readShort();
            short bottom = stream.readShort();
            rect.y = top;
            // The subtraction is done in int, so shorts cannot overflow here; top 10 and bottom 30
            // give a height of 20.
            rect.height = bottom - top;
            // Alternate left and right points. The points come left, right, left, right.
            for (int p = 0; p < pointCount; p++) {
                short x = stream.readShort();
                // Even indices are left edges and odd ones are right edges. The values 5, 25 give
                // x 5 and width 20, and each further pair overwrites the previous one.
                if ((p & 1) == 0) {
                    rect.x = x;
                } else {
                    rect.width = x - rect.x;
                }
            }
            // Read the end point count.
            short endPointCount = stream.readShort();
            // The trailing count must repeat the leading one. A mismatch means the band was framed
            // wrongly, so read stops with an IOException.
            if (endPointCount != pointCount) {
                throw new IOException("End point count, " + endPointCount +
                        ", does not match point count " + pointCount);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return
          "size  = " + size + ", " +
          "type  = " + type + ", " +
          "rgSz  = " + rgSize + ", " +
          "bands = " + bandCount + ", " +
          "bbox  = " + bounds;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The region attributes which were created.
     */
    public com.melsanor.meta.attributes.RegionAttributes getRegionAttributes() {
        return regionAttributes;
    }

    /**
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Returns null rather than the bounds field read above.
        return null;
    }
}
