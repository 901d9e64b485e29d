/*
 * Shows a print preview of the controller's print bean on a canvas and lets the user zoom, scroll
 * and step through the printed output page by page, tile by tile and pixel by pixel. Painting
 * works in two phases: while renderPending is set, a paint only queues a job that calls
 * controller.preview into the off-screen previewImage and then repaints; the next paint draws that
 * image with a shadow and border. viewRange holds the page rectangle in canvas coordinates, and
 * the zoom, fit, clamp, resize and scrollbar handlers change it and set renderPending. The
 * navigation cursor (currentPage, currentTile, currentOffset) indexes pageTiles, which install()
 * copies from the controller, so install() must run before any navigation, viewAdded or
 * pixel-count call.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This is the "panel" where actual drawing and output are done.
 */
public class PrintPreviewPanel extends PreviewPanelBase
implements VueFileListener, ComponentListener, MouseListener
{
    /**
     * Divisor for the shadow offset: about one seventy-fifth of the paper width, never less than
     * 1. For example, a 600 px wide preview gets an 8 px shadow.
     */
    private static final int SHADOW_DIVISOR = 75;
    /**
     * zoomIn passes this factor to viewRange.scale and zoomOut passes its reciprocal.
     */
    private static final double ZOOM_IN_FACTOR = 1.5;

    private VuePrinter controller = null;
    private PrintProperties printProperties = null;
    /**
     * Only getEffectivePrintProperties returns this; scaling, orientation and page-range checks
     * all read printProperties.
     */
    private PrintProperties overrideProperties = null;

    /**
     * Maps an Integer page number to a Hashtable that maps an Integer tile index (from 1) to that
     * tile's Dimension. It is null until install().
     */
    private Hashtable pageTiles = null;
    /**
     * The page is 1-based, the tile is 1-based within the page, and the offset is a 0-based pixel
     * index below the tile's width*height.
     */
    private int currentPage = 1;
    private int currentTile = 1;
    private int currentOffset = 0;

    /**
     * Canvas size at the last successful render; componentResized compares it with the new size to
     * decide whether to re-render.
     */
    private Dimension lastRenderedSize = null;
    private Image previewImage = null;
    /**
     * Rectangle the page occupies in canvas coordinates; its min corner is where the page is
     * drawn. getViewOrigin creates it, centered, on first use.
     */
    private PAN_CtlRange viewRange = null;

    /**
     * While true, the next paint queues a render job instead of drawing. renderInProgress makes
     * paints do nothing while that job runs.
     */
    private boolean renderPending = true;
    private boolean renderInProgress = false;
    private boolean rendered = false;

    private Component canvas;

    /**
     * Both scrollbars are created by GUIFactory and cast to Component when added, so they must be
     * Components.
     */
    private Adjustable verticalScrollBar;
    private Adjustable horizontalScrollBar;

    public PrintPreviewPanel(VueFrame vueFrame, VuePrinter controller,
                             PrintProperties printProperties)
    {
        super(vueFrame);

        this.controller = controller;
        this.printProperties = printProperties;
        addComponentListener(this);

        // In compare mode the panel starts on compare view 1. Otherwise a pages option of 1 starts
        // on the active bean's page, 2 starts on the range's first page, and any other value keeps
        // page 1.
        if (this.controller.isComparing()) {
            this.controller.selectCompareView(1);
            currentPage = 1;
        } else {
            PrintOptions po = printProperties.getOptions();
            if (po.getPages() == 1)
                currentPage = controller.getActiveBean().getPage();
            else if (po.getPages() == 2)
                currentPage = po.getFromPage();
        }

        // Drawing surface; its size is the canvas size that every layout calculation below uses.
        canvas = new Component() {
            @Override
            public void paint(Graphics g) {
                paintPreview(g);
            }
        };

        verticalScrollBar = GUIFactory.createScrollBar(Adjustable.VERTICAL);
        horizontalScrollBar = GUIFactory.createScrollBar(Adjustable.HORIZONTAL);

        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
        // In a left-to-right layout, AFTER_LINE_ENDS puts the vertical bar on the right and
        // AFTER_LAST_LINE puts the horizontal bar at the bottom.
        add((Component)verticalScrollBar, BorderLayout.AFTER_LINE_ENDS);
        add((Component)horizontalScrollBar, BorderLayout.AFTER_LAST_LINE);

        // Releasing the mouse on a scrollbar or on one of its child components reaches
        // mouseReleased, which moves the view.
        addMouseListenerRecursive(verticalScrollBar, this);
        addMouseListenerRecursive(horizontalScrollBar, this);
        
        // Paired with the removal in cleanup; file events of code 5 trigger a re-render.
        getVueBean().getVueEventBroadcaster().addFileListener(this);
    }
    
    /**
     * Adds l to the control itself if it is a Component and, if it is a Container, to each direct
     * child; deeper descendants are not visited.
     */
    private void addMouseListenerRecursive(Object awtGUIControl, MouseListener l) {
        if(awtGUIControl instanceof Component) ((Component)awtGUIControl).addMouseListener(l);
        if(awtGUIControl instanceof Container) {
            Component[] c = ((Container)awtGUIControl).getComponents();
            for(int i = 0; i<c.length; i++) c[i].addMouseListener(l);
        }
    }
    
    public PrintProperties getPrintProperties() {
        return this.printProperties;
    }

    /**
     * When an override is set it wins; passing null to setOverrideProperties restores the base
     * properties.
     */
    public PrintProperties getEffectivePrintProperties() {
        return (this.overrideProperties != null)
            ? this.overrideProperties
            : this.printProperties;
    }

    public void setOverrideProperties(PrintProperties overrideProperties) {
        this.overrideProperties = overrideProperties;
    }

    /**
     * Sums width*height over every tile of every page, giving the total pixel count that
     * getCurrentPixelOffset and seekToPixel count against. For example, tiles of 2x3 and 4x1 give
     * 10.
     */
    public int getTotalPixelCount() {
        int result = 0;
        Enumeration pageEnum = pageTiles.elements();
        while (pageEnum.hasMoreElements()) {
            Hashtable tileSet = (Hashtable)pageEnum.nextElement();
            for (Iterator i = tileSet.values().iterator(); i.hasNext();) {
                Dimension d = (Dimension)i.next();
                result += d.width * d.height;
            }
        }
        return result;
    }

    /**
     * Set the controller page.
     */
    private void setPageState(int page) {
        // Change the controller page.
        double rotAngle = 0.0;
        // Rotation and flip are read before controller.setPage and put back on the markup
        // afterwards, so a page change keeps them on 2D pages. If there was no markup bean
        // beforehand, 0 and 0 are applied.
        int mf = 0;

        if (controller.getPrintBean().getMarkupBean() != null) {
            rotAngle = controller.getPrintBean().getMarkupBean().getRotationAngle();
            mf = controller.getPrintBean().getMarkupBean().getFlip();
        }

        controller.setPage(page);

        // if the page is 3d. make sure the print options are in sync.
        if (controller.getPrintBean().is3dPage()) {
            PrintOptions printOptions = controller.getPrintProperties().getOptions();
            controller.configure3DOptions(printOptions);
        }

        // restore the theta/mirror settings on the new vuebean's markup
        if (controller.getPrintBean().getMarkupBean() != null) {
            // 3D page: reset the rotation flags
            if (controller.getPrintBean().is3dPage()) {
                controller.getPrintBean().getMarkupBean().setRotationAngle(0.0);
                controller.getPrintBean().getMarkupBean().setFlip(0);
            } else {   // not 3d page, set the angle and flip.
                controller.getPrintBean().getMarkupBean().setRotationAngle(rotAngle);
                controller.getPrintBean().getMarkupBean().setFlip(mf);
            }
            // A failure here is only reported; the page change already made stays in effect.
            try
            {
               controller.syncViewState();
            }
            catch (Exception ex)
            {
               Messages.msg("Error while setting markup view state.", ex);
            }
        }
    }

    @Override
    public void install() {
        // In non-compare mode the controller is moved to currentPage only when the bean shows a
        // different page; file settings are then applied.
        pageTiles = controller.getPageTiles();
        if (!controller.isComparing()) {
            if (getVueBean().getPage() != currentPage)
                setPageState(currentPage);
            syncFileSettings();
        }
    }

    /**
     * Needs currentPage and currentTile to be keys in pageTiles; the lookups are not checked.
     */
    private int getCurrentTileArea() {
        Hashtable pageTileSet = (Hashtable)pageTiles.get(new Integer(currentPage));
        Dimension d = (Dimension)pageTileSet.get(new Integer(currentTile));
        return d.width * d.height;
    }

    private int getCurrentPageTileCount() {
        Hashtable pageTileSet = (Hashtable)pageTiles.get(new Integer(currentPage));
        return pageTileSet.size();
    }

    @Override
    public void viewAdded() {
        // With no tiles outside compare mode, the panel shows a message, leaves preview mode and
        // frees the printers. In compare mode it always just repaints.
        if (!controller.isComparing() && pageTiles.isEmpty()) {
            // No tiles - nothing to print
            GUIFactory.createOptionPane().showMessageDialog(this,
                    Resources.loadFrameString("FILE_NOTHING_TO_PRINT"),
                    Resources.loadFrameString("JVUE_SHORTNAME"),
                    1);
            getVueFrame()
                .getVueController()
                    .exitPreviewMode();
            getVueFrame()
                .getVueController()
                    .freePrinters();
        } else
            repaint();
    }

    /**
     * Becomes true after the first successful render and is never reset.
     */
    public boolean isRendered() {
        return this.rendered;
    }
    
    /**
     * Intentionally ignored: the bean always comes from controller.getPrintBean().
     */
    @Override
    public void setVueBean(VueBean vb){}

    @Override
    public VueBean getVueBean() {
        return controller.getPrintBean();
    }

    public VuePrinter getController() {
        return this.controller;
    }

    @Override
    public void cleanup() {
        // Removes the panel's own component and file listeners and releases the image. The mouse
        // listeners on the scrollbars stay attached.
        removeComponentListener(this);
        getVueBean().getVueEventBroadcaster().removeFileListener(this);
        if (previewImage != null) {
            previewImage.flush();
            previewImage = null;
        }
    }

    @Override
    public String getTitle() {
        return Resources.loadFrameString("PRINTPREVIEW");
    }

    /**
     * Before viewRange exists, this is the canvas size. Afterwards it is the rounded range size,
     * so enlarging viewRange by zooming enlarges the scaled paper.
     */
    private Dimension getViewSize() {
        if (viewRange == null)
            return getCanvasSize();
        else
            return new Dimension((int)Math.rint(viewRange.width()),
                                 (int)Math.rint(viewRange.height()));
    }

    public void paintPreview(Graphics g) {
        // While a render job runs, paints draw nothing.
        if (renderInProgress) return;
        
        // Reading the origin here creates and centers viewRange on the first paint.
        final Point viewOrigin = getViewOrigin();

        // This paint draws nothing; the job renders into previewImage and then calls repaint, and
        // that paint takes the else branch because renderPending is then false.
        if (renderPending) {
            
            renderInProgress = true;
            
            getVueBean().getRootJobGroup().add(new Job("Preview Rendering") {
                public void doWork() {
                    
                    // Keeps only the negative part of the view origin. For example, (-120, 30)
                    // gives (-120, 0). The image covers only the on-canvas part of the page, so
                    // only the part hidden above or to the left needs passing on.
                    PAN_CtlPoint pageOrigin = new PAN_CtlPoint(Math.min(0, viewOrigin.x),
                                                               Math.min(0, viewOrigin.y));
                    
                    // May replace previewImage with a new image of the visible size, so preview
                    // below receives the current image.
                    Graphics g = createPreviewGraphics();
                    
                    // No graphics is returned when the visible area is empty, in which case
                    // renderPending stays true and renderInProgress is cleared, so a later paint
                    // tries again.
                    if(g==null) renderInProgress = false;
                    if(g!=null)try {
                        
                        controller.preview(g,
                                           previewImage,
                                           getCanvasSize(),
                                           getScaledPaperSize(),
                                           pageOrigin,
                                           currentPage,
                                           currentTile,
                                           currentOffset);
                        
                        // The flags are cleared before repaint so that the requested paint draws
                        // the finished image instead of queuing another render.
                        renderPending = false;
                        rendered = true;
                        lastRenderedSize = new Dimension(getCanvasSize());
                        renderInProgress = false;
                        repaint();
                    } catch(Throwable t) {
                        // renderPending stays true, so the next paint tries to render again.
                        renderInProgress = false;
                        Messages.error("Print preview image can not be generated: ",t);
                    } finally {
                        if(g!=null) {
                            g.dispose();
                            g = null;
                        }
                    }
                }
            });
            
        } else {
            Dimension imageSize = getScaledPaperSize();
            g.setColor(Color.gray);
            // The width is integer-divided before rounding. A width of 149 gives 1 and a width of
            // 150 gives 2.
            int ofs = (int)Math.max(1.0, Math.rint(imageSize.width / SHADOW_DIVISOR));
            g.fillRect(viewOrigin.x+ofs, viewOrigin.y+ofs,
                       imageSize.width, imageSize.height);
            
            g.setColor(Color.black);
            // The border is drawn one pixel outside the page on every side, at the unclamped
            // origin.
            g.drawRect(viewOrigin.x-1, viewOrigin.y-1,
                       imageSize.width+1, imageSize.height+1);
            // The image starts at the first visible page pixel, so a negative origin is clamped to
            // 0.
            g.drawImage(previewImage,
                        Math.max(0, viewOrigin.x),
                        Math.max(0, viewOrigin.y),
                        null);
        }
    }

    private void syncFileSettings() {
        // Only for file type 4 with use-file-settings on. printProperties is then replaced by a
        // new PrintProperties built from the controller's, and later scaling reads that object.
        if (controller.getPrintBean().getFileInfo().getType() == 4) {
            PrintOptions printOptions = printProperties.getOptions();
            if (printOptions.isUseFileSettings()) {
                controller.applyFileSettings();
                printProperties = new PrintProperties(controller.getPrintProperties());
            }
        }
    }

    private Point getViewOrigin() {
        if (viewRange == null) viewRange = centerRange(new PAN_CtlRange());
        // The double coordinates are truncated to int.
        return new Point((int)viewRange.min.x, (int)viewRange.min.y);
    }

    private double getScale() {
        return computeScale(getViewSize());
    }

    /**
     * Returns the factor that fits the page plus its shadow offset into viewSize. The long paper
     * side is w and the short side is h. For example, an 8.5x11 sheet in portrait with a 1-unit
     * offset gives 9.5x12; in an 800x600 view the view is relatively wider, so scale = 600/12 =
     * 50. A zero-sized view gives 0.
     */
    private double computeScale(Dimension viewSize) {

        PrintOptions printOptions = printProperties.getOptions();
        PAN_CtlDimensions dims = printOptions.getPaperDimensions();

        double sOffset = Math.max(1.0,
                           dims.getWidth()/(double)SHADOW_DIVISOR);
        
        double scaledPageWidth = 0;
        double scaledPageHeight = 0;

        double w = Math.max(dims.getWidth(), dims.getHeight());
        double h = Math.min(dims.getWidth(), dims.getHeight());

        if (getOrientation2() == 1) {  // Landscape
            scaledPageWidth = w + sOffset;
            scaledPageHeight = h + sOffset;
        } else {  // Portrait
            scaledPageWidth = h + sOffset;
            scaledPageHeight = w + sOffset;
        }

        double scaledViewWidth = viewSize.width;
        double scaledViewHeight = viewSize.height;

        double scale;

        // If the view is relatively wider than the page, height limits the scale; otherwise width
        // does.
        if ((scaledViewWidth / scaledViewHeight) >
            (scaledPageWidth / scaledPageHeight))
            scale = scaledViewHeight / scaledPageHeight;
        else
            scale = scaledViewWidth / scaledPageWidth;

        return scale;
    }

    private Dimension getScaledPaperSize() {
        return scalePaperSize(getScale());
    }

    /**
     * Truncates to whole pixels. Scale 50 on 8.5x11 gives 550x425, returned as 425x550 for
     * portrait. Here 0 selects portrait and every other value landscape.
     */
    private Dimension scalePaperSize(double scale) {

        PrintOptions printOptions = printProperties.getOptions();
        PAN_CtlDimensions dims = printOptions.getPaperDimensions();

        int w = (int)Math.max(scale * dims.getWidth(), scale * dims.getHeight());
        int h = (int)Math.min(scale * dims.getWidth(), scale * dims.getHeight());

        if (getOrientation2() == 0)  // Portrait
            return new Dimension(h, w);
        else  // Landscape
            return new Dimension(w, h);

    }


    /**
     * Orientation 2 is resolved by the printer from the options; other values are returned
     * unchanged.
     */
    private int getOrientation2() {

        PrintOptions po = printProperties.getOptions();
        int pageOrientation = po.getOrientation();
        if (pageOrientation == 2) {
            VuePrinter printer = this.getController();
            pageOrientation = printer.getPageOrientation(po);
        }
        return pageOrientation;
    }

    /**
     * Before the first image exists, this is the whole scaled page. Afterwards it is the page
     * clipped to the canvas: with an 800x600 canvas and a page range from (-100,50) to (700,1050)
     * it is 700x550. It returns null if there is no overlap.
     */
    private Dimension getVisibleSize() {
        if (previewImage == null) {
            return getScaledPaperSize();
        } else {

            PAN_CtlRange pageRect = getPageRange();
            pageRect = pageRect.intersection(
                new PAN_CtlRange(0, 0, getCanvasSize().width, getCanvasSize().height));
            return pageRect != null ?
                new Dimension((int)pageRect.width(), (int)pageRect.height()) : null;

        }
    }

    /**
     * returns the PAN_CtlRange of the printed page size (paper size) in the preview window.
     */
    public PAN_CtlRange getPageRange() {

        Dimension size = getScaledPaperSize();
        Point viewOrigin = getViewOrigin();

        return new PAN_CtlRange(viewOrigin.x,
                                viewOrigin.y,
                                viewOrigin.x + size.width,
                                viewOrigin.y + size.height);
    }

    /**
     * Returns null when nothing of the page is visible. It reuses previewImage when the size
     * matches and otherwise flushes it and allocates a new ARGB image. The image is cleared to
     * white, and the caller must dispose the returned Graphics.
     */
    private Graphics createPreviewGraphics() {

        PrintOptions printOptions = printProperties.getOptions();
        PAN_CtlDimensions dims = printOptions.getPaperDimensions();

        Dimension size = getVisibleSize();
        if(size == null || (size.width == 0 || size.height == 0)) return null;

        if(previewImage != null) {
            if(previewImage.getWidth(null) != size.width || previewImage.getHeight(null) != size.height) {
                previewImage.flush();
                previewImage = null;
            }
        }

        if (previewImage == null)
            previewImage = new BufferedImage(size.width, size.height,
                                             BufferedImage.TYPE_INT_ARGB);

        Graphics g = previewImage.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0,
                   size.width, size.height);
        return g;
    }

    /**
     * Increase preview windows paper-size view
     * by ZOOM_IN_FACTOR.  Centers on current view if
     * possible.
     */
    public void zoomIn() {zoomInAt((PAN_CtlPoint)null);}
    
    /**
     * Needs viewRange to exist already, which happens on the first paint. After scaling, mrp is
     * moved to the canvas center: on an 800x600 canvas, mrp (600,200) gives a translation of
     * (-200,100).
     */
    public void zoomInAt(PAN_CtlPoint mrp) {
        
        viewRange.scale(ZOOM_IN_FACTOR);
        
        if (mrp != null) {
            PAN_CtlPoint offset =
                new PAN_CtlPoint(
                    getCanvasSize().width/2 - mrp.x,
                    getCanvasSize().height/2 - mrp.y);
            viewRange.translate(offset);
        }

        // Clamping follows the move so that the page cannot be pushed out of view.
        clampViewRange();
        renderPending = true;
        updateScrollBars();
        repaint();
    }

    /**
     * Decrease the preview window's paper-size view
     * by 1/ZOOM_IN_FACTOR.  Centers on the current view if
     * possible.
     */
    public void zoomOut() {zoomOutAt(null);}
    
    public void zoomOutAt(PAN_CtlPoint mrp) {
        // the given point is not used; the view is not recentered on zoom out
        PAN_CtlPoint center = null;
        // Shrinks only while the range exceeds the canvas in some dimension by more than 0.001.
        // Once the page fits, further zoom-out calls do nothing.
        if (viewRange.getWidth() - getCanvasSize().width > 0.001
            || viewRange.getHeight() - getCanvasSize().height > 0.001) {
            viewRange.scale(1.0/ZOOM_IN_FACTOR);

            if (center != null) {
                PAN_CtlPoint offset =
                    new PAN_CtlPoint(
                        getCanvasSize().width/2 - center.x,
                        getCanvasSize().height/2 - center.y);
                viewRange.offset(offset);
            }

            clampViewRange();
            renderPending = true;
            updateScrollBars();
            repaint();
        }
    }

    /**
     * Make the view be exactly one paper-size page.
     */
    public void fitToPage() {

        // Discards zoom and scroll by rewriting the existing viewRange in place to the fitted,
        // centered page.
        viewRange = centerRange(viewRange);

        renderPending = true;
        updateScrollBars();
        repaint();
    }

    /**
     * Centers a range on the print preview panel.
     */
    public PAN_CtlRange centerRange(final PAN_CtlRange r) {
        // Mutates and returns r. The halving is integer division: a canvas of 800x600 and a page
        // of 425x550 give min (187,25) and max (612,575).
        Dimension canvasSize = getCanvasSize();
        Dimension pageSize = scalePaperSize(computeScale(getCanvasSize()));
        double oktX = (canvasSize.width - pageSize.width)/2;
        double oktY = (canvasSize.height - pageSize.height)/2;
        r.min.x = oktX;
        r.min.y = oktY;
        r.max.x = oktX + pageSize.width;
        r.max.y = oktY + pageSize.height;
        return r;
    }

    /**
     * Keep viewRange from taking us completely out of the renderable area
     */
    private void clampViewRange() {

        // Along each axis, a range narrower than the canvas is centered. A wider range is shifted
        // so that it covers the canvas edge to edge: a positive min is pulled back to 0, then a
        // max short of the canvas edge is pushed out to it.
        if (viewRange == null)
            return;

        double w = viewRange.getWidth();
        double h = viewRange.getHeight();

        if (viewRange.getHeight() > viewRange.getWidth()) {
            viewRange.offsetY(-Math.max(viewRange.min.y, 0.0));
            viewRange.offsetY(Math.max(getCanvasSize().height - viewRange.max.y, 0.0));
        } else {
            viewRange.offsetX(-Math.max(viewRange.min.x, 0.0));
            viewRange.offsetX(Math.max(getCanvasSize().width - viewRange.max.x, 0.0));
        }

        if (w < getCanvasSize().width) {
            double okt;
            // The canvas width is halved as an int. For example, canvas 800 and w 500 give min 150
            // and max 650.
            viewRange.min.x = okt = (double)(getCanvasSize().width / 2) - (w / 2);
            viewRange.max.x = okt + w;
        } else {
            viewRange.offsetX(-Math.max(viewRange.min.x, 0.0));
            viewRange.offsetX(Math.max(getCanvasSize().width - viewRange.max.x, 0.0));
        }

        if (h < getCanvasSize().height) {
            double okt;
            viewRange.min.y = okt = (double)(getCanvasSize().height / 2) - (h / 2);
            viewRange.max.y = okt + h;
        } else {
            viewRange.offsetY(-Math.max(viewRange.min.y, 0.0));
            viewRange.offsetY(Math.max(getCanvasSize().height - viewRange.max.y, 0.0));
        }
    }

    /**
     * Set tile, page, and offset state to the next tile.
     * Re-render and repaint when done.
     */
    public void nextTile() {
        // TODO: find some way to report to the user why
        //       the function isn't doing anything
        if (currentOffset == getCurrentTileArea() - 1) {
            // At the last pixel of a tile, the cursor moves to the next tile or, after the page's
            // last tile, to the next page. A failed step leaves the state as it was and does
            // nothing.
            if (currentTile == getCurrentPageTileCount()) {
                if (!setPage(currentPage + 1))
                    return;
                // setPage resets the tile and offset only when it falls through to setPageInTiles,
                // so they are reset here for the range path as well.
                currentTile = 1;
                currentOffset = 0;
            } else {
                if (!setTileIndex(currentTile + 1))
                    return;
                currentOffset = 0;
            }
        } else {
            if (!setTileOffset(currentOffset + 1))
                return;
        }
        renderPending = true;
        updateScrollBars();
        repaint();
    }

    /**
     * Set page and offset state to the first page.
     * Re-render and repaint when done.
     */
    public void goToFirstPage() {
        int firstPage = 1;
        if (!controller.isComparing()) {
            PrintOptions printOptions = printProperties.getOptions();
            if (printOptions.getPages() == 2)
                firstPage = printOptions.getFromPage();
        }
        // All setters are called even if one fails, and a redraw happens if any one
        // changed state.
        boolean b1 = setPage(firstPage);
        // The tile is set before the offset so the offset is checked against the new tile's area.
        // The redraw flags are named out of order but are only ORed.
        boolean b3 = setTileIndex(1);
        boolean b2 = setTileOffset(0);
        if (b1 || b2 || b3) {
            renderPending = true;
            updateScrollBars();
            repaint();
        }
    }

    public void previousTile() {
        if (currentOffset == 0) {
            if (currentTile == 1) {
                if (!setPage(currentPage - 1))
                    return;
                // After stepping back a page, the cursor lands on that page's last tile and its
                // last pixel. The tile must be set first because getCurrentTileArea reads
                // currentTile.
                currentTile = getCurrentPageTileCount();
                currentOffset = getCurrentTileArea() - 1;
            } else {
                if (!setTileIndex(currentTile - 1))
                    return;
                currentOffset = getCurrentTileArea() - 1;
            }
        } else {
            if (!setTileOffset(currentOffset - 1))
                return;
        }
        renderPending = true;
        updateScrollBars();
        repaint();
    }

    public void goToLastPage() {
        // In compare mode the last page is the view count; otherwise it is the highest page key in
        // pageTiles. With no tiles it stays 0, and setPage fails.
        int lastPage = 0;
        if (controller.isComparing()) {
            lastPage = controller.getViewCount();
        } else {
            for (Enumeration i = pageTiles.keys(); i.hasMoreElements();) {
                int nxtPg = ((Integer)i.nextElement()).intValue();
                if (nxtPg > lastPage)
                    lastPage = nxtPg;
            }
        }
        boolean b1 = setPage(lastPage);
        // The tile result is ignored, so only a page or offset change triggers a redraw.
        setTileIndex(getCurrentPageTileCount());
        boolean b2 = setTileOffset(getCurrentTileArea() - 1);
        if (b1 || b2) {
            renderPending = true;
            updateScrollBars();
            repaint();
        }
    }

    /**
     * Returns the 1-based position of the current pixel across all tiles. It adds the areas of
     * every lower-numbered page, the areas of earlier tiles on this page, and offset+1. For
     * example, with 10 pixels on page 1 and a first tile of area 6 on page 2, tile 2 offset 3
     * gives 20.
     */
    public int getCurrentPixelOffset() {
        int result = 0;
        for (Enumeration pi = pageTiles.keys(); pi.hasMoreElements();) {
            Integer nxtPage = (Integer)pi.nextElement();
            if (currentPage == nxtPage.intValue()) {
                Hashtable pageTileSet = (Hashtable)pageTiles.get(nxtPage);
                int tileCount = pageTileSet.size();
                for (int i = 1; i < currentTile; i++) {
                    Dimension d = (Dimension)pageTileSet.get(new Integer(i));
                    result += d.width * d.height;
                }
                result += currentOffset + 1;
            } else if (currentPage > nxtPage.intValue()) {
                Hashtable pageTileSet = (Hashtable)pageTiles.get(nxtPage);
                for (Iterator i = pageTileSet.values().iterator(); i.hasNext();) {
                    Dimension d = (Dimension)i.next();
                    result += d.width * d.height;
                }

            }
        }
        return result;
    }

    public boolean seekToPixel(int pixel) {
        PrintOptions printOptions = printProperties.getOptions();
        // Lets the controller clamp the from/to page options before they are read.
        controller.clampPageRange(printOptions);
        int startPage;
        int endPage;
        if (controller.isComparing()) {
            startPage = 1;
            endPage = controller.getViewCount();
        } else {
            startPage = printOptions.getFromPage();
            endPage = printOptions.getToPage();
        }
        int currTile = -1;
        int currOffset = -1;
        int pageNum = startPage;
        // The loop walks pages from startPage, subtracting tile areas until the remaining pixel
        // fits in a tile. For example, from page 1 with tiles of area 6 and 4, pixel 13 leaves 3
        // after page 1, so it lands on page 2, tile 1, offset 2 if that tile's area is at least 3.
        for (int currPage = startPage; currPage <= endPage; currPage++) {
            int cnt;
            Hashtable pageTileSet = (Hashtable)pageTiles.get(new Integer(currPage));
            int tc = pageTileSet.size();
            for (cnt = 1; cnt <= tc; cnt++) {
                int area = 0;
                Dimension dim = (Dimension)pageTileSet.get(new Integer(cnt));
                area = dim.width * dim.height;
                if (pixel <= area) {
                    currOffset = pixel - 1;
                    currTile = cnt;
                    break;
                }

                // pageNum grows once per skipped page, after all its tiles, so it matches
                // currPage.
                pixel -= area;
            }

            if (currOffset != -1)
                break;
            pageNum++;
        }
        // Page, then tile, then offset, in that order, because each later check depends on the
        // earlier state. It returns false if the pixel lies past the range or nothing changed.
        if (currOffset >= 0) {
            boolean b1 = setPage(pageNum);
            boolean b2 = setTileIndex(currTile);
            boolean b3 = setTileOffset(currOffset);
            if (b1 || b2 || b3) {
                renderPending = true;
                updateScrollBars();
                repaint();

                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds only for a new value in [0, width*height) of the current tile.
     */
    private boolean setTileOffset(int offset) {
        if (offset != currentOffset) {
            if (offset >= 0 && offset < getCurrentTileArea()) {
                currentOffset = offset;
                return true;
            }
        }
        return false;
    }

    /**
     * Succeeds only for a new value between 1 and the current page's tile count.
     */
    private boolean setTileIndex(int tile) {
        if (tile != currentTile) {
            if (tile >= 1 && tile <= getCurrentPageTileCount()) {
                currentTile = tile;
                return true;
            }
        }
        return false;
    }

    private boolean setPage(int page) {
        boolean result;
        // The range check is tried first. If it fails, including a request for the current page
        // outside compare mode, a page present in pageTiles is still accepted. That path only sets
        // currentPage and resets the tile to 1 and offset to 0, without moving the controller or
        // refitting the view.
        result = setPageInRange(page);
        if (!result) {
            result = setPageInTiles(page);
            if (result) {
                currentTile = 1;
                currentOffset = 0;
            }
        }
        return result;
    }

    private boolean setPageInTiles(int page) {
        boolean result = false;
        if (pageTiles.containsKey(new Integer(page))) {
            currentPage = page;
            result = true;
        }
        return result;

    }

    private boolean setPageInRange(int page) {
        // In compare mode a page number from 1 to the view count is accepted and passed on as
        // the view index.
        if (controller.isComparing()) {
            // Tile and offset are not reset on this path; callers set them.
            if (page < 1 || page > controller.getViewCount())
                return false;
            controller.selectCompareView(page);
            currentPage = page;
            return true;
        }

        boolean result = false;
        PrintOptions printOptions = printProperties.getOptions();
        // A pages option of 1 never lets this path change the page. Option 0 allows any page from
        // 1 to the document's page count, and other values also require the from/to range.
        if (currentPage != page && printOptions.getPages() != 1) {
            if (page >= 1 && page <= controller.getPrintBean().getPagesNumber()) {
                if (printOptions.getPages() == 0
                    || (page >= printProperties.getOptions().getFromPage()
                        && page <= printProperties.getOptions().getToPage())) {
                    currentPage = page;
                    // The controller page is set first, then file settings may replace
                    // printProperties, and only then is the view refitted, since the scale reads
                    // printProperties.
                    setPageState(page);
                    syncFileSettings();
                    fitToPage();
                    result = true;
                }
            }
        }
        return result;
    }

    public void componentResized(ComponentEvent event) {
        // Re-renders only when the image's right or bottom edge reached the old canvas edge and
        // now lies inside the larger canvas. For example, with old width 800, image right edge 800
        // and new width 1000, the newly shown area has no image. Shrinking never triggers a
        // re-render.
        if (previewImage != null && lastRenderedSize != null) {
            Point viewOrigin = getViewOrigin();
            Dimension pageSize = new Dimension(previewImage.getWidth(null),
                                               previewImage.getHeight(null));
            int imageRight = Math.max(0, viewOrigin.x) + pageSize.width;
            int imageBottom = Math.max(0, viewOrigin.y) + pageSize.height;
            if ((imageRight >= lastRenderedSize.width && imageRight < getCanvasSize().width) ||
                (imageBottom >= lastRenderedSize.height && imageBottom < getCanvasSize().height)) {
                renderPending = true;
                clampViewRange();
            }
        }
        updateScrollBars();
        repaint();
    }

    public void componentHidden(ComponentEvent event) {}
    public void componentMoved(ComponentEvent event) {}
    public void componentShown(ComponentEvent event) {}

    private Dimension getCanvasSize() {
        return canvas.getSize();
    }

    public Component getCanvas() {
        return canvas;
    }

    public PAN_CtlRange getVisibleRange() {
        // Canvas area minus the scrollbar sizes, intersected with the page rectangle.
        int scrollBarWidth = ((Component)verticalScrollBar).getSize().width;
        int scrollBarHeight = ((Component)horizontalScrollBar).getSize().height;

        return new PAN_CtlRange(0.0, 0.0,
                                canvas.getSize().width - scrollBarWidth,
                                canvas.getSize().height - scrollBarHeight)
        .intersection(getPageRange());
    }

    /**
     * The unit step is a tenth of the visible amount, so 550 gives 55 and anything under 10 gives
     * 0. The block step is a whole visible amount.
     */
    private void configureScrollBar(Adjustable scrollBar, int value,
            int visibleAmount, int minVal, int maxVal) {

        scrollBar.setMinimum(minVal);
        scrollBar.setMaximum(maxVal);
        scrollBar.setValue(value);
        scrollBar.setVisibleAmount(visibleAmount);
        scrollBar.setUnitIncrement(visibleAmount / 10);
        scrollBar.setBlockIncrement(visibleAmount);
    }

    private void updateScrollBars() {
        Point po = getViewOrigin();
        Dimension ps = getScaledPaperSize();
        Dimension vs = getVisibleSize();
        // The value is the negated origin, since scrolling forward moves the page up or left:
        // origin (-120,25) gives a horizontal value of 120. The range spans the whole scaled page.
        configureScrollBar(verticalScrollBar, -po.y, vs.height, 0,
                           ps.height);
        configureScrollBar(horizontalScrollBar, -po.x, vs.width, 0,
                           ps.width);
    }

    /**
     * Listen for file events that require a re-render
     */
    public void onFileEvent(VueEvent e) {

        // Only event code 5 is handled. The job waits for a running render, polling up to 10 times
        // at 100 ms intervals, then marks a render pending and repaints even if the render is
        // still running. An interrupt is logged and counts as one poll.
        switch(e.getEvent()) {
        
            case 5:
            getVueBean().getRootJobGroup().add(new Job("Preview Rendering") {
                public void doWork() {
                    int count = 0;
                    while(renderInProgress) {
                        if(count >= 10) break;
                        else
                            try{
                               count++;
                               Thread.sleep(100);
                            }catch(InterruptedException ix){
                                Messages.debugMsg("Waiting for preview image rendition is interrupted",ix);
                            }
                    }
                    renderPending = true;
                    repaint();
                }
            });
            break;
        }
    }
    
    public void mouseClicked(MouseEvent ev){}
    public void mousePressed(MouseEvent ev){}
    public void mouseReleased(MouseEvent ev){
        
        // Consumed releases are ignored. Otherwise the view is moved using the scrollbar values
        // and the current range origin, then clamped and re-rendered; the scrollbars themselves
        // are not reconfigured here.
        if (ev.isConsumed()) return;
        
        viewRange.offset(
            new PAN_CtlPoint(
                horizontalScrollBar.getValue() + viewRange.min.x,
                verticalScrollBar.getValue() + viewRange.min.y)
            );
            
        clampViewRange();
        renderPending = true;
        repaint();
    }
    public void mouseEntered(MouseEvent ev){}
    public void mouseExited(MouseEvent ev){}
    
    
}
