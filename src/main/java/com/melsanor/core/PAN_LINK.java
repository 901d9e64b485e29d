package com.melsanor.core;

import java.io.Serializable;

/**
 * Description :
 *  <code>PAN_LINK</code> is a class that contains hypertext
 *  link information.
 *
 * @see Serializable
 */
public class PAN_LINK implements Serializable
{
    /**
     * Fixed serial version so that serialized links stay readable after the class changes.
     */
    static final long serialVersionUID = -8301668489608412338L;

    /** Link is based on geometric coordinates  describing the position. */
    public static final int COORDINATE_RANGE_LINK = 0;
    /** Link is based on cell positions (range or view). */
    public static final int CELL_RANGE_LINK = 1;
    /** Link is based on a page. */
    public static final int PAGE_LINK = 2;
    /** Link is based on a block insertion in a vector file. */
    public static final int BLOCK_LINKRANGE = 3;
    /** Link is based on a record range. */
    public static final int RECORD_RANGE = 4;

    private int m_type;
    private int m_page;
    private PAN_CtlRange m_range;
    private String m_target;
    private String m_description;

    public PAN_LINK()
    {
        // By default a link is a coordinate range link on page 1, with no range, no target and no
        // description.
        this(COORDINATE_RANGE_LINK, 1, null, null, null);
    }

    /**
     * The constructor.
     * @param type Link type can be one of the following:
     *             <code>COORDINATE_RANGE_LINK = 0, CELL_RANGE_LINK = 1, PAGE_LINK = 2, BLOCK_LINKRANGE = 3, RECORD_RANGE = 4</code>
     *
     * @param page The page of the link jump destination or region content.
     * @param range The range of the link jump destination or region content.
     * @param target Target file of the link request.
     * @param description Displayed PAN text.
     */
    public PAN_LINK(int type, int page, PAN_CtlRange range, String target, String description)
    {
        setType(type);
        setPage(page);
        // setRange ignores null, so a link built with a null range keeps m_range as null.
        setRange(range);
        setTarget(target);
        setDescription(description);
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * Sets the link type:
     * <ul>
     *    <li>Text = (CELL_RANGE_LINK)</li>
     *    <li>Block = (BLOCK_LINKRANGE)</li>
     *    <li>Page = (PAGE_LINK)</li>
     *    <li>Dataview region = (COORDINATE_RANGE_LINK)</li>
     * </ul>
     *
     * @param type Type of link:
     *             <code>COORDINATE_RANGE_LINK = 0, CELL_RANGE_LINK = 1,
     *             PAGE_LINK = 2, BLOCK_LINKRANGE = 3 or RECORD_RANGE = 4</code>
     */
    public void setType(int type)
    {
        m_type = type;
    }

    /**
     * @return A boolean flag indicating if the link is cell range or coordinate range based
     *         <ul>
     *           <li><code>COORDINATE_RANGE_LINK = 0</code></li>
     *           <li><code>CELL_RANGE_LINK = 1</code></li>
     *         </ul>
     * otherwise it is not range based.
     */
    public boolean isRangeBased()
    {
        // Only coordinate and cell links are range based. Page, block and record links return
        // false here, even though they may still hold a range.
        int typeID = getType();
        return (typeID == COORDINATE_RANGE_LINK || typeID == CELL_RANGE_LINK);
    }

    /**
     * Gets the page index of the hypertext link destination a region is
     * on.
     *
     * @return The page index.
     */
    public int getPage()
    {
        return m_page;
    }

    /**
     * Sets the page index of the page a region is on.
     *
     * @param page + The page index.
     */
    public void setPage(int page)
    {
        m_page = page;
    }

    /**
     * @return A range, with coordinates or with cell range depending on
     *         the link type.
     */
    public PAN_CtlRange getRange()
    {
        return m_range;
    }

    /**
     * Sets a copy of the range of the hypertext link.
     * This can be coordinates or a range of cells
     * depending on the link type. A <code>null</code> range is ignored.
     *
     * @param range + A range of cells describing the position (coordinates or cell position).
     */
    public void setRange(PAN_CtlRange range)
    {
        // A null range leaves the current range in place, so this setter cannot clear it once it
        // is set.
        if (range != null)
        {
            // The range is copied so that later changes to the caller's object do not affect this
            // link.
            m_range = new PAN_CtlRange(range);
        }
    }

    /**
     * Gets the target of this hypertext link.
     * This will be a file name with or without path information,
     * or internet link.
     *
     * @return The target of the hypertext link.
     */
    public String getTarget()
    {
        return m_target;
    }

    /**
     * Sets the target of this hypertext link.
     * This will be a file name with or without path information,
     * or internet link.
     *
     * @param target + The target of this hypertext link.
     */
    public void setTarget(String target)
    {
        m_target = target;
    }

    /**
     * Gets the description of this link.
     *
     * @return The description of this hypertext link.
     */
    public String getDescription()
    {
        return m_description;
    }

    /**
     * Sets the formatted description of this link.
     *
     * @param description + The description of this hypertext link.
     */
    public void setDescription(String description)
    {
        m_description = description;
    }

    /**
     * @return A string representation of a link.
     */
    @Override
    public String toString()
    {
        // A field that is null appears as the text "null" in the result.
        return ("" + m_type + " " + m_page + " " + m_range + " " + m_target + " " + m_description);
    }
}
