/*
 * Holds deflate-compressed image bytes together with a color depth, a usage value, a coordinate
 * range and a transform matrix. readData stores the compressed bytes unchanged, and createBitmap
 * inflates them on demand into a DibImage. getBounds maps the range through the matrix, while
 * getRawBounds reports it untransformed.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.ArrayCodec;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataReader;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;
import com.melsanor.util.PolygonTransformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class CompressedDibRecord extends MetaRecord {
	private byte colorDepth;
	private int usage;
	private byte[] compressedData;
	private PAN_CtlRange range;
	private HMatrix matrix;

	@Override
	public boolean isDrawable() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void readData(DataInput source, RecordHeader header)
			throws IOException {
		colorDepth = source.readByte();
		usage = source.readInt();
		// Two ints are read and discarded to keep the stream aligned with the fields that follow.
		source.readInt();
		source.readInt();
		int size1 = source.readInt();
		compressedData = readBytes(source, size1);
		range = DataReader.readRange(source, range);
		if (matrix == null) {
			matrix = new HMatrix();
		}
		ArrayCodec.readMatrix(source, matrix);
		super.readData(source, header);
	}

	private static byte[] readBytes(DataInput source, int size)
			throws IOException {
		if (size < 0) {
			throw new IOException("Invalid data size: " + size);
		}
		// Sizes above 64 KiB are read in chunks, so memory grows only as bytes actually arrive
		// instead of being allocated from the declared size up front. For example, 150000 bytes
		// arrive as 65536, 65536 and 18928.
		final int chunk = 65536;
		if (size <= chunk) {
			byte[] bytes = new byte[size];
			source.readFully(bytes);
			return bytes;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buf = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk);
			source.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public DibImage createBitmap() {
		byte[] inputBuffer = compressedData;
		Inflater inflater = new Inflater();
		InflaterInputStream inflatedStream = new InflaterInputStream(
				new ByteArrayInputStream(inputBuffer), inflater, 1024);
		DibImage result = new DibImage();
		try {
			if (usage == 0) {
				result.setPreserveAlpha(false);
			}
			result.readWithAlphaKey(new ConvertedInputStream(inflatedStream),
					false, usage, false, colorDepth);
			inflatedStream.close();
			// The compressed bytes are dropped only after a successful decode; readData must run
			// again before another call.
			compressedData = null;
		} catch (IOException e) {
			Messages.error("MetaDIB: error reading decompressed data:  ", e);
			return null;
		} finally {
			// Ending the Inflater frees its native zlib memory whether or not decoding failed.
			inflater.end();
		}
		return result;
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		result.setFrameFromDiagonal(range.min, range.max);
		if (matrix != null) {
			// All four corners are transformed and re-measured, so a rotated range still yields a
			// box enclosing the whole image.
			PAN_CtlPolygon work = result.to2DPolygon(null);
			PolygonTransformer.transformPolygon(matrix, work, work);
			result = work.getBounds(result);
		}
		return result;
	}

	public PAN_Rectangle getRawBounds(PAN_Rectangle result) {
		result.setFrameFromDiagonal(range.min, range.max);
		return result;
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	public HMatrix getMatrix() {
		return matrix;
	}
}
