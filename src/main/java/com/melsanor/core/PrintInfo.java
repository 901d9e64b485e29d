package com.melsanor.core;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The <code>PrintInfo</code> encapsulates print information in order to
 * provide required information to external components involved in the
 * printing process.
 */
public class PrintInfo implements Serializable
{
    /**
     * Changing this value makes previously serialized instances unreadable, so keep it fixed while
     * the field layout stays compatible.
     */
    static final long serialVersionUID = 1774672828999572310L;

    /**
     * The printer data.
     */
    public int printerData = 0;

    /**
     * The printer page size.
     */

    public Rectangle printerPageSize = null;

    /**
     * The Y resolution of the printer.
     */
    public int printerResY = 0;

    /**
     * The X resolution of the printer.
     */
    public int printerResX = 0;

    /**
     * The printer paper size.
     */
    public int printerPaperSize = 0;

    /**
     * The name of the file currently being printed.
     */
    public String fileName = null;

    /**
     * The name of the temporary file that is to be printed.
     */
    public static final String TEMPNAME = "jvueprint.tmp";//$NON-NLS-1$

    /**
     * The header text for the upper left corner of the page.
     */
    public String headersTopLeftText = null;

    /**
     * The header text for the top center of the page.
     */
    public String headersTopCenterText = null;

    /**
     * The header text for the upper right corner of the page.
     */
    public String headersTopRightText = null;

    /**
     * The header text for the lower left corner of the page.
     */
    public String headersBottomLeftText = null;

    /**
     * The header text for the bottom center of the page.
     */
    public String headersBottomCenterText = null;

    /**
     * The header text for the lower right corner of the page.
     */
    public String headersBottomRightText = null;

    /**
     * The name of the header font.
     */
    public String headersFontName = null;

    /**
     * The header font size.
     */
    public int headersFontSize = 0;

    /**
     * The marker indicating an italic font is to be used.
     */
    public boolean headersFontIsItalic = false;

    /**
     * The marker indicating a bold font is to be used.
     */
    public boolean headersFontIsBold = false;

    /**
     * Marker indicating that the headers are aligned to the margins.
     */
    public boolean headersAlignedToMargins = false;

    /**
     * The watermark text.
     */
    public String watermarkText = null;

    /**
     * The watermark orientation.
     */
    public int watermarkOrientation = 0;

    /**
     * The name of the watermark font.
     */
    public String watermarkFontName = null;

    /**
     * The watermark font size.
     */
    public int watermarkFontSize = 0;

    /**
     * The marker indicating an italic watermark font is to be used.
     */
    public boolean watermarkFontIsItalic = false;

    /**
     * The marker indicating a bold watermark font is to be used.
     */
    public boolean watermarkFontIsBold = false;

    /**
     * Marker indicating that the watermark is displayed on top of the image.
     */
    public boolean watermarkIsOnTop = true;

    /**
     * The alpha value used to display the watermark in an image.
     */
    public int watermarkAlpha = 128;

    /**
     * The list of markups currently applied to the document being printed.
     */
    public String[] markups = null;

    /**
     * Encapsulation of symbols and stamps in <code>MarkupInfo</code> object.
     */
    public MarkupInfo markupInfo = null;

    /**
     * Encapsulation of overlays in <code>OverlayInfo</code> object.
     */
    public OverlayInfo[] overlays = null;

    /**
     * The array of properties in <code>Property</code> object.
     */
    public Property[] properties = null;

    /**
     * The scale to print the image at
     */
    public double printScale = 1.0;

    /**
     * The starting page for printing.
     */
    public boolean startPage = true;

    /**
     * The ending page for printing.
     */
    public boolean endPage = true;

    /**
     * The printer needs to use the Device Independent Bitmap (DIB) for header
     * and footer.
     */
    public boolean forceUseDIB = false;

    /**
     * Creates a new print parameters object.
     */
    public PrintInfo()
    {
        super();
    }

    /**
     * Creates a new print parameters object initialized with a copy of the
     * fields from the specified parameters object.
     *
     * @param src
     *      The parameters object to copy.
     */
    public PrintInfo(PrintInfo src)
    {
        super();
        // The copy is shallow: the page size rectangle and every array and info object are shared
        // with the source, so changing one in place changes both.
        fileName = src.fileName;
        printerData = src.printerData;
        printerPageSize = src.printerPageSize;
        printerResY = src.printerResY;
        printerResX = src.printerResX;
        printerPaperSize = src.printerPaperSize;
        headersTopLeftText = src.headersTopLeftText;
        headersTopCenterText = src.headersTopCenterText;
        headersTopRightText = src.headersTopRightText;
        headersBottomLeftText = src.headersBottomLeftText;
        headersBottomCenterText = src.headersBottomCenterText;
        headersBottomRightText = src.headersBottomRightText;
        headersFontName = src.headersFontName;
        headersFontSize = src.headersFontSize;
        headersFontIsItalic = src.headersFontIsItalic;
        headersFontIsBold = src.headersFontIsBold;
        headersAlignedToMargins = src.headersAlignedToMargins;
        watermarkText = src.watermarkText;
        watermarkOrientation = src.watermarkOrientation;
        watermarkFontName = src.watermarkFontName;
        watermarkFontSize = src.watermarkFontSize;
        watermarkFontIsItalic = src.watermarkFontIsItalic;
        watermarkFontIsBold = src.watermarkFontIsBold;
        watermarkIsOnTop = src.watermarkIsOnTop;
        watermarkAlpha = src.watermarkAlpha;
        // These arrays are shared, not cloned, so editing an element through either object is seen
        // by both.
        markups = src.markups;
        markupInfo = src.markupInfo;
        overlays = src.overlays;
        properties = src.properties;
        printScale = src.printScale;
        startPage = src.startPage;
        endPage = src.endPage;
        forceUseDIB = src.forceUseDIB;
    }


    /*
    * If given string is null, this method returns an empty string.
    * Method is used for toHashtable method.
    * 
    * @param s the string to check.
    */
    private String nullToEmpty( String s )
    {
        // Needed because Hashtable.put throws on a null value.
        return s != null ? s : "";//$NON-NLS-1$
    }


    /**
     * Creates a new <code>Hashtable</code> containing the print settings
     * of this object. <code>null</code> strings are stored as empty strings
     * and a <code>null</code> page size as an empty rectangle.
     *
     * @return
     *      A <code>Hashtable</code> containing field names/values from
     *      this object.
     */
    public Hashtable toHashtable()
    {
        // Keys are the field names, and no value is ever null, because a Hashtable rejects null
        // values with a NullPointerException.
        Hashtable props = new Hashtable( 50 ); //50 is just an initial size
        props.put( "printerData", new Integer( printerData ) ); //$NON-NLS-1$
        // A missing page size is stored as a zero-sized rectangle at the origin, so readers cannot
        // tell it apart from an explicitly empty one.
        props.put( "printerPageSize",
                ( printerPageSize != null ? printerPageSize :
                    new Rectangle() ) );
        props.put( "printerResY", new Integer( printerResY ) ); //$NON-NLS-1$
        props.put( "printerResX", new Integer( printerResX ) ); //$NON-NLS-1$
        props.put( "printerPaperSize", new Integer( printerPaperSize ) ); //$NON-NLS-1$
        // Null strings become "", so after conversion an unset text and an empty text look the
        // same.
        props.put( "fileName", nullToEmpty( fileName ) ); //$NON-NLS-1$
        props.put( "headersTopLeftText", nullToEmpty( headersTopLeftText ) ); //$NON-NLS-1$
        props.put( "headersTopCenterText", nullToEmpty( headersTopCenterText ) ); //$NON-NLS-1$
        props.put( "headersTopRightText", nullToEmpty( headersTopRightText ) ); //$NON-NLS-1$
        props.put( "headersBottomLeftText", nullToEmpty( headersBottomLeftText ) ); //$NON-NLS-1$
        props.put( "headersBottomCenterText", nullToEmpty( headersBottomCenterText ) ); //$NON-NLS-1$
        props.put( "headersBottomRightText", nullToEmpty( headersBottomRightText ) ); //$NON-NLS-1$
        props.put( "headersFontName", nullToEmpty( headersFontName ) ); //$NON-NLS-1$
        props.put( "headersFontSize", new Integer( headersFontSize ) ); //$NON-NLS-1$
        props.put( "headersFontIsItalic", new Boolean( headersFontIsItalic ) ); //$NON-NLS-1$
        props.put( "headersFontIsBold", new Boolean( headersFontIsBold ) ); //$NON-NLS-1$
        props.put( "headersAlignedToMargins", new Boolean( headersAlignedToMargins ) ); //$NON-NLS-1$
        props.put( "watermarkText", nullToEmpty( watermarkText ) ); //$NON-NLS-1$
        props.put( "watermarkOrientation", new Integer( watermarkOrientation ) ); //$NON-NLS-1$
        props.put( "watermarkFontName", nullToEmpty( watermarkFontName) ); //$NON-NLS-1$
        props.put( "watermarkFontSize", new Integer( watermarkFontSize ) ); //$NON-NLS-1$
        props.put( "watermarkFontIsItalic", new Boolean( watermarkFontIsItalic ) ); //$NON-NLS-1$
        props.put( "watermarkFontIsBold", new Boolean( watermarkFontIsBold ) ); //$NON-NLS-1$
        props.put( "watermarkIsOnTop", new Boolean( watermarkIsOnTop ) ); //$NON-NLS-1$
        props.put( "watermarkAlpha", new Integer( watermarkAlpha ) ); //$NON-NLS-1$
        props.put( "printScale", new Double( printScale ) ); //$NON-NLS-1$
        props.put( "startPage", new Boolean( startPage ) ); //$NON-NLS-1$
        props.put( "endPage", new Boolean( endPage ) ); //$NON-NLS-1$
        props.put( "forceUseDIB", new Boolean( forceUseDIB ) ); //$NON-NLS-1$
        return props;
    }


    @Override
    public String toString()
    {
        // Arrays print as their type and identity hash, not their contents, and header, watermark
        // and markup fields are left out.
        return "PrintInfo[" +  //$NON-NLS-1$
            " printerPageSize=" + printerPageSize + //$NON-NLS-1$
            " printerRes X,Y=" + printerResX + "," + printerResY + //$NON-NLS-1$  //$NON-NLS-2$
            " startPage=" + startPage + //$NON-NLS-1$
            " endPage=" + endPage + //$NON-NLS-1$
            " printerData=" + printerData + //$NON-NLS-1$
            " printScale=" + printScale + //$NON-NLS-1$
            " properties=" + properties +  //$NON-NLS-1$
            " overlays=" + overlays + //$NON-NLS-1$
            "]"; //$NON-NLS-1$
    }
}
