/*
 * Decodes a 1-bit-per-pixel bitmap record. readData reads position, source offset, size and an
 * optional scale, then keeps the stream so that pixel bytes are pulled later. readBitmap and
 * skipBytes read from that stream. Call readBitmap only after readData. It unpacks packed rows
 * into a reused buffer with one byte per pixel, and bytesRead stops every read at
 * ceil(width/8)*height bytes.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class ImageRecord extends MetaRecord {
	public static final int DEFAULT_WIDTH = 800;
	public static final int DEFAULT_HEIGHT = 300;
	private PAN_CtlPoint position;
	private int width;
	private int height;
	private int sourceX;
	private int sourceY;
	private double scale;
	private byte bitmapData[];
	private int readBuffer[] = new int[4];
	/**
	 * Set by readData and left at the start of the pixel data; null until then, so readBitmap and
	 * skipBytes need readData first.
	 */
	private DataInput input = null;
	/**
	 * Pixel-data bytes consumed since the last readData, checked before each read so reading stops
	 * at the end of the image.
	 */
	private int bytesRead;
	private boolean skipPending = true;
	public ImageRecord() {
		position = new PAN_CtlPoint();
	}
	/**
	 * Unlike the MetaRecord default of true, both flags are false here.
	 */
	public boolean isDrawable() {
		return false;
	}
	public boolean isVisible() {
		return false;
	}
	public byte[] readBitmap(int height, int visibleWidth, int bytesPerScan,
		int leftClip, int rightClip) throws IOException {
		byte byteData;
		int currentScanWidth;
		// Visible bytes per row, rounded up: a visibleWidth of 20 gives 3.
		int requestedScanWidth = (visibleWidth + 7) / 8;
		int imageWidth = width;
		int imageHeight = this.height;
		// The buffer only grows, so callers receive the same array object on every call that fits.
		int storage = requestedScanWidth * 8 * bytesPerScan;
		if ((bitmapData == null) || (bitmapData.length < storage)) {
			try {
				bitmapData = new byte[storage];
			} catch (OutOfMemoryError e) {
				System.out.println("Out of memory when trying to allocate " + storage);
				// If allocation fails, the stream is moved past requestedScanWidth*height bytes
				// and null is returned.
				input.skipBytes(requestedScanWidth * imageHeight);
				return null;
			}
		}
		if (skipPending) {
			// skip the clip range once, before the first scan line
			int clipRange = (rightClip - leftClip + 7) / 8;
			// read the lesser amount of the clipRange or what is still left
			int toRead = (((imageWidth + 7) / 8) * imageHeight) - bytesRead;
			if (clipRange < toRead) {
				toRead = clipRange;
			}
			if (toRead > 0) {
				input.skipBytes(toRead);
				bytesRead += toRead;
			}
			skipPending = false;
		}
		int j = 0;
		for (int i = 0; i < bytesPerScan; i++) { // each row of the scan line
			for (int k = 0; k < requestedScanWidth; k++) // while there are bytes to read
			{
				int bytesLeft = (((imageWidth + 7) / 8) * imageHeight) - bytesRead;
				if (bytesLeft > 0) {
					byteData = (byte) input.readUnsignedByte();
					bytesRead++;
				} else {
					break;
				}
				// Bits are unpacked most significant first, stopping at visibleWidth, so output
				// rows are visibleWidth entries apart; 0xA0 gives 1,0,1,0,0,0,0,0.
				for (int l = 0; (l < 8) && ((k * 8 + l) < visibleWidth); l++) {
					bitmapData[j++] = (byte) ((byteData >> (7 - l)) & 1);
				}
			}
			// we are done with a single scan line,
			// so skip the remaining bytes of the source row.
			currentScanWidth = ((imageWidth + 7) / 8);
			// Source bytes of the row that were not taken: a width of 100 gives 13 bytes per row,
			// so with 3 requested, 10 are skipped.
			currentScanWidth = (currentScanWidth - requestedScanWidth);
			int skipThis = currentScanWidth;
			int skipTotal = bytesRead;
			int skipMax = imageHeight * ((imageWidth + 7) / 8);
			int leftToSkip = skipMax - skipTotal;
			int theMin = Math.min(leftToSkip, skipThis);
			if (theMin > 0) {
				input.skipBytes(theMin);
				bytesRead += theMin;
			}
		}
		return bitmapData;
	}
	public void skipBytes(int bytesPerImageRow, int imageHeight) throws IOException {
		int bytesToSkip = bytesPerImageRow * imageHeight;
		input.skipBytes(bytesToSkip);
		bytesRead += bytesToSkip;
	}
	public void readData(DataInput input, RecordHeader header) throws IOException {
		int buffer[] = readBuffer;
		com.melsanor.cmf.util.ArrayCodec.readIntArray(input, 2, buffer);
		position.x = buffer[0];
		position.y = buffer[1];
		com.melsanor.cmf.util.ArrayCodec.readIntArray(input, 4, buffer);
		sourceX = buffer[0];
		sourceY = buffer[1];
		// In this block, height is read before width.
		height = buffer[2];
		width = buffer[3];
		// A nonzero flag means a double follows; otherwise scale stays 0.0.
		boolean scaleDefined = (input.readByte() != 0) ? true : false;
		scale = 0.0;
		if (scaleDefined)
			scale = input.readDouble();
		this.input = input;
		bytesRead = 0;
		skipPending = true;
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
	public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
		// A scale of 0.0 means unscaled; width 200, height 50 and scale 2.0 give 400 by 100.
		double w = (scale == 0.0) ? (double) width : width * scale;
		double h = (scale == 0.0) ? (double) height : height * scale;
		// The height is negated, so the rectangle extends downward from position.
		bounds.setRectangle(position.x, position.y, w, -h);
		return bounds;
	}
	public PAN_CtlPoint getPosition() {
		return position;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getSourceX() {
		return sourceX;
	}
	public int getSourceY() {
		return sourceY;
	}
	public double getScale() {
		return scale;
	}
}
