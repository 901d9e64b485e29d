/*
 * Reads the fixed header of one entity record: type, size, flags, two integer coordinates, layer,
 * colour and page. The version passed in chooses the colour layout: from version 3 on, three RGB
 * bytes and a flag byte; before that, a short palette index.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

public class EntityRecord implements MarkupConstants {
	public short type = 0;
	public int size = 0;
	public short flags = 0;
	public int[] coordinates = new int[2];
	public short layer = 0;
	public Color color = null;
	public short colorIndex = -1;
	public short page = 0;

	public boolean read(ConvertedInputStream input, int version) throws IOException {
		Messages.debugMsg(50, "pos = " + Long.toHexString(input.getFilePointer()));
		type = input.readShort();
		size = input.readInt();
		Messages.debugMsg(50, type + "," + size);
		// A zero type or non-positive size returns false after reading only those two values; the
		// other fields keep earlier contents.
		if (type == 0 | size <= 0) {
			return false;
		} else {
			flags = input.readShort();
			coordinates[0] = input.readInt();
			coordinates[1] = input.readInt();
			layer = input.readShort();
			// Negative layers are clamped, e.g. -3 becomes 0.
			if(layer < 0)
				layer = 0;
			if( version >= 3 ) {
				int r = input.readUnsignedByte();
				int g = input.readUnsignedByte();
				int b = input.readUnsignedByte();
				int off = input.readUnsignedByte();
				// A fourth byte above 127 means no explicit colour, so color is null; colorIndex
				// -1 marks that no index applies.
				if( off > 127 ) {
					color = null;
				} else {
					color = new Color(r,g,b);
				}
				colorIndex = -1;
			} else {
				color = null;
				colorIndex = input.readShort();
			}
			page = input.readShort();
			return true;
		}
	}

	public void printDebug() {
		Messages.debugMsg("type  = " + type);
		Messages.debugMsg("size  = " + size);
		Messages.debugMsg("flags = " + flags);
		Messages.debugMsg("layer = " + layer);
		Messages.debugMsg("color = " + color);
		Messages.debugMsg("colIdx= " + Integer.toHexString(colorIndex));
		Messages.debugMsg("page  = " + page);
	}
}
