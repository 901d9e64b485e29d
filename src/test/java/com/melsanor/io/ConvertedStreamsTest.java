package com.melsanor.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;

/** Document and markup payloads travel through the converted streams; the flag selects the byte order. */
class ConvertedStreamsTest {

	private static byte[] write(boolean converted, PAN_CtlRange range) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ConvertedOutputStream out = new ConvertedOutputStream(bytes, converted);
		out.writeInt(7);
		out.writePoint(range.min);
		out.writePoint(range.max);
		return bytes.toByteArray();
	}

	@Test
	void rangeRoundTripsInBothByteOrders() throws Exception {
		PAN_CtlRange range = new PAN_CtlRange(-1.5, 2, 3, 10, 20.25, 30);
		// the engine's little-endian order is written without conversion and read as converted
		for (boolean littleEndian : new boolean[] { true, false }) {
			byte[] data = write(!littleEndian, range);
			ByteOrder order = littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
			assertEquals(7, ByteBuffer.wrap(data).order(order).getInt());
			assertEquals(-1.5, ByteBuffer.wrap(data, 4, 8).order(order).getDouble());

			ConvertedInputStream in = new ConvertedInputStream(new ByteArrayInputStream(data), littleEndian);
			assertEquals(7, in.readInt());
			PAN_CtlRange read = in.readRange();
			assertEquals(30, read.getMaxZ());
			assertEquals(11.5, read.width());
		}
		// the one-argument form reads little-endian, as markup files and Windows bitmaps come
		assertEquals(7, new ConvertedInputStream(new ByteArrayInputStream(write(false, range))).readInt());
	}

	/** 3D data that arrives in two pieces, as from the server's socket, is stored whole. */
	@Test
	void dataBufferTakesDataArrivingInPieces() throws Exception {
		SequenceInputStream pieces = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 7 }),
				new ByteArrayInputStream(new byte[] { 0, 0, 0, 9 }));
		DataBuffer buffer = new DataBuffer(new StorageCache("test"), "test", 1024);
		buffer.readFrom(pieces, 8, 0);
		buffer.seek(0);
		assertEquals(7, buffer.readInt());
		assertEquals(9, buffer.readInt());
	}

	/** The temp directory comes with a trailing separator, so the cache file lands in it. */
	@Test
	void aNewCacheKeepsItsOwnFileInTheTempDirectory(@TempDir File dir) throws Exception {
		new File(dir, "cacheOld").createNewFile();
		new HashMapCache(dir.getPath() + File.separator, "cache");
		String[] names = dir.list();
		assertEquals(1, names.length);
		assertNotEquals("cacheOld", names[0]);
	}

	@Test
	void emptyRangeTakesTheFirstPointsEvenNegative() {
		PAN_CtlRange extents = PAN_CtlRange.createEmptyRange();
		assertTrue(extents.isEmpty());
		extents.add(new PAN_CtlPoint(-4, -2, 0));
		extents.add(new PAN_CtlPoint(-1, -8, 0));
		assertEquals(-4, extents.getMinX());
		assertEquals(-8, extents.getMinY());
		assertEquals(3, extents.width());
		assertEquals(6, extents.height());
	}
}
