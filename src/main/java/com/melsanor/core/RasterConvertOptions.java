package com.melsanor.core;

/**
 * Extension of <code>ConvertOptions2D</code> which specifies raster conversion
 * options.
 */
public class RasterConvertOptions extends ConvertOptions2D
{
    /**
     * Default width in pixels.
     */
    public final static double DEFAULT_WIDTH = 640;

    /**
     * Default height in pixels.
     */
    public final static double DEFAULT_HEIGHT = 480;

    /**
     * Default dpi for conversion.
     */
    public final static double DEFAULT_DPI = 200;
    static final long serialVersionUID = 3426378879822610640L;

    /**
     * The pen widths used for rasterizing.
     */
    private double[] pens;

    /**
     * Initializes a newly created <code>RasterConvertOptions</code> with the
     * default width and height.
     */
    public RasterConvertOptions()
    {
        // The defaults go through the setters rather than fields, so any checks or side effects of
        // the superclass setters apply here too.
        setWidth( DEFAULT_WIDTH );
        setHeight( DEFAULT_HEIGHT );

        //initially no pens are set
        pens = null;
    }

    /**
     * Gets the array of pen widths that have been set for the conversion.
     */
    @Override
    public Object getPens()
    {
        return pens;
    }

    /**
     * Sets the array of pen widths used for the conversion.
     *
     * @param pens
     *      The array of pens to set, expressed as <code>double</code>
     *      values. Any other specified object type causes
     *      the method to return without effect.
     */
    @Override
    public void setPens(Object pens)
    {
        // A non-double array, including null, is ignored, so pens cannot be cleared back to null
        // once set through this method.
        if(pens instanceof double[])
        {
            // The array is stored by reference; later changes by the caller show through getPens.
            this.pens = (double[])pens;
        }
    }

}
