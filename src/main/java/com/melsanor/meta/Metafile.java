package com.melsanor.meta;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture in one of the metafile formats (WMF, EMF, DIB) that can be checked and played onto a
 * graphics. Obtained from {@link MetaFactory#createMetafile(int)}.
 */
public interface Metafile {

    /**
     * Takes the content from memory.
     *
     * @param data the bytes of the file
     * @param compression 0 for plain bytes, 2 for bytes compressed with zlib (deflate)
     */
    public void setFile(byte[] data, int compression);

    /**
     * Takes the content from a stream, which the caller closes when done.
     *
     * @param in the stream
     * @param compression 0 for plain bytes, 2 for bytes compressed with zlib (deflate)
     */
    public void setInputStream(InputStream in, int compression);

    /**
     * Tells whether the content starts with a valid header of this format.
     */
    public boolean isFileHeaderValid();

    /**
     * Draws the picture so that it fills the given range of the graphics' user space.
     */
    public void play(CGraphics2D graphics, PAN_CtlRange view, PlayOptions options)
        throws IOException, InterruptedException;

    /**
     * Returns the frame of the picture, in rect (a new rectangle when null).
     */
    public PAN_Rectangle getFrame(PAN_Rectangle rect);
}
