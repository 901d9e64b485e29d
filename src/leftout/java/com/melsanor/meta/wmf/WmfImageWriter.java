package com.melsanor.meta.wmf;

import com.melsanor.io.ConvertedOutputStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Utility to write a <code>BufferedImage</code> to a WMF metafile.
 */
public class WmfImageWriter {

	/**
	 * Converts an image to a WMF metafile stream.
	 *
	 * @param image image to write to Metafile
	 * @return the bytes of the WMF metafile
	 * @throws java.io.IOException if the image cannot be converted to WMF
	 * @throws IllegalStateException if bmp writer is not supported by the current JRE
	 */
	public byte[] convertToWmf(BufferedImage image) throws IOException {

		// An IllegalArgumentException is thrown for a null image, although the javadoc lists only
		// IOException and IllegalStateException.
		if (image == null) {
			throw new IllegalArgumentException("Trying to convert null image");
		}

		// check if bmp format is available
		String [] wrtFormatNames = ImageIO.getWriterFormatNames();
		boolean isBmpAvail = false;
		for (int i = 0; i < wrtFormatNames.length; i++) {
			if ("bmp".equals(wrtFormatNames[i])) {
				isBmpAvail = true;
			}
		}

		if (!isBmpAvail) {
			throw new IllegalStateException("bmp format is not supported by ImageIO");
		}

		int width = image.getWidth();
		int height = image.getHeight();

		// first write the image into a BMP format
		ByteArrayOutputStream os2 = new ByteArrayOutputStream();
		boolean status = ImageIO.write(image, "bmp", os2) ;
		// Some image types cannot be written as BMP, so the image is redrawn as TYPE_INT_RGB and
		// written again.
		if (!status) {
			image = redrawImage(image, BufferedImage.TYPE_INT_RGB);
			os2 = new ByteArrayOutputStream();
			status = ImageIO.write(image, "bmp", os2);
		}
		byte []bmp = os2.toByteArray();

		// build the WMF stream
		ByteArrayOutputStream os1 = new ByteArrayOutputStream();
		ConvertedOutputStream os = new ConvertedOutputStream(os1, false);
		// The DIB record is 28 bytes of fixed fields plus the BMP without its 14-byte file header,
		// in 16-bit words; for example a 1014-byte BMP gives (28 + 1000) / 2 = 514.
		int maxBlockSize = (/*in bytes*/ 28 + bmp.length - /*in bytes*/ 14) / 2;
		// file size in words: header, two window records, the DIB record and the end marker
		writeHeader(os, 19 + maxBlockSize + 3, maxBlockSize);
		writeWindowOrigin(os, 0, 0);
		writeWindowExtent(os, width, height);
		writeDibRecord(os, bmp, width, height);
		writeEndOfFile(os);

		byte[] wmf = os1.toByteArray();

		return wmf;
	}

	/**
	 * Draws an image into a BufferedImage.
	 * This is used to convert the formats of the image.
	 *
	 * @param sourceImage the image to convert, cannot be null
	 * @param destImageType the target type, one of TYPE_BYTE_INDEXED, TYPE_INT_ARGB, TYPE_INT_RGB
	 *
	 * @return the new buffered image
	 */
	private BufferedImage redrawImage(BufferedImage sourceImage, int destImageType) {
		int w = sourceImage.getWidth();
		int h = sourceImage.getHeight();
		BufferedImage dest = new BufferedImage(w, h, destImageType);
		Graphics2D graphics = dest.createGraphics();
		try {
			graphics.drawImage(sourceImage, 0, 0, null);
		} finally {
			graphics.dispose();
		}
		return dest;
	}

	/**
	 * Writes the header of the WMF file.
	 *
	 * @param out the output stream where to write the data
	 * @param fileSizeInWords the size of the full WMF file, in words
	 * @param maxBlockSizeInWords the larger block size in the WMF file, in words
	 */
	private void writeHeader(DataOutput out, int fileSizeInWords, int maxBlockSizeInWords) throws IOException {
		out.writeShort(1); // type
		out.writeShort(9); // header size: 9 words
		out.writeShort(768); // version 0x300
		out.writeInt(fileSizeInWords); // length of the complete file
		out.writeShort(16); // number of objects
		// The largest record in this file is always the DIB record.
		out.writeInt(maxBlockSizeInWords);
        out.writeShort(0); // not used
	}

	/**
	 * Writes the window origin.
	 *
	 * @param x the X coordinate of the window, in pixels
	 * @param y the Y coordinate of the window, in pixels
	 */
	private void writeWindowOrigin(DataOutput out, int x, int y) throws IOException {
		out.writeInt(5); // record size: 5 words
		out.writeShort(0x20b); // WMF SetWindowOrg
		// WMF stores the parameters of this record in reverse order, y before x.
		out.writeShort(y);
		out.writeShort(x);
	}

	/**
	 * Writes the window extent.
	 *
	 * @param width the width of the picture
	 * @param height the height of the picture
	 *
	 * @throws java.io.IOException if the data cannot be written
	 */
	private void writeWindowExtent(DataOutput out, int width, int height) throws IOException {
		out.writeInt(5); // record size: 5 words
		out.writeShort(0x20c); // WMF SetWindowExt
		out.writeShort(height);
		out.writeShort(width);
	}

	/**
     * Writes the bitmap record in the WMF.
     *
     * @param out the output stream where to write
     * @param bmp the bytes of the BMP file
     * @param width the width of the picture
     * @param height the height of the picture
     *
     * @throws java.io.IOException if the data cannot be written
     */
	private void writeDibRecord(DataOutput out, byte[] bmp, int width, int height) throws IOException {
		// Must match maxBlockSize in convertToWmf, since the header announces that size.
		out.writeInt((28 + bmp.length - 14) / 2); // number of words in this record
		out.writeShort(0xf43); // WMF value for indicating a DIB record
		out.writeShort(32); // raster operation, low word
		out.writeShort(0xcc); // raster operation, high word
		out.writeShort(0);
		out.writeShort(height);
		out.writeShort(width);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(height);
		out.writeShort(width);
		out.writeShort(0);
		out.writeShort(0);
		// the BMP bytes without the 14 byte file header
		out.write(bmp, 14, bmp.length - 14);
	}

	/**
     * Writes the End of file marker.
     *
     * @param out the output stream to write to
	 */
	private void writeEndOfFile(DataOutput out) throws IOException {
		// The end-of-file record is 3 words with function code 0.
		out.writeInt(3);
		out.writeShort(0);
	}
}
