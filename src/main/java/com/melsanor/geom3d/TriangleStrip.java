/*
 * Growable triangle strip stored as three parallel int rows. reset seeds two entries, and each
 * append adds one, writing rows 1 and 2 at the new position and row 0 one position back, so row 0
 * trails the other rows by one. count includes the two seed entries, which toString subtracts.
 * reverse, appendStrip and the copy constructor work on the first count entries.
 */
package com.melsanor.geom3d;

public class TriangleStrip {

    private static final double GROWTH_FACTOR = 0.1;

    private int[][] indices = null;
    private int count = 0;

    private boolean ccw = true;
    private int sourceId = -1;

    public TriangleStrip(int size) {
        // Each row gets size + 3 slots, so reset always has the two columns it writes.
        indices = new int[3][size + 3];
    }

    /**
     * Rows are copied at exactly count length, leaving no spare capacity; the next append grows
     * them through ensureCapacity.
     */
    public TriangleStrip(TriangleStrip other) {

        this.count = other.size();
        this.indices = new int[3][];

        for (int c = 0; c < 3; c++) {
            int[] data = new int[count];

            System.arraycopy(other.indices[c], 0, data, 0, count);
            indices[c] = data;
        }
        this.ccw = other.isCcw();
    }

    /**
     * Reset the state of this triangle strip with these index values. The original data is assumed to be invalid.
     */
    public void reset(boolean ccw, int indexA, int indexB, int indexC, int indexD, int sourceId) {

        this.ccw = ccw;
        this.indices[1][0] = indexA;
        this.indices[2][0] = indexB;
        this.indices[1][1] = indexC;
        this.indices[2][1] = indexD;
        this.count = 2;
        this.sourceId = sourceId;
    }

    /**
     * Meant to follow reset, since it writes row 0 at count - 1. With count 2 it sets
     * indices[0][1] and the third column of rows 1 and 2, leaving count at 3.
     */
    public void append(int indexA, int indexB, int indexC) {

        ensureCapacity(count + 1);

        indices[0][count - 1] = indexA;
        indices[1][count] = indexB;
        indices[2][count] = indexC;
        ++count;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getFirstIndex(int pos) {
        return (pos < count) ? indices[0][pos] : 0;
    }

    public int getSecondIndex(int pos) {
        return (pos < count) ? indices[1][pos] : 0;
    }

    public int getThirdIndex(int pos) {
        return (pos < count) ? indices[2][pos] : 0;
    }

    public int size() {
        return count;
    }

    /**
     * Answers 0 unless there is more than the two seed entries; with count 5 it reads
     * indices[0][3].
     */
    public int getSecondLastIndex() {
        return (count > 2) ? indices[0][count - 2] : 0;
    }

    /**
     * Decrements count first, so with count 5 it returns indices[0][3] and leaves count at 4; with
     * two or fewer entries it answers 0 and changes nothing.
     */
    public int removeLast() {
        return (count > 2) ? indices[0][--count - 1] : 0;
    }

    public void clear() {
        count = 0;
    }

    public boolean isCcw() {
        return ccw;
    }

    public void setCcw(boolean ccw) {
        this.ccw = ccw;
    }

    // reverse the order of elements in the strip
    public void reverse() {

        // Each row is reversed on its own over its first count entries, and ccw flips with it.
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < (count / 2); b++) {

                int tmp = indices[a][b];
                indices[a][b] = indices[a][count - b - 1];
                indices[a][count - b - 1] = tmp;
            }
        }
        ccw = !ccw;
    }

    // Append the specified strip to this triangle strip
    public void appendStrip(TriangleStrip strip) {

        // Capacity is reserved once up front. Entries from position 3 of the other strip are
        // appended, taking row 0 from the position before, which is the offset append expects.
        ensureCapacity(count + strip.size());

        for (int s = 3; s < strip.size(); s++) {
            append(strip.getFirstIndex(s - 1), strip.getSecondIndex(s), strip.getThirdIndex(s));
        }
    }

    // make it garbage
    public void releaseData() {
        // After this, any append, reset or index read throws NullPointerException.
        indices = null;
    }

    @Override
    public String toString() {
        return "ccw: " + ccw + ", size: " + (count - 2);
    }

    private final void ensureCapacity(int desiredCapacity) {

        int capacity = indices[0].length;

        if (capacity < desiredCapacity) {

            // Grows by at least ten percent: capacity 103 needing 104 becomes max(104, 103 + 10) =
            // 113, and each row is copied in full.
            int newCapacity = Math.max(desiredCapacity, (capacity + (int) (capacity * GROWTH_FACTOR)));

            for (int a = 0; a < 3; a++) {
                int[] data = new int[newCapacity];

                System.arraycopy(indices[a], 0, data, 0, capacity);
                indices[a] = data;
            }
        }
    }

}
