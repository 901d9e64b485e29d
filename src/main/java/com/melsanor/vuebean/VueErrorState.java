package com.melsanor.vuebean;

import java.util.ArrayList;
import java.util.List;

/**
 * The description of an error sent with a state event: a list of resource keys or values (for
 * example "ERROR_FILENOTFETCHED" followed by the markup name), and the exception behind it.
 */
public class VueErrorState
{
    /**
     * Holds strings only, because getError casts each entry back to String.
     */
    private final List errors = new ArrayList();
    private Throwable detail = null;

    /**
     * Adds an entry at the end.
     */
    public void push(String error)
    {
        errors.add(error);
    }

    /**
     * Adds an entry at the front.
     */
    public void prepend(String error)
    {
        // Shifts every earlier entry one place on, so indexes read before this change move by one.
        errors.add(0, error);
    }

    /**
     * @return the entry at the index, or null when there is none
     */
    public String getError(int index)
    {
        // Negative and out-of-range indexes give null rather than an exception.
        return (index >= 0 && index < errors.size()) ? (String) errors.get(index) : null;
    }

    public int getErrorCount()
    {
        return errors.size();
    }

    public void setErrorDetail(Throwable detail)
    {
        this.detail = detail;
    }

    public Throwable getErrorDetail()
    {
        return detail;
    }
}
