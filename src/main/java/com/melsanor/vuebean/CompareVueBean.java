package com.melsanor.vuebean;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.model.ComparisonDocument;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.view.OffscreenViewRenderer;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * The view of a comparison of two documents: the document of the base bean against the document
 * of the compared bean. In 2D its document is a {@link ComparisonDocument} over both; in 3D the
 * compared model is imported into the model of the base bean, and this bean shows a clone of the
 * base document, whose entities carry the compare states. Additions, deletions and unchanged parts
 * can each be shown or hidden.
 */
public class CompareVueBean extends VueBean
{
    /** Colours of what only the compared document has, what only the base has and what both have. */
    private static final Color ADDITION_COLOR = Color.green;
    private static final Color DELETION_COLOR = Color.red;
    private static final Color UNCHANGED_COLOR = Color.lightGray;

    private final VueBean baseBean;
    private final VueBean comparedBean;
    private boolean mode3D = false;
    private boolean additionsEnabled = true;
    private boolean deletionsEnabled = true;
    private boolean unchangedEnabled = true;
    private Frame imageCreator = null;

    public CompareVueBean(VueBean baseBean, VueBean comparedBean)
    {
        super(baseBean.getFormat());
        this.baseBean = baseBean;
        this.comparedBean = comparedBean;
        // The comparison uses the server connection of the base bean.
        setServerControl(baseBean.getServerControl());
        // The viewer made by the superclass is disposed before the compare renderer takes its
        // place.
        getViewer().dispose();
        setViewer(new CompareRenderer());
        setDocument(new ComparisonDocument(this));
    }

    public VueBean getBaseVueBean()
    {
        return baseBean;
    }

    public VueBean getComparedVueBean()
    {
        return comparedBean;
    }

    public Document2 getBaseDocument()
    {
        return baseBean.getDocument3();
    }

    public Document2 getComparedDocument()
    {
        return comparedBean.getDocument3();
    }

    /**
     * True while a 3D comparison is shown.
     */
    public boolean is3DMode()
    {
        return mode3D;
    }

    public boolean is2DMode()
    {
        return !mode3D;
    }

    /**
     * True while the mode of this bean does not match the page of the base bean, that is while
     * the comparison changes between 2D and 3D.
     */
    public boolean isMixedMode()
    {
        // Example: the base bean turns to a 3D page while this bean still shows 2D; this stays
        // true until setup3DCompare runs.
        return baseBean.is3dPage() != mode3D;
    }

    /**
     * Shows the 3D comparison made in the model of the base bean.
     */
    public void setup3DCompare()
    {
        Document2 old = getDocument3();
        // The new document is set before the old one is destroyed, so the bean never holds a
        // destroyed document.
        setDocument(getBaseDocument().createClientClone(this, true));
        if (old != null)
            old.destroy();
        mode3D = true;
        setupClientArea();
        redraw();
    }

    /**
     * Goes back to the 2D comparison of the two documents.
     */
    public void reset3DCompare()
    {
        Document2 old = getDocument3();
        // This leaves the client area as it is; reset3DClientArea puts the 2D one back.
        setDocument(new ComparisonDocument(this));
        if (old != null)
            old.destroy();
        mode3D = false;
    }

    /**
     * Puts the 2D client area back in place of the 3D one.
     */
    public void reset3DClientArea()
    {
        setClientArea(getTwoDClientArea());
    }

    /**
     * Returns the compare file of the 3D comparison, or null in 2D.
     */
    public PAN_CtlCompareFile getCompareFile()
    {
        if (!mode3D)
            return null;
        // The compare file is kept as a user attribute of the root entity of the base bean's 3D
        // controller.
        return (PAN_CtlCompareFile) baseBean.getController().get3DController().getVueEntity()
                .getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
    }

    public void enableAdditions(boolean on)
    {
        additionsEnabled = on;
        reRender();
    }

    public void enableDeletions(boolean on)
    {
        deletionsEnabled = on;
        reRender();
    }

    public void enableUnchanged(boolean on)
    {
        unchangedEnabled = on;
        reRender();
    }

    public boolean isAdditionsEnabled()
    {
        return additionsEnabled;
    }

    public boolean isDeletionsEnabled()
    {
        return deletionsEnabled;
    }

    public boolean isUnchangedEnabled()
    {
        return unchangedEnabled;
    }

    /**
     * Sets the frame that makes the offscreen images of the comparison when no component of this
     * bean is shown, as when printing.
     */
    public void setImageCreator(Frame frame)
    {
        imageCreator = frame;
    }

    public Frame getImageCreator()
    {
        return imageCreator;
    }

    /**
     * Renders the comparison again.
     */
    public void reRender()
    {
        redraw();
    }

    /**
     * Places the current page of the compared document onto the current page of the base document
     * when their sizes differ. Returns true when the placement changed.
     */
    public boolean autoScaleOffset()
    {
        Document2 base = getBaseDocument();
        Document2 compared = getComparedDocument();
        // 3D has no pages to align.
        if (mode3D || base == null || compared == null)
            return false;
        PAN_CtlRange baseRange = base.getPageSize();
        PAN_CtlRange comparedRange = compared.getPageSize();
        DocumentPage comparedPage = compared.getCurrentPage();
        // A compared page of zero width or height would divide by zero below.
        if (baseRange == null || comparedRange == null || comparedPage == null
                || comparedRange.width() == 0.0 || comparedRange.height() == 0.0)
            return false;
        // Example: base x from 0 to 200, compared x from 10 to 110 gives sx 2 and an x shift of 0
        // - 10 * 2 = -20, so compared x 10 lands on 0 and 110 on 200.
        double sx = baseRange.width() / comparedRange.width();
        double sy = baseRange.height() / comparedRange.height();
        HMatrix matrix = new HMatrix(new double[][] {
                { sx, 0.0, 0.0, baseRange.min.x - comparedRange.min.x * sx },
                { 0.0, sy, 0.0, baseRange.min.y - comparedRange.min.y * sy },
                { 0.0, 0.0, 1.0, 0.0 },
                { 0.0, 0.0, 0.0, 1.0 } });
        HMatrix old = comparedPage.getTransform();
        // No transform counts as identity. An unchanged placement returns false, so the caller
        // need not redraw.
        if (old == null ? matrix.isIdentity() : old.equals(matrix))
            return false;
        comparedPage.setTransform(matrix);
        return true;
    }

    /**
     * Clones both compared beans and this comparison.
     */
    @Override
    public VueBean createClientClone(boolean modelClone)
    {
        CompareVueBean clone = new CompareVueBean(baseBean.createClientClone(modelClone),
                comparedBean.createClientClone(modelClone));
        // The flags are copied before setup3DCompare, whose redraw then uses them.
        clone.additionsEnabled = additionsEnabled;
        clone.deletionsEnabled = deletionsEnabled;
        clone.unchangedEnabled = unchangedEnabled;
        // The clone's constructor builds the 2D comparison, so 3D has to be set up again.
        if (mode3D)
            clone.setup3DCompare();
        return clone;
    }

    /**
     * Draws the 2D comparison: the current pages of both documents, each drawn on white as the
     * viewer draws it, the compared page placed by its transform. What has ink on the compared
     * page only is an addition, on the base page only a deletion, on both unchanged; each kind
     * shows in its colour while it is enabled, the rest in the background colour.
     */
    private class CompareRenderer extends OffscreenViewRenderer
    {
        CompareRenderer()
        {
            super(CompareVueBean.this);
        }

        @Override
        protected int playDisplayLists(Graphics g, RenderOptions options) throws InterruptedException
        {
            // In 3D the cloned base document draws normally, with the compare states carried by
            // its entities.
            if (mode3D)
                return super.playDisplayLists(g, options);
            Document2 base = getBaseDocument();
            Document2 compared = getComparedDocument();
            if (base == null || compared == null || base.getCurrentPage() == null
                    || compared.getCurrentPage() == null
                    || !((ComparisonDocument) getDocument3()).isDisplayReady())
                return 0;
            Rectangle r = options.getDestination().toRectangle();
            BufferedImage before = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
            BufferedImage after = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
            // The lower status wins: if either page fails or draws nothing, that status is
            // returned and nothing is composited.
            int status = Math.min(drawPage(before, r, options, base), drawPage(after, r, options, compared));
            if (status <= 0)
                return status;
            int background = getBackground().getRGB();
            for (int y = 0; y < r.height; y++) {
                for (int x = 0; x < r.width; x++) {
                    // Both pages are drawn on white, so any non-white pixel (alpha ignored) counts
                    // as ink; white ink cannot be told from paper.
                    boolean deleted = (before.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
                    boolean added = (after.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
                    int rgb = background;
                    // Ink on both pages takes precedence over addition or deletion.
                    if (deleted && added) {
                        if (unchangedEnabled)
                            rgb = UNCHANGED_COLOR.getRGB();
                    } else if (added) {
                        if (additionsEnabled)
                            rgb = ADDITION_COLOR.getRGB();
                    } else if (deleted && deletionsEnabled) {
                        rgb = DELETION_COLOR.getRGB();
                    }
                    // The result goes back into the before image; each pixel is read before it is
                    // overwritten.
                    before.setRGB(x, y, rgb);
                }
            }
            // Drawn back at the destination's corner, undoing the translate used while drawing the
            // page.
            g.drawImage(before, r.x, r.y, null);
            return status;
        }

        /**
         * Draws the current page of the document into the image, as the view draws the
         * destination r of the options.
         */
        private int drawPage(BufferedImage image, Rectangle r, RenderOptions options, Document2 document)
                throws InterruptedException
        {
            // A copy, so the view's own options stay unchanged.
            RenderOptions pageOptions = new RenderOptions(options);
            pageOptions.setDoc(document);
            pageOptions.setPage(document.getCurrentPageNumber());
            pageOptions.setPageSize(document.getPageSize());
            // White background, matching the ink test of the compositing loop.
            pageOptions.setBackground(0xFFFFFF);
            pageOptions.setImage(image);
            pageOptions.setDisplayListIndex(0);
            pageOptions.setOverlayIndex(-1);
            HMatrix transform = document.getCurrentPage().getTransform();
            if (transform != null) {
                // The view's source range is mapped back through the page transform, so the page
                // part drawn is the part that lands in view. Example: a transform scaling by 2
                // turns a view source from 0 to 200 into a page source from 0 to 100.
                PAN_CtlRange source = pageOptions.getSource();
                HMatrix inverse = transform.invert();
                inverse.transform(source.min, source.min);
                inverse.transform(source.max, source.max);
                pageOptions.setSource(source);
            }
            Graphics g = image.getGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, r.width, r.height);
                // Moves the destination's corner to the image origin.
                g.translate(-r.x, -r.y);
                return super.playDisplayLists(g, pageOptions);
            } finally {
                // Disposed in finally, also when drawing is interrupted.
                g.dispose();
            }
        }
    }
}
