/*
 * OverlayEntry pairs a page loader, an overlay description and an inner layer, and turns them into
 * the DisplayOptions a renderer consumes. render fills those options from several sources: the
 * overlay's file-info hints, the page's filters and loader, and the document's profile. When
 * render options are supplied, it also adds transform-based visibility, colours, pen tables and
 * image targets. The band-list callback it installs casts the loader to AsyncLoader, so any other
 * loader type fails with ClassCastException once the renderer fires it. View requests are
 * forwarded to the inner layer.
 */
package com.melsanor.model;

import com.melsanor.cmf.ArrayCallback;
import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.ScaleListener;
import com.melsanor.common.Configuration;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PageInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Pausable;
import com.melsanor.util.Util;
import com.melsanor.view.OverlayRendition;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;

/**
 * Wraps an inner layer with its overlay description; painting and lifecycle calls do nothing here.
 */
public class OverlayEntry implements Layer {
    /**
     * Serves both as the page source for getContext and as the request queue reached by the
     * renderer callbacks.
     */
    private ImagePageLoader document;
    private PAN_Overlay overlay;
    private Layer inner;

    public OverlayEntry(DocumentPage context, ImagePageLoader loader, PAN_Overlay overlay, Layer inner) {
        super();
        this.document = loader;
        this.overlay = overlay;
        this.inner = inner;
    }

    /**
     * Decided by the runtime type of the wrapped layer, not by anything in the overlay.
     */
    public boolean isBandListLayer() {
        return inner instanceof BandListView;
    }

    /**
     * The page comes from the loader each call, so it follows whatever page the loader currently
     * reports.
     */
    @Override
    public DocumentPage getContext() {
        return document.getPage();
    }

    @Override
    public PageLoader getDocument() {
        return document;
    }

    public PAN_Overlay getOverlay() {
        return overlay;
    }

    public Layer getInner() {
        return inner;
    }

    /**
     * Delegates to the inner layer, so the rendition is always the wrapped layer's own.
     */
    @Override
    public OverlayRendition getView() {
        return inner.getView();
    }

    /**
     * Builds display options from the overlay's file hints and, when render options are given,
     * from the view transform and colours.
     */
    public final DisplayOptions render(RenderOptions render) {
        DisplayOptions options = new DisplayOptions();
        PAN_Overlay overlay = this.overlay;
        DocumentPage page = getContext();
        // Hint bits tested below come from this overlay's file info, not from the page's own
        // PageInfo.
        PageInfo pageInfo = new PageInfo(overlay.getFileInfo());
        VueBean warnings = page.getDocument().getVueBean();
        // A fresh Configuration per call, carrying only the document's profile, decides whether
        // cross-references are copied.
        Configuration config = new Configuration();
        config.setProfile(warnings.getProfile());
        options.setLayerLimit(page.getPageIndex());
        options.setConfiguration(config);
        options.setItems(page.getFilters().getEntities());
        if (config.isXRefsEnabled())
            options.setXrefs(overlay.getXRefsState());
        // The same overlay viewports are supplied as both the viewports and the source viewports.
        options.setViewports(overlay.getViewports());
        options.setSourceViewports(overlay.getViewports());
        boolean hasFlags = (pageInfo.getHints() & 0x1180000) != 0;
        options.setLocked((pageInfo.getHints() & 0x200) != 0);
        options.setLoaded((pageInfo.getHints() & 0x100000) != 0);
        options.setMirrored((pageInfo.getHints() & 0x80) != 0);
        options.setColorMatching((pageInfo.getHints() & 0x100) != 0);
        options.setPalette(pageInfo.getPalette());
        options.setLayerVisible((boolean[]) null);
        options.setRenderer(page.getLoader());
        options.setCallback(createBandListCallback());
        options.setListener(createScaleCallback());
        // Read from the document at each render call, so a change in the high-res print setting
        // shows up on the next call.
        options.setDirty(getContext().getDocument().isHighResPrintEnabled());
        options.setSmoothed(pageInfo.getFileOptions().isAutoCadColorSwapping());

        if (render != null) {
            PAN_CtlRange source = overlay.getSrcExtents();
            PAN_CtlRange dest = render.getSource();
            // The transform is applied to target, built from source, while the bounds below are
            // built from source itself.
            Transform2D xform = new Transform2D(render.getTransfrom());
            PAN_CtlRange target = new PAN_CtlRange(source);
            TransformUtil.transformRange(xform, target);
            // Visible only when both transformed corners of the source extents lie inside the
            // render source range.
            boolean visible = dest.contains(target.min) && dest.contains(target.max);
            options.setVisible(visible);
            options.setBounds(new PAN_Rectangle(source));
            options.setForeground(render.getBackgroundColor());
            // The background is set only when this mode is enabled, after converting the render
            // foreground with Util.winToJRGB; otherwise it keeps the DisplayOptions default.
            if (render.isModeEnabled(256))
                options.setBackground(new Color(Util.winToJRGB(render.getForeground())));
            options.setFlipped(render.isModeEnabled(8388608));
            options.setScaleTable(render.getPen());
            options.setWeightTable(render.getDGNPens());
            // Depth is always reset to zero regardless of the render options.
            options.setDepth(0);
            options.setImageObserver(render.getComponent());
            options.setOwner(render.getImageLock());
            options.setImage(render.getImage());
            options.setScaled(render.isAntiAliasing());
            options.setFilled(render.isTextAntiAliasing());
        }

        return options;
    }

    /**
     * Band lists the renderer starts on are queued as requests under this overlay's id; finished
     * ones queue font metrics requests.
     */
    private ArrayCallback createBandListCallback() {
        // The overlay id is read when the renderer calls onBegin, so requests are filed under the
        // id current at that moment.
        return new ArrayCallback() {
            @Override
            public void onBegin(int[] indices) {
                String overlayID = overlay.getOverlayID();
                ((AsyncLoader) getDocument()).addBandListRequests(overlayID, indices);
            }

            // Finished indices are passed on as font metrics requests with no overlay id attached.
            @Override
            public void onEnd(int[] indices) {
                ((AsyncLoader) getDocument()).addFontMetricsRequests(indices);
            }
        };
    }

    private ScaleListener createScaleCallback() {
        // Character-height changes reported by the renderer are accepted and ignored.
        return new ScaleListener() {
            @Override
            public void onScale(double charHeight) {
            }
        };
    }

    @Override
    public void dispose() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void paint(Object updatePage, Pausable boolpausable, boolean boolClear) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
