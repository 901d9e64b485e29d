package com.melsanor.meta.emf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.AbstractMetafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.emf.records.EmfRecord;
import com.melsanor.meta.emf.records.EmfRecordFactory;
import com.melsanor.meta.emf.records.HeaderRecord;
import com.melsanor.meta.emf.records.RecordState;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represent a single Enhanced Metafile.
 *
 */
class EmfMetafile extends AbstractMetafile {
    private PAN_Rectangle frame = new PAN_Rectangle();

    /**
     * Create a new EmfMetafile object.
     */
    EmfMetafile() {
        super();
    }

    /**
     * Reads only the first record; the file passes if it is a header with the expected signature,
     * and the frame is taken from that header.
     */
    @Override
    public synchronized boolean isFileHeaderValid() {
        try {
            ConvertedInputStream in = openStream();
            RecordState rs = new RecordState();
            rs.readHeader(in);
            //first record shalm be be a header record
            if (rs.getType() != 1) {
                throw new IOException(
                    "INVALID_METAFILE : EMF mising EMF header");
            }
            HeaderRecord hr = new HeaderRecord();
            hr.read(in, rs);

            //check signature
            if (hr.getSignature() != 1179469088) {
                throw new IOException("INVALID_METAFILE: EMF signature");
            }
            frame.setRectangle(hr.getFrame());
            return true;
        } catch (Exception e) {
            // Any read or format failure means the stream is not recognised as this format, rather
            // than being an error.
            Messages.debugMsg("File detection failed for EMF format", e);
            return false;
        } finally {
            // The stream is closed whether or not the check succeeds.
            closeStream();
        }
    }

    @Override
    public synchronized void play(CGraphics2D g2D, PAN_CtlRange view,
                                  PlayOptions options)
        throws IOException, InterruptedException {

        // The graphics state is saved before any changes so that the finally block can restore it.
        PAN_Shape initialClip = g2D.getClip();
        Transform2D initialTransform = g2D.getTransform();
        int initialInterpolation = g2D.getInterpolation();
        boolean initialImageAntiAliasing = g2D.isImageAntiAliasing();
        int initialTextAntialiasing = g2D.getTextAntialiasing();
        int initialImageColorOption = g2D.getImageColorOption();

        try {
            ConvertedInputStream in = openStream();
            EmfRecordFactory factory = new EmfRecordFactory();

            //set interpolation quality
            if (options.isImageAntiAliasing()) {
                g2D.setImageAntiAliasing(true);
            }

            if (!options.keepTextAntialiasing()) {
                g2D.setTextAntialiasing(1);
            }

            EmfGraphicsContext ctx = new EmfGraphicsContext(g2D, in, factory);

            ctx.setView(view);
            ctx.setRenderingMode(options.getRenderingMode());
            ctx.setBackgroundColor(options.getBackgroundColor());

            ctx.setGrayscale(options.isGrayscale());
            //get color option from the options and set on graphics
            if (options.isGrayscale()) {
                g2D.setImageColorOption(2);

            }

            //override the foreground color if requested
            Color fgColor = options.getForegroundColor();
            if (fgColor != null && options.isForceToBlack()) {
                ctx.setForegroundColor(fgColor);
                ctx.setForceToBlack(true);
            }

            Pausable p = options.getPausable();

            RecordState rs = new RecordState();
            rs.setLastPoint(ctx.getContext().getPosition());
            boolean firstRecord = true;
            while (true) {
                EmfRecord r = null;
                //Pause if requested.
                if (null != p) {
                    p.checkState();
                }

                // The start position is kept so that the bytes actually read can be checked
                // against the size declared in the record.
                long startPos = in.getFilePointer();
                rs.readHeader(in);

                // create a metafile record from the input stream
                r = factory.createRecord(rs);
                // A null record from the factory ends playback.
                if (r == null) {
                    break;
                }
                r.read(in, rs);

                long actualSize = in.getFilePointer() - startPos;
                if (actualSize != rs.getSize()) {
                    if (Messages.isInfoEnabled()) {
                        Messages.msg("Record "
                            + EmfRecordFactory.getRecordName(rs.getType())
                            + " size = " + rs.getSize()
                            + ", bytes read = " + actualSize);
                    }
                    long delta = rs.getSize() - actualSize;
                    // When a record reads less than its declared size, the rest is skipped so that
                    // the next read starts at the next record; reading past the declared size
                    // means the data is corrupted.
                    if (delta > 0) {

                        //skip the rest of the record
                        skipBytes(in, delta);

                    } else {
                        throw new IOException(
                            "Corrupted data : read bytes do not "
                            + "correspond to record size");
                    }
                }
                // Only the first record is checked: it must be a header with a valid signature,
                // and the frame comes from that header.
                if (firstRecord) {
                    if (r instanceof HeaderRecord) {
                        HeaderRecord hr = (HeaderRecord) r;
                        //check signature
                        if (hr.getSignature() != 1179469088) {
                            throw new IOException(
                                "INVALID_METAFILE: EMF signature");
                        }

                        frame.setRectangle(hr.getFrame());
                        firstRecord = false;

                    } else {
                        //first record shalm be be a header record
                        throw new IOException(
                            "INVALID_METAFILE : EMF mising EMF header");
                    }
                }

                //execute the record
                r.accept(ctx);

            }
        } finally {
            //restore graphics state
            g2D.setTransform(initialTransform);
            g2D.setClip(initialClip);
            g2D.setInterpolation(initialInterpolation);
            g2D.setImageAntiAliasing(initialImageAntiAliasing);
            g2D.setImageColorOption(initialImageColorOption);
            // Text antialiasing is restored only when it was changed above.
            if (!options.keepTextAntialiasing()) {
                g2D.setTextAntialiasing(initialTextAntialiasing);
            }
            closeStream();
        }
    }

    /**
     * Skips over and discards n bytes of data from the input
     * stream. The skip method may, for a variety of reasons, end
     * up skipping over some smaller number of bytes, possibly 0.
     * This may result from any of a number of conditions; reaching
     * end of file before n bytes have been skipped is only one
     * possibility. The actual number of bytes skipped is returned.
     * If n is negative, no bytes are skipped.
     *
     * @param in input stream to skip from
     * @param n  the number of bytes to be skipped.
     * @return the actual number of bytes skipped.
     * @exception IOException  if an I/O error occurs.
     */
    private long skipBytes(InputStream in,
                           long n) throws IOException {
        long total = in.skip(n);
        long m = n - total;
        // Keeps skipping until n bytes are skipped or a skip returns 0, then returns the number of
        // bytes skipped.
        for (; m > 0L && total != 0L; total = in.skip(m), m -= total) {
            ;
        }
        return n - m;
    }

    /**
    * Returns the bounding frame.
    *
    * @param bounds rectangle to be filled out
    * @return bounding rectangle
    */
    @Override
    public PAN_Rectangle getFrame(PAN_Rectangle bounds) {
        // With null a new rectangle is returned; otherwise the given one is filled in and
        // returned.
        if (bounds == null) {
            bounds = new PAN_Rectangle(frame);

        } else {
            bounds.setRectangle(frame);
        }
        return bounds;
    }
}
