package com.melsanor.meta.wmf.records;

import java.awt.Rectangle;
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
		parseHeader(header);
		rop = in.readInt();
		colorUsage = in.readShort();
		readHwyx(in, srcRect);
		Rectangle dest = new Rectangle();
		readHwyx(in, dest);
		setDestination(dest);
		readBitmap(in);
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
