package com.melsanor.cmf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

import com.melsanor.common.Configuration;
import com.melsanor.cmf.model.FillSetting;
import com.melsanor.core.*;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.StorageCache;
import com.melsanor.util.Pausable;

/**
 * A 2D page comes as a CMF band stream: read by the record store, made into a display list that
 * draws, hit-tests and searches it.
 */
public class CmfBandStreamTest {

	private static final int RED = 0xFF0000, WHITE = 0xFFFFFF, BLUE = 0x0000FF, GREEN = 0x00FF00;

	private final ByteBuffer headers = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
	private final ByteBuffer records = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
	/** The attribute lists of a band after the first: none. */
	private byte[] lists = new byte[52];
	/** The segments of glyph 'A': move, 3 lines, close. */
	private byte[] outline = { 0, 1, 1, 1, 6 };

	/** Adds a record header (layout record 0, payload offset, type bit and flags); returns the payload buffer. */
	private ByteBuffer record(int flags) {
		headers.putInt(0).putInt(records.position()).put((byte) flags).put(new byte[3]);
		return records;
	}

	/** Entity 5: a line (10,10)-(90,10), a rectangle (20,30)-(60,70), the text "ABC" of local font 0 at (20,85). */
	private CmfBandStreamTest page() {
		record(28).put((byte) 1).put((byte) 5);
		record(0x20 | 0).put((byte) 1).putDouble(10).putDouble(10).putDouble(90); // y2 = y1: not stored
		record(0x20 | 2).putDouble(20).putDouble(30).putDouble(60).putDouble(70);
		record(5).put((byte) (3 | 16)).put((byte) 0).putDouble(20).putDouble(85).putChar('A').putChar('B').putChar('C')
				.putDouble(10).putDouble(10).putDouble(10).put((byte) 0).putDouble(20).putDouble(85)
				.putDouble(0).putDouble(0).putDouble(30).putDouble(8);
		record(29).put((byte) 1).put((byte) 5);
		return this;
	}

	/**
	 * The 13 attribute lists (the first band has one layout record: colour 0x0000FF, opaque, no
	 * layer), the band's headers and records, then a glyph table with 'A' as a filled unit square.
	 */
	private byte[] stream(boolean first) {
		ByteBuffer b = ByteBuffer.allocate(4096 + outline.length).order(ByteOrder.LITTLE_ENDIAN);
		if (first)
			b.putInt(1).putInt(0).put(new byte[48]).put((byte) 0x16).putShort((short) 0xFF).put((byte) -1).put((byte) -1)
					.put((byte) 0x40).put((byte) -1).put((byte) 0).put((byte) 0);
		else
			b.put(lists);
		b.putShort((short) 0).put((byte) 0).putShort((short) 0).putShort((short) 0).putInt(0);
		b.put((byte) 0).putInt(headers.position() / 12).put(headers.array(), 0, headers.position());
		b.putInt(records.position()).put(records.array(), 0, records.position()).putInt(0);
		b.putInt(1).putInt(1).putInt(0).putInt('A').put((byte) 0).putDouble(1).putDouble(1).put(new byte[80]);
		b.put((byte) 2).putInt(outline.length).put(outline).putInt(4);
		for (double v : new double[] { 0, 0, 1, 0, 1, 1, 0, 1 })
			b.putDouble(v);
		headers.clear();
		records.clear();
		return Arrays.copyOf(b.array(), b.position());
	}

	/** A first band with the line (10,10)-(90,10) alone, in no entity or in entity 5, as the server sends it. */
	public static byte[] lineBand(boolean inEntity) {
		CmfBandStreamTest band = new CmfBandStreamTest();
		if (inEntity)
			band.record(28).put((byte) 1).put((byte) 5);
		band.record(0x20 | 0).put((byte) 1).putDouble(10).putDouble(10).putDouble(90);
		if (inEntity)
			band.record(29).put((byte) 1).put((byte) 5);
		return band.stream(true);
	}

	/** Stands for the page loader: takes the progress reports and never pauses. */
	private static final class Loader implements ArrayCallback, Pausable {
		public void onBegin(int[] values) {}
		public void onEnd(int[] values) {}
		public void suspend() {}
		public void resume() {}
		public void interrupt() {}
		public void checkState() {}
	}

	private static final Loader LOADER = new Loader();

	/** Loads the bands of list 0 in order, as the page view does, and marks the list complete. */
	private static DisplayList load(byte[]... bands) throws IOException {
		Metafile2 store = MetafileFactory.createMetafile(new StorageCache("cmftest"), new HashMap());
		for (int i = 0; i < bands.length; i++)
			store.renderBand(0, i, bands.length, new BandData(bands[i]), LOADER);
		store.setDetail(0);
		return MetafileFactory.createDisplayList(store);
	}

	/** The options the page view gives: colours taken as they are, white paper, no layers sent. */
	private static DisplayOptions options() {
		DisplayOptions options = new DisplayOptions();
		options.setConfiguration(new Configuration());
		options.setOwner(new Object());
		options.setCallback(LOADER);
		options.setRenderer(LOADER);
		options.setListener(amount -> {});
		options.setViewports(new PAN_VIEWPORT[0]);
		options.setColorMatching(true);
		options.setForeground(Color.white);
		options.setBounds(new PAN_Rectangle(0, 0, 100, 100));
		return options;
	}

	private static BufferedImage draw(DisplayList list) throws Exception {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, 100, 100);
		g.setClip(0, 0, 100, 100);
		assertEquals(1, list.draw(Graphics2DFactory.createGraphics2D(g), options()));
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	private static Pan2DHitInfo[] hit(DisplayList list, double x, double y, int geometry) throws Exception {
		return list.hitTest(new PAN_Snap(new PAN_CtlPoint(x, y), 1, 1, 0, 0, geometry, null, false), options());
	}

	private static PAN_CtlSearchInfo find(DisplayList list, String text, boolean matchCase, boolean wholeWord,
			boolean downward, int from) throws Exception {
		PAN_CtlSearchInfo search = new PAN_CtlSearchInfo(text, false, downward, true, matchCase, wholeWord);
		search.setStartPos(new PAN_CtlCaretPos(0, 0, from, from));
		list.search(options(), search);
		return search;
	}

	@Test
	void bandStreamIsDrawnHitTestedAndSearched() throws Exception {
		DisplayList list = load(page().stream(true));
		BufferedImage image = draw(list);
		assertEquals(RED, rgb(image, 50, 10)); // line
		assertEquals(RED, rgb(image, 20, 50)); // rectangle outline, left
		assertEquals(RED, rgb(image, 60, 50)); // and right
		assertEquals(WHITE, rgb(image, 40, 50)); // not filled
		assertEquals(RED, rgb(image, 24, 89)); // glyph 'A', 8 units high
		assertEquals(WHITE, rgb(image, 34, 89)); // 'B' has no glyph

		Pan2DHitInfo[] hits = hit(list, 50, 10.5, 0xFF);
		assertEquals(1, hits.length);
		assertEquals(new PAN_CtlPoint(50, 10), hits[0].getHitPoint()); // on the line

		PAN_CtlCaretPos found = find(list, "bc", false, false, true, 0).getFoundPos();
		assertEquals(1, found.getOffset());
		assertEquals(3, found.getMarkOffset());
	}

	@Test
	void hitsLieWithinTheSnapRadiusOfTheDrawnOutline() throws Exception {
		DisplayList list = load(page().stream(true));
		assertNull(hit(list, 50, 13, 0xFF)); // 3 units from the line, radius 1
		assertNull(hit(list, 50, 10.5, 0xFF & ~2)); // lines filtered out
		assertNull(hit(list, 23, 50, 0xFF)); // inside the rectangle, 3 units from its outline
		assertEquals(new PAN_CtlPoint(20, 50), hit(list, 20.5, 50, 0xFF)[0].getHitPoint());
	}

	@Test
	void searchHonoursCaseWholeWordsAndDirection() throws Exception {
		DisplayList list = load(page().stream(true));
		assertFalse(find(list, "bc", true, false, true, 0).isFound());
		assertFalse(find(list, "AB", false, true, true, 0).isFound());
		assertEquals(0, find(list, "abc", false, true, true, 0).getFoundPos().getOffset());
		assertEquals(1, find(list, "bc", false, false, false, 3).getFoundPos().getOffset()); // upwards from the end
	}

	@Test
	void findAllTakesTheTextLiterallyAndHonoursWholeWords() throws Exception {
		DisplayList list = load(page().stream(true));
		java.util.List<Object> found = new java.util.ArrayList<>();
		list.collectMatches(options(), new PAN_CtlSearchInfo("AB", false, true, true, false, true), found);
		list.collectMatches(options(), new PAN_CtlSearchInfo("a.c", false, true, true, false, false), found);
		assertEquals(0, found.size());
		list.collectMatches(options(), new PAN_CtlSearchInfo("abc", false, true, true, false, true), found);
		assertEquals(1, found.size());
	}

	@Test
	void bandsOfAListLoadInOrderAndAllDraw() throws Exception {
		byte[] first = page().stream(true);
		record(28).put((byte) 1).put((byte) 6); // entity 6: a rectangle (70,30)-(90,70)
		record(0x20 | 2).putDouble(70).putDouble(30).putDouble(90).putDouble(70);
		record(29).put((byte) 1).put((byte) 6);
		byte[] second = stream(false);
		BufferedImage image = draw(load(first, second));
		assertEquals(RED, rgb(image, 20, 50));
		assertEquals(RED, rgb(image, 70, 50));
		assertEquals(RED, rgb(image, 90, 50));

		Metafile2 store = MetafileFactory.createMetafile(new StorageCache("cmftest"), new HashMap());
		assertThrows(IllegalStateException.class, () -> store.renderBand(0, 1, 2, new BandData(second), LOADER));
	}

	@Test
	void aGlyphOutlineLongerThanOneBufferOfTheGlyphTableIsDrawn() throws Exception {
		outline = Arrays.copyOf(outline, 5000); // over the 4000 bytes of one buffer
		Arrays.fill(outline, 5, outline.length, (byte) 6); // closes again
		assertEquals(RED, rgb(draw(load(page().stream(true))), 24, 89)); // glyph 'A'
	}

	@Test
	void aBlockInsertedTwiceDrawsBothCopiesAlsoWithAPathOfNoSegments() throws Exception {
		record(15).put((byte) 0).putInt(0).putInt(0); // block 1: a path of no segments, no bounds
		record(0x20 | 0).put((byte) 1).putDouble(10).putDouble(10).putDouble(90); // and the line y = 10
		byte[] block = stream(true);
		ByteBuffer b = ByteBuffer.allocate(110).order(ByteOrder.LITTLE_ENDIAN); // layout record 1 with grid 0
		b.putInt(1).putInt(1).put(new byte[24]).putInt(1).putInt(0).put(new byte[20]);
		b.put((byte) 0x16).putShort((short) 0xFF).put((byte) -1).put((byte) -1).put((byte) 0x40).put((byte) -1)
				.put((byte) 0x10).put((byte) 1).put((byte) 0);
		b.putInt(2).putInt(1).putDouble(0).putDouble(40).putDouble(0).putDouble(0); // 2 columns 40 apart in y
		lists = b.array();
		headers.putInt(1).putInt(0).put((byte) 30).put(new byte[3]); // insert block 1 under layout 1
		records.put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 1).put(new byte[32]);
		Metafile2 store = MetafileFactory.createMetafile(new StorageCache("cmftest"), new HashMap());
		store.renderBand(1, 0, 1, new BandData(block), LOADER);
		store.renderBand(0, 0, 1, new BandData(stream(false)), LOADER);
		store.setDetail(0);
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 100, 100);
		MetafileFactory.createDisplayList(store).draw(Graphics2DFactory.createGraphics2D(g), options()); // reported in part
		assertEquals(RED, rgb(image, 50, 10));
		assertEquals(RED, rgb(image, 50, 50));
	}

	@Test
	void aBandWithAnEmptyHeaderGroupLeavesItsGlyphTableReadable() throws Exception {
		byte[] empty = stream(true); // no records, then the glyph table with 'A'
		byte[] text = page().stream(false);
		BufferedImage image = draw(load(empty, Arrays.copyOf(text, text.length - 191))); // text band without glyph table
		assertEquals(RED, rgb(image, 24, 89)); // glyph 'A' from the first band
	}

	@Test
	void aBitmapFillSavedOnceIsSavedWholeAgain() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(FillSetting.BITMAP_FILL);
		out.writeInt(3);
		out.write(new byte[] { 1, 2, 3 }); // the compressed bitmap
		out.writeBoolean(false); // no origin
		out.writeInt(0);
		byte[] saved = bytes.toByteArray();
		FillSetting fill = new FillSetting();
		fill.load(new DataInputStream(new ByteArrayInputStream(saved)));
		for (int i = 0; i < 2; i++) {
			bytes.reset();
			fill.write(out);
			assertArrayEquals(saved, bytes.toByteArray());
		}
	}

	@Test
	void monochromeBitmapIsDrawnPixelByPixel() throws Exception {
		// 8 x 8 pixels of 10 units from (10,90) down, black on white; each row sets its first and last pixel
		ByteBuffer image = record(6).put((byte) 0x05).put((byte) 10).put((byte) 90);
		image.put((byte) 0x55).put((byte) -3).put((byte) -4).put((byte) 8).put((byte) 8).put((byte) 1).putDouble(10);
		for (int row = 0; row < 8; row++)
			image.put((byte) 0x81);
		BufferedImage drawn = draw(load(stream(true)));
		assertEquals(0, rgb(drawn, 12, 50));
		assertEquals(WHITE, rgb(drawn, 27, 50));
		assertEquals(0, rgb(drawn, 87, 50));
	}

	@Test
	void compressedBitmapIsDrawnOverItsRange() throws Exception {
		// a 2 x 2 DIB of 24 bits, rows bottom first and padded to 4 bytes: blue green / red white
		ByteBuffer dib = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
		dib.putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 24).put(new byte[24]);
		dib.put(new byte[] { -1, 0, 0, 0, -1, 0, 0, 0, 0, 0, -1, -1, -1, -1, 0, 0 });
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(dib.array());
		}
		record(28).put((byte) 1).put((byte) 7);
		record(13).put((byte) -1).putInt(0).putInt(0).putInt(0).putInt(deflated.size()).put(deflated.toByteArray())
				.putDouble(20).putDouble(20).putDouble(80).putDouble(80).put((byte) 1); // opaque, range, identity
		record(29).put((byte) 1).put((byte) 7);
		BufferedImage image = draw(load(stream(true)));
		// the first row of the picture is its top, at the high y of the range
		assertEquals(RED, rgb(image, 30, 70));
		assertEquals(WHITE, rgb(image, 70, 70));
		assertEquals(BLUE, rgb(image, 30, 30));
		assertEquals(GREEN, rgb(image, 70, 30));
	}
}
