/*
 * Presents two loaded documents as one comparison model. Page access, document info and document
 * control all come from the base document. The union range merges the ranges of both documents
 * after each one is mapped through its current page's transform. The page count is the smaller of
 * the two counts, and display readiness needs both current pages ready and their loaders finished.
 * Both documents are read from the CompareVueBean on every call, so nothing here caches them.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

/**
 * A model for a comparison between two existing documents.
 */
public class ComparisonDocument extends Document2 {
    /**
     * Passes true as the second superclass argument; what that flag selects is decided in
     * Document2.
     */
    public ComparisonDocument(CompareVueBean b) {
        super(b, true);
    }

    public CompareVueBean getBean() {
        return (CompareVueBean) getVueBean();
    }

    public Document2 getBaseDocument2() {
        return getBean().getBaseDocument();
    }

    public Document2 getComparedDocument2() {
        return getBean().getComparedDocument();
    }

    @Override
    public DocumentInfo getDocumentInfo() {
        // Gives null when the bean has no base document; the compared document's info is never
        // used.
        return getBaseDocument2() != null ? getBaseDocument2().getDocumentInfo() : null;
    }

    @Override
    public DocumentControl getDocumentControl() {
        return getBaseDocument2().getDocumentControl();
    }

    @Override
    public PAN_CtlRange getUnionRange() {
        // Both ranges go through getDocumentRange first, so each is in its page's transformed
        // space before the union. The result is null if either document or either range is
        // missing.
        PAN_CtlRange r1 = getDocumentRange(getBaseDocument2());
        PAN_CtlRange r2 = getDocumentRange(getComparedDocument2());
        if (r1 == null || r2 == null) return null;
        PAN_CtlRange newRange = r1.union(r2);
        if (getDocumentInfo().getType() == 2)
            newRange.swapY();		// swap top and bottom
        return newRange;
    }

    private PAN_CtlRange getDocumentRange(Document2 document) {
        if (document == null) return null;
        // The document's own range, before any transform.
        PAN_CtlRange r = document.getUnionRange();

        // Apply the sync matrix to the range before the union
        if (document.getCurrentPage() != null) {
            DocumentPage context = document.getCurrentPage();
            HMatrix m = context.getTransform();
            // Each corner is passed as both source and destination point. The matrix is applied
            // only when the document has a current page, a range and a transform.
            if (r != null && m != null) {
                m.transform(r.min, r.min);
                m.transform(r.max, r.max);
            }
        }
        return r;
    }

    @Override
    public DocumentPage getCurrentPage() {
        return getBaseDocument2().getCurrentPage();
    }

    @Override
    public DocumentPage getPage(int pageNumber) {
        return getBaseDocument2().getPage(pageNumber);
    }

    @Override
    public int getPageCount() {
        // Uses the smaller count so that every page index is valid in both documents, e.g. 12 and
        // 9 pages give 9.
        return Math.min(getBaseDocument2().getPageCount(), getComparedDocument2().getPageCount());
    }

    private PAN_CtlRange transformRange(PAN_CtlRange input, VueBean viewA, VueBean viewB) {
        // Copies the input, maps it from world to client coordinates with viewA, then from client
        // back to world with viewB. This moves a range from A's world space into B's.
        PAN_CtlRange output = new PAN_CtlRange(input);
        viewA.worldToClient(output);
        viewB.clientToWorld(output);
        return output;
    }

    @Override
    public String describe() {
        String retval = "Comparing ";
        // Any exception while reading either document's ID, such as a missing document, yields
        // "Comparing  NULL DOCID" with two spaces.
        try {
            retval += getBaseDocument2().getDocID().getOriginalUrl() + " with " + getComparedDocument2().getDocID().getOriginalUrl();
        } catch (Exception e) {
            retval += " NULL DOCID";
        }
        return retval;
    }

    // Both documents must be ready and their page data loaded.
    public boolean isDisplayReady() {
        DocumentPage dpBase = getBaseDocument2().getCurrentPage();
        DocumentPage dpCompare = getComparedDocument2().getCurrentPage();

        // A missing or unready current page on either side means not ready.
        if (dpBase != null && dpCompare != null
                && dpBase.isReady()
                && dpCompare.isReady()) {
            // The extra check depends on the page model type: a raster cache needs its RasterPage
            // complete, and a band list view needs its AsyncLoader's display data. Any other model
            // only needs isReady.
            Layer pageModel = dpBase.getPageModel();
            if (pageModel instanceof RasterImageCache) {
                RasterPage loader = (RasterPage) pageModel.getDocument();
                if (!loader.isComplete())
                    return false;
            }
            if (pageModel instanceof BandListView) {
                AsyncLoader loader = (AsyncLoader) pageModel.getDocument();
                if (!loader.isDisplayDataLoaded())
                    return false;
            }

            // The same checks again for the compared document's page.
            pageModel = dpCompare.getPageModel();
            if (pageModel instanceof RasterImageCache) {
                RasterPage loader = (RasterPage) pageModel.getDocument();
                if (!loader.isComplete())
                    return false;
            }
            if (pageModel instanceof BandListView) {
                AsyncLoader loader = (AsyncLoader) pageModel.getDocument();
                if (!loader.isDisplayDataLoaded())
                    return false;
            }
        } else
            return false;
        return true;
    }
}
