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

    /**
     * Equal to PAGE_START_EVENT; print() fires it as 1 at job start.
     */
    public static final int PRINT_START_EVENT = 1;
    public static final int PREVIEW_EVENT = 1;

    protected static final int NO_EVENT = 0;
    protected static final int PAGE_START_EVENT = 1;
    protected static final int PAGE_PRINTED_EVENT = 2;
    protected static final int TILE_EVENT = 3;
    protected static final int PRINT_FINISHED_EVENT = 4;
    protected static final int TILE_FAILED_EVENT = 5;
    protected static final int PRINT_FAILED_EVENT = 6;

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

    private VueFrame frame;
    private VueBean activeBean;

    private VuePrintEventDispatcher eventSupport = null;

    private PrintProperties printProperties = null;
    private PrintProperties filePrintProperties = null;

    private Property[] documentProperties = null;

    protected int tileIndex = 0;
    protected int tileNumber = 1;
    protected int tileCount = -1;
    protected volatile boolean cancelled = false;

    private VueBean printBean = null;

    private static final int POINTS_PER_INCH = 72;

    protected boolean modelStateChanged = false;
    private HMatrix cachedModelMatrix = null;
    private boolean usingActiveBean = false;
    private CompareVueBean compareBean = null;
    private CompareVueBean compareClone = null;
    private int selectedView = -1;
    private HashMap rangeCache = null;
    protected HashMap tileDimensionCache = new HashMap();
    private VueBean contextBean = null;
    private Window printWindow = null;

    public VuePrinter(VueFrame paramVueFrame, VueBean paramVueBean, PrintProperties paramPrintProperties) {
        this.frame = paramVueFrame;
        setActiveBean(paramVueBean, paramPrintProperties);
    }

    public static final VuePrinter getInstance(VueFrame paramVueFrame, VueBean paramVueBean, PrintProperties paramPrintProperties) {
        VuePrinter localVuePrinter = new VuePrintable(paramVueFrame, paramVueBean, paramPrintProperties);
        try {
            localVuePrinter.initialize();
        } catch (InstantiationException localInstantiationException) {
            Messages.error("Failed to initialize a java 2 printer");
            localVuePrinter = null;
        }
        return localVuePrinter;
    }

    /**
     * Keeps a private copy with the pen table normalized and the page range clamped. The document
     * properties named in the headers are read before the copy, so that they match the text as
     * given.
     */
    public void setPrintProperties(PrintProperties paramPrintProperties) {
        loadDocumentProperties(paramPrintProperties);
        PrintProperties localPrintProperties = new PrintProperties(paramPrintProperties);
        normalizePen(localPrintProperties.getPenSettings());
        clampPageRange(localPrintProperties.getOptions());
        this.printProperties = localPrintProperties;
    }

    /**
     * Returns a copy, so callers cannot change the printer's settings in place.
     */
    public PrintProperties getPrintProperties() {
        return new PrintProperties(this.printProperties);
    }

    protected PrintOptions getPrintOptions() {
        return this.printProperties == null ? null : this.printProperties.getOptions();
    }

    protected abstract void applyPrintInfo(PrintInfo paramPrintInfo);

    protected abstract PrintInfo getPrintInfo();

    /**
     * Comparisons always print from a fresh clone of the compare bean. Other documents use either
     * the active bean or a clone, depending on usingActiveBean.
     */
    private void createPrintClones(PrintProperties paramPrintProperties) {
        Messages.debugMsg(30, "Creating print clones " + this);
        PrintOptions localPrintOptions = paramPrintProperties.getOptions();
        VueBean localVueBean;
        if (isComparing()) {
            localVueBean = cloneBean(getCompareBean(), localPrintOptions);
            CompareVueBean localCompareVueBean2 = (CompareVueBean) localVueBean;
            localCompareVueBean2.setImageCreator(getVueFrame().getTopLevelParentFrame());
            setCompareClone(localCompareVueBean2);
            setPrintBean(localCompareVueBean2);
            this.usingActiveBean = false;
        } else {
            if (this.usingActiveBean) {
                setPrintBean(getActiveBean());
            } else {
                localVueBean = cloneBean(getActiveBean(), localPrintOptions);
                setPrintBean(localVueBean);
                this.usingActiveBean = (localVueBean == getActiveBean());
            }
        }
        Messages.debugMsg("Created clone " + this.printBean);
    }

    /**
     * A bean with no file info has nothing to clone and is returned as is, so callers may then
     * hold the active bean itself.
     */
    static VueBean cloneBean(VueBean paramVueBean, PrintOptions paramPrintOptions) {
        if (paramVueBean.getFileInfo() == null) {
            return paramVueBean;
        }
        // A model clone is only used for normal-resolution vector printing.
        boolean bool = useModelClone(paramPrintOptions);
        VueBean localVueBean = paramVueBean.createClientClone(bool);
        if (!(localVueBean instanceof CompareVueBean)) {
            localVueBean.setPage(paramVueBean.getPage());
        }
        if ((localVueBean.getMarkupBean() != null) && (paramVueBean.getMarkupBean() != null)) {
            localVueBean.getMarkupBean().setRotationAngle(paramVueBean.getMarkupBean().getRotationAngle());
            localVueBean.getMarkupBean().setFlip(paramVueBean.getMarkupBean().getFlip());
        }
        // Type 5 clones fit to the page instead of copying the screen view state.
        if (localVueBean.getFileInfo().getType() == 5) {
            localVueBean.getController().zoomFit(true, false);
        } else {
            int i = paramVueBean.getViewer().getViewState();
            localVueBean.getViewer().setViewState(i);
        }
        if (!localVueBean.is3dPage()) {
            copyLayerVisibility(paramVueBean, localVueBean);
        }
        return localVueBean;
    }

    protected abstract PrintProperties preparePrintProperties(PrintProperties paramPrintProperties)
            throws InstantiationException;

    /**
     * An empty printer name is taken from the profile before the dialog. A failure is returned as
     * null, not thrown.
     */
    public PrintProperties showDialog() throws InstantiationException {
        PrintProperties localPrintProperties1 = new PrintProperties(this.printProperties);
        Messages.debugMsg(20, "Printing " + localPrintProperties1);
        String str = localPrintProperties1.getOptions().getPrinter();
        if ((str == null) || (str.trim().equals(""))) {
            Profile localProfile = getProfile();
            str = localProfile.getString("PrintOptions", "PrinterName", str);
            localPrintProperties1.getOptions().setPrinter(str);
        }
        PrintProperties localPrintProperties2;
        try {
            localPrintProperties2 = preparePrintProperties(localPrintProperties1);
        } catch (InstantiationException localInstantiationException) {
            localPrintProperties2 = null;
        }
        return localPrintProperties2;
    }

    /**
     * Fires start, then exactly one of failure (6), cancel (7) or finish (4). The printed flag is
     * set even on failure, and the cancel flag is cleared for the next job.
     */
    public void print() throws InstantiationException {
        notifyVuePrintEvent(1, this, getActiveBean().getDocID());
        int i = 0;
        try {
            if (isComparing()) {
                printComparison();
            } else {
                printDocument();
            }
            Messages.debugMsg(30, "Document printed");
        } catch (Exception localException) {
            Messages.error("Failed to print current document", localException);
            i = 1;
        } finally {
            // The clone is put back on the active page so later previews match the screen.
            if (!isComparing()) {
                setPage(getActiveBean().getPage());
            }
            if (i != 0) {
                notifyVuePrintEvent(6, this, getActiveBean().getDocID());
            } else if (this.cancelled) {
                notifyVuePrintEvent(7, this, getActiveBean().getDocID());
            } else {
                notifyVuePrintEvent(4, this, getActiveBean().getDocID());
            }
            setDocumentPrintedProperty(this.cancelled ? "FALSE" : "TRUE");
            this.cancelled = false;
        }
    }

    /**
     * Releases the printer and the clone. Compare clones are destroyed with both sides. A normal
     * clone is destroyed only when this printer owns it, and ECAD layer states go back to the
     * active bean first.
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

    public Rectangle2D getPrintableArea(MediaSizeName paramMediaSizeName) {
        return new Rectangle2D.Double(0.25D, 0.25D, 8.0D, 10.5D);
    }

    protected abstract void freePrinter();

    protected abstract void initialize() throws InstantiationException;

    protected void printDocument() {
        printPageRange(false);
    }

    /**
     * Prints each page in the clamped range and each tile of each page. Cancelling stops between
     * tiles and between pages. When the flag is true, the model is simplified after every tile
     * group to release memory.
     */
    protected void printPageRange(boolean paramBoolean) {
        int i = 0;
        clampPageRange(this.printProperties.getOptions());
        int j = this.printProperties.getOptions().getFromPage();
        int k = this.printProperties.getOptions().getToPage();
        PAN_Rectangle localPAN_Rectangle1 = new PAN_Rectangle();
        PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle();
        VueBean localVueBean = getPrintBean();
        int m = localVueBean.getPagesNumber();
        // A negative page count means it is not known yet and is asked again on each page. Once it
        // is known, pages past the end stop the loop.
        for (int n = j; (n <= k) && (!this.cancelled); n++) {
            if (m < 0) {
                m = localVueBean.getPagesNumber();
            }
            if ((m > 0) && (n > m)) {
                break;
            }
            setPage(n);
            applyFileSettings();
            if (!isBlankPage()) {
                int i1 = getTileCount();
                for (int i2 = 1; i2 <= i1; i2++) {
                    this.tileNumber = i2;
                    PrintProperties localPrintProperties = prepareTile(n, localPAN_Rectangle1, localPAN_Rectangle2);
                    if (localPrintProperties != null) {
                        // tileIndex and tileCount are fields because header formatting and tile
                        // extents read them during renderTile.
                        for (this.tileIndex = 0; (this.tileIndex < this.tileCount) && (!this.cancelled); this.tileIndex += 1) {
                            // The event payload is a running tile counter across the whole job,
                            // not the page number.
                            notifyVuePrintEvent(2, this, new Integer(++i));
                            CGraphics2D localCGraphics2D = createGraphics();
                            try {
                                renderTile(localCGraphics2D, localPrintProperties, this.tileIndex, localPAN_Rectangle1,
                                        localPAN_Rectangle2);
                            } finally {
                                if (localCGraphics2D != null) {
                                    localCGraphics2D.dispose();
                                    localCGraphics2D = null;
                                }
                            }
                        }
                        // Done before the page notice, so that the 3D view changes made for
                        // printing do not stay on the next page.
                        restoreModelState();
                        notifyPagePrinted(getPrintBean().getPage());
                    }
                    if (paramBoolean) {
                        PAN_CtlReleaseData localPAN_CtlReleaseData = new PAN_CtlReleaseData(2, 6, null);
                        if (getPrintBean().is3dPage()) {
                            localVueBean.getController().get3DController().simplifyModel(localPAN_CtlReleaseData);
                        } else {
                            localVueBean.getController().get2DController().simplifyModel(localPAN_CtlReleaseData);
                        }
                    }
                }
            }
        }
    }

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
     * Gets one page ready: switches the clone to it, sets up 3D or highlight state, and fills both
     * rectangles. The second rectangle gets the printable area and the first gets that area less
     * margins and headers. Returns a copy of the properties for the page, or null when the page
     * cannot be shown.
     */
    private PrintProperties prepareTile(int paramInt, PAN_Rectangle paramPAN_Rectangle1,
                                        PAN_Rectangle paramPAN_Rectangle2) {
        PrintProperties localPrintProperties = new PrintProperties(this.printProperties);
        PrintOptions localPrintOptions1 = localPrintProperties.getOptions();
        if (getPrintBean().getPage() != paramInt) {
            try {
                switchPage(paramInt);
            } catch (IllegalArgumentException localIllegalArgumentException) {
                Messages.error("Tried to switch to non-existant page " + paramInt, localIllegalArgumentException);
                return null;
            }
            // Some beans refuse a page without throwing, so the page is checked again after the
            // switch.
            if (getPrintBean().getPage() != paramInt) {
                return null;
            }
            // Markups follow the page, except for type 5, which keeps one markup page.
            if ((getActiveBean().getFileType() != 5) && (getPrintBean().getMarkupBean() != null)
                    && (getPrintBean().getMarkupBean().getPage() != paramInt)) {
                getPrintBean().getMarkupBean().setPage(paramInt);
            }
        }
        if (getPrintBean().is3dPage()) {
            if (useModelClone(localPrintOptions1)) {
                setupModelClone(localPrintOptions1);
            } else {
                try {
                    configure3DOptions(localPrintOptions1);
                } catch (Exception localException) {
                    Messages.msg("Error while setting 3D options.", localException);
                }
            }
        } else if (getPrintBean().isEcadPage()) {
            try {
                copyHighlights(paramInt);
            } catch (Exception localException1) {
                Messages.msg("Error while setting 2D options.", localException1);
            }
        }
        // The options are copied again so adjustScalingInfo can rewrite scaling without touching
        // the shared copy.
        PrintOptions localPrintOptions2 = new PrintOptions(localPrintOptions1);
        localPrintProperties.setOptions(localPrintOptions2);
        int i = getEffectiveOrientation(localPrintOptions2);
        boolean bool = isSkipPage(i);
        paramPAN_Rectangle2.setRectangle(getPrintableRectangle());
        PAN_CtlRange localPAN_CtlRange = getPrintRange(paramPAN_Rectangle2);
        paramPAN_Rectangle1.setRectangle(paramPAN_Rectangle2);
        applyMarginsAndHeaders(localPrintProperties, localPAN_CtlRange, paramPAN_Rectangle1);
        adjustScalingInfo(localPrintOptions2);
        this.tileCount = getTileCountFor(localPrintOptions2, paramPAN_Rectangle1);
        // Too many tiles falls back to fit-to-page (scaling 0), which always gives one tile. The
        // unadjusted options are copied again because the first adjustment changed scaling and
        // factors.
        if (this.tileCount > getTileLimit()) {
            localPrintOptions2 = new PrintOptions(localPrintOptions1);
            localPrintProperties.setOptions(localPrintOptions2);
            localPrintOptions2.setScaling(0);
            adjustScalingInfo(localPrintOptions2);
            this.tileCount = getTileCountFor(localPrintOptions2, paramPAN_Rectangle1);
        }
        return localPrintProperties;
    }

    protected int getPointsPerInch() {
        return 72;
    }

    protected abstract PAN_Rectangle getPrintableRectangle();

    protected abstract PAN_CtlDimensions getPaperDimensions3();

    protected PAN_CtlRange getPrintRange(PAN_Rectangle paramPAN_Rectangle) {
        return new PAN_CtlRange(0.0D, 0.0D, 0.0D, 0.0D);
    }

    protected abstract CGraphics2D createGraphics();

    protected VueBean getActiveBean() {
        return this.activeBean;
    }

    /**
     * Switches the printed document. The print clone is rebuilt only when the bean or its markup
     * bean changed, or when the send-as-image option changed or is unknown. Any other change keeps
     * the existing clone.
     */
    protected void setActiveBean(VueBean paramVueBean, PrintProperties paramPrintProperties) {
        boolean bool = false;
        if ((this.activeBean != paramVueBean)
                || (this.activeBean.getMarkupBean() != paramVueBean.getMarkupBean())) {
            this.activeBean = paramVueBean;
            bool = true;
        }
        if ((paramPrintProperties == null) || (this.printProperties == null)
                || (paramPrintProperties.getOptions().isSendPageAsImage() != this.printProperties.getOptions()
                .isSendPageAsImage())) {
            bool = true;
        }
        if (paramVueBean != null) {
            paramVueBean.getViewer().requestRepaint();
        }
        if ((paramVueBean instanceof CompareVueBean)) {
            setCompareBean((CompareVueBean) paramVueBean);
        } else {
            setCompareBean((CompareVueBean) null);
        }
        if ((this.printBean == null) || (bool)) {
            // A clone is destroyed only when this printer owns it; the active bean itself is never
            // destroyed here.
            if ((!this.usingActiveBean) && (this.printBean != null)) {
                disposePrintWindow();
                this.printBean.destroy();
                this.printBean = null;
            }
            // The bean is printed directly when it is not the frame's shown bean, and cloned when
            // it is, so printing does not disturb the screen.
            if (this.frame.getActiveVueBean() != this.activeBean) {
                this.usingActiveBean = true;
            } else {
                this.usingActiveBean = false;
            }
            createPrintClones(paramPrintProperties);
        }
        this.tileNumber = 1;
        this.tileDimensionCache.clear();
        // Cached spreadsheet ranges and file settings belong to the old document.
        if (this.rangeCache != null) {
            this.rangeCache.clear();
            this.filePrintProperties = null;
        }
    }

    /**
     * The clone is made lazily, so any getter may build it on the first call.
     */
    protected VueBean getPrintBean() {
        if (this.printBean == null) {
            createPrintClones(this.printProperties);
        }
        return this.printBean;
    }

    protected void setPrintBean(VueBean paramVueBean) {
        this.printBean = paramVueBean;
    }

    public VueFrame getVueFrame() {
        return this.frame;
    }

    void setEventSupport(VuePrintEventDispatcher paramVuePrintEventDispatcher) {
        this.eventSupport = paramVuePrintEventDispatcher;
    }

    protected VuePrintEventDispatcher getEventSupport(boolean paramBoolean) {
        if ((this.eventSupport == null) && (paramBoolean)) {
            this.eventSupport = new VuePrintEventDispatcher();
        }
        return this.eventSupport;
    }

    public void addVuePrintEventListener(VuePrintListener paramVuePrintListener) {
        if (paramVuePrintListener != null) {
            VuePrintEventDispatcher localVuePrintEventDispatcher = getEventSupport(true);
            if (localVuePrintEventDispatcher != null) {
                localVuePrintEventDispatcher.addListener(paramVuePrintListener);
            }
        }
    }

    public void removeVuePrintEventListener(VuePrintListener paramVuePrintListener) {
        if (paramVuePrintListener != null) {
            VuePrintEventDispatcher localVuePrintEventDispatcher = getEventSupport(false);
            if (localVuePrintEventDispatcher != null) {
                localVuePrintEventDispatcher.removeListener(paramVuePrintListener);
            }
        }
    }

    public void notifyVuePrintEvent(int paramInt, Object paramObject1, Object paramObject2) {
        VuePrintEventDispatcher localVuePrintEventDispatcher = getEventSupport(false);
        if (localVuePrintEventDispatcher != null) {
            localVuePrintEventDispatcher.fireVuePrintEvent(new VuePrintEvent(paramInt, paramObject1, paramObject2));
        }
    }

    protected void notifyPagePrinted(int paramInt) {
        Property[] arrayOfProperty = {
                new Property("CSI_PagePrinted", new Integer(getPrintBean().getPage()).toString())};
        getActiveBean().getController()
                .setDMSProperty(new Property("CSI_Notifications", (String) null, arrayOfProperty));
    }

    protected void setDocumentPrintedProperty(String paramString) {
        Property[] arrayOfProperty = {new Property("CSI_DocumentPrinted", paramString)};
        getActiveBean().getController()
                .setDMSProperty(new Property("CSI_Notifications", (String) null, arrayOfProperty));
    }

    /**
     * Reads every DMS property named in headers and watermark once, so that formatting needs no
     * lookups per page. With no names, the array becomes null.
     */
    protected void loadDocumentProperties(PrintProperties paramPrintProperties) {
        Vector localVector = collectHeaderProperties(paramPrintProperties);
        if (localVector.size() == 0) {
            this.documentProperties = null;
            return;
        }
        String[] arrayOfString = new String[localVector.size()];
        for (int i = 0; i < arrayOfString.length; i++) {
            arrayOfString[i] = ((String) localVector.elementAt(i));
        }
        this.documentProperties = getActiveBean().getProperties(arrayOfString);
    }

    private Vector collectHeaderProperties(PrintProperties paramPrintProperties) {
        Vector localVector = new Vector();
        PrintHeaders localPrintHeaders = paramPrintProperties.getHeaders();
        collectPropertyNames(localVector, localPrintHeaders.getTopLeftText());
        collectPropertyNames(localVector, localPrintHeaders.getTopCenterText());
        collectPropertyNames(localVector, localPrintHeaders.getTopRightText());
        collectPropertyNames(localVector, localPrintHeaders.getBottomLeftText());
        collectPropertyNames(localVector, localPrintHeaders.getBottomCenterText());
        collectPropertyNames(localVector, localPrintHeaders.getBottomRightText());
        collectPropertyNames(localVector, paramPrintProperties.getWatermark().getText());
        return localVector;
    }

    /** Collects the DMS property names written as %X&lt;name&gt; in the given text. */
    private void collectPropertyNames(Vector paramVector, String paramString) {
        Object localObject = null;
        try {
            int i = 0;
            while (i < paramString.length()) {
                char c = paramString.charAt(i++);
                if (c == '%') {
                    if (i >= paramString.length()) {
                        return;
                    }
                    c = paramString.charAt(i++);
                    if ((c != 'X') && (c != 'x')) {
                        continue;
                    }
                    String str = paramString.substring(i);
                    int j = str.indexOf('<');
                    int k = str.indexOf('>');
                    // Moves the cursor past the closing bracket; the index is relative to the
                    // substring after %X.
                    i += k + 1;
                    addUniqueName(paramVector, str.substring(j + 1, k));
                }
            }
        } catch (Exception localException) {
            Messages.debugMsg(10, "DMS property parse error", localException);
        }
    }

    private void addUniqueName(Vector paramVector, String paramString) {
        Enumeration localEnumeration = paramVector.elements();
        while (localEnumeration.hasMoreElements()) {
            String str = (String) localEnumeration.nextElement();
            if (str.equals(paramString)) {
                return;
            }
        }
        paramVector.addElement(paramString);
    }

    /**
     * Order matters: headers first, then the watermark below or above the page as
     * isWatermarkAfterPage says, with the page content between them.
     */
    private void renderTile(CGraphics2D paramCGraphics2D, PrintProperties paramPrintProperties, int paramInt,
                            PAN_Rectangle paramPAN_Rectangle1, PAN_Rectangle paramPAN_Rectangle2) {
        drawHeaders(paramCGraphics2D, paramPrintProperties.getHeaders(), paramPAN_Rectangle2, paramPAN_Rectangle1);
        if (!isWatermarkAfterPage()) {
            drawWatermark(paramCGraphics2D, paramPrintProperties.getWatermark(),
                    new PAN_Rectangle(paramPAN_Rectangle2));
        }
        try {
            this.renderPage(paramCGraphics2D, paramPrintProperties.getOptions(), paramInt, paramPAN_Rectangle1,
                    paramPrintProperties.getPenSettings().getPen());
        } catch (NullPointerException localNullPointerException) {
            Messages.error("Null rendition", localNullPointerException);
        }
        if (isWatermarkAfterPage()) {
            drawWatermark(paramCGraphics2D, paramPrintProperties.getWatermark(),
                    new PAN_Rectangle(paramPAN_Rectangle2));
        }
    }

    protected boolean isWatermarkAfterPage() {
        return true;
    }

    /**
     * A margin cannot be smaller than the hardware margin the print range reports. Each side moves
     * in only by the amount the user margin exceeds it. Example: at 72 points per inch, a left
     * margin of 1 inch against a hardware margin of 18 points moves in by 72 - 18 = 54 points.
     */
    private void applyMargins(PrintMargins paramPrintMargins, PAN_CtlRange paramPAN_CtlRange,
                              PAN_Rectangle paramPAN_Rectangle) {
        double d1 = getPointsPerInch();
        // Units 2 are millimetres: 72 / 25.4 is about 2.835 points per mm.
        if (paramPrintMargins.getUnits() == 2) {
            d1 /= 25.4D;
        }
        double d2 = Math.max(d1 * paramPrintMargins.getLeft(), paramPAN_CtlRange.min.x) - paramPAN_CtlRange.min.x;
        double d3 = Math.max(d1 * paramPrintMargins.getTop(), paramPAN_CtlRange.min.y) - paramPAN_CtlRange.min.y;
        double d4 = Math.max(d1 * paramPrintMargins.getRight(), paramPAN_CtlRange.max.x) - paramPAN_CtlRange.max.x;
        double d5 = Math.max(d1 * paramPrintMargins.getBottom(), paramPAN_CtlRange.max.y) - paramPAN_CtlRange.max.y;
        paramPAN_Rectangle.setRectangle(paramPAN_Rectangle.getX() + d2, paramPAN_Rectangle.getY() + d3,
                paramPAN_Rectangle.getWidth() - d2 - d4, paramPAN_Rectangle.getHeight() - d3 - d5);
    }

    /**
     * Draws the six header and footer slots. When they are aligned to margins, the box grows
     * outward by the header height so text sits in the margin. Bottom text is lifted by descent
     * and by the extra lines, so that multi-line footers end at the bottom edge.
     */
    protected void drawHeaders(CGraphics2D paramCGraphics2D, PrintHeaders paramPrintHeaders,
                               PAN_Rectangle paramPAN_Rectangle1, PAN_Rectangle paramPAN_Rectangle2) {
        if (paramCGraphics2D == null) {
            return;
        }
        PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle(paramPAN_Rectangle1);
        CFont localCFont1 = paramPrintHeaders.getFont();
        int i;
        double d1;
        if (paramPrintHeaders.isAlignedToMargins()) {
            localPAN_Rectangle = new PAN_Rectangle(paramPAN_Rectangle2);
            i = getTopHeaderLines(paramPrintHeaders);
            if (i > 0) {
                d1 = localCFont1.getHeight();
                // The header height is rounded to whole points first, then scaled to the device
                // resolution. Example: a 12-point font with 2 lines at 300 dpi gives 24 * 300 / 72
                // = 100.
                int m = (int) Math.rint(d1 * i) * getPointsPerInch() / 72;
                localPAN_Rectangle.setY(localPAN_Rectangle.getY() - m);
                localPAN_Rectangle.setHeight(localPAN_Rectangle.getHeight() + m);
            }
            i = getBottomHeaderLines(paramPrintHeaders);
            if (i > 0) {
                d1 = localCFont1.getHeight();
                int n = (int) Math.rint(d1 * i) * getPointsPerInch() / 72;
                localPAN_Rectangle.setHeight(localPAN_Rectangle.getHeight() + n);
            }
        }
        CFont localCFont2 = paramCGraphics2D.getFont();
        CTextMetrics localCTextMetrics = localCFont1.getTextMetrics();
        double d2 = localCTextMetrics.getHeight();
        i = getBottomHeaderLines(paramPrintHeaders);
        double d3 = d2 * (i - 1);
        double d4 = localCTextMetrics.getDescent();
        double d5 = 0.0D;
        double d6 = 0.0D;
        double d7 = localPAN_Rectangle.getX() + localPAN_Rectangle.getWidth() / 2.0D;
        paramCGraphics2D.setFont(localCFont1);
        paramCGraphics2D.setColor(Color.black);
        String str1 = formatHeaderText(paramPrintHeaders.getTopLeftText(), 1);
        if ((str1 != null) && (str1.length() > 0)) {
            paramCGraphics2D.drawText(str1, localPAN_Rectangle.getX(), localPAN_Rectangle.getY(), 0, 2);
        }
        String str2 = formatHeaderText(paramPrintHeaders.getTopCenterText(), 2);
        if ((str2 != null) && (str2.length() > 0)) {
            paramCGraphics2D.drawText(str2, d7, localPAN_Rectangle.getY(), 1, 2);
        }
        String str3 = formatHeaderText(paramPrintHeaders.getTopRightText(), 3);
        if ((str3 != null) && (str3.length() > 0)) {
            paramCGraphics2D.drawText(str3, localPAN_Rectangle.getX() + localPAN_Rectangle.getWidth(),
                    localPAN_Rectangle.getY(), 2, 2);
        }
        String str4 = formatHeaderText(paramPrintHeaders.getBottomLeftText(), 4);
        if ((str4 != null) && (str4.length() > 0)) {
            paramCGraphics2D.drawText(str4, localPAN_Rectangle.getX(),
                    localPAN_Rectangle.getY() + localPAN_Rectangle.getHeight() - d4 - d3, 0);
        }
        String str5 = formatHeaderText(paramPrintHeaders.getBottomCenterText(), 5);
        if ((str5 != null) && (str5.length() > 0)) {
            paramCGraphics2D.drawText(str5, d7, localPAN_Rectangle.getY() + localPAN_Rectangle.getHeight() - d4 - d3, 1);
        }
        String str6 = formatHeaderText(paramPrintHeaders.getBottomRightText(), 6);
        if ((str6 != null) && (str6.length() > 0)) {
            paramCGraphics2D.drawText(str6, localPAN_Rectangle.getX() + localPAN_Rectangle.getWidth(),
                    localPAN_Rectangle.getY() + localPAN_Rectangle.getHeight() - d4 - d3, 2);
        }
        // Restores the caller's font; the colour is left black.
        paramCGraphics2D.setFont(localCFont2);
    }

    protected final Profile getProfile() {
        return this.frame.getProfile();
    }

    /**
     * Draws the watermark as outlined text centred on the rectangle, rotated about its centre.
     * Orientation 1 is 0 degrees, 2 is -90 and 0 is -45. Empty text draws nothing.
     */
    protected void drawWatermark(CGraphics2D paramCGraphics2D, PrintWatermark paramPrintWatermark,
                                 PAN_Rectangle paramPAN_Rectangle) {
        if (paramCGraphics2D == null) {
            return;
        }
        CFont localCFont = paramPrintWatermark.getFont();
        String str1 = paramPrintWatermark.getText();
        if ((str1 == null) || (str1.length() == 0)) {
            return;
        }
        String str2 = formatHeaderText(str1, 0);
        CFont localCFont2 = paramCGraphics2D.getFont();
        Color localColor = paramCGraphics2D.getColor();
        paramCGraphics2D.setFont(localCFont);
        paramCGraphics2D.setColor(getWatermarkColor());
        double d1 = paramPAN_Rectangle.getX() + paramPAN_Rectangle.getWidth() / 2.0D;
        double d2 = paramPAN_Rectangle.getY() + paramPAN_Rectangle.getHeight() / 2.0D;
        Transform2D localTransform2D = paramCGraphics2D.getTransform();
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(d1, d2);
        PAN_CtlPoint localPAN_CtlPoint2 = localTransform2D.transform(localPAN_CtlPoint1, localPAN_CtlPoint1);
        double d3 = 0.0D;
        switch (paramPrintWatermark.getOrientation()) {
            case 1:
                d3 = 0.0D;
                break;
            case 2:
                d3 = -1.5707963267948966D;
                break;
            case 0:
                d3 = -0.7853981633974483D;
                break;
        }
        // A mirrored transform (scale signs differ) reverses the turn direction, so the angle is
        // negated to look the same.
        if (localTransform2D.getScaleX() * localTransform2D.getScaleY() < 0.0D) {
            d3 = -d3;
        }
        if (d3 != 0.0D) {
            // Rotation about the centre in device space; the reverse steps below undo it, so the
            // caller's transform is unchanged.
            localTransform2D.translate(-localPAN_CtlPoint2.x, -localPAN_CtlPoint2.y);
            localTransform2D.rotate(d3);
            localTransform2D.translate(localPAN_CtlPoint2.x, localPAN_CtlPoint2.y);
            paramCGraphics2D.setTransform(localTransform2D);
        }
        for (String str3 : StringUtil.splitLines(str2)) {
            if ((str3 != null) && (str3.length() != 0)) {
                GlyphVector localGlyphVector = localCFont.createGlyphVector(paramCGraphics2D.getFontRenderContext(),
                        str3.toCharArray());
                CGeneralPath localCGeneralPath = Graphics2DFactory
                        .createGeneralPath(1);
                localCGeneralPath.appendOutline(localGlyphVector,
                        d1 - localGlyphVector.getVisualBounds().getWidth() / 2.0D, d2, false);
                CStroke localCStroke = paramCGraphics2D.getStroke();
                // A zero-width stroke draws the thinnest line the device allows, so the outline
                // stays hairline at any scale.
                paramCGraphics2D.setStroke(Graphics2DFactory.createBasicStroke(0.0F, 1, 0, 1.0F, null, 0.0F));
                paramCGraphics2D.draw(localCGeneralPath);
                paramCGraphics2D.setStroke(localCStroke);
            }
            // Empty lines still advance by one line height, keeping blank lines in the layout.
            CTextMetrics localCTextMetrics = localCFont.getTextMetrics(str3);
            d2 += localCTextMetrics.getHeight() + localCTextMetrics.getLeading();
        }
        if (d3 != 0.0D) {
            localTransform2D.translate(-localPAN_CtlPoint2.x, -localPAN_CtlPoint2.y);
            localTransform2D.rotate(-d3);
            localTransform2D.translate(localPAN_CtlPoint2.x, localPAN_CtlPoint2.y);
            paramCGraphics2D.setTransform(localTransform2D);
        }
        paramCGraphics2D.setFont(localCFont2);
        paramCGraphics2D.setColor(localColor);
    }

    protected boolean isDemoSession() {
        String str = this.frame.getProfile().getString("RunTime", "SessionType", "DEMO");
        return (str.equals("DEMO")) || (str.equals("OVERLOADED"));
    }

    protected Color getWatermarkColor() {
        return Color.lightGray;
    }

    /**
     * For type 5 the page size is cut by the margins, converted and multiplied by 1440, but never
     * below the tight extents of the content. Any error falls back to the full page size.
     */
    protected PAN_CtlRange getPageRange() {
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange localPAN_CtlRange1 = localPAN_CtlFileInfo.getPageSize();
        if (localPAN_CtlFileInfo.getType() != 5) {
            return localPAN_CtlRange1;
        }
        try {
            int i = getPrintProperties().getMargins().getUnits();
            PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint();
            localPAN_CtlPoint.x = getPrintProperties().getMargins().getLeft();
            localPAN_CtlPoint.y = getPrintProperties().getMargins().getTop();
            Util.convertPhysPoint(localPAN_CtlPoint, getPointsPerInch(), i, 1);
            localPAN_CtlRange1.min.x += 1440.0D * localPAN_CtlPoint.x;
            localPAN_CtlRange1.min.y += 1440.0D * localPAN_CtlPoint.y;
            localPAN_CtlPoint.x = getPrintProperties().getMargins().getRight();
            localPAN_CtlPoint.y = getPrintProperties().getMargins().getBottom();
            Util.convertPhysPoint(localPAN_CtlPoint, getPointsPerInch(), i, 1);
            localPAN_CtlRange1.max.x -= 1440.0D * localPAN_CtlPoint.x;
            localPAN_CtlRange1.max.y -= 1440.0D * localPAN_CtlPoint.y;
            PAN_CtlRange localPAN_CtlRange2 = localPAN_CtlFileInfo.getTightExtents();
            if (localPAN_CtlRange1.min.x > localPAN_CtlRange2.min.x) {
                localPAN_CtlRange1.min.x = localPAN_CtlRange2.min.x;
            }
            if (localPAN_CtlRange1.min.y > localPAN_CtlRange2.min.y) {
                localPAN_CtlRange1.min.y = localPAN_CtlRange2.min.y;
            }
            if (localPAN_CtlRange1.max.x < localPAN_CtlRange2.max.x) {
                localPAN_CtlRange1.max.x = localPAN_CtlRange2.max.x;
            }
            if (localPAN_CtlRange1.max.y < localPAN_CtlRange2.max.y) {
                localPAN_CtlRange1.max.y = localPAN_CtlRange2.max.y;
            }
        } catch (Exception localException) {
            localPAN_CtlRange1 = localPAN_CtlFileInfo.getPageSize();
        }
        return localPAN_CtlRange1;
    }

    protected PAN_CtlRange getRange(PrintOptions paramPrintOptions) {
        return getTileRange(paramPrintOptions, this.tileNumber);
    }

    /**
     * Works out the source extents printed for one tile number. Type 5 files are cut to the page
     * with the margins. Other types use the area option first (1 view, 2 selection, 3 file print
     * area), then the page or model size, then markup and rotation. The range returned is freshly
     * built or comes from the controller, and later steps change it in place.
     */
    protected PAN_CtlRange getTileRange(PrintOptions paramPrintOptions, int paramInt) {
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange localPAN_CtlRange1 = null;
        if (localPAN_CtlFileInfo.getType() == 5) {
            PAN_CtlRange localPAN_CtlRange2 = localPAN_CtlFileInfo.getCoordinates();
            PAN_CtlRange localPAN_CtlRange3 = getPageRange();
            localPAN_CtlRange1 = new PAN_CtlRange();
            localPAN_CtlRange1.min.x = localPAN_CtlRange3.min.x;
            localPAN_CtlRange1.max.x = localPAN_CtlRange3.max.x;
            // Type 5: X comes from the page range and Y is the page offset inside the document
            // coordinates, keeping the page height.
            localPAN_CtlRange1.min.y = (localPAN_CtlRange2.min.y + localPAN_CtlRange3.min.y);
            localPAN_CtlRange1.max.y = (localPAN_CtlRange1.min.y + localPAN_CtlRange3.height());
        } else {
            if (paramPrintOptions.getArea() == 1) {
                localPAN_CtlRange1 = getActiveBean().getController().getViewExtents();
                if (getPrintBean().is3dPage()) {
                    localPAN_CtlRange1.swapY();
                }
            } else if (paramPrintOptions.getArea() == 2) {
                localPAN_CtlRange1 = paramPrintOptions.getSelectedArea();
            } else if (paramPrintOptions.getArea() == 3) {
                Hashtable localHashtable = localPAN_CtlFileInfo.getFilePrintSettings();
                if (localHashtable != null) {
                    PAN_CtlRange localPAN_CtlRange4 = (PAN_CtlRange) localHashtable.get("sourceExtents");
                    if (localPAN_CtlRange4 != null) {
                        localPAN_CtlRange1 = new PAN_CtlRange(localPAN_CtlRange4);
                        // The stored file print area is in file units; insertion scale and offset
                        // move it to the view space, and the Y swap matches the print orientation.
                        localPAN_CtlRange1.scale(localPAN_CtlFileInfo.getInsertion().scale);
                        localPAN_CtlRange1.translate(localPAN_CtlFileInfo.getInsertion().offset);
                        localPAN_CtlRange1.swapY();
                    }
                }
            }
            if (localPAN_CtlRange1 == null) {
                if ((localPAN_CtlFileInfo.getType() == 2) || (localPAN_CtlFileInfo.getType() == 1)) {
                    if (getPrintBean().is3dPage()) {
                        Vue3DController localVue3DController;
                        if (useModelClone(paramPrintOptions)) {
                            localVue3DController = getPrintBean().getController().get3DController();
                        } else {
                            localVue3DController = get3DPageController(getPrintBean().getPage());
                        }
                        if (localVue3DController != null) {
                            // In walkthrough the camera clip volume is the visible region;
                            // otherwise the model box is transformed and centred on the camera's
                            // view position.
                            if (localVue3DController.getCamera().isWalkthrough()) {
                                localPAN_CtlRange1 = localVue3DController.getCamera().getClipVolume(null);
                            } else {
                                HMatrix localHMatrix1 = new HMatrix();
                                VueEntity localVueEntity = localVue3DController.getVueEntity();
                                HMatrix localHMatrix2 = localVueEntity.getEntityTransform()
                                        .getCompleteTransform(localHMatrix1);
                                PAN_CtlRange localPAN_CtlRange5 = localVueEntity.getEntityInfo()
                                        .getBoundingBox(localPAN_CtlRange1);
                                PAN_CtlRange localPAN_CtlRange7 = localPAN_CtlRange5.getMaxExtents(localPAN_CtlRange5);
                                localPAN_CtlRange1 = Vue3DUtil.transform(localHMatrix2, localPAN_CtlRange7, null,
                                        localPAN_CtlRange7);
                                localPAN_CtlRange1.moveTo(localVue3DController.getCamera()
                                        .getViewTransform(localHMatrix2).getTranslation(null));
                            }
                        } else {
                            localPAN_CtlRange1 = getPrintBean().getPageSizeEx().getMaxExtents();
                            localPAN_CtlRange1.moveTo(getViewMatrix().getTranslation(null));
                        }
                        // The 3D ranges are built Y-up and swapped so that the rest of the code
                        // gets the page orientation.
                        localPAN_CtlRange1.swapY();
                    } else {
                        localPAN_CtlRange1 = getPrintBean().getController().getPageSizeEx();
                    }
                } else {
                    localPAN_CtlRange1 = localPAN_CtlFileInfo.getPageSize();
                    if (isSpreadsheet()) {
                        // A spreadsheet with scaling 1, or fit-to-page with a single print area,
                        // prints cell ranges; other spreadsheets only skip the header row and
                        // column.
                        if ((paramPrintOptions.getScaling() == 1)
                                || ((paramPrintOptions.getScaling() == 0) && (isSinglePrintArea()))) {
                            localPAN_CtlRange1 = getSpreadsheetRange(this.tileNumber);
                        } else {
                            int[][] arrayOfInt = getPrintBean().getSpreadSheetDimensions(null);
                            if ((arrayOfInt != null) && (arrayOfInt.length == 2)) {
                                int j = arrayOfInt[0][0];
                                int k = arrayOfInt[1][0];
                                localPAN_CtlRange1.min.x += k;
                                localPAN_CtlRange1.min.y += j;
                            }
                        }
                    }
                }
                boolean bool = false;
                // Markups visible in the active bean enlarge the range, so no markup is cut off.
                // Walkthrough views are skipped because markups are not drawn there.
                if (getActiveBean().isMarkupModeEnabled() && (!isWalkthroughActive())) {
                    double d1 = localPAN_CtlRange1.width();
                    double d2 = localPAN_CtlRange1.height();
                    PAN_CtlRange localPAN_CtlRange6;
                    // For the page shown on screen, the active markup extents are already right.
                    // For another page, the print clone's view is first set to the range, so its
                    // markups report extents in the same frame.
                    if (getPrintBean().getPage() == getActiveBean().getPage()) {
                        localPAN_CtlRange6 = getActiveBean().getMarkupBean().getWorldExtents();
                    } else {
                        Vue3DController localVue3DController2 = null;
                        if ((getPrintBean().is3dPage()) && (useModelClone(paramPrintOptions))) {
                            localVue3DController2 = getPrintBean().getController().get3DController();
                        }
                        if (localVue3DController2 != null) {
                            localVue3DController2.setViewExtents(localPAN_CtlRange1);
                        } else {
                            getPrintBean().setViewExtents(localPAN_CtlRange1);
                        }
                        localPAN_CtlRange6 = getPrintBean().getMarkupBean().getWorldExtents();
                    }
                    if (localPAN_CtlRange6 != null) {
                        if (getPrintBean().is3dPage()) {
                            // The markup extents are 2D and added in Y-up space; the original Z
                            // span is restored because markups have no depth.
                            double d3 = localPAN_CtlRange1.getMinZ();
                            double d7 = localPAN_CtlRange1.getMaxZ();
                            localPAN_CtlRange1.swapY();
                            localPAN_CtlRange1.add(localPAN_CtlRange6);
                            localPAN_CtlRange1.swapY();
                            localPAN_CtlRange1.min.z = d3;
                            localPAN_CtlRange1.max.z = d7;
                            bool = true;
                        } else {
                            bool = fitMarkupExtents(getPrintBean(), localPAN_CtlRange1, getPrintBean().getPage());
                        }
                        // After a union the range can come out inverted. These swaps give it back
                        // the sign of the original width and height.
                        if (d1 * localPAN_CtlRange1.width() < 0.0D) {
                            localPAN_CtlRange1.swapX();
                        }
                        if (d2 * localPAN_CtlRange1.height() < 0.0D) {
                            localPAN_CtlRange1.swapY();
                        }
                    }
                }
                // Without markup fitting, the page rotation is applied to the range here.
                // fitMarkupExtents already handles rotation, and a type 2 page whose Y goes up
                // (its range reversed) needs the Y swap on both sides so that it turns in the right
                // direction and stays reversed; one whose Y counts rows down turns as a picture.
                if (!bool) {
                    if (localPAN_CtlFileInfo.getType() == 2 && localPAN_CtlRange1.height() < 0.0D) {
                        localPAN_CtlRange1.swapY();
                        localPAN_CtlRange1.rotate(localPAN_CtlRange1.center(), getPrintBean().getRotate());
                        localPAN_CtlRange1.swapY();
                    } else {
                        localPAN_CtlRange1.rotate(localPAN_CtlRange1.center(), getPrintBean().getRotate());
                    }
                }
            }
        }
        return localPAN_CtlRange1;
    }

    /**
     * Grows the range to include the page's markups in device space, then maps back with no
     * rotation or flip. The range comes out axis-aligned to the rotated page. Always returns true
     * unless the markup bean has no extents for the page.
     */
    private boolean fitMarkupExtents(VueBean paramVueBean, PAN_CtlRange paramPAN_CtlRange1, int paramInt) {
        PAN_CtlRange localPAN_CtlRange1 = new PAN_CtlRange(paramPAN_CtlRange1);
        Rectangle localRectangle = paramVueBean.getClientRectEx();
        PAN_CtlRange localPAN_CtlRange2 = new PAN_CtlRange(localPAN_CtlRange1);
        ViewTransform localViewTransform = new ViewTransform();
        // The source gets the client aspect ratio, so the transform matches what the screen shows.
        localPAN_CtlRange2.setRatio((double) localRectangle.width / localRectangle.height);
        localViewTransform.setSource(localPAN_CtlRange2);
        localViewTransform.setPageSize(localPAN_CtlRange1);
        localViewTransform.setDestinationRect(localRectangle);
        localViewTransform.setRotationDegrees(paramVueBean.getRotate());
        localViewTransform.setFlip(paramVueBean.getFlip());
        PAN_CtlRange localPAN_CtlRange3 = new PAN_CtlRange(localPAN_CtlRange1);
        localViewTransform.transformForwardRangeInPlace(localPAN_CtlRange3);
        PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle(localPAN_CtlRange3);
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        if (localPAN_CtlFileInfo.getType() != 5) {
            MarkupBean localMarkupBean = paramVueBean.getMarkupBean();
            if (localMarkupBean != null) {
                PAN_CtlRange localPAN_CtlRange4 = localMarkupBean.getWorldExtents(paramInt);
                if (localPAN_CtlRange4 == null) {
                    return false;
                }
                // Spreadsheet markups are stored with header offsets. They are moved back and
                // clamped to start at the first cell.
                if (localPAN_CtlFileInfo.getType() == 4) {
                    int[][] arrayOfInt = getPrintBean().getSpreadSheetDimensions(null);
                    if ((arrayOfInt != null) && (arrayOfInt.length == 2)) {
                        int i1 = arrayOfInt[0][0];
                        int i2 = arrayOfInt[1][0];
                        localPAN_CtlRange4
                                .offset(new PAN_CtlPoint(-i2, -i1));
                        if (localPAN_CtlRange4.min.x < i2) {
                            localPAN_CtlRange4.min.x = i2;
                        }
                        if (localPAN_CtlRange4.min.y < i1) {
                            localPAN_CtlRange4.min.y = i1;
                        }
                    }
                }
                ViewTransform localViewTransform2 = new ViewTransform(localViewTransform);
                // Markups may carry their own rotation and flip, different from the page.
                localViewTransform2.setFlip(localMarkupBean.getFlip());
                localViewTransform2.setRotationAngle(localMarkupBean.getRotationAngle());
                localViewTransform2.transformForwardRangeInPlace(localPAN_CtlRange4);
                localPAN_Rectangle.add(new PAN_Rectangle(localPAN_CtlRange4));
            }
        }
        localPAN_CtlRange3.setRange(localPAN_Rectangle);
        localViewTransform.setRotationAngle(0.0D);
        localViewTransform.setFlip(0);
        localViewTransform.transformInverseRangeInPlace(localPAN_CtlRange3);
        if (localPAN_CtlRange3.width() * localPAN_CtlRange1.width() < 0.0D) {
            localPAN_CtlRange3.swapX();
        }
        if (localPAN_CtlRange3.height() * localPAN_CtlRange1.height() < 0.0D) {
            localPAN_CtlRange3.swapY();
        }
        paramPAN_CtlRange1.setRange(localPAN_CtlRange3);
        return true;
    }

    protected PAN_CtlRange computeTileExtents(PrintOptions paramPrintOptions, int paramInt,
                                              PAN_CtlRange paramPAN_CtlRange, PAN_Rectangle paramPAN_Rectangle) {
        return computeTileExtentsLimited(paramPrintOptions, paramInt, paramPAN_CtlRange, paramPAN_Rectangle, false);
    }

    /**
     * Computes which part of the source range one tile shows and shrinks or moves the device
     * rectangle to match. With the last argument true, the offsets are applied for layout (preview
     * and tile rectangles) and the rectangle is not clamped to the printable area. With it false,
     * the result is the range actually rendered. A spreadsheet at scaling 1 takes its own
     * cell-based path.
     */
    private PAN_CtlRange computeTileExtentsLimited(PrintOptions paramPrintOptions, int paramInt,
                                                   PAN_CtlRange paramPAN_CtlRange, PAN_Rectangle paramPAN_Rectangle, boolean paramBoolean) {
        if ((isSpreadsheet()) && (paramPrintOptions.getScaling() == 1)) {
            return computeSpreadsheetExtents(paramPrintOptions, paramInt, paramPAN_CtlRange, paramPAN_Rectangle);
        }
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange localPAN_CtlRange1 = new PAN_CtlRange(paramPAN_CtlRange);
        int n = 0;
        int i1 = 0;
        int i2 = 1;
        int i3 = 1;
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(paramPAN_Rectangle.getWidth(), paramPAN_Rectangle.getHeight());
        double d1 = paramPAN_Rectangle.getX();
        double d2 = paramPAN_Rectangle.getX() + paramPAN_Rectangle.getWidth();
        double d3 = paramPAN_Rectangle.getY();
        double d4 = paramPAN_Rectangle.getY() + paramPAN_Rectangle.getHeight();
        Util.convertPhysPoint(localPAN_CtlPoint1, getPointsPerInch(), 0,
                paramPrintOptions.getUnits() == 0 ? 0
                        : paramPrintOptions.getUnits() == 2 ? 2
                        : paramPrintOptions.getUnits() == 3 ? 4 : 1);
        double d5 = paramPAN_CtlRange.getHeight();
        double d6 = paramPAN_CtlRange.getWidth();
        double d7 = localPAN_CtlPoint1.x;
        double d8 = localPAN_CtlPoint1.y;
        double d9 = 1.0D;
        double d10 = 1.0D;
        // Type 2 files have their Y axis reversed against the page. d10 flips every Y step so that
        // tiles still advance down the page.
        if (localPAN_CtlFileInfo.getType() == 2) {
            d10 = -1.0D;
        }
        Object localObject1 = new PAN_CtlPoint();
        if (paramPrintOptions.getScaling() == 1) {
            try {
                d9 = paramPrintOptions.getFactor2() / paramPrintOptions.getFactor1();
                // A ratio above 1000 is treated as a bad factor pair and falls back to 1:1, so a
                // tiny factor1 cannot make thousands of tiles.
                if (d9 > 1000.0D) {
                    d9 = 1.0D;
                }
                d5 *= d9;
                d6 *= d9;
                localPAN_CtlPoint1.x /= d9;
                localPAN_CtlPoint1.y /= d9;
                // The tile grid is the source size divided by the tile's source size, rounded up.
                // Example: a range 25 wide with tiles 10 wide gives ceil(2.5) = 3 columns.
                i2 = (int) Math.ceil(Math.abs(paramPAN_CtlRange.width() / localPAN_CtlPoint1.x));
                i3 = (int) Math.ceil(Math.abs(paramPAN_CtlRange.height() / localPAN_CtlPoint1.y));
            } catch (Exception localException1) {
                d9 = 1.0D;
                i2 = 1;
                i3 = 1;
            }
            // Tiles are numbered row by row. With 3 columns, tile 4 is column 4 % 3 = 1 and row 4
            // / 3 = 1.
            n = paramInt % i2;
            i1 = paramInt / i2;
            double d11 = i2 * localPAN_CtlPoint1.x * d9;
            double d12 = i3 * localPAN_CtlPoint1.y * d9;
            // When more than one tile would be needed but only one is allowed, a single tile-sized
            // window is cut from the range at the requested offset instead of walking the grid.
            if ((i2 * i3 > 1) && (paramPrintOptions.isLimitedToOneTile())) {
                localObject1 = new PAN_CtlPoint(d6 / d9 - localPAN_CtlPoint1.x,
                        d5 / d9 - localPAN_CtlPoint1.y);
                localObject1 = applyTileOffset(paramPrintOptions, (PAN_CtlPoint) localObject1);
                // For any offset type other than custom, the window is shifted the other way. The
                // offset then moves the window inside the drawing rather than moving the drawing
                // on the page.
                if (paramPrintOptions.getOffsetType() != 0) {
                    ((PAN_CtlPoint) localObject1).scale(-1.0D);
                }
                localPAN_CtlRange1.min.x = (paramPAN_CtlRange.min.x - ((PAN_CtlPoint) localObject1).x);
                localPAN_CtlRange1.min.y = (paramPAN_CtlRange.min.y - d10 * ((PAN_CtlPoint) localObject1).y);
                localPAN_CtlRange1.max.x = (localPAN_CtlRange1.min.x + localPAN_CtlPoint1.x);
                localPAN_CtlRange1.max.y = (localPAN_CtlRange1.min.y + d10 * localPAN_CtlPoint1.y);
                // In layout mode, the rectangle grows to the whole drawing in points and is
                // shifted by the scaled offset, so a preview can show the full drawing behind the
                // window.
                if (paramBoolean) {
                    ((PAN_CtlPoint) localObject1).scale(getPointsPerInch() * d9);
                    paramPAN_Rectangle.setRectangle(paramPAN_Rectangle.getX() + ((PAN_CtlPoint) localObject1).x,
                            paramPAN_Rectangle.getY() + ((PAN_CtlPoint) localObject1).y, d6
                                    * getPointsPerInch(),
                            d5
                                    * getPointsPerInch());
                    return localPAN_CtlRange1;
                }
            } else {
                ((PAN_CtlPoint) localObject1).setPoint((d11 - d6) / d9, (d12 - d5) / d9);
                localObject1 = applyTileOffset(paramPrintOptions, (PAN_CtlPoint) localObject1);
                localPAN_CtlRange1.min.x = (paramPAN_CtlRange.min.x + n * localPAN_CtlPoint1.x);
                localPAN_CtlRange1.min.y = (paramPAN_CtlRange.min.y + i1 * d10 * localPAN_CtlPoint1.y);
                localPAN_CtlRange1.max.x = (localPAN_CtlRange1.min.x + localPAN_CtlPoint1.x);
                localPAN_CtlRange1.max.y = (localPAN_CtlRange1.min.y + d10 * localPAN_CtlPoint1.y);
                // In layout mode with a custom offset (type 0), the range is not shifted; the
                // rectangle is translated further down instead.
                if ((!paramBoolean) || (paramPrintOptions.getOffsetType() != 0)) {
                    localPAN_CtlRange1.min.x -= ((PAN_CtlPoint) localObject1).x;
                    localPAN_CtlRange1.max.x -= ((PAN_CtlPoint) localObject1).x;
                    localPAN_CtlRange1.min.y -= d10 * ((PAN_CtlPoint) localObject1).y;
                    localPAN_CtlRange1.max.y -= d10 * ((PAN_CtlPoint) localObject1).y;
                }
            }
            // Clips tiles that run past the drawing. The device rectangle is shrunk by the same
            // fraction, so the last column prints at the same scale rather than being stretched.
            // If nothing of the tile is left, the width becomes 0.
            if (localPAN_CtlRange1.max.x > paramPAN_CtlRange.max.x) {
                double d13 = (paramPAN_CtlRange.max.x - localPAN_CtlRange1.min.x) / localPAN_CtlRange1.width();
                if (d13 < 0.0D) {
                    paramPAN_Rectangle.setWidth(0.0D);
                } else {
                    paramPAN_Rectangle.setWidth(paramPAN_Rectangle.getWidth() * Math.abs(d13));
                }
                localPAN_CtlRange1.max.x = paramPAN_CtlRange.max.x;
            }
            if (localPAN_CtlRange1.min.x < paramPAN_CtlRange.min.x) {
                double d14 = (localPAN_CtlRange1.max.x - paramPAN_CtlRange.min.x) / localPAN_CtlRange1.width();
                paramPAN_Rectangle.setWidth(paramPAN_Rectangle.getWidth() * Math.abs(d14));
                localPAN_CtlRange1.min.x = paramPAN_CtlRange.min.x;
            }
            // The Y clipping tests are multiplied by d10, so "past the end" means the right
            // direction for both Y orientations.
            if (d10 * localPAN_CtlRange1.max.y > d10 * paramPAN_CtlRange.max.y) {
                double d15 = (paramPAN_CtlRange.max.y - localPAN_CtlRange1.min.y) / localPAN_CtlRange1.height();
                paramPAN_Rectangle.setHeight(paramPAN_Rectangle.getHeight() * Math.abs(d15));
                localPAN_CtlRange1.max.y = paramPAN_CtlRange.max.y;
            }
            if (d10 * localPAN_CtlRange1.min.y < d10 * paramPAN_CtlRange.min.y) {
                double d16 = (localPAN_CtlRange1.max.y - paramPAN_CtlRange.min.y) / localPAN_CtlRange1.height();
                paramPAN_Rectangle.setHeight(paramPAN_Rectangle.getHeight() * Math.abs(d16));
                localPAN_CtlRange1.min.y = paramPAN_CtlRange.min.y;
            }
        } else if (paramPrintOptions.getScaling() == 0) {
            try {
                // For fit-to-page, the rectangle is compared with the drawing aspect ratio. The
                // smaller axis leaves spare room, and that room becomes the offset along the other
                // axis. Example: a page 8x10 with a drawing 2:1 is bounded by width, which leaves
                // 10 - 8/2 = 6 spare in Y.
                if (d7 / d8 > Math.abs(localPAN_CtlRange1.width() / localPAN_CtlRange1.height())) {
                    Messages.debugMsg("Fit drawing to page bounded by height");
                    ((PAN_CtlPoint) localObject1).setPoint(d7 - d6 * (d8 / d5), 0.0D);
                } else {
                    Messages.debugMsg("Fit drawing to page bounded by width");
                    ((PAN_CtlPoint) localObject1).setPoint(0.0D, d8 - d5 * (d7 / d6));
                }
                localObject1 = applyTileOffset(paramPrintOptions, (PAN_CtlPoint) localObject1);
                // A custom offset has no meaning when fitting, so it is cleared to zero.
                if (paramPrintOptions.getOffsetType() == 0) {
                    ((PAN_CtlPoint) localObject1).setPoint(0.0D, 0.0D, 0.0D);
                }
            } catch (Exception localException2) {
            }
        }
        Messages.debugMsg("Offset tile " + paramInt + " by " + localObject1);
        // Only tiles in the first column, or layout mode, get the X offset. Later columns start
        // flush, so the drawing stays continuous across tiles.
        if ((n == 0) || (paramBoolean)) {
            paramPAN_Rectangle.translate(d9 * ((PAN_CtlPoint) localObject1).x
                    * getPointsPerInch(), 0.0D);
            if (!paramBoolean) {
                // Outside layout mode, an offset rectangle is pushed back inside the printable
                // bounds saved before any change.
                if (paramPAN_Rectangle.getX() < d1) {
                    paramPAN_Rectangle.setX(d1);
                } else if (paramPAN_Rectangle.getX() + paramPAN_Rectangle.getWidth() > d2) {
                    paramPAN_Rectangle.setWidth(d2 - paramPAN_Rectangle.getX());
                }
            }
        }
        if ((i1 == 0) || (paramBoolean)) {
            paramPAN_Rectangle.translate(0.0D, d9 * ((PAN_CtlPoint) localObject1).y
                    * getPointsPerInch());
            if (!paramBoolean) {
                if (paramPAN_Rectangle.getY() < d3) {
                    paramPAN_Rectangle.setY(d3);
                } else if (paramPAN_Rectangle.getY() + paramPAN_Rectangle.getHeight() > d4) {
                    paramPAN_Rectangle.setHeight(d4 - paramPAN_Rectangle.getY());
                }
            }
        }
        double d17 = paramPAN_Rectangle.getWidth();
        double d18 = paramPAN_Rectangle.getHeight();
        double d19 = Math.abs(localPAN_CtlRange1.width());
        double d20 = Math.abs(localPAN_CtlRange1.height());
        try {
            // Final step: the rectangle is trimmed to the aspect ratio of the tile range, so the
            // render never stretches. An empty range divides by zero, which is caught and leaves
            // the rectangle as it is.
            if (d17 / d18 > d19 / d20) {
                paramPAN_Rectangle.setWidth(d19 / d20 * d18);
            } else {
                paramPAN_Rectangle.setHeight(d20 / d19 * d17);
            }
        } catch (Exception localException3) {
        }
        Messages.debugMsg("Extents for tile " + paramInt + " = " + localPAN_CtlRange1);
        Messages.debugMsg("Rendering Rectangle = " + paramPAN_Rectangle);
        return localPAN_CtlRange1;
    }

    /**
     * Spreadsheet tiles at scaling 1 break on whole cells, not at fixed sizes. Two sets of row and
     * column sizes are walked in step. arrayOfInt1 uses the file's print info when file settings
     * are on and sizes the device rectangle. arrayOfInt2 uses the plain sheet and gives the range
     * returned for rendering. Index 0 of each size array is the header row or column, and cell n
     * is at n + 1.
     */
    private PAN_CtlRange computeSpreadsheetExtents(PrintOptions paramPrintOptions, int paramInt,
                                                   PAN_CtlRange paramPAN_CtlRange, PAN_Rectangle paramPAN_Rectangle) {
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(paramPAN_Rectangle.getWidth(), paramPAN_Rectangle.getHeight());
        double d2 = paramPrintOptions.getFactor2() / paramPrintOptions.getFactor1();
        if (d2 > 1000.0D) {
            d2 = 1.0D;
        }
        Util.convertPhysPoint(localPAN_CtlPoint1, getPointsPerInch(), 0,
                paramPrintOptions.getUnits() == 0 ? 0
                        : paramPrintOptions.getUnits() == 2 ? 2
                        : paramPrintOptions.getUnits() == 3 ? 4 : 1);
        localPAN_CtlPoint1.x /= d2;
        localPAN_CtlPoint1.y /= d2;
        Dimension localDimension = computeSpreadsheetTiles(this.tileNumber, localPAN_CtlPoint1);
        int m = paramInt % localDimension.width;
        int n = paramInt / localDimension.width;
        int[][] arrayOfInt1 = getPrintBean().getSpreadSheetDimensions(
                paramPrintOptions.isUseFileSettings() ? getPrintInfo() : null);
        int[][] arrayOfInt2 = getPrintBean().getSpreadSheetDimensions(null);
        // Assumes getRangeCount has already filled the range cache for this page. Without that,
        // the lookup returns null and this line throws.
        PAN_CtlRange localPAN_CtlRange1 = ((PAN_CtlRange[]) getRangeCache()
                .get(new Integer(getPrintBean().getPage())))[(this.tileNumber - 1)];
        int i = 0;
        int[] arrayOfInt3 = arrayOfInt1[1];
        int[] arrayOfInt4 = arrayOfInt2[1];
        int i1 = 0;
        int i2 = arrayOfInt3[0];
        int i3 = arrayOfInt4[0];
        // Skip to the first column of this print area, summing widths to get its left edge in both
        // coordinate sets.
        while ((i1 < localPAN_CtlRange1.getMinX()) && (i1 + 1 < arrayOfInt3.length)
                && (i1 + 1 < arrayOfInt4.length)) {
            i2 += arrayOfInt3[(i1 + 1)];
            i3 += arrayOfInt4[(i1 + 1)];
            i1++;
        }
        // Space for cells on one tile, less the header column when it is printed.
        int i4 = (int) Math.round(localPAN_CtlPoint1.x);
        if (paramPrintOptions.printSSColHeaders()) {
            i4 -= arrayOfInt3[0];
        }
        int i5 = i4;
        // Step past the columns that belong to the tiles to the left of this one. A new tile
        // starts whenever the next column no longer fits in the space left.
        while ((i < m) && (i1 + 2 < arrayOfInt3.length) && (i1 + 1 < arrayOfInt4.length)) {
            i2 += arrayOfInt3[(i1 + 1)];
            i3 += arrayOfInt4[(i1 + 1)];
            i5 -= arrayOfInt3[(i1 + 1)];
            if (i5 < arrayOfInt3[(i1 + 2)]) {
                i5 = i4;
                i++;
            }
            i1++;
        }
        int i6 = i2;
        int i7 = i3;
        // Extend to the right until the next column does not fit or the print area ends; that
        // column is where this tile ends.
        while ((i1 <= localPAN_CtlRange1.getMaxX()) && (i1 + 2 < arrayOfInt3.length)
                && (i1 + 1 < arrayOfInt4.length)) {
            i6 += arrayOfInt3[(i1 + 1)];
            i7 += arrayOfInt4[(i1 + 1)];
            i5 -= arrayOfInt3[(i1 + 1)];
            if ((i1 == localPAN_CtlRange1.getMaxX()) || (i5 < arrayOfInt3[(i1 + 2)])) {
                break;
            }
            i1++;
        }
        // Same walk for rows, using the row size array at index 0.
        int j = 0;
        int[] arrayOfInt5 = arrayOfInt1[0];
        int[] arrayOfInt6 = arrayOfInt2[0];
        i1 = 0;
        int i8 = arrayOfInt5[0];
        int i9 = arrayOfInt6[0];
        while ((i1 < localPAN_CtlRange1.getMinY()) && (i1 + 1 < arrayOfInt5.length)
                && (i1 + 1 < arrayOfInt6.length)) {
            i8 += arrayOfInt5[(i1 + 1)];
            i9 += arrayOfInt6[(i1 + 1)];
            i1++;
        }
        int k = (int) Math.round(localPAN_CtlPoint1.y);
        if (paramPrintOptions.printSSRowHeaders()) {
            k -= arrayOfInt5[0];
        }
        int i10 = k;
        while ((j < n) && (i1 + 2 < arrayOfInt5.length) && (i1 + 1 < arrayOfInt6.length)) {
            i8 += arrayOfInt5[(i1 + 1)];
            i9 += arrayOfInt6[(i1 + 1)];
            i10 -= arrayOfInt5[(i1 + 1)];
            if (i10 < arrayOfInt5[(i1 + 2)]) {
                i10 = k;
                j++;
            }
            i1++;
        }
        int i11 = i8;
        int i12 = i9;
        while ((i1 <= localPAN_CtlRange1.getMaxY()) && (i1 + 2 < arrayOfInt5.length)
                && (i1 + 1 < arrayOfInt6.length)) {
            i11 += arrayOfInt5[(i1 + 1)];
            i12 += arrayOfInt6[(i1 + 1)];
            i10 -= arrayOfInt5[(i1 + 1)];
            if ((i1 == localPAN_CtlRange1.getMaxY()) || (i10 < arrayOfInt5[(i1 + 2)])) {
                break;
            }
            i1++;
        }
        PAN_CtlRange localPAN_CtlRange2 = new PAN_CtlRange(i2, i8, i6, i11);
        PAN_CtlRange localPAN_CtlRange3 = new PAN_CtlRange(i3, i9, i7, i12);
        // The header sizes are added back so that the device rectangle also holds the headers.
        int i13 = (int)localPAN_CtlRange2.width();
        if (paramPrintOptions.printSSColHeaders()) {
            i13 += arrayOfInt3[0];
        }
        int i14 = (int)localPAN_CtlRange2.height();
        if (paramPrintOptions.printSSRowHeaders()) {
            i14 += arrayOfInt5[0];
        }
        // With file settings, the smaller rectangle is placed inside the original one using the
        // centring chosen from the file flags.
        if (paramPrintOptions.isUseFileSettings()) {
            PAN_Rectangle localPAN_Rectangle1 = new PAN_Rectangle(paramPAN_Rectangle);
            // Device size is the cell span times the scale ratio times points per inch, truncated
            // to whole points.
            paramPAN_Rectangle.setWidth((int)(i13 * d2 * getPointsPerInch()));
            paramPAN_Rectangle.setHeight((int)(i14 * d2 * getPointsPerInch()));
            applyOffsetType(paramPrintOptions, localPAN_Rectangle1, paramPAN_Rectangle);
        } else {
            paramPAN_Rectangle.setWidth((int)(i13 * d2 * getPointsPerInch()));
            paramPAN_Rectangle.setHeight((int)(i14 * d2 * getPointsPerInch()));
        }
        Messages.debugMsg("Extents for ss tile " + paramInt + " = " + localPAN_CtlRange3);
        Messages.debugMsg("Rendering Rectangle = " + paramPAN_Rectangle);
        return localPAN_CtlRange3;
    }

    private void applyOffsetType(PrintOptions paramPrintOptions, PAN_Rectangle paramPAN_Rectangle1,
                                 PAN_Rectangle paramPAN_Rectangle2) {
        switch (paramPrintOptions.getOffsetType()) {
            case 2:
                if (paramPAN_Rectangle1.getWidth() > paramPAN_Rectangle2.getWidth()) {
                    paramPAN_Rectangle2.setX(paramPAN_Rectangle2.getX()
                            + (paramPAN_Rectangle1.getWidth() - paramPAN_Rectangle2.getWidth()) / 2.0D);
                }
                break;
            case 4:
                if (paramPAN_Rectangle1.getHeight() > paramPAN_Rectangle2.getHeight()) {
                    paramPAN_Rectangle2.setY(paramPAN_Rectangle2.getY()
                            + (paramPAN_Rectangle1.getHeight() - paramPAN_Rectangle2.getHeight()) / 2.0D);
                }
                break;
            case 5:
                if (paramPAN_Rectangle1.getWidth() > paramPAN_Rectangle2.getWidth()) {
                    paramPAN_Rectangle2.setX(paramPAN_Rectangle2.getX()
                            + (paramPAN_Rectangle1.getWidth() - paramPAN_Rectangle2.getWidth()) / 2.0D);
                }
                if (paramPAN_Rectangle1.getHeight() > paramPAN_Rectangle2.getHeight()) {
                    paramPAN_Rectangle2.setY(paramPAN_Rectangle2.getY()
                            + (paramPAN_Rectangle1.getHeight() - paramPAN_Rectangle2.getHeight()) / 2.0D);
                }
                break;
        }
    }

    /**
     * Gives the device rectangle of one tile in inches for preview layout. Layout mode is used
     * when only one tile is allowed or the offset is custom.
     */
    public PAN_Rectangle getTileRectangle(int paramInt) {
        PrintProperties localPrintProperties = this.printProperties;
        PAN_Rectangle localPAN_Rectangle = getPrintableRectangle();
        PAN_CtlRange localPAN_CtlRange1 = getPrintRange(localPAN_Rectangle);
        PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle(localPAN_Rectangle);
        applyMarginsAndHeaders(localPrintProperties, localPAN_CtlRange1, localPAN_Rectangle2);
        PrintOptions localPrintOptions = new PrintOptions(localPrintProperties.getOptions());
        adjustScalingInfo(localPrintOptions);
        PAN_CtlRange localPAN_CtlRange2 = getRange(localPrintOptions);
        Messages.debugMsg(50, "extents = " + localPAN_CtlRange2);
        PAN_Rectangle localPAN_Rectangle3 = new PAN_Rectangle(localPAN_Rectangle2);
        computeTileExtentsLimited(localPrintOptions, paramInt, localPAN_CtlRange2, localPAN_Rectangle3,
                (localPrintOptions.isLimitedToOneTile())
                        || (localPrintOptions.getOffsetType() == 0));
        PAN_Rectangle localPAN_Rectangle4 = new PAN_Rectangle(localPAN_Rectangle3);
        localPAN_Rectangle4.scale(1.0D / getPointsPerInch());
        return localPAN_Rectangle4;
    }

    /**
     * Maps page number to (tile number to grid size) for the preview. Pages past the real count
     * are dropped, and toPage is lowered to match. Pages with a grid over the tile limit show as
     * one tile, as prepareTile prints them.
     */
    public Hashtable getPageTiles() {
        if (isComparing()) {
            return buildCompareTiles();
        }
        PrintOptions localPrintOptions = this.printProperties.getOptions();
        clampPageRange(localPrintOptions);
        int i = localPrintOptions.getFromPage();
        int j = localPrintOptions.getToPage();
        Hashtable localHashtable1 = new Hashtable();
        int k = getPrintBean().getPagesNumber();
        Dimension localDimension2;
        int i2;
        int m;
        for (m = i; m <= j; m++) {
            if (k < 0) {
                k = getPrintBean().getPagesNumber();
                if ((k > 0) && (j > k)) {
                    j = k;
                    localPrintOptions.setToPage(j);
                }
            }
            if ((k > 0) && (m > k)) {
                break;
            }
            Hashtable localHashtable2 = new Hashtable();
            if (isSpreadsheet()) {
                setPage(m);
                // Blank spreadsheet pages are left out of the map, so the page numbers in it can
                // have gaps.
                if (isBlankPage()) {
                    continue;
                }
                applyFileSettings();
                localPrintOptions = this.printProperties.getOptions();
            }
            // Fit-to-page always gives one tile, so no page switch is needed.
            if ((k > 0) && (localPrintOptions.getScaling() == 0)) {
                localDimension2 = new Dimension(1, 1);
                localHashtable2.put(new Integer(1), localDimension2);
            } else {
                if (getPrintBean().getPage() != m) {
                    switchPage(m);
                }
                boolean bool = isSkipPage(getEffectiveOrientation(localPrintOptions));
                int n = getTileCount();
                for (i2 = 1; i2 <= n; i2++) {
                    localDimension2 = getTileDimensions(i2);
                    if (localDimension2.width * localDimension2.height > getTileLimit()) {
                        localDimension2.width = 1;
                        localDimension2.height = 1;
                    }
                    localHashtable2.put(new Integer(i2), localDimension2);
                }
            }
            localHashtable1.put(new Integer(m), localHashtable2);
        }
        int i1 = getExtraPageCount();
        for (i2 = 0; i2 < i1; i2++) {
            localDimension2 = new Dimension(1, 1);
            Hashtable localHashtable3 = new Hashtable(1);
            localHashtable3.put(new Integer(1), localDimension2);
            // Extra pages follow the last page number the loop reached.
            localHashtable1.put(new Integer(m + i2), localHashtable3);
        }
        return localHashtable1;
    }

    protected int getExtraPageCount() {
        return 0;
    }

    /**
     * Only spreadsheets with scaling have more than one tile group per page, one for each cell
     * range.
     */
    protected int getTileCount() {
        if ((isSpreadsheet()) && (this.printProperties.getOptions().getScaling() != 0)) {
            return getRangeCount(getPrintBean().getPage());
        }
        return 1;
    }

    public Dimension getTileDimensions() {
        if ((isSpreadsheet()) && (this.printProperties.getOptions().isUseFileSettings())) {
            applyFileSettings();
        }
        return getTileDimensions(1);
    }

    public Dimension getTileDimensions(int paramInt) {
        PrintProperties localPrintProperties = this.printProperties;
        PAN_Rectangle localPAN_Rectangle = getPrintableRectangle();
        PAN_CtlRange localPAN_CtlRange = getPrintRange(localPAN_Rectangle);
        PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle(localPAN_Rectangle);
        if ((!isSpreadsheet()) || (!localPrintProperties.getOptions().isUseFileSettings())) {
            applyMarginsAndHeaders(localPrintProperties, localPAN_CtlRange, localPAN_Rectangle2);
        }
        PrintOptions localPrintOptions = new PrintOptions(localPrintProperties.getOptions());
        adjustScalingInfo(localPrintOptions);
        return computeTileDimensions(localPrintOptions, localPAN_Rectangle2, paramInt);
    }

    /**
     * Turns spare space into an offset for the given placement. 0 is custom (or 0,0), 1 is none, 2
     * to 9 choose half or full of X and Y. Example: type 5 with spare (4, 6) gives (2, 3),
     * centred. A custom offset is divided by the scale ratio so it stays in page units. The point
     * is changed in place and returned.
     */
    private PAN_CtlPoint applyTileOffset(PrintOptions paramPrintOptions, PAN_CtlPoint paramPAN_CtlPoint) {
        switch (paramPrintOptions.getOffsetType()) {
            case 0:
                if (paramPrintOptions.getCustomOffset() != null) {
                    paramPAN_CtlPoint.setPoint(paramPrintOptions.getCustomOffset());
                    if (paramPrintOptions.getScaling() == 1) {
                        paramPAN_CtlPoint.scale(1.0D / (paramPrintOptions.getFactor2() / paramPrintOptions
                                .getFactor1()));
                    }
                    break;
                }
                paramPAN_CtlPoint.setPoint(0.0D, 0.0D);
                break;
            case 1:
                paramPAN_CtlPoint.setPoint(0.0D, 0.0D);
                break;
            case 2:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x / 2.0D, 0.0D);
                break;
            case 3:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x, 0.0D);
                break;
            case 4:
                paramPAN_CtlPoint.setPoint(0.0D, paramPAN_CtlPoint.y / 2.0D);
                break;
            case 5:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x / 2.0D, paramPAN_CtlPoint.y / 2.0D);
                break;
            case 6:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x, paramPAN_CtlPoint.y / 2.0D);
                break;
            case 7:
                paramPAN_CtlPoint.setPoint(0.0D, paramPAN_CtlPoint.y);
                break;
            case 8:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x / 2.0D, paramPAN_CtlPoint.y);
                break;
            case 9:
                paramPAN_CtlPoint.setPoint(paramPAN_CtlPoint.x, paramPAN_CtlPoint.y);
        }
        return paramPAN_CtlPoint;
    }

    /**
     * Renders one tile through the print clone. The device rectangle comes from the tile extents
     * and the graphics transform, and the clip is one pixel wider on every side to keep edge
     * lines. The clip is put back afterwards.
     */
    private void renderPage(CGraphics2D paramCGraphics2D, PrintOptions paramPrintOptions, int paramInt,
                            PAN_Rectangle paramPAN_Rectangle, double[] paramArrayOfDouble) {
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
        PAN_CtlRange localPAN_CtlRange1 = getRange(paramPrintOptions);
        Messages.debugMsg(50, "extents = " + localPAN_CtlRange1);
        PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle(paramPAN_Rectangle);
        PAN_CtlRange localPAN_CtlRange2 = computeTileExtents(paramPrintOptions, paramInt, localPAN_CtlRange1,
                localPAN_Rectangle);
        RenderOptions localRenderOptions = getPrintBean().getRenderOptions();
        localRenderOptions.setPen(paramArrayOfDouble);
        localRenderOptions.setBackground(16777215);
        if (paramPrintOptions.isForceToBlack()) {
            localRenderOptions.setForeground(0);
            localRenderOptions.enableMode(8388864);
        } else {
            localRenderOptions.disableMode(8388864);
        }
        localRenderOptions.enableMode(2097152);
        localRenderOptions.setNoPageBorder(true);
        if (hasFlagHint(localPAN_CtlFileInfo)) {
            localRenderOptions.enableMode(1);
        }
        // Large rectangles are rendered in bands; the fraction is the area divided by 480000
        // square points, for example 2400 x 2400 gives 12.
        long l = (long) (localPAN_Rectangle.getWidth() * localPAN_Rectangle.getHeight() / 480000.0D);
        if (l > 1L) {
            localRenderOptions.setFraction((int) l);
        }
        localRenderOptions.setPage(getPrintBean().getPage());
        localRenderOptions.setSource(localPAN_CtlRange2);
        if (paramCGraphics2D != null) {
            Transform2D localTransform2D = paramCGraphics2D.getTransform();
            localPAN_Rectangle.scale(localTransform2D.getScaleDouble());
            localPAN_Rectangle.translate(localTransform2D.getOffset());
        }
        localRenderOptions.setDestination(new Rectangle((int) Math.rint(localPAN_Rectangle.getX()),
                (int) Math.rint(localPAN_Rectangle.getY()), (int) Math.rint(localPAN_Rectangle.getWidth()),
                (int) Math.rint(localPAN_Rectangle.getHeight())));
        RenderOptions localRenderOptions2 = prepareRenderOptions(localRenderOptions);
        int i = localPAN_CtlFileInfo.getType();
        // For types 4, 3 and 6, header row or column flags are set when those headers are off.
        if ((i == 4) || (i == 3) || (i == 6)) {
            int j = localRenderOptions2.getModes();
            if (!paramPrintOptions.printSSRowHeaders()) {
                j |= 8192;
            }
            if (!paramPrintOptions.printSSColHeaders()) {
                j |= 16384;
            }
            localRenderOptions2.setModes(j);
        }
        try {
            localRenderOptions2.setThreaded(false);
            PAN_Shape localPAN_Shape = null;
            Graphics localGraphics = null;
            if (paramCGraphics2D != null) {
                localPAN_Shape = paramCGraphics2D.getClip();
                PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle(localPAN_Rectangle.getX() - 1.0D,
                        localPAN_Rectangle.getY() - 1.0D, localPAN_Rectangle.getWidth() + 2.0D,
                        localPAN_Rectangle.getHeight() + 2.0D);
                PAN_CtlPolygon localPAN_CtlPolygon = localPAN_Rectangle2.to2DPolygon(null);
                Transform2D localTransform2D2 = new Transform2D();
                paramCGraphics2D.getTransform().inverse(localTransform2D2);
                // The clip is in device units; the inverse graphics transform brings it back to
                // user space for setClip.
                paramCGraphics2D.setClip(localTransform2D2.transform(localPAN_CtlPolygon, localPAN_CtlPolygon)
                        .getBounds(localPAN_Rectangle2));
                localGraphics = paramCGraphics2D.getGraphics();
            }
            localRenderOptions2.setViewState(getPrintBean().getViewer().getViewState());
            getPrintBean().renderOntoGraphics(localGraphics, localRenderOptions2);
            drawMarkup(paramCGraphics2D, localRenderOptions2);
            if (localGraphics != null) {
                paramCGraphics2D.setClip(localPAN_Shape);
            }
        } catch (InterruptedException localInterruptedException) {
            Messages.msg("Rendering interrupted", localInterruptedException);
        }
    }

    /**
     * Pen widths are scaled from inches to device points. A new array is used, so the caller's pen
     * table is left unchanged.
     */
    protected RenderOptions prepareRenderOptions(RenderOptions paramRenderOptions) {
        paramRenderOptions.setPrinting(true);
        paramRenderOptions.setEnhanceThinLines(false);
        int i = getPointsPerInch();
        double[] arrayOfDouble1 = paramRenderOptions.getPen();
        if (arrayOfDouble1 != null) {
            double[] arrayOfDouble2 = new double[arrayOfDouble1.length];
            for (int j = 0; j < arrayOfDouble1.length; j++) {
                arrayOfDouble2[j] = (arrayOfDouble1[j] * i);
            }
            paramRenderOptions.setPen(arrayOfDouble2);
        }
        return paramRenderOptions;
    }

    protected boolean isSkipPage(int paramInt) {
        return false;
    }

    protected void setLineWidthFactor(MarkupBean paramMarkupBean, double paramDouble) {
        paramMarkupBean.setProperty("LineWidthFactor", new Double(paramDouble));
    }

    protected double getLineWidthFactor(MarkupBean paramMarkupBean) {
        Double localDouble = (Double) paramMarkupBean.getProperty("LineWidthFactor");
        return localDouble != null ? localDouble.doubleValue() : 1.0D;
    }

    protected void setMarkupForceToBlack(MarkupBean paramMarkupBean, boolean paramBoolean) {
        paramMarkupBean.setProperty("ForceToBlack", new Boolean(paramBoolean));
    }

    /**
     * Draws markups only when they are on and visible in the active bean and not in a walkthrough.
     * 3D pages shift the source by the difference between view and area centres. 2D pages use the
     * markup's own rotation and flip.
     */
    protected void drawMarkup(CGraphics2D paramCGraphics2D, RenderOptions paramRenderOptions) {
        if ((!getActiveBean().isMarkupModeEnabled()) || (!getActiveBean().isMarkupVisible())
                || (isWalkthroughActive())) {
            return;
        }
        MarkupBean localMarkupBean = getPrintBean().getMarkupBean();
        if ((localMarkupBean == null) || (localMarkupBean.getWorldExtents() == null)) {
            return;
        }
        RenderOptions localRenderOptions = new RenderOptions(paramRenderOptions);
        PAN_CtlRange localPAN_CtlRange1 = localRenderOptions.getSource();
        Rectangle localRectangle = localRenderOptions.getDestination().toRectangle();
        Transform2D localTransform2D = null;
        if (getPrintBean().is3dPage()) {
            if (!useModelClone(getPrintProperties().getOptions())) {
                localMarkupBean.setPageTransform(createPageTransform(localRectangle, localPAN_CtlRange1));
            }
            localPAN_CtlRange1.swapY();
            PrintOptions localPrintOptions = getPrintProperties().getOptions();
            PAN_CtlPoint localPAN_CtlPoint2 = getActiveBean().getController().getViewExtents()
                    .center();
            if (localPrintOptions.getArea() == 1) {
                localPAN_CtlRange1.offset(
                        localPAN_CtlPoint2.offset(getActiveBean().getViewExtents().center()));
                localRenderOptions.setSource(localPAN_CtlRange1);
            } else if (localPrintOptions.getArea() == 2) {
                localPAN_CtlRange1.offset(localPAN_CtlPoint2
                        .offset(localPrintOptions.getSelectedArea().center()));
                localRenderOptions.setSource(localPAN_CtlRange1);
            } else if (localPrintOptions.getArea() == 3) {
                PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean().getFileInfo();
                Hashtable localHashtable = localPAN_CtlFileInfo.getFilePrintSettings();
                if (localHashtable != null) {
                    PAN_CtlRange localPAN_CtlRange3 = (PAN_CtlRange) localHashtable
                            .get("sourceExtents");
                    if (localPAN_CtlRange3 != null) {
                        PAN_CtlRange localPAN_CtlRange2 = new PAN_CtlRange(localPAN_CtlRange3);
                        localPAN_CtlRange2.scale(localPAN_CtlFileInfo.getInsertion().scale);
                        localPAN_CtlRange2.translate(localPAN_CtlFileInfo.getInsertion().offset);
                        localPAN_CtlRange2.swapY();
                        localPAN_CtlRange1.offset(localPAN_CtlPoint2.offset(localPAN_CtlRange2.center()));
                        localRenderOptions.setSource(localPAN_CtlRange1);
                    }
                }
            }
        } else {
            if (getActiveBean().getFileType() == 5) {
                localRenderOptions.setPage(1);
            }
            localRenderOptions.setRotate(localMarkupBean.getRotationAngle());
            localRenderOptions.setFlip(localMarkupBean.getFlip());
            localTransform2D = ViewTransform.computeTransform(localRenderOptions);
        }
        localMarkupBean.setViewExtents(localPAN_CtlRange1);
        localMarkupBean.setDeviceExtents(localRectangle);
        getPrintBean().setBackground(Color.white);
        localMarkupBean.getGraphicsSource().setBackground(Color.white);
        Component localComponent = localMarkupBean.getImageCreator();
        localMarkupBean.setImageCreator(this.frame.getTopLevelParentFrame());
        try {
            boolean bool1 = getActiveBean().getProfile().getBoolean("Disable", "MarkupForceToBlack", false);
            double d1 = getLineWidthFactor(localMarkupBean);
            PAN_CtlPoint localPAN_CtlPoint = paramCGraphics2D.getTransform().getScale();
            // Markup line widths follow the average device scale, and the old factor is put back
            // afterwards. The image creator is always put back in finally.
            setLineWidthFactor(localMarkupBean, (localPAN_CtlPoint.x + localPAN_CtlPoint.y) * 0.5D);
            boolean bool2 = (!bool1) && (paramRenderOptions.isModeEnabled(8388864));
            setMarkupForceToBlack(getPrintBean().getMarkupBean(), bool2);
            localMarkupBean.paint(paramCGraphics2D.getGraphics(), localTransform2D, localRenderOptions.getPage());
            setLineWidthFactor(localMarkupBean, d1);
        } finally {
            localMarkupBean.setImageCreator(localComponent);
        }
    }

    /**
     * Expands %F, then formats page and tile fields. For spreadsheets the tile number and count
     * run across all tile groups on the page. Example: groups of 2 and 3 tiles at the second
     * group, index 1, give tile 3 of 5.
     */
    protected String formatHeaderText(String paramString, int paramInt) {
        if (paramString == null) {
            return null;
        }
        String str = expandHeaderText(paramString, paramInt);
        int tc = this.tileCount;
        int t = this.tileIndex;
        if (isSpreadsheet()) {
            tc = 0;
            for (Map.Entry localEntry : (Set<Map.Entry>) this.tileDimensionCache.entrySet()) {
                int tileNumber = ((Integer) localEntry.getKey()).intValue();
                Dimension tileDimension = (Dimension) localEntry.getValue();
                int i1 = tileDimension.width * tileDimension.height;
                tc += i1;
                if (tileNumber < this.tileNumber) {
                    t += i1;
                }
            }
        }
        return HeaderFormatter.format(str,
                isCompare3D() ? getCompareClone() : getPrintBean(),
                this.documentProperties, tc, t);
    }

    /** Replaces %F in the text with the matching header or footer stored in the file. */
    private String expandHeaderText(String paramString, int paramInt) {
        if (paramString == null) {
            return paramString;
        }
        Object localObject1 = getActiveBean().getFileInfo().getFilePrintSettings();
        PrintHeaders localPrintHeaders = null;
        if (localObject1 != null) {
            localPrintHeaders = new PrintHeaders();
            applyHeaderSettings(localPrintHeaders, (Hashtable) localObject1);
            applyFooterSettings(localPrintHeaders, (Hashtable) localObject1);
        }
        Object localObject2 = "";
        switch (paramInt) {
            case 0:
                localObject2 = "";
                break;
            case 1:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getTopLeftText() : "";
                break;
            case 2:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getTopCenterText() : "";
                break;
            case 3:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getTopRightText() : "";
                break;
            case 4:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getBottomLeftText() : "";
                break;
            case 5:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getBottomCenterText() : "";
                break;
            case 6:
                localObject2 = localPrintHeaders != null ? localPrintHeaders.getBottomRightText() : "";
        }
        if (localObject2 == null) {
            localObject2 = "";
        }
        String str1 = "";
        int i = 0;
        while (i < paramString.length()) {
            char c1 = paramString.charAt(i++);
            if (i < paramString.length()) {
                char c2 = paramString.charAt(i);
                if ((c1 == '%') && (c2 == 'F')) {
                    str1 = str1 + (String) localObject2;
                    i++;
                    continue;
                }
            }
            str1 = str1 + c1;
        }
        return str1;
    }

    /**
     * Spreadsheet tile sizes are cached for every group of the page on first use. The cache is
     * cleared only when the page changes or setActiveBean runs, so the options given on later calls
     * are ignored for that page.
     */
    protected int getTileCountFor(PrintOptions paramPrintOptions, PAN_Rectangle paramPAN_Rectangle) {
        Dimension localDimension = null;
        if (isSpreadsheet()) {
            if (this.tileDimensionCache.isEmpty()) {
                int i = getTileCount();
                for (int j = 1; j <= i; j++) {
                    Dimension localDimension2 = computeTileDimensions(paramPrintOptions, paramPAN_Rectangle, j);
                    this.tileDimensionCache.put(new Integer(j), localDimension2);
                }
            }
            localDimension = (Dimension) this.tileDimensionCache.get(new Integer(this.tileNumber));
        }
        if (localDimension == null) {
            localDimension = computeTileDimensions(paramPrintOptions, paramPAN_Rectangle, this.tileNumber);
        }
        return localDimension.width * localDimension.height;
    }

    /**
     * Grid size of a tile: one tile when limited or fitting, else the range divided by the tile
     * size in source units. Any error counts as one tile.
     */
    protected Dimension computeTileDimensions(PrintOptions paramPrintOptions, PAN_Rectangle paramPAN_Rectangle,
                                              int paramInt) {
        if (paramPrintOptions.isLimitedToOneTile()) {
            return new Dimension(1, 1);
        }
        PAN_CtlRange localPAN_CtlRange = getTileRange(paramPrintOptions, paramInt);
        double d1;
        double d3;
        int n;
        switch (paramPrintOptions.getScaling()) {
            case 1:
                d1 = 1.0D;
                try {
                    d1 = paramPrintOptions.getFactor2() / paramPrintOptions.getFactor1();
                    PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(paramPAN_Rectangle.getWidth(),
                            paramPAN_Rectangle.getHeight());
                    Util.convertPhysPoint(localPAN_CtlPoint, getPointsPerInch(), 0, paramPrintOptions
                            .getUnits() == 0 ? 0 : paramPrintOptions.getUnits() == 2 ? 2 : paramPrintOptions
                            .getUnits() == 3 ? 4 : 1);
                    localPAN_CtlPoint.x /= d1;
                    localPAN_CtlPoint.y /= d1;
                    if (isSpreadsheet()) {
                        return computeSpreadsheetTiles(paramInt, localPAN_CtlPoint);
                    }
                    d3 = Math.ceil(Math.abs(localPAN_CtlRange.width()) / localPAN_CtlPoint.x);
                    int m = (int) Math.ceil(Math.abs(localPAN_CtlRange.height()) / localPAN_CtlPoint.y);
                    return new Dimension((int) d3, m);
                } catch (Exception localException1) {
                    Messages.debugMsg("Failed to get tile count", localException1);
                    return new Dimension(1, 1);
                }
            case 0:
                return new Dimension(1, 1);
        }
        return new Dimension(1, 1);
    }

    /**
     * Counts the tiles a spreadsheet print area needs at the given tile size, in cells. A new tile
     * starts whenever the next cell is larger than the space left. The count starts at 1, and an
     * oversize first cell adds one more.
     */
    private Dimension computeSpreadsheetTiles(int paramInt, PAN_CtlPoint paramPAN_CtlPoint) {
        int[][] arrayOfInt1 = getPrintBean().getSpreadSheetDimensions(
                getPrintOptions().isUseFileSettings() ? getPrintInfo() : null);
        PAN_CtlRange localPAN_CtlRange = ((PAN_CtlRange[]) getRangeCache()
                .get(new Integer(getPrintBean().getPage())))[(paramInt - 1)];
        int i = 1;
        int[] arrayOfInt2 = arrayOfInt1[1];
        int j = (int) Math.round(paramPAN_CtlPoint.x);
        // The X axis subtracts the header size when column headers are printed, the Y axis when
        // row headers are printed.
        if (getPrintOptions().printSSColHeaders()) {
            j -= arrayOfInt2[0];
        }
        int k = j;
        for (int m = (int) localPAN_CtlRange.getMinX(); m <= localPAN_CtlRange.getMaxX(); m++) {
            // Index m + 1 skips the header entry at index 0. A print area that reaches the last
            // cell would read past the array here.
            if (k < arrayOfInt2[(m + 1)]) {
                k = j;
                i++;
            }
            k -= arrayOfInt2[(m + 1)];
        }
        int m = 1;
        int[] arrayOfInt3 = arrayOfInt1[0];
        int n = (int) Math.round(paramPAN_CtlPoint.y);
        if (getPrintOptions().printSSRowHeaders()) {
            n -= arrayOfInt3[0];
        }
        int i1 = n;
        for (int i2 = (int) localPAN_CtlRange.getMinY(); i2 <= localPAN_CtlRange.getMaxY(); i2++) {
            if (i1 < arrayOfInt3[(i2 + 1)]) {
                i1 = n;
                m++;
            }
            i1 -= arrayOfInt3[(i2 + 1)];
        }
        return new Dimension(i, m);
    }

    protected boolean isSpreadsheet() {
        return getPrintBean().getFileInfo().getType() == 4;
    }

    protected int getRangeCount(int paramInt) {
        HashMap localHashMap = getRangeCache();
        Integer localInteger = new Integer(paramInt);
        PAN_CtlRange[] arrayOfPAN_CtlRange = (PAN_CtlRange[]) localHashMap.get(localInteger);
        if (arrayOfPAN_CtlRange == null) {
            arrayOfPAN_CtlRange = computePageRanges();
            localHashMap.put(localInteger, arrayOfPAN_CtlRange);
        }
        return arrayOfPAN_CtlRange.length;
    }

    protected HashMap getRangeCache() {
        if (this.rangeCache == null) {
            this.rangeCache = new HashMap();
        }
        return this.rangeCache;
    }

    private boolean isSinglePrintArea() {
        Hashtable localHashtable = getPrintBean().getFileInfo().getFilePrintSettings();
        if (localHashtable == null) {
            return false;
        }
        int[] arrayOfInt1 = (int[]) localHashtable.get("horizontalPageBreaks");
        int[] arrayOfInt2 = (int[]) localHashtable.get("verticalPageBreaks");
        PAN_CtlRange[] arrayOfPAN_CtlRange = (PAN_CtlRange[]) localHashtable.get("printAreas");
        return ((arrayOfInt1 == null) || (arrayOfInt1.length == 0)) && ((arrayOfInt2 == null) || (arrayOfInt2.length == 0))
                && (arrayOfPAN_CtlRange != null) && (arrayOfPAN_CtlRange.length == 1);
    }

    /** Splits the spreadsheet page into cell ranges by its page breaks and print areas. */
    private PAN_CtlRange[] computePageRanges() {
        Hashtable localHashtable = getPrintBean().getFileInfo().getFilePrintSettings();
        int[] arrayOfInt1 = null;
        int[] arrayOfInt2 = null;
        PAN_CtlRange[] arrayOfPAN_CtlRange = null;
        if (localHashtable != null) {
            arrayOfInt1 = (int[]) localHashtable.get("horizontalPageBreaks");
            arrayOfInt2 = (int[]) localHashtable.get("verticalPageBreaks");
            // When file settings are on and the file has no fixed scale (fit-to-pages), its manual
            // page breaks are ignored.
            if ((this.printProperties.getOptions().isUseFileSettings())
                    && (((Integer) localHashtable.get("scale")).intValue() <= 0)) {
                arrayOfInt1 = null;
                arrayOfInt2 = null;
            }
            arrayOfPAN_CtlRange = (PAN_CtlRange[]) localHashtable.get("printAreas");
        }
        int[][] arrayOfInt = getPrintBean().getSpreadSheetDimensions(
                getPrintOptions().isUseFileSettings() ? getPrintInfo() : null);
        // Breaks at or past the last row or column are dropped so no empty trailing block is made.
        arrayOfInt1 = trimPageBreaks(arrayOfInt[0], arrayOfInt1);
        arrayOfInt2 = trimPageBreaks(arrayOfInt[1], arrayOfInt2);
        int[] arrayOfInt3;
        int i;
        if (arrayOfInt1 != null) {
            i = arrayOfInt1.length;
            arrayOfInt3 = new int[i + 1];
            System.arraycopy(arrayOfInt1, 0, arrayOfInt3, 0, i);
            // The last boundary is the final row or column, so the last block ends at the sheet
            // edge.
            arrayOfInt3[i] = (arrayOfInt[0].length - 1);
        } else {
            arrayOfInt3 = new int[]{arrayOfInt[0].length - 1};
        }
        int[] arrayOfInt4;
        if (arrayOfInt2 != null) {
            i = arrayOfInt2.length;
            arrayOfInt4 = new int[i + 1];
            System.arraycopy(arrayOfInt2, 0, arrayOfInt4, 0, i);
            arrayOfInt4[i] = (arrayOfInt[1].length - 1);
        } else {
            arrayOfInt4 = new int[]{arrayOfInt[1].length - 1};
        }
        ArrayList localArrayList = new ArrayList();
        int j = 0;
        int k = -1;
        // Blocks run from one past the previous break up to the break minus one. Example: breaks
        // {5} in 10 rows give rows 0..4 and 5..9.
        for (i = 0; i < arrayOfInt3.length; i++) {
            j = k + 1;
            k = arrayOfInt3[i] - 1;
            int m = 0;
            int n = -1;
            for (int i1 = 0; i1 < arrayOfInt4.length; i1++) {
                m = n + 1;
                n = arrayOfInt4[i1] - 1;
                addClippedRanges(new PAN_CtlRange(m, j, n, k), arrayOfPAN_CtlRange, localArrayList);
            }
        }
        return (PAN_CtlRange[]) localArrayList.toArray(new PAN_CtlRange[localArrayList.size()]);
    }

    /**
     * Trims the trailing breaks that are not below the last index. Returns null when every break
     * is at or past the end, which means the axis has no breaks.
     */
    private int[] trimPageBreaks(int[] paramArrayOfInt1, int[] paramArrayOfInt2) {
        if ((paramArrayOfInt2 == null) || (paramArrayOfInt2.length == 0)) {
            return paramArrayOfInt2;
        }
        if (paramArrayOfInt2[(paramArrayOfInt2.length - 1)] < paramArrayOfInt1.length - 1) {
            return paramArrayOfInt2;
        }
        int i = -1;
        for (int j = paramArrayOfInt2.length - 1; j >= 0; j--) {
            if (paramArrayOfInt2[j] < paramArrayOfInt1.length - 1) {
                i = j;
                break;
            }
        }
        int[] arrayOfInt = null;
        if (i != -1) {
            arrayOfInt = new int[i + 1];
            System.arraycopy(paramArrayOfInt2, 0, arrayOfInt, 0, arrayOfInt.length);
        }
        return arrayOfInt;
    }

    /**
     * Adds the parts of a block that fall inside any print area. The block is kept whole only when
     * nothing intersects and no print area is a valid non-empty range; otherwise a block outside
     * all areas is dropped.
     */
    private void addClippedRanges(PAN_CtlRange paramPAN_CtlRange,
                                  PAN_CtlRange[] paramArrayOfPAN_CtlRange, ArrayList paramArrayList) {
        if ((paramArrayOfPAN_CtlRange == null) || (paramArrayOfPAN_CtlRange.length == 0)) {
            paramArrayList.add(paramPAN_CtlRange);
            return;
        }
        boolean bool1 = false;
        boolean bool2 = false;
        for (int i = 0; i < paramArrayOfPAN_CtlRange.length; i++) {
            PAN_CtlRange localPAN_CtlRange1 = paramPAN_CtlRange.intersection(paramArrayOfPAN_CtlRange[i]);
            if (localPAN_CtlRange1 != null) {
                bool1 = true;
                paramArrayList.add(localPAN_CtlRange1);
            }
            if (!bool2) {
                PAN_CtlRange localPAN_CtlRange2 = paramArrayOfPAN_CtlRange[i];
                bool2 = (localPAN_CtlRange2.min.x >= 0.0D) && (localPAN_CtlRange2.min.y >= 0.0D)
                        && (localPAN_CtlRange2.max.x > localPAN_CtlRange2.min.x)
                        && (localPAN_CtlRange2.max.y > localPAN_CtlRange2.min.y);
            }
        }
        if ((!bool1) && (!bool2)) {
            paramArrayList.add(paramPAN_CtlRange);
        }
    }

    private PAN_CtlRange getSpreadsheetRange(int paramInt) {
        int i = getPrintBean().getPage();
        HashMap localHashMap = getRangeCache();
        Integer localInteger = new Integer(i);
        PAN_CtlRange[] arrayOfPAN_CtlRange = (PAN_CtlRange[]) localHashMap.get(localInteger);
        if (arrayOfPAN_CtlRange == null) {
            arrayOfPAN_CtlRange = computePageRanges();
            localHashMap.put(localInteger, arrayOfPAN_CtlRange);
        }
        return toSpreadsheetRange(arrayOfPAN_CtlRange[(paramInt - 1)],
                getPrintBean().getSpreadSheetDimensions(
                        getPrintOptions().isUseFileSettings() ? getPrintInfo() : null));
    }

    /** Converts a range of cells into spreadsheet coordinates from the row and column sizes. */
    private PAN_CtlRange toSpreadsheetRange(PAN_CtlRange paramPAN_CtlRange, int[][] paramArrayOfInt) {
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;
        int[] arrayOfInt1 = paramArrayOfInt[1];
        int n = 0;
        i = arrayOfInt1[0];
        while (n < paramPAN_CtlRange.getMinX()) {
            i += arrayOfInt1[(n + 1)];
            n++;
        }
        j = i;
        while (n <= paramPAN_CtlRange.getMaxX()) {
            j += arrayOfInt1[(n + 1)];
            n++;
        }
        int[] arrayOfInt2 = paramArrayOfInt[0];
        n = 0;
        k = arrayOfInt2[0];
        while (n < paramPAN_CtlRange.getMinY()) {
            k += arrayOfInt2[(n + 1)];
            n++;
        }
        m = k;
        while (n <= paramPAN_CtlRange.getMaxY()) {
            m += arrayOfInt2[(n + 1)];
            n++;
        }
        return new PAN_CtlRange(i, k, j, m);
    }

    private static boolean isPrintableFileType(PAN_CtlFileInfo paramPAN_CtlFileInfo) {
        switch (paramPAN_CtlFileInfo.getType()) {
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
     * Orientation 2 means automatic: landscape when the range is wider than tall.
     */
    protected int getEffectiveOrientation(PrintOptions paramPrintOptions) {
        int i = paramPrintOptions.getOrientation();
        if (paramPrintOptions.getOrientation() == 2) {
            i = getPageOrientation(paramPrintOptions);
        }
        return i;
    }

    public int getPageOrientation(PrintOptions paramPrintOptions) {
        PAN_CtlRange localPAN_CtlRange = null;
        try {
            localPAN_CtlRange = getRange(paramPrintOptions);
        } catch (Exception localException) {
        }
        // The small margin keeps a square range portrait against rounding.
        if ((localPAN_CtlRange != null) && (localPAN_CtlRange.getWidth() - localPAN_CtlRange.getHeight() > 1.0E-12D)) {
            return 1;
        }
        return 0;
    }

    /**
     * Sets from and to pages for mode 0 (all), 1 (current) and 2 (range); other modes give page 1.
     * An unknown page count caps at 8191. The lower end is raised to 1, but from is never checked
     * against to.
     */
    void clampPageRange(PrintOptions paramPrintOptions) {
        int i = getActiveBean().getPagesNumber() > 0 ? getActiveBean().getPagesNumber() : 8191;
        int i1;
        int j;
        int i2;
        switch (paramPrintOptions.getPages()) {
            case 0:
                j = 1;
                i2 = i;
                break;
            case 1:
                i1 = getActiveBean().getPage();
                if (i1 <= 0) {
                    PAN_CtlFileInfo localPAN_CtlFileInfo = getActiveBean().getFileInfo();
                    if (localPAN_CtlFileInfo != null) {
                        i1 = localPAN_CtlFileInfo.getInsertion().page;
                    }
                }
                j = i2 = i1 > 0 ? i1 : 1;
                break;
            case 2:
                j = paramPrintOptions.getFromPage();
                i2 = paramPrintOptions.getToPage();
                break;
            default:
                i2 = 1;
                j = 1;
        }
        if (i2 > i) {
            i2 = i;
        }
        if (j < 1) {
            j = 1;
        }
        paramPrintOptions.setFromPage(j);
        paramPrintOptions.setToPage(i2);
    }

    /**
     * Changes scaling to the form the tiler uses. Scaling 1 factor1 is turned into file units for
     * type 2. Scaling 2 (percent) becomes scaling 1 with factors per file type, or fit-to-page
     * when the percent is 0 or the type is not printable. Example: 50% on a type 1 file at 200 dpi
     * gives factor1 200 and factor2 0.5.
     */
    public void adjustScalingInfo(PrintOptions paramPrintOptions) {
        double d0;
        PAN_CtlFileInfo localPAN_CtlFileInfo = getPrintBean() == null ? getActiveBean().getFileInfo()
                : getPrintBean().getFileInfo();
        // A dpi of 1 or less means unknown, and 1000 is used.
        double d1 = localPAN_CtlFileInfo.getInsertion().dpi.x > 1.0D ? localPAN_CtlFileInfo.getInsertion().dpi.x
                : 1000.0D;
        switch (localPAN_CtlFileInfo.getInsertion().units) {
            case 0:
                d0 = d1;
                break;
            case 2:
                d0 = 25.4D;
                break;
            case 4:
                d0 = 1440.0D;
                break;
            case 5:
                d0 = 2.54D;
                break;
            case 6:
                d0 = 0.254D;
                break;
            case 7:
                d0 = 0.0254D;
                break;
            case 8:
                d0 = 2.54E-005D;
                break;
            case 9:
                d0 = 0.08333333333333333D;
                break;
            case 10:
                d0 = 0.027777777777777776D;
                break;
            case 11:
                d0 = 1.5782828282828283E-005D;
                break;
            case 12:
                d0 = 1000.0D;
                break;
            case 13:
                d0 = 10000.0D;
                break;
            case 14:
                d0 = 25400.0D;
                break;
            case 15:
                d0 = 1000000.0D;
                break;
            default:
                d0 = 1.0D;
        }
        double d2 = 1.0D / Util.getConversionFactor(paramPrintOptions.getUnits(), 600.0D);
        double d3;
        double d4;
        double d5;
        switch (paramPrintOptions.getScaling()) {
            case 1:
                d3 = paramPrintOptions.getFactor1();
                if (localPAN_CtlFileInfo.getType() == 2) {
                    if (localPAN_CtlFileInfo.getInsertion().scale.x != 0.0D) {
                        d3 *= 0.5D * (Math.abs(localPAN_CtlFileInfo.getInsertion().scale.x) + Math.abs(
                                localPAN_CtlFileInfo
                                        .getInsertion().scale.y));
                    }
                    if ((localPAN_CtlFileInfo.getInsertion().units == 0)
                            && (localPAN_CtlFileInfo.getInsertion().dpi.x > 1.0D)
                            && (localPAN_CtlFileInfo.getInsertion().dpi.y > 1.0D)) {
                        d3 *= 0.5D * (localPAN_CtlFileInfo.getInsertion().dpi.x + localPAN_CtlFileInfo
                                .getInsertion().dpi.y);
                    }
                }
                paramPrintOptions.setFactor1(d3);
                break;
            case 2:
                if (!isPrintableFileType(localPAN_CtlFileInfo)) {
                    paramPrintOptions.setScaling(0);
                    break;
                }
                d4 = paramPrintOptions.getScale() / 100.0D;
                if ((d4 > 0.0D) && (localPAN_CtlFileInfo.getType() == 2)) {
                    d5 = 1.0D;
                    if (localPAN_CtlFileInfo.getInsertion().scale.x != 0.0D) {
                        d5 = 0.5D * (Math.abs(localPAN_CtlFileInfo.getInsertion().scale.x) + Math.abs(
                                localPAN_CtlFileInfo
                                        .getInsertion().scale.y));
                    }
                    double d6 = d5 * d0;
                    double d7 = d4;
                    paramPrintOptions.setScaling(1);
                    paramPrintOptions.setUnits(1);
                    paramPrintOptions.setFactor1(d6);
                    paramPrintOptions.setFactor2(d7);
                } else if ((d4 > 0.0D) && (localPAN_CtlFileInfo.getType() == 1)) {
                    d5 = 200.0D;
                    if ((localPAN_CtlFileInfo.getInsertion().dpi.x != 0.0D)
                            && (localPAN_CtlFileInfo.getInsertion().dpi.x != 1.0D)) {
                        d5 = 0.5D * (Math.abs(localPAN_CtlFileInfo.getInsertion().dpi.x) + Math.abs(
                                localPAN_CtlFileInfo
                                        .getInsertion().dpi.y));
                    }
                    double d6 = d5;
                    double d7 = d4;
                    paramPrintOptions.setScaling(1);
                    paramPrintOptions.setUnits(1);
                    paramPrintOptions.setFactor1(d6);
                    paramPrintOptions.setFactor2(d7);
                } else if (d4 > 0.0D) {
                    d5 = 1440.0D;
                    double d6 = d4;
                    paramPrintOptions.setScaling(1);
                    paramPrintOptions.setUnits(1);
                    paramPrintOptions.setFactor1(d5);
                    paramPrintOptions.setFactor2(d6);
                } else {
                    paramPrintOptions.setScaling(0);
                }
                break;
        }
    }

    /**
     * Applies the margins, then makes room for headers. Top headers push the top edge down to at
     * least their height. Bottom footers pull the bottom edge up so they fit above the original
     * bottom.
     */
    protected void applyMarginsAndHeaders(PrintProperties paramPrintProperties, PAN_CtlRange paramPAN_CtlRange,
                                          PAN_Rectangle paramPAN_Rectangle) {
        double d1 = paramPAN_Rectangle.getY() + paramPAN_Rectangle.getHeight();
        applyMargins(paramPrintProperties.getMargins(), paramPAN_CtlRange, paramPAN_Rectangle);
        PrintHeaders localPrintHeaders = paramPrintProperties.getHeaders();
        CFont localCFont = localPrintHeaders.getFont();
        int i = getTopHeaderLines(localPrintHeaders);
        int j = getBottomHeaderLines(localPrintHeaders);
        double d2;
        if (i > 0) {
            d2 = localCFont.getHeight();
            int k = (int) Math.rint(d2 * i) * getPointsPerInch() / 72;
            if (paramPAN_Rectangle.getY() < k) {
                paramPAN_Rectangle.setHeight(paramPAN_Rectangle.getHeight() - (k - paramPAN_Rectangle.getY()));
                paramPAN_Rectangle.setY(k);
            }
        }
        if (j > 0) {
            d2 = localCFont.getHeight();
            int m = (int) Math.rint(d2 * j) * getPointsPerInch() / 72;
            if (paramPAN_Rectangle.getY() + paramPAN_Rectangle.getHeight() + m > d1) {
                paramPAN_Rectangle.setHeight(d1 - m - paramPAN_Rectangle.getY());
            }
        }
    }

    /**
     * Line count is the most lines in any top slot, with %r as the line break. Empty slots count
     * 0.
     */
    private int getTopHeaderLines(PrintHeaders paramPrintHeaders) {
        int i = 0;
        String str = "%r";
        String str1 = paramPrintHeaders.getTopLeftText();
        if ((str1 != null) && (str1.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str1, str).length);
        }
        String str2 = paramPrintHeaders.getTopCenterText();
        if ((str2 != null) && (str2.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str2, str).length);
        }
        String str3 = paramPrintHeaders.getTopRightText();
        if ((str3 != null) && (str3.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str3, str).length);
        }
        return i;
    }

    private int getBottomHeaderLines(PrintHeaders paramPrintHeaders) {
        int i = 0;
        String str = "%r";
        String str1 = paramPrintHeaders.getBottomLeftText();
        if ((str1 != null) && (str1.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str1, str).length);
        }
        String str2 = paramPrintHeaders.getBottomCenterText();
        if ((str2 != null) && (str2.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str2, str).length);
        }
        String str3 = paramPrintHeaders.getBottomRightText();
        if ((str3 != null) && (str3.length() > 0)) {
            i = Math.max(i, StringUtil.splitOnDelimiter(str3, str).length);
        }
        return i;
    }

    /**
     * May be called from another thread, since the flag is volatile. The loops stop at the next
     * tile, and 3D changes are undone at once.
     */
    public void printingCanceled() {
        this.cancelled = true;
        restoreModelState();
        Messages.msg("Printing canceled ...");
    }

    /**
     * Gets camera position, target and up from the view with ID -1. When there is none, it uses an
     * isometric view at six times the model radius looking at the origin with Z up. Returns false
     * only for null arguments.
     */
    protected boolean computeViewPoints(PAN_CtlPoint paramPAN_CtlPoint1, PAN_CtlPoint paramPAN_CtlPoint2,
                                        PAN_CtlPoint paramPAN_CtlPoint3) {
        if ((paramPAN_CtlPoint1 == null) || (paramPAN_CtlPoint2 == null) || (paramPAN_CtlPoint3 == null)) {
            return false;
        }
        PAN_VIEW[] arrayOfPAN_VIEW = getPrintBean().getController().getViewNames();
        PAN_VIEW localPAN_VIEW = null;
        for (int i = 0; (arrayOfPAN_VIEW != null) && (i < arrayOfPAN_VIEW.length); i++) {
            if (arrayOfPAN_VIEW[i].getID() == -1) {
                localPAN_VIEW = arrayOfPAN_VIEW[i];
                break;
            }
        }
        PAN_CtlRange localPAN_CtlRange = getPrintBean().getPageSizeEx().getMaxExtents();
        double d1 = localPAN_CtlRange.getRadius() * 6.0D;
        if (localPAN_VIEW != null) {
            HMatrix localHMatrix = localPAN_VIEW.getViewMatrix().invert(null);
            paramPAN_CtlPoint1.setPoint(localHMatrix.transform(new double[]{0.0D, 0.0D, 0.0D, 1.0D},
                    null));
            paramPAN_CtlPoint2.setPoint(localHMatrix.transform(new double[]{0.0D, 0.0D, -1.0D, 1.0D},
                    null));
            paramPAN_CtlPoint3.setPoint(localHMatrix.transform(new double[]{0.0D, 1.0D, 0.0D, 0.0D},
                    null));
            long l = localPAN_VIEW.getViewFlags();
            // View flag 0x10 makes the camera relative to the model centre; flag 1 puts the eye on
            // the same line, radius*6 + 1 from the target.
            if ((l & 0x10) != 0L) {
                PAN_CtlPoint localPAN_CtlPoint = localPAN_CtlRange.center(null);
                paramPAN_CtlPoint1.offset(localPAN_CtlPoint);
                paramPAN_CtlPoint2.offset(localPAN_CtlPoint);
            }
            if ((l & 1L) != 0L) {
                paramPAN_CtlPoint1.add(paramPAN_CtlPoint2, -1.0D);
                paramPAN_CtlPoint1.normalize();
                paramPAN_CtlPoint1.scale(d1 + 1.0D).add(paramPAN_CtlPoint2, 1.0D);
            }
        } else {
            paramPAN_CtlPoint1.setPoint(d1, d1, d1);
            paramPAN_CtlPoint1.scale(Math.sqrt(0.3333333333333333D));
            paramPAN_CtlPoint2.setPoint(0.0D, 0.0D, 0.0D);
            paramPAN_CtlPoint3.setPoint(0.0D, 0.0D, 1.0D);
        }
        return true;
    }

    /** Builds a look-at view matrix from the camera position, target and up direction. */
    protected HMatrix buildViewMatrix(PAN_CtlPoint paramPAN_CtlPoint1, PAN_CtlPoint paramPAN_CtlPoint2,
                                      PAN_CtlPoint paramPAN_CtlPoint3) {
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint(paramPAN_CtlPoint1).scale(-1.0D);
        PAN_CtlPoint localPAN_CtlPoint2 = new PAN_CtlPoint(paramPAN_CtlPoint2).translate(localPAN_CtlPoint1).normalize()
                .scale(-1.0D);
        PAN_CtlPoint localPAN_CtlPoint3 = new PAN_CtlPoint(paramPAN_CtlPoint3).cross(localPAN_CtlPoint2).normalize();
        PAN_CtlPoint localPAN_CtlPoint4 = localPAN_CtlPoint2.cross(localPAN_CtlPoint3);
        return new HMatrix(new double[][]{
                {localPAN_CtlPoint3.x, localPAN_CtlPoint3.y, localPAN_CtlPoint3.z,
                        localPAN_CtlPoint3.dot(localPAN_CtlPoint1)},
                {localPAN_CtlPoint4.x, localPAN_CtlPoint4.y, localPAN_CtlPoint4.z,
                        localPAN_CtlPoint4.dot(localPAN_CtlPoint1)},
                {localPAN_CtlPoint2.x, localPAN_CtlPoint2.y, localPAN_CtlPoint2.z,
                        localPAN_CtlPoint2.dot(localPAN_CtlPoint1)},
                {0.0D, 0.0D, 0.0D, 1.0D}});
    }

    protected HMatrix getViewMatrix() {
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint();
        PAN_CtlPoint localPAN_CtlPoint2 = new PAN_CtlPoint();
        PAN_CtlPoint localPAN_CtlPoint3 = new PAN_CtlPoint();
        computeViewPoints(localPAN_CtlPoint1, localPAN_CtlPoint2, localPAN_CtlPoint3);
        return buildViewMatrix(localPAN_CtlPoint1, localPAN_CtlPoint2, localPAN_CtlPoint3);
    }

    /** Maps the given 3D range onto the device rectangle, combined with the cached model-view matrix. */
    protected PageTransform createPageTransform(final Rectangle paramRectangle,
                                                final PAN_CtlRange paramPAN_CtlRange) {
        if (this.cachedModelMatrix == null) {
            this.cachedModelMatrix = new HMatrix(getPrintBean().getController().get3DModelViewTransform());
        }
        double d1 = Math.max(paramPAN_CtlRange.getDepth() / 200.0D, 1.0E-009D);
        double d2 = paramPAN_CtlRange.getMinZ() - d1;
        double d3 = paramPAN_CtlRange.getMaxZ() + d1 - d2;
        double d4 = paramRectangle.width / paramPAN_CtlRange.getWidth();
        double d5 = paramRectangle.x - paramPAN_CtlRange.getMinX() * d4;
        double d6 = -paramRectangle.height / paramPAN_CtlRange.getHeight();
        double d7 = paramRectangle.y - paramPAN_CtlRange.getMaxY() * d6;
        double d8 = -1.0D / d3;
        double[] arrayOfDouble = {d4, 0.0D, 0.0D, d5, 0.0D, d6, 0.0D, d7, 0.0D, 0.0D, d8, d2 * d8, 0.0D, 0.0D, 0.0D,
                1.0D};
        final HMatrix localHMatrix = new HMatrix(arrayOfDouble).mult(this.cachedModelMatrix);
        Transform local1 = new Transform() {
            private HMatrix matrix = localHMatrix;

            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint paramAnonymousPAN_CtlPoint1,
                                          PAN_CtlPoint paramAnonymousPAN_CtlPoint2) {
                return this.matrix.transform(paramAnonymousPAN_CtlPoint1, paramAnonymousPAN_CtlPoint2);
            }
        };
        Transform local2 = new Transform() {
            private HMatrix matrix = localHMatrix.invert(null);

            @Override
            public PAN_CtlPoint transform(PAN_CtlPoint paramAnonymousPAN_CtlPoint1,
                                          PAN_CtlPoint paramAnonymousPAN_CtlPoint2) {
                return this.matrix.transform(paramAnonymousPAN_CtlPoint1, paramAnonymousPAN_CtlPoint2);
            }
        };
        // Reports identity and no view state, so markup code uses the matrices as given.
        return new PageTransform(local1, local2) {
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
     * Copies the on-screen camera, lights and modifiers to the print bean for the active page.
     * With area 0 the model is centred on its box. Other pages get a default view and render mode.
     * The markup transforms are then set twice: once for the model, once for the model plus
     * markups.
     */
    protected void configure3DOptions(PrintOptions paramPrintOptions) {
        TreeModifier localTreeModifier = new TreeModifier();
        localTreeModifier.setPmiTextRenderingStyle(getProfile().getInteger("Options", "PmiTextRenderingStyle", 0));
        localTreeModifier.setPerspectiveMode(getProfile().getBoolean("SMView", "Perspective", false));
        HMatrix localHMatrix1 = HMatrix.IDENTITY();
        PAN_CtlPoint localPAN_CtlPoint1 = new PAN_CtlPoint();
        PAN_CtlPoint localPAN_CtlPoint2 = new PAN_CtlPoint();
        PAN_CtlPoint localPAN_CtlPoint3 = new PAN_CtlPoint();
        PAN_CtlRange localPAN_CtlRange = null;
        if (getPrintBean().getPage() == getActiveBean().getPage()) {
            Vue3DController localVue3DController = getActiveBean().getController().get3DController();
            VueCamera localVueCamera = localVue3DController.getCamera();
            localTreeModifier.setWalkthroughMode(localVueCamera.isWalkthrough());
            localVueCamera.getModelTransform(localHMatrix1);
            localVueCamera.getCameraPosition(localPAN_CtlPoint1);
            localVueCamera.getCameraTargetPosition(localPAN_CtlPoint2);
            localVueCamera.getCameraUpDirection(localPAN_CtlPoint3);
            if (paramPrintOptions.getArea() == 0) {
                PAN_CtlRange localPAN_CtlRange1 = localVue3DController.getVueEntity().getEntityInfo().getBoundingBox(null);
                PAN_CtlRange localPAN_CtlRange2 = localPAN_CtlRange1.getMaxExtents(localPAN_CtlRange1);
                HMatrix localHMatrix2 = localVue3DController.getVueEntity().getEntityTransform().getCompleteTransform(null);
                localPAN_CtlRange = Vue3DUtil.transform(localHMatrix2, localPAN_CtlRange2, null, localPAN_CtlRange2);
                if (localVueCamera.isWalkthrough()) {
                    PAN_CtlPoint localPAN_CtlPoint4 = localHMatrix1.transform(localPAN_CtlRange.center(), null).scale(-1.0D);
                    localHMatrix1 = HMatrix.IDENTITY().translate(localPAN_CtlPoint4, true).mult(localHMatrix1);
                    PAN_CtlPoint localPAN_CtlPoint5 = new PAN_CtlPoint(localPAN_CtlPoint2).offset(localPAN_CtlPoint1).normalize();
                    localPAN_CtlPoint2.setPoint(0.0D, 0.0D, 0.0D);
                    localPAN_CtlPoint1.setPoint(localPAN_CtlPoint2);
                    localPAN_CtlPoint1.add(localPAN_CtlPoint5, -localPAN_CtlRange.getRadius());
                } else {
                    PAN_CtlPoint localPAN_CtlPoint4 = localPAN_CtlRange.center();
                    PAN_CtlPoint localPAN_CtlPoint5 = localHMatrix1.transform(localPAN_CtlPoint4, localPAN_CtlPoint4)
                            .scale(-1.0D);
                    localHMatrix2.loadIdentity();
                    localHMatrix2.translate(localPAN_CtlPoint5, true);
                    localHMatrix1 = localHMatrix2.mult(localHMatrix1);
                }
            }
            localTreeModifier.setNodeModifiers(localVue3DController.getModifiers());
            applyLighting(localVue3DController, localTreeModifier);
            // Only the active-page path changes shared 3D state, so only it needs
            // restoreModelState.
            this.modelStateChanged = true;
        } else {
            localPAN_CtlRange = getPrintBean().getPageSizeEx().getMaxExtents();
            localHMatrix1.translate(localPAN_CtlRange.center(null).scale(-1.0D), true);
            computeViewPoints(localPAN_CtlPoint1, localPAN_CtlPoint2, localPAN_CtlPoint3);
            localTreeModifier.setIsLightSet(false);
            NodeModifier localNodeModifier = new NodeModifier(0);
            localNodeModifier.setRenderMode(getProfile().getInteger("SMVIEW", "CURRENTRENDERMODE", 1));
            localNodeModifier.addType(8);
            localTreeModifier.setNodeModifiers(new NodeModifier[]{localNodeModifier});
            this.modelStateChanged = false;
        }
        localTreeModifier.setModelTransform(localHMatrix1);
        localTreeModifier.setCameraPosition(localPAN_CtlPoint1);
        localTreeModifier.setCameraTargetPosition(localPAN_CtlPoint2);
        localTreeModifier.setCameraUpDirection(localPAN_CtlPoint3);
        HMatrix localHMatrix3 = buildViewMatrix(localPAN_CtlPoint1, localPAN_CtlPoint2, localPAN_CtlPoint3);
        this.cachedModelMatrix = localHMatrix3.mult(localHMatrix1, null);
        if ((paramPrintOptions.getArea() == 0) && (getPrintBean().getMarkupBean() != null)) {
            getPrintBean().getMarkupBean().setDeviceExtents(getPrintBean().getClientRect());
            PAN_CtlRange localPAN_CtlRange3 = new PAN_CtlRange(localPAN_CtlRange);
            localPAN_CtlRange3.moveTo(localHMatrix3.getTranslation(null));
            PageTransform localPageTransform1 = createPageTransform(getPrintBean().getClientRect(),
                    localPAN_CtlRange3);
            getPrintBean().getMarkupBean().setPageTransform(localPageTransform1);
            localPAN_CtlRange3.swapY();
            getPrintBean().getMarkupBean().setViewExtents(localPAN_CtlRange3);
            PAN_CtlRange localPAN_CtlRange4 = getPrintBean().getMarkupBean().getWorldExtents();
            if (localPAN_CtlRange4 != null) {
                localPAN_CtlRange4.swapY();
                localPAN_CtlRange4.min.z = localPAN_CtlRange3.getMinZ();
                localPAN_CtlRange4.max.z = localPAN_CtlRange3.getMaxZ();
                localPAN_CtlRange4.add(localPAN_CtlRange3);
                localPAN_CtlRange3.setRange(localPAN_CtlRange4);
                localPAN_CtlRange3.moveTo(localHMatrix3.getTranslation(null));
                PageTransform localPageTransform2 = createPageTransform(getPrintBean().getClientRect(), localPAN_CtlRange3);
                getPrintBean().getMarkupBean().setPageTransform(localPageTransform2);
                localPAN_CtlRange3.swapY();
                getPrintBean().getMarkupBean().setViewExtents(localPAN_CtlRange3);
            }
        }
        if (localTreeModifier != null) {
            getPrintBean().getController().set3DState(localTreeModifier);
        }
    }

    private void applyLighting(Vue3DController paramVue3DController, TreeModifier paramTreeModifier) {
        VueLighting localVueLighting = paramVue3DController.getLighting();
        int i = localVueLighting.getMaxSources();
        int j = 0;
        for (int k = 0; k < i; k++) {
            if (localVueLighting.isEnabled(k)) {
                j++;
            }
        }
        if (j > 0) {
            paramTreeModifier.setIsLightSet(true);
            paramTreeModifier.setAmbientLight(localVueLighting.getAmbientLight());
            PAN_CtlPoint[] arrayOfPAN_CtlPoint = new PAN_CtlPoint[j];
            int[] arrayOfInt = new int[j];
            int k = 0;
            for (int m = 0; m < i; m++) {
                if (localVueLighting.isEnabled(m)) {
                    arrayOfInt[k] = Util.jToWinRGB(localVueLighting.getColor(m));
                    arrayOfPAN_CtlPoint[k] = localVueLighting.getPosition(m, null);
                    k++;
                }
            }
            paramTreeModifier.setNumLightSources(j);
            paramTreeModifier.setLightColors(arrayOfInt);
            paramTreeModifier.setLightPositions(arrayOfPAN_CtlPoint);
        } else {
            paramTreeModifier.setIsLightSet(false);
        }
    }

    protected void restoreModelState() {
        if (this.modelStateChanged) {
            this.modelStateChanged = false;
            getPrintBean().getController().restore3DState(null);
        }
    }

    protected String getDocumentName() {
        DocID localDocID = getActiveBean().getDocID();
        if (localDocID != null) {
            String str1 = localDocID.getDocName();
            if ((str1 != null) && (str1.trim().length() > 0)) {
                return str1;
            }
        }
        PAN_CtlFileInfo localPAN_CtlFileInfo = getActiveBean().getFileInfo();
        if (localPAN_CtlFileInfo == null) {
            return "Unnamed" + System.currentTimeMillis();
        }
        String str2 = localPAN_CtlFileInfo.getFileName();
        int i = str2.lastIndexOf("\\");
        if (i < 0) {
            i = str2.lastIndexOf("/");
        }
        if (i > 0) {
            return str2.substring(i + 1);
        }
        return str2;
    }

    protected boolean shouldRenderHeaders() {
        return false;
    }

    /** Drops the pen table when every entry is -1 (unset). */
    protected void normalizePen(PrintPenSettings paramPrintPenSettings) {
        double[] arrayOfDouble = paramPrintPenSettings.getPen();
        boolean bool = true;
        if (arrayOfDouble != null) {
            for (int i = 0; i < arrayOfDouble.length; i++) {
                if (arrayOfDouble[i] != -1.0D) {
                    bool = false;
                    break;
                }
            }
            if (bool) {
                paramPrintPenSettings.setPen(null);
            }
        }
    }

    private Vue3DController get3DPageController(int paramInt) {
        Vue3DController localVue3DController = null;
        VueBean localVueBean = this.contextBean != null ? this.contextBean : getActiveBean();
        if (localVueBean.is3dPage()) {
            localVue3DController = localVueBean.getController().get3DController().getPageController(paramInt);
        }
        return localVue3DController;
    }

    protected void copyHighlights(int paramInt) {
        if (getActiveBean().getPage() != paramInt) {
            return;
        }
        Vector localVector = new Vector();
        Enumeration localEnumeration = getActiveBean().getController()
                .get2DController().getHighlight()
                .getHighlights();
        while (localEnumeration.hasMoreElements()) {
            localVector.addElement(localEnumeration.nextElement());
        }
        Vec2DShowEntity[] arrayOfVec2DShowEntity = new Vec2DShowEntity[localVector.size()];
        localVector.copyInto(arrayOfVec2DShowEntity);
        getPrintBean().getController().get2DController()
                .setHighlight(arrayOfVec2DShowEntity);
    }

    public void preview(Graphics paramGraphics, Image paramImage, Dimension paramDimension1,
                        Dimension paramDimension2, PAN_CtlPoint paramPAN_CtlPoint, int paramInt1, int paramInt2,
                        int paramInt3) {
        paintPreview(paramGraphics, paramImage, paramDimension1, paramDimension2, paramPAN_CtlPoint, paramInt1, paramInt2,
                paramInt3);
    }

    /**
     * Preview of one tile. The graphics are scaled from paper points to the preview size, swapping
     * paper sides in landscape. For comparisons the page number names the view to show.
     */
    protected void paintPreview(Graphics paramGraphics, Image paramImage, Dimension paramDimension1,
                                Dimension paramDimension2, PAN_CtlPoint paramPAN_CtlPoint, int paramInt1, int paramInt2,
                                int paramInt3) {
        if (isComparing()) {
            if ((paramInt1 > 0) && (paramInt1 <= getViewCount())) {
                selectCompareView(paramInt1);
            }
            paramInt1 = getPrintBean().getPage();
        }
        CGraphics2D localCGraphics2D = Graphics2DFactory
                .createGraphics2D(paramGraphics);
        this.tileIndex = paramInt3;
        this.tileNumber = paramInt2;
        PrintOptions localPrintOptions = this.printProperties.getOptions();
        PAN_CtlDimensions localObject = localPrintOptions.getPaperDimensions();
        double d1;
        double d2;
        if (getEffectiveOrientation(localPrintOptions) == 1) {
            d1 = localObject.getHeight();
            d2 = localObject.getWidth();
        } else {
            d1 = localObject.getWidth();
            d2 = localObject.getHeight();
        }
        PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(paramDimension2.width / d1,
                paramDimension2.height / d2);
        Transform2D localObject1 = localCGraphics2D.getTransform();
        localObject1.scale(localPAN_CtlPoint);
        localObject1.translate(paramPAN_CtlPoint);
        localCGraphics2D.setTransform(localObject1);
        PAN_Rectangle localPAN_Rectangle1 = new PAN_Rectangle();
        PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle();
        PrintProperties localPrintProperties = prepareTile(paramInt1, localPAN_Rectangle1, localPAN_Rectangle2);
        if (localPrintProperties != null) {
            renderTile(localCGraphics2D, localPrintProperties, paramInt3, localPAN_Rectangle1, localPAN_Rectangle2);
        }
        restoreModelState();
    }

    /**
     * The tile cache is per page, so it is cleared only on a real page change.
     */
    public void setPage(int paramInt) {
        if (getPrintBean().getPage() != paramInt) {
            switchPage(paramInt);
            this.tileDimensionCache.clear();
        }
    }

    protected void switchPage(int paramInt) {
        VueBean localVueBean = getPrintBean();
        localVueBean.setPage(paramInt);
        if (!localVueBean.is3dPage()) {
            copyLayerVisibility(localVueBean, localVueBean);
        }
    }

    /**
     * Reads comma-separated thicknesses from the profile in points. mm and inch are converted and
     * dot is used as is. A bad value logs and counts as 0.
     */
    protected double[] getThicknessScale() {
        Profile localProfile = getProfile();
        String str1 = null;
        String str2 = null;
        double[] arrayOfDouble = null;
        str1 = localProfile.getString("PrintOptions", "ThicknessScale", null);
        if (str1 != null) {
            str2 = localProfile.getString("PrintOptions", "ThicknessScaleUnits", "dot");
            StringTokenizer localStringTokenizer = new StringTokenizer(str1, ",");
            int i = localStringTokenizer.countTokens();
            if (i > 0) {
                int j = 0;
                arrayOfDouble = new double[i];
                while (localStringTokenizer.hasMoreTokens()) {
                    String str3 = localStringTokenizer.nextToken();
                    double d1 = 0.0D;
                    try {
                        d1 = Profile.parseDouble(str3);
                    } catch (ParseException localParseException) {
                        Messages.error("Error reading thickness from profile " + localParseException);
                    }
                    if (str2.equals("mm")) {
                        d1 = d1 * getPointsPerInch() / 25.4D;
                    } else if (str2.equals("inch")) {
                        d1 *= getPointsPerInch();
                    }
                    arrayOfDouble[j] = d1;
                    j++;
                }
            }
        }
        return arrayOfDouble;
    }

    /** Turns off the layers that are not printable; returns whether any viewport state changed. */
    private static boolean copyLayerVisibility(VueBean paramVueBean1, VueBean paramVueBean2) {
        PAN_VIEWPORT[] arrayOfPAN_VIEWPORT1 = paramVueBean1.getViewportsState();
        PAN_VIEWPORT[] arrayOfPAN_VIEWPORT2 = paramVueBean2.getViewportsState();
        if ((arrayOfPAN_VIEWPORT1 == null) || (arrayOfPAN_VIEWPORT2 == null)) {
            return false;
        }
        boolean bool = false;
        for (int i = 0; (i < arrayOfPAN_VIEWPORT1.length) && (i < arrayOfPAN_VIEWPORT2.length); i++) {
            PAN_LAYER[] arrayOfPAN_LAYER1 = arrayOfPAN_VIEWPORT1[i].getLayers();
            PAN_LAYER[] arrayOfPAN_LAYER2 = arrayOfPAN_VIEWPORT2[i].getLayers();
            if ((arrayOfPAN_LAYER1 != null) && (arrayOfPAN_LAYER2 != null)) {
                for (int j = 0; (j < arrayOfPAN_LAYER1.length) && (j < arrayOfPAN_LAYER2.length); j++) {
                    byte b = arrayOfPAN_LAYER1[j].isPrintable() ? arrayOfPAN_LAYER1[j].getState() : 0;
                    if (arrayOfPAN_LAYER2[j].getState() != b) {
                        arrayOfPAN_LAYER2[j].setState(b);
                        bool = true;
                    }
                }
            }
        }
        if (bool) {
            paramVueBean2.setViewportsState(arrayOfPAN_VIEWPORT2);
        }
        return bool;
    }

    /**
     * Assumes the print bean has at least as many layers as the active bean.
     */
    private void syncLayerStates() {
        PAN_LAYER[] arrayOfPAN_LAYER1 = getActiveBean().getLayersState();
        PAN_LAYER[] arrayOfPAN_LAYER2 = getPrintBean().getLayersState();
        if ((arrayOfPAN_LAYER1 == null) || (arrayOfPAN_LAYER2 == null)) {
            return;
        }
        boolean bool = false;
        for (int i = 0; i < arrayOfPAN_LAYER1.length; i++) {
            if (arrayOfPAN_LAYER2[i].getState() != arrayOfPAN_LAYER1[i].getState()) {
                arrayOfPAN_LAYER2[i].setState(arrayOfPAN_LAYER1[i].getState());
                bool = true;
            }
        }
        if (bool) {
            getPrintBean().setLayersState(arrayOfPAN_LAYER2);
        }
    }

    void setTopBean(VueBean paramVueBean) {
        this.contextBean = paramVueBean;
    }

    protected void setCompareBean(CompareVueBean paramCompareVueBean) {
        this.compareBean = paramCompareVueBean;
    }

    protected CompareVueBean getCompareBean() {
        return this.compareBean;
    }

    protected void setCompareClone(CompareVueBean paramCompareVueBean) {
        this.compareClone = paramCompareVueBean;
    }

    protected CompareVueBean getCompareClone() {
        return this.compareClone;
    }

    protected boolean isComparing() {
        return this.compareBean != null;
    }

    protected boolean isCompare3D() {
        return (isComparing()) && (getCompareBean().is3DMode());
    }

    protected boolean isCompare2D() {
        return (isComparing()) && (getCompareBean().is2DMode());
    }

    protected void selectCompareView(int paramInt) {
        this.selectedView = paramInt;
        bindActiveBeanForView(paramInt);
        bindPrintBeanForView(paramInt);
    }

    /**
     * Views 1 and 2 select one side of the comparison and others the whole compare bean. In 3D
     * both use the base bean, and the view state chooses what shows.
     */
    private void bindActiveBeanForView(int paramInt) {
        if (isCompare3D()) {
            this.activeBean = getCompareBean().getBaseVueBean();
        } else {
            switch (paramInt) {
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

    private void bindPrintBeanForView(int paramInt) {
        if (isCompare3D()) {
            this.printBean = getCompareClone().getBaseVueBean();
        } else {
            switch (paramInt) {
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
        applyCompareViewerMode(paramInt);
    }

    /**
     * 2D views 3, 4 and 5 show only additions, deletions or unchanged parts. In 3D, views 1 and 2
     * map to states 2 and 1, and others to 3.
     */
    private void applyCompareViewerMode(int paramInt) {
        if (isCompare2D()) {
            getCompareClone().enableAdditions(paramInt == 3);
            getCompareClone().enableDeletions(paramInt == 4);
            getCompareClone().enableUnchanged(paramInt == 5);
        } else if (isCompare3D()) {
            int i;
            switch (paramInt) {
                case 1:
                    i = 2;
                    break;
                case 2:
                    i = 1;
                    break;
                default:
                    i = 3;
            }
            getCompareClone().getBaseVueBean().getViewer().setViewState(i);
        }
    }

    protected int getSelectedView() {
        return this.selectedView;
    }

    /**
     * 2D comparisons print 5 views, 3D ones 3, others 2.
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

    private Hashtable buildCompareTiles() {
        PrintOptions localPrintOptions = this.printProperties.getOptions();
        clampPageRange(localPrintOptions);
        int i = 1;
        int j = getViewCount();
        Hashtable localHashtable1 = new Hashtable();
        for (int k = i; k <= j; k++) {
            Dimension localDimension;
            if (localPrintOptions.getScaling() == 0) {
                localDimension = new Dimension(1, 1);
            } else {
                localDimension = getTileDimensions();
                if (localDimension.width * localDimension.height > getTileLimit()) {
                    localDimension.width = 1;
                    localDimension.height = 1;
                }
            }
            Hashtable localHashtable2 = new Hashtable();
            localHashtable2.put(new Integer(1), localDimension);
            localHashtable1.put(new Integer(k), localHashtable2);
        }
        return localHashtable1;
    }

    protected void printComparison() {
        printComparisonPages(false);
    }

    /**
     * Each compare view prints as one page, using the same tile loop as printPageRange; the event
     * payload is the view number.
     */
    protected void printComparisonPages(boolean paramBoolean) {
        clampPageRange(this.printProperties.getOptions());
        PAN_Rectangle localPAN_Rectangle1 = new PAN_Rectangle();
        PAN_Rectangle localPAN_Rectangle2 = new PAN_Rectangle();
        int i = getViewCount();
        for (int j = 1; j <= i; j++) {
            selectCompareView(j);
            PrintProperties localPrintProperties = prepareTile(getPrintBean().getPage(), localPAN_Rectangle1,
                    localPAN_Rectangle2);
            if (localPrintProperties != null) {
                for (this.tileIndex = 0; (this.tileIndex < this.tileCount) && (!this.cancelled); this.tileIndex += 1) {
                    notifyVuePrintEvent(2, this, new Integer(j));
                    CGraphics2D localCGraphics2D = createGraphics();
                    try {
                        renderTile(localCGraphics2D, localPrintProperties, this.tileIndex, localPAN_Rectangle1,
                                localPAN_Rectangle2);
                    } finally {
                        if (localCGraphics2D != null) {
                            localCGraphics2D.dispose();
                            localCGraphics2D = null;
                        }
                    }
                }
                restoreModelState();
                notifyPagePrinted(getPrintBean().getPage());
                if (paramBoolean) {
                    PAN_CtlReleaseData localPAN_CtlReleaseData = new PAN_CtlReleaseData(2, 6, null);
                    if (getPrintBean().is3dPage()) {
                        getPrintBean().getController().get3DController().simplifyModel(
                                localPAN_CtlReleaseData);
                    } else {
                        getPrintBean().getController().get2DController().simplifyModel(
                                localPAN_CtlReleaseData);
                    }
                }
            }
        }
    }

    protected static boolean useModelClone(PrintOptions paramPrintOptions) {
        return (!paramPrintOptions.isHighResolution()) && (!paramPrintOptions.isSendPageAsImage());
    }

    protected static boolean hasFlagHint(PAN_CtlFileInfo paramPAN_CtlFileInfo) {
        return (paramPAN_CtlFileInfo != null) && ((paramPAN_CtlFileInfo.getHints() & 0x800) != 0);
    }

    /**
     * The model clone needs a real window to render. It takes the page's view state from the
     * on-screen controller and refits unless printing the current view. Errors are logged and the
     * print goes on.
     */
    protected void setupModelClone(PrintOptions paramPrintOptions) {
        try {
            createPrintWindow();
            Vue3DController localVue3DController1 = getPrintBean().getController().get3DController();
            if (localVue3DController1 != null) {
                if ((paramPrintOptions.getArea() == 0) && (getPrintBean().getMarkupBean() != null)
                        && (getPrintBean().isMarkupVisible())) {
                    getPrintBean().getMarkupBean().setDeviceExtents(getPrintBean().getClientRect());
                    getPrintBean().setMarkupVisible(false);
                    localVue3DController1.setDefaultView();
                    getPrintBean().setMarkupVisible(true);
                }
                localVue3DController1.setDefaultView();
                localVue3DController1.getSettings().setOptionBackgroundColor(Color.white);
                if (paramPrintOptions.isForceToBlack()) {
                    NodeModifier localNodeModifier = new NodeModifier(0);
                    localNodeModifier.setType(2);
                    localNodeModifier.setColor(0);
                    localVue3DController1.setModifier(localNodeModifier);
                }
                Vue3DController localVue3DController2 = getActiveBean().getController().get3DController()
                        .getPageController(getPrintBean().getPage());
                if ((localVue3DController2 != null) && (localVue3DController2.getViewExtents(null) != null)) {
                    localVue3DController1.setViewState(localVue3DController2.getViewState());
                    if (paramPrintOptions.getArea() != 1) {
                        localVue3DController1.recenter(true);
                        localVue3DController1.zoomFit();
                    }
                }
                // Runs outside the null check above, so a page without an on-screen controller
                // ends in the catch.
                localVue3DController1.getSettings().setOptionDefaultForegroundColor(
                        localVue3DController2.getSettings().getOptionDefaultForegroundColor());
            }
        } catch (Exception localException) {
            Messages.error("Failed to setup model clone!", localException);
        }
    }

    /** Puts a print clone that is not displayable into a hidden window sized to the printable area. */
    private void createPrintWindow() {
        try {
            if (!getPrintBean().isDisplayable()) {
                this.printWindow = new Window(getVueFrame());
                this.printWindow.add(getPrintBean());
                if ((getPrintBean() instanceof CompareVueBean)) {
                    CompareVueBean localCompareVueBean = (CompareVueBean) getPrintBean();
                    this.printWindow.add(localCompareVueBean.getBaseVueBean());
                    this.printWindow.add(localCompareVueBean.getComparedVueBean());
                }
                PAN_Rectangle localPAN_Rectangle = getPrintableRectangle();
                int i = (int) localPAN_Rectangle.getWidth();
                int j = (int) localPAN_Rectangle.getHeight();
                this.printWindow.setSize(i, j);
                getPrintBean().getClientArea().setBounds(0, 0, i, j);
                this.printWindow.addNotify();
            }
        } catch (Throwable localThrowable) {
            Messages.error("Failed to setup model clone!", localThrowable);
        }
    }

    private void disposePrintWindow() {
        if (this.printWindow != null) {
            this.printWindow.dispose();
            this.printWindow = null;
        }
    }

    protected boolean isWalkthroughActive() {
        VueBean localVueBean = this.contextBean != null ? this.contextBean : getActiveBean();
        if (localVueBean.is3dPage()) {
            if (localVueBean.getPage() == getPrintBean().getPage()) {
                Vue3DController localVue3DController = localVueBean.getController()
                        .get3DController();
                return localVue3DController != null ? localVue3DController.getCamera()
                        .isWalkthrough() : false;
            }
        }
        return false;
    }

    /**
     * Only spreadsheets using file settings take them from the file. The first properties are kept
     * in filePrintProperties, so each page starts from the user's settings, not the last page's.
     */
    protected void applyFileSettings() {
        if ((!this.printProperties.getOptions().isUseFileSettings()) || (!isSpreadsheet())) {
            return;
        }
        if (this.filePrintProperties == null) {
            this.filePrintProperties = this.printProperties;
        }
        PrintProperties localPrintProperties = new PrintProperties(this.filePrintProperties);
        Hashtable localHashtable = getPrintBean().getFileInfo().getFilePrintSettings();
        if (localHashtable != null) {
            applyFilePrintSettings(localPrintProperties, localHashtable);
        }
    }

    /**
     * Order matters: applyPrintProperties resets the paper, so the dimensions are set again before
     * the scale. Flag 0x20 sets landscape, 0x200 and 0x400 keep file headers and footers, and 0x2
     * prints cell headers.
     */
    private void applyFilePrintSettings(PrintProperties paramPrintProperties, Hashtable paramHashtable) {
        int i = ((Integer) paramHashtable.get("flags")).intValue();
        PrintOptions localPrintOptions = paramPrintProperties.getOptions();
        localPrintOptions.setOrientation((i & 0x20) != 0 ? 1 : 0);
        applyOffsetFlags(localPrintOptions, i);
        PAN_CtlDimensions localPAN_CtlDimensions = getPaperSizeFromSettings(paramHashtable);
        // Paper size comes back in inches and is stored in points: 8.5 inches is 612.
        localPAN_CtlDimensions.setWidth(localPAN_CtlDimensions.getWidth() * 72.0D);
        localPAN_CtlDimensions.setHeight(localPAN_CtlDimensions.getHeight() * 72.0D);
        localPrintOptions.setPaperDimensions(localPAN_CtlDimensions);
        localPrintOptions.setPaperSize(getPaperSizeCode(paramHashtable));
        applyPrintProperties(paramPrintProperties);
        localPrintOptions.setPaperDimensions(localPAN_CtlDimensions);
        localPrintOptions.setScaling(2);
        localPrintOptions.setScale(computeScalePercent(paramHashtable));
        PrintHeaders localPrintHeaders = paramPrintProperties.getHeaders();
        if ((i & 0x200) != 0) {
            applyHeaderSettings(localPrintHeaders, paramHashtable);
        } else {
            localPrintHeaders.setTopLeftText("");
            localPrintHeaders.setTopCenterText("");
            localPrintHeaders.setTopRightText("");
        }
        if ((i & 0x400) != 0) {
            applyFooterSettings(localPrintHeaders, paramHashtable);
        } else {
            localPrintHeaders.setBottomLeftText("");
            localPrintHeaders.setBottomCenterText("");
            localPrintHeaders.setBottomRightText("");
        }
        paramPrintProperties.setMargins(getMarginsFromSettings(paramHashtable));
        boolean bool = (i & 0x2) != 0;
        localPrintOptions.setPrintSSColHeaders(bool);
        localPrintOptions.setPrintSSRowHeaders(bool);
        applyPrintProperties(paramPrintProperties);
    }

    /**
     * Flags 0x80 and 0x100 centre horizontally and vertically; both together give type 5, and
     * neither gives type 1.
     */
    private void applyOffsetFlags(PrintOptions paramPrintOptions, int paramInt) {
        paramPrintOptions.setOffsetType(1);
        if (((paramInt & 0x80) != 0) && ((paramInt & 0x100) != 0)) {
            paramPrintOptions.setOffsetType(5);
        } else if ((paramInt & 0x80) != 0) {
            paramPrintOptions.setOffsetType(2);
        } else if ((paramInt & 0x100) != 0) {
            paramPrintOptions.setOffsetType(4);
        }
    }

    protected void applyPrintProperties(PrintProperties paramPrintProperties) {
        setPrintProperties(paramPrintProperties);
    }

    private void applyHeaderSettings(PrintHeaders paramPrintHeaders, Hashtable paramHashtable) {
        String[] arrayOfString = (String[]) paramHashtable.get("header");
        if (arrayOfString != null) {
            if (arrayOfString[0] != null) {
                paramPrintHeaders.setTopLeftText(arrayOfString[0]);
            }
            if (arrayOfString[1] != null) {
                paramPrintHeaders.setTopCenterText(arrayOfString[1]);
            }
            if (arrayOfString[2] != null) {
                paramPrintHeaders.setTopRightText(arrayOfString[2]);
            }
        }
    }

    private void applyFooterSettings(PrintHeaders paramPrintHeaders, Hashtable paramHashtable) {
        String[] arrayOfString = (String[]) paramHashtable.get("footer");
        if (arrayOfString != null) {
            if (arrayOfString[0] != null) {
                paramPrintHeaders.setBottomLeftText(arrayOfString[0]);
            }
            if (arrayOfString[1] != null) {
                paramPrintHeaders.setBottomCenterText(arrayOfString[1]);
            }
            if (arrayOfString[2] != null) {
                paramPrintHeaders.setBottomRightText(arrayOfString[2]);
            }
        }
    }

    /** Returns the file's scale, or the scale fitting its print areas into fitWidth x fitHeight pages. */
    private double computeScalePercent(Hashtable paramHashtable) {
        double d1 = 0.0D;
        double d2 = 0.0D;
        // A positive file scale is used as is. Otherwise the scale is the smallest ratio fitting
        // every print area into fitWidth x fitHeight pages, capped at 100%. A count of 0 or less
        // means no limit on that axis.
        d2 = ((Integer) paramHashtable.get("scale")).intValue();
        if (d2 > 0.0D) {
            d1 = d2;
        } else {
            int i = ((Integer) paramHashtable.get("fitWidth")).intValue();
            int j = ((Integer) paramHashtable.get("fitHeight")).intValue();
            if (i <= 0) {
                i = 2147483647;
            }
            if (j <= 0) {
                j = 2147483647;
            }
            PAN_CtlDimensions localPAN_CtlDimensions = getPaperDimensions3();
            int k = getPointsPerInch();
            localPAN_CtlDimensions.setWidth(localPAN_CtlDimensions.getWidth() / k);
            localPAN_CtlDimensions.setHeight(localPAN_CtlDimensions.getHeight() / k);
            PrintMargins localPrintMargins = getMarginsFromSettings(paramHashtable);
            double d3 = localPAN_CtlDimensions.getWidth() - localPrintMargins.getLeft() - localPrintMargins.getRight();
            double d4 = localPAN_CtlDimensions.getHeight() - localPrintMargins.getTop() - localPrintMargins.getBottom();
            localPAN_CtlDimensions.setWidth(d3);
            localPAN_CtlDimensions.setHeight(d4);
            PAN_CtlDimensions[] arrayOfPAN_CtlDimensions = getPrintAreaDimensions(paramHashtable);
            double d5 = 1.0D;
            for (int m = 0; m < arrayOfPAN_CtlDimensions.length; m++) {
                double d6 = arrayOfPAN_CtlDimensions[m].getWidth();
                double d7 = arrayOfPAN_CtlDimensions[m].getHeight();
                // Print area sizes are divided by 1440 to match the printable size in inches.
                d5 = Math.min(d5, Math.min(localPAN_CtlDimensions.getWidth() * i / (d6 / 1440.0D), localPAN_CtlDimensions
                        .getHeight()
                        * j / (d7 / 1440.0D)));
            }
            d1 = d5 * 100.0D;
        }
        return d1;
    }

    /**
     * Without print areas the whole sheet is measured, with the header row and column only when
     * flag 0x2 is set.
     */
    private PAN_CtlDimensions[] getPrintAreaDimensions(Hashtable paramHashtable) {
        PAN_CtlRange[] arrayOfPAN_CtlRange = (PAN_CtlRange[]) paramHashtable.get("printAreas");
        int[][] arrayOfInt = getPrintBean().getSpreadSheetDimensions(getPrintInfo());
        int[] arrayOfInt1 = arrayOfInt[1];
        int[] arrayOfInt2 = arrayOfInt[0];
        boolean bool = (((Integer) paramHashtable.get("flags")).intValue() & 0x2) != 0;
        Object localObject = null;
        PAN_CtlDimensions[] arrayOfPAN_CtlDimensions;
        if ((arrayOfPAN_CtlRange == null) || (arrayOfPAN_CtlRange.length == 0)) {
            int i = 0;
            for (int j = bool ? 0 : 1; j < arrayOfInt1.length; j++) {
                i += arrayOfInt1[j];
            }
            int k = 0;
            for (int m = bool ? 0 : 1; m < arrayOfInt2.length; m++) {
                k += arrayOfInt2[m];
            }
            PAN_CtlDimensions localPAN_CtlDimensions = new PAN_CtlDimensions(i, k);
            arrayOfPAN_CtlDimensions = new PAN_CtlDimensions[]{localPAN_CtlDimensions};
        } else {
            arrayOfPAN_CtlDimensions = new PAN_CtlDimensions[arrayOfPAN_CtlRange.length];
            for (int j = 0; j < arrayOfPAN_CtlRange.length; j++) {
                int m = bool ? arrayOfInt1[0] : 0;
                int n = (int) arrayOfPAN_CtlRange[j].getMinX();
                int i1 = (int) arrayOfPAN_CtlRange[j].getMaxX();
                for (int i2 = n; i2 <= i1; i2++) {
                    m += arrayOfInt1[(i2 + 1)];
                }
                int k = bool ? arrayOfInt2[0] : 0;
                int i2 = (int) arrayOfPAN_CtlRange[j].getMinY();
                int i3 = (int) arrayOfPAN_CtlRange[j].getMaxY();
                for (int i4 = i2; i4 <= i3; i4++) {
                    k += arrayOfInt2[(i4 + 1)];
                }
                arrayOfPAN_CtlDimensions[j] = new PAN_CtlDimensions(m, k);
            }
        }
        return arrayOfPAN_CtlDimensions;
    }

    /**
     * File margins are in inches, stored top, left, bottom, right, and are raised to at least the
     * hardware margins.
     */
    private PrintMargins getMarginsFromSettings(Hashtable paramHashtable) {
        float[] arrayOfFloat = (float[]) paramHashtable.get("pageMargins");
        PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle();
        localPAN_Rectangle.setRectangle(getPrintableRectangle());
        PAN_CtlRange localPAN_CtlRange = getPrintRange(localPAN_Rectangle);
        PrintMargins localPrintMargins = new PrintMargins();
        int i = getPointsPerInch();
        double d1 = localPAN_CtlRange.min.y / i;
        localPrintMargins.setTop(arrayOfFloat[0] >= d1 ? arrayOfFloat[0] : d1);
        double d2 = localPAN_CtlRange.min.x / i;
        localPrintMargins.setLeft(arrayOfFloat[1] >= d2 ? arrayOfFloat[1] : d2);
        d1 = localPAN_CtlRange.max.y / i;
        localPrintMargins.setBottom(arrayOfFloat[2] >= d1 ? arrayOfFloat[2] : d1);
        d2 = localPAN_CtlRange.max.x / i;
        localPrintMargins.setRight(arrayOfFloat[3] >= d2 ? arrayOfFloat[3] : d2);
        return localPrintMargins;
    }

    /** Returns the size in inches of the paper stored in the file's print settings. */
    private PAN_CtlDimensions getPaperSizeFromSettings(Hashtable paramHashtable) {
        int i = ((Integer) paramHashtable.get("paperSize")).intValue();
        Object localObject1 = null;
        switch (i) {
            case 0:
                localObject1 = PrintOptions.getPaperSizeDimensions(1);
                break;
            case 1:
                localObject1 = PrintOptions.getPaperSizeDimensions(5);
                break;
            case 2:
                localObject1 = PrintOptions.getPaperSizeDimensions(7);
                break;
            case 3:
                localObject1 = PrintOptions.getPaperSizeDimensions(8);
                break;
            case 4:
                localObject1 = PrintOptions.getPaperSizeDimensions(9);
                break;
            case 5:
                localObject1 = PrintOptions.getPaperSizeDimensions(11);
                break;
            case 6:
                localObject1 = PrintOptions.getPaperSizeDimensions(12);
                break;
            case 7:
                localObject1 = PrintOptions.getPaperSizeDimensions(13);
                break;
            case 8:
                localObject1 = PrintOptions.getPaperSizeDimensions(17);
                break;
            case 9:
                localObject1 = PrintOptions.getPaperSizeDimensions(20);
                break;
            case 10:
                localObject1 = PrintOptions.getPaperSizeDimensions(27);
                break;
            case 11:
                localObject1 = PrintOptions.getPaperSizeDimensions(28);
                break;
            case 12:
                localObject1 = PrintOptions.getPaperSizeDimensions(13);
                break;
            case 13:
                localObject1 = PrintOptions.getPaperSizeDimensions(37);
                break;
            case 14:
                localObject1 = PrintOptions.getPaperSizeDimensions(69);
                break;
            case 15:
                localObject1 = PrintOptions.getPaperSizeDimensions(7);
                break;
            case 16:
                localObject1 = PrintOptions.getPaperSizeDimensions(93);
                break;
            case 17:
                localObject1 = PrintOptions.getPaperSizeDimensions(1);
                break;
            case 18:
                localObject1 = PrintOptions.getPaperSizeDimensions(3);
                break;
            case 19:
                localObject1 = PrintOptions.getPaperSizeDimensions(69);
                break;
            default:
                localObject1 = PrintOptions.getPaperSizeDimensions(1);
        }
        double d1 = ((PAN_CtlDimensions) localObject1).getWidth() / 72.0D;
        double d2 = ((PAN_CtlDimensions) localObject1).getHeight() / 72.0D;
        return new PAN_CtlDimensions(d1, d2);
    }

    private int getPaperSizeCode(Hashtable paramHashtable) {
        int i = 1;
        int j = ((Integer) paramHashtable.get("paperSize")).intValue();
        switch (j) {
            case 0:
                i = 1;
                break;
            case 1:
                i = 5;
                break;
            case 2:
                i = 7;
                break;
            case 3:
                i = 8;
                break;
            case 4:
                i = 9;
                break;
            case 5:
                i = 11;
                break;
            case 6:
                i = 12;
                break;
            case 7:
                i = 13;
                break;
            case 8:
                i = 17;
                break;
            case 9:
                i = 20;
                break;
            case 10:
                i = 27;
                break;
            case 11:
                i = 28;
                break;
            case 12:
                i = 13;
                break;
            case 13:
                i = 37;
                break;
            case 14:
                i = 69;
                break;
            case 15:
                i = 7;
                break;
            case 16:
                i = 93;
                break;
            case 17:
                i = 1;
                break;
            case 18:
                i = 3;
                break;
            case 19:
                i = 69;
                break;
            default:
                i = 1;
        }
        return i;
    }

    /**
     * A limit of 0 or less means no limit.
     */
    public final int getTileLimit() {
        int i = getProfile().getInteger("PrintOptions", "TILELIMIT", PrintOptions.DEFAULT_TILE_LIMIT);
        if (i > 0) {
            return i;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * A clone on the active page copies its view state. Otherwise the active markup's saved view
     * state and coordinate systems for the page are applied.
     */
    void syncViewState() {
        if (!getPrintBean().isMarkupModeEnabled()) {
            return;
        }
        if ((getPrintBean() != getActiveBean()) && (getPrintBean().getPage() == getActiveBean().getPage())) {
            getPrintBean().getController()
                    .setViewState(getActiveBean().getController().getViewState());
        } else {
            Markup localMarkup = getPrintBean().getMarkupBean().getActiveMarkup();
            if (localMarkup == null) {
                return;
            }
            ViewStateTable localViewStateTable = (ViewStateTable) localMarkup.getUserData("ViewState");
            if (localViewStateTable != null) {
                ViewState localViewState = localViewStateTable.getStateForPage(getPrintBean().getPage());
                if (localViewState != null) {
                    getPrintBean().getController().setViewState(localViewState);
                }
            }
            LayerSetUserData.applyMarkupLayerSets(getPrintBean(), localMarkup);
            CoordinateSystemMarkupHandler.applyMarkupSystems(getPrintBean(),
                    localMarkup);
        }
    }
}
