package com.melsanor.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtil
{

    public StringUtil()
    {
    }

    /**
     * Splits on the literal delimiter, dropping empty pieces, so "a,,b" with "," gives {"a","b"}.
     * A null input gives null, and an input that is all blanks gives {""}.
     */
    public static final String[] split(String s, String s1)
    {
        if(s == null)
            return null;
        Vector vector = new Vector();
        int i = 0;
        if(s1 != null)
            i = s1.length();
        do
        {
            // The loop stops once the remainder is blank, so a trailing piece of only whitespace
            // is dropped.
            if(s.trim().equals(""))
                break;
            int j = s.indexOf(s1);
            if(j == 0)
            {
                s = s.substring(i);
                continue;
            }
            if(j == -1)
            {
                vector.addElement(s);
                s = "";
                continue;
            }
            vector.addElement(s.substring(0, j));
            // When the delimiter ends the remainder, nothing follows it, so the remainder is
            // cleared rather than cut past its end.
            if(s.length() < j + s1.length() + 1)
            {
                s = "";
                continue;
            }
            s = s.substring(j + s1.length());
        } while(true);
        int k = vector.size();
        String as[] = null;
        if(k > 0)
            as = new String[k];
        int l = 0;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements(); l++)
            as[l] = (String)enumeration.nextElement();

        // An empty result is returned as {""}, never as an empty array.
        if(k == 0)
        {
            as = new String[1];
            as[0] = "";
        }
        return as;
    }

    /**
     * Reuses the tokens from the last call made with the same input and delimiter. This cache is
     * static and unsynchronized, so calls from several threads can see each other's tokens.
     */
    public static final boolean containsToken(String s, String s1, String s2)
    {
        if((s == null) || (s1 == null))
            return false;
        if(!s.equals(cachedInput) || !s1.equals(cachedDelimiter))
        {
            cachedTokens = split(s, s1);
            cachedInput = s;
            cachedDelimiter = s1;
        }
        return contains(cachedTokens, s2);
    }

    public static final boolean hasNonBlankToken(String s, String s1)
    {
        if((s == null) || (s1 == null))
            return false;
        // Shares the same cache as containsToken.
        if(!s.equals(cachedInput) || !s1.equals(cachedDelimiter))
        {
            cachedTokens = split(s, s1);
            cachedInput = s;
            cachedDelimiter = s1;
        }
        for(int i = 0; i < cachedTokens.length; i++)
        {
            String s2 = cachedTokens[i];
            if(!s2.trim().equals(""))
                return true;
        }

        return false;
    }

    public static final boolean contains(String as[], String s)
    {
        if(as == null)
            return false;
        for(int i = 0; i < as.length; i++)
            if(as[i].equals(s))
                return true;

        return false;
    }

    /**
     * Returns 0 both when parsing fails and when the text really is "0". The failure is logged,
     * not thrown.
     */
    public static final int parseIntSafe(String s)
    {
        int i = 0;
        try
        {
            i = Integer.parseInt(s);
        }
        catch(Exception exception)
        {
            Messages.error("Exception in safeParseInt.", exception);
        }
        return i;
    }

    public static String[] splitLines(String s)
    {
        return splitOnDelimiter(s, "\n");
    }

    /**
     * Unlike split, empty pieces are kept: "a\n\nb" gives {"a","","b"}. A '\r' just before the
     * delimiter is also dropped, so CRLF text splits cleanly.
     */
    public static String[] splitOnDelimiter(String s, String s1)
    {
        if(s == null)
            return null;
        String as[] = null;
        int j = 0;
        int k = 1;
        int l = s.length();
        if(l < 1)
        {
            String as1[] = new String[1];
            as1[0] = "";
            return as1;
        }
        int i1 = 0;
        // count the pieces first
        while(i1 <= l && k >= 0)
        {
            // Each delimiter found adds one piece. The final miss adds the last piece, so n
            // delimiters give n+1 slots.
            k = s.indexOf(s1, i1);
            i1 = k + 1;
            j++;
        }

        as = new String[j];
        int l1 = 0;
        i1 = 0;
        for(k = s.indexOf(s1); i1 < l && k >= 0; k = s.indexOf(s1, i1))
        {
            // The step i1 = k + 1 skips exactly one character, so only single-character delimiters
            // split correctly.
            if(k > 0 && s.charAt(k - 1) == '\r')
                as[l1] = s.substring(i1, k - 1);
            else
                as[l1] = s.substring(i1, k);
            i1 = k + 1;
            l1++;
        }

        // If the text ends with the delimiter, the last slot keeps the "" that substring(l, l)
        // gives.
        if(k < 0 && i1 <= l)
            as[l1] = s.substring(i1, l);
        return as;
    }

    /**
     * Works like splitOnDelimiter, but also sums asizes over each piece's character range. asizes
     * must have at least s.length() entries. Empty input returns a bare String[] rather than the
     * {String[], int[]} pair.
     */
    public static Object[] splitWithWeights(String s, String s1, int asizes[])
    {
        if(s == null)
            return null;
        String as[] = null;
        int ai[] = null;
        int i = 0;
        int k = 1;
        int l = s.length();
        if(l < 1)
        {
            String as1[] = new String[1];
            as1[0] = "";
            return as1;
        }
        int i1 = 0;
        // count the pieces first
        while(i1 <= l && k >= 0)
        {
            k = s.indexOf(s1, i1);
            i1 = k + 1;
            i++;
        }

        as = new String[i];
        ai = new int[i];
        int k1 = 0;
        i1 = 0;
        for(k = s.indexOf(s1); i1 < l && k >= 0; k = s.indexOf(s1, i1))
        {
            if(k > 0 && s.charAt(k - 1) == '\r')
            {
                as[k1] = s.substring(i1, k - 1);
                ai[k1] = sumRange(asizes, i1, k - 1);
            } else
            {
                as[k1] = s.substring(i1, k);
                ai[k1] = sumRange(asizes, i1, k);
            }
            i1 = k + 1;
            k1++;
        }

        if(k < 0 && i1 <= l)
        {
            as[k1] = s.substring(i1, l);
            ai[k1] = sumRange(asizes, i1, l);
        }
        Object aobj[] = {
            as, ai
        };
        return aobj;
    }

    /**
     * Sums ai[i..j-1]. An empty range gives 0.
     */
    private static int sumRange(int ai[], int i, int j)
    {
        int k = 0;
        for(int l = i; l < j; l++)
            k += ai[l];

        return k;
    }

    /**
     * Non-overlapping and left to right: replacing "aa" in "aaa" leaves "a" after the replaced
     * part. An empty s1 never stops matching.
     */
    public static String replaceAll(String s, String s1, String s2)
    {
        String s3 = s;
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer(s.length());
        while((i = s3.indexOf(s1)) != -1) 
        {
            stringbuffer.append(s3.substring(0, i) + s2);
            s3 = s3.substring(i + s1.length());
        }
        return stringbuffer.toString() + s3;
    }

    public static Map parseKeyValues(String s)
    {
        return parseKeyValuesWithSeparators(s, "\n", "=");
    }

    public static Map parseKeyValuesWithSeparators(String s, String s1, String s2)
    {
        if(s == null)
            return null;
        if(s1 == null || s2 == null)
            throw new IllegalArgumentException("Null separator");
        // Empty lines are skipped by StringTokenizer. Lines without the separator are ignored, and
        // later duplicate keys overwrite earlier ones.
        StringTokenizer stringtokenizer = new StringTokenizer(s, s1);
        Map map = new HashMap(2 * stringtokenizer.countTokens());
        while(stringtokenizer.hasMoreTokens())
        {
            String s3 = stringtokenizer.nextToken();
            int i = s3.indexOf(s2);
            if(i >= 0)
                map.put(s3.substring(0, i), s3.substring(i + 1));
        }

        return map;
    }

    private static String cachedInput = null;
    private static String cachedDelimiter = null;
    private static String cachedTokens[] = null;

}
