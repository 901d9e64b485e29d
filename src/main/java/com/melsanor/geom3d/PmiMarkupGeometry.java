/*
 * Reads PMI markup from a ConvertedInputStream into a tree of MarkupNode objects and computes
 * their bounding ranges. A PmiPrimitive reads a visibility flag, point, index and markup byte
 * arrays, plus one level of child primitives. Its markup bytes become MarkupGroup nodes holding
 * nested groups or the MeshMarkup and WireMarkup leaves that PmiMarkupBase.read picks by type
 * code. Groups merge their children's ranges, leaves keep the range found while reading, and
 * PmiPrimitive.computeBounds walks its opcode stream to fold points, transformed text boxes and
 * child ranges into one range. Read errors are logged through Messages rather than thrown.
 */
package com.melsanor.geom3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.DataReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

public interface PmiMarkupGeometry extends GeomShape {

    /**
     * These are the bits computeBounds tests as literals. A set 0x04000000 bit marks an opcode
     * word whose bits 21 to 25 (MASK_OPCODE) hold the opcode, and a set 0x08000000 bit marks a
     * matrix word. The low 16 bits (MASK_VERTEX_INDEX) give how many further words to skip.
     */
    public static final int FLAG_OP_A = 0x04000000;
    public static final int FLAG_MATRIX = 0x08000000;
    public static final int MASK_OPCODE = 0x3e00000;
    public static final int MASK_VERTEX_INDEX = 0xffff;
    public static final byte VERSION_BYTE = 0x03;
    /**
     * Tag byte that ends the loop over markup groups in PmiPrimitive.readWithChildren.
     */
    public static final byte END_MARKER = 0x05;

    public enum MarkupKind {
        Markup, Wire, Mesh, Set;

        /**
         * values() returns a fresh array on every call, so callers may change it without affecting
         * the enum.
         */
        public static MarkupKind [] getAllKinds() {
            return values();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant
         * exactly, case included.
         */
        public static MarkupKind fromName(String name) {
            return Enum.valueOf(MarkupKind.class, name);
        }
    }

    /**
     * In the group, primitive and wire nodes, getRange returns null when the node has no bounds,
     * and otherwise fills the given result or allocates one when result is null.
     */
    public interface MarkupNode {
        public MarkupKind getKind();
        public boolean isComplete();
        PAN_CtlRange getRange(PAN_CtlRange result);
    }

    /**
     * Set node whose children are nested groups or leaves built by PmiMarkupBase.read; it always
     * reports itself complete.
     */
    public class MarkupGroup implements MarkupNode {

        /**
         * Raw list of MarkupNode objects, exposed live through getChildren, so readWithChildren
         * adds groups straight into it.
         */
        ArrayList children = new ArrayList();

        @Override
        public MarkupKind getKind() {
            return MarkupKind.Set;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public PAN_CtlRange getRange(PAN_CtlRange result) {

            // Holds the union of the children's ranges; children without a range are skipped, so
            // with no bounded child it stays null.
            PAN_CtlRange range = null;

            for (int a = 0; a < children.size(); a++) {

                PAN_CtlRange childRange = ((MarkupNode) children.get(a)).getRange(null);

                if (childRange != null) {

                    if (range == null) range = new PAN_CtlRange(childRange);
                    else range.add(childRange);
                }

            }

            // With a caller's result the union is written into it; without one the union itself,
            // possibly null, is returned.
            if (result != null) result.setRange(range);
            else result = range;

            return result;
        }

        public ArrayList getChildren() {
            return children;
        }

        /**
         * Reads an int count, then that many entries, each preceded by a short type. 0xEF starts a
         * nested group read recursively; any other value hands the stream to PmiMarkupBase.read,
         * whose null result is dropped. Any exception is logged, children read so far are kept,
         * and true is returned either way.
         */
        public boolean read(ConvertedInputStream input) {

            try {

                int count = input.readInt();

                for (int c = 0; c < count; c++) {
                    int type = input.readShort();

                    if (type == 0xEF) {
                        MarkupGroup group = new MarkupGroup();

                        group.read(input);
                        children.add(group);

                    } else {
                        MarkupNode node = PmiMarkupBase.read(input);

                        if (node != null) {
                            children.add(node);
                        }
                    }
                }

            } catch (Exception e) {
                Messages.error("Failed to read PMI Markup Data", e);
            }

            return true;
        }
    }

    /**
     * Markup primitive holding flat xyz doubles, an index stream of opcode words, a parsed markup
     * tree and child primitives; its range is computed at the end of a successful read.
     */
    public class PmiPrimitive implements MarkupNode {

        private double[] points = null;
        private int[] indices = null;
        private PmiMarkupGeometry.MarkupGroup markupTree = null;
        private ArrayList children = new ArrayList();
        /**
         * Read from the stream and reported by isComplete.
         */
        private boolean visible = false;

        /**
         * Bounds cached by computeBounds; null before a successful read and when nothing
         * contributed a bound.
         */
        private PAN_CtlRange range = null;

        /**
         * Largest first allocation in the read*Array helpers; later blocks grow from it.
         */
        private static final int READ_BLOCK_SIZE = 4096;

        public double[] getPoints() {
            return points;
        }

        public int[] getIndices() {
            return indices;
        }

        public PmiMarkupGeometry.MarkupGroup getMarkupTree() {
            return markupTree;
        }

        public ArrayList getChildren() {
            return children;
        }

        @Override
        public boolean isComplete() {
            return visible;
        }

        public boolean read(ConvertedInputStream input) {
            return readWithChildren(input, true);
        }

        /**
         * Fields are overwritten in stream order: visibility, counted doubles, counted ints,
         * counted markup bytes, then, if withChildren is set, a count of child entries. Children
         * are read with withChildren false, so the tree is at most one level deep. If any read
         * throws, the error is logged, false is returned, and fields already read stay set.
         */
        public boolean readWithChildren(ConvertedInputStream input, boolean withChildren) {

            try {

                visible = input.readBoolean();
                int count = input.readInt();

                points = readDoubleArray(input, count);

                count = input.readInt();
                indices = readIntArray(input, count);

                count = input.readInt();
                byte[] markupData = readByteArray(input, count);

                // The markup bytes are parsed from their own stream, and the outer input has
                // already consumed all count bytes, so a failure inside them is logged without
                // disturbing the outer position.
                if (markupData.length > 0) {

                    ConvertedInputStream dataInput = new ConvertedInputStream(new ByteArrayInputStream(markupData));

                    try {

                        byte tag;

                        // Each tag byte before END_MARKER adds one group. Tag 1 fills the group
                        // from the data; any other tag leaves an empty group, which still takes a
                        // slot counted by the text opcodes in computeBounds.
                        while ((tag = dataInput.readByte()) != PmiMarkupGeometry.END_MARKER) {

                            // The tree is created lazily, so it stays null when the markup bytes
                            // are empty or begin with END_MARKER.
                            if (markupTree == null) markupTree = new PmiMarkupGeometry.MarkupGroup();
                            PmiMarkupGeometry.MarkupGroup gc = new PmiMarkupGeometry.MarkupGroup();

                            if (tag == 1) {
                                gc.read(dataInput);
                            }
                            markupTree.getChildren().add(gc);
                        }

                    } catch (Exception e) {
                        Messages.error("Failed to read PMI Markup Data", e);

                    } finally {
                        dataInput.close();
                    }
                }

                if (withChildren) {

                    count = input.readInt();

                    for (int c = 0; c < count; c++) {

                        // Each child slot has a presence flag; an absent slot reads nothing more.
                        if (input.readBoolean()) {
                            PmiPrimitive child = new PmiPrimitive();

                            child.readWithChildren(input, false);

                            if (child != null) children.add(child);
                        }
                    }
                }

                // Bounds are computed after the children are read because computeBounds folds
                // their ranges in first.
                computeBounds();
                return true;

            } catch (Exception e) {
                Messages.error("Failed to read PMI Markup Data", e);
            }

            return false;
        }

        /**
         * Names for the opcode numbers decoded in computeBounds; 3 to 5, negatives and values
         * above 17 answer "unknown".
         */
        public String getTypeName(int which) {

            switch (which) {
                case 12:
                    return "line stipple";
                case 13:
                    return "font";
                case 10:
                    return "cylinder";
                case 11:
                    return "color";
                case 8:
                    return "fixedsize";
                case 9:
                    return "symbol";
                case 6:
                    return "faceview";
                case 7:
                    return "framedraw";
                case 14:
                    return "text";
                case 17:
                    return "line width";
                case 0:
                    return "pattern";
                case 15:
                    return "points";
                case 16:
                    return "polygon";
                case 1:
                    return "picture";
                case 2:
                    return "triangles";
            }
            return "unknown";
        }

        /**
         * Rebuilds range from scratch: first the union of the child primitives' ranges, then the
         * index stream. idx01 is a cursor into points, advanced by each entry's data count, and a
         * is moved past each entry's words. Example: indices {0x4400000, 9} is opcode 2 with low
         * bits 0, so three points from pts[0..8] extend the range, idx01 becomes 9, and a moves
         * from 0 to 2, which ends the loop.
         */
        private void computeBounds() {

            range = null;

            PAN_CtlPoint rangePoint = new PAN_CtlPoint();
            boolean txt = false;
            PAN_CtlRange txtRange = new PAN_CtlRange();
            double[] pts = points;
            int[] idx = indices;
            HMatrix mat = new HMatrix();
            ArrayList children = getChildren();

            if (children != null) {

                for (MarkupNode markupNode : (ArrayList<MarkupNode>) children) {
                    PAN_CtlRange r = markupNode.getRange(null);

                    if (r != null) {

                        if (range == null) range = new PAN_CtlRange(r);
                        else {
                            range.add(r);
                        }
                    }
                }

            }

            // mode holds the opcode of the current entry and idx01 the offset of its data in pts.
            int mode = 0;
            int idx01 = 0;
            boolean hasIndex = false;
            // cleared while a faceview, framedraw or fixedsize section excludes its data from the range
            int includeRange = 1;
            // Counts text opcodes handled while the range was included; it selects the markup-tree
            // group whose range replaces the text box.
            int colorIx = 0;

            for (int a = 0; a < idx.length; a++) {
                int index = idx[a] & 0xFFFF;
                int end = 1;

                // Opcode word: bits 21 to 25 give the opcode, the next word gives its count of
                // doubles, and the low 16 bits give how many further words to skip.
                if ((idx[a] & 0x4000000) != 0) {
                    mode = (idx[a] & 0x3E00000) >> 21;

                    switch (mode) {
                        // Text is not added to the range here. Its box is kept in txtRange,
                        // replaced by the next markup group's range when one exists, and merged
                        // only when a later matrix word with a non-positive count transforms it by
                        // the current matrix.
                        case 14:
                            txt = true;
                            txtRange.min.setPoint(0.0D, 0.0D, 0.0D);
                            txtRange.max.setPoint(pts[idx01], pts[(idx01 + 1)], 0.0D);
                            MarkupGroup group = markupTree;

                            if ((includeRange != 0) && (group != null)) {
                                ArrayList gchildren = group.getChildren();

                                if ((gchildren != null) && (colorIx < gchildren.size())) {
                                    MarkupNode mt = (MarkupNode) gchildren.get(colorIx++);
                                    PAN_CtlRange gr = mt.getRange(null);

                                    if (gr != null) txtRange.setRange(gr);
                                }
                            }

                            idx01 += idx[(a + 1)];
                            a += index + 1;
                            break;
                        // Faceview, framedraw and fixedsize: a positive next word starts a
                        // section, consuming three doubles and excluding later data from the
                        // range. A non-positive word ends the section and restores inclusion. Both
                        // branches step over two words.
                        case 6:
                        case 7:
                        case 8:
                            if (idx[(a + 1)] > 0) {
                                hasIndex = true;
                                idx01 += 3;
                                a++;
                                includeRange = 0;
                            } else {
                                a++;
                                includeRange = 1;
                            }
                            break;
                        // Triangles, polygon and points share this handling: the next word counts
                        // doubles, so dividing it by three gives the xyz points added; for
                        // example, a count of 12 adds four points and advances idx01 by 12.
                        case 2:
                            int pointCount = idx[(a + 1)] / 3;

                            if (includeRange != 0) {
                                range = extendRange(pts, idx01, pointCount, range, rangePoint);
                            }
                            idx01 += idx[(a + 1)];
                            a += index + 1;
                            break;
                        case 16:
                            pointCount = idx[(a + 1)] / 3;

                            if (includeRange != 0) {
                                range = extendRange(pts, idx01, pointCount, range, rangePoint);
                            }
                            idx01 += idx[(a + 1)];
                            a += index + 1;
                            break;
                        case 15:
                            pointCount = idx[(a + 1)] / 3;

                            if ((includeRange != 0) && (end != 0)) {
                                range = extendRange(pts, idx01, pointCount, range, rangePoint);
                            }
                            idx01 += idx[(a + 1)];
                            a += index + 1;
                            break;
                        // Other opcodes, such as color or font, only move both cursors past their
                        // data.
                        default:
                            idx01 += idx[(a + 1)];
                            a += index + 1;
                    }

                } else if ((idx[a] & 0x8000000) != 0) {
                    // Matrix word: a positive count loads the next 16 doubles into mat, which then
                    // applies to later text boxes. A non-positive count consumes no doubles and
                    // closes a pending text box by transforming it with mat and merging it.
                    if (idx[(a + 1)] > 0) {
                        double[] mxtArray = new double[16];

                        for (int m = 0; m < 16; m++) {
                            mxtArray[m] = pts[(idx01 + m)];
                        }

                        mat.setMatrix(mxtArray, false);
                        idx01 += 16;
                        a++;
                    } else {
                        if ((includeRange != 0) && (txt)) {
                            Vue3DUtil.transform(mat, txtRange, null, txtRange);

                            if (range == null) range = new PAN_CtlRange(txtRange);
                            else {
                                range.add(txtRange);
                            }
                            txt = false;
                        }
                        idx01 += 0;
                        a++;
                    }

                } else {
                    // A word with neither flag: its next word counts doubles of plain xyz points,
                    // which are added when the range is included.
                    if ((end != 0) && (includeRange != 0)) range = extendRange(pts, idx01, idx[(a + 1)] / 3, range, rangePoint);

                    idx01 += idx[(a + 1)];
                    a += index + 1;
                }
            }
        }

        /**
         * Adds pointCount xyz triples from pts, starting at idx01, and returns the range, creating
         * it at the first point when it is null. rangePoint is a scratch point reused for each
         * triple. idx01 is a local copy here, so the caller advances its own cursor separately.
         */
        private PAN_CtlRange extendRange(double[] pts, int idx01, int pointCount, PAN_CtlRange range, PAN_CtlPoint rangePoint) {

            for (int b = 0; b < pointCount; b++) {
                rangePoint.setPoint(pts[idx01++], pts[idx01++], pts[idx01++]);

                if (range == null) range = new PAN_CtlRange(rangePoint, rangePoint);
                else {
                    range.add(rangePoint);
                }
            }

            return range;
        }

        // Arrays grow block by block as data arrives, so their size follows the data actually present
        private static double[] readDoubleArray(ConvertedInputStream input, int count) throws Exception {
            // The array starts at min(count, 4096) and then at most doubles each step without
            // passing count. Example: a count of 10000 reads 4096, grows to 8192, then reads the
            // last 1808. A zero count gives an empty array, and a negative one throws
            // NegativeArraySizeException.
            double[] result = new double[Math.min(count, READ_BLOCK_SIZE)];
            DataReader.readDoubles(input, result, 0, result.length);
            while (result.length < count) {
                int read = result.length;
                result = Arrays.copyOf(result, read + Math.min(count - read, read));
                DataReader.readDoubles(input, result, read, result.length - read);
            }
            return result;
        }

        private static int[] readIntArray(ConvertedInputStream input, int count) throws Exception {
            // Same growth as readDoubleArray, for ints read through DataReader.
            int[] result = new int[Math.min(count, READ_BLOCK_SIZE)];
            DataReader.readInts(input, result, 0, result.length);
            while (result.length < count) {
                int read = result.length;
                result = Arrays.copyOf(result, read + Math.min(count - read, read));
                DataReader.readInts(input, result, read, result.length - read);
            }
            return result;
        }

        private static byte[] readByteArray(ConvertedInputStream input, int count) throws Exception {
            // Bytes are read with readFully into a separate block and then appended, following the
            // same sizes as readDoubleArray.
            byte[] result = new byte[Math.min(count, READ_BLOCK_SIZE)];
            input.readFully(result);
            while (result.length < count) {
                int read = result.length;
                byte[] block = new byte[Math.min(count - read, read)];
                input.readFully(block);
                result = Arrays.copyOf(result, read + block.length);
                System.arraycopy(block, 0, result, read, block.length);
            }
            return result;
        }

        @Override
        public PmiMarkupGeometry.MarkupKind getKind() {
            return PmiMarkupGeometry.MarkupKind.Markup;
        }

        @Override
        public PAN_CtlRange getRange(PAN_CtlRange result) {

            // Returns the cached bounds copied into result or into a new range, and null when
            // computeBounds found nothing.
            if (range != null) {
                if (result == null) result = new PAN_CtlRange();
                result.setRange(range);
                return result;
            }
            return null;
        }
    }

    /**
     * Base for leaf markup nodes that carry an optional transform read ahead of the node's own
     * data.
     */
    public abstract class PmiMarkupBase implements PmiMarkupGeometry.MarkupNode {

        /**
         * Set by read from the stream's optional 16-double matrix; null when none was present.
         */
        protected HMatrix transform = null;

        public HMatrix getTransform() {
            return transform;
        }

        /**
         * Reads a presence flag, an optional matrix, then a short type code: 0xAC builds a
         * MeshMarkup and 0xAF a WireMarkup. Returns null for an absent node, any other code, a
         * failed sub-read, or a logged exception. With any other code nothing beyond the type code
         * is consumed.
         */
        public static PmiMarkupGeometry.MarkupNode read(ConvertedInputStream input) {

            try {

                boolean notNull = input.readBoolean();

                if (!notNull) return null;

                // read (boolean) matrix
                HMatrix matrix = null;
                boolean hasMatrix = input.readBoolean();

                if (hasMatrix) {
                    double[] matrixData = new double[16];

                    for (int a = 0; a < matrixData.length; a++) {
                        matrixData[a] = input.readDouble();
                    }

                    // An int after the matrix doubles is consumed and not used.
                    input.readInt();

                    matrix = new HMatrix(matrixData);
                }

                short typeCode = input.readShort();

                if (typeCode == 0xAC) {
                    PmiMarkupGeometry.MeshMarkup mesh = new PmiMarkupGeometry.MeshMarkup();

                    mesh.transform = matrix;

                    if (mesh.read2(input)) {
                        return mesh;
                    }
                } else if (typeCode == 0xAF) {
                    PmiMarkupGeometry.WireMarkup wire = new PmiMarkupGeometry.WireMarkup();

                    wire.transform = matrix;

                    if (wire.read3(input)) {
                        return wire;
                    }
                }

            } catch (Exception e) {
                Messages.error("Failed to read PMI Markup Data", e);
            }

            return null;
        }
    }

    /**
     * Leaf whose geometry is a mesh created by GeometryFactory and filled by the mesh's own
     * readFrom.
     */
    public class MeshMarkup extends PmiMarkupBase {

        private GeomSurface geometry = null;

        public GeomSurface getGeometry() {
            return geometry;
        }

        /**
         * Creates a new mesh through GeometryFactory.createMesh(0, null) on every call and returns
         * what its readFrom reports; the field keeps the mesh even when reading fails.
         */
        boolean read2(ConvertedInputStream input) {

            geometry = GeometryFactory.createMesh(0, null);

            return geometry.readFrom(input);
        }

        @Override
        public PmiMarkupGeometry.MarkupKind getKind() {
            return PmiMarkupGeometry.MarkupKind.Mesh;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        /**
         * Bounds come from the mesh; the result is null when no mesh has been created yet.
         */
        @Override
        public PAN_CtlRange getRange(PAN_CtlRange result) {
            return (geometry != null) ? geometry.getRange(result) : null;
        }

    }

    /**
     * Polyline leaf: flat xyz points, extra and label double arrays, and closed and dashed flags,
     * with bounds taken from the points as they are read.
     */
    public class WireMarkup extends PmiMarkupBase {

        private double[] points = null;
        private double[] extras = null;
        private boolean closed = false;
        private boolean dashed = false;
        private double[] labels = null;

        private PAN_CtlRange range = null;

        public double[] getPoints() {
            return points;
        }

        public double[] getExtras() {
            return extras;
        }

        public boolean isClosed() {
            return closed;
        }

        public boolean isDashed() {
            return dashed;
        }

        public double[] getLabels() {
            return labels;
        }

        /**
         * Stream layout after the header read by PmiMarkupBase: a short and a byte that are
         * skipped, counted points, counted extras, a closed byte, a dashed byte and counted
         * labels. Each flag is true only when its byte equals 1. Any read failure is logged and
         * false is returned.
         */
        boolean read3(ConvertedInputStream input) {

            try {

                input.readShort();

                input.readByte();

                int size = input.readInt();
                points = PmiPrimitive.readDoubleArray(input, size);

                // Only whole triples count: with a size of 7, two points bound the range and the
                // seventh double is ignored; with fewer than three doubles, range stays null.
                for (int p = 0; p < (size / 3); p++) {

                    double px = this.points[(p * 3)];
                    double py = this.points[(p * 3 + 1)];
                    double pz = this.points[(p * 3 + 2)];

                    if (p == 0) {
                        this.range = new PAN_CtlRange();
                        this.range.min.setPoint(px, py, pz);
                        this.range.max.setPoint(px, py, pz);

                    } else this.range.add(px, py, pz);
                }

                size = input.readInt();

                this.extras = PmiPrimitive.readDoubleArray(input, size);

                int closedByte = input.readByte();
                this.closed = (closedByte == 1);

                int dashedByte = input.readByte();
                this.dashed = (dashedByte == 1);

                size = input.readInt();

                this.labels = PmiPrimitive.readDoubleArray(input, size);

                return true;

            } catch (Exception e) {
                Messages.error("Failed to read PMI Markup Data", e);
            }

            return false;
        }

        @Override
        public MarkupKind getKind() {
            return PmiMarkupGeometry.MarkupKind.Wire;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        /**
         * Copies the bounds into result or a new range; null when the wire had no complete point.
         */
        @Override
        public PAN_CtlRange getRange(PAN_CtlRange result) {

            if (this.range != null) {

                if (result == null) result = new PAN_CtlRange();

                result.setRange(this.range);
                return result;
            }

            return null;
        }
    }

    MarkupNode getMarkup2();

}
