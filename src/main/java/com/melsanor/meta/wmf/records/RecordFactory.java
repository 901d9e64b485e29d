/*
 * Turns the function number in a record header into the Record object that will parse and dispatch
 * that record. createRecord switches on the function. End of file gives null; a function with a
 * dedicated class gives that class's single instance held by this factory; any other function is
 * logged, optionally added to a static set, and answered with the shared generic record. Because
 * instances are reused, a returned record still holds the previous data of its type until its read
 * method fills it again. getRecordName gives a printable name for a function number, and the
 * recording switch and its set are static, so every factory shares them.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.util.GeomEnumerator;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

/**
 * Provides the Record for a header's function. Each record type has one
 * instance per factory, which is reused.
 * 
 */
public class RecordFactory
{

    private static final boolean traceEnabled = false;
    
    
    /** marks the end of the file */
    public static final short META_EOF = 0x0000;
    
    // bkcolor
    public static final short META_SETBKCOLOR = 0x201;

    // bkmode
    public static final short META_SETBKMODE = 0x0102;
    
    // map mode
    public static final short META_SETMAPMODE = 0x0103;

    // rop2
    public static final short META_SETROP2 = 0x0104;
    
    // relative stuff -- unused according to spec.
    public static final short META_SETRELABS = 0x0105;
    
    // polyfill mode
    public static final short META_SETPOLYFILLMODE = 0x0106;
    
    // stretchblt modes
    public static final short META_SETSTRETCHBLTMODE = 0x0107;
    
    // textcharextra
    public static final short META_SETTEXTCHAREXTRA = 0x0108;
    
    // SetLayout
    public static final short META_SETLAYOUT = 0x0149;

    // textcolor
    public static final short META_SETTEXTCOLOR = 0x0209;
    
    // set text justification
    public static final short META_SETTEXTJUSTIFICATION = 0x020a;

    // window org
    public static final short META_SETWINDOWORG = 0x020b;
    
    // window ext 
    public static final short META_SETWINDOWEXT = 0x020c;

    // viewport org
    public static final short META_SETVIEWPORTORG = 0x020d;
    
    // viewport ext
    public static final short META_SETVIEWPORTEXT = 0x020e;

    // offset window org
    public static final short META_OFFSETWINDOWORG = 0x020f;

    // scalewindowext
    public static final short META_SCALEWINDOWEXT = 0x0410;

    // offset viewport org
    public static final short META_OFFSETVIEWPORTORG = 0x211;

    // scale viewport extents
    public static final short META_SCALEVIEWPORTEXT = 0x0412;

    // lineto
    public static final short META_LINETO = 0x0213; 

    // moveto
    public static final short META_MOVETO = 0x0214;

    // excludeCliprect
    public static final short META_EXCLUDECLIPRECT = 0x0415;

    // intersectCliprect
    public static final short META_INTERSECTCLIPRECT = 0x0416;

    // arc
    public static final short META_ARC = 0x0817;

    // ellipse
    public static final short META_ELLIPSE = 0x0418;

    // floodfill
    public static final short META_FLOODFILL = 0x0419;

    // pie
    public static final short META_PIE = 0x081a;

    // rectangle
    public static final short META_RECTANGLE = 0x041b;

    // roundrect
    public static final short META_ROUNDRECT = 0x061c;

    // patblt
    public static final short META_PATBLT = 0x061d;

    // saveDC
    public static final short META_SAVEDC = 0x001e;

    // set pixel
    public static final short META_SETPIXEL = 0x041f;

    // offset clipregion
    public static final short META_OFFSETCLIPRGN = 0x0220;

    // textout
    public static final short META_TEXTOUT = 0x0521;

    // bitblt
    public static final short META_BITBLT = 0x0922;

    // stretchblt
    public static final short META_STRETCHBLT = 0x0b23;

    // polygon
    public static final short META_POLYGON = 0x0324;

    // polyline
    public static final short META_POLYLINE = 0x0325;    

    // Escape
    public static final short META_ESCAPE = 0x0626;    

    // Restore DC
    public static final short META_RESTOREDC = 0x0127;    

    // Fill region
    public static final short META_FILLREGION = 0x0228;  
  
    // Frame region
    public static final short META_FRAMEREGION = 0x0429;  

    // Invert Region
    public static final short META_INVERTREGION = 0x012a; 

    // Paint Region
    public static final short META_PAINTREGION = 0x012b; 

    // Select Clip Region
    public static final short META_SELECTCLIPREGION = 0x012c; 

    // Select object
    public static final short META_SELECTOBJECT = 0x012d;

    // SetTextAlign
    public static final short META_SETTEXTALIGN = 0x012e;

    // Chord
    public static final short META_CHORD = 0x0830;  
    
    // Create Brush indirect
    public static final short META_CREATEBRUSHINDIRECT = 0x02fc;

    // Create Pen indirect
    public static final short META_CREATEPENINDIRECT = 0x02fa;

    // Create Font indirect
    public static final short META_CREATEFONTINDIRECT = 0x02fb;

    // Create Palette
    public static final short META_CREATEPALETTE = 0x00f7;

    // Create Pattern Brush
    public static final short META_CREATEPATTERNBRUSH = 0x01f9;

    // Create Region indirect
    public static final short META_CREATEREGION = 0x06ff;

    // Mapper flags
    public static final short META_SETMAPPERFLAGS = 0x0231;

    // Extended text out
    public static final short META_EXTTEXTOUT = 0x0a32;

    // Set device-dependent bits
    public static final short META_SETDIBTODEV = 0x0d33;

    // Select Palette
    public static final short META_SELECTPALETTE = 0x0234;

    // Realize the palette
    public static final short META_REALIZEPALETTE = 0x0035;

    // Animate palettes
    public static final short META_ANIMATEPALETTE = 0x0436;

    // Set Palette Entries
    public static final short META_SETPALENTRIES = 0x0037;

    // Poly Polygon
    public static final short META_POLYPOLYGON = 0x0538;

    // Resize the palette
    public static final short META_RESIZEPALETTE = 0x0139;

    // Device bitmap bit-bit
    public static final short META_DIBBITBLT = 0x0940;
    
    // Device bitmap stretch bit-bit
    public static final short META_DIBSTRETCHBLT = 0x0b41;

    // Create pattern brush from a DIB
    public static final short META_DIBCREATEPATTERNBRUSH = 0x0142;

    // DIB stretch
    public static final short META_STRETCHDIB = 0x0f43;

    // Extended flood fill
    public static final short META_EXTFLOODFILL = 0x0548;

    // destroy a handle and its object.
    public static final short META_DELETEOBJECT = 0x01f0;

    
    /**
     * One instance of every dedicated record class is built with the factory and kept for its
     * whole life. createRecord never creates a record, so one factory can never supply two live
     * records of the same type at once: asking again returns the same object.
     */
    private Arc arcRecord = new Arc();
    private CreateBrushIndirectRecord createBrushIndirectRecord =
        new CreateBrushIndirectRecord();
    private CreateFontIndirectRecord createFontIndirectRecord =
        new CreateFontIndirectRecord();
    private CreatePaletteRecord createPaletteRecord = new CreatePaletteRecord();
    private CreatePenIndirectRecord createPenIndirectRecord =
        new CreatePenIndirectRecord();
    private CreateRegionRecord createRegionRecord = new CreateRegionRecord();
    private DeleteObjectRecord deleteObjectRecord = new DeleteObjectRecord();
    private DibBitBltRecord dibBitBltRecord = new DibBitBltRecord();
    private DibCreatePatternBrushRecord dibCreatePatternBrushRecord =
        new DibCreatePatternBrushRecord();
    private DibStretchBltRecord dibStretchBltRecord = new DibStretchBltRecord();
    private EllipseRecord ellipseRecord = new EllipseRecord();
    private EscapeRecord escapeRecord = new EscapeRecord();
    private ExtTextOutRecord extTextOutRecord = new ExtTextOutRecord();
    private IntersectClipRectRecord intersectClipRectRecord =
        new IntersectClipRectRecord();
    private LineToRecord lineToRecord = new LineToRecord();
    private MoveToRecord moveToRecord = new MoveToRecord();
    private OffsetWindowOrgRecord offsetWindowOrgRecord =
        new OffsetWindowOrgRecord();
    private PatBltRecord patBltRecord = new PatBltRecord();
    private PieRecord pieRecord = new PieRecord();
    private Polygon polygonRecord = new Polygon();
    private Polyline polylineRecord = new Polyline();
    private PolyPolygonRecord polyPolygonRecord = new PolyPolygonRecord();
    private Rectangle2 rectangleRecord = new Rectangle2();
    private RestoreDcRecord restoreDcRecord = new RestoreDcRecord();
    private RoundRectRecord roundRectRecord = new RoundRectRecord();
    private SaveDcRecord saveDcRecord = new SaveDcRecord();
    private SetPixelRecord setPixelRecord = new SetPixelRecord();
    private ScaleViewportExtRecord scaleViewportExtRecord =
        new ScaleViewportExtRecord();
    private ScaleWindowExtRecord scaleWindowExtRecord =
        new ScaleWindowExtRecord();
    private SelectClipRegionRecord selectClipRegionRecord =
        new SelectClipRegionRecord();
    private SelectObjectRecord selectObjectRecord = new SelectObjectRecord();
    private SelectPaletteRecord selectPaletteRecord = new SelectPaletteRecord();
    private SetBkColorRecord setBkColorRecord = new SetBkColorRecord();
    private SetBkModeRecord setBkModeRecord = new SetBkModeRecord();
    private SetMapModeRecord setMapModeRecord = new SetMapModeRecord();
    private SetPolyFillModeRecord setPolyFillModeRecord =
        new SetPolyFillModeRecord();
    private SetRop2Record setRop2Record = new SetRop2Record();
    private SetTextAlignRecord setTextAlignRecord = new SetTextAlignRecord();
    private SetTextColorRecord setTextColorRecord = new SetTextColorRecord();
    private SetViewportExtRecord setViewportExtRecord =
        new SetViewportExtRecord();
    private SetViewportOrgRecord setViewportOrgRecord =
        new SetViewportOrgRecord();
    private SetWindowExtRecord setWindowExtRecord = new SetWindowExtRecord();
    private SetWindowOrgRecord setWindowOrgRecord = new SetWindowOrgRecord();
    private StretchDibRecord stretchDibRecord = new StretchDibRecord();
    private TextOutRecord textOutRecord = new TextOutRecord();
    /**
     * This one generic instance answers every function that has no case of its own, so consecutive
     * unsupported functions with different numbers all share it.
     */
    private GenericRecord genericRecord = new GenericRecord();

    /**
     * The getters are protected so subclasses can reach the shared instances, and final so a
     * subclass cannot substitute a different instance through them. createRecord always goes
     * through these getters rather than the fields.
     */
    protected final Arc getArcRecord()
    {
        return this.arcRecord;
    }

    protected final CreateBrushIndirectRecord getCreateBrushIndirectRecord()
    {
        return this.createBrushIndirectRecord;
    }

    protected final CreateFontIndirectRecord getCreateFontIndirectRecord()
    {
        return this.createFontIndirectRecord;
    }

    protected final CreatePaletteRecord getCreatePaletteRecord()
    {
        return this.createPaletteRecord;
    }

    protected final CreatePenIndirectRecord getCreatePenIndirectRecord()
    {
        return this.createPenIndirectRecord;
    }

    protected final CreateRegionRecord getCreateRegionRecord()
    {
        return this.createRegionRecord;
    }

    protected final DeleteObjectRecord getDeleteObjectRecord()
    {
        return this.deleteObjectRecord;
    }

    protected final DibBitBltRecord getDibBitBltRecord()
    {
        return this.dibBitBltRecord;
    }

    protected final DibCreatePatternBrushRecord getDibCreatePatternBrushRecord()
    {
        return this.dibCreatePatternBrushRecord;
    }

    protected final DibStretchBltRecord getDibStretchBltRecord()
    {
        return this.dibStretchBltRecord;
    }

    protected final EllipseRecord getEllipseRecord()
    {
        return this.ellipseRecord;
    }

    protected final EscapeRecord getEscapeRecord()
    {
        return this.escapeRecord;
    }

    protected final ExtTextOutRecord getExtTextOutRecord()
    {
        return this.extTextOutRecord;
    }

    protected final IntersectClipRectRecord getIntersectClipRectRecord()
    {
        return this.intersectClipRectRecord;
    }

    protected final LineToRecord getLineToRecord()
    {
        return this.lineToRecord;
    }

    protected final MoveToRecord getMoveToRecord()
    {
        return this.moveToRecord;
    }

    protected final OffsetWindowOrgRecord getOffsetWindowOrgRecord()
    {
        return this.offsetWindowOrgRecord;
    }

    protected final PatBltRecord getPatBltRecord()
    {
        return this.patBltRecord;
    }

    protected final PieRecord getPieRecord()
    {
        return this.pieRecord;
    }

    protected final Polygon getPolygonRecord()
    {
        return this.polygonRecord;
    }

    protected final Polyline getPolylineRecord()
    {
        return this.polylineRecord;
    }

    protected final PolyPolygonRecord getPolyPolygonRecord()
    {
        return this.polyPolygonRecord;
    }

    protected final Rectangle2 getRectangleRecord()
    {
        return this.rectangleRecord;
    }

    protected final RestoreDcRecord getRestoreDcRecord()
    {
        return this.restoreDcRecord;
    }

    protected final RoundRectRecord getRoundRectRecord()
    {
        return this.roundRectRecord;
    }

    protected final SaveDcRecord getSaveDcRecord()
    {
        return this.saveDcRecord;
    }

    protected final SetPixelRecord getSetPixelRecord()
    {
        return this.setPixelRecord;
    }

    protected final ScaleViewportExtRecord getScaleViewportExtRecord()
    {
        return this.scaleViewportExtRecord;
    }

    protected final ScaleWindowExtRecord getScaleWindowExtRecord()
    {
        return this.scaleWindowExtRecord;
    }

    protected final SelectClipRegionRecord getSelectClipRegionRecord()
    {
        return this.selectClipRegionRecord;
    }

    protected final SelectObjectRecord getSelectObjectRecord()
    {
        return this.selectObjectRecord;
    }

    protected final SelectPaletteRecord getSelectPaletteRecord()
    {
        return this.selectPaletteRecord;
    }

    protected final SetBkColorRecord getSetBkColorRecord()
    {
        return this.setBkColorRecord;
    }

    protected final SetBkModeRecord getSetBkModeRecord()
    {
        return this.setBkModeRecord;
    }

    protected final SetMapModeRecord getSetMapModeRecord()
    {
        return this.setMapModeRecord;
    }

    protected final SetPolyFillModeRecord getSetPolyFillModeRecord()
    {
        return this.setPolyFillModeRecord;
    }

    protected final SetRop2Record getSetRop2Record()
    {
        return this.setRop2Record;
    }

    protected final SetTextAlignRecord getSetTextAlignRecord()
    {
        return this.setTextAlignRecord;
    }

    protected final SetTextColorRecord getSetTextColorRecord()
    {
        return this.setTextColorRecord;
    }

    protected final SetViewportExtRecord getSetViewportExtRecord()
    {
        return this.setViewportExtRecord;
    }

    protected final SetViewportOrgRecord getSetViewportOrgRecord()
    {
        return this.setViewportOrgRecord;
    }

    protected final SetWindowExtRecord getSetWindowExtRecord()
    {
        return this.setWindowExtRecord;
    }

    protected final SetWindowOrgRecord getSetWindowOrgRecord()
    {
        return this.setWindowOrgRecord;
    }

    protected final StretchDibRecord getStretchDibRecord()
    {
        return this.stretchDibRecord;
    }

    protected final TextOutRecord getTextOutRecord()
    {
        return this.textOutRecord;
    }

    protected final GenericRecord getGenericRecord()
    {
        return this.genericRecord;
    }

    /**
     * Creates an empty record header.
     */
    public RecordHeader createRecordHeader()
    {
        // Unlike records, a new header is made on every call. Its size and function stay zero
        // until read fills them, and function zero is META_EOF, so passing an unread header to
        // createRecord returns null.
        return new RecordHeader();
    }
    
    
    /**
     * Returns the Record for the function number of the header, the generic
     * record for functions without a dedicated type, or null at the end of
     * the file.
     * 
     * @param arg	the header with the function number.
     */
    public Record createRecord(RecordHeader arg)
    {
        // Stays null only for META_EOF; every other function reaches a branch that assigns it.
        Record r = null;
        
        // The function is a signed short, and every case constant here lies between 0 and 0x0f43.
        // A function with the high bit set is therefore negative and always ends in the default
        // branch.
        switch (arg.getFunction())
        {
            // Returning null is how the end of the record stream is reported; there is no record
            // object for it.
            case META_EOF :
            {
                break;
            }

            // Each dedicated case only picks the instance. None of them reads data or checks the
            // header size, so a size that disagrees with what the record's read method consumes is
            // not detected here.
            case META_SAVEDC :
            {
                r = getSaveDcRecord();
                break;
            }

            case META_CREATEPALETTE :
            {
                r = getCreatePaletteRecord();
                break;
            }


            case META_SETBKCOLOR :
            {
                r = getSetBkColorRecord();
                break;
            }


            case META_SETBKMODE :
            {
                r = getSetBkModeRecord();
                break;
            }


            case META_SETMAPMODE :
            {
                r = getSetMapModeRecord();
                break;
            }


            case META_SETROP2 :
            {
                r = getSetRop2Record();
                break;
            }


            case META_SETPOLYFILLMODE :
            {
                r = getSetPolyFillModeRecord();
                break;
            }


            case META_SETTEXTCOLOR :
            {
                r = getSetTextColorRecord();
                break;
            }


            case META_SETWINDOWORG :
            {
                r = getSetWindowOrgRecord();
                break;
            }


            case META_SETWINDOWEXT :
            {
                r = getSetWindowExtRecord();
                break;
            }


            case META_OFFSETWINDOWORG :
            {
                r = getOffsetWindowOrgRecord();
                break;
            }


            case META_SCALEWINDOWEXT :
            {
                r = getScaleWindowExtRecord();
                break;
            }


            case META_SCALEVIEWPORTEXT :
            {
                r = getScaleViewportExtRecord();
                break;
            }


            case META_SETVIEWPORTORG :
            {
                r = getSetViewportOrgRecord();
                break;
            }


            case META_SETVIEWPORTEXT :
            {
                r = getSetViewportExtRecord();
                break;
            }


            case META_LINETO :
            {
                r = getLineToRecord();
                break;
            }


            case META_MOVETO :
            {
                r = getMoveToRecord();
                break;
            }


            case META_INTERSECTCLIPRECT :
            {
                r = getIntersectClipRectRecord();
                break;
            }


            // The returned Arc keeps the point and rectangle objects it was built with and refills
            // them on every read.
            case META_ARC :
            {
                r = getArcRecord();
                break;
            }


            case META_ELLIPSE :
            {
                r = getEllipseRecord();
                break;
            }


            case META_PIE :
            {
                r = getPieRecord();
                break;
            }


            case META_RECTANGLE :
            {
                r = getRectangleRecord();
                break;
            }


            case META_ROUNDRECT :
            {
                r = getRoundRectRecord();
                break;
            }


            case META_PATBLT :
            {
                r = getPatBltRecord();
                break;
            }


            case META_SETPIXEL :
            {
                r = getSetPixelRecord();
                break;
            }


            case META_TEXTOUT :
            {
                r = getTextOutRecord();
                break;
            }


            // Polygon and polyline records get separate instances, each with its own point list,
            // so reading one never disturbs the other even though Polygon extends Polyline.
            case META_POLYGON :
            {
                r = getPolygonRecord();
                break;
            }


            case META_POLYLINE :
            {
                r = getPolylineRecord();
                break;
            }


            case META_ESCAPE :
            {
                r = getEscapeRecord();
                break;
            }


            case META_RESTOREDC :
            {
                r = getRestoreDcRecord();
                break;
            }


            case META_SELECTCLIPREGION :
            {
                r = getSelectClipRegionRecord();
                break;
            }


            case META_SELECTOBJECT :
            {
                r = getSelectObjectRecord();
                break;
            }


            case META_SETTEXTALIGN :
            {
                r = getSetTextAlignRecord();
                break;
            }


            case META_CREATEBRUSHINDIRECT :
            {
                r = getCreateBrushIndirectRecord();
                break;
            }


            case META_CREATEPENINDIRECT :
            {
                r = getCreatePenIndirectRecord();
                break;
            }


            case META_CREATEFONTINDIRECT :
            {
                r = getCreateFontIndirectRecord();
                break;
            }


            case META_CREATEREGION :
            {

                r = getCreateRegionRecord();
                break;
            }


            case META_EXTTEXTOUT :
            {
                r = getExtTextOutRecord();
                break;
            }


            case META_DELETEOBJECT :
            {
                r = getDeleteObjectRecord();
                break;
            }


            case META_POLYPOLYGON :
            {
                r = getPolyPolygonRecord();
                break;
            }


            case META_DIBCREATEPATTERNBRUSH :
            {
                r = getDibCreatePatternBrushRecord();
                break;
            }


            case META_DIBSTRETCHBLT :
            {
                r = getDibStretchBltRecord();
                break;
            }


            case META_STRETCHDIB :
            {
                r = getStretchDibRecord();
                break;
            }


            case META_DIBBITBLT :
            {
                r = getDibBitBltRecord();
                break;
            }


            case META_SELECTPALETTE :
            {
                r = getSelectPaletteRecord();
                break;
            }


            // Every function without a case above comes here. That includes named constants such
            // as META_SETSTRETCHBLTMODE, META_FLOODFILL or META_BITBLT, as well as numbers with no
            // constant at all.
            default :
            {
                // Adds a description only for the functions listed in logUnsupported. For example,
                // 0x0107 logs the stretch-mode note, while a number not listed there logs nothing
                // at this step.
                logUnsupported(arg.getFunction());
                // Runs for every function in the default branch, but stores it only when recording
                // has been switched on with setRecording(true).
                recordFunction(arg.getFunction());
                r = getGenericRecord();
                // The size is the header's count of 16-bit words. Integer.toHexString receives the
                // short sign-extended, so a function with the high bit set prints as eight hex
                // digits beginning with ffff.
                Messages.debugMsg(50, "Using generic for function 0x"
                    + Integer.toHexString(arg.getFunction()) + ", length (shorts) = "
                    + arg.getSize());
                break;
            }
        }
        
        // The caller gets null, one of this factory's dedicated instances, or the generic
        // instance, and never a fresh object.
        return r;
    }


    // logs a description of known but unsupported functions
    private static void logUnsupported(int function)
    {
        // A message stays null when the function is not one of the listed cases, and then nothing
        // is logged.
        String msg = null;
        
        switch (function)
        {
            case META_SETLAYOUT :
            {
                msg = "META_SETLAYOUT defines layout orientation options.";
                break;
            }


            case META_SETTEXTJUSTIFICATION :
            {
                msg =
                    "META_SETTEXTJUSTIFICATION defines the amount of space to add to the break chars in a string of text.";
                break;
            }


            case META_SETTEXTCHAREXTRA :
            {
                msg = "META_SETTEXTCHAREXTRA sets intercharacter spacing";
                break;
            }


            case META_SETSTRETCHBLTMODE :
            {
                msg =
                    "META_SETSTRETCHBLTMODE defines the bitmap stretching mode -- first word is mode (3 is COLORONCOLOR)";
                break;
            }


            case META_REALIZEPALETTE :
            {
                msg =
                    "META_REALIZEPALETTE maps selected palette to system palette";
                break;
            }


            case META_SETRELABS :
            {
                msg =
                    "META_SETRELABS is reserved and not supported according to WMF spec.";
                break;
            }


            case META_CREATEREGION :
            {
                msg = "META_CREATEREGION creates a region object in the object table.";
                break;
            }


            case META_SETPIXEL :
            {
                msg = "META_SETPIXEL sets pixel (x,y) to specified colour.";
                break;
            }


            default :
            {
                break;
            }
        }

        if (msg != null)
        {
            Messages.debugMsg(50, "Unsupported 0x"
                + Integer.toHexString(function) + " = " + msg);
        }
    }


	/** Returns the symbolic name of a function number, or "UNKNOWN". */
	public static String getRecordName(int n)
	{
		// This is the result for any number without a case. Among this class's constants that is
		// only META_EOF, so getRecordName(0) returns "UNKNOWN", while getRecordName(0x0324)
		// returns "META_POLYGON".
		String s = "UNKNOWN";

		// Names every other constant of the class, including functions that createRecord sends to
		// the generic record, such as META_FLOODFILL or META_SETPALENTRIES. That makes it usable
		// for labelling the numbers gathered by the recording set.
		switch (n)
		{
			case META_SAVEDC :
			{
				s = "META_SAVEDC";
				break;
			}

			
			case META_CREATEPALETTE :
			{
				s = "META_CREATEPALETTE";
				break;
			}

			
			case META_SETPALENTRIES :
			{
				s = "META_SETPALENTRIES";
				break;
			}

			
			case META_SETBKCOLOR :
			{
				s = "META_SETBKCOLOR";
				break;
			}

			
			case META_SETBKMODE :
			{
				s = "META_SETBKMODE";
				break;
			}

			
			case META_SETMAPMODE :
			{
				s = "META_SETMAPMODE";
				break;
			}

			
			case META_SETROP2 :
			{
				s = "META_SETROP2";
				break;
			}

			
			case META_SETRELABS :
			{
				s = "META_SETRELABS";
				break;
			}

			
			case META_SETPOLYFILLMODE :
			{
				s = "META_SETPOLYFILLMODE";
				break;
			}

			
			case META_SETSTRETCHBLTMODE :
			{
				s = "META_SETSTRETCHBLTMODE";
				break;
			}

			
			case META_SETTEXTCHAREXTRA :
			{
				s = "META_SETTEXTCHAREXTRA";
				break;
			}

			
			case META_SETLAYOUT :
			{
				s = "META_SETLAYOUT";
				break;
			}

			
			case META_SETTEXTCOLOR :
			{
				s = "META_SETTEXTCOLOR";
				break;
			}

			
			case META_SETTEXTJUSTIFICATION :
			{
				s = "META_SETTEXTJUSTIFICATION";
				break;
			}

			
			case META_SETWINDOWORG :
			{
				s = "META_SETWINDOWORG";
				break;
			}

			
			case META_SETWINDOWEXT :
			{
				s = "META_SETWINDOWEXT";
				break;
			}

			
			case META_OFFSETWINDOWORG :
			{
				s = "META_OFFSETWINDOWORG";
				break;
			}

			
			case META_SCALEWINDOWEXT :
			{
				s = "META_SCALEWINDOWEXT";
				break;
			}

			
			case META_OFFSETVIEWPORTORG :
			{
				s = "META_OFFSETVIEWPORTORG";
				break;
			}

			
			case META_SCALEVIEWPORTEXT :
			{
				s = "META_SCALEVIEWPORTEXT";
				break;
			}

			
			case META_SETVIEWPORTORG :
			{
				s = "META_SETVIEWPORTORG";
				break;
			}

			
			case META_SETVIEWPORTEXT :
			{
				s = "META_SETVIEWPORTEXT";
				break;
			}

			
			case META_LINETO :
			{
				s = "META_LINETO";
				break;
			}

			
			case META_MOVETO :
			{
				s = "META_MOVETO";
				break;
			}

			
			case META_EXCLUDECLIPRECT :
			{
				s = "META_EXCLUDECLIPRECT";
				break;
			}

			
			case META_INTERSECTCLIPRECT :
			{
				s = "META_INTERSECTCLIPRECT";
				break;
			}

			
			case META_ARC :
			{
				s = "META_ARC";
				break;
			}

			
			case META_ELLIPSE :
			{
				s = "META_ELLIPSE";
				break;
			}

			
			case META_FLOODFILL :
			{
				s = "META_FLOODFILL";
				break;
			}

			
			case META_PIE :
			{
				s = "META_PIE";
				break;
			}

			
			case META_RECTANGLE :
			{
				s = "META_RECTANGLE";
				break;
			}

			
			case META_ROUNDRECT :
			{
				s = "META_ROUNDRECT";
				break;
			}

			
			case META_PATBLT :
			{
				s = "META_PATBLT";
				break;
			}

			
			case META_SETPIXEL :
			{
				s = "META_SETPIXEL";
				break;
			}

			
			case META_TEXTOUT :
			{
				s = "META_TEXTOUT";
				break;
			}

			
			case META_OFFSETCLIPRGN :
			{
				s = "META_OFFSETCLIPRGN";
				break;
			}

			
			case META_BITBLT :
			{
				s = "META_BITBLT";
				break;
			}

			
			case META_STRETCHBLT :
			{
				s = "META_STRETCHBLT";
				break;
			}

			
			case META_POLYGON :
			{
				s = "META_POLYGON";
				break;
			}

				
			case META_POLYLINE :
			{
				s = "META_POLYLINE";
				break;
			}

				
			case META_ESCAPE :
			{
				s = "META_ESCAPE";
				break;
			}

				
			case META_RESTOREDC :
			{
				s = "META_RESTOREDC";
				break;
			}

				
			case META_FILLREGION :
			{
				s = "META_FILLREGION";
				break;
			}
			  
				
			case META_FRAMEREGION :
			{
				s = "META_FRAMEREGION";
				break;
			}
  
				
			case META_INVERTREGION :
			{
				s = "META_INVERTREGION";
				break;
			}
				
				
			case META_PAINTREGION :
			{
				s = "META_PAINTREGION";
				break;
			}

				
			case META_SELECTCLIPREGION :
			{
				s = "META_SELECTCLIPREGION";
				break;
			}

				
			case META_SELECTOBJECT :
			{
				s = "META_SELECTOBJECT";
				break;
			}

				
			case META_SETTEXTALIGN :
			{
				s = "META_SETTEXTALIGN";
				break;
			}

				
			case META_CHORD :
			{
				s = "META_CHORD";
				break;
			}

				
			case META_CREATEBRUSHINDIRECT :
			{
				s = "META_CREATEBRUSHINDIRECT";
				break;
			}
			
				
				
			case META_CREATEPENINDIRECT :
			{
				s = "META_CREATEPENINDIRECT";
				break;
			}

				
			case META_CREATEFONTINDIRECT :
			{
				s = "META_CREATEFONTINDIRECT";
				break;
			}

				
			case META_SETMAPPERFLAGS :
			{
				s = "META_SETMAPPERFLAGS";
				break;
			}

				
			case META_EXTTEXTOUT :
			{
				s = "META_EXTTEXTOUT";
				break;
			}

				
			case META_SETDIBTODEV :
			{
				s = "META_SETDIBTODEV";
				break;
			}

				
			case META_SELECTPALETTE :
			{
				s = "META_SELECTPALETTE";
				break;
			}

				
			case META_REALIZEPALETTE :
			{
				s = "META_REALIZEPALETTE";
				break;
			}

				
			case META_ANIMATEPALETTE :
			{
				s = "META_ANIMATEPALETTE";
				break;
			}

				
			case META_POLYPOLYGON :
			{
				s = "META_POLYPOLYGON";
				break;
			}

				
			case META_RESIZEPALETTE :
			{
				s = "META_RESIZEPALETTE";
				break;
			}

				
			case META_DIBBITBLT :
			{
				s = "META_DIBBITBLT";
				break;
			}
			
				
			case META_DIBSTRETCHBLT :
			{
				s = "META_DIBSTRETCHBLT";
				break;
			}

				
			case META_DIBCREATEPATTERNBRUSH :
			{
				s = "META_DIBCREATEPATTERNBRUSH";
				break;
			}

				
			case META_STRETCHDIB :
			{
				s = "META_STRETCHDIB";
				break;
			}

				
			case META_EXTFLOODFILL :
			{
				s = "META_EXTFLOODFILL";
				break;
			}
			
				
			case META_DELETEOBJECT :
			{
				s = "META_DELETEOBJECT";
				break;
			}

				
			case META_CREATEPATTERNBRUSH :
			{
				s = "META_CREATEPATTERNBRUSH";
				break;
			}

				
			case META_CREATEREGION :
			{
				s = "META_CREATEREGION";
				break;
			}

				
		}

		return s;
	}

	
	/** 
	 * Used to keep track of those types of records 
	 * that fell back to the generic record.
	 */
	private static boolean recordingEnabled = false;
	/**
	 * Holds the function numbers seen in the default branch of createRecord and is used as a set:
	 * the key is the function, and every value is the same placeholder object. It is static, so
	 * all factories share one set.
	 */
	private static IntHashtable recordedFunctions = new IntHashtable();
	/**
	 * Only the keys are exposed through getRecordedFunctions; this object merely fills the value
	 * slot.
	 */
	private static Object placeholder = new Object();
	
	
	/**
	 * Records a function that fell back to the generic record, if recording is enabled.
	 */
	private static void recordFunction(int function)
	{
		// With recording off, the default branch still calls this method, but nothing is stored.
		if (recordingEnabled)
		{
			recordedFunctions.put(function, placeholder);
		}
	}


	/**
	 * Returns the recorded function numbers.
	 */
	public static GeomEnumerator getRecordedFunctions()
	{
		// Returns an enumeration of the keys only. Read it before calling setRecording again,
		// because that call clears the set.
		return recordedFunctions.keys();
	}


	/**
	 * Turns recording of functions that fall back to the generic record on or
	 * off, and clears what was recorded so far.
	 */
	public static void setRecording(boolean enable)
	{
		// Enabling and disabling both clear the set. The usable order is therefore
		// setRecording(true), then reading the records, then getRecordedFunctions, and only after
		// that setRecording(false).
		recordingEnabled = enable;
		recordedFunctions.clear();
	}

}
