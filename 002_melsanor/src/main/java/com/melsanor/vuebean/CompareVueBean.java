package com.melsanor.vuebean;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.model.ComparisonDocument;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;

import java.awt.Frame;

/**
 * The view of a comparison of two documents: the document of the base bean against the document
 * of the compared bean. In 2D its document is a {@link ComparisonDocument} over both; in 3D the
 * compared model is imported into the model of the base bean, and this bean shows a clone of the
 * base document, whose entities carry the compare states. Additions, deletions and unchanged parts
 * can each be shown or hidden.
 */
public class CompareVueBean extends VueBean
{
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
        setServerControl(baseBean.getServerControl());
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
        return baseBean.is3dPage() != mode3D;
    }

    /**
     * Shows the 3D comparison made in the model of the base bean.
     */
    public void setup3DCompare()
    {
        Document2 old = getDocument3();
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
        if (mode3D || base == null || compared == null)
            return false;
        PAN_CtlRange baseRange = base.getPageSize();
        PAN_CtlRange comparedRange = compared.getPageSize();
        DocumentPage comparedPage = compared.getCurrentPage();
        if (baseRange == null || comparedRange == null || comparedPage == null
                || comparedRange.width() == 0.0 || comparedRange.height() == 0.0)
            return false;
        double sx = baseRange.width() / comparedRange.width();
        double sy = baseRange.height() / comparedRange.height();
        HMatrix matrix = new HMatrix(new double[][] {
                { sx, 0.0, 0.0, baseRange.min.x - comparedRange.min.x * sx },
                { 0.0, sy, 0.0, baseRange.min.y - comparedRange.min.y * sy },
                { 0.0, 0.0, 1.0, 0.0 },
                { 0.0, 0.0, 0.0, 1.0 } });
        HMatrix old = comparedPage.getTransform();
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
        clone.additionsEnabled = additionsEnabled;
        clone.deletionsEnabled = deletionsEnabled;
        clone.unchangedEnabled = unchangedEnabled;
        if (mode3D)
            clone.setup3DCompare();
        return clone;
    }
}
