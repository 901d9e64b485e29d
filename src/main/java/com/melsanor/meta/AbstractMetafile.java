package com.melsanor.meta;

import com.melsanor.io.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * The content handling shared by the metafile formats: the bytes come from memory or from a
 * stream, possibly zlib-compressed, and are read little-endian as the Windows formats are written.
 */
public abstract class AbstractMetafile implements Metafile {

    /** Compression value of content without compression. */
    private static final int COMPRESSION_NONE = 0;

    private byte[] data = null;
    private InputStream input = null;
    private int compression = COMPRESSION_NONE;
    private ConvertedInputStream stream = null;

    protected AbstractMetafile() {
    }

    public void setFile(byte[] data, int compression) {
        this.data = data;
        // Memory content replaces a stream set before; only one source is used.
        this.input = null;
        this.compression = compression;
    }

    /**
     * Uses the stream as content. A stream that supports mark is marked here, so that the
     * content can be opened again (for example to check the header, then to play).
     */
    public void setInputStream(InputStream in, int compression) {
        this.data = null;
        this.input = in;
        this.compression = compression;
        if (in.markSupported()) {
            // Marked with the largest limit so reset still works however much is read before it.
            in.mark(Integer.MAX_VALUE);
        }
    }

    /**
     * Opens the content from its start, closing any stream opened before.
     */
    protected ConvertedInputStream openStream() throws IOException {
        closeStream();
        InputStream in;
        if (data != null) {
            in = new ByteArrayInputStream(data);
        } else if (input != null) {
            in = input;
            if (in.markSupported()) {
                // Returns to the mark so every open starts at the content. A stream without mark
                // support continues from where the last reader stopped.
                in.reset();
            }
        } else {
            throw new IOException("Metafile has no content");
        }
        // Any value other than 0 is read as zlib.
        if (compression != COMPRESSION_NONE) {
            in = new InflaterInputStream(in);
        }
        stream = new ConvertedInputStream(in, true, data == null);
        return stream;
    }

    /**
     * Closes the stream opened by openStream. A stream given by the caller is left open.
     */
    protected void closeStream() {
        // Only streams over own bytes are closed; a stream from setInputStream belongs to the
        // caller.
        if (stream != null && data != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        stream = null;
    }
}
