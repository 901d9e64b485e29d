package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Implements the point primitive that has a specified {@link #kind type}.
 */
public class KindedElement extends GeometryPrimitive {
    /** First kind identifier. */
    public static final int KIND_0 = 0;

    /** Second kind identifier. */
    public static final int KIND_1 = 1;

    /** Third kind identifier. */
    public static final int KIND_2 = 2;

    /** Fourth kind identifier. */
    public static final int KIND_3 = 3;

    private int kind;

    /**
     * Creates a kinded point element.
     */
    public KindedElement() {
        kind = KIND_0;
    }

    /**
     * Clones another <code>KindedElement</code> into this object.
     * @param other point primitive to clone
     */
    public KindedElement(final KindedElement other) {
        super(other);
        kind = other.kind;
    }

    /**
     * Creates and returns a copy of this <code>KindedElement</code> object.
     * @return copy of this <code>KindedElement</code> object
     */
    @Override
    public GeometryPrimitive copy() {
        return new KindedElement(this);
    }

    @Override
    public boolean read(final ConvertedInputStream input) throws IOException {
        // kind is read only after the base data has been read successfully. On failure, it keeps
        // its previous value.
        if (!super.read(input)) {
            return false;
        }

        kind = input.readInt();
        return true;
    }

    /**
     * Returns 0. This primitive does not have points.
     * @return 0
     */
    @Override
    public int getDegree() {
        return 0;
    }

    /**
     * Returns 0. This primitive does not have points.
     * @return 0
     */
    @Override
    public int getPointCount() {
        return 0;
    }

    /**
     * Returns the kind of this geometry primitive.
     * @return 11
     */
    @Override
    public int getTypeCode() {
        // The kind is fixed at 11 whatever type was read. getType returns the value that was read.
        return 11;
    }

    /**
     * Returns an empty array.
     * @return an empty array
     */
    @Override
    public PAN_CtlPoint[] getControlPoints() {
        return new PAN_CtlPoint[0];
    }

    /**
     * Returns an empty array.
     * @return an empty array
     */
    @Override
    public int[] getControlIndices() {
        return new int[0];
    }

    /**
     * Length is always zero.
     * @return zero
     */
    @Override
    public double getLength() {
        return 0.0;
    }

    /**
     * Passes this element to the given visitor.
     * @param visitor visitor that processes this geometry element
     */
    @Override
    public void accept(final ShapeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Returns <code>false</code>.
     * @return <code>false</code>
     */
    @Override
    public boolean isPeriodic() {
        return false;
    }

    /**
     * Returns the type value read for this element. Default value is
     * {@link #KIND_0}.
     * @return the type value of this element
     */
    public int getType() {
        return kind;
    }
}
