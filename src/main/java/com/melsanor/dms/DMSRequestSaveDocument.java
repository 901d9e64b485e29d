/*
 * Builds a Save request that carries document content from a byte array, an InputStream, a file
 * path String or a File. writeRequest opens the source, checks for a gzip header, and then gzips,
 * gunzips or passes the data through according to the CSI_Compression property and the mimeTypes
 * mask. In single-part mode the content is base64-encoded into the Save element. In multipart mode
 * the stream is stored in pendingStream and writeMultiPart sends it later as part 0 with its own
 * header. Callers must therefore call write before writeMultiPart.
 */
package com.melsanor.dms;

import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.Property;
import com.melsanor.io.Base64OutputStream;
import com.melsanor.io.Base64WriterOutputStream;
import com.melsanor.io.FlushOnCloseOutputStream;
import com.melsanor.io.StreamUtil;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class DMSRequestSaveDocument extends DMSRequest {
    //-----------------------------------------------------------------------
    // Class variables
    //-----------------------------------------------------------------------
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.dms");

    //-----------------------------------------------------------------------
    // Instance variables
    //-----------------------------------------------------------------------
    private Object source = null;
    private Property[] properties = null;
    /**
     * A bit mask of DMSCodes flags. The default is base64 only, which means single-part and
     * uncompressed.
     */
    private int mimeTypes = DMS_BASE64ENCODED;
    /**
     * Set from the byte array or the file size. For an InputStream source it keeps its previous
     * value, initially 0, which suppresses Content-Length.
     */
    private long length = 0;
    /**
     * Decided in writeRequest and read by both copyFile methods.
     */
    private boolean gzipWrap = false;
    /**
     * Holds the stream between writeRequest and writeMultiPart. It is cleared after sending, so a
     * part can be sent only once.
     */
    private InputStream pendingStream = null;
    /**
     * Lets a second writeRequest rewind a caller-supplied InputStream that was consumed by an
     * earlier send.
     */
    private boolean inputStreamUsed = false;

    //-----------------------------------------------------------------------
    // Constructor(s)
    //-----------------------------------------------------------------------
    DMSRequestSaveDocument(Object p_sender, Object p_source, Property[] p_properties) {
        super(p_sender);

        source = p_source;

        addProperties(p_properties);
    }

    //-----------------------------------------------------------------------
    void setMimeTypes(int types) {
        mimeTypes = types;
    }

    //-----------------------------------------------------------------------
    void setMultipart(boolean multi) {
        if (multi) {
            mimeTypes |= DMS_MULTIPART;
        }
        else {
            mimeTypes &= ~DMS_MULTIPART;
        }
    }

    //-----------------------------------------------------------------------
    @Override
    public int getMultiPartCount() {
        // A save is at most one part, the file itself.
        return (mimeTypes & DMS_MULTIPART) == 0 ? 0 : 1;
    }

    //-----------------------------------------------------------------------
    void setCompressionEnabled(boolean enable) {
        if (enable) {
            mimeTypes |= DMS_GZIP;
        }
        else {
            mimeTypes &= ~DMS_GZIP;
        }
    }

    private boolean isCompressionEnabled() {
        return (mimeTypes & DMS_GZIP) != 0;
    }

    //-----------------------------------------------------------------------
    @Override
    void writeRequest(Node p_request) throws IOException {
        Document l_document = p_request.getOwnerDocument();
        Element l_save = l_document.createElement("Save");

        p_request.appendChild(l_save);

        // With no source the Save element stays empty.
        if (source == null) {
            logger.info("Query for redirected command");
            return;
        }

        InputStream stream = null;
        if (source instanceof byte[]) {
            byte[] buffer = (byte[])source;
            stream = new ByteArrayInputStream(buffer);
            length = buffer.length;
        }
        else if (source instanceof InputStream) {
            stream = (InputStream)source;
            // Rewind the stream if it was already sent by an earlier save
            if (inputStreamUsed && stream.markSupported()) {
                stream.reset();
            }
            inputStreamUsed = true;
        }
        else if (source instanceof String || source instanceof File) {
            File file = null;

            if (source instanceof String) {
                file = new File((String)source);
            }
            else {
                file = (File)source;
            }
            stream = new FileInputStream(file);
            length = file.length();
        }
        else {
            throw new DMSRemoteException("Invalid object in fileSave");
        }

        // available() is only an estimate, so this value is for logging only.
        logger.info("Transferring " + stream.available() + " bytes from " + source);
        

        boolean isDocCompressed = false;
        // CSI_Compression=true from the caller means the source is already gzipped. It is removed
        // below and re-added only when DMS compression is on.
        Property prop = getProperty("CSI_Compression");

        if (null != prop) {
            String val = prop.getValue();
            if ("true".equalsIgnoreCase(val)) {
                isDocCompressed = true;
            }
        }

        logger.info("Stream compressed: " + isDocCompressed + ", DMS compression requested: " + isCompressionEnabled());

        removeProperty("CSI_Compression");
        // Check for GZIP

        if (stream.markSupported()) {
            // The stream is marked, two bytes are compared with the gzip magic 0x1f 0x8b, and then
            // it is reset. The result only produces a warning; the property still decides how the
            // data is treated.
            stream.mark(4);
            byte[] buf = new byte[2];
            try {
                StreamUtil.readFully(stream, buf, 0, 2);
                boolean isMagicMatches = buf[0] == (byte)(GZIPInputStream.GZIP_MAGIC & 0xff) && buf[1] == (byte)((GZIPInputStream.GZIP_MAGIC & 0xff00) >> 8);
                // warn if the property and the stream content disagree
                if (isMagicMatches != isDocCompressed) {
                    logger.warn("document property and stream gzip magic number detection give different results :" + isDocCompressed + "!=" + isMagicMatches);
                }
            }
            catch (Exception ex) {
                if (isDocCompressed) {
                    logger.warn("Failed to read gzip magic from stream!!!", ex);
                }
            }

            stream.reset();
        }

        // There are four cases. Compression on with a plain source gzips while writing.
        // Compression on with a gzipped source passes the data through. Compression off with a
        // gzipped source gunzips while reading. Compression off with a plain source sends the
        // bytes unchanged.
        gzipWrap = false;
        // Check existing (or add) CSI_Compression property
        if (isCompressionEnabled()) {
            addProperty(new Property("CSI_Compression", "true"));
            if (!isDocCompressed) {
                // Add GZIP wrapper
                gzipWrap = true;

            }
        }
        else {
            if (isDocCompressed) {
                // Add unGZIP wrapper
                stream = new GZIPInputStream(stream);
            }
        }

        // Copy over the entire stream
        if (isMultiPart()) {
            pendingStream = stream;
        }
        else {
            // In single-part mode the whole encoded content is built in memory as a String before
            // it goes into CDATA.
            if (stream != null) {
                StringWriter l_streamWriter = new StringWriter();
                try {
                    copyFile(stream, l_streamWriter);
                }
                finally {
                    // Streams opened here are closed, but an InputStream supplied by the caller is
                    // left open for the caller to manage.
                    if (!(source instanceof InputStream)) {
                        stream.close();
                    }
                }
                l_save.appendChild(l_document.createCDATASection(l_streamWriter.toString()));
            }
        }
    }

    private void copyFile(InputStream input, Writer output) throws IOException {
        byte temp[] = new byte[65536];

        OutputStream out;

        // Gzip wraps the base64 writer, so data is compressed first and then encoded. close
        // flushes the gzip trailer and the last base64 output.
        out = new Base64WriterOutputStream(output, 72, 512, false);

        if (gzipWrap) {
            out = new GZIPOutputStream(out);
        }

        int rc = StreamUtil.copyWithBuffer(input, out, temp);
        // Flush & close
        out.close();
        logger.info("Wrote " + rc + " bytes");
    }

    private void copyFile(InputStream input, OutputStream output, boolean wrapBase64) throws IOException {
        byte temp[] = new byte[65536];
        // The layers are gzip, then optional base64, then the destination, so compression happens
        // before encoding.
        OutputStream out = new FlushOnCloseOutputStream(output);

        if (wrapBase64) {
            out = new Base64OutputStream(out, 72);
        }
        if (gzipWrap) {
            out = new GZIPOutputStream(out);
        }

        int rc = StreamUtil.copyWithBuffer(input, out, temp);
        // Flush & close
        out.close();
        logger.info("Wrote " + rc + " bytes");
    }

    //-----------------------------------------------------------------------
    @Override
    void writeMultiPart(OutputStream p_outStream, String p_encoding, int p_partNumber) throws IOException {
        // Only part 0 exists, and only after writeRequest has stored a stream in multipart mode.
        if (pendingStream == null || p_partNumber != 0) {
            throw new IllegalArgumentException("This is not a multipart request");
        }

        OutputStreamWriter l_writer = new OutputStreamWriter(p_outStream, p_encoding);

        String l_contentType = DMS_BASE64ENCODED_TYPE;
        boolean l_wrapBase64 = true;
        // The octet-stream flag sends raw bytes. Otherwise the part is base64 text/plain.
        if ((mimeTypes & DMS_OCTETSTREAM) != 0) {
            l_contentType = DMS_OCTETSTREAM_TYPE;
            l_wrapBase64 = false;
        }

        long l_length = 0; //default to 0 so that we don't include length

        // Do not include Content-Length (We don't know the size
        // of the compressed data
        if (!l_wrapBase64 && !gzipWrap && !(pendingStream instanceof GZIPInputStream)) {
            l_length = length;
        }

        writeMultipartHeader(
            l_writer,
            "file",
            l_contentType,
            l_length);

        // The writer is flushed so the header reaches p_outStream before the body bytes written
        // straight to it.
        l_writer.flush();

        try {
            copyFile(pendingStream, p_outStream, l_wrapBase64);
        }
        finally {
            if (!(source instanceof InputStream)) {
                pendingStream.close();
            }
        }
        pendingStream = null;
    }
}
