package com.melsanor.markupbean;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.convert.ColorTable;
import com.melsanor.markupbean.convert.FileConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

/**
 * The markup file's header: a magic number, a version code, the offsets of the sections in file
 * order and, after a signature, the offsets of the user data and extended version sections.
 * The header reader (also used alone by the controller to learn a markup's page range) checks
 * each before any section is read; unknown entity records are skipped by their length.
 */
class MarkupFileTest {

	private static byte[] twoEntities() throws Exception {
		MarkupFixture f = new MarkupFixture();
		f.add(new RectangleSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100)));
		f.add(new LineSpec(f.bean.getMarkupEntitySpec(), new PAN_CtlPoint(10, 10, 0), new PAN_CtlPoint(90, 90, 0)));
		return f.write();
	}

	private static ColorTable readHeader(byte[] file) throws IOException {
		ColorTable header = new ColorTable();
		header.read(new ConvertedInputStream(new ByteArrayInputStream(file)));
		return header;
	}

	/** The file is little-endian, as the engine writes it. */
	private static ByteBuffer le(byte[] file) {
		return ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] withInt(byte[] file, int at, int value) {
		byte[] copy = file.clone();
		le(copy).putInt(at, value);
		return copy;
	}

	private static void assertRejected(byte[] file, String message) {
		IOException e = assertThrows(IOException.class, () -> readHeader(file));
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void headerRejectsForeignFilesOldVersionsAndBadOffsets() throws Exception {
		byte[] file = twoEntities();
		ColorTable header = readHeader(file);
		assertEquals(FileConstants.KIND_FIVE, header.getVersion());
		assertEquals(1000, header.getPageRange().width());
		assertEquals(1, header.getLayerCount());
		int[] extra = header.getOffsets();
		assertEquals(2, extra.length);
		assertEquals("EndOfUserData", new String(file, extra[1] - 14, 13, "ISO-8859-1"));

		assertRejected(withInt(file, 0, 0x12345678), "magic");
		assertRejected(withInt(file, 4, FileConstants.VERSION_CODES[FileConstants.KIND_TWO]), "version");
		assertEquals(FileConstants.KIND_FOUR, readHeader(withInt(file, 4, FileConstants.VERSION_CODES[FileConstants.KIND_FOUR])).getVersion());
		// the layer table may not start before the palette that precedes it
		assertRejected(withInt(file, 20, le(file).getInt(16) - 2), "layer offset");
		assertRejected(withInt(file, 36, -1), "extra section count");
	}

	@Test
	void unknownEntityRecordIsSkippedAndTheNextOneRead() throws Exception {
		byte[] file = twoEntities();
		int firstRecord = le(file).getInt(24);
		assertEquals(7, le(file).getShort(firstRecord), "a rectangle record comes first");
		byte[] patched = file.clone();
		le(patched).putShort(firstRecord, (short) 99);

		MarkupEntity[] read = MarkupFixture.read(patched, false).getActiveLayer().getEntities();
		assertEquals(1, read.length);
		assertEquals(MarkupLine.class, read[0].getClass());
	}

	@Test
	void aTextIsReadBackWithTheEntitiesAfterIt() throws Exception {
		MarkupFixture f = new MarkupFixture();
		f.add(new TextSpec(f.bean.getMarkupEntitySpec(), new PAN_CtlPoint(300, 300, 0), "Checked by QA", 0));
		f.add(new RectangleSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100)));

		MarkupEntity[] read = MarkupFixture.read(f.write(), false).getActiveLayer().getEntities();
		assertEquals(2, read.length);
		assertEquals("Checked by QA", ((MarkupText) read[0]).getText());
		assertEquals(new PAN_CtlPoint(300, 300, 0), ((MarkupText) read[0]).getInsertionPoint2());
		assertEquals(MarkupRectangle.class, read[1].getClass());
	}

	/** A writer may leave the box visibility out; a text box stored so shows its box whatever the one before it had. */
	@Test
	void aTextBoxWithoutAStoredBoxVisibilityShowsItsBoxAfterOneWithAHiddenBox() throws Throwable {
		MarkupEntitiesTest.onEventThread(() -> {
			MarkupFixture f = new MarkupFixture();
			byte[] rtf = "{\\rtf1\\ansi note text}".getBytes();
			MarkupEntitySpec spec = f.bean.getMarkupEntitySpec();
			spec.setBoundingBoxVisible(false);
			f.add(new TextBoxSpec(spec, new PAN_CtlPoint(100, 200, 0), rtf, new PAN_CtlPoint(200, 250, 0), 0));
			spec.setBoundingBoxVisible(true);
			f.add(new TextBoxSpec(spec, new PAN_CtlPoint(300, 200, 0), rtf, new PAN_CtlPoint(400, 250, 0), 0));
			byte[] file = f.write();
			// the second box's visibility attribute (key 22, length 2, value 1) becomes an unknown key
			String text = new String(file, "ISO-8859-1"), shown = new String(new char[] { 22, 0, 2, 0, 1, 0 });
			assertEquals(text.indexOf(shown), text.lastIndexOf(shown));
			le(file).putShort(text.indexOf(shown), (short) 99);

			MarkupFixture read = new MarkupFixture();
			MarkupEntity[] back = read.bean.readMarkup(new ByteArrayInputStream(file), true).getActiveLayer().getEntities();
			assertFalse(read.bean.getMarkupEntitySpec(back[0]).isBoundingBoxVisible());
			assertTrue(read.bean.getMarkupEntitySpec(back[1]).isBoundingBoxVisible());
		});
	}
}
