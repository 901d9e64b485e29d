package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.BitArray;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Helper class for reading mesh coordinates
 */
class MeshStreamReader {
    /** array of packed normal indices */
    private BitArray bits = null;
    private int startIndex = 0;
    private int polyCount = 0;
    private int readCount = 0;
    private final int[] indexBuffer = new int[3];
    private final PAN_CtlPoint point = new PAN_CtlPoint();
    TriangleMesh mesh = null;

    MeshStreamReader(TriangleMesh big) throws IllegalArgumentException {
        setMesh(big);
    }

    MeshStreamReader(TriangleMesh big, BitArray bitArray) throws IllegalArgumentException {
        this(big);
        bits = bitArray;
    }

    /**
     * Returns an assigned mesh for streaming
     * @return mesh of interest
     */
    TriangleMesh getMesh() {
        return mesh;
    }

    /**
     * Assign a mesh for streaming
     * @param big mesh of interest
     */
    void setMesh(TriangleMesh big) throws IllegalArgumentException {
        if (big == null) {
            throw new IllegalArgumentException("Unable to set mesh: "
                    + "invalid object");
        }
        mesh = big;
    }

    /**
     * Sets the stream index and polygon count and resizes the bit array
     * to hold three normal indices per polygon
     * @param index stream index value
     * @param nPoly number of polygons
     * @return false if there is no bit array or it could not be resized
     */
    boolean setStreamIndex(int index, int nPoly) {
        boolean result = false;
        if (hasBitArray()) {
            result = true;
            startIndex = index;
            polyCount = nPoly;
            try {
                // Each polygon holds three packed indices, so the bit count is 3 * nPoly * element
                // bits. A failed resize only logs the error and returns false.
                bits.setBitCount(3 * nPoly * bits.getElementBits());
            } catch (ArrayIndexOutOfBoundsException ex) {
                Messages.error("failed to set stream index : nPoly = "
                        + nPoly);
                result = false;
            }
        }
        return result;
    }

    /**
     * Read a range of polygons' indices and normals from a stream
     * @param inStream input stream to read from
     * @param start first polygon to read, assumed to be 0 for bit array interface
     * @param nPolys number of polygons to be read
     * @throws IOException in case of input stream exception
     */
    void readRange(ConvertedInputStream inStream, int start, int nPolys)
            throws IOException {
        final TriangleMesh big = getMesh();
        final MeshTopology topo = big.getTopology();
        if (hasBitArray()) {
            // read from a bit array
            final BitArray bitArray = bits;
            int allocSize = 1;
            // reset bit element reading order
            if (start == 0) {
                // This value is computed here but never read.
                final int actualCount = big.getNormalCount();
                readCount = 0;
                // Resets polyCount to 0, so a later skipPolys counts every polygon of the mesh as
                // skipped.
                setStreamIndex(0, 0);
                big.setLoadedNormalCount(0);
                bitArray.resetPosition();
            }
            // Face ids are read only when the topology has faces. Otherwise the stream is taken to
            // hold no id before each triple.
            final boolean isValidId = topo != null && topo.getFaceCount() > 0;

            for (int i = start; (i - start) < nPolys; ++i) {
                if (isValidId) {
                    // For each polygon the stream order is an optional face id, then three packed
                    // indices. Reordering these reads desynchronises the stream.
                    topo.setFaceId(i, inStream.readInt());
                }

                bitArray.readElements(inStream, 3);
            }
            readCount += 3 * nPolys;
        } else {
            // read an array of normal indices
            final int[] vertexIndices = indexBuffer;
            for (int i = start; (i - start) < nPolys; ++i) {
                if (topo != null) {
                    topo.setFaceId(i, inStream.readInt());
                }
                for (int k = 0; k < 3; ++k) {
                    vertexIndices[k] = inStream.readInt();
                }
                big.setPolygonNormals(i, vertexIndices);
            }
            // The stream order is all polygon records first, then the normal count, then 3 floats
            // per normal.
            final int normalCount = inStream.readInt();
            // The upper bound keeps 3 * normalCount within int range for the allocation.
            if (normalCount < 0 || normalCount > Integer.MAX_VALUE / 3) {
                throw new IOException("Invalid normal count: " + normalCount);
            }
            // Storage is allocated only on the first chunk. Later chunks append after
            // getLoadedNormals() and must fit in that first allocation, or the check below rejects
            // them.
            if (start == 0 && big.getNormalCoords() == null) {
                // this is the first read call, allocate memory for all normals
                big.setLoadedNormalCount(0);
                big.allocateNormals(normalCount);
            }
            final int newLoaded = normalCount + big.getLoadedNormals();
            int length = newLoaded;
            final float[] normalCoords = big.getNormalCoords();
            // Uses long arithmetic so that loaded plus new normals cannot overflow before it is
            // compared with the array length.
            final long requiredCoords = 3L * ((long) normalCount + big.getLoadedNormals());
            if (normalCount > 0
                    && (normalCoords == null || requiredCoords > normalCoords.length)) {
                throw new IOException("Normal count exceeds allocated normals: "
                        + normalCount);
            }
            for (int i = big.getLoadedNormals(); i < length; ++i) {
                for (int j = 0; j < 3; ++j) {
                    normalCoords[j + 3 * i] = inStream.readFloat();
                }
            }
            readCount = newLoaded;
            big.setLoadedNormalCount(newLoaded);
        }
    }

    /**
     * Ignore polygons in a stream without reading them
     * @return true is an operation is successful
     */
    boolean skipPolys() {
        final boolean result;
        if (hasBitArray()) {
            result = true;
            // Skipped polygons still count toward the loaded normals, three per polygon not
            // covered by polyCount.
            getMesh().setLoadedNormalCount(getMesh().getLoadedNormals() + 3 * (getMesh().getCountA() - polyCount));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Checks whether a bit array for normal indices is set
     * @return true is there is an array
     */
    boolean hasBitArray() {
        return bits != null;
    }


}
