package com.melsanor.meta.emf;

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

/** An EMF is checked and played onto a Graphics2D, its frame filling the view range. */
class EmfPlayTest {

	private static final int SIGNATURE = 0x464D4520; // " EMF"

	/** Little-endian records: type, size in bytes, then 32-bit parameters. */
	private final ByteArrayOutputStream records = new ByteArrayOutputStream();

	private EmfPlayTest record(int type, int... params) {
		// The declared size counts the 8 bytes of type and size plus 4 bytes per parameter.
		return sized(8 + 4 * params.length, type, params);
	}

	/** A record declared as the given number of bytes, its unused bytes zero. */
	private EmfPlayTest sized(int bytes, int type, int... params) {
		// The buffer is never smaller than the parameters, so a short declared size still writes
		// them all and the size field stays as declared.
		ByteBuffer b = ByteBuffer.allocate(Math.max(bytes, 8 + 4 * params.length)).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(type).putInt(bytes);
		for (int p : params)
			b.putInt(p);
		records.write(b.array(), 0, b.capacity());
		return this;
	}

	/** Polyline16: bounds, count, then x,y pairs of 16 bits. */
	private EmfPlayTest polyline16(int declaredBytes, int... xy) {
		// 28 bytes hold type, size, four bound ints and the count, then 2 bytes per coordinate.
		// Two points give 28 + 8 = 36.
		ByteBuffer b = ByteBuffer.allocate(28 + 2 * xy.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(87).putInt(declaredBytes).putInt(0).putInt(0).putInt(100).putInt(100).putInt(xy.length / 2);
		for (int v : xy)
			b.putShort((short) v);
		records.write(b.array(), 0, b.capacity());
		return this;
	}

	/**
	 * The header: frame 0..2500 (0.01 mm) on a reference device of 1000 pixels in 250 mm, that is
	 * 100 device units; then the records and EMR_EOF.
	 */
	private byte[] file(int signature) {
		// The 88-byte header, the records, then the 20-byte EOF record.
		ByteBuffer b = ByteBuffer.allocate(88 + records.size() + 20).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(88).putInt(0).putInt(0).putInt(99).putInt(99).putInt(0).putInt(0).putInt(2500).putInt(2500);
		// The file size written is the buffer capacity, so it always matches the bytes returned.
		b.putInt(signature).putInt(0x10000).putInt(b.capacity()).putInt(3).putShort((short) 3).putShort((short) 0);
		// Worked: 2500 units of 0.01 mm is 25 mm. 1000 pixels in 250 mm is 4 pixels per mm, so the
		// frame is 100 device units.
		b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1000).putInt(250).putInt(250);
		b.put(records.toByteArray());
		// The EOF record repeats its size, 20, as its last field.
		b.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20);
		return b.array();
	}

	/** A solid red brush (handle 1) and the stock null pen selected. */
	private EmfPlayTest redBrush() {
		// 0x0000FF is red as a COLORREF (0x00BBGGRR). With the null pen, only the fill is drawn.
		return record(39, 1, 0, 0x0000FF, 0).record(37, 1).record(37, 0x80000008);
	}

	private static CGraphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		// The explicit clip stands for the one a paint supplies. The clipped-text test plays
		// without it.
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		return Graphics2DFactory.createGraphics2D(g);
	}

	private static BufferedImage play(byte[] emf) throws Exception {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Metafile meta = MetaFactory.createMetafile(1);
		meta.setFile(emf, 0);
		assertTrue(meta.isFileHeaderValid());
		meta.play(graphics(image), new PAN_CtlRange(0, 0, 200, 200), new PlayOptions());
		return image;
	}

	@Test
	void rectangleAndPolylineAreDrawnWithTheFrameFillingTheView() throws Exception {
		// rectangle (10,20)-(80,60) filled red; a blue pen 4 units wide along y = 90
		redBrush().record(43, 10, 20, 80, 60).record(38, 2, 0, 4, 0, 0xFF0000).record(37, 2)
				.polyline16(36, 10, 90, 90, 90);
		BufferedImage image = play(file(SIGNATURE));
		// 100 device units fill 200 pixels; the rectangle, edges included, covers pixels 20..161 x 40..121
		assertEquals(Color.red.getRGB(), image.getRGB(22, 42));
		assertEquals(Color.red.getRGB(), image.getRGB(157, 117));
		for (int[] out : new int[][] { { 17, 80 }, { 162, 80 }, { 100, 37 }, { 100, 122 } })
			assertEquals(Color.white.getRGB(), image.getRGB(out[0], out[1]));
		// y = 90 is pixel 180 at scale 2. The 4-unit pen spans about 8 pixels around it, so y 170
		// stays white.
		assertEquals(Color.blue.getRGB(), image.getRGB(100, 180));
		assertEquals(Color.white.getRGB(), image.getRGB(100, 170));
	}

	@Test
	void stretchedBitmapFillsItsDestination() throws Exception {
		// StretchDIBits of a red 2 x 2 DIB (24 bits, rows of 8 bytes) onto (10,20) 40 x 40
		record(81, 10, 20, 49, 59, 10, 20, 0, 0, 2, 2, 80, 40, 120, 16, 0, 0x00CC0020, 40, 40,
				40, 2, 2, 1 | 24 << 16, 0, 16, 0, 0, 0, 0, 0x00FF0000, 0x0000FF00, 0x00FF0000, 0x0000FF00);
		BufferedImage image = play(file(SIGNATURE));
		assertEquals(Color.red.getRGB(), image.getRGB(90, 110)); // device (45,55)
		assertEquals(Color.white.getRGB(), image.getRGB(110, 80));
	}

	@Test
	void clippedTextLeavesLaterDrawingUnclippedOnAnImageWithoutAClip() throws Exception {
		// ExtTextOutA of "A" at (10,10), clipped to (10,10)-(20,20); then the red rectangle
		record(83, 0, 0, 20, 20, 1, 0, 0, 10, 10, 1, 76, 4, 10, 10, 20, 20, 80, 'A', 10)
				.redBrush().record(43, 10, 20, 80, 60);
		// This graphics has no clip, unlike graphics(). The text's clip must not stay on for the
		// rectangle.
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		Metafile meta = MetaFactory.createMetafile(1);
		meta.setFile(file(SIGNATURE), 0);
		meta.play(Graphics2DFactory.createGraphics2D(g), new PAN_CtlRange(0, 0, 200, 200), new PlayOptions());
		assertEquals(Color.red.getRGB(), image.getRGB(100, 80));
	}

	@Test
	void textColourSetBeforeSaveDcIsBackAfterRestoreDc() throws Exception {
		// blue text colour, SaveDC, red text colour, RestoreDC(-1), then ExtTextOutA "W" at (40,40)
		record(24, 0xFF0000).record(33).record(24, 0x0000FF).record(34, -1)
				.record(83, 0, 0, 99, 99, 1, 0, 0, 40, 40, 1, 76, 0, 0, 0, 0, 0, 80, 'W', 10);
		BufferedImage image = play(file(SIGNATURE));
		// Counts strongly blue and strongly red pixels. Any red pixel would mean RestoreDC did not
		// bring back the blue colour.
		int blue = 0, red = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++) {
				Color c = new Color(image.getRGB(x, y));
				blue += (c.getBlue() > 150 && c.getRed() < 80) ? 1 : 0;
				red += (c.getRed() > 150 && c.getBlue() < 80) ? 1 : 0;
			}
		assertTrue(blue > 10);
		assertEquals(0, red);
	}

	@Test
	void fileMustStartWithAHeaderOfTheEmfSignature() throws Exception {
		Metafile meta = MetaFactory.createMetafile(1);
		// The signature differs from the EMF one in its lowest bit.
		meta.setFile(redBrush().file(0x464D4521), 0);
		assertFalse(meta.isFileHeaderValid());

		byte[] headless = new byte[records.size() + 20];
		// Copying from offset 88 drops the header, so the data starts with the first record.
		System.arraycopy(file(SIGNATURE), 88, headless, 0, headless.length);
		meta.setFile(headless, 0);
		assertFalse(meta.isFileHeaderValid());
		assertThrows(IOException.class, () -> meta.play(graphics(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)),
				new PAN_CtlRange(0, 0, 10, 10), new PlayOptions()));
	}

	@Test
	void recordIsReadWithinItsDeclaredSize() throws Exception {
		// a rectangle declared 8 bytes longer is skipped to its end, so the next records still play
		redBrush().sized(32, 43, 0, 0, 5, 5).record(43, 10, 20, 80, 60);
		assertEquals(Color.red.getRGB(), play(file(SIGNATURE)).getRGB(100, 80));

		// a polyline whose points run past its declared size fails
		records.reset();
		// The content is 36 bytes but the declared size is 32, so the last point lies past the
		// record's end.
		redBrush().polyline16(32, 10, 90, 90, 90);
		Metafile meta = MetaFactory.createMetafile(1);
		meta.setFile(file(SIGNATURE), 0);
		assertThrows(IOException.class, () -> meta.play(graphics(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)),
				new PAN_CtlRange(0, 0, 10, 10), new PlayOptions()));
	}
}
