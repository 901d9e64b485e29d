package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.CollaborationDisabledException;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Authorization;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlFileOptions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ViewState;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupPropertyHolder;
import com.melsanor.model.BandListView;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Layer;
import com.melsanor.util.Messages;
import com.melsanor.util.PackagePathUtil;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.Renderable;
import com.melsanor.util.Resources;
import com.melsanor.util.FeatureTable;
import com.melsanor.util.Util;
import com.melsanor.view.ComponentFactory;
import com.melsanor.view.OffscreenViewRenderer;
import com.melsanor.view.OverlayRendition;
import com.melsanor.view.ViewRenderer;
import com.melsanor.view.Watermark;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueconnection.ServerControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class VueBean extends ScrolledComponent implements RenderTypes {
    private static final String EVALUATION_COPY_WARNING = "Evaluation copy";
    private static final Dimension DEFAULT_SIZE = new Dimension(650, 440);
    private static final Object MARKUP_SUFFIX_LOCK = new Object();
    private static int markupSuffixCounter = 1;

    /**
     * The VueBeanController object.
     */
    private VueBeanController       m_controller    = null;

    /**
     * The ViewRenderer object.
     */
    private ViewRenderer            m_view          = null;


    /**
     * The ViewTransform object.
     */
    private ViewTransform           m_transform     = null;

    /**
     * The currently loaded document.
     */
    private Document2   m_document      = null;

    private final Object m_documentLock = new Object();

    private final Vector                m_importedFiles = new Vector();


    /**
     * The ServerControl object.
     */
    private ServerControl           m_control       = null;

    /**
     * The DMSInfo object.
     */
    private DMSInfo                 m_dmsInfo       = null;

    /**
     * The VueEventBroadcaster object.
     */
    private VueEventBroadcaster m_broadcaster;
    private final Object m_broadcasterLock = new Object();

    /**
     * The JobGroup object.
     */
    private JobGroup                m_jobGroup      = null;

    /**
     * The current state of the VueBean.
     */
    private String                  m_state         = "CLIENT_IDLE";

    /**
     * The list of supported rendering formats.
     */
    private final Hashtable m_supFormats = new Hashtable(21);

    /**
     * The selected rendering format.
     */
    private String                  m_format        = "";

    /**
     * A flag indicating whether to use enhanced metafile rendering (if available).
     */
    private boolean                  m_emfEnabled   = false;

    /**
     * The interactive loading flag.
     */
    private boolean                 m_interactiveLoading = false;

    /**
     * The MarkupBean
     */
    private MarkupBean m_markupBean = null;

    /**
     * The markup visibility flag.
     */
    private boolean                 m_isMarkupVisible = true;

    /**
     * The CollaborationBean
     */
    private CollaborationBean m_clbBean = null;

    /**
     * The user name.
     */
    private String                  m_user = null;

    /**
     * The profile object.
     */
    private Profile                 m_profile = null;

    /**
     * The heavy weight client area state flag.
     */
    private boolean                 m_clientAreaHeavy = false;

    /**
     * The 3d page container.
     */
    private Component m_3dClientArea = null;
    private Component m_2dClientArea = null;

    private Stack                   m_extentsStack = new Stack();

    private final Object m_fileLock = new Object();

    private VueMouseToolManager     m_mtm;

    /**
     * The previous view bounds, in frame coordinates.
     */
    private Rectangle        m_bounds = null;

    /**
     * Flag indicating whether the viewExtents have been explicitly set while opening a file.
     */
    private boolean                 m_viewExtentsModified = false;

    /**
     * Flags used to maintain zoom-fit during resize.
     */
    private int                     FLAG_ZOOM_NONE = 0;
    private int                     FLAG_ZOOM_PAGE_WIDTH = 1;
    private int                     FLAG_ZOOM_PAGE_HEIGHT = 2;

    /**
     * The maintain zoom-fit status.
     */
    private int                     m_maintainZoom = FLAG_ZOOM_NONE;
    private boolean m_maintainZoomEnabled = false;
    private final Object m_3dClientAreaLock = new Object();

    /**
     * Constructor.
     */
    public VueBean() {
        this("AUTO");
    }

    /**
     * Constructor.
     * @param format Preferred rendering format.
     */
    public VueBean(String format) {
        // replace TILED with AUTO
        if (format.equals("TILED")) {
            format = "AUTO";
        }

        m_2dClientArea = new ClientArea();
        if (Beans.isDesignTime()) {
            setSize(new Dimension(210, 140));
        } else {
            setSize(DEFAULT_SIZE);
        }

        // create the broadcaster
        setVueEventBroadcaster(new VueEventBroadcaster());

        // set the default layout
        setLayout(new BorderLayout());

        // set the client area
        setClientArea(m_2dClientArea);

        if (!Beans.isDesignTime()) {
            // create the scrollbars
            m_glassPane = new ScrollbarController(this);
        }
        // initialize the supported formats
        initSupportedFormats();
        normalizeFormat(format);

        // create the servercontrol object.
        setServerControl(new ServerControl());

        // create the VueBeanController object.
        m_controller = new VueBeanController(this);

        // create the default renderer
        m_view = new OffscreenViewRenderer(this);

        // create the transform
        m_transform = new ViewTransform();

        // set the default destination rect
        applyDeviceExtents(new Rectangle(DEFAULT_SIZE));

        // create the mouse tool manager
        m_mtm = new VueMouseToolManager(this);
        resetMouseTools();

        // lookahead is disabled by default
        setLookAheadEnabled(false);
    }


    /**
     * Returns the lock guarding the document.
     * @return The document lock.
     */
    private final Object getDocumentLock() {
        return m_documentLock;
    }

    Document2 getDocument3() {
        synchronized (getDocumentLock()) {
            return m_document;
        }
    }

    protected void setDocument(Document2 document) {
        synchronized (getDocumentLock()) {
            this.m_document = document;
        }
    }

    /**
     * Sets the profile.
     * @param profile The profile object.
     */
    public void setProfile(Profile profile) {
        if (profile == null) {
            throw new NullPointerException("Attempting to set a null profile");
        }

        m_profile = profile;
    }

    /**
     * Returns the profile.
     * @return The profile object.
     */
    public Profile getProfile() {
        return (m_profile != null) ? m_profile : getServerControl().getProfile();
    }

    /**
     * Returns the FeatureTable instance.
     * @return The FeatureTable instance.
     */
    final FeatureTable getFeatureChecker() {
        return FeatureTable.getInstance();
    }

    /**
     * Returns the VueBeanController object.
     * @return The VueBeanController object.
     */
    public VueBeanController getController() {
        return m_controller;
    }

    /**
     * Returns the ViewRenderer object.
     * @return The ViewRenderer object.
     */
    public ViewRenderer getViewer() {
        return m_view;
    }

    /**
     * Sets the ViewRenderer.
     * @param view The ViewRenderer object.
     */
    protected void setViewer(ViewRenderer view) {
        // The same renderer is a no-op. Otherwise the renderer is moved between broadcaster
        // listeners so the old one stops receiving model events.
        if (m_view == view) {
            return;
        }

        VueEventBroadcaster bcaster = getVueEventBroadcaster();

        if ((m_view != null) && (bcaster != null)) {
            bcaster.removeModelListener(m_view);
        }

        m_view = view;

        if ((m_view != null) && (bcaster != null)) {
            bcaster.addModelListener(m_view);
        }
    }

    /**
     * Returns the ViewTransform object.
     * @return The ViewTransform object.
     */
    private ViewTransform getTransform2() {
        return m_transform;
    }

    private Transform2D getTransform2D() {
        return new Transform2D(getTransform2().getInverseTransform());
    }

    /**
     * Returns the OverlayRendition object.
     * @return The OverlayRendition object.
     */
    private OverlayRendition getDisplayModel() {
        // Without a document or page, a NullPointerException from the chain is mapped to null.
        try {
            return getDocument3().getCurrentPage().getPageView();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the Layer object.
     * @return The Layer object.
     */
    Layer getDocumentModel() {
        try {
            return this.getDocument3().getCurrentPage().getPageModel();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the ImageModel object.
     * @return The ImageModel object.
     */
    private final TransformPair getImageModel() {
        Layer layer = getDocumentModel();
        return (layer instanceof TransformPair) ? (TransformPair) layer : null;
    }

    /**
     * Removes this VueBean instance. After method's successful return, all the objects referenced
     * by this VueBean instance will be destroyed and this VueBean must be removed. This method is
     * not meant to be called in Customizer context.
     */
    public void destroy() {
        // Everything is torn down under the file lock so that no load or page change runs in
        // parallel. The bean cannot be used afterward.
        synchronized (getFileLock()) {
            if (getDocument3() != null) {
                getDocument3().destroy();
                setDocument(null);
            }

            if (m_glassPane != null) {
                m_glassPane.dispose();
                m_glassPane = null;
            }

            getViewer().dispose();

            if (getCollaborationBean() != null) {
                getCollaborationBean().destroy(false);
            }

            for (int j = 0; j < m_importedFiles.size(); j++) {
                ((ImportedFile) m_importedFiles.elementAt(j)).dispose();
            }
            m_importedFiles.removeAllElements();

            m_client = null;
            m_2dClientArea = null;
            m_3dClientArea = null;

            m_mtm.reset();
        }
    }

    /**
     * Returns the ServerControl object.
     * @return The ServerControl object.
     */
    public ServerControl getServerControl() {
        return m_control;
    }

    /**
     * Sets the ServerControl object.
     * @param control The ServerControl object.
     */
    public void setServerControl(ServerControl control) {
        m_control = control;

        applyFileBackground(false);
    }

    public String getDMS() {
        return ((getDMSInfo() != null) ? getDMSInfo().getUrl(): null);
    }

    public void setDMS(String dmsUrl) {
        if (dmsUrl == null) {
            setDMSInfo(null);
        } else {
            if (getDMSInfo() != null) {
                getDMSInfo().setUrl(dmsUrl);
            } else {
                setDMSInfo(new DMSInfo(dmsUrl));
            }
        }
    }

    /**
     * Returns the DMSInfo object.
     * @return The DMSInfo object.
     */
    public DMSInfo getDMSInfo() {
        return m_dmsInfo;
    }

    /**
     * Sets the DMSInfo object.
     * @param dmsInfo The DMSInfo object.
     */
    public void setDMSInfo(DMSInfo dmsInfo) {
        m_dmsInfo = dmsInfo;
    }

    private Object getBroadcasterLock() {
        return m_broadcasterLock;
    }

    /**
     * Returns the VueEventBroadcaster object.
     * @return The VueEventBroadcaster object.
     */
    public VueEventBroadcaster getVueEventBroadcaster() {
        synchronized (getBroadcasterLock()) {
            return m_broadcaster;
        }
    }

    /**
     * Sets the VueEventBroadcaster object.
     * @param broadcaster The VueEventBroadcaster object.
     */
    public void setVueEventBroadcaster(VueEventBroadcaster broadcaster) {
        synchronized (getBroadcasterLock()) {
            // A null broadcaster is ignored. The viewer moves from the old broadcaster to the new
            // one.
            if (broadcaster != null) {
                if (this.m_broadcaster != null) {
                    this.m_broadcaster.removeModelListener(getViewer());
                }

                this.m_broadcaster = broadcaster;
                broadcaster.addModelListener(getViewer());
            }
        }
    }

    /**
     * Sets the ThreadGroup object. This method does nothing.
     * @param group The ThreadGroup object.
     */
    public void setThreadGroup(ThreadGroup group) {
    }

    /**
     * Returns the ThreadGroup object.
     * @return The ThreadGroup object.
     */
    public ThreadGroup getThreadGroup() {
        return getRootJobGroup().getThreadGroup();
    }

    /**
     * Sets the root JobGroup.
     * @param jobGroup The JobGroup object.
     */
    public void setRootJobGroup(JobGroup jobGroup) {
        if (jobGroup != null) {
            // Replacing a job group kills the previous one.
            if (m_jobGroup != null) {
                Messages.debugMsg("Beware: you are replacing a valid JobGroup in the bean.");
                m_jobGroup.kill(false);
            }
            m_jobGroup = jobGroup;
        }
    }

    /**
     * Returns the root JobGroup.
     * @return The JobGroup object.
     */
    public JobGroup getRootJobGroup() {
        // The root job group is created lazily and needs a parent in the component tree. Called
        // earlier it throws.
        if (m_jobGroup == null) {
            if (getParent() == null) {
                throw new IllegalStateException("VueBean does not have a parent yet");
            }
            m_jobGroup = JobGroup.getRootJobGroup(this);
        }

        return m_jobGroup;
    }

    /**
     * Initializes the supported formats.
     */
    private void initSupportedFormats() {
        m_supFormats.put("AUTO",    new Integer(0));
        m_supFormats.put("METAFILE", new Integer(1));
        m_supFormats.put("TILED", new Integer(2));
        m_supFormats.put("BITMAP", new Integer(3));
        m_supFormats.put("NATIVE", new Integer(4));
        m_supFormats.put("JPG", new Integer(2));
        m_supFormats.put("PNG", new Integer(2));
        m_supFormats.put("PMF", new Integer(1));
        m_supFormats.put("WMF", new Integer(1));
        m_supFormats.put("CMF", new Integer(1));
    }

    /**
     * Returns the format type (METAFILE/TILED/BITMAP/NATIVE).
     * @return The format type.
     */
    public int getFormatType() {
        Integer type =  (Integer) m_supFormats.get(m_format);
        try {
            return type.intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets the format to be used for rendering bitmap images or html.
     * @param format The format string.
     */
    public void setRenderingFormat(String format) {
        normalizeFormat(format);
    }

    /**
     * Normalizes the specified format.
     * @param format The format to be normalized.
     */
    void normalizeFormat(String format) {
        // Aliases are normalized. An unknown format falls back to the first Hashtable key, and
        // that order is not defined.
        format = format.toUpperCase();

        // replace TILED with AUTO
        if (format.equals("TILED")) {
            format = "AUTO";
        }

        // replace long format with short format
        if (format.equals("METAFILE")) {
            format = "CMF";
        }

        if (m_supFormats.containsKey(format)) {
            m_format = format;
        } else {
            Enumeration enumer = m_supFormats.keys();
            if (enumer.hasMoreElements()) {
                m_format = (String)enumer.nextElement(); // obtain first key
            } else {
                m_format = "AUTO";
            }
        }
    }

    /**
     * Returns the current format.
     * @return The format string.
     */
    public String getRenderingFormat() {
        // Both TILED and AUTO map back to AUTO, matching the constructor's rewrite.
        switch (getFormatType()) {
            default: // default
            case 2:  // TILED
            case 0:  // AUTO
                return "AUTO";
            case 1:  // METAFILE
                return "METAFILE";
            case 3:  // BITMAP
                return "BITMAP";
            case 4:  // NATIVE
                return "NATIVE";
        }
    }

    /**
     * Returns the current format.
     * @return The format string.
     */
    String getFormat() {
        return m_format;
    }

    /**
     * Enables or disables the use of enhanced metafiles.
     * @param emfEnabled A flag indicating whether emf's should be used (if available).
     */
    public void setEMFEnabled(boolean emfEnabled) {
        m_emfEnabled = emfEnabled;
    }

    /**
     * Returns the state of the EMF enabled flag.
     * @return The state of the EMF enabled flag.
     */
    public boolean isEMFEnabled() {
        return m_emfEnabled;
    }

    /**
     * Sets the state of the interactive loading flag.
     * @param interactive The state of the interactive loading flag.
     */
    public void setInteractiveLoading(boolean interactive) {
        m_interactiveLoading = interactive;
    }

    /**
     * Returns the state of the interactive loading flag.
     * @return The state of the interactive loading flag.
     */
    public boolean isInteractiveLoading() {
        return m_interactiveLoading;
    }

    /**
     * Creates a server clone of this VueBean.
     * @return The server clone.
     */
    public VueBean createServerClone() {
        // create a VueBean clone
        VueBean clone = new VueBean(getFormat());

        // copy the VueBean specific settings
        copySettingsTo(clone);

        // clone the document, handle also imported files
        Document2 cloneDoc = getDocument3().createServerClone(clone);
        // Settings are copied even when the document clone fails. Imported files and markups are
        // cloned only with a document.
        if (cloneDoc != null) {
            clone.setDocument(cloneDoc);

            ImportedFile[] files = getImportedFilesArray();
            for (int j = 0; (files != null) && (j < files.length); j++) {
                clone.addImportedFile(files[j].createServerClone(clone));
            }

            // clone the markups
            if (isMarkupModeEnabled()) {
                // The markup bean is copied onto the clone's own client area so it draws there.
                clone.setMarkupBean(new MarkupBean(getMarkupBean(), clone.getClientArea()));
                clone.setMarkupVisibleInternal(isMarkupVisible(), false);
            }
        }

        return clone;
    }

    /**
     * Copies some of the settings to a target VueBean.
     * @param target The VueBean to which settings will be copied.
     */
    protected final void copySettingsTo(VueBean target) {
        target.getTransform2().copyFrom(getTransform2());
        target.setClientArea(getShareableComponent());
        target.getClientArea().setSize(getClientArea().getSize());
        target.setRootJobGroup(getRootJobGroup());
        target.setServerControl(getServerControl());
        target.getController().setAuthorizationHandler(getController().getAuthorizationHandler());
    }

    /**
     * Creates a client clone of this VueBean.
     * @return The client clone.
     */
    public VueBean createClientClone() {
        return createClientClone(false);
    }

    /**
     * Creates a client clone of this VueBean. Creates a Bean if specified so, that is can be dropped onto a visual container.
     * @param become2Bean indicates whether to create a Bean.
     * @return The client clone, or a Bean.
     */
    public VueBean createClientClone(boolean become2Bean) {
        // create a VueBean clone
        VueBean clone = new VueBean(getFormat());

        // copy the VueBean specific settings
        copySettingsTo(clone);

        // clone the document, handle also imported files
        Document2 cloneDoc = getDocument3().createClientClone(clone, become2Bean);
        if (cloneDoc != null) {
            clone.setDocument(cloneDoc);

            ImportedFile[] files = getImportedFilesArray();
            for (int j = 0; (files != null) && (j < files.length); j++) {
                clone.addImportedFile(files[j].createClientClone(clone, become2Bean));
            }

            // clone the markups
            if (isMarkupModeEnabled()) {
                clone.setMarkupBean(new MarkupBean(getMarkupBean(), clone.getClientArea()));
                clone.setMarkupVisibleInternal(isMarkupVisible(), false);
            }
        }

        return clone;
    }

    /**
     * Destroys the VueBean clone.
     * @param clone The clone to be destroyed.
     */
    public void destroyServerClone(VueBean clone) {
        clone.destroy();
    }

    /**
     * Returns true if the current file info is of type 5 or 4.
     * @return True if the current file type is coordinate based.
     */
    boolean isCoordinateFileType() {
        PAN_CtlFileInfo info = getFileInfo();
        return ((info.getType() == 5) || (info.getType() == 4));
    }

    /**
     * Renders the current frame onto the graphics object. The VueBean needs to be either added to
     * a component's hierarchy or visible.
     *
     * @param g The graphics object (on which to render).
     * @param options The RenderOptions object.
     * @return True if the rendering was completed.
     * @throws InterruptedException if the operation is cancelled.
     */
    public boolean renderOntoGraphics(Graphics g, RenderOptions options)
    throws InterruptedException {

        Messages.debugMsg("VueBean.renderOntoGraphics(" + g + ", " + options + ")");

        // verify pre-conditions
        if (getDocument3() == null) {
            return false;
        }

        // if print range is specified, call the controller version
        if ((options.getPrintInfo() != null) && isCoordinateFileType()) {
            // Setting the source to itself triggers the source fitting done by the setter.
            options.setSource(options.getSource()); // to enable source fitting
            return renderViaController(g, options);
        }

        // render frame
        Messages.debugMsg("VueBean.renderOntoGraphics(" + options.getSource() + ")");

        // Only result code 3 counts as a completed render.
        return getViewer().renderFrame(g, options) == 3;
    }

    /**
     * Renders onto the graphics object via the controller, using a copy of the options.
     * @param g The graphics object (on which to render).
     * @param options The RenderOptions object.
     * @return True if the operation is completed successfully.
     */
    private boolean renderViaController(Graphics g, RenderOptions options) {
        // clone the renderOptions
        RenderOptions cloneOps = new RenderOptions(options);

        // render via controller
        return getController().printHighResPages(g, cloneOps);
    }

    /**
     * Returns the RenderOptions object.
     * @return The RenderOptions object.
     */
    public RenderOptions getRenderOptions() {
        // retrieve the document
        Document2 doc = getDocument3();

        // retrieve document's render options
        RenderOptions rops  = (doc != null) ? doc.getRenderOptions() : new RenderOptions();

        // add additional render options
        int background = 0;
        Color backColor = getBackground();
        if(backColor != null) {
            background = Util.jToWinRGB(backColor.getRGB()) ;
        }
        rops.setBackground(background);
        rops.setPageSize(getPageSize());
        rops.setRotate(getRotate());
        rops.setFlip(getFlip());
        // These mode masks are passed through without interpretation here. One bit is always
        // enabled, and a second follows the profile.
        rops.enableMode(134217728);

        if (getProfile().getBoolean("Options", "RASNOFORCETOBLACK", false)) {
            rops.enableMode(33554432);
        } else {
            rops.disableMode(33554432);
        }

        // add image picture options (if any)
        if ((doc != null) && doc.getCurrentPage().requiresFilters()) {
            rops.setAntiAliasing(getImageEx(1) != 0);
            rops.setContrast((int)getImageEx(0));
            // set-up the initial image brightness rendering
            rops.setBrightness(Math.min(100, Math.max(-100, getProfile().getInteger("Options", "Brightness", 0))));
            rops.setInvert((int)getImageEx(2) != 0);
        }

        // supported anti-aliasing hints
        int levels = 0;

        // Anti-aliasing levels: when the document hint allows it, all three level bits are allowed
        // minus any the profile disables. Otherwise the page's own support is used minus the
        // disabled bits. For example, support 7 with Disable=2 gives 5.
        if (rops.isAntiAliasing()) {
            // doc is non-null here, because anti-aliasing is only switched on by the doc-dependent
            // block above.
            if ((doc.getDocumentInfo().getHints() & 0x800) != 0) {
                levels = 7;
                // allow disabling support if user does not want AA
                levels &= ~getProfile().getInteger("Disable", "AntiAliasing", 0);
            } else {
                PageInfo pageInfo = doc.getPageInfo();
                if (pageInfo != null) {
                    PAN_CtlFileOptions fOps = pageInfo.getFileOptions();
                    // allow disabling support if user does not want AA
                    levels = getProfile().getInteger("Disable", "AntiAliasing", 0);
                    levels = fOps.getAntiAliasingSupport() & ~levels;
                }
            }
        }
        rops.setAntiAliasingSupport(levels);
        rops.setEnhanceThinLines(getProfile().getBoolean("Options", "EnhanceThinLines", true));

        // enable dim highlight for unselected entities when the ecad selection highlight is set to dim mode
        if (isEcadPage() && getController().get2DController().getSelector().count() > 0) {
            EcadConfiguration ecadConfig = new EcadConfiguration();
            ecadConfig.setProfile(getProfile());
            if (ecadConfig.getSelectionHighlight() == 1) {
                rops.enableMode(4194304);
                rops.setDimLevel(ecadConfig.getUnselectedDimlevel());
            }
        }

        // image rendering quality setting support
        rops.setImageRenderingQuality(getProfile().getInteger("Options", "ImageRenderingQuality", 0));

        return rops;
    }

    /**
     * Returns the RenderOptions object to be used for the current view.
     * @return The RenderOptions object.
     */
    private RenderOptions getViewRenderOptions() {
        // extract render source and destination
        PAN_CtlRange source = getTransform2().copySource();

        // A missing or invalid source range means there is nothing to render, and callers must
        // accept null.
        if ((source == null) || !source.isValidRange()) {
            Messages.debugMsg(20, "Invalid view extents !!!");
            return null;
        }

        // get standard render options and add our specific settings
        RenderOptions options = getRenderOptions();

        options.setSource(source);
        options.setDestination(getTransform2().getDestinationRect());
        options.setComponent(getClientArea());

        return options;
    }

    /**
     * Sets the Container. This method does nothing when invoked.
     *
     * @param owner The Container object.
     */
    public void setOwner(Container owner) {}

    /**
     * Returns null.
     * @return null.
     */
    public Container getOwner() {
        return null;
    }


    /**
     * Updates the graphics object, uses paint() to draw the damaged area.
     * @param g The Graphics object used to render.
     */
    @Override
    public void update(Graphics g) {

        paint(g);
    }

    /**
     * Sets the client area of the VueBean.
     * @param c The Component.
     */
    @Override
    void setClientArea(final Component c) {
        // Ignores null and unchanged values. Swapping the client area touches Swing components, so
        // it runs on the event thread when one is already installed.
        if(c != null && c != getClientArea()) {
            if (getClientArea() != null && !GUIFactory.getUtilities().isEventDispatchThread()) {
                try {
                    GUIFactory.getUtilities().invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            setClientAreaInternal(c);
                        }
                    });
                } catch (Exception ex) {
                    Messages.error("Failed to set client area", ex);
                }
            } else {
                setClientAreaInternal(c);
            }
        }
    }

    private final void setClientAreaInternal(Component c) {
        Component oldClient = getClientArea();
        // The renderer and glass pane are updated after the placeholder, because both read the new
        // client area.
        super.setClientArea(c); // update the client area placeholder

        if (getViewer() != null) {
            getViewer().setComponent(c); // cache the component to allow rendering
        }

        if (getGlassPane() != null) {
            getGlassPane().rebindClientArea(oldClient); // update the client area bindings
        }

        if (oldClient != c) {
            // notify that the client area changed
            notifyVueEvent(2, 3032, oldClient);
        }
    }

    Component createClientArea(Component c) {
        return createThreeDClientArea(c, isClientAreaHeavyWeight());
    }

    Component createThreeDClientArea(final Component c, final boolean heavyWeight) {
        // A one-element array carries the result out of the Runnable. It stays null if OpenGL
        // creation fails, so callers must handle a missing 3D area.
        final Component container[] = new Component[]{null};

        try {
            Runnable runnable2 = new Runnable() {
                @Override
                public void run() {
                    try {
                        Component glContainer = ComponentFactory.createComponent(c, new RenderCallbacks(), heavyWeight);
                        glContainer.setBackground(getBackground());
                        container[0] = glContainer;
                    } catch (Throwable t) {
                        getController().get3DController().reportError(t, "Failed to load OpenGL libray, 3D support is disabled");
                    }
                }
            };

            if (SwingUtilities.isEventDispatchThread()) {
                runnable2.run();
            } else {
                SwingUtilities.invokeAndWait(runnable2);
            }
        } catch (Throwable t) {
            getController().get3DController().reportError(t, "Failed in call to invokeAndWait() a new thread [createDrawable() (component=VueGLCanvas or VueGLJPanel)]");
        }

        return container[0];
    }

    /**
     * Returns the 3D client area component.
     * @return The 3D client area component.
     */
    public Component get3DClientArea() {
        // Double-checked creation so that the 3D area is built at most once. A failed build leaves
        // it null and the next call tries again.
        if (m_3dClientArea == null) {
            synchronized(m_3dClientAreaLock) {
                if (m_3dClientArea == null) {
                    // create the client area container
                    m_3dClientArea = createClientArea(null);
                }
            }
        }

        return m_3dClientArea;
    }

    /**
     * Sets the 3D client area component.
     * @param c The 3D client area component to be set.
     */
    void setThreeDClientArea(Component c) {
        if (m_3dClientArea != c) {
            Component oldClient = m_3dClientArea;
            m_3dClientArea = c;

            // The visible client area changes only when the replaced 3D area was the one showing.
            // Removing it falls back to the 2D area.
            if (getClientArea() == oldClient) {
                // trigger the update
                if (m_3dClientArea != null) {
                    setClientArea(m_3dClientArea);
                } else {
                    setClientArea(m_2dClientArea);
                }
            }
        }
    }

    /**
     * Returns the 2D client area component.
     * @return The 2D client area.
     */
    Component getTwoDClientArea() {
        return m_2dClientArea;
    }


    /**
     * Sets up the client area.
     */
    public final void setupClientArea() {

        Component client = null;

        if (is3dPage()) {
            client = get3DClientArea();
        } else {
            client = getTwoDClientArea();
        }

        setClientArea(client);
    }

    /**
     * Sets the client area to be heavy weight.
     * @param heavy (<i>boolean</i>) Set to be heavy weight if true, or light weight if false.
     */
    public void setClientAreaToHeavyWeight(boolean heavy) {
        m_clientAreaHeavy = heavy;
    }

    /**
     * Returns whether the client area is heavy weight.
     * @return True if the client area is heavy weight, or false otherwise.
     */
    public boolean isClientAreaHeavyWeight() {
        return m_clientAreaHeavy;
    }


    /**
     * Paints the 2D client area.
     */
    private final void paintVueBean(Graphics g) {
        notifyVueEvent(2, 3010);

        // get component size
        Dimension size = getSize();
        Color backColor = getBackground();

        // allow rendition service to suppress the background fill
        OverlayRendition disModel = getDisplayModel();
        // A transparent rendition asks for the background not to be filled, so underlying content
        // shows through.
        boolean fillBackground = (disModel == null) || !disModel.isTransparent();

        if ((backColor != null) && fillBackground) {
            // fill the background
            g.setColor(backColor);
            g.fillRect(0,0,size.width, size.height);
        }

        if (Beans.isDesignTime()) {
            // draw border only if at design time
            g.drawRect(0, 0, size.width - 1, size.height - 1);
        }

        if (getDocument3()!= null &&  getDocument3().getCurrentPage() != null) {
            if (hasViewExtents()) {
                int result = 0;

                RenderOptions options = getViewRenderOptions();
                if (options != null) {
                    // Moves to refreshing only from idle. The expected state guards against
                    // overwriting loading or error states.
                    setState("STATE_REFRESHING", "CLIENT_IDLE");

                    try {
                        if (fillBackground) {
                            result = getViewer().paint(g, options);
                        } else {
                            // if no background to fill, do not clean it
                            options.setFillBackground(false);
                            result = getViewer().renderFrame(g, options);
                        }
                    } catch (Throwable t) {
                        // just in case
                        Messages.debugMsg("Error in renderOntoGraphics", t);
                    }
                }

                if (isMarkupModeEnabled() && isMarkupVisible()) {
                    getMarkupBean().paint(g);
                }

                // notify after markups have been rendered
                broadcastEvent(new VueEvent(2, 3011, this, g, true));

                // Result code 3 means the frame finished. Only then is the state set back to idle
                // and the completion event fired.
                if (result == 3) {
                    setState("CLIENT_IDLE", "STATE_REFRESHING");
                    broadcastEvent(new VueEvent(2, 3012, this, g, true));
                }
            }
        }
    }

    /**
     * Returns whether the view extents has been set.
     *
     * @return True if the view extents have been set.
     */
    private boolean hasViewExtents() {
        return (!(getTransform2().copySource() == null));
    }

    private ScrollbarController m_glassPane = null;

    private ScrollbarController getGlassPane() {
        return m_glassPane;
    }

    public MouseListener getDefaultMouseListener() {
        return (getGlassPane() != null) ? getGlassPane().getMouseListener() : null;
    }

    public MouseMotionListener getDefaultMouseMotionListener() {
        return getGlassPane().getMouseMotionListener();
    }


    @Override
    public void addMouseListener(MouseListener l) {
        // call the super method
        super.addMouseListener(l);

        if (l != null) {
            notifyVueEvent(2, 3031, l);
        }
    }

    /**
     * Sets the VueBean to receive the MouseEvent callbacks with the default <code>MouseListener</code>
     *
     * @return The previous MouseListener
     */
    public MouseListener setMouseListener() {
        return setMouseListener(null);
    }

    /**
     * Sets the VueBean to receive the MouseEvent callbacks with the specified <code>MouseListener</code>
     *
     * @param mouseListener The MouseListener.
     * @return The previous MouseListener
     */
    public MouseListener setMouseListener(MouseListener mouseListener) {
        MouseListener previous = null;

        // The mouse listener is swapped under the glass pane's lock so markup enable and disable
        // cannot race it. null selects the tool manager's dispatcher.
        synchronized (m_glassPane.getListenerLock()) {
            if (mouseListener == null) {
                mouseListener = m_mtm.getMouseListenerDispatcher();
            }

            previous = m_glassPane.swapMouseListener(mouseListener);
        }

        if (previous != mouseListener) {
            // notify that the mouse listener is set
            notifyVueEvent(2, 3030, mouseListener);
        }

        return previous;
    }

    /**
     * Sets the VueBean to receive the MouseEvent callbacks with the specified <code>MouseMotionListener</code>.
     *
     * @param mouseListener The MouseMotionListener.
     * @return The previous MouseMotionListener
     */
    public MouseMotionListener setMouseMotionListener(MouseMotionListener mouseListener) {
        MouseMotionListener previous = null;

        synchronized (m_glassPane.getListenerLock()) {
            if (mouseListener == null) {
                mouseListener = m_mtm.getMouseMotionDispatcher();
            }

            previous = m_glassPane.swapMouseMotionListener(mouseListener);
        }

        if (previous != mouseListener) {
            // notify that the mouse listener is set
            notifyVueEvent(2, 3030, mouseListener);
        }

        return previous;
    }


    /**
     * Sets the VueBean to receive the MouseMotionEvent callbacks with the default <code>MouseMotionListener</code>
     *
     * @return The previous MouseMotionListener
     */
    public MouseMotionListener setMouseMotionListener() {
        return setMouseMotionListener(null);
    }

    /**
     * Resets the VueBean to receive the default MouseEvent and MouseMotionEvent callbacks.
     */
    public void setDefaultMouseListeners() {

        setMouseListener(null);
        setMouseMotionListener(null);
    }

    /**
     * Adds a MouseListener to the VueBean. This method will add the specified MouseListener to all
     * the components of the VueBean so it will be able to receive all MouseEvent callbacks.
     *
     * @param mouseListener The MouseListener to be added.
     */
    public void addVueBeanMouseListener(MouseListener mouseListener) {
        // get the components
        Component[] components = getComponents();

        // add the listener to all the components
        for (int i = 0; i < components.length; i++) {
            components[i].addMouseListener(mouseListener);
        }
    }

    /**
     * Removes the MouseListener from the VueBean. This method will remove the specified
     * MouseListener from all the components of the VueBean so it will not be able to receive all
     * MouseEvent callbacks.
     *
     * @param mouseListener The MouseListener to be removed.
     */
    public void removeVueBeanMouseListener(MouseListener mouseListener) {
        // get the components
        Component[] components = getComponents();

        // remove the listener from all the components
        for (int i = 0; i < components.length; i++) {
            components[i].removeMouseListener(mouseListener);
        }
    }

    /**
     * Sets the cursor that will be displayed when the pointer is located in the client area.
     * @param cursor The cursor to be set.
     */
    public void setClientCursor(Cursor cursor) {
        try {
            m_glassPane.setClientCursor(cursor);
        } catch (NullPointerException e) {
        }
    }

    public void refresh() {
        regenerate(false);
    }

    public void regenerate(boolean all) {
        if (getDocument3() == null) { // invalid state
            return;
        }

        synchronized (getFileLock()) {
            try {
                // A light refresh reloads the document and overlays. A full refresh regenerates
                // the whole document.
                if (!all) {
                    this.getDocument3().setInteractiveLoading(false);
                    this.getDocument3().refresh();

                    ImportedFile[] importedArray = getImportedFilesArray();

                    for (int j = 0; (importedArray != null) && (j < importedArray.length); j++) {
                        if ((importedArray[j] != null) && (importedArray[j].getDocument() != null)) {
                            importedArray[j].getDocument().refresh();
                        } else {
                            Messages.debugMsg(10, "WARNING : Found an invalid overlay");
                        }
                    }

                    // With per-page view state, a 3D page resets to its default view after
                    // refresh.
                    if (is3dPage() && !this.getDocument3().isViewStateGlobal()) {
                        getController().setDefaultView();
                        updateMarkupForPage();
                    }

                    this.getDocument3().getCurrentPage().setNotifyOnReady(true);
                } else {
                    this.getDocument3().regenerate();

                    if (is3dPage() && !this.getDocument3().isViewStateGlobal()) {
                        // The regenerated page, a model of its own, is shown at its default view too.
                        getController().setDefaultView();
                        DocumentPage page = this.getDocument3().getCurrentPage();
                        // Event 10 tells listeners that the 3D page model was regenerated.
                        getVueEventBroadcaster().notifyListeners(new VueModelEvent(10, page, page.getPageModel()));
                    }
                }

                getViewer().onStop();
                notifyVueEvent(1, 5, new Boolean(all));
            } catch (NullPointerException npe) {
                Messages.error("NullPointerException when trying to refresh", npe);
            }

            // request a repaint
            getViewer().requestRepaint();
        }
    }

    public void redraw() {
        // notify view on revalidate
        getViewer().onStop();

        // notify that the document should be redrawn
        notifyVueEvent(2, 3020);

        // request a repaint
        getViewer().requestRepaint();
    }

    public void clientToWorld(PAN_CtlPoint point) {
        TransformPair im = getImageModel();
        if (im != null) {
            im.transformInverse(point, point);
        } else {
            getTransform2().transformInverseInPlace(point);
        }
    }

    public void clientToWorld(PAN_CtlRange rect) {
        getTransform2().transformInverseRangeInPlace(rect);
    }

    public void worldToClient(PAN_CtlPoint point) {
        TransformPair im = getImageModel();
        if (im != null) {
            im.transformForward(point, point);
        } else {
            getTransform2().transformForwardInPlace(point);
        }
    }

    public void worldToClient(PAN_CtlRange rect) {
        getTransform2().transformForwardRangeInPlace(rect);
    }

    public void computeViewExtents(PAN_CtlRange rect) {
        ViewTransform trf = new ViewTransform(getTransform2());
        // The rotation and flip are cleared so the range maps back to unrotated world coordinates.
        trf.setRotationAngle(0d);
        trf.setFlip(0);
        // transform in original coordinates
        trf.transformInverseInPlace(rect.min);
        trf.transformInverseInPlace(rect.max);
    }

    public void rotateFlip(PAN_CtlRange range) {
        // not implemented
    }

    /**
     * Returns the current view extents. Note that the top-left corner of these extents may differ
     * from the top-left corner of the view.
     *
     * @return The PAN_CtlRange object representing the current view extents.
     */
    public PAN_CtlRange getViewExtents() {
        PAN_CtlRange source = getTransform2().copySource();

        if (source == null) {
            // With no view set, a unit cube is returned rather than null.
            source = new PAN_CtlRange(0d, 0d, 0d, 1d, 1d, 1d);
        }

        return source;
    }

    void panToPoint(PAN_CtlPoint pt, boolean scrollToNextPage) {
        // save current view extents
        PAN_CtlRange source = getTransform2().copySource();

        if (source == null) {
            Messages.debugMsg("ViewExtents not set !!");
            return;
        }

        double width = source.width();
        double height = source.height();

        source.min.x = pt.x;
        source.min.y = pt.y;
        source.max.x = pt.x + width;
        source.max.y = pt.y + height;

        // scroll to next or previous page
        if ((scrollToNextPage) && isScrollableVector()) {
            // Page scrolling can rewrite source. A false result would cancel the pan.
            if (!scrollPageToRange(source)) {
                return;
            }
        }

        // set the view extents
        setViewExtents(source);
    }

    /**
     * Sets the ViewExtents of the VueBean.
     * @param range The ViewExtents to be set.
     */
    private final void applyViewExtents(PAN_CtlRange range) {

        if ((range != null) && range.isValidRange()) {

            getTransform2().setSourceAndPageSize(range, getPageSize());

            // record the extents
            pushExtents(range);

            if (getDocument3()!= null) {
                if (isMarkupModeEnabled()) {
                    updateMarkupExtents(range);

                    // update page size
                    getMarkupBean().setPageSize(getPageSize());
                }

                // Scrollbar policy 2, the 3D policy, skips revalidating the layout.
                if (getScrollbarPolicy() != 2) {
                    revalidateClientArea(false);
                }

                notifyVueEvent(2, 3003);
                getViewer().requestRepaint();
            }
        } else {
            Messages.debugMsg(20, "Tried to set an invalid range = " + range);
        }
    }

    private void updateMarkupExtents(PAN_CtlRange viewExtents) {
        // update offset
        PAN_CtlPoint offset = new PAN_CtlPoint(0d, 0d);

        // For type 4, markup coordinates are offset by the first row and column, and the negated
        // offset is stored as the markup property.
        if ((viewExtents != null) && (getFileType() == 4)) {

            int[][] dims = getSpreadSheetDimensions(null);

            if ((dims != null) && (dims.length == 2)) {
                int[] rows = dims[0];
                int[] cols = dims[1];
                offset.setPoint(cols[0] , rows[0]);

                // offset extents
                viewExtents.offset(offset);

                offset.setPoint(-cols[0], -rows[0]);
            }
        }

        // set offset
        getMarkupBean().setProperty("SpreadsheetOffset", offset);

        // update translation, scaling and rotate local properties
        getMarkupBean().setViewExtents(viewExtents);
    }

    private Rectangle getComponentBoundsInRoot(Component c) {

        // Returns null unless the component is showing, because getLocationOnScreen would fail
        // otherwise.
        if (!c.isShowing()) {
            return null;
        }

        Component p = c.getParent();
        // Walks up to the nearest CRootPane or the top-level container. The result is the
        // component's position relative to that root.
        while(p != null && p.getParent() != null && !(p instanceof CRootPane)) { // find root container
            p = p.getParent();
        }

        if (p == null) {
            return null;
        }

        Point pOrigin = p.getLocationOnScreen();
        Point origin = c.getLocationOnScreen();
        origin.x -= pOrigin.x;
        origin.y -= pOrigin.y;

        Dimension size = c.getSize();

        return new Rectangle(origin.x, origin.y, (size.width), (size.height));
    }

    /**
     * Lays out the component.
     */
    @Override
    public void doLayout() {
        // retrieve the new view bounds in device units
        Rectangle clientEx = getViewportBounds();
        Rectangle client = getClientRect();
        // local variables cache current transform partial state
        PAN_CtlRange oldViewExtents = null;
        Rectangle oldDestRect = null;

        if (getDocument3()!= null) {
            try {
                // update the scrollbars
                getGlassPane().updateScrollbars(clientEx);

                // cache partial state of view transform
                oldViewExtents = getTransform2().copySource();
                oldDestRect = getTransform2().getDestinationRect();
            } catch (NullPointerException npe) {
                Messages.debugMsg(10,"Exception caught wile laying out VueBean", npe);
                oldDestRect = null;
            }

        }

        super.doLayout();

        Rectangle newClient = getClientRect();

        try {
            Rectangle screenBounds = getComponentBoundsInRoot(this);
            // cached before the view is set again, which may lay the bean out once more
            Rectangle oldBounds = m_bounds;
            m_bounds = screenBounds;

            // If the destination rectangle is unchanged, only a change in client size needs the
            // device extents reapplied. The view extents stay as they are.
            if (clientEx.equals(oldDestRect) && (oldViewExtents != null)) {
                if ((newClient != null) && !newClient.equals(client)) {
                    // update the device extents with possibly adjusted rectangle
                    applyDeviceExtents(clientEx);
                }
            } else {
                // The old transform is copied before the device extents change, so the old
                // device-to-world mapping can still be used for type 2 offset preservation.
                ViewTransform oldTrf = new ViewTransform(getTransform2());
                // update device bounds in advance
                applyDeviceExtents(clientEx);

                if ((oldDestRect != null) && (oldViewExtents != null)) {
                    // With maintain-zoom, the same fit axes are recomputed for the new size. This
                    // replaces scaling the old extents.
                    if (isMaintainZoomEnabled() && (m_maintainZoom != FLAG_ZOOM_NONE)) {
                        // maintain zoom-fit for the same axes
                        boolean fitW = (m_maintainZoom & FLAG_ZOOM_PAGE_WIDTH) != 0;
                        boolean fitH = (m_maintainZoom & FLAG_ZOOM_PAGE_HEIGHT) != 0;

                        Messages.debugMsg("Maintaining zoom-fit for page " + (fitW ? "width " : "") + (fitW && fitH ? "and " : "") + (fitH ? "height" : ""));
                        if (is3dPage()) {
                            getController().get3DController().zoomFit();
                        } else {
                            getController().zoomFit(fitW, fitH);
                        }

                        // remove one extent to avoid doubling from both applyViewExtents() and zoomFit()
                        m_extentsStack.pop();
                    } else {
                        if (is3dPage()) {
                            oldViewExtents = getController().get3DController().getViewExtents(oldViewExtents);
                            if (oldViewExtents != null) {
                                oldViewExtents.swapY();
                            }
                        } else if (getFileType() == 2) {
                            // keep the view offset without scaling
                            if ((screenBounds != null) && (oldBounds != null)) {
                                int xo = screenBounds.x - oldBounds.x;
                                int yo = screenBounds.y - oldBounds.y;

                                PAN_CtlRange db = new PAN_CtlRange(xo, yo, xo + clientEx.width, yo + clientEx.height);
                                // use no rotation in calculations to preserve aspect ratio
                                oldTrf.setRotationAngle(0d);
                                oldTrf.setFlip(0);
                                // corner by corner: the range keeps the direction of the view extents
                                oldViewExtents = new PAN_CtlRange(oldTrf.transformInverse(db.min, null),
                                        oldTrf.transformInverse(db.max, null));
                            }
                        } else {
                            // adjust view extents width, height ratio
                            oldViewExtents.max.x = oldViewExtents.min.x + oldViewExtents.width() * clientEx.width / oldDestRect.width;
                            oldViewExtents.max.y = oldViewExtents.min.y + oldViewExtents.height() * clientEx.height / oldDestRect.height;
                        }

                        // the view laid out again takes the place of the one on top of the zoom history
                        if (!is3dPage() && !m_extentsStack.isEmpty()) {
                            m_extentsStack.pop();
                        }
                        // restore the bounds
                        if (oldViewExtents != null) {
                            applyViewExtents(oldViewExtents);
                        }
                    }
                }
            }

        } catch (NullPointerException npe) {
            Messages.debugMsg(10, "NullPointerException in doLayout()", npe);
        }
    }

    public void setUserTransform(HMatrix matrix) {
        Document2 doc = getDocument3();

        if (doc != null) {
            doc.getCurrentPage().setTransform(matrix);
        }
    }

    public HMatrix getUserTransform() {
        Document2 doc = getDocument3();

        return (doc != null) ? doc.getCurrentPage().getTransform() : null;
    }

    public void setViewExtents(PAN_CtlRange range) {
        if (getDocument3() == null) { // invalid state
            return;
        }

        // store maintain zoom flags prior geometry adjustments
        boolean isZoomAdjusted = false;
        // The maintain-zoom flags are saved because the clamp path replaces the view and resets
        // them. They are restored when clamping happened.
        int maintainZoom = m_maintainZoom;

        // Degenerate ranges skip clamping because the zoom computation would divide by zero.
        if ((range.height() != 0d) && (range.width() != 0d)) {
            isZoomAdjusted = clampZoom(range);
        }

        if (isZoomAdjusted) {
            m_maintainZoom = maintainZoom;
        } else {
            applyViewExtentsLayout(range);
            // The flags are recomputed from the applied range, so resize keeps any zoom-fit that
            // the new extents match.
            updateMaintainZoomFlags(range);
        }
    }

    private void applyViewExtentsLayout(PAN_CtlRange range) {
        // clear maintain zoom status
        m_maintainZoom = FLAG_ZOOM_NONE;

        // get the file type
        long fileType = getFileType();

        // get current dest rect
        Rectangle rect = getTransform2().getDestinationRect();
        // get device clip
        Rectangle clientRect = getClientRect();

        // adjust the rectangle for possible scrollbar visibility changes
        if (isScrollableVector()) {
            Component vertScrollbar = getVerticalScrollbar();
            if ((vertScrollbar != null) && !vertScrollbar.isVisible() && (clientRect.getWidth() == getViewportBounds().getWidth())) {
                // adjust the correct viewport extents to avoid flickering
                if (range.getHeight() < getPageSize().getHeight()) {
                    clientRect.width -= m_glassPane.getScrollbarThickness2();
                }
            }
        }

        // clone the source
        PAN_CtlRange source = new PAN_CtlRange(range);

        if (!isShowing()) {
            clientRect.setBounds(rect);
        }

        // Scale factors are device pixels per source unit on each axis. For example, a
        // 650-pixel-wide destination over a 130-unit-wide source gives sx = 5. A zero-width or
        // zero-height source makes the factor infinite, and 0/0 makes it NaN; both cases are
        // handled below before the factors are used.
        double sx = rect.width / source.width();
        double sy = rect.height / source.height();

        // If either factor is NaN, fall back to a 1:1 scale. Otherwise a NaN would spread into
        // every later extent.
        if (Double.isNaN(sx) || Double.isNaN(sy)) {
            sy = sx = 1d;
        } else if (Double.isInfinite(sx) && Double.isInfinite(sy)) {
            sy = sx = 1d;
        } else if (Double.isInfinite(sx)) {
            sx = Math.abs(sy);
        } else if (Double.isInfinite(sy)) {
            // Only sy is infinite. For file type 2 it takes the negated sx, so the Y axis keeps
            // the inverted direction that type uses. Other types keep the same sign as sx.
            if (fileType == 2) {
                sy = -sx;
            } else {
                sy = sx;
            }
        }

        // handle possibly flipped rectangle
        if (Math.abs(sx) > Math.abs(sy)) {
            sx = (sx < 0d) ? -Math.abs(sy) : Math.abs(sy);
        } else {
            sy = (sy < 0d) ? -Math.abs(sx) : Math.abs(sx);
        }

        // Source extent that exactly fills the destination at the uniform scale. It is used to
        // recenter type 2 ranges so the requested center stays in the middle of the view.
        double fitWidth  = rect.width / sx;
        double fitHeight = rect.height / sy;

        if(fileType == 2) {
            // center image in new range
            double cx = source.getCenterX();
            double cy = source.getCenterY();
            source.min.x = cx - 0.5*fitWidth;
            source.min.y = cy - 0.5*fitHeight;
        }

        // Here the source extent is sized to the visible client rectangle, not the destination
        // rectangle. Page clamping below therefore uses what is actually on screen. The
        // destination size is restored just before the extents are applied.
        double sourceWidth = clientRect.width / sx;
        double sourceHeight = clientRect.height / sy;
        source.max.x = source.min.x + sourceWidth;
        source.max.y = source.min.y + sourceHeight;

        // constrain the range to the current page, if necessary
        if ((fileType != 2) || isScrollableVector()) {
            // get the page size
            PAN_CtlRange pageSize = getPageSize();

            if (pageSize == null) {
                Messages.debugMsg("null page size !!");
            } else {
                // fix page extents in case of multipages
                ViewTransform transform = new ViewTransform();
                transform.setSource(source);
                transform.setPageSize(pageSize);
                transform.setDestinationRect(clientRect);
                transform.setRotationAngle((double)getRotate());
                transform.setFlip(getFlip());
                PAN_CtlRange fixedPageSize = getPageSizeEx();
                // Markup world extents are added to the clamp area so that markups drawn outside
                // the page can still be scrolled into view.
                if(isMarkupModeEnabled() && (getMarkupBean() != null)){  // do not constrain markups
                    PAN_CtlRange markupsSize = getMarkupBean().getWorldExtents();
                    if(markupsSize != null){
                        // For scrollable vector files the Y axis is swapped around the union so
                        // the markup extents are merged in the same orientation as the page
                        // extents, then swapped back.
                        if (isScrollableVector()) {
                            fixedPageSize.swapY();
                        }
                        fixedPageSize.add(markupsSize);
                        if (isScrollableVector()) {
                           fixedPageSize.swapY();
                        }
                    }
                }

                // An empty page extent would clamp the view to nothing. In that case the plain
                // page size is kept, and an error is logged.
                if ((fixedPageSize.width() != 0d) || (fixedPageSize.height() != 0d)) {
                    pageSize = fixedPageSize;
                    // The page extents are mapped forward with the current rotation and flip, then
                    // mapped back with neither. The page bounds then line up with the unrotated
                    // source coordinates that the clamp below compares against.
                    transform.transformForwardRangeInPlace(pageSize);
                    // set no rotation
                    transform.setRotationAngle(0d);
                    transform.setFlip(0);
                    // transform in original coordinates
                    transform.transformInverseRangeInPlace(pageSize);
                } else Messages.error("Wrong page size ext "+fixedPageSize+", using page size instead "+pageSize);

                // When the view is wider than the page (type 5 or scrollable vector), the view is
                // centered horizontally instead of being pushed against one edge.
                if ((((fileType == 5) || isScrollableVector()) &&
                        ((source.width() > 0d) && (pageSize.width() > 0d)) && (source.width() > pageSize.width()))) {
                    // center the range horizontally over the page
                    source.offsetX(pageSize.min.x-source.min.x-(source.width()-pageSize.width())/2d);
                } else {
                    // process the max X extents
                    if (source.max.x > pageSize.max.x) {
                        source.offsetX(pageSize.max.x - source.max.x);
                    }

                    // process the min X extents
                    if (source.min.x < pageSize.min.x) {
                        source.offsetX(pageSize.min.x - source.min.x);
                    }
                }

                // process the max Y extents
                if (source.max.y > pageSize.max.y) {
                    source.offsetY(pageSize.max.y - source.max.y);
                }

                // process the min Y extents
                if (source.min.y < pageSize.min.y) {
                    source.offsetY(pageSize.min.y - source.min.y);
                }
            }
        }

        // For type 5, the page that contains the clamped source is searched and then loaded, so
        // the view and the current page agree.
        if (getFileType() == 5) {
            // update page if needed
            Document2 doc = getDocument3();
            int pagesNumber = doc.getDocumentInfo().getPagesNumber();
            int currentPage = getPage();
            PAN_CtlRange pageSize = getPageSize();
            int modifier = 1;

            // The search direction comes from where the source starts relative to the current
            // page: -1 searches backward, +1 forward, 0 stays put. Without a usable current page,
            // the search starts from the last page and goes backward.
            if ((pageSize != null) && (currentPage > 0)) {
                double scrollDiff = source.min.y - pageSize.min.y;
                if (scrollDiff < 0) {
                    modifier = -1;
                } else if (scrollDiff == 0) {
                    modifier = 0;
                }
            } else {
                currentPage = pagesNumber;
                modifier = -1;
            }

            if (modifier != 0) {
                // search the page that bounds the source range

                while ((currentPage >= 1) && (currentPage <= pagesNumber)) {
                    pageSize = doc.getPageSize(currentPage);

                    // A page whose size is unknown has to be loaded before its extents can be
                    // tested. That load can change the current page as a side effect.
                    if (pageSize == null) {
                        // load the page
                        setPageInternal(currentPage);

                        // obtain the page size
                        pageSize = doc.getPageSize(currentPage);
                    }

                    if (pageSize != null) {
                        if (modifier < 0) {
                            // Searching backward, the first page whose max Y is at or below the
                            // source start is one past the target, so the loop steps forward once
                            // and stops.
                            if (source.min.y >= pageSize.max.y) {
                                currentPage++;
                                break;
                            }
                        } else {
                            if (((pageSize.min.y <= source.min.y) && (source.min.y <= pageSize.max.y)) || ((pageSize.min.y <= source.max.y) && (source.max.y <= pageSize.max.y))) {
                                break;
                            }
                        }
                    }

                    currentPage += modifier;
                }
            }

            // validate the page number
            currentPage = Math.max(1, Math.min(currentPage, pagesNumber));

            if (getPage() != currentPage) {
                setPageInternal(currentPage);
            }
        }

        // add back the destination rect
        source.max.x = source.min.x + rect.width/sx;
        source.max.y = source.min.y + rect.height/sy;

        applyViewExtents(source);
        // modification done from within application code
        m_viewExtentsModified = true;
    }

    private boolean scrollPageToRange(PAN_CtlRange prange) {
        int page = getPage();
        PAN_CtlRange pageRange = getController().computeZoomFitRange(true, true, true);
        PAN_CtlRange viewRange = getViewExtents();
        int direction = 0;

        // The requested range height is used when the view is rebuilt at a page edge. Ranges on
        // this path grow toward smaller Y, which is why max = min - hEpsilon.
        double hEpsilon = Math.abs(prange.height());

        double dhLow = Math.max(0d, pageRange.max.y - viewRange.max.y);
        double dhHigh = Math.max(0d, viewRange.min.y - pageRange.min.y);

        // A 4-pixel device square mapped to world units gives a small tolerance for deciding
        // whether the view already touches the page edge.
        PAN_CtlRange viewportRect = new PAN_CtlRange(0d, 0d, 4, 4);
        clientToWorld(viewportRect);
        double vEpsilon = Math.abs(viewportRect.height());

        // process the min Y direction
        if ((prange.min.y > pageRange.min.y)  && (prange.min.y > viewRange.min.y)) {
            // process scroll backwards
            direction = Math.min(-1, (int)Math.ceil((prange.max.y - viewRange.max.y) / pageRange.height()));

            // If the move is a single page and the view already touches the top, or this is the
            // first page, the range is snapped to the page edge and no page change happens.
            if ((direction == -1) && ((viewRange.min.y <= pageRange.min.y - vEpsilon)) || (page == 1)) {
                // set aligned range
                prange.min.y = pageRange.min.y;
                prange.max.y = prange.min.y - hEpsilon;
                direction = 0;
            }
        }
        // process max Y direction
        else if ((prange.max.y < pageRange.max.y) && (prange.max.y < viewRange.max.y)) {
            // process scroll forward
            direction = Math.max(1, (int)Math.floor((prange.max.y - viewRange.max.y) / pageRange.height()));

            // Same snap rule as above, but at the bottom edge or on the last page.
            if ((direction == 1) && ((viewRange.max.y >= pageRange.max.y + vEpsilon)) || (page == getPagesNumber())) {
                prange.max.y = pageRange.max.y;
                prange.min.y = prange.max.y + hEpsilon;
                direction = 0;
            }
        }

        // scroll page if necessary
        if (direction != 0) {
            // get pages parameters
            int pagesNumber = getPagesNumber();
            int newPage = page + direction;

            // boundary handling
            if (newPage <= 0) {
                newPage = 1;
            } else if (newPage > pagesNumber) {
                newPage = pagesNumber;
            }

            if (getPage() != newPage) {
                setPageInternal(newPage);
                notifyVueEvent(1, 17);
                notifyRedraw();

                this.getDocument3().getCurrentPage().setNotifyOnReady(true);
                updateMarkupForPage();
                PAN_CtlRange newRange = getController().computeZoomFitRange(true, true, true);

                // On the new page, the offset the old view had from the page edge (dhHigh or
                // dhLow) is kept, so the scroll continues smoothly across the page boundary.
                if (direction > 0) { // pan forward
                    prange.min.y = newRange.min.y + dhHigh;
                    prange.max.y = prange.min.y - hEpsilon;
                } else if (direction < 0) { // pan backward
                    prange.max.y = newRange.max.y - dhLow;
                    prange.min.y = prange.max.y + hEpsilon;
                }

                // force stop operation
                getViewer().onStop();
                getViewer().requestRepaint();
            }
        }

        // Always true. A page change or a snap rewrites prange in place, and the caller then
        // applies it.
        return true;
    }

    public void panTo(PAN_CtlRange pageRange) {
        panToPoint(pageRange.min, false);
    }

    public void panTo(PAN_CtlPoint pt) {
        panToPoint(pt, false);
    }

    public PAN_CtlRange getPageSizeEx() {
        if (getDocument3() == null) {
            return new PAN_CtlRange(0d, 0d, 0d, 0d, 0d, 0d);
        }

        // computes the union of the base and the overlay layers (if any) extents

        PAN_CtlRange valret = null;

        // switch the file type
        switch (getFileType()) {
            // For types 1 and 2 the extent is the union of the base page and all visible overlays,
            // mapped into base coordinates.
            case 1:
            case 2:
                // obtain the base layer extent
                PAN_CtlRange baseRange = getPageSize();

                if (baseRange == null) {
                    break;
                }

                // clone the base range
                valret = new PAN_CtlRange(baseRange);

                // retrieve the overlays, do not obtain overlays for 3D page
                Overlay[] overlays = is3dPage() ? null : getOverlays();

                // merge all the overlay extent with the valret
                for (int j = 0; (overlays != null) && (j < overlays.length); j++) {
                    if ((overlays[j] != null) && overlays[j].isVisible()) {
                        // obtain the overlay size
                        PAN_CtlRange range = overlays[j].getPageSize();

                        if (range != null) {
                            // convert the range from overlay coords to base coords
                            overlays[j].overlayToBase(range);

                            // unify the base range and overlay range
                            valret = valret.union(range);
                        } else {
                            Messages.error("Null page size in overlay!!");
                        }

                    }
                }

                // if the signs of the width or height are different than those of the base layer, correct them
                if ((baseRange.width() * valret.width()) < 0d) {
                    valret.swapX();
                }

                if ((baseRange.height() * valret.height()) < 0d) {
                    valret.swapY();
                }

                break;

            case 5:
                // get model extents to enable model scroll
               valret = getDocument3().getDocumentInfo().getCoordinates();
               break;

            default:
                valret = getPageSize();
                break;
        }

        return valret;
    }

    boolean isScrollableVector() {
        PAN_CtlFileInfo fileInfo = getFileInfo();
        return fileInfo != null && fileInfo.isScrollableVector();
    }

    /**
     * Sets the device extents. This method does nothing when invoked.
     *
     * @param r The device extents.
     */
    public void setClientRect(Rectangle r) {}

    /**
     * Returns the usable area of the client.
     * @return The Rectangle object representing the client area.
     */
    public Rectangle getClientRect() {
        Rectangle rectangle = getViewportBounds();
        Component client = getClientArea();

        if (client != null) {
            Dimension d = client.getSize();

            // The client component's size is used once it is laid out. Until then the viewport
            // bounds are used.
            if ((d.width > 0) && (d.height > 0)) {
                rectangle.width = d.width;
                rectangle.height = d.height;
            }
        }

        return rectangle;
    }

    /**
     * Sets the destination rectangle where painting will be performed.
     * @param r The destination rectangle.
     */
    private void applyDeviceExtents(Rectangle r) {
        getTransform2().setDestinationRect(r);

        // The 3D controller gets the device extents only on a 3D page.
        if ((is3dPage())) {
            getController().get3DController().setDeviceExtents(r);
        }

        OverlayRendition dModel = getDisplayModel();

        if (dModel != null) {
            dModel.setDeviceExtents(r);
        }

        if (isMarkupModeEnabled()) {
            getMarkupBean().setDeviceExtents(r);
        }
    }

    public Rectangle getClientRectEx() {
        return getViewportBounds();
    }

    /**
     * Returns the current zoom percentage.
     * @return The current zoom percentage.
     */
    public double getZoom() {
        return getZoom(getTransform2().copySource());
    }

    /**
     * Returns the zoom percentage using the specified range.
     * @param source The source range.
     * @return The zoom percentage.
     */
    public double getZoom(PAN_CtlRange source) {
        PAN_CtlPoint pixelZoom = computePixelZoom(source);

        return Math.max(pixelZoom.x, pixelZoom.y);
    }

    /**
     * Computes the pixel zoom value.
     * @param source The source range used to compute the zoom.
     * @return The pixel zoom value.
     */
    private PAN_CtlPoint computePixelZoom(PAN_CtlRange source) {
        if ((getDocument3() == null) || (source == null)) {
            return new PAN_CtlPoint(0d, 0d);
        }

        DocumentInfo info = getDocument3().getDocumentInfo();
        PAN_CtlRange pageSize = getPageSize();

        if (is3dPage()) {
            pageSize = getController().get3DController().getModelExtents().getMaxExtents();
        }

        PAN_CtlRange dest = getTransform2().getDestination();

        PAN_CtlDimensions dimensions = info.getDimensions();
        int resolution = getScreenResolution2();
        // Twips per device pixel; 1440 twips make one inch. At 96 dpi this is 15.
        double scale = (1440.0/resolution);

        double zoomX = 0d;
        double zoomY = 0d;

        switch (info.getType()) {
            case 1:
                // For type 1, zoom compares how many device pixels each source unit gets against
                // the document's nominal dimensions.
                zoomX = (pageSize.width() * dest.width()) / (dimensions.getWidth() * source.width());
                zoomY = (pageSize.height() * dest.height()) / (dimensions.getHeight() * source.height());
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                // For types 3 to 6, zoom is pixels per twip scaled back to screen resolution. For
                // example, 96 dpi, a 960-pixel destination and a 14400-twip source give
                // 15*960/14400 = 1, which is 100%.
                zoomX = scale * dest.width() / source.width();
                zoomY = scale * dest.height() / source.height();
                break;
            default:
                if(!isScrollableVector()){
                    zoomX = pageSize.width() / (source.width());
                    zoomY = pageSize.height() / (source.height());
                } else {
                    // Scrollable vectors use the insertion dpi against the chosen resolution, so
                    // 100% means the document's native size at that resolution.
                    double curScale = getFileInfo().getInsertion().dpi.x / resolution;
                    zoomX = curScale * dest.width() / source.width();
                    zoomY = curScale * dest.height() / source.height();
                }
                break;
        }

        // A zero-sized source produces NaN, which is reported as zero zoom.
        if (Double.isNaN(zoomX) || Double.isNaN(zoomY)) {
            return new PAN_CtlPoint(0d, 0d);
        }

        // return the result as a percentage
        zoomX = Math.abs(100d * zoomX);
        zoomY = Math.abs(100d * zoomY);

        return new PAN_CtlPoint(zoomX, zoomY);

    }

    /**
     * Sets the zoom percentage using the current view extents.
     * @param zoom The zoom value.
     */
    public void setZoom(double zoom) {
        setZoom(zoom, getTransform2().copySource());
    }

    /**
     * Sets the zoom percentage relative to the specified source range.
     *
     * @param zoom The new zoom percentage.
     * @param range The range relative to which the zoom is done.
     */
    public void setZoom(double zoom, PAN_CtlRange range) {
        PAN_CtlRange source = new PAN_CtlRange(range);

        switch(getFileType()) {
            case 1: {
                // Type 1 scales the source by the current-to-requested zoom ratio. For example,
                // going from 50% to 100% gives ratio 0.5 and halves the visible width.
                double ratio = getZoom(source) / zoom;

                source.max.x = source.min.x + source.width()*ratio;
                source.max.y = source.min.y + source.height()*ratio;

                break;
            }

            case 2: {
                if (!isScrollableVector()) {
                    source.scale(getZoom(source) / zoom);
                } else {
                    PAN_CtlRange dest = getTransform2().fillDestination((PAN_CtlRange) null);
                    // Converts the percentage to a fraction before the dpi ratio is computed.
                    zoom /= 100d;
                    int res = getScreenResolution2();

                    double ratio = getFileInfo().getInsertion().dpi.x / (res * zoom); // zoom includes resolution
                    double w = dest.width() * ratio;
                    double h = dest.height() * ratio;
                    source.max.x = source.min.x + w;
                    // The Y extent is subtracted because the range runs toward smaller Y for
                    // scrollable vectors.
                    source.max.y = source.min.y - h;
                }

                break;
            }

            case 3:
            case 4:
            case 5:
            case 6: {
                PAN_CtlRange dest = getTransform2().fillDestination((PAN_CtlRange) null);

                // get the zoom value in the [0, 1] interval
                zoom = zoom / 100d;

                // size adjust for resolution
                dest.min.x = Util.pixelsToTwips(dest.min.x, zoom);
                dest.min.y = Util.pixelsToTwips(dest.min.y, zoom);
                dest.max.x = Util.pixelsToTwips(dest.max.x, zoom);
                dest.max.y = Util.pixelsToTwips(dest.max.y, zoom);

                source.max.x = source.min.x + dest.width();
                source.max.y = source.min.y + dest.height();

                break;
            }

            default:
                return;
        }

        // Goes through the full layout path so the zoomed range is clamped to the page like any
        // other view change.
        applyViewExtentsLayout(source);
    }

    /**
     * Returns the screen resolution.
     * @return The screen resolution.
     */
    private int getScreenResolution2() {
        int resolution;

        if (!isScrollableVector()) {
            resolution = Toolkit.getDefaultToolkit().getScreenResolution();
        } else {
            // retrieve the custom resolution from the Profile
            resolution = getProfile().getInteger("Options", "PDFCustomResolution", 110);
            // A non-positive profile value falls back to the system resolution. A value outside
            // 10..4800 falls back to 110, not to the nearest bound.
            if (resolution <= 0) {
                resolution = Toolkit.getDefaultToolkit().getScreenResolution();
            } else {
                // bound the resolution to the interval [10, 4800]
                resolution = (resolution < 10 || resolution > 4800) ? 110 : resolution;
            }
        }
        return resolution;
    }

    /**
     * Returns the lock used for file manipulations.
     * @return The lock used for file manipulations.
     */
    protected final Object getFileLock() {
        return m_fileLock;
    }

    /**
     * Returns the filename.
     * @return The filename.
     */
    public String getFile() {
        return (getDocument3()== null) ? "" : getDocument3().getFileName();
    }

    /**
     * Sets the file.
     * @param pathname The file name to be set.
     */
    public void setFile(String pathname) {
        setFile(pathname, (DocID) null, null);
    }

    /**
     * Sets the file with the specified pathname and name.
     * @param path The file name to be set.
     * @param name The name associated with the file to be set.
     */
    public void setFile(String path, String name) {
        DocID docID = new DocID(path, getDMSInfo(), name);

        setFile(docID);
    }

    /**
     * Sets the file.
     * @param pathname The file name to be set.
     * @param docID The DocID object.
     * @param auth The authorization object.
     */
    public void setFile(String pathname, DocID docID, Authorization auth) {
        setFile(pathname, true, true, docID, auth);
    }

    /**
     * Sets the file.
     * @param pathname The file name to be set.
     * @param zoomFit The zoom to fit flag.
     * @param rotate The rotate flag.
     */
    public void setFile(String pathname, boolean zoomFit, boolean rotate) {
        setFile(pathname, zoomFit, rotate, null, null);
    }

    /**
     * Sets the file.
     * @param pathname The file name to be set.
     * @param zoomFit The zoom to fit flag.
     * @param rotate The rotate flag.
     * @param docID The DocID object.
     * @param auth The authorization object.
     */
    public void setFile(String pathname, boolean zoomFit, boolean rotate, DocID docID, Authorization auth) {
        if (docID == null) {
            // do not use a package name
            docID = new DocID(pathname, getDMSInfo(), null);
        }

        setFile(docID, auth);
    }

    /**
     * Sets the file specified by docID.
     * @param docID The DocID indicating the file to be set.
     * @return True if successful, false otherwise.
     */
    public boolean setFile(DocID docID) {
        return setFile(docID, null);
    }

    /**
     * Sets the file specified by docID.
     * @param docID The DocID indicating the file to be set.
     * @param auth The authorization object.
     * @return True if successful, false otherwise.
     */
    public boolean setFile(DocID docID, Authorization auth) {
        if (docID == null) {
            throw new IllegalArgumentException("Attempt to set file with null document ID");
        }

        String pathname = docID.getOriginalUrl();

        // In local mode, existence is checked on the outer package file when the path points to a
        // package member.
        if (PathUtil.isLocalMode() && PathUtil.isLocalPath(pathname)) {

            // a package member is checked through its package
            String packagePath = PackagePathUtil.isPackageUrl(pathname) ?
                    PackagePathUtil.getPackageUrl(pathname) : pathname;

            String localName = PathUtil.toLocalPath(
                    PackagePathUtil.isMemberUrl(packagePath) ?
                    PackagePathUtil.getMemberUrl(packagePath) : packagePath);

            if ((localName == null) || !new File(localName).exists()) {
                notifyVueEvent(4, 9002, "FILE_NOTFOUND");
                return false;
            }
        } else {
            // A remote path that needs an upload is replaced by the resolved local path. A null
            // result aborts the open without notification.
            if (PathUtil.needsUpload(pathname)) {
                pathname = getController().resolveLocalFile(pathname);
                if (pathname == null) {
                    return false;
                }
                // update local fileName with the possibly new fileName
                docID.setOriginalUrl(pathname);
            }
        }

        long startTime = System.currentTimeMillis();

        CollaborationBean clbBean = getCollaborationBean();
        // A collaboration session can refuse the file change. The current document is then left
        // untouched.
        if ((clbBean != null) && !clbBean.getFileSetPermission(docID)) {
            return false;
        }

        // close the current document without notification
        closeDocument(false);

        synchronized (getFileLock()) {
            // check the license
            checkLicense();

            notifyVueEvent(1, 6, this);
            // retain strong reference to the old document
            Document2 oldDoc = getDocument3();

            if (oldDoc != null ) {
                oldDoc.deactivate();
            }

            Messages.msg("Creating new document for " + pathname);

            // create new document
            Document2 newDoc = null;
            Exception ex = null;

            byte[] passwordBytes = null;

            // At most two creation attempts. A password prompt or a re-authorization decrements k,
            // so those retries do not use up an attempt. They repeat for as long as the controller
            // keeps supplying answers.
            for (int k = 0; (newDoc == null) && (k < 2); k++) {
                setState("STATE_LOADING", null); // force update to client
                setStatusInternal(-50);
                try {
                    Map options = new HashMap();
                    // Boolean values are autoboxed into the options map.
                    options.put("LoadDefaultPage", true); // load first page
                    // Band compression is turned off only for direct connections.
                    options.put("CompressBands", !getServerControl().isDirectConnection());

                    newDoc = new Document2(this, docID, auth, options, passwordBytes, new StatusProgressListener(this, pathname));

                    // interactive loading is disabled while in a collaboration session
                    CollaborationBean ccBean = getCollaborationBean();
                    boolean viewLocked = (ccBean != null) && ccBean.isInSession();

                    newDoc.setInteractiveLoading(isInteractiveLoading() && !viewLocked);

                    Messages.msg("Created new document for " + pathname);

                    ex = null;

                    // detect password protected files
                    PAN_CtlFileInfo info = new PAN_CtlFileInfo(newDoc.getDocumentInfo());

                    // This hint bit marks a document that needs a password. The half-opened
                    // document is destroyed and recreated with the bytes the controller supplies.
                    // A null answer keeps the document as created.
                    if ((info.getHints() & 0x80000000) != 0) {
                        // request password from controller
                        passwordBytes = getController().requestPassword();

                        if (passwordBytes != null) {
                            // destroy existing document
                            newDoc.destroy();
                            newDoc = null;

                            // retry
                            k--;
                            continue;
                        }
                    }
                    if (isMarkupModeEnabled()) {
                        setMarkupModeInternal(false, info);
                    }

                    notifyVueEvent(1, 12, info);
                } catch (VueRemoteException e) {
                    Messages.debugMsg(50, "Exception in doc creation", e);

                    // request authorization from controller
                    DMSRemoteException dmsProblem = DMSRemoteException.getInnerDMSRemoteException(e);
                    // Only DMS failures that carry GUI elements prompt for new credentials. A null
                    // answer ends the loop with no error reported to the user.
                    if (dmsProblem != null && dmsProblem.getGuiElements() != null) {
                        Authorization newAuth = getController().requestAuthorization(e);

                        if (newAuth == null) {
                            newDoc = null;
                            ex = null;
                            break;
                        }
                        // Reset docID to new DocID returned in DMSRemoteException.
                        docID = DMSRemoteException.getInnerDMSRemoteException(e).getDMSDocID();
                        auth = newAuth;
                        k--;
                    } else {
                        getController().restoreConnection((VueRemoteException) null);

                        // this stores the last interesting exception to be shown to the user
                        if ((ex == null) || (DMSRemoteException.getInnerDMSRemoteException(ex) == null)) {
                            ex = e;
                        }

                        // document creation failed
                        newDoc = null;
                    }
                } catch (Exception e) {
                    Messages.debugMsg(10, "Exception while creating document", e);
                    ex = e;

                    // The half-built document is released so its server session does not outlive
                    // the failed attempt.
                    if (newDoc != null) {
                        newDoc.destroy();
                        newDoc = null;
                    }
                }
            } // end retry loop

            if (newDoc == null) {
                // unable to create document
                setState("CLIENT_IDLE", "STATE_LOADING");
                setStatusInternal(0);

                if (ex != null) {
                    getController().notifyOpenFailure(ex, pathname);
                }

                notifyVueEvent(1, 4);
                return false;
            }

            // load the default page if needed
            boolean errorPage = true;
            try {
                // Flag bit 1 in the DocID skips loading the default page.
                if ((docID.getFlags() & 1) == 0) {
                    newDoc.setPage(newDoc.getDefaultPage());
                }
                errorPage = false;
            } catch (Throwable t) {
                getController().notifyOpenFailure(t, pathname);
            }

            if (errorPage) {
                setState("ERROR_PAGE", null);
                setStatusInternal(0);
            }

            setLookAheadEnabled(getProfile().getBoolean("Options", "LOOKAHEAD", false));
            // change the document
            setDocument(newDoc);

            applyFileBackground(false);

            applyPageScrollPolicy();

            setWatermark();

            if (clbBean != null) {
                clbBean.onSetFile();
            }

            // also init the mousetools
            resetMouseTools();

            // notify that a new file was opened
            notifyVueEvent(1, 4);

            if (!errorPage) {
                // notify when the page is ready
                DocumentPage page = newDoc.getCurrentPage();

                if (page != null) {
                    page.setNotifyOnReady(true);
                }
            }
        }

        // Installs the listener that applies zoom and rotation defaults once the first page
        // reports ready. It runs outside the file lock: the defaults wait for the event thread,
        // whose paint may load the page and, on its report, wait for this lock.
        registerFileListener(true, false);

        long endTime = System.currentTimeMillis();
        Messages.debugMsg(50, "SetFile() done in " + (endTime-startTime) + " ms.");

        return true;
    }

    /**
     * Closes all imported files.
     */
    void closeAllImportedFiles() {
        // Always removes the first element until none are left, because each removal changes the
        // vector.
        while (!m_importedFiles.isEmpty()) {
            removeImportedFile((ImportedFile) m_importedFiles.firstElement());
        }
    }

    /**
     * Closes the document.
     */
    public void closeFile() {
        closeDocument(true);
    }

    /**
     * Closes the document.
     * @param notify A flag indicating whether to notify all the listeners about the closeFile event.
     */
    private void closeDocument(boolean notify) {
        synchronized (getFileLock()) {
            Document2 doc = getDocument3();

            if (doc != null) {
                doc.deactivate();

                if (isMarkupModeEnabled()) {
                    setMarkupModeEnabled(false);
                }

                closeAllImportedFiles();

                m_extentsStack.removeAllElements();

                // clear the source range
                getTransform2().setSource((PAN_CtlRange)null);
                setDocument(null);

                getViewer().onStop();

                // reset the client area
                Component client = getTwoDClientArea();

                setClientArea(client);

                redrawClientAreaPlaceholder();

                // reset mouse tools
                getMouseToolManager().reset();

                try {
                    doc.destroy();
                } catch (Exception e) {
                    Messages.error("Error wile destroying document", e);
                }

                // request repaint
                getViewer().requestRepaint();

                if (notify) {
                    // notify that the document was closed
                    notifyVueEvent(1, 16);
                }
            }
        }
    }

    /**
     * Enables or disables the Lookahead thread.
     * @param lookAheadEnabled A flag indicating whether to enable/disable the Lookahead thread.
     */
    public void setLookAheadEnabled(boolean lookAheadEnabled) {
        getViewer().setSuspended(lookAheadEnabled);
    }

    /**
     * Notifies the vue event.
     * @param type The event type.
     * @param id The event ID.
     */
    public final void notifyVueEvent(int type, int id) {
        notifyVueEvent(type, id, null);
    }

    /**
     * Notifies the vue event.
     * @param type The event type.
     * @param id The event ID.
     * @param data The data to be attached to the event.
     */
    public final void notifyVueEvent(int type, int id, Object data) {
        VueEvent event = new VueEvent(type, id, this, data);
        getVueEventBroadcaster().notifyListeners(event);
    }

    /**
     * Broadcasts the event, if a broadcaster is set.
     * @param event The VueEvent object to be broadcasted.
     */
    private final void broadcastEvent(VueEvent event) {
        if (getVueEventBroadcaster() != null) {
            getVueEventBroadcaster().notifyListeners(event);
        }
    }

    /**
     * Notifies the redraw event.
     */
    private final void notifyRedraw() {
        notifyVueEvent(2, 3020);
    }

    /**
     * Notifies the status event.
     * @param status The status value.
     */
    private void setStatusInternal(int status) {
        notifyVueEvent(1, 9, new Integer(status));
    }

    /**
     * Notifies the state event.
     * @param state The state.
     */
    private void notifyStateChange(String state) {
        VueEvent event = new VueEvent(4, 9003, this, state);
        getVueEventBroadcaster().notifyListeners(event);
    }

    private boolean isResetRotateAndFlip() {
        return getProfile().getBoolean("Options", "ResetRotateAndFlip", true);
    }

    /**
     * Sets default flip and rotate status for the file. If requested, this method will also call
     * ZoomFit() or setDefaultView() on the client area.
     *
     * @param zoomToFit The zoom to fit flag.
     */
    public void showFile(boolean zoomToFit) {
        applyFileDefaults(zoomToFit, false);
    }

    /**
     * Sets up the default values for a newly loaded file.
     * @param zoomToFit The zoom to fit value.
     * @param forcePreviousRotation The forcePreviousRotation value.
     */
    private void applyFileDefaults(boolean zoomToFit, boolean forcePreviousRotation) {
        Document2 doc = getDocument3();
        if (doc == null) {
            // can not apply defaults without document
            return;
        }

        try {
            DocumentInfo info = doc.getDocumentInfo();
            int type = info.getType();

            // initialize angle and flip with current values
            int rotate = (int) getTransform2().getRotationAngle();
            int flip = getTransform2().getFlip();

            // Only types 1 and 2 on 2D pages keep rotation and flip. Every other case is reset to
            // zero.
            if (((type != 2) && (type != 1)) || is3dPage()) {
                rotate = 0;
                flip = 0;
            } else if (!forcePreviousRotation) {
                // read the rotation/flip values from the insertion info
                DocumentInsertionInfo insInfo = info.getInsertion();
                Profile profile = getProfile();

                // Without a usable insertion scale, rotation and flip come from the profile, or
                // are zeroed when reset is configured.
                if (insInfo == null || insInfo.scale.x == 0d || insInfo.scale.y == 0d) {
                    if (isResetRotateAndFlip()) {
                        rotate = 0;
                        flip = 0;
                    } else {
                        rotate = profile.getInteger("Options", "Rotate", 0);
                        flip = profile.getInteger("Options", "Flip", 0);
                    }
                } else {
                    // extract rotation angle & flip
                    double epsilon = 0.0001d;

                    // The insertion rotation in radians is snapped to the nearest quarter turn
                    // within 1e-4. Any other angle keeps the current rotation.
                    if (Math.abs(insInfo.rot) < epsilon) {
                        rotate = 0;
                    } else if (Math.abs(insInfo.rot - 1.5707963267948966) < epsilon) {
                        rotate = 90;
                    } else if (Math.abs(insInfo.rot - 3.141592653589793) < epsilon) {
                        rotate = 180;
                    } else if (Math.abs(insInfo.rot - 4.71238898038469) < epsilon) {
                        rotate = 270;
                    }

                    flip = insInfo.flip;

                    // add the previous settings if desired
                    if (!isResetRotateAndFlip()) {
                        // The profile rotation is added to the document rotation and wrapped once.
                        // For example, 270 + 180 = 450, which becomes 90. The sum stays below 720,
                        // so one wrap is enough.
                        rotate += profile.getInteger("Options", "Rotate", 0);

                        if (rotate >= 360) {
                            rotate -= 360;
                        }

                        flip = profile.getInteger("Options", "Flip", flip);
                    }
                }
            }

            // set the rotation angle and flip
            getTransform2().setRotationAngle((double)rotate);
            getTransform2().setFlip(flip);

            // handle the current page
            PAN_CtlRange pageSize = doc.getPageSize();
            if (pageSize == null) {
                // uninitialized page size
                Messages.msg("Unitialized page, null page size");
                return;
            }

            PAN_CtlRange extents = new PAN_CtlRange(pageSize);

            boolean usePageSize    = false;
            boolean handLessZoomFit = false;
            boolean zoomToDefault  = false;

            if (zoomToFit) {
                switch (type) {
                    case 1:
                        usePageSize = (getProfile().getInteger("Options", "RASTERFIT", 1) == 0);
                        zoomToDefault = !usePageSize;
                        break;
                    case 2:
                        boolean allowHandlessVector = (doc.getCurrentPage().getPageInfo().getHints() & 0x2000000) != 0;

                        // Vector fit for type 2 is used for scrollable vectors, or for 2D pages
                        // when the profile's VECTORFIT is 1. The default for VECTORFIT comes from
                        // a page hint.
                        handLessZoomFit = (!isScrollableVector() && (is3dPage() || (getProfile().getInteger("Options", "VECTORFIT", allowHandlessVector ? 1 : 0) != 1))) ? false : true;
                        zoomToDefault   = !handLessZoomFit;
                        break;
                    case 3:
                    case 4:
                    case 6:
                        usePageSize = true;
                        break;
                    case 5:
                        usePageSize = true;
                        break;
                    default:
                        zoomToDefault = true;
                }
            }

            // reset extents stack
            m_maintainZoom = FLAG_ZOOM_NONE;
            m_extentsStack.removeAllElements();

            if (zoomToDefault) {
                getController().setDefaultView();
            } else if (handLessZoomFit) {
                getController().zoomFit();

            } else if (usePageSize) {
                // An all-zero page size is applied as it is, since a 100% zoom cannot be derived
                // from it.
                if ((pageSize.min.x == 0d) && (pageSize.max.x == 0d) && (pageSize.min.y == 0d) && (pageSize.max.y == 0d)) {
                    setViewExtents(pageSize);
                } else {
                    //  Zoom to 100%
                    Rectangle client = getClientRect();
                    setZoom(100d, new PAN_CtlRange(client));

                    // The first zoom can show or hide scrollbars and so change the client size.
                    // The 100% zoom is then redone with the history cleared.
                    if (!client.equals(getClientRect())) {
                        // client changed, zoom to 100% again
                        m_extentsStack.removeAllElements();
                        setZoom(100d);
                    }
                }
            } else {
                // Zoom to pageSize bounds if no default action
                setViewExtents(extents);
            }

            if (!hasViewExtents()) {
                setState("CLIENT_IDLE", "STATE_LOADING");
                setStatusInternal(0);
            }

            // maintain zoom is not used for file info types 5 and 4
            if (m_maintainZoom != FLAG_ZOOM_NONE) {
                PAN_CtlFileInfo fInfo = getFileInfo();
                if ((fInfo.getType() == 5) || (fInfo.getType() == 4)) {
                    m_maintainZoom = FLAG_ZOOM_NONE;
                }
            }
        } catch (NullPointerException npe) {
            Messages.error("NullPointerException when trying to set file", npe);
        }
    }

    /**
     * Registers a file listener that applies the file defaults for this VueBean and then
     * unregisters itself once loading has completed.
     */
    private void registerFileListener(final boolean zoomFit, final boolean preserveRotation) {
        // Cleared before registration. Any explicit setViewExtents made after this point
        // suppresses the defaults.
        m_viewExtentsModified = false;

        final VueEventBroadcaster vueCast = getVueEventBroadcaster();

        vueCast.addFileListener(
            new VueFileListener() {
                private boolean pending = true;
                private boolean removeAfterNext = false;

                @Override
                public void onFileEvent(VueEvent event) {
                    // The broadcaster can be shared between beans, so events from other sources
                    // are ignored.
                    if (event.getSource() != VueBean.this) {
                        return;
                    }

                    switch (event.getEvent()) {
                        case 8:
                            // Defaults are applied once per registration, on the first ready
                            // event, and only if the application has not set extents first.
                            if (!m_viewExtentsModified && pending) {
                                applyFileDefaults(zoomFit, preserveRotation);
                                m_viewExtentsModified = false;
                                pending = false;
                            }

                            // update the scrollbars
                            getGlassPane().updateScrollbars(getTransform2().getDestinationRect());
                            break;
                        case 14:
                            // For 3D pages defaults are reapplied even after an explicit change,
                            // unless collaboration holds the view.
                            if (!m_viewExtentsModified || (is3dPage() && !isViewLockedByCollaboration())) {
                                applyFileDefaults(zoomFit, preserveRotation);
                                m_viewExtentsModified = false;
                            }

                            // The listener removes itself on the event 14 that follows event 18.
                            // Event 18 re-issues 14 so that final pass runs.
                            if (removeAfterNext) {
                                vueCast.removeFileListener(this);
                            }

                            break;
                        case 18:
                            removeAfterNext = true;
                            notifyVueEvent(1, 14);
                            break;
                        default:
                            break;
                    }
                }
            }
        );

        // Fires one event 14 right away so defaults can apply if the page is already usable.
        notifyVueEvent(1, 14);
    }

    /**
     * Returns the current file type.
     * @return The file type.
     */
    public int getFileType() {
        return ((getDocument3()== null) || (getDocument3().getDocumentInfo() == null)) ? 0 : getDocument3().getDocumentInfo().getType();
    }

    /**
     * Returns the file hints.
     * @return The file hints.
     */
    public int getFileHints() {
        int res = 0;
        try {
            res = getFileInfo().getHints();
        } catch (NullPointerException npe) {
            Messages.debugMsg("NullPointerException when trying to get file hints");
        }

        return res;
    }

    /**
     * Returns true if the current file has both 2d and 3d pages.
     * @return True if the current file has both 2d and 3d pages.
     */
    public boolean is2dAnd3dPages() {
        // A file of type 2 with this hint bit set has both kinds of page.
        return ((getFileType() == 2) && ((getFileHints() & 0x20000) != 0));
    }

    /**
     * Returns the page hints.
     * @return The page hints.
     */
    public int getPageHints() {
        int res = 0;
        try {
            Document2 doc = getDocument3();
            if(doc != null){
                res = doc.getCurrentPage().getPageInfo().getHints();
            }
        } catch (NullPointerException npe) {
        }

        return res;
    }

    /**
     * Returns true if the active page is 3D.
     * @return True if the active page is 3D.
     */
    public boolean is3dPage() {
        return ((getFileType() == 2) && ((getPageHints() & 0x400) != 0));
    }

    /**
     * Returns true if the current page is ECAD and not 3D.
     * @return True if the current page is ECAD and not 3D.
     */
    public boolean isEcadPage() {
        // ECAD 2D means type 2, the 3D bit clear, and either ECAD bit set.
        return ((getFileType() == 2) && ((getPageHints() & 0x400) == 0) && ((getPageHints() & 0x80000) != 0 || ((getPageHints() & 0x100000) != 0)));
    }

    /**
     * Returns true if the current page is ECAD and 3D.
     * @return True if the current page is ECAD and 3D.
     */
    public boolean isEcad3dPage() {
        return ((getFileType() == 2) && ((getPageHints() & 0x400) != 0) &&  ((getPageHints() & 0x80000) != 0 || ((getPageHints() & 0x100000) != 0)));
    }

    /**
     * Returns true if the current page is completely loaded.
     * @return True if the current page is completely loaded.
     */
    public boolean isPageLoaded() {
        return (getDocument3()!= null) && (getDocument3().getCurrentPage() != null) ? getDocument3().getCurrentPage().isReady() : false;
    }

    /**
     * Returns the information regarding the file.
     * @return The PAN_CtlFileInfo object.
     */
    public PAN_CtlFileInfo getFileInfo() {
        Document2 doc = getDocument3();

        if (doc == null) { // no loaded document
            return null;
        }

        PAN_CtlFileInfo fileInfo = null;

        try {
            fileInfo = new PAN_CtlFileInfo(doc.getDocumentInfo());
            // The document fills in extra file details beyond the basic document info.
            doc.fillFileInfo(fileInfo);

            return fileInfo;
        } catch (NullPointerException npe) {
            Messages.debugMsg("NullPointerException when trying to get file info", npe);
        }

        return fileInfo;
    }

    /**
     * Returns the file info; same as getFileInfo().
     * @return The up-to-date PAN_CtlFileInfo object.
     */
    public PAN_CtlFileInfo reloadFileInfo() {
        return getFileInfo();
    }

    public EDADesignInfo getEDADesignInfo() {
        if (getDocument3()!= null) {
            return getDocument3().getEDADesignInfo();
        } else {
            return null;
        }
    }

    public int getMultiContentSize() {
        if (getDocument3() != null) {
            return getDocument3().getMultiContentSize();
        }

        return 0;
    }

    public int getMultiContentIndex() {
        if (getDocument3() != null) {
            return getDocument3().getMultiContentIndex();
        }

        return 0;
    }

    public void setMultiContentIndex(int value) {
        DocID id = getDocID();

        if (id != null) {
            // The DocID is copied, so changing the content index does not touch the current
            // document's id, then the file is reopened.
            id = new DocID(id);
            id.setMultiContentIndex(value);
            this.setFile(id);
        }
    }

    /**
     * Returns the number of pages in the file.
     * @return The number of pages in the file.
     */
    public int getPagesNumber() {
        int pagesNumber = 0;
        try {
            pagesNumber = getDocument3().getDocumentInfo().getPagesNumber();
        } catch (NullPointerException npe) {
            Messages.error("NullPointerException when trying to get number of pages", npe);
        }
        return pagesNumber;
    }

    /**
     * Returns the pageSize of the specified page (in original coordinates).
     * @param pageNumber The page number.
     * @return The PAN_CtlRange object, or null if no document is loaded.
     */
    public PAN_CtlRange getPageSize(int pageNumber) {
        PAN_CtlRange range = null;

        if (getDocument3() != null) {
            range = getDocument3().getPageSize(pageNumber);
        }

        return range;
    }

    /**
     * Returns the page size of the current page.
     * @return The page size of the current page.
     */
    public PAN_CtlRange getPageSize() {
        PAN_CtlRange range = null;

        if (getDocument3() != null) {
            range = getDocument3().getPageSize();
        }

        return range;
    }

    /**
     * Returns the resourceInfo state information.
     * @return The array of PAN_RESOURCEINFO objects.
     */
    public PAN_RESOURCEINFO[] getResourceInfoState() {
        return getController().getResourceInfoState();
    }

    /**
     * Returns the available blocks in this CAD file.
     * @return An array of PAN_BLOCK objects.
     */
    public PAN_BLOCK[] getBlocksNames() {
        return getController().getBlocksNames();
    }

    /**
     * Returns the named views in this CAD file.
     * @return An array of PAN_VIEW objects.
     */
    public PAN_VIEW[] getViewNames() {
        return getController().getViewNames();
    }

    /**
     * Returns a mobile pack builder, which is used to create mobile packs with appropriate
     * content.
     * @return The MobilePackBuilder object.
     */
    public MobilePackBuilder getMobilePackBuilder() {
        if (this.getFileInfo() != null) {
            return new MobilePackBuilder(this);
        } else {
            // can not build pack without file info
            return null;
        }
    }

    /**
     * This method performs a Full-Text search on the file loaded by the client.
     * @param searchInfo The PAN_CtlSearchInfo object.
     * @return The PAN_CtlSearchInfo object.
     */
    /**
     * Returns the container that holds the client area, in which markups edit their text in
     * place.
     * @return The owner container of the client area.
     */
    private Container getOwnerComponent() {
        return this;
    }

    /**
     * Returns true when a search that finds nothing more on the current page goes on with the
     * other pages, that is for documents of more than one page.
     * @return True if the search covers all pages.
     */
    public boolean isSearchAllPages() {
        return getPagesNumber() > 1;
    }

    public PAN_CtlSearchInfo search(PAN_CtlSearchInfo searchInfo) {
        synchronized (getFileLock()) {
            if (hasServerModel()) {
                return getController().get2DController().doSearch(searchInfo);
            } else {
                return getController().search(searchInfo);
            }
        }
    }

    /**
     * Sets the specified page number on the document model.
     * @param pageNumber The page number to be set.
     * @return True if the page was set.
     */
    private final boolean setPageInternal(int pageNumber) {
        boolean modified = false;

        int pagesNumber = getDocument3().getPageCount();
        // Page numbers are 1-based. A page count of 0 or less is treated as unknown, and then any
        // positive number is accepted.
        if ((pageNumber < 1) || ((pagesNumber > 0) && (pageNumber > pagesNumber))) {
            throw new IllegalArgumentException("Invalid page number " + pageNumber);
        }

        // reset the mouse tool
        getMouseToolManager().reset();

        int retry = 0;
        boolean status3d = is3dPage();
        DocumentPage oldPage = getDocument3().getCurrentPage();
        getDisplayModel();

        try {
            // set the page
            while ((retry < 2) && !modified) {
                retry++;
                try {
                    getDocument3().setPage(pageNumber);
                    modified = getDocument3().getCurrentPageNumber() == pageNumber;
                } catch (VueRemoteException pcs) {
                    // try to restore the original state of the bean
                    getController().notifyAndRestoreDoc(pcs);
                }
            }

            // release the old 3d page if necessary
            if ((oldPage != null) && status3d && (oldPage != getDocument3().getCurrentPage()) && (!getDocument3().isViewStateGlobal() || getDocument3().releasesOldPages())) {
                oldPage.dispose(false);
            }

            // set the scrollbar policy
            applyPageScrollPolicy();

            if (oldPage != null) {
                oldPage.setNotifyOnReady(false);
            }
        } catch (Exception ia) {
            // an OpenGL failure on a 2D page disables 3D support
            String message = ia.getMessage();
            // An OpenGL error on a 2D page is reported through the 3D controller, which disables
            // 3D support. Other errors, and any error on a 3D page, are only logged.
            if (!((message != null) && (message.toLowerCase().indexOf("opengl") > -1)) || is3dPage()) {
                Messages.msg("Exception in setPage(" + pageNumber + ")", ia);
            } else {
                getController().get3DController().reportError(ia, "Failed to load OpenGL libray, 3D support is disabled");
            }
        }

        // reset the mouse tool
        resetMouseTools();

        notifyVueEvent(1, 8);

        return modified;
    }

    /**
     * Sets up page scroll policy.
     */
    private void applyPageScrollPolicy() {
        if (is3dPage()) {
            // disable scrollbars
            setScrollbarPolicy(2);
        } else {
            // reset default scroll policy
            setScrollbarPolicy(getDefaultScrollbarPolicy());
        }

        setupClientArea();
    }

    /**
     * Returns the the strings related to the hyperlinks available in the client side.
     * @return An array of String objects.
     */
    public String[] getStrings() {
        String[] valret = null;

        if (hasServerModel()) {
            valret = ((BandListView) getDocumentModel()).getAllText();
        } else {
            valret = getController().getStrings();
        }

        return valret;
    }

    /**
     * Updates the markup bean for the current page.
     */
    private final void updateMarkupForPage() {

        if (isMarkupModeEnabled()) {
            getMarkupBean().setGraphicsSource(getClientArea());
            getMarkupBean().setMouseEventsSource(getClientArea());
            getMarkupBean().setCapturedMouseEventsSource(getClientArea());

            if (isMarkupVisible()) {
                getMarkupBean().setActionMode('S');
            } else {
                getMarkupBean().setActionMode('D');
            }

            updateMarkupExtents(getTransform2().copySource());
            getMarkupBean().setPageSize(getTransform2().getPageSize());
            getMarkupBean().setBaseFileInfo(getFileInfo().getInsertion());

            getMarkupBean().setProperty("BaseFileInfo", getFileInfo());
            if (is3dPage()) {

                getMarkupBean().setRotate(0);
                getMarkupBean().setFlip(0);

            } else {

                getMarkupBean().setRotate(getRotate());
                getMarkupBean().setFlip(getFlip());
            }

            if (getFileType() != 5) {
                getMarkupBean().setPage(getPage());
                TransformPair pageTrf = (is3dPage()) ? getController().get3DController().getTransform() : null;
                getMarkupBean().setPageTransform(pageTrf);
            } else {
                getMarkupBean().setPage(1);
            }
        }
    }

    /**
     * Loads the specified page.
     * @param pageNumber The page number to be set.
     * @throws IllegalArgumentException If the specified page number is invalid.
     */
    public void setPage(int pageNumber) {
        // make sure that the file is valid and the page number is in range
        if (getDocument3() == null) {
            Messages.msg("Trying to set a page on empty document !!");
            return;
        }

        int pageCount = getDocument3().getPageCount();
        if ((pageNumber < 1) || ((pageCount > 0) && (pageNumber > pageCount))) {
            throw new IllegalArgumentException("Inavlid page number " + pageNumber);
        }

        if (isMarkupModeEnabled()) {
            getMarkupBean().setMousePointFilter(null);
        }

        // synchronize on a file basis
        synchronized (getFileLock()) {
            notifyVueEvent(1, 19);

            // set the current state of the document in loading
            setState("STATE_LOADING", null);
            setStatusInternal(-50);

            // retain current page size
            PAN_CtlRange oldRange = getPageSize();

            boolean oldView3d = is3dPage();

            ViewState oldState = getController().getViewState();

            // store the view state on the old page
            if (!getDocument3().isViewStateGlobal()) {
                DocumentPage oldPage = getDocument3().getCurrentPage();
                if (oldPage != null) {
                    oldPage.getFilters().setViewState(oldState);
                }
            }

            // On failure the state goes back to idle. Nothing else from the page switch has been
            // applied yet.
            if (!setPageInternal(pageNumber)) {
                setState("CLIENT_IDLE", "STATE_LOADING");
                setStatusInternal(0);
                return;
            }

            // A change in page size invalidates the zoom history, except for type 5, where pages
            // share one continuous space.
            if ((getFileType() != 5) && !getPageSize().equals(oldRange, 0.01d)) {
                m_extentsStack.removeAllElements();
            }

            // Notify client that the new page can be rendered
            PAN_CtlFileInfo fileInfo = getFileInfo();
            notifyVueEvent(1, 12, fileInfo);

            getDocumentModel().start();

            DocumentInfo info = getDocument3().getDocumentInfo();

            updateMarkupForPage();
            boolean refreshPage = false;

            final ViewState newState = getDocument3().getCurrentPage().getFilters().getViewState();

            if ((info.getType() != 5) && (newState != null) && !getDocument3().isViewStateGlobal()) {
                // Moving from 3D to 2D waits until the page change is complete (event 17) before
                // applying the stored state. The one-shot listener always removes itself.
                if (!oldView3d || is3dPage()) {
                    if (!isScrollableVector()) {
                        getController().setViewState(newState);
                    } else {
                        getController().setViewState(oldState); // simply keep the old state
                    }

                    // force viewer refresh
                    getViewer().onStop();
                    getViewer().requestRepaint();
                } else {
                    // switching from a 3D page: apply the view state once the page changed
                    final VueEventBroadcaster bcaster = getVueEventBroadcaster();

                    bcaster.addFileListener(
                    new VueFileListener() {
                        @Override
                        public void onFileEvent(VueEvent event) {
                            if (event.getEvent() == 17) {
                                try {
                                    getController().setViewState(newState);

                                    getViewer().onStop();
                                    getViewer().requestRepaint();
                                } finally {
                                    bcaster.removeFileListener(this);
                                }
                            }
                        }
                    }
                    );
                }
            } else if (is3dPage() && !getDocument3().isViewStateGlobal()) { // restore default
                getController().setDefaultView();

                // force viewer refresh
                getViewer().onStop();
                getViewer().requestRepaint();
            } else if (info.getType() == 5) {
                // retrieve the original source range
                PAN_CtlRange newRange = getTransform2().copySource();
                PAN_CtlRange pageSize = getPageSize();

                if (newRange == null) {
                    newRange = new PAN_CtlRange(pageSize);
                }

                double height = newRange.height();
                // Type 5 keeps the view height and moves the view to the new page's position
                // inside the document coordinates.
                newRange.min.y = info.getCoordinates().min.y + pageSize.min.y;
                newRange.max.y = newRange.min.y + height;

                PAN_CtlRange collaborativeRange = getPageSizeEx();

                // post update clamping
                if (newRange.max.y > collaborativeRange.max.y) {
                    // clamp range
                    newRange.max.y = collaborativeRange.max.y;

                    // validate the range to avoid stretched range
                    Rectangle destRect = getTransform2().getDestinationRect();
                    double sx = destRect.width / newRange.width();
                    double sy = destRect.height / newRange.height();

                    if (sx < sy) {
                        newRange.max.x = newRange.min.x + destRect.width / sy;
                    }
                }

                // apply the range
                applyViewExtentsLayout(newRange);
            } else {
                if (!isScrollableVector()) {
                    boolean zoomToFit = false;

                    if (info.getType() == 2) {
                        boolean handlessVector = (fileInfo.getHints() & 0x2000000) != 0;
                        zoomToFit = !is3dPage() && (getProfile().getInteger("Options", "VECTORFIT", handlessVector ? 1 : 0) == 1);
                    }

                    if (zoomToFit) {
                        // zoom to vector bounds
                        getController().zoomFit();
                    } else {
                        // adjust only if the page size changed
                        PAN_CtlRange pageSize = getPageSize();

                        // Types other than 5 adjust the view only when the page size changed by
                        // more than 0.01.
                        if (!pageSize.equals(oldRange, 0.01d)) {

                            if(info.getType() == 4) {
                                setZoom(100d, new PAN_CtlRange());
                            } else {
                                if (!is3dPage()) {
                                    getController().setDefaultView();
                                } else {
                                    applyViewExtents(pageSize);
                                }
                            }
                        }
                    }
                } else {
                    getController().setViewState(oldState);
                }

                getViewer().onStop();

                // request a repaint
                getViewer().requestRepaint();

                if (!isScrollableVector() && getDocument3().needsRefresh()) {
                    refreshPage = true;
                }
            }

            // update the markup layer
            updateMarkupForPage();
            getGlassPane().updateScrollbars(getTransform2().getDestinationRect());

            // notify the completion of the set page operation
            notifyVueEvent(1, 17);
            notifyRedraw();

            if (refreshPage) {
                // A page that needs a refresh gets the one-shot defaults listener again, with
                // rotation preserved.
                registerFileListener(true, true);
            }

            // notify when the page is fully loaded
            this.getDocument3().getCurrentPage().setNotifyOnReady(true);

            // An already loaded page fires no ready callback, so the state is set back to idle
            // here.
            if (getDocument3().getCurrentPage().isReady()) {
                // no page load callback will be fired
                setState("CLIENT_IDLE", "STATE_LOADING");
                setStatusInternal(0);
            }
        }
    }

    /**
     * Loads the specified page; the keepView flag is ignored.
     * @param pageNumber The page to be set.
     * @param keepView Not used.
     * @throws IllegalArgumentException If the specified page number is invalid.
     */
    public void setPage(int pageNumber, boolean keepView) {
        setPage(pageNumber);
    }

    /**
     * Returns the current page number.
     * @return The current page number.
     */
    public int getPage() {
        int num = 0;

        try {
            Document2 doc = getDocument3();
            if(doc != null){
                num = doc.getCurrentPageNumber();
            }
        } catch (NullPointerException npe) {
            Messages.error("NullPointerException when trying to get current page", npe);
        }
        return num;
    }


    /**
     * Returns the viewport states.
     * @return An array of PAN_VIEWPORT objects.
     */
    public PAN_VIEWPORT[] getViewportsState() {
        return getController().getViewportsState();
    }

    /**
     * Sets the viewport state.
     * @param viewPort An array of PAN_VIEWPORT object.
     */
    public void setViewportsState(PAN_VIEWPORT[] viewPort) {
        Transform2D oldTrf = getTransform2D();

        // set the viewport state
        getController().setViewportsState(viewPort);

        // set the old view extents
        restoreTransform(oldTrf);

        notifyRedraw();
    }

    /**
     * Returns the layer states.
     * @return An array of PAN_LAYER objects.
     */
    public PAN_LAYER[] getLayersState() {
        return getController().getLayersState();
    }

    /**
     * Sets the layer state.
     * @param layer An array of PAN_LAYER objects.
     */
    public void setLayersState(PAN_LAYER[] layer) {
        Transform2D oldTrf = getTransform2D();

        // set the layers state
        getController().setLayersState(layer);

        // reset the pageSize
        getTransform2().setPageSize(getPageSize());

        // set the old view extents
        restoreTransform(oldTrf);

        notifyVueEvent(2, 3023);
        notifyRedraw();
    }

    /**
     * Returns the xref states.
     * @return An array of PAN_XREF objects.
     */
    public PAN_XREF[] getXRefsState() {
        return getController().getXRefsState();
    }

    /**
     * Sets the xref state.
     * @param xref The array of PAN_XREF objects.
     */
    public void setXRefsState(PAN_XREF[] xref) {
        Transform2D oldTrf = getTransform2D();

        // set the xrefs state
        getController().setXRefsState(xref);

        // set the old view extents
        restoreTransform(oldTrf);

        notifyVueEvent(2, 3024);
        notifyRedraw();
    }

    /**
     * Returns the current block index.
     * @return The current block index.
     */
    public int getBlock() {
        return getController().getBlock();
    }

    /**
     * Sets the current block.
     * @param blkIndex The block index to be set.
     */
    public void setBlock(int blkIndex) {
        // set the current block
        getController().setBlock(blkIndex);

        notifyVueEvent(2, 3025);
        notifyRedraw();
    }

    /**
     * Returns an array of PAN_BOOKMARK objects, each representing a bookmarked area in the active
     * page of the document.
     * @return An array of PAN_BOOKMARK objects associated with the page.
     */
    public PAN_BOOKMARK[] getBookmarks() {
        return getController().getBookmarks();
    }

    /**
     * Returns an array of PAN_LINK objects, each representing a bounding box / or cell range of a
     * URL contained on the active page of the document.
     * @return An array of PAN_LINK objects associated with the page.
     */
    public PAN_LINK[] getLinks() {
        return getController().getLinks();
    }

    /**
     * Returns the rows and columns dimensions as an int[2][2]. The first line of
     * returned matrix contains the rows dimension (shown over the Y-axis) and second
     * line contains columns dimension (shown by the X-axis).
     * @param printInfo PrintInfo
     * @return The dimensions matrix, or null if the file is not of type 4.
     */
    public int[][] getSpreadSheetDimensions(PrintInfo printInfo) {
        return (getFileType() == 4) ? getController().getSpreadSheetDimensions(printInfo) : (int[][]) null;
    }

    private boolean hasServerModel() {
        Layer model = getDocumentModel();
        // A server model counts only when the page model is a server-side band list that is ready.
        return (model instanceof BandListView) && ((BandListView) model).hasCmfEngine() && ((BandListView) model).isBandListLoaded();
    }

    /**
     * Performs a hit test to determine whether a <code>PAN_Rectangle</code> was clicked.
     * @param ptr The PAN_Rectangle.
     * @param getAll A flag indicating whether to return all bounding boxes.
     * @return The hit link indices, or null.
     */
    public int[] linkHitTest(PAN_Rectangle ptr, boolean getAll) {

        PAN_LINK[] strings = getLinks();
        Layer model = getDocument3().getCurrentPage().getPageModel();

        if ((strings == null) || (strings.length == 0) || (model == null) || !(model instanceof BandListView)) {
            return null;
        }

        // othewise let's do a hittest
        return getController().get2DController().linkHitTest(strings, ptr, getAll);
    }

    /**
     * Adds the specified entities to the highlight list.
     * @param pss The entities to be highlighted.
     */
    public void addEntityHighlight(PAN_CtlShowEntity[] pss) {
        // performs the entity highlight
        getController().addEntityHighlight(pss);

        notifyRedraw();
    }

    /**
     * Removes the specified highlighted entity.
     * @param pss The entity to be removed.
     */
    public void removeEntityHighlight(PAN_CtlShowEntity[] pss) {
        // remove the specified entity from the highlight list
        getController().removeEntityHighlight(pss);

        notifyRedraw();
    }

    /**
     * Removes the highlighted entities.
     */
    public void clearEntityHighlight() {
        // remove all the entities contained in the highlight list
        getController().clearEntityHighlight();
        // draw highlight feedback over client
        notifyRedraw();
    }

    /**
     * Returns the current view.
     * @return The current view.
     */
    public PAN_VIEW getView() {
        return getController().getView();
    }

    /**
     * Sets the predefined view.
     * @param view The predefined view to be set.
     * @param flags The flags used for setting the view.
     */
    public void setView(PAN_VIEW view, int flags) {
        getController().setView(view, flags);

        notifyVueEvent(2, 3021);
        notifyRedraw();
    }

    /**
     * Returns the rotate angle in degrees.
     * @return The rotate angle in degrees.
     */
    public int getRotate() {
        int degrees = 0;

        if (getDocument3() != null) {
            degrees = (int) getTransform2().getRotationAngle();
        }

        return degrees;
    }

    /**
     * Set the image rotate angle in degrees.
     * @param rotate The rotate angle to be set.
     */
    public void setRotate(int rotate) {

        if (getDocument3() == null) {
            return; // invalid file
        }


        if (getTransform2().getRotationAngle() != rotate) {

            // Rotation is applied only when page hint bit 2 is clear, or when rotation is reset to
            // 0.
            if ((getPageHints() & 2) == 0 || rotate == 0) {
                    Transform2D oldTrf = getTransform2D();
                    // set the new rotation angle
                    getTransform2().setRotationAngle((double) rotate);

                    // set the old view extents and propagate the change
                    restoreTransform(oldTrf);

                    revalidateClientArea(true);
                    getProfile().addInteger("Options", "Rotate", rotate);
            }
        }
    }

    /**
     * Keeps the world point under the view center fixed across a transform change. The old
     * transform maps the center to world units, the new one maps it back to device units, and the
     * view is shifted by the difference.
     */
    private final void restoreTransform(Transform2D oldTrf) {
        PAN_CtlRange dest = getTransform2().getDestination();
        if (dest != null) {
            // compute the center of the device extents
            PAN_CtlPoint ptr0 = new PAN_CtlPoint(
                    dest.getCenterX(),
                    dest.getCenterY(),
                    dest.getCenterZ()
            );

            // clone the ptr0
            PAN_CtlPoint ptr1 = new PAN_CtlPoint(ptr0);

            // apply the old transform
            ptr1 = oldTrf.transform(ptr1, ptr1);

            // transform in new coordinates
            worldToClient(ptr1);

            // compute the origin relative center
            ptr1.translate(-ptr0.x, -ptr0.y);

            // offset the center
            dest.translate(ptr1.x, ptr1.y);

            // set the adjusted view extents
            computeViewExtents(dest);
            // Goes through setViewExtents so the adjusted view is zoom-clamped and page-clamped.
            setViewExtents(dest);
        }
    }

    private final void revalidateClientArea(final boolean redraw) {
        // Layout has to run on the event thread, so other callers block until it finishes there.
        if (GUIFactory.getUtilities().isEventDispatchThread()) {
            getGlassPane().updateScrollbars(getTransform2().getDestinationRect());
            doLayout();
        } else {
            try {
                GUIFactory.createUtilities().invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        getGlassPane().updateScrollbars(getTransform2().getDestinationRect());
                        doLayout();
                    }
                });
            } catch (Exception e) {
                Messages.error("Failed to revalidate client area", e);
            }
        }

        if (redraw) {
            redraw();
        }
    }


    /**
     * Returns the flip value.
     * @return The flip value.
     */
    public int getFlip() {
        int degrees = 0;

        if (getDocument3() != null) {
            degrees = getTransform2().getFlip();
        }

        return degrees;
    }

    /**
     * Sets the flip value.
     * @param flip The flip value to be set.
     */
    public void setFlip(int flip) {
        if (getTransform2().getFlip() != flip) {
            Transform2D oldTrf = getTransform2D();

            // set the new flip
            getTransform2().setFlip(flip);

            // set the old view extents
            restoreTransform(oldTrf);

            revalidateClientArea(true);
            getProfile().addInteger("Options", "Flip", flip);
        }
    }

    /**
     * Gets a GDI+ ImageEx value given a GDI+ index.
     * @param targetIndex The target index.
     * @return a GDI+ ImageEx value given a GDI+ index.
     */
    public long getImageEx(int targetIndex) {
        return getController().getImageEx(targetIndex);
    }

    /**
     * Sets a GDI+ ImageEx value given a GDI+ index. i.e. BRIGHTNESS or CONTRAST.
     * @param targetIndex The target index.
     * @param newImageEx The new ImageEx value.
     */
    public void setImageEx(int targetIndex, long newImageEx) {
        getController().setImageEx(targetIndex, newImageEx);

        // the background may depend on the image settings
        applyFileBackground(false);

        notifyVueEvent(2, 3026, new Object[] {new Integer(targetIndex), new Long(newImageEx)});
        notifyRedraw();
    }

    /**
     * Specifies the tiling rules for JPEG and PNG images.
     * @param newTiling The tiling value.
     */
    public void setTileMode(int newTiling) {
        getController().setTileMode(newTiling);

        notifyRedraw();
    }

    /**
     * Sets the base font.
     * @param baseFont The font to be set.
     */
    public void setBaseFont(Font baseFont) {
        getController().setBaseFont(baseFont);
        notifyRedraw();
    }

    /**
     * Enables or disables the modes specified.
     *
     * @param modes The modes to be activated/deactivated.
     * @param enable The active flag.
     */
    public void enableModes(int modes, boolean enable) {
        getController().enableModes(modes, enable);
    }

    /**
     * Enables or disables rendering options.
     *
     * @param modes The options to be enabled or disabled.
     * @param enable Whether to enable or disable the options.
     * @param mode Not used.
     */
    public void enableOptions(int modes, boolean enable, boolean mode) {
        // The single mask is split into enable and disable sets for the controller.
        int enableFlags = enable ?  modes : 0;
        int disableFlags = enable ? 0 : modes;

        getController().enableOptions(enableFlags, disableFlags);
    }

    public void enableOptions(int enableFlags, int disableFlags) {
        getController().enableOptions(enableFlags, disableFlags);
    }

    /**
     * Enables or disables both scrollbars, for example while a collaboration locks the view.
     * @param enabled Whether the user can scroll.
     */
    public void setScrollbarsEnabled(boolean enabled) {
        if (getHorizontalScrollbar() != null) {
            getHorizontalScrollbar().setEnabled(enabled);
        }
        if (getVerticalScrollbar() != null) {
            getVerticalScrollbar().setEnabled(enabled);
        }
    }

    public void setScrollbarsAlwaysOn(boolean b) {
        // Scrollbars are always on; the argument is ignored.
        setDefaultScrollbarPolicy(1);
        setScrollbarPolicy(1);
    }

    /**
     * Applies the configured background color for the current file.
     */
    private final void applyFileBackground(boolean forceRefresh) {
        getFileType();

        Configuration configuration = new Configuration();
        configuration.setProfile(getProfile());
        Color backColor = configuration.getBackColorConfiguration().getColorForFile(getFileInfo());

        Color oldBackColor = getBackground();

        // Repaints only when a refresh is requested and the color actually changed.
        setBackgroundInternal(backColor, forceRefresh && ( (oldBackColor == null) || !oldBackColor.equals(backColor) ));

        if(configuration.isForceToBlackEnabled()){
            enableModes(8388864, true);
        }
    }

    /**
     * Sets the background color.
     * @param color The color to be set.
     */
    @Override
    public void setBackground(Color color) {
        setBackgroundInternal(color, true);
    }

    /**
     * Sets the background color.
     * @param color The color to be set.
     * @param forceRefresh A flag indicating whether the VueBean should be repainted when setting
     * the background color.
     */
    protected void setBackgroundInternal(Color color, boolean forceRefresh) {
        // check page type
        PAN_CtlFileInfo fileInfo = getFileInfo();

        // swap the color if black on black is set
        if (fileInfo != null) {
            switch (fileInfo.getType()) {
                case 1:
                    if (fileInfo.getColorDepth() == 1) {
                        // monochrome
                        if ((color.getRed() < 128) && (color.getGreen() < 128) && (color.getBlue() < 128)) {
                            color = new Color(192, 192, 192);
                        }

                        // For monochrome rasters, a positive image setting at index 1 forces a
                        // white background.
                        if (getImageEx(1) > 0) {
                            color = Color.white;
                        }
                    }
                    break;

                case 3:
                case 4:
                case 5:
                case 6:

                    if ((color.getRed() < 128) && (color.getGreen() < 128) && (color.getBlue() < 128)) {
                        color = new Color(192, 192, 192);
                    }

                    break;
                default:
                    break;
            }
        }

        super.setBackground(color);

        if (m_client != null) {
            m_client.setBackground(color);
        }

        // repaint the client, not the view
        if (forceRefresh && (getDocument3() != null)) {
           notifyRedraw();
        }
    }

    /**
     * Returns a boolean value that indicates if the view reached the zoom limits.
     * @return A boolean value that indicates if the view reached the zoom limits.
     */
    public boolean zoomedToLimits() {
        double zoom = getZoom();

        switch (getFileType()) {
            case 1:
                if (zoom > 31591.25) {
                    return true;
                }
                break;

            case 2:
                if (zoom > 9.950000000000001E299) {
                    return true;
                }
                break;

            case 3:
            case 4:
            case 6:
                if (zoom > 3056.64) {
                    return true;
                }
                break;

            case 5:
                if (zoom > 398.0) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Clamps the zoom value to fit within the zoom limits.
     * @param range The range used for computing.
     * @return True if the zoom was clamped.
     */
    boolean clampZoom(PAN_CtlRange range) {
        // retrieve the model clip rectangle
        PAN_CtlRange clipRect = getTransform2().copySource();
        // Clamping needs a valid current view. Without one the caller applies the range unchanged.
        if((clipRect == null) || (!clipRect.isValidRange()) || clipRect.isEmpty(true)){ // status invalid for computation
             return false;
        }

        double dx   = 0d;
        double dy   = 0d;

        // Type 2 moves the current view so its center matches the requested range. Other types
        // align the min corner. The clamped zoom is then applied around that point.
        if (getFileType() == 2) {
            // preserve the center of the view rectangle during clamping
            dx = ((clipRect.min.x + clipRect.max.x) / 2d) - ((range.min.x + range.max.x) / 2d);
            dy = ((clipRect.min.y + clipRect.max.y) / 2d) - ((range.min.y + range.max.y) / 2d);
        } else {
            dx = clipRect.min.x - range.min.x;
            dy = clipRect.min.y - range.min.y;
        }

        // move the new view source
        clipRect.min.x -= dx;
        clipRect.max.x -= dx;
        clipRect.min.y -= dy;
        clipRect.max.y -= dy;

        // query the zoomer
        PAN_CtlPoint pixelZoom = computePixelZoom(range);

        double maxZoom = Math.max(pixelZoom.x, pixelZoom.y);
        double minZoom = Math.min(pixelZoom.x, pixelZoom.y);

        // verify the limits
        switch (getFileType()) {
            case 1:
                // Each threshold sits slightly above the value it clamps to (for example 31908.75
                // against 31750). Values within that tolerance pass unchanged, so a value clamped
                // once does not trigger the clamp again.
                if (maxZoom > 31908.749999999996) {
                    // setZoom leads through applyViewExtentsLayout, not setViewExtents, so this
                    // call does not recurse into clampZoom.
                    setZoom(31750.0, clipRect);
                    return true;
                }
                break;
            case 2:
                if (maxZoom > 1.005E300) {
                    setZoom(1E300, clipRect);
                    return true;
                }
                if (minZoom < 9.95e-301) {
                    setZoom(1e-300, clipRect);
                    return true;
                }
                break;
            case 3:
            case 4:
            case 6:
                if (maxZoom > 3087.3599999999997) {
                    setZoom(3072.0, clipRect);
                    return true;
                }
                break;
            case 5:
                if (maxZoom > 401.99999999999994) {
                    setZoom(400.0, clipRect);
                    return true;
                }
                if (minZoom < 19.9) {
                    setZoom(20.0, clipRect);
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Adds a new overlay drawing on top of the active layer.
     *
     * @param pathname The path and file name of the overlay.
     * @exception FileNotFoundException If file not found.
     * @exception UnsupportedFormatException If the format is not supported for overlays.
     * @return The newly created overlay.
     */
    public Overlay addOverlay(String pathname) throws UnsupportedFormatException, FileNotFoundException {
        return addOverlay(pathname, (DocID) null, null);
    }

    /**
     * Adds a new overlay drawing on top of the active layer.
     *
     * @param pathname The path and file name of the overlay.
     * @param docID The DocID object; created from the pathname if null.
     * @param auth The authorization object.
     * @exception FileNotFoundException If file not found.
     * @exception UnsupportedFormatException If the format is not supported for overlays.
     * @return The newly created overlay.
     */
    public Overlay addOverlay(String pathname, DocID docID, Authorization auth) throws UnsupportedFormatException, FileNotFoundException {
        if (docID == null) {
            docID = new DocID(pathname, getDMSInfo(), null);
        }
        return addOverlay(docID, auth);
    }

    /**
     * Adds new overlay drawing on top of the active layer.
     *
     * @return Reference to Overlay
     * @param docID DocID
     * @param auth The authorization object.
     * @exception UnsupportedFormatException If the format is not supported for overlays.
     * @exception FileNotFoundException If the file could not be opened.
     */
    public Overlay addOverlay(DocID docID, Authorization auth) throws UnsupportedFormatException, FileNotFoundException {
        if (docID == null) {
            throw new IllegalArgumentException("Attempt to add an overlay with null document ID");
        }

        if (!getFeatureChecker().isOption6()) { // product key allows overlays
            // not supported feature
            throw new UnsupportedFeatureException("Overlay not supported.");
        }

        // open and initialize the overlay document
        Document2 doc = loadDocument(docID, auth, true);

        // check type of the document
        DocumentInfo docInfo = doc.getDocumentInfo();

        // check the legal document type for the overlays
        if (((docInfo.getType() != 2) && (docInfo.getType() != 1)) || ((docInfo.getHints() & 0x400) != 0)) {
            String error = docInfo.getTypeString() + " formats are not supported for overlays";

            // destroy the created document
            doc.destroy();

            throw new UnsupportedFormatException(error);
        }

        // activate the document
        try {
            // load initial page
            doc.setPage(1);
        } catch (Exception e) {
            Messages.msg("Unable to load initial page !!", e);

            // destroy the created document
            doc.destroy();

            throw new UnsupportedFormatException(e.getMessage());
        }

        // create the overlay
        Overlay overlay = new Overlay(this, doc, null);

        // set the scale and display offset here
        String gerber = "Gerber";

        // When both documents are Gerber, scale and offset are reset so the layers line up
        // one-to-one.
        if (docInfo.getDescription().startsWith(gerber) && getFileInfo().getDescription().startsWith(gerber)) {
            overlay.setScale(1d, 1d);
            overlay.setOffset(0d, 0d);
        }

        // add the drawing to the collection of importedFiles
        addImportedFile(overlay);

        // redraw the client area
        redraw();

        return overlay;
    }

    /**
     * Adds the specified ImportedFile.
     * @param importedFile The ImportedFile object to be added.
     */
    private final void addImportedFile(ImportedFile importedFile) {
        m_importedFiles.addElement(importedFile);

        if (importedFile.isOverlay()) {
            notifyOverlayChange((Overlay)importedFile);
        }
    }

    /**
     * Allows setting a specific overlay visible or invisible.
     *
     * @param overlay The overlay object.
     * @param b Visible or invisible.
     */
    public void setOverlayVisibile(Overlay overlay, boolean b) {
        if (overlay.isVisible() != b) {
            overlay.setVisible(b);
            notifyOverlayChange(overlay);

            redraw();
        }
    }

    /**
     * Removes an overlay from the collection.
     *
     * @param overlay The overlay object.
     */
    public void removeOverlay(Overlay overlay) {
        overlay.dispose();
        m_importedFiles.removeElement(overlay);

        redraw();
        notifyOverlayChange(overlay);
    }

    /**
     * Returns the count of imported overlay files in this viewer.
     *
     * @return The count of imported overlay files in this viewer.
     */
    public int getOverlayCount() {
        int count = 0;

        for (int j = 0; j < m_importedFiles.size(); j++) {
            if (((ImportedFile) m_importedFiles.elementAt(j)).isOverlay()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the imported overlays.
     *
     * @return An array of Overlay objects.
     */
    public Overlay[] getOverlays() {
        Overlay[] overlays = new Overlay[getOverlayCount()];
        int count = 0;

        for (int j = 0; j < m_importedFiles.size(); j++) {
            ImportedFile importedFile = (ImportedFile) m_importedFiles.elementAt(j);
            if (importedFile.isOverlay()) {
                overlays[count++] = (Overlay)importedFile;
            }
        }

        return overlays;
    }

    /**
     * Notifies the overlay change event.
     */
    void notifyOverlayChange(Overlay overlay) {
        broadcastEvent(new VueEvent(1, 60, this, overlay));
    }

    /**
     * Returns drawing information in the requested format.
     *
     * @return The drawing metadata as string.
     * @param format The format.
     * @param range The PAN_CtlRange object.
     */
    public String getDrawingInfo(String format, PAN_CtlRange range) {
        return getController().getDrawingInfo(format, range);
    }

    /**
     * Returns the supported conversion formats from the current document.
     *
     * @return An array of PAN_Format objects.
     */
    public PAN_Format[] getConvertFormats() {
        return getController().getConvertFormats();
    }

    /**
     * Converts the current page content to another file type.
     *
     * @param options The ConvertOptions object.
     */
    public void convert(ConvertOptions options) {
        synchronized (getFileLock()) {
            // convert
            getController().convert(options);
        }
    }

    /**
     * Sets the current state.
     * @param state The state to be set.
     * @param expectedState The current expected state.
     * @return True if successful, false otherwise.
     */
    public boolean setState(String state, String expectedState) {
        // A null state means idle. Setting the current state again succeeds without an event. A
        // non-null expected state that does not match refuses the change.
        if (state == null) {
            state = "CLIENT_IDLE";
        }

        if (state.equals(m_state)) {
            return true;
        }

        if (expectedState != null) {
            if (!m_state.equals(expectedState)) {
                return false;
            }
        }

        m_state = state;

        notifyStateChange(m_state);

        return true;
    }

    /**
     * Ranges are pushed onto the zoom-history stack. A range whose width is within 0.1% of the top
     * entry replaces it, so panning does not fill the history.
     */
    private void pushExtents(PAN_CtlRange r) {
        // replace the top range if it has the same width
        if (m_extentsStack.size() > 0) {
            PAN_CtlRange topRange = (PAN_CtlRange ) m_extentsStack.peek();

            // The width ratio is used, not the difference, so the test is scale-free. For example,
            // widths 100 and 100.05 count as equal.
            if (Math.abs(r.width() / topRange.width() - 1d) < 0.001d) {
                m_extentsStack.pop();
            }
        }

        // limit the stack size
        if (m_extentsStack.size() >= 20) {
            m_extentsStack.removeElementAt(0);
        }

        m_extentsStack.push(r);
    }

    public Stack getExtentsStack() {
        return m_extentsStack;
    }

    private static final Object getMarkupSuffixLock() {
        return MARKUP_SUFFIX_LOCK;
    }

    /**
     * Returns the markup suffix, a counter incremented on each call.
     *
     * @return The markup suffix.
     */
    public static final int getMarkupSuffix() {
        synchronized (getMarkupSuffixLock()) {
            // Post-increment under a static lock, so every caller gets a distinct value starting
            // at 1.
            return markupSuffixCounter++;
        }
    }

    /**
     * Returns a Property object representing the markup generator.
     * @return A Property object representing the markup generator.
     */
    public Property getMarkupProperty() {
        return getMarkupProperty(false);
    }

    public Property getMarkupProperty(boolean checkAvailability) {
        return getMarkupProperty(false, checkAvailability);
    }

    /**
     * Returns a Property object representing the markup generator.
     * @return A Property object representing the markup generator.
     */
    public Property getMarkupProperty(boolean useScr, boolean checkAvailability) {
        return getController() == null ? null : getController().getMarkupProperty(useScr, checkAvailability);
    }

    /**
     * Checks for markup existance.
     * @param markup The markup Property object to be checked.
     * @return True if a markup exists.
     */
    public boolean markupExists(Property markup) {
        return getController() == null ? false : getController().markupExists(markup);
    }

    /**
     * Reads the markup contained in the markup Property object.
     * @param markup The markup Property object to be read.
     * @return The InputStream object of the markup.
     */
    public InputStream readMarkup(Property markup) {
        return getController() == null ? null : getController().readMarkup(markup);
    }

    /*
     * @param markup The markup Property object.
     * @param markupData The ByteArrayOutputStream object containing the markup data.
     * @return The markup.
     */
    public Property writeMarkup(Property markup, ByteArrayOutputStream markupData) {
        return writeMarkupInternal(markup, markupData, true);
    }

    private Property writeMarkupInternal(Property markup, ByteArrayOutputStream markupData, boolean raiseExceptions) {
        return getController().writeMarkup(markup, markupData, raiseExceptions);
    }

    /**
     * Removes the markup from the server.
     * @param markup The markup Property object.
     * @return true if the markup was deleted successfully.
     */
    public boolean deleteMarkup(Property markup) {
        return getController() == null ? false : getController().deleteMarkup(markup);
    }

    public Property[] uploadMarkups() {
        MarkupBean bean = getMarkupBean();
        Markup[] allMarkups = bean.getMarkups();
        if ((allMarkups == null) || (allMarkups.length < 1)) {
            return null;
        }

        List markupList = new ArrayList();
        ByteArrayOutputStream markupContent = new ByteArrayOutputStream();
        // Only visible markups are uploaded, each as its own entry. Upload errors are logged and
        // skipped, so the array can be shorter than the visible count.
        for (int j = 0; j < allMarkups.length; j++) {
            if (allMarkups[j].isVisible()) {
                Messages.debugMsg(20, "Uploading markup " + allMarkups[j].getName());
                String markupName = "Upload_" + this.getDocID().getDocID() + "_"+allMarkups[j].getName();

                Property nameProp = new Property("CSI_DocName", markupName);
                Property[] markupHolder = new Property[1];
                markupHolder[0] = nameProp;
                Property markupDirectory = new Property("Markup", markupHolder);
                try {
                    markupContent.reset();
                    bean.setActiveMarkup(allMarkups[j]);
                    bean.writeMarkup(markupContent);
                    markupList.add(writeMarkupInternal(markupDirectory, markupContent, false));
                } catch (Exception e) {
                    Messages.msg("Unable to upload markup "+allMarkups[j],e);
                }
            }
        }
        return (Property[]) markupList.toArray(new Property[markupList.size()]);
    }

    private final void setMarkupBean(MarkupBean markupBean) {
        if (markupBean != null) {
            if (m_markupBean != null) {
                Messages.error("Overriding an existing markup bean");
            }

            // configure the bean
            markupBean.setProfile(getProfile());
            markupBean.setMouseEventsSource(getClientArea());
            markupBean.setCapturedMouseEventsSource(getClientArea());
            markupBean.setTopContainer(getOwnerComponent());

            markupBean.setDeviceExtents(getTransform2().getDestinationRect());
            markupBean.setViewExtents(getTransform2().copySource());
            markupBean.setPageSize(getTransform2().getPageSize());
            markupBean.setBaseFileInfo(getFileInfo().getInsertion());
            markupBean.loadProfile();

            // set the property loader and the file loader
            DocID id = getDocID();
            final boolean isDms = (id != null) && id.isDMS();
            markupBean.setProperty("FileName", getDocumentName());
            markupBean.setProperty("PropertyLoader", new MarkupPropertyHolder() {
                @Override
                public boolean isValid() {
                    return isDms;
                }

                @Override
                public Property getProperty(String name) {
                    if ("$user".equalsIgnoreCase(name)) {
                        return new Property(name, getUserName());
                    }
                    return null;
                }

                @Override
                public Property putProperty(Property prop) {
                    return getController().getProperty(prop);
                }

                @Override
                public Property lookupProperty(String name) {
                    return  getController().getProperty(name);
                }

                @Override
                public Property[] getProperties(String[] names) {
                    return getController().getProperties(names);
                }

                @Override
                public void setProperties(Property[] props) {
                    getController().setProperties(props);
                }

                @Override
                public boolean isDirty() {
                    // Package files that are not writable locally are never dirty, so they are not
                    // saved.
                    DocID id = getDocID();

                    // read only packs
                    if (id.isPackageFile() && !getController().isWriteableLocalFile(id.getOriginalUrl())) {
                        return false;
                    }

                    return true;
                }

                @Override
                public byte[] getBytes(String key) {
                    try {
                        Object[] response = {"NOT_CONVERT_TO_WMF", getDocument3().getDocID()};

                        return getServerControl().sessionDownloadServerFile(key, response);
                    } catch (VueRemoteException ex) {
                        Messages.error("Failed to download " + key +" resource from server", ex);
                    }

                    return null;
                }
            });

            markupBean.setProperty("FileLoader", getController().getFileLoader());

            // While markup mode is on, the glass-pane listeners are off and the markup bean's
            // listeners are registered in tool slot 1.
            synchronized (m_glassPane.getListenerLock()) {
                // disable the glasspane listeners, the markup bean listeners are used instead
                m_glassPane.setListenersEnabled(false);

                // add the new listeners to the mouse dispatcher
                getMouseToolManager().setMouseListener(1, markupBean.getMouseListener());
                getMouseToolManager().setMouseMotionListener(1, markupBean.getMouseMotionListener());

                m_markupBean = markupBean;
            }

            m_isMarkupVisible = true;

            updateMarkupForPage();

            setMarkupVisible(true);
        }
    }

    /*
     * Enables or disables the markup mode.
     */
    public void setMarkupModeEnabled(boolean markupMode) {
        setMarkupModeInternal(markupMode, null);
    }

    private void setMarkupModeInternal(boolean markupMode, Object data) {
        if (!getFeatureChecker().isOption9()) { // product key allows markups
            // not supported feature
            notifyVueEvent(4, 9002, "ERROR_MRKP_ONLYPRO");

            throw new UnsupportedFeatureException("Markup mode not supported.");
        }

        CollaborationBean clbBean = getCollaborationBean();
        boolean clbEnabled = (clbBean != null) && clbBean.isInSession();

        int fileType = getFileType();
        // Office-type files reject markups when the profile disables them, unless a collaboration
        // session is active.
        if (((fileType == 5) || (fileType == 4) || (fileType == 3) || (fileType == 6)) && !getProfile().getBoolean("Options", "EnableOfficeMarkups", true) && !clbEnabled && markupMode) {
            throw new UnsupportedFeatureException("Markups not supported for file type: " + getFileInfo().getTypeString());
        }

        synchronized (getFileLock()) {
            MarkupBean markupBean = getMarkupBean();

            if (markupMode) {
                if (markupBean == null) {
                    // create and configure the markup bean
                    setMarkupBean(new MarkupBean(getClientArea(), getUserName()));
                    notifyVueEvent(3, 12000, data);
                } else {
                    Messages.debugMsg(10, "Markup mode already set");
                }
            } else {
                // The bean field is cleared before teardown, so paint paths stop using it right
                // away.
                if (markupBean != null) {
                    m_markupBean = null;
                    m_isMarkupVisible = false;

                    synchronized (m_glassPane.getListenerLock()) {
                        // reset to the glasspane listeners
                        m_glassPane.setListenersEnabled(true);
                        getMouseToolManager().removeMouseListener(1, markupBean.getMouseListener());
                        getMouseToolManager().removeMouseMotionListener(1, markupBean.getMouseMotionListener());
                    }

                    // show the client area
                    getClientArea().setVisible(true);

                    // clean-up the markup bean
                    markupBean.selectionClear();
                    markupBean.saveProfile();
                    markupBean.clearAll();
                    markupBean.destroy();

                    notifyVueEvent(3, 12001, data);
                }
            }
        }

        notifyRedraw();
    }

    /**
     * Indicates whether the current page is in markup mode.
     * @return True if the current page is in markup mode.
     */
    public boolean isMarkupModeEnabled() {
        return m_markupBean != null;
    }

    public boolean isMarkupVisible() {
        return m_isMarkupVisible;
    }

    public void setMarkupVisible(boolean markupVisible) {
        setMarkupVisibleInternal(markupVisible, true);
    }

    private void setMarkupVisibleInternal(boolean markupVisible, boolean refresh) {
        if (isMarkupModeEnabled()) {
            boolean changed = m_isMarkupVisible != markupVisible;
            m_isMarkupVisible = markupVisible;

            if (changed) {
                getMarkupBean().setActionMode(markupVisible ? 'S' : 'D');

                if (refresh) {
                    redraw();
                }
            }
        }
    }

    /**
     * Returns the markup Bean.
     */
    public MarkupBean getMarkupBean() {
        return m_markupBean;
    }

    public CollaborationBean getCollaborationBean() {
        return m_clbBean;
    }

    private void setCollaborationBean(CollaborationBean clbBean) {
        if (!getFeatureChecker().isOption7()) { // product key allows collaboration
            // not supported feature
            throw new UnsupportedFeatureException("Real Time Collaboration not supported.");
        }

        m_clbBean   = clbBean;
    }

    public void setCollaborationEnabled(boolean clbEnabled) {
        setCollaborationEnabled(null, null, clbEnabled);
    }

    public void setCollaborationEnabled(CollaborationBean clbBean, ClbBeanID id, boolean clbEnabled) {
        synchronized (getFileLock()) {
            if (clbEnabled) {
                if (getCollaborationBean() == null) {
                    try {
                        // create a collaboration bean
                        if (clbBean == null) {
                            // create a default collaboration client
                            setCollaborationBean(new CollaborationBean(this, getUserName()));

                        } else {
                            // create a collaboration client from the specified one
                            setCollaborationBean(new CollaborationBean(this, clbBean, id));
                        }

                        // initialize the collaboration user ID
                        getServerControl().setCollaborationUserID(getCollaborationBean().getUser().getID());

                        // notify collaboration is on
                        notifyVueEvent(1, 51);
                    } catch (CollaborationDisabledException cde) {
                        // do not open dialogs on this exception, just proceed
                        Messages.debugMsg("Collaboration disabled on server");
                    } catch (Exception e) {
                        Messages.error("Failed to enable collaboration", e);
                    }
                } else {
                    Messages.debugMsg(10, "Collaboration client already enabled");
                }
            } else {
                if (getCollaborationBean() != null) {
                    getCollaborationBean().destroy(true);
                    setCollaborationBean((CollaborationBean) null);

                    notifyVueEvent(1, 52);
                } else {
                    Messages.debugMsg(10, "Collaboration client already disabled");
                }
            }
        }
    }

    /**
     * Returns whether the collaboration is enabled.
     * @return True if the collaboration is enabled.
     */
    public boolean isCollaborationEnabled() {
        return getCollaborationBean() != null;
    }

    /**
     * Returns the DocID object.
     * @return The DocID object.
     */
    public final DocID getDocID() {
        if(getDocument3() == null)
            return null;

        return getDocument3().getDocID();
    }

    /**
     * Returns the view state for the specified page.
     * @param pageNo The page whose view state is to be retrieved.
     */
    public ViewState getPageViewState(int pageNo) {
        // The current page's state comes live from the controller. Other pages return their stored
        // state, or null.
        if (pageNo == getPage()) {
            return getController().getViewState();
        } else {
            DocumentPage dp = getDocument3().getPage(pageNo);
            if (dp != null) {
                return dp.getFilters().getViewState();
            } else {
                return null;
            }
        }
    }

    /**
     * Sets the view state for the specified page.
     * @param pageNo The page whose view state is to be set.
     */
    public void setPageViewState(int pageNo, ViewState state) {
        DocumentPage dp = getDocument3().getPage(pageNo);

        if (dp != null) {
            dp.getFilters().setViewState(state);
        }
    }

    public Object getPropertyObject(Property property) {
        if (getController() == null) {
            return null;
        } else {
            return getController().getPropertyObject(property);
        }
    }

    public Property getProperty(String key) {
        if (getController() == null) {
            return null;
        } else {
            return getController().getProperty(key);
        }
    }

    public Property[] getProperties(Property[] prop) {
        if (getController() == null) {
            return null;
        } else {
            return getController().getProperties(prop);
        }
    }

    public Property[] getProperties(String[] keys) {
        if (getController() == null) {
            return null;
        } else {
            return getController().getProperties(keys);
        }
    }

    /**
     * Sets the authorization. This method does nothing.
     * @param docID The DocID object.
     * @param auth The authorization object.
     * @return Always false.
     */
    public boolean setAuthorization(DocID docID, Authorization auth) {
        return false;
    }

    /**
     * Sets the markup userName.
     * @param userName The markup userName.
     */
    public void setUser(String userName) {
        m_user = userName;
    }

    /**
     * Returns the markup user.
     * @return The markup user.
     */
    private String getUserName() {
        String userName = null;
        DocID docID = getDocID();

        // For DMS documents outside a package, the user name comes from the server property.
        // Otherwise, or if that name is blank, the configured user is used, then the server
        // control's user.
        if ((docID != null) && docID.isDMS() && !docID.isPackageFile()) {
            Property userProperty = getProperty("CSI_UserName");

            if (userProperty != null) {
                userName = userProperty.getValue();
            }
        }

        // fall back to the configured user
        if ((userName == null) || (userName.trim().length() == 0)) {
            if (m_user == null) {
                return getServerControl().getUser();
            }
            return m_user;
        }

        return userName;
    }

    /**
     * Returns the VueBean for the specified model event.
     * @param modelEvent The model event.
     */
    public VueBean getEventSource(VueModelEvent modelEvent) {
        VueBean vuebean = null;

        // retrieve the source from the event
        if (modelEvent != null) {
            Object src = modelEvent.getSource();

            if (src instanceof VueBean) {
                vuebean = (VueBean) src;
            } else if (src instanceof DocumentPage) {
                Document2 doc = ((DocumentPage) src).getDocument();
                if (doc != null) {
                    vuebean = doc.getVueBean();
                }
            } else if (src instanceof Layer) {
                DocumentPage dp = ((Layer) src).getContext();
                if ((dp != null) && (dp.getDocument() != null)) {
                    vuebean = dp.getDocument().getVueBean();
                }
            }
        }

        return vuebean;
    }

    /**
     * Returns the class name and the current file.
     */
    @Override
    public String toString() {
        return getClass().getName() + " : " + getFile();
    }

    /**
     * Tests whether the splash screen is supported or not.
     * */
    private boolean isSplashSupported() {
        Component parent = this;
        Class cls = null;
        boolean splashSupported = false;

        try {
            cls = Class.forName("com.melsanor.vueframe.a");
        } catch (ClassNotFoundException ee) {
            Messages.debugMsg("VueBean.isSplashSupported FAILED.", ee);
            parent = null;
        }

        // Walks the parent chain. parent is null when the class is absent, so cls is never used
        // unset.
        while (parent != null) {
            if (cls.isInstance(parent)) {
                splashSupported = true;
                break;
            }
            parent = parent.getParent();
        }

        return splashSupported;
    }

    /*
     * Checks and sets the license warnings to view.
     */
    private void checkLicense() {
        String warning = null;

        try {
            String sessionTypeStr = getProfile().getString("RunTime", "SessionType", "DEMO");

            if (sessionTypeStr.equals("DEMO")) {
                    String expireDays = getProfile().getString("RunTime",
                            "LicenseExpireDays",
                            "30");
                    String purchaseContact = getProfile().getString("OEM",
                            "PURCHASE_CONTACT",
                            null);

                    if ((purchaseContact != null) && (purchaseContact.trim().length() > 0)) {
                        // if purchase contact string parsing fails, use the obtained text
                        try {
                            String contactEntry = "PURCHASE_CONTACT=" + purchaseContact;
                            ByteArrayInputStream is = new ByteArrayInputStream(contactEntry.getBytes());
                            Properties properties = new Properties();
                            properties.load(is);
                            // and obtain contact info
                            purchaseContact = properties.getProperty("PURCHASE_CONTACT", purchaseContact);
                        } catch (IOException ia) {
                            Messages.debugMsg("Failed to parse PURCHASE_CONTACT property", ia);
                        }
                    } else {
                        purchaseContact = Resources.loadFrameString("ERROR_PURCHASE_CONTACT");
                    }

                    Object[] o = {expireDays, purchaseContact};

                    warning = Resources.loadFrameString("ERROR_EVALUATIONNOTICE");
                    if (warning == null) {
                        Messages.msg("Failed to load resource for ERROR_EVALUATIONNOTICE");
                        warning = EVALUATION_COPY_WARNING;
                    }
                    warning = MessageFormat.format(warning, o);
            } else if (sessionTypeStr.equals("OVERLOADED")) {
                warning = Resources.loadFrameString("ERROR_LICENSENOTICE");
            }

            // The warning is shown unless a splash-capable parent is present, in which case it
            // shows only when warnings are enabled.
            if ((warning != null) && (!isSplashSupported() || VueBeanController.isWarningEnabled())) {
                getViewer().setMessage(warning);
            }
        } catch (Exception e) {
            try {
                getViewer().setMessage(EVALUATION_COPY_WARNING);
            } catch (Exception ia) {
                Messages.msg("Unable to set default warning message");
            }
        }
    }

    /*
     * Initialize watermarking.
     */
    private void setWatermark() {
       try {
            Watermark watermark = null;

            if (getProfile().getString("Watermark",
                    "Text",
                    null) != null) {
                watermark = new Watermark(this);
                watermark.loadProfile(getProfile());
            }

            getViewer().setDecorator(watermark);
       } catch (Exception ia) {
            Messages.msg("Unable to set watermark");
       }
    }

    public VueMouseToolManager getMouseToolManager() {
        return m_mtm;
    }

    private void resetMouseTools() {
        m_mtm.reset();

        // retain the enabled state of the zoombox
        Profile profile = getProfile();
        boolean enabled     = (profile == null) ? true : profile.getBoolean("Options", "ZoomBoxEnabled", true);

        // set the zoombox mousetool listeners
        if (enabled) {
            // Zoom-box listeners are installed unless the profile turns them off. Without a
            // profile they are installed.
            m_mtm.setMouseListener(4, getDefaultMouseListener());
            m_mtm.setMouseMotionListener(4, getDefaultMouseMotionListener());
        }

        // check the client area
        if (getClientArea() == m_2dClientArea) {
            m_mtm.setMouseListener(8, (ClientArea)m_2dClientArea);
        }

        // set the markup mousetool
        if (m_markupBean != null) {
            m_mtm.setMouseListener(1, m_markupBean.getMouseListener());
            m_mtm.setMouseMotionListener(1, m_markupBean.getMouseMotionListener());
        }

        // set the dispatchers
        setMouseListener(m_mtm.getMouseListenerDispatcher());
        setMouseMotionListener(m_mtm.getMouseMotionDispatcher());
    }

    protected boolean isViewLockedByCollaboration() {
        CollaborationBean clbBean = getCollaborationBean();
        return (clbBean != null) && clbBean.isInSession() && !clbBean.isController() && clbBean.isViewLocked();
    }

    private Document2 loadDocument(DocID docID, Authorization auth, boolean isOverlay) throws   UnsupportedFormatException, FileNotFoundException {
        if (docID == null) {
            throw new IllegalArgumentException("Attempt to import file with null document ID");
        }
        // The imported document's own DocID: the one given may be the recent list's, which opens it again
        docID = new DocID(docID);

        String pathname = docID.getOriginalUrl();

        Document2 doc = null;
        byte[] passwordBytes = null;

        // Same retry rule as opening a file: password and authorization retries do not use up
        // attempts, and a refused password or authorization ends with FileNotFoundException.
        for (int k = 0; (doc == null) && (k < 2); k++) {
            try {
                if ((pathname != null) && (PathUtil.needsUpload(pathname))) {
                    pathname = getController().resolveLocalFile(pathname);
                    if (pathname == null) {
                        // handle file locating procedure failed
                        throw new VueRemoteException("Upload failed");
                    }
                    docID.setOriginalUrl(pathname);
                }

                if (isOverlay) {
                    // set parent for overlay
                    docID.setParent(getDocID());
                }

                // set overlay/mockup flag
                docID.setOverlay(isOverlay);
                docID.setMockup(!isOverlay);

                Map options = new HashMap();
                options.put("LoadDefaultPage", true); // load first page
                options.put("CompressBands", !getServerControl().isDirectConnection());
                doc = new Document2(this, docID, auth, options, passwordBytes, getController().createResultsListener(pathname));
                doc.setInteractiveLoading(false);
                // detect password protected files
                PAN_CtlFileInfo info = new PAN_CtlFileInfo(doc.getDocumentInfo());

                if ((info.getHints() & 0x80000000) != 0) {
                    // request password from controller
                    passwordBytes = getController().requestPassword();

                    if (passwordBytes == null) {
                        // abort attachment procedure
                        doc.destroy();
                        throw new FileNotFoundException("Could not open overlay file");
                    }

                    // destroy existing document
                    doc.destroy();
                    doc = null;

                    // retry
                    k--;
                }
            } catch (VueRemoteException e) {
                // request authorization from controller
                Authorization newAuth = getController().requestAuthorization(e);

                if (newAuth == null) {
                    getController().notifyOpenFailure(e, pathname);
                    throw new FileNotFoundException("reason :" + e);
                }

                // Reset docID to new DocID returned in DMSRemoteException.
                docID = DMSRemoteException.getInnerDMSRemoteException(e).getDMSDocID();
                auth = newAuth;

                k--;
            }
        }

        return doc;

    }

    ImportedFile importMockupFromPath(String fileName, Authorization auth, int pageNumber, int mockupIndex)
            throws UnsupportedFormatException, FileNotFoundException {
        return importMockup(new DocID(fileName, getDMSInfo(), null), auth, pageNumber, mockupIndex);
    }

    ImportedFile importMockup(DocID docID, Authorization auth, int pageNumber, int mockupIndex)
            throws UnsupportedFormatException, FileNotFoundException {
        // open and initialize the mockup document
        Document2 doc = loadDocument(docID, auth, false);

        // check type of the document
        DocumentInfo docInfo = doc.getDocumentInfo();

        if (docInfo.getType() != 2) {
            String error = docInfo.getTypeString() + " format is not supported for Mockup";
            // destroy the created document
            doc.destroy();
            throw new UnsupportedFormatException(error);
        }

        // activate the document loading a 3D page
        try {
            int pagesNumber = docInfo.getPagesNumber();
            // A page count of -1 is treated as a single page.
            if (pagesNumber == -1) {
                pagesNumber = 1;
            }
            boolean pageIsSet = false;

            // When the requested page is out of range, the nearest 3D page is searched: forward
            // from the current page first, then backward.
            if (pageNumber < 1 || pageNumber > pagesNumber) {
                // search forward from the current page, then backward
                int curPage = getPage();
                for (int pgNum = curPage; pgNum <= pagesNumber; ++pgNum) {
                    if ((doc.getDocumentControl().getPageInfo(pgNum, false, false, null).getHints() & 0x400) != 0) {
                        pageIsSet = true;
                        doc.setPage(pgNum);
                        break;
                    }
                }

                if (!pageIsSet) {
                    for (int pgNum = curPage - 1; pgNum >= 1; --pgNum) {
                        if ((doc.getDocumentControl().getPageInfo(pgNum, false, false, null).getHints() & 0x400) != 0) {
                            pageIsSet = true;
                            doc.setPage(pgNum);
                            break;
                        }
                    }
                }
            } else if ((doc.getDocumentControl().getPageInfo(pageNumber, false, false, null).getHints() & 0x400) != 0) {
                pageIsSet = true;
                doc.setPage(pageNumber);
            }

            if (!pageIsSet) {
                String error = "This File is not supported for Mockup!";
                // destroy the created document
                doc.destroy();
                throw new UnsupportedFormatException(error);
            }
        } catch (Exception e) {
            Messages.msg("Unable to load initial page !!", e);

            // destroy the created document
            doc.destroy();

            throw new UnsupportedFormatException(e.getMessage());
        }
        ImportedFile importedFile = new ImportedFile(mockupIndex, doc);
        // add the drawing to the collection of importedFiles
        addImportedFile(importedFile);
        // redraw the client area
        redraw();
        return importedFile;
    }

    /**
     * Removes the attached file from the viewer.
     *
     * @param importedFile The imported file object.
     */
    void removeImportedFile(ImportedFile importedFile) {
        // Disposal and removal happen under the file lock. Redraw and notification run after it is
        // released.
        synchronized (getFileLock()) {
            importedFile.dispose();
            m_importedFiles.removeElement(importedFile);
        }

        redraw();

        if (importedFile.isOverlay()) {
            notifyOverlayChange((Overlay)importedFile);
        }
    }

    ImportedFile[] getImportedFilesArray() {
        ImportedFile[] array = new ImportedFile[m_importedFiles.size()];
        m_importedFiles.copyInto(array);
        return array;
    }

    public ImportedFile getMockup(int mockupIndex) {
        for (int i = 0; i < m_importedFiles.size(); i++) {
            ImportedFile im = (ImportedFile) m_importedFiles.elementAt(i);
            if ((im.isMockup()) && (im.getID() == mockupIndex)) {
                return im;
            }
        }
        return null;
    }

    /**
     * Updates the maintain zoom-fit flags. The flags store the zoom-fit status used to keep the
     * same fit on resize.
     * @param viewExtents The current view extents.
     */
    private void updateMaintainZoomFlags(PAN_CtlRange viewExtents) {
        try {
            if (is3dPage()) {
                // check 3d view extents
                PAN_CtlRange range = getController().get3DController().getCurrentExtents();
                if (range != null) {
                    adjustRangeAspect(range);

                    range.swapY();
                    range.min.z = viewExtents.min.z;
                    range.max.z = viewExtents.max.z;

                    if (viewExtents.equals(range)) {
                        m_maintainZoom = FLAG_ZOOM_PAGE_WIDTH | FLAG_ZOOM_PAGE_HEIGHT;
                    } else {
                        m_maintainZoom = FLAG_ZOOM_NONE;
                    }
                }
            } else {
                // Checks full fit first, then width only, then height only, so a range matching
                // more than one fit records the widest flag set.
                if (viewExtents.equals(getController().computeZoomFitRange(true, true, true))) {
                    m_maintainZoom = FLAG_ZOOM_PAGE_WIDTH | FLAG_ZOOM_PAGE_HEIGHT;
                } else if (viewExtents.equals(getController().computeZoomFitRange(true, false, true))) {
                    m_maintainZoom = FLAG_ZOOM_PAGE_WIDTH;
                } else {
                    m_maintainZoom = viewExtents.equals(getController().computeZoomFitRange(false, true, true)) ? FLAG_ZOOM_PAGE_HEIGHT : FLAG_ZOOM_NONE;
                }
            }
        } catch (Exception e) {
            m_maintainZoom = FLAG_ZOOM_NONE;
        }
    }

    /**
     * Adjusts the range lower and upper edge, so that range aspect becomes the same as client clip region aspect.
     * @param range The range to be adjusted.
     */
    private void adjustRangeAspect(PAN_CtlRange range) {
        // normalize() has to succeed, and a near-zero extent is rejected to avoid dividing by zero
        // in the aspect math.
        if ((range == null) || !range.normalize() || (range.getWidth() < 1.0e-9) || (range.getHeight() < 1.0e-9)) {
            return;
        }

        double w = range.getWidth();
        double h = range.getHeight();
        if (Double.isNaN(w) || Double.isInfinite(w) || Double.isNaN(h) || Double.isInfinite(h)) {
            return;
        }

        // get client aspect ratio
        Rectangle clip = getClientRect();
        if ((clip == null) || clip.isEmpty()) {
            return;
        }

        double clipW = clip.width;
        double clipH = clip.height;
        double aspectClip   = clipW / clipH;
        // dx is half the width that has to be added to match the clip aspect. For example, a 4:3
        // clip with a 10 by 10 range gives dx = (13.33-10)/2 = 1.67 on each side.
        double dx           = (aspectClip * range.height() - range.width()) / 2d;

        if (dx >= 0d) {
            range.min.x -= dx;
            range.max.x += dx;
        } else {
            // A negative dx means the range is too wide. The same excess, converted to height
            // units, is used to grow Y instead (min.y increases and max.y decreases because the Y
            // direction is inverted here).
            dx /= aspectClip;
            range.min.y += dx;
            range.max.y -= dx;
        }
    }

    /**
     * Returns whether maintain zoom-fit mode is enabled; it is off in walkthrough mode and in
     * collaboration sessions.
     * @return True if the maintain zoom-fit mode is enabled.
     */
    public boolean isMaintainZoomEnabled() {
        // walkthrough
        boolean isWalkthrough = is3dPage() && getController().get3DController().getCamera().isWalkthrough();

        // check for session
        CollaborationBean collabBean = getCollaborationBean();
        boolean isClbSession = (collabBean != null) && collabBean.isInSession();

        return m_maintainZoomEnabled && !isWalkthrough && !isClbSession;
    }

    /**
     * Enables the maintain zoom-fit mode.
     * @param enabled The enabled state of maintain zoom-fit mode.
     */
    public void setMaintainZoomEnabled(boolean enabled) {
        m_maintainZoomEnabled = enabled;
    }

    private String getDocumentName() {
        DocID id = getDocID();

        if (id != null) {
            String docName = id.getDocName();
            if ((docName != null) && (docName.trim().length() > 0)) {
                return docName; // existing doc name
            }
        }

        PAN_CtlFileInfo info = getFileInfo();

        if (info != null) {
            String fileName = info.getFileName();
            // The name is taken after the last backslash, or the last slash if there is none. A
            // separator at index 0 or none at all gives an empty name.
            int j = fileName.lastIndexOf("\\");
            if (j < 0) {
                j = fileName.lastIndexOf("/");
            }

            if (j > 0) {
                return fileName.substring(j + 1);
            }
        }

        return "";
    }

    //========================================================================================================//
    //=======================================INNER CLASSES====================================================//
    //========================================================================================================//

    class RenderCallbacks implements Renderable {
        @Override
        public RenderOptions getRenderOptions2() {
            RenderOptions options = null;

            try {
                options = getViewRenderOptions();
                if(options != null){
                    options.setViewState(getViewer().getViewState());
                    options.setActiveView(getViewer().isActiveView());
                }
            } catch (Exception t) {
                Messages.debugMsg("Error while getting  render options", t);
            }

            return options;
        }

        @Override
        public void render(Graphics g) {
            notifyVueEvent(2, 3010);

            // trigger page load if the page was not loaded on creation of the document
            try {
                if ((getDocument3()!= null) && (getDocument3().getCurrentPage() != null)) {
                    // Rendering forces a page reload, which covers pages that were not loaded when
                    // the document was created.
                    getDocument3().getCurrentPage().reload(true);
                    getViewer().onRenderStart(g);
                }
            } catch (Exception e) {
                Messages.debugMsg("Error while triggering page load!", e);
            }
        }

        @Override
        public void renderOverlay(Graphics g) {
        }

        @Override
        public void renderForeground(Graphics g) {
            // render the display list
            try {
                RenderOptions options = getViewRenderOptions();
                if (options != null) {
                    getViewer().postRender(g, options, 3);
                }
            } catch (Throwable t) {
                // just in case
                Messages.debugMsg("Error in getViewer().playDisplayLists", t);
            }

            if (isMarkupModeEnabled() && isMarkupVisible()) {
                getMarkupBean().paint(g);
            }
            // notify (listeners) after markups have been rendered
            broadcastEvent(new VueEvent(2, 3011, VueBean.this, g, true));
            // Moves back to idle only from refreshing, after the markups and foreground are drawn.
            setState("CLIENT_IDLE", "STATE_REFRESHING");
            broadcastEvent(new VueEvent(2, 3012, VueBean.this, g, true));
        }
    }

    private class ClientArea extends java.awt.Component implements MouseListener {

        public ClientArea() {}

        @Override
        public void update(Graphics g) {
            paint(g);
        }

        @Override
        public void repaint(long tm) {
            // force complete repaint
            Dimension d = getSize();

            if ((d.width > 0) && (d.height > 0)) {
                repaint(tm, 0, 0, d.width, d.height);
            }
        }

        @Override
        public void repaint(long tm, int x, int y, int w, int h) {
            super.repaint(tm, x, y, w, h);
        }

        @Override
        public boolean imageUpdate(Image img, int infoflags, int i, int j, int k, int m) {
            boolean updateDone = super.imageUpdate(img, infoflags, i, j, k, m);

            // Image loading is finished, or no more information is coming, so the refreshing state
            // can end.
            if (((infoflags & ALLBITS) != 0) || (infoflags == 0)) { // complete loaded or supply of information suspended
                setState("CLIENT_IDLE", "STATE_REFRESHING");
            }

            return updateDone;
        }

        @Override
        public void paint(Graphics g) {
            paintVueBean(g);
        }

        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            if (!mouseEvent.isConsumed()) {
                requestFocus();
            }
        }

        @Override
        public void mouseEntered(MouseEvent mouseEvent) {}

        @Override
        public void mouseExited(MouseEvent mouseEvent) {}

        @Override
        public void mousePressed(MouseEvent mouseEvent) {}

        @Override
        public void mouseReleased(MouseEvent mouseEvent) {}
    }
}
