package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base of all metafile records. Subclasses read their own fields and then call this readData, so
 * the index comes last in each record.
 */
public abstract class MetaRecord {
	/**
	 * Every non-zero code is a distinct single bit. TYPE_SYMBOLS uses the sign bit, 0x80000000.
	 */
	public static final int TYPE_EOM = 0; /* End of Metafile */
	public static final int TYPE_LINE = 1; /* A line defined by end points */
	public static final int TYPE_POLY = 2; /* A polyline */
	public static final int TYPE_RECT = 4; /* A rectangle defined by end points */
	public static final int TYPE_ELLIPARC = 8; /* An ellipse arc shape */
	public static final int TYPE_ELLIPSE = 0x0010; /* An ellipse shape */
	public static final int TYPE_TTEXT = 0x0020; /* A single line of TT text - no style */
	public static final int TYPE_MONOBITMAP = 0x0040; /* A scalable 1 bit per pixel bitmap */
	public static final int TYPE_THICKLINE = 0x0080; /* A line with width and pattern */
	public static final int TYPE_THICKPOLY = 0x0100; /* A polyline with width and pattern */
	public static final int TYPE_TSTRING = 0x0200; /* A single line of TT text - minimum info */
	public static final int TYPE_SETHANDLE = 0x0400;
	public static final int TYPE_PUSHBLOCK = 0x0800; /* Push a metafile block */
	public static final int TYPE_POPBLOCK = 0x1000; /* Pop a metafile block */
	public static final int TYPE_DIB = 0x2000; /* compressed DIB */
	public static final int TYPE_OVLOBJECT = 0x4000;
	public static final int TYPE_PATH = 0x8000; /* a series of points with point types */
	public static final int TYPE_GROUP = 0x10000;
	public static final int TYPE_SETLINESTYLE = 0x20000; /* a styled line parameter (pen style) */
	public static final int TYPE_TEXT = 0x40000;
	public static final int TYPE_POLYPOLYGON = 0x80000;
	public static final int TYPE_TEXTINDEX = 0x100000;
	public static final int TYPE_TEXTPOLYPOLYGON = 0x200000;
	public static final int TYPE_METAFILE = 0x400000; /* embedded meta file */
	public static final int TYPE_BLOCKXREF = 0x800000;
	public static final int TYPE_POINTS = 0x01000000; /* single points */
	public static final int TYPE_BEGINLINK = 0x02000000; /* Start of links.*/
	public static final int TYPE_ENDLINK = 0x04000000; /* End of links */
	public static final int TYPE_EMBTEXTEX = 0x08000000; /* embedded text (font) info */
	public static final int TYPE_BEGINENTITY = 0x10000000; /* Start of an entity */
	public static final int TYPE_ENDENTITY = 0x20000000; /* End of an entity */
	public static final int TYPE_BLOCKINSERT = 0x40000000; /* Block insertion */
	public static final int TYPE_SYMBOLS = Integer.MIN_VALUE;
	/**
	 * -1 means the record carries no index.
	 */
	private int index = -1;

	public MetaRecord() {
	}
	/**
	 * hasIndex may depend on fields a subclass has already read, as in PolygonRecord2. When it
	 * returns false, nothing is consumed from the stream.
	 */
	public void readData(DataInput input, RecordHeader header) throws IOException {
		if (hasIndex()) {
			index = input.readInt();
		} else {
			index = -1;
		}
	}
	public boolean hasIndex() {
		return false;
	}
	public abstract void accept(RecordVisitor visitor) throws IOException, InterruptedException;
	public abstract PAN_Rectangle getBounds(PAN_Rectangle rectangle);
	/**
	 * By default records are drawable and visible. ImageRecord overrides both to false.
	 */
	public boolean isDrawable() {
		return true;
	}
	public boolean isVisible() {
		return true;
	}
	public int getIndex() {
		return index;
	}
	/**
	 * Maps a single type code to its name. Any other value, including several bits combined, gives
	 * "UNKNOWN".
	 */
	public static String typeName(int type) {
		String name;
		switch (type) {
			case TYPE_EOM:
				name = "VECMETAREC_EOM";
				break;
			case TYPE_SYMBOLS:
				name = "VECMETAREC_SYMBOLS";
				break;
			case TYPE_LINE:
				name = "VECMETAREC_LINE";
				break;
			case TYPE_POLY:
				name = "VECMETAREC_POLY";
				break;
			case TYPE_RECT:
				name = "VECMETAREC_RECT";
				break;
			case TYPE_ELLIPARC:
				name = "VECMETAREC_ELLIPARC";
				break;
			case TYPE_ELLIPSE:
				name = "VECMETAREC_ELLIPSE";
				break;
			case TYPE_TTEXT:
				name = "VECMETAREC_TTEXT";
				break;
			case TYPE_MONOBITMAP:
				name = "VECMETAREC_MONOBITMAP";
				break;
			case TYPE_THICKLINE:
				name = "VECMETAREC_THICKLINE";
				break;
			case TYPE_THICKPOLY:
				name = "VECMETAREC_THICKPOLY";
				break;
			case TYPE_TSTRING:
				name = "VECMETAREC_TSTRING";
				break;
			case TYPE_SETHANDLE:
				name = "VECMETAREC_SETHANDLE";
				break;
			case TYPE_PUSHBLOCK:
				name = "VECMETAREC_PUSHBLOCK";
				break;
			case TYPE_POPBLOCK:
				name = "VECMETAREC_POPBLOCK";
				break;
			case TYPE_DIB:
				name = "VECMETAREC_DIB";
				break;
			case TYPE_OVLOBJECT:
				name = "VECMETAREC_OVLOBJECT";
				break;
			case TYPE_PATH:
				name = "VECMETAREC_PATH";
				break;
			case TYPE_GROUP:
				name = "VECMETAREC_GROUP";
				break;
			case TYPE_SETLINESTYLE:
				name = "VECMETAREC_SETLINESTYLE";
				break;
			case TYPE_TEXT:
				name = "VECMETAREC_TEXT";
				break;
			case TYPE_POLYPOLYGON:
				name = "VECMETAREC_POLYPOLYGON";
				break;
			case TYPE_TEXTINDEX:
				name = "VECMETAREC_TEXTINDEX";
				break;
			case TYPE_TEXTPOLYPOLYGON:
				name = "VECMETAREC_TEXTPOLYPOLYGON";
				break;
			case TYPE_METAFILE:
				name = "VECMETAREC_METAFILE";
				break;
			case TYPE_BLOCKXREF:
				name = "VECMETAREC_BLOCKXREF";
				break;
			case TYPE_POINTS:
				name = "VECMETAREC_POINTS";
				break;
			case TYPE_BEGINLINK:
				name = "VECMETAREC_BEGINLINK";
				break;
			case TYPE_ENDLINK:
				name = "VECMETAREC_ENDLINK";
				break;
			case TYPE_EMBTEXTEX:
				name = "VECMETAREC_EMBTEXTEX";
				break;
			case TYPE_BEGINENTITY:
				name = "VECMETAREC_BEGINENTITY";
				break;
			case TYPE_ENDENTITY:
				name = "VECMETAREC_ENDENTITY";
				break;
			case TYPE_BLOCKINSERT:
				name = "VECMETAREC_BLOCKINSERT";
				break;
			default:
				name = "UNKNOWN";
				break;
		}
		return name;
	}
}
