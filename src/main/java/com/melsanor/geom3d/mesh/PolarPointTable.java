package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;

import java.io.Serializable;

/**
 * Reference implementation of transformer
 * from polar-like representation to Cartesian coordinates
 */
class PolarPointTable implements Serializable {
    private static final int MIN_CODE_LENGTH = 8;
    private static final int MAX_CODE_LENGTH = 32;
    static final int DEFAULT_CODE_LENGTH = 18;
    // predefined base tables
    double[] sideFactors = null; // sqrt(cos(2 * sideAngle)) / cos(sideAngle) [0.. tabSize)
    double[] tanTable = null; // tan(sideAngle) [0.. tabSize)
    double[] cosTable = null; // cos(angle) [0.. tabSize)
    double[] sinTable = null; // sin(angle) [0.. tabSize)
    // direction flags
    private static final int NEG_X = 0x01;
    private static final int NEG_Y = 0x02;
    private static final int NEG_Z = 0x04;
    private static final int SWAP_XY = 0x08;
    private static final int SWAP_YZ = 0x10;
    private static final int SWAP_XZ = 0x20;

    private static final double BASE_ANGLE = Math.atan(Math.sqrt(2.0) / 2.0);

    private int codeLength = 0; // actual bit count per index
    private int tableSize = 0; // number of elements in tables (tabSize= 2^(codeLength/2 - 3)
    private int levelBits = 0; // number of bits for one operand (x or y) = codeLength/2 - 3
    private int indexMask = -1; // bit mask for single operand (tableSize = 2^levelBits)

    PolarPointTable() {
        this(DEFAULT_CODE_LENGTH);
    }

    /**
     * Constructor initializing internal tables with a given set of parameters
     * @param codeLen bit length of a single code point
     * @exception IllegalArgumentException if the code
     *     length is out of range (not between 8 and 32) or odd
     */
    PolarPointTable(int codeLen) throws IllegalArgumentException {
        if (codeLen < MIN_CODE_LENGTH || codeLen > MAX_CODE_LENGTH) {
            throw new IllegalArgumentException("Code length out of "
                + "range: Should be between "
                + MIN_CODE_LENGTH + " and " + MAX_CODE_LENGTH);
        }
        if (codeLen % 2 != 0) {
            throw new IllegalArgumentException("Code length should be even");
        }

        codeLength = codeLen;
        // Each of x and y gets levelBits bits and six bits stay for the axis flags, so codeLength
        // = 2 * levelBits + 6. With the default 18 this gives levelBits 6 and 64 table entries;
        // with 8 it gives 1 bit and 2 entries.
        levelBits = codeLen/2 - 3;
        tableSize = 1 << levelBits;
        indexMask = tableSize - 1;
        final int entryCount = tableSize;
        cosTable = new double[entryCount];
        sinTable = new double[entryCount];
        sideFactors = new double[entryCount];
        tanTable = new double[entryCount];
        for (int i = 0; i < entryCount; ++i) {
            // Angles run from 0 up to just below BASE_ANGLE in steps of BASE_ANGLE / entryCount.
            // The last entry never reaches BASE_ANGLE itself, so cos(2 * sideAngle) stays positive
            // and the square root stays real.
            double angle = BASE_ANGLE * i / entryCount;
            double sideAngle = BASE_ANGLE - angle;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            cosTable[i] = cos;
            sinTable[i] = sin;
            sideFactors[i] = Math.sqrt(Math.cos(2 * sideAngle)) / Math.cos(sideAngle);
            tanTable[i] = Math.tan(sideAngle);
        }
    }

    /**
     * Returns a Cartesian coordinates of a point, defined by a given value of polar code.
     * All coordinates are lying between -1 and 1.
     * @param code point code
     * @param dest object to set into (if null then new object will be created). It is
     * assumed that this object is not a part of some mesh.
     * @return object with calculated coordinates made of a given one
     */
    final PAN_CtlPoint toPoint(int code, PAN_CtlPoint dest) {
        final int tabSize = tableSize;
        final int indexMask = this.indexMask;
        final int bitCount = levelBits;
        final int doubleCount = 2 * bitCount;
        int i = code & indexMask;
        int j = (code >>> bitCount) & indexMask;
        int axes = code >>> doubleCount;
        double x;
        double y;
        double z;
        // Both indices at the top entry are treated as the exact unit axis rather than taken from
        // the tables.
        if (i == j && (i + 1) == tabSize) {
            // fast processing for axes
            x = 1.0;
            y = 0.0;
            z = 0.0;
        } else {
            // All three lookups use masked indices, so any int code stays inside the tables. Bits
            // above the six flag bits only matter when codeLength is 32.
            x = cosTable[i] * sideFactors[j];
            y = sinTable[i];
            z = cosTable[i] * tanTable[j];
        }

        // swap coordinates
        if ((axes & SWAP_XZ) != 0) {
            double temp = x;
            x = z;
            z = temp;
        }
        if ((axes & SWAP_YZ) != 0) {
            double temp = y;
            y = z;
            z = temp;
        }
        if ((axes & SWAP_XY) != 0) {
            double temp = x;
            x = y;
            y = temp;
        }

        // flip different signs
        if ((axes & NEG_Z) != 0) {
            z = -z;
        }
        if ((axes & NEG_Y) != 0) {
            y = -y;
        }
        if ((axes & NEG_X) != 0) {
            x = -x;
        }

        if (dest == null) {
            dest = new PAN_CtlPoint(x, y, z);
        } else {
            dest.setPoint(x, y, z);
        }
        return dest;
    }

    /**
     * Returns a number of bits in point's code
     * @return bit count
     */
    int getCodeLength() {
        return codeLength;
    }

    /**
     * Returns the number of distinct point codes
     * @return number of codes
     */
    int getEntryCount() {
        // Each of the 48 sign and swap variants covers tableSize * tableSize codes. With the
        // default 18 this is 48 * 4096 = 196608.
        return 48 << (levelBits * 2);
    }

    /**
     * Releases the internal tables.
     */
    public void clearTables() {
        // After this call toPoint fails on the null tables, so call it only once decoding is
        // finished.
        sideFactors = null;
        tanTable = null;
        cosTable = null;
        sinTable = null;
    }
}
