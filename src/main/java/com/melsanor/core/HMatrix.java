/*
 * Keeps a 4x4 homogeneous transform in one row-major array of 16 doubles, and builds, combines,
 * queries and applies it for 3D points, directions and 4-component vectors. Constructors fill the
 * array from arrays, axes, an axis and angle, a range or a viewport; the projection and viewport
 * builders come in pairs, and the reverse flag picks the inverse of each forward mapping. Points
 * are treated as columns, so transform computes M·p with the translation in elements 3, 7 and 11,
 * and the product a.mult(b) applied to a point applies b first. translate, scale and their remove
 * variants change this matrix in place and return it for chaining. mult, transpose and invert
 * write into a caller-supplied result, allocating one when it is null and handling a result that
 * is also an input.
 */
package com.melsanor.core;

import java.io.Serializable;

public class HMatrix implements Transform, Serializable{
    // Static Constants.
    static private final double MAX_COORD       = 1E6;

    /**
     * General tolerance: setMatrix(axis, angle) treats smaller angles as no rotation, isScale
     * accepts row lengths within it of 1, and create_vmatrix uses it in its straight-down tests.
     */
    static private final double EPSILON         = 1E-4;

    /**
     * Threshold below which create_vmatrix treats a coordinate or vector component as zero.
     */
    static private final double TINY_EPSILON    = 1E-12;

    /**
     * Equals 1/64. In create_vmatrix, a normalized view direction whose x and y parts are both
     * below this is handled as lying along the z axis.
     */
    static private final double AXIS_THRESHOLD  = 0.015625;



    static private final int    ROWS            = 4;

    static private final int    COLS            = 4;

    static private final int    ARRSIZE         = ROWS * COLS;

    /**
     * Stride between diagonal entries in the row-major array: indices 0, 5, 10 and 15 are exactly
     * those with k % 5 == 0.
     */
    static private final int    DIAG_JUMP       = 1 + COLS;


    // Private member variables.
    private final double[]   m_matrix      = new double[ARRSIZE];


    // Constructors.

    public HMatrix() {
        super();
        // Default construction yields identity; the array constructors then overwrite all 16
        // entries.
        loadIdentity();
    }


    /**
     * Copies four rows of four values from mat, so each row must hold at least 4 values.
     */
    public HMatrix(double[][] mat) {
        this();
        setMatrix(mat);
    }


    /**
     * Reads the first 16 entries of mat in row-major order.
     */
    public HMatrix(double[] mat) {
        this();
        setMatrix(mat);
    }


    public HMatrix(double[][] mat, long mode) {
        this(mat);
    }


    /**
     * Copies through the row-major array, so the new matrix shares no storage with mat.
     */
    public HMatrix(HMatrix mat) {
        this(mat.m_matrix);
    }

    /**
     * With isProjection set, reverse selects setPerspectiveProjection and otherwise
     * setFrustumProjection. Without it, reverse selects setRangeMapping and otherwise
     * setOrthoProjection. Each reverse choice builds the inverse of the matching forward matrix
     * for the same range. A false result from the chosen builder becomes an IllegalStateException;
     * only the three builders that check extents can return false.
     */
    public HMatrix(PAN_CtlRange range, boolean isProjection, boolean reverse) {
        super();

        boolean          success;


        // The builders write only the entries they need, so this identity load supplies the zeros
        // everywhere else.
        loadIdentity();

        if (isProjection) {

            if (reverse)
                success = setPerspectiveProjection(range);
            else
                success = setFrustumProjection(range);
        }
        else {

            if (reverse)
                success = setRangeMapping(range);
            else
                success = setOrthoProjection(range);
        }
        if (!success)
        throw new IllegalStateException("Failed to create projection matrix: invalid volume");
    }

// Constructor with a viewport
    public HMatrix(double[] viewport, boolean reverse) {
        // Indices 0 and 2 of viewport drive x (offset and extent), and indices 1 and 3 drive y.
        // reverse selects setWindowProjection, the inverse of setViewportMapping, which fails with
        // IllegalStateException when either extent is below 1E-6.
        boolean          success;
        // The viewport builders never write row 3, so the 1 at (3,3) comes from this identity
        // load.
        loadIdentity();

        if (reverse)
            success = setWindowProjection(viewport);
        else
            success = setViewportMapping(viewport);

        if (!success)
          throw new IllegalStateException("Failed to create viewport matrix: invalid viewport");
    }

    /**
     * Starts from identity and applies the axis-angle rotation; a tiny angle or a null axis leaves
     * the identity.
     */
    public HMatrix(PAN_CtlPoint axis, double angle) {
        this();

        setMatrix(axis, angle);
    }

    /**
     * Returns a fresh instance on each call, so callers may modify it without affecting other
     * callers.
     */
    public final static HMatrix IDENTITY() {
      HMatrix    id = new HMatrix();
      id.loadIdentity();
      return id;
    }


   // method to create a transformation matrix from 3 axes (x, y, z)
  public HMatrix(PAN_CtlPoint xAxis, PAN_CtlPoint yAxis, PAN_CtlPoint zAxis) {
    // Skips this(), so the array starts as Java's all-zero default; setMatrix then fills the 3x3
    // block by columns and sets (3,3) to 1, which leaves the translation at zero.
    setMatrix(xAxis, yAxis, zAxis);
  }


    // Basic element accessors / set/get mechanisms.

    public final double      getElement(int row, int col) {
        // Row-major index: (2, 3) maps to 4*2+3 = 11, which is the z translation.
        return m_matrix[COLS * row + col];
    }


    public void              setElement(int row, int col, double data) {
        m_matrix[COLS * row + col] = data;
    }


    public boolean           setMatrix(double[][] mat, long mode) {
        return setMatrix(mat);
    }


    /**
     * Returns true; a null or short row makes System.arraycopy throw instead.
     */
    public boolean           setMatrix(double[][] mat) {
        for (int r=0; r<ROWS; ++r)
            System.arraycopy(mat[r], 0, m_matrix, COLS*r, COLS);

        return true;
    }


    /**
     * Each axis becomes one column of the 3x3 block; for example, xAxis lands at indices 0, 4 and
     * 8. Only these nine entries and element 15 are written, so the translation and the rest of
     * row 3 keep their values.
     */
    public boolean           setMatrix(PAN_CtlPoint xAxis, PAN_CtlPoint yAxis, PAN_CtlPoint zAxis) {

      m_matrix[0] = xAxis.x; // column 0
      m_matrix[4] = xAxis.y;
      m_matrix[8] = xAxis.z;
      m_matrix[1] = yAxis.x; // column 1
      m_matrix[5] = yAxis.y;
      m_matrix[9] = yAxis.z;
      m_matrix[2] = zAxis.x; // column 2
      m_matrix[6] = zAxis.y;
      m_matrix[10] = zAxis.z;

      m_matrix[15] = 1.0;
      return true;
    }
    

    /**
     * Returns false and changes nothing when mat is null or is this matrix; otherwise copies all
     * 16 entries.
     */
    public boolean           setMatrix(HMatrix mat) {
        if ((mat == null) || (mat == this))
            return false;
        return setMatrix(mat.m_matrix);
    }


    public final boolean     setMatrix(double[] mat) {
        return setMatrix(mat, true);
    }


    /**
     * When rowMajor is false, the input is read as column-major, so mat[4] (column 1, row 0) lands
     * at element (0,1). The 16 values are effectively transposed.
     */
    public final boolean     setMatrix(double[] mat, boolean rowMajor) {
        if (rowMajor)
            System.arraycopy(mat, 0, m_matrix, 0, ARRSIZE);
        else {
            m_matrix[0]  = mat[0];
            m_matrix[1]  = mat[4];
            m_matrix[2]  = mat[8];
            m_matrix[3]  = mat[12];

            m_matrix[4]  = mat[1];
            m_matrix[5]  = mat[5];
            m_matrix[6]  = mat[9];
            m_matrix[7]  = mat[13];

            m_matrix[8]  = mat[2];
            m_matrix[9]  = mat[6];
            m_matrix[10] = mat[10];
            m_matrix[11] = mat[14];

            m_matrix[12] = mat[3];
            m_matrix[13] = mat[7];
            m_matrix[14] = mat[11];
            m_matrix[15] = mat[15];
        }
        return true;
    }


    /**
     * Fills mat, allocating 16 entries when it is null, and returns it. When rowMajor is false,
     * element (r,c) goes to mat[4*c + r].
     */
    public final double[]    getMatrix(double[] mat, boolean rowMajor) {
        if (mat == null)
            mat = new double[ARRSIZE];

        if (rowMajor)
            System.arraycopy(m_matrix, 0, mat, 0, ARRSIZE);
        else {
            mat[0]  = m_matrix[0];
            mat[4]  = m_matrix[1];
            mat[8]  = m_matrix[2];
            mat[12] = m_matrix[3];

            mat[1]  = m_matrix[4];
            mat[5]  = m_matrix[5];
            mat[9]  = m_matrix[6];
            mat[13] = m_matrix[7];

            mat[2]  = m_matrix[8];
            mat[6]  = m_matrix[9];
            mat[10] = m_matrix[10];
            mat[14] = m_matrix[11];

            mat[3]  = m_matrix[12];
            mat[7]  = m_matrix[13];
            mat[11] = m_matrix[14];
            mat[15] = m_matrix[15];
        }
        return mat;
    }


    /**
     * Writes the Rodrigues axis-angle rotation into the upper 3x3 block only; the translation and
     * row 3 are untouched. The result is a pure rotation only for a unit-length axis. Example:
     * axis (0,0,1) with angle π/2 gives (0,0)=0, (0,1)=-1 and (1,0)=1, so transform maps (1,0,0)
     * to (0,1,0).
     */
    public void              setMatrix(PAN_CtlPoint axis, double angle) {
        double           ctheta;
        double          stheta;
        double          t1;
        double          t2;


        if ((Math.abs(angle) < EPSILON) || (axis == null))
            return;

        ctheta = Math.cos(angle);
        stheta = Math.sin(angle);

        // Diagonal components.
        t1 = axis.x * axis.x;
        setElement(0, 0, t1 + ((1.0 - t1) * ctheta));

        t1 = axis.y * axis.y;
        setElement(1, 1, t1 + ((1.0 - t1) * ctheta));

        t1 = axis.z * axis.z;
        setElement(2, 2, t1 + ((1.0 - t1) * ctheta));

        t1 = (1.0 - ctheta) * axis.x * axis.y;
        t2 = axis.z * stheta;
        setElement(0, 1, t1 - t2);
        setElement(1, 0, t1 + t2);

        t1 = (1.0 - ctheta) * axis.x * axis.z;
        t2 = axis.y * stheta;
        setElement(0, 2, t1 + t2);
        setElement(2, 0, t1 - t2);

        t1 = (1.0 - ctheta) * axis.y * axis.z;
        t2 = axis.x * stheta;
        setElement(1, 2, t1 - t2);
        setElement(2, 1, t1 + t2);

    }


    /**
     * Compares all 16 elements exactly. This overloads rather than overrides Object.equals, so
     * equals(Object) and hash-based collections still compare by identity.
     */
    public boolean           equals(HMatrix mat) {
        if (mat == null)
            return false;

        final double[]   thisElements = m_matrix;
        final double[]   otherElements = mat.m_matrix;

        for (int k=0; k<ARRSIZE; ++k) {
            if (thisElements[k] != otherElements[k])
                return false;
        }

        return true;
    }


    /**
     * Every one of the 16 absolute differences must be at most epsilon.
     */
    public boolean           equals(HMatrix mat, double epsilon) {
        if (mat == null)
            return false;

        final double[]   thisElements = m_matrix;
        final double[]   otherElements = mat.m_matrix;

        for (int k=0; k<ARRSIZE; ++k) {

            if (Math.abs(thisElements[k] - otherElements[k]) > epsilon)
                return false;
        }

        return true;
    }


    /**
     * Exact test: entries at k = 0, 5, 10 and 15 must be 1.0, and all others must be 0.0.
     */
    public boolean           isIdentity() {
        final double[]   mat = m_matrix;
        boolean          diag;

        for (int k=0; k<ARRSIZE; ++k) {
            diag = ((k % DIAG_JUMP) == 0);

            if (    (diag && (mat[k] != 1.0))
            ||  (!diag && (mat[k] != 0.0))   )
                return false;
        }

        return true;
    }


    public boolean           isIdentity(double epsilon) {
        final double[]   mat = m_matrix;
        boolean          diag;

        for (int k=0; k<ARRSIZE; ++k) {
            diag = ((k % DIAG_JUMP) == 0);

            if (   (diag && (Math.abs(mat[k] - 1.0) > epsilon))
            || (!diag && (Math.abs(mat[k]) > epsilon)) )
                return false;
        }

        return true;
    }


    public void              loadIdentity() {
        final double[]   mat = m_matrix;
        boolean          diag;

        for (int k=0; k<ARRSIZE; ++k) {
            diag = ((k % DIAG_JUMP) == 0);

            if (diag)
                mat[k] = 1.0;
            else
                mat[k] = 0.0;
        }
    }


    /**
     * Allocates a new result, leaving this matrix unchanged.
     */
    public HMatrix           mult(HMatrix rhs) {
        return mult(rhs, null);
    }
    /**
     * Computes the row-major product res = this · rhs. Because transform treats points as columns,
     * res applies rhs to a point first and this second. A null rhs returns null; otherwise the
     * method returns res, allocating it when null.
     */
    public HMatrix           mult(HMatrix rhs, HMatrix res) {
        HMatrix              lhs;

        if (rhs == null)
            return null;

        if (res == null)
            res = new HMatrix();

        lhs = this;

        // If res aliases an operand, that operand is copied first. Otherwise writing resMat would
        // corrupt inputs still being read. this.mult(this, this) copies both operands.
        if (res == lhs)
            lhs = new HMatrix(lhs);
        if (res == rhs)
            rhs = new HMatrix(rhs);

        final double[]   lhsMat = lhs.m_matrix;
        final double[]   rhsMat = rhs.m_matrix;
        final double[]   resMat = res.m_matrix;

        // Each element (r,c) sums row r of lhs times column c of rhs. For example, resMat[1] pairs
        // lhs indices 0 to 3 with rhs indices 1, 5, 9 and 13.
        resMat[0]  = lhsMat[0] * rhsMat[0] + lhsMat[1] * rhsMat[4] + lhsMat[2] * rhsMat[8] + lhsMat[3] * rhsMat[12];
        resMat[1]  = lhsMat[0] * rhsMat[1] + lhsMat[1] * rhsMat[5] + lhsMat[2] * rhsMat[9] + lhsMat[3] * rhsMat[13];
        resMat[2]  = lhsMat[0] * rhsMat[2] + lhsMat[1] * rhsMat[6] + lhsMat[2] * rhsMat[10] + lhsMat[3] * rhsMat[14];
        resMat[3]  = lhsMat[0] * rhsMat[3] + lhsMat[1] * rhsMat[7] + lhsMat[2] * rhsMat[11] + lhsMat[3] * rhsMat[15];

        resMat[4]  = lhsMat[4] * rhsMat[0] + lhsMat[5] * rhsMat[4] + lhsMat[6] * rhsMat[8] + lhsMat[7] * rhsMat[12];
        resMat[5]  = lhsMat[4] * rhsMat[1] + lhsMat[5] * rhsMat[5] + lhsMat[6] * rhsMat[9] + lhsMat[7] * rhsMat[13];
        resMat[6]  = lhsMat[4] * rhsMat[2] + lhsMat[5] * rhsMat[6] + lhsMat[6] * rhsMat[10] + lhsMat[7] * rhsMat[14];
        resMat[7]  = lhsMat[4] * rhsMat[3] + lhsMat[5] * rhsMat[7] + lhsMat[6] * rhsMat[11] + lhsMat[7] * rhsMat[15];

        resMat[8]  = lhsMat[8] * rhsMat[0] + lhsMat[9] * rhsMat[4] + lhsMat[10] * rhsMat[8] + lhsMat[11] * rhsMat[12];
        resMat[9]  = lhsMat[8] * rhsMat[1] + lhsMat[9] * rhsMat[5] + lhsMat[10] * rhsMat[9] + lhsMat[11] * rhsMat[13];
        resMat[10] = lhsMat[8] * rhsMat[2] + lhsMat[9] * rhsMat[6] + lhsMat[10] * rhsMat[10] + lhsMat[11] * rhsMat[14];
        resMat[11] = lhsMat[8] * rhsMat[3] + lhsMat[9] * rhsMat[7] + lhsMat[10] * rhsMat[11] + lhsMat[11] * rhsMat[15];

        resMat[12] = lhsMat[12] * rhsMat[0] + lhsMat[13] * rhsMat[4] + lhsMat[14] * rhsMat[8] + lhsMat[15] * rhsMat[12];
        resMat[13] = lhsMat[12] * rhsMat[1] + lhsMat[13] * rhsMat[5] + lhsMat[14] * rhsMat[9] + lhsMat[15] * rhsMat[13];
        resMat[14] = lhsMat[12] * rhsMat[2] + lhsMat[13] * rhsMat[6] + lhsMat[14] * rhsMat[10] + lhsMat[15] * rhsMat[14];
        resMat[15] = lhsMat[12] * rhsMat[3] + lhsMat[13] * rhsMat[7] + lhsMat[14] * rhsMat[11] + lhsMat[15] * rhsMat[15];

        return res;
    }


    /**
     * Applies only the affine part: x' = row 0 · (x,y,z) + element 3, and likewise for y and z.
     * Row 3 is ignored and nothing is divided by w, so projective results need the double[]
     * overload followed by a divide by its w. The result goes into dst when dst is given;
     * otherwise a new point is allocated. A null src returns null.
     */
    @Override
    public PAN_CtlPoint      transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
        if (src == null)
            return null;

        final double[]   mat = m_matrix;

        double           x = mat[3]  + mat[0] * src.x + mat[1] * src.y + mat[2] * src.z;
        double           y = mat[7]  + mat[4] * src.x + mat[5] * src.y + mat[6] * src.z;
        double           z = mat[11] + mat[8] * src.x + mat[9] * src.y + mat[10] * src.z;


        if (dst == null)
            dst = new PAN_CtlPoint(x, y, z);
        else
            dst.setPoint(x, y, z);

        return dst;
    }


    /**
     * Works like transform but skips the translation column, so it suits directions and offsets.
     * For example, a pure translation matrix leaves every vector unchanged.
     */
    public PAN_CtlPoint      transformRelative(PAN_CtlPoint src, PAN_CtlPoint dst) {
        if (src == null)
            return null;

        final double[]   mat = m_matrix;

        double           x = mat[0] * src.x + mat[1] * src.y + mat[2] * src.z;
        double           y = mat[4] * src.x + mat[5] * src.y + mat[6] * src.z;
        double           z = mat[8] * src.x + mat[9] * src.y + mat[10] * src.z;

        if (dst == null)
            dst = new PAN_CtlPoint(x, y, z);
        else
            dst.setPoint(x, y, z);

        return dst;
    }


    /**
     * Reads column 3 of the first three rows (elements 3, 7 and 11) and reuses pnt when it is
     * given.
     */
    public PAN_CtlPoint      getTranslation(PAN_CtlPoint pnt)
    {
        if (pnt == null)
            pnt = new PAN_CtlPoint(m_matrix[3], m_matrix[7], m_matrix[11]);
        else
            pnt.setPoint(m_matrix[3], m_matrix[7], m_matrix[11]);
        return pnt;
    }



    public PAN_CtlPoint      getTranslation()
    {
        return getTranslation(null);
    }


    /**
     * Works on column 3 directly: absolute mode replaces it, and relative mode adds vec in output
     * space without passing it through the 3x3 block. Example: an existing translation (1,0,0)
     * plus a relative (0,2,0) gives (1,2,0), even when the block rotates. vec must not be null.
     */
    public HMatrix           translate(PAN_CtlPoint vec, boolean absolute)
    {
        final double[]       mat = m_matrix;

        if (absolute) {
            // Absolute translation - set translation vector only
            mat[3] = vec.x;
            mat[7] = vec.y;
            mat[11] = vec.z;
        }
        else {
            // Relative translation - add to existing translation vector
            mat[3]  += vec.x;
            mat[7]  += vec.y;
            mat[11] += vec.z;
        }

        return this;
    }

    /**
     * Clears column 3 of the first three rows; the 3x3 block and row 3 stay as they are.
     */
    public HMatrix           removeTranslation() {
        m_matrix[3]  = 0.0;
        m_matrix[7]  = 0.0;
        m_matrix[11] = 0.0;

        return this;
    }


    public PAN_CtlPoint      getScales()
    {
        return getScales(null);
    }


    /**
     * Each component is the Euclidean length of one row of the 3x3 block (row 0 gives x), not of a
     * column. Example: diag(2,3,4) gives (2,3,4), and a pure rotation gives (1,1,1).
     */
    public PAN_CtlPoint      getScales(PAN_CtlPoint scales)
    {
        if (scales == null)
            scales = new PAN_CtlPoint();

        final double[]       mat = m_matrix;

        scales.x = Math.sqrt(mat[0] * mat[0] + mat[1] * mat[1] + mat[2] * mat[2]);
        scales.y = Math.sqrt(mat[4] * mat[4] + mat[5] * mat[5] + mat[6] * mat[6]);
        scales.z = Math.sqrt(mat[8] * mat[8] + mat[9] * mat[9] + mat[10] * mat[10]);

        return scales;
    }

// Compute an average scale factor
    public double			 getScale() {
        // Takes the arithmetic mean of the three row lengths from getScales; rows of length 1, 2
        // and 3 give 2.
        PAN_CtlPoint    scales;
	double 		result;

        scales = getScales();
	result = (scales.x + scales.y + scales.z)/3.0;
        return result;
    }


    public HMatrix           scale(PAN_CtlPoint vec, boolean absolute) {
        return scale(vec.x, vec.y, vec.z, absolute);
    }


    /**
     * Multiplies row r of the 3x3 block by the r-th factor; the translation is not scaled. In
     * absolute mode, each factor is first divided by the row's current length, so the row ends up
     * with that length. A zero-length row gets the raw factor. Example: a row of length 2 with
     * absolute x=3 is multiplied by 1.5, giving length 3.
     */
    public HMatrix           scale(double x, double y, double z, boolean absolute) {
        if (absolute) {
            final PAN_CtlPoint   scales = getScales();

            if (scales.x != 0.0)
                x /= scales.x;
            if (scales.y != 0.0)
                y /= scales.y;
            if (scales.z != 0.0)
                z /= scales.z;
        }

        final double[]       mat = m_matrix;

        mat[0] *= x;
        mat[1] *= x;
        mat[2] *= x;

        mat[4] *= y;
        mat[5] *= y;
        mat[6] *= y;

        mat[8]  *= z;
        mat[9]  *= z;
        mat[10] *= z;

        return this;
    }


    /**
     * Applies the same factor to all three rows.
     */
    public HMatrix           scale(double factor, boolean absolute) {
        return scale(factor, factor, factor, absolute);
    }


    /**
     * An absolute scale of 1 brings every nonzero row of the 3x3 block to unit length.
     */
    public HMatrix           removeScale() {
        return scale(1.0, true);
    }



    /**
     * Returns true when all three row lengths are within EPSILON of 1. A pure rotation returns
     * true, and diag(2,1,1) returns false.
     */
    public boolean           isScale() {
        final PAN_CtlPoint   scales = getScales();

        for (int c=0; c<3; ++c) {
            if (Math.abs(scales.coord(c) - 1.0) > EPSILON)
                return false;
        }

        return true;
    }


    /**
     * Maps the three unit basis vectors through the 3x3 block and takes their triple product,
     * which equals that block's determinant. A negative value means handedness is flipped; for
     * example, diag(-1,1,1) gives -1.
     */
    public boolean           isReflection() {
        PAN_CtlPoint         ex = new PAN_CtlPoint(1.0, 0.0, 0.0);
        PAN_CtlPoint         ey = new PAN_CtlPoint(0.0, 1.0, 0.0);
        PAN_CtlPoint         ez = new PAN_CtlPoint(0.0, 0.0, 1.0);

        ex = transformRelative(ex, ex);
        ey = transformRelative(ey, ey);
        ez = transformRelative(ez, ez);

        return (ex.cross(ey).dot(ez) < 0.0);
    }


    /**
     * Transposes only the upper 3x3 block; indices 3, 7, 11 and 12 to 15 are copied or left
     * without swapping. A null res allocates a new matrix, and res == this swaps in place. An
     * identity matrix skips the work and only loads identity into a distinct res. Example: a 5 at
     * (0,1) moves to (1,0).
     */
    public HMatrix           transpose(HMatrix res) {
        if (res == null)
            return transpose(new HMatrix());

        if (!isIdentity()) {
            final double[]   mat = m_matrix;
            final double[]   resMat = res.m_matrix;
            double           temp;

            // The in-place path swaps only the three mirrored pairs, because the diagonal and
            // column 3 already sit where they belong.
            if (res == this) {
                temp = mat[4]; mat[4] = mat[1]; mat[1] = temp;
                temp = mat[8]; mat[8] = mat[2]; mat[2] = temp;
                temp = mat[9]; mat[9] = mat[6]; mat[6] = temp;
            }
            else {
                resMat[0]  = mat[0]; resMat[5]  = mat[5]; resMat[10] = mat[10]; resMat[15] = mat[15];
                resMat[3]  = mat[3]; resMat[12] = mat[12]; resMat[7] = mat[7]; resMat[13] = mat[13];
                resMat[11] = mat[11]; resMat[14] = mat[14];

                resMat[4]  = mat[1]; resMat[1]  = mat[4];
                resMat[8]  = mat[2]; resMat[2]  = mat[8];
                resMat[9]  = mat[6]; resMat[6]  = mat[9];
            }
        }
        else {
            if (res != this)
                res.loadIdentity();
        }

        return res;
    }


    public HMatrix           transpose() {
        return transpose(this);
    }


    /**
     * Computes the full 4x4 inverse into res, allocating it when null and overwriting this matrix
     * when res == this. An identity input only loads identity into a distinct res. When the
     * determinant is exactly 0.0, res is filled with zeros and returned, so callers detect a
     * singular input by that all-zero result.
     */
    public HMatrix           invert(HMatrix res) {
        if (res == null)
            return invert(new HMatrix());

        if (!isIdentity()) {
            double[] mm;
            double[] im;

            // Inverting in place copies the source first; otherwise im and mm would be the same
            // array, and entries written early would corrupt cofactors computed later.
            if (res == this) {
                mm = new double[ARRSIZE];
                System.arraycopy(m_matrix, 0, mm, 0, ARRSIZE);
            }
            else
                mm = m_matrix;

            // s0 to s5 are the 2x2 minors of rows 0 and 1, and c0 to c5 are those of rows 2 and 3.
            // Pairing them (Laplace expansion over the two row pairs) gives the determinant and
            // every cofactor with few multiplications.
            final double     s0 = mm[0] * mm[5] - mm[4] * mm[1];
            final double     s1 = mm[0] * mm[6] - mm[4] * mm[2];
            final double     s2 = mm[0] * mm[7] - mm[4] * mm[3];
            final double     s3 = mm[1] * mm[6] - mm[5] * mm[2];
            final double     s4 = mm[1] * mm[7] - mm[5] * mm[3];
            final double     s5 = mm[2] * mm[7] - mm[6] * mm[3];

            final double     c5 = mm[10] * mm[15] - mm[14] * mm[11];
            final double     c4 = mm[9]  * mm[15] - mm[13] * mm[11];
            final double     c3 = mm[9]  * mm[14] - mm[13] * mm[10];
            final double     c2 = mm[8]  * mm[15] - mm[12] * mm[11];
            final double     c1 = mm[8]  * mm[14] - mm[12] * mm[10];
            final double     c0 = mm[8]  * mm[13] - mm[12] * mm[9];


            im = res.m_matrix;

            // denom is the determinant; for diag(2,2,2,1), s0 = 4 and c5 = 2, so it is 8.
            double denom = (s0 * c5) - (s1 * c4) + (s2 * c3) + (s3 * c2) -
                           (s4 * c1) + (s5 * c0);

            if (denom == 0.0) {
              for (int i = 0; i < ARRSIZE; i++)
                im[i] = 0;
              return res;

            }


            // Each entry is a signed cofactor placed in transposed position (the adjugate), which
            // is divided by the determinant below.
            im[0]  = (mm[5] * c5) - (mm[6] * c4) + (mm[7] * c3);
            im[4]  = -((mm[4] * c5) - (mm[6] * c2) + (mm[7] * c1));
            im[8]  = (mm[4] * c4) - (mm[5] * c2) + (mm[7] * c0);
            im[12] = -((mm[4] * c3) - (mm[5] * c1) + (mm[6] * c0));

            im[1]  = -((mm[1] * c5) - (mm[2] * c4) + (mm[3] * c3));
            im[5]  = (mm[0] * c5) - (mm[2] * c2) + (mm[3] * c1);
            im[9]  = -((mm[0] * c4) - (mm[1] * c2) + (mm[3] * c0));
            im[13] = (mm[0] * c3) - (mm[1] * c1) + (mm[2] * c0);

            im[2]  = (mm[13] * s5) - (mm[14] * s4) + (mm[15] * s3);
            im[6]  = -((mm[12] * s5) - (mm[14] * s2) + (mm[15] * s1));
            im[10] = (mm[12] * s4) - (mm[13] * s2) + (mm[15] * s0);
            im[14] = -((mm[12] * s3) - (mm[13] * s1) + (mm[14] * s0));

            im[3]  = -((mm[9] * s5) - (mm[10] * s4) + (mm[11] * s3));
            im[7]  = (mm[8] * s5) - (mm[10] * s2) + (mm[11] * s1);
            im[11] = -((mm[8] * s4) - (mm[9] * s2) + (mm[11] * s0));
            im[15] = (mm[8] * s3) - (mm[9] * s1) + (mm[10] * s0);

            // Takes the reciprocal once, so each entry needs one multiply instead of a divide.
            denom = 1.0 / denom;
            for (int k=0; k<ARRSIZE; ++k)
                im[k] *= denom;
        }
        else {
            if (res != this)
                res.loadIdentity();
        }

        return res;
    }


    public HMatrix           invert() {
        return invert(this);
    }


    /**
     * Builds a view rotation from an eye position (x,y,z) as seen from the origin. Row 2 is the
     * unit vector from the origin to the eye, row 0 is a right vector and row 1 is the up vector;
     * the translation stays zero and row 3 becomes (0,0,0,1). Example: eye (3,0,0) gives rows
     * (0,1,0), (0,0,1) and (1,0,0), and eye (0,0,5) gives identity.
     */
    public void              create_vmatrix(double x, double y, double z, double roll)
    {
       double eyex_rot,eyey_rot;
       double u_x, u_y, u_z;
       double l2u_x, l2u_y, l2u_z;
       double l2e_x, l2e_y, l2e_z;
       double lenu;

/* Clamp the eye position */
       if(x > HMatrix.MAX_COORD)
         x = HMatrix.MAX_COORD;
       else if(x < -HMatrix.MAX_COORD)
         x = -HMatrix.MAX_COORD;
       if(y > HMatrix.MAX_COORD)
         y = HMatrix.MAX_COORD;
       else if(y < -HMatrix.MAX_COORD)
         y = -HMatrix.MAX_COORD;
       if(z > HMatrix.MAX_COORD)
         z = HMatrix.MAX_COORD;
       else if(z < -HMatrix.MAX_COORD)
         z = -HMatrix.MAX_COORD;

    // Snaps eyes within 1E-12 of (0,0,1) or (0,0,-1) exactly onto those points.
    if (Math.abs(x) < HMatrix.TINY_EPSILON && Math.abs(y) < HMatrix.TINY_EPSILON && Math.abs(z - 1.0) < HMatrix.TINY_EPSILON) {
      x = 0.0;
      y = 0.0;
      z = 1.0;

    } else if (Math.abs(x) < HMatrix.TINY_EPSILON && Math.abs(y) < HMatrix.TINY_EPSILON && Math.abs(z + 1.0) < HMatrix.TINY_EPSILON) {

      x = 0.0;
      y = 0.0;
      z = -1.0;
    }

/*  a zero eye vector falls back to +z  */
       if(Math.abs(x) < HMatrix.TINY_EPSILON && Math.abs(y) < HMatrix.TINY_EPSILON && Math.abs(z) < HMatrix.TINY_EPSILON)
       {
          x = 0.0;
          y = 0.0;
          z = 1.0;
       }

      // The length is positive here because a zero eye was replaced by +z, so these divisions are
      // defined.
      lenu = Math.sqrt((x*x) + (y*y) + (z*z));
      l2e_x = x / lenu; // normalized vector point from orig to eye
      l2e_y = y / lenu;
      l2e_z = z / lenu;

      // When both horizontal parts are under 1/64, z × direction would be very short, so this
      // branch crosses with the y axis by default.
      if ((Math.abs(l2e_x) < HMatrix.AXIS_THRESHOLD) && (Math.abs(l2e_y) < HMatrix.AXIS_THRESHOLD)) {

  // vector is mostly aligned with the z axis

        if ((Math.abs(l2e_x) > TINY_EPSILON || Math.abs(l2e_y) > TINY_EPSILON) && (Math.abs(l2e_z - 1.0) < EPSILON)) {

      /* We are looking straight down */
          eyex_rot = eyey_rot = 0.0;
          // eyex_rot and eyey_rot are |y/x| and |x/y|; each stays 0 when its divisor is below
          // 1E-12.
          if(Math.abs(l2e_x) > HMatrix.TINY_EPSILON)
            eyex_rot = Math.abs(l2e_y / l2e_x);
          if(Math.abs(l2e_y) > HMatrix.TINY_EPSILON)
            eyey_rot = Math.abs(l2e_x / l2e_y);

          // Chooses the z cross product only when x and y are both positive, the squared gap of z
          // from 1 is under 1E-12, one ratio exceeds 1 and the two ratios differ by more than
          // EPSILON.
          if (((eyex_rot > 1.0 && eyex_rot != 0.0) || eyey_rot > 1.0 && eyey_rot != 0.0) && ((l2e_z - 1.0)*(l2e_z - 1.0) < HMatrix.TINY_EPSILON) && Math.abs(eyex_rot - eyey_rot) > HMatrix.EPSILON && (l2e_x > 0.0 && l2e_y > 0.0)) {

            // cross the z axis with the view direction
            u_x = 0 * l2e_z - 1 * l2e_y;
            u_y = 1 * l2e_x - 0 * l2e_z;
            u_z = 0 * l2e_y - 0 * l2e_x;

          } else {
            // cross the y axis with the view direction
            u_x = 1 * l2e_z - 0 * l2e_y;
            // y × direction = (z, 0, -x); for eye (0,0,5) this gives the right vector (1,0,0).
            u_y = 0 * l2e_x - 0 * l2e_z;
            u_z = 0 * l2e_y - 1 * l2e_x;
          }
        } else {
          // cross the y axis with the view direction
          u_x = 1 * l2e_z - 0 * l2e_y;
          u_y = 0 * l2e_x - 0 * l2e_z;
          u_z = 0 * l2e_y - 1 * l2e_x;
        }
      } else {

  // right vector: cross the z axis with the view direction

        u_x = 0 * l2e_z - 1 * l2e_y;
        // z × direction = (-y, x, 0), which is horizontal; for eye (3,0,0) it is (0,1,0).
        u_y = 1 * l2e_x - 0 * l2e_z;
        u_z = 0 * l2e_y - 0 * l2e_x;
      }

      // Guards the normalization below: a right vector with every part under 1E-12 is replaced by
      // the x axis.
      if((Math.abs(u_x) < HMatrix.TINY_EPSILON) && (Math.abs(u_y) < HMatrix.TINY_EPSILON) && (Math.abs(u_z) < HMatrix.TINY_EPSILON))
      {
         u_x = 1.0;
         u_y = 0.0;
         u_z = 0.0;
      }

      lenu = Math.sqrt((u_x*u_x) + (u_y*u_y) + (u_z*u_z));
      l2u_x = u_x/lenu;
      l2u_y = u_y/lenu;
      l2u_z = u_z/lenu;
/*  up vector = view direction x right vector */
      u_x = l2e_y*l2u_z - l2e_z*l2u_y;
      // When right is perpendicular to the direction, as both cross products make it, this up
      // vector is already unit length.
      u_y = l2e_z*l2u_x - l2e_x*l2u_z;
      u_z = l2e_x*l2u_y - l2e_y*l2u_x;

      // Rows 0 to 2 hold right, up and direction, so transform expresses world vectors in those
      // axes; an eye at distance d maps to (0, 0, d).
      setElement(0, 0, l2u_x);
      setElement(0, 1, l2u_y);
      setElement(0, 2, l2u_z);
      setElement(0, 3, 0.0);

      setElement(1, 0, u_x);
      setElement(1, 1, u_y);
      setElement(1, 2, u_z);
      setElement(1, 3, 0.0);

      setElement(2, 0, l2e_x);
      setElement(2, 1, l2e_y);
      setElement(2, 2, l2e_z);
      setElement(2, 3, 0.0);

      setElement(3, 0, 0.0);
      setElement(3, 1, 0.0);
      setElement(3, 2, 0.0);
      setElement(3, 3, 1.0);
    }


    /**
     * Prints rows in brackets, with a space before each value; identity prints as "[[ 1.0 0.0 0.0
     * 0.0][ 0.0 1.0 0.0 0.0]...]".
     */
    @Override
    public String            toString() {
        String           s = "[";

        for (int r=0; r<ROWS; ++r) {
            s += "[";
            for (int c=0; c<COLS; ++c)
                s += (" " + getElement(r, c));
            s += "]";
        }

        s += "]";

        return s;
    }


    /**
     * Full homogeneous 4-component multiply with no divide by w. src needs at least 4 entries.
     * dst is allocated with 4 entries when it is null.
     */
    public double[]          transform(double[] src, double[] dst) {
        if (src == null)
            return null;
        if (dst == null) dst = new double[4];


        final double[]   mat = m_matrix;

        double x       = src[0];
        double y       = src[1];
        double z       = src[2];
        double w       = src[3];
        // Unlike transform(PAN_CtlPoint), this uses row 3, so with w = 1 dst[3] carries the
        // projective w, which is -z for a frustum matrix.
        dst[0]     = x * mat[0]  + y * mat[1]  + z * mat[2]  + w * mat[3];
        dst[1]     = x * mat[4]  + y * mat[5]  + z * mat[6]  + w * mat[7];
        dst[2]     = x * mat[8]  + y * mat[9]  + z * mat[10] + w * mat[11];
        dst[3]     = x * mat[12] + y * mat[13] + z * mat[14] + w * mat[15];

        return dst;
    }


    /**
     * Maps each axis of the range to -1..1, with z negated. Example: x in [0,10] gives scale 0.2
     * and offset -1; z in [1,10] sends z = -1 to -1 and z = -10 to 1. Returns false and leaves the
     * identity when any extent is below 1E-7 in magnitude.
     */
    private boolean          setOrthoProjection(PAN_CtlRange range)
    {
        double           minX;
        double           maxX;
        double           minY;
        double           maxY;
        double           minZ;
        double           maxZ;
        double           width;
        double           height;
        double           depth;
        double           wFromW;


        minX = range.getMinX();
        maxX = range.getMaxX();
        minY = range.getMinY();
        maxY = range.getMaxY();
        minZ = range.getMinZ();
        maxZ = range.getMaxZ();
        width = maxX - minX;
        height = maxY - minY;
        depth = maxZ - minZ;
        if (Math.abs(width)  < 1E-7 ||
        Math.abs(height)  < 1E-7 ||
        Math.abs(depth) < 1E-7)
            return false;

        wFromW = 1.0;

        // Load up orthographic projection matrix into object
        setElement(0, 0,  2.0 / width);
        setElement(0, 3, -(maxX+minX)/width);
        setElement(1, 1,  2.0/height);
        setElement(1, 3,  -(minY+maxY)/height);
        setElement(2, 2,  -2.0/depth);
        setElement(2, 3,  -(minZ+maxZ)/depth);
        setElement(3, 3,  wFromW);

        return true;
    }


    /**
     * Builds the inverse of setOrthoProjection for the same range, mapping -1..1 back to each
     * axis's extent and undoing the z negation. For x in [0,10], (0,0) = 5 and (0,3) = 5, so -1
     * maps to 0. There is no extent check, and it returns true.
     */
    private boolean          setRangeMapping(PAN_CtlRange range)
    {
        double           minX;
        double           maxX;
        double           minY;
        double           maxY;
        double           minZ;
        double           maxZ;
        double           width;
        double           height;
        double           depth;
        double           wFromW;


        minX = range.getMinX();
        maxX = range.getMaxX();
        minY = range.getMinY();
        maxY = range.getMaxY();
        minZ = range.getMinZ();
        maxZ = range.getMaxZ();
        width = (maxX - minX);
        height = (maxY - minY);
        depth = (maxZ - minZ);
        wFromW = 1.0;

        setElement(0, 0, (width) / 2.0);
        setElement(0, 3, (minX+maxX)/2.0);

        setElement(1, 1, (height)/2.0 );
        setElement(1, 3, (minY+maxY)/2.0);

        setElement(2, 2, (depth)/ -2.0);
        setElement(2, 3, (minZ+maxZ)/ -2.0);

        setElement(3, 3, wFromW);

        return true;
    }


    // Frustum projection.
    private boolean          setFrustumProjection(PAN_CtlRange range)
    {
        // Perspective frustum with minZ as the near distance and maxZ as the far distance. Row 3
        // sets w to -z, so after dividing by w a point at z = -minZ gets depth -1 and one at z =
        // -maxZ gets +1. Example: minZ 1 and maxZ 10 give (2,2) = -11/9 and (2,3) = -20/9, so z =
        // -10 yields 10/10 = 1. Returns false when any extent is below 1E-7.
        double           minX;
        double           maxX;
        double           minY;
        double           maxY;
        double           minZ;
        double           maxZ;
        double           width;
        double           height;
        double           depth;
        double           wFromZ;
        double           wFromW;

        minX = range.getMinX();
        maxX = range.getMaxX();
        minY = range.getMinY();
        maxY = range.getMaxY();
        minZ = range.getMinZ();
        maxZ = range.getMaxZ();
        width = (maxX - minX);
        height = (maxY - minY);
        depth = (maxZ - minZ);
        if (Math.abs(width)  < 1E-7 ||
        Math.abs(height)  < 1E-7 ||
        Math.abs(depth) < 1E-7)
            return false;

        wFromZ = -1.0;
        wFromW = 0.0;


        setElement(0, 0,  2.0 * minZ / width);
        setElement(0, 2, (maxX+minX) / width);

        setElement(1, 1,  2.0*minZ / height );
        setElement(1, 2,  (minY+maxY) / height);

        setElement(2, 2,  -(minZ+maxZ) / depth);
        setElement(2, 3,  -2.0*minZ*maxZ / depth);

        setElement(3, 2,  wFromZ);
        setElement(3, 3,  wFromW);

        return true;
    }


    /**
     * Builds the inverse of setFrustumProjection for the same range, taking clip coordinates back
     * to eye space; z comes from w (-1), and w comes from the last row. It requires maxZ and
     * minZ·maxZ to have magnitude at least 1E-7, which also keeps the 2·minZ divisors nonzero; the
     * x and y extents are not checked.
     */
    private boolean          setPerspectiveProjection(PAN_CtlRange range)
    {
        double           minX;
        double           maxX;
        double           minY;
        double           maxY;
        double           minZ;
        double           maxZ;
        double           width;
        double           height;
        double           depth;
        double           zFromZ;
        double           zFromW;

        minX = range.getMinX();
        maxX = range.getMaxX();
        minY = range.getMinY();
        maxY = range.getMaxY();
        minZ = range.getMinZ();
        maxZ = range.getMaxZ();
        width = (maxX - minX);
        height = (maxY - minY);
        depth = (maxZ - minZ);

        if (Math.abs(maxZ) < 1E-7 ||
        Math.abs(minZ*maxZ) < 1E-7)
            return false;

        zFromZ = 0.0;
        zFromW = -1.0;

        setElement(0, 0,  width / (2.0 * minZ));
        setElement(0, 3,  (maxX+minX) / (2.0 * minZ));

        setElement(1, 1,  height / (2.0 * minZ));
        setElement(1, 3,  (minY+maxY) / (2.0 * minZ));

        setElement(2, 2,  zFromZ);
        setElement(2, 3,  zFromW);

        setElement(3, 2,  -depth / (2.0 * maxZ * minZ));
        setElement(3, 3,  (minZ+maxZ) / (2.0 * maxZ * minZ));

        return true;
    }



    // Viewport Mapping.
    private boolean          setViewportMapping(double[] viewport)
    {
        // Maps x from -1..1 to viewport[0]..viewport[0]+viewport[2], flips y so that +1 lands at
        // -viewport[1], and maps z to 0..1. Example: {0,0,800,600} sends x -1 to 0 and 1 to 800,
        // and y 1 to 0 and -1 to 600. Returns true.
        setElement(0, 0, (0.5 * viewport[2]));
        setElement(0, 3, (0.5 * viewport[2]) + viewport[0]);

        setElement(1, 1, (-0.5 * viewport[3]));
        setElement(1, 3, (viewport[3]) - (0.5 * viewport[3]) - viewport[1]);

        setElement(2, 2, (0.5));
        setElement(2, 3, (0.5));

        return true;
    }


    /**
     * Builds the inverse of setViewportMapping. With {0,0,800,600}, pixel x 800 maps to 1, pixel y
     * 0 maps to 1, and depth 0..1 maps to -1..1.
     */
    private boolean          setWindowProjection(double[] viewport)
    {
      if (    (Math.abs(viewport[2])  < 1.0E-6)
           || (Math.abs(viewport[3]) < 1.0E-6))
            return false;

        setElement(0, 0, (2.0 / (viewport[2])));
        setElement(0, 3, -2.0 * (viewport[0] / viewport[2]) - 1.0);

        setElement(1, 1, (-2.0 / (viewport[3])));
        setElement(1, 3, -2.0 * (viewport[1] / viewport[3]) + 1.0);

        setElement(2, 2, (2.0));
        setElement(2, 3, -1.0);

        return true;
    }


    /**
     * Writes into dst, which must not be null, a blend between identity at t = 0 and this matrix.
     * The rotation angle about this matrix's own axis is scaled by t, and so is the translation. A
     * t outside [0,1] returns false and leaves dst untouched. Example: t = 0 gives angle 0, which
     * setMatrix(axis, angle) skips, so the rotation block stays identity and the translation is
     * zero.
     */
    public boolean           slerp(double t, HMatrix dst) {
        if ((t < 0.0) || (t > 1.0))
            return false;

        HMatrix          rotationOnly = new HMatrix();
        HMatrix          identity = new HMatrix();
        HMatrix          relativeRotation = new HMatrix();

        PAN_CtlPoint         scales;
        PAN_CtlPoint         trans;

        double           rot;
        double           totrot;
        PAN_CtlPoint         rot_axis;
        HMatrix          rot_mat;

        //
        // separate current matrix into a rotation
        //  matrix, a scaling matrix and a translation vector
        //
        scales = getScales();

        // Dividing row i by its length removes the scale, so the trace-based angle and axis work
        // on a rotation.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
        rotationOnly.setElement(i,j, getElement(i, j) / scales.coord(i));
        //
        // relativeRotation = transpose(identity) * rotationOnly
        //
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
        {
           // Because the left factor is identity, this triple loop reproduces rotationOnly entry
           // by entry, accumulating each entry from 0.
           relativeRotation.setElement(i,j, 0.);
           for (int k = 0; k < 3; k++)
               relativeRotation.setElement(i, j,
               relativeRotation.getElement(i, j) + identity.getElement(k, i) * rotationOnly.getElement(k, j));
        }

        //
        // totrot = accumulated rotation angle
        //
        totrot = relativeRotation.getRotationAngle();
        // The axis and full angle come from the unscaled rotation; only the angle is then scaled
        // by t.
        rot_axis  = relativeRotation.getRotationAxis();
        rot = t * totrot;
        rot_mat   = new HMatrix(rot_axis,rot);

        // The scales vector goes through offset, scale(t) and translate with (1,1,1), and is then
        // applied to dst as relative row scaling.
        trans = new PAN_CtlPoint(1.0, 1.0, 1.0);

         scales.offset(trans);

         scales.scale(t);

         scales.translate(trans);

        //
        // interpolate the translation
        //
        trans = getTranslation();
        // The translation is t times this matrix's translation and is set absolutely on dst as the
        // last step.
        trans.scale(t);

        //
        // return currently interpolated matrix
        //
        dst.loadIdentity();

        // Only the 3x3 rotation block is copied over the identity in dst.
        for (int i = 0; i < 3; i++)
          for (int j = 0; j < 3; j++)
        dst.setElement(i,j, rot_mat.getElement(i,j));

        dst.scale(scales, false);
        dst.translate(trans, true);

         return true;
    }

// Rotation angle derived from the trace of the upper 3x3 block.
    private double	   getRotationAngle() {
        // Adds 1 and then subtracts 2, so cosang = (trace3x3 - 1) / 2. Example: identity gives
        // trace 3, cosine 1, angle 0. Traces that rounding pushes outside [-1, 3] are clamped so
        // the cosine stays within [-1, 1].
        double Trace  = getElement(0,0) + getElement(1,1) + getElement(2,2) + 1;
        double cosang = Math.max(-1.0, Math.min(1.0, 0.5 * (Trace - 2)));
       return Math.acos(cosang);
    }

    /**
     * For angles strictly between 0 and π, the axis comes from the antisymmetric part; a rotation
     * of π/2 about z gives (0,0,2), which normalizes to (0,0,1). At π that part vanishes, so the
     * axis is recovered from the largest diagonal entry. An angle of 0 has no defined axis, and
     * the method returns (1,0,0).
     */
    private PAN_CtlPoint	getRotationAxis() {
        double	angle;
        PAN_CtlPoint	vector;
        angle = getRotationAngle();
        vector = new PAN_CtlPoint();
        if (angle > 0.) {
          if (angle < Math.PI) {
       /* axis is defined by eigenvector for eigenvalue of 1 */
            vector.x = getElement(2,1) - getElement(1,2);
            vector.y = getElement(0,2) - getElement(2,0);
            vector.z = getElement(1,0) - getElement(0,1);
            vector.normalize();
          } else {

     /* rotation by pi: derive the axis from the largest diagonal element */
              if (getElement(0,0) >= getElement(1,1))
                {
                  if (getElement(0,0) >= getElement(2,2))
                    // chose member (0,0) on diagonal
                    {
                      // At π, m00 - m11 - m22 + 1 equals 4x², so this yields x, and the
                      // off-diagonal entries equal 2xy and 2xz, so scaling them by 0.5/x gives y
                      // and z. Rotating π about x (diag(1,-1,-1)) gives x = 1.
                      vector.x = 0.5 * Math.sqrt( getElement(0,0) - getElement(1,1)
                                                  - getElement(2,2) + 1);
                      double div = 0.5 / vector.x;
                      vector.y = getElement(0,1) * div;
                      vector.z = getElement(0,2) * div;
                    }
                  else
                    // chose member (2,2) on diagonal
                    {
                      vector.z = 0.5 * Math.sqrt( getElement(2,2) - getElement(0,0)
                                                  - getElement(1,1) + 1);
                      double div = 0.5 / vector.z;
                      vector.x = getElement(0,2) * div;
                      vector.y = getElement(1,2) * div;
                    }
                }
              else
                {
                  if (getElement(1,1) >= getElement(2,2))
                    // chose member (1,1) on diagonal
                    {
                      vector.y = 0.5 * Math.sqrt( getElement(1,1) - getElement(0,0)
                                                  - getElement(2,2) + 1);
                      double div = 0.5 / vector.y;
                      vector.x = getElement(0,1) * div;
                      vector.z = getElement(1,2) * div;
                    }
                  else
                    // chose member (2,2) on diagonal
                    {
                      vector.z = 0.5 * Math.sqrt( getElement(2,2) - getElement(0,0)
                                                  - getElement(1,1) + 1);
                      double div = 0.5 / vector.z;
                      vector.x = getElement(0,2) * div;
                      vector.y = getElement(1,2) * div;
                    }
            }
          }
        }
         else
        {
          // the angle is not above zero: arbitrarily pick the x axis
          vector.x = 1.;
          vector.y = 0.;
          vector.z = 0.;
        }
        return vector;
    }
    /**
     * Extracts angles for R = Rx·Ry·Rz from the row-normalized 3x3 block: (0,2) is sin y, (1,2)
     * with (2,2) gives x, and (0,1) with (0,0) gives z. Returns true only in the regular case. It
     * returns false for a null theta, or when y sits exactly at ±π/2, where z is set to 0 and x
     * holds the combined rotation. Example: a rotation of 0.3 about x alone yields (0.3, 0, 0) and
     * true.
     */
    public boolean getEulerAnglesXYZ(PAN_CtlPoint theta) {
       if (theta == null) return false;
       // assume the matrix is only scale and rotation
       PAN_CtlPoint   scale = getScales();
       HMatrix        rot   = HMatrix.IDENTITY();
       // we need a rotation only with no scale therefore normalize.
       for (int i = 0; i<3; i++)
           for (int j = 0; j<3; j++)
               rot.setElement(i,j,getElement(i,j)/scale.coord(i));
       // Math.asin returns values within [-π/2, π/2], so the two other branches run only at those
       // exact bounds or when asin yields NaN.
       theta.y = Math.asin(rot.getElement(0,2));

       /*Check for singularity*/
       if (theta.y < Math.PI/2.) {
            if (theta.y > -(Math.PI/2.)) {
                 theta.x = Math.atan2(-rot.getElement(1,2),rot.getElement(2,2));
                 theta.z = Math.atan2(-rot.getElement(0,1),rot.getElement(0,0));
                 return true;
            } else { // theta.y == -(Math.PI/2.)
                // At y = -π/2 the x and z rotations act about the same axis, so only their
                // combination can be recovered.
                theta.x = -Math.atan2(rot.getElement(1,0),rot.getElement(1,1));
                theta.z = 0.;
            }
       } else { // theta.y == Math.PI/2.
           theta.x = Math.atan2(rot.getElement(1,0),rot.getElement(1,1));
           theta.z = 0.;
       }
       return false;
    }


}
