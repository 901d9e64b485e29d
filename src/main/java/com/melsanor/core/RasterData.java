package com.melsanor.core;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Raster data buffer for the messaging protocol.  Since rastering can occur on
 * multiple bands and the number of bands may be unknown during the initialzie
 * process, this class is used to store raster data as it is read and stored
 * in multiple bands.
 */
public class RasterData implements Serializable
{
    static final long serialVersionUID = 2742929452699310287L;

    /**
     * Default starting band index.
     */
    public static final int DEFAULT_START_INDEX = 0;

    /**
     * Default for unknown number of bands.
     */
    public static final int UNKNOWN_NUM_BANDS = -1;

    /**
     * The index of the first band in the map.
     */
    private int m_startBand = DEFAULT_START_INDEX;

    /**
     * The total number of bands.
     */
    private int m_numBands = UNKNOWN_NUM_BANDS;

    /**
     * The raster data storage.
     */
    private HashMap m_data = new HashMap();

    /**
     * The image type flag, monochrome or color.
     */
    private boolean m_monochrome = false;

    /**
     * Gets the index of the first band to retrieve when reading from an input
     * stream. The default index is zero.
     *
     * @return
     *      The index of the first band to read.
     */
    public int getStartBandIndex()
    {
        return m_startBand;
    }

    /**
     * Sets the index of the first band to retrieve when reading from an
     * input stream. The default index is zero.
     *
     * @param startBand
     *      The index of the first band to read.
     */
    public void setStartBandIndex(int startBand)
    {
        m_startBand = startBand;
    }

    /**
     * Gets the total number of bands currently loaded into this data map.
     *
     * @return
     *      The number of bands currently loaded.
     */
    public int getNumLoadedBands()
    {
        // Counts distinct band IDs stored so far; setting the same band twice counts once, and
        // this may differ from getNumBands, which stays -1 until set.
        return m_data.size();
    }

    /**
     * Gets the total number of bands to process.
     *
     * @return
     *      The number of bands in the data map.
     */
    public int getNumBands()
    {
        return m_numBands;
    }

    /**
     * Sets the total number of bands in the data map.
     *
     * @param numBands
     *      The total number of bands.
     */
    public void setNumBands(int numBands)
    {
        m_numBands = numBands;
    }

    /**
     * Sets the band data at the specified index.
     *
     * @param bandID
     *      The band to set the data for.
     *
     * @param bandData
     *      The band data to set.
     */
    public void setBandData(int bandID, byte[] bandData)
    {
        // Band IDs are map keys, not positions, so bands may arrive in any order and gaps are
        // allowed; a repeated ID replaces the earlier data.
        m_data.put(new Integer(bandID), bandData);
    }

    /**
     * Gets the band data at the specified index.
     *
     * @param bandID
     *      The band to retrieve the data for.
     *
     * @return
     *      The band data for the specified band or <code>null</code> if the
     *      band has not been loaded.
     */
    public byte[] getBandData(int bandID)
    {
        // Returns null both for a band never set and for one set with null data.
        return (byte[]) m_data.get(new Integer(bandID));
    }

    /**
     * Sets the monochrome flag.
     *
     * @param value
     *      <code>true</code> to indicate a monochrome image, otherwise
     *      <code>false</code> indicates color.
     */
    public void setMonochrome(boolean value)
    {
        m_monochrome = value;
    }

    /**
     * Gets the monochrome state of the data.
     *
     * @return
     *  <code>true</code> if the image is monochrome, otherwise
     *  <code>false</code> to indicate a color image.
     */
    public boolean isMonochrome()
    {
        return m_monochrome;
    }
}
