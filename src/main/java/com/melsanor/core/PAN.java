/*
 * Holds shared constants: viewer mode numbers, flip settings, image and contrast options, tile
 * modes, control mode bit flags, document and vector viewing option bits, and drawing-info query
 * names. It has no state or methods, and the bit-flag groups are meant to be combined with bitwise
 * OR.
 */
package com.melsanor.core;

public class PAN
{
	/**
	 * Mode values run consecutively from 0 to 12, one per viewer mode; they are plain values, not
	 * bit flags.
	 */
	public static final int VIEW_MODE = 0;
	public static final int COMPARE_MODE = 1;
	public static final int MARKUP_MODE = 2;
	public static final int SMVIEW_MODE = 3;
	public static final int MARKUP3D_MODE = 4;
	public static final int COLLABORATION_MODE = 5;
	public static final int COLLABORATION3D_MODE = 6;
	public static final int ECADVIEW_MODE = 7;
	public static final int ECADMARKUP_MODE = 8;
	public static final int ECADCOLLABORATION_MODE = 9;
	public static final int PRINTPREVIEW_MODE = 10;
	public static final int COMPARE3D_MODE = 11;
	public static final int TRAY_MODE = 12;
    /**
     * FLIPXY equals FLIPX | FLIPY (1 | 2 = 3), so the two axis bits can be combined or tested
     * separately.
     */
    public static final int FLIPNONE = 0;
    public static final int FLIPX = 1;
    public static final int FLIPY = 2;
    public static final int FLIPXY = 3;
	/**
	 * IMAGE_ANTIALIAS and IMAGE_INVERT are separate bits, while IMAGE_CONTRAST is 0 and so sets no
	 * bit of its own.
	 */
	public static final int IMAGE_ANTIALIAS = 0x0001;
	public static final int IMAGE_INVERT = 0x0002;
	public static final int IMAGE_CONTRAST = 0x0000;
	/**
	 * Contrast levels are signed amounts, from -50 for the light setting to 100 for the darkest,
	 * with 0 as normal.
	 */
	public static final int CONTRAST_LIGHT = -50;
	public static final int CONTRAST_NORMAL = 0;
	public static final int CONTRAST_DARK = 66;
	public static final int CONTRAST_DARKEST = 100;
    /**
     * TILEMODE_AUTOMATIC is -1, outside the 0 to 2 range of the explicit tile modes.
     */
    public static final int TILEMODE_AUTOMATIC = -1;
    public static final int TILEMODE_PAPERSPACE = 0;
    public static final int TILEMODE_MODELSPACE = 1;
    public static final int TILEMODE_NOVIEWPORTS = 2;
    /**
     * Control mode values sit at distinct bit positions, so they can be ORed into one mask; e.g.
     * CTLMODE_OPAQUE | CTLMODE_MONOCHROME is 0x101.
     */
    public static final int CTLMODE_OPAQUE = 0x00000001;
    public static final int CTLMODE_MONOCHROME =   0x00000100;
    public static final int CTLMODE_HIGHLIGHT_DIMMED = 0x00400000;
    public static final int CTLMODE_TILE_STREAMING = 0x01000000;
    public static final int CTLMODE_TRANSPARENT =      0x00100000;
    public static final int CTLMODE_TRANSIENT =        0x00200000;
    public static final int CTLMODE_RENDERBASE =        0x08000000;
    public static final int CTLMODE_RENDERSELECTED =    0x00008000;
    public static final int PAN_CTLMODESPREADSHEET_NORHEADERS =        0x00002000;
    public static final int PAN_CTLMODESPREADSHEET_NOCHEADERS =        0x00004000;
    public static final int CTLMODE_FORCETOBLACK =         0x00800000;
    public static final int CTLMODE_RASNOFORCETOBLACK =         0x02000000; // keep background as it is while doing vector rasterization (WHITE-ON-BLACK or BLACK-ON-WHITE)



    public static final String SECTION_OPTIONS = "Options";
    
    // document options, common for all documents
    public static final int VECTORSUPPORTSEDAT = 1;
    /**
     * VECTORSUPPORTSEDAT is bit 0 and VECTORFROZENLAYERS is bit 9 (0x200), so both fit in one
     * options value.
     */
    public static final int VECTORFROZENLAYERS = 0x200;
    
    // vector viewing options, part of common document options
    public static final int OPTS_TEXT = 0x0001;
    public static final int OPTS_FONTS = 0x0002;
    public static final int OPTS_LINESTYLE = 0x0004;
    public static final int OPTS_DIMS = 0x0008;
    public static final int OPTS_FILLING = 0x0010;
    public static final int OPTS_XREFS = 0x0020;
    public static final int OPTS_LINEWEIGHT = 0x0040;
	/**
	 * Union of the seven vector viewing bits, 0x7F; ANDing a value with it keeps only those
	 * options.
	 */
	public static final int OPTS_MASK = (OPTS_TEXT|OPTS_FONTS|OPTS_LINESTYLE|OPTS_DIMS|OPTS_FILLING|OPTS_XREFS|OPTS_LINEWEIGHT);
    
	/**
	 * Query names passed as strings to request drawing information.
	 */
	public static final String DRAWINGINFO_ENTITY = "GET_ENTITY_INFO";
	public static final String DRAWINGINFO_BLOCK = "GET_BLOCK_ATTRIBUTE";
	public static final String DRAWINGINFO_LIST = "LIST_ENTITIES";
}
