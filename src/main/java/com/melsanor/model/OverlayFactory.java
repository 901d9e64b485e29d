/*
 * Builds an overlay Layer from overlay data by its data type, giving the new layer the base
 * layer's page context and its document, which must be an ImagePageLoader or the cast throws. Type
 * 0 yields a raster cache and type 1 a band list view; either returns null when its data is
 * missing. Type 2 yields an overlay page, and any other type yields null.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_OverlayData;

import java.util.HashMap;

public class OverlayFactory {
    public static Layer createLayer(PAN_OverlayData data, Layer base) {
        byte type = data.getDataType();
        Layer layer = null;

        switch (type) {
            case 0:
                if (data.getRasterData() == null) return null;

                RasterImageCache raster = new RasterImageCache(base.getContext(), (ImagePageLoader) base.getDocument());
                PAN_CtlRange oldExtents = data.getOverlay().getSrcExtents();

                // snap the source extents outward to whole pixels
                if (oldExtents != null) {
                    // For example, min (1.4, 2.7) and max (8.2, 9.0) become (1, 2) and (9, 9), so
                    // the range only grows.
                    PAN_CtlRange newExtents = new PAN_CtlRange(Math.floor(oldExtents.min.x), Math.floor(oldExtents.min.y),
                                                               Math.ceil(oldExtents.max.x), Math.ceil(oldExtents.max.y));
                    data.getOverlay().setSrcExtents(newExtents);
                }

                raster.setOverlay(data.getOverlay());
                layer = raster;
                break;
            case 1:
                if (data.getBandListData() == null) return null;

                layer = new BandListView(base.getContext(), (ImagePageLoader) base.getDocument(), new HashMap(), true);
                break;
            case 2:
                OverlayPage page = new OverlayPage(base.getContext(), (ImagePageLoader) base.getDocument());
                layer = page;
                break;
        }

        return layer;
    }
}
