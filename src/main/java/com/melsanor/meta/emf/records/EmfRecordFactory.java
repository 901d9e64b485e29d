/*
 * Maps numeric metafile record types to record objects and maps any type number to a printable
 * name. Each factory instance builds one record object per supported type when it is constructed.
 * createRecord reads only the type from the RecordState it is given and switches to the matching
 * prebuilt field. Types with no case get the shared GenericRecord, and the EOF type gets null.
 * Many of the drawing and bitmap records are built around the same RecordState2 object, which the
 * factory also creates. getRecordName is static and names many more types than createRecord
 * dispatches, so a type can have a proper name and still be handled by the generic record.
 */
package com.melsanor.meta.emf.records;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A factory class to create Records.
 * 
 */
public class EmfRecordFactory {

	/*
	 * A record object for each type is created once and then reused.
	 */
	public static final int BITBLT_TYPE = 76;
	/**
	 * Every constant in this class is a case label in getRecordName, and many are also case labels
	 * in createRecord. They must therefore stay compile-time constants. If two of them were given
	 * the same value, the class would stop compiling with a duplicate case label.
	 */
	public static final int STRETCHBLT_TYPE = 77;
	public static final int MASKBLT_TYPE = 78;
	public static final int PLGBLT_TYPE = 79;
	public static final int SETDIBITSTODEVICE_TYPE = 80;
	public static final int STRETCHDIBITS_TYPE = 81;
	/**
	 * ALPHABLEND (114) and TRANSPARENTBLT (116) lie outside the 76 to 81 run but take the same
	 * path: each has a dedicated record built with recordContext.
	 */
	public static final int ALPHABLEND_TYPE = 114;
	public static final int TRANSPARENTBLT_TYPE = 116;
	/**
	 * Of the six clipping types, OFFSETCLIPRGN, EXCLUDECLIPRECT and INTERSECTCLIPRECT get records
	 * built with recordContext. SETMETARGN, SELECTCLIPPATH and EXTSELECTCLIPRGN get records built
	 * without it.
	 */
	public static final int OFFSETCLIPRGN_TYPE = 26;
	public static final int SETMETARGN_TYPE = 28;
	public static final int EXCLUDECLIPRECT_TYPE = 29;
	public static final int INTERSECTCLIPRECT_TYPE = 30;
	public static final int SELECTCLIPPATH_TYPE = 67;
	public static final int EXTSELECTCLIPRGN_TYPE = 75;
	/**
	 * Zero is a valid case label in getRecordName, so type 0 is named rather than reported as
	 * unknown.
	 */
	public static final int COMMENT_EMFSPOOL_TYPE = 0;
	/**
	 * This value and the next sit far outside the small record numbers, so they cannot collide
	 * with those case labels.
	 */
	public static final int COMMENT_EMFPLUS_TYPE = 0x2B464D45;
	/**
	 * COMMENT_PUBLIC, like COMMENT_EMFPLUS and COMMENT_EMFSPOOL, appears only in getRecordName.
	 * createRecord has no case for any of the three, so passing one as a record type yields the
	 * generic record.
	 */
	public static final int COMMENT_PUBLIC_TYPE = 0x43494447;
	public static final int GDICOMMENT_TYPE = 70;
	/**
	 * HEADER_TYPE selects headerRecord, which is built without recordContext. EOF_TYPE (14) is the
	 * one type for which createRecord returns null.
	 */
	public static final int HEADER_TYPE = 1;
	public static final int EOF_TYPE = 14;
	/**
	 * POLYBEZIER through POLYPOLYGON (2 to 8) have counterparts at 85 to 91, plus POLYDRAW16 at
	 * 92. createRecord keeps a separate object for each, so a value of 86 never returns the object
	 * used for 3.
	 */
	public static final int POLYBEZIER_TYPE = 2;
	public static final int POLYGON_TYPE = 3;
	public static final int POLYLINE_TYPE = 4;
	public static final int POLYBEZIERTO_TYPE = 5;
	public static final int POLYLINETO_TYPE = 6;
	public static final int POLYPOLYLINE_TYPE = 7;
	public static final int POLYPOLYGON_TYPE = 8;
	public static final int SETPIXELV_TYPE = 15;
	/**
	 * ANGLEARC through PIE (41 to 47) all have dedicated records in createRecord. ROUNDRECT is the
	 * only one of the seven built without recordContext.
	 */
	public static final int ANGLEARC_TYPE = 41;
	public static final int ELLIPSE_TYPE = 42;
	public static final int RECTANGLE_TYPE = 43;
	public static final int ROUNDRECT_TYPE = 44;
	public static final int ARC_TYPE = 45;
	public static final int CHORD_TYPE = 46;
	public static final int PIE_TYPE = 47;
	/**
	 * EXTFLOODFILL (53) has a name but no record field, so createRecord sends it to the generic
	 * record. The neighbouring LINETO, ARCTO and POLYDRAW each have their own record.
	 */
	public static final int EXTFLOODFILL_TYPE = 53;
	public static final int LINETO_TYPE = 54;
	public static final int ARCTO_TYPE = 55;
	public static final int POLYDRAW_TYPE = 56;
	/**
	 * The three path-drawing types 62 to 64 and the region types 71, 72 and 74 all get records
	 * built with recordContext.
	 */
	public static final int FILLPATH_TYPE = 62;
	public static final int STROKEANDFILLPATH_TYPE = 63;
	public static final int STROKEPATH_TYPE = 64;
	public static final int FILLRGN_TYPE = 71;
	public static final int FRAMERGN_TYPE = 72;
	public static final int PAINTRGN_TYPE = 74;
	/**
	 * Both text-out types 83 and 84 have dedicated records built with recordContext.
	 */
	public static final int EXTTEXTOUTA_TYPE = 83;
	public static final int EXTTEXTOUTW_TYPE = 84;
	public static final int POLYBEZIER16_TYPE = 85;
	public static final int POLYGON16_TYPE = 86;
	public static final int POLYLINE16_TYPE = 87;
	public static final int POLYBEZIERTO16_TYPE = 88;
	public static final int POLYLINETO16_TYPE = 89;
	public static final int POLYPOLYLINE16_TYPE = 90;
	public static final int POLYPOLYGON16_TYPE = 91;
	public static final int POLYDRAW16_TYPE = 92;
	/**
	 * POLYTEXTOUTA, POLYTEXTOUTW, SMALLTEXTOUT and GRADIENTFILL, like the three escape types below
	 * them, are named by getRecordName only and reach callers of createRecord as the generic
	 * record.
	 */
	public static final int POLYTEXTOUTA_TYPE = 96;
	public static final int POLYTEXTOUTW_TYPE = 97;
	public static final int SMALLTEXTOUT_TYPE = 108;
	public static final int GRADIENTFILL_TYPE = 118;
	public static final int DRAWESCAPE_TYPE = 105;
	public static final int EXTESCAPE_TYPE = 106;
	public static final int NAMEDESCAPE_TYPE = 110;
	/**
	 * Of the creation types in this block, all but the two colour-space ones (122 and 99) have
	 * records in createRecord, and each of those records is built without recordContext.
	 */
	public static final int CREATEMONOBRUSH_TYPE = 93;
	public static final int CREATEDIBPATTERNBRUSHPT_TYPE = 94;
	public static final int EXTCREATEPEN_TYPE = 95;
	public static final int CREATECOLORSPACEW_TYPE = 122;
	public static final int CREATEPEN_TYPE = 38;
	public static final int CREATEBRUSHINDIRECT_TYPE = 39;
	public static final int CREATEPALETTE_TYPE = 49;
	public static final int EXTCREATEFONTINDIRECTW_TYPE = 82;
	public static final int CREATECOLORSPACE_TYPE = 99;
	/**
	 * SELECTOBJECT, DELETEOBJECT and the three palette types after them have dedicated records.
	 * SETCOLORSPACE, DELETECOLORSPACE and COLORCORRECTPALETTE do not, and fall to the generic
	 * record.
	 */
	public static final int SELECTOBJECT_TYPE = 37;
	public static final int DELETEOBJECT_TYPE = 40;
	public static final int SELECTPALETTE_TYPE = 48;
	public static final int SETPALETTEENTRIES_TYPE = 50;
	public static final int RESIZEPALETTE_TYPE = 51;
	public static final int SETCOLORSPACE_TYPE = 100;
	public static final int DELETECOLORSPACE_TYPE = 101;
	public static final int COLORCORRECTPALETTE_TYPE = 111;
	/**
	 * Both GLS types (102 and 103) are named but have no record field.
	 */
	public static final int GLSRECORD_TYPE = 102;
	public static final int GLSBOUNDEDRECORD_TYPE = 103;
	/**
	 * BEGINPATH, ENDPATH and CLOSEFIGURE have records. FLATTENPATH, WIDENPATH and ABORTPATH are
	 * named only, so those three come back from createRecord as the generic record.
	 */
	public static final int BEGINPATH_TYPE = 59;
	public static final int ENDPATH_TYPE = 60;
	public static final int CLOSEFIGURE_TYPE = 61;
	public static final int FLATTENPATH_TYPE = 65;
	public static final int WIDENPATH_TYPE = 66;
	public static final int ABORTPATH_TYPE = 68;
	/**
	 * Of the seven types from here down to SCALEVIEWPORTEXTEX, all but SETBRUSHORGEX and
	 * SETCOLORADJUSTMENT have records in createRecord.
	 */
	public static final int SETWINDOWORGEX_TYPE = 10;
	public static final int SETVIEWPORTEXTEX_TYPE = 11;
	public static final int SETVIEWPORTORGEX_TYPE = 12;
	public static final int SETBRUSHORGEX_TYPE = 13;
	public static final int SETCOLORADJUSTMENT_TYPE = 23;
	public static final int MOVETOEX_TYPE = 27;
	public static final int SCALEVIEWPORTEXTEX_TYPE = 31;
	/**
	 * From here down to SETMITERLIMIT, only SETMAPPERFLAGS lacks a record. From INVERTRGN to
	 * COLORMATCHTOTARGETW none has one. The two world-transform types at the end do.
	 */
	public static final int SETWINDOWEXTEX_TYPE = 9;
	public static final int SETMAPPERFLAGS_TYPE = 16;
	public static final int SETMAPMODE_TYPE = 17;
	public static final int SETBKMODE_TYPE = 18;
	public static final int SETPOLYFILLMODE_TYPE = 19;
	public static final int SETROP2_TYPE = 20;
	public static final int SETSTRETCHBLTMODE_TYPE = 21;
	public static final int SETTEXTALIGN_TYPE = 22;
	public static final int SETTEXTCOLOR_TYPE = 24;
	public static final int SETBKCOLOR_TYPE = 25;
	public static final int SCALEWINDOWEXTEX_TYPE = 32;
	public static final int SAVEDC_TYPE = 33;
	public static final int RESTOREDC_TYPE = 34;
	public static final int REALIZEPALETTE_TYPE = 52;
	public static final int SETARCDIRECTION_TYPE = 57;
	public static final int SETMITERLIMIT_TYPE = 58;
	public static final int INVERTRGN_TYPE = 73;
	public static final int SETICMMODE_TYPE = 98;
	public static final int PIXELFORMAT_TYPE = 104;
	public static final int FORCEUFIMAPPING_TYPE = 109;
	public static final int SETICMPROFILEA_TYPE = 112;
	public static final int SETICMPROFILEW_TYPE = 113;
	public static final int SETLAYOUT_TYPE = 115;
	public static final int SETLINKEDUFIS_TYPE = 119;
	public static final int SETTEXTJUSTIFICATION_TYPE = 120;
	public static final int COLORMATCHTOTARGETW_TYPE = 121;
	/**
	 * SETWORLDTRANSFORM (35) and MODIFYWORLDTRANSFORM (36) both get records built without
	 * recordContext.
	 */
	public static final int SETWORLDTRANSFORM_TYPE = 35;
	public static final int MODIFYWORLDTRANSFORM_TYPE = 36;
	/** Contains the current state that record objects need. */
	private RecordState2 recordContext = new RecordState2();
	/**
	 * Built with no argument, so its place relative to recordContext does not matter, unlike the
	 * fields that take the shared state.
	 */
	private HeaderRecord headerRecord = new HeaderRecord();
	/**
	 * Every record built with recordContext must be declared after it, because field initializers
	 * run in declaration order; an earlier declaration would receive null instead of the shared
	 * state.
	 */
	private BitBltRecord bitBltRecord = new BitBltRecord(recordContext);
	/**
	 * Every field passed recordContext holds the same RecordState2 object. Any state kept in that
	 * object is therefore common to all of them for as long as this factory lives.
	 */
	private StretchBltRecord stretchBltRecord = new StretchBltRecord(recordContext);
	private MaskBltRecord maskBltRecord = new MaskBltRecord(recordContext);
	private PlgBltRecord plgBltRecord = new PlgBltRecord(recordContext);
	private SetDIBitsToDeviceRecord setDibitsToDeviceRecord = new SetDIBitsToDeviceRecord(recordContext);
	private StretchDIBitsRecord stretchDibitsRecord = new StretchDIBitsRecord(recordContext);
	private AlphaBlendRecord alphaBlendRecord = new AlphaBlendRecord(recordContext);
	private TransparentBltRecord transparentBltRecord = new TransparentBltRecord(recordContext);
	private OffsetClipRgnRecord offsetClipRgnRecord = new OffsetClipRgnRecord(recordContext);
	/**
	 * Fields created with no argument, like this one, do not use recordContext and carry no
	 * ordering rule.
	 */
	private SetMetaRgnRecord setMetaRgnRecord = new SetMetaRgnRecord();
	private ExcludeClipRectRecord excludeClipRectRecord = new ExcludeClipRectRecord(recordContext);
	private IntersectClipRectRecord intersectClipRectRecord = new IntersectClipRectRecord(recordContext);
	private SelectClipPathRecord selectClipPathRecord = new SelectClipPathRecord();
	private ExtSelectClipRgnRecord extSelectClipRgnRecord = new ExtSelectClipRgnRecord();
	private PolyBezierRecord polyBezierRecord = new PolyBezierRecord(recordContext);
	private PolygonRecord polygonRecord = new PolygonRecord(recordContext);
	private PolylineRecord polylineRecord = new PolylineRecord(recordContext);
	private PolyBezierToRecord polyBezierToRecord = new PolyBezierToRecord(recordContext);
	private PolylineToRecord polylineToRecord = new PolylineToRecord(recordContext);
	private PolyPolylineRecord polyPolylineRecord = new PolyPolylineRecord(recordContext);
	private PolyPolygonRecord polyPolygonRecord = new PolyPolygonRecord(recordContext);
	private SetPixelVRecord setPixelVRecord = new SetPixelVRecord(recordContext);
	private AngleArcRecord angleArcRecord = new AngleArcRecord(recordContext);
	private EllipseRecord ellipseRecord = new EllipseRecord(recordContext);
	private RectangleRecord rectangleRecord = new RectangleRecord(recordContext);
	private RoundRectRecord roundRectRecord = new RoundRectRecord();
	private ArcRecord arcRecord = new ArcRecord(recordContext);
	private ChordRecord chordRecord = new ChordRecord(recordContext);
	private PieRecord pieRecord = new PieRecord(recordContext);
	/**
	 * LINETO, like ROUNDRECT above it, is built without recordContext even though the shape
	 * records around it take it.
	 */
	private LineToRecord lineToRecord = new LineToRecord();
	private ArcToRecord arcToRecord = new ArcToRecord(recordContext);
	private PolyDrawRecord polyDrawRecord = new PolyDrawRecord(recordContext);
	private FillPathRecord fillPathRecord = new FillPathRecord(recordContext);
	private StrokeAndFillPathRecord strokeAndFillPathRecord = new StrokeAndFillPathRecord(recordContext);
	private StrokePathRecord strokePathRecord = new StrokePathRecord(recordContext);
	private FillRgnRecord fillRgnRecord = new FillRgnRecord(recordContext);
	private FrameRgnRecord frameRgnRecord = new FrameRgnRecord(recordContext);
	private PaintRgnRecord paintRgnRecord = new PaintRgnRecord(recordContext);
	private ExtTextOutARecord extTextOutARecord = new ExtTextOutARecord(recordContext);
	private ExtTextOutWRecord extTextOutWRecord = new ExtTextOutWRecord(recordContext);
	private PolyBezier16Record polyBezier16Record = new PolyBezier16Record(recordContext);
	private Polygon16Record polygon16Record = new Polygon16Record(recordContext);
	private Polyline16Record polyline16Record = new Polyline16Record(recordContext);
	private PolyBezierTo16Record polyBezierTo16Record = new PolyBezierTo16Record(recordContext);
	private PolylineTo16Record polylineTo16Record = new PolylineTo16Record(recordContext);
	private PolyPolyline16Record polyPolyline16Record = new PolyPolyline16Record(recordContext);
	private PolyPolygon16Record polyPolygon16Record = new PolyPolygon16Record(recordContext);
	private PolyDraw16Record polyDraw16Record = new PolyDraw16Record(recordContext);
	/**
	 * From here down, every record field is built with no argument.
	 */
	private CreateMonoBrushRecord createMonoBrushRecord = new CreateMonoBrushRecord();
	private CreateDibPatternBrushPtRecord createDibPatternBrushPtRecord = new CreateDibPatternBrushPtRecord();
	private ExtCreatePenRecord extCreatePenRecord = new ExtCreatePenRecord();
	private CreatePenRecord createPenRecord = new CreatePenRecord();
	private CreateBrushIndirectRecord createBrushIndirectRecord = new CreateBrushIndirectRecord();
	private CreatePaletteRecord createPaletteRecord = new CreatePaletteRecord();
	private ExtCreateFontIndirectWRecord extCreateFontIndirectWRecord = new ExtCreateFontIndirectWRecord();
	private SelectObjectRecord selectObjectRecord = new SelectObjectRecord();
	private DeleteObjectRecord deleteObjectRecord = new DeleteObjectRecord();
	private SelectPaletteRecord selectPaletteRecord = new SelectPaletteRecord();
	private SetPaletteEntriesRecord setPaletteEntriesRecord = new SetPaletteEntriesRecord();
	private ResizePaletteRecord resizePaletteRecord = new ResizePaletteRecord();
	private BeginPathRecord beginPathRecord = new BeginPathRecord();
	private EndPathRecord endPathRecord = new EndPathRecord();
	private CloseFigureRecord closeFigureRecord = new CloseFigureRecord();
	private SetWindowOrgExRecord setWindowOrgExRecord = new SetWindowOrgExRecord();
	private SetViewportExtExRecord setViewportExtExRecord = new SetViewportExtExRecord();
	private SetViewportOrgExRecord setViewportOrgExRecord = new SetViewportOrgExRecord();
	/**
	 * The MOVETOEX type is served by a MoveToRecord, and createRecord reaches it through
	 * getMoveToExRecord.
	 */
	private MoveToRecord moveToExRecord = new MoveToRecord();
	private ScaleViewportExtExRecord scaleViewportExtExRecord = new ScaleViewportExtExRecord();
	private SetWindowExtExRecord setWindowExtExRecord = new SetWindowExtExRecord();
	private SetMapModeRecord setMapModeRecord = new SetMapModeRecord();
	private SetBkModeRecord setBkModeRecord = new SetBkModeRecord();
	private SetPolyFillModeRecord setPolyFillModeRecord = new SetPolyFillModeRecord();
	private SetRop2Record setRop2Record = new SetRop2Record();
	private SetStretchBltModeRecord setStretchBltModeRecord = new SetStretchBltModeRecord();
	private SetTextAlignRecord setTextAlignRecord = new SetTextAlignRecord();
	private SetTextColorRecord setTextColorRecord = new SetTextColorRecord();
	private SetBkColorRecord setBkColorRecord = new SetBkColorRecord();
	private ScaleWindowExtExRecord scaleWindowExtExRecord = new ScaleWindowExtExRecord();
	private SaveDCRecord saveDcRecord = new SaveDCRecord();
	private RestoreDCRecord restoreDcRecord = new RestoreDCRecord();
	private RealizePaletteRecord realizePaletteRecord = new RealizePaletteRecord();
	private SetArcDirectionRecord setArcDirectionRecord = new SetArcDirectionRecord();
	private SetMiterLimitRecord setMiterLimitRecord = new SetMiterLimitRecord();
	private ModifyWorldTransformRecord modifyWorldTransformRecord = new ModifyWorldTransformRecord();
	/**
	 * Once construction finishes, every field is non-null and is never reassigned anywhere in this
	 * class.
	 */
	private SetWorldTransformRecord setWorldTransformRecord = new SetWorldTransformRecord();
	/**
	 * Also a single shared instance, returned for every type that has no dedicated record.
	 */
	private GenericRecord unknownRecord = new GenericRecord();
	
	/** Record types, printed for debugging. */
	private HashMap recordTypes = new HashMap();
	/** Unimplemented record types, printed for debugging. */
	private HashMap unimplementedRecordTypes = new HashMap();
	
	
	/**
	 * The getters always return the same instance created at construction; no record object is
	 * ever created per call.
	 */
	private HeaderRecord getHeaderRecord() { return headerRecord; }
	/**
	 * Each getter only reads its field. Since every field is assigned at construction, each getter
	 * returns non-null, which lets createRecord use null to mean that no case matched.
	 */
	private BitBltRecord getBitBltRecord() { return bitBltRecord; }
	private StretchBltRecord getStretchBltRecord() { return stretchBltRecord; }
	private MaskBltRecord getMaskBltRecord() { return maskBltRecord; }
	private PlgBltRecord getPlgBltRecord() { return plgBltRecord; }
	private SetDIBitsToDeviceRecord getSetDibitsToDeviceRecord() { return setDibitsToDeviceRecord; }
	private StretchDIBitsRecord getStretchDibitsRecord() { return stretchDibitsRecord; }
	private AlphaBlendRecord getAlphaBlendRecord() { return alphaBlendRecord; }
	private TransparentBltRecord getTransparentBltRecord() { return transparentBltRecord; }
	private OffsetClipRgnRecord getOffsetClipRgnRecord() { return offsetClipRgnRecord; }
	private SetMetaRgnRecord getSetMetaRgnRecord() { return setMetaRgnRecord; }
	private ExcludeClipRectRecord getExcludeClipRectRecord() { return excludeClipRectRecord; }
	private IntersectClipRectRecord getIntersectClipRectRecord() { return intersectClipRectRecord; }
	private SelectClipPathRecord getSelectClipPathRecord() { return selectClipPathRecord; }
	private ExtSelectClipRgnRecord getExtSelectClipRgnRecord() { return extSelectClipRgnRecord; }
	private PolyBezierRecord getPolyBezierRecord() { return polyBezierRecord; }
	private PolygonRecord getPolygonRecord() { return polygonRecord; }
	private PolylineRecord getPolylineRecord() { return polylineRecord; }
	private PolyBezierToRecord getPolyBezierToRecord() { return polyBezierToRecord; }
	private PolylineToRecord getPolylineToRecord() { return polylineToRecord; }
	private PolyPolylineRecord getPolyPolylineRecord() { return polyPolylineRecord; }
	private PolyPolygonRecord getPolyPolygonRecord() { return polyPolygonRecord; }
	private SetPixelVRecord getSetPixelVRecord() { return setPixelVRecord; }
	private AngleArcRecord getAngleArcRecord() { return angleArcRecord; }
	private EllipseRecord getEllipseRecord() { return ellipseRecord; }
	private RectangleRecord getRectangleRecord() { return rectangleRecord; }
	private RoundRectRecord getRoundRectRecord() { return roundRectRecord; }
	private ArcRecord getArcRecord() { return arcRecord; }
	private ChordRecord getChordRecord() { return chordRecord; }
	private PieRecord getPieRecord() { return pieRecord; }
	private LineToRecord getLineToRecord() { return lineToRecord; }
	private ArcToRecord getArcToRecord() { return arcToRecord; }
	private PolyDrawRecord getPolyDrawRecord() { return polyDrawRecord; }
	private FillPathRecord getFillPathRecord() { return fillPathRecord; }
	private StrokeAndFillPathRecord getStrokeAndFillPathRecord() { return strokeAndFillPathRecord; }
	private StrokePathRecord getStrokePathRecord() { return strokePathRecord; }
	private FillRgnRecord getFillRgnRecord() { return fillRgnRecord; }
	private FrameRgnRecord getFrameRgnRecord() { return frameRgnRecord; }
	private PaintRgnRecord getPaintRgnRecord() { return paintRgnRecord; }
	private ExtTextOutARecord getExtTextOutARecord() { return extTextOutARecord; }
	private ExtTextOutWRecord getExtTextOutWRecord() { return extTextOutWRecord; }
	private PolyBezier16Record getPolyBezier16Record() { return polyBezier16Record; }
	private Polygon16Record getPolygon16Record() { return polygon16Record; }
	private Polyline16Record getPolyline16Record() { return polyline16Record; }
	private PolyBezierTo16Record getPolyBezierTo16Record() { return polyBezierTo16Record; }
	private PolylineTo16Record getPolylineTo16Record() { return polylineTo16Record; }
	private PolyPolyline16Record getPolyPolyline16Record() { return polyPolyline16Record; }
	private PolyPolygon16Record getPolyPolygon16Record() { return polyPolygon16Record; }
	private PolyDraw16Record getPolyDraw16Record() { return polyDraw16Record; }
	private CreateMonoBrushRecord getCreateMonoBrushRecord() { return createMonoBrushRecord; }
	private CreateDibPatternBrushPtRecord getCreateDibPatternBrushPtRecord() { return createDibPatternBrushPtRecord; }
	private ExtCreatePenRecord getExtCreatePenRecord() { return extCreatePenRecord; }
	private CreatePenRecord getCreatePenRecord() { return createPenRecord; }
	private CreateBrushIndirectRecord getCreateBrushIndirectRecord() { return createBrushIndirectRecord; }
	private CreatePaletteRecord getCreatePaletteRecord() { return createPaletteRecord; }
	private ExtCreateFontIndirectWRecord getExtCreateFontIndirectWRecord() { return extCreateFontIndirectWRecord; }
	private SelectObjectRecord getSelectObjectRecord() { return selectObjectRecord; }
	private DeleteObjectRecord getDeleteObjectRecord() { return deleteObjectRecord; }
	private SelectPaletteRecord getSelectPaletteRecord() { return selectPaletteRecord; }
	private SetPaletteEntriesRecord getSetPaletteEntriesRecord() { return setPaletteEntriesRecord; }
	private ResizePaletteRecord getResizePaletteRecord() { return resizePaletteRecord; }
	private BeginPathRecord getBeginPathRecord() { return beginPathRecord; }
	private EndPathRecord getEndPathRecord() { return endPathRecord; }
	private CloseFigureRecord getCloseFigureRecord() { return closeFigureRecord; }
	private SetWindowOrgExRecord getSetWindowOrgExRecord() { return setWindowOrgExRecord; }
	private SetViewportExtExRecord getSetViewportExtExRecord() { return setViewportExtExRecord; }
	private SetViewportOrgExRecord getSetViewportOrgExRecord() { return setViewportOrgExRecord; }
	private MoveToRecord getMoveToExRecord() { return moveToExRecord; }
	private ScaleViewportExtExRecord getScaleViewportExtExRecord() { return scaleViewportExtExRecord; }
	private SetWindowExtExRecord getSetWindowExtExRecord() { return setWindowExtExRecord; }
	private SetMapModeRecord getSetMapModeRecord() { return setMapModeRecord; }
	private SetBkModeRecord getSetBkModeRecord() { return setBkModeRecord; }
	private SetPolyFillModeRecord getSetPolyFillModeRecord() { return setPolyFillModeRecord; }
	private SetRop2Record getSetRop2Record() { return setRop2Record; }
	private SetStretchBltModeRecord getSetStretchBltModeRecord() { return setStretchBltModeRecord; }
	private SetTextAlignRecord getSetTextAlignRecord() { return setTextAlignRecord; }
	private SetTextColorRecord getSetTextColorRecord() { return setTextColorRecord; }
	private SetBkColorRecord getSetBkColorRecord() { return setBkColorRecord; }
	private ScaleWindowExtExRecord getScaleWindowExtExRecord() { return scaleWindowExtExRecord; }
	private SaveDCRecord getSaveDcRecord() { return saveDcRecord; }
	private RestoreDCRecord getRestoreDcRecord() { return restoreDcRecord; }
	private RealizePaletteRecord getRealizePaletteRecord() { return realizePaletteRecord; }
	private SetArcDirectionRecord getSetArcDirectionRecord() { return setArcDirectionRecord; }
	private SetMiterLimitRecord getSetMiterLimitRecord() { return setMiterLimitRecord; }
	private ModifyWorldTransformRecord getModifyWorldTransformRecord() { return modifyWorldTransformRecord; }
	private SetWorldTransformRecord getSetWorldTransformRecord() { return setWorldTransformRecord; }
	/**
	 * The only getter used after the switch rather than inside it, as the fallback target.
	 */
	private GenericRecord getUnknownRecord() { return unknownRecord; }
	
	
	/**
	 * Returns the appropriate record object for the specified <tt>record</tt>
	 * parameter.  Internally, this factory contains 1 instance of each record
	 * object.
	 * @param recordState A RecordState object whose type selects the record object.
	 * @return <code>EmfRecord</code> The EmfRecord object or subclass, the generic
	 * 		  record for unhandled types, or null for EMR_EOF.
	 */
	public EmfRecord createRecord(RecordState recordState) {
		// Stays null for any type without a case below, which the fallback after the switch turns
		// into the shared generic record.
		EmfRecord record = null;
		
		// A type with a constant but no case here, such as SETBRUSHORGEX_TYPE or GDICOMMENT_TYPE,
		// gets the generic record rather than a dedicated one.
		switch (recordState.getType()) {
			// A null recordState throws NullPointerException on getType() before any case is
			// tried. A type of 1 lands here and yields headerRecord.
			case HEADER_TYPE : {
				record = getHeaderRecord();
			}
			// This break sits after the case's closing brace but still ends the case. Without it,
			// type 1 would fall into the EOF case and return null instead of the header record.
			break;
			case EOF_TYPE : {
				// EOF is the only type that yields null; callers must treat null as end of data,
				// not as an unknown record.
				return null; //End of Data
			}
			
			// Each case hands back the same object on every call, so a caller must finish with a
			// returned record before asking for another of the same type.
			case OFFSETCLIPRGN_TYPE : {
				// The cases are a plain int switch on distinct constants, so their order here has
				// no effect on which one matches.
				record = getOffsetClipRgnRecord();
			}
			break;
			case SETMETARGN_TYPE : {
				record = getSetMetaRgnRecord();
			}
			break;
			case EXCLUDECLIPRECT_TYPE : {
				record = getExcludeClipRectRecord();
			}
			break;
			case INTERSECTCLIPRECT_TYPE : {
				record = getIntersectClipRectRecord();
			}
			break;
			case SELECTCLIPPATH_TYPE : {
				record = getSelectClipPathRecord();
			}
			break;
			case EXTSELECTCLIPRGN_TYPE : {
				record = getExtSelectClipRgnRecord();
			}
			break;
			// A value of 2 selects polyBezierRecord, which shares recordContext with the other
			// shape records.
			case POLYBEZIER_TYPE : {
				record = getPolyBezierRecord();
			}
			break;
			case POLYGON_TYPE : {
				record = getPolygonRecord();
			}
			break;
			case POLYLINE_TYPE : {
				record = getPolylineRecord();
			}
			break;
			case POLYBEZIERTO_TYPE : {
				record = getPolyBezierToRecord();
			}
			break;
			case POLYLINETO_TYPE : {
				record = getPolylineToRecord();
			}
			break;
			case POLYPOLYLINE_TYPE : {
				record = getPolyPolylineRecord();
			}
			break;
			case POLYPOLYGON_TYPE : {
				record = getPolyPolygonRecord();
			}
			break;
			// SETPIXELV (15) is handled right after the polygon cases, although its value sits
			// just above EOF (14).
			case SETPIXELV_TYPE : {
				record = getSetPixelVRecord();
			}
			break;
			case ANGLEARC_TYPE : {
				record = getAngleArcRecord();
			}
			break;
			case ELLIPSE_TYPE : {
				record = getEllipseRecord();
			}
			break;
			case RECTANGLE_TYPE : {
				record = getRectangleRecord();
			}
			break;
			// ROUNDRECT (44) returns the one shape record in this run that was built without
			// recordContext.
			case ROUNDRECT_TYPE : {
				record = getRoundRectRecord();
			}
			break;
			case ARC_TYPE : {
				record = getArcRecord();
			}
			break;
			case CHORD_TYPE : {
				record = getChordRecord();
			}
			break;
			case PIE_TYPE : {
				record = getPieRecord();
			}
			break;
			case LINETO_TYPE : {
				record = getLineToRecord();
			}
			break;
			case ARCTO_TYPE : {
				record = getArcToRecord();
			}
			break;
			case POLYDRAW_TYPE : {
				record = getPolyDrawRecord();
			}
			break;
			case FILLPATH_TYPE : {
				record = getFillPathRecord();
			}
			break;
			case STROKEANDFILLPATH_TYPE : {
				record = getStrokeAndFillPathRecord();
			}
			break;
			case STROKEPATH_TYPE : {
				record = getStrokePathRecord();
			}
			break;
			case FILLRGN_TYPE : {
				record = getFillRgnRecord();
			}
			break;
			case FRAMERGN_TYPE : {
				record = getFrameRgnRecord();
			}
			break;
			case PAINTRGN_TYPE : {
				record = getPaintRgnRecord();
			}
			break;
			case EXTTEXTOUTA_TYPE : {
				record = getExtTextOutARecord();
			}
			break;
			case EXTTEXTOUTW_TYPE : {
				record = getExtTextOutWRecord();
			}
			break;
			// Each 16 case selects its own object. For example, 85 gives polyBezier16Record and
			// never polyBezierRecord, so the two record kinds do not overwrite each other's
			// instance.
			case POLYBEZIER16_TYPE : {
				record = getPolyBezier16Record();
			}
			break;
			case POLYGON16_TYPE : {
				record = getPolygon16Record();
			}
			break;
			case POLYLINE16_TYPE : {
				record = getPolyline16Record();
			}
			break;
			case POLYBEZIERTO16_TYPE : {
				record = getPolyBezierTo16Record();
			}
			break;
			case POLYLINETO16_TYPE : {
				record = getPolylineTo16Record();
			}
			break;
			case POLYPOLYLINE16_TYPE : {
				record = getPolyPolyline16Record();
			}
			break;
			case POLYPOLYGON16_TYPE : {
				record = getPolyPolygon16Record();
			}
			break;
			case POLYDRAW16_TYPE : {
				record = getPolyDraw16Record();
			}
			break;
			// The brush, pen, palette and font creation cases all return records built without
			// recordContext.
			case CREATEMONOBRUSH_TYPE : {
			    record = getCreateMonoBrushRecord();
			}
			break;
			case CREATEDIBPATTERNBRUSHPT_TYPE : {
				record = getCreateDibPatternBrushPtRecord();
			}
			break;
			case EXTCREATEPEN_TYPE : {
				record = getExtCreatePenRecord();
			}
			break;
			case CREATEPEN_TYPE : {
				record = getCreatePenRecord();
			}
			break;
			case CREATEBRUSHINDIRECT_TYPE : {
				record = getCreateBrushIndirectRecord();
			}
			break;
			case CREATEPALETTE_TYPE : {
				record = getCreatePaletteRecord();
			}
			break;
			case EXTCREATEFONTINDIRECTW_TYPE : {
				record = getExtCreateFontIndirectWRecord();
			}
			break;
			// SELECTOBJECT (37) and DELETEOBJECT (40) are handled here. CREATECOLORSPACE (99) and
			// CREATECOLORSPACEW (122) have no case and end at the fallback.
			case SELECTOBJECT_TYPE : {
				record = getSelectObjectRecord();
			}
			break;
			case DELETEOBJECT_TYPE : {
				record = getDeleteObjectRecord();
			}
			break;
			case SELECTPALETTE_TYPE : {
				record = getSelectPaletteRecord();
			}
			break;
			case SETPALETTEENTRIES_TYPE : {
				record = getSetPaletteEntriesRecord();
			}
			break;
			case RESIZEPALETTE_TYPE : {
				record = getResizePaletteRecord();
			}
			break;
			// Only three path-control types have cases. A value of 65, 66 or 68 skips the switch
			// and gets the generic record.
			case BEGINPATH_TYPE : {
				record = getBeginPathRecord();
			}
			break;
			case ENDPATH_TYPE : {
				record = getEndPathRecord();
			}
			break;
			case CLOSEFIGURE_TYPE : {
				record = getCloseFigureRecord();
			}
			break;
			// The window, viewport and mode cases from here to SETMITERLIMIT all return records
			// built without recordContext.
			case SETWINDOWORGEX_TYPE : {
				record = getSetWindowOrgExRecord();		
			}
			break;
			case SETVIEWPORTEXTEX_TYPE : {
				record = getSetViewportExtExRecord();
			}
			break;
			case SETVIEWPORTORGEX_TYPE : {
				record = getSetViewportOrgExRecord();
			}
			break;
			// Type 27 returns the MoveToRecord stored in moveToExRecord.
			case MOVETOEX_TYPE : {
				record = getMoveToExRecord();
			}
			break;
			case SCALEVIEWPORTEXTEX_TYPE : {
				record = getScaleViewportExtExRecord();
			}
			break;
			case SETWINDOWEXTEX_TYPE : {
				record = getSetWindowExtExRecord();
			}
			break;
			case SETMAPMODE_TYPE : {
				record = getSetMapModeRecord();
			}
			break;
			case SETBKMODE_TYPE : {
				record = getSetBkModeRecord();
			}
			break;
			case SETPOLYFILLMODE_TYPE : {
				record = getSetPolyFillModeRecord();
			}
			break;
			case SETROP2_TYPE : {
				record = getSetRop2Record();
			}
			break;
			case SETSTRETCHBLTMODE_TYPE : {
				record = getSetStretchBltModeRecord();
			}
			break;
			case SETTEXTALIGN_TYPE : {
				record = getSetTextAlignRecord();				
			}
			break;
			case SETTEXTCOLOR_TYPE : {
				record = getSetTextColorRecord();
			}
			break;
			case SETBKCOLOR_TYPE : {
				record = getSetBkColorRecord();
			}
			break;
			case SCALEWINDOWEXTEX_TYPE : {
				record = getScaleWindowExtExRecord();
			}
			break;
			case SAVEDC_TYPE : {
				record = getSaveDcRecord();
			}
			break;
			case RESTOREDC_TYPE : {
				record = getRestoreDcRecord();
			}
			break;
			case REALIZEPALETTE_TYPE : {
				record = getRealizePaletteRecord();
			}
			break;
			case SETARCDIRECTION_TYPE : {
				record = getSetArcDirectionRecord();
			}
			break;
			case SETMITERLIMIT_TYPE : {
				record = getSetMiterLimitRecord();
			}
			break;
			// The world-transform cases are 36 then 35. Both records take no shared state.
			case MODIFYWORLDTRANSFORM_TYPE : {
				record = getModifyWorldTransformRecord();
			}
			break;
			case SETWORLDTRANSFORM_TYPE : {
				record = getSetWorldTransformRecord();
			}
			break;
			// The bitmap cases come last. Types 76 to 81, then 114 and 116, each select a record
			// built with recordContext.
			case BITBLT_TYPE : {
				record = getBitBltRecord();
			}
			break;
			case STRETCHBLT_TYPE : {
				record = getStretchBltRecord();
			}
			break;
			case MASKBLT_TYPE : {
				record = getMaskBltRecord();
			}
			break;
			case PLGBLT_TYPE : {
				record = getPlgBltRecord();
			}
			break;
			case SETDIBITSTODEVICE_TYPE : {
				record = getSetDibitsToDeviceRecord();
			}
			break;
			case STRETCHDIBITS_TYPE : {
				record = getStretchDibitsRecord();
			}
			break;
		    // Type 114 selects alphaBlendRecord. Only the indentation differs from the surrounding
		    // cases.
		    case ALPHABLEND_TYPE : {
		    	record = getAlphaBlendRecord();
		    }
		    break;
			case TRANSPARENTBLT_TYPE : {
				record = getTransparentBltRecord();
			}
			break;
		}
		
		// Unhandled record types fall back to the generic record
		if (record == null) {
			// For example, type 70 (GDICOMMENT) matches no case, so record is still null here and
			// the shared unknownRecord is returned. A later call with 53 returns that same object.
			record = getUnknownRecord();
		}
		
		// Every path that reaches here returns a non-null record, because only the EOF case exits
		// early with null.
		return record;
	}

	/**
	 * Gives a display name for any int; a type with no case becomes "UNKNOWN0x" plus lowercase
	 * hex, so 200 gives "UNKNOWN0xc8" and -1 gives "UNKNOWN0xffffffff".
	 */
	public static String getRecordName(int type) {
		// Each case returns directly, so no break is needed. The default runs only for a value
		// that equals none of the constants.
		switch (type) {
	    // Zero is matched here, so a zero type reads as a comment name rather than as unknown.
	    case COMMENT_EMFSPOOL_TYPE : return "EMR_COMMENT_EMFSPOOL";
		// Type 1 gives "EMR_HEADER". The name is the constant's name with its _TYPE suffix
		// replaced by an EMR_ prefix.
		case HEADER_TYPE : return "EMR_HEADER";
		case POLYBEZIER_TYPE : return "EMR_POLYBEZIER";
		case POLYGON_TYPE : return "EMR_POLYGON";
		case POLYLINE_TYPE : return "EMR_POLYLINE";
		case POLYBEZIERTO_TYPE : return "EMR_POLYBEZIERTO";
		case POLYLINETO_TYPE : return "EMR_POLYLINETO";
		case POLYPOLYLINE_TYPE : return "EMR_POLYPOLYLINE";
		case POLYPOLYGON_TYPE : return "EMR_POLYPOLYGON";
		case SETWINDOWEXTEX_TYPE : return "EMR_SETWINDOWEXTEX";
		case SETWINDOWORGEX_TYPE : return "EMR_SETWINDOWORGEX";
		case SETVIEWPORTEXTEX_TYPE : return "EMR_SETVIEWPORTEXTEX";
		case SETVIEWPORTORGEX_TYPE : return "EMR_SETVIEWPORTORGEX";
		// SETBRUSHORGEX is named here although createRecord has no case for it, so log output can
		// show the real type even when the record object is generic.
		case SETBRUSHORGEX_TYPE : return "EMR_SETBRUSHORGEX";
		// EOF gets a name here even though createRecord returns null for it rather than a record.
		case EOF_TYPE: return "EMR_EOF";
		case SETPIXELV_TYPE : return "EMR_SETPIXELV";
		case SETMAPPERFLAGS_TYPE : return "EMR_SETMAPPERFLAGS";
		case SETMAPMODE_TYPE : return "EMR_SETMAPMODE";
		case SETBKMODE_TYPE : return "EMR_SETBKMODE";
		case SETPOLYFILLMODE_TYPE : return "EMR_SETPOLYFILLMODE";
		case SETROP2_TYPE : return "EMR_SETROP2";
		case SETSTRETCHBLTMODE_TYPE : return "EMR_SETSTRETCHBLTMODE";
		case SETTEXTALIGN_TYPE : return "EMR_SETTEXTALIGN";
		case SETCOLORADJUSTMENT_TYPE : return "EMR_SETCOLORADJUSTMENT";
		case SETTEXTCOLOR_TYPE : return "EMR_SETTEXTCOLOR";
		case SETBKCOLOR_TYPE : return "EMR_SETBKCOLOR";
		case OFFSETCLIPRGN_TYPE : return "EMR_OFFSETCLIPRGN";
		case MOVETOEX_TYPE : return "EMR_MOVETOEX";
		case SETMETARGN_TYPE : return "EMR_SETMETARGN";
		case EXCLUDECLIPRECT_TYPE : return "EMR_EXCLUDECLIPRECT";
		case INTERSECTCLIPRECT_TYPE : return "EMR_INTERSECTCLIPRECT";
		case SCALEVIEWPORTEXTEX_TYPE : return "EMR_SCALEVIEWPORTEXTEX";
		case SCALEWINDOWEXTEX_TYPE : return "EMR_SCALEWINDOWEXTEX";
		case SAVEDC_TYPE : return "EMR_SAVEDC";
		case RESTOREDC_TYPE : return "EMR_RESTOREDC";
		case SETWORLDTRANSFORM_TYPE : return "EMR_SETWORLDTRANSFORM";
		case MODIFYWORLDTRANSFORM_TYPE : return "EMR_MODIFYWORLDTRANSFORM";
	    case SELECTOBJECT_TYPE : return "EMR_SELECTOBJECT";
		case CREATEPEN_TYPE : return "EMR_CREATEPEN";
		case CREATEBRUSHINDIRECT_TYPE : return "EMR_CREATEBRUSHINDIRECT";
		case DELETEOBJECT_TYPE : return "EMR_DELETEOBJECT";
		case ANGLEARC_TYPE : return "EMR_ANGLEARC";
		case ELLIPSE_TYPE : return "EMR_ELLIPSE";
		case RECTANGLE_TYPE : return "EMR_RECTANGLE";
		case ROUNDRECT_TYPE : return "EMR_ROUNDRECT";
		case ARC_TYPE : return "EMR_ARC";
		case CHORD_TYPE : return "EMR_CHORD";
		case PIE_TYPE : return "EMR_PIE";
		case SELECTPALETTE_TYPE : return "EMR_SELECTPALETTE";
		case CREATEPALETTE_TYPE : return "EMR_CREATEPALETTE";
		case SETPALETTEENTRIES_TYPE : return "EMR_SETPALETTEENTRIES";
		case RESIZEPALETTE_TYPE : return "EMR_RESIZEPALETTE";
		case REALIZEPALETTE_TYPE : return "EMR_REALIZEPALETTE";
		case EXTFLOODFILL_TYPE : return "EMR_EXTFLOODFILL";
		case LINETO_TYPE : return "EMR_LINETO";
		case ARCTO_TYPE : return "EMR_ARCTO";
		case POLYDRAW_TYPE : return "EMR_POLYDRAW";
		case SETARCDIRECTION_TYPE : return "EMR_SETARCDIRECTION";
		case SETMITERLIMIT_TYPE : return "EMR_SETMITERLIMIT";
		case BEGINPATH_TYPE : return "EMR_BEGINPATH";
		case ENDPATH_TYPE : return "EMR_ENDPATH";
		case CLOSEFIGURE_TYPE : return "EMR_CLOSEFIGURE";
		case FILLPATH_TYPE : return "EMR_FILLPATH";
		case STROKEANDFILLPATH_TYPE : return "EMR_STROKEANDFILLPATH";
		case STROKEPATH_TYPE : return "EMR_STROKEPATH";
		case FLATTENPATH_TYPE : return "EMR_FLATTENPATH";
		case WIDENPATH_TYPE : return "EMR_WIDENPATH";
		case SELECTCLIPPATH_TYPE : return "EMR_SELECTCLIPPATH";
		case ABORTPATH_TYPE : return "EMR_ABORTPATH";
		// A type of 70 gives "EMR_GDICOMMENT", while createRecord hands back the generic record
		// for it.
		case GDICOMMENT_TYPE : return "EMR_GDICOMMENT";
		case FILLRGN_TYPE : return "EMR_FILLRGN";
		case FRAMERGN_TYPE : return "EMR_FRAMERGN";
		case INVERTRGN_TYPE : return "EMR_INVERTRGN";
		case PAINTRGN_TYPE : return "EMR_PAINTRGN";
		case EXTSELECTCLIPRGN_TYPE : return "EMR_EXTSELECTCLIPRGN";
		case BITBLT_TYPE : return "EMR_BITBLT";
		case STRETCHBLT_TYPE : return "EMR_STRETCHBLT";
		case MASKBLT_TYPE : return "EMR_MASKBLT";
		case PLGBLT_TYPE : return "EMR_PLGBLT";
		case SETDIBITSTODEVICE_TYPE : return "EMR_SETDIBITSTODEVICE";
		case STRETCHDIBITS_TYPE : return "EMR_STRETCHDIBITS";
		case EXTCREATEFONTINDIRECTW_TYPE : return "EMR_EXTCREATEFONTINDIRECTW";
		case EXTTEXTOUTA_TYPE : return "EMR_EXTTEXTOUTA";
		case EXTTEXTOUTW_TYPE : return "EMR_EXTTEXTOUTW";
		case POLYBEZIER16_TYPE : return "EMR_POLYBEZIER16";
		case POLYGON16_TYPE : return "EMR_POLYGON16";
		case POLYLINE16_TYPE : return "EMR_POLYLINE16";
		case POLYBEZIERTO16_TYPE : return "EMR_POLYBEZIERTO16";
		case POLYLINETO16_TYPE : return "EMR_POLYLINETO16";
		case POLYPOLYLINE16_TYPE : return "EMR_POLYPOLYLINE16";
		case POLYPOLYGON16_TYPE : return "EMR_POLYPOLYGON16";
		case POLYDRAW16_TYPE : return "EMR_POLYDRAW16";
		case CREATEMONOBRUSH_TYPE : return "EMR_CREATEMONOBRUSH";
		case CREATEDIBPATTERNBRUSHPT_TYPE : return "EMR_CREATEDIBPATTERNBRUSHPT";
		case EXTCREATEPEN_TYPE : return "EMR_EXTCREATEPEN";
		case POLYTEXTOUTA_TYPE : return "EMR_POLYTEXTOUTA";
		case POLYTEXTOUTW_TYPE : return "EMR_POLYTEXTOUTW";
		case SETICMMODE_TYPE : return "EMR_SETICMMODE";
		case CREATECOLORSPACE_TYPE : return "EMR_CREATECOLORSPACE";
		case SETCOLORSPACE_TYPE : return "EMR_SETCOLORSPACE";
		case DELETECOLORSPACE_TYPE : return "EMR_DELETECOLORSPACE";
		case GLSRECORD_TYPE : return "EMR_GLSRECORD";
		case GLSBOUNDEDRECORD_TYPE : return "EMR_GLSBOUNDEDRECORD";
		case PIXELFORMAT_TYPE : return "EMR_PIXELFORMAT";
		case DRAWESCAPE_TYPE : return "EMR_DRAWESCAPE";
		case EXTESCAPE_TYPE : return "EMR_EXTESCAPE";
		case SMALLTEXTOUT_TYPE : return "EMR_SMALLTEXTOUT";
		case FORCEUFIMAPPING_TYPE : return "EMR_FORCEUFIMAPPING";
		case NAMEDESCAPE_TYPE : return "EMR_NAMEDESCAPE";
		case COLORCORRECTPALETTE_TYPE : return "EMR_COLORCORRECTPALETTE";
		case SETICMPROFILEA_TYPE : return "EMR_SETICMPROFILEA";
		case SETICMPROFILEW_TYPE : return "EMR_SETICMPROFILEW";
		case ALPHABLEND_TYPE : return "EMR_ALPHABLEND";
		case SETLAYOUT_TYPE : return "EMR_SETLAYOUT";
	    // The braces around this return only form a block, so this case behaves like the one-line
	    // cases.
	    case TRANSPARENTBLT_TYPE : {
	    	return "EMR_TRANSPARENTBLT";
		}
		case GRADIENTFILL_TYPE : return "EMR_GRADIENTFILL";
		case SETLINKEDUFIS_TYPE : return "EMR_SETLINKEDUFIS";
		case SETTEXTJUSTIFICATION_TYPE : return "EMR_SETTEXTJUSTIFICATION";
		case COLORMATCHTOTARGETW_TYPE : return "EMR_COLORMATCHTOTARGETW";
		case CREATECOLORSPACEW_TYPE : return "EMR_CREATECOLORSPACEW";
	    // A type equal to one of these two large values gets its comment name. Any other value
	    // above 122 falls to the default.
	    case COMMENT_EMFPLUS_TYPE : return "EMR_COMMENT_EMFPLUS";
	    case COMMENT_PUBLIC_TYPE : return "EMR_COMMENT_PUBLIC";
			// Integer.toHexString treats the value as unsigned and adds no leading zeros.
			default: return "UNKNOWN0x" + Integer.toHexString(type);
		}
	}
	
	/**
	 * Prints the count and then each key of recordTypes; keys come out in HashMap order, not the
	 * order they were added.
	 */
	public final void printRecordTypes() {
		// key is declared once outside the loop and overwritten on each pass.
		Object key = null;
		// The count is printed before any key, so it appears even if printing a key later fails.
		System.out.println("Record Types:  " + recordTypes.size());
		// Only keySet is walked, so the map's values are never read here.
		for (Iterator iter = recordTypes.keySet().iterator(); iter.hasNext(); ) {
			key = iter.next();
			// A null key, which HashMap allows, would make key.toString() throw
			// NullPointerException.
			System.out.println(key.toString());
		}
	}

	
	/**
	 * Same as printRecordTypes but for unimplementedRecordTypes; an empty map prints only the
	 * count line.
	 */
	public final void printUnimplementedRecordTypes() {
		// key is reused across iterations exactly as in printRecordTypes.
		Object key = null;
		// The UNIMPLEMENTED prefix separates this listing from printRecordTypes output when both
		// go to standard output.
		System.out.println("UNIMPLEMENTED Record Types:  " + unimplementedRecordTypes.size());
		for (Iterator iter = unimplementedRecordTypes.keySet().iterator(); iter.hasNext(); ) {
			key = iter.next();
			// As in printRecordTypes, a null key would throw NullPointerException here, and values
			// are ignored.
			System.out.println(key.toString());
		}
	}
	

	
}
