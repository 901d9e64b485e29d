package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/*
 * Image filter that renders the source image through the current transform,
 * clipped to an optional clipping rectangle.
 */
public class RenderState extends ImageFilter {
//***************************************************************************

    //Flag indicating whether image is buffered or not
    private boolean buffered = false;

    //Stores the pixels transformed according to the transformation.
    private Object outputBuffer = null;
    //Stores the pixels before being transformed
    private Object pendingPixels = null;

    private ColorModel colorModel = null;
    private Color transparentColor = null;

    //Transform for the image being rendered
    private TransformChain transform = new TransformChain();

    //Rectangle of the source image
    private PAN_Rectangle sourceRect = new PAN_Rectangle();
    //Bounding rectangle of the transformed (device) image
    private PAN_Rectangle deviceRect = new PAN_Rectangle();
    //Bounding rectangle of the visible part of the transformed image
    private PAN_Rectangle visibleRect = new PAN_Rectangle();
    //rectangle specifying the accessible region of the transformed image
    private PAN_Rectangle clipRect = null;

    private static final double MAX_SCALE = 10.0; //don't scale more than 10x

    //Alpha bits OR-ed into every int pixel rendered with a DirectColorModel.
    private int alphaMask = 0;

//***************************************************************************

    public RenderState(TransformChain transform, PAN_Rectangle clipRect) {
        this(transform, clipRect, false);
    }

    public RenderState(TransformChain transform, PAN_Rectangle clipRect,
                       boolean buffered) {
        this.buffered = buffered;
        setTransform(transform);
        setClipRect(clipRect);
    }

//***************************************************************************

    //True if the given transform is compatible with the transform of this
    //render state.
    public boolean accepts(TransformChain xform) {
        return transform.isCompatible(xform);
    }

    //True if the specified region is within the clipping region.
    public boolean isVisible(PAN_Rectangle r) {
        return (clipRect == null || (r != null) && clipRect.contains(r));
    }

    //Return clipping rectangle, or <code>null</code> if there is none.
    public PAN_Rectangle getClipRect() {
        return clipRect == null ? null : new PAN_Rectangle(clipRect);
    }

    public void setTransform(TransformChain t) {
        transform.set(t);
        // Clearing colorModel makes the next setPixels call rebuild the model for the new
        // transform.
        colorModel = null;	//color model needs to be reset
    }

    public void setClipRect(PAN_Rectangle r) {
        clipRect = r;
    }

    private double[] clampedScale(PerspectiveTransform xform) {
        double[][] m = xform.getMatrix();
        // Defaults of 1.0 leave an axis unchanged when its scale is already within MAX_SCALE.
        double[] a = {1.0, 1.0};
        for (int i=0; i<2; i++) {
            double k = Math.sqrt(m[i][0]*m[i][0] + m[i][1]*m[i][1]);
            // Column length of row i of the matrix is the scale factor along that axis; above
            // MAX_SCALE the factor becomes MAX_SCALE/k so the product is capped, e.g. k = 25 gives
            // 0.4, and 25 * 0.4 = 10.
            if (k > MAX_SCALE)
                a[i] = MAX_SCALE / k;
        }
        return a;
    }

    private void applyScale(PerspectiveTransform xform) {
        double[] scale = clampedScale(xform);
        // Multiplies by the clamp factors returned from clampedScale, so the transform is modified
        // in place.
        xform.scale(scale[0], scale[1]);
    }

    public void setDimensions(int w, int h) {
        synchronized (deviceRect) {
            sourceRect.setRectangle(0.0, 0.0, w, h);
            PAN_Rectangle newRect =
                TransformUtil.transformRectInto(transform, sourceRect, null);
            if (clipRect != null)
                PAN_Rectangle.intersect(newRect, clipRect, visibleRect);
            else
                visibleRect.setRectangle(newRect);
            // deviceRect keeps the full transformed bounds while visibleRect keeps only the
            // clipped part; output size comes from visibleRect.
            deviceRect.setRectangle(newRect);	//newRect = bounding rect of transformed image
            // Tells the consumer the clipped output size rather than the source size, so every
            // later setPixels to the consumer must use these dimensions.
            consumer.setDimensions(outputWidth(), outputHeight());
        }
    }

    private int outputWidth() {
        int rv;
        synchronized (visibleRect) {
            // The +1 counts both edge pixels, e.g. a visible width of 99.6 gives rint(100.6) = 101
            // columns.
            rv = (int)Math.rint(visibleRect.getWidth()+1);
        }
        return rv;
    }

    private int outputHeight() {
        int rv;
        synchronized (visibleRect) {
            rv = (int)Math.rint(visibleRect.getHeight()+1);
        }
        return rv;
    }

    //Apply the current transform to a single point.
    private PAN_CtlPoint transformPoint(int x, int y) {
        PAN_CtlPoint pt = new PAN_CtlPoint(x, y);
        return transform.transform(pt, pt);
    }

    private PAN_CtlPoint xAxisPoint() {
        return transformPoint(1, 0);
    }

    private PAN_CtlPoint yAxisPoint() {
        return transformPoint(0, 1);
    }

//***************************************************************************
//ImageFilter implementation

    public void setProperties(Hashtable props) {
        // Cloning keeps the producer's table unmodified while this filter's name is added to
        // "filters".
        props = (Hashtable)props.clone();
        Object o = props.get("filters");
        if (o == null)
            props.put("filters", toString());
        else if (o instanceof String)
            props.put("filters", (String)o+toString());
        consumer.setProperties(props);
    }

    public void setColorModel(ColorModel model) {
        updateColorModel(model);
        consumer.setColorModel(model);
    }

    //Modifies color model to include certain pixel types.
    //...for IndexedColorModel, add transparent entry to color map.
    //...for DirectColorModel, add alpha component to color model.
    private void updateColorModel(ColorModel model) {
        colorModel = model;
        //Optimization so that we do not unnecessarily create new
        //ColorModel instances.
        if (!transform.isIdentity() || transparentColor != null) {
            if (model instanceof IndexColorModel) {
                IndexColorModel cm1 = (IndexColorModel)model;
                // Arrays are sized 256 regardless of the source map size; IndexColorModel accepts
                // a map of 256 entries.
                byte[][] comp = new byte[4][256];
                cm1.getReds(comp[0]);
                cm1.getGreens(comp[1]);
                cm1.getBlues(comp[2]);
                cm1.getAlphas(comp[3]);
                // Index 0 becomes fully transparent; output pixels never written by the renderer
                // keep value 0 and so show as transparent.
                comp[3][0] = (byte)0;	//add transparent to color map index 0
                colorModel = new IndexColorModel(
                	cm1.getPixelSize(), 256,
                	comp[0], comp[1], comp[2], comp[3]);
            } else if (model instanceof DirectColorModel) {
                DirectColorModel cm1 = (DirectColorModel)model;
                int rmask = cm1.getRedMask();
                int gmask = cm1.getGreenMask();
                int bmask = cm1.getBlueMask();
                // Bits not used by red, green or blue become alpha, e.g. with masks 0xff0000,
                // 0xff00 and 0xff the alpha mask is 0xff000000.
                int amask = ~(rmask | gmask | bmask); //use any unused bits as alpha
                colorModel = new DirectColorModel(32, rmask, gmask, bmask, amask);
                // Without source alpha, renderInts ORs this mask into every copied pixel so copied
                // pixels are opaque, while unwritten pixels stay 0 and transparent.
                alphaMask = cm1.hasAlpha() ? 0 : amask;
            }
        }
    }

    public void setHints(int hints) {
        // The output is delivered in one setPixels call from imageComplete, so top-down,
        // complete-scanline and single-pass are always promised; only SINGLEFRAME is passed
        // through.
        consumer.setHints(TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS
                            | (hints & SINGLEFRAME));
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                                byte pixels[], int offset, int scansize) {
        //setPixels() may be called before a color model has been set.
        if (colorModel == null)
            setColorModel(model);
        if (buffered) {
        //Buffer pixels until imageComplete() is called.
            int tw = (int)sourceRect.getWidth(), th = (int)sourceRect.getHeight();
            // The pending buffer holds the whole source image at stride tw, so pieces arriving at
            // any (x, y) land in the right place.
            int n = tw * th;
            // if pending buffer null or not a byte array or buffer too small, create new buffer
            if ( pendingPixels==null || !(pendingPixels instanceof byte[]) || ((byte[])pendingPixels).length<n)
               pendingPixels = new byte[n];
               
            for (int j = 0; j < h; j++) {
                System.arraycopy(pixels, offset + j * scansize, (byte[])pendingPixels, (y+j)*tw + x, w);
            }
        } else
            renderBytes(x, y, w, h, pixels, offset, scansize);
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model,
                                int pixels[], int offset, int scansize) {
        //setPixels() may be called before a color model has been set.
        if (colorModel == null)
            setColorModel(model);
        if (buffered) {
            //Buffer pixels until imageComplete() is called.
            int tw = (int)sourceRect.getWidth(), th = (int)sourceRect.getHeight();
            int n = tw * th;
            // if pending buffer null or not an int array or buffer too small, create new buffer
            if ( pendingPixels==null || !(pendingPixels instanceof int[]) || ((int[])pendingPixels).length<n)
               pendingPixels = new int[n];
            for (int j = 0; j < h; j++) {
                System.arraycopy(pixels, offset + j * scansize, (int[])pendingPixels, (y+j)*tw + x, w);
            }
        } else
            renderInts(x, y, w, h, pixels, offset, scansize);
    }

    //render a rectangular region of byte pixels
    public void renderBytes (int x, int y, int w, int h, byte[] pixels,
        int offset, int scansize) {
        int width = outputWidth(), height = outputHeight(); //dimensions of output object
        int n = width * height;	//number of output pixels
        byte[] pxl = null;
        if ( outputBuffer!=null && (outputBuffer instanceof byte[]) && ((byte[])outputBuffer).length>=n )
            pxl = (byte[])outputBuffer;
        else
        outputBuffer = pxl = new byte[n];   //buffer to contain destination pixels

        // Sized y+h so offy can be indexed directly by source row; only rows y to y+h-1 are
        // filled.
        int[] offy = new int[y+h];
        for (int i = 0; i < h; i++)
            offy[i+y] = offset + i * scansize;

        //inverse transform maps output pixels back to source pixels
        TransformChain xform = new TransformChain();
        transform.getInverse(xform);
        // Corners of the transformed source rectangle, moved into output coordinates, bound the
        // area each scanline fills.
        PAN_CtlPolygon unitSq = TransformUtil.transformRectToPolygon(transform, sourceRect, null);

        unitSq.translate(-visibleRect.getX(), -visibleRect.getY()); //translate rect to vis rect origin
        double voffsetx = visibleRect.getX();
        double voffsety = visibleRect.getY();
        PAN_CtlPoint vrectpt = new PAN_CtlPoint(voffsetx, voffsety);
        PAN_CtlPoint origin = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint xvec = new PAN_CtlPoint(1.0, 0.0);
        PAN_CtlPoint yvec = new PAN_CtlPoint(0.0, 1.0);
        // Output point (0,0) maps to the source position vrectpt; xvec and yvec are the source
        // steps for one output pixel along x and y.
        vrectpt = xform.transform(vrectpt, vrectpt);
        origin = xform.transform(origin, origin);
        xvec = xform.transform(xvec, xvec);
        yvec = xform.transform(yvec, yvec);
        xvec.translate(-origin.x, -origin.y);  //vector to draw along x
        yvec.translate(-origin.x, -origin.y);  //vector to draw along y

        //use a scanline algorithm - find pairs of intersections for each line
        //and fill in each pixel along that line
        int lim = 0, lim1 = 0, lim2 = 0, pos = 0, trpos = 0;
        double tx = 0, ty = 0, st = 0, st2 = 0;
        double spt = 0, trpt = 0;
        double rowx = vrectpt.x, rowy = vrectpt.y;
        int startx = 0, endx = 0;
        int hitCount;
        double[] points = new double[2];
        int idx = 0;
        lim1 = x + w;
        lim2 = y + h;
        try {
        for (int j = 0; j < height; j++) {          //=y
                startx = 0;
                endx = width;
                hitCount = 0;
                points[0] = 0.0;
                points[1] = 0.0;
                for (int i = 0; i < 4 && hitCount<2; i++) {
                    st = unitSq.points[i].y;
                	st2 = unitSq.points[(i+1)%4].y;
                	// Skips nearly horizontal edges and edges whose y range, widened by half a
                	// pixel, does not contain row j.
                	if ((Math.abs(st-st2) < 1)
                   	 || ((st-0.5 >= j || j >= st2+0.5) && (st2-0.5 >= j || j >= st+0.5)))
                    		continue;
                	ty = st2 - st;
                	// Linear interpolation gives the x where the edge crosses row j.
                	tx = (j - st) * ( unitSq.points[(i+1)%4].x - unitSq.points[i].x) / ty
                     + unitSq.points[i].x;
                	if (unitSq.points[i].x <= tx && tx <= unitSq.points[(i+1)%4].x
                     || unitSq.points[(i+1)%4].x <= tx && tx <= unitSq.points[i].x) {
                    		points[hitCount++] = tx;
                	}
            	}
                // With fewer than two crossings or a span under 2 pixels, the whole row is scanned
                // and the source bounds test alone decides which pixels are written.
                if (hitCount != 2 || Math.abs(points[0]-points[1])<2) {
                    //no usable pair of intersections:
                    //fill in the whole line.
                    points[0] = 0.0;
                    points[1] = width;
                }
                if (points[0]>points[1]) {
                    //first and last values are swapped...
                   	startx = (int)Math.rint(points[1]-0.5);
                   	// The span is widened by half a pixel on the left and 1.5 on the right so edge
                   	// pixels are not lost to rounding.
                   	endx = (int)Math.rint(points[0]+1.5);
                } else {
                   	startx = (int)Math.rint(points[0]-0.5);
                   	endx = (int)Math.rint(points[1]+1.5);
                }
                if (startx<0)
                    startx=0;
                if (endx>width)
                    endx=width;
            spt = rowx + startx * xvec.x;
            trpt = rowy + startx * xvec.y;
            trpos = 0;
            pos = j * width + startx;
            for (int i = startx; i < endx; i++) {
                lim = (int) spt;
                lim2 = (int) trpt;
                // Writes only when the source point lies inside the delivered block; the last two
                // tests reject points between -1 and 0 that (int) truncation would round up to 0.
                if (lim >= x && lim < lim1
                 && lim2 >= y && lim2 < (y + h)
                 && !(-1 < spt-x && spt-x < 0)
                 && !(-1 < trpt-y && trpt-y < 0)
                 ) {
                    trpos = offy[lim2] + (int) lim - x;
                    pxl[pos] = pixels[trpos];
                }
                if (transparentColor!=null) {
                	// The colour is forced opaque before comparing with getRGB, so matching
                	// ignores the stored alpha.
                	if ((0xff000000 | colorModel.getRGB(pxl[pos] & 0xff))==transparentColor.getRGB()) {
                    	pxl[pos] = 0;	//index 0 is transparent
                	}
                }
                spt += xvec.x;
                trpt += xvec.y;
                pos += 1;
            }
            rowx += yvec.x;
            rowy += yvec.y;
	        }
        } catch (Exception e) {
        	Messages.debugMsg("pos = "+pos+", pt = "+spt+","+trpt);
        	Messages.debugMsg("trpos  = "+trpos);
        	Messages.debugMsg("Exception =", e);
        }
        
    }

    // render a region of integer pixels
    public void renderInts (int x, int y, int w, int h, int[] pixels,
        int offset, int scansize) {
        int width = outputWidth();
        int height = outputHeight();   //dimensions of output object
        int n = width * height; //length of array of output pixels
        int[] pxl = null;
        if ( outputBuffer!=null && (outputBuffer instanceof int[]) && ((int[])outputBuffer).length>=n )
            pxl = (int[])outputBuffer;
        else
        outputBuffer = pxl = new int[n];   //buffer to contain destination pixels

        int[] offy = new int[y+h];
        for (int i = 0; i < h; i++)
            offy[i+y] = offset + i * scansize;

        //inverse transform maps output pixels back to source pixels
        TransformChain xform = new TransformChain();
        transform.getInverse(xform);
        PAN_CtlPolygon unitSq = TransformUtil.transformRectToPolygon(transform, sourceRect, null);
        unitSq.translate(-visibleRect.getX(), -visibleRect.getY()); //translate rect to vis rect origin
        double voffsetx = visibleRect.getX();
        double voffsety = visibleRect.getY();
        PAN_CtlPoint vrectpt = new PAN_CtlPoint(voffsetx, voffsety);
        PAN_CtlPoint origin = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint xvec = new PAN_CtlPoint(1.0, 0.0);
        PAN_CtlPoint yvec = new PAN_CtlPoint(0.0, 1.0);
        vrectpt = xform.transform(vrectpt, vrectpt);
        origin = xform.transform(origin, origin);
        xvec = xform.transform(xvec, xvec);
        yvec = xform.transform(yvec, yvec);
        xvec.translate(-origin.x, -origin.y);  //vector to draw along x
        yvec.translate(-origin.x, -origin.y);  //vector to draw along y

        //use a scanline algorithm - find pairs of intersections for each line
        //and fill in each pixel along that line
        int lim = 0, lim1 = 0, lim2 = 0, pos = 0, trpos = 0;
        double tx = 0, ty = 0, st = 0, st2 = 0;
        double spt = 0, trpt = 0;
        double rowx = vrectpt.x, rowy = vrectpt.y;
        int startx = 0, endx = 0;
        int hitCount;
        double[] points = new double[2];
        int idx = 0;
        lim1 = x + w;
        lim2 = y + h;
        try {
        for (int j = 0; j < height; j++) {          //=y
                startx = 0;
                endx = width ;
                hitCount = 0;
                points[0] = 0.0;
                points[1] = 0.0;
                for (int i = 0; i < 4 && hitCount<2; i++) {
                    st = unitSq.points[i].y;
                	st2 = unitSq.points[(i+1)%4].y;
                	if ((Math.abs(st-st2) < 1)
                   	 || ((st-0.5 >= j || j >= st2+0.5) && (st2-0.5 >= j || j >= st+0.5)))
                    		continue;
                	ty = st2 - st;
                	tx = (j - st) * ( unitSq.points[(i+1)%4].x - unitSq.points[i].x) / ty
                     + unitSq.points[i].x;
                	if (unitSq.points[i].x <= tx && tx <= unitSq.points[(i+1)%4].x
                     || unitSq.points[(i+1)%4].x <= tx && tx <= unitSq.points[i].x) {
                    		points[hitCount++] = tx;
                	}
            	}
                if (hitCount != 2 || Math.abs(points[0]-points[1])<2) {
                    //no usable pair of intersections:
                    //fill in the whole line.
                    points[0] = 0.0;
                    points[1] = width;
                }
                if (points[0]>points[1]) {
                    //first and last values are swapped...
                   	startx = (int)(points[1]-0.5);
                   	endx = (int)(points[0]+1.5);
                } else {
                   	startx = (int)(points[0]-0.5);
                   	endx = (int)(points[1]+1.5);
                }
                if (startx<0)
                    startx=0;
                if (endx>width)
                    endx=width;
            spt = rowx + startx * xvec.x;
            trpt = rowy + startx * xvec.y;
            trpos = 0;
            pos = j * width + startx;
            for (int i = startx; i < endx; i++) {
                lim = (int) spt;
                lim2 = (int) trpt;
                if (lim >= x && lim < lim1
                 && lim2 >= y && lim2 < (y + h)
                 && !(-1 < spt-x && spt-x < 0)
                 && !(-1 < trpt-y && trpt-y < 0)
                 ) {
                    trpos = offy[lim2] + (int) lim - x;
                    // alphaMask makes copied pixels opaque in the widened DirectColorModel.
                    pxl[pos] = alphaMask | pixels[trpos];
                }
                spt += xvec.x;
                trpt += xvec.y;
                if (transparentColor!=null) {
                	if ((0xff000000 | pxl[pos])==transparentColor.getRGB()) {
                    	pxl[pos] &= 0x00ffffff;	//remove alpha to make transparent
                	}
                }
                pos ++;
            }
            rowx += yvec.x;
            rowy += yvec.y;
	        }
        } catch (Exception e) {
        	Messages.debugMsg("pos    = "+pos+", pt = "+spt+","+trpt);
        	Messages.debugMsg("trpos  = "+trpos);
        	Messages.debugMsg("Exception = ", e);
        }
    }


    public void imageComplete(int status) {
        switch (status) {
            case IMAGEERROR:
            case IMAGEABORTED:
                Messages.debugMsg("IMAGEERROR or IMAGEABORTED status = " + status);
                consumer.imageComplete(status);
                return;
        }
        // Without a colour model no setPixels call has arrived, so there is nothing to deliver.
        if (colorModel == null) {
            consumer.imageComplete(IMAGEERROR);
            return;
        }
        int tw = (int)sourceRect.getWidth(), th = (int)sourceRect.getHeight(); //width and height of source rect
        // The element type of pendingPixels in buffered mode, otherwise of outputBuffer, decides
        // which setPixels overload is used.
        if (buffered ? pendingPixels instanceof byte[] : outputBuffer instanceof byte[]) {
        	// In buffered mode the whole source is rendered once here from pendingPixels, with
        	// stride tw.
        	if (buffered) {
            		//render the buffered source pixels
            		renderBytes(0, 0, tw, th, (byte[])pendingPixels, 0, tw);
        	}
        	consumer.setPixels(0, 0, outputWidth(), outputHeight(),
                	colorModel, (byte[])outputBuffer, 0, outputWidth());
        } else {
        	if (buffered) {
        	    //render the buffered source pixels
            		renderInts(0, 0, tw, th, (int[])pendingPixels, 0, tw);
        	}
        	consumer.setPixels(0, 0, outputWidth(), outputHeight(),
                	colorModel, (int[])outputBuffer, 0, outputWidth());
        }
        consumer.imageComplete(status);
    }

//***************************************************************************

    public Object clone() {
        return (RenderState)super.clone();
    }

    public int hashCode() {
        // Every instance gives the same hash code.
        return 1;
    }

    public void setTransparentColor(Color c) {
        transparentColor = c;
    }
    
    public Color getTransparentColor() {
        return transparentColor;
    }

}
