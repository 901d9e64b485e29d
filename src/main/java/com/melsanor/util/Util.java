/*
 * Collects static helpers for coordinate mapping between device rectangles and world ranges, unit
 * conversion factors, locale-aware number parsing and formatting with an exponent suffix,
 * conversion of Windows-style 0x00BBGGRR colours, sorting and merging, serialization, text search
 * and small value caches. Most methods are stateless and change the passed objects in place, such
 * as PAN_CtlPoint coordinates or list elements. Shared state is limited to a
 * per-top-level-component property table and three interning caches for Double, Integer and short
 * pairs, and removeAllStaticProperties empties all four. The public sort entry points check their
 * input, pick an algorithm by name and delegate to private recursive quicksort or merge helpers.
 */
package com.melsanor.util;

import com.melsanor.core.Constants;
import com.melsanor.core.MRUModel;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.User;

import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Util
    implements Constants
{
    /**
     * Enumeration over an array that reads elements from index 0 onward; a null array enumerates
     * as empty.
     */
    static class EnumArray
        implements Enumeration
    {

        @Override
        public boolean hasMoreElements()
        {
            if(array == null) return false;
            return index < array.length;
        }
        @Override
        public Object nextElement()
        {
            // When exhausted this returns null rather than throwing NoSuchElementException.
            return !hasMoreElements() ? null : array[index++];
        }
        Object array[] = null;
        int index = 0;

        EnumArray(Object elements[])
        {
            array = elements;
        }
    }

    /**
     * Iterator over count consecutive ints starting at first; succession(5, 3) yields 5, 6, 7,
     * after which hasNext is false and next throws.
     */
    static class Succession
        implements IntIterator
    {

        @Override
        public boolean hasNext()
        {
            return left > 0;
        }
        @Override
        public int next()
            throws NoSuchElementException
        {
            if(left-- > 0)
                return value++;
            else
                throw new NoSuchElementException("Out of enumerator scoop");
        }
        int value = 0;
        int left = 0;

        Succession(int first, int count)
        {
            value = first;
            left = count;
        }
    }

    /**
     * Maps a device position into world coordinates in place: the offset inside deviceRect is
     * taken as a fraction of its width or height and applied to the world range. Example: rect x 0
     * width 100, world min.x 10 width 50, point.x 20 gives 10 + 0.2 * 50 = 20.
     */
    public static void deviceToWorld(PAN_CtlPoint point, PAN_CtlRange worldRange, Rectangle deviceRect)
    {
        try
        {
            point.x = worldRange.min.x + ((point.x - (double)deviceRect.x) / (double)deviceRect.width) * worldRange.width();
            point.y = worldRange.min.y + ((point.y - (double)deviceRect.y) / (double)deviceRect.height) * worldRange.height();
        }
        catch(Exception exception)
        {
            // An exception, for example from a null min, resets the point to the origin; a zero
            // width does not throw in double arithmetic and yields an infinite or NaN coordinate
            // instead.
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    /**
     * Converts both corners with the point overload, each changed in place.
     */
    public static void deviceToWorld(PAN_CtlRange range, PAN_CtlRange worldRange, Rectangle deviceRect)
    {
        deviceToWorld(range.min, worldRange, deviceRect);
        deviceToWorld(range.max, worldRange, deviceRect);
    }

    /**
     * Inverse of deviceToWorld: subtracts the world origin, scales by device size over world size
     * and adds the device offset. Example: world min.x 10 width 50, rect x 0 width 100, point.x 20
     * gives 0 + (20 - 10) * 2 = 20.
     */
    public static void worldToDevice(PAN_CtlPoint point, PAN_CtlRange worldRange, Rectangle deviceRect)
    {
        try
        {
            // deviceRect.width is an int but is divided by a double world width, so the scale is
            // computed in floating point.
            point.x = (double)deviceRect.x + (point.x - worldRange.min.x) * (deviceRect.width / worldRange.width());
            point.y = (double)deviceRect.y + (point.y - worldRange.min.y) * (deviceRect.height / worldRange.height());
        }
        catch(Exception exception)
        {
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    public static void worldToDevice(PAN_CtlRange range, PAN_CtlRange worldRange, Rectangle deviceRect)
    {
        worldToDevice(range.min, worldRange, deviceRect);
        worldToDevice(range.max, worldRange, deviceRect);
    }

    /**
     * Converts a point between unit codes 0, 1 and 2 in place, using resolution as the number of
     * code-0 steps per code-1 step and 25.4 (millimetres per inch) between codes 1 and 2. Equal or
     * unlisted pairs leave the point unchanged. Example: from 0 to 2 with resolution 300, x 600
     * becomes 600 * 25.4 / 300 = 50.8.
     */
    public static void convertPhysPoint(PAN_CtlPoint point, int resolution, int fromUnit, int toUnit)
    {
        if(fromUnit == 0)
        {
            if(toUnit == 1)
            {
                point.x /= resolution;
                point.y /= resolution;
            } else
            if(toUnit == 2)
            {
                point.x *= 25.399999999999999D / (double)resolution;
                point.y *= 25.399999999999999D / (double)resolution;
            }
        } else
        if(fromUnit == 1)
        {
            if(toUnit == 0)
            {
                point.x *= resolution;
                point.y *= resolution;
            } else
            if(toUnit == 2)
            {
                point.x *= 25.399999999999999D;
                point.y *= 25.399999999999999D;
            }
        } else
        if(fromUnit == 2)
            if(toUnit == 0)
            {
                point.x *= (double)resolution / 25.399999999999999D;
                point.y *= (double)resolution / 25.399999999999999D;
            } else
            if(toUnit == 1)
            {
                point.x /= 25.399999999999999D;
                point.y /= 25.399999999999999D;
            }
    }

    /**
     * For unit 0 the -1 resolution makes the three-argument form fall back to 200.
     */
    public static double getConversionFactor(int unit)
    {
        return getConversionFactor(unit, -1D);
    }

    public static double getConversionFactor(int unit, double resolution)
    {
        return getConversionFactor(unit, resolution, -1);
    }

    /**
     * Returns a base factor times a decimal scale, each chosen by unit code in its own switch.
     * Example: unit 6 has base 25.4 and scale 0.01, giving 0.254; unit 12 has base 1 and scale
     * 1000, giving 1000; unit 0 with resolution 300 gives 300.
     */
    public static double getConversionFactor(int unit, double resolution, int baseUnit)
    {
        double factor = 1.0D;
        double baseFactor = 1.0D;
        // base factor of the unit
        switch(unit)
        {
        // Unknown codes, including 3, only log an error and keep baseFactor 1, so the method still
        // returns 1 rather than throwing.
        default:
            Messages.error((new StringBuilder()).append("Unit ").append(unit).append(" not implemented").toString());
            break;

        case 1: // '\001'
            baseFactor = 1.0D;
            break;

        case 0: // '\0'
            // Resolutions of 1 or less count as missing, so the -1 passed by the shorter overloads
            // yields the fixed 200.
            if(resolution > 1.0D)
                baseFactor = resolution;
            else
                baseFactor = 200D;
            break;

        case 4: // '\004'
            baseFactor = 1440D;
            break;

        case 2: // '\002'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 14: // '\016'
            baseFactor = 25.399999999999999D;
            break;

        case 9: // '\t'
            baseFactor = 1.0D / 12D;
            break;

        case 10: // '\n'
            baseFactor = 1.0D / 36D;
            break;

        case 11: // '\013'
            baseFactor = 1.0D / 63360D;
            break;

        // Code 16 borrows the factor of baseUnit, computed without a resolution; with the default
        // baseUnit -1 that inner call logs an error and yields 1.
        case 16: // '\020'
            double unitFactor = getConversionFactor(baseUnit);
            baseFactor = unitFactor;
            break;

        case 12: // '\f'
        case 13: // '\r'
        case 15: // '\017'
            baseFactor = 1.0D;
            break;
        }
        // scale applied on top of the base factor
        switch(unit)
        {
        case 5: // '\005'
            factor = 0.10000000000000001D;
            break;

        case 6: // '\006'
            factor = 0.01D;
            break;

        case 7: // '\007'
            factor = 0.001D;
            break;

        case 8: // '\b'
            factor = 1.0E-006D;
            break;

        case 12: // '\f'
            factor = 1000D;
            break;

        case 13: // '\r'
            factor = 10000D;
            break;

        case 14: // '\016'
            factor = 1000D;
            break;

        case 15: // '\017'
            factor = 1000000D;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        default:
            factor = 1.0D;
            break;
        }
        // Example: unit 7 gives 25.4 * 0.001 = 0.0254.
        factor *= baseFactor;
        return factor;
    }

    public static double parseDouble(String s)
        throws ParseException
    {
        return parseDouble(s, true);
    }

    /**
     * Upper-cases and trims the text, splits off an exponent after the first E, parses the rest
     * with NumberFormat and multiplies by 10 to that power. Example: "1.5e3" becomes "1.5E3",
     * exponent 3, scale 1000, result 1500; "2E-2" gives 0.02. A null s throws
     * NullPointerException.
     */
    public static double parseDouble(String s, boolean localized)
        throws ParseException
    {
        s = s.toUpperCase().trim();
        double scale = 1.0D;
        int exponentIndex = 0;
        // The test is > 0, so a leading E is not split off; "E5" stays whole and
        // NumberFormat.parse then throws ParseException.
        if((exponentIndex = s.indexOf("E")) > 0)
        {
            String exponentText = s.substring(exponentIndex + 1);
            int exponent = 0;
            try
            {
                exponent = Integer.parseInt(exponentText);
            }
            catch(NumberFormatException e)
            {
                // An unparsable exponent is only logged; exponent stays 0, so the mantissa is
                // returned unscaled.
                Messages.error((new StringBuilder()).append("Error parsing exponent ").append(exponentText).toString(), e);
            }
            scale = Math.pow(10D, exponent);
            s = s.substring(0, exponentIndex);
        }
        NumberFormat format;
        if(localized)
            format = NumberFormat.getInstance();
        else
            format = NumberFormat.getInstance(Locale.US);
        // NumberFormat.parse reads the longest valid prefix and throws ParseException only when no
        // number starts the text, so trailing characters are ignored.
        double mantissa = format.parse(s).doubleValue();
        return mantissa * scale;
    }

    /**
     * Formats with the default digit counts in the default locale.
     */
    public static final String convertToString(double d)
    {
        return formatDouble(d, DEFAULT_INTEGRAL_DIGITS, DEFAULT_FRACTIONAL_DIGITS, true);
    }

    public static final String formatDouble(double d, int integralDigits, int fractionalDigits)
    {
        return formatDouble(d, integralDigits, fractionalDigits, true);
    }

    /**
     * Builds a DecimalFormat pattern from the digit counts, rounds to fractionalDigits decimals
     * and, when the value falls outside the plain range, formats a mantissa and appends "E" and
     * the power of ten. Negative fractional or non-positive integral counts take the defaults, and
     * both are capped at 12.
     */
    public static final String formatDouble(double value, int integralDigits, int fractionalDigits, boolean localized)
    {
        NumberFormat formatter;
        if(localized)
            formatter = NumberFormat.getInstance();
        else
            formatter = NumberFormat.getInstance(Locale.US);
        if(fractionalDigits < 0)
            fractionalDigits = DEFAULT_FRACTIONAL_DIGITS;
        if(integralDigits <= 0)
            integralDigits = DEFAULT_INTEGRAL_DIGITS;
        if(fractionalDigits > MAX_FRACTIONAL_DIGITS)
            fractionalDigits = MAX_FRACTIONAL_DIGITS;
        if(integralDigits > MAX_INTEGRAL_DIGITS)
            integralDigits = MAX_INTEGRAL_DIGITS;
        if(formatter instanceof DecimalFormat)
        {
            // With 5 integral and 6 fractional digits the pattern is "####0.######": one mandatory
            // leading digit and up to six optional decimals, so 2.5 prints as "2.5".
            StringBuffer pattern = new StringBuffer(integralDigits + 1 + fractionalDigits);
            for(int k = 0; k < integralDigits - 1; k++)
                pattern.append("#");

            pattern.append("0");
            pattern.append(".");
            for(int l = 0; l < fractionalDigits; l++)
                pattern.append("#");

            ((DecimalFormat)formatter).applyPattern(pattern.toString());
        }
        String text;
        try
        {
            text = formatter.format(value);
        }
        catch(Exception exception)
        {
            text = "" + value;
        }
        // NaN, infinities and zero return the first formatting, skipping the exponent logic.
        if(Double.isNaN(value) || value == (1.0D / 0.0D) || value == (-1.0D / 0.0D))
            return text;
        if(value == 0.0D)
            return text;
        double precision = Math.pow(10D, fractionalDigits);
        if(precision <= 0.0D || precision == (1.0D / 0.0D))
            return text;
        // Floor of log10 of the magnitude: 123456.789 gives 5 and 0.00005 gives -5.
        int exponent = (int)Math.floor(INV_LN10 * Math.log(Math.abs(value)));
        double scaled = value;
        // Values with more leading zeros than fractionalDigits round to zero: 1e-8 with 6 decimals
        // has exponent -8, so scaled becomes 0 and no suffix is added.
        if(exponent < 0 && -exponent > fractionalDigits)
        {
            exponent = 0;
            scaled = 0.0D;
        } else
        if(exponent >= integralDigits || exponent < -fractionalDigits || Math.abs(value) <= SMALL_VALUE || Math.abs(value) >= LARGE_VALUE)
        {
            // out of the plain range: keep the exponent and scale the mantissa
            scaled = value * Math.pow(10D, -exponent);
        } else
        {
            // Inside the plain range no suffix is added: 0.5 with the defaults keeps exponent 0
            // and prints "0.5".
            exponent = 0;
        }
        double rounded = scaled;
        // Rounding works on the scaled mantissa. Example: 123456.789 with 5 integral digits has
        // exponent 5, mantissa 1.23456789, times 10^6 rounded by rint to 1234568, giving
        // "1.234568E5"; 0.00005 is at most SMALL_VALUE, so it becomes "5E-5".
        scaled = rounded * precision;
        scaled = Math.rint(scaled);
        // A product too large for a double falls back to the unrounded text.
        if(Math.abs(scaled) == (1.0D / 0.0D))
            return text;
        rounded = scaled / precision;
        try
        {
            text = formatter.format(rounded);
        }
        catch(Exception exception)
        {
            text = "" + rounded;
        }
        // The locale's decimal separator still applies to the mantissa, e.g. "1,234568E5" where
        // the separator is a comma.
        if(exponent != 0)
            text = (new StringBuilder()).append(text).append("E").append(exponent).toString();
        return text;
    }

    /**
     * Same conversions as convertPhysPoint for a single value: 0 to 1 divides by resolution, 1 to
     * 0 multiplies, and 25.4 links codes 1 and 2. Example: 600 at resolution 300 gives 2.0 from 0
     * to 1 and 50.8 from 0 to 2; other pairs return value unchanged.
     */
    public static double translateUnits(double value, int resolution, int fromUnit, int toUnit)
    {
        if(fromUnit == 0)
        {
            if(toUnit == 1)
            {
                value /= resolution;
            } else
            {
                if(toUnit == 2)
                    value *= 25.399999999999999D / (double)resolution;
                return value;
            }
        } else
        if(fromUnit == 1)
        {
            if(toUnit == 0)
            {
                value *= resolution;
            } else
            {
                if(toUnit == 2)
                    value *= 25.399999999999999D;
                return value;
            }
        } else
        if(fromUnit == 2)
        {
            if(toUnit == 0)
                value *= (double)resolution / 25.399999999999999D;
            else
            if(toUnit == 1)
                value /= 25.399999999999999D;
            return value;
        }
        return value;
    }

    /**
     * True only when the top byte is all ones: OR-ing in the low 24 bits gives -1 exactly then, so
     * 0xFF123456 passes and 0x00123456 does not.
     */
    public static final boolean isRGB(int color)
    {
        return (color | 0xffffff) == -1;
    }

    /**
     * Swaps the lowest and third bytes to turn 0x00BBGGRR into an opaque 0xFFRRGGBB int,
     * discarding the input's top byte; 0x0000FF becomes 0xFFFF0000, and -1 maps to 0.
     */
    public static int winToJRGB(int winColor)
    {
        if(winColor == -1)
            return 0;
        else
            return 0xff000000 | (winColor & 0xff) << 16 | (winColor >> 8 & 0xff) << 8 | winColor >> 16 & 0xff;
    }

    /**
     * Like winToJRGB but keeps the top byte as alpha; alpha 0 is treated as fully opaque, so
     * 0x000000FF becomes 0xFFFF0000 while 0x800000FF becomes 0x80FF0000.
     */
    public static int winToJARGB(int winColor)
    {
        if(winColor == -1)
        {
            return 0;
        }
        else
        {
            int alpha = winColor >> 24 & 0xff;
            int blue = winColor >> 16 & 0xff;
            int green = winColor >> 8 & 0xff;
            int red = winColor >> 0 & 0xff;
            return alpha != 0 ? alpha << 24 | red << 16 | green << 8 | blue << 0 : 0xff000000 | red << 16 | green << 8 | blue << 0;
        }
    }

    public static int jToWinRGB(int rgb)
    {
        return jToWinRGB(new Color(rgb));
    }

    /**
     * Packs red into the low byte, green into the next and blue into the third, dropping alpha;
     * Color(255, 0, 0) becomes 0x0000FF.
     */
    public static int jToWinRGB(Color color)
    {
        return 0xffffff & (color.getRed() | color.getGreen() << 8 | color.getBlue() << 16);
    }

    public static Color getRGBColor(int winColor)
    {
        return getRGBColor(winColor, null);
    }

    /**
     * Only the low 24 bits are compared, and exact matches return the shared java.awt.Color
     * constants; for example 0xFF0000 holds blue 255 in this byte order and becomes Color.blue.
     * Other values get a new Color, or one shared through colorCache when it is given.
     */
    public static Color getRGBColor(int winColor, IntHashtable colorCache)
    {
        switch(winColor & 0xffffff)
        {
        case 0: // '\0'
            return Color.black;

        case 16777215: 
            return Color.white;

        default:
            if(colorCache != null)
                return getCachedColor(winColor, colorCache);
            else
                return new Color(winToJRGB(winColor));

        case 12632256: 
            return Color.lightGray;

        case 4210752: 
            return Color.darkGray;

        case 16711680: 
            return Color.blue;

        case 255: 
            return Color.red;

        case 65280: 
            return Color.green;

        case 16776960: 
            return Color.cyan;

        case 16711935: 
            return Color.magenta;

        case 65535: 
            return Color.yellow;

        case 51455: 
            return Color.orange;

        case 11513855: 
            return Color.pink;

        case 8421504: 
            return Color.gray;
        }
    }

    private static Color getCachedColor(int winColor, IntHashtable colorCache)
    {
        // Keyed by the full winColor int, so values differing only in the top byte get separate
        // entries holding equal colours.
        Color color = (Color)colorCache.get(winColor);
        if(color == null)
        {
            color = new Color(winToJRGB(winColor));
            colorCache.put(winColor, color);
        }
        return color;
    }

    /**
     * Converts screen pixels to twips at 1440 per inch, dividing by the screen resolution times
     * scale; at 96 dpi and scale 1, 96 pixels give 1440. In a headless environment
     * getScreenResolution throws HeadlessException.
     */
    public static double pixelsToTwips(double pixels, double scale)
    {
        return (pixels * 1440D) / ((double)Toolkit.getDefaultToolkit().getScreenResolution() * scale);
    }

    /**
     * Maps a point linearly from one range to another in place, so fromRange.min lands on
     * toRange.min and fromRange.max on toRange.max. Example: from 0..10 to 100..200, x 5 becomes
     * 150.
     */
    public static void convertPoint(PAN_CtlPoint point, PAN_CtlRange fromRange, PAN_CtlRange toRange)
    {
        try
        {
            point.x = toRange.min.x + ((point.x - fromRange.min.x) / fromRange.width()) * toRange.width();
            point.y = toRange.min.y + ((point.y - fromRange.min.y) / fromRange.height()) * toRange.height();
        }
        catch(Exception exception)
        {
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    public static void convertRange(PAN_CtlRange range, PAN_CtlRange fromRange, PAN_CtlRange toRange)
    {
        convertPoint(range.min, fromRange, toRange);
        convertPoint(range.max, fromRange, toRange);
    }

    /**
     * Rotates a point about the centre of range by 90, 180 or 270 in place; other angles leave it
     * untouched. With range (0,0)-(10,10), 90 turns (10, 5) into (5, 0), 180 into (0, 5) and 270
     * into (5, 10).
     */
    public static void rotate(PAN_CtlPoint point, int angle, PAN_CtlRange range)
    {
        double sumX = range.min.x + range.max.x;
        double sumY = range.min.y + range.max.y;
        switch(angle)
        {
        case 90: // 'Z'
            // The old x is saved because x is overwritten before y is computed from it.
            double oldX = point.x;
            point.x = sumX / 2D - sumY / 2D + point.y;
            point.y = sumX / 2D + sumY / 2D - oldX;
            break;

        case 180: 
            point.x = sumX - point.x;
            point.y = sumY - point.y;
            break;

        case 270: 
            // Here y is written first, so the old y is saved for x.
            double oldY = point.y;
            point.y = sumY / 2D - sumX / 2D + point.x;
            point.x = sumY / 2D + sumX / 2D - oldY;
            break;
        }
    }

    /**
     * Mirrors a point across the centre of range: direction 1 flips x, 2 flips y, 3 both, and any
     * other value leaves it. With range 0..10, x 3 becomes 7.
     */
    public static void flip(PAN_CtlPoint point, int direction, PAN_CtlRange range)
    {
        double sumX = range.min.x + range.max.x;
        double sumY = range.min.y + range.max.y;
        switch(direction)
        {
        case 1: // '\001'
            point.x = sumX - point.x;
            break;

        case 2: // '\002'
            point.y = sumY - point.y;
            break;

        case 3: // '\003'
            point.x = sumX - point.x;
            point.y = sumY - point.y;
            break;
        }
    }

    /**
     * Corners are rotated independently, so the result need not stay ordered: rotating
     * (0,0)-(10,10) by 90 about itself gives min (0, 10) and max (10, 0).
     */
    public static void rotate(PAN_CtlRange range, int angle, PAN_CtlRange extents)
    {
        rotate(range.min, angle, extents);
        rotate(range.max, angle, extents);
    }

    /**
     * Flipping x of (0,0)-(10,10) likewise leaves min.x 10 and max.x 0.
     */
    public static void flip(PAN_CtlRange range, int direction, PAN_CtlRange extents)
    {
        flip(range.min, direction, extents);
        flip(range.max, direction, extents);
    }

    public static Color getAlternateColor(Color color)
    {
        // Inverts each channel with alpha forced opaque, so (10, 20, 30) becomes (245, 235, 225).
        int argb = 0xff000000 | ~color.getRed() << 16 & 0xff0000 | ~color.getGreen() << 8 & 0xff00 | ~color.getBlue() & 0xff;
        return new Color(argb);
    }

    /**
     * Uses the legacy InputEvent bits BUTTON1_MASK (0x10), BUTTON2_MASK (8) and BUTTON3_MASK (4);
     * an event with neither the middle nor the right bit set also counts as left, so a plain move
     * reports true.
     */
    public static boolean isLeftButtonPressed(MouseEvent event)
    {
        return (event.getModifiers() & 0x10) != 0 || (event.getModifiers() & 0xc) == 0;
    }

    public static boolean isMiddleButtonPressed(MouseEvent event)
    {
        return (event.getModifiers() & 8) != 0;
    }

    /**
     * True only when the BUTTON3_MASK bit is set; the labelled block just branches to the true
     * return.
     */
    public static boolean isRightButtonPressed(MouseEvent event)
    {
label0:
        {
            if((event.getModifiers() & 4) != 0)
                break label0;
            return false;
        }
        return true;
    }

    /**
     * Walks getParent until null and returns the last non-null component, so the result is null
     * only for a null argument.
     */
    public static final Component getTopLevelParent(Component component)
    {
        Object topLevel = null;
        while(component != null)
        {
            topLevel = component;
            component = component.getParent();
        }
        return ((Component) (topLevel));
    }

    /**
     * The table is keyed by the top-level ancestor, so every component inside one window shares
     * the same properties, and a null component uses staticHook. Any table already stored for that
     * key is replaced.
     */
    public static final void putStaticProperties(Component component, Hashtable properties)
    {
        Component topLevel = getTopLevelParent(component);
        if(topLevel == null)
            topLevel = staticHook;
        staticPropertyTable.put(topLevel, properties);
    }

    public static final Hashtable getStaticProperties(Component component)
    {
        Component topLevel = getTopLevelParent(component);
        if(topLevel == null)
            topLevel = staticHook;
        return (Hashtable)staticPropertyTable.get(topLevel);
    }

    public static final void removeStaticProperties(Component component)
    {
        Hashtable properties = getStaticProperties(component);
        if(properties == null)
            return;
        // The table is cleared before removal, so anyone still holding it from getStaticProperties
        // sees it empty.
        properties.clear();
        Component topLevel = getTopLevelParent(component);
        if(topLevel == null)
            topLevel = staticHook;
        staticPropertyTable.remove(topLevel);
    }

    /**
     * Creates the window's table on first use; the re-put matters only then, since an existing
     * table is changed in place. Hashtable rejects null keys and values, so either being null
     * throws NullPointerException.
     */
    public static final void putStaticProperty(Component component, Object key, Object value)
    {
        Hashtable properties = getStaticProperties(component);
        if(properties == null)
            properties = new Hashtable();
        properties.put(key, value);
        putStaticProperties(component, properties);
    }

    /**
     * Returns null both when the window has no table and when the key is absent.
     */
    public static final Object getStaticProperty(Component component, Object key)
    {
        Hashtable properties = getStaticProperties(component);
        if(properties == null)
            return null;
        else
            return properties.get(key);
    }

    public static final void removeStaticProperty(Component component, Object key)
    {
        Hashtable properties = getStaticProperties(component);
        if(properties == null)
        {
            return;
        } else
        {
            properties.remove(key);
            return;
        }
    }

    /**
     * Gathers the value stored under key in every window's table, skipping tables without it; the
     * order follows Hashtable enumeration and is unspecified. Returns an empty array, not null,
     * when nothing matches.
     */
    public static final Object[] getAllStaticProperties(Object key)
    {
        Enumeration tables = staticPropertyTable.elements();
        Vector values = new Vector();
        while(tables.hasMoreElements())
        {
            Object value = ((Hashtable)tables.nextElement()).get(key);
            if(value != null)
                values.addElement(value);
        }
        Object result[] = new Object[values.size()];
        values.copyInto(result);
        return result;
    }

    /**
     * Also empties the Double, Integer and units caches, so boxes handed out earlier are no longer
     * shared with later calls.
     */
    public static final void removeAllStaticProperties()
    {
        staticPropertyTable.clear();
        doubleCache.clear();
        integerCache.clear();
        unitsCache.clear();
    }

    public static final Enumeration enumArray(Object array[])
    {
        return new EnumArray(array);
    }

    public static final IntIterator succession(int first, int count)
    {
        return new Succession(first, count);
    }

    /**
     * Sorts the whole array; a null array gives false.
     */
    public static final boolean sort(Compatible items[], String algorithm)
        throws NoSuchMethodError
    {
        if(items == null)
            return false;
        else
            return sort(items, algorithm, items.length);
    }

    public static final boolean sort(List list, String algorithm)
        throws NoSuchMethodError
    {
        if(list == null)
            return false;
        else
            return sort(list, algorithm, list.size());
    }

    /**
     * With QuickSort only positions up to limit + 1 are certain to reach their sorted place, while
     * MergeSort ignores limit. Any Exception, including NullPointerException from a null
     * algorithm, gives false, but an unknown name throws NoSuchMethodError, an Error that escapes
     * the catch.
     */
    public static final boolean sort(Compatible items[], String algorithm, int limit)
        throws NoSuchMethodError
    {
        try
        {
            if(items == null)
                return false;
            if(algorithm.equalsIgnoreCase("QuickSort"))
            {
                quickSortOrderable(items, 0, items.length - 1, limit);
                return true;
            }
            if(algorithm.equalsIgnoreCase("MergeSort"))
            {
                mergeSortOrderable(items, 0, items.length - 1);
                return true;
            } else
            {
                throw new NoSuchMethodError(algorithm);
            }
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Lists accept only QuickSort; elements that are not Compatible cause a ClassCastException
     * that is logged and reported as false.
     */
    public static final boolean sort(List list, String algorithm, int limit)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(algorithm.equalsIgnoreCase("QuickSort"))
            {
                quickSortList(list, 0, list.size() - 1, limit);
                return true;
            } else
            {
                throw new NoSuchMethodError(algorithm);
            }
        }
        catch(ClassCastException e)
        {
            Messages.error("Failed to sort list (element doesn't implement Orderable interface)", e);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * low + high >>> 1 parses as (low + high) >>> 1; the unsigned shift keeps the midpoint right
     * even when the int sum overflows. An empty array has high -1, so nothing happens.
     */
    private static void mergeSortOrderable(Compatible items[], int low, int high)
    {
        if(low < high)
        {
            int middle = low + high >>> 1;
            mergeSortOrderable(items, low, middle);
            mergeSortOrderable(items, middle + 1, high);
            mergeOrderable(items, low, middle, high);
        }
    }

    /**
     * Merges two adjacent sorted runs through a temporary array, using isCompatibleWith as the
     * test that the left element may come first; when it holds the left one is taken, so equal
     * elements keep their order.
     */
    private static void mergeOrderable(Compatible items[], int low, int middle, int high)
    {
        Compatible merged[] = new Compatible[(high - low) + 1];
        int left = low;
        int leftEnd = middle;
        int right = middle + 1;
        int rightEnd = high;
        int out = 0;
        for(; left <= leftEnd && right <= rightEnd;)
            if(items[left].isCompatibleWith(items[right]))
            {
                merged[out++] = items[left++];
            } else
            {
                merged[out++] = items[right++];
            }

        for(; left <= leftEnd;)
            merged[out++] = items[left++];

        for(; right <= rightEnd;)
            merged[out++] = items[right++];

        for(int i2 = 0; i2 < merged.length; i2++)
            items[low + i2] = merged[i2];

    }

    /**
     * The middle element is the pivot and is parked at high so the scan covers low..high-1; low
     * advances past elements compatible with the pivot, high retreats past elements the pivot is
     * compatible with, and stray pairs are swapped until they meet.
     */
    private static void quickSortOrderable(Compatible items[], int low, int high, int limit)
    {
        // Stops once a partition starts more than one past limit; with limit equal to the length
        // no partition is skipped.
        if(low > limit + 1)
            return;
        if(low >= high)
            return;
        Compatible pivot = items[low + high >>> 1];
        items[low + high >>> 1] = items[high];
        items[high] = pivot;
        int first = low;
        int last = high;
        while(low < high)
        {
            while(items[low].isCompatibleWith(pivot) && low < high) 
                low++;
            while(pivot.isCompatibleWith(items[high]) && low < high) 
                high--;
            if(low < high)
            {
                Compatible swap = items[low];
                items[low] = items[high];
                items[high] = swap;
            }
        }
        // The pivot goes to the meeting point, and the element there moves to the pivot's parked
        // slot at last.
        items[last] = items[high];
        items[high] = pivot;
        // low equals high after the loop, so both recursive ranges exclude the pivot's final
        // position.
        quickSortOrderable(items, first, low - 1, limit);
        quickSortOrderable(items, high + 1, last, limit);
    }

    /**
     * Same partitioning as quickSortOrderable through List get and set, casting each element to
     * Compatible; a list whose set is unsupported throws UnsupportedOperationException, which sort
     * turns into false.
     */
    private static void quickSortList(List list, int low, int high, int limit)
        throws ClassCastException
    {
        if(low > limit + 1)
            return;
        if(low >= high)
            return;
        Compatible pivot = (Compatible)list.get(low + high >>> 1);
        list.set(low + high >>> 1, list.get(high));
        list.set(high, pivot);
        int first = low;
        int last = high;
        while(low < high)
        {
            while(((Compatible)list.get(low)).isCompatibleWith(pivot) && low < high) 
                low++;
            while(pivot.isCompatibleWith((Compatible)list.get(high)) && low < high) 
                high--;
            if(low < high)
            {
                Object swap = list.get(low);
                list.set(low, list.get(high));
                list.set(high, swap);
            }
        }
        list.set(last, list.get(high));
        list.set(high, pivot);
        quickSortList(list, first, low - 1, limit);
        quickSortList(list, high + 1, last, limit);
    }

    /**
     * Quicksorts Number elements by doubleValue; non-Number elements are logged and give false,
     * and only QuickSort is accepted.
     */
    public static final boolean sortNumber(List list, String algorithm, int limit)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(algorithm.equalsIgnoreCase("QuickSort"))
            {
                quickSortNumbers(list, 0, list.size() - 1, limit);
                return true;
            } else
            {
                throw new NoSuchMethodError(algorithm);
            }
        }
        catch(ClassCastException e)
        {
            Messages.error("Failed to sort Number vector", e);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Example: [3, 1, 2] takes pivot 1 and parks it at index 2 giving [3, 2, 1]; high walks down
     * to 0, the pivot lands at 0 giving [1, 2, 3], and the recursion then handles indexes 1..2.
     */
    private static void quickSortNumbers(List list, int low, int high, int limit)
        throws ClassCastException
    {
        if(low > limit + 1)
            return;
        if(low >= high)
            return;
        Number pivot = (Number)list.get(low + high >>> 1);
        list.set(low + high >>> 1, list.get(high));
        list.set(high, pivot);
        int first = low;
        int last = high;
        while(low < high)
        {
            while(((Number)list.get(low)).doubleValue() <= pivot.doubleValue() && low < high) 
                low++;
            while(pivot.doubleValue() <= ((Number)list.get(high)).doubleValue() && low < high) 
                high--;
            if(low < high)
            {
                Object swap = list.get(low);
                list.set(low, list.get(high));
                list.set(high, swap);
            }
        }
        list.set(last, list.get(high));
        list.set(high, pivot);
        quickSortNumbers(list, first, low - 1, limit);
        quickSortNumbers(list, high + 1, last, limit);
    }

    /**
     * Strings are ordered by compareTo, i.e. by UTF-16 code unit with case significant.
     */
    public static final boolean sortString(List list, String algorithm, int limit)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(algorithm.equalsIgnoreCase("QuickSort"))
            {
                quickSortStrings(list, 0, list.size() - 1, limit);
                return true;
            } else
            {
                throw new NoSuchMethodError(algorithm);
            }
        }
        catch(ClassCastException e)
        {
            Messages.error("Failed to sort string vector", e);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static void quickSortStrings(List list, int low, int high, int limit)
        throws ClassCastException
    {
        if(low > limit + 1)
            return;
        if(low >= high)
            return;
        String pivot = (String)list.get(low + high >>> 1);
        list.set(low + high >>> 1, list.get(high));
        list.set(high, pivot);
        int first = low;
        int last = high;
        while(low < high) 
        {
            while(((String)list.get(low)).compareTo(pivot) <= 0 && low < high) 
                low++;
            while(pivot.compareTo((String)list.get(high)) <= 0 && low < high) 
                high--;
            if(low < high)
            {
                Object swap = list.get(low);
                list.set(low, list.get(high));
                list.set(high, swap);
            }
        }
        list.set(last, list.get(high));
        list.set(high, pivot);
        quickSortStrings(list, first, low - 1, limit);
        quickSortStrings(list, high + 1, last, limit);
    }

    /**
     * Merge sorts list[low..high] in place, comparing elements as Strings.
     */
    public static final void mergeSortString(List list, int low, int high)
    {
        mergeSortList(list, low, high, true);
    }

    /**
     * Merge sorts list[low..high] in place, comparing elements by Number.doubleValue.
     */
    public static final void mergeSortNumber(List list, int low, int high)
    {
        mergeSortList(list, low, high, false);
    }

    /**
     * Same recursion as mergeSortOrderable, but without temporary storage because mergeList moves
     * elements inside the list itself.
     */
    private static final void mergeSortList(List list, int low, int high, boolean asStrings)
    {
        if(low < high)
        {
            int middle = low + high >>> 1;
            mergeSortList(list, low, middle, asStrings);
            mergeSortList(list, middle + 1, high, asStrings);
            mergeList(list, low, middle, high, asStrings);
        }
    }

    // in-place merge: out-of-order elements from the right half are moved into the left half
    private static final void mergeList(List list, int low, int middle, int high, boolean asStrings)
    {
        // Example: [1, 3 | 2] keeps 1, then removes 2 and inserts it before 3, giving [1, 2, 3];
        // leftEnd and right each grow by one because the rest of the left run shifted right. Each
        // move is a remove plus an insert, so an ArrayList pays for shifting elements.
        int left = low;
        int leftEnd = middle;
        int right = middle + 1;
        int rightEnd = high;
        for(; left <= leftEnd && right <= rightEnd;)
        {
            boolean inOrder;
            if(asStrings)
            {
                inOrder = ((String)list.get(left)).compareTo((String)list.get(right)) <= 0;
            } else
            {
                Number leftNumber = (Number)list.get(left);
                Number rightNumber = (Number)list.get(right);
                inOrder = leftNumber.doubleValue() <= rightNumber.doubleValue();
            }
            if(inOrder)
            {
                left++;
            } else
            {
                Object moved = list.get(right);
                list.remove(right);
                list.add(left, moved);
                left++;
                leftEnd++;
                right++;
            }
        }

    }

    /**
     * Sorts values[low..high] ascending; buffer must hold at least high - low + 1 ints and is
     * reused from index 0 by every merge, so one array serves the whole recursion.
     */
    public static final void mergeSort(int values[], int low, int high, int buffer[])
    {
        if(low < high)
        {
            int middle = low + high >>> 1;
            mergeSort(values, low, middle, buffer);
            mergeSort(values, middle + 1, high, buffer);
            mergeInts(values, low, middle, high, buffer);
        }
    }

    private static final void mergeInts(int values[], int low, int middle, int high, int buffer[])
    {
        int left = low;
        int leftEnd = middle;
        int right = middle + 1;
        int rightEnd = high;
        int out = 0;
        for(; left <= leftEnd && right <= rightEnd;)
            if(values[left] <= values[right])
            {
                buffer[out++] = values[left++];
            } else
            {
                buffer[out++] = values[right++];
            }

        for(; left <= leftEnd;)
            buffer[out++] = values[left++];

        for(; right <= rightEnd;)
            buffer[out++] = values[right++];

        for(int i2 = 0; i2 < out; i2++)
            values[low + i2] = buffer[i2];

    }

    public static byte[] objectToBytes(Object object)
    {
        return objectToBytes(object, false);
    }

    /**
     * Java-serializes object into a byte array, optionally through GZIP; any failure, such as a
     * non-Serializable object, prints the stack trace and returns null.
     */
    public static byte[] objectToBytes(Object object, boolean compress)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if(compress)
            {
                GZIPOutputStream zipped = new GZIPOutputStream(bytes);
                ObjectOutputStream out = new ObjectOutputStream(zipped);
                out.writeObject(object);
                out.flush();
                // Closing the GZIP stream finishes the compressed data and writes its trailer;
                // taking the bytes before this would give incomplete output.
                zipped.close();
            } else
            {
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(object);
                out.flush();
            }
            byte data[] = bytes.toByteArray();
            bytes.close();
            return data;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public static Object bytesToObject(byte data[])
    {
        return bytesToObject(data, false);
    }

    /**
     * Reverses objectToBytes; compressed must match how the data was written, otherwise the stream
     * header check fails and null is returned. A null array also throws inside the try and yields
     * null.
     */
    public static Object bytesToObject(byte data[], boolean compressed)
    {
        try
        {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            Object result;
            if(compressed)
            {
                GZIPInputStream unzipped = new GZIPInputStream(bytes);
                ObjectInputStream in = new ObjectInputStream(unzipped);
                result = in.readObject();
            } else
            {
                ObjectInputStream in = new ObjectInputStream(bytes);
                result = in.readObject();
            }
            bytes.close();
            return result;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Splits text at ';' into name=value pairs, trimming each entry and dropping entries without
     * '=' or starting with it. Example: "a=1; b=x=y ;=z;c" gives a to "1" and b to "x=y". Returns
     * null, not an empty array, when nothing qualifies.
     */
    public static Property[] parsePropertyString(String text)
    {
        if(text == null)
            return null;
        Vector properties = new Vector();
        for(StringTokenizer tokens = new StringTokenizer(text, ";"); tokens.hasMoreTokens();)
        {
            String entry = tokens.nextToken();
            entry = entry.trim();
            int equalsIndex = entry.indexOf("=");
            if(equalsIndex > 0 && equalsIndex < entry.length())
            {
                Property property = new Property(entry.substring(0, equalsIndex), entry.substring(equalsIndex + 1));
                properties.addElement(property);
            }
        }

        if(properties.size() < 1)
            return null;
        Property result[] = new Property[properties.size()];
        properties.copyInto(result);
        return result;
    }

    /**
     * Comma-separated names are trimmed and blanks skipped, so "a, ,b" gives two users; null when
     * none remain.
     */
    public static User[] parseUserListString(String text)
    {
        if(text == null)
            return null;
        Vector users = new Vector();
        for(StringTokenizer tokens = new StringTokenizer(text, ","); tokens.hasMoreTokens();)
        {
            String name = tokens.nextToken();
            name = name.trim();
            if(!name.equals(""))
                users.addElement(new User(name));
        }

        if(users.size() < 1)
            return null;
        User result[] = new User[users.size()];
        users.copyInto(result);
        return result;
    }

    /**
     * Lazily creates one MRUModel per top-level window under the "MRUModel" static property, so
     * later calls from any component of that window get the same model.
     */
    public static MRUModel getMRUModel(Component component)
    {
        MRUModel model = (MRUModel)getStaticProperty(component, "MRUModel");
        if(model == null)
        {
            model = new MRUModel();
            putStaticProperty(component, "MRUModel", model);
        }
        return model;
    }

    /**
     * The same array, or two nulls, are equal; otherwise lengths and every element must match.
     */
    public static boolean equals(byte first[], byte second[])
    {
        if(first == second)
            return true;
        if(first == null || second == null || first.length != second.length)
            return false;
        for(int i = 0; i < first.length; i++)
            if(first[i] != second[i])
                return false;

        return true;
    }

    /**
     * Same rules as the byte overload.
     */
    public static boolean equals(int first[], int second[])
    {
        if(first == second)
            return true;
        if(first == null || second == null || first.length != second.length)
            return false;
        for(int i = 0; i < first.length; i++)
            if(first[i] != second[i])
                return false;

        return true;
    }

    public static boolean equals(boolean first[], boolean second[])
    {
        if(first == second)
            return true;
        if(first == null || second == null || first.length != second.length)
            return false;
        for(int i = 0; i < first.length; i++)
            if(first[i] != second[i])
                return false;

        return true;
    }

    /**
     * With utf8 set, tries String.getBytes, then an OutputStreamWriter, then
     * DataOutputStream.writeUTF; if all fail, or utf8 is false, the platform default charset is
     * used. Returns null only for null text.
     */
    public static byte[] stringToBytes(String text, boolean utf8)
    {
        byte bytes[] = null;
        if(text != null)
        {
            if(utf8)
            {
                try
                {
                    bytes = text.getBytes("UTF-8");
                }
                catch(Throwable throwable)
                {
                    Messages.debugMsg("Unsupported utf8 encoding, using writer ", throwable);
                }
                if(bytes == null)
                {
                    try
                    {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(buffer, "UTF-8");
                        writer.write(text);
                        writer.flush();
                        writer.close();
                        bytes = buffer.toByteArray();
                    }
                    catch(Throwable throwable)
                    {
                        Messages.debugMsg("Unsupported utf8 encoding, using dataoutput ", throwable);
                    }
                }
                if(bytes == null)
                {
                    try
                    {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(buffer);
                        // writeUTF emits modified UTF-8, which writes U+0000 as two bytes and
                        // supplementary characters as separate surrogates, so this fallback can
                        // differ from standard UTF-8; it throws for encodings over 65535 bytes,
                        // which lands in the IOException catch.
                        out.writeUTF(text);
                        out.flush();
                        out.close();
                        bytes = buffer.toByteArray();
                        // drop the two-byte length prefix written by writeUTF
                        if(bytes.length > 2)
                        {
                            byte withoutLength[] = new byte[bytes.length - 2];
                            System.arraycopy(bytes, 2, withoutLength, 0, withoutLength.length);
                            bytes = withoutLength;
                        } else
                        {
                            bytes = new byte[0];
                        }
                    }
                    catch(IOException e)
                    {
                        Messages.debugMsg("Unsupported utf8 encoding, using default ", e);
                    }
                }
            }
            if(bytes == null)
                bytes = text.getBytes();
        }
        return bytes;
    }

    /**
     * Both directions return the first match position met from start, or -1.
     */
    public static int find(String text, int start, String pattern, boolean wholeWord, boolean ignoreCase, boolean forward)
    {
        if(forward)
            return findForward(text, pattern, wholeWord, ignoreCase, start);
        else
            return findBackward(text, pattern, wholeWord, ignoreCase, start);
    }

    /**
     * Scans positions from start down to 0; start is clamped so the pattern fits, and an empty
     * pattern returns the clamped start. A pattern longer than text clamps start below 0, so the
     * loop finds nothing and -1 is returned.
     */
    private static int findBackward(String text, String pattern, boolean wholeWord, boolean ignoreCase, int start)
    {
        int textLength = text.length();
        int patternLength = pattern.length();
        if(start < 0)
        {
            return -1;
        } else
        {
            if(start > textLength - patternLength)
                start = textLength - patternLength;
            if(patternLength == 0)
                return start;
            char textChars[] = text.toCharArray();
            char patternChars[] = pattern.toCharArray();
label0:
            for(int pos = start; pos >= 0; pos--)
            {
                int remaining = patternLength;
                int textIndex = pos;
                int patternIndex = 0;
                // whole word: the match must not follow a letter or digit
                if(wholeWord && textIndex > 0 && Character.isLetterOrDigit(textChars[textIndex - 1]))
                    continue;
                while(remaining-- > 0) 
                {
                    char textChar = textChars[textIndex++];
                    char patternChar = patternChars[patternIndex++];
                    if(textChar != patternChar)
                    {
                        if(!ignoreCase)
                            continue label0;
                        // Compares the upper-case forms and then their lower-case forms, so
                        // letters whose case mapping is not one-to-one still match.
                        char upperText = Character.toUpperCase(textChar);
                        char upperPattern = Character.toUpperCase(patternChar);
                        if(upperText != upperPattern && Character.toLowerCase(upperText) != Character.toLowerCase(upperPattern))
                            continue label0;
                    }
                }
                // Whole word also needs the match to end at the end of text or before a character
                // that is not a letter or digit.
                if(!wholeWord || textIndex >= textLength || !Character.isLetterOrDigit(textChars[textIndex]))
                    return pos;
            }
            return -1;
        }
    }

    /**
     * Scans from start up to the last position where the pattern fits; a negative start becomes 0,
     * a start at or past the end returns -1, and an empty pattern returns start. Example: "cat" in
     * "concat cat" with wholeWord skips index 3, preceded by 'n', and returns 7.
     */
    private static int findForward(String text, String pattern, boolean wholeWord, boolean ignoreCase, int start)
    {
        int textLength = text.length();
        int patternLength = pattern.length();
        if(start < 0)
            start = 0;
        else
        if(start >= textLength)
            return -1;
        if(patternLength == 0)
            return start;
        char textChars[] = text.toCharArray();
        char patternChars[] = pattern.toCharArray();
        int lastStart = textLength - patternLength;
label0:
        for(int pos = start; pos <= lastStart; pos++)
        {
            int remaining = patternLength;
            int textIndex = pos;
            int patternIndex = 0;
            // whole word: the match must not follow a letter or digit
            if(wholeWord && textIndex > 0 && Character.isLetterOrDigit(textChars[textIndex - 1]))
                continue;
            while(remaining-- > 0) 
            {
                char textChar = textChars[textIndex++];
                char patternChar = patternChars[patternIndex++];
                if(textChar != patternChar)
                {
                    if(!ignoreCase)
                        continue label0;
                    char upperText = Character.toUpperCase(textChar);
                    char upperPattern = Character.toUpperCase(patternChar);
                    if(upperText != upperPattern && Character.toLowerCase(upperText) != Character.toLowerCase(upperPattern))
                        continue label0;
                }
            }
            if(!wholeWord || textIndex >= textLength || !Character.isLetterOrDigit(textChars[textIndex]))
                return pos;
        }
        return -1;
    }

    /**
     * Reads the decimal separator of the default locale, the one the localized parseDouble and
     * formatDouble use.
     */
    public static char getDecimalChar()
    {
        DecimalFormat format = new DecimalFormat();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        return symbols.getDecimalSeparator();
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF bytes because each byte is
     * masked after the arithmetic shift.
     */
    public static byte[] bytesFromInt(int value)
    {
        byte bytes[] = new byte[4];
        long mask = 255L;
        for(int j = 0; j < 4; j++)
        {
            bytes[3 - j] = (byte)(int)(mask & (long)value);
            value >>= 8;
        }

        return bytes;
    }

    /**
     * Angle at vertex between the arms toward from and to, in degrees from 0 to 180, from the dot
     * product over the product of the lengths. Example: from (1,0), vertex (0,0), to (0,1) gives
     * cosine 0 and 90. Clamping keeps rounding from pushing the cosine past ±1, where acos returns
     * NaN; a zero-length arm still gives NaN.
     */
    public static double compute2DAngle(PAN_CtlPoint from, PAN_CtlPoint vertex, PAN_CtlPoint to)
    {
        double dx1 = from.x - vertex.x;
        double dy1 = from.y - vertex.y;
        double dx2 = to.x - vertex.x;
        double dy2 = to.y - vertex.y;
        double cosine = (dx1 * dx2 + dy1 * dy2) / (Math.sqrt(dx1 * dx1 + dy1 * dy1) * Math.sqrt(dx2 * dx2 + dy2 * dy2));
        if(cosine < -1D)
            cosine = -1D;
        else
        if(cosine > 1.0D)
            cosine = 1.0D;
        return (180D * Math.acos(cosine)) / 3.1415926535897931D;
    }

    /**
     * Returns the text after the last '/' or '\', so "dir\sub/a.txt" gives "a.txt", a trailing
     * separator gives "", and a path with neither is returned unchanged.
     */
    public static String getFileName(String path)
    {
        if(path == null)
            return null;
        int slash = path.lastIndexOf("/");
        int backslash = path.lastIndexOf("\\");
        int nameStart = Math.max(slash, backslash) + 1;
        if(nameStart > 0)
            return path.substring(nameStart);
        else
            return path;
    }

    /**
     * Compares YEAR, MONTH and DAY_OF_MONTH (fields 1, 2 and 5) of date with now in the default
     * time zone, ignoring time of day, so earlier today is not before today but late yesterday is.
     * A null date throws NullPointerException from setTime.
     */
    public static boolean isBeforeToday(Date date)
    {
        GregorianCalendar gregoriancalendar = new GregorianCalendar();
        gregoriancalendar.setTime(date);
        GregorianCalendar gregoriancalendar1 = new GregorianCalendar();
        int i = gregoriancalendar.get(1);
        int j = gregoriancalendar1.get(1);
        if(i < j)
            return true;
        if(i > j)
            return false;
        i = gregoriancalendar.get(2);
        j = gregoriancalendar1.get(2);
        if(i < j)
            return true;
        if(i > j)
            return false;
        i = gregoriancalendar.get(5);
        j = gregoriancalendar1.get(5);
        if(i < j)
            return true;
        else
            return false;
    }

    /**
     * True when both calendars share year, month and day-of-month, each read in its own calendar's
     * time zone; time of day is ignored.
     */
    public static boolean isSameDay(GregorianCalendar gregoriancalendar, GregorianCalendar gregoriancalendar1)
    {
        int i = gregoriancalendar.get(1);
        int j = gregoriancalendar1.get(1);
        int k = gregoriancalendar.get(2);
        int l = gregoriancalendar1.get(2);
        int i1 = gregoriancalendar.get(5);
        int j1 = gregoriancalendar1.get(5);
        return i == j && k == l && i1 == j1;
    }

    /**
     * Interns Doubles: the first box of each value is cached and returned for later equal values.
     * Keys use Double.equals, so 0.0 and -0.0 get separate entries while every NaN shares one.
     */
    public static final Double getDouble(double value)
    {
        Double boxed = new Double(value);
        Double cached = boxed;
        cached = (Double)doubleCache.get(boxed);
        if(cached == null)
        {
            cached = boxed;
            doubleCache.put(cached, cached);
        }
        return cached;
    }

    /**
     * Same interning for Integer through an int-keyed table.
     */
    public static final Integer getInteger(int value)
    {
        Integer cached = (Integer)integerCache.get(value);
        if(cached == null)
        {
            cached = new Integer(value);
            integerCache.put(value, cached);
        }
        return cached;
    }

    /**
     * Returns one cached two-element array per pair, keyed by (first << 16) + second; second spans
     * fewer than 65536 values, so distinct pairs never share a key: (2, 3) gives 131075 and (1,
     * -1) gives 65535. The cached array itself is returned, so writing into it changes later
     * results.
     */
    public static final short[] getUnits(short first, short second)
    {
        int key = (first << 16) + second;
        short units[] = (short[])unitsCache.get(key);
        if(units == null)
        {
            units = new short[2];
            units[0] = first;
            units[1] = second;
            unitsCache.put(key, units);
        }
        return units;
    }

    /**
     * Looks up Charset.defaultCharset through reflection and returns its name; if that throws or
     * yields null, the encoding reported by an OutputStreamWriter on the default charset is used.
     */
    public static String getDefaultCharsetName()
    {
        try
        {
            Class charsetClass = java.nio.charset.Charset.class;
            Method method = charsetClass.getMethod("defaultCharset", new Class[0]);
            Object defaultCharset = method.invoke(null, new Object[0]);
            if(defaultCharset != null)
                return ((Charset)defaultCharset).name();
        }
        catch(Exception exception)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(bytes);
            return writer.getEncoding();
        }
        return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
    }

    /**
     * Snaps a rotation in radians to 0, π/2, π or 3π/2 when within 0.0001; anything else,
     * including values near 2π or negative quarter turns, becomes 0. Example: 1.57081 gives π/2,
     * while 1.0 gives 0.
     */
    public static double getValidFileRotation(double rotation)
    {
        double tolerance = 0.0001D;
        if(Math.abs(rotation) < tolerance)
            rotation = 0.0D;
        else
        if(Math.abs(rotation - 1.5707963267948966D) < tolerance)
            rotation = 1.5707963267948966D;
        else
        if(Math.abs(rotation - 3.1415926535897931D) < tolerance)
            rotation = 3.1415926535897931D;
        else
        if(Math.abs(rotation - 4.71238898038469D) < tolerance)
            rotation = 4.71238898038469D;
        else
            rotation = 0.0D;
        return rotation;
    }

    /**
     * Multiplying a natural log by this gives the base-10 log used by formatDouble.
     */
    private static final double INV_LN10 = 1.0D / Math.log(10D);
    /**
     * Used by formatDouble when a digit count is out of range, and by convertToString.
     */
    public static final int DEFAULT_INTEGRAL_DIGITS = 5;
    public static final int DEFAULT_FRACTIONAL_DIGITS = 6;
    /**
     * Upper caps formatDouble applies to both digit counts.
     */
    public static final int MAX_INTEGRAL_DIGITS = 12;
    public static final int MAX_FRACTIONAL_DIGITS = 12;
    /**
     * formatDouble uses an exponent suffix when the magnitude is at most SMALL_VALUE or at least
     * LARGE_VALUE, even where the digit counts allow plain output: with 12 integral digits, 123456
     * still prints "1.23456E5".
     */
    static final double SMALL_VALUE = 0.0001D;
    static final double LARGE_VALUE = 99999D;
    /**
     * Caches for getDouble, getInteger and getUnits, emptied only by removeAllStaticProperties.
     */
    private static final HashMap doubleCache = new HashMap();
    private static final IntHashtable integerCache = new IntHashtable();
    private static final IntHashtable unitsCache = new IntHashtable();
    // key for static properties of components without a top-level parent
    private static Component staticHook;
    /**
     * Maps each top-level Component, or staticHook, to its Hashtable of properties.
     */
    private static Hashtable staticPropertyTable = new Hashtable();
    public static final int BADRGBCOLOR = 0;
    public static final int WIN_BADRGBCOLOR = -1;

    static 
    {
        // Created once when the class loads, so every null-component lookup uses the same key
        // object.
        staticHook = new Label("StaticHook");
    }
}
