/*
 * Rasterizes run-length-encoded source rows into an offscreen bitmap, scaling each axis and
 * applying one of four quarter-turn orientations plus a sub-orientation. render is the entry
 * point: it builds a scale map, picks a row copier by orientation and by whether averaging
 * applies, and restores the colours it changed. Every copier walks source rows firstRow..lastRow,
 * fetches each row through state.rows.locateLine and hands the decoded transitions to a
 * RasterFilters routine with a destination row or line index. setTargetRect, computeScale and the
 * dpi helpers write the shared RenderState fields the copiers read: the row and column range, the
 * destination rectangle and the scale factors. Bounds values are read here as left in minX, top in
 * maxX, right in minY and bottom in maxY.
 */
package com.melsanor.raster;

import com.melsanor.core.PAN_CtlRange;

/* package */class RasterRenderer {
    public static final int BITS_PER_WORD = 32;
    /**
     * Turn codes held in state.orientation and state.subOrientation; the switches in
     * updateViewport and render branch on the four TURN values.
     */
    public static final int TURN_0 = 0;
    public static final int TURN_90 = 1;
    public static final int TURN_180 = 2;
    public static final int TURN_270 = 3;
    public static final int FLIP_X = 4;
    public static final int FLIP_Y = 5;
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_MEDIUM = 1;
    public static final int QUALITY_HIGH = 2;
    public static final int QUALITY_BEST = 3;
    public static final int DITHER_NONE = 0;
    public static final int DITHER_ORDERED = 1;
    public static final int DITHER_ERROR = 2;
    public static final int DITHER_RANDOM = 3;
    /**
     * Byte budget computeBufferSize uses when bufferLimit is neither -1 nor positive.
     */
    public static final int MAX_SIZE_LIMIT = 32000;

    /**
     * Quarter turns exchange the roles of the two axes, so the scale factors are exchanged with
     * them.
     */
    private static void swapAxes(RenderState state) {
        double k = state.scaleX;
        state.scaleX = state.scaleY;
        state.scaleY = k;
    }

    /**
     * Destination offset of a source row. For example, scaleY 0.5 and y 3 give round(1.5) = 2.
     */
    private static int scaleY(RenderState state, int y) {
        return (int) Math.round(y * state.scaleY);
    }

    /**
     * Maps a source column to a destination column: the offset from the source left edge is
     * scaled, rounded, then shifted to the target left edge. With source left 10, scaleX 2 and
     * target left 5, column 12 maps to 4 + 5 = 9.
     */
    private static int mapX(RenderState state, int x) {
        return (int) (Math.round((x - state.sourceBounds.minX) * state.scaleX) + state.targetBounds.minX);
    }

    /**
     * Same mapping for rows, using the top edges held in the maxX fields of sourceBounds and
     * targetBounds.
     */
    private static int mapY(RenderState state, long height) {
        return (int) (Math.round((height - state.sourceBounds.maxX) * state.scaleY) + state.targetBounds.maxX);
    }

    /**
     * Adjusts the left and right columns in bb (minX and minY) so that their mapped positions
     * match the edges in vp. bb columns stay within 0..imageWidth-1. When scaleX is above 1 it
     * also rewrites vp's edges to the exact mapped positions.
     */
    private static void clipColumns(RenderState state, Bounds bb, Bounds vp) {
        int x;
        int i = state.imageWidth;

        // When scaling up, one source column spans several destination columns, so bb is widened
        // until it covers vp and vp is snapped outward to whole column boundaries.
        if (state.scaleX > 1.0) {
            // Clip the left side of the bounding box.
            x = mapX(state, bb.minX);
            // Steps left while the column still starts right of vp's left edge. With scaleX 2,
            // both origins 0, vp.minX 5 and bb.minX 3: column 3 maps to 6, column 2 maps to 4, so
            // the walk stops and vp.minX becomes 4.
            while (bb.minX > 0 && x > vp.minX) {
                bb.minX--;
                x = mapX(state, bb.minX);
            }
            vp.minX = x;

            // Clip the right side of the bounding box.
            x = mapX(state, bb.minY);
            while (bb.minY < i - 1 && x < vp.minY) {
                bb.minY++;
                x = mapX(state, bb.minY);
            }
            // The right edge becomes the pixel just before the next column's start, which is the
            // last destination pixel the column bb.minY covers.
            vp.minY = mapX(state, bb.minY + 1) - 1;
        } else {
            // Clip the left side of the bounding box.
            x = mapX(state, bb.minX);
            // At scale 1 or below, the walk first overshoots to the left (down to column 0). The
            // second loop then moves right to the first column whose mapped position reaches
            // vp.minX.
            while (bb.minX > 0 && x >= vp.minX) {
                bb.minX--;
                x = mapX(state, bb.minX);
            }
            while (bb.minX < i && x < vp.minX) {
                bb.minX++;
                x = mapX(state, bb.minX);
            }

            // Clip the right side of the bounding box.
            x = mapX(state, bb.minY);
            // The same two-pass search on the right: past the edge first, then back to the last
            // column that maps inside vp, never going below bb.minX.
            while (bb.minY < i - 1 && x <= vp.minY) {
                bb.minY++;
                x = mapX(state, bb.minY);
            }
            while (bb.minY > bb.minX && x > vp.minY) {
                bb.minY--;
                x = mapX(state, bb.minY);
            }
        }
    }

    /**
     * Row counterpart of clipColumns, using mapY on bb's top (maxX) and bottom (maxY) rows against
     * vp's top and bottom, bounded by imageHeight.
     */
    private static void clipRows(RenderState state, Bounds bb, Bounds vp) {
        int y;
        int i = state.imageHeight;

        if (state.scaleY > 1.0) {
            // Clip the top of the bounding box.
            y = mapY(state, bb.maxX);
            while (bb.maxX > 0 && y > vp.maxX) {
                bb.maxX--;
                y = mapY(state, bb.maxX);
            }
            // Snaps the viewport top to the mapped start of the chosen source row.
            vp.maxX = y;

            // Clip the bottom of the bounding box.
            y = mapY(state, bb.maxY);
            while (bb.maxY < i - 1 && y < vp.maxY) {
                bb.maxY++;
                y = mapY(state, bb.maxY);
            }
            // The bottom edge becomes the last destination line covered by row bb.maxY.
            vp.maxY = mapY(state, bb.maxY + 1) - 1;
        } else {
            // Clip the top of the bounding box.
            y = mapY(state, bb.maxX);
            // Overshoot upward first, then move down to the first row that maps at or below vp's
            // top.
            while (bb.maxX > 0 && y >= vp.maxX) {
                bb.maxX--;
                y = mapY(state, bb.maxX);
            }
            while (bb.maxX < i - 1 && y < vp.maxX) {
                bb.maxX++;
                y = mapY(state, bb.maxX);
            }

            // Clip the bottom of the bounding box.
            y = mapY(state, bb.maxY);
            while (bb.maxY < i - 1 && y <= vp.maxY) {
                bb.maxY++;
                y = mapY(state, bb.maxY);
            }

            // Unlike the column search, this backward step is bounded by row 0 rather than by the
            // top row.
            while (bb.maxY > 0 && y > vp.maxY) {
                bb.maxY--;
                y = mapY(state, bb.maxY);
            }
        }
    }

    /**
     * Recomputes the source row and column range and the destination rectangle from the current
     * range. Range and source bounds are carried into a common rotated frame, clipped there, and
     * the range is rotated back. It swaps imageWidth, imageHeight and the scales for quarter turns
     * and restores them, and it temporarily replaces sourceBounds. It reads scaleX and scaleY, so
     * they must be set first.
     */
    private static void updateViewport(RenderState state) {
        Bounds bb = new Bounds();
        Bounds vp = new Bounds();
        PAN_CtlRange range = new PAN_CtlRange();
        Bounds savedSource = new Bounds(state.sourceBounds);
        Bounds clipBB;
        int angle = 0;

        // Derives a residual angle from orientation and subOrientation. TURN_0 passes
        // subOrientation through, and each other turn uses a fixed table: orientation TURN_90 with
        // sub TURN_180 gives TURN_270. Orientation codes outside the four turns leave angle at
        // TURN_0.
        switch (state.orientation) {

        case TURN_0:
            angle = state.subOrientation;
            break;
        case TURN_90:
            if (state.subOrientation == TURN_90) {
                angle = TURN_0;
            } else if (state.subOrientation == TURN_180) {
                angle = TURN_270;
            } else if (state.subOrientation == TURN_270) {
                angle = TURN_180;
            } else {
                angle = TURN_90;
            }
            break;
        case TURN_180:
            if (state.subOrientation == TURN_90) {
                angle = TURN_180;
            } else if (state.subOrientation == TURN_180) {
                angle = TURN_90;
            } else if (state.subOrientation == TURN_270) {
                angle = TURN_0;
            } else {
                angle = TURN_270;
            }
            break;
        case TURN_270:
            if (state.subOrientation == TURN_90) {
                angle = TURN_270;
            } else if (state.subOrientation == TURN_180) {
                angle = TURN_0;
            } else if (state.subOrientation == TURN_270) {
                angle = TURN_90;
            } else {
                angle = TURN_180;
            }
            break;
        }

        // The current row and column range is packed as (x,y) corners and flipped by both
        // orientations into the viewport vp, laid out in the same Bounds order.
        range.min.x = state.firstColumn;
        range.min.y = state.firstRow;
        range.max.x = state.lastColumn;
        range.max.y = state.lastRow;
        ColorMath.flipRange(range, state.orientation, state.subOrientation, state.imageWidth - 1, state.imageHeight - 1);
        ColorMath.flipRange(range, 0, angle, state.imageWidth - 1, state.imageHeight - 1);
        vp.minX = (int) range.min.x;
        vp.maxX = (int) range.min.y;
        vp.minY = (int) range.max.x;
        vp.maxY = (int) range.max.y;

        // sourceBounds is rotated and flipped into the same frame, so that mapX and mapY inside
        // the clip helpers work in rotated coordinates.
        range.min.x = state.sourceBounds.minX;
        range.min.y = state.sourceBounds.maxX;
        range.max.x = state.sourceBounds.minY;
        range.max.y = state.sourceBounds.maxY;
        ColorMath.rotateRange(range, state.orientation, state.subOrientation, state.imageWidth, state.imageHeight);
        ColorMath.flipRange(range, state.orientation, state.subOrientation, state.imageWidth - 1, state.imageHeight - 1);
        ColorMath.flipRange(range, 0, angle, state.imageWidth - 1, state.imageHeight - 1);
        state.sourceBounds.minX = (int) range.min.x;
        state.sourceBounds.maxX = (int) range.min.y;
        state.sourceBounds.minY = (int) range.max.x;
        state.sourceBounds.maxY = (int) range.max.y;

        // clipBB is the same object as bb, so every adjustment below edits one rectangle, starting
        // from the current destination edges.
        bb.minX = state.destLeft;
        bb.maxX = state.destTop;
        bb.minY = state.destRight;
        bb.maxY = state.destBottom;
        clipBB = bb;

        // swap the x and y
        if (state.orientation == TURN_90 || state.orientation == TURN_270) {
            // Width, height and scales are exchanged so the clip loops measure columns and rows in
            // the rotated frame.
            int tmp = state.imageWidth;
            state.imageWidth = state.imageHeight;
            state.imageHeight = tmp;
            swapAxes(state);
        }

        // Mirrors the rectangle inside the target bounds. TURN_90 mirrors left and right, TURN_180
        // mirrors top and bottom, and TURN_270 mirrors both. For a target span of 0..100, columns
        // 10..30 become 70..90.
        if (angle != TURN_0) {
            int tmp;
            Bounds target = new Bounds(state.targetBounds);
            switch (angle) {
            case TURN_90:
                tmp = clipBB.minY;
                clipBB.minY = target.minY + target.minX - clipBB.minX;
                clipBB.minX = target.minY + target.minX - tmp;
                break;
            case TURN_180:
                tmp = clipBB.maxX;
                clipBB.maxX = target.maxX + target.maxY - clipBB.maxY;
                clipBB.maxY = target.maxX + target.maxY - tmp;
                break;
            case TURN_270:
                tmp = clipBB.minY;
                clipBB.minY = target.minY + target.minX - clipBB.minX;
                clipBB.minX = target.minY + target.minX - tmp;

                tmp = clipBB.maxX;
                clipBB.maxX = target.maxX + target.maxY - clipBB.maxY;
                clipBB.maxY = target.maxX + target.maxY - tmp;
                break;
            default:
                break;
            }
        }

        // Note the argument order: the viewport goes in as the helpers' bb and the destination
        // rectangle as their vp. The source range is therefore what gets walked, and the
        // destination rectangle is what gets snapped when scaling up.
        clipColumns(state, vp, clipBB);
        clipRows(state, vp, clipBB);
        // Restores the caller's sourceBounds, because the rotated copy was needed only by mapX and
        // mapY during clipping.
        state.sourceBounds = savedSource;

        // Undoes the earlier swap so width, height and scales are back in the unrotated frame.
        if (state.orientation == TURN_90 || state.orientation == TURN_270) {
            int tmp = state.imageWidth;
            state.imageWidth = state.imageHeight;
            state.imageHeight = tmp;
            swapAxes(state);
        }

        // Applying the same mirror a second time is its own inverse. 100 - (100 - 10) = 10, so the
        // clipped rectangle returns to the target frame.
        if (angle != TURN_0) {
            int tmp;
            Bounds target = new Bounds(state.targetBounds);
            switch (angle) {
            case TURN_90:
                tmp = clipBB.minY;
                clipBB.minY = target.minY + target.minX - clipBB.minX;
                clipBB.minX = target.minY + target.minX - tmp;
                break;
            case TURN_180:
                tmp = clipBB.maxX;
                clipBB.maxX = target.maxX + target.maxY - clipBB.maxY;
                clipBB.maxY = target.maxX + target.maxY - tmp;
                break;
            case TURN_270:
                tmp = clipBB.minY;
                clipBB.minY = target.minY + target.minX - clipBB.minX;
                clipBB.minX = target.minY + target.minX - tmp;

                tmp = clipBB.maxX;
                clipBB.maxX = target.maxX + target.maxY - clipBB.maxY;
                clipBB.maxY = target.maxX + target.maxY - tmp;
                break;
            default:
                break;
            }
        }

        // Rotates the clipped range back through the residual angle and then the orientation pair,
        // so it indexes the original image again.
        range.min.x = vp.minX;
        range.min.y = vp.maxX;
        range.max.x = vp.minY;
        range.max.y = vp.maxY;
        ColorMath.rotateRange(range, TURN_0, angle, state.imageWidth - 1, state.imageHeight - 1);
        ColorMath.rotateRange(range, state.orientation, state.subOrientation, state.imageWidth - 1, state.imageHeight - 1);
        vp.minX = (int) range.min.x;
        vp.maxX = (int) range.min.y;
        vp.minY = (int) range.max.x;
        vp.maxY = (int) range.max.y;

        // Clamps the new first and last columns into 0..imageWidth-1 and rows into
        // 0..imageHeight-1. Inverted corners are clamped but not reordered.
        state.firstColumn = Math.max(0, Math.min(vp.minX, state.imageWidth - 1));
        state.lastColumn = Math.min(Math.max(vp.minY, 0), state.imageWidth - 1);
        state.firstRow = Math.max(0, Math.min(vp.maxX, state.imageHeight - 1));
        state.lastRow = Math.min(Math.max(vp.maxY, 0), state.imageHeight - 1);

        // The destination rectangle, and with it destWidth and destHeight, changes only when
        // clipping moved one of its edges.
        if (clipBB.minX != state.destLeft || clipBB.maxX != state.destTop || clipBB.minY != state.destRight || clipBB.maxY != state.destBottom) {
            setSourceRect(state, clipBB);
        }
    }

	/* Calculate maximum number of rows to buffer */

    private static int computeBufferSize(RenderState ctl) {
        // Returns how many rows the offscreen buffer holds. For quarter turns it instead returns a
        // width in bits, because those copiers write source rows as destination columns.
        int nrows;

        switch (ctl.orientation) {
        case TURN_90:
        case TURN_270:
            // -1 means no limit: buffer every destination column.
            if (ctl.bufferLimit == -1) {
                nrows = ctl.destWidth;
            } else {
                int limit = ctl.bufferLimit > 0 ? ctl.bufferLimit : MAX_SIZE_LIMIT;
                // Budget bytes divided by the column height, times 8 bits per byte. A budget of
                // 32000 with destHeight 400 allows 8 * 80 = 640, which is then capped at
                // destWidth.
                nrows = 8 * (limit / ctl.destHeight);
                nrows = Math.min(nrows, ctl.destWidth); /* Clip number of rows to buffer */
            }
            // Converted to 8 times ColorMath.rowBytes of that count. At least one column is kept,
            // so a budget smaller than one column still yields a buffer.
            nrows = 8 * (ColorMath.rowBytes(Math.max(nrows, 1))); /* rowSize not rows */
            break;

        default:
            // Unlimited: one buffer row per destination row.
            if (ctl.bufferLimit == -1) {
                nrows = ctl.destHeight;
            } else {
                int limit = ctl.bufferLimit > 0 ? ctl.bufferLimit : MAX_SIZE_LIMIT;
                // Rows that fit the budget. If ColorMath.rowBytes(destWidth) were 100, a
                // 32000-byte budget would give 320 rows, capped at destHeight.
                nrows = limit / ColorMath.rowBytes(ctl.destWidth);
                nrows = Math.min(nrows, ctl.destHeight);
            }
            nrows = Math.max(nrows, 1);
            break;
        }
        return nrows;
    }

    /*
     * copyRowsDirect:
     *
     * Copy rows of bits from source bounding box to destination viewport,
     * rotating, scaling, and flipping along the way.
     */
    private static int copyRowsDirect(RenderState state) {
        // Row copier for unrotated output without averaging. Sub-orientations TURN_180 and
        // TURN_270 fill the buffer from row 0 downward, while the others fill from the last buffer
        // row upward. It returns -1 only when allocation fails; when the buffer fills before
        // lastRow it stops early and still returns 0.
        boolean flipped = state.subOrientation == TURN_180 || state.subOrientation == TURN_270;
        if (!ImageUtil.allocateImage(state, state.destWidth, computeBufferSize(state))) {
            return -1;
        }
        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        int rowBits = bitmap.header.width;
        int rowSize = ColorMath.rowBytes(rowBits);
        int bufferedBits = bitmap.header.height; /*Initialize to the number of buffered rows */
        int outrow = 0;
        int numbufbits = 0;
        // Destination offset of the first source row, subtracted from later offsets so that output
        // line counts start at 0.
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */
        byte[] workLine = null;

        RunDecoder rle = new RunDecoder();
        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            rle = state.rows.locateLine(hy, rle);

            // A buffer that is already full ends the copy rather than writing past it.
            if (flipped) {
                if (outrow > bufferedBits - 1) {
                    return 0;
                } else {
                    workLine = state.bitmap.pixels[outrow];
                }
            } else {
                if (bufferedBits - 1 - outrow < 0) {
                    return 0;
                } else {
                    workLine = state.bitmap.pixels[bufferedBits - 1 - outrow];
                }
            }
            RasterFilters.clearBits(state, rle.decodeTransitions(), state.firstColumn, state.lastColumn, rowBits, workLine);
            outrow++;

            // nncel is the number of destination lines covered once this source row is done.
            // Scaling up, it can exceed numbufbits by more than one, and the row is then
            // replicated below.
            int nncel;
            if (state.scaleY > 1.0) {
                nncel = scaleY(state, hy + 1) - nceldy;
            } else {
                nncel = scaleY(state, hy + 1) - nceldy;
                // Scaling down, source rows whose end adds no destination line are skipped by
                // advancing hy without decoding them.
                while (nncel == numbufbits) {
                    hy++;
                    nncel = scaleY(state, hy + 1) - nceldy;
                }
            }
            // Counts the line just written. The replication loop then fills lines
            // numbufbits..nncel-1 with copies; for example, scaleY 2 at row 0 gives nncel 2 and
            // one copy.
            numbufbits++;
            // Repeat the decoded row for every further destination scanline it covers.
            for (int ch = numbufbits; ch < nncel && ch < bufferedBits; ch++) {
                if (flipped) {
                    System.arraycopy(workLine, 0, state.bitmap.pixels[outrow], 0, workLine.length);
                } else {
                    System.arraycopy(workLine, 0, state.bitmap.pixels[bufferedBits - 1 - outrow], 0, workLine.length);
                }
                outrow++;
                numbufbits++;
            }
        }
        return 0;
    }

    /*-----------------------------------------------------------------*/

    /* Copy rows of bits from source bounding box to destination rect */
    /* rotating, scaling, flipping, and averaging along the way. */

    private static int copyRowsAveraged(RenderState state) {
        // Row copier for unrotated output when both scales are below 1. Every source row in range
        // is passed to RasterFilters.diffuseRow with flags describing its place in the current
        // destination line. It returns -1 on allocation failure and 0 otherwise, including when a
        // row cannot be located or the buffer fills.
        boolean newRLERun = true;
        boolean lastpass = false;
        byte[] line = null;
        boolean flipped = state.subOrientation == TURN_180 || state.subOrientation == TURN_270;
        if (!ImageUtil.allocateImage(state, state.destWidth, computeBufferSize(state))) {
            return -1;
        }
        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        int rowBits = bitmap.header.width;
        int rowSize = ColorMath.rowBytes(8 * rowBits);
        int bufferedBits = bitmap.header.height; /*Initialize to the number of buffered rows */
        int bufSize = rowSize * bufferedBits;
        int outrow = 0;

        // The first destination line is the buffer's first row when flipped and its last row
        // otherwise, matching copyRowsDirect's fill direction.
        if (flipped) {
            line = state.bitmap.pixels[0];
        } else {
            line = state.bitmap.pixels[bufferedBits - 1];
        }
        int numbufbits = 0; /*Initialize buffer count */
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */

        RunDecoder rle = new RunDecoder();
        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            boolean srcrowUpdate = hy == state.firstRow;
            boolean doneRow = false;

            rle = state.rows.locateLine(hy, rle);
            if (rle == null) {
                break;
            }
            // doneRow marks the last source row feeding the current destination line: the next
            // row's offset starts a new line. The final row is left to lastpass.
            if (hy < state.lastRow) {
                int nceldy2 = scaleY(state, hy + 1) - nceldy;
                if (nceldy2 > numbufbits) {
                    doneRow = true;
                }
            }
            // When this row's own offset passes the line count, it opens a new destination line,
            // and line is moved to the next buffer row.
            int nncel = scaleY(state, hy) - nceldy;
            if (nncel > numbufbits) {
                numbufbits = nncel;
                srcrowUpdate = true;
                if (flipped) {
                    if (outrow > bufferedBits - 1) {
                        return 0;
                    } else {
                        line = state.bitmap.pixels[outrow];
                    }
                } else {
                    if (bufferedBits - 1 - outrow < 0) {
                        return 0;
                    } else {
                        line = state.bitmap.pixels[bufferedBits - 1 - outrow];
                    }
                }
            }
            if (hy == state.lastRow) {
                lastpass = true;
            }
            // outrow counts lines opened so far, including the first row of the range.
            if (srcrowUpdate) {
                outrow++;
            }
            // newRLERun is true only on the first call of a pass, and lastpass only on the row
            // equal to lastRow.
            RasterFilters.diffuseRow(state, rle.decodeTransitions(), state.firstColumn, state.lastColumn, newRLERun, lastpass, srcrowUpdate,
                    doneRow, rowBits, line);
            newRLERun = false;
        }
        return 0;
    }

    /*-----------------------------------------------------------------*/

    /* Copy rows of bits from source bounding box to destination rect */
    /* rotating, scaling, and flipping along the way. */

    private static int renderRowsDirect(RenderState state) {
        // Quarter-turn copier without averaging. The buffer is computeBufferSize wide and
        // destHeight tall, and each destination line is written by RasterFilters.clearBitMatrix at
        // index numlines.
        if (!ImageUtil.allocateImage(state, computeBufferSize(state), state.destHeight)) {
            return -1;
        }
        byte[][] screen = state.bitmap.pixels;
        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        int rowBits = bitmap.header.width;
        int nwds = bitmap.header.height; /* Initialize to the number of buffered rows */
        int numlines = 0;
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */

        RunDecoder rle = new RunDecoder();
        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            rle = state.rows.locateLine(hy, rle);
            int nncel;
            if (state.scaleY > 1.0) {
                nncel = scaleY(state, hy + 1) - nceldy;
            } else {
                nncel = scaleY(state, hy + 1) - nceldy;
                while (nncel == numlines) {
                    hy++;
                    nncel = scaleY(state, hy + 1) - nceldy;
                }
            }
            // A source row is passed once per destination line it covers. Scaling up by 2, each
            // row yields two consecutive indices.
            for (int ch = numlines; ch < nncel; ch++) {
                RasterFilters.clearBitMatrix(state, rle.decodeTransitions(), state.firstColumn, state.lastColumn, rowBits, nwds, numlines,
                        screen);
                numlines++;
            }
        }
        return 0;
    }

    /*-----------------------------------------------------------------*/

    /* Copy rows of bits from source bounding box to destination rect */
    /* rotating, scaling, and flipping and dithering along the way. */

    private static int renderRowsDithered(RenderState state) {
        // Quarter-turn copier with averaging. Like copyRowsAveraged it tracks line boundaries with
        // doneRow, srcrowUpdate and lastpass, but it writes through RasterFilters.ditherMatrix
        // into the column-oriented buffer.
        boolean newRLERun = true;
        boolean lastpass = false;
        byte[][] screen = null;

        if (!ImageUtil.allocateImage(state, computeBufferSize(state), state.destHeight)) {
            return -1;
        }
        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        screen = state.bitmap.pixels;
        int rowBits = bitmap.header.width;
        int nwds = bitmap.header.height; /* Initialize to the number of buffered rows */
        int planes = bitmap.header.planes;
        int numbufbits = 0;
        int numlines = 0;
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */

        RunDecoder rle = new RunDecoder();

        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            boolean srcrowUpdate = hy == state.firstRow;
            boolean doneRow = false;
            rle = state.rows.locateLine(hy, rle);
            if (hy < state.lastRow) {
                int nceldy2 = scaleY(state, (hy + 1)) - nceldy; /* Destination scanline */
                doneRow = nceldy2 > numbufbits;
            }
            int nncel = scaleY(state, hy) - nceldy; /* Destination scanline */
            if (nncel > numbufbits) {
                numbufbits = nncel;
                srcrowUpdate = true;
            }

            if (hy == state.lastRow) {
                lastpass = true;
            }
            if (srcrowUpdate) {
                numlines++;
            }

            RasterFilters.ditherMatrix(state, rle.decodeTransitions(), state.firstColumn, state.lastColumn, newRLERun, lastpass,
                    srcrowUpdate,
                    doneRow,
                    rowBits, nwds, numlines - 1, screen);
            newRLERun = false;
        }

        return 0;
    }

    /*-----------------------------------------------------------------*/

    /* Copy rows of bits from source bounding box to destination rect */
    /* rotating, scaling, and flipping along the way. */

    private static int renderRowsBlend(RenderState state) {
        // Counterpart of renderRowsDirect for the opposite quarter turn, writing through
        // RasterFilters.clearBitMatrixReversed with the same line indexing and row skipping.
        if (!ImageUtil.allocateImage(state, computeBufferSize(state), state.destHeight)) {
            return -1;
        }
        byte[][] screen = state.bitmap.pixels;
        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        int rowBits = bitmap.header.width;
        int nwds = bitmap.header.height; /* Initialize to the number of buffered rows */
        int numlines = 0;
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */

        RunDecoder rle = new RunDecoder();
        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            rle = state.rows.locateLine(hy, rle);

            int nncel;
            if (state.scaleY > 1.0) {
                nncel = scaleY(state, hy + 1) - nceldy;
            } else {
                nncel = scaleY(state, hy + 1) - nceldy;
                while (nncel == numlines) {
                    hy++;
                    nncel = scaleY(state, hy + 1) - nceldy;
                }
            }

            for (int ch = numlines; ch < nncel; ch++) {
                RasterFilters.clearBitMatrixReversed(state, rle.decodeTransitions(), state.firstColumn, state.lastColumn, rowBits, nwds, numlines, screen);
                numlines++;
            }
        }
        return 0;
    }

    /*-----------------------------------------------------------------*/

    /* Copy rows of bits from source bounding box to destination rect */
    /* rotating, scaling, and flipping and dithering along the way. */

    private static int renderRowsBlendDithered(RenderState state) {
        // Counterpart of renderRowsDithered for the opposite quarter turn, writing through
        // RasterFilters.ditherMatrixReversed.
        boolean newRLERun = true;
        boolean lastpass = false;
        byte[][] screen = null;
        new ImageUtil();

        if (!ImageUtil.allocateImage(state, computeBufferSize(state), state.destHeight)) {
            return -1;
        }

        IndexedBitmap.BitmapData bitmap = state.bitmap.info;
        screen = state.bitmap.pixels;
        int rowBits = bitmap.header.width;
        int nwds = bitmap.header.height; /* Initialize to the number of buffered rows */
        int planes = bitmap.header.planes;
        int numbufbits = 0;
        int numlines = 0;
        int nceldy = scaleY(state, state.firstRow); /*Origin of left scanline */

        RunDecoder rle = new RunDecoder();
        for (int hy = state.firstRow; hy <= state.lastRow; hy++) {
            boolean srcrowUpdate = hy == state.firstRow;
            boolean doneRow = false;

            rle = state.rows.locateLine(hy, rle);

            if (hy < state.lastRow) {
                int nceldy2 = scaleY(state, (hy + 1)) - nceldy; /* Destination scanline */
                doneRow = nceldy2 > numbufbits;
            }
            int nncel = scaleY(state, hy) - nceldy;
            if (nncel > numbufbits) {
                numbufbits = nncel;
                srcrowUpdate = true;
            }

            if (hy == state.lastRow) {
                lastpass = true;
            }

            if (srcrowUpdate) {
                numlines++;
            }

            RasterFilters.ditherMatrixReversed(state,
                    rle.decodeTransitions(), state.firstColumn, state.lastColumn,
                    newRLERun, lastpass,
                    srcrowUpdate,
                    doneRow, rowBits, nwds, numlines - 1, screen);
            newRLERun = false;
        }

        return 0;
    }

    /*-----------------------------------------------------------------*/

    private static int renderRotatedDirect(RenderState state) {
        // Renders a half turn by running the unrotated copier with the sub-orientation remapped:
        // 90 to 180, 180 to 90, 270 to 0, and anything else to 270. That exchange toggles
        // copyRowsDirect's flipped test, so the buffer fills in the opposite direction.
        int origSubOrientation = state.subOrientation;
        switch (state.subOrientation) {

        case TURN_90:
            state.subOrientation = TURN_180;
            break;
        case TURN_180:
            state.subOrientation = TURN_90;
            break;
        case TURN_270:
            state.subOrientation = TURN_0;
            break;
        default:
            state.subOrientation = TURN_270;
            break;
        }
        state.orientation = TURN_0;

        int status = copyRowsDirect(state);
        // Restores the fields it borrowed. Orientation is set back to TURN_180 itself, since
        // render calls this only for that orientation.
        state.orientation = TURN_180;
        state.subOrientation = origSubOrientation;

        return (status);
    }

    /*-----------------------------------------------------------------*/

    private static int renderRotatedAveraged(RenderState state) {
        // Same remapping as renderRotatedDirect, around the averaging copier.
        int origSubOrientation = state.subOrientation;
        switch (state.subOrientation) {
        case TURN_90:
            state.subOrientation = TURN_180;
            break;
        case TURN_180:
            state.subOrientation = TURN_90;
            break;
        case TURN_270:
            state.subOrientation = TURN_0;
            break;
        default:
            state.subOrientation = TURN_270;
            break;
        }
        state.orientation = TURN_0;
        int status = copyRowsAveraged(state);
        state.orientation = TURN_180;
        state.subOrientation = origSubOrientation;
        return status;
    }

    /* * * * * * * * ********** * * * * * * * * * * * * * * * * * * * * * * * * * */

    /*
     * Render raster data into offscreen buffer
     */

    static int render(RenderState state) {
        // Returns -1 for a missing state or a failed scale map and 0 on success; any negative
        // copier status is reported as -1.
        if (state == null) {
            return -1;
        }
        RasterFilters filter = new RasterFilters();
        int status = filter.buildScaleMap(state);

        if (status == -1) {
            return status;
        }
        // Colours are saved because monochrome rendering overwrites them; they are put back after
        // the copy whatever its result.
        int saveBackColor = state.backColor;
        int saveClrInd = state.foreColor;
        if (state.monochrome) {
            // Monochrome images are drawn black on white in either case.
            if (ColorMath.red(state.foreColor) < 128 && ColorMath.green(state.foreColor) < 128 && ColorMath.blue(state.foreColor) < 128) {
                state.foreColor = 0x0;
                state.backColor = 0xffffff;
            } else {
                state.foreColor = 0x0;
                state.backColor = 0xffffff;
            }
        }
        Bounds bb = new Bounds(scaleXDpi(state, state.destLeft), scaleYDpi(state, state.destTop), scaleXDpi(state, state.destRight),
                scaleYDpi(state, state.destBottom));
        // Averaging is used only when it was requested and both axes shrink. Otherwise the flag is
        // cleared, so later readers of state.useAveraging see which path ran.
        if (state.useAveraging && (state.scaleX < 1) && (state.scaleY < 1)) {
            state.useAveraging = true;
            switch (state.orientation) {
            case TURN_0:
                status = copyRowsAveraged(state);
                break;
            case TURN_90:
                status = renderRowsDithered(state);
                break;
            case TURN_180:
                status = renderRotatedAveraged(state);
                break;
            case TURN_270:
                status = renderRowsBlendDithered(state);
                break;
            }
        } else {
            // An orientation outside the four turns selects no copier, and status keeps the
            // scale-map result.
            state.useAveraging = false;
            switch (state.orientation) {
            case TURN_0:
                status = copyRowsDirect(state);
                break;
            case TURN_90:
                status = renderRowsDirect(state);
                break;
            case TURN_180:
                status = renderRotatedDirect(state);
                break;
            case TURN_270:
                status = renderRowsBlend(state);
                break;
            default:
                break;

            }
        }
        state.backColor = saveBackColor;
        state.foreColor = saveClrInd;
        return ((status < 0) ? -1 : 0);
    }

    static void setSourceRect(RenderState state, Bounds bb) {
        // Stores a destination rectangle given in the left, top, right, bottom Bounds layout.
        // Widths and heights are inclusive: left 10 and right 19 give destWidth 10.
        if (bb == null) {
            return;
        }
        if (state == null) {
            return;
        }
        int l = bb.minX;
        int r = bb.maxX;
        int t = bb.minY;
        int b = bb.maxY;
        state.destLeft = l;
        state.destRight = t;
        state.destTop = r;
        state.destBottom = b;
        state.destWidth = t - l + 1;
        state.destHeight = b - r + 1;
    }

    static void setTargetRect(RenderState state, Bounds bb) {
        // Sets the source row and column range, clamped to the image, then recomputes the
        // viewport. For a 100-column image, columns -5..120 become 0..99.
        if (bb == null) {
            return;
        }
        if (state == null) {
            return;
        }
        int l = bb.minX;
        int r = bb.maxX;
        int t = bb.minY;
        int b = bb.maxY;
        l = Math.max(0, Math.min(l, state.imageWidth - 1));
        t = Math.min(Math.max(t, 0), state.imageWidth - 1);
        r = Math.max(0, Math.min(r, state.imageHeight - 1));
        b = Math.min(Math.max(b, 0), state.imageHeight - 1);
        // A range that is empty after clamping is ignored and leaves the state unchanged, so
        // updateViewport does not run.
        if (r > b) {
            return;
        }
        if (l > t) {
            return;
        }
        state.firstRow = r;
        state.firstColumn = l;
        state.lastRow = b;
        state.lastColumn = t;
        updateViewport(state);
    }

    static void computeScale(RenderState state) {
        // Spans are taken as right minus left and bottom minus top, without the +1 used by
        // setSourceRect. A zero target span leaves the scales untouched.
        int width = state.targetBounds.minY - state.targetBounds.minX;
        int height = state.targetBounds.maxY - state.targetBounds.maxX;
        if (width == 0 || height == 0) {
            return;
        }
        // Target 0..200 over source 0..100 gives scaleX 2.0.
        state.scaleX = (double) width / (state.sourceBounds.minY - state.sourceBounds.minX);
        state.scaleY = (double) height / (state.sourceBounds.maxY - state.sourceBounds.maxX);
        // For quarter turns the source's horizontal axis lands on the target's vertical one, so
        // the two ratios are exchanged.
        if (state.orientation == TURN_90 || state.orientation == TURN_270) {
            swapAxes(state);
        }
    }

    public static void cycleDitherMode(RenderState st, int quality) {
        // Quality 0 and 1 move one step up or down the ladder 0, 127, 255, 511; they do nothing at
        // its ends or when ditherMode is off the ladder. Quality 2 to 5 set 511, 255, 127 and 0
        // directly, and other values change nothing.
        if (st == null) {
            return;
        }
        // Step up to the next dither level.
        if (quality == 0) {
            if (st.ditherMode == 0) {
                st.ditherMode = 127;
                return;
            }
            if (st.ditherMode == 127) {
                st.ditherMode = 255;
                return;
            }
            if (st.ditherMode == 255) {
                st.ditherMode = 511;
                return;
            }
        }
        // Step down to the previous dither level.
        if (quality == 1) {
            if (st.ditherMode == 127) {
                st.ditherMode = 0;
                return;
            }
            if (st.ditherMode == 255) {
                st.ditherMode = 127;
                return;
            }
            if (st.ditherMode == 511) {
                st.ditherMode = 255;
                return;
            }
        }
        if (quality == 2) {
            st.ditherMode = 511;
        }
        if (quality == 3) {
            st.ditherMode = 255;
        }
        if (quality == 4) {
            st.ditherMode = 127;
        }
        if (quality == 5) {
            st.ditherMode = 0;
        }
    }

    static int scaleXDpi(RenderState st, int l) {
        // Scales a horizontal coordinate by the dpi factor, rounding to the nearest integer: 101
        // at 1.5 gives 152. A factor of exactly 1.0 returns the input unchanged.
        if (st.xDpiScale == 1.0) {
            return l;
        }
        return (int) Math.round(l * st.xDpiScale);
    }

    static int scaleYDpi(RenderState st, int t) {
        // Vertical counterpart of scaleXDpi, using yDpiScale.
        if (st.yDpiScale == 1.0) {
            return t;
        }
        return (int) Math.round(t * st.yDpiScale);
    }

}
