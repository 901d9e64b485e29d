/*
 * Holds index and weight pairs fixed at construction and implements Comparable through
 * compareEntries, so arrays or lists of entries sort with the standard library sorts.
 */
package com.melsanor.geom3d.mesh;

/**
 * <p>Title: Mesh Attribute Sorting Class.</p>
 *
 * <p>Description: Holds two indices and two weights; entries are ordered
 *                 by primary weight, then secondary weight, then primary
 *                 index, then secondary index.</p>
 */
public class SortableEntry implements Comparable {
    final int primaryIndex;
    final int secondaryIndex;
    final double primaryWeight;
    final double secondaryWeight;

    SortableEntry(int pIndex, int sIndex, double pWeight, double sWeight) {
        primaryIndex = pIndex;
        secondaryIndex = sIndex;
        primaryWeight = pWeight;
        secondaryWeight = sWeight;
    }

    public final int getPrimaryIndex() {
        return primaryIndex;
    }

    public final int getSecondaryIndex() {
        return secondaryIndex;
    }

    public final double getPrimaryWeight() {
        return primaryWeight;
    }

    public final double getSecondaryWeight() {
        return secondaryWeight;
    }


    public final int compareEntries(SortableEntry rhs) {
        // Weights compare by the sign of their difference, giving -1 or 1; for example 0.25
        // against 0.5 gives w = -0.25 and returns -1. A NaN weight makes w != 0.0 true and w < 0.0
        // false, so it returns 1.
        double w = primaryWeight - rhs.primaryWeight;
        if (w != 0.0) {
            return (w < 0.0 ? (-1) : 1);
        }
        w = secondaryWeight - rhs.secondaryWeight;
        if (w != 0.0) {
            return (w < 0.0 ? (-1) : 1);
        }
        // Index ties return the raw difference, so 3 against 7 returns -4; callers use only its
        // sign.
        int i = primaryIndex - rhs.primaryIndex;
        if (i != 0) {
            return i;
        }
        return secondaryIndex - rhs.secondaryIndex;
    }

    /**
     * Throws ClassCastException for any argument that is not a SortableEntry.
     */
    public int compareTo(Object o) {
        return compareEntries((SortableEntry)o);
    }
}
