/*
 * Presents a comparison of two documents as one document by reading both from the CompareVueBean
 * it wraps. Document info, the remote handle and the document context come from the base document
 * alone, while the range and page count combine both: the range is the union of each document's
 * range mapped through its own context transform, and the page count is the smaller of the two.
 * isDisplayReady reports readiness only when both contexts are ready and the loaders behind their
 * load tasks have their data.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

public class CompareDocument extends BaseDocument {

    public CompareDocument(CompareVueBean compareVueBean) {
        super(compareVueBean, true);
    }

    public CompareVueBean getComparison() {
        return (CompareVueBean) getVueBean();
    }

    public BaseDocument getBaseDocument2() {
        return getComparison().getBaseDocument();
    }

    public BaseDocument getComparedDocument2() {
        return getComparison().getComparedDocument();
    }

    @Override
    public DocumentInfo getDocumentInfo() {
        if (getBaseDocument2() != null)
            return getBaseDocument2().getDocumentInfo();
        return null;
    }

    @Override
    public RemoteDocument getDocumentHandle() {
        return getBaseDocument2().getDocumentHandle();
    }

    /**
     * Returns null when either document or either range is missing; the Y axis of the union is
     * swapped when the base document's info type is 2.
     */
    @Override
    public PAN_CtlRange getRange() {
    	PAN_CtlRange range1 = getRangeOf(getBaseDocument2());
    	PAN_CtlRange range2 = getRangeOf(getComparedDocument2());
    	
    	if(range1 != null && range2 != null){
    		PAN_CtlRange range = range1.union(range2);

            if (getDocumentInfo().getType() == 2)
                range.swapY();
            
            return range;
    	}
    	
    	return null;
    }
    
	/**
	 * Maps the range's min and max corners in place through the document context's transform when
	 * a context, a range and a transform all exist; otherwise the range comes back as the document
	 * returned it.
	 */
	private PAN_CtlRange getRangeOf(BaseDocument doc) {
		if(doc == null) return null;
		
		PAN_CtlRange range = doc.getRange();
		
    	if(doc.getDocumentContext() != null) {
    		HMatrix matrix = doc.getDocumentContext().getTransform();
    		
    		if(range != null && matrix != null) {
    	    	matrix.transform(range.min, range.min); 
    	    	matrix.transform(range.max, range.max);
    		}
    	}

		return range;
	}

    @Override
    public DocumentContext getDocumentContext() {
        return getBaseDocument2().getDocumentContext();
    }

    @Override
    public int getMaxPageCount() {
        // Taking the smaller count keeps a page number valid in both documents; for example 12 and
        // 9 pages give 9.
        return Math.min(getBaseDocument2().getMaxPageCount(), getComparedDocument2().getMaxPageCount());
    }

    private PAN_CtlRange convertRange(PAN_CtlRange range, VueBean a, VueBean c) {
        PAN_CtlRange newRange = new PAN_CtlRange(range);
        a.worldToClient(newRange);
        c.clientToWorld(newRange);
        return newRange;
    }

    @Override
    public String getDescription() {

        String desc = "Comparing ";
        // Any exception while reading either document's id, such as a missing document, yields the
        // prefix with " NULL DOCID" appended instead of the two URLs.
        try {
            String docA = getBaseDocument2().getDocId().getOriginalUrl() ;
            String docB = getComparedDocument2().getDocId().getOriginalUrl() ;
            desc += docA + " with " + docB;
        } catch (Exception e) {
            desc += " NULL DOCID";
        }
        return desc;
    }


    /**
     * Returns true if the documents are ready to be compared.
     *
     * @return boolean
     */
    public boolean isDisplayReady() {

        DocumentContext docA = getBaseDocument2().getDocumentContext();
        DocumentContext docB = getComparedDocument2().getDocumentContext();

        if (!docA.isReady() || !docB.isReady()) return false;

        // A PageImageCache task must have a RasterLoader that has loaded, and an ImageView task a
        // TiledModel whose display data is loaded; a task of any other type passes once its
        // context is ready.
        LoadTask ti1 = docA.getLoadTask();
        if (ti1 instanceof PageImageCache) {
            RasterLoader rl = (RasterLoader)ti1.getLoader();
            if (!rl.isLoaded())
                return false;
        }
        if (ti1 instanceof ImageView) {
            TiledModel tm = (TiledModel)ti1.getLoader();
            if (!tm.isDisplayDataLoaded())
                return false;
        }

        LoadTask ti2 = docB.getLoadTask();
        if (ti2 instanceof PageImageCache) {
            RasterLoader rl = (RasterLoader)ti2.getLoader();
            if (!rl.isLoaded())
                return false;
        }
        if (ti2 instanceof ImageView) {
            TiledModel tm = (TiledModel)ti2.getLoader();
            if (!tm.isDisplayDataLoaded())
                return false;
        }

        return true;
    }

}
