package com.melsanor.gui;

/**
 * Tells which column a table is sorted by, for the sort mark of the column header.
 */
public interface CColumnSortController {

    /**
     * @return The sorted column, or -1 if none
     */
    int getSortColumn();

    /**
     * @return The sort order of the sorted column
     */
    int getSortOrder();
}
