/*
 * Maps record type codes from a WMF record header to record objects. Each instance creates one
 * record object per supported type when it is built, and createRecord picks among them by the
 * header's type. It returns null for EOF and a shared generic short-array record for every other
 * unmatched code. Since the same object comes back for every record of a type, a caller must
 * finish with one record before asking for the next. Codes that fall to the generic record can be
 * debug-logged, and can be gathered in a static table when setStatsEnabled turns this on; getStats
 * reads that table and getOpcodeName names a code for messages.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;

/**
 * Type codes plus one reusable record instance per supported type; createRecord hands out these
 * shared instances.
 */
public class WmfRecordTypes {

	/**
	 * Unused constant; stays false.
	 */
	private static final boolean debugEnabled = false;

	/**
	 * This is the only code for which createRecord returns null instead of a record. getOpcodeName
	 * has no case for it, so it names this code UNKNOWN.
	 */
	public static final short EOF = 0x0000;

	/**
	 * Every constant from here on is a case label in getOpcodeName, so giving two of them the same
	 * value would fail to compile there. Constants with no case in createRecord, such as
	 * SET_RELABS, BIT_BLT or CHORD, go to its generic record.
	 */
	public static final short SET_BK_COLOR = 0x0201;

	public static final short SET_BK_MODE = 0x0102;

	public static final short SET_MAP_MODE = 0x0103;

	public static final short SET_ROP2 = 0x0104;

	public static final short SET_RELABS = 0x0105;

	public static final short SET_POLY_FILL_MODE = 0x0106;

	public static final short SET_STRETCH_BLT_MODE = 0x0107;

	public static final short SET_TEXT_CHAR_EXTRA = 0x0108;

	public static final short SET_LAYOUT = 0x0149;

	public static final short SET_TEXT_COLOR = 0x0209;

	public static final short SET_TEXT_JUSTIFICATION = 0x020A;

	public static final short SET_WINDOW_ORG = 0x020B;

	public static final short SET_WINDOW_EXT = 0x020C;

	public static final short SET_VIEWPORT_ORG = 0x020D;

	public static final short SET_VIEWPORT_EXT = 0x020E;

	public static final short OFFSET_WINDOW_ORG = 0x020F;

	public static final short SCALE_WINDOW_EXT = 0x0410;

	public static final short OFFSET_VIEWPORT_ORG = 0x0211;

	public static final short SCALE_VIEWPORT_EXT = 0x0412;

	public static final short LINE_TO = 0x0213;

	public static final short MOVE_TO = 0x0214;

	public static final short EXCLUDE_CLIP_RECT = 0x0415;

	public static final short INTERSECT_CLIP_RECT = 0x0416;

	public static final short ARC = 0x0817;

	public static final short ELLIPSE = 0x0418;

	public static final short FLOOD_FILL = 0x0419;

	public static final short PIE = 0x081A;

	public static final short RECTANGLE = 0x041B;

	public static final short ROUND_RECT = 0x061C;

	public static final short PAT_BLT = 0x061D;

	public static final short SAVE_DC = 0x001E;

	public static final short SET_PIXEL = 0x041F;

	public static final short OFFSET_CLIP_RGN = 0x0220;

	public static final short TEXT_OUT = 0x0521;

	public static final short BIT_BLT = 0x0922;

	public static final short STRETCH_BLT = 0x0B23;

	public static final short POLYGON = 0x0324;

	public static final short POLYLINE = 0x0325;

	public static final short ESCAPE = 0x0626;

	public static final short RESTORE_DC = 0x0127;

	public static final short FILL_REGION = 0x0228;

	public static final short FRAME_REGION = 0x0429;

	public static final short INVERT_REGION = 0x012A;

	public static final short PAINT_REGION = 0x012B;

	public static final short SELECT_CLIP_REGION = 0x012C;

	public static final short SELECT_OBJECT = 0x012D;

	public static final short SET_TEXT_ALIGN = 0x012E;

	public static final short CHORD = 0x0830;

	public static final short SET_MAPPER_FLAGS = 0x0231;

	public static final short EXT_TEXT_OUT = 0x0a32;

	public static final short SET_DIBTODEV = 0x0D33;

	public static final short SELECT_PALETTE = 0x0234;

	public static final short REALIZE_PALETTE = 0x0035;

	public static final short ANIMATE_PALETTE = 0x0436;

	public static final short SET_PAL_ENTRIES = 0x0037;

	public static final short POLY_POLYGON = 0x0538;

	public static final short RESIZE_PALETTE = 0x0139;

	public static final short DIB_BIT_BLT = 0x0940;

	public static final short DIB_STRETCH_BLT = 0x0B41;

	public static final short DIB_CREATE_PATTERN_BRUSH = 0x0142;

	public static final short STRETCH_DIB = 0x0f43;

	public static final short EXT_FLOOD_FILL = 0x0548;

	public static final short DELETE_OBJECT = 0x01F0;

	public static final short CREATE_PALETTE = 0x00f7;

	public static final short CREATE_PATTERN_BRUSH = 0x01F9;

	public static final short CREATE_PEN_INDIRECT = 0x02FA;

	public static final short CREATE_FONT_INDIRECT = 0x02FB;

	public static final short CREATE_BRUSH_INDIRECT = 0x02FC;

	public static final short CREATE_REGION = 0x06FF;

	/**
	 * Each record is one shared instance per table, so every read overwrites the last; a caller
	 * must finish with a record before the next read.
	 */
	private ArcRecord arc = new ArcRecord();

	/**
	 * Like arc, this is built once per instance and reused. No field in this group is ever
	 * reassigned, so its getter returns the same object for the whole life of the instance.
	 */
	private CreateBrushIndirectRecord createBrush = new CreateBrushIndirectRecord();

	private CreateFontIndirectRecord createFont = new CreateFontIndirectRecord();

	private CreatePaletteRecord createPalette = new CreatePaletteRecord();

	private CreatePenIndirectRecord createPen = new CreatePenIndirectRecord();

	private CreateRegionRecord createRegion = new CreateRegionRecord();

	private DeleteObjectRecord deleteObject = new DeleteObjectRecord();

	private DibBitBltRecord dibBitBlt = new DibBitBltRecord();

	private DibCreatePatternBrushRecord dibCreatePatternBrush = new DibCreatePatternBrushRecord();

	private DibStretchBltRecord dibStretchBlt = new DibStretchBltRecord();

	private EllipseRecord ellipse = new EllipseRecord();

	private EscapeRecord escape = new EscapeRecord();

	private ExtTextOutRecord extTextOut = new ExtTextOutRecord();

	private IntersectClipRectRecord intersectClipRect = new IntersectClipRectRecord();

	private LineToRecord lineTo = new LineToRecord();

	private MoveToRecord moveTo = new MoveToRecord();

	private OffsetWindowOriginRecord offsetWindowOrg = new OffsetWindowOriginRecord();

	private PatBltRecord patBlt = new PatBltRecord();

	private PieRecord pie = new PieRecord();

	private PolygonRecord polygon = new PolygonRecord();

	private PolylineRecord polyline = new PolylineRecord();

	private PolyPolygonRecord polyPolygon = new PolyPolygonRecord();

	private RectangleRecord rectangle = new RectangleRecord();

	private RestoreContextRecord restoreDc = new RestoreContextRecord();

	private RoundRectangleRecord roundRect = new RoundRectangleRecord();

	private SaveContextRecord saveDc = new SaveContextRecord();

	private SetPixelRecord setPixel = new SetPixelRecord();

	private ScaleViewportExtentsRecord scaleViewportExt = new ScaleViewportExtentsRecord();

	private ScaleWindowExtentsRecord scaleWindowExt = new ScaleWindowExtentsRecord();

	private SelectClipRegionRecord selectClipRegion = new SelectClipRegionRecord();

	private SelectObjectRecord selectObject = new SelectObjectRecord();

	private SelectPaletteRecord selectPalette = new SelectPaletteRecord();

	private SetBackgroundColorRecord setBkColor = new SetBackgroundColorRecord();

	private SetBackgroundModeRecord setBkMode = new SetBackgroundModeRecord();

	private SetMapModeRecord setMapMode = new SetMapModeRecord();

	private SetPolyFillModeRecord setPolyFillMode = new SetPolyFillModeRecord();

	private SetRopRecord setRop2 = new SetRopRecord();

	private SetTextAlignRecord setTextAlign = new SetTextAlignRecord();

	private SetTextColorRecord setTextColor = new SetTextColorRecord();

	private SetViewportExtentsRecord setViewportExt = new SetViewportExtentsRecord();

	private SetViewportOriginRecord setViewportOrg = new SetViewportOriginRecord();

	private SetWindowExtentsRecord setWindowExt = new SetWindowExtentsRecord();

	private SetWindowOriginRecord setWindowOrg = new SetWindowOriginRecord();

	private StretchDibRecord stretchDib = new StretchDibRecord();

	private TextOutRecord textOut = new TextOutRecord();

	/**
	 * Takes every code that has no case of its own in createRecord. Records of different
	 * unsupported types therefore share this one object in turn.
	 */
	private ShortArrayRecord generic = new ShortArrayRecord();

	/**
	 * Field initializers run before this empty body, so a new instance already holds its full set
	 * of records, separate from those of any other instance.
	 */
	public WmfRecordTypes() {
	}

	/**
	 * The getters are final, so createRecord always hands out these fields. A subclass that wants
	 * a different record for a code must override createRecord, which is not final.
	 */
	protected final ArcRecord getArc() {
		return arc;
	}

	protected final CreateBrushIndirectRecord getCreateBrush() {
		return createBrush;
	}

	protected final CreateFontIndirectRecord getCreateFont() {
		return createFont;
	}

	protected final CreatePaletteRecord getCreatePalette() {
		return createPalette;
	}

	protected final CreatePenIndirectRecord getCreatePen() {
		return createPen;
	}

	protected final CreateRegionRecord getCreateRegion() {
		return createRegion;
	}

	protected final DeleteObjectRecord getDeleteObject() {
		return deleteObject;
	}

	protected final DibBitBltRecord getDibBitBlt() {
		return dibBitBlt;
	}

	protected final DibCreatePatternBrushRecord getDibCreatePatternBrush() {
		return dibCreatePatternBrush;
	}

	protected final DibStretchBltRecord getDibStretchBlt() {
		return dibStretchBlt;
	}

	protected final EllipseRecord getEllipse() {
		return ellipse;
	}

	protected final EscapeRecord getEscape() {
		return escape;
	}

	protected final ExtTextOutRecord getExtTextOut() {
		return extTextOut;
	}

	protected final IntersectClipRectRecord getIntersectClipRect() {
		return intersectClipRect;
	}

	protected final LineToRecord getLineTo() {
		return lineTo;
	}

	protected final MoveToRecord getMoveTo() {
		return moveTo;
	}

	protected final OffsetWindowOriginRecord getOffsetWindowOrg() {
		return offsetWindowOrg;
	}

	protected final PatBltRecord getPatBlt() {
		return patBlt;
	}

	protected final PieRecord getPie() {
		return pie;
	}

	protected final PolygonRecord getPolygon() {
		return polygon;
	}

	protected final PolylineRecord getPolyline() {
		return polyline;
	}

	protected final PolyPolygonRecord getPolyPolygon() {
		return polyPolygon;
	}

	protected final RectangleRecord getRectangle() {
		return rectangle;
	}

	protected final RestoreContextRecord getRestoreDc() {
		return restoreDc;
	}

	protected final RoundRectangleRecord getRoundRect() {
		return roundRect;
	}

	protected final SaveContextRecord getSaveDc() {
		return saveDc;
	}

	protected final SetPixelRecord getSetPixel() {
		return setPixel;
	}

	protected final ScaleViewportExtentsRecord getScaleViewportExt() {
		return scaleViewportExt;
	}

	protected final ScaleWindowExtentsRecord getScaleWindowExt() {
		return scaleWindowExt;
	}

	protected final SelectClipRegionRecord getSelectClipRegion() {
		return selectClipRegion;
	}

	protected final SelectObjectRecord getSelectObject() {
		return selectObject;
	}

	protected final SelectPaletteRecord getSelectPalette() {
		return selectPalette;
	}

	protected final SetBackgroundColorRecord getSetBkColor() {
		return setBkColor;
	}

	protected final SetBackgroundModeRecord getSetBkMode() {
		return setBkMode;
	}

	protected final SetMapModeRecord getSetMapMode() {
		return setMapMode;
	}

	protected final SetPolyFillModeRecord getSetPolyFillMode() {
		return setPolyFillMode;
	}

	protected final SetRopRecord getSetRop2() {
		return setRop2;
	}

	protected final SetTextAlignRecord getSetTextAlign() {
		return setTextAlign;
	}

	protected final SetTextColorRecord getSetTextColor() {
		return setTextColor;
	}

	protected final SetViewportExtentsRecord getSetViewportExt() {
		return setViewportExt;
	}

	protected final SetViewportOriginRecord getSetViewportOrg() {
		return setViewportOrg;
	}

	protected final SetWindowExtentsRecord getSetWindowExt() {
		return setWindowExt;
	}

	protected final SetWindowOriginRecord getSetWindowOrg() {
		return setWindowOrg;
	}

	protected final StretchDibRecord getStretchDib() {
		return stretchDib;
	}

	protected final TextOutRecord getTextOut() {
		return textOut;
	}

	/**
	 * This is the object the default branch of createRecord returns for every code it does not
	 * match.
	 */
	protected final ShortArrayRecord getGeneric() {
		return generic;
	}

	/**
	 * Unlike the records, a header is a new object on each call. Headers can therefore be kept
	 * while the records behind them are reused.
	 */
	public RecordHeader newHeader() {

		return new RecordHeader();
	}

	/**
	 * Returns the shared record for the header's type, null for EOF, and the generic short-array
	 * record for any other code.
	 */
	public WmfRecord createRecord(RecordHeader header) {
		// Every case either assigns r and breaks or returns at once, so r is never still null at
		// the end. Null reaches the caller only through the EOF case.
		WmfRecord r = null;
		// A null header throws NullPointerException here. Matching is by exact code: a header of
		// type ARC gets the arc field, and a second ARC header gets that same object again with
		// its earlier contents overwritten by the next read.
		switch (header.getType()) {
		case (EOF):
			// EOF yields null, which a caller can use to stop reading.
			return null;
		// The order of the cases does not affect matching. Each code may appear only once, which
		// the compiler enforces for switch labels.
		case (ARC):
			r = getArc();
			break;
		case (CREATE_BRUSH_INDIRECT):
			r = getCreateBrush();
			break;
		case (CREATE_FONT_INDIRECT):
			r = getCreateFont();
			break;
		case (CREATE_PALETTE):
			r = getCreatePalette();
			break;
		case (CREATE_PEN_INDIRECT):
			r = getCreatePen();
			break;
		case (CREATE_REGION):
			r = getCreateRegion();
			break;
		case (DELETE_OBJECT):
			r = getDeleteObject();
			break;
		case (DIB_BIT_BLT):
			r = getDibBitBlt();
			break;
		// STRETCH_DIB sits among the DIB cases rather than in constant order. Placement is free,
		// but a new code needs its own case, or it will quietly fall to the generic record.
		case (STRETCH_DIB):
			r = getStretchDib();
			break;
		case (DIB_CREATE_PATTERN_BRUSH):
			r = getDibCreatePatternBrush();
			break;
		case (DIB_STRETCH_BLT):
			r = getDibStretchBlt();
			break;
		case (ELLIPSE):
			r = getEllipse();
			break;
		case (ESCAPE):
			r = getEscape();
			break;
		case (EXT_TEXT_OUT):
			r = getExtTextOut();
			break;
		case (INTERSECT_CLIP_RECT):
			r = getIntersectClipRect();
			break;
		case (LINE_TO):
			r = getLineTo();
			break;
		case (MOVE_TO):
			r = getMoveTo();
			break;
		case (OFFSET_WINDOW_ORG):
			r = getOffsetWindowOrg();
			break;

		case (PAT_BLT):
			r = getPatBlt();
			break;
		case (PIE):
			r = getPie();
			break;
		case (POLYGON):
			r = getPolygon();
			break;
		case (POLYLINE):
			r = getPolyline();
			break;
		case (POLY_POLYGON):
			r = getPolyPolygon();
			break;
		case (RECTANGLE):
			r = getRectangle();
			break;
		case (ROUND_RECT):
			r = getRoundRect();
			break;
		case (RESTORE_DC):
			r = getRestoreDc();
			break;
		case (SAVE_DC):
			r = getSaveDc();
			break;
		// Constant names and record class names do not always line up; here SET_ROP2 maps to a
		// SetRopRecord. When adding a case, check the getter rather than guessing from the name.
		case (SET_ROP2):
			r = getSetRop2();
			break;
		case (SET_BK_COLOR):
			r = getSetBkColor();
			break;
		case (SET_BK_MODE):
			r = getSetBkMode();
			break;
		case (SET_MAP_MODE):
			r = getSetMapMode();
			break;
		case (SET_PIXEL):
			r = getSetPixel();
			break;
		case (SET_POLY_FILL_MODE):
			r = getSetPolyFillMode();
			break;
		case (SET_TEXT_ALIGN):
			r = getSetTextAlign();
			break;
		case (SCALE_VIEWPORT_EXT):
			r = getScaleViewportExt();
			break;
		case (SCALE_WINDOW_EXT):
			r = getScaleWindowExt();
			break;
		case (SELECT_CLIP_REGION):
			r = getSelectClipRegion();
			break;
		case (SELECT_OBJECT):
			r = getSelectObject();
			break;
		case (SELECT_PALETTE):
			r = getSelectPalette();
			break;
		case (SET_TEXT_COLOR):
			r = getSetTextColor();
			break;
		case (SET_VIEWPORT_EXT):
			r = getSetViewportExt();
			break;
		case (SET_VIEWPORT_ORG):
			r = getSetViewportOrg();
			break;
		case (SET_WINDOW_EXT):
			r = getSetWindowExt();
			break;
		case (SET_WINDOW_ORG):
			r = getSetWindowOrg();
			break;
		case (TEXT_OUT):
			r = getTextOut();
			break;
		default:
			// Codes without their own record fall back to the generic reader, which is logged and
			// optionally counted.
			logUnsupported(header.getType());
			// This stores the code only while stats are enabled. The call to logUnsupported above
			// runs in any case, though it prints only for the codes it lists.
			recordCode(header.getType());
			// This is a debug message at level 50, printed for every unmatched code.
			// Integer.toHexString drops leading zeros, so a SET_STRETCH_BLT_MODE header (0x0107)
			// with size 5 logs 'Using generic for function 0x107, length (shorts) = 5'.
			Messages.debugMsg(50, "Using generic for function 0x"
					+ Integer.toHexString(header.getType()) + ", length (shorts) = "
					+ header.getSize());
			r = getGeneric();
			break;
		}
		// A caller gets null, one of the typed shared records, or the generic one. None of them is
		// a new object, so none may be kept past the next call.
		return r;
	}

	/**
	 * Writes a debug line only for the few codes listed here; other unsupported codes produce no
	 * message from this method.
	 */
	private static void logUnsupported(int code) {
		// Stays null for any code not listed below, and that is what suppresses the message.
		String desc = null;
		switch (code) {
		// None of these first six codes has a case in createRecord, so createRecord's default
		// branch reaches each of them and logs its text.
		case SET_RELABS:
			desc = "META_SETRELABS is reserved and not supported according to WMF spec.";
			break;
		case REALIZE_PALETTE:
			desc = "META_REALIZEPALETTE maps selected palette to system palette";
			break;
		case SET_LAYOUT:
			desc = "META_SETLAYOUT defines layout orientation options.";
			break;
		case SET_STRETCH_BLT_MODE:
			desc = "META_SETSTRETCHBLTMODE defines the bitmap stretching mode -- first word is mode (3 is COLORONCOLOR)";
			break;
		case SET_TEXT_CHAR_EXTRA:
			desc = "META_SETTEXTCHAREXTRA sets intercharacter spacing";
			break;
		case SET_TEXT_JUSTIFICATION:
			desc = "META_SETTEXTJUSTIFICATION defines the amount of space to add to the break chars in a string of text.";
			break;

		// SET_PIXEL and CREATE_REGION have their own case in createRecord, so their entries here
		// are reached only if called with those codes directly.
		case SET_PIXEL:
			desc = "META_SETPIXEL sets pixel (x,y) to specified colour.";
			break;

		case CREATE_REGION:
			desc = "META_CREATEREGION creates a region object in the object table.";
			break;
		default:
			break;
		}

		if (desc != null) {
			// For 0x0105 this logs 'Unsupported 0x105 = META_SETRELABS is reserved and not
			// supported according to WMF spec.' It uses the same debug level 50 as createRecord's
			// own message.
			Messages.debugMsg(50, "Unsupported 0x" + Integer.toHexString(code) + " = " + desc);
		}
	}

	/**
	 * Returns the name of the opcode for the given record type code.
	 */
	public static String getOpcodeName(int code) {
		// The short constants widen to int for matching. Each is below 0x8000 and so positive,
		// which means a code passed in as a sign-extended negative value matches none of them.
		switch (code) {
		case SET_BK_COLOR:
			return "META_SETBKCOLOR";
		case SET_BK_MODE:
			return "META_SETBKMODE";
		case SET_MAP_MODE:
			return "META_SETMAPMODE";
		case SET_ROP2:
			return "META_SETROP2";
		case SET_RELABS:
			return "META_SETRELABS";
		case SET_POLY_FILL_MODE:
			return "META_SETPOLYFILLMODE";
		case SET_STRETCH_BLT_MODE:
			return "META_SETSTRETCHBLTMODE";
		case SET_TEXT_CHAR_EXTRA:
			return "META_SETTEXTCHAREXTRA";
		case SET_LAYOUT:
			return "META_SETLAYOUT";
		case SET_TEXT_COLOR:
			return "META_SETTEXTCOLOR";
		case SET_TEXT_JUSTIFICATION:
			return "META_SETTEXTJUSTIFICATION";
		case SET_WINDOW_ORG:
			return "META_SETWINDOWORG";
		case SET_WINDOW_EXT:
			return "META_SETWINDOWEXT";
		case SET_VIEWPORT_ORG:
			return "META_SETVIEWPORTORG";
		case SET_VIEWPORT_EXT:
			return "META_SETVIEWPORTEXT";
		case OFFSET_WINDOW_ORG:
			return "META_OFFSETWINDOWORG";
		case SCALE_WINDOW_EXT:
			return "META_SCALEWINDOWEXT";
		case OFFSET_VIEWPORT_ORG:
			return "META_OFFSETVIEWPORTORG";
		case SCALE_VIEWPORT_EXT:
			return "META_SCALEVIEWPORTEXT";
		case LINE_TO:
			return "META_LINETO";
		case MOVE_TO:
			return "META_MOVETO";
		case EXCLUDE_CLIP_RECT:
			return "META_EXCLUDECLIPRECT";
		case INTERSECT_CLIP_RECT:
			return "META_INTERSECTCLIPRECT";
		case ARC:
			return "META_ARC";
		case ELLIPSE:
			return "META_ELLIPSE";
		case FLOOD_FILL:
			return "META_FLOODFILL";
		case PIE:
			return "META_PIE";
		case RECTANGLE:
			return "META_RECTANGLE";
		case ROUND_RECT:
			return "META_ROUNDRECT";
		case PAT_BLT:
			return "META_PATBLT";
		case SAVE_DC:
			return "META_SAVEDC";
		case SET_PIXEL:
			return "META_SETPIXEL";
		case OFFSET_CLIP_RGN:
			return "META_OFFSETCLIPRGN";
		case TEXT_OUT:
			return "META_TEXTOUT";
		case BIT_BLT:
			return "META_BITBLT";
		case STRETCH_BLT:
			return "META_STRETCHBLT";
		case POLYGON:
			return "META_POLYGON";
		case POLYLINE:
			return "META_POLYLINE";
		case ESCAPE:
			return "META_ESCAPE";
		case RESTORE_DC:
			return "META_RESTOREDC";
		case FILL_REGION:
			return "META_FILLREGION";
		case FRAME_REGION:
			return "META_FRAMEREGION";
		case INVERT_REGION:
			return "META_INVERTREGION";
		case PAINT_REGION:
			return "META_PAINTREGION";
		case SELECT_CLIP_REGION:
			return "META_SELECTCLIPREGION";
		case SELECT_OBJECT:
			return "META_SELECTOBJECT";
		case SET_TEXT_ALIGN:
			return "META_SETTEXTALIGN";
		case CHORD:
			return "META_CHORD";
		case SET_MAPPER_FLAGS:
			return "META_SETMAPPERFLAGS";
		case EXT_TEXT_OUT:
			return "META_EXTTEXTOUT";
		case SET_DIBTODEV:
			return "META_SETDIBTODEV";
		case SELECT_PALETTE:
			return "META_SELECTPALETTE";
		case REALIZE_PALETTE:
			return "META_REALIZEPALETTE";
		case ANIMATE_PALETTE:
			return "META_ANIMATEPALETTE";
		case SET_PAL_ENTRIES:
			return "META_SETPALENTRIES";
		case POLY_POLYGON:
			return "META_POLYPOLYGON";
		case RESIZE_PALETTE:
			return "META_RESIZEPALETTE";
		case DIB_BIT_BLT:
			return "META_DIBBITBLT";
		case DIB_STRETCH_BLT:
			return "META_DIBSTRETCHBLT";
		case DIB_CREATE_PATTERN_BRUSH:
			return "META_DIBCREATEPATTERNBRUSH";
		case STRETCH_DIB:
			return "META_STRETCHDIB";
		case EXT_FLOOD_FILL:
			return "META_EXTFLOODFILL";
		case DELETE_OBJECT:
			return "META_DELETEOBJECT";
		case CREATE_PALETTE:
			return "META_CREATEPALETTE";
		case CREATE_PATTERN_BRUSH:
			return "META_CREATEPATTERNBRUSH";
		case CREATE_PEN_INDIRECT:
			return "META_CREATEPENINDIRECT";
		case CREATE_FONT_INDIRECT:
			return "META_CREATEFONTINDIRECT";
		case CREATE_BRUSH_INDIRECT:
			return "META_CREATEBRUSHINDIRECT";
		case CREATE_REGION:
			return "META_CREATEREGION";
		// EOF has no case above, so it also lands here, as does any code outside the listed
		// constants.
		default:
			return "UNKNOWN";
		}
	}

	// Remembers codes that fell back to the generic record, when enabled
	private static void recordCode(int code) {
		// Only the key matters; the shared lock object is just a placeholder value.
		if (statsEnabled) {
			// Nothing is stored while statsEnabled is false. It keeps that value from class load
			// until setStatsEnabled(true) is called.
			unsupportedCodes.put(code, lock);
		}
	}

	/**
	 * Keys are the codes that fell back to the generic record since stats were last enabled or
	 * disabled.
	 */
	public static IntIterator getStats() {
		// This reads the static table, so it reports codes recorded through every instance's
		// createRecord, not just one instance.
		return unsupportedCodes.keyIterator();
	}

	/**
	 * Static, so this turns recording on or off for all instances at once.
	 */
	public static void setStatsEnabled(boolean enabled) {
		// Enabling or disabling always clears earlier counts.
		statsEnabled = enabled;
		// Clearing after setting the flag means that turning stats on starts from an empty set.
		// Turning them off leaves getStats with nothing to report.
		unsupportedCodes.clear();
	}

	/**
	 * Static, so the counts are shared by every instance of this class.
	 */
	private static IntHashtable unsupportedCodes = new IntHashtable();

	/**
	 * In this class it is used only as the value stored for each key; no code here synchronizes on
	 * it.
	 */
	private static Object lock = new Object();

	/**
	 * False from class load, so recordCode stores nothing until a caller enables stats.
	 */
	private static boolean statsEnabled = false;

}
