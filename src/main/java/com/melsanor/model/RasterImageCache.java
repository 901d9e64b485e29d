/*
 * Holds the raster content of one page in one of three forms: a plain Image, a RasterImage
 * renderer fed band by band, or a map of compressed band images. paint receives loaded data and
 * picks the form. Each CachedBandImage inflates its band into a BufferedImage and registers with
 * the StorageCache, which may later evict, save and reload its pixels. A cache built from a parent
 * delegates its renderer, band map and band count to the root of that parent chain and uses the
 * direct parent's lock. Only the plain image and the overlay stay per instance.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.io.CacheEntry;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageCache;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.raster.RasterImage;
import com.melsanor.util.Messages;
import com.melsanor.util.Pausable;
import com.melsanor.util.Util;
import com.melsanor.view.ImageRenderer;
import com.melsanor.view.OverlayRendition;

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
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class RasterImageCache extends OverlayPage {
    /**
     * Monitor guarding this cache, also used by any child built from it.
     */
    private final Object lock;
    private Image image;
    private HashMap bandImages;
    private int bandCount;
    private RasterImage rasterRenderer;
    /**
     * Non-null for a child; shared state is then read and written on the parent.
     */
    private RasterImageCache parent2;
    private PAN_Overlay overlay;

    RasterImageCache(DocumentPage context, ImagePageLoader loader) {
        super(context, loader);
        lock = new Object();
        image = null;
        bandImages = null;
        bandCount = 0;
        rasterRenderer = null;
        parent2 = null;
        overlay = null;
    }

    RasterImageCache(RasterImageCache parent, ImagePageLoader loader) {
        this(parent.getContext(), loader);
        parent2 = parent;
    }

    /**
     * Reads the direct parent's lock field, so a child and its parent synchronize on the same
     * object.
     */
    private final Object getLock() {
        return parent2 != null ? parent2.lock : lock;
    }

    @Override
    public void dispose() {
        // Drops only this instance's plain image; the renderer and band images stay.
        synchronized (getLock()) {
            if (image != null)
                image.flush();
            image = null;
        }
    }

    @Override
    public void flush() {
        // The local image is released before the superclass flush runs.
        dispose();
        super.flush();
    }

    void setImage(Image image) {
        synchronized (getLock()) {
            this.image = image;
        }
    }

    public Image getImage() {
        return getRenderedImage((RenderOptions) null);
    }

    /**
     * When a renderer exists it wins over the plain image. getImage passes null options straight
     * to it.
     */
    public Image getRenderedImage(RenderOptions options) {
        synchronized (getLock()) {
            RasterImage ri = getRenderer();
            if (ri != null)
                return ri.render(options);
            return image;
        }
    }

    private RasterImage getRenderer() {
        // Recurses, so the renderer always lives on the root of the parent chain; setRenderer,
        // putBand and getBand follow the same rule.
        return parent2 != null ? parent2.getRenderer() : rasterRenderer;
    }

    private void setRenderer(RasterImage renderer) {
        if (parent2 != null)
            parent2.setRenderer(renderer);
        else
            this.rasterRenderer = renderer;
    }

    private void putBand(int band, CachedBandImage lbi) {
        if (parent2 != null)
            parent2.putBand(band, lbi);
        else {
            if (bandImages == null)
                bandImages = new HashMap();
            // Keyed by the boxed band index.
            bandImages.put(new Integer(band), lbi);
        }
    }

    private CachedBandImage getBand(int band) {
        if (parent2 != null)
            return parent2.getBand(band);
        if (bandImages == null)
            return null;
        return (CachedBandImage) bandImages.get(new Integer(band));
    }

    private boolean isEmpty() {
        if (parent2 != null)
            return parent2.isEmpty();
        // Empty means no renderer and no band map; a plain image does not count.
        return rasterRenderer == null && bandImages == null;
    }

    public boolean hasRenderer() {
        return getRenderer() != null;
    }

    void setOverlay(PAN_Overlay overlay) {
        this.overlay = overlay;
    }

    private PAN_Overlay getOverlay() {
        return overlay;
    }

    @Override
    public void paint(Object data, Pausable p, boolean synchronous) {
        // Raster data goes into the renderer or the band map. Anything else is taken to be an
        // Image and stored as the plain image.
        if (data instanceof RasterData) {
            RasterData rd = (RasterData) data;
            int band = rd.getStartBandIndex();
            StorageCache cache = getContext().getIo();
            // Once a renderer exists, every later band goes to it. Only when nothing is loaded yet
            // does monochrome data choose the renderer; non-monochrome data becomes cached bands.
            boolean loadBands = hasRenderer();
            if (isEmpty())
                // Nothing loaded yet: use the raster renderer only for monochrome data
                loadBands = rd.isMonochrome();
            if (loadBands) {
                // band starts at the packet's start index and advances with i. Band 0 creates the
                // renderer with the total band count minus one, and each later band is added as a
                // frame. So band 0 must arrive before any later band on this path.
                for (int i = 0; i < rd.getNumLoadedBands(); ++i, ++band) {
                    byte[] data2 = rd.getBandData(band);
                    // Memory is reserved before bands 0, 5, 10 and so on of each packet.
                    if ((i % 5) == 0)
                        reserveMemory();
                    synchronized (getLock()) {
                        if (band == 0)
                            setRenderer(new RasterImage(data2, rd.getNumBands() - 1, cache));
                        else
                            getRenderer().addFrame(data2);
                    }
                }
            } else {
                for (int i = 0; i < rd.getNumLoadedBands(); ++i, ++band) {
                    byte[] data2 = rd.getBandData(band);
                    // Bands whose data is null are skipped and leave no map entry.
                    if (data2 != null) {
                        if ((i % 5) == 0)
                            reserveMemory();
                        CachedBandImage c = new CachedBandImage(data2, cache);
                        synchronized (getLock()) {
                            putBand(band, c);
                        }
                    }
                }
                // Records the total band count, not just the number loaded in this packet.
                setBandCount(rd.getNumBands());
            }

        } else {
            setImage((Image) data);
        }
        // Listeners are notified after every paint, whichever storage was used.
        fireUpdateEvent();
    }

    /**
     * One band image that the StorageCache can page out. The constructor decodes the band and
     * registers it. evict drops the pixels, save writes the raw data buffer, and load rebuilds the
     * BufferedImage from the saved sample and color models.
     */
    public class CachedBandImage implements CacheEntry {
        private StorageCache dataSource = null;
        private BufferedImage image = null;
        private int height;
        private ColorModel colorModel = null;
        private SampleModel sampleModel = null;
        private int dataType;
        private int numBanks;
        private int size;
        private boolean saved = false;
        private int byteSize = 0;
        private Color backgroundColor = null;
        private Color savedBackgroundColor = null;

        public CachedBandImage(byte[] data, StorageCache cache) {
            dataSource = cache;
            // Data of two bytes or fewer makes an empty band with height 0 that is never
            // registered.
            if (data.length > 2) {
                Inflater inflater = new Inflater();

                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    ConvertedInputStream dis = new ConvertedInputStream(bais, true, true);
                    // The skip moves the shared byte stream past an 8-byte header, so the inflater
                    // starts right after it. The converted flag detected there is passed on to the
                    // decoding stream.
                    dis.skip(8);
                    InflaterInputStream iis = new InflaterInputStream(bais, inflater, 1024);
                    image = decodeImage(new ConvertedInputStream(iis, dis.isConverted()));
                }

                catch (IOException e) {
                    // On a decode failure the band keeps height 0 and no image, and is not
                    // registered.
                    Messages.error("Can not create image from the input data: ", e);
                    height = 0;
                    return;
                } finally {
                    // Frees the Inflater's native memory whether decoding succeeded or not.
                    inflater.end();
                }

                // Decoding succeeded if this point is reached, so image is set here.
                WritableRaster raster = image.getRaster();
                dataType = raster.getDataBuffer().getDataType();
                height = raster.getHeight();
                int width = raster.getWidth();
                // Uncompressed pixel size in bytes; a 100 x 50 TYPE_INT raster (32 bits per
                // element) gives 100 * 50 * 32 / 8 = 20000.
                byteSize = (width * height * DataBuffer.getDataTypeSize(dataType)) / 8;
                // Registration happens under the storage cache's own lock.
                synchronized (cache.getLock()) {
                    cache.register(this);
                }
            } else
                height = 0;    // Check for existence of band's image later by calling getHeight()
        }

        /**
         * Only when the overlay has flag bit 4 and a background color in use does that color
         * become the alpha key. It is then kept in backgroundColor, and alpha is preserved.
         * Otherwise the key is 0 and alpha is not preserved.
         */
        private BufferedImage decodeImage(ConvertedInputStream iis) throws IOException {
            DibImage dib = new DibImage();

            PAN_Overlay overlay = RasterImageCache.this.getOverlay();
            int alphaKey = 0;
            dib.setPreserveAlpha(false);
            if (overlay != null && (overlay.getFlags() & 4) != 0) {
                if (overlay.isBgColorUsed()) {
                    alphaKey = Util.winToJRGB(overlay.getBgColor());
                    backgroundColor = new Color(alphaKey);
                    dib.setPreserveAlpha(true);
                }
            }

            dib.readWithAlphaKey(iis, false, alphaKey, false, (byte) (0xFF));

            return (BufferedImage) dib.getImage();
        }

        public int getHeight() {
            return height;
        }

        /**
         * If the pixels were evicted, the storage cache is asked, under its lock, to restore this
         * entry before the image is returned.
         */
        private BufferedImage ensureImage() {
            if (image == null) {
                synchronized (dataSource.getLock()) {
                    // Reload the evicted image from the cache
                    dataSource.load(this);
                }
            }
            return image;
        }

        /**
         * A color is applied only when the options enable the given mode bit. It is skipped if it
         * equals backgroundColor, the color last applied or used as the decode alpha key. Any
         * other color model is left untouched, but the new color is still remembered.
         */
        public BufferedImage getImageWithBackground(RenderOptions options) {
            Color color = null;
            if (options.isModeEnabled(1048576)) {
                color = options.getBackgroundColor();
            }
            BufferedImage choice = ensureImage();
            if (color != null && !color.equals(backgroundColor)) {
                ColorModel cm = choice.getColorModel();
                if (cm instanceof DirectColorModel) {
                    WritableRaster newRaster = choice.getRaster();
                    int h = newRaster.getHeight();
                    int w = newRaster.getWidth();
                    int[] onePix = new int[1];
                    // Example: color 0xFF112233 is searched for as 0x112233. A pixel 0x80112233
                    // matches and is rewritten as 0x00112233, with its top byte cleared. The
                    // raster is changed in place.
                    int colorToLookFor = color.getRGB() & 0x00ffffff; // ignore alpha
                    int[] replaceColor = new int[]{colorToLookFor}; // store for replacement of bg color
                    for (int r = 0; r < h; r++) {
                        for (int c = 0; c < w; c++) {
                            newRaster.getDataElements(c, r, onePix);
                            // compare RGB only, ignoring alpha
                            int oldcolorToCheck = onePix[0] & 0x00ffffff;
                            if (oldcolorToCheck == colorToLookFor) {
                                newRaster.setDataElements(c, r, replaceColor);
                            }
                        }
                    }
                } else {
                    if (cm instanceof IndexColorModel) {
                        IndexColorModel icm = (IndexColorModel) cm;
                        int bwidth = icm.getPixelSize();
                        int mapsize = icm.getMapSize();
                        byte[] a = new byte[mapsize];
                        byte[] r = new byte[mapsize];
                        byte[] g = new byte[mapsize];
                        byte[] b = new byte[mapsize];
                        icm.getAlphas(a);
                        icm.getReds(r);
                        icm.getGreens(g);
                        icm.getBlues(b);
                        byte colR = (byte) color.getRed();
                        byte colG = (byte) color.getGreen();
                        byte colB = (byte) color.getBlue();
                        // Only the first palette entry with matching RGB gets alpha 0. The new
                        // IndexColorModel shares the old raster, so no pixels are copied.
                        for (int i = 0; i < mapsize; i++) {
                            if (colR == r[i] && colG == g[i] && colB == b[i]) { // found the color
                                a[i] = 0;  // set transparent
                                break;
                            }
                        }
                        colorModel = new IndexColorModel(bwidth, mapsize, r, g, b, a);

                        image = new BufferedImage(colorModel, choice.getRaster(),
                                false, null);
                        choice = image;
                    }
                }
                backgroundColor = color;
            }

            return choice;
        }

        @Override
        public void save(DataOutput dos) throws IOException {
            if (image == null)
                return;

            // Keeps the color and sample models in fields because load needs them to rebuild the
            // image; an evicted entry writes nothing.
            colorModel = image.getColorModel();
            WritableRaster r = image.getRaster();
            sampleModel = r.getSampleModel();
            writeBuffer(r.getDataBuffer(), dos);

            saved = true;
        }

        /**
         * Writes each bank big-endian, and only on the first save. savedBackgroundColor records
         * the color already applied to these pixels, so load restores it. Example: a TYPE_USHORT
         * value 0x1234 becomes the bytes 0x12, 0x34, and a TYPE_INT 0x01020304 becomes 01 02 03
         * 04.
         */
        private void writeBuffer(DataBuffer buffer, DataOutput dos)
                throws IOException {
            if (saved)
                return;

            savedBackgroundColor = backgroundColor;
            dataType = buffer.getDataType();
            numBanks = buffer.getNumBanks();
            size = buffer.getSize();

            switch (dataType) {
                case DataBuffer.TYPE_BYTE: {
                    DataBufferByte buffer2 = (DataBufferByte) buffer;
                    for (int bank = 0; bank < numBanks; ++bank) {
                        byte[] byteVals = buffer2.getData(bank);
                        dos.write(byteVals);
                    }
                    break;
                }
                case DataBuffer.TYPE_USHORT: {
                    DataBufferUShort buffer2 = (DataBufferUShort) buffer;
                    int scaledSize = size * 2;
                    byte[] byteVals = new byte[scaledSize];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        short[] shortVals = buffer2.getData(bank);
                        for (int j = 0, k = 0; j < size; ++j) {
                            byteVals[k++] = (byte) (shortVals[j] >> 8);
                            byteVals[k++] = (byte) shortVals[j];
                        }
                        dos.write(byteVals);
                    }
                    break;
                }
                case DataBuffer.TYPE_SHORT: {
                    DataBufferShort buffer2 = (DataBufferShort) buffer;
                    int scaledSize = size * 2;
                    byte[] byteVals = new byte[scaledSize];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        short[] shortVals = buffer2.getData(bank);
                        for (int j = 0, k = 0; j < size; ++j) {
                            byteVals[k++] = (byte) (shortVals[j] >> 8);
                            byteVals[k++] = (byte) shortVals[j];
                        }
                        dos.write(byteVals);
                    }
                    break;
                }
                case DataBuffer.TYPE_INT: {
                    DataBufferInt buffer2 = (DataBufferInt) buffer;
                    int scaledSize = size * 4;
                    byte[] byteVals = new byte[scaledSize];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        int[] intVals = buffer2.getData(bank);
                        for (int j = 0, k = 0; j < size; ++j) {
                            byteVals[k++] = (byte) (intVals[j] >> 24);
                            byteVals[k++] = (byte) (intVals[j] >> 16);
                            byteVals[k++] = (byte) (intVals[j] >> 8);
                            byteVals[k++] = (byte) intVals[j];
                        }
                        dos.write(byteVals);
                    }
                    break;
                }
                // Float and double buffers only log an error and write no bytes.
                case DataBuffer.TYPE_FLOAT: {
                    Messages.error("Saving TYPE_FLOAT DataBuffer is not supported.");
                    break;
                }
                case DataBuffer.TYPE_DOUBLE: {
                    Messages.error("Saving TYPE_DOUBLE DataBuffer is not supported.");
                    break;
                }
            }
        }

        @Override
        public void load(DataInput dis) throws IOException {
            // Nothing to do while the pixels are still in memory.
            if (image != null)
                return;

            DataBuffer buffer = readBuffer(dis);
            WritableRaster r = Raster.createWritableRaster(
                    sampleModel, buffer, null);
            image = new BufferedImage(colorModel, r, false, null);
            backgroundColor = savedBackgroundColor;
        }

        /**
         * Reverses writeBuffer using the dataType, numBanks and size recorded then. ByteBuffer
         * views are big-endian by default, which matches the write order. Float and double types
         * return null.
         */
        private DataBuffer readBuffer(DataInput dis)
                throws IOException {
            DataBuffer buffer = null;

            switch (dataType) {
                case DataBuffer.TYPE_BYTE: {
                    byte[][] bytes = new byte[numBanks][size];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        dis.readFully(bytes[bank]);
                    }
                    buffer = new DataBufferByte(bytes, size);
                    break;
                }
                case DataBuffer.TYPE_USHORT: {
                    short[][] vals = new short[numBanks][size];
                    byte[] byteVals = new byte[size * 2];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        dis.readFully(byteVals);
                        ByteBuffer buf = ByteBuffer.wrap(byteVals);
                        ShortBuffer shortBuf = buf.asShortBuffer();
                        shortBuf.get(vals[bank]);
                    }
                    buffer = new DataBufferUShort(vals, size);
                    break;
                }
                case DataBuffer.TYPE_SHORT: {
                    short[][] vals = new short[numBanks][size];
                    byte[] byteVals = new byte[size * 2];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        dis.readFully(byteVals);
                        ByteBuffer buf = ByteBuffer.wrap(byteVals);
                        ShortBuffer shortBuf = buf.asShortBuffer();
                        shortBuf.get(vals[bank]);
                    }
                    buffer = new DataBufferShort(vals, size);
                    break;
                }
                case DataBuffer.TYPE_INT: {
                    int[][] vals = new int[numBanks][size];
                    byte[] byteVals = new byte[size * 4];
                    for (int bank = 0; bank < numBanks; ++bank) {
                        dis.readFully(byteVals);
                        ByteBuffer buf = ByteBuffer.wrap(byteVals);
                        IntBuffer intBuf = buf.asIntBuffer();
                        intBuf.get(vals[bank]);
                    }
                    buffer = new DataBufferInt(vals, size);
                    break;
                }
                case DataBuffer.TYPE_FLOAT: {
                    Messages.error("Reading TYPE_FLOAT DataBuffer is not supported.");
                    break;
                }
                case DataBuffer.TYPE_DOUBLE: {
                    Messages.error("Reading TYPE_DOUBLE DataBuffer is not supported.");
                    break;
                }
            }

            return buffer;
        }

        @Override
        public long getSizeInMemory() {
            return byteSize;
        }

        @Override
        public long evict() {
            // Releases the pixels and reports the bytes freed; the fields needed for reloading
            // stay set.
            image = null;
            return byteSize;
        }

        @Override
        public boolean isSaved() {
            return saved;
        }

        @Override
        public boolean hasImage() {
            return image != null;
        }
    }

    /**
     * Gives null when no band is stored at that index.
     */
    public Image getBandImage(int i, RenderOptions options) {
        synchronized (getLock()) {
            Image theImage = null;
            CachedBandImage lbi = getBand(i);
            if (lbi != null) {
                theImage = lbi.getImageWithBackground(options);
            }
            return theImage;
        }
    }

    /**
     * -1 means no such band; 0 means the band was empty or failed to decode.
     */
    public int getBandHeight(int i) {
        synchronized (getLock()) {
            CachedBandImage lbi = getBand(i);
            if (lbi != null)
                return lbi.getHeight();
            return -1;
        }
    }

    public int getBandCount() {
        synchronized (getLock()) {
            if (parent2 != null) return parent2.getBandCount();
            return bandCount;
        }
    }

    private void setBandCount(int count) {
        synchronized (getLock()) {
            if (parent2 != null) parent2.setBandCount(count);
            else bandCount = count;
        }
    }

    @Override
    public OverlayRendition getView() {
        return new ImageRenderer();
    }

    /**
     * Besides dropping the local image, resets the loader's rendered state and clears the page's
     * loading flag. All of this runs under the shared lock.
     */
    @Override
    public void stop() {
        synchronized (getLock()) {
            if (image != null)
                image.flush();
            image = null;
            ((ImagePageLoader) getDocument()).resetRendered();
            getContext().clearLoadingFlag();
        }
    }
}
