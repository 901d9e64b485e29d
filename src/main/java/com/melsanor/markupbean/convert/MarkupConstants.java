/*
 * Constants shared by the reader classes through their implements clause: line lengths for title
 * and description strings, attribute keys, flag bits, record type codes, leader values and option
 * masks. The ATTR_ keys are the ones EntityAttributes.readAttributes switches on, with
 * ATTR_TERMINATOR ending its loop; any other key is kept as a generic attribute. Several KEY_ and
 * ATTR_ constants share values, e.g. KEY_USER_DATA and ATTR_USER_DATA are both 16.
 */
package com.melsanor.markupbean.convert;

public interface MarkupConstants {
	/**
	 * Passed to the header's readStrings by ExtentsInfo for the title and description lines.
	 */
	public static final int TITLE_LINE_LENGTH = 12;
	public static final int DESCRIPTION_LINE_LENGTH = 24;
	public static final boolean FLAG_SET = true;
	public static final boolean FLAG_CLEAR = false;
	public static final int CHECK_SEED = -1811672147;

	public static final byte[] SIGNATURE_BYTES = { 0x43, 0x53, 0x49, 0x45, 0x58, 0x54, 0x52, 0x41 };
	public static final String FORMAT_VERSION = "AV17_2";

	public static final int MODE_NONE = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_THIRD = 3;
	public static final int MODE_FOURTH = 4;
	public static final int MODE_FIFTH = 5;

	public static final int[] CODE_TABLE = {0, 786434, 1180161, 1376257, 1638403, 2162688};

	public static final short KEY_TERMINATOR = 0x0000;
	public static final short KEY_PEN_WIDTH = 0x0002;
	public static final short KEY_FILL_TYPE = 0x0003;
	public static final short KEY_FILL_COLOR = 0x0004;
	public static final short KEY_ARROW_START = 0x0005;
	public static final short KEY_ARROW_END = 0x0006;
	public static final short KEY_BBOX = 0x0007;
	public static final short KEY_METAFILE = 0x0008;
	public static final short KEY_SCALE = 0x0009;
	public static final short KEY_TEXT = 0x000a;
	public static final short KEY_TIMESTAMP = 0x000b;
	public static final short KEY_DESCRIPTION = 0x000c;
	public static final short KEY_VIEW_2D = 0x000d;
	public static final short KEY_VIEW_3D = 0x000e;
	public static final short KEY_UNUSED_15 = 0x000f;
	public static final short KEY_SCALE_FACTOR = 0x0011;

	public static final short KEY_WORLD_FONT_SCALE = 0x0019;
	
	/**
	 * Same value as KEY_METAFILE, so the two cannot both be case labels in one switch.
	 */
	public static final short KEY_METAFILE_ALT = 0x0008;
	
	public static final short KEY_USER_DATA = 0x0010; 
	
	// Flag bits
	public static final short FLAG_BIT_32 = 1 << 5;
	public static final short FLAG_BIT_64 = 1 << 6;
	public static final short FLAG_BIT_128 = 1 << 7;
	public static final short FLAG_BIT_256 = 1 << 8;
	public static final short FLAG_BIT_512 = 1 << 9;
	public static final short FLAG_BIT_1024 = 1 << 10;
	public static final short FLAG_BIT_2048 = 1 << 11;

	public static final int HEADER_LEVEL_2 = 2;

	public static final int CHUNK_SIZE_32 = 0x20;

	/**
	 * Level passed to Messages.debugMsg by several readers; EntityRecord passes the literal 50,
	 * which is the same value.
	 */
	public static final int DEBUG_LEVEL = 50;
	/**
	 * A zero key ends the attribute block; no length field follows it.
	 */
	public static final short ATTR_TERMINATOR = 0;
	public static final short ATTR_PEN_STYLE = 1;
	public static final short ATTR_PEN_WIDTH = 2;
	public static final short ATTR_FILL_TYPE = 3;
	public static final short ATTR_FILL_COLOR = 4;
	public static final short ATTR_ARROW_START = 5;
	public static final short ATTR_ARROW_END = 6;
	public static final short ATTR_BBOX = 7;
	public static final short ATTR_METAFILE = 8;
	public static final short ATTR_SCALE = 9;
	public static final short ATTR_TEXT = 10;
	public static final short ATTR_TIMESTAMP = 0xB; 		// 11;
	public static final short ATTR_DESCRIPTION = 12;
	public static final short ATTR_VIEW_2D = 13;
	public static final short ATTR_VIEW_3D = 14;
	public static final short ATTR_USER_DATA = 16;
	public static final short ATTR_SCALE_FACTOR = 17;
	/**
	 * Its payload length decides the meaning: 8 bytes is a text rotation, otherwise two doubles
	 * give an anchor point.
	 */
	public static final short ATTR_POINT = 18;
	public static final short ATTR_TEXT_ANGLE = 19;
	public static final short ATTR_OFFSET = 20;
	public static final short ATTR_ENTITY_INDEX = 21;
	public static final short ATTR_TEXTBOX_VISIBLE = 22;
	public static final short ATTR_LEADER_ALIGNMENT = 23;
	public static final short ATTR_ENTITY_FLIP = 24;
	public static final short ATTR_WORLD_FONT_SCALE = 25;

	/**
	 * Largest value a short can hold.
	 */
	public static final short UNSET_SHORT = (short) 0x7fff;

	public static final short LEADER_LEFT = 0;
	public static final short LEADER_CENTER = 1;
	public static final short LEADER_RIGHT = 2;

	public static final int OPTION_1 = 0x01;
	public static final int OPTION_2 = 0x02;
	public static final int OPTION_4 = 0x04;
	public static final int OPTION_8 = 0x08;
	public static final int OPTION_16 = 0x10;
	public static final int OPTION_32 = 0x20;
	/**
	 * OR of the six options above: 1+2+4+8+16+32 = 0x3f.
	 */
	public static final int OPTION_MASK = 0x3f;
	public static final short RECORD_TYPE_100 = 100;
	public static final short RECORD_TYPE_101 = 101;
	public static final short RECORD_TYPE_102 = 102;
	public static final short RECORD_TYPE_103 = 103;
	public static final short RECORD_TYPE_104 = 104;
	public static final short RECORD_TYPE_105 = 105;
	public static final short RECORD_TYPE_106 = 106;
	public static final short RECORD_TYPE_107 = 107;
	public static final short RECORD_TYPE_108 = 108;
	public static final short RECORD_TYPE_109 = 109;
	public static final short RECORD_TYPE_110 = 110;
	public static final short RECORD_TYPE_111 = 111;
	public static final int SELECT_NONE = 0;
	public static final int SELECT_ONE = 1;
	public static final int ACTIVE_FALSE = 0;
	public static final int ACTIVE_TRUE = 1;
	public static final int ACTIVE_OTHER = 2;
}
// End of MarkupConstants
