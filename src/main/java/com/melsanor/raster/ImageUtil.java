/*
 * Builds the palette and pixel buffer of an IndexedBitmap from a RenderState. allocateImage picks
 * 32 colors for anti-aliased rendering or 2 otherwise. allocateBitmap then sizes the rows and
 * fills the header, and buildPalette writes each palette entry. Two-color palettes take the
 * foreground and background directly. Larger palettes either collapse to black and white or blend
 * background toward foreground through a contrast curve, applyContrast then interpolateColor.
 * Either kind is reversed in place when exactly one of the state's reversed and inverted flags is
 * set.
 */
package com.melsanor.raster;

/**
 * This class encapsulates image utilities
 */
class ImageUtil
{

    /**
     * Non-positive exponents give 1 without calling Math.pow.
     */
    private static double powClamped(double d, int i)
    {
        if (i <= 0)
            return 1d;

        return Math.pow(d, i);
    }

    /**
     * Remaps a palette index through the curve chosen by r.contrast, treating v/32 as a fraction.
     * Contrast 511 squares it, darkening mid values: v=16 gives 0.25*32 = 8. Contrasts 127 and 0
     * lift values with 1-(1-v/32)^5 or ^8: v=16 with 127 gives (1-0.03125)*32 = 31. Contrast 255
     * and any other value return v unchanged.
     */
    private static int applyContrast(RenderState r, int v)
    {
        double  fv = 0d;

        // no rendering state yields raw, unintepolated pixels
        
        if (r == null)
            return v;
        // all black stays black
        
        if (v == 0)
            return 0;

        // apply contrast levels to non-zero pixels
        
        if (r.contrast == 511)
        {
            fv = powClamped(v / 32d, 2);

            return (int)(fv * 32d);
        }

        else if (r.contrast == 255)
            return v;

        else if (r.contrast == 127)
        {
            fv = powClamped(1d - (v / 32d), 5);

            return (int)((1d    - fv) * 32d);
        }
        else if (r.contrast == 0)
        {
            fv = powClamped(1d - (v / 32d), 8);

            return (int)((1d    - fv) * 32d);
        }
        else
            return v;
    }

    /**
     * True when exactly one of inverted and reversed is set; both set cancel out, and a null state
     * is never inverted.
     */
    private static boolean isInverted(RenderState r)
    {
        if (r == null)
            return false;

        boolean special = r.inverted;
        boolean normal  = r.reversed;

        return ((special != normal) ? true : false);
    }

    /**
     * Swaps entry i with entry count-1-i across the first half, in place; with an odd count the
     * middle entry stays put, and count 2 swaps entries 0 and 1.
     */
    private static void reversePalette
        (IndexedBitmap.ColorEntry[] entries,
         int count)
    {
        for (int i = 0, halves = count / 2; i < halves; i++)
        {
            IndexedBitmap.ColorEntry entry = entries[i];

            entries[i] = entries[(count - i) - 1];
            entries[(count - i) - 1] = entry;
        }
    }

            
    /**
     * Fills the first colorsUsed palette entries of bitmap.info, which must already hold at least
     * that many entries. Returns false only when the state, the bitmap or its info is null,
     * leaving the palette untouched.
     */
    private static boolean buildPalette
        (RenderState   state, IndexedBitmap bitmap)
    {
        int li_Entry = 0;

        if ((state == null)
            ||  (bitmap == null)
            ||  (bitmap.info == null))
            return false;

        IndexedBitmap.BitmapData info   =  bitmap.info;
        int                      colors = info.header.colorsUsed;

        // optimized pure black and white palette

        if (colors == 2)
        {
            // Entry 0 is the foreground and entry 1 the background before any reversal.
            int fore = state.foreground;
            int back = state.background;

            info.colors[0].red   = (byte)ColorMath.red  (fore);
            info.colors[0].green = (byte)ColorMath.green(fore);
            info.colors[0].blue  = (byte)ColorMath.blue (fore);

            info.colors[1].red   = (byte)ColorMath.red  (back);
            info.colors[1].green = (byte)ColorMath.green(back);
            info.colors[1].blue  = (byte)ColorMath.blue (back);

            if (isInverted(state) == true)
                reversePalette(info.colors, colors);
        }
        else
        {
            // optimized pure black border with a black background

            if (state.binaryPalette == true)
            {
                int back = state.background;
                
                // With a black background, entry 0 is black and every later entry white (byte -1
                // is 0xFF per channel); any other background gives the opposite, a white entry 0
                // and black for the rest.
                if (   (ColorMath.blue(back)  == 0)
                    && (ColorMath.green(back) == 0)
                    && (ColorMath.red(back)   == 0))
                {
                    info.colors[0].red   = 0;
                    info.colors[0].green = 0;
                    info.colors[0].blue  = 0;

                    for (li_Entry = 1; li_Entry < colors;  li_Entry++)
                    {
                        info.colors[li_Entry].red   = (byte)-1;
                        info.colors[li_Entry].green = (byte)-1;
                        info.colors[li_Entry].blue  = (byte)-1;
                    }
                }
                else
                {
                    info.colors[0].red   = (byte)-1;
                    info.colors[0].green = (byte)-1;
                    info.colors[0].blue  = (byte)-1;

                    for (li_Entry = 1; li_Entry < colors;  li_Entry++)
                    {
                        info.colors[li_Entry].red   = 0;
                        info.colors[li_Entry].green = 0;
                        info.colors[li_Entry].blue  = 0;
                    }
                }
            }
            else
            {
                // loop through palette contrasting and interpolating
                for (li_Entry = 0; li_Entry < colors; li_Entry++)
                {
                    // Each entry index is reshaped by the contrast curve, then mapped to a color
                    // between background (0) and foreground (31).
                    int li_Value = interpolateColor(state,
                                                    applyContrast(state, li_Entry));
                    
                    info.colors[li_Entry].red   = (byte)ColorMath.red  (li_Value);
                    info.colors[li_Entry].green = (byte)ColorMath.green(li_Value);
                    info.colors[li_Entry].blue  = (byte)ColorMath.blue (li_Value);
                }
            }
            // Reversal runs after the entries are written, so it covers the black-and-white and
            // the interpolated palettes alike.
            if (isInverted(state) == true)
                reversePalette(info.colors, colors);
        }
        return true;
    }
    
    private static boolean isValid (IndexedBitmap bitmap)
    {
        return true;
    }
    
    /**
     * Allocates the pixel rows and fills a 40-byte header with 1 bit per pixel for 2 colors,
     * otherwise 8. A null state or bitmap, or a non-positive color count, width or height, returns
     * false with nothing changed.
     */
    static boolean allocateBitmap
        (RenderState   state,
         int           colors,
         int           width,
         int           height,
         IndexedBitmap bitmap)
    {
        if ((state != null)
            &&  (bitmap != null)
            &&  (colors > 0)
            &&  (width  > 0)
            &&  (height > 0))
        {
            int rowBytes = -1;
            
            // map data into rows

            if (colors == 2)
                rowBytes = ColorMath.rowStride(width);
            else
                rowBytes = ColorMath.rowStride(width * 8);

            bitmap.allocate(rowBytes, height);

            bitmap.info.header.planes     = 1;
            bitmap.info.header.headerSize = 40;
            bitmap.info.header.width      = width;
            bitmap.info.header.height     = height;
            // imageSize counts the padded rows: rowBytes times height.
            bitmap.info.header.imageSize  = rowBytes * height;
            bitmap.info.header.bitCount   = (short)((colors == 2) ? 1 : 8);

            bitmap.info.header.colorsUsed = colors;
            bitmap.info.header.colorsImportant = colors;

            // The palette is built only after colorsUsed is set, because buildPalette reads the
            // color count from this header.
            buildPalette(state, bitmap);
            
            // make curent bitmap as ready
            bitmap.ready = true;

            if (bitmap.ready == false)
                isValid(bitmap);

            return bitmap.ready;
        }
        else
        {
            return false;
        }
    }

    /**
     * Allocates state.bitmap with 32 colors when anti-aliased, else 2. When anti-aliased and
     * binaryPalette are both set, a 2-color state.maskBitmap of the same size is allocated too,
     * and its result does not affect the return value.
     */
    static boolean allocateImage
        (RenderState   state,
         int           width,
         int           height)
    {
        if ((state != null)
            &&  (width  > 0)
            &&  (height > 0))
        {
            if (allocateBitmap(state, (state.antiAliased ? 32 : 2),
                               width, height, state.bitmap) == true)
            {
                if ((state.antiAliased == true) && (state.binaryPalette == true))
                {
                    allocateBitmap(state, 2, width, height, state.maskBitmap);
                }
                return true;
            }
            else return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Blends background (index 0) to foreground (index 31) per channel with integer division,
     * clamping the index to 0..31 first. Example: background red 0, foreground red 255 and index
     * 16 give 0 + 16*255/31 = 131. The result is packed as blue<<16 | green<<8 | red; a null state
     * gives 0.
     */
    static int interpolateColor
        (RenderState   state,
         int           index)
    {
        if (state == null)
            return 0x000000;

        if (index < 0)
            index = 0;
        if (index > 31)
            index = 31;

        int li_Red2 = 0;
        int li_Grn2 = 0;
        int li_Blu2 = 0;

        int li_Red3 = 0;
        int li_Grn3 = 0;
        int li_Blu3 = 0;

        int li_Red = 0;
        int li_Grn = 0;
        int li_Blu = 0;

        li_Red2 = ColorMath.red(state.background);
        li_Grn2 = ColorMath.green(state.background);
        li_Blu2 = ColorMath.blue(state.background);

        li_Red3 = ColorMath.red(state.foreground);
        li_Grn3 = ColorMath.green(state.foreground);
        li_Blu3 = ColorMath.blue(state.foreground);

        li_Red  = li_Red2 + index * (li_Red3 - li_Red2) / 31;
        li_Grn  = li_Grn2 + index * (li_Grn3 - li_Grn2) / 31;
        li_Blu  = li_Blu2 + index * (li_Blu3 - li_Blu2) / 31;
        
        return (li_Blu << 16) | (li_Grn << 8) | li_Red;
                
    }
}
