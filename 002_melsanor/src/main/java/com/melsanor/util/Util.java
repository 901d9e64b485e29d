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
            return !hasMoreElements() ? null : array[index++];
        }
        Object array[] = null;
        int index = 0;

        EnumArray(Object aobj[])
        {
            array = aobj;
        }
    }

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

        Succession(int i, int j)
        {
            value = i;
            left = j;
        }
    }

    public static void deviceToWorld(PAN_CtlPoint point, PAN_CtlRange range1, Rectangle rectangle)
    {
        try
        {
            point.x = range1.min.x + ((point.x - (double)rectangle.x) / (double)rectangle.width) * range1.width();
            point.y = range1.min.y + ((point.y - (double)rectangle.y) / (double)rectangle.height) * range1.height();
        }
        catch(Exception exception)
        {
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    public static void deviceToWorld(PAN_CtlRange range1, PAN_CtlRange range2, Rectangle rectangle)
    {
        deviceToWorld(range1.min, range2, rectangle);
        deviceToWorld(range1.max, range2, rectangle);
    }

    public static void worldToDevice(PAN_CtlPoint point, PAN_CtlRange range1, Rectangle rectangle)
    {
        try
        {
            point.x = (double)rectangle.x + (point.x - range1.min.x) * (rectangle.width / range1.width());
            point.y = (double)rectangle.y + (point.y - range1.min.y) * (rectangle.height / range1.height());
        }
        catch(Exception exception)
        {
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    public static void worldToDevice(PAN_CtlRange range1, PAN_CtlRange range2, Rectangle rectangle)
    {
        worldToDevice(range1.min, range2, rectangle);
        worldToDevice(range1.max, range2, rectangle);
    }

    public static void convertPhysPoint(PAN_CtlPoint point, int i, int j, int k)
    {
        if(j == 0)
        {
            if(k == 1)
            {
                point.x /= i;
                point.y /= i;
            } else
            if(k == 2)
            {
                point.x *= 25.399999999999999D / (double)i;
                point.y *= 25.399999999999999D / (double)i;
            }
        } else
        if(j == 1)
        {
            if(k == 0)
            {
                point.x *= i;
                point.y *= i;
            } else
            if(k == 2)
            {
                point.x *= 25.399999999999999D;
                point.y *= 25.399999999999999D;
            }
        } else
        if(j == 2)
            if(k == 0)
            {
                point.x *= (double)i / 25.399999999999999D;
                point.y *= (double)i / 25.399999999999999D;
            } else
            if(k == 1)
            {
                point.x /= 25.399999999999999D;
                point.y /= 25.399999999999999D;
            }
    }

    public static double getConversionFactor(int i)
    {
        return getConversionFactor(i, -1D);
    }

    public static double getConversionFactor(int i, double d)
    {
        return getConversionFactor(i, d, -1);
    }

    public static double getConversionFactor(int i, double d, int j)
    {
        double d1 = 1.0D;
        double d2 = 1.0D;
        // base factor of the unit
        switch(i)
        {
        default:
            Messages.error((new StringBuilder()).append("Unit ").append(i).append(" not implemented").toString());
            break;

        case 1: // '\001'
            d2 = 1.0D;
            break;

        case 0: // '\0'
            if(d > 1.0D)
                d2 = d;
            else
                d2 = 200D;
            break;

        case 4: // '\004'
            d2 = 1440D;
            break;

        case 2: // '\002'
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 14: // '\016'
            d2 = 25.399999999999999D;
            break;

        case 9: // '\t'
            d2 = 1.0D / 12D;
            break;

        case 10: // '\n'
            d2 = 1.0D / 36D;
            break;

        case 11: // '\013'
            d2 = 1.0D / 63360D;
            break;

        case 16: // '\020'
            double d3 = getConversionFactor(j);
            d2 = d3;
            break;

        case 12: // '\f'
        case 13: // '\r'
        case 15: // '\017'
            d2 = 1.0D;
            break;
        }
        // scale applied on top of the base factor
        switch(i)
        {
        case 5: // '\005'
            d1 = 0.10000000000000001D;
            break;

        case 6: // '\006'
            d1 = 0.01D;
            break;

        case 7: // '\007'
            d1 = 0.001D;
            break;

        case 8: // '\b'
            d1 = 1.0E-006D;
            break;

        case 12: // '\f'
            d1 = 1000D;
            break;

        case 13: // '\r'
            d1 = 10000D;
            break;

        case 14: // '\016'
            d1 = 1000D;
            break;

        case 15: // '\017'
            d1 = 1000000D;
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
            d1 = 1.0D;
            break;
        }
        d1 *= d2;
        return d1;
    }

    public static double parseDouble(String s)
        throws ParseException
    {
        return parseDouble(s, true);
    }

    public static double parseDouble(String s, boolean flag)
        throws ParseException
    {
        s = s.toUpperCase().trim();
        double d = 1.0D;
        int i = 0;
        if((i = s.indexOf("E")) > 0)
        {
            String s1 = s.substring(i + 1);
            int j = 0;
            try
            {
                j = Integer.parseInt(s1);
            }
            catch(NumberFormatException numberformatexception)
            {
                Messages.error((new StringBuilder()).append("Error parsing exponent ").append(s1).toString(), numberformatexception);
            }
            d = Math.pow(10D, j);
            s = s.substring(0, i);
        }
        NumberFormat numberformat;
        if(flag)
            numberformat = NumberFormat.getInstance();
        else
            numberformat = NumberFormat.getInstance(Locale.US);
        double d1 = numberformat.parse(s).doubleValue();
        return d1 * d;
    }

    public static final String convertToString(double d)
    {
        return formatDouble(d, 5, 6, true);
    }

    public static final String formatDouble(double d, int i, int j)
    {
        return formatDouble(d, i, j, true);
    }

    public static final String formatDouble(double d, int i, int j, boolean flag)
    {
        NumberFormat numberformat;
        if(flag)
            numberformat = NumberFormat.getInstance();
        else
            numberformat = NumberFormat.getInstance(Locale.US);
        if(j < 0)
            j = 6;
        if(i <= 0)
            i = 5;
        if(j > 12)
            j = 12;
        if(i > 12)
            i = 12;
        if(numberformat instanceof DecimalFormat)
        {
            StringBuffer stringbuffer = new StringBuffer(i + 1 + j);
            for(int k = 0; k < i - 1; k++)
                stringbuffer.append("#");

            stringbuffer.append("0");
            stringbuffer.append(".");
            for(int l = 0; l < j; l++)
                stringbuffer.append("#");

            ((DecimalFormat)numberformat).applyPattern(stringbuffer.toString());
        }
        String s;
        try
        {
            s = numberformat.format(d);
        }
        catch(Exception exception)
        {
            s = "" + d;
        }
        if(Double.isNaN(d) || d == (1.0D / 0.0D) || d == (-1.0D / 0.0D))
            return s;
        if(d == 0.0D)
            return s;
        double d1 = Math.pow(10D, j);
        if(d1 <= 0.0D || d1 == (1.0D / 0.0D))
            return s;
        int i1 = (int)Math.floor(INV_LN10 * Math.log(Math.abs(d)));
        double d2 = d;
        if(i1 < 0 && -i1 > j)
        {
            i1 = 0;
            d2 = 0.0D;
        } else
        if(i1 >= i || i1 < -j || Math.abs(d) <= 0.0001D || Math.abs(d) >= 99999D)
        {
            // out of the plain range: keep the exponent and scale the mantissa
            d2 = d * Math.pow(10D, -i1);
        } else
        {
            i1 = 0;
        }
        double d3 = d2;
        d2 = d3 * d1;
        d2 = Math.rint(d2);
        if(Math.abs(d2) == (1.0D / 0.0D))
            return s;
        d3 = d2 / d1;
        try
        {
            s = numberformat.format(d3);
        }
        catch(Exception exception1)
        {
            s = "" + d3;
        }
        if(i1 != 0)
            s = (new StringBuilder()).append(s).append("E").append(i1).toString();
        return s;
    }

    public static double translateUnits(double d, int i, int j, int k)
    {
        if(j == 0)
        {
            if(k == 1)
            {
                d /= i;
            } else
            {
                if(k == 2)
                    d *= 25.399999999999999D / (double)i;
                return d;
            }
        } else
        if(j == 1)
        {
            if(k == 0)
            {
                d *= i;
            } else
            {
                if(k == 2)
                    d *= 25.399999999999999D;
                return d;
            }
        } else
        if(j == 2)
        {
            if(k == 0)
                d *= (double)i / 25.399999999999999D;
            else
            if(k == 1)
                d /= 25.399999999999999D;
            return d;
        }
        return d;
    }

    public static final boolean isRGB(int i)
    {
        return (i | 0xffffff) == -1;
    }

    public static int winToJRGB(int i)
    {
        if(i == -1)
            return 0;
        else
            return 0xff000000 | (i & 0xff) << 16 | (i >> 8 & 0xff) << 8 | i >> 16 & 0xff;
    }

    public static int winToJARGB(int i)
    {
        if(i == -1)
        {
            return 0;
        }
        else
        {
            int j = i >> 24 & 0xff;
            int k = i >> 16 & 0xff;
            int l = i >> 8 & 0xff;
            int i1 = i >> 0 & 0xff;
            return j != 0 ? j << 24 | i1 << 16 | l << 8 | k << 0 : 0xff000000 | i1 << 16 | l << 8 | k << 0;
        }
    }

    public static int jToWinRGB(int i)
    {
        return jToWinRGB(new Color(i));
    }

    public static int jToWinRGB(Color color)
    {
        return 0xffffff & (color.getRed() | color.getGreen() << 8 | color.getBlue() << 16);
    }

    public static Color getRGBColor(int i)
    {
        return getRGBColor(i, null);
    }

    public static Color getRGBColor(int i, IntHashtable inthashtable)
    {
        switch(i & 0xffffff)
        {
        case 0: // '\0'
            return Color.black;

        case 16777215: 
            return Color.white;

        default:
            if(inthashtable != null)
                return getCachedColor(i, inthashtable);
            else
                return new Color(winToJRGB(i));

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

    private static Color getCachedColor(int i, IntHashtable inthashtable)
    {
        Color color = (Color)inthashtable.get(i);
        if(color == null)
        {
            color = new Color(winToJRGB(i));
            inthashtable.put(i, color);
        }
        return color;
    }

    public static double pixelsToTwips(double d, double d1)
    {
        return (d * 1440D) / ((double)Toolkit.getDefaultToolkit().getScreenResolution() * d1);
    }

    public static void convertPoint(PAN_CtlPoint point, PAN_CtlRange range1, PAN_CtlRange range2)
    {
        try
        {
            point.x = range2.min.x + ((point.x - range1.min.x) / range1.width()) * range2.width();
            point.y = range2.min.y + ((point.y - range1.min.y) / range1.height()) * range2.height();
        }
        catch(Exception exception)
        {
            point.x = 0.0D;
            point.y = 0.0D;
        }
    }

    public static void convertRange(PAN_CtlRange range1, PAN_CtlRange range2, PAN_CtlRange range3)
    {
        convertPoint(range1.min, range2, range3);
        convertPoint(range1.max, range2, range3);
    }

    public static void rotate(PAN_CtlPoint point, int i, PAN_CtlRange range1)
    {
        double d = range1.min.x + range1.max.x;
        double d1 = range1.min.y + range1.max.y;
        switch(i)
        {
        case 90: // 'Z'
            double d2 = point.x;
            point.x = d / 2D - d1 / 2D + point.y;
            point.y = d / 2D + d1 / 2D - d2;
            break;

        case 180: 
            point.x = d - point.x;
            point.y = d1 - point.y;
            break;

        case 270: 
            double d3 = point.y;
            point.y = d1 / 2D - d / 2D + point.x;
            point.x = d1 / 2D + d / 2D - d3;
            break;
        }
    }

    public static void flip(PAN_CtlPoint point, int i, PAN_CtlRange range1)
    {
        double d = range1.min.x + range1.max.x;
        double d1 = range1.min.y + range1.max.y;
        switch(i)
        {
        case 1: // '\001'
            point.x = d - point.x;
            break;

        case 2: // '\002'
            point.y = d1 - point.y;
            break;

        case 3: // '\003'
            point.x = d - point.x;
            point.y = d1 - point.y;
            break;
        }
    }

    public static void rotate(PAN_CtlRange range1, int i, PAN_CtlRange range2)
    {
        rotate(range1.min, i, range2);
        rotate(range1.max, i, range2);
    }

    public static void flip(PAN_CtlRange range1, int i, PAN_CtlRange range2)
    {
        flip(range1.min, i, range2);
        flip(range1.max, i, range2);
    }

    public static Color getAlternateColor(Color color)
    {
        int i = 0xff000000 | ~color.getRed() << 16 & 0xff0000 | ~color.getGreen() << 8 & 0xff00 | ~color.getBlue() & 0xff;
        return new Color(i);
    }

    public static boolean isLeftButtonPressed(MouseEvent mouseevent)
    {
        return (mouseevent.getModifiers() & 0x10) != 0 || (mouseevent.getModifiers() & 0xc) == 0;
    }

    public static boolean isMiddleButtonPressed(MouseEvent mouseevent)
    {
        return (mouseevent.getModifiers() & 8) != 0;
    }

    public static boolean isRightButtonPressed(MouseEvent mouseevent)
    {
label0:
        {
            if((mouseevent.getModifiers() & 4) != 0)
                break label0;
            return false;
        }
        return true;
    }

    public static final Component getTopLevelParent(Component component)
    {
        Object obj = null;
        while(component != null)
        {
            obj = component;
            component = component.getParent();
        }
        return ((Component) (obj));
    }

    public static final void putStaticProperties(Component component, Hashtable hashtable)
    {
        Component component1 = getTopLevelParent(component);
        if(component1 == null)
            component1 = staticHook;
        staticPropertyTable.put(component1, hashtable);
    }

    public static final Hashtable getStaticProperties(Component component)
    {
        Component component1 = getTopLevelParent(component);
        if(component1 == null)
            component1 = staticHook;
        return (Hashtable)staticPropertyTable.get(component1);
    }

    public static final void removeStaticProperties(Component component)
    {
        Hashtable hashtable = getStaticProperties(component);
        if(hashtable == null)
            return;
        hashtable.clear();
        Component component1 = getTopLevelParent(component);
        if(component1 == null)
            component1 = staticHook;
        staticPropertyTable.remove(component1);
    }

    public static final void putStaticProperty(Component component, Object obj, Object obj1)
    {
        Hashtable hashtable = getStaticProperties(component);
        if(hashtable == null)
            hashtable = new Hashtable();
        hashtable.put(obj, obj1);
        putStaticProperties(component, hashtable);
    }

    public static final Object getStaticProperty(Component component, Object obj)
    {
        Hashtable hashtable = getStaticProperties(component);
        if(hashtable == null)
            return null;
        else
            return hashtable.get(obj);
    }

    public static final void removeStaticProperty(Component component, Object obj)
    {
        Hashtable hashtable = getStaticProperties(component);
        if(hashtable == null)
        {
            return;
        } else
        {
            hashtable.remove(obj);
            return;
        }
    }

    public static final Object[] getAllStaticProperties(Object obj)
    {
        Enumeration enumeration = staticPropertyTable.elements();
        Vector vector = new Vector();
        while(enumeration.hasMoreElements())
        {
            Object obj1 = ((Hashtable)enumeration.nextElement()).get(obj);
            if(obj1 != null)
                vector.addElement(obj1);
        }
        Object aobj[] = new Object[vector.size()];
        vector.copyInto(aobj);
        return aobj;
    }

    public static final void removeAllStaticProperties()
    {
        staticPropertyTable.clear();
        doubleCache.clear();
        integerCache.clear();
        unitsCache.clear();
    }

    public static final Enumeration enumArray(Object aobj[])
    {
        return new EnumArray(aobj);
    }

    public static final IntIterator succession(int i, int j)
    {
        return new Succession(i, j);
    }

    public static final boolean sort(Compatible acompatible[], String s)
        throws NoSuchMethodError
    {
        if(acompatible == null)
            return false;
        else
            return sort(acompatible, s, acompatible.length);
    }

    public static final boolean sort(List list, String s)
        throws NoSuchMethodError
    {
        if(list == null)
            return false;
        else
            return sort(list, s, list.size());
    }

    public static final boolean sort(Compatible acompatible[], String s, int i)
        throws NoSuchMethodError
    {
        try
        {
            if(acompatible == null)
                return false;
            if(s.equalsIgnoreCase("QuickSort"))
            {
                quickSortOrderable(acompatible, 0, acompatible.length - 1, i);
                return true;
            }
            if(s.equalsIgnoreCase("MergeSort"))
            {
                mergeSortOrderable(acompatible, 0, acompatible.length - 1);
                return true;
            } else
            {
                throw new NoSuchMethodError(s);
            }
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    public static final boolean sort(List list, String s, int i)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(s.equalsIgnoreCase("QuickSort"))
            {
                quickSortList(list, 0, list.size() - 1, i);
                return true;
            } else
            {
                throw new NoSuchMethodError(s);
            }
        }
        catch(ClassCastException classcastexception)
        {
            Messages.error("Failed to sort list (element doesn't implement Orderable interface)", classcastexception);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static void mergeSortOrderable(Compatible acompatible[], int i, int j)
    {
        if(i < j)
        {
            int k = i + j >>> 1;
            mergeSortOrderable(acompatible, i, k);
            mergeSortOrderable(acompatible, k + 1, j);
            mergeOrderable(acompatible, i, k, j);
        }
    }

    private static void mergeOrderable(Compatible acompatible[], int i, int j, int k)
    {
        Compatible acompatible1[] = new Compatible[(k - i) + 1];
        int l = i;
        int i1 = j;
        int j1 = j + 1;
        int k1 = k;
        int l1 = 0;
        for(; l <= i1 && j1 <= k1;)
            if(acompatible[l].isCompatibleWith(acompatible[j1]))
            {
                acompatible1[l1++] = acompatible[l++];
            } else
            {
                acompatible1[l1++] = acompatible[j1++];
            }

        for(; l <= i1;)
            acompatible1[l1++] = acompatible[l++];

        for(; j1 <= k1;)
            acompatible1[l1++] = acompatible[j1++];

        for(int i2 = 0; i2 < acompatible1.length; i2++)
            acompatible[i + i2] = acompatible1[i2];

    }

    private static void quickSortOrderable(Compatible acompatible[], int i, int j, int k)
    {
        if(i > k + 1)
            return;
        if(i >= j)
            return;
        Compatible compatible = acompatible[i + j >>> 1];
        acompatible[i + j >>> 1] = acompatible[j];
        acompatible[j] = compatible;
        int l = i;
        int i1 = j;
        while(i < j)
        {
            while(acompatible[i].isCompatibleWith(compatible) && i < j) 
                i++;
            while(compatible.isCompatibleWith(acompatible[j]) && i < j) 
                j--;
            if(i < j)
            {
                Compatible compatible1 = acompatible[i];
                acompatible[i] = acompatible[j];
                acompatible[j] = compatible1;
            }
        }
        acompatible[i1] = acompatible[j];
        acompatible[j] = compatible;
        quickSortOrderable(acompatible, l, i - 1, k);
        quickSortOrderable(acompatible, j + 1, i1, k);
    }

    private static void quickSortList(List list, int i, int j, int k)
        throws ClassCastException
    {
        if(i > k + 1)
            return;
        if(i >= j)
            return;
        Compatible compatible = (Compatible)list.get(i + j >>> 1);
        list.set(i + j >>> 1, list.get(j));
        list.set(j, compatible);
        int l = i;
        int i1 = j;
        while(i < j)
        {
            while(((Compatible)list.get(i)).isCompatibleWith(compatible) && i < j) 
                i++;
            while(compatible.isCompatibleWith((Compatible)list.get(j)) && i < j) 
                j--;
            if(i < j)
            {
                Object obj = list.get(i);
                list.set(i, list.get(j));
                list.set(j, obj);
            }
        }
        list.set(i1, list.get(j));
        list.set(j, compatible);
        quickSortList(list, l, i - 1, k);
        quickSortList(list, j + 1, i1, k);
    }

    public static final boolean sortNumber(List list, String s, int i)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(s.equalsIgnoreCase("QuickSort"))
            {
                quickSortNumbers(list, 0, list.size() - 1, i);
                return true;
            } else
            {
                throw new NoSuchMethodError(s);
            }
        }
        catch(ClassCastException classcastexception)
        {
            Messages.error("Failed to sort Number vector", classcastexception);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static void quickSortNumbers(List list, int i, int j, int k)
        throws ClassCastException
    {
        if(i > k + 1)
            return;
        if(i >= j)
            return;
        Number number = (Number)list.get(i + j >>> 1);
        list.set(i + j >>> 1, list.get(j));
        list.set(j, number);
        int l = i;
        int i1 = j;
        while(i < j)
        {
            while(((Number)list.get(i)).doubleValue() <= number.doubleValue() && i < j) 
                i++;
            while(number.doubleValue() <= ((Number)list.get(j)).doubleValue() && i < j) 
                j--;
            if(i < j)
            {
                Object obj = list.get(i);
                list.set(i, list.get(j));
                list.set(j, obj);
            }
        }
        list.set(i1, list.get(j));
        list.set(j, number);
        quickSortNumbers(list, l, i - 1, k);
        quickSortNumbers(list, j + 1, i1, k);
    }

    public static final boolean sortString(List list, String s, int i)
        throws NoSuchMethodError
    {
        try
        {
            if(list == null)
                return false;
            if(s.equalsIgnoreCase("QuickSort"))
            {
                quickSortStrings(list, 0, list.size() - 1, i);
                return true;
            } else
            {
                throw new NoSuchMethodError(s);
            }
        }
        catch(ClassCastException classcastexception)
        {
            Messages.error("Failed to sort string vector", classcastexception);
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    private static void quickSortStrings(List list, int i, int j, int k)
        throws ClassCastException
    {
        if(i > k + 1)
            return;
        if(i >= j)
            return;
        String s = (String)list.get(i + j >>> 1);
        list.set(i + j >>> 1, list.get(j));
        list.set(j, s);
        int l = i;
        int i1 = j;
        while(i < j) 
        {
            while(((String)list.get(i)).compareTo(s) <= 0 && i < j) 
                i++;
            while(s.compareTo((String)list.get(j)) <= 0 && i < j) 
                j--;
            if(i < j)
            {
                Object obj = list.get(i);
                list.set(i, list.get(j));
                list.set(j, obj);
            }
        }
        list.set(i1, list.get(j));
        list.set(j, s);
        quickSortStrings(list, l, i - 1, k);
        quickSortStrings(list, j + 1, i1, k);
    }

    public static final void mergeSortString(List list, int i, int j)
    {
        mergeSortList(list, i, j, true);
    }

    public static final void mergeSortNumber(List list, int i, int j)
    {
        mergeSortList(list, i, j, false);
    }

    private static final void mergeSortList(List list, int i, int j, boolean flag)
    {
        if(i < j)
        {
            int k = i + j >>> 1;
            mergeSortList(list, i, k, flag);
            mergeSortList(list, k + 1, j, flag);
            mergeList(list, i, k, j, flag);
        }
    }

    // in-place merge: out-of-order elements from the right half are moved into the left half
    private static final void mergeList(List list, int i, int j, int k, boolean flag)
    {
        int l = i;
        int i1 = j;
        int j1 = j + 1;
        int k1 = k;
        for(; l <= i1 && j1 <= k1;)
        {
            boolean flag1;
            if(flag)
            {
                flag1 = ((String)list.get(l)).compareTo((String)list.get(j1)) <= 0;
            } else
            {
                Number number = (Number)list.get(l);
                Number number1 = (Number)list.get(j1);
                flag1 = number.doubleValue() <= number1.doubleValue();
            }
            if(flag1)
            {
                l++;
            } else
            {
                Object obj = list.get(j1);
                list.remove(j1);
                list.add(l, obj);
                l++;
                i1++;
                j1++;
            }
        }

    }

    public static final void mergeSort(int ai[], int i, int j, int ai1[])
    {
        if(i < j)
        {
            int k = i + j >>> 1;
            mergeSort(ai, i, k, ai1);
            mergeSort(ai, k + 1, j, ai1);
            mergeInts(ai, i, k, j, ai1);
        }
    }

    private static final void mergeInts(int ai[], int i, int j, int k, int ai1[])
    {
        int l = i;
        int i1 = j;
        int j1 = j + 1;
        int k1 = k;
        int l1 = 0;
        for(; l <= i1 && j1 <= k1;)
            if(ai[l] <= ai[j1])
            {
                ai1[l1++] = ai[l++];
            } else
            {
                ai1[l1++] = ai[j1++];
            }

        for(; l <= i1;)
            ai1[l1++] = ai[l++];

        for(; j1 <= k1;)
            ai1[l1++] = ai[j1++];

        for(int i2 = 0; i2 < l1; i2++)
            ai[i + i2] = ai1[i2];

    }

    public static byte[] objectToBytes(Object obj)
    {
        return objectToBytes(obj, false);
    }

    public static byte[] objectToBytes(Object obj, boolean flag)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            Object obj2 = null;
            if(flag)
            {
                GZIPOutputStream gzipoutputstream = new GZIPOutputStream(bytearrayoutputstream);
                ObjectOutputStream objectoutputstream1 = new ObjectOutputStream(gzipoutputstream);
                objectoutputstream1.writeObject(obj);
                objectoutputstream1.flush();
                gzipoutputstream.close();
            } else
            {
                ObjectOutputStream objectoutputstream = new ObjectOutputStream(bytearrayoutputstream);
                objectoutputstream.writeObject(obj);
                objectoutputstream.flush();
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            return abyte0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public static Object bytesToObject(byte abyte0[])
    {
        return bytesToObject(abyte0, false);
    }

    public static Object bytesToObject(byte abyte0[], boolean flag)
    {
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            Object obj1 = null;
            Object obj2 = null;
            Object obj3;
            if(flag)
            {
                GZIPInputStream gzipinputstream = new GZIPInputStream(bytearrayinputstream);
                ObjectInputStream objectinputstream1 = new ObjectInputStream(gzipinputstream);
                obj3 = objectinputstream1.readObject();
            } else
            {
                ObjectInputStream objectinputstream = new ObjectInputStream(bytearrayinputstream);
                obj3 = objectinputstream.readObject();
            }
            bytearrayinputstream.close();
            return obj3;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    public static Property[] parsePropertyString(String s)
    {
        if(s == null)
            return null;
        Vector vector = new Vector();
        for(StringTokenizer stringtokenizer = new StringTokenizer(s, ";"); stringtokenizer.hasMoreTokens();)
        {
            String s1 = stringtokenizer.nextToken();
            s1 = s1.trim();
            int i = s1.indexOf("=");
            if(i > 0 && i < s1.length())
            {
                Property property = new Property(s1.substring(0, i), s1.substring(i + 1));
                vector.addElement(property);
            }
        }

        if(vector.size() < 1)
            return null;
        Property aproperty[] = new Property[vector.size()];
        vector.copyInto(aproperty);
        return aproperty;
    }

    public static User[] parseUserListString(String s)
    {
        if(s == null)
            return null;
        Vector vector = new Vector();
        for(StringTokenizer stringtokenizer = new StringTokenizer(s, ","); stringtokenizer.hasMoreTokens();)
        {
            String s1 = stringtokenizer.nextToken();
            s1 = s1.trim();
            if(!s1.equals(""))
                vector.addElement(new User(s1));
        }

        if(vector.size() < 1)
            return null;
        User auser[] = new User[vector.size()];
        vector.copyInto(auser);
        return auser;
    }

    public static MRUModel getMRUModel(Component component)
    {
        MRUModel mrumodel = (MRUModel)getStaticProperty(component, "MRUModel");
        if(mrumodel == null)
        {
            mrumodel = new MRUModel();
            putStaticProperty(component, "MRUModel", mrumodel);
        }
        return mrumodel;
    }

    public static boolean equals(byte abyte0[], byte abyte1[])
    {
        if(abyte0 == abyte1)
            return true;
        if(abyte0 == null || abyte1 == null || abyte0.length != abyte1.length)
            return false;
        for(int i = 0; i < abyte0.length; i++)
            if(abyte0[i] != abyte1[i])
                return false;

        return true;
    }

    public static boolean equals(int ai[], int ai1[])
    {
        if(ai == ai1)
            return true;
        if(ai == null || ai1 == null || ai.length != ai1.length)
            return false;
        for(int i = 0; i < ai.length; i++)
            if(ai[i] != ai1[i])
                return false;

        return true;
    }

    public static boolean equals(boolean aflag[], boolean aflag1[])
    {
        if(aflag == aflag1)
            return true;
        if(aflag == null || aflag1 == null || aflag.length != aflag1.length)
            return false;
        for(int i = 0; i < aflag.length; i++)
            if(aflag[i] != aflag1[i])
                return false;

        return true;
    }

    public static byte[] stringToBytes(String s, boolean flag)
    {
        byte abyte0[] = null;
        if(s != null)
        {
            if(flag)
            {
                try
                {
                    abyte0 = s.getBytes("UTF-8");
                }
                catch(Throwable throwable)
                {
                    Messages.debugMsg("Unsupported utf8 encoding, using writer ", throwable);
                }
                if(abyte0 == null)
                {
                    try
                    {
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        OutputStreamWriter outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream, "UTF-8");
                        outputstreamwriter.write(s);
                        outputstreamwriter.flush();
                        outputstreamwriter.close();
                        abyte0 = bytearrayoutputstream.toByteArray();
                    }
                    catch(Throwable throwable1)
                    {
                        Messages.debugMsg("Unsupported utf8 encoding, using dataoutput ", throwable1);
                    }
                }
                if(abyte0 == null)
                {
                    try
                    {
                        ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream1);
                        dataoutputstream.writeUTF(s);
                        dataoutputstream.flush();
                        dataoutputstream.close();
                        abyte0 = bytearrayoutputstream1.toByteArray();
                        // drop the two-byte length prefix written by writeUTF
                        if(abyte0.length > 2)
                        {
                            byte abyte1[] = new byte[abyte0.length - 2];
                            System.arraycopy(abyte0, 2, abyte1, 0, abyte1.length);
                            abyte0 = abyte1;
                        } else
                        {
                            abyte0 = new byte[0];
                        }
                    }
                    catch(IOException ioexception)
                    {
                        Messages.debugMsg("Unsupported utf8 encoding, using default ", ioexception);
                    }
                }
            }
            if(abyte0 == null)
                abyte0 = s.getBytes();
        }
        return abyte0;
    }

    public static int find(String s, int i, String s1, boolean flag, boolean flag1, boolean flag2)
    {
        if(flag2)
            return findForward(s, s1, flag, flag1, i);
        else
            return findBackward(s, s1, flag, flag1, i);
    }

    private static int findBackward(String s, String s1, boolean flag, boolean flag1, int i)
    {
        int j = s.length();
        int k = s1.length();
        if(i < 0)
        {
            return -1;
        } else
        {
            if(i > j - k)
                i = j - k;
            if(k == 0)
                return i;
            char ac[] = s.toCharArray();
            char ac1[] = s1.toCharArray();
label0:
            for(int i1 = i; i1 >= 0; i1--)
            {
                int l = k;
                int i2 = i1;
                int j2 = 0;
                // whole word: the match must not follow a letter or digit
                if(flag && i2 > 0 && Character.isLetterOrDigit(ac[i2 - 1]))
                    continue;
                while(l-- > 0) 
                {
                    char c = ac[i2++];
                    char c1 = ac1[j2++];
                    if(c != c1)
                    {
                        if(!flag1)
                            continue label0;
                        char c2 = Character.toUpperCase(c);
                        char c3 = Character.toUpperCase(c1);
                        if(c2 != c3 && Character.toLowerCase(c2) != Character.toLowerCase(c3))
                            continue label0;
                    }
                }
                if(!flag || i2 >= j || !Character.isLetterOrDigit(ac[i2]))
                    return i1;
            }
            return -1;
        }
    }

    private static int findForward(String s, String s1, boolean flag, boolean flag1, int i)
    {
        int j = s.length();
        int k = s1.length();
        if(i < 0)
            i = 0;
        else
        if(i >= j)
            return -1;
        if(k == 0)
            return i;
        char ac[] = s.toCharArray();
        char ac1[] = s1.toCharArray();
        int l = j - k;
label0:
        for(int i1 = i; i1 <= l; i1++)
        {
            int j1 = k;
            int k1 = i1;
            int l1 = 0;
            // whole word: the match must not follow a letter or digit
            if(flag && k1 > 0 && Character.isLetterOrDigit(ac[k1 - 1]))
                continue;
            while(j1-- > 0) 
            {
                char c = ac[k1++];
                char c1 = ac1[l1++];
                if(c != c1)
                {
                    if(!flag1)
                        continue label0;
                    char c2 = Character.toUpperCase(c);
                    char c3 = Character.toUpperCase(c1);
                    if(c2 != c3 && Character.toLowerCase(c2) != Character.toLowerCase(c3))
                        continue label0;
                }
            }
            if(!flag || k1 >= j || !Character.isLetterOrDigit(ac[k1]))
                return i1;
        }
        return -1;
    }

    public static char getDecimalChar()
    {
        DecimalFormat decimalformat = new DecimalFormat();
        DecimalFormatSymbols decimalformatsymbols = decimalformat.getDecimalFormatSymbols();
        char c = decimalformatsymbols.getDecimalSeparator();
        return c;
    }

    public static byte[] bytesFromInt(int i)
    {
        byte abyte0[] = new byte[4];
        long l = 255L;
        for(int j = 0; j < 4; j++)
        {
            abyte0[3 - j] = (byte)(int)(l & (long)i);
            i >>= 8;
        }

        return abyte0;
    }

    public static double compute2DAngle(PAN_CtlPoint point, PAN_CtlPoint point1, PAN_CtlPoint point2)
    {
        double d = point.x - point1.x;
        double d1 = point.y - point1.y;
        double d2 = point2.x - point1.x;
        double d3 = point2.y - point1.y;
        double d4 = (d * d2 + d1 * d3) / (Math.sqrt(d * d + d1 * d1) * Math.sqrt(d2 * d2 + d3 * d3));
        if(d4 < -1D)
            d4 = -1D;
        else
        if(d4 > 1.0D)
            d4 = 1.0D;
        return (180D * Math.acos(d4)) / 3.1415926535897931D;
    }

    public static String getFileName(String s)
    {
        if(s == null)
            return null;
        int i = s.lastIndexOf("/");
        int j = s.lastIndexOf("\\");
        int k = Math.max(i, j) + 1;
        if(k > 0)
            return s.substring(k);
        else
            return s;
    }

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

    public static final Double getDouble(double d)
    {
        Double double1 = new Double(d);
        Double double2 = double1;
        double2 = (Double)doubleCache.get(double1);
        if(double2 == null)
        {
            double2 = double1;
            doubleCache.put(double2, double2);
        }
        return double2;
    }

    public static final Integer getInteger(int i)
    {
        Integer integer = (Integer)integerCache.get(i);
        if(integer == null)
        {
            integer = new Integer(i);
            integerCache.put(i, integer);
        }
        return integer;
    }

    public static final short[] getUnits(short word0, short word1)
    {
        int i = (word0 << 16) + word1;
        short aword0[] = (short[])unitsCache.get(i);
        if(aword0 == null)
        {
            aword0 = new short[2];
            aword0[0] = word0;
            aword0[1] = word1;
            unitsCache.put(i, aword0);
        }
        return aword0;
    }

    public static String getDefaultCharsetName()
    {
        try
        {
            Class class1 = java.nio.charset.Charset.class;
            Method method = class1.getMethod("defaultCharset", new Class[0]);
            Object obj = method.invoke(null, new Object[0]);
            if(obj != null)
                return ((Charset)obj).name();
        }
        catch(Exception exception)
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            OutputStreamWriter outputstreamwriter = new OutputStreamWriter(bytearrayoutputstream);
            String s = outputstreamwriter.getEncoding();
            return s;
        }
        return new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
    }

    public static double getValidFileRotation(double d)
    {
        double d1 = 0.0001D;
        if(Math.abs(d) < d1)
            d = 0.0D;
        else
        if(Math.abs(d - 1.5707963267948966D) < d1)
            d = 1.5707963267948966D;
        else
        if(Math.abs(d - 3.1415926535897931D) < d1)
            d = 3.1415926535897931D;
        else
        if(Math.abs(d - 4.71238898038469D) < d1)
            d = 4.71238898038469D;
        else
            d = 0.0D;
        return d;
    }

    private static final double INV_LN10 = 1.0D / Math.log(10D);
    public static final int DEFAULT_INTEGRAL_DIGITS = 5;
    public static final int DEFAULT_FRACTIONAL_DIGITS = 6;
    public static final int MAX_INTEGRAL_DIGITS = 12;
    public static final int MAX_FRACTIONAL_DIGITS = 12;
    static final double SMALL_VALUE = 0.0001D;
    static final double LARGE_VALUE = 99999D;
    private static final HashMap doubleCache = new HashMap();
    private static final IntHashtable integerCache = new IntHashtable();
    private static final IntHashtable unitsCache = new IntHashtable();
    // key for static properties of components without a top-level parent
    private static Component staticHook;
    private static Hashtable staticPropertyTable = new Hashtable();
    public static final int BADRGBCOLOR = 0;
    public static final int WIN_BADRGBCOLOR = -1;

    static 
    {
        staticHook = new Label("StaticHook");
    }
}
