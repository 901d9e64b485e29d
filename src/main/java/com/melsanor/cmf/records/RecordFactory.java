/*
 * Maps a record type code to a record object. One instance per supported type is created up front,
 * and that same instance is returned on every request, so all records of one type share one
 * object. Codes without a case get a shared placeholder that ignores visitors and has no bounds,
 * while three known codes yield null.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

public class RecordFactory {
	private MatrixRecord blockInsert;
	private ClipRectRecord group;
	private ObjectStyleRecord blockXref;
	private EllipseRecord ellipse;
	private EllipticArcRecord ellipseArc;
	private ShortOpRecord beginLink;
	private ShortIndexRecord endLink;
	private LineRecord line;
	private ImageRecord image;
	private PointsRecord points;
	private SymbolsRecord symbols;
	private PolygonRecord2 polygon;
	private PolyPolygonRecord polyPolygon;
	private RectRecord rect;
	private ArrowLine thickLine;
	private PolygonRecord thickPolygon;
	private SetHandleRecord setHandle;
	private PushBlockRecord pushBlock;
	private PopBlockRecord popBlock;
	private CompressedDibRecord dib;
	private BeginEntityRecord beginEntity;
	private IntPairSubRecord endEntity;
	private TextRecord text;
	private TrueTypeTextRecord trueTypeText;
	private TextStringRecord textString;
	private OverlayObjectRecord overlayObject;
	private PathRecord path;
	private ImageDataRecord metafile;
	/**
	 * Placeholder returned for codes that have no case.
	 */
	private MetaRecord unknownRecord;
	/**
	 * All instances are created here, so createRecord never allocates.
	 */
	public RecordFactory() {
		blockInsert = new MatrixRecord();
		group = new ClipRectRecord();
		blockXref = new ObjectStyleRecord();
		ellipse = new EllipseRecord();
		ellipseArc = new EllipticArcRecord();
		beginLink = new ShortOpRecord();
		endLink = new ShortIndexRecord();
		line = new LineRecord();
		image = new ImageRecord();
		points = new PointsRecord();
		symbols = new SymbolsRecord();
		polygon = new PolygonRecord2();
		polyPolygon = new PolyPolygonRecord();
		rect = new RectRecord();
		thickLine = new ArrowLine();
		thickPolygon = new PolygonRecord();
		setHandle = new SetHandleRecord();
		pushBlock = new PushBlockRecord();
		popBlock = new PopBlockRecord();
		dib = new CompressedDibRecord();
		beginEntity = new BeginEntityRecord();
		endEntity = new IntPairSubRecord();
		text = new TextRecord();
		trueTypeText = new TrueTypeTextRecord();
		textString = new TextStringRecord();
		overlayObject = new OverlayObjectRecord();
		path = new PathRecord();
		metafile = new ImageDataRecord();
		// accept does nothing and getBounds returns null; readData falls back to MetaRecord, which
		// only sets the index to -1.
		unknownRecord = new MetaRecord() {
			public void accept(RecordVisitor v) {
			}
			public PAN_Rectangle getBounds(PAN_Rectangle r) {
				return null;
			}
		};
	}
	private MatrixRecord getBlockInsert() {
		return blockInsert;
	}
	private ClipRectRecord getGroup() {
		return group;
	}
	private ObjectStyleRecord getBlockXref() {
		return blockXref;
	}
	private EllipseRecord getEllipse() {
		return ellipse;
	}
	private EllipticArcRecord getEllipseArc() {
		return ellipseArc;
	}
	private ShortOpRecord getBeginLink() {
		return beginLink;
	}
	private ShortIndexRecord getEndLink() {
		return endLink;
	}
	private LineRecord getLine() {
		return line;
	}
	private ImageRecord getImage() {
		return image;
	}
	private PointsRecord getPoints() {
		return points;
	}
	private SymbolsRecord getSymbols() {
		return symbols;
	}
	private PolygonRecord2 getPolygon() {
		return polygon;
	}
	private PolyPolygonRecord getPolyPolygon() {
		return polyPolygon;
	}
	private RectRecord getRect() {
		return rect;
	}
	private ArrowLine getThickLine() {
		return thickLine;
	}
	private PolygonRecord getThickPolygon() {
		return thickPolygon;
	}
	private CompressedDibRecord getDib() {
		return dib;
	}
	private SetHandleRecord getSetHandle() {
		return setHandle;
	}
	private PushBlockRecord getPushBlock() {
		return pushBlock;
	}
	private PopBlockRecord getPopBlock() {
		return popBlock;
	}
	private BeginEntityRecord getBeginEntity() {
		return beginEntity;
	}
	private IntPairSubRecord getEndEntity() {
		return endEntity;
	}
	private TextRecord getText() {
		return text;
	}
	private TrueTypeTextRecord getTrueTypeText() {
		return trueTypeText;
	}
	private TextStringRecord getTextString() {
		return textString;
	}
	private OverlayObjectRecord getOverlayObject() {
		return overlayObject;
	}
	private PathRecord getPath() {
		return path;
	}
	private ImageDataRecord getMetafile() {
		return metafile;
	}
	/**
	 * Returns the cached instance for recordType, so repeated calls for one type give the same
	 * object.
	 */
	public MetaRecord createRecord(int recordType) {
		MetaRecord record = null;
		switch (recordType) {
			// TYPE_POLY maps to PolygonRecord2, while TYPE_THICKPOLY maps to the separate
			// PolygonRecord.
			case MetaRecord.TYPE_POLY:
				record = getPolygon();
				break;
			case MetaRecord.TYPE_POLYPOLYGON:
				record = getPolyPolygon();
				break;
			case MetaRecord.TYPE_LINE:
				record = getLine();
				break;
			case MetaRecord.TYPE_THICKLINE:
				// TYPE_THICKLINE is served by ArrowLine.
				record = getThickLine();
				break;
			// ImageRecord reads its pixel data lazily, after readData has run.
			case MetaRecord.TYPE_MONOBITMAP:
				record = getImage();
				break;
			case MetaRecord.TYPE_RECT:
				record = getRect();
				break;
			case MetaRecord.TYPE_ELLIPSE:
				record = getEllipse();
				break;
			case MetaRecord.TYPE_DIB:
				record = getDib();
				break;
			case MetaRecord.TYPE_BLOCKINSERT:
				record = getBlockInsert();
				break;
			case MetaRecord.TYPE_THICKPOLY:
				record = getThickPolygon();
				break;
			case MetaRecord.TYPE_TTEXT:
				record = getTrueTypeText();
				break;
			case MetaRecord.TYPE_TSTRING:
				record = getTextString();
				break;
			case MetaRecord.TYPE_POINTS:
				record = getPoints();
				break;
			// TYPE_SYMBOLS is Integer.MIN_VALUE, the sign bit, and matches like any other code.
			case MetaRecord.TYPE_SYMBOLS:
				record = getSymbols();
				break;
			// TYPE_BEGINLINK is served by ShortOpRecord.
			case MetaRecord.TYPE_BEGINLINK:
				record = getBeginLink();
				break;
			// TYPE_ENDLINK is served by ShortIndexRecord.
			case MetaRecord.TYPE_ENDLINK:
				record = getEndLink();
				break;
			// TYPE_BLOCKXREF is served by ObjectStyleRecord.
			case MetaRecord.TYPE_BLOCKXREF:
				record = getBlockXref();
				break;
			case MetaRecord.TYPE_ELLIPARC:
				record = getEllipseArc();
				break;
			// TYPE_GROUP is served by ClipRectRecord.
			case MetaRecord.TYPE_GROUP:
				record = getGroup();
				break;
			case MetaRecord.TYPE_SETHANDLE:
				record = getSetHandle();
				break;
			case MetaRecord.TYPE_PUSHBLOCK:
				record = getPushBlock();
				break;
			case MetaRecord.TYPE_POPBLOCK:
				record = getPopBlock();
				break;
			case MetaRecord.TYPE_BEGINENTITY:
				record = getBeginEntity();
				break;
			// TYPE_ENDENTITY is served by IntPairSubRecord.
			case MetaRecord.TYPE_ENDENTITY:
				record = getEndEntity();
				break;
			case MetaRecord.TYPE_OVLOBJECT:
				record = getOverlayObject();
				break;
			case MetaRecord.TYPE_PATH:
				record = getPath();
				break;
			case MetaRecord.TYPE_TEXT:
				record = getText();
				break;
			// These two codes and TYPE_SETLINESTYLE leave record null, so the caller gets null
			// rather than the placeholder.
			case MetaRecord.TYPE_TEXTINDEX:
			case MetaRecord.TYPE_TEXTPOLYPOLYGON:
				break;
			case MetaRecord.TYPE_SETLINESTYLE:
				break;
			// TYPE_METAFILE is served by ImageDataRecord.
			case MetaRecord.TYPE_METAFILE:
				record = getMetafile();
				break;
			// Every other value gets the shared placeholder. This includes TYPE_EOM (0) and any
			// code that combines several type bits, such as 3.
			default:
				record = unknownRecord;
				break;
		}
		return record;
	}
}
