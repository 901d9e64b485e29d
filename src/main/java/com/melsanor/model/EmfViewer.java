/*
 * Views a document as an EMF metafile: init queues a prefetch of the document's links and returns
 * a MetafileModel as the load task, and load renders the document's full range into EMF bytes
 * once.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

public class EmfViewer extends DocumentView {

    public EmfViewer(DocumentContext docContext) {
        super(docContext, false);
    }

    @Override
    public String getFormat() {
        return "EMF";
    }

    @Override
    public synchronized LoadTask init()
            throws VueRemoteException, InterruptedException {

        checkState();

        String[] pending  = new String[]{"fileGetLinks"};
        this.getTarget().getPrefetcher().prefetch(pending, true);
        return new MetafileModel(this.getTarget(), this);
    }

    @Override
    public Object load(RenderOptions ropts, Object parameter)
            throws VueRemoteException, InterruptedException {
        // loaded is set only after a non-null render, so a failed render is tried again on the
        // next call while after a success later calls return null.
        if (loaded) return null;
        // The format is set on the caller's options, and the copy made next inherits it.
        ropts.setFormat("EMF");
        // Render 4096 units wide, keeping the aspect ratio of the source range.
        RenderOptions drops = new RenderOptions(ropts);
        PAN_CtlRange range = this.getTarget().getRange();
        drops.setSource(range);
        // Example: a range 300 wide and 150 tall gives a ratio of 2, so the destination is 4096 by
        // 2048; Math.abs keeps the height positive when the range's height is negative.
        double wdh = Math.abs(range.width()/range.height());
        double longest = 4096.0;
        drops.setDestination(new PAN_CtlRange(0.0, 0.0, longest, longest/wdh));
        byte[] image = this.fileRender(drops);
        if (image != null)
            loaded = true;
        return image;
    }

}
