/*
 * Holds an indexed bitmap as a header, a palette of color entries and byte rows of pixels;
 * ImageUtil fills the header and palette, and RasterImage copies the rows, last row first, into an
 * AWT image.
 */
package com.melsanor.raster;

class IndexedBitmap
{
    public class InfoHeader
    {
        public int      headerSize;
        public int      width;
        public int      height;
        public short    planes;
        public short    bitCount;
        public int      compression;
        public int      imageSize;
        public int      xPixelsPerMeter;
        public int      yPixelsPerMeter;
        public int      colorsUsed;
        public int      colorsImportant;
    }
    public class ColorEntry
    {
        public byte     blue;
        public byte     green;
        public byte     red;
        public byte     pad;
    }
    public class BitmapData
    {
        public InfoHeader   header;
        public ColorEntry[] colors;

        /**
         * Every slot gets its own entry, so palette code can write fields without null checks.
         */
        public BitmapData(int size)
        {
            this.header = new InfoHeader();
            this.colors = new ColorEntry[size];

            for (int i = 0; i < size; i++)
                colors[i] = new ColorEntry();
        }
    }
    public boolean   ready;
    public BitmapData   info;
    public byte[][] pixels;

    public IndexedBitmap(int nColors)
    {
        this.info = new BitmapData(nColors);
    }
    /**
     * Replaces any earlier rows with count zeroed rows of rowBytes bytes each.
     */
    public void allocate(int rowBytes, int count)
    {
        pixels = new byte [count][rowBytes];
    }
}
