/*
 * Holds the decoded image data of a page in one of three forms: a whole Image, a single
 * RasterBuffer built band by band for monochrome data, or a map of per-band BandImage objects for
 * other data. handleData receives each chunk from the loader, picks the form, stores the data and
 * fires an event; renderImage, renderBand and the band queries read it back. A cache created with
 * a parent keeps only its own Image and overlay, while raster, bands, band count and lock resolve
 * to the parent, so caches sharing a parent see the same decoded data. Each decoded BandImage is
 * registered with the context's ImageConverter, which can write it out and release it, and
 * ensureImage asks the converter to restore it before rendering.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.io.BandStorable;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ImageConverter;
import com.melsanor.meta.dib.DibReader;
import com.melsanor.raster.RasterBuffer;
import com.melsanor.util.Pausable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.RasterView;
import com.melsanor.view.View;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PageImageCache extends OverlayModel {
    /**
     * Child caches lock on their parent's field through getLock, so a parent and its children
     * exclude each other while touching the shared raster and bands.
     */
    private final Object lock = new Object();
    private Image image;

    /**
     * Keys are band indexes boxed as Integer and values are BandImage; it stays null until the
     * first band is stored, which isEmpty relies on.
     */
    private HashMap bandCaches = null;
    private int bandCount = 0;
    private RasterBuffer raster = null;
    private PageImageCache parent = null;
    private PAN_Overlay overlay = null;

    PageImageCache(DocumentContext docContext, DocumentView view) {
        super(docContext, view);
    }

    /**
     * The child takes its parent's context; raster, bands, band count and lock are then read from
     * the parent.
     */
    PageImageCache(PageImageCache parent, DocumentView view) {
        this(parent.getContext(), view);
        this.parent = parent;
    }

    private final Object getLock() {
        if (this.parent != null) {
            return this.parent.lock;
        } else {
            return this.lock;
        }
    }

    @Override
    public void onUnload() {
        synchronized (this.getLock()) {
            if (image != null) {
                image.flush();
            }
            image = null;
        }
    }

    @Override
    public void onDispose() {
        this.onUnload();
        super.onDispose();
    }

    void setImage(Image image) {
        synchronized (this.getLock()) {
            this.image = image;
        }
    }

    public Image getImage() {
        return this.renderImage(null);
    }

    /**
     * A stored raster takes precedence, so the whole-page image is returned only while no raster
     * exists.
     */
    public Image renderImage(RenderOptions options) {
        synchronized (this.getLock()) {
            RasterBuffer raster = this.getRaster();
            return raster != null ? raster.render(options) : image;
        }
    }

    private RasterBuffer getRaster() {
        return this.parent != null ? this.parent.getRaster() : this.raster;
    }

    private void setRaster(RasterBuffer raster) {
        if (this.parent != null) {
            this.parent.setRaster(raster);
        } else {
            this.raster = raster;
        }
    }

    private void putBand(int index, BandImage band) {
        if (this.parent != null) {
            this.parent.putBand(index, band);
        } else {
            if (this.bandCaches == null) {
                this.bandCaches = new HashMap();
            }
            this.bandCaches.put(new Integer(index), band);
        }
    }

    private BandImage getBand(int index) {
        if (this.parent != null) {
            return this.parent.getBand(index);
        } else {
            return this.bandCaches == null ? null : (BandImage)this.bandCaches.get(new Integer(index));
        }
    }

    /**
     * Empty means neither a raster nor any band has been stored; handleData uses this to let the
     * first data decide the form.
     */
    private boolean isEmpty() {
        if (this.parent != null) {
            return this.parent.isEmpty();
        } else {
            return this.raster == null && this.bandCaches == null;
        }
    }

    public boolean hasRaster() {
        return this.getRaster() != null;
    }

    void setOverlay(PAN_Overlay overlay) {
        this.overlay = overlay;
    }

    private PAN_Overlay getOverlay() {
        return this.overlay;
    }

    @Override
    public void handleData(Object data, Pausable interruptible, boolean accumulate) {
        if (data instanceof RasterData) {
            RasterData rasterData = (RasterData)data;
            int startBand = rasterData.getStartBandIndex();
            ImageConverter converter = this.getContext().getImageConverter();
            // Once a raster exists, further data is appended to it; while nothing is stored the
            // data's own monochrome flag decides; if bands exist but no raster, the data goes to
            // bands.
            boolean mono = this.hasRaster();
            if (isEmpty())
                mono = rasterData.isMonochrome();
            if (mono) {
                for (int i = 0; i < rasterData.getNumLoadedBands(); i++, startBand++) {
                    byte[] bandData = rasterData.getBandData(startBand);
                    // checkMemory runs on the first band of the chunk and on every fifth after it,
                    // at i = 0, 5, 10 and so on.
                    if (i % 5 == 0) {
                        this.checkMemory();
                    }
                    synchronized (this.getLock()) {
                        // Band 0 starts a new RasterBuffer, replacing any earlier one, built with
                        // the total band count minus one; each other band is appended to the
                        // current raster, so band 0 must be handled before any other.
                        if (startBand == 0) {
                            this.setRaster(new RasterBuffer(bandData, rasterData.getNumBands()-1, converter));
                        } else {
                            this.getRaster().addBand(bandData);
                        }
                    }
                }
            } else {
                for (int i = 0; i < rasterData.getNumLoadedBands(); i++, startBand++) {
                    byte[] bandData = rasterData.getBandData(startBand);
                    // A missing band is skipped and stays absent from the map, so renderBand
                    // returns null and getBandHeight returns -1 for it.
                    if (bandData == null)
                        continue;
                    if (i % 5 == 0) {
                        this.checkMemory();
                    }
                    // Decoding runs outside the cache lock; only storing the finished band is
                    // locked.
                    BandImage band = new BandImage(bandData, converter);
                    synchronized (this.getLock()) {
                        this.putBand(startBand, band);
                    }
                }
                // The count is the page's total number of bands, not the number loaded so far.
                this.setBandCount(rasterData.getNumBands());
            }
        } else {
            // Any other data is taken as a whole-page Image.
            this.setImage((Image)data);
        }
        this.fireEvent();
    }

    public Image renderBand(int index, RenderOptions options) {
        synchronized (this.getLock()) {
            BandImage band = this.getBand(index);
            return band != null ? band.render(options) : null;
        }
    }

    /**
     * -1 marks a band index that has no stored band.
     */
    public int getBandHeight(int index) {
        synchronized (this.getLock()) {
            BandImage band = this.getBand(index);
            return band != null ? band.getHeight() : -1;
        }
    }

    public int getBandCount() {
        synchronized (this.getLock()) {
            return this.parent != null ? this.parent.getBandCount() : this.bandCount;
        }
    }

    private void setBandCount(int count) {
        synchronized (this.getLock()) {
            if (this.parent != null) {
                this.parent.setBandCount(count);
            } else {
                this.bandCount = count;
            }
        }
    }

    @Override
    public View createView() {
        return new RasterView();
    }

    /**
     * Drops the whole-page image, resets the loader's view and invalidates the context; stored
     * raster and band data are not cleared here.
     */
    @Override
    public void onClose() {
        synchronized (this.getLock()) {
            if (this.image != null) {
                this.image.flush();
            }
            this.image = null;
            DocumentView view = (DocumentView)this.getLoader();
            view.reset();
            this.getContext().invalidate();
        }
    }

    /** One decoded image band of a raster page. */
    public class BandImage implements BandStorable {
        private ImageConverter converter = null;
        private BufferedImage image = null;
        private int height = 0;
        private ColorModel colorModel = null;
        private SampleModel sampleModel = null;
        private int dataType;
        private int bankCount;
        private int size;
        private boolean written = false;
        private int byteSize = 0;
        /**
         * Colour last applied by render, so a repeat render with the same colour does no pixel
         * work; writtenBackgroundColor keeps its value at write time so read restores the matching
         * state.
         */
        private Color backgroundColor = null;
        private Color writtenBackgroundColor = null;

        public BandImage(byte[] imageData, ImageConverter converter) {
            this.converter = converter;
            // Data of two bytes or fewer gives a band of height 0 with no image that is never
            // registered with the converter.
            if (imageData.length > 2) {
                Inflater inflater = new Inflater();
                try {
                    ByteArrayInputStream byteStream =
                        new ByteArrayInputStream(imageData);
                    ConvertedInputStream headerStream =
                        new ConvertedInputStream(byteStream, true, true);
                    // Skips 8 bytes through a header stream wrapped around the same byte stream,
                    // then inflates the rest with a 1024-byte buffer; the header stream's
                    // converted flag is passed to the stream the decoder reads.
                    headerStream.skip(8);
                    InflaterInputStream input =
                        new InflaterInputStream(byteStream, inflater, 1024);
                    this.image = this.decodeImage(
                            new ConvertedInputStream(input, headerStream.isConverted()));
                } catch (IOException e) {
                    Messages.error(
                        "Can not create image from the input data: ", e);
                    // On a decode failure the band keeps height 0 and a null image and is not
                    // registered.
                    this.height = 0;
                    return;
                } finally {
                    inflater.end();
                }
                WritableRaster raster = image.getRaster();
                int dbType = raster.getDataBuffer().getDataType();
                int h = raster.getHeight();
                int w = raster.getWidth();
                height = h;
                // Estimated size of the raster data: width times height times bits per data
                // element, divided by 8; for example 1000 by 200 with TYPE_INT gives 800,000
                // bytes.
                byteSize = w*h*DataBuffer.getDataTypeSize(dbType)/8;
                // Registering takes the converter's lock, the same lock ensureImage holds around
                // restore.
                synchronized (converter.getLock()) {
                    converter.register(this);
                }
            } else {
                this.height = 0;
            }
        }

        /**
         * Decode the image from the DIB format.
         */
        private BufferedImage decodeImage(ConvertedInputStream input)
                throws IOException {
            // decode the bytes
            DibReader reader = new DibReader();
            PAN_Overlay overlay = getOverlay();
            int color = 0;
            reader.setUseBackground(false);
            // The overlay's background colour is used only when its flags include 4 and
            // isBgColorUsed is true; it is converted with Util.winToJRGB and remembered as the
            // band's backgroundColor.
            if (overlay != null && (overlay.getFlags() & 4) != 0 && overlay.isBgColorUsed()) {
                color = Util.winToJRGB(overlay.getBgColor());
                backgroundColor = new Color(color);
                reader.setUseBackground(true);
            }
            reader.read(input, false, color, false, (byte)-1);
            return (BufferedImage)reader.getImage();
        }

        public int getHeight() {
            return this.height;
        }

        /**
         * A released band has a null image; the converter is asked to restore it under its lock,
         * and whatever image is set afterward is returned.
         */
        private BufferedImage ensureImage() {
            if (this.image == null) {
                synchronized (this.converter.getLock()) {
                    this.converter.restore(this);
                }
            }
            return this.image;
        }

        public BufferedImage render(RenderOptions options) {
            Color bg = null;
            // Background replacement happens only when mode 1048576 is enabled in the options;
            // otherwise the band is returned as stored.
            if (options.isModeEnabled(1048576)) {
                bg = options.getBackgroundColor();
            }
            BufferedImage image = this.ensureImage();
            // Skipped when the requested colour equals the one already applied, so repeat renders
            // with the same background change nothing.
            if (bg != null && !bg.equals(this.backgroundColor)) {
                ColorModel cm = image.getColorModel();
                if (cm instanceof DirectColorModel) {
                    WritableRaster raster = image.getRaster();
                    int h = raster.getHeight();
                    int w = raster.getWidth();
                    int[] buffer = new int[1];
                    // Pixels are compared on RGB only; a match is rewritten with the same RGB and
                    // its top 8 bits cleared.
                    int rgb = bg.getRGB()&0x00FFFFFF;
                    int[] nrgb = new int[] {rgb};
                    for (int i=0; i<h; i++) {
                        for (int j=0; j<w; j++) {
                            raster.getDataElements(j, i, buffer);
                            if ((buffer[0]&0x00FFFFFF) == rgb) {
                                raster.setDataElements(j, i, nrgb);
                            }
                        }
                    }
                } else if (cm instanceof IndexColorModel) {
                    IndexColorModel icm = (IndexColorModel)cm;
                    int bits = icm.getPixelSize();
                    int mapSize = icm.getMapSize();
                    byte[] alphas = new byte[mapSize];
                    byte[] reds = new byte[mapSize];
                    byte[] greens = new byte[mapSize];
                    byte[] blues = new byte[mapSize];
                    icm.getAlphas(alphas);
                    icm.getReds(reds);
                    icm.getGreens(greens);
                    icm.getBlues(blues);
                    byte r = (byte)bg.getRed();
                    byte g = (byte)bg.getGreen();
                    byte b = (byte)bg.getBlue();
                    // Only the first palette entry matching the colour gets alpha 0; the image is
                    // rebuilt around the same raster with the new palette, so pixel data is not
                    // copied.
                    for (int i=0; i<mapSize; i++) {
                        if (r == reds[i] && g == greens[i] && b == blues[i]) {
                            alphas[i] = 0;
                            break;
                        }
                    }
                    this.colorModel =
                        new IndexColorModel(
                            bits, mapSize, reds, greens, blues, alphas);
                    this.image =
                        new BufferedImage(
                            colorModel, image.getRaster(), false, null);
                    image = this.image;
                }
                // Recorded even when the colour model is neither direct nor indexed, in which case
                // no pixels changed.
                this.backgroundColor = bg;
            }
            return image;
        }

        //
        // BandStorable implementation
        //
        @Override
        public void write(DataOutput output) throws IOException {
            if (image == null)
                return;
            colorModel = image.getColorModel();
            WritableRaster raster = image.getRaster();
            sampleModel = raster.getSampleModel();
            // write DataBuffer
            writeBuffer(raster.getDataBuffer(), output);
            written = true;
        }

        private void writeBuffer(DataBuffer buffer, DataOutput output)
                throws IOException {
            // Once written, the data is not written again, so a later write sends nothing.
            if (written)
                return;
            writtenBackgroundColor = backgroundColor;
            dataType = buffer.getDataType();
            bankCount = buffer.getNumBanks();
            size = buffer.getSize();
            // Values go out high byte first and banks one after another, each with size elements;
            // for example the int 0x11223344 becomes bytes 11 22 33 44, and the short 0x0A0B
            // becomes 0A 0B.
            switch (dataType) {
                case DataBuffer.TYPE_BYTE : {
                    DataBufferByte dbb = (DataBufferByte)buffer;
                    for (int i=0; i<this.bankCount; i++) {
                        output.write(dbb.getData(i));
                    }
                    break;
                }
                case DataBuffer.TYPE_USHORT : {
                    DataBufferUShort dbus = (DataBufferUShort)buffer;
                    byte[] bytes = new byte[size*2];
                    for (int i=0; i<bankCount; i++) {
                        short[] shorts = dbus.getData(i);
                        int p=0;
                        for (int j=0; j<size; j++) {
                            bytes[p++] = (byte)(shorts[j]>>8);
                            bytes[p++] = (byte)shorts[j];
                        }
                        output.write(bytes);
                    }
                    break;
                }
                case DataBuffer.TYPE_SHORT : {
                    DataBufferShort dbs = (DataBufferShort)buffer;
                    byte[] bytes = new byte[size*2];
                    for (int i=0; i<bankCount; i++) {
                        short[] shorts = dbs.getData(i);
                        int p=0;
                        for (int j=0; j<size; j++) {
                            bytes[p++] = (byte)(shorts[j]>>8);
                            bytes[p++] = (byte)shorts[j];
                        }
                        output.write(bytes);
                    }
                    break;
                }
                case DataBuffer.TYPE_INT : {
                    DataBufferInt dbi = (DataBufferInt)buffer;
                    byte[] bytes = new byte[size*4];
                    for (int i=0; i<bankCount; i++) {
                        int[] ints = dbi.getData(i);
                        int p=0;
                        for (int j=0; j<size; j++) {
                            bytes[p++] = (byte)(ints[j]>>24);
                            bytes[p++] = (byte)(ints[j]>>16);
                            bytes[p++] = (byte)(ints[j]>>8);
                            bytes[p++] = (byte)ints[j];
                        }
                        output.write(bytes);
                    }
                    break;
                }
                // Float and double buffers are only logged; no data is written for them.
                case DataBuffer.TYPE_FLOAT :
                    Messages.error("Saving TYPE_FLOAT DataBuffer is not supported.");
                    break;
                case DataBuffer.TYPE_DOUBLE :
                    Messages.error("Saving TYPE_DOUBLE DataBuffer is not supported.");
                    break;
            }
        }

        /**
         * Does nothing while the image is still in memory; otherwise rebuilds it from the saved
         * sample and colour models and restores the background colour that was applied when it was
         * written.
         */
        @Override
        public void read(DataInput input) throws IOException {
            if (image != null)
                return;
            DataBuffer buffer = readBuffer(input);
            WritableRaster raster =
                Raster.createWritableRaster(sampleModel, buffer, null);
            image = new BufferedImage(colorModel, raster, false, null);
            backgroundColor = writtenBackgroundColor;
        }

        /**
         * ByteBuffer reads big-endian by default, which matches the high-byte-first order of
         * writeBuffer; each bank must supply exactly size elements of the saved data type.
         */
        private DataBuffer readBuffer(DataInput input) throws IOException {
            DataBuffer buffer = null;
            switch (dataType) {
                case DataBuffer.TYPE_BYTE : {
                    byte[][] bytes = new byte[bankCount][size];
                    for (int i=0; i<bankCount; i++) {
                        input.readFully(bytes[i]);
                    }
                    buffer = new DataBufferByte(bytes, size);
                    break;
                }
                case DataBuffer.TYPE_USHORT : {
                    short[][] shorts = new short[bankCount][size];
                    byte[] bytes = new byte[size*2];
                    for (int i=0; i<bankCount; i++) {
                        input.readFully(bytes);
                        ByteBuffer.wrap(bytes).asShortBuffer().get(shorts[i]);
                    }
                    buffer = new DataBufferUShort(shorts, size);
                    break;
                }
                case DataBuffer.TYPE_SHORT : {
                    short[][] shorts = new short[bankCount][size];
                    byte[] bytes = new byte[size*2];
                    for (int i=0; i<bankCount; i++) {
                        input.readFully(bytes);
                        ByteBuffer.wrap(bytes).asShortBuffer().get(shorts[i]);
                    }
                    buffer = new DataBufferShort(shorts, size);
                    break;
                }
                case DataBuffer.TYPE_INT : {
                    int[][] ints = new int[bankCount][size];
                    byte[] bytes = new byte[size*4];
                    for (int i=0; i<bankCount; i++) {
                        input.readFully(bytes);
                        ByteBuffer.wrap(bytes).asIntBuffer().get(ints[i]);
                    }
                    buffer = new DataBufferInt(ints, size);
                    break;
                }
                case DataBuffer.TYPE_FLOAT :
                    Messages.error("Reading TYPE_FLOAT DataBuffer is not supported.");
                    break;
                case DataBuffer.TYPE_DOUBLE :
                    Messages.error("Reading TYPE_DOUBLE DataBuffer is not supported.");
                    break;
            }
            return buffer;
        }

        @Override
        public long getMemorySize() {
            return byteSize;
        }

        /**
         * Drops the image but keeps every field read needs, and reports byteSize as the memory
         * given back.
         */
        @Override
        public long releaseImage() {
            image = null;
            return byteSize;
        }

        @Override
        public boolean isWritten() {
			return written;
		}

        @Override
		public boolean isLoaded() {
			return image != null;
		}
    }
}
