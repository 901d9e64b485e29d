/*
 * Holds a compressed raster image and renders a view of it into an AWT BufferedImage. The
 * constructor inflates a header giving size, resolution, a reversed flag and row and frame tables.
 * Frames of pixel data are then added one by one, inflated at once and handed to a StorageCache
 * that can unload and reload them. render builds a RenderState from the options, mapping the
 * destination back through the view transform and page rotation and flip to a source range, and
 * passes it to RasterRenderer. The filled bitmap becomes a 1-bit or 8-bit indexed image depending
 * on its palette size.
 */
package com.melsanor.raster;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.CacheEntry;
import com.melsanor.io.StorageCache;
import com.melsanor.io.DataReader;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Raster image
 */
public class RasterImage
{
    private int                    width;
    private int                    height;
    private boolean                reversed;
    private int                    dpiX;
    private int                    dpiY;

    /**
     * Frame2 entries in the order addFrame received them; render refuses to run until this holds
     * frameCount entries.
     */
    private ArrayList              frames;
    private int                    frameCount = -1;
    /**
     * Per-row start offsets into the data of the frame that holds the row, read by locateLine.
     */
    private int[]                  rowStarts = null;
    private int[]                  rowInfo = null;
    /**
     * Per-frame row boundary: row y lies in the first frame k whose value is at least y.
     */
    private int[]                  frameStarts = null;
    
    /**
     * Cache passed to the constructor; Frame2 registers with it and reloads through it, in both
     * cases under its lock.
     */
    private StorageCache           cache;
    
    /**
     * Decompressed pixel data of one frame, which the cache can write out, drop and read back on
     * demand. size stays set after unloading so readFrom knows how many bytes to read.
     */
    private class Frame2 implements CacheEntry
    {
        private byte[]  data = null;
        private int     size;
        private boolean written = false;

        public Frame2(byte[] packed)
        {
            data = decompress(packed);
            size = data.length;
            StorageCache cache = getCache();
            synchronized (cache.getLock())
            {
                cache.register(this);
            }
        }
        
        /**
         * The packed form starts with two ints, a byte count and a checksum, followed by a deflate
         * stream. The inflated stream inherits the conversion setting found by the header reader.
         * A negative count, a short stream or any other read error becomes an
         * IllegalArgumentException, and the Inflater is ended in every case to free its native
         * memory.
         */
        private byte[] decompress(byte[] packed)
        {
            Inflater inf = new Inflater ();
            byte[] data = null;
            try
            {
                InputStream istream = new ByteArrayInputStream (packed);
                ConvertedInputStream in = new
                    ConvertedInputStream(istream, true, true);
                int count = in.readInt();
                int chksum = in.readInt();
                InflaterInputStream stream =
                    new InflaterInputStream (istream, inf, 1024);
                ConvertedInputStream reader = new
                    ConvertedInputStream (stream, in.isConverted());
                if (count < 0)
                    throw new IOException("Invalid frame size.");
                // Reading goes in chunks of at most 65536 bytes: a count of 200000 reads three
                // full chunks and then 3392 bytes, and a count of 0 skips the loop and yields an
                // empty array.
                int chunkSize = Math.min(count, 65536);
                ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
                byte[] chunk = new byte [chunkSize];
                int remaining = count;
                while (remaining > 0)
                {
                    int n = Math.min(remaining, chunk.length);
                    reader.readFully(chunk, 0, n);
                    out.write(chunk, 0, n);
                    remaining -= n;
                }
                data = out.toByteArray();
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException
                    ("Can not create image from the input data.");
            }
            finally
            {
                inf.end();
            }
            return data;
        }
        
        
        /**
         * Returns the frame bytes, asking the cache under its lock to read them back first if they
         * were unloaded.
         */
        private byte[] ensureLoaded()
        {
            if (data == null)
            {
                StorageCache cache = getCache();
                synchronized (cache.getLock())
                {
                    cache.load(this);                 
                }
            }
            return data;
        }
        //implements CacheEntry
        @Override
        public void writeTo(DataOutput out) throws IOException
        {
            // Only loaded data is written, and written then records that a copy exists.
            if (data != null)
            {
                out.write(data);
                written = true;
            }
        }
        //implements CacheEntry
        @Override
        public void readFrom (DataInput in) throws IOException
        {
            // Allocates size bytes and fills them only while the frame is unloaded, so loaded data
            // is never overwritten.
            if (data == null)
            {
                data = new byte [size];
                in.readFully(data);
            }
        }
        //implements CacheEntry
        @Override
        public long getSize()
        {
            return size;
        }
        //implements CacheEntry
        @Override
        public long unload()
        {
            // Drops the bytes and reports size as the amount released.
            data = null;
            return size;
        }
        //implements CacheEntry
        @Override
        public boolean isWritten()
        {
            return written;
        }
        //implements CacheEntry
        @Override
        public boolean isLoaded()
        {
            return data != null;
        }
    }

    /**
     * Creates raster image from specified data
     * @param data       the compressed image stream
     * @param numframes  number of raster frames
     * @param cache      the cache holding the frame data
     */
    public RasterImage(byte[] data, int numframes, StorageCache cache)
    {
        ConvertedInputStream in;
        Inflater inf = new Inflater ();
        try
        {
            InputStream istream = new ByteArrayInputStream (data);
            in = new ConvertedInputStream (istream, true, true);
            // The first 8 bytes are skipped unread; the inflated remainder holds the header.
            istream.skip(8);
            InflaterInputStream stream =
                new InflaterInputStream (istream, inf, 1024);
            ConvertedInputStream reader = new
                ConvertedInputStream (stream, in.isConverted());
            readHeader(reader);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException
                ("Can not create image from the input data.");
        }
        finally
        {
            inf.end();
        }
        // frames starts empty; render returns null until addFrame has supplied numframes frames.
        frameCount = numframes;
        frames = new ArrayList (numframes);
        this.cache = cache;
    }

    /**
     * Fields come in a fixed order: five ints (columns, rows, two resolutions, and a reversed flag
     * where only 1 means true), then three int arrays read by DataReader.
     */
    private void readHeader(DataInput in) throws IOException
    {
        width  = in.readInt(); // num columns
        height = in.readInt(); // num rows
        dpiX = in.readInt();
        dpiY = in.readInt();
        reversed  = (in.readInt() == 1);
        rowStarts = DataReader.readIntArray(in);
        rowInfo = DataReader.readIntArray(in);
        frameStarts = DataReader.readIntArray(in);
    }

    /**
     * Adds compressed raster data for a frame
     * @param packed  compressed bitmap data
     */
    public void addFrame(byte[] packed)
    {
        frames.add(new Frame2(packed));
    }

    /**
     * Creates image from options
     * @param opts  the render options
     * @return      the image object
     */
    public java.awt.Image render(RenderOptions opts)
    {
        if (frameCount > frames.size()) return null;
        RenderState state = new RenderState();
        PAN_CtlRange dest = opts.getDestination();
        // The far corner is max minus 1, kept at least 1 past min: min (10,20) and max (110,70)
        // give 109 and 69, and a zero-size range at 5 gives 6.
        state.destinationRect =
            new Bounds
                ((int)dest.min.x,
                 (int)dest.min.y,
                 (int)dest.min.x + Math.max(1,
                     ((int)dest.max.x - 1) - (int)dest.min.x),
                 (int)dest.min.y + Math.max(1,
                     ((int)dest.max.y - 1) - (int)dest.min.y));
        PAN_CtlRange src = computeSourceRange(opts);
        state.sourceRect = new Bounds((int)src.min.x,
                                      (int)src.min.y,
                                      (int)src.max.x,
                                      (int)src.max.y);
        state.scaleX = 1.0d;
        state.scaleY = 1.0d;
        // Rotation degrees map to codes counting the other way, 90 to 3 and 270 to 1; 0, 360 and
        // any other angle give 0.
        switch (opts.getRotate())
        {
            case 90:     state.rotation = 3; break;
            case 180:    state.rotation = 2; break;
            case 270:    state.rotation = 1; break;
            default:     state.rotation = 0; break;
        }
        // Flip codes 1 to 3 pass through; anything else means no flip.
        switch (opts.getFlip())
        {
            case 1:      state.flip = 1; break;
            case 2:      state.flip = 2; break;
            case 3:      state.flip = 3; break;
            default:     state.flip = 0; break;
        }
        state.background = opts.getBackground();
        state.foreground = opts.getForeground();
        state.antiAliased = isAntiAliased(opts);
        state.reversed = this.reversed;
        state.inverted = opts.isInvert();
        state.binaryPalette = false;
        // Contrast settings 100, 66 and -50 select dither modes 5, 4 and 2; every other value
        // selects 3.
        switch(opts.getContrast())
        {
            case 100:
                RasterRenderer.cycleDitherMode(state, 5);
                break;
            case 66:
                RasterRenderer.cycleDitherMode(state, 4);
                break;
            case -50:
                RasterRenderer.cycleDitherMode(state, 2);
                break;
            default:
                RasterRenderer.cycleDitherMode(state, 3);
                break;
        }
        RasterRenderer.computeScale(state);
        state.height = height;
        state.width  = width;
        state.owner = this;
        state.rows = this;
        state.errorCurrent = new int [state.width + 2];
        state.errorNext = new int [state.width + 2];
        state.lastRow = -1;

        // The clip uses the raw destination corners, unlike destinationRect above; clipToBounds
        // writes the resulting area into outRect.
        Bounds clip = new Bounds((int)dest.min.x, (int)dest.min.y,
                                 (int)dest.max.x, (int)dest.max.y);
        Bounds outRect = new Bounds();
        ColorMath.clipToBounds(state, clip, outRect);

        RasterRenderer.setSourceRect(state, clip);
        RasterRenderer.setTargetRect(state, outRect);

        //32-entry palette when anti-aliased, otherwise a 2-color palette
        state.bitmap = new IndexedBitmap(state.antiAliased ? 32 : 2);
        if (state.antiAliased)
        {
            // The two 32-byte maps exist only for anti-aliased rendering.
            state.mapA = new byte[32];
            state.mapB = new byte [32];
        }
        // A negative result from the renderer yields a zero-sized image with no producer instead
        // of null.
        if (RasterRenderer.render(state) < 0)
        {
            //bitmap was not generated, return an empty image
            return new java.awt.Image()
            {
                public int  getWidth(ImageObserver observer) {return 0;}
                public int  getHeight(ImageObserver observer) {return 0;}
                public ImageProducer getSource() {return null;}
                public Graphics getGraphics() {return null;}
                public Object getProperty(String name, ImageObserver observer)
                    {return null;}
                public void flush() {}
            };
        }
        return createImage(state, opts);
    }
    
    /**
     * Bit 0 of the support flags turns anti-aliasing on; other bits are ignored here.
     */
    private boolean isAntiAliased(RenderOptions opts)
    {
        return ((opts.getAntiAliasingSupport() & 1) == 1);
    }

    /**
     * Maps the destination rectangle back to world coordinates by inverting the view transform,
     * then takes the bounding box and sorts its corners. It stores that box as the options' source
     * range, so opts is changed. The range is then rotated and flipped within the page.
     */
    private PAN_CtlRange computeSourceRange
        (RenderOptions opts)
    {
        Transform2D worldToDevice = ViewTransform.computeTransform(opts);

        Transform2D deviceToWorld = new Transform2D ();
        worldToDevice.inverse(deviceToWorld);
            
        PAN_CtlPolygon outPolygon = TransformUtil.transformRangeToPolygon
            (deviceToWorld, opts.getDestination(), null);

        opts.setSource(new PAN_CtlRange(outPolygon.getBounds(null)));
        PAN_CtlRange src = opts.getSource();
        src.sortpoints();                
        opts.setSource(src);

        PAN_CtlRange src2 = rotateRange(opts, src);
        src2.sortpoints();
        PAN_CtlRange src3 = flipRange(opts, src2);
        return src3;
    }
    
    /**
     * Mirrors use the sum of the page's min and max, so max_x - x reflects x across the page
     * centre. Example with page x 0..100: 180 degrees turns x 10..30 into 70..90. At 90, y becomes
     * x and mirrored x becomes y, so x 10..30 and y 40..60 give x 40..60 and y 70..90. Angles
     * other than 0, 90, 180, 270 and 360 leave the copy unchanged.
     */
    private PAN_CtlRange rotateRange(RenderOptions options, PAN_CtlRange src)
    {
        PAN_CtlRange   dst = new PAN_CtlRange(src);
        double max_x = options.getPageSize().getMaxX() +
                       options.getPageSize().getMinX();
        double max_y = options.getPageSize().getMaxY() +
                       options.getPageSize().getMinY();
        switch (options.getRotate())
        {
            case 0:
            case 360:
                break;
            case 90:
            {
                dst.min.x = src.min.y;
                dst.max.x = src.max.y;
                dst.min.y = max_x - src.max.x;
                dst.max.y = max_x - src.min.x;
                break;
            }
            case 180:
            {
                dst.min.x = max_x - src.max.x;
                dst.min.y = max_y - src.max.y;
                dst.max.x = max_x - src.min.x;
                dst.max.y = max_y - src.min.y;
                break;
            }
            case 270:
            {
                dst.min.x = max_y - src.max.y;
                dst.max.x = max_y - src.min.y;
                dst.min.y = src.min.x;
                dst.max.y = src.max.x;
                break;
            }
        }
        return dst;
    }
    
    /**
     * Mirrors the already rotated range. After 90 or 270 its axes are swapped, so x is mirrored
     * against the page's y sum and y against the x sum. Example: with page x 0..200 and y 0..100,
     * a horizontal flip of x 10..30 gives 170..190 unrotated but 70..90 at 90 degrees. Codes
     * outside 0..3 leave the copy unchanged.
     */
    private PAN_CtlRange flipRange(RenderOptions options, PAN_CtlRange src)
    {
        PAN_CtlRange   dst = new PAN_CtlRange(src);
        double max_x = options.getPageSize().getMaxX() +
                       options.getPageSize().getMinX();
        double max_y = options.getPageSize().getMaxY() +
                       options.getPageSize().getMinY();
        switch (options.getFlip())
        {
            case 0:
                //do nothing
                break;
            case 1: //FlipHorizontal:
                dst.min.x = max_x - src.max.x;
                dst.max.x = max_x - src.min.x;
                if (options.getRotate() == 90 || options.getRotate() == 270)
                {
                    dst.min.x = max_y - src.max.x;
                    dst.max.x = max_y - src.min.x;
                }
                break;
            case 2: //FlipVertical:
                dst.min.y = max_y - src.max.y;
                dst.max.y = max_y - src.min.y;
                if (options.getRotate() == 90 || options.getRotate() == 270)
                {
                    dst.min.y = max_x - src.max.y;
                    dst.max.y = max_x - src.min.y;
                }
                break;
            case 3: //FlipBoth:
                dst.min.x = max_x - src.max.x;
                dst.max.x = max_x - src.min.x;
                dst.min.y = max_y - src.max.y;
                dst.max.y = max_y - src.min.y;
                if (options.getRotate() == 90 || options.getRotate() == 270)
                {
                    dst.min.x = max_y - src.max.x;
                    dst.max.x = max_y - src.min.x;
                    dst.min.y = max_x - src.max.y;
                    dst.max.y = max_x - src.min.y;
                }
                break;
        }
        
        return dst;
    }
    
    private java.awt.image.BufferedImage createImage(RenderState state,
                                                     RenderOptions options)
    {
        // Two palette entries select the 1-bit packed layout; any other count uses one byte per
        // pixel.
        return state.bitmap.info.header.colorsUsed == 2 ?
            createBilevelImage(state, options) :
            createIndexedImage(state, options);
    }
    
    /**
     * Builds a 1-bit image from the palette and packed rows. When mode 1048576 is enabled, entry 0
     * turns transparent for a reversed image and entry 1 otherwise; the other entry stays opaque.
     */
    private java.awt.image.BufferedImage createBilevelImage
        (RenderState   state,
         RenderOptions options)
    {
        IndexedBitmap              bitmap  = state.bitmap;
        IndexedBitmap.BitmapData   bmap    = bitmap.info;
        int                        colors  = bmap.header.colorsUsed;
        IndexedBitmap.ColorEntry[] entries = bmap.colors;
        byte[] reds    = new byte [colors];
        byte[] greens  = new byte [colors];
        byte[] blues   = new byte [colors];
        byte[] alphas  = new byte [colors];

        for (int i = 0; i < colors; ++i)
        {
            reds[i]   = entries[i].red;
            greens[i] = entries[i].green;
            blues[i]  = entries[i].blue;
            //opaque by default
            alphas[i]  = (byte) 0xff;
        }
        if (options.isModeEnabled(1048576) == true)
        {
            if (state.reversed)
                alphas[0] = 0x00;
            else
                alphas[1] = 0x00;
        }

        byte[][]                   pixels  = bitmap.pixels;
        int                        width   = bmap.header.width;
        int                        height  = bmap.header.height;

        IndexColorModel icm = new IndexColorModel
            (1,         // bits
             colors,    // size
             reds,      // r
             greens,    // g
             blues,     // b
             alphas);   // alpha

        MultiPixelPackedSampleModel sm = new MultiPixelPackedSampleModel
            (DataBuffer.TYPE_BYTE,  //数据缓冲区中数据的类型
             width,                 // 图像宽度
             height,                // 图像高度
             1,                     // 每个像素的bit数
             pixels[0].length,      // 每个扫描行的字节数
             0);                    // 数据缓冲器的数据偏移量

        //data array
        byte[][] data = new byte[1][pixels.length * pixels[0].length];
        // Rows are copied last first, so bitmap row 0 becomes the bottom image row; each row keeps
        // its full padded byte length, which the sample model's scanline stride matches.
        for (int i = 0; i < pixels.length; i++)
        {
          System.arraycopy(pixels[pixels.length - i - 1], 0, data[0], i * pixels[0].length, pixels[0].length);
        }
        WritableRaster wRas =
            Raster.createWritableRaster(sm, new DataBufferByte(data, data[0].length), new Point(0, 0));
            
        return new java.awt.image.BufferedImage (icm, wRas, false, null);
    }
    
    /**
     * Builds an 8-bit indexed image whose palette is normally copied opaque. In transparent mode
     * every entry gets the same color and alpha carries the index instead. With exactly one of
     * reversed and inverted set, the color is entry 0 and alpha falls from (colors-1)*255/colors
     * at index 0 to 0. Otherwise the color is the last entry and alpha rises from 0. With 32
     * colors the extremes are 0 and 31*255/32 = 247.
     */
    private java.awt.image.BufferedImage createIndexedImage
        (RenderState   state, RenderOptions options)
    {
        IndexedBitmap              bitmap  = state.bitmap;
        IndexedBitmap.BitmapData   bmap    = bitmap.info;
        int                        colors  = bmap.header.colorsUsed;
        IndexedBitmap.ColorEntry[] entries = bmap.colors;
        byte[] reds    = new byte [colors];
        byte[] greens  = new byte [colors];
        byte[] blues   = new byte [colors];
        byte[] alphas  = new byte [colors];
        
        boolean isTransparent = options.isModeEnabled(1048576);
        for (int i = 0; i < colors; ++i)
        {
            if (isTransparent)
            {
                if (state.reversed != state.inverted)
                {
                    reds[i]   = entries[0].red;
                    greens[i] = entries[0].green;
                    blues[i]  = entries[0].blue;
                    alphas[i] = (byte)((colors - i - 1) * 0xff / colors);
                }
                else
                {
                    reds[i]   = entries[colors - 1].red;
                    greens[i] = entries[colors - 1].green;
                    blues[i]  = entries[colors - 1].blue;
                    alphas[i] = (byte)(i * 0xff / colors);
                }
            }
            else
            {
                reds[i]    = entries[i].red;
                greens[i]  = entries[i].green;
                blues[i]   = entries[i].blue;
                //opaque by default
                alphas[i]  = (byte) 0xff;
            }
        }
        byte[][]                   pixels  = bitmap.pixels;
        int                        width   = bmap.header.width;
        int                        height  = bmap.header.height;

        //use default bits - 8bit and colors count as a size
        IndexColorModel icm = new IndexColorModel
            (8,         // bits
             entries.length,    // size
             reds,      // r
             greens,    // g
             blues,     // b
             alphas);   // alpha

        //注意：该部分仅支持连续的data装载(即数据数组中的每个元素对于下一个有着
        //连续的数据偏移量),每个元素仅表示一个像素点。如果是需要支持跨数据的像素
        //表示，需要开发者来解释多数据数组之间的连续性。
        ComponentSampleModel sm = new ComponentSampleModel
            (DataBuffer.TYPE_BYTE,  //数据缓冲区中数据的类型
             width,                 // 图像宽度
             height,                // 图像高度
             1,                     // 每个像素点的存储空间，一个像素对应数据数组中
                                    // 的byte值个数
             width,                 // 扫描输出行中各像素间的间距，一个扫描行读取
                                    // 的byte值个数
             new int[]{0});         // RGB存储结构时需将多个存储空间，alpha暂不考虑
        //data array
        byte[][] data = new byte[1][pixels.length * width];
        // Rows are copied last first, taking only the first width bytes of each, so any row
        // padding is dropped and bitmap row 0 ends up at the bottom.
        for (int i = 0; i < pixels.length; i++)
        {
          System.arraycopy(pixels[pixels.length - i - 1], 0, data[0], i * width, width);
        }

        // A raster compatible with the color model is filled in one call from the packed array,
        // which holds width bytes per row.
        WritableRaster wRas = icm.createCompatibleWritableRaster(width, height);

        wRas.setDataElements(0, 0, width, height, data[0]);
        return new java.awt.image.BufferedImage (icm, wRas, false, null);
    }

    private StorageCache getCache()
    {
        return cache;
    }
    
    /**
     * Points ptr at the bytes of row y, with ptr.size holding the current frame index. A new frame
     * is looked up when none is loaded yet or y lies beyond the current frame's boundary. The
     * search moves only forward from that index, so one decoder is expected to visit rows in
     * rising order. Example: frameStarts {99, 199} and y 150 pick frame 1. Returns null when y
     * lies past every added frame.
     */
    RunDecoder locateLine(int y, RunDecoder ptr)
    {
        if ((ptr.data == null) || (y > frameStarts[ptr.size]))
        {
            int k = ptr.size;
            int j = frames.size();

            for (; k < j && frameStarts[k] < y; k++);

            if (k == j) return null;

            ptr.data = ((Frame2)frames.get(k)).ensureLoaded();
            ptr.size = k;
        }

        // The offset is the row's start. The limit is the next row's start plus 2, or the last
        // index of the frame data when there is no next row or its start is 0. Example: starts 120
        // and 180 give offset 120 and limit 182.
        ptr.offset = rowStarts[y];
        
        if (y + 1 < rowStarts.length && rowStarts[y + 1] != 0)
        {
            ptr.limit = rowStarts[y + 1] + 2;
        }
        else
        {
            ptr.limit = ptr.data.length - 1;
        }
        return ptr;
    }
}
