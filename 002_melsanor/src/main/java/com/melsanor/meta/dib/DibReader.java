package com.melsanor.meta.dib;

import java.io.DataInput;
import java.io.IOException;

/**
 * Decodes a DIB whose pixels of one colour (the background) may be keyed to another alpha, as
 * page images sent by the server are.
 */
public class DibReader extends DibImage {

    public DibReader() {
    }

    /**
     * Sets whether pixels of the background colour given to read are keyed.
     */
    public void setUseBackground(boolean useBackground) {
        setPreserveAlpha(useBackground);
    }

    /**
     * Reads the DIB.
     *
     * @param in the data, little-endian
     * @param isFile true when the data starts with a BITMAPFILEHEADER
     * @param background the background colour as 0xRRGGBB
     * @param dwordAlignWidth true when rows are padded to 4 bytes
     * @param keyAlpha the alpha given to background pixels
     */
    public void read(DataInput in, boolean isFile, int background, boolean dwordAlignWidth,
                     byte keyAlpha) throws IOException {
        readWithAlphaKey(in, isFile, background, dwordAlignWidth, keyAlpha);
    }
}
