package com.melsanor.meta.wmf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;

/** A WMF, with or without the placeable header, is checked and played onto a Graphics2D. */
class WmfPlayTest {

	private static final int RED = 0x0000FF, BLUE = 0xFF0000; // COLORREF 0x00BBGGRR

	/** Little-endian records: size in words, function, then the 16-bit parameters. */
	private final ByteArrayOutputStream records = new ByteArrayOutputStream();

	private WmfPlayTest record(int function, int... params) {
		// Sizes are in 16-bit words: 2 for the 32-bit size field, 1 for the function, then one per
		// parameter.
		return sized(3 + params.length, function, params);
	}

	/** A record declared as the given number of words, its unused words zero. */
	private WmfPlayTest sized(int words, int function, int... params) {
		// The buffer is never smaller than the content, so a short declared size still writes
		// every parameter.
		ByteBuffer b = ByteBuffer.allocate(Math.max(2 * words, 6 + 2 * params.length)).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(words).putShort((short) function);
		for (int p : params)
			b.putShort((short) p);
		records.write(b.array(), 0, b.capacity());
		return this;
	}

	/** CreateBrushIndirect: a solid brush of the colour, stored in the next free object slot. */
	private WmfPlayTest brush(int colorRef) {
		// The COLORREF is split into its low and high 16-bit words.
		return record(0x02FC, 0, colorRef & 0xFFFF, colorRef >>> 16, 0);
	}

	/** SetWindowOrg(0,0), SetWindowExt(100,100), a solid brush (object 0) and a null pen (object 1) selected. */
	private WmfPlayTest window(int colorRef) {
		return record(0x020B, 0, 0).record(0x020C, 100, 100).brush(colorRef).record(0x012D, 0)
				.record(0x02FA, 5, 0, 0, 0, 0).record(0x012D, 1);
	}

	/** The 18-byte header, optionally after a placeable header of the given bounds and units with their checksum. */
	private byte[] file(int[] placeable) {
		ByteBuffer b = ByteBuffer.allocate(22 + 18 + records.size() + 6).order(ByteOrder.LITTLE_ENDIAN);
		if (placeable != null) {
			b.putInt(0x9AC6CDD7).putShort((short) 0);
			for (int v : placeable)
				b.putShort((short) v);
			b.putInt(0);
			// XOR of every word before it: both halves of the key, the zero handle, the bounds and
			// units. The reserved zero changes nothing.
			b.putShort((short) checksum(placeable));
		}
		// The header size of 9 words is 18 bytes, so the records start at offset 18, or 40 with a
		// placeable header.
		b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(0).putShort((short) 2).putInt(0).putShort((short) 0);
		// The final record of 3 words with function 0 ends the metafile.
		b.put(records.toByteArray()).putInt(3).putShort((short) 0);
		byte[] out = new byte[b.position()];
		System.arraycopy(b.array(), 0, out, 0, out.length);
		return out;
	}

	private static int checksum(int[] boundsAndUnits) {
		// The sum starts from the two 16-bit halves of the placeable key.
		int sum = 0xCDD7 ^ 0x9AC6;
		for (int v : boundsAndUnits)
			sum ^= v;
		return sum;
	}

	/** A white image's graphics, clipped to the image as a paint gives it (the player starts from the clip). */
	static CGraphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		return Graphics2DFactory.createGraphics2D(g);
	}

	/** Plays the WMF into a 200x200 image whose whole area is the view range. */
	static BufferedImage play(byte[] wmf) throws Exception {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Metafile meta = MetaFactory.createMetafile(0);
		meta.setFile(wmf, 0);
		assertTrue(meta.isFileHeaderValid());
		meta.play(graphics(image), new PAN_CtlRange(0, 0, 200, 200), new PlayOptions());
		return image;
	}

	@Test
	void rectangleIsFilledWithTheSelectedBrushInWindowCoordinates() throws Exception {
		// Rectangle parameters are bottom, right, top, left
		BufferedImage image = play(window(RED).record(0x041B, 60, 80, 20, 10).file(null));
		// window (10,20)-(80,60) at scale 2 covers device pixels 20..159 x 40..119
		assertEquals(Color.red.getRGB(), image.getRGB(20, 40));
		assertEquals(Color.red.getRGB(), image.getRGB(159, 119));
		// Each point lies one pixel outside one edge of the filled area.
		for (int[] out : new int[][] { { 19, 80 }, { 160, 80 }, { 100, 39 }, { 100, 120 } })
			assertEquals(Color.white.getRGB(), image.getRGB(out[0], out[1]));
	}

	@Test
	void placeableHeaderGivesTheFrameOnlyWithAMatchingChecksum() throws Exception {
		// Left, top, right, bottom, then units per inch. The frame is reported as 300 x 150 in
		// those units.
		int[] bounds = { 0, 0, 300, 150, 1440 };
		Metafile meta = MetaFactory.createMetafile(0);
		meta.setFile(window(RED).file(bounds), 0);
		assertTrue(meta.isFileHeaderValid());
		assertEquals(300, meta.getFrame(null).width);
		assertEquals(150, meta.getFrame(null).height);

		byte[] bad = file(bounds);
		// The placeable header is 22 bytes and its checksum sits at offset 20, so flipping a bit
		// of it must fail the check.
		bad[20] ^= 1;
		meta.setFile(bad, 0);
		assertFalse(meta.isFileHeaderValid());
	}

	@Test
	void shortRecordIsSkippedToItsDeclaredSizeAndALongOneFails() throws Exception {
		// a rectangle declared two words longer than its parameters, then a blue one that is drawn
		window(RED).sized(9, 0x041B, 60, 80, 20, 10).brush(BLUE).record(0x012D, 2).record(0x041B, 60, 80, 20, 10);
		assertEquals(Color.blue.getRGB(), play(file(null)).getRGB(100, 80));

		records.reset();
		window(RED).record(0x041B, 60, 80, 20, 10);
		byte[] wmf = file(null);
		// Offset 18 is the first record, right after the 18-byte header.
		ByteBuffer.wrap(wmf, 18, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(4); // SetWindowOrg of 4 words reads 5
		Metafile meta = MetaFactory.createMetafile(0);
		meta.setFile(wmf, 0);
		assertThrows(IOException.class, () -> meta.play(graphics(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)),
				new PAN_CtlRange(0, 0, 10, 10), new PlayOptions()));
	}

	@Test
	void imageWrittenAsWmfPlaysBackItsPixels() throws Exception {
		BufferedImage source = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
		source.setRGB(0, 0, Color.red.getRGB()); // top-left
		source.setRGB(3, 1, Color.blue.getRGB()); // bottom-right
		BufferedImage image = play(new WmfImageWriter().convertToWmf(source));
		// The 4 x 2 image spans 200 pixels wide at 50 pixels per source pixel, so it covers rows
		// 0..99.
		assertEquals(Color.red.getRGB(), image.getRGB(10, 10));
		assertEquals(Color.blue.getRGB(), image.getRGB(190, 90));
		// Pixels the source never set are black.
		assertEquals(Color.black.getRGB(), image.getRGB(190, 10));
		assertEquals(Color.white.getRGB(), image.getRGB(100, 150)); // 4x2 keeps its aspect in the square view
	}
}
