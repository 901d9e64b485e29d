package com.melsanor.vuebean;

import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.model.Document2;

/**
 * A drawing shown over the document of a VueBean. A point of the overlay maps onto the base
 * document as {@code base = overlay * scale + offset}, separately in x and y; scale, offset,
 * visibility and id are kept in an {@link OverlayInfo}, the form in which overlays are sent and
 * stored.
 */
public class Overlay extends ImportedFile
{
    private final VueBean bean;
    private final OverlayInfo info;

    /**
     * Creates the overlay with the given placement, or, with a null info, visible and fitted onto
     * the page of the base document.
     */
    public Overlay(VueBean bean, Document2 document, OverlayInfo info)
    {
        // The ID comes from the info, or is undefined for a new overlay.
        super(info != null ? info.id : OverlayInfo.ID_UNDEFINED, document);
        this.bean = bean;
        if (info == null) {
            // Starts with offset 0 and scale 1, the identity placement, until setBounds fits it.
            this.info = new OverlayInfo(document.getSourceDocID(), 0.0, 0.0, 1.0, 1.0);
            this.info.visible = true;
            PAN_CtlRange base = bean.getPageSize();
            // Fitted only when both page sizes are known; otherwise the identity placement stays.
            if (base != null && getPageSize() != null)
                setBounds(new PAN_CtlRange(base));
        } else {
            this.info = info;
        }
    }

    @Override
    public boolean isOverlay()
    {
        return true;
    }

    @Override
    public long getID()
    {
        // The info holds the ID that counts; setID updates both it and the superclass copy.
        return info.id;
    }

    @Override
    public void setID(long id)
    {
        info.id = id;
        super.setID(id);
    }

    /**
     * Returns the placement of the overlay; the object is the one the overlay uses.
     */
    public OverlayInfo getOverlayInfo()
    {
        return info;
    }

    public boolean isVisible()
    {
        return info.visible;
    }

    public void setVisible(boolean visible)
    {
        info.visible = visible;
    }

    public double getXOffset()
    {
        return info.xOffset;
    }

    public double getYOffset()
    {
        return info.yOffset;
    }

    public double getXScale()
    {
        return info.xScale;
    }

    public void setOffset(double x, double y)
    {
        info.xOffset = x;
        info.yOffset = y;
    }

    public void setScale(double xScale, double yScale)
    {
        info.xScale = xScale;
        info.yScale = yScale;
    }

    /**
     * Sets the same scale in x and y, keeping the direction of each axis.
     */
    public void setScale(double scale)
    {
        // Example: with xScale -2 and yScale 2, setScale(3) gives -3 and 3, so a mirrored axis
        // stays mirrored.
        setScale(Math.copySign(scale, info.xScale), Math.copySign(scale, info.yScale));
    }

    /**
     * Returns the page size of the overlay document, in overlay coordinates.
     */
    public PAN_CtlRange getPageSize()
    {
        PAN_CtlRange size = getDocument().getPageSize();
        // A copy, so callers can convert it in place without changing the document's range.
        return size != null ? new PAN_CtlRange(size) : null;
    }

    /**
     * Converts the range in place from overlay to base coordinates.
     */
    public void overlayToBase(PAN_CtlRange range)
    {
        range.min.x = range.min.x * info.xScale + info.xOffset;
        range.min.y = range.min.y * info.yScale + info.yOffset;
        range.max.x = range.max.x * info.xScale + info.xOffset;
        range.max.y = range.max.y * info.yScale + info.yOffset;
    }

    /**
     * Converts the range in place from base to overlay coordinates.
     */
    public void baseToOverlay(PAN_CtlRange range)
    {
        range.min.x = (range.min.x - info.xOffset) / info.xScale;
        range.min.y = (range.min.y - info.yOffset) / info.yScale;
        range.max.x = (range.max.x - info.xOffset) / info.xScale;
        range.max.y = (range.max.y - info.yOffset) / info.yScale;
    }

    /**
     * Returns the range the overlay page covers on the base document, or null without a page.
     */
    public PAN_CtlRange getBounds()
    {
        PAN_CtlRange range = getPageSize();
        if (range != null)
            overlayToBase(range);
        return range;
    }

    /**
     * Places the overlay so that its page covers the given range of the base document.
     */
    public void setBounds(PAN_CtlRange bounds)
    {
        PAN_CtlRange page = getPageSize();
        // A page of zero width or height would divide by zero; the placement then stays as it is.
        if (page == null || page.width() == 0.0 || page.height() == 0.0)
            return;
        // Example: page x from 0 to 100 and bounds from 50 to 250 give xScale 2 and xOffset 50 - 0
        // * 2 = 50, so overlay x 100 maps to 250.
        double xScale = bounds.width() / page.width();
        double yScale = bounds.height() / page.height();
        setScale(xScale, yScale);
        setOffset(bounds.min.x - page.min.x * xScale, bounds.min.y - page.min.y * yScale);
    }

    /**
     * Moves and scales the overlay so that what lies in the first rectangle comes to lie in the
     * second; both rectangles are in client coordinates of the bean.
     */
    public void processWarp(PAN_CtlRange from, PAN_CtlRange to)
    {
        PAN_CtlRange source = new PAN_CtlRange(from);
        PAN_CtlRange target = new PAN_CtlRange(to);
        bean.clientToWorld(source);
        bean.clientToWorld(target);
        // A zero-sized source would divide by zero; the placement then stays as it is.
        if (source.width() == 0.0 || source.height() == 0.0)
            return;
        double sx = target.width() / source.width();
        double sy = target.height() / source.height();
        // The warp is composed onto the current placement: base' = (base - source.min) * s +
        // target.min.
        setScale(info.xScale * sx, info.yScale * sy);
        // Example: scale 1, offset 0, source x from 0 to 100 and target from 10 to 60 give scale
        // 0.5 and offset 10, so overlay x 100 maps to 60.
        setOffset((info.xOffset - source.min.x) * sx + target.min.x, (info.yOffset - source.min.y) * sy + target.min.y);
    }

    @Override
    public ImportedFile createClientClone(VueBean bean, boolean modelClone)
    {
        // Each clone gets its own copy of the placement, so moving one does not move the other.
        return new Overlay(bean, getDocument().createClientClone(bean, modelClone), copyInfo());
    }

    @Override
    public ImportedFile createServerClone(VueBean bean)
    {
        return new Overlay(bean, getDocument().createServerClone(bean), copyInfo());
    }

    private OverlayInfo copyInfo()
    {
        OverlayInfo copy = new OverlayInfo(info.docID, info.xOffset, info.yOffset, info.xScale, info.yScale);
        // The constructor takes neither the ID nor the visibility, so both are copied here.
        copy.id = info.id;
        copy.visible = info.visible;
        return copy;
    }
}
