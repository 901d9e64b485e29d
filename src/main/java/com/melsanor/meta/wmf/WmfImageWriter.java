package com.melsanor.meta.wmf;

import com.melsanor.io.ConvertedOutputStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Converts an image to WMF.
 */
public class WmfImageWriter {
    /**
     * Converts the image to WMF data holding a single bitmap record.
     * 
     * @param image
     *            the image to convert
     * @return WMF image data
     * @throws IOException
     *             if the image cannot be written
     */
    public byte[] convertToWmf(BufferedImage image) throws IOException {
        if (image == null) {
            throw new IllegalArgumentException("Trying to convert null image");
        }

        // The bmp writer is checked up front so a missing codec fails with a clear error before
        // any WMF data is built.
        String[] names = ImageIO.getWriterFormatNames();
        boolean bmpIsSupported = false;
        for (int i = 0; i < names.length; i++) {
            if ("bmp".equals(names[i])) {
                bmpIsSupported = true;
            }
        }
        if (!bmpIsSupported) {
            throw new IllegalStateException(
                    "bmp format is not supported by ImageIO");
        }

        int width = image.getWidth();
        int height = image.getHeight();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts this image type; redrawing the image
        // into TYPE_INT_RGB gives a type the bmp writer handles.
        if (!ImageIO.write(image, "bmp", baos)) {
            // If the image format doesn't have available ImageWriters,
            // copy data into new BufferedImage of TYPE_INT_RGB
            BufferedImage newImage = copyImageWithType(image,
                    BufferedImage.TYPE_INT_RGB);
            baos = new ByteArrayOutputStream();
            ImageIO.write(newImage, "bmp", baos);
        }
        byte[] bmpData = baos.toByteArray();

        // Then write out WMF file
        baos = new ByteArrayOutputStream();
        // The false flag sets the stream's byte order. The shown code does not prove which order
        // it is, but the WMF records need little-endian values.
        ConvertedOutputStream stream = new ConvertedOutputStream(baos, false);
        // The DIB record is 28 bytes of fields plus the BMP data without its 14-byte file header.
        // For example, a 1000-byte BMP gives 1014 bytes, which is 507 words.
        int bmpSize = 28 + bmpData.length;
        bmpSize -= 14; // no bitmap file header
        int maxRecordSize = bmpSize / 2; // # of words
        // File size in words: a 9-word header, two 5-word window records, the DIB record and the
        // 3-word end record, which is 22 words plus the DIB record.
        int fileSize = 19 + maxRecordSize + 3; // in words

        // header
        writeHeader(stream, fileSize, maxRecordSize);
        // set window origin
        writeSetWindowOrigin(stream, 0, 0);
        // set window extent
        writeSetWindowExtent(stream, width, height);
        // array of DIB
        writeDibRecord(stream, bmpData, width, height);
        // end of file
        writeEndOfFile(stream);

        byte[] wmfData = baos.toByteArray();

        return wmfData;
    }

    /**
     * Copies the image into a new image of the given type.
     * 
     * @param image
     *            the image to copy
     * @param type
     *            the BufferedImage type of the copy
     * 
     * @return the copied image
     */
    private BufferedImage copyImageWithType(BufferedImage image, int type) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage newImage = new BufferedImage(width, height, type);

        Graphics2D g2 = newImage.createGraphics();
        try {
            g2.drawImage(image, 0, 0, null);
        } finally {
            g2.dispose();
        }

        return newImage;
    }

    /**
     * Writes header data to the given output stream
     * 
     * @param stream
     * @param fileSize
     * @param maxRecordSize
     * @throws IOException
     */
    private void writeHeader(DataOutput stream, int fileSize,
            int maxRecordSize) throws IOException {
        // This field order and these values must match what WmfHeader.readHeader checks, type 1
        // and header size 9, or the file is rejected.
        stream.writeShort(1); // file type
        stream.writeShort(9); // header size in words
        stream.writeShort(0x300); // version
        stream.writeInt(fileSize); // file size
        stream.writeShort(0x10); // number of objects
        stream.writeInt(maxRecordSize); // max record size
        stream.writeShort(0); // reserved field of zero bytes
    }

    /**
     * Writes a "Set Window Origin" record
     * 
     * @param stream
     * @param x
     * @param y
     * @throws IOException
     */
    private void writeSetWindowOrigin(DataOutput stream, int x, int y)
            throws IOException {
        // Record parameters are stored in reverse order, so y comes before x.
        stream.writeInt(5); // record size
        stream.writeShort(523); // type
        stream.writeShort(y);
        stream.writeShort(x);
    }

    /**
     * Writes a "Set Window Extent" record
     * 
     * @param stream
     * @param width
     * @param height
     * @throws IOException
     */
    private void writeSetWindowExtent(DataOutput stream, int width, int height)
            throws IOException {
        stream.writeInt(5); // record size
        stream.writeShort(524); // type
        stream.writeShort(height);
        stream.writeShort(width);
    }

    /**
     * Writes a bitmap record holding the bitmap data without its file header
     * 
     * @param stream
     * @param bmpData
     * @param width
     * @param height
     * @throws IOException
     */
    private void writeDibRecord(DataOutput stream, byte[] bmpData, int width,
            int height) throws IOException {
        // Recomputed here, this must match maxRecordSize in convertToWmf. An odd BMP length would
        // lose one byte when divided into words.
        int recordSize = 28 + bmpData.length - 14;
        stream.writeInt(recordSize / 2); // record size
        stream.writeShort(3907); // type
        stream.writeShort(32);
        stream.writeShort(0xcc); // dwRop (Raster OPeration)
        // 0x00CC0020 SRCCOPY
        stream.writeShort(0); // DIB color table usage
        stream.writeShort(height);
        stream.writeShort(width);
        stream.writeShort(0);
        stream.writeShort(0);
        stream.writeShort(height);
        stream.writeShort(width);
        stream.writeShort(0);
        stream.writeShort(0);
        // Offset 14 skips the BMP file header, leaving the header and pixels of the
        // device-independent bitmap.
        stream.write(bmpData, 14, bmpData.length - 14);
    }

    /**
     * Writes the end of file record
     * 
     * @param stream
     * @throws IOException
     */
    private void writeEndOfFile(DataOutput stream) throws IOException {
        stream.writeInt(3); // record size
        stream.writeShort(0);
    }
}
