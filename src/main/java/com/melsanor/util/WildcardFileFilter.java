/*
 * Accepts files whose names match a case-insensitive wildcard pattern, or every file when the
 * pattern is null or blank. matchesWildcard walks the pattern's literal runs and its '*' and '?'
 * tokens while moving a position through the name, and after each literal it matches it recurses
 * on the rest of the pattern and the rest of the name.
 */
package com.melsanor.util;

import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

public class WildcardFileFilter implements FileFilter
{
    private final String pattern;

    public WildcardFileFilter(String pattern)
    {
        // A null or blank pattern is stored as null, which accept treats as match-all; any other
        // pattern is lowercased to pair with the lowercased name in accept, since matchesWildcard
        // itself compares case-sensitively.
        if (pattern == null || pattern.trim().equals(""))
        {
            this.pattern = null;
        }
        else
        {
            this.pattern = pattern.toLowerCase();
        }
    }

    /** implementation of the FileFilter interface */
    public boolean accept(File pathname)
    {
        if (pattern != null)
        {
            return matchesWildcard(pattern, pathname.getName().toLowerCase());
        }
        return true;
    }

    /**
     * Checks if the name matches pattern, and treats * or ? as a wildcard
     *
     * @param wildPattern The search pattern
     * @param name The input file name
     * @return true if the name matches the pattern, false otherwise
     */
    public static boolean matchesWildcard(String wildPattern, String name)
    {
        int stringIndex = 0;
        // With returnDelims set to true, each '*' and '?' becomes its own token, so "a*b?" yields
        // a, *, b, ?.
        StringTokenizer tokenizer = new StringTokenizer(wildPattern, "*?", true);
        boolean wasWildcard = false;
        int patternIndex = 0;
        while (tokenizer.hasMoreTokens())
          {
            String nextToken = tokenizer.nextToken();

            // patternIndex marks the end of this token in wildPattern, so substring(patternIndex)
            // is the part of the pattern still to match.
            patternIndex = patternIndex + nextToken.length();
            int index1 = nextToken.indexOf('*');
            int index2 = nextToken.indexOf('?');
            if (index2 != -1)
              {
                // A '?' consumes one character, and running past the end of the name fails.
                stringIndex++;
                if (stringIndex > name.length())
                  return false;
                continue;
              }
            if (index1 != -1)
              {
                wasWildcard = true;
                continue;
              }

            if (wasWildcard)
              {
                boolean result = false;
                // After a '*', each later occurrence of the literal is tried as an anchor by
                // recursing on what follows it: "*.txt" on "a.txtx" finds ".txt" at 1, the
                // leftover "x" fails, and with no later match the result is false.
                int result2 = name.indexOf(nextToken, stringIndex);
                if (result2 < 0)
                    return result;

                do
                  {
                    String temp2 = "";
                    if (name.length() > result2 + nextToken.length())
                        temp2 = name.substring(result2 + nextToken.length());
                    result = matchesWildcard(wildPattern.substring(patternIndex), temp2);
                    if (result)
                        return result;
                    result2 = name.indexOf(nextToken, result2+1);
                  } while (result2 > 0);

                return result;
              }

            // Without an earlier '*', the literal must sit exactly at the current position, as "c"
            // does at index 1 of "bc" when "a?c" matches "abc".
            if (name.startsWith(nextToken, stringIndex))
              {
                String temp = "";
                if (name.length() > stringIndex + nextToken.length())
                    temp = name.substring(stringIndex + nextToken.length());
                return matchesWildcard(wildPattern.substring(patternIndex), temp);
              }
            else
                return false;
          }
        // Once no tokens are left, the name must be used up unless a '*' was seen, because that
        // '*' absorbs the rest of the name.
        return !(stringIndex != name.length() && !wasWildcard);
    }
}
