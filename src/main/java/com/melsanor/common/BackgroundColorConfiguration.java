package com.melsanor.common;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;

/**
 * The background colors of the view by kind of file, stored in the "Background Colors" section as
 * Windows-order RGB integers. Slots: 0 unknown format, 1 vector drawings, 2 monochrome raster, 3
 * color raster, 4 documents, 5 spreadsheets, 6 ECAD drawings, 7 databases, 8 archives.
 */
public class BackgroundColorConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String SECTION_BACKGROUND_COLORS = "Background Colors";

    private static final String[] ENTRY_KEYS = {"Unknown", "Vector", "MonoRaster", "ColorRaster", "Document",
        "Spreadsheet", "Ecad", "Database", "Archive"};

    private static final Color[] DEFAULT_COLORS = {Color.white, Color.white, Color.white, Color.white, Color.white,
        Color.white, Color.black, Color.white, Color.white};

    /**
     * A clone, so instances never share or change the default array.
     */
    private final Color[] colors = DEFAULT_COLORS.clone();

    public BackgroundColorConfiguration()
    {
    }

    public BackgroundColorConfiguration(BackgroundColorConfiguration other)
    {
        // Only the array is new; the Color objects are shared.
        System.arraycopy(other.colors, 0, colors, 0, colors.length);
    }

    public Color getColor(int slot)
    {
        // The slot must be 0 to 8, otherwise ArrayIndexOutOfBoundsException is thrown.
        return colors[slot];
    }

    public void setColor(int slot, Color color)
    {
        colors[slot] = color;
    }

    /**
     * @return the background for the file: by its type (file type 1 raster, 2 vector, 3 database,
     *         4 spreadsheet, 5 document, 6 archive), raster by its color depth, and ECAD drawings
     *         (2D vector pages with an ECAD hint) apart
     */
    public Color getColorForFile(PAN_CtlFileInfo fileInfo)
    {
        // Without file information the vector color is used.
        if (fileInfo == null)
            return colors[1];
        int hints = fileInfo.getHints();
        switch (fileInfo.getType())
        {
        case 1:
            // A color depth of 1 or less counts as monochrome (slot 2); anything deeper uses slot
            // 3.
            return fileInfo.getColorDepth() <= 1 ? colors[2] : colors[3];
        case 2:
            // ECAD needs bit 0x400 clear and 0x80000 or 0x100000 set. For example, hints 0x80000
            // give slot 6, but 0x80400 give slot 1.
            boolean ecad = (hints & 0x400) == 0 && (hints & (0x80000 | 0x100000)) != 0;
            return ecad ? colors[6] : colors[1];
        case 3:
            return colors[7];
        case 4:
            return colors[5];
        case 5:
            return colors[4];
        case 6:
            return colors[8];
        default:
            return colors[0];
        }
    }

    public void setProfile(Profile profile)
    {
        for (int i = 0; i < colors.length; i++)
        {
            // The fallback is the default in Windows order, so a missing entry keeps the default
            // color.
            int winColor = profile.getInteger(SECTION_BACKGROUND_COLORS, ENTRY_KEYS[i],
                Util.jToWinRGB(DEFAULT_COLORS[i]));
            // Color(int) ignores the alpha byte, so every color read back is opaque.
            colors[i] = new Color(Util.winToJRGB(winColor));
        }
    }

    public WIN_INIENTRY[] getProfile()
    {
        WIN_INIENTRY[] entries = new WIN_INIENTRY[colors.length];
        // The value is written as a decimal string of the Windows-order value, which is the form
        // setProfile reads.
        for (int i = 0; i < colors.length; i++)
            entries[i] = new WIN_INIENTRY(SECTION_BACKGROUND_COLORS, ENTRY_KEYS[i],
                Integer.toString(Util.jToWinRGB(colors[i])));
        return entries;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof BackgroundColorConfiguration
            && Arrays.equals(colors, ((BackgroundColorConfiguration) other).colors);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(colors);
    }
}
