package com.melsanor.raster;

/**
 * The working state of one rendering of a run-length raster image into a bitmap: the options,
 * the mapping from source rows and columns to the destination, and the tables and buffers of the
 * scaling and dithering filters. RasterImage fills it in and RasterRenderer, RasterFilters and
 * ImageUtil read and update it.
 */
class RenderState {

    /** The image being rendered. */
    Object owner;
    /** The image whose rows are decoded. */
    RasterImage rows;

    // ---- options
    /** Rotation in quarter turns counter-clockwise (0 to 3). */
    int rotation;
    /** Mirroring: 1 horizontal, 2 vertical, 3 both. */
    int flip;
    /** Orientation of the output: rotation and mirroring combined (0 to 3). */
    int orientation;
    /** The part of a turn left to the bitmap after the orientation (TURN_* of RasterRenderer). */
    int subOrientation;
    boolean antiAliased;
    boolean reversed;
    boolean inverted;
    boolean monochrome;
    boolean binaryPalette;
    boolean useAveraging;
    /** Background and foreground colours of the options (0xRRGGBB). */
    int background;
    int foreground;
    /** Colours of the bitmap palette (0xRRGGBB). */
    int backColor;
    int foreColor;
    /** Contrast level: 0, 127, 255 or 511. */
    int contrast;
    /** Dither mode: 0, 127, 255 or 511. */
    int ditherMode;
    /** Threshold of the scaling filters (out of 512). */
    int threshold;
    boolean invertThreshold;
    /** Largest bitmap size in bytes, or -1 for the default limit. */
    int bufferLimit = -1;

    // ---- geometry
    /** Size of the image in pixels. */
    int width;
    int height;
    int imageWidth;
    int imageHeight;
    Bounds sourceRect;
    Bounds destinationRect;
    Bounds sourceBounds = new Bounds();
    Bounds targetBounds = new Bounds();
    int destLeft;
    int destTop;
    int destRight;
    int destBottom;
    int destWidth;
    int destHeight;
    double scale = 1.0;
    double scaleX = 1.0;
    double scaleY = 1.0;
    double xDpiScale = 1.0;
    double yDpiScale = 1.0;
    /** Rows and columns of the image that are rendered. */
    int firstRow;
    int lastRow = -1;
    int firstColumn;
    int lastColumn;
    int rowCount;

    // ---- filter tables and buffers
    /** First and last output column of each source column. */
    int[] startMap;
    int[] endMap;
    /** Level of each grey value with and without the carried error. */
    byte[] baseLevels = new byte[256];
    byte[] carryLevels = new byte[256];
    byte[] mapA;
    byte[] mapB;
    int ditherWeight;
    int[] errorSums;
    int[] errorCurrent;
    int[] errorNext;

    // ---- output
    IndexedBitmap bitmap;
    IndexedBitmap maskBitmap;
}
