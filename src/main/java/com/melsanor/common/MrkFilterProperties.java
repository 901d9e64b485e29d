/*
 * Holds the markup filter's hide rules and answers one question per entity: set lookups for
 * authors, types and layers, and range tests for modification date and page. The date and page
 * ranges are each kept as a range type plus bounds. isHiddenDate parses the stored date text on
 * every call and compares it against midnights in the default time zone. getProfile and setProfile
 * round-trip authors, types and both ranges through one profile section, with lists joined by
 * tabs; layers and the current page live only in memory. The setters copy the sets they are given,
 * but the getters return the live sets, so a caller editing a returned set changes the filter.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Which markup entities the markup filter hides: by author, by filter type (Integer), by layer,
 * by modification date and by page.
 * <p>
 * Date ranges: 0 any date, 1 before date 1, 2 after date 1, 3 on date 1, 4 from date 1 to date 2
 * (whole days). Page ranges: 0 all pages, 1 the current page, 2 the pages from the first to the
 * last. Dates are written "yyyy-MM-dd". Authors, types and both ranges are kept in the profile;
 * layers are not, as they belong to one document.
 */
public class MrkFilterProperties
{
    public static final String SECTION_MARKUP_FILTER = "Markup Filter";

    private static final String ENTRY_HIDE_AUTHORS = "HideAuthors";
    private static final String ENTRY_HIDE_TYPES = "HideTypes";
    private static final String ENTRY_DATE_RANGE = "DateRange";
    private static final String ENTRY_DATE1 = "Date1";
    private static final String ENTRY_DATE2 = "Date2";
    private static final String ENTRY_PAGE_RANGE = "PageRange";
    private static final String ENTRY_FIRST_PAGE = "FirstPage";
    private static final String ENTRY_LAST_PAGE = "LastPage";

    /**
     * Separates list items in the profile; an author name containing a tab would come back as two
     * names.
     */
    private static final String LIST_SEPARATOR = "\t";

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private Set authorsToHide = new HashSet();

    private Set typesToHide = new HashSet();

    private Set layersToHide = new HashSet();

    private int modifiedRangeType = 0;

    /**
     * Defaults to today, so a date range picked without dates starts from the current day.
     */
    private String modifiedDate1 = getTodaysDateString();

    private String modifiedDate2 = getTodaysDateString();

    private int pageRangeType = 0;

    /**
     * Read only by page range type 1 and never written to the profile, so setProfile leaves it as
     * it was until setPagesToShow.
     */
    private int currentPage = 1;

    private int firstPage = 1;

    private int lastPage = 1;

    public Set getAuthorsToHide()
    {
        return authorsToHide;
    }

    public void setAuthorsToHide(Set authors)
    {
        // Null becomes an empty set; otherwise a copy is kept, so later edits to the caller's set
        // do not reach the filter.
        authorsToHide = authors == null ? new HashSet() : new HashSet(authors);
    }

    public boolean isHiddenAuthor(String author)
    {
        return authorsToHide.contains(author);
    }

    /**
     * @return the hidden filter types, as Integers
     */
    public Set getTypesToHide()
    {
        return typesToHide;
    }

    public void setTypesVisibility(Set hiddenTypes)
    {
        typesToHide = hiddenTypes == null ? new HashSet() : new HashSet(hiddenTypes);
    }

    public void setTypeToHide(int type)
    {
        typesToHide.add(Integer.valueOf(type));
    }

    public void setTypeToShow(int type)
    {
        typesToHide.remove(Integer.valueOf(type));
    }

    public boolean isHiddenFilterType(int type)
    {
        return typesToHide.contains(Integer.valueOf(type));
    }

    public boolean isHiddenFilterType(Integer type)
    {
        return typesToHide.contains(type);
    }

    /**
     * @return the hidden markup layers
     */
    public Set getLayersToHide()
    {
        return layersToHide;
    }

    public void setLayersToHide(Set layers)
    {
        layersToHide = layers == null ? new HashSet() : new HashSet(layers);
    }

    public boolean isHiddenLayer(Object layer)
    {
        return layersToHide.contains(layer);
    }

    public void setModifiedDatesToShow(int rangeType, String date1, String date2)
    {
        modifiedRangeType = rangeType;
        modifiedDate1 = date1;
        modifiedDate2 = date2;
    }

    public int getModifiedRangeTypeToShow()
    {
        return modifiedRangeType;
    }

    public String getModifiedDate1ToShow()
    {
        return modifiedDate1;
    }

    public String getModifiedDate2ToShow()
    {
        return modifiedDate2;
    }

    /**
     * @param modificationDate milliseconds since 1970
     * @return true when the date lies outside the date range shown
     */
    public boolean isHiddenDate(long modificationDate)
    {
        // Range type 0, unparsable date text and unknown range types all hide nothing, so a bad
        // stored date never hides markups.
        if (modifiedRangeType == 0)
            return false;
        Date date1 = convertStringToDate(modifiedDate1);
        if (date1 == null)
            return false;
        long start1 = date1.getTime();
        // end1 is the midnight after date 1, so date 1 covers the half-open span from start1 up to
        // end1; a change at 23:59 on date 1 still counts as on that day.
        long end1 = nextDay(date1);
        switch (modifiedRangeType)
        {
        case 1:
            // Before date 1: everything from the start of date 1 on is hidden, so date 1 itself is
            // excluded.
            return modificationDate >= start1;
        case 2:
            // After date 1: everything before the end of date 1 is hidden, so date 1 itself is
            // excluded.
            return modificationDate < end1;
        case 3:
            return modificationDate < start1 || modificationDate >= end1;
        case 4:
            Date date2 = convertStringToDate(modifiedDate2);
            // Both end days are included; an unparsable date 2 hides nothing, and a date 2 earlier
            // than date 1 hides every date.
            return date2 != null && (modificationDate < start1 || modificationDate >= nextDay(date2));
        default:
            return false;
        }
    }

    private static long nextDay(Date date)
    {
        // Adding a calendar day rather than a fixed count of milliseconds makes a day shortened or
        // lengthened by daylight saving still end at the next midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * @param rangeType   0 all pages, 1 the current page, 2 from first to last
     * @param currentPage the page shown now
     */
    public void setPagesToShow(int rangeType, int currentPage, int firstPage, int lastPage)
    {
        this.pageRangeType = rangeType;
        this.currentPage = currentPage;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    public int getPageRangeTypeToShow()
    {
        return pageRangeType;
    }

    public int getFirstPageToShow()
    {
        return firstPage;
    }

    public int getLastPageToShow()
    {
        return lastPage;
    }

    public boolean isHiddenPage(int page)
    {
        switch (pageRangeType)
        {
        case 1:
            return page != currentPage;
        case 2:
            // Inclusive at both ends: with first 3 and last 5, pages 3, 4 and 5 are shown; a first
            // page greater than the last page hides every page.
            return page < firstPage || page > lastPage;
        default:
            return false;
        }
    }

    /**
     * @return the filter settings to keep in the profile
     */
    public WIN_INIENTRY[] getProfile()
    {
        return new WIN_INIENTRY[] {
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_HIDE_AUTHORS, join(authorsToHide)),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_HIDE_TYPES, join(typesToHide)),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_DATE_RANGE, Integer.toString(modifiedRangeType)),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_DATE1, modifiedDate1),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_DATE2, modifiedDate2),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_PAGE_RANGE, Integer.toString(pageRangeType)),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_FIRST_PAGE, Integer.toString(firstPage)),
            new WIN_INIENTRY(SECTION_MARKUP_FILTER, ENTRY_LAST_PAGE, Integer.toString(lastPage))};
    }

    /**
     * Reads the filter settings from the profile; missing entries give the defaults.
     */
    public void setProfile(Profile profile)
    {
        // An empty or missing entry gives an empty set, because StringTokenizer yields no tokens
        // and skips runs of tabs.
        authorsToHide = split(profile.getString(SECTION_MARKUP_FILTER, ENTRY_HIDE_AUTHORS, ""));
        typesToHide = new HashSet();
        for (Iterator it = split(profile.getString(SECTION_MARKUP_FILTER, ENTRY_HIDE_TYPES, "")).iterator(); it.hasNext();)
        {
            try
            {
                // Each token must parse as an Integer to match the lookups in isHiddenFilterType;
                // a token that does not parse is dropped, so a damaged entry loses only that item.
                typesToHide.add(Integer.valueOf((String) it.next()));
            }
            catch (NumberFormatException e)
            {
                // not a type: skipped
            }
        }
        modifiedRangeType = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_DATE_RANGE, 0);
        // The stored text is not checked here; an invalid date only makes isHiddenDate hide
        // nothing.
        modifiedDate1 = profile.getString(SECTION_MARKUP_FILTER, ENTRY_DATE1, getTodaysDateString());
        modifiedDate2 = profile.getString(SECTION_MARKUP_FILTER, ENTRY_DATE2, getTodaysDateString());
        pageRangeType = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_PAGE_RANGE, 0);
        firstPage = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_FIRST_PAGE, 1);
        lastPage = profile.getInteger(SECTION_MARKUP_FILTER, ENTRY_LAST_PAGE, 1);
    }

    private static String join(Set values)
    {
        StringBuilder result = new StringBuilder();
        for (Iterator it = values.iterator(); it.hasNext();)
        {
            if (result.length() > 0)
                result.append(LIST_SEPARATOR);
            // Types are appended through their toString, which gives the decimal form that
            // setProfile parses back.
            result.append(it.next());
        }
        return result.toString();
    }

    private static Set split(String values)
    {
        Set result = new HashSet();
        for (StringTokenizer tokens = new StringTokenizer(values, LIST_SEPARATOR); tokens.hasMoreTokens();)
            result.add(tokens.nextToken());
        return result;
    }

    public static String getTodaysDateString()
    {
        return convertDateToString(new Date());
    }

    public static String convertDateToString(Date date)
    {
        // A new formatter is made for each call, so no formatter state is shared between threads.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * @return the start of the day the text names, or null when it is no valid date
     */
    public static Date convertStringToDate(String text)
    {
        if (text == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        try
        {
            // Spaces around the text are trimmed, and parse(String) stops after the pattern, so
            // text following a valid date is ignored rather than rejected.
            return format.parse(text.trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static boolean validDate(String text)
    {
        return convertStringToDate(text) != null;
    }
}
