package com.melsanor.core;

import java.io.Serializable;

/**
 * Description :
 * <code>PAN_CtlSearchInfo</code> is a class that encapsulates search
 * parameters and results.
 *
 * @see Serializable
 */
public class PAN_CtlSearchInfo implements Cancelable, Serializable
{
    /**
     * Fixed serial version so that serialized search settings and results stay readable after the
     * class changes.
     */
    static final long serialVersionUID = -6222328651770704960L;

    // SEARCH INFO COMPONENTS
    private boolean m_multiple;           // TRUE IF MULTIPLE
    /**
     * Flags 18 to 22 are search parameters, and the constructor sets all of them. The fields from
     * m_startPosition on are results or tuning values.
     */
    private boolean m_downward;           // TRUE IS SEARCHING DOWNWARD
    private boolean m_wrapped;            // TRUE IF IT ALLOWS WRAPPING AROUND
    private boolean m_matchCase;          // TRUE IF THE CASE MUST MATCH
    private boolean m_matchWholeWord;     // TRUE IF ONLY WHOLE WORDS CAN MATCH
    private String m_searchString;               // STRING TO SEARCH FOR

    // SEARCH RESULTS
    private PAN_CtlCaretPos m_startPosition;      // POSITION WHERE SEARCH WILL BEGIN
    /**
     * Limit on how many records one search may span. The default of 1 keeps a search within one
     * record, and isCrossRecords() is true only above 1.
     */
    private int m_crossRecords = 1;
    /**
     * Gap tolerance relative to character height. With a height of 10 and the default 0.25, a gap
     * of up to 2.5 keeps two shapes on the same line.
     */
    private double m_baseLineGapRatio = 0.25; // MAXIMUM DISTANCE BETWEEN TEXT SHAPES AS A RATIO TO CHAR HEIGHT
    /**
     * Angle threshold for row continuity, compared against the line joining two adjacent text
     * shapes. The default is 15.0.
     */
    private double m_baseLineDeviationAngle = 15.0; // MAXIMUM ANGLE BEFORE A TEXT ROW IS CONSIDERED TO BE BROKEN
    /**
     * Extra advance space needed before a caret or selection can be placed. The default is 3.0.
     */
    private double m_advanceGap = 3.0; // ADDITIONAL SPACE REQUIRED TO CREATE THE CARET OR SELECTION
    /**
     * Both setNumOccurences and setNumFoundShapes write this one counter, so occurrences and
     * shapes always report the same value.
     */
    private int m_numFoundShapes;            // NUMBER OF SHAPES FOUND IN SEARCH
    private PAN_CtlCaretPos m_foundPosition;      // POSITION OF THE FIRST MATCH
    /**
     * The array is stored and returned as given, so callers share it with this object.
     */
    private PAN_CtlPoint[] m_foundBPoints;
    private boolean m_found;              // TRUE IF ONE OR MORE SHAPES WERE FOUND
    /**
     * Cancellation is sticky. Once set, it stays true until setCanceled(false) is called, so reset
     * it before reusing the object.
     */
    private boolean m_canceled = false;

    /**
     * The default constructor.
     */
    public PAN_CtlSearchInfo()
    {
        // Passes a null search string, and all flags start out false.
        this(null);
    }

    /**
     * The constructor. The flags are initialized to <code>false</code>
     * by a call to the delegate.
     *
     * @param searchString + A string.
     * @see #PAN_CtlSearchInfo(String, boolean, boolean, boolean, boolean, boolean)
     */
    public PAN_CtlSearchInfo(String searchString)
    {
        this(searchString, false, false, false, false, false);
    }

    /**
     * Sets all search parameters, and resets the search results.
     *
     * @param searchString + A string.
     * @param multiple + If <code>true</code>, show multiple entities.
     * @param downward + If <code>true</code>, search track downward.
     * @param wrapped + If <code>true</code>, find string and wrap around.
     * @param matchCase + If <code>true</code>, the case must match.
     * @param matchWholeWord + If <code>true</code>, only whole words can be matched.
     */
    public PAN_CtlSearchInfo(
        String searchString,
        boolean multiple,
        boolean downward,
        boolean wrapped,
        boolean matchCase,
        boolean matchWholeWord)
    {
        m_searchString = searchString;
        m_multiple = multiple;
        m_downward = downward;
        m_wrapped = wrapped;

        m_matchCase = matchCase;
        m_matchWholeWord = matchWholeWord;
        // Clearing the result fields here means every new instance starts with no result, whatever
        // parameters are passed.
        m_startPosition = null;
        m_numFoundShapes = 0;
        m_foundPosition = null;
        m_foundBPoints = null;
        m_found = false;
    }

    /**
     * @return A flag if this PAN object is multiple.
     */
    public boolean isMultiple()
    {
        return m_multiple;
    }

    /**
     * Sets the multiple shape flag in the search info.
     *
     * @param multiple + A flag to declare this PAN object as multiple.
     */
    public void setMultiple(boolean multiple)
    {
        m_multiple = multiple;
    }

    /**
     * @return A flag if this PAN object is downward oriented.
     */
    public boolean isDownward()
    {
        return m_downward;
    }

    /**
     * Sets the down flag in the search info.
     *
     * @param downward + A flag to declare this PAN object as downward oriented.
     */
    public void setDownward(boolean downward)
    {
        m_downward = downward;
    }

    /**
     * @return A flag if this PAN object is wrapped.
     */
    public boolean isWrapped()
    {
        return m_wrapped;
    }

    /**
     * Sets the wrapped flag in the search info.
     *
     * @param wrapped + A flag to declare this PAN object as wrapped.
     */
    public void setWrapped(boolean wrapped)
    {
        m_wrapped = wrapped;
    }

    /**
     * @return A flag if this PAN object has to match the case of an entity.
     */
    public boolean getMatchCase()
    {
        return m_matchCase;
    }

    /**
     * Sets the case sensitive flag in the search info.
     *
     * @param matchCase + A flag to declare this PAN object as case sensitive.
     */
    public void setMatchCase(boolean matchCase)
    {
        m_matchCase = matchCase;
    }

    /**
     * @return A flag if only the whole word of the entity is matched or
     * partial words can match.
     */
    public boolean getMatchWholeWord()
    {
        return m_matchWholeWord;
    }

    /**
     * Sets whether only whole words or also partial words can match.
     *
     * @param matchWholeWord + A flag to allow only whole words to match.
     * @see #getMatchWholeWord()
     */
    public void setMatchWholeWord(boolean matchWholeWord)
    {
        m_matchWholeWord = matchWholeWord;
    }

    /**
     * @return The search String.
     */
    public String getSearchString()
    {
        return m_searchString;
    }

    /**
     * Sets the search String. That's the String that will be searched
     * for in the search process.
     *
     * @param searchString + A String that will be searched in a search process.
     */
    public void setSearchString(String searchString)
    {
        m_searchString = searchString;
    }

    /**
     * @return A <code>PAN_CtlCaretPos</code> that describes the start position of the search process.
     */
    public PAN_CtlCaretPos getStartPos()
    {
        return (m_startPosition);
    }

    /**
     * Sets the start position of a search process
     *
     * @param startPosition + A <code>PAN_CtlCaretPos</code> object that describes
     *                          the start position of the search process
     */
    public void setStartPos(PAN_CtlCaretPos startPosition)
    {
        m_startPosition = startPosition;
    }

    /**
     * Gets the number of text occurrences matching the search string.
     *
     * @return The number of occurrences found. Zero is returned if no shapes are found.
     */
    public int getNumOccurences()
    {
        // Occurrences are counted as found shapes. Both accessors read the same counter.
        return getNumFoundShapes();
    }

    /**
     * Gets the number of shapes containing text matching the
     * search string.
     *
     * @return The number of shapes found, or zero if no shapes are found.
     */
    public int getNumFoundShapes()
    {
        return m_numFoundShapes;
    }

    /**
     * Sets the number of occurrences in the search info. Internally,
     * the value is stored as the number of shapes.
     *
     * @param numOccurences + The number of occurrences
     */
    public void setNumOccurences(int numOccurences)
    {
        setNumFoundShapes(numOccurences);
    }

    /**
     * Sets the number of shapes in the search info. If no shapes are
     * found, this value is 0 (zero).
     *
     * @param numFoundShapes + The number of shapes contained by the result set.
     */
    public void setNumFoundShapes(int numFoundShapes)
    {
        m_numFoundShapes = numFoundShapes;
    }

    /**
     * Gets the first text occurrence matching the search string.
     * If no shapes are found, the result is undefined.
     *
     * @return The search position of the shapes found.
     */
    public PAN_CtlCaretPos getFoundPos()
    {
        return m_foundPosition;
    }

    /**
     * Sets the first text occurrence matching the search string.
     *
     * @param foundPosition + A <code>PAN_CtlCaretPos</code> that describes
     *                          the search position of the found shape.
     */
    public void setFoundPos(PAN_CtlCaretPos foundPosition)
    {
        m_foundPosition = foundPosition;
    }

    /**
     * Gets the WCS base points of the first text occurrence matching
     * the search string. If no shape are found, the result is undefined.
     *
     * @return A list of <code>PAN_CtlPoints</code> that describes
     * the WCS base points of the first text occurrence matching the search string.
     */
    public PAN_CtlPoint[] getFoundBPoints()
    {
        return m_foundBPoints;
    }

    /**
     * Sets the WCS base points of the first text that matches the search string.
     *
     * @param foundBPoints + A list of <code>PAN_CtlPoints</code> that describes
     *                         the WCS base points of the first text occurrence matching the search string.
     */
    public void setFoundBPoints(PAN_CtlPoint[] foundBPoints)
    {
        m_foundBPoints = foundBPoints;
    }

    /**
     * @return A flag indicating a successful search process.
     * False is returned if no matches are found, otherwise
     * true is returned.
     */
    public boolean isFound()
    {
        return m_found;
    }

    /**
     * Sets the found flag in the search info.
     *
     * @param found + A flag to mark that the search was successful.
     */
    public void setFound(boolean found)
    {
        m_found = found;
    }

    /**
     * @return <code>True</code> if the search process crosses the object borders
     * or <code>false</code> if the search is stopped
     * at the border of the object. (default).
     */
    public boolean isCrossRecords()
    {
        // A limit of 0 or less counts as not crossing, the same as the default of 1.
        return (m_crossRecords > 1);
    }

    /**
     * @return The maximum number of records to be searched. A value greater
     * than one allows the search process to cross object borders.
     */
    public int getCrossRecordsLimit()
    {
        return (m_crossRecords);
    }

    /**
     * Sets the maximum number of records to be searched
     * in a search process.
     *
     * @param crossRecords + The maximum number of records to be searched.
     */
    public void setCrossRecordsLimit(int crossRecords)
    {
        m_crossRecords = crossRecords;
    }

    /**
     * @return <code>True</code> if the operation has been canceled,
     * you must set canceled to <code>false</code> before every operation and
     * call <code>isCanceled</code> periodically during operation execution.
     * Operation will correctly stop if this method returns <code>true</code>.
     */
    @Override
    public boolean isCanceled()
    {
        return m_canceled;
    }

    /**
     * Sets a flag of this object according to the cancellation state.
     *
     * @param state + The cancellation state.
     */
    public void setCanceled(boolean state)
    {
        m_canceled = state;
    }

    /**
     * Compares this object to another object for logical equality. Returns
     * <code>true</code> if the objects being compared are of the same class, and if
     * the base points and search string are equal.
     *
     * @param object + An object to be compared to this object.
     * @return <code>true</code> if the objects being compared are logically equal,
     * <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object object)
    {
        // Only the search string and the base points take part in equality. Flags, positions,
        // counts and tuning values are ignored.
        if (!(object instanceof PAN_CtlSearchInfo))
        {
            return false;
        }

        PAN_CtlSearchInfo other = (PAN_CtlSearchInfo)object;

        if (!((m_searchString == null) || (m_searchString.equals(other.m_searchString))))
        {
            return false;
        }

        // If either side has no base points, the objects are unequal. This holds even when an
        // object is compared with itself.
        if ((m_foundBPoints == null) || (other.m_foundBPoints == null))
        {
            return false;
        }

        if (m_foundBPoints.length != other.m_foundBPoints.length)
        {
            return false;
        }

        // Points are compared in order, so the same points in a different order are not equal.
        for (int index = 0; index < m_foundBPoints.length; index++)
        {
            if (!m_foundBPoints[index].equals(other.m_foundBPoints[index]))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a hash code consistent with <code>equals</code>. Only the number of base points
     * is used, since a <code>null</code> search string matches any string.
     *
     * @return The hash code of this object.
     */
    @Override
    public int hashCode()
    {
        return (m_foundBPoints == null) ? 0 : m_foundBPoints.length;
    }

    /**
     * @return The base line gap ratio.
     */
    public double getBaseLineGapRatio()
    {
        return m_baseLineGapRatio;
    }

    /**
     * Sets the the ratio between the gap between two adjacent
     * text shapes on a line and the height of characters
     * in those text shapes that should be
     * valid for the two shapes to be considered to be on the same line.
     *
     * @param baseLineGapRatio + The base line gap ratio.
     */
    public void setBaseLineGapRatio(double baseLineGapRatio)
    {
        m_baseLineGapRatio = baseLineGapRatio;
    }

    /**
     * Gets the base line deviation angle.
     *
     * @return The base line deviation angle.
     */
    public double getBaseLineDeviationAngle()
    {
        return m_baseLineDeviationAngle;
    }

    /**
     * Sets the base line deviation angle. The angle between a
     * line joining two adjacent text shapes on a line and the horizontal
     * line that should be
     * exceeded for some text to be considered not to be on the line.
     *
     * @param baseLineDeviationAngle + The base line deviation angle.
     */
    public void setBaseLineDeviationAngle(double baseLineDeviationAngle)
    {
        m_baseLineDeviationAngle = baseLineDeviationAngle;
    }

    /**
     * Gets the advance gap.
     *
     * @return The advance gap.
     */
    public double getAdvanceGap()
    {
        return m_advanceGap;
    }

    /**
     * Sets the advance gap. This gap is the ratio between the gap that
     * must exist from the visible end of a character and the start of
     * the actual shape bounding character height.
     *
     * @param advanceGap + The advance gap.
     */
    public void setAdvanceGap(double advanceGap)
    {
        m_advanceGap = advanceGap;
    }
}
