package com.melsanor.vueframe;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.HighResPrint;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.TempFileUtil;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.event.VuePrintEvent;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;


/**
 * A class for handling printing of a document.
 */
public class VuePrintable extends VuePrinter
  implements Pageable, Printable
{
  /** The PrinterJob object that does the actual printing. */
  private PrinterJob printJob = null;
  
  /** The PageFormat object for the current settings. */
  private PageFormat pageFormat = null;
    
  /**
   * The pageformat corresponding to the cached page.
   */
  private PageFormat cachedPageFormat = null;
  
  /** Whether or not the printer supports landscape printing. */
  private boolean landscapeSupported = false;
  
  /**
   * The last printed page index. This we can make sure we print
   * all the tiles for that page before moving on to the next.
   */
  private int lastPageIndex = 0;

  /**
   * The current page. Doesn't necessarily match the index into
   * the document pages, as some pages may be skipped.
   */
  private int currentPage = 1;

  /**
   * The index of the extra (markup notes) page being printed after
   * the document pages; 0 while document pages are printed.
   */
  private int tileIndex2 = 0;
    
  /**
   * Page specific properties computed by computePage(..)
   */
  private PrintProperties pageProperties = null;

  /** An object handling markup notes separately. */
  private MarkupNotesPrinter markupPrinter = null;
    
  private PrintInfo printInfo = null;

  private int printerResolution = -1;

  /** Path of the temporary file the print info output is written to. */
  private String tempFilePath = null;

  private static final int MAX_TITLE_LENGTH = 128;
  
  /** A constant indicating the default size of a memory band, in MB. */
  private static final int DEFAULT_BAND_SIZE_MB = 5;

  /** A constant indicating the default maximum DPI for raster printing. */
  private static final int DEFAULT_MAX_DPI = 600;
  
  /** A constant indicating the default DPI to use for 3D print data. */
  private static final int DEFAULT_3D_DPI = 144;

  /**
   * Default constructor.
   */
  public VuePrintable(VueFrame vframe, VueBean vbean, PrintProperties pprops)
  {
    super(vframe, vbean, pprops);
  }

  /**
   * This method retrieves the default PageFormat, sets a reasonable
   * imageable area, makes it the current one and registers this
   * object as the job's Pageable.
   */
  @Override
  protected void initialize() throws InstantiationException
  { 
    if ( printJob == null )
    {
      printJob = PrinterJob.getPrinterJob();
    }

    PageFormat pformat;
    try 
    {
      pformat = printJob.defaultPage();
    }
    catch ( RuntimeException re )
    {
      Messages.debugMsg( "Failed to get default page format, instantiating PageFormat object directly", re );
      pformat = new PageFormat();
    }

    // fix PageFormat weirdness - set imageable area to something reasonable
    Paper paper = pformat.getPaper();
    // Starts with a fixed 18 point (0.25") margin all round, because the default imageable area
    // from the job varies.
    paper.setImageableArea( 18.0, 18.0, 
                            pformat.getWidth() - 2*18.0, 
                            pformat.getHeight() - 2*18.0 );
    pformat.setPaper( paper );
    pageFormat = pformat;

    // The job gets its page formats and printables from this object, so getNumberOfPages returns
    // -1 and pages are discovered one by one.
    printJob.setPageable( this );
        
    isSinglePrintArea(); // reset few variables for printOptions.
  }

  private void isSinglePrintArea()
  {
    lastPageIndex = 0;
    currentPage = 1;
    tileNumber = 1;
    tileIndex = 0;
    tileCount = -1;
    // Clearing the cached format and the notes page index makes a new print begin with document
    // pages.
    cachedPageFormat = null;
    tileIndex2 = 0;
    printInfo=null;
    printerResolution = -1;
    // invalidate the cache:
    tileDimensionCache.clear();
  }

  private void computePageRanges()
  {
    markupPrinter = null;

    MarkupBean mbean = getPrintBean().getMarkupBean();
    PrintProperties pprops = getPrintProperties();
    PrintOptions options = pprops.getOptions();
    // Notes pages are built only when notes are requested and no comparison is running. They are
    // sized to the print rectangle in points.
    if ( mbean != null && options.isPrintNotes() && !isComparing() ) 
    {
      PAN_Rectangle deviceExtents = new PAN_Rectangle();
      deviceExtents.setRectangle( getPrintableRectangle() );
      PAN_Rectangle printRectangle = new PAN_Rectangle();
      printRectangle.setRectangle( computePrintRectangle( pprops, deviceExtents ) );
      int dw = (int)printRectangle.getWidth();
      int dh = (int)printRectangle.getHeight();
      markupPrinter = new MarkupNotesPrinter( mbean, options, dw, dh );
    }
  }
  
  /**
   * A new printout is about to take place. See
   * if we'll need to perform some initialization.
   */
  @Override
  public void setPrintProperties( PrintProperties pprops )
  {
    // paper dimensions are kept in portrait form
    PAN_CtlDimensions pageSize = pprops.getOptions().getPaperDimensions();
    // Paper dimensions are kept in portrait, so a width greater than the height is swapped.
    if( pageSize.getWidth() > pageSize.getHeight())
    {
     PAN_CtlDimensions changePagesize=new PAN_CtlDimensions(pageSize.getHeight(),pageSize.getWidth()); // changing orientation of page
     pprops.getOptions().setPaperDimensions(changePagesize);
    } 
    
    PageFormat pformat = pageFormat; // the following calls modify it in place

    Paper paper = pformat.getPaper();
    PrintOptions options = pprops.getOptions();
        
    // if the print options do not specify a printer, use the one
    // currently selected in the print job:
    String sPrinter = pprops.getOptions().getPrinter();
    // An empty printer name takes the printer chosen in the dialog and stores it. A different name
    // selects that printer in the job.
    if ( sPrinter.equals("") )
    {
      // get the printer chosen in the printJob.printDialog() call
      sPrinter = getPrinterName(printJob);
      
      // and set it as a print option for future use
      pprops.getOptions().setPrinter( sPrinter );

    } // if no printer in print options
    else if ( !sPrinter.equals( getPrinterName(printJob) ) )
    {
      // the print options name another printer - select it in the job
      setPrinterByName( printJob, sPrinter );
    }

    applyMargins( pprops, paper );

    pformat.setPaper( paper );

    // setPaper can mess with the orientation - keep it valid always:
    setOrientation( getEffectiveOrientation(options), pformat );
      
    // check for landscape support
    landscapeSupported = supportsLandscape( printJob );

    // Resetting the counters before storing the new properties makes the next print start at the
    // first page and tile.
    isSinglePrintArea();    // reset few variables for printOptions.

    // finally, store current print properties
    super.setPrintProperties( pprops );
    
    // compute page ranges w/ new print properties
    computePageRanges();
  }

  private void applyMargins( PrintProperties pprops, Paper paper )
  {
    PAN_CtlDimensions paperSize = pprops.getOptions().getPaperDimensions();

    if ( paperSize != null )
    {
      // Set size to be that of the selected paper
      paper.setSize( paperSize.getWidth(), paperSize.getHeight() );

      // If the user defined margins...
      double dLeft = 18.0 / 72.0;
      // Default margins in inches when none are set: 18 and 36 points, which are multiplied back
      // to points by 72 below.
      double dRight = 18.0 / 72.0;
      double dTop = 36.0 / 72.0;
      double dBottom = 36.0 / 72.0;
            
      // margins are used in inches, so convert them from mm if needed:
      if ( pprops.getMargins() != null )
      {
        dLeft = pprops.getMargins().getLeft();
        dRight = pprops.getMargins().getRight();
        dTop = pprops.getMargins().getTop();
        dBottom = pprops.getMargins().getBottom();

        // Unit code 2 means millimetres: dividing by 25.4 gives inches. For example, 10 mm becomes
        // about 0.394 in.
        if ( pprops.getMargins().getUnits() == 2 )
        {
          dLeft /= 25.4;
          dRight /= 25.4;
          dTop /= 25.4;
          dBottom /= 25.4;
        }
                
        // unless overridden, clamp the margins to the printable area
        // the printer reports for this paper size
        if ( !pprops.getMargins().isOverridePrinterMinMargins() )
        {
          // The paper size is in points, so it is divided by 72 to give inches for the media
          // lookup.
          MediaSizeName paperInfo =
            MediaSize.findMedia( (float) paperSize.getWidth() / 72f, 
                                 (float) paperSize.getHeight() / 72f, 
                                 MediaPrintableArea.INCH );
          if(paperInfo!=null)
          {
            Rectangle2D printableArea = getPrintableArea(paperInfo);    
            // Margins are clamped into the printer's reported printable range in inches. A margin
            // smaller than the hardware minimum is raised to it.
            dLeft = Math.min(Math.max(dLeft, printableArea.getMinX()), printableArea.getMaxX());
            dRight = Math.min(Math.max(dRight, printableArea.getMinX()), printableArea.getMaxX());
            dTop = Math.min(Math.max(dTop, printableArea.getMinY()), printableArea.getMaxY());
            dBottom = Math.min(Math.max(dBottom, printableArea.getMinY()), printableArea.getMaxY());
          }
          else
            Messages.error( "Failed to get the media margins for "+ paperSize.getWidth() + "x" + paperSize.getHeight());
        }
      }

      // convert from inches margin to points
      dLeft *= 72.0;
      dRight *= 72.0;
      dTop *= 72.0;
      dBottom *= 72.0;

      // and apply
      paper.setImageableArea( dLeft,	   
                              dTop, 
                              paperSize.getWidth() - (dLeft + dRight),
                              paperSize.getHeight() - (dTop + dBottom) );
    } // if paper dimensions are known
  }

  private boolean supportsLandscape( PrinterJob pjob )
  {
    if ( pjob == null )
    {
      return false;
    }
        
    boolean supports = false;
    if ( JavaVendor.isWindows() == true )
    {
      if ( HighResPrint.init( getPrintBean().getController().getServerFileLoader(HighResPrint.getRequiredLibrary()) ) ) 
      {
        try
        {
          Object values = getPrintService( pjob ).
            getSupportedAttributeValues( MediaPrintableArea.class, null, null );
          if ( values instanceof MediaPrintableArea[] )
          {
            MediaPrintableArea[] areas = (MediaPrintableArea[])values;
            if ( areas.length > 0 && 
                 areas[0].getX( MediaPrintableArea.MM ) == 0.0f && 
                 areas[0].getY( MediaPrintableArea.MM ) == 0.0f )
            {
              supports = true;
            }
          }
        }
        catch ( Throwable t )
        {
          Messages.debugMsg( "Failed to test whether the printer supports landscape printing.", t );
        }
      }
    }
        
    return supports;
  }

  /**
   * Shows the print dialog and stores the chosen printer
   * in the print properties.
   */
  @Override
  protected PrintProperties preparePrintProperties(PrintProperties pprops)
    throws InstantiationException
  {
    // show dialog
    if ( !printJob.printDialog() )
    {
      // user cancelled the dialog or none is installed
      throw new InstantiationException( "User canceled or no printer installed" );
    }

    // save chosen printer
    pprops.getOptions().setPrinter( getPrinterName(printJob) );
        
    return pprops;
  }

  /**
   * Builds the print job name.
   */
  private String syncLayerStates()
  {
    String fileName = getDocumentName();
        
    // add a file separator at the beginning of fname to show some indication in
    // printer driver that the file is from DMS.
    DocID docid = getActiveBean().getDocID();
    if ( docid != null && docid.isDMS() )
    {
      fileName = File.separator + fileName;
    }
               
    String jobName = Resources.loadFrameString("JVUE_SHORTNAME") + " - " + fileName;
    // Restricting the Jobname to have length MAX_TITLE_LENGTH
    if(jobName.length()>MAX_TITLE_LENGTH)
    {
      // The job name is cut to MAX_TITLE_LENGTH characters.
      jobName = jobName.substring(0,MAX_TITLE_LENGTH);
    }
    return jobName;
  } // syncLayerStates

  /**
   * Do the actual printing, for the normal document case.
   */
  @Override
  protected void printDocument()
  {
    PrintOptions options = getPrintProperties().getOptions();
    currentPage = options.getFromPage();

    // drop old pageProperties, just in case
    pageProperties = null;
    
    // see if we need to set up page specific options for spreadsheets (for this layout)      
    if ( isSpreadsheet() && options.isUseFileSettings() )
    {
      // explicitly set page so we can grab spreadsheet settings
      setPage( currentPage );
      applyFileSettings();
    }
        
    try 
    {
      // do the actual printing
      long printingTime = System.currentTimeMillis();
      printJob.setJobName( syncLayerStates() );
      printJob.print();
      Messages.debugMsg("Print time: " + (System.currentTimeMillis()-printingTime) );
    } 
    catch (PrinterException e)
    {
      Messages.error("Failed to print document", e);
      // A printer failure is turned into an unchecked exception, so callers can't go on as if the
      // document was printed.
      throw new IllegalArgumentException("Failed to print document");
    }
  }
    
  /**
   *  Print all comparing views.
   */
  @Override
  protected void printComparison()
  {
    // start with the first compare view
    selectCompareView( 1 );
    getPrintProperties().getOptions();
    currentPage = getPrintBean().getPage();
    
    // drop old pageProperties, just in case
    pageProperties = null;
        
    try
    {
      // do the actual printing
      long printingTime = System.currentTimeMillis();
      printJob.setJobName( syncLayerStates() );
      printJob.print();
      Messages.debugMsg("Print time: " + (System.currentTimeMillis()-printingTime) );
    }
    catch (PrinterException e)
    {
      Messages.error("Failed to print compare views", e);
    }
  }

  /**
   * Paints a document page, or a notes page past the last
   * document page, for the print preview.
   */
  @Override
  protected void paintPreview(Graphics g,
                              Image img,
                              Dimension imgSize,
                              Dimension destSize,
                              PAN_CtlPoint origin,
                              int page, int tilex, int tiley)
  {
    int lastPage = getPrintProperties().getOptions().getToPage();
    // Preview pages beyond the last document page are notes pages, numbered from 1 after the last
    // page.
    if ( page > lastPage && !isComparing() )
    {
      Graphics2D g2D = (Graphics2D)g;
      AffineTransform trans = g2D.getTransform();
      try
      {
        g2D.translate( origin.x, origin.y );
        // Scales points to preview pixels, so the notes and headers are drawn in page coordinates.
        g2D.scale( destSize.width/pageFormat.getWidth(), 
                   destSize.height/pageFormat.getHeight() );

        // pages past the last document page are notes pages
        PAN_Rectangle deviceExtents = new PAN_Rectangle();
        PAN_Rectangle printRectangle = new PAN_Rectangle();
        int tileOffset = page - lastPage;
        printMarkupAt( g, tileOffset, deviceExtents, printRectangle );
        printHeadersAndWatermark( g, deviceExtents, printRectangle );
      }
      finally
      {
        g2D.setTransform( trans );
      }
    }
    else
    {
      printPageRegion( g, img, imgSize, destSize, origin, page, tilex, tiley );
    }
  }

  private void printHeadersAndWatermark( Graphics g, 
                                         PAN_Rectangle deviceExtents,
                                         PAN_Rectangle printRectangle )
  {
    // Create an object to do Swing-like drawing.
    CGraphics2D cg = Graphics2DFactory.createGraphics2D( g );
    cg.setColor( Color.black );
				
    // This draws the page headers and footers
    PrintProperties pprops = getPrintProperties();
    PrintHeaders headers = pageProperties.getHeaders();
    PAN_Rectangle deviceExtentsH = deviceExtents;
    if ( !headers.isEmpty() )
    {
      PageFormat pf = pageFormat;
      double x = 18.0;
      double y = 18.0;
      double w = pf.getWidth() - 2*18.0;
      double h = pf.getHeight() - 2*18.0; 
      deviceExtentsH = new PAN_Rectangle( x, y, w, h );
    }
    drawHeaders( cg, pprops.getHeaders(), deviceExtentsH, printRectangle );
    // This draws the watermark
    drawWatermark( cg, pprops.getWatermark(), deviceExtents );
  }

  private void printPageRegion( Graphics g, 
                                Image img,
                                Dimension imgSize,
                                Dimension destSize,
                                PAN_CtlPoint origin,
                                int page, int tilex, int tiley )
  {
    if(isComparing())
    {
      // Page numbers in compare mode select the compare view. An out-of-range number keeps the
      // current view.
      if(page>0 && page <= getViewCount())
      {
        selectCompareView(page);
      }
      currentPage = getPrintBean().getPage();
    }
    else
    {
      currentPage = page;
    }

    tileNumber = tilex;
    tileIndex = tiley;
    tileCount = -1;

    // drop old pageProperties, just in case
    pageProperties = null;
    
    // invalidate the cache:
    tileDimensionCache.clear();
    
    PAN_Rectangle deviceExtents = new PAN_Rectangle();
    PAN_Rectangle printRectangle = new PAN_Rectangle();

    if ( computePage( 0, pageFormat, 
                      deviceExtents, printRectangle, true )  ==  Printable.NO_SUCH_PAGE )
    {
      // no such page, nothing to paint
      return;
    }
                        
    double xScale = destSize.width / pageFormat.getWidth();
    double yScale = destSize.height / pageFormat.getHeight();

    RenderOptions
      options = createRenderOptions( printRectangle, xScale );

    options.setImage( img );
    options.setPrintPreview( true );

    Graphics2D g2D = (Graphics2D)g;

    boolean is3d = getPrintBean().is3dPage() && useModelClone(getPrintOptions());
    boolean is3dWT = is3d && getPrintBean().getController().get3DController().getCamera().isWalkthrough();

    if ( is3d && !is3dWT )
    {
      PAN_CtlRange
        sourceRange = options.getSource();

      Rectangle
        germaneDest = options.getDestination().toRectangle();

      int pageX = (int)(origin.x + printRectangle.getX() * xScale);
      int pageY = (int)(origin.y + printRectangle.getY() * yScale);
      int pageW = (int)(printRectangle.getWidth() * xScale);
      int pageH = (int)(printRectangle.getHeight() * yScale);
      Rectangle
        pageRect = new Rectangle( pageX, pageY, pageW, pageH );

      double
        scale = Math.min( pageRect.width / sourceRange.getWidth(),
                          pageRect.height / sourceRange.getHeight() );

      pageRect.width = (int)(scale * sourceRange.getWidth());
      pageRect.height = (int)(scale * sourceRange.getHeight());
			
      // 3D: First, convert model coords to page coords.
      double zFudgeFactor = Math.max( 0.001 * sourceRange.getDepth(), 1e-9 );
			
      // Calculate near and far (actually l) to map everything into viewport.
      double
        far = sourceRange.getMinZ() - zFudgeFactor,
        l = sourceRange.getMaxZ() + zFudgeFactor - far;
			
      // Scale and offset from model to page coords.  Assumes square pixels.
      double
        dx = pageRect.width / sourceRange.getWidth(),
        ox = pageRect.x - sourceRange.getMinX() * dx;
			
      // Don't forget y-flip in page coords!
      double
        dy = -pageRect.height / sourceRange.getHeight(),
        oy = pageRect.y - sourceRange.getMaxY() * dy;
			
      // Maps z from far..far+l into 0..-1, with the same scale for x and y pixels. Inverting this
      // matrix turns the preview image rectangle back into a model source range.
      double
        p = -1.0 / l,
        f = p * far;
				
      double[]
        elements = { dx,  0.0, 0.0, ox,
                     0.0, dy,  0.0, oy,
                     0.0, 0.0, p,   f,
                     0.0, 0.0, 0.0, 1.0 };

      HMatrix
        modelToPageWorld = new HMatrix( elements ),
        m = modelToPageWorld.invert( (HMatrix)null );
        
      PAN_CtlRange
        pageRange = new PAN_CtlRange( imgSize );      

      sourceRange = Vue3DUtil.transform( m, pageRange, null, null );

      options.setSource( sourceRange );
      // The image is treated as the whole destination, so the full 3D view renders into it.
      options.setDestination( imgSize );	// for tiled printing

      PAN_Rectangle
        dstClipRegion = new PAN_Rectangle( germaneDest.x * xScale + origin.x,
                                           germaneDest.y * yScale + origin.y,
                                           germaneDest.width * xScale,
                                           germaneDest.height * yScale );

      renderPage( g, options, deviceExtents, 
                  new PAN_Rectangle( 0, 0, imgSize.width, imgSize.height ),
                  dstClipRegion,
                  new PAN_CtlPoint( 1.0, 1.0 ), true, true);

      // This transform is left on g for the headers that follow. The caller owns g, so it is not
      // restored here.
      g2D.translate( origin.x, origin.y );
      g2D.scale( xScale, yScale );
    }
    else
    {
      g2D.translate( origin.x, origin.y );
      g2D.scale( xScale, yScale );
      AffineTransform trans = g2D.getTransform();
      renderPage( g, options, deviceExtents, printRectangle, null, 
                  new PAN_CtlPoint( 1.0/trans.getScaleX(), 1.0/trans.getScaleY() ), true, true );
    }

    printHeadersAndWatermark( g, deviceExtents, printRectangle );
  }

  /**
   * This is the callback method that is queried for the zero based
   * integer index of the page to be printed. Implemented by the
   * target of the print request to actually render the specified
   * page onto the supplied graphics context.
   *
   * @param g the context into which the page is drawn
   * @param format the size and orientation of the page being drawn
   * @param pageIndex the zero based page index.
   * @throws PrinterException
   */
  @Override
  public int print( Graphics g, 
                    PageFormat format,
                    int pageIndex )
    throws PrinterException
  {
    // Before Java 9 the print pipeline first calls print with a PeekGraphics only to ask whether
    // the page exists. Nothing is drawn for it, and the page format is not updated.
    if(JavaVendor.getMajorVersion() < 9 && g.getClass().getName().equals("sun.print.PeekGraphics"))
    {
      PAN_Rectangle deviceExtentsIgnored = new PAN_Rectangle();
      PAN_Rectangle printRectangleIgnored = new PAN_Rectangle();

      // only checking whether the page exists: pass false for updatePageFormat
      return preparePage( pageIndex, format, deviceExtentsIgnored, printRectangleIgnored, false );
    }

    GraphicsCapture graphicsCapture = null;
    // Regions are captured only for non-3D pages. 3D pages are printed directly, without the
    // region-image pass.
    if ( g instanceof Graphics2D && getPrintBean().is3dPage() == false )
    {
      graphicsCapture = new GraphicsCapture( (Graphics2D)g );
    }

    Shape clip = g.getClip();
    // The cast assumes a Graphics2D, which printer graphics are. The original transform and clip
    // are restored at the end, after the region pass has reset them.
    AffineTransform original = ((Graphics2D)g).getTransform();
    Graphics graphicsUsed = graphicsCapture == null ? g : graphicsCapture;
    int retCode = printPage( graphicsUsed, 
                             format, 
                             pageIndex, 
                             null, // not a preview print
                             true,
                             true );
    
    // find text and other regions
    if ( graphicsCapture != null )
    {
      // obtain non-transparent polygons:
      List regions = graphicsCapture.getPolygons();

      // for vector-only drawings, skip all of the following
      double scale = graphicsCapture.isVectorOnly() ? 1.0 : graphicsCapture.getScale();

      // limit the size of the region images to the printer resolution
      double computedScale = computeScale( g );

      // The scale used is the smaller of the DPI cap and the inverse of the capture scale, so
      // region images never exceed either the printer resolution or the captured resolution.
      double minScale = Math.min( computedScale, 1.0 / scale );
      
      // determines the maximum size of region to capture as image (in bytes):
      double maxScale = getPrintBean().getProfile().getDouble
        ( "Options", "PrintBandSize", DEFAULT_BAND_SIZE_MB ) * 1024 * 1024;
      // maxSize is measured in device space units. Dividing the byte budget by minScale makes a
      // region about maxScale bytes once it is scaled down into the image.
      double maxSize = maxScale / minScale;

      // obtain clip-derived polygons (which might be split if too big)
      List clippers = graphicsCapture.getClipPolygons();
      if ( clippers != null && clippers.size() > 0 )
      {
        Iterator it = clippers.iterator();
        while ( it.hasNext() )
        {
          Polygon poly = (Polygon)it.next();

          // split into sub regions if needed
          List splitRegions = splitPolygon( poly, maxSize );
          regions.addAll( splitRegions );
        }
      }
      
      // remove the clip and reset the transform, to be restored below:
      g.setClip( clip );
      ((Graphics2D)g).setTransform( new AffineTransform() );
      
      PAN_Rectangle rect = getPrintableRectangle();
      Point2D x0 = original.transform( new Point(0,0), null );
      Point2D x1 = original.transform( new Point(1,1), null );

      // determine the maximum size of region from the printer raster area
      // (3 bytes per pixel)
      double off = Math.abs( (x1.getX()-x0.getX())*(x1.getY()-x0.getY()) );
      // off is the device area of one 72 DPI unit, so desiredLimit is the byte size of the
      // printable area at device resolution with 3 bytes per pixel.
      int desiredLimit = (int)(off * rect.getWidth() * rect.getHeight() * 3);

      // real limit at which we start separating into bands:
      final int minBand = 1024 * 1024 * 4;  // 4MB
      // The limit is never below 4MB, so low resolution devices don't get split into many small
      // bands.
      if ( desiredLimit < minBand )
      {
        desiredLimit = minBand;
      }

      List vcmbined = mergeRegions( regions, true, desiredLimit, minBand, maxSize );
      List hcmbined = mergeRegions( regions, false, desiredLimit, minBand, maxSize );
      
      // Whichever merge direction covers less total area is used. Less area means fewer pixels
      // rendered into images.
      List combined = totalArea(vcmbined) > totalArea(hcmbined) ? hcmbined : vcmbined;

      boolean transparent = getPrintBean().getRenderOptions().isTransparent();
      int regionCount = 1;

      // now, place the rectangles in the graphics buffer:
      Iterator it = combined.iterator();
      while ( it.hasNext() )
      {
        Rectangle regionIt = (Rectangle)it.next();

        int w = Math.max( 1, (int)Math.ceil(regionIt.width * minScale ) );
        int h = Math.max( 1, (int)Math.ceil(regionIt.height * minScale ) );

        Messages.debugMsg( "Generating image for transparent region: " + regionIt );
        BufferedImage bim = null;
        if ( transparent )
        {
          bim = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );

          // ensure that if bim is transparent, the alpha is initially 0,
          // so anything not drawn into it will be transparent later
          WritableRaster raster = bim.getAlphaRaster();
          // A new ARGB image is already zero. The explicit fill makes the zero alpha a stated
          // rule: undrawn pixels must stay transparent in the mask pass.
          int[] fill = {0};
          for ( int y = 0; y < h; ++y )
          {
            for ( int x = 0; x < w; ++x )
            {
              raster.setPixel( x, y, fill );
            } 
          }
        }
        else
        {
          bim = createRasterImage( w, h );
        }

        Graphics2D gbim = (Graphics2D)bim.getGraphics();

        if ( transparent == false )
        {
          gbim.setColor( Color.white );
          gbim.fillRect( 0, 0, w, h );
        }

        if ( createPrintWindow() == false )
        {
          gbim.clipRect(0,0,w,h);
        }
        gbim.scale( minScale, minScale );
        gbim.translate( -regionIt.getMinX(), -regionIt.getMinY() );
        gbim.transform( original );
        gbim.clip( clip );

        // skip regions with an empty clip
        Rectangle clipIt = gbim.getClipBounds();
        if ( clipIt != null )
        {
          // A region whose clip has zero width or height has nothing to draw, so it is skipped
          // without printing the page into it.
          if ( clipIt.getWidth() == 0.0 || clipIt.getHeight() == 0.0 )
          {
            gbim.dispose();
            continue;
          }
        }

        // draw text, graphics
        printPage( gbim, format, pageIndex, bim, true, !transparent );

        // done rendering, so dispose gbim
        gbim.dispose();
        
        // draw mask:
        if ( transparent )
        {
          // convert to RGB
          BufferedImage finalBim = createRasterImage( w, h );

          Graphics2D ig = (Graphics2D)finalBim.getGraphics();
          ig.setColor( Color.white );
          ig.fillRect( 0, 0, w, h );
          ig.drawImage( bim, 0, 0, null );
        
          // replay vectors
          ig.clipRect( 0, 0, w, h );
          ig.scale( minScale, minScale );
          ig.translate( -regionIt.getMinX(), -regionIt.getMinY() );
          ig.transform( original );
          ig.clip( clip );
          // The second pass replays the page with updatePageFormat false, so it draws only markup,
          // headers and watermark over the flattened image.
          printPage( ig, format, pageIndex, bim, false, true );
          ig.dispose();

          // now, set to RGB image, instead
          bim = finalBim;
        }

        // now, draw the image
        g.drawImage( bim, 
                     regionIt.x, regionIt.y, regionIt.x+regionIt.width, regionIt.y+regionIt.height, 
                     0, 0, w, h, null );

        // outline the regions when graphical debugging is enabled:
        if ( Messages.isGraphicalDebugEnabled() )
        {
          g.setColor( Color.red );
          Font font = g.getFont();
          g.setFont( new Font( font.getName(), font.getStyle(), 72 ) );
          g.drawString( "" + regionCount, (int)regionIt.getX() + 50, 
                        (int)regionIt.getY() + 50 );
          g.drawRect( (int)regionIt.getX(), (int)regionIt.getY(), 
                      bim.getWidth(), bim.getHeight() );
          g.setFont( font );
          ++regionCount;
        }
      }
    }

    // clear the temporary clip:
    g.setClip(clip);
    ((Graphics2D)g).setTransform( original );
    
    return retCode;
  }

  private double computeScale( Graphics graphics )
  {
    AffineTransform x = ((Graphics2D)graphics).getTransform();
    // The device scale is taken from scaleX, or from shearX when the page is rotated 90 degrees. A
    // zero scale falls back to 1 to avoid dividing by zero.
    double max = Math.max( Math.abs(x.getScaleX()), Math.abs(x.getShearX()) );

    if ( max == 0.0 )
    {
      max = 1.0;
    }

    // Converts scale to DPI, since the page format uses 72 units per inch. For example, a scale of
    // 8.333 gives 600 DPI.
    max = Math.rint( max * 72.0 );
    int maxDpi = usesRasterPrintDpi();

    // determine the computed scale for truncating regions:
    double computedScale = max;
    if ( computedScale  >  maxDpi )
    {
      computedScale = maxDpi;
    }
    // The result is the capped DPI over the device DPI, so it is 1.0 unless the device is finer
    // than MaxPrinterDPI. For example, 1200 DPI with a 600 cap gives 0.5.
    computedScale /= max;

    return computedScale;
  }

  private int usesRasterPrintDpi()
  {
    int maxDpi = getPrintBean().getProfile().getInteger
      ( "Options", "MaxPrinterDPI", DEFAULT_MAX_DPI );

    // Only positive values are accepted. Zero or negative values fall back to DEFAULT_MAX_DPI.
    if ( maxDpi > 0 )
    {
      // honor MaxPrinterDPI
    }
    else
    {
      Messages.debugMsg( "Illegal MaxPrinterDPI value: " + maxDpi + ", using default: " + 
                         DEFAULT_MAX_DPI );
      maxDpi = DEFAULT_MAX_DPI;
    }
    
    return maxDpi;
  }

  private boolean createPrintWindow()
  {
    boolean ob = false;

    if ( getPrintOptions().isSendPageAsImage() )
    {
      ob = getPrintBean().getFileInfo().getType() == 4;
    }

    return ob;
  }

  private List splitPolygon( Polygon poly, double maxSize )
  {
    ArrayList regions = new ArrayList();

    // Only four-point polygons can be split. Any other polygon yields an empty list, so it adds no
    // region at all.
    if ( poly.npoints != 4 )
    {
      // not handled
      return regions;
    }

    // An edge that is already vertical or horizontal means the quad is axis aligned. Its bounds
    // are exact, so no subdivision is needed.
    if ( poly.xpoints[0] == poly.xpoints[1] ||
         poly.ypoints[0] == poly.ypoints[1]  )
    {
      regions.add( poly.getBounds() );
    }
    else
    {
      subdividePolygon( 
        new PAN_CtlPoint( poly.xpoints[0], poly.ypoints[0] ),
        new PAN_CtlPoint( poly.xpoints[1], poly.ypoints[1] ),
        new PAN_CtlPoint( poly.xpoints[2], poly.ypoints[2] ),
        new PAN_CtlPoint( poly.xpoints[3], poly.ypoints[3] ),
        regions, maxSize );
    }
    
    return regions;
  }

  private void subdividePolygon( PAN_CtlPoint p0,
                                 PAN_CtlPoint p1,
                                 PAN_CtlPoint p2,
                                 PAN_CtlPoint p3,
                                 ArrayList regions,
                                 double      maxSize )
  {
    Rectangle rect = boundingRect( p0, p1, p2, p3 );

    // Recursion stops once the bounding box area is at or below maxSize. Each successful split
    // halves the quad along x, so the depth grows with log2 of area/maxSize.
    if ( rect.getWidth() * rect.getHeight() > maxSize )
    {
      double xIt = (p0.x + p2.x) / 2.0;
      // The split point is found on the straight line p0-p1 and the line p3-p2 at the horizontal
      // midpoint of p0 and p2. A vertical edge (equal x) gives an infinite slope, which
      // splitPolygon filters out before calling this.
      double s = (p1.y - p0.y) / (p1.x - p0.x);
      double yIt1 = s * xIt + (p0.y - s * p0.x);
      s = (p2.y - p3.y) / (p2.x - p3.x);
      double yIt2 = s * xIt + (p2.y - s * p2.x);
      
      boolean splitSuccessful = true;

      // there could be a small mismatch.  Don't split if the split
      // points fall outside of the polygon's edges
      if ( p0.y > p1.y && ( yIt1 >= p0.y || yIt2 <= p2.y ))
      {
        splitSuccessful = false;
      }
      if ( p0.y < p1.y && ( yIt2 <= p3.y || yIt1 >= p1.y ))
      {
        splitSuccessful = false;
      }

      if ( splitSuccessful )
      {
        subdividePolygon( p0, new PAN_CtlPoint( xIt, yIt1 ),
                          new PAN_CtlPoint( xIt, yIt2 ), p3,
                          regions, maxSize );
        subdividePolygon( new PAN_CtlPoint( xIt, yIt1 ), p1, p2,
                          new PAN_CtlPoint( xIt, yIt2 ),
                          regions, maxSize );
      }
      else
      {
        regions.add( rect );
      }
    }
    else
    {
      // region is smaller than the maximum allowed size
      regions.add( rect );
    }
  }

  private Rectangle boundingRect( PAN_CtlPoint p0,
                                  PAN_CtlPoint p1,
                                  PAN_CtlPoint p2,
                                  PAN_CtlPoint p3 )
  {
    double x = Math.min( Math.min( p0.x, p1.x ), Math.min(p2.x, p3.x) );
    double y = Math.min( Math.min( p0.y, p1.y ), Math.min(p2.y, p3.y) );
    double w = Math.max( Math.max( p0.x, p1.x ), Math.max(p2.x, p3.x) );
    double h = Math.max( Math.max( p0.y, p1.y ), Math.max(p2.y, p3.y) );

    // The bounding box truncates each coordinate to int, so fractional corners can lose up to one
    // point of width or height; w and h hold the maximum x and y, not sizes.
    return new Rectangle( (int)x, (int)y, (int)(w-x), (int)(h-y) );
  }

  private List mergeRegions( List vregions, final boolean vcmp, 
                             int desiredLimit, int realLimit, 
                             double maxSize )
  {
    // combine adjacent or overlapping regions along the sort direction
    if ( vregions.isEmpty() ) 
    {
      return vregions;
    }

    // Sorting by top (vcmp) or by left edge makes neighbours along that axis come one after
    // another, which the single-pass merge below relies on.
    Collections.sort( vregions, new Comparator()
      {
        @Override
        public int compare( Object oit, Object oit2 )
        {
          Rectangle it = (Rectangle)oit;
          Rectangle it2 = (Rectangle)oit2;
          if ( vcmp )
          {
            return it.getMinY() < it2.getMinY() ? -1 : 
              it.getMinY() > it2.getMinY() ? 1 : 0;
          }
          else
          {
            return it.getMinX() < it2.getMinX() ? -1 : 
              it.getMinX() > it2.getMinX() ? 1 : 0;
          }
        }
      } );

    final double TOLERANCE = 1.10;
        
    ArrayList cmbined = new ArrayList();
    Iterator it = vregions.iterator();
    // The list is not empty here, because of the check above.
    Rectangle initial = (Rectangle)it.next();
    while ( it.hasNext() )
    {
      // region
      Rectangle next = (Rectangle)it.next();

      Rectangle union = initial.union( next );
          
      // tolerance: allow 10% difference between boxes
      if ( area( union ) <= TOLERANCE * (area(initial) + area(next) - 
                                         area(initial.intersection( next ))) )
      {
        // region is (nearly) the union of the two, so reduce:
        initial = union;
      }
      else
      {
        // region-to-be is not a union - accept the current region
        // and defer the next one:
        cmbined.add( initial );
        initial = next;
      }
    }
    // don't forget the last one...
    cmbined.add( initial );

    // now, break up the huge regions
    //
    {
      ArrayList clen = new ArrayList();
      Iterator iit = cmbined.iterator();
      while ( iit.hasNext() )
      {
        Rectangle orig = (Rectangle)iit.next();
        while ( orig.getWidth() * orig.getHeight() > maxSize )
        {
          double width = orig.getWidth();
          double height = orig.getHeight();
              
          if ( vcmp )
          {
            // split along height
            double targetHeight = Math.ceil( maxSize / width );

            int ih = (int)height;

            // If the remainder after a targetHeight slice would be smaller than the slice, the
            // rectangle is halved instead. This avoids leaving a thin sliver.
            if ( ih - targetHeight < targetHeight )
            {
              targetHeight = ih / 2;
            }

            clen.add( new Rectangle( (int)orig.getMinX(), 
                                     (int)orig.getMinY(), 
                                     (int)orig.getWidth(),
                                     (int)targetHeight ) );
            orig = new Rectangle( (int)orig.getMinX(), 
                                  (int)(orig.getMinY() + targetHeight), 
                                  (int)orig.getWidth(),
                                  (int)(ih - targetHeight) );
          }
          else
          {
            double targetWidth = Math.ceil( maxSize / height );

            int iw = (int)width;

            // split along width
            if ( iw - targetWidth < targetWidth )
            {
              targetWidth = iw / 2;
            }

            clen.add( new Rectangle( (int)orig.getMinX(), 
                                     (int)orig.getMinY(), 
                                     (int)targetWidth, 
                                     (int)orig.getHeight() ) );
                
            orig = new Rectangle( (int)(orig.getMinX() + targetWidth), 
                                  (int)orig.getMinY(), 
                                  (int)(iw - targetWidth), 
                                  (int)orig.getHeight() );
          }
        }
        // push the last orig
        clen.add( orig );
      }
      
      cmbined = clen;
    }

    // finally, combine rectangles immediately contiguous to each other and within
    // 10% of the computed dimensions if needed:
    ArrayList finalLen = new ArrayList();
    it = cmbined.iterator();
    initial = (Rectangle)it.next();
    while ( it.hasNext() )
    {
      // region
      Rectangle next = (Rectangle)it.next();

      Rectangle union = initial.union( next );
          
      double usefulArea = union.getWidth() * union.getHeight();

      if ( usefulArea > maxSize )
      {
        finalLen.add( initial );
        initial = next;
      }
      else 
      {
        // Unions under 100K square units are always merged, even with wasted area, so that many
        // tiny regions don't each cost a separate image.
        if ( usefulArea < 100 * 1024 ) 
        {
          // very small regions: 
          initial = union;
        }
        else if ( usefulArea < TOLERANCE * ( area(initial) + area(next) ) )
        {
          // region is (nearly) the union of the two, so reduce:
          initial = union;
        }
        else
        {
          finalLen.add( initial );
          initial = next;
        }
      }
    }
    // don't forget the last one...
    finalLen.add( initial );

    // finally, check the total area:
    int tarea = totalArea( finalLen );
    // threshold is the number of real-limit sized bands the desired budget allows. For example, a
    // 12MB desired limit and a 4MB real limit give 3 regions at most before collapsing into bands.
    int threshold = desiredLimit / realLimit;
    // The quadrupled area assumes 4 bytes per pixel. Too many bytes or too many regions replace
    // the list with horizontal bands spanning the union of all regions.
    if ( tarea * 4 > desiredLimit || finalLen.size() > threshold )
    {
      // too large or too many: merge the regions into horizontal bands
      Rectangle vmaxBounds = new Rectangle( 0,0,0,0 );
      it = finalLen.iterator();
      while ( it.hasNext() )
      {
        vmaxBounds.add( (Rectangle)it.next() );
      }
      int vmaxArea = vmaxBounds.width * vmaxBounds.height;
      // The band count is the number of real-limit buffers needed for the whole bounding box at 4
      // bytes per pixel. vincrements is then the band height, for example a 1000x1000 box with a
      // 4MB limit gives 1 band of 1000 rows.
      int increments = (int)Math.ceil( vmaxArea * 4.0 / realLimit );
      double vincrements = (int)Math.ceil( ((double)vmaxArea) / (vmaxBounds.width * increments) );
          
      Rectangle [] vmax = new Rectangle[increments];
      it = finalLen.iterator();
      while ( it.hasNext() )
      {
        Rectangle it2 = (Rectangle)it.next();
        // j is the band that holds the region's top edge. A region taller than its band is cut at
        // the band bottom, and the remainder continues into the following bands.
        int j = (it2.y - vmaxBounds.y) / (int)vincrements;
        double bottom = vmaxBounds.y + ((j * vincrements) + vincrements);
        while ( it2 != null )
        {
          // split the region at the bottom of its band
          Rectangle fixed = null;
          if ( it2.y + it2.height > bottom )
          {
            int h = (int)(bottom - it2.y);
            fixed = new Rectangle( it2.x, it2.y, it2.width, h );
            it2 = new Rectangle( it2.x, (int)bottom, it2.width, it2.height - h );
          }
          else
          {
            fixed = it2;
            it2 = null;
          }

          if ( vmax[j] == null )
          {
            vmax[j] = fixed;
          }
          else
          {
            // include fixed into vmax
            vmax[j].add( fixed );
          }

          // move on to the next band:
          j += 1;
          bottom += vincrements;
        }
      }

      ArrayList vlen = new ArrayList();
      for ( int i = 0; i < vmax.length; ++i )
      {
        if ( vmax[i] != null )
        {
          vlen.add( vmax[i] );
        }
      }
      finalLen = vlen;
    }

    return finalLen;
  }

  private int totalArea( List regions )
  {
    Iterator it = regions.iterator();
    int tarea = 0;
  
    while ( it.hasNext() )
    {
      Rectangle r = (Rectangle)it.next();

      tarea += (int)r.getWidth() * (int)r.getHeight();
    }

    return tarea;
  }    

  private double area( Rectangle rect )
  {
    return rect.getWidth() * rect.getHeight();
  }    

  
  /**
   * Prints one document page or notes page.
   */
  private int printPage( Graphics g, 
                         PageFormat format,
                         int index,
                         Image preview,
                         boolean updatePageFormat, 
                         boolean paintMarkup )
    throws PrinterException
  { 
    Messages.debugMsg( "Printing page: " + index );

    if ( cancelled )
    {
      throw new PrinterException( "Printing aborted" );
    }

    PAN_Rectangle deviceExtents = new PAN_Rectangle();
    PAN_Rectangle printRectangle = new PAN_Rectangle();
    int pageRetCode = preparePage( index, format, deviceExtents, 
                                   printRectangle, false );
    if ( pageRetCode == Printable.NO_SUCH_PAGE )
      return pageRetCode;

    if ( tileIndex2 == 0 )
    {
      // we're printing a prepared page/tile, so proceed:
      printBands( g, format, 1 + index, 
                  deviceExtents, printRectangle, preview, updatePageFormat, paintMarkup );
    }
    else
    {
      // we're printing a markup notes page
      printMarkupAt( g, tileIndex2, deviceExtents, printRectangle );
    }	
		
    // This draws the page headers and footers
    if ( paintMarkup ) printHeadersAndWatermark( g, deviceExtents, printRectangle );

		
    return Printable.PAGE_EXISTS;
  }

  private int getPrintingDpi( RenderOptions options )
  {
    // 3D pages always use DEFAULT_3D_DPI, whatever the profile or the printer.
    if ( getPrintBean().is3dPage() )
    {
      // 3D pages are printed at a fixed DPI
      return DEFAULT_3D_DPI;
    }
    
    // is there a user-defined printing dpi?
    int dpi = getPrintBean().getProfile().getInteger
      ( "Options", "PrintingDPI", -1 );
    if ( dpi < 0 )
    {
      // determine the default printer dpi
      dpi = getPrinterResolution();
    }

    // limit to the maximum printer dpi
    int maxDpi = usesRasterPrintDpi();
    if ( dpi > maxDpi )
    {     
      dpi = maxDpi;
    }
    // A negative resolution means it could not be found, so the cap is used. The check is made
    // after clamping, so a value of -1 ends as maxDpi.
    if ( dpi < 0 )
    {
      // unable to determine default printer's dpi, clamp to maxDpi
      dpi = maxDpi;
    }
    
    // a supplied print info decides the output resolution:
    PrintInfo metafileDescriptor = options.getPrintInfo();
    // A print info sets the final DPI and overrides both the profile and the cap.
    if ( metafileDescriptor != null )
    {
      dpi = metafileDescriptor.printerResX;
    }
    
    return dpi;
  }

  private void printBands( Graphics g, PageFormat pageFormat, int index, 
                           PAN_Rectangle deviceExtents, PAN_Rectangle printRectangle, 
                           Image preview, boolean updatePageFormat, boolean paintMarkup )
  {
    RenderOptions options = createRenderOptions( printRectangle, -1 );

    if ( usesRasterPrint( getPrintOptions() ) )
    {
      setPrintInfo( g, options );
    }

    Shape oclip = g.getClip();
    Rectangle clip = g.getClip().getBounds();

    Rectangle clipRegion = options.getDestination().toRectangle();
    // Raster printing draws the whole destination, whatever the graphics clip, because the output
    // goes to a file.
    Rectangle intersection = 
      usesRasterPrint( getPrintOptions() ) ?  clipRegion :
      clipRegion.intersection( clip );
			
    // do nothing if the intersection is empty.
    if ( intersection.height <= 0 ||
         intersection.width <= 0 )
    {
      return;				
    }		

    int x = intersection.x;
		
    int y = intersection.y;
    int w = intersection.width;
		
    double bufferSize = getPrintBean().getProfile().getDouble
      ( "Options", "PrintBandSize", DEFAULT_BAND_SIZE_MB );
    bufferSize *= 1024 * 1024;

    int pdpi = getPrintingDpi( options );

    // for printer buffer size, we assume memory buffer is 4 byte
    // per pixel.
    double incrX = (double)intersection.width / 72 * pdpi;
    double incrY = (double)intersection.height / 72 * pdpi;
    // The band height is the number of device rows that fit in the buffer at 4 bytes per pixel,
    // and never more than the full height. For example, 5MB over a 4800 pixel wide row gives 274
    // rows.
    int h = (int)Math.min(Math.ceil(bufferSize/4/incrX), incrY);

    boolean only3Dpage = getPrintBean().is3dPage() && useModelClone(getPrintOptions());
    boolean is3dWT = only3Dpage && getPrintBean().getController().get3DController().getCamera().isWalkthrough();

    // metafiles and walkthrough views are printed in one band
    PrintInfo metafileDescriptor = options.getPrintInfo();
    // With a print info the output goes into a single file, and walkthrough cameras are rendered
    // once, so banding is turned off.
    if ( metafileDescriptor != null || is3dWT )
    {
      // don't band, just use one go at printing
      h = Integer.MAX_VALUE;
    }

    // for each horizontal band...
    for ( int j = 0;
          j * h <= intersection.height;
          j++
          )
    {
      // The last band is clipped to the remainder of the height divided by h.
      g.setClip( x, intersection.y + j * h, 
                 w, (h * (j + 1) <= intersection.height) ?
                 h : intersection.height % h );

      // recompute options with the adjusted destination if
      // not generating a metafile
      RenderOptions
        opts = (metafileDescriptor != null) ?
        options : createRenderOptions( printRectangle, -1 );
			
      opts.setImage( preview );
                        
      Rectangle
        gbounds = clipRegion.intersection( g.getClip().getBounds() );
                        
      PAN_CtlRange sourceRange = new PAN_CtlRange();

      if ( getPrintBean().is3dPage() )
      {
        if ( !is3dWT )
        {
          // When rendering a band both source and
          // destination dimensions need to be changed.
          opts.setDestination( gbounds );
              
          PAN_CtlRange
            sourceRange1 = options.getSource();

          sourceRange = sourceRange1;

          // The source range is sliced in proportion to the band's share of the destination. The y
          // axis runs from max downwards, because 3D sources are y flipped.
          if ( clipRegion.width != 0 )
          {
            double
              sourceX = options.getSource().min.x +
              ((gbounds.x - clipRegion.x) *
               options.getSource().getWidth() /
               clipRegion.width),
              sourceW = options.getSource().getWidth() *
              gbounds.width / clipRegion.width;

            sourceRange.min.x = sourceX;
            sourceRange.max.x = sourceRange.min.x + sourceW;
          }
          if ( clipRegion.height != 0 )
          {
            double
              sourceY = options.getSource().max.y -
              ((gbounds.y - clipRegion.y) *
               options.getSource().getHeight() /
               clipRegion.height),
              sourceH = options.getSource().getHeight() *
              gbounds.height / clipRegion.height;
          
            sourceRange.max.y = sourceY;
            sourceRange.min.y = sourceRange.max.y - sourceH;
          }
        }
      }
      else
      {
        // compute the 2D source range for the band's destination
        ViewTransform
          vTrans = new ViewTransform( options.getSource(), 
                                      options.getDestination(), 
                                      options.getPageSize(), 
                                      0.0, 0 );
        opts.setDestination( gbounds );
        vTrans.transformInverseRange( opts.getDestination(), sourceRange );
        if ( getActiveBean().getFileType() == 2 )
        {
          PAN_CtlRange ptrSrcR = sourceRange;
          ptrSrcR.swapY();
        }
      }

      // convert back to inch based pixels w/ 72 DPI
      opts.setSource( sourceRange );
      // Bands are rendered at printer DPI, and this scale maps them back to the 72 units per inch
      // of the graphics transform.
      double scale = 72.0 / pdpi;

      // cache printing image bands unless we need to band
      opts.setImageCaching( createPrintWindow() && h >= intersection.height );

      renderPage( g, opts, deviceExtents, printRectangle, null, new PAN_CtlPoint(scale, scale), updatePageFormat, paintMarkup );
    } // for each horizontal band

    g.setClip( oclip );
  }

  private void renderPage( Graphics graphics, 
                           RenderOptions options, 
                           PAN_Rectangle deviceExtents,
                           PAN_Rectangle printRectangle,
                           PAN_Rectangle clipPAN,
                           PAN_CtlPoint scale,
                           boolean updatePageFormat,
                           boolean paintNotes )
  {
    PrintOptions
      printOptions = getPrintProperties().getOptions();

    Graphics2D
      g2d = (Graphics2D)graphics;
      
    AffineTransform 
      ot = g2d.getTransform(),
      t = new AffineTransform( ot );

    Composite
      oc = g2d.getComposite();

    Shape
      clip = graphics.getClip();

    t.scale( scale.x, scale.y );

    g2d.setTransform( t );
      
    PAN_CtlRange
      sourceRange = options.getSource();
			
    Rectangle
      tileRect = options.getDestination().toRectangle();

    // adjust tileRectangle for scale in X and Y, 
    // so it's back to 72 pixels per inch:
    tileRect.x = (int)Math.round( tileRect.x / scale.x );
    tileRect.y = (int)Math.round( tileRect.y / scale.y );
    tileRect.width = (int)Math.round( tileRect.width / scale.x);
    tileRect.height = (int)Math.round( tileRect.height / scale.y);

    // assign tile rect to destination rectangle
    options.setDestination( tileRect );

    try
    {
      // Look-ahead is turned off for the whole print render, and nothing here turns it back on.
      getPrintBean().setLookAheadEnabled( false );

      if ( clipPAN != null )
      {
        // The clip is widened by one pixel on each side so that rounding doesn't cut off edge
        // pixels.
        graphics.setClip( (int)clipPAN.getX() - 1,
                          (int)clipPAN.getY() - 1,
                          (int)clipPAN.getWidth() + 2,
                          (int)clipPAN.getHeight() + 2
                          );
      }
      else
      {
        graphics.setClip( tileRect.x - 1,
                          tileRect.y - 1,
                          tileRect.width + 2,
                          tileRect.height + 2
                          );
      }

      // set up any options for this page:
      options.setViewState( getPrintBean().getViewer().getViewState() );

      if ( getPrintBean().getProfile().getBoolean
           ( "Options", "PrintWithBicubicInterpolation", false ) == true )
      {
        g2d.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC
          );
      }
      
      if ( updatePageFormat )
      {
        getPrintBean().renderOntoGraphics( graphics, options );
      }

      // If markup is present and associated with this page.
      if ( paintNotes &&
           getPrintBean().isMarkupModeEnabled() &&
           getPrintBean().isMarkupVisible() &&
           !isWalkthroughActive() )
      {
        // Set the clip rectangle.
        graphics.setClip( (int)Math.rint(printRectangle.getX() / scale.x),
                          (int)Math.rint(printRectangle.getY() / scale.y),
                          (int)Math.rint(printRectangle.getWidth() / scale.x),
                          (int)Math.rint(printRectangle.getHeight() / scale.y) );

        // The page transform is needed only in markup mode.
        Transform2D pageTransform = null;

        if ( getPrintBean().is3dPage() )
        {
          if ( useModelClone(printOptions) )
          {
            g2d.translate( tileRect.x, tileRect.y );
            tileRect.x = 0;
            tileRect.y = 0;
          }
          else
          {
            TransformPair
              transPair = createPageTransform
              ( tileRect, sourceRange );
							
            getPrintBean().getMarkupBean().setPageTransform( transPair );
          }
          if ( printOptions.getArea() == 1 )
          {
            sourceRange.offset(
              getActiveBean().getController().getViewExtents()
              .center().offset(getActiveBean().getViewExtents().center() )
              );
            options.setSource( sourceRange );
          }
          else if ( printOptions.getArea() == 2 )
          {
            sourceRange.offset(
              getActiveBean().getController().getViewExtents()
              .center().offset( printOptions.getSelectedArea().center() )
              );

            options.setSource( sourceRange );
          }
        }
        else
        {
          if ( getActiveBean().getFileType() == 5 )
          {
            options.setPage( 1 );
          }

          if ( isSpreadsheet() )
          {
            adjustForSpreadsheet( sourceRange, options );
            options.setSource( sourceRange );
          }
          pageTransform =
            ViewTransform.buildTransform( options.getDestination(),
                                             options.getSource(), options
                                             .getPageSize(),
                                             getPrintBean()
                                             .getMarkupBean()
                                             .getRotationInRadians(),
                                             getPrintBean()
                                             .getMarkupBean()
                                             .getFlip()
                                             );
        }
        Rectangle oViewerRect = getPrintBean().getMarkupBean().getDeviceExtents();

        PAN_CtlRange oldRange = getPrintBean().getMarkupBean().getViewExtents();
        getPrintBean().getMarkupBean().setViewExtents( sourceRange );
        getPrintBean().getMarkupBean().setDeviceExtents( tileRect );
        getPrintBean().setBackground( Color.white );
        getPrintBean().getMarkupBean().getGraphicsSource().setBackground( Color.white );

        double
          oldFactor =
          getLineWidthFactor( getPrintBean().getMarkupBean() );

        // set line width factor for printing
        double
          factor = 1.0 / ((scale.x + scale.y) * 0.5); 

        setLineWidthFactor( getPrintBean().getMarkupBean(), factor );

        boolean newFlag = 
          !getActiveBean().getProfile().getBoolean( 
          "Disable", "MarkupForceToBlack", false ) &&
          options.isModeEnabled( 8388864 ) ;

        setMarkupForceToBlack( getPrintBean().getMarkupBean(), newFlag );
               
        getPrintBean().getMarkupBean().paint( graphics,
                                              pageTransform,
                                              options.getPage()
                                              );
               
        // The shared markup bean's line width factor, device extents and view extents are
        // restored, so that on-screen markup is not changed by printing.
        setLineWidthFactor( getPrintBean().getMarkupBean(), oldFactor );
               
        getPrintBean().getMarkupBean().setDeviceExtents( oViewerRect );
        getPrintBean().getMarkupBean().setViewExtents( oldRange );
      }
      
      // If an exception occurs, the transform, composite and clip are not restored here. The catch
      // only logs the error.
      g2d.setTransform( ot );
      g2d.setComposite( oc );
      graphics.setClip( clip );
    }
    catch ( Exception exc )
    {
      Messages.debugMsg( "Unexpected exception while printing page " +
                         options.getPage(), exc );
    } 
  }

  private void adjustForSpreadsheet( PAN_CtlRange sourceRange, RenderOptions options )
  {
    // spreadsheet 2D coord adjustment for
    // printing
    int[][]
      layerHeaders = getPrintBean().getSpreadSheetDimensions( null );

    if ( layerHeaders != null && layerHeaders.length == 2 )
    {
      int
        fRow = layerHeaders[0][0],
        fColumn = layerHeaders[1][0];

      // The shift by the first column is applied to both ends. min.x is shifted once more when the
      // row header mode bit is clear.
      sourceRange.min.x -= fColumn;
      sourceRange.max.x -= fColumn;

      // settings for spreadsheet
      int modes = options.getModes();

      if ( ( modes & 0x2000 ) == 0 )
      {
        sourceRange.min.x -= fColumn;
      }

      sourceRange.min.y -= fRow;
      sourceRange.max.y -= fRow;

      if ( ( modes & 0x4000 ) == 0 )
      {
        sourceRange.min.y -= fRow;
      }
    }
  }

  private Transform2D toTransform2D( AffineTransform af )
  {
    return new Transform2D( af.getScaleX(), af.getShearX(), af.getShearY(), af.getScaleY(), af.getTranslateX(), af.getTranslateY() );
  }
  
  /**
   * Prepares a document page or, past the document pages, a notes page.
   */
  private int preparePage( int pageIndex,
                           PageFormat pf, 
                           PAN_Rectangle deviceExtents, 
                           PAN_Rectangle printRectangle, 
                           boolean updatePageFormat )
  {
    int pageRetCode = Printable.NO_SUCH_PAGE;

    // tileIndex2 is 0 while document pages are printed
    if ( tileIndex2 == 0 )
    {
      pageRetCode = computePage( pageIndex, pf, 
                                 deviceExtents, printRectangle, updatePageFormat );
    }

    if ( pageRetCode == Printable.NO_SUCH_PAGE )
    {
      // IF NO MORE PAGES:
      //   if this is the first time to reach the end of file
      //   try printing markups if any:
      if ( tileIndex2 == 0 )
      {
        // new page to append at the end of this document
        tileIndex2 = 1;
        this.lastPageIndex = pageIndex;
      }
      else if ( this.lastPageIndex != pageIndex )
      {	    
        // move on to the next notes page
        ++tileIndex2;
        this.lastPageIndex = pageIndex;
      }

      pageRetCode = tileIndex2 <= getExtraPageCount() ?
        Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
    }
    
    return pageRetCode;
  }
  
  /**
   * Prepares a document page; 0-based index.
   */
  private int computePage( int pageIndex,
                           PageFormat pf, 
                           PAN_Rectangle deviceExtents, 
                           PAN_Rectangle printRectangle, 
                           boolean updatePageFormat )
  {
    if ( pageProperties == null )
    {
      pageProperties = new PrintProperties( getPrintProperties() );
    }
    PrintProperties pprops = pageProperties;
    PrintOptions options = pprops.getOptions();
        
    // guard so we don't skip pages unnecessarily
    if ( this.lastPageIndex != pageIndex )
    {
      // we're moving on to a new page, so clear the temporary file, if present
      clearTempFile();
      // false once all compare views have been printed
      boolean viewAvailable = true;
      
      this.lastPageIndex = pageIndex;
      // tileCount is -1 before it is first computed, so this test also moves on to a new page on
      // the first call.
      tileIndex++; // OK to increment as we're starting at tileIndex 0

      // have we printed all tiles for this page? the next tile, if any, will be
      // in the next page so moving on...
      if ( tileIndex  >=  tileCount )
      {
        tileNumber++;
        // do we have more tiles for this page?
        if ( tileNumber > getTileCount() )
        {
          if ( isComparing() )
          {
            // select the next compare view
            int nextView = getSelectedView() + 1;
            selectCompareView( nextView );
            currentPage = getPrintBean().getPage();
            // If nextView exceeds the view count, no event is sent, and the selected-view check
            // below reports NO_SUCH_PAGE.
            viewAvailable = nextView <= getViewCount();
          }
          else
          {
            // normal scheme
            currentPage++;
          }
          tileNumber = 1; 
        }
        tileCount = -1;
        tileIndex = 0;

        pageProperties = new PrintProperties( getPrintProperties() );
        pprops = pageProperties;
        options = pprops.getOptions();
      } // tileIndex > tileCount

      if ( currentPage <= options.getToPage() && viewAvailable )
      {
        // notify listeners about the page that we started processing
        notifyVuePrintEvent( VuePrintEvent.TYPE_PAGE_STARTED, this, new Integer( pageIndex + 1 ) );
      }
    }

    // state check:
    if ( isComparing() )
    {
      int views = getViewCount();
      if ( getSelectedView() > views )
      {
        // all pages done:
        return Printable.NO_SUCH_PAGE;
      }
    }

    // do it only once, unless selected view keeps changing!
    boolean gotPage = tileCount != -1 && 
      (getPrintBean().getPage() == currentPage);
    
    // have we reached the last tile? we need a new page then
    while ( !gotPage )
    {
      if ( getPrintBean().is3dPage() )
      {
        restoreModelState();
      }

      // ensure that the printer won't print more pages than requested
      if ( currentPage > options.getToPage() )
      {
        return Printable.NO_SUCH_PAGE;
      }

      try
      {
        if ( getPrintBean().getPage() != currentPage )
        {
          // switch to the right page
          switchPage( currentPage );
          // compute new print options for the current page (since
          // spreadsheets can have individual page settings)
          applyFileSettings();
          pageProperties = new PrintProperties( getPrintProperties() );
          options = pageProperties.getOptions();
                  
          // the layout dimensions have changed: invalidate the cache:
          tileDimensionCache.clear();
        }

        if ( getActiveBean().getFileType() != 5 && 
             getPrintBean().getMarkupBean() != null &&
             getPrintBean().getMarkupBean().getPage() != currentPage )
        {
          // need to set the page for markup, so we print the right markups
          getPrintBean().getMarkupBean().setPage( currentPage );
        }

        if ( getPrintBean().is3dPage() )
        {
          if ( useModelClone(options) )
          {
            setupModelClone(options);
          }
          else
          {
            try
            {
              // set up 3D options
              configure3DOptions( options );
            }
            catch ( Exception exc )
            {
              Messages.msg( "Error while setting 3d options.", exc );
            }
          }
        }
        else if ( getPrintBean().isEcadPage() )
        {
          try
          {
            copyHighlights( pageIndex );
          }
          catch ( Exception exc )
          {
            Messages.msg( "Error while setting 2D options." , exc);
          }
        }
        try
        {
          syncViewState();
        }
        catch ( Exception exc )
        {
          Messages.msg( "Error while setting markup last save view state.", exc );
        }
      }
      catch ( IllegalArgumentException exc )
      {
        // we have none of the page that we needed
        return Printable.NO_SUCH_PAGE;
      }

      tileCount = -1; // invalidate tile count after changing page

      // Previews always accept the page. Printing skips blank pages and reports each printed page.
      if ( updatePageFormat || !isBlankPage() )
      {
        gotPage = true;

        if ( !updatePageFormat )
        {
          notifyPagePrinted( getPrintBean().getPage() );
        }
      } 
      else
      {
        // current page is blank, so skip it:
        currentPage++;
      }
    }

    if ( updatePageFormat )
    {
      int orientation = getEffectiveOrientation( options );
      // set orientation
      setOrientation( orientation, pf );
    }

    if ( deviceExtents != null &&
         printRectangle != null )
    {
      // get device extents
      deviceExtents.setRectangle( getPrintableRectangle() );
      // compute printing extents
      printRectangle.setRectangle( computePrintRectangle( pprops, deviceExtents ) );
      
      if ( tileCount == -1 )
      {
        // no tiles computed for this page yet, so calculate...
        adjustScalingInfo( options );
        tileCount = getTileCountFor( options, printRectangle );
        // if tileCount goes above some limit, adjust scale.
        if ( tileCount > getTileLimit() )
        {
          options.setScaling( 0 );
		    
          tileCount = 1;
          tileIndex = 0;
        }
      } // if computing tile count
    }
    
    return Printable.PAGE_EXISTS;
  }

  @Override
  protected boolean isSkipPage( int orientation )
  {
    setOrientation( orientation, pageFormat );
    return true;
  }

  private void setOrientation( int orientation, PageFormat aPF )
  {
    if ( orientation == 0 )	    
    {
      aPF.setOrientation( PageFormat.PORTRAIT );
    }			
    else
    {
      aPF.setOrientation( PageFormat.LANDSCAPE );
    }
  }

  private PAN_Rectangle computePrintRectangle( PrintProperties pprops, 
                                               PAN_Rectangle deviceExtents )
  {
    PAN_CtlRange headerMarginRange = getPrintRange( deviceExtents );
    PAN_Rectangle printRectangle = new PAN_Rectangle( deviceExtents );
    
    if ( !(isSpreadsheet() && pprops.getOptions().isUseFileSettings()) )
    {
      printRectangle.setX( 0.0 );
      printRectangle.setY( 0.0 );
      applyMarginsAndHeaders( pprops, headerMarginRange, printRectangle );
      printRectangle.setX( printRectangle.getX() + deviceExtents.getX() );
      printRectangle.setY( printRectangle.getY() + deviceExtents.getY() );
    }
    
    return printRectangle;
  }  
    
  /**
   * Create render options.
   */
  private RenderOptions createRenderOptions( PAN_Rectangle deviceExtents, double scale )
  {
    RenderOptions options = 
      new RenderOptions( getPrintBean().getRenderOptions() );
    options.setPrinting( true );
    options.setEnhanceThinLines( false );

    PrintProperties pprops = pageProperties;
    PrintOptions printOptions = pprops.getOptions();
      
    // get tile range
    PAN_CtlRange renderExtents = getTileRange( printOptions, tileNumber ) ;
          
    // compute the source range and destination of the current tile
    PAN_Rectangle
      tmpdeviceExtents = new PAN_Rectangle( deviceExtents );

    renderExtents = computeTileExtents( printOptions, 
                                        tileIndex, renderExtents,
                                        tmpdeviceExtents );
    
    Rectangle
      dstT = new Rectangle( (int)(Math.rint(tmpdeviceExtents.getX())),
                            (int)(Math.rint(tmpdeviceExtents.getY())),
                            (int)Math.rint(tmpdeviceExtents.getWidth()),
                            (int)Math.rint(tmpdeviceExtents.getHeight()) );
    
    if ( getPrintBean().is3dPage() )
    {
      // 3D: Need to flip y coordinates!
      renderExtents.swapY();
    }

    options.setDestination( dstT );	    
    options.setSource( renderExtents );
    options.setFraction( 0 );
    // Rendering the background color white while printing.
    options.setBackground( 0xFFFFFF );
    // handle the force to black option
    if ( printOptions.isForceToBlack() )
    {
      options.setForeground( 0x0 );
      options.enableMode( 8388864 );
    }
    else
    {
      options.disableMode( 8388864 );
    }

    options.enableMode( 2097152 );
      
    options.setNoPageBorder( true );
      
    options.enableMode( 1 );
    
    double[] pens = pprops.getPenSettings().getPen();
    double pdpi = 0;

    if ( scale < 0 )
    {
      pdpi = getPrintingDpi( options );
    }
    else
    {
      // In preview the scale gives the DPI. For example, a scale of 2 at 72 points per inch means
      // pens are drawn at 144 DPI.
      pdpi = scale * getPointsPerInch();
    }
        
    if ( pens != null )
    {
      double pens2[] = new double[pens.length];
      for ( int i = 0; i < pens2.length; ++i )
      {
        // Pen widths are in inches, so multiplying by DPI gives device pixels.
        pens2[i] = pens[i] * pdpi;
      }

      options.setPen( pens2 );
    }

    // for dgn with log style
    String fileDesc = getActiveBean().getFileInfo().getDescription();
    // Only the first 12 characters are compared, case-insensitively.
    if (  fileDesc != null && fileDesc.length() >= 12 )
    {
      fileDesc = fileDesc.substring
        ( 0, 12 ).toLowerCase();
      if ( fileDesc.equalsIgnoreCase( "MicroStation" ) )
      {
        options.setDGNPens( options.getPen() );
      }
    }     
      
    // spreadsheet
    int fType = getActiveBean().getFileType();
    if ( fType == 4 ||
         fType == 3 ||
         fType == 6 )							
    {
      int modes = options.getModes();
          
      if ( !printOptions.printSSRowHeaders() )
      {
        // Remove the row headers for printing.
        modes = modes | 0x2000;
      }
      if ( !printOptions.printSSColHeaders() )
      {
        modes = modes | 0x4000;
      }
      options.setModes( modes );
    } // spreadsheet
    
    options.setThreaded( false );

    return options;
  } // createRenderOptions   

  /**
   * Whether the page is printed through a print info (EMF) file limited
   * to the printer DPI.
   */
  private boolean usesRasterPrint( PrintOptions printOptions )
  {
    PAN_CtlFileInfo fInfo = getPrintBean().getFileInfo();
    // Raster (EMF) printing applies only to file types 4 and 5, and only when neither high
    // resolution nor page-as-image is selected.
    if ( ( fInfo.getType() != 5 &&
           fInfo.getType() != 4 ) ||			
         printOptions.isHighResolution() ||
         printOptions.isSendPageAsImage() )
    {
      return false;
    }

    return true;
  }
  
  /**
   * Sets up an information structure with printer information as well
   * as the highres file destination.
   */
  private void setPrintInfo( Graphics g, RenderOptions options )
  {
    // when breaking into bands, the src needs to be adjusted
    // to the destination extents
    options.setPageSize( options.getSource() );

    PrintInfo info = 
      new PrintInfo();

    // derive the printer DPI from the graphics transform
    AffineTransform x = ((Graphics2D)g).getTransform();
    double max = Math.max( Math.abs(x.getScaleX()), Math.abs(x.getShearX()) );

    if ( max == 0.0 )
    {
      max = 1.0;
    }

    max = Math.rint( max * 72.0 );

    int maxDpi = usesRasterPrintDpi();

    if ( max > maxDpi )
    { 
      max = maxDpi;
    }
    
    // The DPI comes from the device transform and is capped by MaxPrinterDPI. For example, a scale
    // of 8.333 gives 600.
    int pdpi = (int)max;

    PAN_Rectangle deviceExtents = getPrintableRectangle();
    info.printerPageSize = new Rectangle( (int)Math.rint(deviceExtents.getX() * pdpi / 72.0),
                                          (int)Math.rint(deviceExtents.getY() * pdpi / 72.0),
                                          (int)Math.rint(deviceExtents.getWidth() * pdpi / 72.0),
                                          (int)Math.rint(deviceExtents.getHeight() * pdpi / 72.0) );

    info.printerResX = pdpi;
    info.printerResY = pdpi;

    // One temp file is reused for every band of the page, and clearTempFile removes it when the
    // page changes.
    if ( tempFilePath == null )
    {
      try
      {
        tempFilePath = TempFileUtil.createTempFile("jvprintout.tmp").getPath();
      }
      catch ( Exception exc )
      {
        Messages.debugMsg( 
          "Failed to get temp file for printout", exc );
      }
    }

    info.fileName = tempFilePath;

    options.setPrintInfo( info );
    options.setFormat( "EMF" );
    options.setEMFClientPrinting( true );      
  }

  /**
   * Delete any (highres printout) temp file
   */
  private void clearTempFile()
  {
    if ( tempFilePath != null )
    {
      File f = new File( tempFilePath );
      if ( f.delete() == false )
      {   
        Messages.debugMsg(
          "Failed to delete temp print file: " + tempFilePath );
      }
      tempFilePath = null;
    }
  }

  @Override
  protected PAN_Rectangle getPrintableRectangle()
  {
    return new PAN_Rectangle( pageFormat.getImageableX(),
                              pageFormat.getImageableY(),
                              pageFormat.getImageableWidth(),
                              pageFormat.getImageableHeight()
                              );
  }

  @Override
  protected PAN_CtlDimensions getPaperDimensions3()
  {
    return new PAN_CtlDimensions( pageFormat.getWidth(),
                                  pageFormat.getHeight() );
  }

  @Override
  protected PAN_CtlRange getPrintRange( PAN_Rectangle printRectangle )
  {
    double x = pageFormat.getImageableX();
    double y = pageFormat.getImageableY();
    // w and h are the right and bottom margins, not the imageable sizes.
    double w = pageFormat.getWidth()
      - pageFormat.getImageableWidth() - x;
    double h = pageFormat.getHeight()
      - pageFormat.getImageableHeight() - y;
    
    return new PAN_CtlRange( x, y, w, h );
  }

  @Override
  protected CGraphics2D createGraphics()
  {
    // print not using a graphics source
    return null;
  }
  
  @Override
  public void freePrinter()
  {
    printJob = null;
    markupPrinter = null;
  }

  @Override
  protected Color getWatermarkColor()
  {
    return Color.lightGray;
  }

  /**
   * The number of pages is not known in advance.
   */
 @Override
 public int getNumberOfPages()
 {
   return -1;
 }
 
 @Override
 protected int getExtraPageCount()
 {
   return markupPrinter != null ? markupPrinter.getPageCount() : 0;
 }

 /**
  * This method is called by Java when querying the size of
  * a specific page.
  */
 @Override
 public PageFormat getPageFormat( int pageIndex )
  throws IndexOutOfBoundsException
  {
    // The print system may ask again for the previous index after the state has moved on. The
    // cached clone answers that call without recomputing.
    if ( pageIndex ==  lastPageIndex - 1 && cachedPageFormat != null )
    {
      return cachedPageFormat;
    }
    if ( lastPageIndex != pageIndex )
    {
      // The clone is taken before orientation changes, so it describes the page format as it was
      // before advancing.
      cachedPageFormat = (PageFormat)pageFormat.clone();
    }
    
    // spreadsheets using their file settings need the page prepared first
    if ( isSpreadsheet() && getPrintProperties().getOptions().isUseFileSettings() )
    {
      PAN_Rectangle tmpDeviceEx = new PAN_Rectangle();
      PAN_Rectangle tmpPrintRect = new PAN_Rectangle();
      preparePage( pageIndex, (PageFormat)pageFormat.clone(), tmpDeviceEx, tmpPrintRect, false );
    }

    if ( lastPageIndex != pageIndex )
    {
      applyOrientation( pageIndex, pageFormat );
    }
    else if ( pageProperties == null )
    {
      if(pageProperties == null )
      {
          pageProperties = new PrintProperties( getPrintProperties() );
      }
      applyOrientation( pageIndex, pageFormat );
    }
    
    PageFormat formatClone = pageFormat;

    // reset paper to the paper we're using for the page
    if ( landscapeSupported )
    {
      Paper pap = formatClone.getPaper();
      int size = PrintOptions.getPaperSizeByDimensions( new PAN_CtlDimensions( pap.getWidth(), pap.getHeight() ) );
      if ( size != -1 )
      {
        // On printers that report a zero origin printable area, a landscape page is given as a
        // portrait format on rotated paper, with the imageable area swapped. The printer is also
        // told to switch paper orientation.
        if ( formatClone.getOrientation() != PageFormat.PORTRAIT )
        {
          HighResPrint.setPaperForPrinterJob( printJob, size, 2 );

          // build a page format for the landscape page:
          formatClone = (PageFormat)pageFormat.clone();
          pap = formatClone.getPaper();

          Paper newPap = (Paper)pap.clone();
          newPap.setImageableArea( pap.getImageableX(), pap.getImageableY(),
                                   pap.getImageableHeight(), pap.getImageableWidth() );
          newPap.setSize( pap.getHeight(), pap.getWidth() );
          formatClone.setOrientation( PageFormat.PORTRAIT );
          formatClone.setPaper( newPap );
        }
        else
        {
          HighResPrint.setPaperForPrinterJob( printJob, size, 1 );
        }
      }
    }

    // with headers, the margins are at most 18 points (0.25") around the paper
    if ( !pageProperties.getHeaders().isEmpty() )
    {
      formatClone = (PageFormat)formatClone.clone();
      Paper pap = formatClone.getPaper();
      
      double margin = 18.0;
      // Headers are drawn near the paper edge, so the imageable area is widened to at most an 18
      // point (0.25") margin and never shrunk.
      double x = pap.getImageableX() > margin ? margin : pap.getImageableX();
      double y = pap.getImageableY() > margin ? margin : pap.getImageableY();

      double minW = pap.getWidth() - 2*18.0;
      double w = pap.getImageableWidth() < minW ? minW : pap.getImageableWidth();
      double minH = pap.getHeight() - 2*18.0;
      double h = pap.getImageableHeight() < minH ? minH : pap.getImageableHeight();

      pap.setImageableArea( x, y, w, h );
      formatClone.setPaper( pap );
    }

    return formatClone;
  }

    private static PrintService getPrintService(PrinterJob pjob)
    {
        PrintService ps = null;
        // One retry is made if looking up the print service throws. The result may still be null
        // after both attempts.
        for ( int i = 0; i < 2; ++i )
        {
            try
            {
                ps = pjob.getPrintService();
                break;
            }
            catch ( Throwable t  )
            {
                Messages.error
                    ( "Failed to get the printer service: ", t );
            }
        }
        return ps;
    }

  /**
   * Returns the printable area, in inches, that the printer reports
   * for the given media size.
   * @param name
   * @return java.awt.geom.Rectangle2D
   */
    @Override
    public Rectangle2D getPrintableArea( MediaSizeName name )
    {
        // The base class area is the fallback whenever the service query fails.
        Rectangle2D defArea = super.getPrintableArea( name );

        try
        {

            PrintService serv = getPrintService(printJob);
            HashAttributeSet set = new HashAttributeSet();
            set.add( name );
            Object v = serv.getSupportedAttributeValues( MediaPrintableArea.class, null,
                                                         set );
            if ( v instanceof MediaPrintableArea[] )
            {
                MediaPrintableArea[] m = (MediaPrintableArea[])v;
                if ( m.length > 0 )
                {
                    defArea.setRect( m[0].getX( MediaPrintableArea.INCH ),
                                     m[0].getY( MediaPrintableArea.INCH ),
                                     m[0].getWidth( MediaPrintableArea.INCH ),
                                     m[0].getHeight(MediaPrintableArea.INCH) );
                }
            }
            // if the area's orientation doesn't match the media's, swap it.
            // the product of these two differences is <0 only
            // when the aspect ratios don't agree:
            MediaSize mSize = MediaSize.getMediaSizeForName( name );
            // If one of the width and height differences is positive and the other negative, the
            // reported area is rotated relative to the media. In that case x/y and width/height
            // are swapped.
            if ( ((mSize.getX(MediaPrintableArea.INCH) - mSize.getY( MediaPrintableArea.INCH )) *
                  (defArea.getWidth() - defArea.getHeight())) < 0 )
            {
                defArea.setRect( defArea.getY(), defArea.getX(),
                                 defArea.getHeight(), defArea.getWidth() );
            }
        }
        catch ( Exception exc )
        {
            Messages.debugMsg( "Failed to get the minimum printing margins.", exc );
        }
        
        return defArea;
    }

  /**
   * Apply orientation option, if needed.
   *
   */
  private void applyOrientation( int pageIndex, PageFormat destPf )
  {
    PrintProperties pprops = pageProperties;
    if ( pprops != null && pprops.getOptions().getOrientation() == 2 )
    {
      preparePage( pageIndex, destPf, new PAN_Rectangle(), new PAN_Rectangle(), 
                   false );
          
      // if this is a markup page, then need to keep portrait defined
      if ( tileIndex2 == 0 )
      {
        int orientation = getEffectiveOrientation(pprops.getOptions());
        setOrientation( orientation, destPf );
      }
      else
      {
        setOrientation( 0, destPf );
      }
    }	
  }    

  /**
   * This method is called by Java when querying the object
   * that renders a specific page.
   *
   */
  @Override
  public Printable getPrintable( int pageIndex )
    throws IndexOutOfBoundsException
  {
    return this;
  }    
    
  /**
   * This utility function returns the name
   * of the printer for the supplied PrinterJob. If none,
   * an empty string is returned.
   *
   */
  private static String getPrinterName( PrinterJob pjob )
  {
    String sName = "";
    PrintService ps = pjob != null ? getPrintService( pjob ) : null;
    if ( ps != null )
    {
      sName = ps.getName();
    }

    return sName;
  }

  /**
   * This method sets the current printer to the one with
   * the specified name. If it's empty or cannot be found,
   * the job's printer is left unchanged.
   *
   */
  private static void setPrinterByName( PrinterJob pjob, String sName )
  {
    if ( pjob == null ||
         sName == null ||
         sName.equals("") )
    {
      return;
    }

    try
    {
      PrintService[] pss = PrinterJob.lookupPrintServices();
      String sTmp = "";
      int i = 0;
      if ( pss != null &&
           pss.length > 0 )
      {
        // Every service with the matching name is set in turn, so the last match wins. If none
        // matches, the job's printer is unchanged.
        for ( i = 0; i < pss.length; i++ )
        {
          PrinterName pn = pss[i].getAttribute( PrinterName.class );
          sTmp = pn != null ? pn.getValue() : null;
          if ( sTmp != null &&
               sTmp.equals( sName ) )
          {
            pjob.setPrintService( pss[i] );
          }
        }
      }
    } // try
    catch ( Exception x )
    {
      Messages.debugMsg( 30, "Failed to set the pritner", x );
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    clearTempFile();
  }

  /**
   * Prints the notes page.
   * 
   */
  private void printMarkupAt( Graphics g, int tileOffset, 
                              PAN_Rectangle deviceExtents, PAN_Rectangle printRectangle )
  {
    if ( markupPrinter != null &&
         tileOffset  <=  markupPrinter.getPageCount() )
    {
      // get nominal values
      PrintProperties pprops = getPrintProperties();

      // set markup params (i.e. header, footer, margins etc.)
      deviceExtents.setRectangle( getPrintableRectangle() );
      printRectangle.setRectangle( computePrintRectangle( pprops, deviceExtents ) );
      markupPrinter.printPage( tileOffset, printRectangle, (Graphics2D)g );
    }
  }

  /**
   * Applies the new print properties to the page format.
   *
   */
  @Override
  protected void applyPrintProperties( PrintProperties newPrintProperties )
  {
    PageFormat pformat = pageFormat; // the following calls modify it in place
    Paper paper = pformat.getPaper();
    PrintOptions options = newPrintProperties.getOptions();
    PrintMargins margins = newPrintProperties.getMargins();

    // Orientation 1 rotates the margins a quarter turn before they are applied. The caller's
    // margins object is put back afterwards.
    if ( options.getOrientation() ==  1 )
    {
      // flip sides
      PrintMargins margins2 = new PrintMargins();
      margins2.setLeft( margins.getTop() );
      margins2.setRight( margins.getBottom() );
      margins2.setTop( margins.getRight() );
      margins2.setBottom( margins.getLeft() );
      newPrintProperties.setMargins( margins2 );
    }
    applyMargins( newPrintProperties, paper );
    pformat.setPaper( paper );
    // restore the margins after applying the new settings:
    newPrintProperties.setMargins( margins );

    // setPaper can mess with the orientation - keep it valid always:
    setOrientation( getEffectiveOrientation(options), pformat );

    super.setPrintProperties( newPrintProperties );
  }      

  /**
   * Stores a copy of the supplied print info.
   */
  @Override
  protected void applyPrintInfo( PrintInfo mpd )
  {
    printInfo = mpd != null ? new PrintInfo(mpd) : null;
  } // applyPrintInfo

  /**
   * Information about the printout (printer resolution, paper size and
   * other options ).
   */
  @Override
  protected PrintInfo getPrintInfo()
  {
    if ( printInfo != null )
    {
      return printInfo;
    }

    PrintInfo pd = new PrintInfo();
    int printVersion = getPrinterResolution();
    pd.printerResX = printVersion;
    pd.printerResY = printVersion;
    
    PageFormat p = pageFormat;
    // Converts 72 point units to printer pixels. For example, 600 DPI gives a factor of 8.333.
    double dpi = printVersion / 72.0; // pageFormat uses 72 DPI
    pd.printerPageSize = new Rectangle( (int)Math.rint( p.getImageableX() * dpi ),
                                        (int)Math.rint( p.getImageableY() * dpi ),
                                        (int)Math.rint( p.getImageableWidth() * dpi ),
                                        (int)Math.rint( p.getImageableHeight() * dpi ) );
    
    return pd;
  }

  private int getPrinterResolution()
  {
    // The resolution is computed once per print setup and cached. isSinglePrintArea resets it to
    // -1.
    if ( printerResolution == -1 )
    {
      int printVersion = DEFAULT_MAX_DPI;
      PrinterJob pjob = printJob;
      try
      {
        // Before Java 9 the resolution is read from the JDK's internal job by reflection.
        // Otherwise, or if that fails, DEFAULT_MAX_DPI is used.
        if ( JavaVendor.getMajorVersion() < 9 )
        {
          // query the JDK's internal printer job before Java 9
          Class<?> cls = Class.forName( "sun.print.RasterPrinterJob" );
          if ( cls.isInstance(pjob) )
          {
            Method xRes = cls.getDeclaredMethod( "getXRes", (Class[])null );
            
            xRes.setAccessible(true);
       
            double dpi = ((Double)xRes.invoke( pjob, (Object[]) null )).doubleValue();
            if (dpi > 0)
            {
              printVersion = (int)dpi;
            }
          }
        }
      }
      catch ( Throwable t )
      {		  
        Messages.debugMsg("Failed to get printer's resolution", t );
      }

      // limit to the maximum printer dpi
      int maxDpi = usesRasterPrintDpi();
      if ( printVersion > maxDpi )
      {     
        printVersion = maxDpi;
      }

      printerResolution = printVersion;
    }
    
    return printerResolution;
  } // getPrinterResolution

    private static BufferedImage createRasterImage( int width, int height )
    {
        ColorSpace cspace = ColorSpace.getInstance( ColorSpace.CS_sRGB );
        int[] bits = { 8, 8, 8 };
        ComponentColorModel cmodel =
            new ComponentColorModel( cspace, bits, false, false,
                                     ComponentColorModel.OPAQUE,
                                     DataBuffer.TYPE_BYTE );

        // The bytes are stored in blue, green, red order, so the sRGB bands read the red, green
        // and blue channels correctly.
        int[] offsets = {2, 1, 0};       // BGR
        // Each row is padded to a multiple of 4 bytes. For example, a width of 5 gives 15 bytes,
        // padded to 16.
        int scanSize = 4 * ((width * 3 + 3) / 4);
        WritableRaster raster =
            Raster.createInterleavedRaster( DataBuffer.TYPE_BYTE, width, height,
                                            scanSize, 3, offsets, null );

        return new BufferedImage( cmodel, raster, false, null );
    }
}
