package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 *
 * This record specifies the transfer of the source rectangle of bits in a device-independent
 * bitmap or a device-dependent bitmap to the destination rectangle.
 *
 */
public class StretchDibRecord extends BitmapRecord {

	protected short colorUsage;
	public StretchDibRecord() {
		colorUsage = 0;
		setName("StretchDib");
	}

	@Override
	public void read(DataInput in, RecordHeader header) throws IOException {
		// The header must be parsed before any data is read, and the field order that follows is
		// fixed by the record layout.
		parseHeader(header);
		readCornerRectangle(in, destRect);
		colorUsage = in.readShort();
		// imageSize must be read before bitmap.read, because it supplies the dimensions for that
		// read.
		readPoint(in, imageSize);
		readCornerRectangle(in, srcRect);
		readBitmapHeader(in);
		bitmap.read(in, imageSize, false);
		finishRead();
	}

	@Override
	public void accept(RecordVisitor vis) throws IOException, InterruptedException {
		vis.visit(this);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("colorUsage= " + colorUsage);
		return super.toString() + "\n    " + sb.toString();
	}


}
