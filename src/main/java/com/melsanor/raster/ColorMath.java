package com.melsanor.raster;

import com.melsanor.core.PAN_CtlRange;

/**
 * Small helpers of the raster renderer: the parts of a Windows colour (0x00BBGGRR), the byte
 * sizes of bitmap rows, and the mapping of pixel ranges under the quarter turns (TURN_0 to
 * TURN_270 of RasterRenderer) of the output.
 * <p>
 * Bounds hold a rectangle as (minX, maxX, minY, maxY) = (left, top, right, bottom), the order
 * their constructor takes.
 */
final class ColorMath {

    private ColorMath() {
    }

    static int red(int color) {
        // Red is the low byte: 0x00336699 gives red 0x99, green 0x66, blue 0x33.
        return color & 0xFF;
    }

    static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    static int blue(int color) {
        return (color >> 16) & 0xFF;
    }

    /**
     * Bytes in a bitmap row of the given number of bits, padded to 4 bytes.
     */
    static int rowStride(int bits) {
        // Rounds up to whole 32-bit words: 100 bits give 16 bytes, 32 bits give 4, 0 bits give 0.
        return ((bits + 31) >> 5) << 2;
    }

    /**
     * Bytes in a row of the output bitmap of the given number of bits, padded to 4 bytes like
     * rowStride, since the rows go into the same bitmaps.
     */
    static int rowBytes(int bits) {
        return rowStride(bits);
    }

    /**
     * Number of pixels (bits) in a row of the given number of bytes.
     */
    static int lineByteCount(int lineBytes) {
        // Counts every bit of the bytes, padding included: 16 bytes give 128.
        return lineBytes * 8;
    }

    /**
     * Cuts the clip rectangle to the destination rectangle of the state, into out.
     */
    static void clipToBounds(RenderState state, Bounds clip, Bounds out) {
        Bounds dest = state.destinationRect;
        // Without a destination rectangle, the clip is copied unchanged.
        if (dest == null) {
            out.minX = clip.minX;
            out.maxX = clip.maxX;
            out.minY = clip.minY;
            out.maxY = clip.maxY;
            return;
        }
        out.minX = Math.max(clip.minX, dest.minX);
        out.maxX = Math.max(clip.maxX, dest.maxX);
        out.minY = Math.min(clip.minY, dest.minY);
        out.maxY = Math.min(clip.maxY, dest.maxY);
    }

    /**
     * Turns a pixel range clockwise by the quarter turns first + second, inside an image whose
     * last column and row are maxX and maxY.
     */
    static void rotateRange(PAN_CtlRange range, int first, int second, int maxX, int maxY) {
        // The mask keeps 0 to 3 turns for any sum: 3 + 2 gives 1, and -1 gives 3.
        int turns = (first + second) & 3;
        for (int i = 0; i < turns; i++) {
            double x0 = range.min.x, y0 = range.min.y, x1 = range.max.x, y1 = range.max.y;
            // Each turn maps (x, y) to (maxY - y, x): with maxX 9, maxY 4, x 0..2 and y 1..3
            // become x 1..3 and y 0..2.
            range.min.x = maxY - y1;
            range.max.x = maxY - y0;
            range.min.y = x0;
            range.max.y = x1;
            // The extents swap, so the next turn works in the turned image.
            int t = maxX;
            maxX = maxY;
            maxY = t;
        }
    }

    /**
     * Mirrors a pixel range for the quarter turns first + second: one turn mirrors the rows, two
     * turns both, three turns the columns; maxX and maxY are the last column and row.
     */
    static void flipRange(PAN_CtlRange range, int first, int second, int maxX, int maxY) {
        int turns = (first + second) & 3;
        // Mirroring swaps the ends, so min stays at most max: with maxX 9, x 0..2 becomes 7..9.
        if (turns == 2 || turns == 3) {
            double x0 = range.min.x;
            range.min.x = maxX - range.max.x;
            range.max.x = maxX - x0;
        }
        if (turns == 1 || turns == 2) {
            double y0 = range.min.y;
            range.min.y = maxY - range.max.y;
            range.max.y = maxY - y0;
        }
    }
}
