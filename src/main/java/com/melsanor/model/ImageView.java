package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Layer of a page rendered once by the server as an EMF. It keeps the metafile and draws the
 * requested part of it on the client.
 */
class ImageView extends OverlayPage {
    /**
     * Guards emfData, which paint and dispose write while loadImage reads it on another thread.
     */
    private final Object lock = new Object();
    private byte[] emfData = null;

    ImageView(DocumentPage page, EmfRenderer loader) {
        super(page, loader);
    }

    /**
     * Keeps the metafile bytes the loader received and tells the listeners.
     */
    @Override
    public void paint(Object data, Pausable pausable, boolean background) {
        if (!(data instanceof byte[]))
            return;
        synchronized (lock) {
            emfData = (byte[]) data;
        }
        fireUpdateEvent();
    }

    /**
     * Plays the metafile into an image the size of the destination of the options, with the source
     * of the options mapped onto it. Returns null while no metafile is loaded.
     */
    @Override
    public Image loadImage(RenderOptions options) throws InterruptedException {
        byte[] data;
        synchronized (lock) {
            // Takes the bytes once under the lock, so a dispose during playing does not change
            // what this call plays.
            data = emfData;
        }
        if (data == null)
            return null;
        PAN_CtlRange dest = options.getDestination();
        // At least one pixel each way, so a zero, negative or fractional destination still gives a
        // valid image; a width of 99.2 gives 100.
        int width = Math.max(1, (int) Math.ceil(Math.abs(dest.width())));
        int height = Math.max(1, (int) Math.ceil(Math.abs(dest.height())));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            // A new TYPE_INT_RGB image is black, so it is filled white before the metafile draws
            // on it.
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);
            Metafile meta = MetaFactory.createMetafile(1);
            meta.setFile(data, 0);
            CGraphics2D graphics = Graphics2DFactory.createGraphics2D(g);
            PlayOptions playOptions = new PlayOptions();
            playOptions.setLoader(getContext().getLoader());
            playOptions.setLoadSync(true);
            meta.play(graphics, toDevice(getContext().getPageSize(), options.getSource(), width, height), playOptions);
        } catch (java.io.IOException e) {
            Messages.error("Failed to read the EMF of page " + getContext().getPageIndex(), e);
            return null;
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Maps the page range into the image, where the source range fills the whole image. Without
     * a source the whole page fills it.
     */
    private static PAN_CtlRange toDevice(PAN_CtlRange page, PAN_CtlRange source, int width, int height) {
        // A missing or zero-sized source would divide by zero; the whole page then fills the
        // image.
        if (page == null || source == null || source.width() == 0.0 || source.height() == 0.0)
            return new PAN_CtlRange(0.0, 0.0, width, height);
        // With a source 500 units wide in an image 1000 pixels wide, sx is 2, so a page edge 100
        // units left of the source lands at -200.
        double sx = width / source.width();
        double sy = height / source.height();
        return new PAN_CtlRange((page.min.x - source.min.x) * sx, (page.min.y - source.min.y) * sy,
                (page.max.x - source.min.x) * sx, (page.max.y - source.min.y) * sy);
    }

    @Override
    public void dispose() {
        synchronized (lock) {
            emfData = null;
        }
    }

    @Override
    public void flush() {
        // Drops the bytes like dispose; loadImage returns null until paint delivers them again.
        dispose();
    }
}
