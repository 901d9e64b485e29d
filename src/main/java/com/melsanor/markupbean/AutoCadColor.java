package com.melsanor.markupbean;

import com.melsanor.util.Util;

import java.awt.Color;

//=============================================================================
// This class represents special AutoCAD colors, such as by layer, which
// do not have a Java color equivalent.
//=============================================================================

public class AutoCadColor  extends Color
{
    //-------------------------------------
    // Members
    //-------------------------------------

    public static final   AutoCadColor  BYLAYER = new AutoCadColor ('a');
    public static final   AutoCadColor  BYLINE = new AutoCadColor ('b');
    public static final   AutoCadColor  HIDDEN = new AutoCadColor ('c');

    //-------------------------------------------------
    // Construct black color with special alpha code.
    //-------------------------------------------------

    private   AutoCadColor  (char  value)
    {
        // All special colors are black and are told apart only by their alpha value, so a real
        // color with alpha 1, 2 or 3 compares equal to them.
        super (0, 0, 0, colorCodeToAlpha (value));
    }

    //-------------------------------------------------
    // Map color code to alpha value.
    //-------------------------------------------------

    private static final int  colorCodeToAlpha (char  value)
    {
        int  ret = 0;

        if ( value == 'a' )
        {
            ret = 1;
        }
        else
        if ( value == 'b' )
        {
            ret = 3;
        }
        else
        if ( value == 'c' )
        {
            ret = 2;
        }
        else
        {
            // An unknown code gives fully opaque black, which is not one of the special colors.
            ret = 0xFF;
        }

        return  ret;
    }

    //-------------------------------------------------
    // Return diagnostic string indicating color.
    //-------------------------------------------------

    @Override
    public String  toString  ()
    {
        String  ret = "";
        int  alpha = getAlpha ();

        if ( alpha == 1 )
        {
            ret = "BYLAYER";
        }
        else
        if ( alpha == 3 )
        {
            ret = "BYLINE";
        }
        else
        if ( alpha == 2 )
        {
            ret = "HIDDEN";
        }
        else
        if ( alpha == 255 )
        {
            // An alpha of 255 is a normal opaque color and uses Color's own text.
            ret = super.toString ();
        }
        else
        {
            ret = "UNKNOWN";
        }

        return  ret;
    }

    //-------------------------------------------------
    // Return Java color for the given int color value.
    //-------------------------------------------------

    public static Color  fromAutoCadIndex  (int  value)
    {
        Color  ret = null;

        // Negative indices -1, -2 and -3 are reserved for the special colors; all other values are
        // taken as Windows RGB.
        if ( value == -1 )
        {
            ret = AutoCadColor.BYLAYER;
        }
        else
        if ( value == -2 )
        {
            ret = AutoCadColor.HIDDEN;
        }
        else
        if ( value == -3 )
        {
            ret = AutoCadColor.BYLINE;
        }
        else
        {
            // convert Windows RGB value to Java color.
            ret = new Color (Util.winToJRGB (value));
        }

        return  ret;
    }

    //-------------------------------------------------------------
    // Return int color value for the given Java color.
    //-------------------------------------------------------------

    public static int  toAutoCadIndex  (Color  value)
    {
        // equals compares RGB and alpha, so any black color with a matching alpha maps to the
        // special index; a null value throws in the last branch.
        int  ret = -1;

        if ( BYLAYER.equals (value) )
        {
            ret = -1;
        }
        else
        if ( HIDDEN.equals (value) )
        {
            ret = -2;
        }
        else
        if ( BYLINE.equals (value) )
        {
            ret = -3;
        }
        else
        {
            // convert Java color to Windows RGB value.
            ret = Util.jToWinRGB (value.getRGB ());
        }

        return  ret;
    }

}
