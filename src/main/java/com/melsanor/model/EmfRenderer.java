/*
 * Loads EMF pages. init marks "fileGetLinks" as filtered on the page, then returns an ImageView
 * bound to this loader. load renders the whole page only once, into a 4096-pixel-wide bitmap that
 * keeps the page's aspect ratio. The rendered flag is set only when bytes come back, so a failed
 * render is tried again on the next call.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;

public class EmfRenderer extends ImagePageLoader {
    public EmfRenderer(DocumentPage context) {
        super(context, false);
    }

    @Override
    public String getFormat() {
        return "EMF";
    }

    @Override
    public synchronized Layer init() throws VueRemoteException, InterruptedException {
        checkState();
        String[] methodsToZero = new String[]{
                "fileGetLinks"
        };
        getPage().getFilters().setFiltered(methodsToZero, true);

        return new ImageView(getPage(), this);
    }

    @Override
    public Object load(RenderOptions options, Object continuation) throws VueRemoteException, InterruptedException {
        // Once a render has succeeded, later calls return null.
        if (rendered) return null;

        options.setFormat("EMF");
        RenderOptions options1 = new RenderOptions(options);
        PAN_CtlRange range = getPage().getPageSize();
        options1.setSource(range);
        // abs keeps the ratio positive when the page height is negative. For an 800 x 600 page the
        // ratio is 1.333, so the 4096-wide target gets a height of 3072.
        double ratio = Math.abs(range.width() / range.height());
        double width = 1024 * 4;
        double height = width / ratio;
        options1.setDestination(new PAN_CtlRange(0.0, 0.0, width, height));
        byte[] bits = fileRender(options1);
        if (bits != null)
            rendered = true;
        return bits;
    }
}
