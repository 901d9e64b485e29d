/*
 * Splits, searches and parses delimited text through static helpers. split drops empty and
 * trailing blank pieces and never returns an empty array. splitOnDelimiter and splitWithWeights
 * keep every piece, empty ones included, and cut a '\r' that sits just before a delimiter.
 * parseKeyValuesWithSeparators turns lines into a map. containsToken and hasNonBlankToken share
 * static fields that cache the last split, and the three cache fields are always replaced
 * together.
 */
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

    public static final String[] split(String text, String delimiter)
    {
        if(text == null)
            return null;
        Vector pieces = new Vector();
        int delimiterLength = 0;
        if(delimiter != null)
            delimiterLength = delimiter.length();
        do
        {
            // A remainder of only whitespace ends the loop, so trailing blank text never becomes a
            // piece; "a, " with "," gives {"a"}.
            if(text.trim().equals(""))
                break;
            int index = text.indexOf(delimiter);
            // A delimiter at the front is dropped without adding a piece, so runs of delimiters
            // give no empty pieces: "a,,b" with "," gives {"a","b"}.
            if(index == 0)
            {
                text = text.substring(delimiterLength);
                continue;
            }
            if(index == -1)
            {
                pieces.addElement(text);
                text = "";
                continue;
            }
            pieces.addElement(text.substring(0, index));
            // Nothing follows this delimiter, so the loop stops instead of carrying on with an
            // empty remainder.
            if(text.length() < index + delimiter.length() + 1)
            {
                text = "";
                continue;
            }
            text = text.substring(index + delimiter.length());
        } while(true);
        int count = pieces.size();
        String result[] = null;
        if(count > 0)
            result = new String[count];
        int l = 0;
        for(Enumeration pieceEnum = pieces.elements(); pieceEnum.hasMoreElements(); l++)
            result[l] = (String)pieceEnum.nextElement();

        // When no piece was found, as for empty or blank text, the result is a one-element array
        // holding "" rather than null or an empty array.
        if(count == 0)
        {
            result = new String[1];
            result[0] = "";
        }
        return result;
    }

    public static final boolean containsToken(String text, String delimiter, String token)
    {
        if((text == null) || (delimiter == null))
            return false;
        // The cached tokens are reused only when both text and delimiter equal those of the
        // previous call; the first call always splits because the cache starts null.
        if(!text.equals(cachedInput) || !delimiter.equals(cachedDelimiter))
        {
            cachedTokens = split(text, delimiter);
            cachedInput = text;
            cachedDelimiter = delimiter;
        }
        // Matching is exact and case-sensitive, with no trimming of the token.
        return contains(cachedTokens, token);
    }

    public static final boolean hasNonBlankToken(String text, String delimiter)
    {
        if((text == null) || (delimiter == null))
            return false;
        if(!text.equals(cachedInput) || !delimiter.equals(cachedDelimiter))
        {
            cachedTokens = split(text, delimiter);
            cachedInput = text;
            cachedDelimiter = delimiter;
        }
        // split can still return blank pieces, such as " " from " ,a", and {""} for blank text, so
        // each piece is trimmed before the test.
        for(int i = 0; i < cachedTokens.length; i++)
        {
            String token = cachedTokens[i];
            if(!token.trim().equals(""))
                return true;
        }

        return false;
    }

    /**
     * A null array gives false; every element must be non-null because equals is called on each.
     */
    public static final boolean contains(String values[], String value)
    {
        if(values == null)
            return false;
        for(int i = 0; i < values.length; i++)
            if(values[i].equals(value))
                return true;

        return false;
    }

    /**
     * Returns 0 when text is null or not a valid int, after reporting the exception through
     * Messages.error, so a failed parse looks the same as a parsed 0.
     */
    public static final int parseIntSafe(String text)
    {
        int value = 0;
        try
        {
            value = Integer.parseInt(text);
        }
        catch(Exception exception)
        {
            Messages.error("Exception in safeParseInt.", exception);
        }
        return value;
    }

    /**
     * Through splitOnDelimiter, a '\r' just before each "\n" is removed, so CRLF text comes out
     * clean; a '\r' at the very end with no "\n" after it stays in the last piece.
     */
    public static String[] splitLines(String text)
    {
        return splitOnDelimiter(text, "\n");
    }

    public static String[] splitOnDelimiter(String text, String delimiter)
    {
        if(text == null)
            return null;
        String pieces[] = null;
        int count = 0;
        int found = 1;
        int textLength = text.length();
        // Empty text gives {""} before any counting.
        if(textLength < 1)
        {
            String empty[] = new String[1];
            empty[0] = "";
            return empty;
        }
        int start = 0;
        // count the pieces first
        while(start <= textLength && found >= 0)
        {
            // Each delimiter found adds one piece and the final miss adds the last one, so count
            // is the number of delimiters plus one: "a\nb\n" gives 3 slots, filled as "a", "b",
            // "".
            found = text.indexOf(delimiter, start);
            start = found + 1;
            count++;
        }

        pieces = new String[count];
        int piece = 0;
        start = 0;
        for(found = text.indexOf(delimiter); start < textLength && found >= 0; found = text.indexOf(delimiter, start))
        {
            // The step start = found + 1 skips exactly one character, so only single-character delimiters
            // split correctly.
            if(found > 0 && text.charAt(found - 1) == '\r')
                pieces[piece] = text.substring(start, found - 1);
            else
                pieces[piece] = text.substring(start, found);
            start = found + 1;
            piece++;
        }

        // If the text ends with the delimiter, the last slot keeps the "" that substring(textLength, textLength)
        // gives.
        if(found < 0 && start <= textLength)
            pieces[piece] = text.substring(start, textLength);
        return pieces;
    }

    /**
     * Works like splitOnDelimiter, but also sums sizes over each piece's character range. sizes
     * must have at least text.length() entries. Empty input returns a bare String[] rather than the
     * {String[], int[]} pair.
     */
    public static Object[] splitWithWeights(String text, String delimiter, int sizes[])
    {
        if(text == null)
            return null;
        String pieces[] = null;
        int weights[] = null;
        int count = 0;
        int found = 1;
        int textLength = text.length();
        if(textLength < 1)
        {
            String empty[] = new String[1];
            empty[0] = "";
            return empty;
        }
        int start = 0;
        // count the pieces first
        while(start <= textLength && found >= 0)
        {
            found = text.indexOf(delimiter, start);
            start = found + 1;
            count++;
        }

        pieces = new String[count];
        weights = new int[count];
        int piece = 0;
        start = 0;
        for(found = text.indexOf(delimiter); start < textLength && found >= 0; found = text.indexOf(delimiter, start))
        {
            if(found > 0 && text.charAt(found - 1) == '\r')
            {
                pieces[piece] = text.substring(start, found - 1);
                // When a '\r' is cut, its size is left out too because the range stops at found -
                // 1; the delimiter's own size is never counted.
                weights[piece] = sumRange(sizes, start, found - 1);
            } else
            {
                pieces[piece] = text.substring(start, found);
                weights[piece] = sumRange(sizes, start, found);
            }
            start = found + 1;
            piece++;
        }

        if(found < 0 && start <= textLength)
        {
            pieces[piece] = text.substring(start, textLength);
            weights[piece] = sumRange(sizes, start, textLength);
        }
        // Pieces sit at index 0 and weights at index 1; "ab\ncd" with sizes {1,2,3,4,5} gives
        // {"ab","cd"} and {3,9}, with the newline's size 3 skipped.
        Object result[] = {
            pieces, weights
        };
        return result;
    }

    /**
     * Sums values[from..to-1]. An empty range gives 0.
     */
    private static int sumRange(int values[], int from, int to)
    {
        int sum = 0;
        for(int l = from; l < to; l++)
            sum += values[l];

        return sum;
    }

    /**
     * Non-overlapping and left to right: replacing "aa" in "aaa" leaves "a" after the replaced
     * part. An empty target never stops matching.
     */
    public static String replaceAll(String text, String target, String replacement)
    {
        String rest = text;
        int index = 0;
        StringBuffer result = new StringBuffer(text.length());
        // Each pass appends the text before the match plus the replacement and then drops
        // everything through the end of the match; what is left after the last match is appended
        // once the loop ends, so "b" to "x" in "abcb" gives "axcx".
        while((index = rest.indexOf(target)) != -1) 
        {
            result.append(rest.substring(0, index) + replacement);
            rest = rest.substring(index + target.length());
        }
        return result.toString() + rest;
    }

    public static Map parseKeyValues(String text)
    {
        return parseKeyValuesWithSeparators(text, "\n", "=");
    }

    public static Map parseKeyValuesWithSeparators(String text, String lineSeparator, String keySeparator)
    {
        if(text == null)
            return null;
        if(lineSeparator == null || keySeparator == null)
            throw new IllegalArgumentException("Null separator");
        // StringTokenizer treats each character of lineSeparator as its own separator and returns
        // no empty tokens, so blank lines are skipped.
        StringTokenizer lines = new StringTokenizer(text, lineSeparator);
        Map map = new HashMap(2 * lines.countTokens());
        while(lines.hasMoreTokens())
        {
            String line = lines.nextToken();
            // Only the first keySeparator splits a line, and the value begins one character past
            // its start, so "a=b=c" gives key "a" and value "b=c"; lines without it are skipped,
            // and a repeated key keeps the last value.
            int separatorIndex = line.indexOf(keySeparator);
            if(separatorIndex >= 0)
                map.put(line.substring(0, separatorIndex), line.substring(separatorIndex + 1));
        }

        return map;
    }

    /**
     * One-entry cache shared by containsToken and hasNonBlankToken; alternating calls with
     * different text or delimiters split again each time.
     */
    private static String cachedInput = null;
    private static String cachedDelimiter = null;
    private static String cachedTokens[] = null;

}
