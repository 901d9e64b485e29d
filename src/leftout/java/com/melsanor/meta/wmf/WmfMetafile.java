/*
 * Plays a WMF stream onto a CGraphics2D. It reads the header, configures a WmfRenderer from the
 * PlayOptions, then loops: read a record header, have the factory build a record, read its body
 * and let it visit the renderer. Clip, transform, interpolation, image antialiasing and image
 * color option are saved before playback and restored in finally, together with closing the
 * stream. Both public methods are synchronized because they reuse the one header instance and each
 * opens and closes the stream.
 */
package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.AbstractMetafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.wmf.records.Record;
import com.melsanor.meta.wmf.records.RecordFactory;
import com.melsanor.meta.wmf.records.RecordHeader;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

class WmfMetafile extends AbstractMetafile {

	private static final boolean DEBUG = false;

    private WmfHeader header = new WmfHeader();

	protected WmfMetafile() {
		// empty
	}

	/**
	 * Any exception while opening or reading the header gives false, including a header whose type
	 * is not 1 or whose size is not 9; closeStream runs on both paths.
	 */
	@Override
	public synchronized  boolean isFileHeaderValid() {
		try {
			ConvertedInputStream is = openStream();
			header.read(is);
		} catch (Exception ex) {
            Messages.debugMsg("File detection failed for WMF format", ex);
			return  false;
		} finally {
			closeStream();
		}
		return true;
	}

	@Override
	public synchronized void play(CGraphics2D g2d, PAN_CtlRange bounds, PlayOptions options) throws IOException, InterruptedException {

        // save parameters manipulated by renderer
        PAN_Shape origClip = g2d.getClip();
        Transform2D origTrans = g2d.getTransform();
        int origInterpolation = g2d.getInterpolation();
        boolean isAA = g2d.isImageAntiAliasing();
        int imgColorOption = g2d.getImageColorOption();

        try {
            ConvertedInputStream is = openStream();
            header.read(is);

            // Antialiasing is only switched on here, never off, so the saved value matters for the
            // restore below.
            if (options.isImageAntiAliasing()) {
                g2d.setImageAntiAliasing(true);
            }

            // instantiate renderer and record factory
            WmfRenderer renderer = new WmfRenderer(g2d, is);
            RecordFactory factory = new RecordFactory();

            // propagate renderer configuration
            renderer.setRenderHints(options.getRenderHints());
            renderer.setDrawMode(options.getDrawMode());
            renderer.setMonochrome(options.isMonochrome());
            // Monochrome output also changes the image color option to 2; the saved option is put
            // back in finally.
            if (options.isMonochrome()) {
                g2d.setImageColorOption(2);
            }

            renderer.setBounds(bounds);
            renderer.initialize();

            Color pureForeground = options.getForegroundColor();
            // Forcing the foreground needs both a non-null color and the pure-foreground flag.
            if (pureForeground != null && options.isPureForeground()) {
                renderer.setForegroundColor(pureForeground);
                renderer.setForceForeground(true);
            }

            RecordHeader recHeader = new RecordHeader();
            // read each record and play it
            while(true) {

                long posBeforeRead = is.getFilePointer();
                recHeader.read(is);
                Record record = factory.createRecord(recHeader);

                // A null record from the factory is the only normal exit from this loop.
                if (record == null) {
                    break;
                }
                record.read(is, recHeader);
                // The count starts before the record header, so it is compared with the whole
                // record size. For example, with a declared 10 bytes and 8 consumed, 2 bytes are
                // skipped; with 12 consumed, the record overran and an IOException is thrown.
                long bytesRead = is.getFilePointer() - posBeforeRead;
                if (bytesRead != recHeader.getSizeInBytes()) {
                    Messages.msg("Record 0x" + Integer.toHexString(recHeader.getFunction())
                                                + " size = " + recHeader.getSize()
                                                + "==>" + recHeader.getSizeInBytes()
                                                + ", bytes read = " + bytesRead);

                    long nbBytesToSkip = recHeader.getSizeInBytes() - bytesRead;
                    if (nbBytesToSkip > 0) {
                        Messages.msg("skipping " + nbBytesToSkip + " bytes");
                        is.skip(nbBytesToSkip);
                    } else {
                        throw new IOException("Corrupted data : read bytes do not correspond to record size");
                    }
                }
                record.accept(renderer);
            }
        } finally {
            // These restores run even when reading fails or the thread is interrupted.
            g2d.setTransform(origTrans);
            g2d.setClip(origClip);
            g2d.setInterpolation(origInterpolation);
            g2d.setImageAntiAliasing(isAA);
            g2d.setImageColorOption(imgColorOption);
            closeStream();
        }
	}
}
