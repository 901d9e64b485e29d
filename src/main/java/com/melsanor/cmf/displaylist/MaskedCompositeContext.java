package com.melsanor.cmf.displaylist;

import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.util.IndexedLongTable;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 *
 * CompositeContext used for masked drawing. The mask is
 * built up as the source for the composite, and then it is used as a mask
 * of the destination.   Call setMode() with MODE_MASK to build up the mask.
 *
 */
public class MaskedCompositeContext implements CCompositeContext {
    /**
	 * Construct a MaskedCompositeContext.
	 */
    public MaskedCompositeContext() {
    }
	
    /**
	 * Indicate that we are doing masking.  Call this first
	 * to establish the mask.
	 */
    static final byte MODE_MASK = 0;
    
    /**
     * This mode indicates that we are blending through the mask.
     */
    static final byte MODE_BLEND = 1;
    
    /**
     * Set the mode of this composite context.
     * 
     * @param mode Either MODE_MASK or MODE_BLEND.
     */
    void setMode(byte mode) {
    	// Out-of-range modes fall back to MODE_MASK, so the switch in compose() always matches one
    	// of its two cases.
    	if(mode < MODE_MASK || mode > MODE_BLEND)
    		mode = MODE_MASK;
    	this.mode = mode;
    }

    private byte mode = MODE_MASK;

    private IndexedLongTable mask = null;

    /**
	 * @see CompositeContext#compose(Raster, Raster, WritableRaster)
	 */
    @Override
    public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
        // After the loop, tmp is the root raster; ox and oy move child-raster coordinates into
        // root space, so the mask is indexed the same whichever sub-raster is passed in.
        Raster tmp;
        int ox = 0;
        int oy = 0;
        for (tmp = dstIn; tmp.getParent() != null; tmp = tmp.getParent()) {
            ox -= tmp.getSampleModelTranslateX();
            oy -= tmp.getSampleModelTranslateY();
        }

        int[] inPix = new int[4];
        int[] backPix = new int[4];
        int height = dstOut.getHeight();
        for (int y = 0; y < height; ++y) {
            int width = dstOut.getWidth();
            for (int x = 0; x < width; ++x) {
                switch(mode) {
                case MODE_MASK:
                    if (mask == null) {
                        // The mask is sized to the root raster on first use and then kept, so a
                        // later root with a different size still uses the first size.
                        mask = new IndexedLongTable(tmp.getWidth(), tmp
                                .getHeight());
                    }
                    
                    src.getPixel(x, y, inPix);

                    // if the alpha is non-transparent
                    if (inPix[3] != 0) {
                        // pixel is not transparent, remember this location
                        // as belonging to the mask
                        mask.set(x + ox, y + oy, 1);
                    }
                    break;
                case MODE_BLEND:
                    // Long.MAX_VALUE from the table marks a location that was never set in mask
                    // mode.
                    if (mask == null || mask.get(x + ox, y + oy) == Long.MAX_VALUE) {
                        // no mask or pixel not in masking range
                        // just keep source
                        src.getPixel(x, y, inPix);
                    } else {
                        // pixel is in mask range, use destination instead
						dstIn.getPixel(x, y, inPix);
                    }

                    // if the alpha is non-transparent
                    if (inPix[3] != 0) {
                        // alpha to factor the pixels by
                        if (inPix[3] != 0xff) {
                            // Only partly transparent pixels read the background; fully opaque
                            // ones are written as they are, and fully transparent ones leave
                            // dstOut untouched.
                            dstIn.getPixel(x, y, backPix);
                            
                            // compute pixel using alpha-aware logic
                            int topAlpha = inPix[3];
                            // Source-over alpha: with top 128 and back 255, bottom = 255*127/255 =
                            // 127 and alpha = 255. The divide by alpha below is never by zero,
                            // because topAlpha is non-zero here.
                            int bottomAlpha = backPix[3] * (255 - topAlpha)/255;
                            int alpha = topAlpha + bottomAlpha;

                            inPix[0] = (inPix[0]*topAlpha + backPix[0]*bottomAlpha)/alpha;
                            inPix[1] = (inPix[1]*topAlpha + backPix[1]*bottomAlpha)/alpha;
                            inPix[2] = (inPix[2]*topAlpha + backPix[2]*bottomAlpha)/alpha;
                            inPix[3] = alpha;
                        }
                        
                        // set the output pixel
                        dstOut.setPixel(x, y, inPix);
                    }
                    break;
                }
            }
        }
    }

    /**
	 * @see CompositeContext#dispose()
	 */
    @Override
    public void dispose() {
    }
}
