/*
 * Prints and previews the pages of a VueBean's document. It renders a print bean (the active bean
 * itself, or a client clone of it or of a compare bean) tile by tile into the CGraphics2D that a
 * subclass's createGraphics supplies. print runs printPageRange or printComparisonPages, which go
 * through each page or compare view and each tile group. For each group, prepareTile settles
 * margins, header space, scaling and tileCount, and renderTile draws headers, watermark, page
 * content and markups for every tile. tileNumber (group, from 1), tileIndex (tile, from 0),
 * tileCount, cancelled and the spreadsheet caches are state shared by the range, header and
 * preview code. setPrintProperties must run before printing, since it is the only place that
 * assigns printProperties.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Transform;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics.PageTransform;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.view.HeaderFormatter;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.event.VuePrintEvent;
import com.melsanor.vueframe.event.VuePrintEventDispatcher;
import com.melsanor.vueframe.event.VuePrintListener;
import com.melsanor.vueframe.markup.CoordinateSystemMarkupHandler;
import com.melsanor.vueframe.markup.LayerSetUserData;
import com.melsanor.vueframe.markup.ViewStateTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.print.attribute.standard.MediaSizeName;

/**
 * Base class for printing the document shown in a VueBean: page ranges, tiling,
 * headers, footers, watermarks and markups.
 */
public abstract class VuePrinter {

    public static final int PRINT_START_EVENT = 1;
    public static final int PREVIEW_EVENT = 1;

    protected static final int NO_EVENT = 0;
    protected static final int PAGE_START_EVENT = 1;
    protected static final int PAGE_PRINTED_EVENT = 2;
    protected static final int TILE_EVENT = 3;
    protected static final int PRINT_FINISHED_EVENT = 4;
    protected static final int TILE_FAILED_EVENT = 5;
    protected static final int PRINT_FAILED_EVENT = 6;

    /**
     * Bit masks for the "flags" integer in a spreadsheet's file print settings, tested in
     * applyFilePrintSettings, applyOffsetFlags and getPrintAreaDimensions. For example, flags 384
     * (128 + 256) sets both offset bits and gives offset type 5.
     */
    private static final int FLAG_BIT_1 = 1;
    private static final int FLAG_SS_HEADERS = 2;
    private static final int FLAG_BIT_4 = 4;
    private static final int FLAG_BIT_8 = 8;
    private static final int FLAG_BIT_16 = 16;
    private static final int FLAG_LANDSCAPE = 32;
    private static final int FLAG_BIT_64 = 64;
    private static final int FLAG_COL_OFFSET = 128;
    private static final int FLAG_ROW_OFFSET = 256;
    private static final int FLAG_HEADERS = 512;
    private static final int FLAG_FOOTERS = 1024;

    protected static final int LAYOUT_ONE = 1;
    protected static final int LAYOUT_TWO = 2;
    protected static final int LAYOUT_THREE = 3;
    protected static final int LAYOUT_FOUR = 4;
    protected static final int LAYOUT_FIVE = 5;

    /**
     * Owning frame. It supplies the profile, the top-level frame used as image creator, and the
     * parent of the hidden print window; setActiveBean compares its active bean with activeBean.
     */
    private VueFrame frame;
    /**
     * Bean whose document is printed as the user sees it. selectCompareView points it at a compare
     * bean's base bean or compared bean for each view.
     */
    private VueBean activeBean;

    /**
     * Created when the first listener is added; while it is null, notifyVuePrintEvent sends
     * nothing.
     */
    private VuePrintEventDispatcher eventSupport = null;

    /**
     * Settings in force. Only setPrintProperties assigns it, after pen normalization and page
     * clamping, and the printing methods read it directly.
     */
    private PrintProperties printProperties = null;
    /**
     * Properties captured by the first applyFileSettings call, so later calls rebuild the file
     * settings from that same base. setActiveBean clears it together with rangeCache.
     */
    private PrintProperties filePrintProperties = null;

    /**
     * Values of the DMS properties named by %X<name> in the header and watermark texts.
     * loadDocumentProperties fetches them and they are handed to HeaderFormatter; null when no
     * text names one.
     */
    private Property[] documentProperties = null;

    /**
     * Index of the tile being drawn within the current group, from 0 to tileCount - 1.
     */
    protected int tileIndex = 0;
    /**
     * Current tile group, counted from 1. getRange and the spreadsheet code read it to pick the
     * cell range.
     */
    protected int tileNumber = 1;
    /**
     * Number of tiles in the current group. prepareTile sets it and it bounds the tile loops; it
     * is -1 until the first prepareTile.
     */
    protected int tileCount = -1;
    /**
     * Set by printingCanceled, possibly from another thread, hence volatile. The page and tile
     * loops test it, and print clears it when a job ends.
     */
    protected volatile boolean cancelled = false;

    /**
     * Bean that is actually rendered: a clone, the active bean itself, or a part of the compare
     * clone.
     */
    private VueBean printBean = null;

    /**
     * Base resolution for header heights. Heights are computed at 72 points per inch and scaled by
     * getPointsPerInch() / POINTS_PER_INCH, so a subclass with a higher device resolution gets
     * proportionally taller header space.
     */
    private static final int POINTS_PER_INCH = 72;

    /**
     * True after configure3DOptions has pushed the on-screen camera into the print bean.
     * restoreModelState undoes that once and clears the flag.
     */
    protected boolean modelStateChanged = false;
    /**
     * View matrix times model transform, used by createPageTransform. configure3DOptions sets it;
     * when it is still null it is read from the print bean's controller.
     */
    private HMatrix cachedModelMatrix = null;
    /**
     * When true, the print bean is the active bean itself, so free and setActiveBean must not
     * destroy it.
     */
    private boolean usingActiveBean = false;
    private CompareVueBean compareBean = null;
    private CompareVueBean compareClone = null;
    private int selectedView = -1;
    /**
     * Maps a page number to the array of spreadsheet cell ranges (tile groups) on that page.
     * Created on first use and cleared by setActiveBean.
     */
    private HashMap rangeCache = null;
    /**
     * Maps a tile group number to its column-by-row grid for the current spreadsheet page. Cleared
     * when setPage changes the page or setActiveBean runs.
     */
    protected HashMap tileDimensionCache = new HashMap();
    /**
     * Bean set by setTopBean. When it is not null, it replaces the active bean for the walkthrough
     * test and for looking up 3D page controllers.
     */
    private VueBean contextBean = null;
    /**
     * Hidden window that hosts a print clone that is not displayable. It is disposed by free and
     * before a clone is replaced.
     */
    private Window printWindow = null;

    /**
     * Builds the printer and its print bean at once: setActiveBean runs createPrintClones, which
     * reads the options of properties. printProperties stays unset until setPrintProperties runs.
     */
    public VuePrinter(VueFrame vueFrame, VueBean bean, PrintProperties properties) {
        this.frame = vueFrame;
        setActiveBean(bean, properties);
    }

    /**
     * Always creates a VuePrintable. If its initialize throws, the error is logged and null is
     * returned, so callers must test the result.
     */
    public static final VuePrinter getInstance(VueFrame vueFrame, VueBean bean, PrintProperties properties) {
        VuePrinter printer = new VuePrintable(vueFrame, bean, properties);
        try {
            printer.initialize();
        } catch (InstantiationException e) {
            Messages.error("Failed to initialize a java 2 printer");
            printer = null;
        }
        return printer;
    }

    /**
     * Reads the DMS property names from the given properties first. It then stores a new
     * PrintProperties built from them, with unset pens dropped and the page range clamped to the
     * active document.
     */
    public void setPrintProperties(PrintProperties properties) {
        loadDocumentProperties(properties);
        PrintProperties copy = new PrintProperties(properties);
        normalizePen(copy.getPenSettings());
        clampPageRange(copy.getOptions());
        this.printProperties = copy;
    }

    /**
     * Hands out a new PrintProperties built from the current settings.
     */
    public PrintProperties getPrintProperties() {
        return new PrintProperties(this.printProperties);
    }

    /**
     * Null until setPrintProperties has run.
     */
    protected PrintOptions getPrintOptions() {
        return this.printProperties == null ? null : this.printProperties.getOptions();
    }

    protected abstract void applyPrintInfo(PrintInfo printInfo);

    protected abstract PrintInfo getPrintInfo();

    /**
     * Picks the bean to render. In compare mode the compare bean is cloned, given the top-level
     * frame as image creator, and used as both compare clone and print bean. Otherwise the active
     * bean is used directly when usingActiveBean is set, and cloned when it is not. When cloneBean
     * hands back the bean itself, usingActiveBean is set so that bean is never destroyed as a
     * clone.
     */
    private void createPrintClones(PrintProperties properties) {
        Messages.debugMsg(30, "Creating print clones " + this);
        PrintOptions options = properties.getOptions();
        VueBean clone;
        if (isComparing()) {
            clone = cloneBean(getCompareBean(), options);
            CompareVueBean clonedCompareBean = (CompareVueBean) clone;
            clonedCompareBean.setImageCreator(getVueFrame().getTopLevelParentFrame());
            setCompareClone(clonedCompareBean);
            setPrintBean(clonedCompareBean);
            this.usingActiveBean = false;
        } else {
            if (this.usingActiveBean) {
                setPrintBean(getActiveBean());
            } else {
                clone = cloneBean(getActiveBean(), options);
                setPrintBean(clone);
                this.usingActiveBean = (clone == getActiveBean());
            }
        }
        Messages.debugMsg("Created clone " + this.printBean);
    }

    /**
     * Makes the print clone of a bean and copies the state that affects output. This covers the
     * page (not for compare clones), markup rotation and flip, the view state or, for file type 5,
     * a fit zoom, and for 2D pages the printable layer states. createClientClone receives true
     * only when useModelClone holds for the options.
     */
    static VueBean cloneBean(VueBean bean, PrintOptions options) {
        // A bean with no file loaded is returned as is; callers detect this by comparing the
        // result with the argument.
        if (bean.getFileInfo() == null) {
            return bean;
        }
        boolean modelClone = useModelClone(options);
        VueBean clone = bean.createClientClone(modelClone);
        if (!(clone instanceof CompareVueBean)) {
            clone.setPage(bean.getPage());
        }
        if ((clone.getMarkupBean() != null) && (bean.getMarkupBean() != null)) {
            clone.getMarkupBean().setRotationAngle(bean.getMarkupBean().getRotationAngle());
            clone.getMarkupBean().setFlip(bean.getMarkupBean().getFlip());
        }
        if (clone.getFileInfo().getType() == 5) {
            clone.getController().zoomFit(true, false);
        } else {
            int viewState = bean.getViewer().getViewState();
            clone.getViewer().setViewState(viewState);
        }
        if (!clone.is3dPage()) {
            copyLayerVisibility(bean, clone);
        }
        return clone;
    }

    protected abstract PrintProperties preparePrintProperties(PrintProperties properties)
            throws InstantiationException;

    /**
     * Fills in the printer from the profile's PrintOptions/PrinterName entry when the options name
     * none (null, empty or blank), keeping the old name as the default. Returns the properties the
     * subclass prepared, or null if preparePrintProperties throws.
     */
    public PrintProperties showDialog() throws InstantiationException {
        PrintProperties properties = new PrintProperties(this.printProperties);
        Messages.debugMsg(20, "Printing " + properties);
        String printerName = properties.getOptions().getPrinter();
        if ((printerName == null) || (printerName.trim().equals(""))) {
            Profile profile = getProfile();
            printerName = profile.getString("PrintOptions", "PrinterName", printerName);
            properties.getOptions().setPrinter(printerName);
        }
        PrintProperties prepared;
        try {
            prepared = preparePrintProperties(properties);
        } catch (InstantiationException e) {
            prepared = null;
        }
        return prepared;
    }

    /**
     * Runs one print job. Listeners get DOC_STARTED first and exactly one of DOC_FAILED,
     * DOC_CANCELED or DOC_COMPLETE at the end. Any exception while printing is logged and becomes
     * DOC_FAILED instead of reaching the caller.
     */
    public void print() throws InstantiationException {
        notifyVuePrintEvent(VuePrintEvent.TYPE_DOC_STARTED, this, getActiveBean().getDocID());
        int failed = 0;
        try {
            if (isComparing()) {
                printComparison();
            } else {
                printDocument();
            }
            Messages.debugMsg(30, "Document printed");
        } catch (Exception e) {
            Messages.error("Failed to print current document", e);
            failed = 1;
        } finally {
            // Outside compare mode the print bean is put back on the page the user is viewing,
            // because printing moved it through the page range.
            if (!isComparing()) {
                setPage(getActiveBean().getPage());
            }
            // Failure takes precedence over cancellation, which takes precedence over completion.
            if (failed != 0) {
                notifyVuePrintEvent(VuePrintEvent.TYPE_DOC_FAILED, this, getActiveBean().getDocID());
            } else if (this.cancelled) {
                notifyVuePrintEvent(VuePrintEvent.TYPE_DOC_CANCELED, this, getActiveBean().getDocID());
            } else {
                notifyVuePrintEvent(VuePrintEvent.TYPE_DOC_COMPLETE, this, getActiveBean().getDocID());
            }
            // The DMS printed flag depends only on cancelled. Clearing cancelled afterwards lets
            // the next job run.
            setDocumentPrintedProperty(this.cancelled ? "FALSE" : "TRUE");
            this.cancelled = false;
        }
    }

    /**
     * Releases printing resources in order: the subclass printer, the hidden window, then the
     * beans. A compare clone is destroyed with both of its inner beans. Otherwise the print bean
     * is destroyed only when it is a clone, after syncLayerStates copies the active layer states
     * onto it for ECAD pages. getPrintBean recreates a clone on next use.
     */
    public void free() {
        freePrinter();
        disposePrintWindow();
        if (this.compareClone != null) {
            this.compareClone.getBaseVueBean().destroy();
            this.compareClone.getComparedVueBean().destroy();
            this.compareClone.destroy();
            setCompareClone((CompareVueBean) null);
            setPrintBean((VueBean) null);
        } else {
            if ((!this.usingActiveBean) && (this.printBean != null)) {
                if (getPrintBean().isEcadPage()) {
                    syncLayerStates();
                }
                getPrintBean().destroy();
            }
            setPrintBean((VueBean) null);
        }
    }

    /**
     * Default printable area in inches: quarter-inch margins on an 8 by 10.5 inch region, whatever
     * the media. Subclasses can return the device's real area.
     */
    public Rectangle2D getPrintableArea(MediaSizeName mediaSizeName) {
        return new Rectangle2D.Double(0.25D, 0.25D, 8.0D, 10.5D);
    }

    protected abstract void freePrinter();

    protected abstract void initialize() throws InstantiationException;

    protected void printDocument() {
        printPageRange(false);
    }

    /**
     * Prints the clamped page range. A negative page count means the bean does not know it yet, so
     * it is asked again on each page. Once the count is known, pages past the end stop the loop;
     * for example, 2 to 4 on a 3-page file prints pages 2 and 3. Each page may hold several tile
     * groups (spreadsheet cell ranges), and each group several tiles. PAGE_STARTED carries a
     * running tile count over the whole job. With simplifyAfterTiles, the model is simplified
     * after every group to release data.
     */
    protected void printPageRange(boolean simplifyAfterTiles) {
        int tileCounter = 0;
        clampPageRange(this.printProperties.getOptions());
        int fromPage = this.printProperties.getOptions().getFromPage();
        int toPage = this.printProperties.getOptions().getToPage();
        PAN_Rectangle drawArea = new PAN_Rectangle();
        PAN_Rectangle printableArea = new PAN_Rectangle();
        VueBean bean = getPrintBean();
        int pageCount = bean.getPagesNumber();
        for (int page = fromPage; (page <= toPage) && (!this.cancelled); page++) {
            if (pageCount < 0) {
                pageCount = bean.getPagesNumber();
            }
            if ((pageCount > 0) && (page > pageCount)) {
                break;
            }
            setPage(page);
            // For spreadsheets using file settings, this replaces printProperties before the tiles
            // are counted, so the file's paper, scale and headers apply to the page.
            applyFileSettings();
            if (!isBlankPage()) {
                int tileTotal = getTileCount();
                for (int tile = 1; tile <= tileTotal; tile++) {
                    this.tileNumber = tile;
                    // prepareTile fills drawArea and printableArea and sets tileCount for this
                    // group. A null result means the page could not be reached, and the group is
                    // skipped.
                    PrintProperties tileProperties = prepareTile(page, drawArea, printableArea);
                    if (tileProperties != null) {
                        for (this.tileIndex = 0; (this.tileIndex < this.tileCount) && (!this.cancelled); this.tileIndex += 1) {
                            notifyVuePrintEvent(VuePrintEvent.TYPE_PAGE_STARTED, this, new Integer(++tileCounter));
                            // Each tile gets its own graphics from the subclass, disposed in
                            // finally even when rendering throws.
                            CGraphics2D graphics = createGraphics();
                            try {
                                renderTile(graphics, tileProperties, this.tileIndex, drawArea,
                                        printableArea);
                            } finally {
                                if (graphics != null) {
                                    graphics.dispose();
                                    graphics = null;
                                }
                            }
                        }
                        // Undoes any 3D state taken from the screen once the group's tiles are
                        // done, before reporting the page as printed.
                        restoreModelState();
                        notifyPagePrinted(getPrintBean().getPage());
                    }
                    if (simplifyAfterTiles) {
                        PAN_CtlReleaseData releaseData = new PAN_CtlReleaseData(2, 6, null);
                        if (getPrintBean().is3dPage()) {
                            bean.getController().get3DController().simplifyModel(releaseData);
                        } else {
                            bean.getController().get2DController().simplifyModel(releaseData);
                        }
                    }
                }
            }
        }
    }

    /**
     * A page counts as blank only when its file page is empty and it has no markup extents. In
     * that case spreadsheets using file settings are always skipped, and other files follow the
     * skip-blank-pages option.
     */
    protected boolean isBlankPage() {
        if (!getPrintBean().getFileInfo().isPageEmpty()) {
            return false;
        }
        if ((getPrintBean().getMarkupBean() != null) && (getPrintBean().getMarkupBean().getWorldExtents() != null)) {
            return false;
        }
        if ((this.printProperties.getOptions().isUseFileSettings()) && (isSpreadsheet())) {
            return true;
        }
        return getPrintOptions().isSkipBlankPages();
    }

    /**
     * Prepares a page for one tile group and returns the properties to render it with, or null
     * when the page cannot be reached. It switches the print bean (and, except for file type 5,
     * its markup bean) to the page and sets up 3D or ECAD state. It then fills printableArea from
     * the subclass, and drawArea as that area minus margins and header space. Percentage scaling
     * becomes a factor pair and tileCount is set. If the tiles exceed the tile limit, scaling
     * falls back to fit (0), which gives a 1 x 1 grid for non-spreadsheet pages.
     */
    private PrintProperties prepareTile(int page, PAN_Rectangle drawArea,
                                        PAN_Rectangle printableArea) {
        PrintProperties pageProperties = new PrintProperties(this.printProperties);
        PrintOptions options = pageProperties.getOptions();
        if (getPrintBean().getPage() != page) {
            try {
                switchPage(page);
            } catch (IllegalArgumentException e) {
                Messages.error("Tried to switch to non-existant page " + page, e);
                return null;
            }
            // setPage can leave the bean on another page without throwing, so the page is checked
            // again.
            if (getPrintBean().getPage() != page) {
                return null;
            }
            if ((getActiveBean().getFileType() != 5) && (getPrintBean().getMarkupBean() != null)
                    && (getPrintBean().getMarkupBean().getPage() != page)) {
                getPrintBean().getMarkupBean().setPage(page);
            }
        }
        // 3D pages either use a model clone set up in its hidden window, or get the screen camera
        // pushed into them. Failures here are logged, and printing goes on with the bean's current
        // state.
        if (getPrintBean().is3dPage()) {
            if (useModelClone(options)) {
                setupModelClone(options);
            } else {
                try {
                    configure3DOptions(options);
                } catch (Exception e) {
                    Messages.msg("Error while setting 3D options.", e);
                }
            }
        } else if (getPrintBean().isEcadPage()) {
            try {
                copyHighlights(page);
            } catch (Exception e) {
                Messages.msg("Error while setting 2D options.", e);
            }
        }
        // The scaling changes below are made on this new PrintOptions, so the tile-limit fallback
        // can start again from options.
        PrintOptions adjustedOptions = new PrintOptions(options);
        pageProperties.setOptions(adjustedOptions);
        int orientation = getEffectiveOrientation(adjustedOptions);
        boolean skipPage = isSkipPage(orientation);
        printableArea.setRectangle(getPrintableRectangle());
        PAN_CtlRange printRange = getPrintRange(printableArea);
        // drawArea starts as the printable area and is shrunk in place by the margins and header
        // lines.
        drawArea.setRectangle(printableArea);
        applyMarginsAndHeaders(pageProperties, printRange, drawArea);
        adjustScalingInfo(adjustedOptions);
        this.tileCount = getTileCountFor(adjustedOptions, drawArea);
        // Example: with a limit of 16, a 5 x 4 grid (20 tiles) falls back to fit-to-page scaling.
        if (this.tileCount > getTileLimit()) {
            adjustedOptions = new PrintOptions(options);
            pageProperties.setOptions(adjustedOptions);
            adjustedOptions.setScaling(0);
            adjustScalingInfo(adjustedOptions);
            this.tileCount = getTileCountFor(adjustedOptions, drawArea);
        }
        return pageProperties;
    }

    /**
     * Device resolution used for every conversion between inches and drawing units in this class.
     * It is 72 by default and subclasses can override it.
     */
    protected int getPointsPerInch() {
        return POINTS_PER_INCH;
    }

    protected abstract PAN_Rectangle getPrintableRectangle();

    protected abstract PAN_CtlDimensions getPaperDimensions3();

    /**
     * Hardware insets of the printable area in points. min holds the left and top insets and max
     * the right and bottom ones, as applyMargins and getMarginsFromSettings read them. All four
     * are zero by default.
     */
    protected PAN_CtlRange getPrintRange(PAN_Rectangle printableArea) {
        return new PAN_CtlRange(0.0D, 0.0D, 0.0D, 0.0D);
    }

    protected abstract CGraphics2D createGraphics();

    protected VueBean getActiveBean() {
        return this.activeBean;
    }

    /**
     * Binds a new bean and decides whether the print clone must be rebuilt. It rebuilds when the
     * bean or its markup bean changed, when either properties object is missing, or when
     * send-page-as-image differs, because that flag decides through useModelClone what kind of
     * clone is made. Only a clone, never the active bean, is destroyed together with its window
     * before a new one is made.
     */
    protected void setActiveBean(VueBean bean, PrintProperties properties) {
        boolean rebuildClone = false;
        // On the first call activeBean is null, so the != test is true and the markup bean
        // comparison is skipped.
        if ((this.activeBean != bean)
                || (this.activeBean.getMarkupBean() != bean.getMarkupBean())) {
            this.activeBean = bean;
            rebuildClone = true;
        }
        if ((properties == null) || (this.printProperties == null)
                || (properties.getOptions().isSendPageAsImage() != this.printProperties.getOptions()
                .isSendPageAsImage())) {
            rebuildClone = true;
        }
        if (bean != null) {
            bean.getViewer().requestRepaint();
        }
        if ((bean instanceof CompareVueBean)) {
            setCompareBean((CompareVueBean) bean);
        } else {
            setCompareBean((CompareVueBean) null);
        }
        if ((this.printBean == null) || (rebuildClone)) {
            if ((!this.usingActiveBean) && (this.printBean != null)) {
                disposePrintWindow();
                this.printBean.destroy();
                this.printBean = null;
            }
            // A bean other than the frame's active bean is printed directly; only the frame's
            // active bean is cloned.
            if (this.frame.getActiveVueBean() != this.activeBean) {
                this.usingActiveBean = true;
            } else {
                this.usingActiveBean = false;
            }
            createPrintClones(properties);
        }
        // The tile state and spreadsheet caches belong to the previous bean, so they are reset.
        this.tileNumber = 1;
        this.tileDimensionCache.clear();
        if (this.rangeCache != null) {
            this.rangeCache.clear();
            this.filePrintProperties = null;
        }
    }

    /**
     * Recreates the clone on demand from the current printProperties, for example after free.
     */
    protected VueBean getPrintBean() {
        if (this.printBean == null) {
            createPrintClones(this.printProperties);
        }
        return this.printBean;
    }

    protected void setPrintBean(VueBean bean) {
        this.printBean = bean;
    }

    public VueFrame getVueFrame() {
        return this.frame;
    }

    void setEventSupport(VuePrintEventDispatcher dispatcher) {
        this.eventSupport = dispatcher;
    }

    /**
     * With create false this only returns the current dispatcher, which may be null.
     */
    protected VuePrintEventDispatcher getEventSupport(boolean create) {
        if ((this.eventSupport == null) && (create)) {
            this.eventSupport = new VuePrintEventDispatcher();
        }
        return this.eventSupport;
    }

    /**
     * Null listeners are ignored; adding the first listener creates the dispatcher.
     */
    public void addVuePrintEventListener(VuePrintListener listener) {
        if (listener != null) {
            VuePrintEventDispatcher dispatcher = getEventSupport(true);
            if (dispatcher != null) {
                dispatcher.addListener(listener);
            }
        }
    }

    public void removeVuePrintEventListener(VuePrintListener listener) {
        if (listener != null) {
            VuePrintEventDispatcher dispatcher = getEventSupport(false);
            if (dispatcher != null) {
                dispatcher.removeListener(listener);
            }
        }
    }

    /**
     * Builds and fires a VuePrintEvent only when a dispatcher exists, so events sent before any
     * listener registers are dropped.
     */
    public void notifyVuePrintEvent(int eventType, Object source, Object data) {
        VuePrintEventDispatcher dispatcher = getEventSupport(false);
        if (dispatcher != null) {
            dispatcher.fireVuePrintEvent(new VuePrintEvent(eventType, source, data));
        }
    }

    /**
     * Reports through the active bean's DMS property CSI_Notifications, with a CSI_PagePrinted
     * entry holding the print bean's current page as text, for example "3".
     */
    protected void notifyPagePrinted(int page) {
        Property[] notifications = {
                new Property("CSI_PagePrinted", new Integer(getPrintBean().getPage()).toString())};
        getActiveBean().getController()
                .setDMSProperty(new Property("CSI_Notifications", (String) null, notifications));
    }

    /**
     * Uses the same CSI_Notifications mechanism, with CSI_DocumentPrinted set to the given text
     * ("TRUE" or "FALSE" from print).
     */
    protected void setDocumentPrintedProperty(String printed) {
        Property[] notifications = {new Property("CSI_DocumentPrinted", printed)};
        getActiveBean().getController()
                .setDMSProperty(new Property("CSI_Notifications", (String) null, notifications));
    }

    /**
     * Looks up on the active bean the values of all properties named in the header and watermark
     * texts. documentProperties becomes null when no text names one.
     */
    protected void loadDocumentProperties(PrintProperties properties) {
        Vector names = collectHeaderProperties(properties);
        if (names.size() == 0) {
            this.documentProperties = null;
            return;
        }
        String[] nameArray = new String[names.size()];
        for (int i = 0; i < nameArray.length; i++) {
            nameArray[i] = ((String) names.elementAt(i));
        }
        this.documentProperties = getActiveBean().getProperties(nameArray);
    }

    private Vector collectHeaderProperties(PrintProperties properties) {
        Vector names = new Vector();
        PrintHeaders headers = properties.getHeaders();
        collectPropertyNames(names, headers.getTopLeftText());
        collectPropertyNames(names, headers.getTopCenterText());
        collectPropertyNames(names, headers.getTopRightText());
        collectPropertyNames(names, headers.getBottomLeftText());
        collectPropertyNames(names, headers.getBottomCenterText());
        collectPropertyNames(names, headers.getBottomRightText());
        collectPropertyNames(names, properties.getWatermark().getText());
        return names;
    }

    /** Collects the DMS property names written as %X&lt;name&gt; in the given text. */
    private void collectPropertyNames(Vector names, String text) {
        // Scans for %X or %x followed by <name>. Example: "Rev %X<Revision> of %X<Title>" adds
        // Revision and Title. Any other character after % is skipped. A parse error is logged at
        // debug level, and the names found before it are kept.
        try {
            int pos = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '%') {
                    // A % as the last character ends the scan.
                    if (pos >= text.length()) {
                        return;
                    }
                    c = text.charAt(pos++);
                    if ((c != 'X') && (c != 'x')) {
                        continue;
                    }
                    String rest = text.substring(pos);
                    int openIndex = rest.indexOf('<');
                    int closeIndex = rest.indexOf('>');
                    // closeIndex counts from pos, so this moves pos just past the '>'.
                    pos += closeIndex + 1;
                    addUniqueName(names, rest.substring(openIndex + 1, closeIndex));
                }
            }
        } catch (Exception e) {
            Messages.debugMsg(10, "DMS property parse error", e);
        }
    }

    /**
     * Keeps names in first-seen order without duplicates, using a linear search.
     */
    private void addUniqueName(Vector names, String name) {
        Enumeration existingNames = names.elements();
        while (existingNames.hasMoreElements()) {
            String existing = (String) existingNames.nextElement();
            if (existing.equals(name)) {
                return;
            }
        }
        names.addElement(name);
    }

    /**
     * Drawing order: headers first, then the watermark either under the page content or, by
     * default, over it, then the page. A NullPointerException from the renderer is logged, so the
     * headers and watermark still print.
     */
    private void renderTile(CGraphics2D g, PrintProperties properties, int tile,
                            PAN_Rectangle drawArea, PAN_Rectangle printableArea) {
        drawHeaders(g, properties.getHeaders(), printableArea, drawArea);
        if (!isWatermarkAfterPage()) {
            drawWatermark(g, properties.getWatermark(),
                    new PAN_Rectangle(printableArea));
        }
        try {
            this.renderPage(g, properties.getOptions(), tile, drawArea,
                    properties.getPenSettings().getPen());
        } catch (NullPointerException e) {
            Messages.error("Null rendition", e);
        }
        if (isWatermarkAfterPage()) {
            drawWatermark(g, properties.getWatermark(),
                    new PAN_Rectangle(printableArea));
        }
    }

    protected boolean isWatermarkAfterPage() {
        return true;
    }

    /**
     * Moves the area's edges inward by each margin, less the hardware inset already outside the
     * area. Margins are in inches unless units is 2, which divides points per unit by 25.4.
     * Example at 72 points per inch: a 0.5 inch left margin is 36 points, and with an 18 point
     * hardware inset the area moves right by 18. A margin smaller than the hardware inset moves
     * nothing.
     */
    private void applyMargins(PrintMargins margins, PAN_CtlRange hardwareRange,
                              PAN_Rectangle area) {
        double pointsPerUnit = getPointsPerInch();
        if (margins.getUnits() == 2) {
            pointsPerUnit /= 25.4D;
        }
        double left = Math.max(pointsPerUnit * margins.getLeft(), hardwareRange.min.x) - hardwareRange.min.x;
        double top = Math.max(pointsPerUnit * margins.getTop(), hardwareRange.min.y) - hardwareRange.min.y;
        double right = Math.max(pointsPerUnit * margins.getRight(), hardwareRange.max.x) - hardwareRange.max.x;
        double bottom = Math.max(pointsPerUnit * margins.getBottom(), hardwareRange.max.y) - hardwareRange.max.y;
        area.setRectangle(area.getX() + left, area.getY() + top,
                area.getWidth() - left - right, area.getHeight() - top - bottom);
    }

    /**
     * Draws the six header and footer texts. By default they sit on the printable area's edges.
     * When they are aligned to margins, the box starts from drawArea and grows upward by the top
     * header height and downward by the bottom one, so the text sits just outside the margins.
     * Slots 1 to 6 tell formatHeaderText which file header replaces %F.
     */
    protected void drawHeaders(CGraphics2D g, PrintHeaders headers,
                               PAN_Rectangle printableArea, PAN_Rectangle drawArea) {
        if (g == null) {
            return;
        }
        PAN_Rectangle box = new PAN_Rectangle(printableArea);
        CFont headerFont = headers.getFont();
        int lines;
        double fontHeight;
        if (headers.isAlignedToMargins()) {
            box = new PAN_Rectangle(drawArea);
            lines = getTopHeaderLines(headers);
            if (lines > 0) {
                fontHeight = headerFont.getHeight();
                // Integer arithmetic: for example, font height 10.4 with 2 lines gives rint(20.8)
                // = 21, and at 300 points per inch 21 * 300 / 72 = 87.
                int topHeight = (int) Math.rint(fontHeight * lines) * getPointsPerInch() / POINTS_PER_INCH;
                box.setY(box.getY() - topHeight);
                box.setHeight(box.getHeight() + topHeight);
            }
            lines = getBottomHeaderLines(headers);
            if (lines > 0) {
                fontHeight = headerFont.getHeight();
                int bottomHeight = (int) Math.rint(fontHeight * lines) * getPointsPerInch() / POINTS_PER_INCH;
                box.setHeight(box.getHeight() + bottomHeight);
            }
        }
        CFont oldFont = g.getFont();
        CTextMetrics metrics = headerFont.getTextMetrics();
        double lineHeight = metrics.getHeight();
        // Bottom texts are lifted by the descent plus one line height per extra line, so the last
        // footer line ends at the box bottom. For example, three lines of height 12 lift the
        // baseline by 24 plus the descent.
        lines = getBottomHeaderLines(headers);
        double extraLinesHeight = lineHeight * (lines - 1);
        double descent = metrics.getDescent();
        double centerX = box.getX() + box.getWidth() / 2.0D;
        g.setFont(headerFont);
        g.setColor(Color.black);
        // Top texts use the box top as y, with the left edge, center and right edge as x.
        String topLeft = formatHeaderText(headers.getTopLeftText(), 1);
        if ((topLeft != null) && (topLeft.length() > 0)) {
            g.drawText(topLeft, box.getX(), box.getY(), 0, 2);
        }
        String topCenter = formatHeaderText(headers.getTopCenterText(), 2);
        if ((topCenter != null) && (topCenter.length() > 0)) {
            g.drawText(topCenter, centerX, box.getY(), 1, 2);
        }
        String topRight = formatHeaderText(headers.getTopRightText(), 3);
        if ((topRight != null) && (topRight.length() > 0)) {
            g.drawText(topRight, box.getX() + box.getWidth(),
                    box.getY(), 2, 2);
        }
        String bottomLeft = formatHeaderText(headers.getBottomLeftText(), 4);
        if ((bottomLeft != null) && (bottomLeft.length() > 0)) {
            g.drawText(bottomLeft, box.getX(),
                    box.getY() + box.getHeight() - descent - extraLinesHeight, 0);
        }
        String bottomCenter = formatHeaderText(headers.getBottomCenterText(), 5);
        if ((bottomCenter != null) && (bottomCenter.length() > 0)) {
            g.drawText(bottomCenter, centerX, box.getY() + box.getHeight() - descent - extraLinesHeight, 1);
        }
        String bottomRight = formatHeaderText(headers.getBottomRightText(), 6);
        if ((bottomRight != null) && (bottomRight.length() > 0)) {
            g.drawText(bottomRight, box.getX() + box.getWidth(),
                    box.getY() + box.getHeight() - descent - extraLinesHeight, 2);
        }
        // The caller's font is restored.
        g.setFont(oldFont);
    }

    protected final Profile getProfile() {
        return this.frame.getProfile();
    }

    /**
     * Draws the watermark centered on the area, one outline per line. Orientation 1 is horizontal,
     * 2 turns it by -90 degrees and 0 by -45 degrees; other values leave it unrotated. The
     * rotation is about the area's center in device space. Its sign flips when the transform
     * mirrors (scaleX * scaleY < 0), so the text slants the same way on paper.
     */
    protected void drawWatermark(CGraphics2D g, PrintWatermark watermark,
                                 PAN_Rectangle area) {
        if (g == null) {
            return;
        }
        CFont watermarkFont = watermark.getFont();
        String text = watermark.getText();
        if ((text == null) || (text.length() == 0)) {
            return;
        }
        // Slot 0 makes %F expand to nothing in a watermark.
        String formatted = formatHeaderText(text, 0);
        CFont oldFont = g.getFont();
        Color oldColor = g.getColor();
        g.setFont(watermarkFont);
        g.setColor(getWatermarkColor());
        double centerX = area.getX() + area.getWidth() / 2.0D;
        double lineY = area.getY() + area.getHeight() / 2.0D;
        Transform2D transform2D = g.getTransform();
        PAN_CtlPoint center = new PAN_CtlPoint(centerX, lineY);
        PAN_CtlPoint deviceCenter = transform2D.transform(center, center);
        double angle = 0.0D;
        switch (watermark.getOrientation()) {
            case 1:
                angle = 0.0D;
                break;
            case 2:
                angle = -1.5707963267948966D;
                break;
            case 0:
                angle = -0.7853981633974483D;
                break;
        }
        if (transform2D.getScaleX() * transform2D.getScaleY() < 0.0D) {
            angle = -angle;
        }
        // Rotates about the device-space center by moving it to the origin, rotating and moving it
        // back. The same steps with -angle below return the transform to its previous state.
        if (angle != 0.0D) {
            transform2D.translate(-deviceCenter.x, -deviceCenter.y);
            transform2D.rotate(angle);
            transform2D.translate(deviceCenter.x, deviceCenter.y);
            g.setTransform(transform2D);
        }
        // Each non-empty line is stroked as a glyph outline with a zero-width stroke, centered on
        // centerX by its visual width. Empty lines draw nothing but still move lineY down by the
        // line height plus leading.
        for (String line : StringUtil.splitLines(formatted)) {
            if ((line != null) && (line.length() != 0)) {
                GlyphVector glyphs = watermarkFont.createGlyphVector(g.getFontRenderContext(),
                        line.toCharArray());
                CGeneralPath outline = Graphics2DFactory
                        .createGeneralPath(1);
                outline.appendOutline(glyphs,
                        centerX - glyphs.getVisualBounds().getWidth() / 2.0D, lineY, false);
                CStroke oldStroke = g.getStroke();
                // The stroke is swapped for each line and put back right after drawing.
                g.setStroke(Graphics2DFactory.createBasicStroke(0.0F, 1, 0, 1.0F, null, 0.0F));
                g.draw(outline);
                g.setStroke(oldStroke);
            }
            CTextMetrics metrics = watermarkFont.getTextMetrics(line);
            lineY += metrics.getHeight() + metrics.getLeading();
        }
        if (angle != 0.0D) {
            transform2D.translate(-deviceCenter.x, -deviceCenter.y);
            transform2D.rotate(-angle);
            transform2D.translate(deviceCenter.x, deviceCenter.y);
            g.setTransform(transform2D);
        }
        // Font and color are restored here; the transform was restored above.
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * A profile without RunTime/SessionType counts as DEMO, so this returns true; OVERLOADED also
     * counts.
     */
    protected boolean isDemoSession() {
        String sessionType = this.frame.getProfile().getString("RunTime", "SessionType", "DEMO");
        return (sessionType.equals("DEMO")) || (sessionType.equals("OVERLOADED"));
    }

    protected Color getWatermarkColor() {
        return Color.lightGray;
    }

    /**
     * Page range used for file type 5: the page size pulled in by the print margins, then grown
     * back to cover the file's tight extents so no content is cut. Margins are converted by
     * Util.convertPhysPoint and multiplied by 1440 into page units. Other types get the plain page
     * size, and any exception also falls back to it.
     */
    protected PAN_CtlRange getPageRange() {
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange pageRange = fileInfo.getPageSize();
        if (fileInfo.getType() != 5) {
            return pageRange;
        }
        try {
            int units = getPrintProperties().getMargins().getUnits();
            PAN_CtlPoint margin = new PAN_CtlPoint();
            margin.x = getPrintProperties().getMargins().getLeft();
            margin.y = getPrintProperties().getMargins().getTop();
            Util.convertPhysPoint(margin, getPointsPerInch(), units, 1);
            pageRange.min.x += 1440.0D * margin.x;
            pageRange.min.y += 1440.0D * margin.y;
            margin.x = getPrintProperties().getMargins().getRight();
            margin.y = getPrintProperties().getMargins().getBottom();
            Util.convertPhysPoint(margin, getPointsPerInch(), units, 1);
            pageRange.max.x -= 1440.0D * margin.x;
            pageRange.max.y -= 1440.0D * margin.y;
            PAN_CtlRange tightExtents = fileInfo.getTightExtents();
            if (pageRange.min.x > tightExtents.min.x) {
                pageRange.min.x = tightExtents.min.x;
            }
            if (pageRange.min.y > tightExtents.min.y) {
                pageRange.min.y = tightExtents.min.y;
            }
            if (pageRange.max.x < tightExtents.max.x) {
                pageRange.max.x = tightExtents.max.x;
            }
            if (pageRange.max.y < tightExtents.max.y) {
                pageRange.max.y = tightExtents.max.y;
            }
        } catch (Exception e) {
            pageRange = fileInfo.getPageSize();
        }
        return pageRange;
    }

    protected PAN_CtlRange getRange(PrintOptions options) {
        return getTileRange(options, this.tileNumber);
    }

    /**
     * Returns the document range a tile group prints. File type 5 prints a full-width band offset
     * vertically by the file's coordinates. Otherwise the print area option decides: 1 gives the
     * on-screen view extents (Y swapped on 3D pages), 2 the selected area, and 3 the file's stored
     * sourceExtents mapped through the insertion scale and offset. Those ranges are returned as
     * found. Any other area, or a missing range, falls back to the page or model extents, which
     * are then grown to cover markups and rotated with the page.
     */
    protected PAN_CtlRange getTileRange(PrintOptions options, int tile) {
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange range = null;
        if (fileInfo.getType() == 5) {
            PAN_CtlRange coordinates = fileInfo.getCoordinates();
            PAN_CtlRange pageRange = getPageRange();
            range = new PAN_CtlRange();
            range.min.x = pageRange.min.x;
            range.max.x = pageRange.max.x;
            range.min.y = (coordinates.min.y + pageRange.min.y);
            range.max.y = (range.min.y + pageRange.height());
        } else {
            if (options.getArea() == 1) {
                // The active bean's view extents are used even when the print bean is a clone.
                range = getActiveBean().getController().getViewExtents();
                if (getPrintBean().is3dPage()) {
                    range.swapY();
                }
            } else if (options.getArea() == 2) {
                range = options.getSelectedArea();
            } else if (options.getArea() == 3) {
                Hashtable fileSettings = fileInfo.getFilePrintSettings();
                if (fileSettings != null) {
                    PAN_CtlRange sourceExtents = (PAN_CtlRange) fileSettings.get("sourceExtents");
                    if (sourceExtents != null) {
                        range = new PAN_CtlRange(sourceExtents);
                        range.scale(fileInfo.getInsertion().scale);
                        range.translate(fileInfo.getInsertion().offset);
                        range.swapY();
                    }
                }
            }
            if (range == null) {
                // Types 1 and 2: a 3D page uses the model's extents as seen from the camera, and a
                // 2D page uses the controller's extended page size.
                if ((fileInfo.getType() == 2) || (fileInfo.getType() == 1)) {
                    if (getPrintBean().is3dPage()) {
                        Vue3DController controller3D;
                        if (useModelClone(options)) {
                            controller3D = getPrintBean().getController().get3DController();
                        } else {
                            controller3D = get3DPageController(getPrintBean().getPage());
                        }
                        if (controller3D != null) {
                            // In walkthrough the camera's clip volume is the range. Otherwise the
                            // entity's bounding box is transformed by the entity transform and
                            // moved to the camera view's translation.
                            if (controller3D.getCamera().isWalkthrough()) {
                                range = controller3D.getCamera().getClipVolume(null);
                            } else {
                                HMatrix matrix = new HMatrix();
                                VueEntity entity = controller3D.getVueEntity();
                                HMatrix entityTransform = entity.getEntityTransform()
                                        .getCompleteTransform(matrix);
                                PAN_CtlRange boundingBox = entity.getEntityInfo()
                                        .getBoundingBox(range);
                                PAN_CtlRange maxExtents = boundingBox.getMaxExtents(boundingBox);
                                range = Vue3DUtil.transform(entityTransform, maxExtents, null,
                                        maxExtents);
                                range.moveTo(controller3D.getCamera()
                                        .getViewTransform(entityTransform).getTranslation(null));
                            }
                        } else {
                            // Without a page controller, the page's maximum extents are centered
                            // at the default view matrix's translation.
                            range = getPrintBean().getPageSizeEx().getMaxExtents();
                            range.moveTo(getViewMatrix().getTranslation(null));
                        }
                        range.swapY();
                    } else {
                        range = getPrintBean().getController().getPageSizeEx();
                    }
                } else {
                    range = fileInfo.getPageSize();
                    // Spreadsheets at scaling 1, or fitted with a single print area, print the
                    // cell range of the current tile group. Otherwise they print the whole sheet
                    // without its header row and column; for example, header sizes of 20 and 60
                    // move the minimum 60 across and 20 down.
                    if (isSpreadsheet()) {
                        if ((options.getScaling() == 1)
                                || ((options.getScaling() == 0) && (isSinglePrintArea()))) {
                            range = getSpreadsheetRange(this.tileNumber);
                        } else {
                            int[][] dimensions = getPrintBean().getSpreadSheetDimensions(null);
                            if ((dimensions != null) && (dimensions.length == 2)) {
                                int headerRows = dimensions[0][0];
                                int headerColumns = dimensions[1][0];
                                range.min.x += headerColumns;
                                range.min.y += headerRows;
                            }
                        }
                    }
                }
                boolean rotated = false;
                // Grows the range to include the page's markups, except in walkthrough. For the
                // page on screen the active bean's markups are used. For other pages, the print
                // bean's view is first set to the range so its markup bean reports extents for
                // that page.
                if (getActiveBean().isMarkupModeEnabled() && (!isWalkthroughActive())) {
                    double oldWidth = range.width();
                    double oldHeight = range.height();
                    PAN_CtlRange markupExtents;
                    if (getPrintBean().getPage() == getActiveBean().getPage()) {
                        markupExtents = getActiveBean().getMarkupBean().getWorldExtents();
                    } else {
                        Vue3DController cloneController = null;
                        if ((getPrintBean().is3dPage()) && (useModelClone(options))) {
                            cloneController = getPrintBean().getController().get3DController();
                        }
                        if (cloneController != null) {
                            cloneController.setViewExtents(range);
                        } else {
                            getPrintBean().setViewExtents(range);
                        }
                        markupExtents = getPrintBean().getMarkupBean().getWorldExtents();
                    }
                    if (markupExtents != null) {
                        // 3D ranges are unioned in swapped-Y space while the depth is kept. 2D
                        // ranges go through fitMarkupExtents, which also applies the page
                        // rotation.
                        if (getPrintBean().is3dPage()) {
                            double minZ = range.getMinZ();
                            double maxZ = range.getMaxZ();
                            range.swapY();
                            range.add(markupExtents);
                            range.swapY();
                            range.min.z = minZ;
                            range.max.z = maxZ;
                            rotated = true;
                        } else {
                            rotated = fitMarkupExtents(getPrintBean(), range, getPrintBean().getPage());
                        }
                        // The union can reverse an axis. A product below zero means the sign
                        // changed, and the swap restores the original direction.
                        if (oldWidth * range.width() < 0.0D) {
                            range.swapX();
                        }
                        if (oldHeight * range.height() < 0.0D) {
                            range.swapY();
                        }
                    }
                }
                // Without markup fitting, the page rotation is applied to the range here.
                // fitMarkupExtents already handles rotation, and a type 2 page whose Y goes up
                // (its range reversed) needs the Y swap on both sides so that it turns in the right
                // direction and stays reversed; one whose Y counts rows down turns as a picture.
                if (!rotated) {
                    if (fileInfo.getType() == 2 && range.height() < 0.0D) {
                        range.swapY();
                        range.rotate(range.center(), getPrintBean().getRotate());
                        range.swapY();
                    } else {
                        range.rotate(range.center(), getPrintBean().getRotate());
                    }
                }
            }
        }
        return range;
    }

    /**
     * Grows a 2D range to cover the page's markups as drawn. The range is mapped into the client
     * rectangle with the bean's rotation and flip. The markup extents are mapped with the markup
     * bean's own rotation and flip and added, and the result is mapped back with rotation 0 and no
     * flip. The returned range is therefore already unrotated and covers the rotated page, so the
     * caller skips its own rotation. It returns false only when a markup bean has no extents for
     * the page.
     */
    private boolean fitMarkupExtents(VueBean bean, PAN_CtlRange range, int page) {
        PAN_CtlRange original = new PAN_CtlRange(range);
        Rectangle clientRect = bean.getClientRectEx();
        PAN_CtlRange source = new PAN_CtlRange(original);
        ViewTransform viewTransform = new ViewTransform();
        // The source gets the client rectangle's aspect (for example, 800 x 600 gives 1.333), so
        // the forward and inverse mappings use the same fitting.
        source.setRatio((double) clientRect.width / clientRect.height);
        viewTransform.setSource(source);
        viewTransform.setPageSize(original);
        viewTransform.setDestinationRect(clientRect);
        viewTransform.setRotationDegrees(bean.getRotate());
        viewTransform.setFlip(bean.getFlip());
        PAN_CtlRange deviceRange = new PAN_CtlRange(original);
        viewTransform.transformForwardRangeInPlace(deviceRange);
        PAN_Rectangle deviceRect = new PAN_Rectangle(deviceRange);
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        if (fileInfo.getType() != 5) {
            MarkupBean markupBean = bean.getMarkupBean();
            if (markupBean != null) {
                PAN_CtlRange markupExtents = markupBean.getWorldExtents(page);
                if (markupExtents == null) {
                    return false;
                }
                // Spreadsheet markups are shifted by the header sizes and kept off the header row
                // and column.
                if (fileInfo.getType() == 4) {
                    int[][] dimensions = getPrintBean().getSpreadSheetDimensions(null);
                    if ((dimensions != null) && (dimensions.length == 2)) {
                        int headerRows = dimensions[0][0];
                        int headerColumns = dimensions[1][0];
                        markupExtents
                                .offset(new PAN_CtlPoint(-headerColumns, -headerRows));
                        if (markupExtents.min.x < headerColumns) {
                            markupExtents.min.x = headerColumns;
                        }
                        if (markupExtents.min.y < headerRows) {
                            markupExtents.min.y = headerRows;
                        }
                    }
                }
                ViewTransform markupTransform = new ViewTransform(viewTransform);
                markupTransform.setFlip(markupBean.getFlip());
                markupTransform.setRotationAngle(markupBean.getRotationAngle());
                markupTransform.transformForwardRangeInPlace(markupExtents);
                deviceRect.add(new PAN_Rectangle(markupExtents));
            }
        }
        deviceRange.setRange(deviceRect);
        viewTransform.setRotationAngle(0.0D);
        viewTransform.setFlip(0);
        viewTransform.transformInverseRangeInPlace(deviceRange);
        // As in getTileRange, an axis reversed by the inverse mapping is swapped back to its
        // original direction.
        if (deviceRange.width() * original.width() < 0.0D) {
            deviceRange.swapX();
        }
        if (deviceRange.height() * original.height() < 0.0D) {
            deviceRange.swapY();
        }
        range.setRange(deviceRange);
        return true;
    }

    protected PAN_CtlRange computeTileExtents(PrintOptions options, int tile,
                                              PAN_CtlRange range, PAN_Rectangle rect) {
        return computeTileExtentsLimited(options, tile, range, rect, false);
    }

    /**
     * Returns the document range of tile index tile in the current group, and shrinks or moves
     * rect (in device points) to where that range is drawn. getTileRectangle sets forLayout for
     * preview layout. In that mode rect is not clamped to the draw area, and with a single limited
     * tile it is sized to the whole drawing. Spreadsheets at scaling 1 break on cells instead.
     */
    private PAN_CtlRange computeTileExtentsLimited(PrintOptions options, int tile,
                                                   PAN_CtlRange range, PAN_Rectangle rect, boolean forLayout) {
        if ((isSpreadsheet()) && (options.getScaling() == 1)) {
            return computeSpreadsheetExtents(options, tile, range, rect);
        }
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange tileRange = new PAN_CtlRange(range);
        int column = 0;
        int row = 0;
        int columns = 1;
        int rows = 1;
        PAN_CtlPoint tileSize = new PAN_CtlPoint(rect.getWidth(), rect.getHeight());
        double minX = rect.getX();
        double maxX = rect.getX() + rect.getWidth();
        double minY = rect.getY();
        double maxY = rect.getY() + rect.getHeight();
        // tileSize is converted from points into the units chosen by options.getUnits() before the
        // scale ratio is applied.
        Util.convertPhysPoint(tileSize, getPointsPerInch(), 0,
                options.getUnits() == 0 ? 0
                        : options.getUnits() == 2 ? 2
                        : options.getUnits() == 3 ? 4 : 1);
        double rangeHeight = range.getHeight();
        double rangeWidth = range.getWidth();
        double rectWidth = tileSize.x;
        double rectHeight = tileSize.y;
        double scaleRatio = 1.0D;
        double ySign = 1.0D;
        // Type 2 files have their Y axis reversed against the page. ySign flips every Y step so that
        // tiles still advance down the page.
        if (fileInfo.getType() == 2) {
            ySign = -1.0D;
        }
        Object offset = new PAN_CtlPoint();
        // Scaling 1: dividing tileSize by scaleRatio (factor2 / factor1) gives the tile size in
        // range units. Example: factors 1440 and 1 with a 7.5 inch tile give 10800 units. A range
        // 25000 wide then needs ceil(25000 / 10800) = 3 columns, and tile 4 is column 1, row 1. A
        // ratio above 1000 is treated as 1.
        if (options.getScaling() == 1) {
            try {
                scaleRatio = options.getFactor2() / options.getFactor1();
                if (scaleRatio > 1000.0D) {
                    scaleRatio = 1.0D;
                }
                rangeHeight *= scaleRatio;
                rangeWidth *= scaleRatio;
                tileSize.x /= scaleRatio;
                tileSize.y /= scaleRatio;
                columns = (int) Math.ceil(Math.abs(range.width() / tileSize.x));
                rows = (int) Math.ceil(Math.abs(range.height() / tileSize.y));
            } catch (Exception e) {
                scaleRatio = 1.0D;
                columns = 1;
                rows = 1;
            }
            column = tile % columns;
            row = tile / columns;
            double gridWidth = columns * tileSize.x * scaleRatio;
            double gridHeight = rows * tileSize.y * scaleRatio;
            // With one tile of a larger drawing, the spare is the part of the drawing that does
            // not fit, and the offset type picks which part is shown. For a computed offset the
            // sign is flipped, so the window moves into the drawing; type 5, for example, shows
            // the middle. A custom offset (type 0) shifts the window the other way.
            if ((columns * rows > 1) && (options.isLimitedToOneTile())) {
                offset = new PAN_CtlPoint(rangeWidth / scaleRatio - tileSize.x,
                        rangeHeight / scaleRatio - tileSize.y);
                offset = applyTileOffset(options, (PAN_CtlPoint) offset);
                if (options.getOffsetType() != 0) {
                    ((PAN_CtlPoint) offset).scale(-1.0D);
                }
                tileRange.min.x = (range.min.x - ((PAN_CtlPoint) offset).x);
                tileRange.min.y = (range.min.y - ySign * ((PAN_CtlPoint) offset).y);
                tileRange.max.x = (tileRange.min.x + tileSize.x);
                tileRange.max.y = (tileRange.min.y + ySign * tileSize.y);
                // For layout, the rectangle covers the whole drawing in points, moved by the
                // offset, and the tile range is returned without clamping.
                if (forLayout) {
                    ((PAN_CtlPoint) offset).scale(getPointsPerInch() * scaleRatio);
                    rect.setRectangle(rect.getX() + ((PAN_CtlPoint) offset).x,
                            rect.getY() + ((PAN_CtlPoint) offset).y, rangeWidth
                                    * getPointsPerInch(),
                            rangeHeight
                                    * getPointsPerInch());
                    return tileRange;
                }
            } else {
                ((PAN_CtlPoint) offset).setPoint((gridWidth - rangeWidth) / scaleRatio, (gridHeight - rangeHeight) / scaleRatio);
                // For a grid, the spare is how much wider and taller the grid is than the drawing,
                // in range units. Shifting every tile window back by the chosen share positions
                // the drawing within the grid, for example centered for type 5. For layout with a
                // custom offset, the windows are left unshifted.
                offset = applyTileOffset(options, (PAN_CtlPoint) offset);
                tileRange.min.x = (range.min.x + column * tileSize.x);
                tileRange.min.y = (range.min.y + row * ySign * tileSize.y);
                tileRange.max.x = (tileRange.min.x + tileSize.x);
                tileRange.max.y = (tileRange.min.y + ySign * tileSize.y);
                if ((!forLayout) || (options.getOffsetType() != 0)) {
                    tileRange.min.x -= ((PAN_CtlPoint) offset).x;
                    tileRange.max.x -= ((PAN_CtlPoint) offset).x;
                    tileRange.min.y -= ySign * ((PAN_CtlPoint) offset).y;
                    tileRange.max.y -= ySign * ((PAN_CtlPoint) offset).y;
                }
            }
            // Windows that reach past the drawing are cut to it, and rect shrinks by the same
            // fraction. Example: a 10800 unit window starting at 21600, with the drawing ending at
            // 25000, keeps (25000 - 21600) / 10800 = 0.315 of its width. A window wholly past the
            // end gets width 0.
            if (tileRange.max.x > range.max.x) {
                double fraction = (range.max.x - tileRange.min.x) / tileRange.width();
                if (fraction < 0.0D) {
                    rect.setWidth(0.0D);
                } else {
                    rect.setWidth(rect.getWidth() * Math.abs(fraction));
                }
                tileRange.max.x = range.max.x;
            }
            if (tileRange.min.x < range.min.x) {
                double fraction = (tileRange.max.x - range.min.x) / tileRange.width();
                rect.setWidth(rect.getWidth() * Math.abs(fraction));
                tileRange.min.x = range.min.x;
            }
            // The Y clipping tests are multiplied by ySign, so "past the end" means the right
            // direction for both Y orientations.
            if (ySign * tileRange.max.y > ySign * range.max.y) {
                double fraction = (range.max.y - tileRange.min.y) / tileRange.height();
                rect.setHeight(rect.getHeight() * Math.abs(fraction));
                tileRange.max.y = range.max.y;
            }
            if (ySign * tileRange.min.y < ySign * range.min.y) {
                double fraction = (tileRange.max.y - range.min.y) / tileRange.height();
                rect.setHeight(rect.getHeight() * Math.abs(fraction));
                tileRange.min.y = range.min.y;
            }
        } else if (options.getScaling() == 0) {
            try {
                if (rectWidth / rectHeight > Math.abs(tileRange.width() / tileRange.height())) {
                    Messages.debugMsg("Fit drawing to page bounded by height");
                    ((PAN_CtlPoint) offset).setPoint(rectWidth - rangeWidth * (rectHeight / rangeHeight), 0.0D);
                } else {
                    Messages.debugMsg("Fit drawing to page bounded by width");
                    ((PAN_CtlPoint) offset).setPoint(0.0D, rectHeight - rangeHeight * (rectWidth / rangeWidth));
                }
                offset = applyTileOffset(options, (PAN_CtlPoint) offset);
                if (options.getOffsetType() == 0) {
                    ((PAN_CtlPoint) offset).setPoint(0.0D, 0.0D, 0.0D);
                }
            } catch (Exception e) {
            }
        }
        Messages.debugMsg("Offset tile " + tile + " by " + offset);
        // Only tiles in column 0 and row 0 move rect by the offset, converted to points. When
        // rendering, rect is then kept inside the draw area.
        if ((column == 0) || (forLayout)) {
            rect.translate(scaleRatio * ((PAN_CtlPoint) offset).x
                    * getPointsPerInch(), 0.0D);
            if (!forLayout) {
                if (rect.getX() < minX) {
                    rect.setX(minX);
                } else if (rect.getX() + rect.getWidth() > maxX) {
                    rect.setWidth(maxX - rect.getX());
                }
            }
        }
        if ((row == 0) || (forLayout)) {
            rect.translate(0.0D, scaleRatio * ((PAN_CtlPoint) offset).y
                    * getPointsPerInch());
            if (!forLayout) {
                if (rect.getY() < minY) {
                    rect.setY(minY);
                } else if (rect.getY() + rect.getHeight() > maxY) {
                    rect.setHeight(maxY - rect.getY());
                }
            }
        }
        // Finally, rect is narrowed to the tile range's aspect, keeping its top-left corner. For
        // example, rect 540 x 720 with a square tile gets height 540.
        double rectWidth2 = rect.getWidth();
        double rectHeight2 = rect.getHeight();
        double tileWidth = Math.abs(tileRange.width());
        double tileHeight = Math.abs(tileRange.height());
        try {
            if (rectWidth2 / rectHeight2 > tileWidth / tileHeight) {
                rect.setWidth(tileWidth / tileHeight * rectHeight2);
            } else {
                rect.setHeight(tileHeight / tileWidth * rectWidth2);
            }
        } catch (Exception e) {
        }
        Messages.debugMsg("Extents for tile " + tile + " = " + tileRange);
        Messages.debugMsg("Rendering Rectangle = " + rect);
        return tileRange;
    }

    /**
     * Spreadsheet tiles at scaling 1 break on whole cells, not at fixed sizes. Two sets of row and
     * column sizes are walked in step. printSizes uses the file's print info when file settings
     * are on and sizes the device rectangle. sheetSizes uses the plain sheet and gives the range
     * returned for rendering. Index 0 of each size array is the header row or column, and cell n
     * is at n + 1.
     */
    private PAN_CtlRange computeSpreadsheetExtents(PrintOptions options, int tile,
                                                   PAN_CtlRange range, PAN_Rectangle rect) {
        // tileSize follows the same unit conversion and scale ratio as the generic path.
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        PAN_CtlPoint tileSize = new PAN_CtlPoint(rect.getWidth(), rect.getHeight());
        double scaleRatio = options.getFactor2() / options.getFactor1();
        if (scaleRatio > 1000.0D) {
            scaleRatio = 1.0D;
        }
        Util.convertPhysPoint(tileSize, getPointsPerInch(), 0,
                options.getUnits() == 0 ? 0
                        : options.getUnits() == 2 ? 2
                        : options.getUnits() == 3 ? 4 : 1);
        tileSize.x /= scaleRatio;
        tileSize.y /= scaleRatio;
        // This group's grid gives the column and row of the tile index; for example, tile 3 in a
        // 2-column grid is column 1, row 1.
        Dimension tileGrid = computeSpreadsheetTiles(this.tileNumber, tileSize);
        int column = tile % tileGrid.width;
        int row = tile / tileGrid.width;
        int[][] printSizes = getPrintBean().getSpreadSheetDimensions(
                options.isUseFileSettings() ? getPrintInfo() : null);
        int[][] sheetSizes = getPrintBean().getSpreadSheetDimensions(null);
        // Reads the group's cell range from rangeCache, which getRangeCount or getSpreadsheetRange
        // fills for the current page.
        PAN_CtlRange printArea = ((PAN_CtlRange[]) getRangeCache()
                .get(new Integer(getPrintBean().getPage())))[(this.tileNumber - 1)];
        int tileColumn = 0;
        int[] printColumnWidths = printSizes[1];
        int[] sheetColumnWidths = sheetSizes[1];
        int cell = 0;
        // Starts after the header column and adds the widths of the cells before the print area.
        int printLeft = printColumnWidths[0];
        int sheetLeft = sheetColumnWidths[0];
        while ((cell < printArea.getMinX()) && (cell + 1 < printColumnWidths.length)
                && (cell + 1 < sheetColumnWidths.length)) {
            printLeft += printColumnWidths[(cell + 1)];
            sheetLeft += sheetColumnWidths[(cell + 1)];
            cell++;
        }
        // Space per tile, less the header column when column headers are printed.
        int tileSpaceX = (int) Math.round(tileSize.x);
        if (options.printSSColHeaders()) {
            tileSpaceX -= printColumnWidths[0];
        }
        int spaceLeftX = tileSpaceX;
        // Skips the columns of earlier tile columns, packing greedily as computeSpreadsheetTiles
        // does: a new tile column starts when the next cell no longer fits in the space left.
        while ((tileColumn < column) && (cell + 2 < printColumnWidths.length) && (cell + 1 < sheetColumnWidths.length)) {
            printLeft += printColumnWidths[(cell + 1)];
            sheetLeft += sheetColumnWidths[(cell + 1)];
            spaceLeftX -= printColumnWidths[(cell + 1)];
            if (spaceLeftX < printColumnWidths[(cell + 2)]) {
                spaceLeftX = tileSpaceX;
                tileColumn++;
            }
            cell++;
        }
        // Adds this tile's columns until the next one does not fit or the print area ends.
        // Example: space 300 and widths 100, 120, 90 give 100 + 120 = 220, since 90 does not fit
        // in the 80 left.
        int printRight = printLeft;
        int sheetRight = sheetLeft;
        while ((cell <= printArea.getMaxX()) && (cell + 2 < printColumnWidths.length)
                && (cell + 1 < sheetColumnWidths.length)) {
            printRight += printColumnWidths[(cell + 1)];
            sheetRight += sheetColumnWidths[(cell + 1)];
            spaceLeftX -= printColumnWidths[(cell + 1)];
            if ((cell == printArea.getMaxX()) || (spaceLeftX < printColumnWidths[(cell + 2)])) {
                break;
            }
            cell++;
        }
        // Rows repeat the same walk with heights and row headers.
        int tileRow = 0;
        int[] printRowHeights = printSizes[0];
        int[] sheetRowHeights = sheetSizes[0];
        cell = 0;
        int printTop = printRowHeights[0];
        int sheetTop = sheetRowHeights[0];
        while ((cell < printArea.getMinY()) && (cell + 1 < printRowHeights.length)
                && (cell + 1 < sheetRowHeights.length)) {
            printTop += printRowHeights[(cell + 1)];
            sheetTop += sheetRowHeights[(cell + 1)];
            cell++;
        }
        int tileSpaceY = (int) Math.round(tileSize.y);
        if (options.printSSRowHeaders()) {
            tileSpaceY -= printRowHeights[0];
        }
        int spaceLeftY = tileSpaceY;
        while ((tileRow < row) && (cell + 2 < printRowHeights.length) && (cell + 1 < sheetRowHeights.length)) {
            printTop += printRowHeights[(cell + 1)];
            sheetTop += sheetRowHeights[(cell + 1)];
            spaceLeftY -= printRowHeights[(cell + 1)];
            if (spaceLeftY < printRowHeights[(cell + 2)]) {
                spaceLeftY = tileSpaceY;
                tileRow++;
            }
            cell++;
        }
        int printBottom = printTop;
        int sheetBottom = sheetTop;
        while ((cell <= printArea.getMaxY()) && (cell + 2 < printRowHeights.length)
                && (cell + 1 < sheetRowHeights.length)) {
            printBottom += printRowHeights[(cell + 1)];
            sheetBottom += sheetRowHeights[(cell + 1)];
            spaceLeftY -= printRowHeights[(cell + 1)];
            if ((cell == printArea.getMaxY()) || (spaceLeftY < printRowHeights[(cell + 2)])) {
                break;
            }
            cell++;
        }
        // printRange sizes the device rectangle; sheetRange is what the renderer draws.
        PAN_CtlRange printRange = new PAN_CtlRange(printLeft, printTop, printRight, printBottom);
        PAN_CtlRange sheetRange = new PAN_CtlRange(sheetLeft, sheetTop, sheetRight, sheetBottom);
        int deviceWidth = (int)printRange.width();
        if (options.printSSColHeaders()) {
            deviceWidth += printColumnWidths[0];
        }
        int deviceHeight = (int)printRange.height();
        if (options.printSSRowHeaders()) {
            deviceHeight += printRowHeights[0];
        }
        // The device rectangle is the cells' printed size (plus any printed headers) times scale
        // and points per inch. With file settings it is also centered as the file's offset type
        // asks.
        if (options.isUseFileSettings()) {
            PAN_Rectangle original = new PAN_Rectangle(rect);
            rect.setWidth((int)(deviceWidth * scaleRatio * getPointsPerInch()));
            rect.setHeight((int)(deviceHeight * scaleRatio * getPointsPerInch()));
            applyOffsetType(options, original, rect);
        } else {
            rect.setWidth((int)(deviceWidth * scaleRatio * getPointsPerInch()));
            rect.setHeight((int)(deviceHeight * scaleRatio * getPointsPerInch()));
        }
        Messages.debugMsg("Extents for ss tile " + tile + " = " + sheetRange);
        Messages.debugMsg("Rendering Rectangle = " + rect);
        return sheetRange;
    }

    /**
     * Centers inner inside outer for offset type 2 (across), 4 (down) or 5 (both), only where
     * outer is larger. For example, outer width 600 and inner width 400 move inner right by 100.
     * Other types leave inner unchanged.
     */
    private void applyOffsetType(PrintOptions options, PAN_Rectangle outer,
                                 PAN_Rectangle inner) {
        switch (options.getOffsetType()) {
            case 2:
                if (outer.getWidth() > inner.getWidth()) {
                    inner.setX(inner.getX()
                            + (outer.getWidth() - inner.getWidth()) / 2.0D);
                }
                break;
            case 4:
                if (outer.getHeight() > inner.getHeight()) {
                    inner.setY(inner.getY()
                            + (outer.getHeight() - inner.getHeight()) / 2.0D);
                }
                break;
            case 5:
                if (outer.getWidth() > inner.getWidth()) {
                    inner.setX(inner.getX()
                            + (outer.getWidth() - inner.getWidth()) / 2.0D);
                }
                if (outer.getHeight() > inner.getHeight()) {
                    inner.setY(inner.getY()
                            + (outer.getHeight() - inner.getHeight()) / 2.0D);
                }
                break;
        }
    }

    /**
     * Layout of one tile on the page for preview, in inches. It uses the same margins, header
     * space and scaling as printing, run in layout mode when one tile is forced or a custom offset
     * is used. Example: a tile 540 points wide at 72 points per inch returns 7.5.
     */
    public PAN_Rectangle getTileRectangle(int tile) {
        PrintProperties properties = this.printProperties;
        PAN_Rectangle printableArea = getPrintableRectangle();
        PAN_CtlRange printRange = getPrintRange(printableArea);
        PAN_Rectangle drawArea = new PAN_Rectangle(printableArea);
        applyMarginsAndHeaders(properties, printRange, drawArea);
        PrintOptions options = new PrintOptions(properties.getOptions());
        adjustScalingInfo(options);
        PAN_CtlRange extents = getRange(options);
        Messages.debugMsg(50, "extents = " + extents);
        PAN_Rectangle tileRect = new PAN_Rectangle(drawArea);
        computeTileExtentsLimited(options, tile, extents, tileRect,
                (options.isLimitedToOneTile())
                        || (options.getOffsetType() == 0));
        PAN_Rectangle inches = new PAN_Rectangle(tileRect);
        inches.scale(1.0D / getPointsPerInch());
        return inches;
    }

    /**
     * Maps each page number to a table from tile group number to grid (columns by rows), for
     * preview and page counting; compare mode maps view numbers instead. A page count learned
     * during the loop shortens the to-page and writes it back into the options. Blank spreadsheet
     * pages get no entry. Grids over the tile limit become 1 x 1, and extra pages from
     * getExtraPageCount follow the last page reached.
     */
    public Hashtable getPageTiles() {
        if (isComparing()) {
            return buildCompareTiles();
        }
        PrintOptions options = this.printProperties.getOptions();
        clampPageRange(options);
        int fromPage = options.getFromPage();
        int toPage = options.getToPage();
        Hashtable pageTiles = new Hashtable();
        int pageCount = getPrintBean().getPagesNumber();
        Dimension grid;
        int tile;
        int page;
        for (page = fromPage; page <= toPage; page++) {
            if (pageCount < 0) {
                pageCount = getPrintBean().getPagesNumber();
                if ((pageCount > 0) && (toPage > pageCount)) {
                    toPage = pageCount;
                    options.setToPage(toPage);
                }
            }
            if ((pageCount > 0) && (page > pageCount)) {
                break;
            }
            Hashtable tiles = new Hashtable();
            // Spreadsheets are switched to the page first because their groups and file settings
            // depend on it. applyFileSettings may replace printProperties, so the options are read
            // again.
            if (isSpreadsheet()) {
                setPage(page);
                if (isBlankPage()) {
                    continue;
                }
                applyFileSettings();
                options = this.printProperties.getOptions();
            }
            // A fitted page of a file with a known page count is a single tile, and no page switch
            // is needed.
            if ((pageCount > 0) && (options.getScaling() == 0)) {
                grid = new Dimension(1, 1);
                tiles.put(new Integer(1), grid);
            } else {
                if (getPrintBean().getPage() != page) {
                    switchPage(page);
                }
                boolean skipPage = isSkipPage(getEffectiveOrientation(options));
                int tileGroups = getTileCount();
                for (tile = 1; tile <= tileGroups; tile++) {
                    grid = getTileDimensions(tile);
                    if (grid.width * grid.height > getTileLimit()) {
                        grid.width = 1;
                        grid.height = 1;
                    }
                    tiles.put(new Integer(tile), grid);
                }
            }
            pageTiles.put(new Integer(page), tiles);
        }
        int extraPages = getExtraPageCount();
        // page is one past the last page examined here; for example, pages 1 to 3 with two extras
        // add pages 4 and 5.
        for (tile = 0; tile < extraPages; tile++) {
            grid = new Dimension(1, 1);
            Hashtable extraTiles = new Hashtable(1);
            extraTiles.put(new Integer(1), grid);
            pageTiles.put(new Integer(page + tile), extraTiles);
        }
        return pageTiles;
    }

    protected int getExtraPageCount() {
        return 0;
    }

    /**
     * Spreadsheets not fitted to the page have one tile group per cell range on the current page;
     * everything else has one group.
     */
    protected int getTileCount() {
        if ((isSpreadsheet()) && (this.printProperties.getOptions().getScaling() != 0)) {
            return getRangeCount(getPrintBean().getPage());
        }
        return 1;
    }

    /**
     * Grid of group 1. Spreadsheets using file settings apply them first so the grid reflects the
     * file's paper and scale.
     */
    public Dimension getTileDimensions() {
        if ((isSpreadsheet()) && (this.printProperties.getOptions().isUseFileSettings())) {
            applyFileSettings();
        }
        return getTileDimensions(1);
    }

    /**
     * Grid for a tile group, computed from scratch on a new PrintOptions. Spreadsheets using file
     * settings keep the whole printable area, without margins or header space.
     */
    public Dimension getTileDimensions(int tile) {
        PrintProperties properties = this.printProperties;
        PAN_Rectangle printableArea = getPrintableRectangle();
        PAN_CtlRange printRange = getPrintRange(printableArea);
        PAN_Rectangle drawArea = new PAN_Rectangle(printableArea);
        if ((!isSpreadsheet()) || (!properties.getOptions().isUseFileSettings())) {
            applyMarginsAndHeaders(properties, printRange, drawArea);
        }
        PrintOptions options = new PrintOptions(properties.getOptions());
        adjustScalingInfo(options);
        return computeTileDimensions(options, drawArea, tile);
    }

    /**
     * Turns the spare space into the offset the offset type asks for, changing and returning
     * spare. Type 0 uses the custom offset (divided by the scale ratio under scaling 1) or none,
     * and type 1 uses none. Types 2 to 9 take 0, half or all of the spare on each axis; for
     * example, spare (2, 4) gives (1, 2) for type 5 and (2, 2) for type 6. Other types leave spare
     * unchanged.
     */
    private PAN_CtlPoint applyTileOffset(PrintOptions options, PAN_CtlPoint spare) {
        switch (options.getOffsetType()) {
            case 0:
                if (options.getCustomOffset() != null) {
                    spare.setPoint(options.getCustomOffset());
                    if (options.getScaling() == 1) {
                        spare.scale(1.0D / (options.getFactor2() / options
                                .getFactor1()));
                    }
                    break;
                }
                spare.setPoint(0.0D, 0.0D);
                break;
            case 1:
                spare.setPoint(0.0D, 0.0D);
                break;
            case 2:
                spare.setPoint(spare.x / 2.0D, 0.0D);
                break;
            case 3:
                spare.setPoint(spare.x, 0.0D);
                break;
            case 4:
                spare.setPoint(0.0D, spare.y / 2.0D);
                break;
            case 5:
                spare.setPoint(spare.x / 2.0D, spare.y / 2.0D);
                break;
            case 6:
                spare.setPoint(spare.x, spare.y / 2.0D);
                break;
            case 7:
                spare.setPoint(0.0D, spare.y);
                break;
            case 8:
                spare.setPoint(spare.x / 2.0D, spare.y);
                break;
            case 9:
                spare.setPoint(spare.x, spare.y);
        }
        return spare;
    }

    /**
     * Renders one tile's page content and markups. The tile's document range goes to the renderer
     * as the source. The destination is the device rectangle in page points, mapped through the
     * graphics transform's scale and offset and rounded to whole pixels. For file types 4, 3 and
     * 6, a mode bit is added for each kind of header (rows or columns) that is not printed.
     */
    private void renderPage(CGraphics2D g, PrintOptions options, int tile,
                            PAN_Rectangle drawArea, double[] pen) {
        PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange extents = getRange(options);
        Messages.debugMsg(50, "extents = " + extents);
        PAN_Rectangle deviceRect = new PAN_Rectangle(drawArea);
        PAN_CtlRange tileExtents = computeTileExtents(options, tile, extents,
                deviceRect);
        RenderOptions renderOptions = getPrintBean().getRenderOptions();
        renderOptions.setPen(pen);
        renderOptions.setBackground(16777215);
        if (options.isForceToBlack()) {
            renderOptions.setForeground(0);
            renderOptions.enableMode(8388864);
        } else {
            renderOptions.disableMode(8388864);
        }
        renderOptions.enableMode(2097152);
        renderOptions.setNoPageBorder(true);
        if (hasFlagHint(fileInfo)) {
            renderOptions.enableMode(1);
        }
        // The device area in page points divided by 480000 is passed as the fraction when it is
        // above 1; for example, 2400 x 3000 gives 15.
        long fraction = (long) (deviceRect.getWidth() * deviceRect.getHeight() / 480000.0D);
        if (fraction > 1L) {
            renderOptions.setFraction((int) fraction);
        }
        renderOptions.setPage(getPrintBean().getPage());
        renderOptions.setSource(tileExtents);
        // Without graphics, the rectangle stays in page points.
        if (g != null) {
            Transform2D transform2D = g.getTransform();
            deviceRect.scale(transform2D.getScaleDouble());
            deviceRect.translate(transform2D.getOffset());
        }
        renderOptions.setDestination(new Rectangle((int) Math.rint(deviceRect.getX()),
                (int) Math.rint(deviceRect.getY()), (int) Math.rint(deviceRect.getWidth()),
                (int) Math.rint(deviceRect.getHeight())));
        // prepareRenderOptions runs after the destination is set and may be overridden; by default
        // it scales the pens.
        RenderOptions prepared = prepareRenderOptions(renderOptions);
        int fileType = fileInfo.getType();
        if ((fileType == 4) || (fileType == 3) || (fileType == 6)) {
            int modes = prepared.getModes();
            if (!options.printSSRowHeaders()) {
                modes |= 8192;
            }
            if (!options.printSSColHeaders()) {
                modes |= 16384;
            }
            prepared.setModes(modes);
        }
        try {
            prepared.setThreaded(false);
            PAN_Shape oldClip = null;
            Graphics graphics = null;
            // The clip is the device rectangle grown by one pixel each way and mapped back to user
            // space by the inverse transform. The previous clip is restored after drawing.
            if (g != null) {
                oldClip = g.getClip();
                PAN_Rectangle clipRect = new PAN_Rectangle(deviceRect.getX() - 1.0D,
                        deviceRect.getY() - 1.0D, deviceRect.getWidth() + 2.0D,
                        deviceRect.getHeight() + 2.0D);
                PAN_CtlPolygon clipPolygon = clipRect.to2DPolygon(null);
                Transform2D inverseTransform = new Transform2D();
                g.getTransform().inverse(inverseTransform);
                g.setClip(inverseTransform.transform(clipPolygon, clipPolygon)
                        .getBounds(clipRect));
                graphics = g.getGraphics();
            }
            prepared.setViewState(getPrintBean().getViewer().getViewState());
            getPrintBean().renderOntoGraphics(graphics, prepared);
            drawMarkup(g, prepared);
            if (graphics != null) {
                g.setClip(oldClip);
            }
        } catch (InterruptedException e) {
            Messages.msg("Rendering interrupted", e);
        }
    }

    /**
     * Marks the options as printing and scales each pen width by points per inch; for example,
     * 0.01 at 72 becomes 0.72. A null pen table is left null, and the object passed in is
     * returned.
     */
    protected RenderOptions prepareRenderOptions(RenderOptions renderOptions) {
        renderOptions.setPrinting(true);
        renderOptions.setEnhanceThinLines(false);
        int pointsPerInch = getPointsPerInch();
        double[] pen = renderOptions.getPen();
        if (pen != null) {
            double[] scaledPen = new double[pen.length];
            for (int j = 0; j < pen.length; j++) {
                scaledPen[j] = (pen[j] * pointsPerInch);
            }
            renderOptions.setPen(scaledPen);
        }
        return renderOptions;
    }

    protected boolean isSkipPage(int orientation) {
        return false;
    }

    /**
     * The markup line width factor is kept in a markup bean property; the getter uses 1 when it is
     * not set.
     */
    protected void setLineWidthFactor(MarkupBean markupBean, double factor) {
        markupBean.setProperty("LineWidthFactor", new Double(factor));
    }

    protected double getLineWidthFactor(MarkupBean markupBean) {
        Double factor = (Double) markupBean.getProperty("LineWidthFactor");
        return factor != null ? factor.doubleValue() : 1.0D;
    }

    protected void setMarkupForceToBlack(MarkupBean markupBean, boolean forceToBlack) {
        markupBean.setProperty("ForceToBlack", new Boolean(forceToBlack));
    }

    /**
     * Draws the print bean's markups over the rendered tile when markup mode is on, markups are
     * visible, no walkthrough is active and markup extents exist. It works on a new RenderOptions
     * built from the page's. 3D pages get a page transform (unless a model clone is used) and a
     * source shifted by an offset derived from the view center and the printed area's center. 2D
     * pages use the markup bean's rotation and flip to compute a transform.
     */
    protected void drawMarkup(CGraphics2D g, RenderOptions renderOptions) {
        if ((!getActiveBean().isMarkupModeEnabled()) || (!getActiveBean().isMarkupVisible())
                || (isWalkthroughActive())) {
            return;
        }
        MarkupBean markupBean = getPrintBean().getMarkupBean();
        if ((markupBean == null) || (markupBean.getWorldExtents() == null)) {
            return;
        }
        RenderOptions markupOptions = new RenderOptions(renderOptions);
        PAN_CtlRange source = markupOptions.getSource();
        Rectangle destination = markupOptions.getDestination().toRectangle();
        Transform2D transform2D = null;
        if (getPrintBean().is3dPage()) {
            if (!useModelClone(getPrintProperties().getOptions())) {
                markupBean.setPageTransform(createPageTransform(destination, source));
            }
            source.swapY();
            PrintOptions options = getPrintProperties().getOptions();
            PAN_CtlPoint viewCenter = getActiveBean().getController().getViewExtents()
                    .center();
            if (options.getArea() == 1) {
                source.offset(
                        viewCenter.offset(getActiveBean().getViewExtents().center()));
                markupOptions.setSource(source);
            } else if (options.getArea() == 2) {
                source.offset(viewCenter
                        .offset(options.getSelectedArea().center()));
                markupOptions.setSource(source);
            } else if (options.getArea() == 3) {
                PAN_CtlFileInfo fileInfo = getPrintBean().getFileInfo();
                Hashtable fileSettings = fileInfo.getFilePrintSettings();
                if (fileSettings != null) {
                    PAN_CtlRange sourceExtents = (PAN_CtlRange) fileSettings
                            .get("sourceExtents");
                    if (sourceExtents != null) {
                        PAN_CtlRange printArea = new PAN_CtlRange(sourceExtents);
                        printArea.scale(fileInfo.getInsertion().scale);
                        printArea.translate(fileInfo.getInsertion().offset);
                        printArea.swapY();
                        source.offset(viewCenter.offset(printArea.center()));
                        markupOptions.setSource(source);
                    }
                }
            }
        } else {
            // File type 5 markups are drawn with page 1.
            if (getActiveBean().getFileType() == 5) {
                markupOptions.setPage(1);
            }
            markupOptions.setRotate(markupBean.getRotationAngle());
            markupOptions.setFlip(markupBean.getFlip());
            transform2D = ViewTransform.computeTransform(markupOptions);
        }
        markupBean.setViewExtents(source);
        markupBean.setDeviceExtents(destination);
        getPrintBean().setBackground(Color.white);
        markupBean.getGraphicsSource().setBackground(Color.white);
        // The image creator is swapped for the top-level frame and put back in finally.
        Component oldImageCreator = markupBean.getImageCreator();
        markupBean.setImageCreator(this.frame.getTopLevelParentFrame());
        try {
            boolean forceToBlackDisabled = getActiveBean().getProfile().getBoolean("Disable", "MarkupForceToBlack", false);
            double oldFactor = getLineWidthFactor(markupBean);
            PAN_CtlPoint deviceScale = g.getTransform().getScale();
            // Line widths follow the device scale, the mean of the x and y scales; for example,
            // scales 4 and 5 give 4.5. The old factor is put back after painting.
            setLineWidthFactor(markupBean, (deviceScale.x + deviceScale.y) * 0.5D);
            // Markups print black when the page is forced to black, unless the profile's
            // Disable/MarkupForceToBlack is set.
            boolean forceToBlack = (!forceToBlackDisabled) && (renderOptions.isModeEnabled(8388864));
            setMarkupForceToBlack(getPrintBean().getMarkupBean(), forceToBlack);
            markupBean.paint(g.getGraphics(), transform2D, markupOptions.getPage());
            setLineWidthFactor(markupBean, oldFactor);
        } finally {
            markupBean.setImageCreator(oldImageCreator);
        }
    }

    /**
     * Expands %F, then passes the text to HeaderFormatter with a tile total and ordinal. For
     * spreadsheets these count across all groups in tileDimensionCache. With group 1 of 2 x 1 and
     * group 2 of 3 x 2, tile index 1 of group 2 gets total 8 and ordinal 1 + 2 = 3. In 3D compare
     * mode the formatter reads the compare clone.
     */
    protected String formatHeaderText(String text, int slot) {
        if (text == null) {
            return null;
        }
        String expanded = expandHeaderText(text, slot);
        int tileTotal = this.tileCount;
        int tileOrdinal = this.tileIndex;
        if (isSpreadsheet()) {
            tileTotal = 0;
            for (Map.Entry entry : (Set<Map.Entry>) this.tileDimensionCache.entrySet()) {
                int tileNumber = ((Integer) entry.getKey()).intValue();
                Dimension tileDimension = (Dimension) entry.getValue();
                int groupTiles = tileDimension.width * tileDimension.height;
                tileTotal += groupTiles;
                if (tileNumber < this.tileNumber) {
                    tileOrdinal += groupTiles;
                }
            }
        }
        return HeaderFormatter.format(expanded,
                isCompare3D() ? getCompareClone() : getPrintBean(),
                this.documentProperties, tileTotal, tileOrdinal);
    }

    /** Replaces %F in the text with the matching header or footer stored in the file. */
    private String expandHeaderText(String text, int slot) {
        // Slot 0 replaces %F with nothing. Slots 1 to 6 use the matching header or footer from the
        // active bean's file print settings, or nothing when there are none. Only uppercase %F is
        // replaced, and other characters are copied; for example, "Plan %F" with file text "A2"
        // becomes "Plan A2".
        if (text == null) {
            return text;
        }
        Object fileSettings = getActiveBean().getFileInfo().getFilePrintSettings();
        PrintHeaders fileHeaders = null;
        if (fileSettings != null) {
            fileHeaders = new PrintHeaders();
            applyHeaderSettings(fileHeaders, (Hashtable) fileSettings);
            applyFooterSettings(fileHeaders, (Hashtable) fileSettings);
        }
        Object fileText = "";
        switch (slot) {
            case 0:
                fileText = "";
                break;
            case 1:
                fileText = fileHeaders != null ? fileHeaders.getTopLeftText() : "";
                break;
            case 2:
                fileText = fileHeaders != null ? fileHeaders.getTopCenterText() : "";
                break;
            case 3:
                fileText = fileHeaders != null ? fileHeaders.getTopRightText() : "";
                break;
            case 4:
                fileText = fileHeaders != null ? fileHeaders.getBottomLeftText() : "";
                break;
            case 5:
                fileText = fileHeaders != null ? fileHeaders.getBottomCenterText() : "";
                break;
            case 6:
                fileText = fileHeaders != null ? fileHeaders.getBottomRightText() : "";
        }
        if (fileText == null) {
            fileText = "";
        }
        String result = "";
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (pos < text.length()) {
                char next = text.charAt(pos);
                if ((c == '%') && (next == 'F')) {
                    result = result + (String) fileText;
                    pos++;
                    continue;
                }
            }
            result = result + c;
        }
        return result;
    }

    /**
     * Spreadsheet tile sizes are cached for every group of the page on first use. The cache is
     * cleared only when the page changes or setActiveBean runs, so the options given on later calls
     * are ignored for that page.
     */
    protected int getTileCountFor(PrintOptions options, PAN_Rectangle drawArea) {
        Dimension grid = null;
        if (isSpreadsheet()) {
            if (this.tileDimensionCache.isEmpty()) {
                int tileGroups = getTileCount();
                for (int j = 1; j <= tileGroups; j++) {
                    Dimension groupGrid = computeTileDimensions(options, drawArea, j);
                    this.tileDimensionCache.put(new Integer(j), groupGrid);
                }
            }
            // Takes the group grid from the cache. Non-spreadsheets and groups that are not cached
            // are computed directly below.
            grid = (Dimension) this.tileDimensionCache.get(new Integer(this.tileNumber));
        }
        if (grid == null) {
            grid = computeTileDimensions(options, drawArea, this.tileNumber);
        }
        // Tiles in the group; for example, 3 x 2 gives 6.
        return grid.width * grid.height;
    }

    /**
     * Grid of tiles for a group. A forced single tile or fit scaling gives 1 x 1. Scaling 1
     * divides the range by the tile size in range units and rounds up on each axis, as
     * computeTileExtentsLimited does; spreadsheets pack whole cells instead. Any exception gives 1
     * x 1.
     */
    protected Dimension computeTileDimensions(PrintOptions options, PAN_Rectangle drawArea,
                                              int tile) {
        if (options.isLimitedToOneTile()) {
            return new Dimension(1, 1);
        }
        PAN_CtlRange range = getTileRange(options, tile);
        double scaleRatio;
        double columns;
        switch (options.getScaling()) {
            case 1:
                scaleRatio = 1.0D;
                try {
                    scaleRatio = options.getFactor2() / options.getFactor1();
                    PAN_CtlPoint tileSize = new PAN_CtlPoint(drawArea.getWidth(),
                            drawArea.getHeight());
                    Util.convertPhysPoint(tileSize, getPointsPerInch(), 0, options
                            .getUnits() == 0 ? 0 : options.getUnits() == 2 ? 2 : options
                            .getUnits() == 3 ? 4 : 1);
                    tileSize.x /= scaleRatio;
                    tileSize.y /= scaleRatio;
                    if (isSpreadsheet()) {
                        return computeSpreadsheetTiles(tile, tileSize);
                    }
                    columns = Math.ceil(Math.abs(range.width()) / tileSize.x);
                    int rows = (int) Math.ceil(Math.abs(range.height()) / tileSize.y);
                    return new Dimension((int) columns, rows);
                } catch (Exception e) {
                    Messages.debugMsg("Failed to get tile count", e);
                    return new Dimension(1, 1);
                }
            case 0:
                return new Dimension(1, 1);
        }
        return new Dimension(1, 1);
    }

    /**
     * Counts tile columns and rows for a group by packing whole cells greedily. Example with space
     * 300 and widths 100, 120, 90, 150: 100 and 120 fit (80 left), 90 starts tile 2 (210 left),
     * and 150 fits, so there are 2 columns. A cell wider than the whole space still gets its own
     * tile, and the next cell starts another.
     */
    private Dimension computeSpreadsheetTiles(int group, PAN_CtlPoint tileSize) {
        int[][] sizes = getPrintBean().getSpreadSheetDimensions(
                getPrintOptions().isUseFileSettings() ? getPrintInfo() : null);
        PAN_CtlRange printArea = ((PAN_CtlRange[]) getRangeCache()
                .get(new Integer(getPrintBean().getPage())))[(group - 1)];
        int columns = 1;
        int[] columnWidths = sizes[1];
        int tileSpaceX = (int) Math.round(tileSize.x);
        // The X axis subtracts the header size when column headers are printed, the Y axis when
        // row headers are printed.
        if (getPrintOptions().printSSColHeaders()) {
            tileSpaceX -= columnWidths[0];
        }
        int spaceLeftX = tileSpaceX;
        for (int column = (int) printArea.getMinX(); column <= printArea.getMaxX(); column++) {
            // Index column + 1 skips the header entry at index 0. A print area that reaches the last
            // cell would read past the array here.
            if (spaceLeftX < columnWidths[(column + 1)]) {
                spaceLeftX = tileSpaceX;
                columns++;
            }
            spaceLeftX -= columnWidths[(column + 1)];
        }
        int rows = 1;
        int[] rowHeights = sizes[0];
        int tileSpaceY = (int) Math.round(tileSize.y);
        if (getPrintOptions().printSSRowHeaders()) {
            tileSpaceY -= rowHeights[0];
        }
        int spaceLeftY = tileSpaceY;
        for (int row = (int) printArea.getMinY(); row <= printArea.getMaxY(); row++) {
            if (spaceLeftY < rowHeights[(row + 1)]) {
                spaceLeftY = tileSpaceY;
                rows++;
            }
            spaceLeftY -= rowHeights[(row + 1)];
        }
        return new Dimension(columns, rows);
    }

    /**
     * File type 4 is treated as a spreadsheet throughout this class.
     */
    protected boolean isSpreadsheet() {
        return getPrintBean().getFileInfo().getType() == 4;
    }

    /**
     * Number of tile groups on a page; the page's cell ranges are computed and cached on first
     * use.
     */
    protected int getRangeCount(int page) {
        HashMap cache = getRangeCache();
        Integer key = new Integer(page);
        PAN_CtlRange[] ranges = (PAN_CtlRange[]) cache.get(key);
        if (ranges == null) {
            ranges = computePageRanges();
            cache.put(key, ranges);
        }
        return ranges.length;
    }

    protected HashMap getRangeCache() {
        if (this.rangeCache == null) {
            this.rangeCache = new HashMap();
        }
        return this.rangeCache;
    }

    /**
     * True only when the file has no page breaks in either direction and exactly one print area.
     */
    private boolean isSinglePrintArea() {
        Hashtable fileSettings = getPrintBean().getFileInfo().getFilePrintSettings();
        if (fileSettings == null) {
            return false;
        }
        int[] horizontalBreaks = (int[]) fileSettings.get("horizontalPageBreaks");
        int[] verticalBreaks = (int[]) fileSettings.get("verticalPageBreaks");
        PAN_CtlRange[] printAreas = (PAN_CtlRange[]) fileSettings.get("printAreas");
        return ((horizontalBreaks == null) || (horizontalBreaks.length == 0)) && ((verticalBreaks == null) || (verticalBreaks.length == 0))
                && (printAreas != null) && (printAreas.length == 1);
    }

    /** Splits the spreadsheet page into cell ranges by its page breaks and print areas. */
    private PAN_CtlRange[] computePageRanges() {
        // Builds the page's cell blocks. With file settings and a fit scale (file scale 0 or
        // less), the file's page breaks are ignored. Breaks at or past the last cell are trimmed,
        // and the cell count (array length - 1, since index 0 is the header) closes the final
        // block. Example: 10 rows with a break at 4 give rows 0-3 and 4-9. Row blocks form the
        // outer loop and column blocks the inner one, each clipped to the print areas.
        Hashtable fileSettings = getPrintBean().getFileInfo().getFilePrintSettings();
        int[] horizontalBreaks = null;
        int[] verticalBreaks = null;
        PAN_CtlRange[] printAreas = null;
        if (fileSettings != null) {
            horizontalBreaks = (int[]) fileSettings.get("horizontalPageBreaks");
            verticalBreaks = (int[]) fileSettings.get("verticalPageBreaks");
            if ((this.printProperties.getOptions().isUseFileSettings())
                    && (((Integer) fileSettings.get("scale")).intValue() <= 0)) {
                horizontalBreaks = null;
                verticalBreaks = null;
            }
            printAreas = (PAN_CtlRange[]) fileSettings.get("printAreas");
        }
        int[][] sizes = getPrintBean().getSpreadSheetDimensions(
                getPrintOptions().isUseFileSettings() ? getPrintInfo() : null);
        horizontalBreaks = trimPageBreaks(sizes[0], horizontalBreaks);
        verticalBreaks = trimPageBreaks(sizes[1], verticalBreaks);
        int[] rowBounds;
        int i;
        if (horizontalBreaks != null) {
            i = horizontalBreaks.length;
            rowBounds = new int[i + 1];
            System.arraycopy(horizontalBreaks, 0, rowBounds, 0, i);
            rowBounds[i] = (sizes[0].length - 1);
        } else {
            rowBounds = new int[]{sizes[0].length - 1};
        }
        int[] columnBounds;
        if (verticalBreaks != null) {
            i = verticalBreaks.length;
            columnBounds = new int[i + 1];
            System.arraycopy(verticalBreaks, 0, columnBounds, 0, i);
            columnBounds[i] = (sizes[1].length - 1);
        } else {
            columnBounds = new int[]{sizes[1].length - 1};
        }
        ArrayList ranges = new ArrayList();
        int firstRow = 0;
        int lastRow = -1;
        for (i = 0; i < rowBounds.length; i++) {
            firstRow = lastRow + 1;
            lastRow = rowBounds[i] - 1;
            int firstColumn = 0;
            int lastColumn = -1;
            for (int column = 0; column < columnBounds.length; column++) {
                firstColumn = lastColumn + 1;
                lastColumn = columnBounds[column] - 1;
                addClippedRanges(new PAN_CtlRange(firstColumn, firstRow, lastColumn, lastRow), printAreas, ranges);
            }
        }
        return (PAN_CtlRange[]) ranges.toArray(new PAN_CtlRange[ranges.size()]);
    }

    /**
     * Drops breaks at or past the last cell, given a size array whose length is cells + 1, and
     * returns null when none remain. Example with 10 cells: {4, 10, 12} becomes {4}, and {10}
     * becomes null. If the last break is below the limit, all breaks are kept.
     */
    private int[] trimPageBreaks(int[] sizes, int[] breaks) {
        if ((breaks == null) || (breaks.length == 0)) {
            return breaks;
        }
        if (breaks[(breaks.length - 1)] < sizes.length - 1) {
            return breaks;
        }
        int lastKept = -1;
        for (int j = breaks.length - 1; j >= 0; j--) {
            if (breaks[j] < sizes.length - 1) {
                lastKept = j;
                break;
            }
        }
        int[] trimmed = null;
        if (lastKept != -1) {
            trimmed = new int[lastKept + 1];
            System.arraycopy(breaks, 0, trimmed, 0, trimmed.length);
        }
        return trimmed;
    }

    /**
     * Adds the block's overlap with each print area, so one block can give several ranges. A block
     * that overlaps no area is dropped when some print area is valid (non-negative start, positive
     * size), and kept whole otherwise.
     */
    private void addClippedRanges(PAN_CtlRange block,
                                  PAN_CtlRange[] printAreas, ArrayList ranges) {
        if ((printAreas == null) || (printAreas.length == 0)) {
            ranges.add(block);
            return;
        }
        boolean intersected = false;
        boolean validAreaFound = false;
        for (int i = 0; i < printAreas.length; i++) {
            PAN_CtlRange overlap = block.intersection(printAreas[i]);
            if (overlap != null) {
                intersected = true;
                ranges.add(overlap);
            }
            if (!validAreaFound) {
                PAN_CtlRange area = printAreas[i];
                validAreaFound = (area.min.x >= 0.0D) && (area.min.y >= 0.0D)
                        && (area.max.x > area.min.x)
                        && (area.max.y > area.min.y);
            }
        }
        if ((!intersected) && (!validAreaFound)) {
            ranges.add(block);
        }
    }

    /**
     * Coordinates of a 1-based tile group's cells on the current page, using the cached ranges and
     * the sizes with or without the file's print info.
     */
    private PAN_CtlRange getSpreadsheetRange(int group) {
        int page = getPrintBean().getPage();
        HashMap cache = getRangeCache();
        Integer key = new Integer(page);
        PAN_CtlRange[] ranges = (PAN_CtlRange[]) cache.get(key);
        if (ranges == null) {
            ranges = computePageRanges();
            cache.put(key, ranges);
        }
        return toSpreadsheetRange(ranges[(group - 1)],
                getPrintBean().getSpreadSheetDimensions(
                        getPrintOptions().isUseFileSettings() ? getPrintInfo() : null));
    }

    /** Converts a range of cells into spreadsheet coordinates from the row and column sizes. */
    private PAN_CtlRange toSpreadsheetRange(PAN_CtlRange cells, int[][] sizes) {
        // Sums sizes starting from the header at index 0. Example: header width 60 and cell widths
        // 100, 120, 90, with cells 1 to 2, give left 60 + 100 = 160 and right 160 + 120 + 90 =
        // 370.
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int[] columnWidths = sizes[1];
        int cell = 0;
        left = columnWidths[0];
        while (cell < cells.getMinX()) {
            left += columnWidths[(cell + 1)];
            cell++;
        }
        right = left;
        while (cell <= cells.getMaxX()) {
            right += columnWidths[(cell + 1)];
            cell++;
        }
        int[] rowHeights = sizes[0];
        cell = 0;
        top = rowHeights[0];
        while (cell < cells.getMinY()) {
            top += rowHeights[(cell + 1)];
            cell++;
        }
        bottom = top;
        while (cell <= cells.getMaxY()) {
            bottom += rowHeights[(cell + 1)];
            cell++;
        }
        return new PAN_CtlRange(left, top, right, bottom);
    }

    /**
     * Types for which a percentage scale is kept; adjustScalingInfo fits other types to the page.
     */
    private static boolean isPrintableFileType(PAN_CtlFileInfo fileInfo) {
        switch (fileInfo.getType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Orientation 2 is chosen from the page's shape.
     */
    protected int getEffectiveOrientation(PrintOptions options) {
        int orientation = options.getOrientation();
        if (options.getOrientation() == 2) {
            orientation = getPageOrientation(options);
        }
        return orientation;
    }

    /**
     * Returns 1 when the current group's range is wider than it is tall by more than 1e-12.
     * Otherwise it returns 0, including for square pages and ranges that cannot be computed.
     */
    public int getPageOrientation(PrintOptions options) {
        PAN_CtlRange range = null;
        try {
            range = getRange(options);
        } catch (Exception e) {
        }
        if ((range != null) && (range.getWidth() - range.getHeight() > 1.0E-12D)) {
            return 1;
        }
        return 0;
    }

    /**
     * Writes the page range back into the options. Pages mode 0 is all pages, and 1 is the current
     * page (falling back to the file's insertion page, then to 1). Mode 2 is the given range, and
     * other modes print page 1. The end is capped at the page count, or at 8191 when the count is
     * unknown, and the start is raised to at least 1. For example, 0 to 50 on a 12-page file
     * becomes 1 to 12.
     */
    void clampPageRange(PrintOptions options) {
        int lastPage = getActiveBean().getPagesNumber() > 0 ? getActiveBean().getPagesNumber() : 8191;
        int currentPage;
        int fromPage;
        int toPage;
        switch (options.getPages()) {
            case 0:
                fromPage = 1;
                toPage = lastPage;
                break;
            case 1:
                currentPage = getActiveBean().getPage();
                if (currentPage <= 0) {
                    PAN_CtlFileInfo fileInfo = getActiveBean().getFileInfo();
                    if (fileInfo != null) {
                        currentPage = fileInfo.getInsertion().page;
                    }
                }
                fromPage = toPage = currentPage > 0 ? currentPage : 1;
                break;
            case 2:
                fromPage = options.getFromPage();
                toPage = options.getToPage();
                break;
            default:
                toPage = 1;
                fromPage = 1;
        }
        if (toPage > lastPage) {
            toPage = lastPage;
        }
        if (fromPage < 1) {
            fromPage = 1;
        }
        options.setFromPage(fromPage);
        options.setToPage(toPage);
    }

    /**
     * Turns percentage scaling (2) into a factor pair (scaling 1, units 1), and for file type 2
     * adjusts factor pairs by the insertion scale and dots per inch. It changes the options it is
     * given, and under scaling 1 each call multiplies factor1 again, so the callers here pass a
     * new PrintOptions. Non-printable types and percentages of 0 or less switch to fit (0).
     */
    public void adjustScalingInfo(PrintOptions options) {
        double unitsPerInch;
        PAN_CtlFileInfo fileInfo = getPrintBean() == null ? getActiveBean().getFileInfo()
                : getPrintBean().getFileInfo();
        double fileDpi = fileInfo.getInsertion().dpi.x > 1.0D ? fileInfo.getInsertion().dpi.x
                : 1000.0D;
        // Document units per inch for file type 2 percentages, taken from the insertion units.
        // Units code 0 uses the file's dots per inch, or 1000 when that is 1 or less.
        switch (fileInfo.getInsertion().units) {
            case 0:
                unitsPerInch = fileDpi;
                break;
            case 2:
                unitsPerInch = 25.4D;
                break;
            case 4:
                unitsPerInch = 1440.0D;
                break;
            case 5:
                unitsPerInch = 2.54D;
                break;
            case 6:
                unitsPerInch = 0.254D;
                break;
            case 7:
                unitsPerInch = 0.0254D;
                break;
            case 8:
                unitsPerInch = 2.54E-005D;
                break;
            case 9:
                unitsPerInch = 0.08333333333333333D;
                break;
            case 10:
                unitsPerInch = 0.027777777777777776D;
                break;
            case 11:
                unitsPerInch = 1.5782828282828283E-005D;
                break;
            case 12:
                unitsPerInch = 1000.0D;
                break;
            case 13:
                unitsPerInch = 10000.0D;
                break;
            case 14:
                unitsPerInch = 25400.0D;
                break;
            case 15:
                unitsPerInch = 1000000.0D;
                break;
            default:
                unitsPerInch = 1.0D;
        }
        double inverseConversion = 1.0D / Util.getConversionFactor(options.getUnits(), 600.0D);
        double factor1;
        double scaleFraction;
        double baseFactor;
        switch (options.getScaling()) {
            case 1:
                factor1 = options.getFactor1();
                if (fileInfo.getType() == 2) {
                    if (fileInfo.getInsertion().scale.x != 0.0D) {
                        factor1 *= 0.5D * (Math.abs(fileInfo.getInsertion().scale.x) + Math.abs(
                                fileInfo
                                        .getInsertion().scale.y));
                    }
                    if ((fileInfo.getInsertion().units == 0)
                            && (fileInfo.getInsertion().dpi.x > 1.0D)
                            && (fileInfo.getInsertion().dpi.y > 1.0D)) {
                        factor1 *= 0.5D * (fileInfo.getInsertion().dpi.x + fileInfo
                                .getInsertion().dpi.y);
                    }
                }
                options.setFactor1(factor1);
                break;
            case 2:
                if (!isPrintableFileType(fileInfo)) {
                    options.setScaling(0);
                    break;
                }
                // Example: 50 percent on a type 2 file with insertion scale (2, 2) and units 4
                // gives factor1 = 2 * 1440 = 2880 and factor2 = 0.5.
                scaleFraction = options.getScale() / 100.0D;
                if ((scaleFraction > 0.0D) && (fileInfo.getType() == 2)) {
                    baseFactor = 1.0D;
                    if (fileInfo.getInsertion().scale.x != 0.0D) {
                        baseFactor = 0.5D * (Math.abs(fileInfo.getInsertion().scale.x) + Math.abs(
                                fileInfo
                                        .getInsertion().scale.y));
                    }
                    double newFactor1 = baseFactor * unitsPerInch;
                    double newFactor2 = scaleFraction;
                    options.setScaling(1);
                    options.setUnits(1);
                    options.setFactor1(newFactor1);
                    options.setFactor2(newFactor2);
                } else if ((scaleFraction > 0.0D) && (fileInfo.getType() == 1)) {
                    baseFactor = 200.0D;
                    if ((fileInfo.getInsertion().dpi.x != 0.0D)
                            && (fileInfo.getInsertion().dpi.x != 1.0D)) {
                        baseFactor = 0.5D * (Math.abs(fileInfo.getInsertion().dpi.x) + Math.abs(
                                fileInfo
                                        .getInsertion().dpi.y));
                    }
                    double newFactor1 = baseFactor;
                    double newFactor2 = scaleFraction;
                    options.setScaling(1);
                    options.setUnits(1);
                    options.setFactor1(newFactor1);
                    options.setFactor2(newFactor2);
                } else if (scaleFraction > 0.0D) {
                    baseFactor = 1440.0D;
                    double newFactor2 = scaleFraction;
                    options.setScaling(1);
                    options.setUnits(1);
                    options.setFactor1(baseFactor);
                    options.setFactor2(newFactor2);
                } else {
                    options.setScaling(0);
                }
                break;
        }
    }

    /**
     * Shrinks the area by the margins, then makes room for header lines. The top moves down to the
     * header height if it lies above it, and the bottom moves up so the footer fits above the
     * area's original bottom. Example: two top lines of height 12 with an area starting at 18 move
     * the top to 24 and cut the height by 6.
     */
    protected void applyMarginsAndHeaders(PrintProperties properties, PAN_CtlRange printRange,
                                          PAN_Rectangle area) {
        double originalBottom = area.getY() + area.getHeight();
        applyMargins(properties.getMargins(), printRange, area);
        PrintHeaders headers = properties.getHeaders();
        CFont headerFont = headers.getFont();
        int topLines = getTopHeaderLines(headers);
        int bottomLines = getBottomHeaderLines(headers);
        double fontHeight;
        if (topLines > 0) {
            fontHeight = headerFont.getHeight();
            int topHeight = (int) Math.rint(fontHeight * topLines) * getPointsPerInch() / POINTS_PER_INCH;
            if (area.getY() < topHeight) {
                area.setHeight(area.getHeight() - (topHeight - area.getY()));
                area.setY(topHeight);
            }
        }
        if (bottomLines > 0) {
            fontHeight = headerFont.getHeight();
            int bottomHeight = (int) Math.rint(fontHeight * bottomLines) * getPointsPerInch() / POINTS_PER_INCH;
            if (area.getY() + area.getHeight() + bottomHeight > originalBottom) {
                area.setHeight(originalBottom - bottomHeight - area.getY());
            }
        }
    }

    /**
     * Largest number of lines among the three top texts, split on %r; for example, "A%rB%rC"
     * counts 3. Null or empty texts count 0.
     */
    private int getTopHeaderLines(PrintHeaders headers) {
        int lines = 0;
        String lineBreak = "%r";
        String left = headers.getTopLeftText();
        if ((left != null) && (left.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(left, lineBreak).length);
        }
        String center = headers.getTopCenterText();
        if ((center != null) && (center.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(center, lineBreak).length);
        }
        String right = headers.getTopRightText();
        if ((right != null) && (right.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(right, lineBreak).length);
        }
        return lines;
    }

    /**
     * Same count for the bottom texts.
     */
    private int getBottomHeaderLines(PrintHeaders headers) {
        int lines = 0;
        String lineBreak = "%r";
        String left = headers.getBottomLeftText();
        if ((left != null) && (left.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(left, lineBreak).length);
        }
        String center = headers.getBottomCenterText();
        if ((center != null) && (center.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(center, lineBreak).length);
        }
        String right = headers.getBottomRightText();
        if ((right != null) && (right.length() > 0)) {
            lines = Math.max(lines, StringUtil.splitOnDelimiter(right, lineBreak).length);
        }
        return lines;
    }

    /**
     * Sets the flag the print loops test and restores any 3D state immediately; print clears the
     * flag when the job ends.
     */
    public void printingCanceled() {
        this.cancelled = true;
        restoreModelState();
        Messages.msg("Printing canceled ...");
    }

    /**
     * Fills eye, target and up for the print bean's default view: the named view with ID -1 when
     * present, otherwise an isometric view. It returns false only for a null argument. The eye
     * distance is six times the radius of the page's maximum extents.
     */
    protected boolean computeViewPoints(PAN_CtlPoint eye, PAN_CtlPoint target,
                                        PAN_CtlPoint up) {
        if ((eye == null) || (target == null) || (up == null)) {
            return false;
        }
        PAN_VIEW[] views = getPrintBean().getController().getViewNames();
        PAN_VIEW view = null;
        for (int i = 0; (views != null) && (i < views.length); i++) {
            if (views[i].getID() == -1) {
                view = views[i];
                break;
            }
        }
        PAN_CtlRange extents = getPrintBean().getPageSizeEx().getMaxExtents();
        double distance = extents.getRadius() * 6.0D;
        if (view != null) {
            // Eye, target and up come from the inverse view matrix applied to the origin, to the
            // point one unit along -z, and to the +y direction (w is 0, so it is not translated).
            HMatrix viewInverse = view.getViewMatrix().invert(null);
            eye.setPoint(viewInverse.transform(new double[]{0.0D, 0.0D, 0.0D, 1.0D},
                    null));
            target.setPoint(viewInverse.transform(new double[]{0.0D, 0.0D, -1.0D, 1.0D},
                    null));
            up.setPoint(viewInverse.transform(new double[]{0.0D, 1.0D, 0.0D, 0.0D},
                    null));
            long viewFlags = view.getViewFlags();
            // Flag 0x10 moves eye and target by the model center. Flag 1 keeps the view direction
            // but puts the eye at distance + 1 from the target.
            if ((viewFlags & 0x10) != 0L) {
                PAN_CtlPoint modelCenter = extents.center(null);
                eye.offset(modelCenter);
                target.offset(modelCenter);
            }
            if ((viewFlags & 1L) != 0L) {
                eye.add(target, -1.0D);
                eye.normalize();
                eye.scale(distance + 1.0D).add(target, 1.0D);
            }
        } else {
            // (d, d, d) scaled by sqrt(1/3) has length d; for example, radius 10 gives d = 60 and
            // each coordinate is about 34.64.
            eye.setPoint(distance, distance, distance);
            eye.scale(Math.sqrt(0.3333333333333333D));
            target.setPoint(0.0D, 0.0D, 0.0D);
            up.setPoint(0.0D, 0.0D, 1.0D);
        }
        return true;
    }

    /** Builds a look-at view matrix from the camera position, target and up direction. */
    protected HMatrix buildViewMatrix(PAN_CtlPoint eye, PAN_CtlPoint target,
                                      PAN_CtlPoint up) {
        // zAxis points from target to eye, xAxis is up cross z, and yAxis is z cross x. Each row's
        // last entry is that axis dotted with -eye, which moves the eye to the origin.
        PAN_CtlPoint negEye = new PAN_CtlPoint(eye).scale(-1.0D);
        PAN_CtlPoint zAxis = new PAN_CtlPoint(target).translate(negEye).normalize()
                .scale(-1.0D);
        PAN_CtlPoint xAxis = new PAN_CtlPoint(up).cross(zAxis).normalize();
        PAN_CtlPoint yAxis = zAxis.cross(xAxis);
        return new HMatrix(new double[][]{
                {xAxis.x, xAxis.y, xAxis.z,
                        xAxis.dot(negEye)},
                {yAxis.x, yAxis.y, yAxis.z,
                        yAxis.dot(negEye)},
                {zAxis.x, zAxis.y, zAxis.z,
                        zAxis.dot(negEye)},
                {0.0D, 0.0D, 0.0D, 1.0D}});
    }

    /**
     * View matrix of the default view from computeViewPoints.
     */
    protected HMatrix getViewMatrix() {
        PAN_CtlPoint eye = new PAN_CtlPoint();
        PAN_CtlPoint target = new PAN_CtlPoint();
        PAN_CtlPoint up = new PAN_CtlPoint();
        computeViewPoints(eye, target, up);
        return buildViewMatrix(eye, target, up);
    }

    /** Maps the given 3D range onto the device rectangle, combined with the cached model-view matrix. */
    protected PageTransform createPageTransform(final Rectangle destination,
                                                final PAN_CtlRange range) {
        // The model-view matrix is read from the controller only when no configure3DOptions result
        // is cached.
        if (this.cachedModelMatrix == null) {
            this.cachedModelMatrix = new HMatrix(getPrintBean().getController().get3DModelViewTransform());
        }
        // A depth margin of 1/200 of the depth, at least 1e-9, keeps the depth span above zero.
        double depthMargin = Math.max(range.getDepth() / 200.0D, 1.0E-009D);
        double nearZ = range.getMinZ() - depthMargin;
        double depthSpan = range.getMaxZ() + depthMargin - nearZ;
        // X maps min to the destination's left edge, and Y is flipped so maxY lands on the top.
        // Example: destination x 100, width 400 and range x -50 to 150 give scale 2 and offset
        // 200, so -50 maps to 100 and 150 to 500.
        double scaleX = destination.width / range.getWidth();
        double offsetX = destination.x - range.getMinX() * scaleX;
        double scaleY = -destination.height / range.getHeight();
        double offsetY = destination.y - range.getMaxY() * scaleY;
        double scaleZ = -1.0D / depthSpan;
        double[] deviceValues = {scaleX, 0.0D, 0.0D, offsetX, 0.0D, scaleY, 0.0D, offsetY, 0.0D, 0.0D, scaleZ, nearZ * scaleZ, 0.0D, 0.0D, 0.0D,
                1.0D};
        final HMatrix pageMatrix = new HMatrix(deviceValues).mult(this.cachedModelMatrix);
        Transform forward = new Transform() {
            private HMatrix matrix = pageMatrix;

            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint point,
                                          PAN_CtlPoint result) {
                return this.matrix.transform(point, result);
            }
        };
        Transform inverse = new Transform() {
            private HMatrix matrix = pageMatrix.invert(null);

            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint point,
                                          PAN_CtlPoint result) {
                return this.matrix.transform(point, result);
            }
        };
        // The wrapper reports itself as identity and gives no view state; callers get the mapping
        // only through forward and inverse.
        return new PageTransform(forward, inverse) {
            @Override
            public boolean isIdentity() {
                return true;
            }

            @Override
            public ViewState getViewState() {
                return null;
            }
        };
    }

    /**
     * Pushes a camera and model state into the print bean for a 3D page. On the on-screen page,
     * the user's camera, modifiers and lights are copied, and modelStateChanged is set so
     * restoreModelState can undo it; with area 0 the model is centered first. Other pages get a
     * centered default view with no lights and the profile's render mode. The resulting
     * view-times-model matrix is cached for createPageTransform, and the markups get a page
     * transform and view extents.
     */
    protected void configure3DOptions(PrintOptions options) {
        TreeModifier treeModifier = new TreeModifier();
        treeModifier.setPmiTextRenderingStyle(getProfile().getInteger("Options", "PmiTextRenderingStyle", 0));
        treeModifier.setPerspectiveMode(getProfile().getBoolean("SMView", "Perspective", false));
        HMatrix modelTransform = HMatrix.IDENTITY();
        PAN_CtlPoint eye = new PAN_CtlPoint();
        PAN_CtlPoint target = new PAN_CtlPoint();
        PAN_CtlPoint up = new PAN_CtlPoint();
        PAN_CtlRange modelRange = null;
        if (getPrintBean().getPage() == getActiveBean().getPage()) {
            Vue3DController controller3D = getActiveBean().getController().get3DController();
            VueCamera camera = controller3D.getCamera();
            treeModifier.setWalkthroughMode(camera.isWalkthrough());
            camera.getModelTransform(modelTransform);
            camera.getCameraPosition(eye);
            camera.getCameraTargetPosition(target);
            camera.getCameraUpDirection(up);
            if (options.getArea() == 0) {
                PAN_CtlRange boundingBox = controller3D.getVueEntity().getEntityInfo().getBoundingBox(null);
                PAN_CtlRange maxExtents = boundingBox.getMaxExtents(boundingBox);
                HMatrix entityTransform = controller3D.getVueEntity().getEntityTransform().getCompleteTransform(null);
                modelRange = Vue3DUtil.transform(entityTransform, maxExtents, null, maxExtents);
                // Walkthrough: the model center moves to the origin, the target goes there, and
                // the eye backs off by the model radius along the view direction.
                if (camera.isWalkthrough()) {
                    PAN_CtlPoint centerShift = modelTransform.transform(modelRange.center(), null).scale(-1.0D);
                    modelTransform = HMatrix.IDENTITY().translate(centerShift, true).mult(modelTransform);
                    PAN_CtlPoint viewDirection = new PAN_CtlPoint(target).offset(eye).normalize();
                    target.setPoint(0.0D, 0.0D, 0.0D);
                    eye.setPoint(target);
                    eye.add(viewDirection, -modelRange.getRadius());
                } else {
                    // Otherwise, a translation by minus the transformed center is put in front of
                    // the model transform.
                    PAN_CtlPoint modelCenter = modelRange.center();
                    PAN_CtlPoint shift = modelTransform.transform(modelCenter, modelCenter)
                            .scale(-1.0D);
                    entityTransform.loadIdentity();
                    entityTransform.translate(shift, true);
                    modelTransform = entityTransform.mult(modelTransform);
                }
            }
            treeModifier.setNodeModifiers(controller3D.getModifiers());
            applyLighting(controller3D, treeModifier);
            this.modelStateChanged = true;
        } else {
            modelRange = getPrintBean().getPageSizeEx().getMaxExtents();
            modelTransform.translate(modelRange.center(null).scale(-1.0D), true);
            computeViewPoints(eye, target, up);
            treeModifier.setIsLightSet(false);
            NodeModifier nodeModifier = new NodeModifier(0);
            nodeModifier.setRenderMode(getProfile().getInteger("SMVIEW", "CURRENTRENDERMODE", 1));
            nodeModifier.addType(8);
            treeModifier.setNodeModifiers(new NodeModifier[]{nodeModifier});
            this.modelStateChanged = false;
        }
        treeModifier.setModelTransform(modelTransform);
        treeModifier.setCameraPosition(eye);
        treeModifier.setCameraTargetPosition(target);
        treeModifier.setCameraUpDirection(up);
        HMatrix viewMatrix = buildViewMatrix(eye, target, up);
        this.cachedModelMatrix = viewMatrix.mult(modelTransform, null);
        // For area 0 the markup page transform is built twice. The first build, on the model
        // range, lets the markup bean report its world extents; the second is built on the union
        // of those extents with the range.
        if ((options.getArea() == 0) && (getPrintBean().getMarkupBean() != null)) {
            getPrintBean().getMarkupBean().setDeviceExtents(getPrintBean().getClientRect());
            PAN_CtlRange markupRange = new PAN_CtlRange(modelRange);
            markupRange.moveTo(viewMatrix.getTranslation(null));
            PageTransform pageTransform = createPageTransform(getPrintBean().getClientRect(),
                    markupRange);
            getPrintBean().getMarkupBean().setPageTransform(pageTransform);
            markupRange.swapY();
            getPrintBean().getMarkupBean().setViewExtents(markupRange);
            PAN_CtlRange markupExtents = getPrintBean().getMarkupBean().getWorldExtents();
            if (markupExtents != null) {
                markupExtents.swapY();
                markupExtents.min.z = markupRange.getMinZ();
                markupExtents.max.z = markupRange.getMaxZ();
                markupExtents.add(markupRange);
                markupRange.setRange(markupExtents);
                markupRange.moveTo(viewMatrix.getTranslation(null));
                PageTransform markupPageTransform = createPageTransform(getPrintBean().getClientRect(), markupRange);
                getPrintBean().getMarkupBean().setPageTransform(markupPageTransform);
                markupRange.swapY();
                getPrintBean().getMarkupBean().setViewExtents(markupRange);
            }
        }
        if (treeModifier != null) {
            getPrintBean().getController().set3DState(treeModifier);
        }
    }

    /**
     * Copies the enabled light sources into packed arrays; for example, with 4 sources of which 0
     * and 2 are enabled, positions and colors get length 2. Colors go through Util.jToWinRGB. If
     * no source is enabled, lighting is turned off.
     */
    private void applyLighting(Vue3DController controller3D, TreeModifier treeModifier) {
        VueLighting lighting = controller3D.getLighting();
        int maxSources = lighting.getMaxSources();
        int enabledCount = 0;
        for (int k = 0; k < maxSources; k++) {
            if (lighting.isEnabled(k)) {
                enabledCount++;
            }
        }
        if (enabledCount > 0) {
            treeModifier.setIsLightSet(true);
            treeModifier.setAmbientLight(lighting.getAmbientLight());
            PAN_CtlPoint[] positions = new PAN_CtlPoint[enabledCount];
            int[] colors = new int[enabledCount];
            int k = 0;
            for (int m = 0; m < maxSources; m++) {
                if (lighting.isEnabled(m)) {
                    colors[k] = Util.jToWinRGB(lighting.getColor(m));
                    positions[k] = lighting.getPosition(m, null);
                    k++;
                }
            }
            treeModifier.setNumLightSources(enabledCount);
            treeModifier.setLightColors(colors);
            treeModifier.setLightPositions(positions);
        } else {
            treeModifier.setIsLightSet(false);
        }
    }

    /**
     * Runs restore3DState at most once for each configure3DOptions call that changed the state.
     */
    protected void restoreModelState() {
        if (this.modelStateChanged) {
            this.modelStateChanged = false;
            getPrintBean().getController().restore3DState(null);
        }
    }

    /**
     * Name for the print job: the DocID name when it is not blank, else the file name after its
     * last backslash or, if there is none, its last slash. For example, "dir/part.pdf" gives
     * "part.pdf". A separator at index 0 leaves the name whole. A bean without file info gets
     * "Unnamed" plus the current time in milliseconds.
     */
    protected String getDocumentName() {
        DocID docId = getActiveBean().getDocID();
        if (docId != null) {
            String docName = docId.getDocName();
            if ((docName != null) && (docName.trim().length() > 0)) {
                return docName;
            }
        }
        PAN_CtlFileInfo fileInfo = getActiveBean().getFileInfo();
        if (fileInfo == null) {
            return "Unnamed" + System.currentTimeMillis();
        }
        String fileName = fileInfo.getFileName();
        int slash = fileName.lastIndexOf("\\");
        if (slash < 0) {
            slash = fileName.lastIndexOf("/");
        }
        if (slash > 0) {
            return fileName.substring(slash + 1);
        }
        return fileName;
    }

    /**
     * Hook for subclasses; false here.
     */
    protected boolean shouldRenderHeaders() {
        return false;
    }

    /** Drops the pen table when every entry is -1 (unset). */
    protected void normalizePen(PrintPenSettings penSettings) {
        // An empty pen array also counts as unset and is dropped; a null array is left alone.
        double[] pen = penSettings.getPen();
        boolean allUnset = true;
        if (pen != null) {
            for (int i = 0; i < pen.length; i++) {
                if (pen[i] != -1.0D) {
                    allUnset = false;
                    break;
                }
            }
            if (allUnset) {
                penSettings.setPen(null);
            }
        }
    }

    /**
     * Page controller from the context bean when it is set, else from the active bean; null when
     * that bean is not on a 3D page.
     */
    private Vue3DController get3DPageController(int page) {
        Vue3DController controller3D = null;
        VueBean bean = this.contextBean != null ? this.contextBean : getActiveBean();
        if (bean.is3dPage()) {
            controller3D = bean.getController().get3DController().getPageController(page);
        }
        return controller3D;
    }

    /**
     * Copies the screen's 2D highlights to the print bean, only when the active bean shows the
     * page being printed.
     */
    protected void copyHighlights(int page) {
        if (getActiveBean().getPage() != page) {
            return;
        }
        Vector highlights = new Vector();
        Enumeration activeHighlights = getActiveBean().getController()
                .get2DController().getHighlight()
                .getHighlights();
        while (activeHighlights.hasMoreElements()) {
            highlights.addElement(activeHighlights.nextElement());
        }
        Vec2DShowEntity[] highlightArray = new Vec2DShowEntity[highlights.size()];
        highlights.copyInto(highlightArray);
        getPrintBean().getController().get2DController()
                .setHighlight(highlightArray);
    }

    /**
     * Public entry point for the preview component; see paintPreview.
     */
    public void preview(Graphics g, Image img, Dimension imgSize,
                        Dimension destSize, PAN_CtlPoint origin, int page, int tileGroup,
                        int tile) {
        paintPreview(g, img, imgSize, destSize, origin, page, tileGroup,
                tile);
    }

    /**
     * Draws one tile for preview into g. In compare mode, page is a view number that is selected
     * when in range and then replaced by the print bean's page. The graphics are scaled from paper
     * points to destSize, with paper width and height swapped in landscape, and moved to origin;
     * for example, 612 x 792 paper into 306 x 396 gives 0.5. tileIndex and tileNumber are set
     * first because the header and range code read them.
     */
    protected void paintPreview(Graphics g, Image img, Dimension imgSize,
                                Dimension destSize, PAN_CtlPoint origin, int page, int tileGroup,
                                int tile) {
        if (isComparing()) {
            if ((page > 0) && (page <= getViewCount())) {
                selectCompareView(page);
            }
            page = getPrintBean().getPage();
        }
        CGraphics2D graphics2D = Graphics2DFactory
                .createGraphics2D(g);
        this.tileIndex = tile;
        this.tileNumber = tileGroup;
        PrintOptions options = this.printProperties.getOptions();
        PAN_CtlDimensions paper = options.getPaperDimensions();
        double paperWidth;
        double paperHeight;
        if (getEffectiveOrientation(options) == 1) {
            paperWidth = paper.getHeight();
            paperHeight = paper.getWidth();
        } else {
            paperWidth = paper.getWidth();
            paperHeight = paper.getHeight();
        }
        PAN_CtlPoint previewScale = new PAN_CtlPoint(destSize.width / paperWidth,
                destSize.height / paperHeight);
        Transform2D transform2D = graphics2D.getTransform();
        transform2D.scale(previewScale);
        transform2D.translate(origin);
        graphics2D.setTransform(transform2D);
        PAN_Rectangle drawArea = new PAN_Rectangle();
        PAN_Rectangle printableArea = new PAN_Rectangle();
        PrintProperties tileProperties = prepareTile(page, drawArea, printableArea);
        if (tileProperties != null) {
            renderTile(graphics2D, tileProperties, tile, drawArea, printableArea);
        }
        restoreModelState();
    }

    /**
     * Clears the tile grid cache only when the page actually changes.
     */
    public void setPage(int page) {
        if (getPrintBean().getPage() != page) {
            switchPage(page);
            this.tileDimensionCache.clear();
        }
    }

    /**
     * After the page switch, the bean's layer states are filtered against themselves so
     * non-printable layers are turned off.
     */
    protected void switchPage(int page) {
        VueBean bean = getPrintBean();
        bean.setPage(page);
        if (!bean.is3dPage()) {
            copyLayerVisibility(bean, bean);
        }
    }

    /**
     * Reads PrintOptions/ThicknessScale as comma-separated numbers and converts them to points
     * according to ThicknessScaleUnits. mm multiplies by points per inch / 25.4, inch multiplies
     * by points per inch, and dot (the default) or any other unit leaves the values as they are.
     * Example: "0.1,0.25" in mm at 72 gives about 0.283 and 0.709. An unparsable entry becomes 0,
     * and a missing setting gives null.
     */
    protected double[] getThicknessScale() {
        Profile profile = getProfile();
        String thicknesses = null;
        String units = null;
        double[] thicknessScale = null;
        thicknesses = profile.getString("PrintOptions", "ThicknessScale", null);
        if (thicknesses != null) {
            units = profile.getString("PrintOptions", "ThicknessScaleUnits", "dot");
            StringTokenizer tokens = new StringTokenizer(thicknesses, ",");
            int count = tokens.countTokens();
            if (count > 0) {
                int index = 0;
                thicknessScale = new double[count];
                while (tokens.hasMoreTokens()) {
                    String token = tokens.nextToken();
                    double thickness = 0.0D;
                    try {
                        thickness = Profile.parseDouble(token);
                    } catch (ParseException e) {
                        Messages.error("Error reading thickness from profile " + e);
                    }
                    if (units.equals("mm")) {
                        thickness = thickness * getPointsPerInch() / 25.4D;
                    } else if (units.equals("inch")) {
                        thickness *= getPointsPerInch();
                    }
                    thicknessScale[index] = thickness;
                    index++;
                }
            }
        }
        return thicknessScale;
    }

    /** Turns off the layers that are not printable; returns whether any viewport state changed. */
    private static boolean copyLayerVisibility(VueBean source, VueBean target) {
        // Pairs viewports and layers by index, up to the shorter array. A non-printable source
        // layer sets state 0, and a printable one copies its state. setViewportsState is called
        // only when something changed.
        PAN_VIEWPORT[] sourceViewports = source.getViewportsState();
        PAN_VIEWPORT[] targetViewports = target.getViewportsState();
        if ((sourceViewports == null) || (targetViewports == null)) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; (i < sourceViewports.length) && (i < targetViewports.length); i++) {
            PAN_LAYER[] sourceLayers = sourceViewports[i].getLayers();
            PAN_LAYER[] targetLayers = targetViewports[i].getLayers();
            if ((sourceLayers != null) && (targetLayers != null)) {
                for (int j = 0; (j < sourceLayers.length) && (j < targetLayers.length); j++) {
                    byte state = sourceLayers[j].isPrintable() ? sourceLayers[j].getState() : 0;
                    if (targetLayers[j].getState() != state) {
                        targetLayers[j].setState(state);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            target.setViewportsState(targetViewports);
        }
        return changed;
    }

    /**
     * Copies each active layer state onto the print bean's layer at the same index, and applies
     * the states only when at least one differed.
     */
    private void syncLayerStates() {
        PAN_LAYER[] activeLayers = getActiveBean().getLayersState();
        PAN_LAYER[] printLayers = getPrintBean().getLayersState();
        if ((activeLayers == null) || (printLayers == null)) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < activeLayers.length; i++) {
            if (printLayers[i].getState() != activeLayers[i].getState()) {
                printLayers[i].setState(activeLayers[i].getState());
                changed = true;
            }
        }
        if (changed) {
            getPrintBean().setLayersState(printLayers);
        }
    }

    /**
     * Sets contextBean; null goes back to using the active bean.
     */
    void setTopBean(VueBean bean) {
        this.contextBean = bean;
    }

    protected void setCompareBean(CompareVueBean bean) {
        this.compareBean = bean;
    }

    protected CompareVueBean getCompareBean() {
        return this.compareBean;
    }

    protected void setCompareClone(CompareVueBean clone) {
        this.compareClone = clone;
    }

    protected CompareVueBean getCompareClone() {
        return this.compareClone;
    }

    /**
     * Compare mode is on whenever setActiveBean was given a CompareVueBean.
     */
    protected boolean isComparing() {
        return this.compareBean != null;
    }

    protected boolean isCompare3D() {
        return (isComparing()) && (getCompareBean().is3DMode());
    }

    protected boolean isCompare2D() {
        return (isComparing()) && (getCompareBean().is2DMode());
    }

    /**
     * Rebinds the active and print beans for a compare view numbered from 1. In 2D compare, 1 is
     * the compared bean, 2 the base bean, and 3 to 5 the whole compare bean showing only
     * additions, deletions or unchanged parts. In 3D compare both beans stay on the base bean and
     * only its view state changes.
     */
    protected void selectCompareView(int view) {
        this.selectedView = view;
        bindActiveBeanForView(view);
        bindPrintBeanForView(view);
    }

    private void bindActiveBeanForView(int view) {
        if (isCompare3D()) {
            this.activeBean = getCompareBean().getBaseVueBean();
        } else {
            switch (view) {
                case 1:
                    this.activeBean = getCompareBean().getComparedVueBean();
                    break;
                case 2:
                    this.activeBean = getCompareBean().getBaseVueBean();
                    break;
                default:
                    this.activeBean = getCompareBean();
            }
        }
    }

    private void bindPrintBeanForView(int view) {
        if (isCompare3D()) {
            this.printBean = getCompareClone().getBaseVueBean();
        } else {
            switch (view) {
                case 1:
                    this.printBean = getCompareClone().getComparedVueBean();
                    break;
                case 2:
                    this.printBean = getCompareClone().getBaseVueBean();
                    break;
                default:
                    this.printBean = getCompareClone();
            }
        }
        applyCompareViewerMode(view);
    }

    /**
     * 3D views 1, 2 and any other set view states 2, 1 and 3 on the compare clone's base bean.
     */
    private void applyCompareViewerMode(int view) {
        if (isCompare2D()) {
            getCompareClone().enableAdditions(view == 3);
            getCompareClone().enableDeletions(view == 4);
            getCompareClone().enableUnchanged(view == 5);
        } else if (isCompare3D()) {
            int viewState;
            switch (view) {
                case 1:
                    viewState = 2;
                    break;
                case 2:
                    viewState = 1;
                    break;
                default:
                    viewState = 3;
            }
            getCompareClone().getBaseVueBean().getViewer().setViewState(viewState);
        }
    }

    protected int getSelectedView() {
        return this.selectedView;
    }

    /**
     * Number of views printed in compare mode: 5 in 2D, 3 in 3D, 2 otherwise.
     */
    protected int getViewCount() {
        if (isCompare2D()) {
            return 5;
        }
        if (isCompare3D()) {
            return 3;
        }
        return 2;
    }

    /**
     * Maps each compare view to a single group whose grid is 1 x 1 when fitting, else the group 1
     * grid capped by the tile limit.
     */
    private Hashtable buildCompareTiles() {
        PrintOptions options = this.printProperties.getOptions();
        clampPageRange(options);
        int firstView = 1;
        int viewCount = getViewCount();
        Hashtable viewTiles = new Hashtable();
        for (int view = firstView; view <= viewCount; view++) {
            Dimension grid;
            if (options.getScaling() == 0) {
                grid = new Dimension(1, 1);
            } else {
                grid = getTileDimensions();
                if (grid.width * grid.height > getTileLimit()) {
                    grid.width = 1;
                    grid.height = 1;
                }
            }
            Hashtable tiles = new Hashtable();
            tiles.put(new Integer(1), grid);
            viewTiles.put(new Integer(view), tiles);
        }
        return viewTiles;
    }

    protected void printComparison() {
        printComparisonPages(false);
    }

    /**
     * Prints each compare view as one tile group. PAGE_STARTED carries the view number rather than
     * a running count, and simplifying runs only for views whose tile was prepared.
     */
    protected void printComparisonPages(boolean simplifyAfterTiles) {
        clampPageRange(this.printProperties.getOptions());
        PAN_Rectangle drawArea = new PAN_Rectangle();
        PAN_Rectangle printableArea = new PAN_Rectangle();
        int viewCount = getViewCount();
        for (int view = 1; view <= viewCount; view++) {
            selectCompareView(view);
            PrintProperties tileProperties = prepareTile(getPrintBean().getPage(), drawArea,
                    printableArea);
            if (tileProperties != null) {
                for (this.tileIndex = 0; (this.tileIndex < this.tileCount) && (!this.cancelled); this.tileIndex += 1) {
                    notifyVuePrintEvent(VuePrintEvent.TYPE_PAGE_STARTED, this, new Integer(view));
                    CGraphics2D graphics = createGraphics();
                    try {
                        renderTile(graphics, tileProperties, this.tileIndex, drawArea,
                                printableArea);
                    } finally {
                        if (graphics != null) {
                            graphics.dispose();
                            graphics = null;
                        }
                    }
                }
                restoreModelState();
                notifyPagePrinted(getPrintBean().getPage());
                if (simplifyAfterTiles) {
                    PAN_CtlReleaseData releaseData = new PAN_CtlReleaseData(2, 6, null);
                    if (getPrintBean().is3dPage()) {
                        getPrintBean().getController().get3DController().simplifyModel(
                                releaseData);
                    } else {
                        getPrintBean().getController().get2DController().simplifyModel(
                                releaseData);
                    }
                }
            }
        }
    }

    /**
     * A model clone renders 3D pages unless printing is high resolution or sends pages as images.
     */
    protected static boolean useModelClone(PrintOptions options) {
        return (!options.isHighResolution()) && (!options.isSendPageAsImage());
    }

    /**
     * True when the file info exists and its hints include bit 0x800; renderPage then enables mode
     * 1.
     */
    protected static boolean hasFlagHint(PAN_CtlFileInfo fileInfo) {
        return (fileInfo != null) && ((fileInfo.getHints() & 0x800) != 0);
    }

    /**
     * Prepares a 3D model clone. It hosts the clone in a hidden window when it is not displayable,
     * resets its view, sets a white background, and forces black through a node modifier when
     * asked. It then takes the screen page controller's view state, and re-centers and zoom-fits
     * unless the area is the on-screen view (1). Any exception is logged and printing continues.
     */
    protected void setupModelClone(PrintOptions options) {
        try {
            createPrintWindow();
            Vue3DController cloneController = getPrintBean().getController().get3DController();
            if (cloneController != null) {
                // For area 0 with visible markups, the default view is set once with markups
                // hidden, after the markup bean's device extents are set to the client rectangle.
                if ((options.getArea() == 0) && (getPrintBean().getMarkupBean() != null)
                        && (getPrintBean().isMarkupVisible())) {
                    getPrintBean().getMarkupBean().setDeviceExtents(getPrintBean().getClientRect());
                    getPrintBean().setMarkupVisible(false);
                    cloneController.setDefaultView();
                    getPrintBean().setMarkupVisible(true);
                }
                cloneController.setDefaultView();
                cloneController.getSettings().setOptionBackgroundColor(Color.white);
                if (options.isForceToBlack()) {
                    NodeModifier blackModifier = new NodeModifier(0);
                    blackModifier.setType(2);
                    blackModifier.setColor(0);
                    cloneController.setModifier(blackModifier);
                }
                Vue3DController screenController = getActiveBean().getController().get3DController()
                        .getPageController(getPrintBean().getPage());
                if ((screenController != null) && (screenController.getViewExtents(null) != null)) {
                    cloneController.setViewState(screenController.getViewState());
                    if (options.getArea() != 1) {
                        cloneController.recenter(true);
                        cloneController.zoomFit();
                    }
                }
                cloneController.getSettings().setOptionDefaultForegroundColor(
                        screenController.getSettings().getOptionDefaultForegroundColor());
            }
        } catch (Exception e) {
            Messages.error("Failed to setup model clone!", e);
        }
    }

    /** Puts a print clone that is not displayable into a hidden window sized to the printable area. */
    private void createPrintWindow() {
        try {
            // Compare clones also add their base and compared beans. addNotify makes the
            // components displayable without showing the window, and the client area is sized to
            // the printable area.
            if (!getPrintBean().isDisplayable()) {
                this.printWindow = new Window(getVueFrame());
                this.printWindow.add(getPrintBean());
                if ((getPrintBean() instanceof CompareVueBean)) {
                    CompareVueBean printCompareBean = (CompareVueBean) getPrintBean();
                    this.printWindow.add(printCompareBean.getBaseVueBean());
                    this.printWindow.add(printCompareBean.getComparedVueBean());
                }
                PAN_Rectangle printableArea = getPrintableRectangle();
                int width = (int) printableArea.getWidth();
                int height = (int) printableArea.getHeight();
                this.printWindow.setSize(width, height);
                getPrintBean().getClientArea().setBounds(0, 0, width, height);
                this.printWindow.addNotify();
            }
        } catch (Throwable t) {
            Messages.error("Failed to setup model clone!", t);
        }
    }

    private void disposePrintWindow() {
        if (this.printWindow != null) {
            this.printWindow.dispose();
            this.printWindow = null;
        }
    }

    /**
     * True only for a 3D page in walkthrough, when the context or active bean shows the same page
     * as the print bean.
     */
    protected boolean isWalkthroughActive() {
        VueBean bean = this.contextBean != null ? this.contextBean : getActiveBean();
        if (bean.is3dPage()) {
            if (bean.getPage() == getPrintBean().getPage()) {
                Vue3DController controller3D = bean.getController()
                        .get3DController();
                return controller3D != null ? controller3D.getCamera()
                        .isWalkthrough() : false;
            }
        }
        return false;
    }

    /**
     * Applies only to spreadsheets using file settings. The first call stores the current
     * properties as the base, so each page's file settings start from that base rather than from
     * settings already changed by an earlier page. applyFilePrintSettings ends in
     * setPrintProperties, which replaces printProperties.
     */
    protected void applyFileSettings() {
        if ((!this.printProperties.getOptions().isUseFileSettings()) || (!isSpreadsheet())) {
            return;
        }
        if (this.filePrintProperties == null) {
            this.filePrintProperties = this.printProperties;
        }
        PrintProperties fileProperties = new PrintProperties(this.filePrintProperties);
        Hashtable fileSettings = getPrintBean().getFileInfo().getFilePrintSettings();
        if (fileSettings != null) {
            applyFilePrintSettings(fileProperties, fileSettings);
        }
    }

    /**
     * Turns a spreadsheet's stored print settings into print properties. Orientation and offset
     * come from the flags, paper size in points from the paper code, and the percentage scale from
     * computeScalePercent. Headers and footers come from the file or are cleared, margins come
     * from the file, and one flag sets both cell header options. applyPrintProperties is called
     * twice, and the paper dimensions are set again between the two calls.
     */
    private void applyFilePrintSettings(PrintProperties properties, Hashtable fileSettings) {
        int flags = ((Integer) fileSettings.get("flags")).intValue();
        PrintOptions options = properties.getOptions();
        options.setOrientation((flags & FLAG_LANDSCAPE) != 0 ? 1 : 0);
        applyOffsetFlags(options, flags);
        PAN_CtlDimensions paper = getPaperSizeFromSettings(fileSettings);
        paper.setWidth(paper.getWidth() * 72.0D);
        paper.setHeight(paper.getHeight() * 72.0D);
        options.setPaperDimensions(paper);
        options.setPaperSize(getPaperSizeCode(fileSettings));
        applyPrintProperties(properties);
        options.setPaperDimensions(paper);
        options.setScaling(2);
        options.setScale(computeScalePercent(fileSettings));
        PrintHeaders headers = properties.getHeaders();
        if ((flags & FLAG_HEADERS) != 0) {
            applyHeaderSettings(headers, fileSettings);
        } else {
            headers.setTopLeftText("");
            headers.setTopCenterText("");
            headers.setTopRightText("");
        }
        if ((flags & FLAG_FOOTERS) != 0) {
            applyFooterSettings(headers, fileSettings);
        } else {
            headers.setBottomLeftText("");
            headers.setBottomCenterText("");
            headers.setBottomRightText("");
        }
        properties.setMargins(getMarginsFromSettings(fileSettings));
        boolean cellHeaders = (flags & FLAG_SS_HEADERS) != 0;
        options.setPrintSSColHeaders(cellHeaders);
        options.setPrintSSRowHeaders(cellHeaders);
        applyPrintProperties(properties);
    }

    /**
     * Defaults to offset type 1 (no offset). The column and row bits give types 2 and 4, and both
     * together give 5, matching the cases applyOffsetType centers.
     */
    private void applyOffsetFlags(PrintOptions options, int flags) {
        options.setOffsetType(1);
        if (((flags & FLAG_COL_OFFSET) != 0) && ((flags & FLAG_ROW_OFFSET) != 0)) {
            options.setOffsetType(5);
        } else if ((flags & FLAG_COL_OFFSET) != 0) {
            options.setOffsetType(2);
        } else if ((flags & FLAG_ROW_OFFSET) != 0) {
            options.setOffsetType(4);
        }
    }

    /**
     * Hook through which file settings become the current properties; by default it calls
     * setPrintProperties.
     */
    protected void applyPrintProperties(PrintProperties properties) {
        setPrintProperties(properties);
    }

    /**
     * Copies the file's three header texts; null entries keep the current text.
     */
    private void applyHeaderSettings(PrintHeaders headers, Hashtable fileSettings) {
        String[] fileHeader = (String[]) fileSettings.get("header");
        if (fileHeader != null) {
            if (fileHeader[0] != null) {
                headers.setTopLeftText(fileHeader[0]);
            }
            if (fileHeader[1] != null) {
                headers.setTopCenterText(fileHeader[1]);
            }
            if (fileHeader[2] != null) {
                headers.setTopRightText(fileHeader[2]);
            }
        }
    }

    /**
     * Same as applyHeaderSettings, for the footer texts.
     */
    private void applyFooterSettings(PrintHeaders headers, Hashtable fileSettings) {
        String[] fileFooter = (String[]) fileSettings.get("footer");
        if (fileFooter != null) {
            if (fileFooter[0] != null) {
                headers.setBottomLeftText(fileFooter[0]);
            }
            if (fileFooter[1] != null) {
                headers.setBottomCenterText(fileFooter[1]);
            }
            if (fileFooter[2] != null) {
                headers.setBottomRightText(fileFooter[2]);
            }
        }
    }

    /** Returns the file's scale, or the scale fitting its print areas into fitWidth x fitHeight pages. */
    private double computeScalePercent(Hashtable fileSettings) {
        // A positive file scale is used as is. Otherwise the fit counts apply, with 0 or less
        // meaning no limit on that axis. The scale is then the smallest ratio of fitCount pages of
        // printable size (paper less file margins, in inches) to each print area's size divided by
        // 1440, capped at 100 percent by starting from 1. Example: printable width 7.5, fitWidth
        // 1, no height limit and an area 21600 wide give 7.5 / 15 = 0.5, so 50 percent.
        double scalePercent = 0.0D;
        double fileScale = 0.0D;
        fileScale = ((Integer) fileSettings.get("scale")).intValue();
        if (fileScale > 0.0D) {
            scalePercent = fileScale;
        } else {
            int fitWidth = ((Integer) fileSettings.get("fitWidth")).intValue();
            int fitHeight = ((Integer) fileSettings.get("fitHeight")).intValue();
            if (fitWidth <= 0) {
                fitWidth = 2147483647;
            }
            if (fitHeight <= 0) {
                fitHeight = 2147483647;
            }
            PAN_CtlDimensions printable = getPaperDimensions3();
            int pointsPerInch = getPointsPerInch();
            printable.setWidth(printable.getWidth() / pointsPerInch);
            printable.setHeight(printable.getHeight() / pointsPerInch);
            PrintMargins margins = getMarginsFromSettings(fileSettings);
            double printableWidth = printable.getWidth() - margins.getLeft() - margins.getRight();
            double printableHeight = printable.getHeight() - margins.getTop() - margins.getBottom();
            printable.setWidth(printableWidth);
            printable.setHeight(printableHeight);
            PAN_CtlDimensions[] areaSizes = getPrintAreaDimensions(fileSettings);
            double ratio = 1.0D;
            for (int area = 0; area < areaSizes.length; area++) {
                double areaWidth = areaSizes[area].getWidth();
                double areaHeight = areaSizes[area].getHeight();
                ratio = Math.min(ratio, Math.min(printable.getWidth() * fitWidth / (areaWidth / 1440.0D), printable
                        .getHeight()
                        * fitHeight / (areaHeight / 1440.0D)));
            }
            scalePercent = ratio * 100.0D;
        }
        return scalePercent;
    }

    /**
     * Size of each print area in sheet units, including the header row and column only when the
     * headers flag is set. Without print areas the whole sheet is summed, starting at index 1 to
     * leave the headers out.
     */
    private PAN_CtlDimensions[] getPrintAreaDimensions(Hashtable fileSettings) {
        PAN_CtlRange[] printAreas = (PAN_CtlRange[]) fileSettings.get("printAreas");
        int[][] sizes = getPrintBean().getSpreadSheetDimensions(getPrintInfo());
        int[] columnWidths = sizes[1];
        int[] rowHeights = sizes[0];
        boolean withHeaders = (((Integer) fileSettings.get("flags")).intValue() & FLAG_SS_HEADERS) != 0;
        PAN_CtlDimensions[] areaSizes;
        if ((printAreas == null) || (printAreas.length == 0)) {
            int width = 0;
            for (int j = withHeaders ? 0 : 1; j < columnWidths.length; j++) {
                width += columnWidths[j];
            }
            int height = 0;
            for (int m = withHeaders ? 0 : 1; m < rowHeights.length; m++) {
                height += rowHeights[m];
            }
            PAN_CtlDimensions sheetSize = new PAN_CtlDimensions(width, height);
            areaSizes = new PAN_CtlDimensions[]{sheetSize};
        } else {
            areaSizes = new PAN_CtlDimensions[printAreas.length];
            for (int j = 0; j < printAreas.length; j++) {
                int width = withHeaders ? columnWidths[0] : 0;
                int firstColumn = (int) printAreas[j].getMinX();
                int lastColumn = (int) printAreas[j].getMaxX();
                for (int column = firstColumn; column <= lastColumn; column++) {
                    width += columnWidths[(column + 1)];
                }
                int height = withHeaders ? rowHeights[0] : 0;
                int firstRow = (int) printAreas[j].getMinY();
                int lastRow = (int) printAreas[j].getMaxY();
                for (int row = firstRow; row <= lastRow; row++) {
                    height += rowHeights[(row + 1)];
                }
                areaSizes[j] = new PAN_CtlDimensions(width, height);
            }
        }
        return areaSizes;
    }

    /**
     * Reads the file's margins in the order top, left, bottom, right, and raises each to the
     * hardware inset converted to inches. For example, an 18 point top inset at 72 points per inch
     * raises a 0.2 margin to 0.25.
     */
    private PrintMargins getMarginsFromSettings(Hashtable fileSettings) {
        float[] fileMargins = (float[]) fileSettings.get("pageMargins");
        PAN_Rectangle printableArea = new PAN_Rectangle();
        printableArea.setRectangle(getPrintableRectangle());
        PAN_CtlRange hardwareRange = getPrintRange(printableArea);
        PrintMargins margins = new PrintMargins();
        int pointsPerInch = getPointsPerInch();
        double minVertical = hardwareRange.min.y / pointsPerInch;
        margins.setTop(fileMargins[0] >= minVertical ? fileMargins[0] : minVertical);
        double minHorizontal = hardwareRange.min.x / pointsPerInch;
        margins.setLeft(fileMargins[1] >= minHorizontal ? fileMargins[1] : minHorizontal);
        minVertical = hardwareRange.max.y / pointsPerInch;
        margins.setBottom(fileMargins[2] >= minVertical ? fileMargins[2] : minVertical);
        minHorizontal = hardwareRange.max.x / pointsPerInch;
        margins.setRight(fileMargins[3] >= minHorizontal ? fileMargins[3] : minHorizontal);
        return margins;
    }

    /** Returns the size in inches of the paper stored in the file's print settings. */
    private PAN_CtlDimensions getPaperSizeFromSettings(Hashtable fileSettings) {
        // File paper codes map to PrintOptions paper codes exactly as in getPaperSizeCode, with
        // unknown codes treated like 0, so the two switches must stay in step. Dimensions are
        // divided by 72 to give inches.
        int fileCode = ((Integer) fileSettings.get("paperSize")).intValue();
        Object paper = null;
        switch (fileCode) {
            case 0:
                paper = PrintOptions.getPaperSizeDimensions(1);
                break;
            case 1:
                paper = PrintOptions.getPaperSizeDimensions(5);
                break;
            case 2:
                paper = PrintOptions.getPaperSizeDimensions(7);
                break;
            case 3:
                paper = PrintOptions.getPaperSizeDimensions(8);
                break;
            case 4:
                paper = PrintOptions.getPaperSizeDimensions(9);
                break;
            case 5:
                paper = PrintOptions.getPaperSizeDimensions(11);
                break;
            case 6:
                paper = PrintOptions.getPaperSizeDimensions(12);
                break;
            case 7:
                paper = PrintOptions.getPaperSizeDimensions(13);
                break;
            case 8:
                paper = PrintOptions.getPaperSizeDimensions(17);
                break;
            case 9:
                paper = PrintOptions.getPaperSizeDimensions(20);
                break;
            case 10:
                paper = PrintOptions.getPaperSizeDimensions(27);
                break;
            case 11:
                paper = PrintOptions.getPaperSizeDimensions(28);
                break;
            case 12:
                paper = PrintOptions.getPaperSizeDimensions(13);
                break;
            case 13:
                paper = PrintOptions.getPaperSizeDimensions(37);
                break;
            case 14:
                paper = PrintOptions.getPaperSizeDimensions(69);
                break;
            case 15:
                paper = PrintOptions.getPaperSizeDimensions(7);
                break;
            case 16:
                paper = PrintOptions.getPaperSizeDimensions(93);
                break;
            case 17:
                paper = PrintOptions.getPaperSizeDimensions(1);
                break;
            case 18:
                paper = PrintOptions.getPaperSizeDimensions(3);
                break;
            case 19:
                paper = PrintOptions.getPaperSizeDimensions(69);
                break;
            default:
                paper = PrintOptions.getPaperSizeDimensions(1);
        }
        double width = ((PAN_CtlDimensions) paper).getWidth() / 72.0D;
        double height = ((PAN_CtlDimensions) paper).getHeight() / 72.0D;
        return new PAN_CtlDimensions(width, height);
    }

    /**
     * PrintOptions paper code for the file's paper code, defaulting to 1.
     */
    private int getPaperSizeCode(Hashtable fileSettings) {
        int paperSize = 1;
        int fileCode = ((Integer) fileSettings.get("paperSize")).intValue();
        switch (fileCode) {
            case 0:
                paperSize = 1;
                break;
            case 1:
                paperSize = 5;
                break;
            case 2:
                paperSize = 7;
                break;
            case 3:
                paperSize = 8;
                break;
            case 4:
                paperSize = 9;
                break;
            case 5:
                paperSize = 11;
                break;
            case 6:
                paperSize = 12;
                break;
            case 7:
                paperSize = 13;
                break;
            case 8:
                paperSize = 17;
                break;
            case 9:
                paperSize = 20;
                break;
            case 10:
                paperSize = 27;
                break;
            case 11:
                paperSize = 28;
                break;
            case 12:
                paperSize = 13;
                break;
            case 13:
                paperSize = 37;
                break;
            case 14:
                paperSize = 69;
                break;
            case 15:
                paperSize = 7;
                break;
            case 16:
                paperSize = 93;
                break;
            case 17:
                paperSize = 1;
                break;
            case 18:
                paperSize = 3;
                break;
            case 19:
                paperSize = 69;
                break;
            default:
                paperSize = 1;
        }
        return paperSize;
    }

    /**
     * Reads the profile entry PrintOptions/TILELIMIT, where 0 or less means no limit.
     */
    public final int getTileLimit() {
        int limit = getProfile().getInteger("PrintOptions", "TILELIMIT", PrintOptions.DEFAULT_TILE_LIMIT);
        if (limit > 0) {
            return limit;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Brings the print bean's view in line with the screen or the active markup. A separate print
     * bean on the screen's page takes the screen's view state. Otherwise the active markup
     * supplies the page's saved view state, layer sets and coordinate systems. Nothing happens
     * outside markup mode, or when there is no active markup.
     */
    void syncViewState() {
        if (!getPrintBean().isMarkupModeEnabled()) {
            return;
        }
        if ((getPrintBean() != getActiveBean()) && (getPrintBean().getPage() == getActiveBean().getPage())) {
            getPrintBean().getController()
                    .setViewState(getActiveBean().getController().getViewState());
        } else {
            Markup markup = getPrintBean().getMarkupBean().getActiveMarkup();
            if (markup == null) {
                return;
            }
            ViewStateTable viewStates = (ViewStateTable) markup.getUserData("ViewState");
            if (viewStates != null) {
                ViewState viewState = viewStates.getStateForPage(getPrintBean().getPage());
                if (viewState != null) {
                    getPrintBean().getController().setViewState(viewState);
                }
            }
            LayerSetUserData.applyMarkupLayerSets(getPrintBean(), markup);
            CoordinateSystemMarkupHandler.applyMarkupSystems(getPrintBean(),
                    markup);
        }
    }
}
