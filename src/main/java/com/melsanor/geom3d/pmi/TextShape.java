/*
 * Holds one text annotation as a filled primitive: a string drawn from per-font glyph outlines,
 * with an optional box and underline, exposed as segments and points. read() loads the string,
 * placement, per-character origins, bounds and skew from a stream, then derives the box, the
 * underline and the alignment offset. tesselate() converts each glyph once into indexed contours
 * and tallies segments, vertices and per-segment codes. Consumers then walk segments in ascending
 * order from zero through findRun or getSegmentIterator. They fetch points with getPoint, which
 * reads the run chosen by the last findRun and maps it through the glyph, skew and offset
 * transforms. The glyph table must be set before tesselate or getGlyph is called.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Vector;

public class TextShape extends GeometryPrimitive {
    /**
     * Alignment codes for the value read from the stream. alignText matches only these exact
     * values, so any other value, including a mix of bits, leaves the previous alignOffset in
     * place.
     */
    public static final int ALIGN_TOP_LEFT = 1;
    public static final int ALIGN_TOP_CENTER = 2;
    public static final int ALIGN_TOP_RIGHT = 4;
    public static final int ALIGN_MIDDLE_LEFT = 8;
    public static final int ALIGN_MIDDLE_CENTER = 16;
    public static final int ALIGN_MIDDLE_RIGHT = 32;
    public static final int ALIGN_BOTTOM_LEFT = 64;
    public static final int ALIGN_BOTTOM_CENTER = 128;
    public static final int ALIGN_BOTTOM_RIGHT = 256;
    /**
     * Bits of flags. The code tests the literal masks: 1 adds an underline run and 2 adds a box
     * run.
     */
    private static final int FLAG_UNDERLINE = 1;
    private static final int FLAG_BOX = 2;
    private static final PAN_CtlPoint Z_AXIS = new PAN_CtlPoint(0.0d, 0.0d, 1.0d);
    /**
     * Extent of the placed text before rotation. read takes it from the stream and rebuilds it
     * from the glyphs when it is not finite.
     */
    private final PAN_CtlRange bounds = new PAN_CtlRange();
    /**
     * Per-character origin points from the stream, indexed by character position. A character with
     * no entry gets no per-character translation.
     */
    private PAN_CtlPolygon outline = new PAN_CtlPolygon(8);
    private final PAN_CtlRange glyphBounds = new PAN_CtlRange();
    private final PAN_CtlPoint origin = new PAN_CtlPoint();
    private double height = 0.0d;
    private double width = 0.0d;
    private StringBuffer text = new StringBuffer();
    /**
     * Keyed by CharOutline.makeKey(character, fontId) and shared with copies. tesselate changes
     * the glyphs in it in place.
     */
    private IntHashtable glyphTable = null;
    private boolean useMatrixTransform = true;
    private final HMatrix rotation = new HMatrix();
    private boolean hasRotation = false;
    private final HMatrix skew = new HMatrix();
    private boolean hasSkew = false;
    /**
     * Rotation, then origin, then alignment offset, rebuilt by updateTransform whenever one of
     * them changes. hasOffset is false when the result is identity, so getPoint can skip it.
     */
    private final HMatrix offsetMatrix = new HMatrix();
    private boolean hasOffset = false;
    /**
     * Used both by makeGlyphTransform and by the shear step in read. The matrix that a PointRun
     * holds is therefore overwritten by the next findRun.
     */
    private final HMatrix scratchMatrix = new HMatrix();
    private byte flags = 0;
    private int vertexCount = 0;
    private int segmentCount = 0;
    private int fontId = 0;
    /**
     * Per-segment codes built by tesselate: glyph contours first, then the box, then the
     * underline. They are read through getIndex.
     */
    private int[] indices = null;
    private int alignment = 64;
    private final PAN_CtlPoint alignOffset = new PAN_CtlPoint();
    private boolean tessellated = false;
    /**
     * The one run object handed out by every findRun call. Its contents change with each call.
     */
    private final PointRun currentRun = new PointRun();
    /**
     * Segment numbers of the box and the underline, or -1 when they are not in the current tally.
     */
    private int outlineIndex = -1;
    private PAN_CtlPoint[] outlinePoints = new PAN_CtlPoint[5];
    private int underlineIndex = -1;
    private PAN_CtlPoint[] underlinePoints = new PAN_CtlPoint[2];
    /**
     * Cursor for findRun's forward walk: the current character, the first segment number of that
     * character, and its glyph.
     */
    private int charIndex = 0;
    private int runStart = 0;
    private CharOutline currentGlyph = null;
    private PAN_CtlPoint scratchPoint = new PAN_CtlPoint();
    /**
     * 0 for a glyph run, 1 for the underline, 2 for the box. getPoint applies the per-glyph matrix
     * only for 0.
     */
    private int runKind = 0;

    /**
     * Window [start, end) into a point array, plus the matrix for it. The indices passed to
     * getPoint are absolute positions in the array, not offsets from start.
     */
    public static final class PointRun {
        private PAN_CtlPoint[] points = null;
        private int offset = 0;
        private int length = 0;
        private HMatrix transform = null;

        /**
         * The end index is stored in the field named length, so getEnd returns an index, not a
         * count.
         */
        private final void set(PAN_CtlPoint[] runPoints, int start, int end) {
            this.points = runPoints;
            this.offset = start;
            this.length = end;
        }

        /**
         * Copies into the caller's point when one is given, else allocates a new one, so
         * transforming the result never alters the stored glyph points.
         */
        private PAN_CtlPoint getPoint(int index, PAN_CtlPoint result) {
            if (result == null) {
                result = new PAN_CtlPoint(this.points[index]);
            } else {
                result.setPoint(this.points[index]);
            }
            return result;
        }

        public final PAN_CtlPoint[] getPoints() {
            return this.points;
        }

        public HMatrix getTransform() {
            return this.transform;
        }

        void setTransform(HMatrix matrix) {
            this.transform = matrix;
        }

        public final int getStart() {
            return this.offset;
        }

        public final int getEnd() {
            return this.length;
        }

        public final int getOffset() {
            return this.offset;
        }
    }

    /**
     * Fills the box and underline arrays with points so that read can set their coordinates in
     * place.
     */
    public TextShape() {
        for (int idx = 0; idx < this.outlinePoints.length; idx++) {
            this.outlinePoints[idx] = new PAN_CtlPoint();
        }
        for (int idx2 = 0; idx2 < this.underlinePoints.length; idx2++) {
            this.underlinePoints[idx2] = new PAN_CtlPoint();
        }
    }

    /**
     * Deep-copies the placement, text, matrices, box and underline points. The glyph table and the
     * indices array are shared with the source. tessellated starts false, so the copy redoes its
     * tally on its first tesselate call.
     */
    public TextShape(TextShape that) {
        super(that);
        this.origin.setPoint(that.origin);
        this.width = that.width;
        this.height = that.height;
        this.text = new StringBuffer(that.text.toString());
        this.hasRotation = that.hasRotation;
        if (this.hasRotation) {
            this.rotation.setMatrix(that.rotation);
        }
        this.alignOffset.setPoint(that.alignOffset);
        this.hasSkew = that.hasSkew;
        if (this.hasSkew) {
            this.skew.setMatrix(that.skew);
        }
        this.flags = that.flags;
        this.glyphTable = that.glyphTable;
        this.vertexCount = that.vertexCount;
        this.segmentCount = that.segmentCount;
        this.indices = that.indices;
        this.fontId = that.fontId;
        for (int idx = 0; idx < this.outlinePoints.length; idx++) {
            this.outlinePoints[idx] = new PAN_CtlPoint(that.outlinePoints[idx]);
        }
        for (int idx2 = 0; idx2 < this.underlinePoints.length; idx2++) {
            this.underlinePoints[idx2] = new PAN_CtlPoint(that.underlinePoints[idx2]);
        }
        this.outlineIndex = that.outlineIndex;
        this.underlineIndex = that.underlineIndex;
        // Empties the polygon, then appends the source's points, so the copy's per-character
        // origins match the source's.
        int n = that.outline.npoints;
        this.outline.ensureCapacity(n);
        this.outline.npoints = 0;
        this.outline.addPolygon(that.outline);
        // Rebuilds offsetMatrix from the copied rotation, origin and alignment offset instead of
        // copying it.
        updateTransform();
    }

    /**
     * hasOffset ends up false only when the combined matrix is identity, for example with no
     * rotation and both the origin and the alignment offset at zero.
     */
    private void updateTransform() {
        if (this.hasRotation) {
            this.offsetMatrix.setMatrix(this.rotation);
        } else {
            this.offsetMatrix.loadIdentity();
        }
        this.offsetMatrix.translate(this.origin, false);
        this.offsetMatrix.translate(this.alignOffset, false);
        this.hasOffset = !this.offsetMatrix.isIdentity();
    }

    /**
     * Must be set before tesselate or getGlyph, which dereference it. If it is unset, read
     * computes no counts and no fallback bounds.
     */
    public void setGlyphTable(IntHashtable table) {
        this.glyphTable = table;
    }

    @Override
    public void tesselate(Tesselator tess) {
        // Runs when the base state is stale or no tally has been made since the last change;
        // otherwise the existing counts and indices are kept.
        if (!isCurrent() || !this.tessellated) {
            this.segmentCount = 0;
            this.vertexCount = 0;
            // Gathers one code per segment, in segment order; it becomes indices.
            Vector holeList = new Vector();
            for (int idx = 0; idx < this.text.length(); idx++) {
                char ch = this.text.charAt(idx);
                CharOutline glyph = getGlyph(ch);
                if (glyph != null) {
                    // The highlighted flag marks a glyph that is already converted. Glyphs are
                    // shared through the table, so converting one twice would tessellate it again
                    // or, for empty-format glyphs, add 1 to its contour ends again.
                    if (!glyph.isHighlighted()) {
                        PAN_CtlPoint[] pointsBuffer = glyph.getPoints();
                        if (!glyph.isEmptyFormat()) {
                            // The collector's indices below pointsBuffer.length refer to the
                            // original points; higher ones refer to vertices it created. Example:
                            // with 12 original points, index 14 maps to vertexBuffer[2].
                            TessellationCollector tc = new TessellationCollector(tess, pointsBuffer.length);
                            tc.tessellate(glyph);
                            int[] chunkIds = tc.getVertexIndices();
                            PAN_CtlPoint[] vertexBuffer = tc.getPoints();
                            PAN_CtlPoint[] newPoints = new PAN_CtlPoint[chunkIds.length];
                            for (int idx2 = 0; idx2 < chunkIds.length; idx2++) {
                                int offset = chunkIds[idx2];
                                if (offset < pointsBuffer.length) {
                                    newPoints[idx2] = pointsBuffer[chunkIds[idx2]];
                                } else if (offset - pointsBuffer.length < vertexBuffer.length) {
                                    newPoints[idx2] = vertexBuffer[offset - pointsBuffer.length];
                                }
                            }
                            glyph.setPoints(newPoints);
                            glyph.setContourEnds(tc.getContourCounts());
                            glyph.setHoles(tc.getEdgeFlags());
                            glyph.getPoints();
                        } else {
                            // Empty-format glyphs keep their points. Each contour end is raised by
                            // 1 in the glyph's own array, and every contour gets code 5. As
                            // findRun reads them, ends [3, 7] become [4, 8], so contour 0 spans
                            // points 0..3 and contour 1 spans 4..7.
                            int[] contourEnds = glyph.getContourEnds();
                            int[] edgeFlags = new int[contourEnds.length];
                            for (int idx3 = 0; idx3 < contourEnds.length; idx3++) {
                                contourEnds[idx3] = contourEnds[idx3] + 1;
                                edgeFlags[idx3] = 5;
                            }
                            glyph.setContourEnds(contourEnds);
                            glyph.setHoles(edgeFlags);
                        }
                        glyph.setHighlighted(true);
                    }
                    // Counts are taken for every glyph found, whether converted now or earlier. A
                    // missing glyph only logs an error and adds no segments.
                    this.segmentCount += glyph.getContourEnds().length;
                    this.vertexCount += glyph.getPoints().length;
                    int[] holes = glyph.getHoles();
                    for (int idx4 = 0; idx4 < holes.length; idx4++) {
                        holeList.add(new Integer(holes[idx4]));
                    }
                } else {
                    Messages.error("Missing outline for ch = " + ch);
                }
            }
            // The box comes after all glyph contours and the underline after the box. Example:
            // glyphs with 2 and 1 contours plus both flags give box segment 3 and underline
            // segment 4, adding 5 and 2 vertices.
            if ((this.flags & 2) != 0) {
                holeList.add(new Integer(5));
                this.outlineIndex = this.segmentCount;
                this.segmentCount++;
                this.vertexCount += this.outlinePoints.length;
            }
            if ((this.flags & 1) != 0) {
                holeList.add(new Integer(5));
                this.underlineIndex = this.segmentCount;
                this.segmentCount++;
                this.vertexCount += this.underlinePoints.length;
            }
            this.indices = new int[holeList.size()];
            for (int idx5 = 0; idx5 < holeList.size(); idx5++) {
                this.indices[idx5] = ((Integer) holeList.get(idx5)).intValue();
            }
            // Marks the tally as done only if the base state is still current.
            this.tessellated = isCurrent();
        }
    }

    /**
     * Builds the rotation from the x axis, the up axis and a third axis taken from their cross
     * product. updateTransform then folds it into offsetMatrix.
     */
    public void setAxes(PAN_CtlPoint xAxis, PAN_CtlPoint upAxis) {
        PAN_CtlPoint leftAxis = new PAN_CtlPoint(xAxis);
        PAN_CtlPoint thirdAxis = leftAxis.cross(upAxis, leftAxis);
        this.rotation.setMatrix(xAxis, upAxis, thirdAxis);
        this.hasRotation = !this.rotation.isIdentity();
        updateTransform();
    }

    @Override
    public GeometryPrimitive copy() {
        return new TextShape(this);
    }

    @Override
    public int getVertexCount() {
        return this.vertexCount;
    }

    @Override
    public int getSegmentCount() {
        return this.segmentCount;
    }

    /**
     * Per-segment codes come through getIndex instead; this returns null.
     */
    @Override
    public int[] getHoles() {
        return null;
    }

    /**
     * Yields the run's consecutive point indices, built from its start and its length end - start,
     * or an empty range when findRun returns null. It moves findRun's cursor, so segments must be
     * requested in the order findRun requires.
     */
    @Override
    public IntIterator getSegmentIterator(int segmentNum) {
        int start = 0;
        int end = 0;
        PointRun run = findRun(segmentNum);
        if (run != null) {
            start = run.getStart();
            end = run.getEnd();
        }
        return Util.succession(start, end - start);
    }

    /**
     * Box and underline segments are matched by number first. Other numbers go through a forward
     * cursor over the characters: segment 0 resets it, and each later number must equal the
     * previous one or be one more, or the cursor misses the glyph that holds it.
     */
    public PointRun findRun(int segmentNum) {
        PAN_CtlPoint[] runPoints;
        int start;
        int end;
        this.runKind = 0;
        this.currentRun.setTransform((HMatrix) null);
        if (segmentNum == this.outlineIndex) {
            runPoints = this.outlinePoints;
            start = 0;
            end = this.outlinePoints.length;
            this.runKind = 2;
        } else if (segmentNum != this.underlineIndex) {
            if (segmentNum == 0) {
                this.charIndex = 0;
                this.runStart = 0;
                this.currentGlyph = null;
            }
            if (this.currentGlyph == null) {
                this.currentGlyph = getGlyph(this.text.charAt(this.charIndex));
            }
            // Advance to the glyph whose contours contain this segment
            int[] endPoints = contourEnds(this.currentGlyph);
            // Example: with contour ends A=[10, 18] and B=[7], segment 2 finds that 2 - 0 equals
            // A's 2 contours, so runStart becomes 2 and B's contour 0 gives points 0..6. Glyphs
            // with no contours, including missing ones, are passed over by the same test.
            while (segmentNum - this.runStart == endPoints.length) {
                this.runStart = segmentNum;
                this.charIndex++;
                if (this.charIndex >= this.text.length()) {
                    runPoints = null;
                    start = 0;
                    end = 0;
                    break;
                }
                this.currentGlyph = getGlyph(this.text.charAt(this.charIndex));
                endPoints = contourEnds(this.currentGlyph);
            }
            // Contour ends are exclusive. A contour spans from the previous end, or from 0 for the
            // first contour, up to its own end.
            int contour = segmentNum - this.runStart;
            start = 0;
            if (contour != 0) {
                start = endPoints[contour - 1];
            }
            end = endPoints[segmentNum - this.runStart];
            runPoints = this.currentGlyph.getPoints();
            // Characters beyond the stored origins get only the width and height scaling.
            PAN_CtlPoint glyphOrigin = null;
            if (this.charIndex < this.outline.npoints) {
                glyphOrigin = this.outline.points[this.charIndex];
            }
            this.currentRun.setTransform(makeGlyphTransform(glyphOrigin));
        } else {
            runPoints = this.underlinePoints;
            start = 0;
            end = this.underlinePoints.length;
            this.runKind = 1;
        }
        // A run with no points, such as a contour whose start equals its end, yields null.
        if (runPoints == null || start >= end) {
            return null;
        }
        this.currentRun.set(runPoints, start, end);
        return this.currentRun;
    }

    /**
     * Returns scratchMatrix itself, so the matrix held by currentRun is replaced by the next
     * findRun or read.
     */
    private HMatrix makeGlyphTransform(PAN_CtlPoint glyphOrigin) {
        this.scratchMatrix.loadIdentity();
        if (glyphOrigin != null) {
            this.scratchMatrix.translate(glyphOrigin, false);
        }
        this.scratchMatrix.scale(this.width, this.height, 1.0d, false);
        return this.scratchMatrix;
    }

    @Override
    public PAN_CtlPoint getPoint(int offset, PAN_CtlPoint result) {
        PAN_CtlPoint point = null;
        if (this.currentRun != null) {
            point = this.currentRun.getPoint(offset, result);
            if (point != null) {
                if (this.runKind == 0) {
                    point = this.currentRun.getTransform().transform(point, point);
                }
                if (this.hasSkew) {
                    point = this.skew.transform(point, point);
                }
                if (this.hasOffset) {
                    if (this.useMatrixTransform) {
                        this.offsetMatrix.transform(point, point);
                    } else {
                        point.translate(this.offsetMatrix.getTranslation());
                    }
                }
            }
        }
        return point;
    }

    /**
     * Returns null instead of an identity matrix so that callers can skip the step; getSkew
     * follows the same rule.
     */
    public HMatrix getTransform() {
        if (this.hasOffset) {
            return this.offsetMatrix;
        }
        return null;
    }

    public HMatrix getSkew() {
        if (this.hasSkew) {
            return this.skew;
        }
        return null;
    }

    /**
     * Walks segments 0..segmentCount-1 in order, as findRun requires, and returns new points in
     * final coordinates. The segment count comes from the last read or tesselate.
     */
    @Override
    public PAN_CtlPoint[] getPoints() {
        PAN_CtlPoint[] result = null;
        Vector buffer = new Vector();
        for (int idx = 0; idx < this.segmentCount; idx++) {
            IntIterator segIter = getSegmentIterator(idx);
            while (segIter.hasNext()) {
                buffer.add(getPoint(segIter.next(), new PAN_CtlPoint()));
            }
        }
        result = new PAN_CtlPoint[buffer.size()];
        buffer.copyInto(result);
        return result;
    }

    @Override
    public int getIndex(int index) {
        // Valid only once tesselate has built indices or a copy has shared them.
        return this.indices[index];
    }

    @Override
    public void accept(ShapeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean isFilled() {
        return true;
    }

    @Override
    public boolean read(ConvertedInputStream istream) throws IOException {
        boolean result;
        if (!super.read(istream)) {
            return false;
        }
        int size = istream.readInt();
        if (size < 0) {
            throw new IOException("Invalid text length: " + size);
        }
        this.text.setLength(0);
        for (int idx = 0; idx < size; idx++) {
            this.text.append(istream.readChar());
        }
        istream.readPoint(this.origin);
        this.height = istream.readDouble();
        // Width is height times the ratio: height 10 with ratio 0.6 gives 6. A ratio of zero or
        // less makes the width equal the height.
        double widthRatio = istream.readDouble();
        if (widthRatio > 0.0d) {
            this.width = this.height * widthRatio;
        } else {
            this.width = this.height;
        }
        double angle = istream.readDouble();
        double beta = istream.readDouble();
        this.flags = istream.readByte();
        this.alignment = istream.readInt();
        int pointCount = istream.readInt();
        if (pointCount < 0) {
            throw new IOException("Invalid point count: " + pointCount);
        }
        this.outline.npoints = 0;
        int capacity = 0;
        // Capacity doubles from 8 as points arrive, so a large declared count is not reserved up
        // front.
        for (int idx2 = 0; idx2 < pointCount; idx2++) {
            double px = istream.readDouble();
            double py = istream.readDouble();
            if (idx2 >= capacity) {
                capacity = Math.max(8, capacity * 2);
                this.outline.ensureCapacity(capacity);
            }
            this.outline.addPoint(px, py, 0.0d);
        }
        istream.readPoint(this.bounds.min);
        istream.readPoint(this.bounds.max);
        this.fontId = istream.readInt();
        // Skew is built only when the angle is non-zero, or when beta is non-zero with a non-zero
        // cosine; a zero cosine would divide by zero below.
        boolean hasAngle = angle != 0.0d;
        double cosBeta = Math.cos(beta);
        boolean hasBeta = cosBeta != 0.0d && beta != 0.0d;
        if (hasAngle || hasBeta) {
            result = true;
        } else {
            result = false;
        }
        this.hasSkew = result;
        if (this.hasSkew) {
            this.skew.loadIdentity();
            if (hasAngle) {
                this.skew.setMatrix(Z_AXIS, angle);
            }
            if (hasBeta) {
                // sqrt(1/cos² - 1) is the magnitude of tan(beta). Example: beta of 30° gives cos
                // 0.866, 1/0.75 - 1 = 0.333, and a shear of 0.577, placed at element (0, 1) of an
                // otherwise identity matrix.
                double tanBeta = Math.sqrt((1.0d / (cosBeta * cosBeta)) - 1.0d);
                this.scratchMatrix.loadIdentity();
                this.scratchMatrix.setElement(0, 1, tanBeta);
                this.skew.mult(this.scratchMatrix, this.skew);
            }
            // A skew that works out to identity is dropped, so getPoint skips it.
            this.hasSkew = !this.skew.isIdentity();
        }
        // Counts and the cursor are reset so that values from an earlier read are not reused.
        this.vertexCount = 0;
        this.segmentCount = 0;
        this.outlineIndex = -1;
        this.underlineIndex = -1;
        this.charIndex = 0;
        if (this.glyphTable != null && this.text.length() > 0) {
            // Stream bounds are used when finite; otherwise they are rebuilt from the glyph
            // extents, seeded with the first character origin. Example: glyph bounds (0,0)-(0.8,1)
            // with width 2 and height 3 become (0,0)-(1.6,3), and a character origin of (4,0)
            // moves them to (4,0)-(5.6,3).
            boolean hasBounds = hasFiniteBounds(this.bounds);
            if (!hasBounds && this.outline.npoints > 0) {
                this.bounds.setRange(this.outline.points[0], this.outline.points[0]);
            }
            for (int idx3 = 0; idx3 < this.text.length(); idx3++) {
                CharOutline glyph = getGlyph(this.text.charAt(idx3));
                if (glyph != null) {
                    this.segmentCount += glyph.getContourEnds().length;
                    this.vertexCount += glyph.getPoints().length;
                    if (!hasBounds) {
                        glyph.getBounds(this.glyphBounds);
                        this.glyphBounds.min.setPoint(this.glyphBounds.min.x * this.width, this.glyphBounds.min.y * this.height, this.glyphBounds.min.z);
                        this.glyphBounds.max.setPoint(this.glyphBounds.max.x * this.width, this.glyphBounds.max.y * this.height, this.glyphBounds.max.z);
                        if (idx3 < this.outline.npoints) {
                            PAN_CtlPoint offset = this.outline.points[idx3];
                            this.glyphBounds.translate(offset);
                        }
                        this.bounds.add(this.glyphBounds);
                    }
                }
            }
        }
        // The box is a closed rectangle of five points at the bounds corners, with the first point
        // repeated last.
        this.outlinePoints[0].setPoint(this.bounds.min);
        this.outlinePoints[1].setPoint(this.bounds.max.x, this.bounds.min.y);
        this.outlinePoints[2].setPoint(this.bounds.max);
        this.outlinePoints[3].setPoint(this.bounds.min.x, this.bounds.max.y);
        this.outlinePoints[4].setPoint(this.bounds.min);
        // The underline runs along the bottom edge of the bounds. When the flag is clear, its
        // points keep their earlier values.
        if ((this.flags & 1) != 0) {
            this.underlinePoints[0].setPoint(this.bounds.min);
            this.underlinePoints[1].setPoint(this.bounds.max.x, this.bounds.min.y);
        }
        // Alignment uses the final bounds, so it must follow the bounds fallback. updateTransform
        // then folds the new offset into offsetMatrix.
        alignText(this.bounds);
        updateTransform();
        return true;
    }

    @Override
    public double getDepth() {
        return -1.0d;
    }

    @Override
    public int getTypeCode() {
        return 5;
    }

    public PAN_CtlPoint[] getOutlinePoints() {
        return this.outlinePoints;
    }

    /**
     * Shifts the text so that the chosen anchor of the range lands on the origin. Example: width
     * 20 and height 5 with MIDDLE_CENTER give (-10, -2.5), while BOTTOM_LEFT gives zero.
     */
    private void alignText(PAN_CtlRange range) {
        double rangeWidth = range.width();
        double rangeHeight = range.height();
        switch (this.alignment) {
            case 1:
                this.alignOffset.setPoint(0.0d, -rangeHeight);
                return;
            case 2:
                this.alignOffset.setPoint((-rangeWidth) / 2.0d, -rangeHeight);
                return;
            case 4:
                this.alignOffset.setPoint(-rangeWidth, -rangeHeight);
                return;
            case 8:
                this.alignOffset.setPoint(0.0d, (-rangeHeight) / 2.0d);
                return;
            case 16:
                this.alignOffset.setPoint((-rangeWidth) / 2.0d, (-rangeHeight) / 2.0d);
                return;
            case 32:
                this.alignOffset.setPoint(-rangeWidth, (-rangeHeight) / 2.0d);
                return;
            case 64:
                this.alignOffset.setPoint(0.0d, 0.0d, 0.0d);
                return;
            case 128:
                this.alignOffset.setPoint((-rangeWidth) / 2.0d, 0.0d);
                return;
            case 256:
                this.alignOffset.setPoint(-rangeWidth, 0.0d);
                return;
            default:
                return;
        }
    }

    /**
     * Throws when no glyph table is set. Callers treat a null result as a missing glyph.
     */
    public CharOutline getGlyph(char ch) {
        return (CharOutline) this.glyphTable.get(CharOutline.makeKey(ch, this.fontId));
    }

    public String getText() {
        return this.text.toString();
    }

    public int getFontId() {
        return this.fontId;
    }

    public double getWidth() {
        return this.width;
    }

    public double getHeight() {
        return this.height;
    }

    /**
     * When false, getPoint adds only the offset matrix's translation and ignores the rotation.
     */
    public void setUseMatrixTransform(boolean useMatrix) {
        this.useMatrixTransform = useMatrix;
    }

    /**
     * Treats a missing glyph as having no contours, which lets findRun step past it.
     */
    private int[] contourEnds(CharOutline glyph) {
        return glyph == null ? new int[0] : glyph.getContourEnds();
    }

    /**
     * Finite means a valid range whose width and height are not infinite.
     */
    private boolean hasFiniteBounds(PAN_CtlRange range) {
        return range.isValidRange() && !Double.isInfinite(range.getWidth()) && !Double.isInfinite(range.height());
    }

    public boolean hasUnderline() {
        return (this.flags & 1) != 0;
    }
}
