package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.AbstractMetafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.wmf.records.RecordHeader;
import com.melsanor.meta.wmf.records.WmfRecord;
import com.melsanor.meta.wmf.records.WmfRecordTypes;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * This class implements the Metafile interface for the Aldus WMF format
 */
class WmfMetafile extends AbstractMetafile {

    // debug flag
    private static final boolean DEBUG = false;

    // header variable
    private WmfHeader header = new WmfHeader();

    /**
     * Determine if the metafile's header is valid for this format.
     *
     * @return true, if metafile's header is valid
     */
    @Override
    public synchronized boolean isFileHeaderValid() {
        try {
            ConvertedInputStream s = openStream();
            // Reading the header either succeeds or throws, so any exception counts as not WMF,
            // and the stream is always closed.
            header.readHeader(s);
            return true;
        } catch (Exception e) {
            Messages.debugMsg("File detection failed for WMF format", e);
        } finally {
            closeStream();
        }
        return false;
    }

    /**
     * Plays the metafile to the provided device
     *
     * @param device
     *            the CGraphics2D object to provide the graphics context
     * @param bounds
     *            the rectangular bounds for rendering
     * @param playOptions
     *            other rendering options
     *
     * @exception IOException
     * @exception InterruptedException
     */
    @Override
    public synchronized void play(CGraphics2D device, PAN_CtlRange bounds,
            PlayOptions playOptions) throws IOException, InterruptedException {

        // 0. Set variables to restore later
        PAN_Shape clipsave = device.getClip();
        // The device state is saved first so the finally block can restore it even when playback
        // fails partway through.
        Transform2D transformsave = device.getTransform();
        int interpolationsave = device.getInterpolation();
        boolean imageAA = device.isImageAntiAliasing();
        int imgColorOption = device.getImageColorOption();

        try {
            // get stream and read file header
            ConvertedInputStream s = openStream();

            header.readHeader(s);

            if (playOptions.isAntiAliasing()) {
                device.setImageAntiAliasing(true); // antialias images also!
            }

            // get render visitor from device
            WmfRenderVisitor visitor = new WmfRenderVisitor(device, s);
            WmfRecordTypes recs = new WmfRecordTypes();

            // Set antialiasing
            visitor.setAntiAliasing(playOptions.getAntiAliasingOption());

            // Set picture to be correct size
            visitor.setPictureSize(playOptions.getPictureSize());

            visitor.setGreyScale(playOptions.isGreyScale());

            // Set up Image Color Options
            if (playOptions.isGreyScale())
                device.setImageColorOption(2);

            // restore default range
            visitor.restoreRange(bounds);
            // set default paint mode
            visitor.setPaintMode2();
            // set background color if inverting and flag set
            Color bgcolor = playOptions.getBackgroundColor();
            if (bgcolor != null && playOptions.isInvertColors()) {
                visitor.setBackgroundColor(bgcolor);
                visitor.setInvertColors(true);
            }
            WmfRecord wr;
            RecordHeader recordHeader = new RecordHeader();
            // The loop ends only when createRecord returns null; a read error ends it with an
            // exception.
            while (true) {
                // store position so record length can be enforced
                long pointer = s.getFilePointer();
                // read record header
                recordHeader.read(s);
                // get record
                wr = recs.createRecord(recordHeader);
                // if end of metafile, return
                if (wr == null) {
                    break;
                }
                // read record
                wr.read(s, recordHeader);

                // enforce length
                long actualLen = s.getFilePointer() - pointer;
                // Records whose read consumed fewer bytes than declared are skipped forward so the
                // next header stays aligned.
                if (actualLen != recordHeader.getSizeInBytes()) {
                    Messages.msg("Record 0x"
                            + Integer.toHexString(recordHeader.getType())
                            + " size = " + recordHeader.getSize() + "==>"
                            + recordHeader.getSizeInBytes() + ", bytes read = "
                            + actualLen);

                    long skipSize = recordHeader.getSizeInBytes() - actualLen;
                    // Reading more than the declared size cannot be recovered, because the stream
                    // is already past the next record.
                    if (skipSize <= 0) {
                        throw new IOException(
                                "Corrupted data : read bytes do not correspond "
                                        + "to record size");
                    }
                    Messages.msg("skipping " + skipSize + " bytes");
                    s.skip(skipSize);
                }
                // visit record
                wr.accept(visitor);
            }
        } finally {
            // restore context
            device.setTransform(transformsave);
            device.setClip(clipsave);
            device.setInterpolation(interpolationsave);
            device.setImageAntiAliasing(imageAA);
            device.setImageColorOption(imgColorOption);
            // Closing the stream in finally means every play call reopens it and reads the header
            // again.
            closeStream(); // close stream, we're done
        }
    }

    /**
     * Returns the bounding box of a placeable metafile, known once the header has been read, or
     * null when the file has none.
     */
    @Override
    public PAN_Rectangle getFrame(PAN_Rectangle rect) {
        Rectangle box = header.getBoundingBox();
        if (box == null) {
            return null;
        }
        if (rect == null) {
            rect = new PAN_Rectangle();
        }
        rect.setRectangle(box.x, box.y, box.width, box.height);
        return rect;
    }
}
