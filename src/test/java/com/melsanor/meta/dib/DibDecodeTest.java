/*
 * Builds raw DIBs in memory, a 40-byte info header, an RGBQUAD palette and rows stored bottom row
 * first, and decodes them as page bands through the image reader, checking indexed depths 8, 4 and
 * 1, direct depths 16, 24 and 32, RLE8 and a keyed transparent background. Another test writes
 * real BMP files with the platform image writer and plays them through a metafile into a 100 by
 * 100 view. The dib helper fills a fixed buffer and copies out only the bytes written.
 */
package com.melsanor.meta.dib;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;

/** Page bands and pictures come as DIBs: headers, palettes, bit depths and bottom-up rows. */
class DibDecodeTest {

	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	/** A BITMAPINFOHEADER, the palette as RGBQUADs, then the rows as stored (bottom row first). */
	static byte[] dib(int width, int height, int bits, int compression, int[] palette, byte[]... rows) {
		// Palette and rows must fit in 4096 bytes, or put throws BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// Header size 40, width, a positive height meaning rows stored bottom up, one plane, bits
		// per pixel and compression (0 none, 1 RLE8).
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bits).putInt(compression);
		// Image size and resolutions left 0; colours used is the palette length; important colours
		// 0.
		b.putInt(0).putInt(0).putInt(0).putInt(palette.length).putInt(0);
		for (int rgb : palette)
			b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16)).put((byte) 0);
		for (byte[] row : rows)
			b.put(row);
		byte[] out = new byte[b.position()];
		System.arraycopy(b.array(), 0, out, 0, out.length);
		return out;
	}

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			b[i] = (byte) v[i];
		return b;
	}

	/** Decodes as a page band is decoded: no file header, little-endian, rows padded to 4 bytes. */
	static BufferedImage read(byte[] dib, int background, boolean keyed) throws IOException {
		DibImage image = new DibImage();
		image.setPreserveAlpha(keyed);
		image.readWithAlphaKey(new ConvertedInputStream(new ByteArrayInputStream(dib), true), false, background, true, (byte) 0xFF);
		return (BufferedImage) image.getImage();
	}

	static int rgb(BufferedImage image, int x, int y) {
		// Masks off alpha so plain RGB values compare.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	void bitmapFilePlaysScaledIntoTheView() throws Exception {
		// 24 bits with the pixels at byte 54; 8 bits with the pixels after a 256-colour palette
		for (int type : new int[] { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_INDEXED })
			playBitmapFile(type);
	}

	private static void playBitmapFile(int type) throws Exception {
		BufferedImage source = new BufferedImage(2, 2, type);
		source.setRGB(0, 0, RED); // top-left
		source.setRGB(1, 1, BLUE); // bottom-right
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(source, "bmp", bmp);

		Metafile meta = MetaFactory.createMetafile(2);
		meta.setFile(bmp.toByteArray(), 0);
		assertTrue(meta.isFileHeaderValid());
		// The frame width is the picture's width of 2 pixels.
		assertEquals(2, meta.getFrame(null).width);
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		// Played into the 60 by 60 square from (20, 20) to (80, 80) of the white view.
		meta.play(Graphics2DFactory.createGraphics2D(g), new PAN_CtlRange(20, 20, 80, 80), new PlayOptions());
		g.dispose();
		// the picture fills (20,20)-(80,80), its rows in top-down order
		assertEquals(RED, rgb(image, 21, 21));
		// The top-right source pixel was never set and stays black.
		assertEquals(0, rgb(image, 78, 21));
		assertEquals(BLUE, rgb(image, 78, 78));
		// Points just outside the square keep the white fill.
		assertEquals(WHITE, rgb(image, 18, 50));
		assertEquals(WHITE, rgb(image, 50, 82));
	}

	@Test
	void indexedDepthsUnpackThroughThePaletteFromTheBottomRow() throws Exception {
		int[] palette = { WHITE, RED, GREEN, BLUE };
		// 8 bits, rows bottom first, each padded to 4 bytes
		BufferedImage eight = read(dib(3, 2, 8, 0, palette, bytes(1, 2, 3, 9), bytes(3, 0, 1, 9)), 0, false);
		assertArrayEquals(new int[] { BLUE, WHITE, RED, RED, GREEN, BLUE },
				new int[] { rgb(eight, 0, 0), rgb(eight, 1, 0), rgb(eight, 2, 0), rgb(eight, 0, 1), rgb(eight, 1, 1), rgb(eight, 2, 1) });

		// 4 bits: high nibble first; 1 bit: high bit first
		BufferedImage four = read(dib(3, 1, 4, 0, palette, bytes(0x12, 0x30, 0, 0)), 0, false);
		assertEquals(RED, rgb(four, 0, 0));
		assertEquals(GREEN, rgb(four, 1, 0));
		assertEquals(BLUE, rgb(four, 2, 0));
		// 0xA0 is 1010 0000, so pixels 0 to 7 are red, white, red and then white; 0x40 is 0100
		// 0000, so pixel 8 is white and pixel 9 red.
		BufferedImage one = read(dib(10, 1, 1, 0, new int[] { WHITE, RED }, bytes(0xA0, 0x40, 0, 0)), 0, false);
		assertEquals(RED, rgb(one, 0, 0));
		assertEquals(WHITE, rgb(one, 1, 0));
		assertEquals(RED, rgb(one, 2, 0));
		assertEquals(RED, rgb(one, 9, 0));
		assertEquals(WHITE, rgb(one, 8, 0));
	}

	@Test
	void directDepthsReadBgrOrder() throws Exception {
		// 16 bits 5-5-5: 0x7C00 red, 0x001F blue; 32 bits BGRA quads; rows bottom first
		BufferedImage sixteen = read(dib(2, 2, 16, 0, new int[0], bytes(0x00, 0x7C, 0x1F, 0x00), bytes(0xE0, 0x03, 0, 0)), 0, false);
		assertEquals(GREEN, rgb(sixteen, 0, 0));
		assertEquals(RED, rgb(sixteen, 0, 1));
		assertEquals(BLUE, rgb(sixteen, 1, 1));
		// Bottom row FF 00 00 00 has blue FF and is blue at (0, 1); top row 00 00 FF 00 is red at
		// (0, 0).
		BufferedImage thirtyTwo = read(dib(1, 2, 32, 0, new int[0], bytes(0xFF, 0, 0, 0), bytes(0, 0, 0xFF, 0)), 0, false);
		assertEquals(RED, rgb(thirtyTwo, 0, 0));
		assertEquals(BLUE, rgb(thirtyTwo, 0, 1));
	}

	@Test
	void backgroundColourBecomesTransparentWhenKeyed() throws Exception {
		// One 24-bit row: FF FF FF is white, 00 00 FF in BGR order is red, then two padding bytes
		// make 8.
		byte[] rgb24 = dib(2, 1, 24, 0, new int[0], bytes(0xFF, 0xFF, 0xFF, 0, 0, 0xFF, 0, 0));
		BufferedImage keyed = read(rgb24, WHITE, true);
		// When keyed the white pixel gets alpha 0; unkeyed, the same pixel stays opaque white.
		assertEquals(0, keyed.getRGB(0, 0) >>> 24);
		assertEquals(0xFFFF0000, keyed.getRGB(1, 0));
		assertEquals(0xFFFFFFFF, read(rgb24, WHITE, false).getRGB(0, 0));

		// Palette index 0 is white, so the background key applies to indexed pixels too.
		BufferedImage indexed = read(dib(2, 1, 8, 0, new int[] { WHITE, RED }, bytes(0, 1, 0, 0)), WHITE, true);
		assertEquals(0, indexed.getRGB(0, 0) >>> 24);
		assertEquals(0xFFFF0000, indexed.getRGB(1, 0));
	}

	@Test
	void runLengthRowsFillFromTheBottom() throws Exception {
		// RLE8: bottom row 3 x index 1, end of line; top row absolute 2,3,1 (padded), end of bitmap
		byte[] rle = dib(3, 2, 8, 1, new int[] { WHITE, RED, GREEN, BLUE }, bytes(3, 1, 0, 0, 0, 3, 2, 3, 1, 0, 0, 1));
		BufferedImage image = read(rle, 0, false);
		assertEquals(RED, rgb(image, 2, 1));
		assertEquals(GREEN, rgb(image, 0, 0));
		assertEquals(BLUE, rgb(image, 1, 0));
		assertEquals(RED, rgb(image, 2, 0));
	}
}
